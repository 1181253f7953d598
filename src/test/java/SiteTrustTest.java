/*
 * Checks that the shell in this JVM refuses a start command from an origin whose host is not among
 * the trusted sites, answering 403 and saving no site, and accepts the same command once
 * ShellHarness.trust has added the host. allowedOrigin sends a request with an Origin header to
 * the shell's port and returns the Access-Control-Allow-Origin header it gets back. The tests use
 * it to show that only a trusted origin is echoed. The headless property is set before
 * ShellHarness.start runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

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

	/** The Access-Control-Allow-Origin header that a page of origin gets with the answer of path. */
	static String allowedOrigin(String path, String origin) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ShellHarness.port + path).openConnection();
		c.setRequestProperty("Origin", origin);
		// The status is read only to send the request; a 403 does not throw here, so a refused
		// request still yields its headers, and a missing header gives null.
		c.getResponseCode();
		return c.getHeaderField("Access-Control-Allow-Origin");
	}

	@Test
	public void untrustedGatewayIsRefusedThenTrustedOneStarts() throws Exception {
		// The refusal must leave no saved site behind and give no allow-origin header for /id.
		assertEquals(403, ShellHarness.call(ORIGIN, "cmd", "start", "authType", "0").status);
		assertTrue(new TrustedSiteStore().loadSavedSites().isEmpty());
		assertNull(allowedOrigin("/id", ORIGIN));

		ShellHarness.trust("localhost");
		ShellHarness.Reply r = ShellHarness.call(ORIGIN, "cmd", "start", "authType", "0");
		assertEquals(200, r.status);
		assertTrue(new JSONObject(r.body).getBoolean("success"));
		assertEquals("localhost", CpIs.getHost());

		// only pages of a trusted gateway may read the answers
		assertEquals(ORIGIN, allowedOrigin("/?cmd=checkUpdate&authType=0", ORIGIN));
		assertEquals(ORIGIN, allowedOrigin("/id", ORIGIN));
		// Even after localhost is trusted, a page from another origin gets no allow-origin header
		// on either path.
		assertNull(allowedOrigin("/?cmd=checkUpdate&authType=0", "https://other.test"));
		assertNull(allowedOrigin("/id", "https://other.test"));
	}

	@Test(expected = ConnectException.class)
	public void gatewayNotAnsweringFailsWithItsOwnError() throws Exception {
		// Port 1 has no listener, so the test passes only if the refused connection reaches the
		// caller as a ConnectException itself.
		CShellServerUtils.readWebpageOverSSL(ORIGIN + "/_cpmobile/MobileHello");
	}
}
