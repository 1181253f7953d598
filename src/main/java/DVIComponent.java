/*
 * Base for a downloadable, versioned component: subclasses supply package locations, the install
 * test and the install step, and this class drives them. InstallIfNotInstalled first runs any
 * dependency component's install by reflection, then, if ShouldDownloadAndInstall says so,
 * DownloadComponent fetches the package to a .tmp file, verifies its signature, extracts ver.ini
 * and compares its version with the required one before Install runs. Every version check compares
 * a CpVersion read from a ver.ini file with the number given to the constructor, and on Panther an
 * older version is also accepted. Results are integer codes, with 0 meaning success.
 */
import java.io.File;

public abstract class DVIComponent {
	/**
	 * Name of the version file, read from the installed package directory and extracted from
	 * downloaded packages.
	 */
	protected static final String VERSION_FILENAME = "ver.ini";
	/**
	 * Required minimum version; both isLocalVersionOK and DownloadComponent compare against it.
	 */
	protected int version = 0;

	public static final int DO_NO_UPGRADE = 0;
	public static final int ASK_UPGRADE = 1;
	public static final int FORCE_UPGRADE = 2;
	CShellInt cShell = null;

	public DVIComponent(int version) {
		this.cShell = CpIs.getCShell();
		this.version = version;
	}

	protected abstract boolean ShouldDownloadAndInstall();

	protected abstract String GetPackageURL();

	protected abstract String GetPackageLocalFilename();
	
	protected abstract String GetPackageShortFilename();
	
	protected abstract String GetPackagePath();
	
	/**
	 * Directory that receives the download and the extracted version file; it defaults to the
	 * install directory, and a subclass may return a separate staging directory instead.
	 */
	protected String GetTempPackagePath(){
		return GetPackagePath();
	}

	protected abstract String GetPackageExe();

	protected abstract boolean Install();

	protected abstract boolean Uninstall();
	
	public String[] getPkgExecCmd(){
		return null;
	}

	protected boolean checkCommunications() {
		return true;
	}
	
	public Object getInstallationDependency(){
    	return null;
    }

    /**
     * Installs the component returned by getInstallationDependency, if there is one, by calling
     * its InstallIfNotInstalled reflectively. Only an exception caught here yields false; the
     * returned code is not examined, and having no dependency counts as success.
     */
    public boolean doInstallationDependency(){
    	Object tempDVIComponent = getInstallationDependency();
		if (tempDVIComponent != null) {
			try {
				CpIs.runMethod(tempDVIComponent, "InstallIfNotInstalled", null);
			} catch (Exception e) {
				CpIs.tderror(CpIs.TdTopicComponent, 2, 0, "Failed to Install "
						+ tempDVIComponent.toString());
				e.printStackTrace();
				return false;
			}

		}
    	return true;
    }

	/**
	 * True when both ver.ini in GetPackagePath and the package executable exist and the recorded
	 * version is at least the required one; on Panther a lower version is also accepted. If either
	 * file is missing, the result is false.
	 */
	protected boolean isLocalVersionOK() {
		boolean ret = false;
		CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
				"Checking local version.");
		// make sure package version in the local directory is up to date
		String version_local_filename = GetPackagePath() + File.separator
				+ VERSION_FILENAME;
		if (CpIs.IsFileExists(version_local_filename)
				&& CpIs.IsFileExists(GetPackageExe())) {
			CpVersion local_version = new CpVersion();
			local_version.SetFromFile(version_local_filename);
			CpVersion req_version = new CpVersion();
			req_version.SetVersionNumber(version);
			// local version is not the one required
			if (!local_version.IsGte(req_version)) {
				if(CpIs.isPanther()) 
					ret = true;
				else
					CpIs.tderror(CpIs.TdTopicComponent, 4,
						0,
						"Installed version " + local_version.GetVersionNumber()
								+ " is less than required " + version
								+ ", may need to upgrade");
			} else {
				ret = true;
			}
		} else {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"Version file or exe file not found");
		}
		if (ret) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"Local version ok.");
		}
		return ret;
	}

	/**
	 * Downloads the package as "<short name>.tmp" into GetTempPackagePath, using the downloader
	 * that matches the shell type. Any other shell type leaves downloadSuccessful false, so the
	 * method returns false.
	 */
	protected boolean DownloadComponent() {
		// download URL file
		String tmp_package_file = GetPackageLocalFilename() + ".tmp";
		String tmp_version_file = GetTempPackagePath() + File.separator + VERSION_FILENAME + ".tmp";

		boolean downloadSuccessful = false;
		
		if(CpIs.getCShell() instanceof CShell)
			downloadSuccessful = CpIs.downloadFile(GetPackageURL(), GetTempPackagePath(), GetPackageShortFilename() + ".tmp");
		else if(CpIs.getCShell() instanceof StandAloneCShell)
			downloadSuccessful = CShellServerUtils.downloadFile(GetPackageURL(), GetTempPackagePath(), GetPackageShortFilename() + ".tmp");
		
		if (downloadSuccessful) {

			// Verify the package
			boolean ret = false;
			// The do/while(false) block lets each failed step break out to the shared cleanup
			// below. ret stays false unless the version comparison is reached and passes.
			do {
				if (!CpIs.verifyPackage(tmp_package_file, CShell.class.getResourceAsStream("pub"),
						GetPackageLocalFilename())) {
					CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
							"Failed to verify "
									+ GetPackageLocalFilename()
									+ " using CPSigner");

					// CPSigner verification failed, so the code falls back to the platform's
					// signature check: Windows VerifyTrust on the MS JVM, and jar signature
					// verification elsewhere.
					if (CpIs.IsMSJVM()) {
						if (!CpIs.verifyTrust(tmp_package_file)) {
							CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
									"Failed to verify "
											+ tmp_package_file
											+ " using Windows VerifyTrust");
							break;
						} else {
							CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
									"Verified " + tmp_package_file
											+ " using Windows VerifyTrust");
						}
					} else {
						if (!JarVerifier.verify(tmp_package_file, false)) {
							CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
									"Failed to verify " + tmp_package_file
											+ " using JarSigner");
							break;
						} else {
							CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
									"Verified " + tmp_package_file
											+ " using JarSigner");
						}
					}

					// move the verified download to the destination name
					File verified_package = new File(tmp_package_file);
					File dest_package = new File(GetTempPackagePath(),
							GetPackageShortFilename());
					// An existing destination is removed first because File.renameTo may fail when
					// the target exists; if either the delete or the rename fails, the attempt is
					// abandoned.
					if (dest_package.exists() && !dest_package.delete()) {
						break;
					}
					if (!verified_package.renameTo(dest_package)) {
						break;
					}
				} else {
					CpIs.tderror(
							CpIs.TdTopicComponent, 2, 0,
							"Verified "
									+ GetPackageLocalFilename()
									+ " using CPSigner");
				}

				// extracts version number from the package
				if (CpIs.IsMSJVM()) {
					// Both branches leave the extracted file at GetTempPackagePath/ver.ini.tmp,
					// which equals tmp_version_file, so the read below works for either JVM.
					if (!CpIs.ExtractPackageFileCab(
							GetPackageLocalFilename(), VERSION_FILENAME,
							GetTempPackagePath(), VERSION_FILENAME + ".tmp")) {
						CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
								"Failed to extract files from cab "
										+ GetPackageLocalFilename());
						break;
					}
				} else {
					if (!CpIs.ExtractPackageFile(GetPackageLocalFilename(),
							VERSION_FILENAME, tmp_version_file)) {

						CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
								"Failed to extract files from "
										+ GetPackageLocalFilename());
						break;
					}
				}
				CpVersion package_version = new CpVersion();
				package_version.SetFromFile(tmp_version_file);
				CpVersion required_version = new CpVersion();
				required_version.SetVersionNumber(version);
				// downloaded package has lower version number
				if (!package_version.IsGte(required_version)) {
					// As in isLocalVersionOK, Panther accepts a package older than required.
					if (CpIs.isPanther())
						ret = true;
					else
						CpIs.tderror(CpIs.TdTopicComponent, 2,
							0,
							"Downloaded package version "
									+ tmp_version_file
									+ " is lower than the required " + this.version);
				} else {
					ret = true;
				}
			} while (false);
			// After a successful download, the temporary package and version files are deleted on
			// every outcome, including steps that broke out early.
			CpIs.deleteFile(tmp_package_file);
			CpIs.deleteFile(tmp_version_file);
			return ret;
		}
		return false;
	}

	/**
	 * Returns 401 if the dependency step fails, 704 if download or verification fails, 702 if
	 * Install fails, and 0 if nothing was needed or installation succeeded.
	 */
	public int InstallIfNotInstalled() {
		int ret = 401;

		if(!doInstallationDependency()) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
					"Failed to handle precedence operations");
		} else if (!ShouldDownloadAndInstall()) {
			// no need to d/l
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"Component already installed, no need to d/l");
			ret = 0;
		} else if (!DownloadComponent()) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
					"Failed to download component");
			ret = 704;
		} else if (!Install()) {
			CpIs.tderror(CpIs.TdTopicComponent, 2, 0,
					"Failed to install component");
			ret = 702;
		} else {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Installs when needed, then initializes. An install error code is returned at once and
	 * initComponent is skipped; because the base initComponent returns 1, a subclass must override
	 * it for this method to return 0.
	 */
	public int DviPackage() {

		int ret = 0;
		if (ShouldDownloadAndInstall()) {
			ret = InstallIfNotInstalled();
			if (ret != 0) {
				CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
						"Failed to install component");
				return ret;
			}
		}
		ret = initComponent();
		if (ret != 0) {
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Failed to init component");
		}
		return ret;
	}

	/**
	 * The default returns 1, a non-zero code that DviPackage logs as an init failure.
	 */
	public int initComponent() {
		CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "initComponent");
		return 1;
	}

}
