/**
 * Holds the one active client component and an application launcher and drives them in a set
 * order. selectClient builds the component for the chosen mode and records that mode in the shell.
 * InstallAndConnectClient then installs the component, sends it the login data and starts it on
 * its own thread. reAuthenticate, connectProxy, getAppLaunchCmd and setPopApplications forward to
 * whichever component is held, and the run and availability calls forward to the launcher.
 * disconnect clears both, and the launcher is rebuilt on demand.
 */
public class ClientDirector
{

	public static final int NONE = 0;
	public static final int SNXNM = 2;
	public static final int SNXAM = 4;
	/**
	 * AUTOMATIC is 2 | 4 = 6, so it matches neither single-mode test in selectClient. It takes
	 * network mode when allowed and falls back to application mode otherwise.
	 */
	public static final int AUTOMATIC = SNXNM | SNXAM;

	private CpComponent component = null;
	private ApplicationLauncher applicationLauncher = null;

	public void appendStartMenu()
	{
		// A new launcher is built on every call. On a platform that is neither Windows nor Mac,
		// only the path is appended.
		applicationLauncher = new ApplicationLauncher();
		if (CpIs.isWindows())
		{
			applicationLauncher.appendWindowsStartMenu();
		}
		else if (CpIs.isMac())
		{
			applicationLauncher.appendMacStartMenu();
		}

		applicationLauncher.appendPath();
	}

	public Integer selectClient(Integer selectedClient,
			Integer snxnm_version_to_install, Integer snxam_version_to_install)
	{
		int ret = 0;

		// verify a valid client was selected
		if (selectedClient == NONE)
		{
			return ret;
		}

		// Built before the branch because its ShouldDownloadAndInstall answer decides the branch,
		// and the same object becomes the component in two of the branches.
		SNXNMComponent tempSnxnmComp = new SNXNMComponent(
				snxnm_version_to_install);

		CpIs.tderror(CpIs.TdTopicDirector, 4, 0, "Selected Client is "
				+ selectedClientToName(selectedClient));

		// select client and verify it is available
		if ((selectedClient != SNXAM)
				&& !(CpIs.isWindows() && !CpIs.isAdmin() && tempSnxnmComp
						.ShouldDownloadAndInstall()))
		{
			// select SNXNM client
			component = tempSnxnmComp;

			// The recorded mode is read back by isAvailable to filter applications.
			CpIs.getCShell().set_used_client(SNXNM);

			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"SNX Network Mode will be used");
		}
		else if (selectedClient != SNXNM)
		{
			// install SNX Application mode.

			component = new SNXAMComponent(snxam_version_to_install);
			CpIs.getCShell().set_used_client(SNXAM);

			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"SNX Application Mode will be used");
		}
		else
		{
			// validate that the user can install it

			if (CpIs.isVista())
			{
				component = tempSnxnmComp;

				CpIs.getCShell().set_used_client(SNXNM);

				CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
						"SNX Network Mode will be used (Vista: With elevation)");
			}
			else
			{
				CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
						selectedClientToName(selectedClient)
								+ " cannot be used by this user");

				CpIs.getCShell().set_used_client(NONE);

				// The used client is reset to NONE, but the component field keeps whatever value
				// it held before the call.
				return 701;
			}
		}

		return ret;
	}

	public Integer InstallAndConnectClient(Integer usedClient, String hostName,
			Integer port, String server_cn, String user_name, String password,
			String server_fingerprint, Boolean isAutomaticProxyReplacement)
	{
		// selectClient must run first, because it is what sets the component.
		if (component == null)
		{
			CpIs.tderror(CpIs.TdTopicCShell, 4, 0, "Type of client was not selected");
			return new Integer(-1);
		}

		// check client installed and if not then install and connect

		int ret = component.InstallIfNotInstalled();
		// An install failure passes the component's own nonzero code back to the caller.
		if (ret != 0)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Failed to install component");

			return new Integer(ret);
		}

		ret = component.connect(hostName, port, server_cn, user_name, password, server_fingerprint, isAutomaticProxyReplacement);
		// A connect failure is collapsed to -1, whether the component reported 1 or 703.
		if (ret != 0)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Failed to connect to the component");

			return new Integer(-1);
		}

		// The reader loop in run starts only after the login data has been written, so it reads
		// the replies to that login.
		new Thread(component).start();

		return new Integer(ret);
	}

	public void reAuthenticate(String password)
	{
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Sending reauthentication details to the component.");
			component.reAuthenticate(password);
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
					"ReAuthenticate: component is null.");
		}
	}

	public void connectProxy(String userName, String password)
	{
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Sending proxy credentials to the component.");
			component.connectProxy(userName, password);
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
					"connectProxy: component is null.");
		}
	}

	public void disconnect()
	{
		// Auth tokens are kept. Only disconnect(true) resets them.
		disconnect(false);
	}

	public void disconnect(boolean resetAuthTokens)
	{
		if (resetAuthTokens)
		{
			StandAloneCShell.authTokens.reset();
		}
		
		if (component != null)
		{
			CpIs.tderror(CpIs.TdTopicDirector, 4, 0,
					"Disconnecting the component.");
			// A disconnect message is sent only while the shell reports being internally connected
			// (value 1). The pipe is closed either way.
			component.disconnect(CpIs.getCShell().get_is_connected_internal() == 1);

			// once disconnected set component to be null
			component = null;
		}

		// Clearing the launcher here is why runByName and isAvailable rebuild it through
		// appendStartMenu.
		if (applicationLauncher != null)
		{
			applicationLauncher.shutdown();
			applicationLauncher.finalize();
			applicationLauncher = null;
		}
	}

	public String getAppLaunchCmd()
	{
		if (component != null)
		{
			return component.getAppLaunchCmd();
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
					"getAppLaunchCmd: component is null.");
		}

		// null is returned when no component is held, and also when the component does not
		// override getAppLaunchCmd.
		return null;
	}

	public int runByURL(String url, String isISB)
	{
		try
		{
			// isISB is parsed as an integer and any nonzero value means true, so "1" gives true
			// and "0" gives false. Any exception, including a non-numeric isISB, yields -1.
			return applicationLauncher.runByURL(url,
					(Integer.parseInt(isISB) != 0), getAppLaunchCmd());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public int runByName(String name, String args, Integer appType)
	{
		if (applicationLauncher == null)
		{
			// this case is for the scenario where the client get disconnected and after that new client is installed 
			// and connected without disconnecting the cpshell.
			appendStartMenu();
		}
		
		return applicationLauncher.runByName(name, args, appType,
				getAppLaunchCmd());
	}

	public boolean isAvailable(String name, String type, Integer appType)
	{
		try
		{
			// In application mode a type of "2" is reported unavailable. A type that cannot be
			// parsed makes the method return false.
			if (CpIs.getCShell().get_used_client() == SNXAM
					&& Integer.parseInt(type) == 2)
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		if (applicationLauncher == null)
		{
			// disconnect clears the launcher, so it is rebuilt here as in runByName.
			appendStartMenu();
		}

		return applicationLauncher.isAvailable(name, appType);
	}

	public String selectedClientToName(Integer selectedClient)
	{
		// The Integer is unboxed. Any value other than 2, 4 or 6, including 0, falls through to
		// "NONE".
		switch (selectedClient)
		{
		case SNXNM:
			return "SNX Network Mode";
		case SNXAM:
			return "SNX Application Mode";
		case AUTOMATIC:
			return "Automatic";
		}

		return "NONE";
	}

	public void setPopApplications()
	{
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
				"setPopApplications - called!");

		// Reached from the component's reader thread after a CONNECTED message. The count and
		// array are the ones that message delivered.
		applicationLauncher.setPopApplications(component.getAppsCount(),
				component.getAppsArray());
	}

	public void installSNXNM(Integer snxnm_version_to_install)
	{
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "installSNXNM");
		CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "creating an snx component");

		// Works on its own temporary component and does not touch the held component. It
		// downloads, then installs, stops at the first failure, and reports nothing to the caller.
		SNXNMComponent snxnm_component = new SNXNMComponent(
				snxnm_version_to_install);

		if (snxnm_component.ShouldDownloadAndInstall())
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
					"client needs to be installed");

			if (false == snxnm_component.DownloadComponent())
			{
				CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
						"Failed to download client");
				return;
			}

			if (false == snxnm_component.Install())
			{
				CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
						"Failed to install client");
				return;
			}

			CpIs.tderror(CpIs.TdTopicDirector, 2, 0, "client was installed");
		}
		else
		{
			CpIs.tderror(CpIs.TdTopicDirector, 2, 0,
					"client is already installed and updated");
		}
	}

	public boolean KillActiveX() {
		return CpIs.KillActiveX();
	}
}
