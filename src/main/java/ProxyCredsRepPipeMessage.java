import java.io.IOException;

/**
 * PROXY_CREDS_REP (8746), shell to client: the proxy credentials. Body: user string, password string.
 */
public class ProxyCredsRepPipeMessage extends PipeMessage {
	String user;
	String password;

	ProxyCredsRepPipeMessage(String user, String password) {
		messageType = PROXY_CREDS_REP;
		this.user = user;
		this.password = password;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		// Read in the order writeBody writes them, user then password, each bounded by STRING_LEN.
		user = pr.readString(STRING_LEN);
		password = pr.readString(STRING_LEN);
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		writeString(pw, user);
		writeString(pw, password);
	}
}
