/*
 * Runs the package commands end to end. ShellHarness.call sends each command with the token, as a
 * page at GatewayStub's origin would, and the tests check the JSON answers and the files under
 * ShellHarness.tempDir. All tests share one started session; the stop test stops it and starts it
 * again at its end so later tests still have one. ics is created per version into its own folder,
 * and sws is run after an approval is written straight into the shell's configuration folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Packages created, run and unloaded by a portal page of the gateway stand-in. */
public class PackagesTest {
	static final String TOKEN = "pkg-token";
	static GatewayStub gw;

	@BeforeClass
	public static void up() throws Exception {
		ShellHarness.start();
		gw = GatewayStub.start(0, "/sslvpn", TOKEN);
		ShellHarness.trust("localhost");
		start();
	}

	static void start() throws Exception {
		ShellHarness.Reply r = ShellHarness.call(gw.origin(), "cmd", "start", "authType", "1", "authToken", TOKEN, "sessionID", "s1");
		// The reply body is the failure message, so a refused start shows why.
		assertTrue(r.body, new JSONObject(r.body).getBoolean("success"));
	}

	@AfterClass
	public static void down() {
		gw.stop();
	}

	/** A command with the token; vars become var1, var2, ... */
	static JSONObject cmd(String name, String... vars) throws Exception {
		String[] q = new String[4 + 2 * vars.length];
		q[0] = "cmd";
		q[1] = name;
		q[2] = "authToken";
		q[3] = TOKEN;
		for (int i = 0; i < vars.length; i++) {
			q[4 + 2 * i] = "var" + (i + 1);
			q[5 + 2 * i] = vars[i];
		}
		ShellHarness.Reply r = ShellHarness.call(gw.origin(), q);
		// A non-200 status fails here with the body as the message; callers then read retVal from
		// the JSON.
		assertEquals(r.body, 200, r.status);
		return new JSONObject(r.body);
	}

	static int createIcs(String version, String url) throws Exception {
		return cmd("CreatePackageURL", "ics", version, url).getInt("retVal");
	}

	static File icsDir(String version) {
		// Each ics version gets its own subfolder; for example, version 1 goes to
		// <tempDir>/CSHELL/ics/1.
		return new File(ShellHarness.tempDir, "CSHELL/ics/" + version);
	}

	@Test
	public void createIcsFromGatewayDownloadsAndAnswers0() throws Exception {
		// The URL is on the gateway's own origin over https, and both the jar and the conf land in
		// the version folder.
		assertEquals(0, createIcs("1", gw.origin() + "/sslvpn/ICS/components"));
		assertTrue(new File(icsDir("1"), "ics.jar").isFile());
		assertTrue(new File(icsDir("1"), "ics.conf").isFile());
	}

	@Test
	public void createIcsFromOtherHostOrHttpAnswersMinus1WithoutDownload() throws Exception {
		assertEquals(-1, createIcs("2", "https://127.0.0.1:" + gw.origin().replaceAll(".*:", "") + "/sslvpn/ICS/components"));
		assertEquals(-1, createIcs("2", gw.origin().replace("https:", "http:") + "/sslvpn/ICS/components"));
		assertFalse(icsDir("2").exists());
	}

	@Test
	public void scanReportsProgressThenResultsOnce() throws Exception {
		File folder = Files.createTempDirectory("scan").toFile();
		Files.write(new File(folder, "a.txt").toPath(), "abc".getBytes());
		Files.write(new File(folder, "b.txt").toPath(), "hello".getBytes());
		assertEquals(0, createIcs("1", gw.origin() + "/sslvpn/ICS/components"));
		// Two files of 3 and 5 bytes are scanned. Progress carries 2 and 2, and the results carry
		// the folder, the count 2, the total 8 (3 + 5) and the names joined by commas.
		assertEquals(0, cmd("RunPackageAction", "ics", "ics_start_scan", folder.getPath()).getInt("retVal"));

		JSONArray progress = cmd("getJSResults", "ics_progress_callback").getJSONArray("retVal");
		assertEquals("[\"2\",\"2\"]", progress.toString());
		JSONArray results = cmd("getJSResults", "ics_send_scan_results").getJSONArray("retVal");
		assertEquals("[\"" + folder.getAbsolutePath() + "\",\"2\",\"8\",\"a.txt,b.txt\"]", results.toString());

		// getJSResults hands each queued result out once, so asking again answers null.
		assertTrue(cmd("getJSResults", "ics_send_scan_results").isNull("retVal"));
		assertTrue(cmd("getJSResults", "ics_progress_callback").isNull("retVal"));
	}

	@Test
	public void unloadRemovesFilesAndUnknownPackageAnswersMinus1() throws Exception {
		// Version 0 keeps this test's folder apart from the other tests' folders.
		assertEquals(0, createIcs("0", gw.origin() + "/sslvpn/ICS/components"));
		assertTrue(icsDir("0").isDirectory());
		assertEquals(0, cmd("UnloadPackage", "ics", "true").getInt("retVal"));
		assertFalse(icsDir("0").exists());
		// An unknown package name answers -1.
		assertEquals(-1, cmd("UnloadPackage", "never", "true").getInt("retVal"));
	}

	@Test
	public void stopUnloadsTheLoadedPackages() throws Exception {
		assertEquals(0, createIcs("1", gw.origin() + "/sslvpn/ICS/components"));
		// The shell's package map and LinCSPComponent's private m_JarLoader are reached by
		// reflection. stop must clear the loader, and start restores the session for the tests
		// that follow.
		Object ics = ((StandAloneCShell) CpIs.getCShell()).packages.get("ics");
		Field loader = LinCSPComponent.class.getDeclaredField("m_JarLoader");
		loader.setAccessible(true);
		assertNotNull(loader.get(ics));
		cmd("stop");
		assertNull(loader.get(ics));
		start();
	}

	/** A class the package loader made once is handed out again, not defined a second time. */
	@Test
	public void packageClassIsDefinedOnce() throws Exception {
		URL classes = TrustedSiteStore.class.getProtectionDomain().getCodeSource().getLocation();
		JarClassLoader loader = new JarClassLoader(new URL[] { classes }, null);
		Object first = loader.create_object("TrustedSiteStore");
		// The assert requires the same Class object both times; a second definition would yield a
		// distinct Class.
		assertSame(first.getClass(), loader.create_object("TrustedSiteStore").getClass());
	}

	@Test
	public void ffswInstallsIntoItsOwnFolder() throws Exception {
		// ffsw.jar installs with an empty URL, into its own folder holding swsrun.jar and ver.ini.
		assertEquals(0, cmd("CreatePackageURL", "ffsw.jar", "1", "").getInt("retVal"));
		assertTrue(new File(ShellHarness.tempDir, "CSHELL/ffsw/" + SWSComponent.RUN_JAR).isFile());
		assertTrue(new File(ShellHarness.tempDir, "CSHELL/ffsw/ver.ini").isFile());
	}

	/** sws.jar installed and run with an approval stored by "Don't show this again" (no dialog). */
	@Test
	public void swsActionRunsWhenApprovedBefore() throws Exception {
		Assume.assumeFalse("PackageVerifier needs a display", java.awt.GraphicsEnvironment.isHeadless());
		assertEquals(0, cmd("CreatePackageURL", "sws.jar", "1", "").getInt("retVal"));
		File exe = new File(ShellHarness.tempDir, "CSHELL/sws/" + SWSComponent.RUN_JAR);
		assertTrue(exe.isFile());

		// The approval layout is the MD5 of the installed run jar, then localhost, then 1,
		// serialized into .cpcshellpkg in the conf folder; localhost is the host the page calls
		// from.
		Hashtable<String, Integer> sites = new Hashtable<String, Integer>();
		sites.put("localhost", 1);
		Hashtable<String, Object> db = new Hashtable<String, Object>();
		db.put(CpIs.getFileMD5(exe.getPath(), false), sites);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(ShellHarness.confDir, ".cpcshellpkg")))) {
			out.writeObject(db);
		}

		// The test expects the run jar to write each argument on its own line to swsrun.txt in the
		// temp folder; any old copy is deleted first so only this run can satisfy the check.
		File written = new File(System.getProperty("java.io.tmpdir"), "swsrun.txt");
		written.delete();
		String marker = UUID.randomUUID().toString();
		// The random marker ties the file to this run, and the quoted pair must arrive as the
		// single argument "two words".
		assertEquals(0, cmd("RunPackageAction", "sws.jar", "2", marker + " \"two words\"").getInt("retVal"));
		String got = null;
		// Polls for up to about 10 s because the command runs in its own process.
		for (int i = 0; i < 100 && !(marker + "\ntwo words\n").equals(got); i++) {
			Thread.sleep(100);
			got = written.isFile() ? new String(Files.readAllBytes(written.toPath()), "UTF-8") : null;
		}
		assertEquals(marker + "\ntwo words\n", got);
	}
}
