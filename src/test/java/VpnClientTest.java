/*
 * Drives the VPN client commands through ShellHarness.call from the GatewayStub's origin. Each
 * reply must have status 200 and success true, and its retVal is returned. Setup runs in a fixed
 * order: start the shell, trust localhost, start the gateway with tokens t1 to t8, then set
 * vpn.apps. A typical test starts a VpnClientStub on port 5555 and logs in with a fresh token. It
 * then calls InitializeCShell and polls unifiedGetter until is_connected is 1. after() disconnects
 * any token in use and stops the client stub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VPN client jobs as a portal page drives them: the shell in this JVM, the gateway stand-in and the VPN
 * client stand-in on 127.0.0.1:5555. Each test starts with a token of its own (a disconnect makes a token
 * secondary).
 */
public class VpnClientTest {
	static GatewayStub gw;
	/**
	 * Static, so it keeps counting across tests: eight tests log in, which uses up exactly t1 to
	 * t8.
	 */
	static int tokens;
	String token;
	VpnClientStub vpn;

	@BeforeClass
	public static void up() throws Exception {
		ShellHarness.start();
		ShellHarness.trust("localhost");
		gw = GatewayStub.start(0, "/sslvpn", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8");
		System.setProperty("vpn.apps", "no-such-app-1,no-such-app-2");
	}

	@AfterClass
	public static void down() {
		gw.stop();
	}

	@After
	public void after() throws Exception {
		if (token != null) {
			run("Disconnect");
		}
		if (vpn != null) {
			vpn.stop();
		}
	}

	/**
	 * The reply body is the assertion message, so a failing command shows what the shell answered.
	 * retVal may be a number or a JSONObject, depending on the command.
	 */
	static Object call(String... pairs) throws Exception {
		ShellHarness.Reply r = ShellHarness.call(gw.origin(), pairs);
		assertEquals(r.body, 200, r.status);
		JSONObject j = new JSONObject(r.body);
		assertTrue(r.body, j.getBoolean("success"));
		return j.get("retVal");
	}

	/** A command with the token and its parameters as var1, var2... */
	Object run(String cmd, String... vars) throws Exception {
		// For example, run("InitializeCShell", "true") builds six entries: cmd, InitializeCShell,
		// authToken, the token, var1, true.
		String[] q = new String[4 + 2 * vars.length];
		q[0] = "cmd";
		q[1] = cmd;
		q[2] = "authToken";
		q[3] = token;
		for (int i = 0; i < vars.length; i++) {
			q[4 + 2 * i] = "var" + (i + 1);
			q[5 + 2 * i] = vars[i];
		}
		return call(q);
	}

	/** Trusted start with a new token, then the login fields. */
	void login(String... more) throws Exception {
		// Pre-increment, so the first login uses token t1 and session s1.
		token = "t" + (++tokens);
		call("cmd", "start", "authType", "1", "authToken", token, "sessionID", "s" + tokens);
		run("unifiedSetter", "host_name", "gw.example", "port", "443", "user_name", "alice", "password", "pw1", "selected_client", "2");
		if (more.length > 0) {
			// The extra fields go in a second setter call after the defaults, so selected_client 4
			// replaces the default 2.
			run("unifiedSetter", more);
		}
	}

	JSONObject state() throws Exception {
		return (JSONObject) run("unifiedGetter", "is_connected", "finished", "office_mode_ip", "used_client");
	}

	/**
	 * Polls up to 100 more times at 100 ms, about ten seconds. The final assertEquals then fails
	 * with the last value seen. expected must not be null, since equals is called on it.
	 */
	static <T> T await(Callable<T> value, T expected) throws Exception {
		T v = value.call();
		for (int i = 0; i < 100 && !expected.equals(v); i++) {
			Thread.sleep(100);
			v = value.call();
		}
		assertEquals(expected, v);
		return v;
	}

	void connected(int client) throws Exception {
		// InitializeCShell returns 0 when the client answers; noClientListeningFails shows -1 when
		// nothing listens.
		assertEquals(0, run("InitializeCShell", "true"));
		await(() -> state().getInt("is_connected"), 1);
		JSONObject s = state();
		assertEquals("10.0.0.1", s.getString("office_mode_ip"));
		assertEquals(client, s.getInt("used_client"));
	}

	static File installed(String name) {
		return new File(ShellHarness.tempDir, "CSHELL" + File.separator + name);
	}

	@Test
	public void networkModeInstallsAndConnects() throws Exception {
		// The install directory is removed first, so the connect must really install ver.ini and
		// snx.
		CpIs.deleteDir(installed("SNXNM").getPath());
		vpn = VpnClientStub.start(5555);
		login();
		connected(2);
		assertTrue(new File(installed("SNXNM"), "ver.ini").isFile());
		assertTrue(new File(installed("SNXNM"), "snx").canExecute());
		assertFalse(new File(installed("SNXNM"), "SNXNM4LINUX.jar").exists());
		// The user, host and port that the client stub received must match the fields set in
		// login.
		assertEquals("alice@gw.example:443", vpn.lastLogin().user + "@" + vpn.lastLogin().host + ":" + vpn.lastLogin().port);
	}

	@Test
	public void applicationModeConnectsThroughSnxam() throws Exception {
		vpn = VpnClientStub.start(5555, true);
		login("selected_client", "4");
		run("initiate_applications_db");
		connected(4);
		String launch = CpIs.getCShell().get_clientDirector().getAppLaunchCmd();
		assertEquals(new File(installed("SNXAM"), "snxam").getPath(), launch);
		assertTrue(new File(launch).canExecute());
	}

	@Test
	public void proxyAndReauthRepliesReachTheClient() throws Exception {
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<java.net.Proxy> select(URI uri) {
				return Collections.singletonList("gw.example".equals(uri.getHost())
						? new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)) : java.net.Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			vpn = VpnClientStub.start(5555);
			// the client asks for proxy credentials: the saved ones are sent, then it connects
			login("proxy_user_name", "pu", "proxy_password", "pp");
			connected(2);
			assertEquals("127.0.0.1:3128", vpn.lastLogin().proxyIP + ":" + vpn.lastLogin().proxyPort);
			assertEquals("pu/pp", vpn.lastProxyUser() + "/" + vpn.lastProxyPassword());
		} finally {
			ProxySelector.setDefault(system);
		}
		// After the connect, the password and proxy user change. ConnectProxy must then deliver
		// the new values, which arrive later, so both are awaited.
		run("unifiedSetter", "password", "pw2", "proxy_user_name", "pu2");
		run("update_cookie");
		run("ConnectProxy");
		await(() -> vpn.lastReauthPassword(), "pw2");
		await(() -> vpn.lastProxyUser(), "pu2");
	}

	@Test
	public void disconnectSendsTheDisconnect() throws Exception {
		vpn = VpnClientStub.start(5555);
		login();
		connected(2);
		run("Disconnect");
		await(() -> vpn.disconnectCount(), 1);
		assertEquals(0, state().getInt("is_connected"));
		assertEquals(1, state().getInt("finished"));
	}

	@Test
	public void disconnectClosesTheChannelWhenTheClientIsGone() throws Exception {
		// The input stream is empty and every write throws. The disconnect message cannot be sent,
		// yet the channel must still end up marked as not established.
		SNXNMComponent c = new SNXNMComponent(0);
		c.dis = new DataInputStream(new ByteArrayInputStream(new byte[0]));
		c.dos = new DataOutputStream(new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("Broken pipe");
			}
		});
		c.disconnect(true);
		assertFalse(c.isComEstablished());
	}

	@Test
	public void fieldsWithNonAsciiTextReadBackWhole() throws Exception {
		// A non-ASCII field must survive the round trip from setter to getter unchanged.
		login("frame_color", "gr\u00fcn");
		assertEquals("gr\u00fcn", ((JSONObject) run("unifiedGetter", "frame_color")).getString("frame_color"));
	}

	@Test
	public void clientDisconnectingEndsTheTunnel() throws Exception {
		vpn = VpnClientStub.start(5555);
		login();
		connected(2);
		// The disconnect comes from the client side. The tunnel ends with finished 1, but the
		// shell sends no disconnect of its own, so the count stays 0.
		vpn.disconnect(1, "Gateway went away");
		await(() -> state().getInt("finished"), 1);
		assertEquals(0, state().getInt("is_connected"));
		assertEquals(0, vpn.disconnectCount());
	}

	@Test
	public void installSnxnmInstallsOnly() throws Exception {
		CpIs.deleteDir(installed("SNXNM").getPath());
		vpn = VpnClientStub.start(5555);
		login();
		// InstallSNXNM writes the files but never logs in to the client, and the state stays
		// disconnected.
		run("InstallSNXNM");
		assertTrue(new File(installed("SNXNM"), "ver.ini").isFile());
		assertEquals(0, vpn.loginCount());
		assertEquals(0, state().getInt("is_connected"));
	}

	@Test
	public void noClientListeningFails() throws Exception {
		// No client stub is started here, so nothing listens on 5555 and after() has no stub to
		// stop.
		login();
		assertEquals(-1, run("InitializeCShell", "true"));
		assertEquals(0, state().getInt("is_connected"));
	}
}
