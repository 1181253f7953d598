// SKELETON: to be filled (issue 5)
public class SNXAMComponent extends CpComponent {
	public SNXAMComponent(int version) { super(version); }
	public boolean initPipe() { return false; }
	public boolean ShouldDownloadAndInstall() { return true; }
	protected String GetPackageURL() { return null; }
	protected String GetPackageLocalFilename() { return null; }
	protected String GetPackageShortFilename() { return null; }
	protected String GetPackagePath() { return null; }
	protected String GetPackageExe() { return null; }
	public boolean DownloadComponent() { return super.DownloadComponent(); }
	public boolean Install() { return false; }
	protected boolean Uninstall() { return false; }
}
