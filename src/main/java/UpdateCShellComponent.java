/*
 * Decides whether a newer client package should be fetched, then downloads it and runs the
 * installer that fits the platform. The local version comes from the first class-path manifest
 * that carries a CShell_version attribute. The remote version comes from a text file read over SSL
 * at the code base. Both are reduced to their digits and judged by VersionCompliance with three
 * rules. The download URL, temp directory and installed file all use the same platform file name,
 * so setComponentName must run before them for a Windows name change to apply. A single shared
 * instance is created lazily by getInstance.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class UpdateCShellComponent extends DVIComponent
{
	private static final String CLASS_NAME = UpdateCShellComponent.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private static volatile UpdateCShellComponent instance = null;

	private static final String PACKAGE_DIR = "CShell_Upgrade";
	private static final String REMOTE_VERSION_FILE_NAME = "cshell_ver.txt";
	/**
	 * The whole string must be digits; getVersionNumber uses it before and after stripping
	 * non-digits.
	 */
	private static final Pattern VALID_VERSION_PATTERN = Pattern.compile("\\d+");

	/**
	 * This is not final: setComponentName overwrites it, and the change is seen by every later
	 * call because it is static.
	 */
	private static String winComponentName = "CheckPointMobileAgent.msi";
	private static final String linuxComponentName = "cshell_install.sh";
	private static final String macComponentName = "MABPortalAgent.dmg";

	/**
	 * VersionCompliance receives this list in the order the constructor adds the rules.
	 */
	private List<update.Rule> rules = new ArrayList<>(3);

	private UpdateCShellComponent()
	{
		super(0);
		rules.add(new update.VersionFormatRule());
		rules.add(new update.ExclusionRule());
		rules.add(new update.VersionNumberRule());
	}

	@Override
	protected boolean ShouldDownloadAndInstall()
	{
		LOG.entering(CLASS_NAME, "ShouldDownloadAndInstall");
		// Both versions are fetched on every call, so each check reads the remote file again.
		boolean shouldDownload = isLocalVersionOK() == false;
		LOG.exiting(CLASS_NAME, "ShouldDownloadAndInstall", shouldDownload);
		return shouldDownload;
	}

	@Override
	protected boolean isLocalVersionOK()
	{
		LOG.entering(CLASS_NAME, "isLocalVersionOK");
		long lVer = getLocalVersion();
		// Either version can be 0 here, because getRemoteVersion and getLocalVersion return 0
		// instead of throwing on failure.
		long rVer = getRemoteVersion(); 
		boolean isOk = new update.VersionCompliance(lVer, rVer, rules).stayWithLocalVersion();
		LOG.exiting(CLASS_NAME, "isLocalVersionOK", isOk);
		return isOk;
	}
	
	@Override
	protected String GetPackageURL()
	{
		LOG.entering(CLASS_NAME, "GetPackageURL");
		String package_url = null;
		String u3Path = CpIs.getEnv("U3_DEVICE_EXEC_PATH");
		if (u3Path != null && u3Path.length() != 0) {
			package_url =   "file:///" + u3Path;
		} else {
			package_url = CpIs.getCodeBase();
		}
		if (CpIs.isLinux()) {
			// This replaces every "/CSHELL", case-sensitively, so a base ending in "/CSHELL" ends
			// in "/INSTALL" instead.
			package_url = package_url.replace("/CSHELL", "/INSTALL");
		}
		// The result is base + "/" + platform file name, the same name DownloadComponent saves
		// under.
		package_url += "/"; 
		package_url += GetPackageShortFilename();
		LOG.log(Level.CONFIG, "Package download url: {0}", package_url);
		LOG.exiting(CLASS_NAME, "GetPackageURL", package_url);
		return package_url;
	}

	@Override
	protected String GetTempPackagePath()
	{
		LOG.entering(CLASS_NAME, "GetTempPackagePath");
		// DownloadComponent writes into this directory and GetPackageLocalFilename points into it,
		// so the installer path matches the downloaded file.
		String tempPackagePath = CpIs.GetTempPath() + File.separator + PACKAGE_DIR;
		LOG.exiting(CLASS_NAME, "GetTempPackagePath", tempPackagePath);
		return tempPackagePath;
	}

	@Override
	protected String GetPackageLocalFilename()
	{
		LOG.entering(CLASS_NAME, "GetPackageLocalFilename");
		String packageLocalFileName = GetTempPackagePath() + File.separator + GetPackageShortFilename();
		LOG.exiting(CLASS_NAME, "GetPackageLocalFilename", packageLocalFileName);
		return packageLocalFileName;
	}

	@Override
	protected String GetPackageShortFilename()
	{
		// Windows is checked first, and its name is whatever winComponentName holds at call time.
		if (CpIs.isWindows())
		{
			return winComponentName;
		}

		if (CpIs.isLinux())
		{
			return linuxComponentName;
		}
		
		if (CpIs.isMac())
		{
			return macComponentName;
		}
		
		// This unchecked exception also escapes from GetPackageURL, GetPackageLocalFilename and
		// DownloadComponent on an unknown platform.
		throw new RuntimeException("Failed to update package short due to unknown platform");
	}

	@Override
	protected String GetPackagePath()
	{
		return null;
	}

	@Override
	protected String GetPackageExe()
	{
		return GetPackageLocalFilename();
	}

	@Override
	protected boolean Install() 
	{
		LOG.entering(CLASS_NAME, "Install");
		Process p;
		boolean result = false;
		if (CpIs.isWindows())
		{
			// The path is quoted so that a temp directory with spaces still forms one argument.
			p = CpIs.RunCommand("msiexec.exe /i \"" + GetPackageLocalFilename() + "\" /norestart ");
		}
		else if (CpIs.isLinux()) 
		{
			try 
			{
				//run "chmod +x installation_file"
				String scriptPath = GetPackageLocalFilename();
				p = CpIs.RunCommand(new String[] {"chmod", "+x", scriptPath});
				// chmod must finish before the script is launched, or the script may not yet be
				// executable.
				p.waitFor(); //wait for this command to complete
				
				//run the installation script
				//this will open the graphic console and the user will be able to follow the download progress
				String runInstallerCommand = "xterm -e " + scriptPath + " &";
				// Because of the trailing "&", the shell returns as soon as xterm starts, so the
				// exit code checked below is the shell's, not the installer's.
				p = CpIs.RunCommand(new String[] {"sh", "-c" , runInstallerCommand});
			} 
			catch (InterruptedException e) 
			{
				LOG.log(Level.SEVERE, "Failed to make executable installation script", e);
				return false;
			}
		}
		else if(CpIs.isMac()) {
			// Short-circuit evaluation means the plist is not written if copying the script fails.
			if(!createMacUpdateScript() || !createMacUpdateAgent()) return false;
			// This path must match where createMacUpdateScript writes updater.sh.
			p = CpIs.RunCommand(new String[] {"chmod", "+x", CpIs.GetTempPath() + "/CShell/updater.sh"});
			try {
				p.waitFor();
			} catch(Exception e) {
				LOG.log(Level.SEVERE, "Failed to make executable update script", e);
				return false;
			}
			String cmd = "/bin/launchctl load \"%s\"";
			// This plist path must match the file createMacUpdateAgent writes.
			cmd = String.format(cmd, System.getProperty("user.home") + "/Library/LaunchAgents/com.checkpoint.update.cshell.plist");
			p = CpIs.RunCommand(new String[] {"/bin/sh", "-c", cmd});
		} else {
			LOG.severe("Failed to perform update due to unknown platform");
			return false;
		}
		try 
		{
			// This is a shared wait for whichever process each branch started last: the result is
			// true only for exit code 0, and stderr is logged otherwise.
			p.waitFor();
			result = p.exitValue() == 0;
			LOG.log(Level.CONFIG, "Exit code: {0}", p.exitValue());
			if (!result) LOG.log(Level.CONFIG, CpIs.readInputStream(p.getErrorStream()));
		} 
		catch (Exception e) 
		{
			LOG.severe("Failed to run installation script. " + e.getMessage());
			return false;
		} 
		return result;
	}
	
	private boolean createMacUpdateScript() {
		// A missing resource gives null, and the openStream call below then throws, which the
		// Throwable catch turns into false.
		URL updater_resource = Thread.currentThread().getContextClassLoader().getResource("mac_update.sh");
		File cshell_temp = new File(CpIs.GetTempPath() + "/CShell");
		// The directory is created only when absent, and an existing one is reused.
		if(!cshell_temp.exists() && !cshell_temp.mkdirs()) {
			LOG.log(Level.SEVERE, "Failed to create cshell temp dir");
			return false;
		}
		
		// Both streams are closed by try-with-resources, and any existing updater.sh is
		// overwritten.
		try (InputStream inputData = updater_resource.openStream();
				OutputStream out = new FileOutputStream(cshell_temp.getAbsolutePath() + "/updater.sh")) {
			CpIs.copy(inputData, out);
			return true;
		}
		catch(Throwable e) {
			LOG.log(Level.SEVERE, "Failed to create mac updater script", e);
		}
		return false;
	}
	
	private boolean createMacUpdateAgent() {
		String launchAgentPath = System.getProperty("user.home") + "/Library/LaunchAgents";
		// If the resource is missing, openStream on null throws a NullPointerException, which is
		// caught below and turned into false.
		URL plist_resource = Thread.currentThread().getContextClassLoader().getResource("mac_update.plist");
		String script = CpIs.GetTempPath() + "/CShell/updater.sh";
		String outFile = CpIs.GetTempPath() + "/CShell/updater_log.txt";
		String dmg = GetPackageLocalFilename();
		try (InputStream inputData = plist_resource.openStream();
				OutputStream os = new FileOutputStream(launchAgentPath + "/com.checkpoint.update.cshell.plist")) {
			byte[] data = CpIs.readAll(inputData);
			// The template's %s placeholders are filled in order with script, dmg, outFile and
			// outFile again; if the template has more than four, String.format throws, and the
			// exception is logged.
			String plistData = String.format(new String(data), script, dmg, outFile, outFile);
			os.write(plistData.getBytes());
			return true;
		}
		catch(Exception e) {
			LOG.log(Level.SEVERE, "Failed to create updater agent property list", e);
		}
		return false;
	}

	@Override
	protected boolean Uninstall()
	{
		return false;
	}
	
	@Override
	protected boolean DownloadComponent()
	{
		LOG.entering(CLASS_NAME, "DownloadComponent");
		// The file is saved under the temp path and short name, which is exactly the path
		// GetPackageLocalFilename returns.
		boolean downloadSuccessful = CShellServerUtils.downloadFile(GetPackageURL(), GetTempPackagePath(), GetPackageShortFilename());
		LOG.exiting(CLASS_NAME, "DownloadComponent", downloadSuccessful);
		return downloadSuccessful;
	}

	private static long getRemoteVersion() 
	{	
		LOG.entering(CLASS_NAME, "getRemoteVersion");		
		// This 0 is returned on any failure, including a response that holds no digits.
		long versionNumber = 0;
		try 
		{
			String url = CpIs.getCodeBase() + "/" + REMOTE_VERSION_FILE_NAME;
			String remoteVersion = CShellServerUtils.readWebpageOverSSL(url);
			versionNumber = getVersionNumber(remoteVersion);
		} 
		catch (Throwable e) 
		{
			LOG.log(Level.WARNING, "Failed to get remote version", e);
		}
		LOG.exiting(CLASS_NAME, "getRemoteVersion", versionNumber);
		return versionNumber;
	}

	public static long getLocalVersion() 
	{
		LOG.entering(CLASS_NAME, "getLocalVersion");		
		long localVersion = 0;		
		try 
		{
			// Every manifest on the class path is scanned; the first with CShell_version wins, and
			// a read error on one manifest is logged while the loop continues.
			Enumeration<URL> resources = UpdateCShellComponent.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) 
			{
				try (InputStream manifestStream = resources.nextElement().openStream())
				{
					Manifest manifest = new Manifest(manifestStream);
					String version = manifest.getMainAttributes().getValue("CShell_version");
					if (version != null) 
					{
						localVersion = getVersionNumber(version);
						break;
					}
				} 
				catch (IOException e) 
				{
					LOG.log(Level.SEVERE, "Failed to read MANIFEST file.", e);
				}
			}
		} 
		catch (Throwable e) 
		{
			LOG.log(Level.WARNING, "Failed to get local version", e);
		}
		LOG.exiting(CLASS_NAME, "getLocalVersion", localVersion);
		return localVersion;
	}  

	private static long getVersionNumber(String version)
	{
		LOG.entering(CLASS_NAME, "getVersionNumber", version);		
		// Callers catch Throwable, so these exceptions become a version of 0.
		if (version == null || version.isEmpty())
			throw new RuntimeException("Version is not defined");

		// E.g. "1.2.3" becomes "123", giving 123, while "abc" becomes "", fails the second match
		// and throws; more than 19 digits make parseLong throw.
		if (!VALID_VERSION_PATTERN.matcher(version).matches())
		{
			version = version.replaceAll("[^0123456789]", "");
			if (!VALID_VERSION_PATTERN.matcher(version).matches())
			{
				throw new RuntimeException("Version has invalid format");
			}
		}

		long versionNumber = Long.parseLong(version);
		LOG.exiting(CLASS_NAME, "getVersionNumber", versionNumber);		
		return versionNumber;
	}

	public static UpdateCShellComponent getInstance() 
	{
		LOG.entering(CLASS_NAME, "getInstance");	
		// The second null check inside the lock stops two threads that both passed the first check
		// from each creating an instance.
		if (instance == null) 
		{
			synchronized (UpdateCShellComponent.class) 
			{
				if (instance == null) 
				{
					instance = new UpdateCShellComponent();
				}
			}
		}
		LOG.exiting(CLASS_NAME, "getInstance", instance);	
		return instance;
	}		
	
	public static void setComponentName(StandAloneCShell.ConnectionMode mode)
	{
		LOG.entering(CLASS_NAME, "setComponentName", mode);	
		// A null mode makes the enum switch throw a NullPointerException.
		switch (mode)
		{
		case MAB:
			winComponentName = "CheckPointMobileAgent.msi";
			break;
		case VPN:
			winComponentName = "CheckPointRemoteAccessAgent.msi";
			break;
		// Every mode other than MAB and VPN falls here.
		default:
			winComponentName = "MABPortalAgent.msi";
			break;
		}
		LOG.exiting(CLASS_NAME, "setComponentName");	
	}

	/**
	 * This override and the deprecated ones after it do no work and return fixed constants.
	 */
	@Deprecated
	@Override
	public int initComponent()
	{
		return 0;
	}

	@Deprecated
	@Override
	public String[] getPkgExecCmd()
	{
		return null;
	}

	@Deprecated
	@Override
	protected boolean checkCommunications()
	{
		return false;
	}

	@Deprecated
	@Override
	public Object getInstallationDependency()
	{
		return null;
	}
	
	@Deprecated
	@Override
	public boolean doInstallationDependency()
	{
		return false;
	}

	@Deprecated
	@Override
	public int InstallIfNotInstalled()
	{
		return 0;
	}

	@Deprecated
	@Override
	public int DviPackage()
	{
		return 0;
	}
}
