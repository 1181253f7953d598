// SKELETON: to be filled (issue 5)
import java.io.DataInputStream;
import java.io.IOException;

public class ProxyCredsReqPipeMessage extends PipeMessage {
	int err;
	String message;
	int readMessage(DataInputStream in, boolean headerWasRead) throws IOException { return 0; }
}
