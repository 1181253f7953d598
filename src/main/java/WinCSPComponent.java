import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;

import java.io.File;

/**
 * Class which is used for loading, running and storing data of scanner
 * components (native dlls).
 */

public final class WinCSPComponent extends CSPComponent {
	private static final String ICS_DLL_NAME = "icscshell.dll";
	private Function startScanFunction;
	private Function callbackFunction;
	private boolean is64Bit;
	
	public WinCSPComponent(String packageName, int version, String compURL, boolean is64Bit) {
		super(packageName, version, compURL);
		this.is64Bit = is64Bit;
	}
	
	@Override
	protected String GetPackageShortFilename() {
		// For example, packageName "x" gives "x64.jar" when is64Bit is true and "x.jar" when it is
		// false.
		return packageName + ((is64Bit == true) ? "64" : "") + ".jar";
	}
	
	@Override
	protected String GetPackagePath() {
		String path = super.GetPackagePath();
		if(is64Bit) {
			// String.replace changes every occurrence of packageName in the base path, not only
			// the last path element.
			path = path.replace(packageName, packageName + "64");
		}
		
		return path;
	}

	@Override
	public int Unload(Boolean remove) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,
				"[Win] Unload" + (remove ? " and Uninstall" : ""));
		// An empty name means no close notification is configured. Only then is the notify call
		// skipped.
		if (!"".equals(m_PackageNotifyOnClose)) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,
					"[Win] Calling NotifyOnClose function");
			CpIs.callDllFunction(GetPackagePath(), m_PackageExe, m_PackageNotifyOnClose, null);
		}
		// The DLL is freed whether or not notification ran. Uninstall is tried only when freeing
		// returned 0, and an uninstall failure turns the result into -1.
		int ret = CpIs.FreeDll(m_PackageExe);
		if (ret == 0) {
			if (remove && !Uninstall()) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Uninstall Package failed");
				ret = -1;
			}
		}
		
		CpIs.tderror(CpIs.TdTopicCshellPackage, 5, 0, "Unload return " + ret);
		return ret;
	}
	
	@Override
	protected boolean initConfig() {
		// The config is parsed once. Later calls reuse the fields filled in here.
		if (m_ConfigInitialized == true) {
			return true;
		}

		String config_local_filename = GetPackagePath() + File.separator + packageName + ".conf";

		try {
			ConfigFileParser ConfigFile = new IniConfigFileParser(config_local_filename);

			if (ConfigFile.ParseConfigFile()) {
				m_RegisterCbFunc = ConfigFile.GetCbRegisterFuncName();
				m_PackageExe = ConfigFile.GetPackageExe();
				m_PackageDepend = ConfigFile.GetPackageDepend();
				m_PackageNotifyOnClose = ConfigFile.GetPackageNotifyOnClose();
				// Set only after every field above has been assigned. A failed parse leaves it
				// false, so the next call tries again.
				m_ConfigInitialized = true;

				CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0,
						"[Win] Init Config: cb func = "	+ m_RegisterCbFunc + " packageExe= " + m_PackageExe);
				return true;
			} else {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Failed to initialize data from Config file");
				return false;
			}

		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Can't create Config File Parser");
			e.printStackTrace(); 
			return false;
		}
	}
	
	/**
	 * Unloads ics dll if it's loaded.
	 */
	private void unloadIcsDll() {

		try {
			// UnsatisfiedLinkError is taken to mean the library is not loaded. Any other failure
			// is only logged, so this never throws.
			NativeLibrary.getInstance(ICS_DLL_NAME).dispose();
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "ICS dll has been unloaded.");
		} catch (UnsatisfiedLinkError e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "ICS dll is not loaded.");
		} catch (Throwable e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Can't unload ics dll. " + e.getMessage());
		}
	}

	@Override
	protected boolean Install() {
		// The ICS library is released first so that this process does not hold it during install.
		unloadIcsDll();
		return super.Install();
	}

	/**
	 * Runs cb register function of the scanner component.
	 * 	
	 * @return result of the callback function call or -1 in case of errors.
	 */
	@Override
	public int registerCshellCb() {
		int ret = -1;
		try {
			callbackFunction = CpIs.getDllFunction(GetPackagePath(), m_PackageExe, m_RegisterCbFunc);
			ret = CpIs.registerCshellCallback(callbackFunction);
			// MOD_NOT_FOUND and MOD_NOT_VERIFIED are reported as -1. Any other value from the registration is returned
			// unchanged.
			if (ret == MOD_NOT_FOUND) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCallback - Module wasn't found");
				return -1;
			}
			if (ret == MOD_NOT_VERIFIED) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCallback - Module wasn't verified");
				return -1;
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCb Error");
			e.printStackTrace();
			return -1;
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "registerCshellCallback - ret = " + ret);
		return ret;
	}
	
	/**
	 * Runs specified action from scanner component.
	 * 
	 * @param action_id
	 * @param args
	 *            arguments passed to the action function
	 * 
	 * @return result of the action function call or -1 in case of errors.
	 */
	@Override
	public int runAction(final String action_id, final String[] args) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "CSPComponent: runAction: " + action_id);
		int ret = -1;
		try {
			switch(action_id) {
			case "ics_start_scan":
				// If ran action is ics_start_scan then saves pointer to the function
				//to clear it after usage.
				startScanFunction = CpIs.getDllFunction(GetPackagePath(), m_PackageExe, action_id);
				ret = CpIs.callDllFunction(startScanFunction, args);
				break;
			default:
				//Run action with specified args as usual
				ret = CpIs.callDllFunction(GetPackagePath(), m_PackageExe, action_id, args);
				break;
			}
		} catch (Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "runAction Error");
			e.printStackTrace();
			return -1;
		//If something was wrong with action execution, tries to free ics dll.
		} finally {
			// Runs on the exception path too, where ret is still -1. So the ICS DLL is unloaded
			// after any failure or nonzero result.
			if (ret != 0) {
				unloadIcsDll();
			}
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "runAction - ret = " + ret);
		return ret;
	}
	
	/**
	 * Clears scan and callback functions of the scanner component.
	 */
	public void clearFunction() {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "Free ics scan and callback functions memory");
		// Only drops the references held here. Nothing native is freed by this method.
		startScanFunction = null;
		callbackFunction = null;
	}
}
