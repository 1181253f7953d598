// SKELETON: to be filled (issue 5)
import java.io.DataOutputStream;
import java.io.IOException;

public class DisconnectPipeMessage extends PipeMessage {
	DisconnectPipeMessage(int reason) { }
	void writeMessage(DataOutputStream out) throws IOException { }
}
