/*
 * Checks the HTTP and WebSocket paths of the shell that ShellHarness.start brings up. /id, /info
 * and /verify are fetched through ShellHarness.get with a page origin, /image directly over plain
 * HTTP, and /ws with Jetty's WebSocket client. The reported version is compared with
 * CShell_version read from the manifest beside ServerMain's classes. The trust dialog test builds
 * a WarningDialog directly and is skipped without a display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import javax.swing.JTextPane;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shell started as ServerMain starts it answers on each of its paths on loopback. */
public class ShellStartTest {
	/**
	 * This is sent as the page origin on the /id, /info and /verify requests.
	 */
	static final String ORIGIN = "https://localhost:8443";

	@BeforeClass
	public static void start() throws Exception {
		ShellHarness.start();
	}

	/** CShell_version of the manifest next to the shell's classes (target/classes, filtered from the pom). */
	static long manifestVersion() throws Exception {
		URL base = ServerMain.class.getProtectionDomain().getCodeSource().getLocation();
		// The manifest is resolved relative to ServerMain's code source location, so it is the one
		// beside those classes, not the first one on the class path.
		try (InputStream in = new URL(base, "META-INF/MANIFEST.MF").openStream()) {
			// trim drops surrounding blanks before parsing; a missing attribute would throw
			// NullPointerException here.
			return Long.parseLong(new Manifest(in).getMainAttributes().getValue("CShell_version").trim());
		}
	}

	@Test
	public void idAnswersJsonWithIdAndManifestVersion() throws Exception {
		ShellHarness.Reply r = ShellHarness.get("/id", ORIGIN);
		assertEquals(200, r.status);
		JSONObject json = new JSONObject(r.body);
		assertFalse(json.getString("id").isEmpty());
		// The version must be a JSON number, not a string, and must equal the manifest's value.
		assertTrue(json.get("version") instanceof Number);
		assertTrue(manifestVersion() > 0);
		assertEquals(manifestVersion(), json.getLong("version"));
	}

	@Test
	public void infoAnswersTableWithVersionJavaAndOs() throws Exception {
		ShellHarness.Reply r = ShellHarness.get("/info", ORIGIN);
		assertEquals(200, r.status);
		assertTrue(r.body.contains("<table>"));
		assertTrue(r.body.contains("<td>" + manifestVersion() + "</td>"));
		for (String p : new String[] { "java.version", "java.vendor", "os.name", "os.version" }) {
			// Each system property value is looked for in the page, so the table must show the
			// running JVM's values.
			assertTrue(p, r.body.contains(System.getProperty(p)));
		}
	}

	@Test
	public void imageAnswersPng() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ShellHarness.port + "/image").openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		byte[] head = new byte[4];
		try (InputStream in = c.getInputStream()) {
			assertEquals(4, in.read(head));
		}
		// Bytes 1 to 3 of a PNG file are the ASCII letters PNG; byte 0 is not a letter, so it is
		// skipped.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
	}

	@Test
	public void verifyAnswersPage() throws Exception {
		ShellHarness.Reply r = ShellHarness.get("/verify", ORIGIN);
		assertEquals(200, r.status);
		assertTrue(r.body.contains("<html>"));
		assertTrue(r.body.contains("local agent"));
	}

	/** The trust dialog that a start asks with, built for one gateway and asked again for another. */
	@Test
	public void trustDialogForAnotherGatewayShowsOnlyItsName() throws Exception {
		Assume.assumeFalse("the dialog needs a display", GraphicsEnvironment.isHeadless());
		WarningDialog wd = new WarningDialog("first.test");
		wd.updateSiteName("second.test");
		// Walks the dialog's layout: the content pane's first child is the form, which must hold
		// three components, and the second of these holds the text pane.
		Container form = (Container) wd.getContentPane().getComponent(0);
		assertEquals(3, form.getComponentCount());
		String text = ((JTextPane) ((Container) form.getComponent(1)).getComponent(0)).getText();
		// updateSiteName replaces the name rather than adding to it.
		assertTrue(text.contains("second.test") && !text.contains("first.test"));
		wd.dispose();
	}

	@Test
	public void webSocketConnectsAndStaysOpen() throws Exception {
		WebSocketClient client = new WebSocketClient();
		client.start();
		try {
			WebSocketAdapter socket = new WebSocketAdapter();
			// connect waits up to 10 s for the handshake.
			Session s = client.connect(socket, new URI("ws://127.0.0.1:" + ShellHarness.port + "/ws"))
					.get(10, TimeUnit.SECONDS);
			// The pause gives the server time to close the socket if it were going to, and the
			// session must still be open afterwards.
			Thread.sleep(1500);
			assertTrue(s.isOpen());
			assertTrue(socket.isConnected());
			s.close();
		} finally {
			client.stop();
		}
	}
}
