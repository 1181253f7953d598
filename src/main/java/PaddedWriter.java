/*
 * Writes values in the padded layout that PaddedReader reads, inserting zero bytes so shorts start
 * at even offsets and ints at multiples of 4. With a null stream nothing is written, but offset
 * still advances. That lets length() report a record's size before it is actually written.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

class PaddedWriter {
	int offset = 0;
	DataOutputStream out = null;

	PaddedWriter(DataOutputStream out) {
		this.out = out;
	}

	protected void padTo(final int pad) throws IOException {
		// Pad with zero bytes up to the alignment.
		final int rem = offset % pad;
		if (rem > 0) {
			for (int i = 0; out != null && i < (pad - rem); i++) {
				out.writeByte(0);
			}
			offset += (pad - rem);
		}
	}

	public void pad() throws IOException {
		padTo(4);
	}

	public void writeUnsignedShort(int value) throws IOException {
		// At offset 5, one zero byte is written, the short fills bytes 6 and 7, and offset ends at
		// 8.
		padTo(2);
		if (out != null) {
			if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
				out.writeShort(value);
			} else {
				out.writeByte(value & 0xff);
				value = value >>> 8; // Shift to right, do not keep the msb
				out.writeByte(value & 0xff);
			}
		}
		offset += 2;
	}

	public void writeInt(int value) throws IOException {
		padTo(4);
		if (out != null) {
			if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
				out.writeInt(value);
			} else {
				for (int i = 0; i < 4; i++) {
					out.writeByte(value & 0xff);
					value = value >>> 8; // Shift to right, do not keep the msb
				}
			}
		}
		offset += 4;
	}

	/**
	 * Always writes exactly len bytes: the default-charset bytes cut to len, then zeros. So "ab"
	 * with len 4 gives a, b, 0, 0.
	 */
	public void writeString(final String value, final int len) throws IOException {
		final byte buf[] = new byte[len];
		if (out != null) {
			final byte bytes[] = value.getBytes();
			final int n = Math.min(bytes.length, len);
			out.write(bytes, 0, n);
			out.write(buf, 0, len - n);
		}
		offset += len;
	}

	/**
	 * No alignment is done before a bool; it always takes one byte.
	 */
	public void writeBool(final boolean value) throws IOException {
		if (out != null) {
			out.writeBoolean(value);
		}
		offset++;
	}

	public int length() {
		return offset;
	}
}
