/*
 * Round-trips the pipe messages through an in-memory stream. written serializes messages back to
 * back with writeMessage. Each message is read in two steps: a bare PipeMessage header gives its
 * type and length, then the typed message is read with its header already consumed. The tests
 * cover the messages the shell sends, the ones it receives, and reading when the stream delivers
 * at most 100 bytes per read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/** Each pipe message written and read back the way CpComponent.run and the VPN client stand-in read them. */
public class PipeMessageTest {

	private static DataInputStream written(PipeMessage... msgs) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		for (PipeMessage m : msgs) {
			m.writeMessage(out);
		}
		return new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
	}

	/** Reads the header, then the body with messageLen known, as the stand-in does. */
	private static <T extends PipeMessage> T readBack(DataInputStream in, int type, T msg) throws IOException {
		PipeMessage header = new PipeMessage();
		header.readMessage(in);
		assertEquals(type, header.messageType);
		// The body reader gets its length from the header and must consume exactly that many
		// bytes, which its return value reports.
		msg.messageLen = header.messageLen;
		assertEquals(header.messageLen, msg.readMessage(in, true));
		return msg;
	}

	@Test
	public void shellMessagesReadBack() throws IOException {
		InitDataPipeMessage login = new InitDataPipeMessage("gw.example", 443, "10.1.1.1", 3128, null, "j\u00f6rg", "s3cret", "AB:CD", true);
		DataInputStream in = written(login, new ReauthPipeMessage("cookie"), new ProxyCredsRepPipeMessage("pu", "pp"), new DisconnectPipeMessage(3));
		// The login message declares length 1548. Writing its body into a PaddedWriter with no
		// stream and padding it counts the same length, so the declared size matches the bytes
		// written.
		assertEquals(1548, login.messageLen);
		PaddedWriter sizeOnly = new PaddedWriter(null);
		login.writeBody(sizeOnly);
		sizeOnly.pad();
		assertEquals(login.messageLen, sizeOnly.length());

		// The message is constructed empty to be read into; the null serverCN sent earlier comes
		// back as an empty string.
		InitDataPipeMessage l = readBack(in, 8743, new InitDataPipeMessage(null, 0, null, 0, null, null, null, null, false));
		assertArrayEquals(new Object[] { "gw.example", 443, "10.1.1.1", 3128, "", "j\u00f6rg", "s3cret", "AB:CD", true },
				new Object[] { l.host, l.port, l.proxyIP, l.proxyPort, l.serverCN, l.user, l.password, l.fingerprint, l.automaticProxyReplacement });
		assertEquals("cookie", readBack(in, 8745, new ReauthPipeMessage(null)).password);
		ProxyCredsRepPipeMessage rep = readBack(in, 8746, new ProxyCredsRepPipeMessage(null, null));
		assertEquals("pu/pp", rep.user + "/" + rep.password);
		assertEquals(3, readBack(in, 8744, new DisconnectPipeMessage(0)).reason);
		// -1 shows nothing is left after the four messages.
		assertEquals(-1, in.read());
	}

	@Test
	public void clientMessagesReadAsCpComponentReadsThem() throws IOException {
		DisconnectedPipeMessage d = new DisconnectedPipeMessage();
		d.err = 123;
		d.message = "Gateway went away";
		ProxyCredsReqPipeMessage r = new ProxyCredsReqPipeMessage();
		r.message = "auth";
		char[] longText = new char[400];
		java.util.Arrays.fill(longText, 'x');
		// A 400-character reauth string comes back cut to 255 characters.
		ReauthPipeMessage tooLong = new ReauthPipeMessage(new String(longText));
		DataInputStream in = written(d, r, tooLong);

		// CpComponent.run: one header object, then a fresh message read with headerWasRead and no length
		PipeMessage msg = new PipeMessage();
		msg.readMessage(in);
		assertEquals(8740, msg.messageType);
		// No messageLen is set here, yet the next header still reads correctly, so the body read
		// stayed aligned.
		DisconnectedPipeMessage d2 = new DisconnectedPipeMessage();
		d2.readMessage(in, true);
		assertEquals("123 Gateway went away", d2.err + " " + d2.message);
		msg.readMessage(in);
		assertEquals(8742, msg.messageType);
		ProxyCredsReqPipeMessage r2 = new ProxyCredsReqPipeMessage();
		r2.readMessage(in, true);
		assertEquals("auth", r2.message);
		assertEquals(255, readBack(in, 8745, new ReauthPipeMessage(null)).password.length());
	}

	/** The client's bytes arrive in small pieces, as a socket may hand them over. */
	@Test
	public void connectedWithApplications() throws IOException {
		// Two connected messages, one with applications and one with null, are read through a
		// stream that returns at most 100 bytes per read, so the readers must cope with partial
		// reads.
		DataInputStream in = new DataInputStream(new FilterInputStream(written(VpnClientStub.connected("10.0.0.1", new String[] { "xterm", "ssh" }),
				VpnClientStub.connected("192.168.7.9", null))) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		});
		PipeMessage msg = new PipeMessage();
		msg.readMessage(in);
		assertEquals(8741, msg.messageType);
		ConnectedPipeMessage c = new ConnectedPipeMessage();
		c.messageLen = msg.messageLen;
		assertEquals(msg.messageLen, c.readMessage(in, true));
		// ip is held as an int and turned back into a dotted address by intToInetAddress.
		assertEquals("10.0.0.1", PipeMessage.intToInetAddress(c.ip).getHostAddress());
		assertEquals(2, c.applications_count);
		assertArrayEquals(new String[] { "xterm", "ssh" }, c.applications);

		msg.readMessage(in);
		c = new ConnectedPipeMessage();
		c.messageLen = msg.messageLen;
		assertEquals(msg.messageLen, c.readMessage(in, true));
		assertEquals("192.168.7.9", PipeMessage.intToInetAddress(c.ip).getHostAddress());
		// A null application list arrives as zero applications.
		assertEquals(0, c.applications_count);
		// Both messages were consumed completely.
		assertFalse(in.available() > 0);
	}
}
