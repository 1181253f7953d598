/*
 * Base for a client component that talks to a local helper process over one channel, either a
 * named pipe or a TCP socket, through a shared pair of data streams. initPipe opens the channel
 * and connect writes the login message. run, started on its own thread, reads messages and updates
 * the shell through cShell. reAuthenticate and connectProxy write replies on the same output, and
 * disconnect and closePipe tear the channel down. Results are passed as int codes and are not
 * thrown.
 */
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * The applications fields are written by the reader thread in run and read back through
 * getAppsCount and getAppsArray.
 */
public abstract class CpComponent extends DVIComponent implements Runnable
{
	private static final String CLASS_NAME = CpComponent.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	// variables to connect to the snx
	DataOutputStream dos = null;
	/**
	 * When both streams are non-null the channel counts as open (isComEstablished). closePipe sets
	 * both back to null.
	 */
	DataInputStream  dis = null;
	
	/**
	 * These are the default endpoints. initPipe(true) opens the pipe path and initPipe(false)
	 * connects to tcpHost:tcpPort.
	 */
	String pipe = "\\\\.\\pipe\\SSL_Network_Extender";
	String tcpHost = "127.0.0.1";
	int tcpPort = 5555;
	
	RandomAccessFile raf = null;
	
	Socket socket = null;
	/**
	 * Set only after a successful open. run stops reading after CONNECTED when this is true.
	 */
	boolean usingPipe=false;
	public Proxy proxy = null;
	private int applications_count = 0;
	private String[] applications = null;

	public CpComponent(int version)
	{
		super(version);
		this.proxy = new Proxy();	
	}
	public abstract boolean initPipe();

	/**
	 * To get the app launch cmd. Should be over written in the derived class.
	 */
	public String getAppLaunchCmd()
	{
		return null;
	}

	public boolean isComEstablished()
	{
		return (dos != null && dis != null);
	}

	/**
	 * Create pipe.
	 * 
	 * @return Did succeed or not.
	 */
	public boolean initPipe(boolean usePipe){

		// Calling this again while the streams are open returns true without reopening anything.
		if (isComEstablished())
		{
			return true;
		}
		
		try
		{
			if (usePipe)
			{
				// Both streams share the file descriptor of one read-write file, so reads and
				// writes go through the same pipe handle. Output is buffered, so each message must
				// be flushed.
				raf = new RandomAccessFile(pipe, "rw");

				FileOutputStream fos = new FileOutputStream(raf.getFD());
				FileInputStream  fis = new FileInputStream(raf.getFD());
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				BufferedInputStream  bis = new BufferedInputStream(fis);
				dos = new DataOutputStream(bos);
				dis = new DataInputStream(bis);
			} 
			else
			{
				LOG.info("Trying to create socket to " + tcpHost + ":" + tcpPort);
				switch (tcpHost)
				{
					// Loopback names connect with NO_PROXY, so proxy settings never route the
					// local connection. Any other host uses the default socket constructor.
					case "127.0.0.1":
					case "localhost":
						socket= new Socket(java.net.Proxy.NO_PROXY);
						socket.connect(new InetSocketAddress(tcpHost, tcpPort));
						break;
					default:

						socket= new Socket(tcpHost, tcpPort);
						break;
				}

				
				
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 1024);
				BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
								
				dos = new DataOutputStream(bos);
				dis = new DataInputStream(bis);
			}
			
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not connect", e);
			e.printStackTrace();

			// Anything opened partway is closed, so isComEstablished stays false after a failure.
			closePipe();
			
			return false;
		}
		
		usingPipe = usePipe;
		return true;
	}

	/**
	 * Send "login" Message.
	 * 
	 * @param hostName
	 * @param port
	 * @param serverCN
	 * @param userName
	 * @param password
	 * @param serverFingerprint
	 * @param isAutomaticProxyReplacement
	 * @return
	 */
	public int connect(String hostName, Integer port, String serverCN, String userName, String password, String serverFingerprint, boolean isAutomaticProxyReplacement)
	{
		InitDataPipeMessage initData;
		String proxyIP;
		int proxyPort;
		
		try
		{		
			// When the channel is not open yet, checkCommunications gets one try. If both fail,
			// the result is 703.
			if (isComEstablished() || checkCommunications())
			{
				if (dos != null)
				{
					LOG.info("Connecting...");
					
					// The detected proxy is read from static Proxy fields, which are shared by
					// every component.
					proxy.detectProxy(hostName);
					proxyIP = Proxy.proxyIP;
					proxyPort = Proxy.proxyPort;
					
					initData = new InitDataPipeMessage(hostName, port, proxyIP, proxyPort, serverCN, userName, password, serverFingerprint, isAutomaticProxyReplacement);

					writeMessage(initData, dos);
					// 0 means only that the login message was written and flushed. The server's
					// answer arrives later in run. Failures return 1 for a null output stream or
					// any exception, and 703 when there is no channel.
					return 0;
				}
				else
				{
					LOG.severe("Error, Output Stream is null.");
					return 1;
				}
			}
			else
			{
				LOG.warning("Error, Can't communicate with component.");
				return 703;
			}
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, "connect failed.", e);
			e.printStackTrace();
			return 1;
		}
	}
	
	
	protected void writeMessage(InitDataPipeMessage initData, DataOutputStream dos) throws IOException
	{
		initData.writeMessage(dos);
		dos.flush();
	}
	
	/**
	 * Close the pipe.
	 * 
	 * @param sendDisconnect - boolean telling whether to send disconnect message or not.
	 */
	public void disconnect(boolean sendDisconnect)
	{
		try
		{
			// The shell is marked disconnected before anything is written. The finally block marks
			// it finished even if writing fails.
			cShell.set_is_connected(0);
			
			// Send disconnect message to component
			if (sendDisconnect) {
				if (dos != null)
				{
					DisconnectPipeMessage disconnectMsg = new DisconnectPipeMessage(0);
	
					disconnectMsg.writeMessage(dos);
					dos.flush();
				}
			}
		}
		catch (Exception e)
		{
			LOG.log(Level.SEVERE, "Failed to send disconnect message", e);
			e.printStackTrace();
		}
		finally
		{
			// The channel is closed even when the disconnect message could not be written.
			closePipe();
			cShell.set_finished(1);
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			// One header object is reused for every message. Each type-specific message then reads
			// only its body, with headerWasRead true.
			PipeMessage msg = new PipeMessage();
			InetAddress ia;
			DisconnectedPipeMessage disconnected; 
			ConnectedPipeMessage connected;
			ProxyCredsReqPipeMessage proxyReq;
			boolean triedProxyAuth = false;
			
			while ((dis != null))
			{
				msg.readMessage(dis);

				switch (msg.messageType)
				{
				 	// DISCONNECTED message.
					case PipeMessage.DISCONNECTED:
					{
						disconnected = new DisconnectedPipeMessage();
						disconnected.readMessage(dis, true);
						
						LOG.info(String.format("Received 'Disconnect' message from SNX:\n ID: %d\tMSG:%s", disconnected.err, disconnected.message));
						
						cShell.set_is_connected(0);
						
						//if was not prevented by user input...
						if (disconnected.err != 457)
						{
							CpIs.showError(disconnected.err, disconnected.message);
						}
						
						StandAloneCShell.tunnelChecker.stop(true);
						
						// The pipe is closed without sending a message back. The closed pipe nulls
						// dis, which ends the loop.
						this.disconnect(false);
					}
					break;
					
					// CONNECTED MESSAGE
					case PipeMessage.CONNECTED:
						connected = new ConnectedPipeMessage();
						// The length is copied in so that ConnectedPipeMessage can tell whether
						// the extended application part follows.
						connected.messageLen = msg.messageLen;
						connected.readMessage(dis, true);	
						
						// These fields must be set before setPopApplications, because
						// ClientDirector reads them back through getAppsCount and getAppsArray.
						applications_count = connected.applications_count;
						applications = connected.applications;
						
						ia = PipeMessage.intToInetAddress(connected.ip);
						cShell.set_office_mode_ip(ia.getHostAddress());
						cShell.set_is_connected(1);
						cShell.set_connected_once(1);
						
						if (applications_count > 0)
						{
							LOG.info("calling setPopApplications");
							
							cShell.get_clientDirector().setPopApplications();
						}
						
						LOG.info("Client is connected");
						//return if we are using the pipe.
						if (usingPipe)	return;
					// Over TCP the loop keeps reading after CONNECTED, so later DISCONNECTED or
					// proxy requests are handled.
					break;
					
					// PROXY message.
					case PipeMessage.PROXY_CREDS_REQ:
						
						LOG.info("Proxy credentials are required");
						proxyReq = new ProxyCredsReqPipeMessage();
						proxyReq.readMessage(dis, true);
						
						// The first proxy request uses the saved Proxy credentials when both are
						// set, and prompts otherwise. Any later request is treated as a failed
						// login. The CShell path calls page functions, and the StandAloneCShell
						// path shows dialogs.
						if ((CpIs.getCShell() != null) && (CpIs.getCShell() instanceof CShell))
						{
							if (triedProxyAuth)
								CpIs.callJSFunction("proxyLoginFailed", null);
							
							// First time we try to authenticate try the saved credentials.
							else if( ((Proxy.proxyUserName == null) || (Proxy.proxyPassword == null)) ) {
								CpIs.callJSFunction("proxyLogin", null);
							}
							else
							{
								connectProxy(Proxy.proxyUserName, Proxy.proxyPassword);
							}
							
							triedProxyAuth = true;
							
						}
						else if ((CpIs.getCShell() != null) && (CpIs.getCShell() instanceof StandAloneCShell)){
							if (triedProxyAuth) {
								JOptionPane.showMessageDialog(new Frame(), "Wrong Username / Password");
								ProxyLoginDialog form = new ProxyLoginDialog();
								
								form.showForm();
								
								if (form.hasCredentials()) {
									connectProxy(form.getLogin(), form.getPassword());
								}
							}
							else {
								if( ((Proxy.proxyUserName == null) || (Proxy.proxyPassword == null)) ) {
									ProxyLoginDialog form = new ProxyLoginDialog();
									
									form.showForm();
									
									if (form.hasCredentials()) {
										connectProxy(form.getLogin(), form.getPassword());
									}
								}
								else
								{
									connectProxy(Proxy.proxyUserName, Proxy.proxyPassword);
								}
								
								triedProxyAuth = true;
								
							}
						}
	
					break;
				}
			}
		}
		catch (Throwable e)
		{
			// Any Throwable ends the loop. Error 342 is shown only if the shell was connected.
			// Every failure marks the shell finished and resets the auth tokens.
			if (cShell.get_is_connected_internal() == 1)
			{
				LOG.log(Level.SEVERE, "Internal communication error", e);
				cShell.set_is_connected(0);
				
				CpIs.showError(342, "Internal communication error");
			}
			else {
				LOG.log(Level.SEVERE, "Failed to get response from SNX.", e);
			}
			cShell.set_finished(1);
			StandAloneCShell.authTokens.reset();
		}
	}
	
	@Override
	public void finalize()
	{
		closePipe();
	}
	
	public void closePipe()
	{
		// CLOSE THE PIPE
		try
		{
			// Each reference is set to null after it is closed, so a later call finds nothing left
			// to close.
			if (dos != null) {
				dos.close();
				dos = null;
			}
			if (dis != null) {
				dis.close();
				dis = null;
			}
			
			if (raf != null) {
				raf.close();
				raf = null;
			}
			
			if (socket != null) {
				socket.close();
				socket = null;
			}
			
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Reply to the component after "AutenticationRequired"
	 * @param password
	 */
	public void reAuthenticate(String password)
	{
		try
		{
			// Writes on the shared output stream. Any exception, including one from an unopened
			// channel, is printed and not reported to the caller.
			ReauthPipeMessage reauth = new ReauthPipeMessage(password);
			reauth.writeMessage(dos);
			dos.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reply to proxy request.
	 * @param userName
	 * @param password
	 */
	public void connectProxy(String userName, String password)
	{
		try
		{
			ProxyCredsRepPipeMessage proxyRep = new ProxyCredsRepPipeMessage(userName, password);
			proxyRep.writeMessage(dos);
			dos.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public int getAppsCount()
	{
		// Holds the values from the latest CONNECTED message: 0 and null until one arrives.
		return applications_count;
	}
	
	public String[] getAppsArray()
	{
		return applications;
	}
}
