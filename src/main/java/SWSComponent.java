/*
 * Manages one downloadable package through the DVIComponent hooks. The package jar is fetched from
 * the code base into its own folder under the temp path, extracted there and then deleted. The
 * package counts as ready only while isLocalVersionOK holds. runAction builds the package command
 * plus the split caller arguments and passes it to one shared PackageVerifier, whose answer
 * decides whether the command runs now, waits on the user, or is refused.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SWS package (sws.jar from the code base): ver.ini and the command its actions run, installed into
 * <temp>/CSHELL/sws. On Windows the command is the package's exe, elsewhere its runnable jar run by this
 * JVM's java. An action runs only after the user approved the package (PackageVerifier).
 */
public class SWSComponent extends DVIComponent {
	/**
	 * This is the runnable jar inside the extracted folder, used on every platform except Windows;
	 * the tests look for it to confirm an install.
	 */
	public static final String RUN_JAR = "swsrun.jar";

	/** One verifier for the SWS packages, so that an open dialog is not asked twice. */
	private static PackageVerifier verifier = null;

	public SWSComponent(int version) {
		super(version);
	}

	/** Name of the package: its file is <name>.jar, its folder <temp>/CSHELL/<name>. */
	protected String GetPackageName() {
		return "sws";
	}

	/**
	 * A download is needed exactly when the installed copy fails the version check, so a good
	 * install is never fetched again.
	 */
	protected boolean ShouldDownloadAndInstall() {
		return !isLocalVersionOK();
	}

	protected String GetPackageURL() {
		// The parts are joined by plain concatenation, so a code base ending in / gives
		// <base>sws.jar.
		return CpIs.getCodeBase() + GetPackageShortFilename();
	}

	protected String GetPackageLocalFilename() {
		// The jar is downloaded into the same folder it is then extracted into.
		return GetPackagePath() + File.separator + GetPackageShortFilename();
	}

	protected String GetPackageShortFilename() {
		return GetPackageName() + ".jar";
	}

	protected String GetPackagePath() {
		return CpIs.GetTempPath() + File.separator + CSPComponent.PACKAGE_DIR + File.separator + GetPackageName();
	}

	protected String GetPackageExe() {
		// For example, on Linux this gives <temp>/<PACKAGE_DIR>/sws/swsrun.jar, and on Windows the
		// same folder with sws.exe.
		return GetPackagePath() + File.separator + (CpIs.isWindows() ? GetPackageName() + ".exe" : RUN_JAR);
	}

	public String[] getPkgExecCmd() {
		if (CpIs.isWindows())
			return new String[] { GetPackageExe() };
		// The jar is run with the java of the running JVM, not whatever java is on the path, so
		// the package gets the same runtime.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new String[] { java, "-jar", GetPackageExe() };
	}

	protected boolean Install() {
		boolean ret = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
		// The downloaded jar is deleted whether or not extraction succeeded; the return value
		// reports only the extraction.
		CpIs.deleteFile(GetPackageLocalFilename());
		return ret;
	}

	protected boolean Uninstall() {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[SWS] Uninstall " + GetPackagePath());
		// The whole package folder is removed, extracted files included.
		return CpIs.deleteDir(GetPackagePath());
	}

	public int initComponent() {
		// This only checks the installed version; nothing is downloaded here.
		return isLocalVersionOK() ? 0 : -1;
	}

	/**
	 * Runs the package's command with the arguments (split at blanks, "..." keeps blanks) once the user
	 * approves it: 0 when it ran or the user is being asked ("Open" runs it), -1 otherwise.
	 */
	public int runAction(Integer action, String args) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[SWS] runAction " + action + " of " + GetPackageName());
		if (!isLocalVersionOK()) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "[SWS] runAction: package is not installed");
			return -1;
		}
		// The array is copied into an ArrayList because Arrays.asList is fixed-size and addAll on
		// it would throw; only args is split, so the package path stays one element even if it
		// contains blanks.
		List<String> cmd = new ArrayList<String>(Arrays.asList(getPkgExecCmd()));
		cmd.addAll(ApplicationLauncher.split(args));
		String[] command = cmd.toArray(new String[cmd.size()]);

		PackageVerifier pv = getVerifier();
		// With no verifier, approved is 0, which falls through to the refusal below, so nothing
		// runs headless.
		int approved = (pv == null) ? 0 : pv.isPackageApproved(GetPackageExe(), command);
		if (approved == 1) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[SWS] package approved before, running it");
			return (CpIs.RunCommand(command) != null) ? 0 : -1;
		}
		if (approved == 2) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[SWS] waiting for the user's approval");
			return 0;
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "[SWS] package not approved");
		return -1;
	}

	/**
	 * The verifier asking now, else a new one: a new one reads the stored approvals again. Null when no
	 * dialog can be made (headless).
	 */
	private static synchronized PackageVerifier getVerifier() {
		if (verifier != null && verifier.isVisible())
			return verifier;
		if (verifier != null)
			verifier.getOwner().dispose();
		// The field is cleared first so that a failed construction leaves null, not the disposed
		// verifier.
		verifier = null;
		try {
			verifier = new PackageVerifier();
		} catch (Throwable e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "[SWS] cannot ask the user to approve the package: " + e);
		}
		return verifier;
	}
}
