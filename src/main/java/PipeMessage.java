import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A message on the channel to the VPN client. Every message is a header, the type and the body length as
 * PaddedWriter ints, then the body laid out by PaddedWriter/PaddedReader and padded to 4 bytes; messageLen
 * counts the body bytes only (what ConnectedPipeMessage compares with its reader's length).
 *
 * Types, client to shell: 8740 DISCONNECTED, 8741 CONNECTED, 8742 PROXY_CREDS_REQ;
 * shell to client: 8743 INIT_DATA (login), 8744 DISCONNECT, 8745 REAUTH, 8746 PROXY_CREDS_REP.
 * Strings are fixed fields of STRING_LEN bytes, zero padded (at most STRING_LEN - 1 bytes of text).
 */
public class PipeMessage {
	static final int DISCONNECTED = 8740;
	static final int CONNECTED = 8741;
	static final int PROXY_CREDS_REQ = 8742;
	static final int INIT_DATA = 8743;
	static final int DISCONNECT = 8744;
	static final int REAUTH = 8745;
	static final int PROXY_CREDS_REP = 8746;
	static final int STRING_LEN = 256;

	int messageType;
	int messageLen;

	/** Reads the header only; the caller dispatches on messageType. Returns the bytes read. */
	int readMessage(DataInputStream in) throws IOException {
		PaddedReader pr = new PaddedReader(in);
		messageType = pr.readInt();
		messageLen = pr.readInt();
		// The header's byte count, which the caller can add to the body's.
		return pr.length();
	}

	/**
	 * Reads the body (and the header first unless headerWasRead). When messageLen is known the whole body
	 * is read at once, so extra trailing bytes are skipped; returns the body bytes parsed.
	 */
	int readMessage(DataInputStream in, boolean headerWasRead) throws IOException {
		if (!headerWasRead) {
			readMessage(in);
		}
		DataInputStream body = in;
		// With a length of 0 the body is parsed straight from the stream. Bytes beyond what
		// readBody takes are then left for the next read.
		if (messageLen > 0) {
			byte[] buf = new byte[messageLen];
			// Blocks until all messageLen bytes have arrived, or throws EOFException at end of
			// stream.
			in.readFully(buf);
			body = new DataInputStream(new ByteArrayInputStream(buf));
		}
		PaddedReader pr = new PaddedReader(body);
		readBody(pr);
		// Skips the padding up to the 4-byte boundary, so that padding is counted in the returned
		// length.
		pr.pad();
		return pr.length();
	}

	/** Writes the header and the body; sets messageLen. The caller flushes. */
	void writeMessage(DataOutputStream out) throws IOException {
		// The body is built in memory first because the header, written before it, carries its
		// length.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PaddedWriter body = new PaddedWriter(new DataOutputStream(buf));
		writeBody(body);
		body.pad();
		// Counts the padding too: a 1545-byte body is sent as 1548.
		messageLen = buf.size();
		PaddedWriter header = new PaddedWriter(out);
		header.writeInt(messageType);
		header.writeInt(messageLen);
		buf.writeTo(out);
	}

	/**
	 * No body by default: such a type writes none and has messageLen 0.
	 */
	void readBody(PaddedReader pr) throws IOException {
	}

	void writeBody(PaddedWriter pw) throws IOException {
	}

	/** A fixed string field (PaddedWriter.writeString); null is written empty, longer text is cut. */
	static void writeString(PaddedWriter pw, String value) throws IOException {
		// The cut keeps STRING_LEN - 1 = 255 characters, so a 300-character value becomes its
		// first 255.
		String v = value == null ? "" : value;
		pw.writeString(v.length() < STRING_LEN ? v : v.substring(0, STRING_LEN - 1), STRING_LEN);
	}

	/**
	 * The address of an int that PaddedReader read from the address bytes in network order: PaddedReader
	 * reads in native order, so the native order gives the bytes back.
	 */
	static InetAddress intToInetAddress(int ip) {
		try {
			// On a little-endian host the bytes 192 168 0 1 were read as 0x0100A8C0. putInt in the
			// same order writes 192 168 0 1 again.
			return InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(ip).array());
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);	// four bytes are always an address
		}
	}
}
