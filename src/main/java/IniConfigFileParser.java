/**
 * The Windows packages' config file parser (WinCSPComponent): the same [Package] ini file as on the
 * other platforms, so it is read by JavaIniConfigFileParser and its values taken over.
 */
public class IniConfigFileParser extends ConfigFileParser {
	public IniConfigFileParser(String fileName) {
		super(fileName);
	}

	public boolean ParseConfigFile() {
		ConfigFileParser ini = new JavaIniConfigFileParser(m_fileName);
		// The values are copied even when parsing fails. This parser then holds whatever the Java
		// parser has.
		boolean ok = ini.ParseConfigFile();
		m_registerCbFunc = ini.GetCbRegisterFuncName();
		m_ExeFileName = ini.GetPackageExe();
		m_PackageDepend = ini.GetPackageDepend();
		m_PackageNotifyOnClose = ini.GetPackageNotifyOnClose();
		return ok;
	}
}
