import java.io.IOException;

/**
 * INIT_DATA (8743), shell to client: the login. Body: host string, port int, proxyIP string (empty when
 * direct), proxyPort int, serverCN string, user string, password string, fingerprint string,
 * automaticProxyReplacement bool, padded to 4 bytes (1548 bytes).
 */
public class InitDataPipeMessage extends PipeMessage {
	String host, proxyIP, serverCN, user, password, fingerprint;
	int port, proxyPort;
	boolean automaticProxyReplacement;

	/**
	 * Wire order: host, port, proxyIP, proxyPort, serverCN, user, password, fingerprint, flag.
	 * readBody and writeBody must list the fields in this order.
	 */
	InitDataPipeMessage(String host, int port, String proxyIP, int proxyPort, String serverCN, String user, String password, String fingerprint, boolean automaticProxyReplacement) {
		messageType = INIT_DATA;
		this.host = host;
		this.port = port;
		this.proxyIP = proxyIP;
		this.proxyPort = proxyPort;
		this.serverCN = serverCN;
		this.user = user;
		this.password = password;
		this.fingerprint = fingerprint;
		this.automaticProxyReplacement = automaticProxyReplacement;
	}

	@Override
	void readBody(PaddedReader pr) throws IOException {
		host = pr.readString(STRING_LEN);
		port = pr.readInt();
		proxyIP = pr.readString(STRING_LEN);
		proxyPort = pr.readInt();
		serverCN = pr.readString(STRING_LEN);
		user = pr.readString(STRING_LEN);
		password = pr.readString(STRING_LEN);
		fingerprint = pr.readString(STRING_LEN);
		automaticProxyReplacement = pr.readBool();
	}

	@Override
	void writeBody(PaddedWriter pw) throws IOException {
		// Each string takes STRING_LEN bytes whatever its length. Six strings, two ints and the
		// bool padded to 4 bytes give 1536 + 8 + 4 = 1548 bytes.
		writeString(pw, host);
		pw.writeInt(port);
		writeString(pw, proxyIP);
		pw.writeInt(proxyPort);
		writeString(pw, serverCN);
		writeString(pw, user);
		writeString(pw, password);
		writeString(pw, fingerprint);
		pw.writeBool(automaticProxyReplacement);
	}
}
