// SKELETON: to be filled (issue 5)
import java.io.DataOutputStream;
import java.io.IOException;

public class InitDataPipeMessage extends PipeMessage {
	InitDataPipeMessage(String host, int port, String proxyIP, int proxyPort, String serverCN, String user, String password, String fingerprint, boolean automaticProxyReplacement) { }
	void writeMessage(DataOutputStream out) throws IOException { }
}
