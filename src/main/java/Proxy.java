import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The proxy the VPN client has to go through to reach the gateway, as the JVM's ProxySelector picks it
 * for https://host, and the saved proxy credentials (set by the page through put_proxy_user_name /
 * put_proxy_password).
 */
public class Proxy {
	private static final Logger LOG = Logger.getLogger(Proxy.class.getName());

	public static String proxyIP = "";
	public static int proxyPort = 0;
	public static String proxyUserName = null;
	public static String proxyPassword = null;

	/** Fills proxyIP/proxyPort: the HTTP proxy for https://host, or "" and 0 when the way is direct. */
	public void detectProxy(String host) {
		// Reset first, so a failed lookup, a null host or a direct way leaves "" and 0 rather than
		// the previous host's proxy.
		proxyIP = "";
		proxyPort = 0;
		try {
			ProxySelector selector = ProxySelector.getDefault();
			if (selector == null || host == null) {
				return;
			}
			// The first HTTP entry with a socket address is taken; DIRECT and SOCKS entries are
			// skipped.
			for (java.net.Proxy p : selector.select(new URI("https", host, "/", null))) {
				if (p.type() == java.net.Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
					InetSocketAddress a = (InetSocketAddress) p.address();
					// the client wants an address; a name that does not resolve is passed on as it is
					proxyIP = a.getHostString();
					try {
						proxyIP = InetAddress.getByName(proxyIP).getHostAddress();
					} catch (UnknownHostException e) {
						LOG.warning("Proxy " + proxyIP + " does not resolve");
					}
					proxyPort = a.getPort();
					break;
				}
			}
		} catch (Exception e) {
			// A host the URI can't be built from ends here and counts as direct.
			LOG.log(Level.WARNING, "Proxy detection failed for " + host, e);
		}
		LOG.info("Proxy for " + host + ": " + (proxyIP.isEmpty() ? "direct" : proxyIP + ":" + proxyPort));
	}
}
