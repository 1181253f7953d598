// SKELETON: to be filled (issue 5)
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class PipeMessage {
	int messageType;
	int messageLen;

	int readMessage(DataInputStream in) throws IOException { return 0; }
	static InetAddress intToInetAddress(int ip) { return null; }
}
