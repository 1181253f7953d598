/*
 * Runs a local shell that stores connection settings, launches client applications and manages
 * downloadable package components, passing most real work to a ClientDirector or a DVIComponent
 * through CpIs.runPrivilegedMethod. Most public entry points first call safeToRun, which passes
 * only after start() has set the internal check flag and the host of the document base is trusted:
 * by the saved site store, a Windows registry entry, or the user's answer in a warning dialog
 * shared by all instances. The expected order is to construct, set the code and document base,
 * call start, then the put_* setters and InitializeCShell. stop, destroy and Disconnect tear that
 * state down again. unifiedGetter and unifiedSetter reach the get_/put_ methods by name, limited
 * to a whitelist loaded in the constructor.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

public class StandAloneCShell implements CShellInt 
{
	/**
	 * Client mode passed to selectClient in InitializeCShell. put_selected_client replaces it only
	 * when its argument parses as an integer.
	 */
	public int selected_client = ClientDirector.SNXNM;
	public int used_client = ClientDirector.NONE;
	/**
	 * Flag holding 0 or 1. set_is_connected(1) also starts the shared tunnel checker, and
	 * Disconnect resets the flag to 0.
	 */
	public int is_connected = 0;
	/**
	 * Disconnect sets this to 1. start(true) sets it back to 0 when it replaces the director.
	 */
	public int finished = 0;
	public int uninstall_on_disconnect = 0; //false
	/**
	 * Keeps 443, or the last value that parsed, whenever put_port receives text that is not a
	 * number.
	 */
	public int port = 443;
	public int snxnm_version_to_install = 0;
	public int snxam_version_to_install = 0;
	public int sws_version_to_install = 0;
	public int upgrade_type = 0;
	public int is_sws_context = 0; //false
	/**
	 * Set once in the constructor: 1 when the temp path ends in "Low".
	 */
	public int is_protected_mode = 0; //false
	public int is_admin = 0;          //false
	public String user_name = null;
	public String password = null;
	public String office_mode_ip = null;
	public String host_name = null;
	public String server_cn = null;
	public String server_fingerprint = null;
	public String window_title = null;
	public String proxy_user_name = null;
	public String proxy_password = null;
	public String frame_color = null;
	
	// Set the isAutomaticProxyReplacement to true by default
	public boolean isAutomaticProxyReplacement = true;
	
	/**
	 * LaunchURL and LaunchApp run only while this is 1. InitializeCShell resets it to 0 after
	 * InstallAndConnectClient, so only a later set_connected_once(1) enables launching again.
	 */
	protected int connected_once = 0;
	/**
	 * Raw table mapping a lower-cased package name to its DVIComponent. CreatePackageURL writes
	 * entries and UnloadPackage removes them.
	 */
	public Hashtable packages = new Hashtable();
	
	public ClientDirector clientDirector;
	/**
	 * Read and written only inside verifyGW, through privileged loadSavedSites and storeSavedSites
	 * calls.
	 */
	private TrustedSiteStore trustedSiteStore = new TrustedSiteStore();
	
	/**
	 * Set when the constructor hits a SecurityException. InitializeCShell then refuses with -1,
	 * while safeToRun only logs it.
	 */
	private boolean m_perm_error = false;
	/**
	 * True only between start() and stop(). Every safeToRun check fails while it is false.
	 */
	private boolean m_passed_internal_security_check = false;
	private boolean m_passed_user_security_check = false;
	/**
	 * Once a verification succeeds, this is true and siteVerified returns the cached
	 * m_passed_user_security_check without asking again. start and stop clear it so the next
	 * guarded call verifies afresh.
	 */
	private boolean m_tried_verification_current_url = false;

	/**
	 * Gateway address plus resourceFolderPath. isValidUrl compares hosts against it, and
	 * Disconnect clears it.
	 */
	private URL codeBaseUrl;
	private String resourceFolderPath = "";
	/**
	 * Always ends with "/" once setSSLVpnSuffix has run, because getSSLVpnSuffix appends a missing
	 * slash.
	 */
	public String addressSuffix = null; 

	
	/**
	 * Its host is what verifyGW() checks. While it is null (before setDocumentBase, or after
	 * Disconnect or stop), a fresh verification returns false.
	 */
	private URL documentBase;
	private HashMap<String, Object[]> JSResults = new HashMap<String, Object[]>();

	/**
	 * One dialog shared by every instance. It is created lazily under warningDialogLock and reused
	 * for later hosts through updateSiteName.
	 */
	public static WarningDialog wd;
	
	/**
	 * A reentrant lock, so verifyGW can hold it through tryLock and still call initWarningDialog,
	 * which locks again on the same thread.
	 */
	public static Lock warningDialogLock = new ReentrantLock();
	
	public static final TunnelChecker tunnelChecker = new TunnelChecker();
	public static final AuthTokens authTokens = new AuthTokens(tunnelChecker);
	
	/**
	 * Static, and replaced by each constructor. unifiedGetter and unifiedSetter only call
	 * get_/put_ names found in it.
	 */
	private static List<String> methodsWhitelist;

	private static final Integer UPDATE_NOT_REQUIRED = 0;
	private static final Integer UPDATE_WILL_BE_PERFORMED = 1;

	/**
	 * Hosts the user rejected without choosing to be asked every time. verifyGW returns false for
	 * them at once, without a dialog, for the life of this instance.
	 */
	private Set<String> notTrustedHosts = new HashSet<String>();
	
	public StandAloneCShell() {
		try
		{
			// Registers this instance with CpIs before anything else, so the logging and helper
			// calls that follow see it.
			CpIs.setCShell(this);
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Loaded successfully");
			is_protected_mode = (CpIs.GetTempPath().endsWith("Low")) ? 1 : 0;
			is_admin = (CpIs.isAdmin()) ? 1 : 0;
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "is_admin=" + is_admin + " is_protected_mode=" + is_protected_mode);
			
			// Verification starts from scratch: no site counts as trusted until start() and a
			// successful verifyGW.
			m_passed_internal_security_check = false;
			m_passed_user_security_check = false;
			m_tried_verification_current_url = false;
		}
		catch (SecurityException sec) {
			// Only this catch marks the permanent error. Failures in the second try are logged and
			// otherwise ignored.
			m_perm_error = true;
		}
		
		try {
			// Non-Windows systems return here. The finally block below still runs on that return,
			// so the whitelist is loaded on every path.
			if (!CpIs.isWindows()) {
				if (CpIs.isMac())
					CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "isHasPermissions=" + CpIs.isHasPermissions());
				return;
			}
			
			
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, (CpIs.KillActiveX() ? "Native ActiveX kill run successfully." : "Native ActiveX kill failed."));
		} 
		catch (Exception e) 
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run kill ActiveX" + e.getMessage());
			e.printStackTrace();
		}
		finally {
			// In a finally block so that methodsWhitelist is set even when the kill step throws or
			// the method returns early.
			methodsWhitelist = CShellServerUtils.getMethodsWhitelist();
		}
	}

	public String getSSLVpnSuffix(String gwUrl) 
	{
		String suffix = "/";
		String webpageContent = null;
		JSONObject jsonObject = null;
		
		try
		{
			// Fetches a JSON document from the gateway and takes its "mobilePortal" string as the
			// suffix. Any failure (network, bad JSON, missing key) falls back to "/".
			webpageContent = CShellServerUtils.readWebpageOverSSL(gwUrl + "/_cpmobile/MobileHello");
			jsonObject = new JSONObject(webpageContent);
			suffix = jsonObject.getString("mobilePortal");
		} 
		catch (Exception e) 
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to read MobileHello Page (" + e.getMessage() + ")");
			suffix = "/"; 
		}
		finally
		{
			// Normalises the result to end with a slash: "sslvpn" becomes "sslvpn/", and "/" stays
			// "/".
			if (!suffix.endsWith("/"))
				suffix = suffix + "/";
			// Uses addressSuffix as it stood before this call, since setSSLVpnSuffix assigns the
			// new value only after return. setCodeBase's MAB branch rewrites resourceFolderPath
			// right afterwards.
			resourceFolderPath = addressSuffix + "SNX/CSHELL";
		}
		
		return suffix; 
	}
	
	public void setSSLVpnSuffix(String gwUrl) 
	{
		addressSuffix = getSSLVpnSuffix(gwUrl);
	}
	
	private boolean validateToken(String token) {
		try {
			CShellServerUtils.readWebpageOverSSL("gwUrl");
		}
		catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to validate token (" + e.getMessage() + ")");
		}
		return false;
	}
	
	@Override
	public void start() {
		// The no-argument form keeps the current ClientDirector.
		start(false);
	}
	
	public void start(String resetClientDirector) {
		// Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
		// including null, keeps the director.
		start(Boolean.parseBoolean(resetClientDirector));
	}
	
	public void start(boolean resetClientDirector) {
		// A reset stops the shared tunnel checker and replaces the director, so later privileged
		// calls go to a fresh ClientDirector with finished cleared.
		if (resetClientDirector) {
			tunnelChecker.stop(false);
			clientDirector = new ClientDirector();
			finished = 0;
		}
		
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Trying to verify CShell component with loaded site.");
		
		// Both bases must already be set. Calling toString on a null document or code base below
		// throws before the security flags change.
		URL documentUrl = getDocumentBase();
		codeBaseUrl = getCodeBase();
		
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell loaded by '" + documentUrl.toString() + "' and loaded from '" + 
		          codeBaseUrl.toString() + "'");
		
		
		// Marks the internal check as passed and forces the next safeToRun to verify the document
		// base's host again.
		m_passed_internal_security_check = true;
		m_tried_verification_current_url = false;
	}
	
	@Override
	public void stop() {
		// destroy runs first: the packages it unloads pass UnloadPackage's security check only while
		// the flags below are still set.
		destroy();
		
		// Clearing the flags after destroy makes every guarded call fail until start() runs again.
		m_passed_internal_security_check = false;
		m_passed_user_security_check = false;
		m_tried_verification_current_url = false;
		
		// A null gateway address nulls both URLs whatever the mode.
		setCodeBase(null, ConnectionMode.NONE);
		setDocumentBase(null, ConnectionMode.NONE);
	}
	
	public Integer checkUpdate() {
		// An update is reported only when the component wants a download and no tunnel is active.
		// The result is 1 or 0.
		boolean needUpdate = UpdateCShellComponent.getInstance().ShouldDownloadAndInstall() && !tunnelChecker.hasActiveTunnel();
		return needUpdate ? UPDATE_WILL_BE_PERFORMED : UPDATE_NOT_REQUIRED;
	}
	
	public Integer makeUpdate() {
		// Refuses while the local version is acceptable or a tunnel is up, so an active session is
		// never cut by an update.
		if (UpdateCShellComponent.getInstance().isLocalVersionOK() || tunnelChecker.hasActiveTunnel()) {
			CpIs.tderror(CpIs.TdTopicCshellUpdate, 4, 0, "The CShell update is not required. \"makeUpdate\" request will be rejected.");
			return UPDATE_NOT_REQUIRED;
			
		}
		
		// The update runs on its own thread so this method can return 1 to the caller before the
		// server is stopped.
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				CpIs.tderror(CpIs.TdTopicCshellUpdate, 4, 0, "The CShell update is required and will be performed.");
				
				// Wait two seconds before stopping the server.
				try {Thread.sleep(2000);} catch (InterruptedException ie) {}
				
				// The server is stopped before download and install begin.
				ServerMain.stopServer();
				
				UpdateCShellComponent component = UpdateCShellComponent.getInstance();
				
				// Holds the component's monitor for the whole download and install, so other code
				// synchronizing on the same singleton waits.
				synchronized (component)
				{
					try
					{
						if (component.DownloadComponent()) {
							if(component.Install()) {
								CpIs.tderror(CpIs.TdTopicCshellUpdate, 2, 0, "Successfully downloaded and run " + component.GetPackageShortFilename());
							} else {
								CpIs.tderror(CpIs.TdTopicCshellUpdate, 2, 0, String.format("Running of \"%s\" update file was not successful.", component.GetPackageShortFilename()));
							}
						}
					} 
					catch( Throwable ex) {
						CpIs.tderror(CpIs.TdTopicCshellUpdate, 4, 0, "Unexpected error occurred during CShell update. Details: " + ex.getMessage());
					}
					finally 
					{
						// The process exits whether the download succeeded, the install failed or
						// an exception was thrown.
						System.exit(0);					
					}
				}
			}
			
			
		}).start();
			
		return UPDATE_WILL_BE_PERFORMED;
	}
	
	@Override
	public int LaunchURL(String url, String isISB) {
		if (!safeToRun("LaunchURL"))
			return -1;
		
		// Returns -1 unless a director exists, the URL is non-empty and connected_once is 1.
		// Otherwise it returns the director's runByURL result unchanged.
		if ((clientDirector != null) && (url != null) && (url.length() > 0) && (connected_once == 1))
			return ((Integer)CpIs.runPrivilegedMethod(clientDirector, "runByURL", new Object[] {url, isISB})).intValue();
			
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch URL");
		return -1;
	}
	
	@Override
	public URL getCodeBase() {
		return codeBaseUrl;
	}
	
	public void setCodeBase(String gwAddress, ConnectionMode connectionMode) {
		try {
			if (gwAddress == null) {
				codeBaseUrl = null;
			} else {
				// Picks the resource folder appended to the gateway. Only MAB contacts the
				// gateway, to fetch its portal suffix.
				switch (connectionMode) {
					case MAB  : 
						setSSLVpnSuffix(gwAddress);
						resourceFolderPath = addressSuffix + "SNX/CSHELL/";
						break;
					case SMB  :
						resourceFolderPath = "/";
						break;
					case VPN  :
						resourceFolderPath = "/CSHELL/";
						break;
					case NONE :
						resourceFolderPath = "/";
						break;
				}
					
				if (gwAddress != null) {
					while (gwAddress.endsWith("/")) {
						gwAddress = gwAddress.substring(0, gwAddress.length() - 1);
					}
				}
				codeBaseUrl = new URL(gwAddress + resourceFolderPath);
			}
		} catch (MalformedURLException mue) {
			// On a malformed address codeBaseUrl keeps its previous value.
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Malformed URL: " + gwAddress + resourceFolderPath);
		}
	}
	
	@Override
	public URL getDocumentBase() {
		return documentBase;
	}
	
	/**
	 * Computes a document base without storing it. The local variable shadows the field, and
	 * setDocumentBase does the assignment.
	 */
	public URL getDocumentBase(String gwAddress, ConnectionMode connectionMode) {
		URL documentBase = null;
		if (gwAddress != null) {
			while (gwAddress.endsWith("/")) {
				gwAddress = gwAddress.substring(0, gwAddress.length() - 1);
			}
			try {
				switch (connectionMode) {
					case MAB  : 
						documentBase = new URL(gwAddress + getSSLVpnSuffix(gwAddress));
						break;
					case SMB  :
						documentBase = new URL(gwAddress + "/CSHELL/");
						break;
					case VPN  :
						documentBase = new URL(gwAddress + "/CSHELL/");
						break;
					case NONE :
						documentBase = new URL(gwAddress + "/");
						break;
				}
					
			} catch (MalformedURLException mue) {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Malformed document base URL: " + gwAddress);
			}
			// getDocumentBase() here reads the field, which still holds the previous document
			// base. The dialog is pre-created only when an earlier base exists and no dialog has
			// been built yet.
			if(wd == null && getDocumentBase() != null) {//If only wd is empty  
				initWarningDialog(getDocumentBase().getHost());
			}
		}
		return documentBase;
	}
	
	public void setDocumentBase(String gwAddress, ConnectionMode connectionMode) {
		documentBase = getDocumentBase(gwAddress, connectionMode);
	}
	
	private static void initWarningDialog(final String siteName) {
		warningDialogLock.lock();
		try {
			// Checked again under the lock, so concurrent callers build exactly one dialog.
			// siteName is used only when the dialog is created.
			if(wd==null) {
				wd=new WarningDialog(siteName);
			}	
		} finally {
			warningDialogLock.unlock();	
		}
	
	}
	
	private void showWarningDialog(final String siteName) {
		if(wd==null) {
			// Creates the dialog with the document base host. The updateSiteName call below then
			// shows the requested host.
			initWarningDialog(getDocumentBase().getHost());
		}
		try { 
			wd.updateSiteName(siteName);
			// invokeAndWait blocks this thread until the Swing event thread has run the block.
			// verifyGW reads the dialog's answers only after this returns.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					wd.setAlwaysOnTop(true);
					wd.setVisible(true);
				}
			});    
		} catch (InvocationTargetException | InterruptedException ex) {
			// Wrapped as a RuntimeException, which verifyGW's catch turns into a false result.
			throw new RuntimeException("Failed to show warning dialog. " + ex.getMessage(), ex);		
		} 
	}
	
	/**
	 * Here is the high level API that will
	 * be exposed to publicly
	 */

	@Override
	public int LaunchApp(String name, String args) {
		// Uses app type "0".
		return LaunchApp(name, args, "0");
	}

	@Override
	public int LaunchApp(String name, String args, String appType) {
		if (!safeToRun("LaunchApp"))
			return -1;
		
		// A non-numeric appType throws NumberFormatException to the caller. A negative one, a
		// missing director or connected_once other than 1 gives -1.
		if ((clientDirector != null) && (name != null) && (name.length() > 0) && (Integer.parseInt(appType) >= 0) && (connected_once == 1))
			return ((Integer)CpIs.runPrivilegedMethod(clientDirector, "runByName", new Object[] {name, args, new Integer(appType)})).intValue();
									
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to launch application");
		return -1;
	}
	
	public void LaunchRdp(String server, String username, String password, String width, String height) throws Exception
	{
	   // A failed guard returns silently without throwing.
	   if (!safeToRun("LaunchRdp"))
	      return;

	   try
	   {
	      if(!CpIs.isWindows())
	      {
	         CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: RDP is supported in Windows only");
	         throw new Exception("Failed to start a remote session. RDP is supported in Windows only.");
	      }

	      new RdpLauncher().rdp(server, username, password, Integer.parseInt(width), Integer.parseInt(height));
	   }
	   catch(Exception ex)
	   {
         CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RDP Launch: failed to launch application: " + ex.getMessage());
         // Every failure, including the Windows-only exception thrown inside this try and bad
         // width or height numbers, reaches the caller as this one generic message.
         throw new Exception("Failed to start a remote session, please try again or contact your administrator."); 
      }

	}
	
	@Override
	public boolean IsAppAvailable (String name, String type) {
		if (!safeToRun("IsAppAvailable"))
			return false;
		
		// Uses app type "0". The three-argument form runs the guard again.
		return IsAppAvailable(name, type, "0");
	}
	
	@Override
    public boolean IsAppAvailable (String name, String type, String appType) {
    	if (!safeToRun("IsAppAvailable"))
    		return false;
		
		// Unlike LaunchApp, this needs no earlier connection (connected_once is not checked).
		if ((clientDirector != null) && (name != null) && (name.length() > 0) && (Integer.parseInt(appType) >= 0))		
			return ((Boolean)CpIs.runPrivilegedMethod(clientDirector, "isAvailable", new Object[] {name, type, new Integer(appType)})).booleanValue();
									
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to check if application is available");
		return false;
	}
	
	@Override
	public int CreatePackage(String packageName, String reqVersion) {
		// Passes an empty URL. Only "sws.jar" and "ffsw.jar" can succeed this way, since other
		// names need a URL that isValidUrl accepts.
		return CreatePackageURL(packageName, reqVersion, "");
	}

	@Override
	public boolean isValidUrl(String urlValue) {
		try 
		{
			URL url = new URL(urlValue);
			if ("https".equalsIgnoreCase(url.getProtocol()) && getCodeBase().getHost().equalsIgnoreCase(url.getHost())) {
				return true;
			}

			CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Following url is not valid: " + urlValue);
		} catch( Throwable ex) {
			CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to validate URL: " + ex.getMessage());
		} 

		return false;
	}

	@Override
	public int CreatePackageURL(String packageName, String reqVersion, String compURL) {
		int ret = -1;
		
		if (!safeToRun("CreatePackageURL"))
			return ret;
		
		if ((packages == null) || (packageName == null) || (reqVersion == null)) {			
			CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to create package");
			return ret;
		}
		
		String lcPackageName = packageName.toLowerCase();
		DVIComponent component = null;
		
		// Names are matched lower-cased, so "SWS.JAR" builds an SWSComponent. A reqVersion that is
		// not a number throws NumberFormatException out of this method.
		switch(lcPackageName) {
			case "sws.jar":
				component = new SWSComponent(Integer.valueOf(reqVersion));
				break;
				
			case "ffsw.jar":
				component = new FFWSComponent(Integer.valueOf(reqVersion));
				break;
				
			default:
				if (!isValidUrl(compURL)) {
					CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to create package due to invalid ICS url.");
					return ret;
				} 

				if (CpIs.isWindows()) {
					boolean ics64Required = CpIs.isJava64Bit();
					// A 64-bit Java runtime on Windows needs 64-bit components, so the gateway's
					// component list is checked first and the package is refused without them.
					if (ics64Required && !isGWSupports64BitIcs()) {
						CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "You have 64 bit java runtime, which requires ics with the same architecture."
								+ " Current GW doesn't contain 64 bit ics. Please, update you ICS component to the latest.");
						return ret;
					}

					component = new WinCSPComponent(packageName, Integer.valueOf(reqVersion), compURL, ics64Required);
				} else {
					component = new LinCSPComponent(packageName, Integer.valueOf(reqVersion), compURL);
				} 
				break;
		}
		
		// Replaces any component already stored under this name without unloading it.
		packages.put(lcPackageName, component);
		
		// The stored component's DviPackage result is returned as is. Anything but 0 is also
		// logged.
		ret = ((Integer)CpIs.runPrivilegedMethod(packages.get(lcPackageName), "DviPackage", null)).intValue();
				
		if (ret != 0)
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to DVI package");

		return ret;
	}

	@Override
	public int UnloadPackage(String packageName, String remove) {
		if (!safeToRun("CreatePackageURL"))
			return -1;
		
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "UnloadPackage (Remove=" + remove + ")");	
		
		int ret = -1;
		
		if ((packages == null) || (packageName == null)) {			
			CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "Failed to create package");
			return ret;
		}
		
		String pkg_name = packageName.toLowerCase();
		
		CpIs.tderror(CpIs.TdTopicCShell, 3, 0, "UnloadPackage: pkg name is " + pkg_name);
		// These two packages cannot be unloaded here. The result stays -1 and they remain in
		// packages.
		if (pkg_name.equals("sws.jar") || pkg_name.equals("ffsw.jar")) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell doesn't support unload for" + pkg_name);
			
		} else {
			
			if (packages.get(packageName.toLowerCase()) == null) 
			{			
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Can not unload package -> Package should be first created");
			} 
			else 
			{
				// new Boolean(remove) is true only for "true" in any letter case.
				ret = ((Integer)CpIs.runPrivilegedMethod(packages.get(packageName.toLowerCase()), "Unload", new Object[] {new Boolean(remove)})).intValue();
				// The entry is removed whatever Unload returned.
				packages.remove(packageName.toLowerCase());
			}				
		}
		
		return ret;
	}

	@Override
	public int RunPackageAction(String packageName, String action_id, String args) {
		if (!safeToRun("CreatePackageURL"))
			return -1;
		
		// A null args string becomes "", which splits to a one-element array, so args_array[0]
		// always exists.
		if (args == null)
			args = "";
		
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "RunPackageAction (action = " + action_id + ")");
		
		try 
		{
			String[] args_array;
			if (CpIs.IsMSJVM())
				args_array = CpIs.splitString(args,"&#&");
			else
				args_array = args.split("&#&");
			
			DVIComponent packageObject = null;
		    if (packages==null || packageName ==null || action_id==null ) {			
		    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to run package action");
		    	return -1;
		    }
		    if ((packageObject = (DVIComponent)packages.get(packageName.toLowerCase())) == null) 
		    {			
		    	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Can not run action -> Package should be first created");
		    	return -1;
		    }
		    if(packageName.toLowerCase().equals("sws.jar") || packageName.toLowerCase().equals("ffsw.jar")) {
		    	// For these two packages the action must be an integer. A non-numeric id throws
		    	// NumberFormatException, which the outer catch turns into -1. Only the first
		    	// argument is passed on.
		    	Integer action = Integer.valueOf(action_id);
		    	String arguments = args_array[0];
		    	
		    	// Action 1 on Windows appends the javaw path under java.home and a "-jar" command
		    	// for the jar holding this class, as /java_path="..." and /jar_cmd="..." options.
		    	if(1 == action && CpIs.isWindows()) {
		    		try {
						Path jarPath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
						String javaPathValue = System.getProperty("java.home") + "/bin/javaw.exe";
						Path javaPath = Paths.get(javaPathValue);
						String jarCmd = "-Djava.net.preferIPv4Stack=true -jar "+jarPath;
						
						arguments += String.format(" /java_path=\"%s\" /jar_cmd=\"%s\"", javaPath, jarCmd);
					} catch (Throwable tr) {
						// If the path cannot be built, the action still runs with the original
						// argument.
						CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to add CShell's path to SWS arguments. " + tr.getMessage());
					}
		    	}
		    	
		    	return ((Integer)CpIs.runPrivilegedMethod(packageObject, "runAction", new Object[] {action, arguments})).intValue();
		    }
		    else
		    {
			    // Other packages receive the raw action id string and the whole argument array.
			    return ((Integer)CpIs.runPrivilegedMethod(packageObject, "runAction", new Object[] {action_id, args_array})).intValue();				
		    }
		    
		} 
		catch (Exception e)
		{
			CpIs.tderror(CpIs.TdTopicCShell, 2, 0, "Error in run package action: " + e.toString());	
		} 
		
		return -1;
	}

	@Override
	public int Initialize() {
		// Initialize always sets up the client.
		return InitializeCShell("true");
	}
	
	public int InitializeCShell(String forSnx) {
		try {
			// Any exception thrown by the boolean overload is turned into -1.
			return InitializeCShell(Boolean.parseBoolean(forSnx));
		} catch (Exception e) {
			return -1;
		}
	}
	
	@Override
	public int InitializeCShell(boolean forSnx) {
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initializing... (for SNX=" + forSnx + ")");
		Integer ret = -1;
				
		// Refused before the guard runs when the constructor hit a SecurityException.
		if (m_perm_error) {
			System.out.println("Error. Do not have permissions");	
			return ret;
		}
		
		if (!safeToRun("InitializeCShell"))
			return ret;
		
		if (forSnx == true) {
			// Step one: select the client mode and versions. Only a result of 0 leads to step two.
			ret = ((Integer)CpIs.runPrivilegedMethod(clientDirector, "selectClient", 
										new Object [] {new Integer(selected_client), new Integer(snxnm_version_to_install), new Integer(snxam_version_to_install)}));
			
			if ((ret != null) && (ret.intValue() == 0)) {
				// Step two installs and connects with the stored host, port, server CN,
				// credentials, fingerprint and proxy-replacement flag.
				ret = (Integer)CpIs.runPrivilegedMethod(clientDirector, "InstallAndConnectClient", new Object [] {new Integer(used_client), 
						host_name, new Integer(port), server_cn, user_name, password, server_fingerprint, isAutomaticProxyReplacement});
				// Reset whatever the result. Launch calls stay blocked until
				// set_connected_once(1).
				connected_once = 0;
				
				if ((ret != null) && (ret.intValue() == 0)) {
					CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initialized successfully");
					return ret.intValue();
				}
									
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initialize");
				// On a failed connect the error is shown, the auth tokens are reset and everything
				// is disconnected. A null result is reported as -1.
				CpIs.showError(ret == null ? -1 : ret.intValue(), "Failed to initialize");
				authTokens.reset();
				Disconnect();
				
				return (ret == null ? -1 : ret.intValue());
			}
							
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to select client mode");
			CpIs.showError(ret == null ? -1 : ret.intValue(), "Failed to select client");
			return (ret == null ? -1 : ret.intValue());
		}
		
		// Without SNX, nothing is asked of the director. It returns 0 once the guard has passed.
		return 0;
	}
	
	@Override
	public void Uninitialize() {
		Disconnect();
	}
	
	@Override
	public void destroy() 
	{
		// Disconnect clears the document base first. UnloadPackage below passes its guard only if
		// this site was already verified, since siteVerified then returns the cached answer
		// instead of checking a null document base.
		Disconnect();
		
		for (Enumeration e = packages.keys(); e.hasMoreElements(); ) {
	         // Keys are already lower-cased, so UnloadPackage finds each entry. The sws.jar and
	         // ffsw.jar entries stay until clear() below.
	         UnloadPackage((String)e.nextElement(), String.valueOf(false));
	     }

		packages.clear();		
	}

	@Override
	public void finalize() {
		Disconnect();
	}


	/**
	 * Internal function that run the same operation as destroy/Uninitialize functions
	 */
	@Override
	public void Disconnect() 
	{
		// Runs without the safeToRun guard. It stops the tunnel checker, disconnects the director
		// if there is one, and drops the code base, document base and host name, so fresh site
		// verifications fail until new bases are set.
		tunnelChecker.stop(true);
		if (clientDirector != null)
			clientDirector.disconnect();
		is_connected = 0;
		finished = 1;
		codeBaseUrl = null;
		documentBase = null;
		host_name = null;
	}

	@Override
	public void ConnectProxy() {
		if (!safeToRun("ConnectProxy"))
			return;
		
		// Sends the credentials stored by put_proxy_user_name and put_proxy_password.
		if (clientDirector != null)
			CpIs.runPrivilegedMethod(clientDirector, "connectProxy", new Object [] {proxy_user_name, proxy_password});
		else
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to connect to proxy");
	}


	/*
	 * reAuthenticate command
	 */
	@Override
	public void update_cookie() {
		if (!safeToRun("update_cookie"))
			return;
		
		// Re-authenticates with the password stored by put_password.
		if (clientDirector != null)
			CpIs.runPrivilegedMethod(clientDirector, "reAuthenticate", new Object [] {password});
		else
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to re-authenticate");
	}
	

	public void put_all_properties(String selected_client,
			                       String snx_version_to_install,
			                       String snxac_version_to_install,
			                       String upgrade_type,
			                       String frame_color,
			                       String host_name,
			                       String port,
			                       String server_cn,
			                       String user_name,
			                       String password,
			                       String server_fingerprint,
			                       String uninstall_on_disconnect) 
	{
		// Each setter runs its own guard, so when verification fails nothing is stored. Numeric
		// fields that fail to parse keep their old values.
		put_selected_client(selected_client);
		put_snx_version_to_install(snx_version_to_install);
		put_snxac_version_to_install(snxac_version_to_install);
		put_upgrade_type(upgrade_type);
		put_frame_color(frame_color);
		put_host_name(host_name);
		put_port(port);
		put_server_cn(server_cn);
		put_user_name(user_name);
		put_password(password);
		put_server_fingerprint(server_fingerprint);
		put_uninstall_on_disconnect(uninstall_on_disconnect);
	}

    
	// Other setters and getters
	@Override
	public void put_user_name(String user) {
		if (!safeToRun("put_user_name"))
			return;
		
		user_name = user;
	}
	
	@Override
	public void put_password(String pass) {
		if (!safeToRun("put_password"))
			return;
		
		password = pass;
	}
	
	@Override
	public void put_host_name(String hostname) {
		if (!safeToRun("put_host_name"))
			return;
		
		host_name = hostname;
	}
	
	@Override
	public void put_port(String port) {
		if (!safeToRun("put_port"))
			return;
		
		// For example "abc" is logged and port stays 443, or whatever value last parsed.
		try { this.port = Integer.parseInt(port); } catch (Exception e) {CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to put port - " + port + " is not a number.");} 		
	}
	
	@Override
	public void put_server_cn(String cn) {
		if (!safeToRun("put_server_cn"))
			return;
		
		server_cn = cn;
	}

	@Override
	public String get_server_cn() {
		if (!safeToRun("get_server_cn"))
			return "";
		
		return server_cn;
	}
	
	@Override
	public void put_server_fingerprint(String fingerprint) {
		if (!safeToRun("get_server_cn"))
			return;
		
		server_fingerprint = fingerprint;
	}

	@Override
	public void put_uninstall_on_disconnect(String uninstall) {
		if (!safeToRun("put_uninstall_on_disconnect"))
			return;
		
		try { uninstall_on_disconnect = Integer.parseInt(uninstall); } catch (Exception e) {CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to put uninstall_on_disconnect - " + uninstall + " is not a number.");}
	}

	@Override
	public void put_snx_version_to_install(String version) {
		if (!safeToRun("put_snx_version_to_install"))
			return;
		
		try { snxnm_version_to_install = Integer.parseInt(version); } catch (Exception e) {CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to put version - " + version + " is not a number.");}
	}
	
	@Override
	public void put_snxac_version_to_install(String version) {
		if (!safeToRun("put_snxac_version_to_install"))
			return;
		
		try { snxam_version_to_install = Integer.parseInt(version); } catch (Exception e) {CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to put version_to_install - " + version + " is not a number.");}
	}
	
	@Override
	public void put_sws_version_to_install(String version) {
		if (!safeToRun("put_sws_version_to_install"))
			return;
		
		// Unlike the other version setters, a value that is not a number throws
		// NumberFormatException to the caller.
		sws_version_to_install = Integer.parseInt(version);
	}
	
	@Override
	public void put_is_sws_context() {
		if (!safeToRun("put_is_sws_context"))
			return;
		
		// Only sets the flag. Nothing here clears it.
		is_sws_context = 1;
	}

	@Override
	public int get_is_protected_mode() {
		if (!safeToRun("get_is_protected_mode"))
			return -1;
		
		return is_protected_mode;
	}
	
	@Override
	public int get_is_admin() {
		if (!safeToRun("get_is_admin"))
			return -1;
		
		return is_admin;
	}
	
	@Override
	public int get_is_has_permissions() {
		if (!safeToRun("get_is_has_permissions"))
			return -1;
		
		// Asks CpIs each time instead of caching, and maps the answer to 1 or 0.
		return CpIs.isHasPermissions() ? 1 : 0;
	}
	
	@Override
	public void put_window_title(String title) {
		if (!safeToRun("put_window_title"))
			return;
		
		window_title = title;
	}
	
	@Override
	public void put_proxy_user_name(String proxy_user) {
		if (!safeToRun("put_proxy_user_name"))
			return;
		
		// The chained assignment stores the same value in the static Proxy.proxyUserName as well.
		proxy_user_name = Proxy.proxyUserName = proxy_user;
	}
	
	@Override
	public void put_proxy_password(String proxy_pass) {
		if (!safeToRun("put_proxy_password"))
			return;
		
		// Also stored in the static Proxy.proxyPassword.
		proxy_password = Proxy.proxyPassword = proxy_pass;
	}
	
	@Override
	public void put_selected_client(String selected_client) {
		if (!safeToRun("put_selected_client"))
			return;
		
		// Values that are not numbers are ignored without logging.
		try { this.selected_client = Integer.parseInt(selected_client); } catch (Exception e) {}
	}
	
	@Override
	public void put_frame_color(String color) {
		if (!safeToRun("put_frame_color"))
			return;
		
		frame_color = color;
	}
	
	@Override
	public void put_upgrade_type(String type) {
		if (!safeToRun("put_upgrade_type"))
			return;
		
		try { upgrade_type = Integer.parseInt(type); } catch (Exception e) {}
	}
	
	@Override
	public int get_is_connected() {
		if (!safeToRun("get_is_connected"))
			return -1;
		
		return is_connected;
	}

	@Override
	public int get_is_connected_internal() {
		// Skips the safeToRun guard, so it never starts a site verification or opens a dialog.
		return is_connected;
	}

	@Override
	public int get_finished() {
		if (!safeToRun("get_finished"))
			return -1;
		
		return finished;
	}
	
	@Override
	public int get_used_client() {
		if (!safeToRun("get_used_client"))
			return -1;
		
		return used_client;
	}
	
	@Override
	public String get_office_mode_ip() {
		if (!safeToRun("get_office_mode_ip"))
			return "";
		
		return office_mode_ip;
	}

	@Override
	public void initiate_applications_db() {
		if (!safeToRun("initiate_applications_db"))
			return;
		
		if (clientDirector != null) {
			CpIs.runPrivilegedMethod(clientDirector, "appendStartMenu", null);				    	
		    CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Initiated applications data base successfully");	    
		}
		else
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Failed to initiate applications data base");	    
	}
	
	@Override
	public boolean get_is_automatic_proxy_replacement() {
		if (!safeToRun("get_is_automatic_proxy_replacement"))
			return false;
		
		return isAutomaticProxyReplacement;
	}
	
	@Override
	public void put_is_automatic_proxy_replacement(boolean isAutomaticProxy) {
		// This overload applies no guard and stores the value directly.
		isAutomaticProxyReplacement = isAutomaticProxy;
	}
	
	public void put_is_automatic_proxy_replacement(String isAutomaticProxyStr) throws ParseException  {
		boolean isAutomaticProxy;
		// Only exact lowercase "true" or "false" is accepted. "TRUE" throws ParseException, and
		// parsing happens before the guard, so bad input throws even when the guard would fail.
		if (isAutomaticProxyStr.equals("true"))
			isAutomaticProxy = true;
		else if (isAutomaticProxyStr.equals("false"))
			isAutomaticProxy = false;
		else
			throw new ParseException("invalid param isAutomaticProxyStr = " + isAutomaticProxyStr , -1 );
		
		if (!safeToRun("put_is_automatic_proxy_replacement"))
			return;
		
		isAutomaticProxyReplacement = isAutomaticProxy;
	}
	
	@Override
	public void InstallSNXNM() {
		if (!safeToRun("InstallSNXNM"))
			return;
		
		if (clientDirector != null) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "call installSNXNM");	
			CpIs.runPrivilegedMethod(clientDirector, "installSNXNM", new Object [] {new Integer(snxnm_version_to_install)});
		}
		else
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "No director...");
	}
	
	/************ Site security verification ************/
	
	private boolean safeToRun(String functionName) 
	{
		// A permanent error is only logged here. It does not change the result.
		if (m_perm_error)
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Permanent Error occurred during CShell initialization.");
				
		if (!m_passed_internal_security_check)
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Current page/connection did not pass security check.");
		
		// siteVerified is called even when the internal check failed. It then returns false at
		// once, without a dialog.
		boolean verificationCurrentUrl = siteVerified();
		
		if (!verificationCurrentUrl)
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Current page/connection was not approved by user.");
		
		boolean passed = (m_passed_internal_security_check == true) && 
					     (verificationCurrentUrl == true); 
		
		if (passed == false)
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Caller is '" + functionName + "'");
				
		return passed;
	}
	
	private boolean siteVerified() {
		// Nothing counts as verified before start().
		if (!m_passed_internal_security_check)
			return false;
		
		// Only a success is cached. After a failure m_tried_verification_current_url stays false,
		// so the next guarded call runs verifyGW again, and may show the dialog again unless the
		// host was added to notTrustedHosts.
		if (m_tried_verification_current_url)
			return m_passed_user_security_check;
		
		if (verifyGW()) {
			m_tried_verification_current_url = true;
			m_passed_user_security_check = true;
			return true;
		}			
		
		return false;
	}
	
	
	public boolean verifyGW(String url) {
		try {
			 // Any failure, including a malformed URL, ends as false.
			 return verifyGW(new URL(url));
		} catch (Throwable e) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "General error in siteVerified. (" + e.getMessage() + ")");
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean verifyGW(URL gwUrl) {
		try
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell trying to get host.");
			String hostName = null;
			
			// A null URL or a URL without a host fails verification.
			if (gwUrl != null)
				hostName = gwUrl.getHost();
	        
			if (hostName == null) {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "There is no host name to verify.");
				return false;
			}
			
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "CShell trying to load saved sites.");
			
			Properties currentSitesTrust = (Properties)CpIs.runPrivilegedMethod(trustedSiteStore, "loadSavedSites", null);
			
	        
			// The saved store maps a host name to "true" once the site has been trusted. Any other
			// value, or none, goes on to the later checks.
			String siteProperty = currentSitesTrust.getProperty(hostName);
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "siteProperty for '" + hostName + "' is " + siteProperty);
			
			if ((siteProperty != null) && 
					(siteProperty.equals("true"))) {
			
				
				return true;
			}
			
			// A host rejected earlier by this instance is refused without showing the dialog
			// again.
			if(notTrustedHosts.contains(hostName)) { //Check if it is not trusted host
				return false;
			}
			
			// On Windows a matching registry entry trusts the host with no dialog. A host trusted
			// this way is then written to the saved store below, since the always-ask flag stays
			// false.
			boolean trustServer = isInActiveXTrusted(hostName);
			boolean alwaysAskForThisWebSite = false;
			
			if (!trustServer) {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Starting warning dialog.");		
				
				// If another thread holds the dialog lock, this check fails at once instead of
				// waiting. That failure is not cached, so a later call tries again.
				if(warningDialogLock.tryLock()==false) {
					CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Couldn't get Lock to show WD.");	
					return false; // If there is already a dialog on display and can't gain lock then return false quickly.
				}
	
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Starting warning dialog.");	
				try {
					if(wd==null) {//Check to see if wd was never opened.
						initWarningDialog(hostName);
					} 
					showWarningDialog(hostName);
				} finally {
					warningDialogLock.unlock();
				}
				
				// The user's choices are read from the shared dialog after the lock has been
				// released.
				alwaysAskForThisWebSite = wd.isAlwaysAskForThisWebSite();
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "alwaysAskForThisWebSite  = " + alwaysAskForThisWebSite);
	
				trustServer = wd.isTrustServerStatus();
				// A rejection without "always ask" is remembered for this instance. With "always
				// ask", the host is asked about on every fresh verification.
				if (!trustServer && !alwaysAskForThisWebSite) {
					notTrustedHosts.add(hostName);
				}
				
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Warning dialog finished.");
			}
			
			// A trusted host is stored only when the user did not choose to be asked every time.
			// For example, trusting host "gw" saves gw=true, and later checks return true from the
			// store.
			if ((trustServer == true) && !alwaysAskForThisWebSite)
			{
				currentSitesTrust.setProperty(hostName, "true");
				CpIs.runPrivilegedMethod(trustedSiteStore, "storeSavedSites", new Object[] {currentSitesTrust});
			}
			
			return trustServer;
		} 
		catch (Exception e) 
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "General error in siteVerified. (" + e.getMessage() + ")");
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean isInActiveXTrusted(String host) {  
		if (host != null && CpIs.isWindows()) {
			// Trusted only when the registry value stored under the host's name equals that host,
			// ignoring case. Non-Windows systems always answer false.
			String regValue = CpIs.getRegistryValue(3, "Software\\CheckPoint\\SNX Components Shell\\trusted_servers", host);
			return host.equalsIgnoreCase(regValue);
		} else {
			return false;
		}
	}
	
	public boolean verifyGW() {
		// Checks the host of the current document base. While that base is null, the host check in
		// verifyGW(URL) returns false.
		return verifyGW(getDocumentBase());
	}
	
	public Object[] getJSResults(String function) {
		// Scan results are read only once. Fetching them replaces the whole map with an empty one,
		// which drops every other stored result too.
		if (function.equals("ics_send_scan_results")) {
			Object[] results = getJSResults().get(function);
			JSResults = new HashMap<String, Object[]>();
			return results;
		}

		// Other results stay in the map. A name with no entry gives null.
		return getJSResults().get(function);
	}
	
	private boolean verifyURL() {
		URL documentBaseUrl = getDocumentBase();
		if (documentBaseUrl == null) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "There is no path.");
			return false;
		} 

        // Paths over 100 characters are refused before any pattern work.
        if ((documentBaseUrl.getPath().length()) > 100) {
            CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "URL path is too long.");
            return false;
        }
        
        String normalizedPath = null;
        try {
            // Normalizing resolves "." and ".." segments before the prefix and pattern checks.
            normalizedPath = new URI(documentBaseUrl.toString()).normalize().getPath();
        } catch (URISyntaxException e1) {
        	e1.printStackTrace();
        	return false;
        }
		
		CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "URL path: " + normalizedPath);
        
        // Normalized paths under /PT/ or /WEB/ are refused.
        if ((normalizedPath.startsWith("/PT/")) || (normalizedPath.startsWith("/WEB/"))) {
        	return false;
        }
        
        
        // These patterns are used to check security. We want to prevent things like "/../" in the URL,
        // so each path segment may only contain non-slash characters.
        // A path may consist of a few such segments, optionally followed by a LOGIN, ICS or ISW segment.
        String slashThenNonSlash = "[\\/][^\\/]";
        // The quantifier binds only to the non-slash class: this is "[\/][^\/]+", a slash followed
        // by one or more non-slash characters. The next line allows zero or more.
        String slashThenMustNonSlash = slashThenNonSlash + "+";
        String slashThenMaybeNonSlash = slashThenNonSlash + "*";
        // Up to two segments, the last possibly empty. The "b" variants below add one more leading
        // segment.
        String patternString1 = slashThenMustNonSlash + slashThenMaybeNonSlash;
        String patternString2 = slashThenMustNonSlash + "[\\/]LOGIN" + slashThenMaybeNonSlash;
        String patternString3 = slashThenMustNonSlash + "[\\/]ICS" + slashThenMaybeNonSlash;
        String patternString4 = slashThenMustNonSlash + "[\\/]ISW" + slashThenMaybeNonSlash;
        // A single segment, possibly empty, such as "/" or "/CSHELL".
        String patternString5 = slashThenMaybeNonSlash;
        
        Pattern pattern1 = Pattern.compile(patternString1);
        Pattern pattern1b = Pattern.compile(slashThenMustNonSlash + patternString1);
        // Matching uses the upper-cased path, so "login" and "LOGIN" are treated alike.
        Matcher matcher1 = pattern1.matcher(normalizedPath.toUpperCase());
        Matcher matcher1b = pattern1b.matcher(normalizedPath.toUpperCase());
        
        Pattern pattern2 = Pattern.compile(patternString2);
        Pattern pattern2b = Pattern.compile(slashThenMustNonSlash + patternString2);
        Matcher matcher2 = pattern2.matcher(normalizedPath.toUpperCase());
        Matcher matcher2b = pattern2b.matcher(normalizedPath.toUpperCase());
        
        Pattern pattern3 = Pattern.compile(patternString3);
        Pattern pattern3b = Pattern.compile(slashThenMustNonSlash + patternString3);
        Matcher matcher3 = pattern3.matcher(normalizedPath.toUpperCase());
        Matcher matcher3b = pattern3b.matcher(normalizedPath.toUpperCase());        
        
        Pattern pattern4 = Pattern.compile(patternString4);
        Pattern pattern4b = Pattern.compile(slashThenMustNonSlash + patternString4);
        Matcher matcher4 = pattern4.matcher(normalizedPath.toUpperCase());
        Matcher matcher4b = pattern4b.matcher(normalizedPath.toUpperCase());
        
        Pattern pattern5 = Pattern.compile(patternString5);
        Pattern pattern5b = Pattern.compile(slashThenMustNonSlash + patternString5);
        Matcher matcher5 = pattern5.matcher(normalizedPath.toUpperCase());
        Matcher matcher5b = pattern5b.matcher(normalizedPath.toUpperCase());        
		
		// Only whole-path matches count. For example "/SSLVPN/LOGIN/X" passes pattern2, while
		// "/A/B/C/D" matches none (four segments with no LOGIN, ICS or ISW in third place) and is
		// refused.
		return (matcher1.matches() ||
				matcher1b.matches() ||
				matcher2.matches() ||
				matcher2b.matches() ||
				matcher3.matches() ||
				matcher3b.matches() ||
				matcher4.matches() ||
				matcher4b.matches() ||
				matcher5.matches() ||
				matcher5b.matches());
	}
	/************ End Site security verification ************/

	@Override
	public void set_is_connected(int is_connected) {
		// A value of 1 starts the tunnel checker with the current director and the session type
		// from authTokens. Other values are only stored, and the checker is not stopped here.
		if (is_connected == 1)
			tunnelChecker.start(clientDirector, authTokens.isLegacySession());
		this.is_connected = is_connected;	
	}

	@Override
	public void set_finished(int finished) {
		this.finished = finished;
	}

	@Override
	public void set_office_mode_ip(String office_mode_ip) {
		this.office_mode_ip = office_mode_ip;
	}

	@Override
	public void set_connected_once(int connected_once) {
		this.connected_once = connected_once;
	}

	@Override
	public ClientDirector get_clientDirector() {
		return clientDirector;
	}

	@Override
	public int get_uninstall_on_disconnect() {
		return uninstall_on_disconnect;
	}
	
	
	@Override
	public void set_uninstall_on_disconnect(int uninstall_on_disconnect) {
		this.uninstall_on_disconnect = uninstall_on_disconnect;
	}

	@Override
	public int get_upgrade_type() {
		return upgrade_type;
	}

	@Override
	public String get_server_fingerprint() {
		return server_fingerprint;
	}

	@Override
	public int get_is_sws_context() {
		return is_sws_context;
	}

	@Override
	public String get_frame_color() {
		return frame_color;
	}

	@Override
	public int get_selected_client() {
		return selected_client;
	}

	@Override
	public int get_snxnm_version_to_install() {
		return snxnm_version_to_install;
	}

	@Override
	public int get_snxam_version_to_install() {
		return snxam_version_to_install;
	}

	@Override
	public void set_used_client(int used_client) {
		this.used_client = used_client;
	}

	public HashMap<String, Object[]> getJSResults() {
		return JSResults;
	}

	public void setJSResults(HashMap<String, Object[]> JSResults) {
		this.JSResults = JSResults;
	}
	
	public boolean get_support_secure_args() {
		// Always reports true.
		return true;
	}
	
	public JSONObject unifiedGetter(Object[] fields) throws Exception{
		String[] fieldsNames = null;
        
        try {
        	// A null array throws NullPointerException, which gives an empty JSON object. A
        	// non-String element makes the copy throw, and that exception leaves the method.
        	fieldsNames = Arrays.copyOf(fields, fields.length, String[].class);
        } catch (NullPointerException npe) {
        	CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Unable to perform Get, no field names");
        	return new JSONObject();
		}
		
		HashMap<String, Object> keysAndValues = new HashMap<String, Object>();
		for(String fieldName: fieldsNames) {
			// Each name must appear in the whitelist with a "get_" prefix. The value goes into the
			// result under the bare name, so ["finished"] calls get_finished and yields
			// {"finished": ...}. Names not on the list are logged and left out.
			if (methodsWhitelist.contains("get_" + fieldName)) {
				keysAndValues.put(fieldName, CShellServerUtils.runPrivilegedMethodUnsafely(this, "get_" + fieldName, null));
			} else {
				CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Method not permitted: get_" + fieldName);
			}
		}
		
		return new JSONObject(keysAndValues);
		
	}
	
	public void unifiedSetter(Object[] namesAndValues) throws Exception{
		String[] namesAndValuesStrings = null;
		
		try {
			namesAndValuesStrings = Arrays.copyOf(namesAndValues, namesAndValues.length, String[].class);
		} catch (ClassCastException | ArrayStoreException cce) {
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Unable to perform Set, no field names");
		}
		
		
		// An odd count throws before any setter runs, so no partial update happens.
		if ((namesAndValues.length & 1) != 0) { //all names and values in order to perform set on each field
			throw new Exception("Each name has to have a compliant value. "
					+ "The total number of names and values isn't even.");
		}
		
		boolean isName = true;
		String name = "";
		// Names and values alternate: ["port", "8443", "user_name", "u"] calls put_port("8443")
		// and then put_user_name("u"). Each setter still applies its own guard.
		for(String nameOrValue: namesAndValuesStrings) {
			if (isName) {
				name = nameOrValue;
				isName = false;
			} else {
				if (methodsWhitelist.contains("put_" + name)) {
					CShellServerUtils.runPrivilegedMethodUnsafely(this, "put_" + name, new Object[] { nameOrValue });
				} else {
					CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Method not permitted: put_" + name);
				}
				isName = true;
			}
		}
	}

	
	private ArrayList<String> getAllMethods() {
		ArrayList<String> allMethodsNames = new ArrayList<String>();
		// Includes private methods. Overloaded names appear once per overload.
		Method[] allMethods = StandAloneCShell.class.getDeclaredMethods();

		for (Method method : allMethods) {
			allMethodsNames.add(method.getName());
		}

		return allMethodsNames;
	}
	
	public static List<String> getMethodsWhitelist(){
		return methodsWhitelist;
	}

	private boolean isGWSupports64BitIcs() {
		boolean result = false;
		try {
			// The document base ends with "/" in every mode but MAB, so this reaches
			// "<base>ICS/components/components.xml". Any failure to fetch, including a missing
			// document base, leaves the result false.
			String componentsInfo = CShellServerUtils.readWebpageOverSSL(getDocumentBase() + "ICS/components/components.xml");
			// Both 64-bit component names must appear somewhere in the fetched text.
			if (componentsInfo.contains("icslta64") && componentsInfo.contains("icsscan64")) {
				result = true;
			} else {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "GW doesn't supports 64 bit ics.");
			}
		} catch (Throwable e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Failed to check ics64 components. " + e.getMessage());
		}

		return result; 
	}

	/**
	 * Chooses the resource folder in setCodeBase and the path in getDocumentBase.
	 */
	public enum ConnectionMode {
		MAB  ("mab"),
		SMB  ("smb"),
		VPN  ("vpn"),
		NONE ("none");
		
		private final String name;

		ConnectionMode(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
}
