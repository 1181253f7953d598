import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The approval rules of starting by name, and starting by URL; no dialog is ever shown. */
public class ApplicationLauncherTest {
	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("launcher").toFile();
		// The confPath property points at the temp folder, so approval files are read and written
		// there.
		System.setProperty("cshell.confPath", dir.getPath());
		final URL base = new URL("https://gw.test/sslvpn/");
		// The proxy answers only getDocumentBase and returns null for every other call; a proxied
		// method with a primitive return type would throw NullPointerException on that null.
		CpIs.setCShell((CShellInt) Proxy.newProxyInstance(CShellInt.class.getClassLoader(), new Class[] { CShellInt.class },
				(p, m, a) -> m.getName().equals("getDocumentBase") ? base : null));
	}

	static void assumeDisplay() {
		Assume.assumeFalse("the verifier needs a display", java.awt.GraphicsEnvironment.isHeadless());
	}

	static boolean waitFor(File f) throws Exception {
		// Polls every 100 ms for up to about 5 s until the file exists and has content; the result
		// reports only existence.
		for (int i = 0; i < 50 && !(f.exists() && f.length() > 0); i++) {
			Thread.sleep(100);
		}
		return f.exists();
	}

	@Test
	public void storedApprovalStartsAtOnceWithoutDialog() throws Exception {
		assumeDisplay();
		// A fresh conf folder keeps approvals from other tests out of this one; the property is
		// set before the launcher runs.
		File conf = Files.createTempDirectory(dir.toPath(), "conf").toFile();
		System.setProperty("cshell.confPath", conf.getPath());
		ApplicationLauncher l = new ApplicationLauncher();
		l.appendPath();
		// The approval store layout is the resolved command path, then site host, then 1,
		// serialized as one Hashtable into .cpcshell; gw.test matches the proxy's document base.
		Hashtable<String, Hashtable<String, Integer>> db = new Hashtable<>();
		db.put(l.findCommand("sh"), new Hashtable<>());
		db.get(l.findCommand("sh")).put("gw.test", 1);
		try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(conf, ".cpcshell")))) {
			o.writeObject(db);
		}
		File marker = new File(dir, "started");
		// The single-quoted marker path lets sh write the file; a return of 0 followed by the file
		// appearing shows the stored approval started sh.
		assertEquals(0, l.runByName("sh", "-c \"echo x > '" + marker + "'\"", 0, null));
		assertTrue(waitFor(marker));
		// A name that is not found answers -1.
		assertEquals(-1, l.runByName("no-such-program-zz", "", 0, null));
	}

	/**
	 * A launcher of the programs on the path whose verifier (put in v[0]) counts its dialogs in shown instead of
	 * showing them, and whose approved starts only add their arguments to started.
	 */
	static ApplicationLauncher quietLauncher(final ApplicationVerifier[] v, final int[] shown, final List<String> started) {
		ApplicationLauncher l = new ApplicationLauncher() {
			ApplicationVerifier newVerifier() {
				return v[0] = new ApplicationVerifier(this) {
					@SuppressWarnings("deprecation")
					public void show() {
						shown[0]++;
					}
				};
			}

			public void launchApp(String cmd, String name, int appType, String args, String appLaunchCmd) {
				started.add(args);
			}
		};
		l.appendPath();
		return l;
	}

	@Test
	public void duplicateRequestIsNotQueuedTwiceAndQueueRunsInTurn() throws Exception {
		assumeDisplay();
		final int[] shown = { 0 };
		final List<String> started = new ArrayList<>();
		final ApplicationVerifier[] v = { null };
		ApplicationLauncher l = quietLauncher(v, shown, started);
		// Four requests, a, a, b, b, each answer 2; afterwards one request waits in pendingApps
		// and show has been called three times.
		for (String args : new String[] { "a", "a", "b", "b" }) {
			assertEquals(2, l.runByName("sh", args, 0, null));
		}
		assertEquals(1, v[0].pendingApps.size());
		assertEquals(3, shown[0]);
		// invokeAndWait runs the handlers on the event thread, as a click would, and waits so the
		// asserts see their effect. button2 puts b on screen without starting a, and button1 then
		// starts only b and empties the queue.
		EventQueue.invokeAndWait(() -> v[0].button2_actionPerformed(null));
		assertEquals("b", v[0].args);
		EventQueue.invokeAndWait(() -> v[0].button1_actionPerformed(null));
		assertEquals("[b]", started.toString());
		assertEquals(0, v[0].pendingApps.size());
	}

	/** "Open" with the box ticked stores the approval of the application on screen, not of the one queued last. */
	@Test
	public void approvalIsStoredForTheApplicationOnScreen() throws Exception {
		assumeDisplay();
		System.setProperty("cshell.confPath", Files.createTempDirectory(dir.toPath(), "conf").toFile().getPath());
		final ApplicationVerifier[] v = { null };
		ApplicationLauncher l = quietLauncher(v, new int[1], new ArrayList<String>());
		// ls is on screen first; sh, which is approved only for another host, is requested behind
		// it.
		assertEquals(2, l.runByName("ls", "", 0, null));
		Hashtable<String, Integer> shSites = new Hashtable<>();
		shSites.put("other.test", 1);
		// The entry is put straight into the verifier's loaded approvals so the later store can be
		// checked not to overwrite it.
		v[0].approvals.put(l.findCommand("sh"), shSites);
		assertEquals(2, l.runByName("sh", "", 0, null));
		EventQueue.invokeAndWait(() -> {
			v[0].checkbox1.setState(true);
			v[0].button1_actionPerformed(null);
		});
		// The approval lands under ls for the document base host gw.test, while sh keeps only its
		// other.test entry.
		assertEquals("{gw.test=1}", v[0].approvals.get(l.findCommand("ls")).toString());
		assertEquals("{other.test=1}", v[0].approvals.get(l.findCommand("sh")).toString());
	}

	@Test
	public void urlOpensInPageOrThroughLaunchCommand() throws Exception {
		ApplicationLauncher l = new ApplicationLauncher();
		// With no launch command, an https URL on the gateway answers 10001.
		assertEquals(10001, l.runByURL("https://gw.test/app", false, null));
		File script = new File(dir, "launch.sh");
		File out = new File(dir, "launched");
		Files.write(script.toPath(), ("echo \"$@\" > '" + out + "'\n").getBytes());
		String launchCmd = "sh " + script;
		// A file URL is refused with -1, and so is the https URL when the boolean argument is
		// true, even with a launch command.
		assertEquals(-1, l.runByURL("file:///etc/passwd", false, launchCmd));
		assertEquals(-1, l.runByURL("https://gw.test/app", true, launchCmd));
		// The launch command is run with xdg-open and the URL appended, so the script receives
		// those two words and writes them out.
		assertEquals(0, l.runByURL("https://gw.test/app", false, launchCmd));
		assertTrue(waitFor(out));
		assertEquals("xdg-open https://gw.test/app", new String(Files.readAllBytes(out.toPath())).trim());
	}

	@Test
	public void profileIsRemovedFromProfilesIni() throws Exception {
		File ini = new File(dir, "profiles.ini");
		// The Profile1 block, including its trailing blank line, is removed, and the rest of the
		// file is left byte for byte.
		Files.write(ini.toPath(), ("[Profile1]\nName=SNXAppMode_1_CPProfile\nPath=Profiles/SNXAppMode_1_CPProfile\n\n"
				+ "[Profile0]\nName=default\n\n[General]\nVersion=2\n").getBytes());
		FFProfileOperator.removeFromIni(ini, "SNXAppMode_1_CPProfile");
		assertEquals("[Profile0]\nName=default\n\n[General]\nVersion=2\n", new String(Files.readAllBytes(ini.toPath())));
	}
}
