/**
 * A package's config file ([Package] RegisterCbFunc, PackageExe, PackageDepend, PackageNotifyOnClose):
 * ParseConfigFile fills the fields, the getters hand them out ("" when not given).
 */
public abstract class ConfigFileParser {
	protected String m_fileName;
	/**
	 * The fields start as "", so a getter gives "" for a key the file lacks, and before
	 * ParseConfigFile ran.
	 */
	protected String m_registerCbFunc = "";
	protected String m_ExeFileName = "";
	protected String m_PackageDepend = "";
	protected String m_PackageNotifyOnClose = "";

	public ConfigFileParser(String fileName) {
		m_fileName = fileName;
	}

	/** True when the file was read and its required keys found. */
	public abstract boolean ParseConfigFile();

	public String GetCbRegisterFuncName() {
		return m_registerCbFunc;
	}

	public String GetPackageExe() {
		return m_ExeFileName;
	}

	public String GetPackageDepend() {
		return m_PackageDepend;
	}

	public String GetPackageNotifyOnClose() {
		return m_PackageNotifyOnClose;
	}
}
