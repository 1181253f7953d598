/*
 * Static helpers with no instances, called by the rest of the shell. Tracing goes through tderror
 * to Log, and the current shell lives in a static field read by getCodeBase, getHost and
 * setPopApplications' callers. Platform checks are based on system properties. The file, zip and
 * signed-jar helpers report failure by a false or empty result plus a trace instead of throwing.
 * Processes start through RunCommand, which returns null on failure, and waitOk counts only exit
 * code 0 as success. Native libraries stay cached by name until FreeDll, and a registered native
 * callback forwards to CshellCallback.
 */
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSigner;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * The platform layer every part of the shell calls: tracing, the current shell, platform questions,
 * file and package helpers, reflection and process helpers, and (Windows only) native package DLLs
 * through JNA. Settings: cshell.confPath (default ${user.home}/.cshell), cshell.tempPath (default
 * java.io.tmpdir).
 */
public final class CpIs {
	/**
	 * Topic names that tag trace messages by area.
	 */
	public static final String TdTopicCShell = "CShell";
	public static final String TdTopicCshellPackage = "CShellPackage";
	public static final String TdTopicComponent = "Component";
	public static final String TdTopicDirector = "Director";
	public static final String TdTopicLauncher = "Launcher";
	public static final String TdTopicGeneral = "General";
	public static final String TdTopicCshellUpdate = "CShellUpdate";

	/** Package callback types and the page's JS functions they stand for. */
	public static final String[] CALLBACK_FUNCTIONS = { null, "ics_progress_callback", "ics_send_scan_results" };

	/**
	 * One shell per JVM, set by setCShell and read by the getters and CshellCallback.
	 */
	private static CShellInt cShell;
	/**
	 * Keyed by the dll name alone, not the path, and guarded by synchronizing on the map itself.
	 */
	private static final Map<String, NativeLibrary> dlls = new HashMap<String, NativeLibrary>();
	/** Kept referenced while registered, so the native side never calls a collected callback. */
	private static CshellNativeCallback nativeCallback;

	/**
	 * Private, so the class is only used through its static members.
	 */
	private CpIs() {
	}

	// ---- trace

	/** Level 1-2 error, 3 warning, 4 info, 5 debug (as the callers use them); code 0 is not shown. */
	public static void tderror(String topic, int level, int code, String msg) {
		// Example: level 2, code 5 and msg x give L2 (5) x, while code 0 gives L2 x.
		Log.info(topic, "L" + level + (code != 0 ? " (" + code + ") " : " ") + msg);
	}

	// ---- the current shell

	public static void setCShell(CShellInt shell) {
		cShell = shell;
	}

	public static CShellInt getCShell() {
		return cShell;
	}

	/** The shell's code base ending in "/", or null while it has none. */
	public static String getCodeBase() {
		URL url = cShell == null ? null : cShell.getCodeBase();
		return url == null ? null : url.toString();
	}

	/** Host of the shell's document base, or null while it has none. */
	public static String getHost() {
		URL url = cShell == null ? null : cShell.getDocumentBase();
		return url == null ? null : url.getHost();
	}

	/** Tells the user without blocking the caller: a non-modal message when a display exists. */
	public static void showError(final int code, final String msg) {
		// Traced first, so the error is recorded even when no dialog can be shown.
		tderror(TdTopicGeneral, 2, code, "showError: " + msg);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// The dialog is built later on the event thread, and because it is not modal the caller
		// never waits for the user.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane pane = new JOptionPane(msg + (code != 0 ? " (" + code + ")" : ""), JOptionPane.ERROR_MESSAGE);
				JDialog dialog = pane.createDialog(null, "Error");
				dialog.setModal(false);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
			}
		});
	}

	/** The stand-alone shell has no page script to call: the call is traced. */
	public static void callJSFunction(String name, Object[] args) {
		tderror(TdTopicCShell, 4, 0, "JS call " + name + (args == null ? "()" : Arrays.toString(args)));
	}

	/**
	 * A package's callback: type 1 is ics_progress_callback, 2 ics_send_scan_results. For the
	 * stand-alone shell the first len args are kept for getJSResults(name). 0, or -1 for an unknown type.
	 */
	public static int CshellCallback(int type, String[] args, int len) {
		// Only 1 and 2 are valid: index 0 holds null, so type 0 is refused like an out-of-range
		// type.
		if (type < 1 || type >= CALLBACK_FUNCTIONS.length) {
			tderror(TdTopicCshellPackage, 2, 0, "Unknown callback type " + type);
			return -1;
		}
		String name = CALLBACK_FUNCTIONS[type];
		// Keeps at most len strings; for example, len 5 with 3 args keeps 3, and a negative len
		// keeps none.
		Object[] results = args == null ? new Object[0] : Arrays.copyOf(args, Math.max(0, Math.min(len, args.length)), Object[].class);
		CShellInt shell = cShell;
		// The stand-alone shell keeps the latest results under the function name, and the next
		// callback of that type overwrites them; the shell's own monitor guards the map.
		if (shell instanceof StandAloneCShell) {
			synchronized (shell) {
				((StandAloneCShell) shell).getJSResults().put(name, results);
			}
		} else {
			callJSFunction(name, results);
		}
		return 0;
	}

	// ---- platform

	private static String osName() {
		// Lowercased with a fixed locale so the prefix tests don't depend on the default locale; a
		// missing property gives an empty string, and every test is then false.
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	public static boolean isLinux() {
		return osName().startsWith("linux");
	}

	/** Windows Vista or later (UAC: a non-admin user can install with elevation). */
	public static boolean isVista() {
		if (!isWindows()) {
			return false;
		}
		try {
			// Uses the major part of os.version: 6.1 gives 6 and counts, 5.1 gives 5 and doesn't.
			// A non-numeric major part returns false.
			return Integer.parseInt(System.getProperty("os.version", "0").split("\\.")[0]) >= 6;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Mac OS X 10.3. */
	public static boolean isPanther() {
		return isMac() && System.getProperty("os.version", "").startsWith("10.3");
	}

	public static boolean IsMSJVM() {
		return System.getProperty("java.vendor", "").startsWith("Microsoft");
	}

	public static boolean isJava64Bit() {
		String model = System.getProperty("sun.arch.data.model");
		// Prefers the JVM's data-model property; without it, any os.arch containing 64, such as
		// amd64, counts.
		return model != null ? model.equals("64") : System.getProperty("os.arch", "").contains("64");
	}

	public static boolean isAdmin() {
		try {
			if (isWindows()) {
				return Advapi32Util.isCurrentProcessElevated();
			}
			// Elsewhere, root is uid 0 as printed by id -u; any failure falls back to comparing
			// the user name with root.
			Process p = Runtime.getRuntime().exec(new String[] { "id", "-u" });
			// The output is read to the end before waitFor, so the child can't block on a full
			// pipe.
			String uid = readInputStream(p.getInputStream()).trim();
			p.waitFor();
			return uid.equals("0");
		} catch (Throwable e) {
			return "root".equals(System.getProperty("user.name"));
		}
	}

	/** On a Mac: the conf path and /Applications can be written. Elsewhere true. */
	public static boolean isHasPermissions() {
		if (!isMac()) {
			return true;
		}
		File conf = new File(getConfPath());
		// Walks up to the nearest existing ancestor, because the conf folder may not exist yet;
		// for example, a missing ~/.cshell checks the home folder.
		while (conf != null && !conf.exists()) {
			conf = conf.getParentFile();
		}
		return conf != null && conf.canWrite() && new File("/Applications").canWrite();
	}

	/**
	 * Windows only: sets the browser's kill bit for the old in-browser (ActiveX) control, whose class id
	 * is given by the system property cshell.activeXClsid; false when it is not given or elsewhere.
	 */
	public static boolean KillActiveX() {
		String clsid = System.getProperty("cshell.activeXClsid");
		if (!isWindows() || clsid == null || clsid.isEmpty()) {
			return false;
		}
		// Runs reg add and is true only when it exits with 0; /f overwrites an existing value
		// without asking.
		return waitOk(RunCommand(new String[] { "reg", "add",
				"HKLM\\SOFTWARE\\Microsoft\\Internet Explorer\\ActiveX Compatibility\\" + clsid,
				"/v", "Compatibility Flags", "/t", "REG_DWORD", "/d", "1024", "/f" }));
	}

	/** Hive 1 HKEY_CLASSES_ROOT, 2 HKEY_LOCAL_MACHINE, 3 HKEY_CURRENT_USER, 4 HKEY_USERS. "" when missing. */
	public static String getRegistryValue(int hive, String key, String name) {
		if (!isWindows()) {
			return "";
		}
		// Index 0 is null, so hive numbers index the array directly; numbers outside 1 to 4 return
		// an empty string.
		WinReg.HKEY[] hives = { null, WinReg.HKEY_CLASSES_ROOT, WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER, WinReg.HKEY_USERS };
		try {
			if (hive < 1 || hive >= hives.length || !Advapi32Util.registryValueExists(hives[hive], key, name)) {
				return "";
			}
			Object value = Advapi32Util.registryGetValue(hives[hive], key, name);
			// Any value type is turned into text with toString; a missing value and a failed read
			// both give an empty string.
			return value == null ? "" : value.toString();
		} catch (Throwable e) {
			tderror(TdTopicGeneral, 4, 0, "Registry read failed: " + key + "\\" + name + ": " + e);
			return "";
		}
	}

	public static String getEnv(String name) {
		return System.getenv(name);
	}

	private static String dirSetting(String property, String def) {
		String path = System.getProperty(property, def);
		// Strips trailing separators but keeps a one-character path: /tmp/ gives /tmp, and / stays
		// /.
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith(File.separator))) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/** cshell.tempPath, default java.io.tmpdir; never ends with a separator. */
	public static String GetTempPath() {
		return dirSetting("cshell.tempPath", System.getProperty("java.io.tmpdir"));
	}

	/** cshell.confPath, default ${user.home}/.cshell. */
	public static String getConfPath() {
		return dirSetting("cshell.confPath", System.getProperty("user.home") + File.separator + ".cshell");
	}

	// ---- files

	public static boolean IsFileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Creates the folder and its parents; true when it exists afterwards. */
	public static boolean createDir(String path) {
		File dir = new File(path);
		// An existing folder counts as success without calling mkdirs, which returns false for a
		// folder that already exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** True when the file is gone afterwards. */
	public static boolean deleteFile(String path) {
		File f = new File(path);
		// A file that is already missing counts as deleted.
		return !f.exists() || f.delete();
	}

	/** Deletes the folder and all it holds; true when it is gone afterwards. */
	public static boolean deleteDir(String path) {
		return deleteTree(new File(path));
	}

	private static boolean deleteTree(File f) {
		// Children are deleted first, since a folder can only be deleted when empty. Failures
		// inside are not reported separately; they show as the folder still existing.
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		return !f.exists() || f.delete();
	}

	/** Hex MD5 of the file (upper case when asked), "" when it can't be read. */
	public static String getFileMD5(String path, boolean upperCase) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream and never 0 for a non-empty buffer, so > 0 stops
			// exactly at the end.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// & 0xff avoids sign extension. Each byte gives two hex digits, so MD5's 16 bytes
				// become 32 characters.
				hex.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			tderror(TdTopicGeneral, 2, 0, "Can't compute MD5 of " + path + ": " + e);
			return "";
		}
	}

	/** The whole stream as text (UTF-8); what was read so far on an error, "" for null. */
	public static String readInputStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			try {
				copy(in, out);
			} catch (IOException e) {
				tderror(TdTopicGeneral, 4, 0, "readInputStream: " + e);
			}
		}
		try {
			// UTF-8 support is required of every JVM, so the fallback to the platform charset only
			// satisfies the checked exception.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return out.toString();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	private static boolean copyTo(InputStream in, File outFile) {
		try {
			// Made absolute first, so a bare file name still has a parent folder to create.
			File parent = outFile.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(outFile)) {
				copy(in, out);
			}
			return true;
		} catch (IOException e) {
			tderror(TdTopicGeneral, 2, 0, "Can't write " + outFile + ": " + e);
			return false;
		}
	}

	/** The in-browser download: a plain URL read into path/fileName. */
	public static boolean downloadFile(String url, String path, String fileName) {
		tderror(TdTopicGeneral, 5, 0, "Downloading " + url + " to " + path + File.separator + fileName);
		createDir(path);
		// The URL's stream is closed whether or not the copy succeeds; a failed write is traced by
		// copyTo and gives false.
		try (InputStream in = new URL(url).openStream()) {
			return copyTo(in, new File(path, fileName));
		} catch (IOException e) {
			tderror(TdTopicGeneral, 2, 0, "Download of " + url + " failed: " + e);
			return false;
		}
	}

	/** One entry of a jar/zip into outFile. */
	public static boolean ExtractPackageFile(String packageFile, String entryName, String outFile) {
		try (ZipFile zip = new ZipFile(packageFile)) {
			ZipEntry entry = zip.getEntry(entryName);
			// A folder entry can't be copied into a file, so it is treated as missing.
			if (entry == null || entry.isDirectory()) {
				tderror(TdTopicGeneral, 2, 0, entryName + " not found in " + packageFile);
				return false;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				return copyTo(in, new File(outFile));
			}
		} catch (IOException e) {
			tderror(TdTopicGeneral, 2, 0, "Can't extract " + entryName + " from " + packageFile + ": " + e);
			return false;
		}
	}

	/** Every entry but META-INF into outDir; an entry that would land outside outDir fails the whole. */
	public static boolean ExtractAllPackageFiles(String packageFile, String outDir) {
		try (ZipFile zip = new ZipFile(packageFile)) {
			// The canonical form resolves .. and links, so the prefix test below compares real
			// locations.
			File dir = new File(outDir).getCanonicalFile();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Signature and manifest files are skipped whatever their letter case.
				if (entry.getName().toUpperCase(Locale.ENGLISH).startsWith("META-INF/")) {
					continue;
				}
				File target = new File(dir, entry.getName()).getCanonicalFile();
				// The separator suffix keeps a sibling such as out2 from passing as inside out.
				// Entries written before a refused one stay on disk.
				if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
					tderror(TdTopicGeneral, 2, 0, "Refused entry outside the package folder: " + entry.getName());
					return false;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				try (InputStream in = zip.getInputStream(entry)) {
					// Stops at the first write failure, leaving earlier entries in place.
					if (!copyTo(in, target)) {
						return false;
					}
				}
			}
			return true;
		} catch (IOException e) {
			tderror(TdTopicGeneral, 2, 0, "Can't extract " + packageFile + ": " + e);
			return false;
		}
	}

	/** MS JVM packages (cab, Windows only): the system's expand command, then the entry renamed to outName. */
	public static boolean ExtractPackageFileCab(String cabFile, String entryName, String outDir, String outName) {
		if (!isWindows()) {
			return false;
		}
		createDir(outDir);
		// expand writes the named entry into outDir; a non-zero exit returns false.
		if (!waitOk(RunCommand(new String[] { "expand", cabFile, "-F:" + entryName, outDir }))) {
			return false;
		}
		File extracted = new File(outDir, entryName);
		File target = new File(outDir, outName);
		// No rename is needed when the names match. Otherwise any file already at the target is
		// deleted first, because renameTo can fail over an existing file.
		return extracted.equals(target) || (deleteFile(target.getPath()) && extracted.renameTo(target));
	}

	/**
	 * True when every entry of the jar is signed with the given public key (X.509 encoded); the
	 * jar is then copied to outFile. False when there is no key.
	 */
	public static boolean verifyPackage(String signedFile, InputStream publicKey, String outFile) {
		if (publicKey == null) {
			tderror(TdTopicComponent, 4, 0, "No package signing key to verify " + signedFile);
			return false;
		}
		try {
			PublicKey key = readPublicKey(readAll(publicKey));
			// Opened with verification on; the code signers of an entry are only known after that
			// entry has been read to its end.
			try (JarFile jar = new JarFile(signedFile, true)) {
				boolean any = false;
				for (JarEntry entry : JarVerifier.readEntries(jar)) {
					// Folders and signature files carry no signers of their own, so they are not
					// checked.
					if (!entry.isDirectory() && !JarVerifier.isSignatureFile(entry.getName())) {
						if (!signedWith(entry.getCodeSigners(), key)) {
							tderror(TdTopicComponent, 2, 0, entry.getName() + " is not signed with the package key");
							return false;
						}
						any = true;
					}
				}
				// A jar with no checkable entry, such as one holding only folders, is refused.
				if (!any) {
					return false;
				}
			}
			// The jar is copied only after every entry has passed.
			try (InputStream in = new FileInputStream(signedFile)) {
				return copyTo(in, new File(outFile));
			}
		} catch (Exception e) {
			tderror(TdTopicComponent, 2, 0, "Package verification of " + signedFile + " failed: " + e);
			return false;
		} finally {
			try {
				// The key stream is closed on every path through the try, so callers need not
				// close it.
				publicKey.close();
			} catch (IOException e) {
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static PublicKey readPublicKey(byte[] encoded) throws Exception {
		Exception last = null;
		// The encoding is parsed by each key factory in turn; the first that accepts it wins, and
		// if none does the last error is thrown.
		for (String algorithm : new String[] { "RSA", "DSA", "EC" }) {
			try {
				return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
			} catch (Exception e) {
				last = e;
			}
		}
		throw last;
	}

	private static boolean signedWith(CodeSigner[] signers, PublicKey key) {
		if (signers != null) {
			for (CodeSigner signer : signers) {
				for (Certificate cert : signer.getSignerCertPath().getCertificates()) {
					// Any certificate in a signer's chain may match, not only the signer's own
					// certificate.
					if (cert.getPublicKey().equals(key)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Windows only: the file's Authenticode signature is valid (the system's PowerShell check). */
	public static boolean verifyTrust(String file) {
		if (!isWindows()) {
			return false;
		}
		Process p = RunCommand(new String[] { "powershell", "-NoProfile", "-Command",
				"(Get-AuthenticodeSignature -LiteralPath '" + file.replace("'", "''") + "').Status" });
		// The output is read to the end before waiting; the result must be exactly Valid, and the
		// exit code must also be 0.
		return p != null && readInputStream(p.getInputStream()).trim().equals("Valid") && waitOk(p);
	}

	// ---- running

	/** As CShellServerUtils.runPrivilegedMethodUnsafely, but null (traced) instead of throwing. */
	public static Object runPrivilegedMethod(Object obj, String name, Object[] args) {
		try {
			return CShellServerUtils.runPrivilegedMethodUnsafely(obj, name, args);
		} catch (Exception e) {
			tderror(TdTopicGeneral, 2, 0, "Can't run " + name + ": " + e);
			return null;
		}
	}

	/** Calls the public method of that name whose parameters take the args; what it throws is thrown. */
	public static Object runMethod(Object obj, String name, Object[] args) throws Exception {
		Object[] actual = args == null ? new Object[0] : args;
		// getMethods includes inherited public methods. The first one whose parameters accept the
		// args is invoked, so among overloads the choice follows getMethods' order.
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), actual)) {
				try {
					return m.invoke(obj, actual);
				} catch (InvocationTargetException e) {
					// The method's own exception is rethrown unwrapped; a cause that is an Error
					// stays wrapped in the InvocationTargetException.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(obj.getClass().getName() + "." + name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (type.isPrimitive()) {
				if (args[i] == null) {
					return false;
				}
				// A primitive parameter is checked against its wrapper class, for example int
				// against Integer, because invoke unboxes; null can't go to a primitive.
				type = MethodType.methodType(type).wrap().returnType();
			}
			// null is accepted for any reference parameter.
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	public static Process RunCommand(String cmd) {
		try {
			tderror(TdTopicLauncher, 4, 0, "Running " + cmd);
			// exec splits this single string at white space into the program and its arguments.
			return Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			tderror(TdTopicLauncher, 2, 0, "Can't run " + cmd + ": " + e);
			return null;
		}
	}

	public static Process RunCommand(String[] cmd) {
		try {
			tderror(TdTopicLauncher, 4, 0, "Running " + Arrays.toString(cmd));
			return Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			tderror(TdTopicLauncher, 2, 0, "Can't run " + Arrays.toString(cmd) + ": " + e);
			return null;
		}
	}

	private static boolean waitOk(Process p) {
		try {
			return p != null && p.waitFor() == 0;
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so callers still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Splits at each occurrence of the literal delimiter, keeping empty parts ("" gives [""]). */
	public static String[] splitString(String str, String delimiter) {
		ArrayList<String> parts = new ArrayList<String>();
		int from = 0;
		int at;
		// An empty delimiter skips the loop, and the whole string becomes one part.
		while (delimiter.length() > 0 && (at = str.indexOf(delimiter, from)) >= 0) {
			parts.add(str.substring(from, at));
			// Example: a,,b with delimiter , gives [a, , b], and a trailing delimiter leaves a
			// final empty part.
			from = at + delimiter.length();
		}
		parts.add(str.substring(from));
		return parts.toArray(new String[parts.size()]);
	}

	// ---- native package DLLs (Windows, WinCSPComponent)

	/** The package's callback as the DLL calls it: (int type, char** args, int len). */
	public interface CshellNativeCallback extends Callback {
		int invoke(int type, Pointer args, int len);
	}

	/** The named function of path/dll; the library stays loaded (by dll name) until FreeDll. */
	public static Function getDllFunction(String path, String dll, String name) {
		try {
			NativeLibrary lib;
			// Lookup and load happen under one lock, so two threads can't load the same dll name
			// twice.
			synchronized (dlls) {
				lib = dlls.get(dll);
				if (lib == null) {
					// Later calls with the same dll name but another path reuse this library.
					lib = NativeLibrary.getInstance(new File(path, dll).getPath());
					dlls.put(dll, lib);
				}
			}
			return lib.getFunction(name);
		} catch (Throwable e) {
			tderror(TdTopicCshellPackage, 2, 0, "Can't get " + name + " from " + dll + ": " + e);
			return null;
		}
	}

	/** Calls function(char** args, int count) (no arguments for null args); -1 when it can't. */
	public static int callDllFunction(Function function, String[] args) {
		if (function == null) {
			return -1;
		}
		try {
			// The String array and its length are passed as two arguments, matching (char** args,
			// int count).
			return function.invokeInt(args == null ? new Object[0] : new Object[] { args, args.length });
		} catch (Throwable e) {
			tderror(TdTopicCshellPackage, 2, 0, "Call of " + function.getName() + " failed: " + e);
			return -1;
		}
	}

	public static int callDllFunction(String path, String dll, String name, String[] args) {
		return callDllFunction(getDllFunction(path, dll, name), args);
	}

	/** Gives the package's register function a callback forwarding to CshellCallback; its result, or -1. */
	public static int registerCshellCallback(Function function) {
		if (function == null) {
			return -1;
		}
		// Stored in the static field before registering, so the object stays reachable while the
		// native side may call it; a new registration replaces it.
		nativeCallback = new CshellNativeCallback() {
			public int invoke(int type, Pointer args, int len) {
				// Reads len C strings from the native array; a null pointer gives none.
				return CshellCallback(type, args == null ? new String[0] : args.getStringArray(0, len), len);
			}
		};
		try {
			return function.invokeInt(new Object[] { nativeCallback });
		} catch (Throwable e) {
			tderror(TdTopicCshellPackage, 2, 0, "Register callback failed: " + e);
			return -1;
		}
	}

	/** Unloads the DLL kept under that name; 0 (also when it was not loaded), -1 on failure. */
	public static int FreeDll(String dll) {
		NativeLibrary lib;
		synchronized (dlls) {
			// Removed under the lock and disposed outside it, so a later getDllFunction loads the
			// library again.
			lib = dlls.remove(dll);
		}
		if (lib == null) {
			return 0;
		}
		try {
			lib.dispose();
			return 0;
		} catch (Throwable e) {
			tderror(TdTopicCshellPackage, 2, 0, "Can't free " + dll + ": " + e);
			return -1;
		}
	}
}
