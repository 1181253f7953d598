import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the tunnel for the portal pages: the pages that are open keep a WebSocket to the shell
 * (CShellWSListener), and the commands they send with an auth token count as activity. When a tunnel
 * is up and, for the connection time-out (setting cshell.connectionTimeout, seconds, default 300),
 * no page is open and no request is in progress, the tunnel is disconnected.
 *
 * A legacy session (its token came without a session id) is from a page that may not open a WebSocket:
 * its tunnel is watched only once a page socket has been seen during it, so a page that can't be
 * watched never loses its tunnel.
 *
 * One daemon thread waits for the deadline; all state is guarded by this object's lock.
 */
public class TunnelChecker {
	private static final String CLASS_NAME = TunnelChecker.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	public static final String TIMEOUT_SETTING = "cshell.connectionTimeout";
	public static final long DEFAULT_TIMEOUT_SECONDS = 300;

	private final Set<CShellWSListener> webSockets = new LinkedHashSet<CShellWSListener>();
	private int activities = 0;

	private boolean active = false;
	private ClientDirector clientDirector;
	private boolean legacySession;
	private boolean socketSeen;

	/** System.nanoTime() at which the tunnel is disconnected; 0 while not counting */
	private long deadline = 0;
	private Thread watcher;

	public synchronized void addWebSocket(CShellWSListener ws) {
		if (ws == null) {
			return;
		}
		webSockets.add(ws);
		// Kept for the session: once a page socket is seen, a legacy session is watched even after
		// all pages close.
		socketSeen = true;
		LOG.config("Page socket added, open pages: " + webSockets.size());
		update();
	}

	public synchronized void removeWebSocket(CShellWSListener ws) {
		webSockets.remove(ws);
		LOG.config("Page socket removed, open pages: " + webSockets.size());
		update();
	}

	/** A tunnel came up: watch it until stop() or the time-out. */
	public synchronized void start(ClientDirector clientDirector, boolean legacySession) {
		LOG.info("Watching the tunnel (legacy session: " + legacySession + ")");
		this.clientDirector = clientDirector;
		this.legacySession = legacySession;
		// A page already open when the tunnel comes up counts as seen.
		this.socketSeen = !webSockets.isEmpty();
		this.active = true;
		// Any earlier count is dropped; update starts a new one if idle.
		this.deadline = 0;
		update();
	}

	/**
	 * Stops watching the tunnel (it is not disconnected here). With closeSockets, the open pages' sockets
	 * are closed from the server side as well, and forgotten.
	 */
	public void stop(boolean closeSockets) {
		List<CShellWSListener> toClose = null;
		synchronized (this) {
			LOG.info("Stop watching the tunnel (close sockets: " + closeSockets + ")");
			active = false;
			clientDirector = null;
			deadline = 0;
			if (closeSockets) {
				toClose = new ArrayList<CShellWSListener>(webSockets);
				webSockets.clear();
			}
			// Wakes the watcher, which sees deadline 0 and waits again.
			notifyAll();
		}
		// Closed after the lock is released, so a slow close does not hold up the other methods.
		if (toClose != null) {
			for (CShellWSListener ws : toClose) {
				try {
					ws.close();
				} catch (Throwable e) {
					// closed by the page meanwhile
					LOG.log(Level.FINE, "Failed to close a page socket", e);
				}
			}
		}
	}

	public synchronized boolean hasActiveTunnel() {
		return active;
	}

	/** A request started: the time-out is not counted while it runs. */
	public synchronized void addActivity() {
		activities++;
		update();
	}

	/** A request ended: the time-out may be counted again. */
	public synchronized void releaseActivity() {
		// Extra releases never take the count below zero.
		if (activities > 0) {
			activities--;
		}
		update();
	}

	/** The time-out in nanoseconds; fractions of a second are accepted, a bad or non-positive value gives the default. */
	static long timeoutNanos() {
		double seconds = DEFAULT_TIMEOUT_SECONDS;
		String value = System.getProperty(TIMEOUT_SETTING);
		if (value != null) {
			try {
				double v = Double.parseDouble(value.trim());
				if (v > 0) {
					seconds = v;
				}
			} catch (NumberFormatException e) {
				LOG.warning("Bad " + TIMEOUT_SETTING + " '" + value + "', using " + DEFAULT_TIMEOUT_SECONDS);
			}
		}
		// Example: "2.5" gives 2 500 000 000 ns; "0", "-1" or "abc" give the 300 s default.
		return (long) (seconds * 1e9);
	}

	/** Starts or cancels the count after a change of state (lock held). */
	private void update() {
		// Idle only while a tunnel is watched, a legacy session has seen a socket, no page is open
		// and no request runs.
		boolean idle = active && (!legacySession || socketSeen) && webSockets.isEmpty() && activities == 0;
		if (!idle) {
			deadline = 0;
		} else if (deadline == 0) {
			long timeout = timeoutNanos();
			deadline = System.nanoTime() + timeout;
			// 0 means not counting, so a sum that lands on 0 is moved to 1.
			if (deadline == 0) {
				deadline = 1;
			}
			LOG.config("No page open and no request in progress: the tunnel is disconnected in " + timeout / 1000000 + " ms unless one comes");
			// One watcher for the object's life, started with the first count.
			if (watcher == null) {
				watcher = new Thread(new Runnable() {
					@Override
					public void run() {
						watch();
					}
				}, "TunnelChecker");
				watcher.setDaemon(true);
				watcher.start();
			}
		}
		// Wakes the watcher to pick up a new or cancelled deadline.
		notifyAll();
	}

	private void watch() {
		while (true) {
			ClientDirector toDisconnect;
			synchronized (this) {
				try {
					if (deadline == 0) {
						wait();
						continue;
					}
					// A difference of nanoTime values, which stays right across its overflow.
					long left = deadline - System.nanoTime();
					if (left > 0) {
						// Split into ms and ns: 1 500 000 ns left waits 1 ms and 500 000 ns; the
						// loop rechecks, as the wait may end early or the deadline change.
						wait(left / 1000000, (int) (left % 1000000));
						continue;
					}
				} catch (InterruptedException e) {
					return;
				}
				// Taken and cleared under the lock; disconnect runs outside it so page and request
				// calls are not blocked meanwhile.
				toDisconnect = clientDirector;
				active = false;
				clientDirector = null;
				deadline = 0;
			}
			LOG.info("Connection time-out: no page open and no request in progress, disconnecting the tunnel");
			if (toDisconnect != null) {
				try {
					toDisconnect.disconnect(true);
				} catch (Throwable e) {
					LOG.log(Level.SEVERE, "Failed to disconnect the tunnel", e);
				}
			}
		}
	}
}
