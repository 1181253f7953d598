// SKELETON: to be filled (issue 7)
public class RdpLauncher {
	public void rdp(String server, String user, String password, int width, int height) throws Exception { }
}
