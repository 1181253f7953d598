import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** start from a gateway: refused while the user has not trusted it, answered once it is in the trusted sites. */
public class SiteTrustTest {
	/** Nothing listens there, so the portal lookup fails at once and the shell falls back to "/". */
	static final String ORIGIN = "https://localhost:1";

	@BeforeClass
	public static void start() throws Exception {
		// without a display the trust dialog can't ask: an untrusted gateway is refused, never waited on
		System.setProperty("java.awt.headless", "true");
		ShellHarness.start();
	}

	@Test
	public void untrustedGatewayIsRefusedThenTrustedOneStarts() throws Exception {
		assertEquals(403, ShellHarness.call(ORIGIN, "cmd", "start", "authType", "0").status);
		// The refused start saved nothing: the trust list stays empty until trust() adds the host.
		assertTrue(new TrustedSiteStore().loadSavedSites().isEmpty());

		ShellHarness.trust("localhost");
		ShellHarness.Reply r = ShellHarness.call(ORIGIN, "cmd", "start", "authType", "0");
		assertEquals(200, r.status);
		assertTrue(new JSONObject(r.body).getBoolean("success"));
		// The shell keeps the gateway's host name alone, without scheme or port.
		assertEquals("localhost", CpIs.getHost());
	}
}
