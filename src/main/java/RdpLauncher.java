import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows only: opens a remote desktop session with the system's client (mstsc). The user's
 * credentials are stored first for the server (cmdkey /generic:TERMSRV/server), so the client logs
 * on by itself, and are deleted again when the client ends.
 */
public class RdpLauncher {

	public void rdp(String server, String user, String password, int width, int height) throws Exception {
		// The credential target has no port: "srv:3389" is stored as TERMSRV/srv, while mstsc
		// still gets the port.
		final String target = "TERMSRV/" + server.replaceFirst(":\\d+$", "");
		final boolean withCredentials = user != null && user.length() > 0;
		if (withCredentials) {
			Process key = CpIs.RunCommand(new String[] { "cmdkey", "/generic:" + target, "/user:" + user,
					"/pass:" + (password == null ? "" : password) });
			if (key == null || key.waitFor() != 0) {
				throw new Exception("Failed to store the remote desktop credentials");
			}
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList("mstsc", "/v:" + server));
		if (width > 0 && height > 0) {
			cmd.add("/w:" + width);
			cmd.add("/h:" + height);
		} else {
			cmd.add("/f");
		}
		final Process client = CpIs.RunCommand(cmd.toArray(new String[cmd.size()]));
		if (client == null) {
			// The client never started, so the credentials just stored are removed at once.
			if (withCredentials) {
				CpIs.RunCommand(new String[] { "cmdkey", "/delete:" + target });
			}
			throw new Exception("Failed to start the remote desktop client");
		}
		CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "RDP: session to " + server + " started");
		if (withCredentials) {
			// Deleted only after the client exits; as a daemon thread it dies with the JVM, and
			// then the credentials stay stored.
			Thread cleaner = new Thread(new Runnable() {
				public void run() {
					try {
						client.waitFor();
					} catch (InterruptedException e) {
						// deleted all the same
					}
					CpIs.RunCommand(new String[] { "cmdkey", "/delete:" + target });
				}
			}, "rdp-credentials");
			cleaner.setDaemon(true);
			cleaner.start();
		}
	}
}
