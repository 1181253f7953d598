import java.io.IOException;

/**
 * DISCONNECT (8744), shell to client: end the tunnel. Body: reason int (0 = asked by the user).
 */
public class DisconnectPipeMessage extends PipeMessage {
	int reason;

	DisconnectPipeMessage(int reason) {
		messageType = DISCONNECT;
		this.reason = reason;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		// The body is this single int; readBody and writeBody must keep the same layout.
		reason = pr.readInt();
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		pw.writeInt(reason);
	}
}
