// SKELETON: to be filled (issue 5)
import java.io.DataOutputStream;
import java.io.IOException;

public class ReauthPipeMessage extends PipeMessage {
	ReauthPipeMessage(String password) { }
	void writeMessage(DataOutputStream out) throws IOException { }
}
