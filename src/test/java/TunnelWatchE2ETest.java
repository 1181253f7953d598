import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auth tokens, the tunnel watcher and checkUpdate, with the shell, the gateway stand-in and the VPN client
 * stand-in (connection time-out 1 s). Each test has its own tokens and session ids.
 */
public class TunnelWatchE2ETest {
	static GatewayStub gw;
	static VpnClientStub vpn;
	static WebSocketClient pages;

	@BeforeClass
	public static void up() throws Exception {
		// Set before ShellHarness.start so the shell sees it when it starts; the 1 s is what lets
		// the tunnel test see a disconnect within its 6 s poll.
		System.setProperty("cshell.connectionTimeout", "1");
		ShellHarness.start();
		ShellHarness.trust("localhost");
		// Port 0 takes any free port; t1 to t6 are the only tokens whose check answers true, and
		// each test uses its own.
		gw = GatewayStub.start(0, "/sslvpn", "t1", "t2", "t3", "t4", "t5", "t6");
		// A fixed port, not 0, because the shell connects to the client on 5555.
		vpn = VpnClientStub.start(5555);
		pages = new WebSocketClient();
		pages.start();
	}

	@AfterClass
	public static void down() throws Exception {
		// Each field is null-checked because up may have thrown before assigning it; stopping runs
		// in reverse order of start.
		if (pages != null) pages.stop();
		if (vpn != null) vpn.stop();
		if (gw != null) gw.stop();
	}

	static ShellHarness.Reply start(String token, String session) throws Exception {
		// Returns the raw reply instead of asserting, so callers can expect 403 for a refused
		// token or a second start on a used session.
		return ShellHarness.call(gw.origin(), "cmd", "start", "mode", "mab", "authType", "1", "authToken", token, "sessionID", session);
	}

	static JSONObject cmd(String token, String... pairs) throws Exception {
		// Two extra slots put the authToken pair in front, e.g. token t1 and pairs (cmd,
		// get_finished) give [authToken, t1, cmd, get_finished].
		String[] all = new String[pairs.length + 2];
		all[0] = "authToken";
		all[1] = token;
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		ShellHarness.Reply r = ShellHarness.call(gw.origin(), all);
		// The body is the assertion message, so a failure shows the shell's own reply.
		assertEquals(r.body, 200, r.status);
		JSONObject o = new JSONObject(r.body);
		assertTrue(r.body, o.getBoolean("success"));
		return o;
	}

	static JSONObject state(String token) throws Exception {
		// unifiedGetter's retVal is an object keyed by the requested names, so one call reads both
		// flags.
		return cmd(token, "cmd", "unifiedGetter", "var1", "is_connected", "var2", "finished").getJSONObject("retVal");
	}

	static Session page(final CountDownLatch closed) throws Exception {
		Session s = pages.connect(new WebSocketAdapter() {
			@Override
			public void onWebSocketClose(int code, String reason) {
				closed.countDown();
			}
		}, new URI("ws://127.0.0.1:" + ShellHarness.port + "/ws")).get(5, TimeUnit.SECONDS);
		Thread.sleep(300); // the shell registers the page
		return s;
	}

	static void connectTunnel(String token) throws Exception {
		cmd(token, "cmd", "unifiedSetter", "var1", "host_name", "var2", "localhost", "var3", "port", "var4",
				String.valueOf(gw.port()), "var5", "user_name", "var6", "user", "var7", "password", "var8", "secret");
		assertEquals(0, cmd(token, "cmd", "InitializeCShell", "var1", "true").getInt("retVal"));
		// Polls up to 100 times at 100 ms, about 10 s, and leaves the verdict to the is_connected
		// assertion below.
		for (int i = 0; i < 100 && !StandAloneCShell.tunnelChecker.hasActiveTunnel(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, state(token).getInt("is_connected"));
	}

	@Test
	public void gatewayIssuedTokenRunsCommandsUnknownTokenIsRefused() throws Exception {
		ShellHarness.Reply r = start("t1", "s1");
		assertEquals(r.body, 200, r.status);
		assertTrue(new JSONObject(r.body).getBoolean("success"));
		assertEquals(0, cmd("t1", "cmd", "get_finished").getInt("retVal"));

		assertEquals(403, start("unknown", "s1").status);
		assertEquals(403, ShellHarness.call(gw.origin(), "cmd", "get_finished", "authToken", "unknown").status);
	}

	@Test
	public void secondaryTokenSkipsCommandsNewSessionMakesAutoReplyTokens() throws Exception {
		assertEquals(200, start("t2", "s2").status);
		cmd("t2", "cmd", "put_server_cn", "var1", "first");
		// same session: t3 is secondary (its start is refused, its token kept)
		assertEquals(403, start("t3", "s2").status);
		assertEquals(0, cmd("t3", "cmd", "put_server_cn", "var1", "second").getInt("retVal"));
		assertEquals("first", cmd("t3", "cmd", "get_server_cn").getString("retVal"));

		// a new session: the old tokens only get the fixed replies
		assertEquals(200, start("t4", "s4").status);
		assertEquals(0, cmd("t2", "cmd", "is_connected").getInt("retVal"));
		assertEquals(1, cmd("t3", "cmd", "finished").getInt("retVal"));
		assertEquals(1, state("t2").getInt("finished"));
		assertEquals(403, ShellHarness.call(gw.origin(), "cmd", "get_server_cn", "authToken", "t2").status);
	}

	@Test
	public void tunnelIsDisconnectedOnceNoPageIsOpenForTheTimeOut() throws Exception {
		assertEquals(200, start("t5", "s5").status);
		Session page = page(new CountDownLatch(1));
		connectTunnel("t5");
		int disconnects = vpn.disconnectCount();
		// A remote version far above any local one, so checkUpdate would answer 1 if an open
		// tunnel did not block it.
		gw.setCshellVersion(Long.MAX_VALUE / 2);
		// 2.5 s with a page open is well past the 1 s time-out, so an unchanged count shows the
		// open page keeps the tunnel.
		Thread.sleep(2500);
		assertEquals(1, state("t5").getInt("is_connected"));
		assertEquals(disconnects, vpn.disconnectCount());
		// never an update while a tunnel is up
		assertEquals(0, cmd("t5", "cmd", "checkUpdate").getInt("retVal"));

		// no request either while counting (a request restarts the count)
		page.close();
		// Up to 60 polls of 100 ms, about 6 s, for the watcher's disconnect after the last page
		// closed.
		for (int i = 0; i < 60 && vpn.disconnectCount() == disconnects; i++) {
			Thread.sleep(100);
		}
		// Exactly one more DISCONNECT, so the watcher asked the client once.
		assertEquals(disconnects + 1, vpn.disconnectCount());
		JSONObject st = state("t5");
		assertEquals(0, st.getInt("is_connected"));
		assertEquals(1, st.getInt("finished"));
	}

	@Test
	public void disconnectStopsTheWatcherAndClosesPageSockets() throws Exception {
		assertEquals(200, start("t6", "s6").status);
		CountDownLatch closed = new CountDownLatch(1);
		page(closed);
		connectTunnel("t6");
		assertTrue(StandAloneCShell.tunnelChecker.hasActiveTunnel());
		cmd("t6", "cmd", "Disconnect");
		// The latch only counts down in the page's onWebSocketClose, so this shows Disconnect
		// closed the shell's page socket.
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		assertTrue(!StandAloneCShell.tunnelChecker.hasActiveTunnel());
		StandAloneCShell shell = (StandAloneCShell) CpIs.getCShell();
		assertEquals(0, shell.is_connected);
		assertEquals(1, shell.finished);
	}

	@Test
	public void checkUpdateFollowsTheGatewaysVersion() throws Exception {
		assertEquals(200, ShellHarness.call(gw.origin(), "cmd", "start", "mode", "mab", "authType", "0").status);
		long local = UpdateCShellComponent.getLocalVersion();
		// Unreadable local (0): two remote values, 5 and 1000000, both expecting 0; otherwise one
		// below, equal and above, e.g. local 7 gives 6, 7, 8 expecting 0, 0, 1.
		long[] remote = local == 0 ? new long[] { 5, 1000000 } : new long[] { local - 1, local, local + 1 };
		for (long v : remote) {
			// Set on each pass, which also replaces the large version the tunnel test leaves on
			// the shared gateway.
			gw.setCshellVersion(v);
			ShellHarness.Reply r = ShellHarness.call(gw.origin(), "cmd", "checkUpdate", "authType", "0");
			// an unreadable local version (0) never updates
			int expected = local != 0 && v > local ? 1 : 0;
			assertEquals("remote " + v + " local " + local, expected, new JSONObject(r.body).getInt("retVal"));
		}
	}
}
