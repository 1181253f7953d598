// SKELETON: to be filled (issue 5)
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxyCredsRepPipeMessage extends PipeMessage {
	ProxyCredsRepPipeMessage(String user, String password) { }
	void writeMessage(DataOutputStream out) throws IOException { }
}
