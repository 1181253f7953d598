// SKELETON: to be filled (issue 7)
public class ApplicationLauncher {
	public void appendWindowsStartMenu() { }
	public void appendMacStartMenu() { }
	public void appendPath() { }
	public int runByName(String name, String args, Integer appType, String appLaunchCmd) { return -1; }
	public int runByURL(String url, boolean isISB, String appLaunchCmd) { return -1; }
	public boolean isAvailable(String name, Integer appType) { return false; }
	public void setPopApplications(int count, String[] applications) { }
	public void launchApp(String cmd, String name, int appType, String args, String appLaunchCmd) { }
	public void shutdown() { }
	public void finalize() { }
}
