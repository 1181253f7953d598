import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The watcher's count with a real ClientDirector (no client connected): a request in progress holds the
 * time-out back; when it runs out the director disconnects with a reset of the auth tokens.
 */
public class TunnelCheckerTest {

	@BeforeClass
	public static void shortTimeout() {
		// A 0.3 s time-out, so each 900 ms sleep below covers it three times over.
		System.setProperty("cshell.connectionTimeout", "0.3");
	}

	private static boolean waitInactive(TunnelChecker checker, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (checker.hasActiveTunnel() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return !checker.hasActiveTunnel();
	}

	@Test
	public void requestInProgressHoldsTheCountBack() throws Exception {
		TunnelChecker checker = new TunnelChecker();
		// A primary token, so the reset done by disconnect(true) shows as isPrimary turning false.
		StandAloneCShell.authTokens.addToken("tok-1", "sess-1", true);
		// The activity is taken before start, so the count is held from the first tick and three
		// time-outs must not end the tunnel.
		checker.addActivity();
		checker.start(new ClientDirector(), false);
		Thread.sleep(900);
		assertTrue(checker.hasActiveTunnel());
		assertTrue(StandAloneCShell.authTokens.isPrimary("tok-1"));

		checker.releaseActivity();
		assertTrue(waitInactive(checker, 3000));
		// disconnect(true), called right after, reset the tokens: the old one is no longer primary
		for (int i = 0; i < 100 && StandAloneCShell.authTokens.isPrimary("tok-1"); i++) {
			Thread.sleep(20);
		}
		assertFalse(StandAloneCShell.authTokens.isPrimary("tok-1"));
	}

	@Test
	public void stoppedOrLegacyTunnelIsNotDisconnected() throws Exception {
		TunnelChecker checker = new TunnelChecker();
		checker.start(new ClientDirector(), false);
		checker.stop(false);
		assertFalse(checker.hasActiveTunnel());

		// a legacy page (no session id) may have no socket: never seen one, nothing is counted
		checker.start(new ClientDirector(), true);
		Thread.sleep(900);
		assertTrue(checker.hasActiveTunnel());
		checker.stop(true);
		assertFalse(checker.hasActiveTunnel());
	}
}
