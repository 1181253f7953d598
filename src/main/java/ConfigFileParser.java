// SKELETON: to be filled (issue 3)
public abstract class ConfigFileParser {
	protected String m_fileName;
	protected String m_registerCbFunc = "";
	protected String m_ExeFileName = "";
	protected String m_PackageDepend = "";
	protected String m_PackageNotifyOnClose = "";

	public ConfigFileParser(String fileName) { m_fileName = fileName; }
	public abstract boolean ParseConfigFile();
	public String GetCbRegisterFuncName() { return m_registerCbFunc; }
	public String GetPackageExe() { return m_ExeFileName; }
	public String GetPackageDepend() { return m_PackageDepend; }
	public String GetPackageNotifyOnClose() { return m_PackageNotifyOnClose; }
}
