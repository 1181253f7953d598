/*
 * Linux variant of CSPComponent that loads a package jar through a JarClassLoader and calls
 * methods in it by name. initConfig reads <package path>/<packageName>.conf and splits
 * RegisterCbFunc into a class name and a method name. registerCshellCb and runAction then call
 * methods of that class, building the loader on first use. Unload fires the close notification,
 * drops the loader and can uninstall. MainCallBack carries calls the other way, from the package
 * back into the cshell callback.
 */
import java.io.File;
import java.net.URL;

final public class LinCSPComponent extends CSPComponent {
	public final static String MAC_SUFFIX = "4MAC";
	public final static String LINUX_SUFFIX = "4LINUX";
	public String m_PackageClassName = "";

	private JarClassLoader m_JarLoader = null;

	// constructor
	public LinCSPComponent(String packageName, int version, String compURL) {
		super(packageName, version, compURL);
	}

	// Derived from CSPComponent.
	@Override
	protected String GetPackageShortFilename() {
		// For packageName "vpn" this gives "vpn4LINUX.jar".
		return packageName + LINUX_SUFFIX + ".jar";
	}

	@Override
	public int Unload(Boolean remove) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Lin] Unload" + (remove ? " and Uninstall" : ""));

		// The notification runs before the loader is dropped, because runAction needs the loader
		// and would otherwise build a new one from the jar.
		if (!"".equals(m_PackageNotifyOnClose)) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Lin] Calling NotifyOnClose");
			runAction(m_PackageNotifyOnClose, null);
		}

		// Removing the class loader will ultimately remove the classes IFF there are no more references to them
		// and will release the jar file so it can be deleted.
		m_JarLoader = null;

		if (remove) {
			if (!Uninstall()) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Uninstall Pacakge failed");
				return -1;
			}
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 5, 0, "Package Unloaded");
		return 0;
	}

	// Package config fields:
	//	[Package]
	//	RegisterCbFunc=<SomeJavaClass>.RegisterCshellCallback
	//	PackageExe=<SomeJavaPackage>.jar
	//	PackageDepend=<SomeJavaDependency=PackageName>
	// PackageNotifyOnClose=<SomeJavaFunction=NameOfFunctionThatNotifiesOnClose>
	// Fill the members of "this" object with info from  conf ini file
	@Override
	protected boolean initConfig() {
		// Once a parse has succeeded, later calls reuse the stored fields without rereading the
		// file.
		if (m_ConfigInitialized) {
			return true;
		}
		String config_local_filename = GetPackagePath() + File.separator + packageName + ".conf";

		try {

			final ConfigFileParser ConfigFile = new JavaIniConfigFileParser(config_local_filename);
			if (ConfigFile.ParseConfigFile()) {
				m_RegisterCbFunc = ConfigFile.GetCbRegisterFuncName();
				m_PackageExe = ConfigFile.GetPackageExe();
				m_PackageDepend = ConfigFile.GetPackageDepend();
				m_PackageNotifyOnClose = ConfigFile.GetPackageNotifyOnClose();

				m_ConfigInitialized = true;

				// Split "<class>.<method>" into the class name and the callback method name.
				m_PackageClassName = m_RegisterCbFunc.substring(0, m_RegisterCbFunc.lastIndexOf('.'));
				m_RegisterCbFunc = m_RegisterCbFunc.substring(m_RegisterCbFunc.lastIndexOf('.') + 1);

				CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Lin] Init Config: cb func = " + m_RegisterCbFunc + " packageExe= " + m_PackageExe + " PackageClassName= "
						+ m_PackageClassName);

			} else {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Failed to initialize data from Config file");
				return false;
			}

		} catch (final Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Can't create Config File Parser");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public int registerCshellCb() {
		int ret = -1;

		try {

			if (m_JarLoader == null) {
				final URL[] jarURLS = new URL[1];
				// The loader is built once from the configured jar path and reused by runAction
				// until Unload clears it.
				jarURLS[0] = new URL("file:///" + GetPackageExe());
				m_JarLoader = new JarClassLoader(jarURLS);
			}
			final Object[] methodParams = new Object[1];
			// This component is the only argument, so the package gets a reference on which it can
			// call MainCallBack.
			methodParams[0] = this;
			ret = ((Integer) m_JarLoader
					.invoke_method(m_PackageClassName, m_RegisterCbFunc, methodParams, CShellPkg.CB_REG_FUNC_DEF)).intValue();
			// The two module status codes are logged and mapped to -1. Any other value is returned
			// unchanged.
			if (ret == MOD_NOT_FOUND) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCallback - Module wasn't found");
				return -1;
			} else if (ret == MOD_NOT_VERIFIED) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCallback - Module wasn't verified");
				return -1;
			}
		} catch (final Exception e) {
			// Any exception ends in -1, including a failed cast of the returned value.
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "registerCshellCb Error");
			e.printStackTrace();
			return -1;
		}
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "registerCshellCallback - ret = " + ret);
		return ret;
	}

	@Override
	public int runAction(String action_id, String[] args) {
		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "CSPComponent: runAction: " + action_id);

		int ret = -1;

		// need to invoke the action in the jar  package with the correct arguments.
		try {
			if (m_JarLoader == null) {
				CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "runAction - JarLoader is not loaded");
				final URL[] jarURLS = new URL[1];
				jarURLS[0] = new URL("file:///" + GetPackageExe());
				m_JarLoader = new JarClassLoader(jarURLS);
			}

			// args is wrapped as a single element, so the whole String array reaches the invoked
			// method as one parameter rather than being spread into several.
			ret = ((Integer) m_JarLoader.invoke_method(m_PackageClassName, action_id, new Object[] { args }, CShellPkg.RUN_ACTION_FUNC_DEF)).intValue();

		} catch (final Exception e) {
			CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "runAction Error");
			e.printStackTrace();
			return -1;
		}

		CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "runAction - ret = " + ret);
		return ret;
	}

	// Forwards the package callback to the cshell callback.
	public int MainCallBack(int CbType, String[] args) {
		// The argument count is passed next to the array, so args must not be null here.
		return (CpIs.CshellCallback(CbType, args, args.length));
	}
}
