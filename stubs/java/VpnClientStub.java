// Stands in for the VPN client, a host program that can't be had here. It listens on 127.0.0.1 (port 5555
// by default, as CpComponent expects) and answers the shell's messages, written and read with the
// project's own PipeMessage classes, from what it reads:
// - a login (INIT_DATA) gets CONNECTED with the office-mode address (and, in application mode, the list
//   of applications); when the login names a proxy it first sends PROXY_CREDS_REQ and waits for the reply;
// - DISCONNECT is counted, answered with DISCONNECTED (457, ended by the user) and the channel is closed;
// - REAUTH and PROXY_CREDS_REP are kept (lastReauthPassword, lastProxyUser, lastProxyPassword);
// - disconnect(err, msg), or the line "disconnect [err [message]]" on standard input, sends DISCONNECTED.
// Settings: vpn.port (5555), vpn.appMode (false), vpn.officeModeIp (10.0.0.1, only data in a message),
// vpn.apps (applications of application mode, comma separated).
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnClientStub {
	private final ServerSocket server;
	private final Thread acceptor;
	private final boolean appMode;
	private final String officeModeIp = System.getProperty("vpn.officeModeIp", "10.0.0.1");
	private final String[] apps = System.getProperty("vpn.apps", "xterm,ssh").split(",");
	private final AtomicInteger logins = new AtomicInteger();
	private final AtomicInteger disconnects = new AtomicInteger();
	private volatile String reauthPassword, proxyUser, proxyPassword;
	private volatile InitDataPipeMessage lastLogin;
	private Socket current;
	private DataOutputStream out;

	private VpnClientStub(int port, boolean appMode) throws IOException {
		this.appMode = appMode;
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(this::acceptLoop, "vpn-stub");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static VpnClientStub start(int port) throws IOException {
		return start(port, false);
	}

	public static VpnClientStub start(int port, boolean appMode) throws IOException {
		return new VpnClientStub(port, appMode);
	}

	public static void main(String[] args) throws Exception {
		VpnClientStub vpn = start(Integer.getInteger("vpn.port", 5555), Boolean.getBoolean("vpn.appMode"));
		log("listening on 127.0.0.1:" + vpn.server.getLocalPort() + (vpn.appMode ? " (application mode)" : ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split(" ", 3);
			if ("disconnect".equals(w[0])) {
				vpn.disconnect(w.length > 1 ? Integer.parseInt(w[1]) : 1, w.length > 2 ? w[2] : "Disconnected by the VPN client");
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> serve(s), "vpn-stub-channel").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
			synchronized (this) {
				current = s;
				out = o;
			}
			PipeMessage header = new PipeMessage();
			boolean waitingForProxy = false;
			while (true) {
				header.readMessage(in);
				switch (header.messageType) {
				case PipeMessage.INIT_DATA:
					InitDataPipeMessage login = read(new InitDataPipeMessage(null, 0, null, 0, null, null, null, null, false), header, in);
					lastLogin = login;
					logins.incrementAndGet();
					log("login " + login.user + "@" + login.host + ":" + login.port + (login.proxyIP.isEmpty() ? "" : " via proxy " + login.proxyIP + ":" + login.proxyPort));
					waitingForProxy = !login.proxyIP.isEmpty();
					if (waitingForProxy) {
						ProxyCredsReqPipeMessage req = new ProxyCredsReqPipeMessage();
						req.message = "Proxy authentication required";
						send(req);
					} else {
						send(connected(officeModeIp, appMode ? apps : null));
					}
					break;
				case PipeMessage.PROXY_CREDS_REP:
					ProxyCredsRepPipeMessage rep = read(new ProxyCredsRepPipeMessage(null, null), header, in);
					proxyUser = rep.user;
					proxyPassword = rep.password;
					log("proxy credentials of " + rep.user);
					if (waitingForProxy) {
						waitingForProxy = false;
						send(connected(officeModeIp, appMode ? apps : null));
					}
					break;
				case PipeMessage.REAUTH:
					reauthPassword = read(new ReauthPipeMessage(null), header, in).password;
					log("re-authenticated");
					break;
				case PipeMessage.DISCONNECT:
					read(new DisconnectPipeMessage(0), header, in);
					disconnects.incrementAndGet();
					log("disconnect asked");
					disconnect(457, "Disconnected by the user");
					return;
				default:
					in.skipBytes(header.messageLen);
				}
			}
		} catch (IOException e) {
			// the shell closed the channel
		} finally {
			close(s);
		}
	}

	private static <T extends PipeMessage> T read(T msg, PipeMessage header, DataInputStream in) throws IOException {
		msg.messageLen = header.messageLen;
		msg.readMessage(in, true);
		return msg;
	}

	private synchronized void send(PipeMessage msg) throws IOException {
		if (out == null) {
			throw new IOException("no channel");
		}
		msg.writeMessage(out);
		out.flush();
	}

	/** The client ends the tunnel by itself: DISCONNECTED on the open channel, which is then closed. */
	public synchronized void disconnect(int err, String msg) {
		DisconnectedPipeMessage d = new DisconnectedPipeMessage();
		d.err = err;
		d.message = msg;
		try {
			send(d);
			log("sent DISCONNECTED " + err + " " + msg);
		} catch (IOException e) {
			log("no channel to send DISCONNECTED on");
		}
		close(current);
	}

	/** CONNECTED laid out the way ConnectedPipeMessage reads it. */
	static PipeMessage connected(final String ip, final String[] apps) {
		PipeMessage m = new PipeMessage() {
			@Override
			void writeBody(PaddedWriter pw) throws IOException {
				pw.writeInt(addressToInt(ip));	// office-mode address
				for (int i = 0; i < 5; i++) {
					pw.writeInt(0);				// dns1, dns2, wins1, wins2, peer
				}
				pw.writeInt(addressToInt("255.255.255.255"));	// subnet
				writeString(pw, "");			// DNS suffix
				pw.writeInt(0);					// no encryption-domain subnets
				if (apps != null) {
					pw.writeInt(0);				// reserved
					pw.writeInt(0);
					pw.writeInt(apps.length);
					for (String app : apps) {
						writeString(pw, app);
					}
				}
			}
		};
		m.messageType = PipeMessage.CONNECTED;
		return m;
	}

	/** The int that PaddedWriter writes as the address bytes in network order (see PipeMessage.intToInetAddress). */
	static int addressToInt(String ip) {
		try {
			return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.nativeOrder()).getInt();
		} catch (IOException e) {
			throw new IllegalArgumentException(ip, e);
		}
	}

	private synchronized void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
			// closed already
		}
		if (s == current) {
			current = null;
			out = null;
		}
	}

	private static void log(String line) {
		System.out.println("[vpn stand-in] " + line);
	}

	public InitDataPipeMessage lastLogin() {
		return lastLogin;
	}

	public String lastReauthPassword() {
		return reauthPassword;
	}

	public String lastProxyUser() {
		return proxyUser;
	}

	public String lastProxyPassword() {
		return proxyPassword;
	}

	public int loginCount() {
		return logins.get();
	}

	public int disconnectCount() {
		return disconnects.get();
	}

	/** Closes the port and the channel; returns once the port is free again. */
	public void stop() throws InterruptedException {
		try {
			server.close();
		} catch (IOException e) {
			// closed already
		}
		close(current);
		// the socket is really closed when the accepting thread leaves accept
		acceptor.join(5000);
	}
}
