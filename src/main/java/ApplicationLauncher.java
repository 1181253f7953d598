/*
 * Builds a table from lowercased program names to commands by scanning the PATH, the start-menu
 * shortcut folders and the application-bundle folders, then starts programs found in it. runByName
 * resolves a name through findCommand and asks the verifier on the AWT event thread. It then
 * either starts the command at once or leaves the start to the verifier's later launchApp call.
 * Every start builds an argument list prefixed by the optional launch command, hands it to
 * CpIs.RunCommand, and drains the child's output on daemon threads. runByURL takes the same route
 * for web URLs, preferring a browser profile from a pool it creates on first use. shutdown sets
 * the closed flag that every start path checks, then disposes the verifier and removes the
 * profiles.
 */
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The applications a portal page may start on this computer, and their starting.
 * The database maps a lowercased name (with and without its extension) to the command: the
 * programs on the PATH, the start menu's shortcuts (.lnk, Windows) and the Applications folders'
 * bundles (.app, Mac); the first one found under a name wins. A program named by an absolute path
 * that exists is accepted as well.
 * Every start by name goes through ApplicationVerifier (the user approves it for the portal's
 * host). With an application-mode launch command (the client's program), commands are run through
 * it: appLaunchCmd cmd args...
 */
public class ApplicationLauncher {
	/** runByURL's answer when the page has to open the URL itself (CShellHTTPHandler). */
	public static final int OPEN_URL_IN_PAGE = 10001;

	/**
	 * Keyed by lowercased file name and by that name without its extension. add never replaces an
	 * entry, so the order in which the append methods are called sets the lookup priority.
	 */
	private final Hashtable<String, String> apps = new Hashtable<String, String>();
	/**
	 * Created on first use by getVerifier on the event thread, and cleared by finalize.
	 */
	private ApplicationVerifier verifier = null;
	/**
	 * Guarded by this object's monitor: acquireProfile creates it, and shutdown takes it and sets
	 * it to null.
	 */
	private FFProfilesPool profilesPool = null;
	/**
	 * Never null: it starts empty and setPopApplications replaces it as a whole.
	 */
	private String[] popApplications = new String[0];
	/**
	 * volatile, so a shutdown on one thread is seen by starts running on other threads; once set
	 * it is never cleared.
	 */
	private volatile boolean closed = false;

	// ---- the applications database

	/** The .lnk shortcuts of the user's and the common start menu (Vista and later, and XP's folders). */
	public void appendWindowsStartMenu() {
		// Each pair is an environment variable that holds a base folder, plus the start-menu path
		// below that folder; pairs whose variable is unset are skipped.
		String[][] roots = { { "APPDATA", "Microsoft\\Windows\\Start Menu\\Programs" },
				{ "ProgramData", "Microsoft\\Windows\\Start Menu\\Programs" },
				{ "USERPROFILE", "Start Menu\\Programs" }, { "ALLUSERSPROFILE", "Start Menu\\Programs" } };
		for (String[] root : roots) {
			String base = System.getenv(root[0]);
			if (base != null) {
				// Depth 8 finds shortcuts nested up to eight folder levels below Programs.
				appendTree(new File(base, root[1]), ".lnk", 8);
			}
		}
	}

	/** The application bundles (*.app) of the Applications folders, and of their sub-folders. */
	public void appendMacStartMenu() {
		// Depth 2 covers bundles directly in each folder and in one level of sub-folders.
		String[] roots = { "/Applications", "/System/Applications", System.getProperty("user.home") + "/Applications" };
		for (String root : roots) {
			appendTree(new File(root), ".app", 2);
		}
	}

	/** The programs in the folders of the PATH (on Windows those with an extension of PATHEXT). */
	public void appendPath() {
		// The spelling Path is looked up only when PATH yields null.
		String path = System.getenv("PATH");
		if (path == null) {
			path = System.getenv("Path");
		}
		if (path == null) {
			return;
		}
		String pathExt = System.getenv("PATHEXT");
		// When PATHEXT is unset the fixed list is used. Example: .COM;.EXE gives [.com, .exe], and
		// since extension() also lowercases, the match ignores case.
		List<String> exts = Arrays.asList((pathExt == null ? ".COM;.EXE;.BAT;.CMD" : pathExt).toLowerCase(Locale.ENGLISH).split(";"));
		int before = apps.size();
		for (String dir : path.split(File.pathSeparator)) {
			// An empty PATH element is skipped rather than taken as the current folder, and quotes
			// around a folder are removed. listFiles gives null for a missing folder, which the
			// loop condition handles.
			File[] files = dir.length() == 0 ? null : new File(dir.replace("\"", "")).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];
				String ext = extension(f.getName());
				// On Windows a file qualifies by its extension; elsewhere it qualifies by its
				// execute permission, whatever its name.
				if (CpIs.isWindows() ? (exts.contains(ext) && f.isFile()) : (f.isFile() && f.canExecute())) {
					add(f.getName(), f.getPath());
				}
			}
		}
		// This counts keys, not files: one program adds two names, one or none when earlier
		// entries already hold them.
		CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "appendPath: " + (apps.size() - before) + " names added");
	}

	/** Adds the entries ending with ext below dir; a bundle (.app) is not entered. */
	private void appendTree(File dir, String ext, int depth) {
		// null when dir is missing or unreadable, so the loop does nothing.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			// The name test comes before the directory test, so a matching folder such as a .app
			// bundle is entered whole and never descended into.
			if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(ext)) {
				add(f.getName(), f.getPath());
			} else if (f.isDirectory() && depth > 1) {
				appendTree(f, ext, depth - 1);
			}
		}
	}

	/**
	 * Example: Notepad.EXE adds notepad.exe and notepad; a later Notepad.lnk adds notepad.lnk but
	 * leaves notepad pointing to the earlier command.
	 */
	private void add(String fileName, String cmd) {
		String key = fileName.toLowerCase(Locale.ENGLISH);
		if (!apps.containsKey(key)) {
			apps.put(key, cmd);
		}
		// For a name with no extension the stripped key equals the full key, so the check below
		// skips it; the length test keeps an empty key out.
		key = key.substring(0, key.length() - extension(key).length());
		if (key.length() > 0 && !apps.containsKey(key)) {
			apps.put(key, cmd);
		}
	}

	private static String extension(String name) {
		// dot > 0 excludes a leading dot, so .bashrc has no extension. The result includes the
		// dot, as in .exe.
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot).toLowerCase(Locale.ENGLISH) : "";
	}

	/** The command for a name: an existing absolute path, else the database's entry; null when unknown. */
	String findCommand(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String n = name.trim();
		// An absolute path bypasses the database and only has to exist.
		if (new File(n).isAbsolute()) {
			return new File(n).exists() ? n : null;
		}
		// The lookup ignores case because every key was stored lowercased.
		return apps.get(n.toLowerCase(Locale.ENGLISH));
	}

	public boolean isAvailable(String name, Integer appType) {
		return findCommand(name) != null;
	}

	// ---- starting

	/**
	 * Finds the program and asks the verifier: 0 when it started at once (a stored approval), 2 while
	 * the dialog waits for the user (the verifier calls launchApp on "Open"), -1 when the program is
	 * unknown, can't be asked for (no display) or failed to start.
	 */
	public int runByName(final String name, String args, Integer appType, String appLaunchCmd) {
		final String cmd = findCommand(name);
		// Shut down or unresolved names return -1 without asking anyone.
		if (closed || cmd == null) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "runByName: " + (closed ? "launcher is shut down" : name + " not found"));
			return -1;
		}
		// The verifier compares these with equalsIgnoreCase, so none of them may be null.
		final String appArgs = args == null ? "" : args;
		final String launchCmd = appLaunchCmd == null ? "" : appLaunchCmd;
		final int type = appType == null ? 0 : appType.intValue();
		Integer answer;
		try {
			// The verifier may build or show Swing components, so the question runs on the event
			// thread while this thread waits for the answer.
			answer = onEventThread(new Callable<Integer>() {
				public Integer call() {
					ApplicationVerifier v = getVerifier();
					// With no display there is no verifier, so the answer is -1. The trimmed name
					// is passed because findCommand resolved the trimmed name.
					return v == null ? -1 : v.isAppApproved(cmd, name.trim(), type, appArgs, launchCmd);
				}
			});
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "runByName: can't ask for approval: " + e);
			return -1;
		}
		// Answer 1 means a stored approval, so the program starts here and the caller sees 0 or
		// -1; any other answer is returned unchanged.
		if (answer.intValue() == 1) {
			return start(cmd, appArgs, launchCmd) ? 0 : -1;
		}
		return answer.intValue();
	}

	/** Called by ApplicationVerifier once the user approved: starts the program. */
	public void launchApp(String cmd, String name, int appType, String args, String appLaunchCmd) {
		// A dialog answered after shutdown reaches this method, so the flag is checked again here.
		if (closed) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "launchApp: launcher is shut down, " + name + " not started");
			return;
		}
		start(cmd, args, appLaunchCmd);
	}

	/**
	 * Without an application-mode launch command the page opens the URL itself (10001). With one, the
	 * URL opens in Firefox with a profile of its own (so that no browser already running outside the
	 * tunnel takes it), or, when there is none and isISB (isolated browser) is not asked, in the
	 * system's browser, both through the launch command: 0, or -1 on failure.
	 */
	public int runByURL(String url, boolean isISB, String appLaunchCmd) {
		if (appLaunchCmd == null || appLaunchCmd.length() == 0) {
			return OPEN_URL_IN_PAGE;
		}
		try {
			// new URL throws on a malformed string; that case and the refused protocols share the
			// catch, which traces the reason and returns -1.
			String protocol = new URL(url).getProtocol().toLowerCase(Locale.ENGLISH);
			// Only http, https and ftp pass; a file: URL, for example, is refused, as is any URL
			// once the launcher is shut down.
			if (closed || !(protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp"))) {
				throw new Exception("not a web URL");
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "runByURL: refused " + url + ": " + e.getMessage());
			return -1;
		}
		// A profile is only sought when an executable was found. acquireProfile returns null on
		// any pool failure, which falls through to the other branches.
		String firefox = findFirefox();
		String profile = firefox == null ? null : acquireProfile(firefox);
		List<String> cmd = new ArrayList<String>(launchPrefix(appLaunchCmd));
		if (profile != null) {
			// -no-remote with -P makes a separate instance run on that profile, instead of handing
			// the URL to an instance that is already running.
			cmd.addAll(Arrays.asList(firefox, "-no-remote", "-P", profile, url));
		} else if (isISB) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "runByURL: no Firefox profile for an isolated browser");
			return -1;
		} else if (CpIs.isWindows()) {
			// The Windows shell's URL handler opens the URL in the default browser.
			cmd.addAll(Arrays.asList("rundll32", "url.dll,FileProtocolHandler", url));
		} else {
			cmd.addAll(Arrays.asList(CpIs.isMac() ? "open" : "xdg-open", url));
		}
		return run(cmd) ? 0 : -1;
	}

	/**
	 * The applications the client gets from the gateway to start after it connected (application
	 * mode): kept, and each started as runByName does (approval asked unless stored), through the
	 * current launch command.
	 */
	public void setPopApplications(int count, String[] applications) {
		// count is clamped to the range from 0 to applications.length; for example, count 5 with 3
		// entries keeps 3, and a negative count keeps none.
		int n = applications == null ? 0 : Math.max(0, Math.min(count, applications.length));
		popApplications = Arrays.copyOf(applications == null ? new String[0] : applications, n);
		String launchCmd = null;
		// The launch command comes from the current shell's client director when both exist;
		// otherwise it stays null, which runByName treats as no launch command.
		CShellInt shell = CpIs.getCShell();
		if (shell != null && shell.get_clientDirector() != null) {
			launchCmd = shell.get_clientDirector().getAppLaunchCmd();
		}
		for (String app : popApplications) {
			// A start may answer 2 while its dialog waits; the result is only traced.
			CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "setPopApplications: " + app + " -> " + runByName(app, "", 0, launchCmd));
		}
	}

	String[] getPopApplications() {
		// The array from the last setPopApplications call, possibly empty but never null.
		return popApplications;
	}

	/** Closes the verifier's dialog (pending requests are dropped) and removes the browser profiles. */
	public void shutdown() {
		// Set first, so that no start begun after this point goes through.
		closed = true;
		// Read once into a local, so the callable works on a fixed instance even if finalize
		// clears the field in the meantime.
		final ApplicationVerifier v = verifier;
		try {
			if (v != null) {
				onEventThread(new Callable<Object>() {
					public Object call() {
						v.pendingApps.clear();
						v.dispose();
						return null;
					}
				});
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "shutdown: can't close the verifier: " + e);
		}
		FFProfilesPool pool;
		// Taken under the monitor that acquireProfile holds, so the pool is not swapped while a
		// profile is being acquired; removal runs outside the lock.
		synchronized (this) {
			pool = profilesPool;
			profilesPool = null;
		}
		try {
			if (pool != null) {
				pool.removeAllProfiles();
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "shutdown: can't remove the browser profiles: " + e);
		}
	}

	/** Saves the approvals (the verifier's finalize writes them); once only. */
	public void finalize() {
		// The field is cleared before the call, so a second finalize finds null and does nothing.
		ApplicationVerifier v = verifier;
		verifier = null;
		if (v != null) {
			v.finalize();
		}
	}

	/** The verifier, created on first use; null where no dialog can be shown. Event thread only. */
	private ApplicationVerifier getVerifier() {
		// With no display a verifier is never created, and runByName then answers -1.
		if (verifier == null && !GraphicsEnvironment.isHeadless()) {
			verifier = newVerifier();
		}
		return verifier;
	}

	ApplicationVerifier newVerifier() {
		return new ApplicationVerifier(this);
	}

	/** The verifier's dialog and its buttons live on the AWT event thread: it is asked there too. */
	private static <T> T onEventThread(Callable<T> task) throws Exception {
		// When the caller is already on the event thread the task runs directly, because
		// invokeAndWait can't be called from that thread.
		if (EventQueue.isDispatchThread()) {
			return task.call();
		}
		FutureTask<T> f = new FutureTask<T>(task);
		// Blocks until the task has run; f.get then returns its result, or throws what call threw
		// wrapped in an ExecutionException.
		EventQueue.invokeAndWait(f);
		return f.get();
	}

	private boolean start(String cmd, String args, String appLaunchCmd) {
		List<String> command = new ArrayList<String>(launchPrefix(appLaunchCmd));
		String lower = cmd.toLowerCase(Locale.ENGLISH);
		// Shortcuts and bundles are not run directly but through each platform's opener; any other
		// command is executed as it is.
		if (CpIs.isWindows() && lower.endsWith(".lnk")) {
			// A shortcut is opened by the shell; the quoted empty title keeps start from taking the path as one.
			command.addAll(Arrays.asList("cmd.exe", "/c", "start", "\"\"", cmd));
		} else if (CpIs.isMac() && lower.endsWith(".app")) {
			command.addAll(Arrays.asList("open", "-a", cmd));
			// --args is added only when there are arguments, because open hands what follows it to
			// the application.
			if (args.trim().length() > 0) {
				command.add("--args");
			}
		} else {
			command.add(cmd);
		}
		// Arguments go through split, so double quotes group words; for example, a "b c" gives [a,
		// b c].
		command.addAll(split(args));
		return run(command);
	}

	/** The launch command as words: one when it names an existing file (its path may hold spaces). */
	private static List<String> launchPrefix(String appLaunchCmd) {
		if (appLaunchCmd == null || appLaunchCmd.trim().length() == 0) {
			return new ArrayList<String>();
		}
		// Example: a launch command that names an existing file stays one word even if its path
		// holds a space, while launch.exe -v names no file and is split into two words.
		return new File(appLaunchCmd).isFile() ? Arrays.asList(appLaunchCmd) : split(appLaunchCmd);
	}

	/** Splits at white space; double quotes group words and are dropped. */
	static List<String> split(String s) {
		List<String> words = new ArrayList<String>();
		StringBuilder w = null;
		boolean quoted = false;
		for (int i = 0; s != null && i < s.length(); i++) {
			char ch = s.charAt(i);
			// A quote starts a word even when nothing follows, so "" yields an empty argument; for
			// example, say "" x gives [say, , x].
			if (ch == '"') {
				quoted = !quoted;
				w = w == null ? new StringBuilder() : w;
			} else if (Character.isWhitespace(ch) && !quoted) {
				if (w != null) {
					words.add(w.toString());
				}
				w = null;
			} else {
				w = (w == null ? new StringBuilder() : w).append(ch);
			}
		}
		// Adds the last word. An unclosed quote simply runs to the end of the string.
		if (w != null) {
			words.add(w.toString());
		}
		return words;
	}

	/** Runs the command and throws its output away, so that it never blocks on a full pipe. */
	private static boolean run(List<String> cmd) {
		// The command is passed as an array, so its words are not split again.
		Process p = CpIs.RunCommand(cmd.toArray(new String[cmd.size()]));
		if (p == null) {
			return false;
		}
		try {
			// Closing stdin gives the child end of file if it reads input.
			p.getOutputStream().close();
		} catch (Exception e) {
			// nothing to close
		}
		// Each stream gets its own reader, because a child writing to either one can fill that
		// pipe and stall.
		drain(p.getInputStream());
		drain(p.getErrorStream());
		return true;
	}

	private static void drain(final InputStream in) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					// Reads until end of stream, which comes when the child closes that output.
					while (in.read(buf) >= 0) {
						// discarded
					}
					in.close();
				} catch (Exception e) {
					// the program ended
				}
			}
		}, "launched-output");
		// Daemon threads don't keep the JVM alive on their own.
		t.setDaemon(true);
		t.start();
	}

	// ---- the browser of application mode

	private String findFirefox() {
		List<String> candidates = new ArrayList<String>();
		// findCommand may return null; the loop below skips null candidates.
		candidates.add(findCommand("firefox"));
		// A bundle is a folder, so the executable inside it is tried instead.
		String bundle = apps.get("firefox.app");
		if (bundle != null) {
			candidates.add(bundle + "/Contents/MacOS/firefox");
		}
		candidates.add("/Applications/Firefox.app/Contents/MacOS/firefox");
		for (String env : new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramW6432" }) {
			if (System.getenv(env) != null) {
				candidates.add(System.getenv(env) + "\\Mozilla Firefox\\firefox.exe");
			}
		}
		for (String c : candidates) {
			// The first candidate that is an existing file wins. A .lnk found by name is a file
			// but not the program, so it is skipped.
			if (c != null && new File(c).isFile() && !c.toLowerCase(Locale.ENGLISH).endsWith(".lnk")) {
				return c;
			}
		}
		return null;
	}

	private synchronized String acquireProfile(String firefox) {
		try {
			if (profilesPool == null) {
				// The pool is built from the first executable found and then kept; later calls
				// reuse it.
				profilesPool = new FFProfilesPool(new FFProfileOperator(firefox));
			}
			return profilesPool.acquireProfile();
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "acquireProfile: " + e);
			return null;
		}
	}
}
