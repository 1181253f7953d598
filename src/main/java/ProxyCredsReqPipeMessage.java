import java.io.IOException;

/**
 * PROXY_CREDS_REQ (8742), client to shell: the proxy named in the login wants credentials.
 * Body: err int, message string. The shell answers with a ProxyCredsRepPipeMessage.
 */
public class ProxyCredsReqPipeMessage extends PipeMessage {
	int err;
	String message;

	ProxyCredsReqPipeMessage() {
		messageType = PROXY_CREDS_REQ;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		err = pr.readInt();
		message = pr.readString(STRING_LEN);
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		pw.writeInt(err);
		writeString(pw, message);
	}
}
