import java.io.File;

/**
 * The VPN client in network mode. Its package (SNXNM4LINUX.jar, SNXNM4MAC.jar, SNXNM.jar on Windows) comes
 * from the code base, is verified by DVIComponent and extracted into <temp>/CSHELL/SNXNM, keeping its
 * ver.ini for the next version check. The running client is reached over 127.0.0.1:5555, on Windows over
 * its named pipe. SNXAMComponent (application mode) differs only in names, channel and launch command.
 */
public class SNXNMComponent extends CpComponent {
	public SNXNMComponent(int version) {
		super(version);
	}

	/** Package and folder name. */
	protected String getName() {
		return "SNXNM";
	}

	/** The client program in the package. */
	protected String getExeName() {
		return "snx";
	}

	@Override
	public boolean initPipe() {
		// True on Windows, where the client is reached over its named pipe; elsewhere the local
		// port.
		return initPipe(CpIs.isWindows());
	}

	/** Opens the channel to the client (connect calls it when none is open). */
	@Override
	protected boolean checkCommunications() {
		return initPipe();
	}

	/** Network mode tunnels the whole host: applications run as they are, with no launcher before them. */
	@Override
	public String getAppLaunchCmd() {
		return "";
	}

	@Override
	public boolean ShouldDownloadAndInstall() {
		// Downloaded only when isLocalVersionOK fails; an installed version that passes is reused.
		return !isLocalVersionOK();
	}

	@Override
	protected String GetPackageURL() {
		String base = CpIs.getCodeBase();
		return base + (base.endsWith("/") ? "" : "/") + GetPackageShortFilename();
	}

	@Override
	protected String GetPackageLocalFilename() {
		return GetPackagePath() + File.separator + GetPackageShortFilename();
	}

	@Override
	protected String GetPackageShortFilename() {
		// Windows has no suffix (SNXNM.jar); Mac and Linux get their platform suffix.
		String suffix = CpIs.isWindows() ? "" : CpIs.isMac() ? LinCSPComponent.MAC_SUFFIX : LinCSPComponent.LINUX_SUFFIX;
		return getName() + suffix + ".jar";
	}

	@Override
	protected String GetPackagePath() {
		return CpIs.GetTempPath() + File.separator + CSPComponent.PACKAGE_DIR + File.separator + getName();
	}

	@Override
	protected String GetPackageExe() {
		return GetPackagePath() + File.separator + getExeName() + (CpIs.isWindows() ? ".exe" : "");
	}

	/** Extracts the verified package (ver.ini and the client) and drops the package file. */
	@Override
	public boolean Install() {
		boolean ok = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
		// The package file is removed whether or not extraction worked.
		CpIs.deleteFile(GetPackageLocalFilename());
		if (ok && !CpIs.isWindows()) {
			// a jar keeps no file modes
			new File(GetPackageExe()).setExecutable(true);
		}
		CpIs.tderror(CpIs.TdTopicComponent, 4, 0, getName() + (ok ? " installed in " : " failed to install in ") + GetPackagePath());
		// Success also needs the extracted ver.ini to pass the version check.
		return ok && isLocalVersionOK();
	}

	@Override
	protected boolean Uninstall() {
		return CpIs.deleteDir(GetPackagePath());
	}
}
