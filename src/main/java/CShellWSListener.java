/*
 * Keeps the single current WebSocket session of the local tunnel. It accepts only loopback peers,
 * replaces any open session with the newest one, registers with StandAloneCShell.tunnelChecker on
 * connect and deregisters on a remote close. The volatile session is read into a local before
 * testing, so a concurrent close cannot null it between the null check and isOpen.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class CShellWSListener implements WebSocketListener {
    private final static Logger LOG = Logger.getLogger(CShellWSListener.class.getSimpleName());

    private volatile Session session;
    /**
     * Set by close() so the close callback that follows does not deregister this listener from
     * tunnelChecker.
     */
    private boolean           selfClose = false; //helper flag

    public CShellWSListener() {
        LOG.info("A new CShellWSListener created");
    }

    public boolean isConnected() {
        Session sess    = session;

        return sess != null && sess.isOpen();
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        //noop
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) { // if closed remotely or browser page closed or killed
        LOG.info("WS was closed " + statusCode +  ": " + reason);
        session = null;
        if (!selfClose) {
            StandAloneCShell.tunnelChecker.removeWebSocket(this);
        }
    }

    private boolean localHostVerify(Session session) {
        String  address;

        try {
            address = session.getRemoteAddress().getAddress().getHostAddress();
        } catch (Throwable e) {
            LOG.warning("Failed to extract remote address from ws session");
            return false;
        }

        return "127.0.0.1".equals(address) || "0:0:0:0:0:0:0:1".equals(address);
    }

    /**
     * Non-loopback sessions are ignored, neither closed nor registered; in Jetty an idle timeout
     * of zero means the session is never closed for idleness.
     */
    @Override
    public void onWebSocketConnect(Session newSession) {
        LOG.info("Got new connection event");
        if (!localHostVerify(newSession)) {
            LOG.warning("Skipping non-localhost request");
            return;
        }
        if (isConnected()) {
            LOG.warning("Got previous session in open state, closing");
            session.close();
        }
        session      = newSession;
        session.setIdleTimeout(0);
        StandAloneCShell.tunnelChecker.addWebSocket(this);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        LOG.log(Level.SEVERE, "WS error occurred", cause);
    }

    @Override
    public void onWebSocketText(String message) {
        LOG.info("onWebSocketText: " + message);
    }

    //close from server side
    public void close() {
        LOG.info("close(): " + session);
        selfClose = true;
        session.close();
        session = null;
    }
}
