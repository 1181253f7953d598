/*
 * Base for a downloadable package component. Subclasses name the package file and supply config
 * loading, callback registration, unloading and actions. This class derives the local and remote
 * locations, decides whether a download is needed, extracts the package and removes it. The local
 * directory is the temp path plus CSHELL, the package name and the version, and the download URL
 * is compURL plus the short filename.
 */
import java.io.File;

public abstract class CSPComponent extends DVIComponent
{
	public static final int MOD_NOT_FOUND     = 1;
	public static final int MOD_NOT_VERIFIED  = 2;//The signature is not valid !

	public static final String PACKAGE_DIR = "CSHELL";

	public String m_PackageExe         = "";
	public String m_RegisterCbFunc     = "";
	public String m_PackageDepend      = "";
	public String m_PackageNotifyOnClose 		= "";
	protected String[] m_PackageFiles  = new String[100];
	protected String compURL       = "";
	protected String packageName   = "";
	protected boolean m_ConfigInitialized 		= false;


	public CSPComponent(String packageName, int version, String compURL)
	{
		super(version);
		this.compURL = compURL;
		this.packageName = packageName;
	}

	protected abstract String GetPackageShortFilename();

	/**
	 * Example: with temp path T, package name P and version 3, the result is T/CSHELL/P/3 with the
	 * platform separator.
	 */
	protected String GetPackagePath()
	{
		return (CpIs.GetTempPath() + File.separator +
		        PACKAGE_DIR + File.separator +
		        packageName + File.separator +
				version);
	}

		// get the url (install folder) for downloading the package files.
	protected String GetPackageURL()
	{
		return compURL + "/" + GetPackageShortFilename();
	}

	// make the filename - use the package directory and the short filename
	protected String GetPackageLocalFilename() {
		return GetPackagePath() + File.separator + GetPackageShortFilename() ;
	}
	// make the exe filename
	protected String GetPackageExe() { return GetPackagePath() + File.separator + m_PackageExe;}


	/**
	 * Returns null when there is no dependency, when the dependency is anything other than SNXAM,
	 * or when the client director is missing. For SNXAM it asks the director to select a client
	 * from the shell's selected client and the two versions to install; a nonzero result is logged
	 * and the method carries on.
	 */
	public Object getInstallationDependency() {
		if ("".equals(m_PackageDepend)){
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0," No Package dependency");
			return null;
		}

		if ("SNXAM".equals(m_PackageDepend))
		{
			 Integer select_ret = null;
	        ClientDirector clientDirector=  cShell.get_clientDirector();
      	  if (clientDirector==null){
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0,"Cannot access ClientDirector");
 			   return null;
      	  }
            select_ret = clientDirector.selectClient(new Integer(cShell.get_selected_client()),
            					 				   	new Integer(cShell.get_snxnm_version_to_install()),
            									   	new Integer(cShell.get_snxam_version_to_install())
            									   );

            if (select_ret.intValue() != 0){
                CpIs.tderror(CpIs.TdTopicCShell, 4, 0,"Failed to select client mode");
            }

            // A dependent component is returned only when SNXAM ends up in use.
            if (cShell.get_used_client() == ClientDirector.SNXAM){
					return new SNXAMComponent(cShell.get_snxam_version_to_install());
            }
		}
		return null;
	}

	/**
	 * Returns true, meaning download, when config cannot be loaded or the local version is not
	 * acceptable. It returns false when the local version is fine, after running the dependency
	 * step, whose failure is only logged.
	 */
	public boolean ShouldDownloadAndInstall() {
		if (!initConfig()) {
			 CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,"Failed to Init Config - Returning true");
			return true;
		}

		if ( isLocalVersionOK() )
		{
			// no need to download, but handle the installation dependency
			if (!doInstallationDependency()){
			 	CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,"Failed to handle precedence operations");
			}
			return false;
		}
		return true;
	}

	/**
	 * Extracts every file from the downloaded archive into the package directory, then deletes the
	 * archive whatever the result.
	 */
	protected boolean Install()
	{
		boolean ret = CpIs.ExtractAllPackageFiles(GetPackageLocalFilename(), GetPackagePath());
		CpIs.deleteFile(GetPackageLocalFilename());
		return ret;
	}

	/**
	 * Always reports success; a directory that could not be fully removed is only logged.
	 */
	public boolean Uninstall()
	{
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "Uninstall");
		if (!CpIs.deleteDir(GetPackagePath()))
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "failed to remove all files");
		return true;
	}

	public abstract int Unload(Boolean remove);

	public int initComponent()
	{
		// Callbacks are registered only after the config loads; otherwise -1 is returned and
		// nothing is registered.
		return (initConfig() ? registerCshellCb() : -1);
	}

	protected abstract boolean initConfig();


	public abstract int registerCshellCb();
	
	public abstract int runAction(String action, String [] params);
}
