/*
 * Reads values from a byte stream laid out with alignment padding. It counts consumed bytes in
 * offset so that each int starts on a 4-byte boundary, and decodes ints in the platform's native
 * byte order. For example, after a bool at offset 0, readInt skips 3 bytes and reads bytes 4 to 7.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteOrder;

//Encapsulate  the issues with alignment
//fill in 4 bytes.
class PaddedReader {
	int offset = 0;
	DataInputStream in = null;

	PaddedReader(DataInputStream in) {
		this.in = in;
	}

	protected void padTo(final int pad) throws IOException {
		// Padding just skip the size.
		final int rem = offset % pad;
		if (rem > 0) {
			for (int i = 0; i < (pad - rem); i++) {
				in.readUnsignedByte();
			}
			offset += (pad - rem);
		}
	}

	public void pad() throws IOException {
		padTo(4);
	}

	public int readInt() throws IOException {
		padTo(4);
		int value = 0;
		if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
			value = in.readInt();
		} else {
			for (int i = 0; i < 4; i++) {
				value |= (in.readUnsignedByte() << (i * 8));
			}
		}
		offset += 4;
		return value;
	}

	/**
	 * Reads exactly len bytes with no alignment first and decodes them with the default charset.
	 * The text is cut at the first NUL, so a field holding a, b, 0, 0 gives "ab".
	 */
	public String readString(final int len) throws IOException {
		final byte buf[] = new byte[len];
		in.readFully(buf, 0, len);
		offset += len;
		final String str = new String(buf);

		final int end = str.indexOf((char) 0);
		if (end < 0) {
			return str;
		}
		return str.substring(0, end);
	}

	public boolean readBool() throws IOException {
		// This never skips anything, since any offset % 1 is 0.
		padTo(1);
		final boolean value = in.readBoolean();
		offset++;
		return value;
	}

	public int length() {
		return offset;
	}
}
