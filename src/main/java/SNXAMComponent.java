/**
 * The VPN client in application mode: package SNXAM4LINUX.jar (SNXAM4MAC.jar, SNXAM.jar on Windows)
 * installed into <temp>/CSHELL/SNXAM, reached over 127.0.0.1:5555 on every platform. Applications are
 * started through its program (see getAppLaunchCmd).
 */
public class SNXAMComponent extends SNXNMComponent {
	public SNXAMComponent(int version) {
		super(version);
	}

	@Override
	protected String getName() {
		return "SNXAM";
	}

	@Override
	protected String getExeName() {
		return "snxam";
	}

	@Override
	public boolean initPipe() {
		// Always the local port, even on Windows, where network mode uses its named pipe.
		return initPipe(false);
	}

	/**
	 * The installed client program; the launcher runs it with the application's command line as its
	 * arguments, so the application's connections go through the tunnel.
	 */
	@Override
	public String getAppLaunchCmd() {
		// Unlike network mode's empty command, this program goes before every application's
		// command line.
		return GetPackageExe();
	}
}
