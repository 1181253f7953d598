import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the shell in this JVM on a free loopback port, with its conf and temp folders in fresh temporary
 * folders, and sends it commands as a portal page would.
 */
public class ShellHarness {
	public static int port;
	public static File confDir;
	public static File tempDir;

	public static class Reply {
		public int status;
		public String body;
	}

	public static synchronized void start() throws Exception {
		// The shell is started once per JVM and shared by all test classes; a nonzero port means
		// it is already running.
		if (port != 0) {
			return;
		}
		// Lets HttpURLConnection send the Origin header, which it otherwise restricts.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		confDir = Files.createTempDirectory("cshell-conf").toFile();
		tempDir = Files.createTempDirectory("cshell-temp").toFile();
		// Set before startServer so the shell reads and writes only these temporary folders.
		System.setProperty("cshell.confPath", confDir.getPath());
		System.setProperty("cshell.tempPath", tempDir.getPath());
		// A port is chosen by opening and closing a socket on port 0.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServerMain.startServer(port);
	}

	/** Saves the host as trusted, as the trust dialog's "Trust server" does. */
	public static void trust(String host) throws Exception {
		Properties p = new Properties();
		p.setProperty(host, "true");
		// The file is overwritten, so only the host from the latest call is trusted.
		try (FileOutputStream out = new FileOutputStream(new File(confDir, "trusted_sites.properties"))) {
			p.store(out, null);
		}
	}

	/** GET on a path of the shell, with an Origin header when origin is not null. */
	public static Reply get(String path, String origin) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (origin != null) {
			c.setRequestProperty("Origin", origin);
		}
		Reply r = new Reply();
		r.status = c.getResponseCode();
		// Status 400 and above has its body on the error stream, which may be null.
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		r.body = out.toString("UTF-8");
		return r;
	}

	/** A command: name/value pairs of the query, e.g. call(origin, "cmd", "start", "authType", "0"). */
	public static Reply call(String origin, String... pairs) throws Exception {
		StringBuilder q = new StringBuilder("/?");
		// A trailing name without a value is dropped; names and values are URL-encoded.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			q.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return get(q.toString(), origin);
	}
}
