/*
 * Runs the shell's loopback HTTP server. main loads the logging file when cshell.log is set,
 * starts the server, then waits on it. startServer builds a single StandAloneCShell shared by the
 * command and image handlers, mounts all handlers on one Jetty server and keeps that server in a
 * static field for stopServer. Both methods are synchronized on the class, so a start and a stop
 * never interleave.
 */
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Starts the shell: one StandAloneCShell served on the loopback address by Jetty, with the command,
 * id, image, info and verify handlers and the WebSocket endpoint of the portal pages.
 * Settings (system properties): cshell.port (the port, default 14186), cshell.log (a logging properties file).
 */
public class ServerMain {
	private static final String CLASS_NAME = ServerMain.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	public static final int DEFAULT_PORT = 14186;

	/**
	 * The server from the last startServer call; null before the first call, and stopServer leaves
	 * it set after stopping it.
	 */
	private static Server server;

	public static void main(String[] args) throws Exception {
		String logProperties = System.getProperty("cshell.log");
		if (logProperties != null) {
			Log.init(logProperties);
		}

		// Integer.getInteger falls back to 14186 when cshell.port is unset or not an integer; join
		// keeps main waiting until the server stops.
		startServer(Integer.getInteger("cshell.port", DEFAULT_PORT));
		server.join();
	}

	/**
	 * Each call builds and stores a new server; a server from an earlier call is not stopped here.
	 */
	public static synchronized void startServer(int port) throws Exception {
		StandAloneCShell cShell = new StandAloneCShell();

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		ContextHandler webSocketContext = new ContextHandler("/ws");
		// Lets a request for "/ws" with no trailing slash reach the WebSocket handler instead of
		// being redirected to "/ws/".
		webSocketContext.setAllowNullPathInfo(true);
		webSocketContext.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.register(CShellWSListener.class);
			}
		});

		// HandlerList offers each request to these handlers in order and stops at the first that
		// handles it; the id is a fresh random UUID on every start.
		server.setHandler(new HandlerList(new Handler[] {
				new CShellHTTPHandler("/", cShell),
				new IdHandler("/id", UUID.randomUUID().toString()),
				new ImageHandler("/image", cShell),
				new InfoHandler("/info"),
				new VerifierHandler("/verify"),
				webSocketContext }));
		server.start();
		LOG.info("CShell is listening on 127.0.0.1:" + port);
	}

	public static synchronized void stopServer() {
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (Exception e) {
			// A failed stop is logged, not thrown, so callers of stopServer need no exception
			// handling.
			LOG.log(Level.SEVERE, "Failed to stop the server", e);
		}
	}
}
