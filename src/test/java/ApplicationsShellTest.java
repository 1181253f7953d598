/*
 * Drives the shell's applications commands through ShellHarness.call, as a portal page at
 * GatewayStub's origin would, with the session token in every request. The tests run in name order
 * and share state. The applications database is built first and a launch is tried before any
 * tunnel. connect then brings up a VpnClientStub in network mode and later in application mode;
 * before the second tunnel it ends the previous session with Disconnect and starts a new one under
 * the gateway's second token.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The applications commands of a portal page, before and after a tunnel through the stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationsShellTest {
	/**
	 * The token starts as apps-1 and becomes apps-2 at the first reconnect; GatewayStub was
	 * started accepting both.
	 */
	static String token = "apps-1";
	static GatewayStub gw;
	static VpnClientStub vpn;

	@BeforeClass
	public static void up() throws Exception {
		ShellHarness.start();
		gw = GatewayStub.start(0, "/sslvpn", "apps-1", "apps-2");
		ShellHarness.trust("localhost");
		start();
	}

	static void start() throws Exception {
		// authToken and sessionID carry the same value.
		ShellHarness.call(gw.origin(), "cmd", "start", "authType", "1", "authToken", token, "sessionID", token);
	}

	@AfterClass
	public static void down() throws Exception {
		cmd("Disconnect");
		gw.stop();
		if (vpn != null) {
			vpn.stop();
		}
	}

	static JSONObject cmd(String name, String... vars) {
		// The fixed pairs cmd and authToken come first, then each argument as var1, var2, and so
		// on; for example cmd("IsAppAvailable", "sh", "1") sends var1=sh and var2=1.
		String[] q = new String[4 + 2 * vars.length];
		q[0] = "cmd";
		q[1] = name;
		q[2] = "authToken";
		q[3] = token;
		for (int i = 0; i < vars.length; i++) {
			q[4 + 2 * i] = "var" + (i + 1);
			q[5 + 2 * i] = vars[i];
		}
		try {
			return new JSONObject(ShellHarness.call(gw.origin(), q).body);
		} catch (Exception e) {
			// Failures become AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	static void connect(boolean appMode) throws Exception {
		if (vpn != null) {
			cmd("Disconnect"); // ends the session's token and the launcher: the page starts anew
			vpn.stop();
			// Disconnect ended the old token, so the new start must use the second one.
			token = "apps-2";
			start();
		}
		// The VPN client listens on fixed port 5555; the boolean selects application mode.
		vpn = VpnClientStub.start(5555, appMode);
		cmd("initiate_applications_db");
		cmd("unifiedSetter", "host_name", "localhost", "port", gw.origin().replaceAll(".*:", ""), "user_name", "u",
				"password", "p", "selected_client", appMode ? "4" : "2");
		assertEquals(0, cmd("InitializeCShell", "true").getInt("retVal"));
		// Waits up to about 10 s for is_connected to read 1; a timeout does not fail here, the
		// later asserts do.
		for (int i = 0; i < 100 && cmd("unifiedGetter", "is_connected").getJSONObject("retVal").getInt("is_connected") != 1; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void a_applicationsDbKnowsPathPrograms() {
		cmd("initiate_applications_db");
		assertEquals(true, cmd("IsAppAvailable", "sh", "1").get("retVal"));
		assertEquals(false, cmd("IsAppAvailable", "no-such-program-zz", "1").get("retVal"));
	}

	@Test
	public void b_launchBeforeConnectionAnswersMinus1AndRdpFails() {
		// Before any connection, a launch answers -1.
		assertEquals(-1, cmd("LaunchApp", "sh", "").getInt("retVal"));
		// the shell's reflection call turns the Windows-only exception into a missing value
		assertTrue(cmd("LaunchRdp", "server", "u", "p", "800", "600").isNull("retVal"));
	}

	@Test
	public void c_urlIsOpenedByThePageInNetworkMode() throws Exception {
		connect(false);
		JSONObject r = cmd("LaunchURL", "https://intranet.test/a?b=c", "0");
		assertEquals(r.toString(), "https://intranet.test/a?b=c", r.getJSONObject("data").getString("url"));
	}

	@Test
	public void d_applicationModeListReachesLauncher() throws Exception {
		// The property is set before connect, and the test expects exactly these names to reach
		// the launcher.
		System.setProperty("vpn.apps", "no-such-pop-a,no-such-pop-b");
		connect(true);
		assertEquals(4, cmd("unifiedGetter", "used_client").getJSONObject("retVal").getInt("used_client"));
		// The launcher is held in a private field of ClientDirector and is read by reflection.
		Field f = ClientDirector.class.getDeclaredField("applicationLauncher");
		f.setAccessible(true);
		ApplicationLauncher l = (ApplicationLauncher) f.get(((StandAloneCShell) CpIs.getCShell()).get_clientDirector());
		for (int i = 0; i < 50 && l.getPopApplications().length == 0; i++) {
			Thread.sleep(100); // CONNECTED is read on the component's thread
		}
		assertArrayEquals(new String[] { "no-such-pop-a", "no-such-pop-b" }, l.getPopApplications());
	}

	@Test
	public void e_applicationsAreStillKnownAfterDisconnect() {
		// Disconnect leaves the applications database in place, so a program on the path is still
		// found.
		cmd("Disconnect");
		assertEquals(true, cmd("IsAppAvailable", "sh", "1").get("retVal"));
	}
}
