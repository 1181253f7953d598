/** The parameters of a request to start an application that waits in ApplicationVerifier's queue. */
public class ApplicationParams {
	/**
	 * The command runByName resolved; name is the name as given, trimmed.
	 */
	String shortCmd;
	String name;
	int appType;
	String args;
	String appLaunchCmd;

	ApplicationParams(String shortCmd, String name, int appType, String args, String appLaunchCmd) {
		this.shortCmd = shortCmd;
		this.name = name;
		this.appType = appType;
		this.args = args;
		this.appLaunchCmd = appLaunchCmd;
	}
}
