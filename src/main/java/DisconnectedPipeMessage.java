import java.io.IOException;

/**
 * DISCONNECTED (8740), client to shell: the client ended the tunnel. Body: err int, message string.
 * err 457 means the user ended it (no error is shown).
 */
public class DisconnectedPipeMessage extends PipeMessage {
	int err;
	String message;

	/**
	 * Fields are left unset here; readBody fills them.
	 */
	DisconnectedPipeMessage() {
		messageType = DISCONNECTED;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		err = pr.readInt();
		// Read in writeBody's order: err, then one fixed STRING_LEN field.
		message = pr.readString(STRING_LEN);
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		pw.writeInt(err);
		writeString(pw, message);
	}
}
