/*
 * Starts the shell once through ShellHarness, starts a GatewayStub on a system-chosen port (0)
 * serving under /sslvpn, and saves localhost as trusted so the shell takes commands from the
 * stub's origin. The stub is stopped after all tests. The second test corrupts the package by
 * locating an entry's data inside the raw zip bytes with dataOffset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shell reading from the gateway stand-in: its portal and a signed client package. */
public class GatewayTest {
	static GatewayStub gw;

	@BeforeClass
	public static void up() throws Exception {
		ShellHarness.start();
		gw = GatewayStub.start(0, "/sslvpn");
		ShellHarness.trust("localhost");
	}

	@AfterClass
	public static void down() {
		gw.stop();
	}

	@Test
	public void mabStartTakesTheAnnouncedPortalAsCodeBase() throws Exception {
		ShellHarness.Reply r = ShellHarness.call(gw.origin(), "cmd", "start", "authType", "0", "mode", "mab");
		assertEquals(r.body, 200, r.status);
		assertEquals(gw.origin() + "/sslvpn/SNX/CSHELL/", CpIs.getCodeBase());
	}

	@Test
	public void clientPackageIsAcceptedAndAChangedCopyRefused() throws Exception {
		File dir = Files.createTempDirectory("gw-pkg").toFile();
		assertTrue(CShellServerUtils.downloadFile(gw.origin() + "/sslvpn/SNX/CSHELL/SNXNM4LINUX.jar", dir.getPath(), "nm.jar"));
		File jar = new File(dir, "nm.jar");
		assertTrue(JarVerifier.verify(jar.getPath(), false));

		byte[] b = Files.readAllBytes(jar.toPath());
		// Flips the lowest bit of one byte in the snx entry's data, so the content no longer
		// matches what was signed.
		b[dataOffset(b, "snx") + 1] ^= 1;
		File changed = new File(dir, "changed.jar");
		Files.write(changed.toPath(), b);
		assertFalse(JarVerifier.verify(changed.getPath(), false));
	}

	/** Where the data of the named entry starts (after its local file header). */
	static int dataOffset(byte[] zip, String name) {
		// A ZIP local header is 30 fixed bytes starting with "PK\3\4", with the little-endian name
		// length at offsets 26–27 and extra length at 28–29; the data follows the name and extra
		// field. For example, a header at 0 for "snx" with no extra field gives 0 + 30 + 3 + 0 =
		// 33.
		for (int i = 0; i + 30 < zip.length; i++) {
			if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 3 && zip[i + 3] == 4) {
				int nameLen = (zip[i + 26] & 0xff) | (zip[i + 27] & 0xff) << 8;
				int extraLen = (zip[i + 28] & 0xff) | (zip[i + 29] & 0xff) << 8;
				if (name.equals(new String(zip, i + 30, nameLen, StandardCharsets.UTF_8))) {
					return i + 30 + nameLen + extraLen;
				}
			}
		}
		// Fails the test when no local header carries the name.
		throw new AssertionError(name + " not in the package");
	}
}
