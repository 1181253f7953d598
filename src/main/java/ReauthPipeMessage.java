import java.io.IOException;

/**
 * REAUTH (8745), shell to client: the renewed password (cookie) after a re-authentication.
 * Body: password string.
 */
public class ReauthPipeMessage extends PipeMessage {
	String password;

	ReauthPipeMessage(String password) {
		messageType = REAUTH;
		this.password = password;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		// The only field, read as writeBody writes it, bounded by STRING_LEN.
		password = pr.readString(STRING_LEN);
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		writeString(pw, password);
	}
}
