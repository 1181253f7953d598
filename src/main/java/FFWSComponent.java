// SKELETON: to be filled (issue 8)
public class FFWSComponent extends DVIComponent {
	public FFWSComponent(int version) { super(version); }
	protected boolean ShouldDownloadAndInstall() { return false; }
	protected String GetPackageURL() { return null; }
	protected String GetPackageLocalFilename() { return null; }
	protected String GetPackageShortFilename() { return null; }
	protected String GetPackagePath() { return null; }
	protected String GetPackageExe() { return null; }
	protected boolean Install() { return false; }
	protected boolean Uninstall() { return false; }
	public int runAction(Integer action, String args) { return -1; }
	public int Unload(Boolean remove) { return -1; }
}
