/*
 * Finds Firefox's per-user home for the running system, keeps a Profiles folder under it, and
 * manages profiles there. Creating a profile runs the browser as a separate process and waits for
 * it to end. Deleting removes the matching folders, then rewrites profiles.ini. The profiles
 * folder, fixed in the constructor, is the only state the methods share.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The FFProfileOperations of the installed Firefox: a profile is made by the browser's own (headless)
 * "-CreateProfile 'name folder'" command line, in the folder Profiles/name beside profiles.ini
 * (%APPDATA%\Mozilla\Firefox, ~/Library/Application Support/Firefox, ~/.mozilla/firefox); deleting
 * removes that folder and the profile's section of profiles.ini.
 */
public class FFProfileOperator implements FFProfileOperations {
	private final String firefox;
	private final File profilesDir;

	/** firefox: the browser's program; the profiles folder is made here when missing. */
	public FFProfileOperator(String firefox) {
		this.firefox = firefox;
		this.profilesDir = new File(firefoxHome(), "Profiles");
		profilesDir.mkdirs();
	}

	static File firefoxHome() {
		String home = System.getProperty("user.home");
		if (CpIs.isWindows()) {
			return new File(System.getenv("APPDATA"), "Mozilla\\Firefox");
		}
		if (CpIs.isMac()) {
			return new File(home, "Library/Application Support/Firefox");
		}
		File classic = new File(home, ".mozilla/firefox");
		String xdg = System.getenv("XDG_CONFIG_HOME");
		File modern = new File(xdg != null ? xdg : home + "/.config", "mozilla/firefox");
		// On Linux the classic ~/.mozilla/firefox is used unless it is missing and the XDG folder
		// exists ($XDG_CONFIG_HOME, else ~/.config, plus mozilla/firefox); e.g. with only
		// ~/.config/mozilla/firefox present, that one is returned.
		return !classic.isDirectory() && modern.isDirectory() ? modern : classic;
	}

	public String GetFFProfilesPath() {
		return profilesDir.getPath();
	}

	public void CreateProfile(String name) {
		// The profile name and its target folder are joined by one space into a single argument,
		// as Firefox's -CreateProfile expects.
		Process p = CpIs.RunCommand(new String[] { firefox, "-headless", "-no-remote", "-CreateProfile",
				name + " " + new File(profilesDir, name).getPath() });
		try {
			// A process that did not start, or is still running after 60 seconds, is traced, and a
			// started one is destroyed; the exit code of a finished process is not checked.
			if (p == null || !p.waitFor(60, TimeUnit.SECONDS)) {
				CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "CreateProfile: Firefox did not make " + name);
				if (p != null) {
					p.destroy();
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public void DeleteProfile(String name) {
		File[] dirs = profilesDir.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			// Matches by suffix, so every folder whose name ends with name is removed, e.g. name
			// "app" also removes "myapp".
			if (dirs[i].getName().endsWith(name)) {
				CpIs.deleteDir(dirs[i].getPath());
			}
		}
		// profiles.ini sits in the parent of the Profiles folder.
		removeFromIni(new File(profilesDir.getParentFile(), "profiles.ini"), name);
	}

	/** Drops the [ProfileN] section named name and numbers the remaining profile sections anew. */
	static void removeFromIni(File ini, String name) {
		if (!ini.isFile()) {
			return;
		}
		List<String> out = new ArrayList<String>();
		List<String> section = new ArrayList<String>();
		int next = 0;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(ini), "UTF-8"));
			try {
				for (String line = in.readLine(); ; line = in.readLine()) {
					if (line == null || line.startsWith("[")) {
						// A section is dropped only if it holds the exact line Name=name. The
						// others keep their order, and [ProfileN] headers are renumbered from 0,
						// e.g. Profile0..Profile2 with Profile1 removed become Profile0, Profile1.
						// Lines before the first header and other headers such as [General] are
						// kept unchanged.
						if (!section.isEmpty() && !section.contains("Name=" + name)) {
							if (section.get(0).matches("\\[Profile\\d+\\]")) {
								section.set(0, "[Profile" + next++ + "]");
							}
							out.addAll(section);
						}
						section.clear();
					}
					// The null line at end of file has already flushed the last section above, so
					// the loop can stop here.
					if (line == null) {
						break;
					}
					section.add(line);
				}
			} finally {
				in.close();
			}
			// The file is rewritten with \n line endings only after the whole read succeeded; a
			// read failure is traced and nothing is written.
			PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ini), "UTF-8"));
			for (String line : out) {
				w.print(line + "\n");
			}
			w.close();
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "DeleteProfile: can't update " + ini + ": " + e);
		}
	}
}
