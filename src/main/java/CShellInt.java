/*
 * Declares the shell's command surface: lifecycle calls, launching URLs and applications, package
 * creation and actions, and a large set of put_, get_ and set_ properties for connection, proxy,
 * client and upgrade settings.
 */
import java.net.URL;

public interface CShellInt {
	
	public void start();

	public void stop();

	/**
	 * Takes the ISB flag as a String rather than a boolean and reports its outcome as an int code.
	 */
	public int LaunchURL(String url, String isISB);

	public int LaunchApp(String name, String args);

	public int LaunchApp(String name, String args, String appType);

	public boolean IsAppAvailable(String name, String type);

	public boolean IsAppAvailable(String name, String type, String appType);

	public int CreatePackage(String packageName, String reqVersion);

	public boolean isValidUrl(String urlString);

	/**
	 * Like CreatePackage, but with an explicit component URL as the source.
	 */
	public int CreatePackageURL(String packageName, String reqVersion, String compURL);

	public int UnloadPackage(String packageName, String remove);

	public int RunPackageAction(String packageName, String action_id, String args);

	public int Initialize();

	public int InitializeCShell(boolean forSnx);

	public void Uninitialize();

	public void destroy();

	/**
	 * Declaring finalize here makes every implementation override Object.finalize with public
	 * access, so interface callers can invoke it directly.
	 */
	public void finalize();

	public void Disconnect();

	public void ConnectProxy();

	public void update_cookie();

	public void put_user_name(String user);

	public void put_password(String password);

	public void put_host_name(String host);

	public void put_port(String port);

	public void put_server_cn(String server_cn);

	public String get_server_cn();

	public void put_server_fingerprint(String fingerprint);

	public void put_uninstall_on_disconnect(String uninstall_on_disconnect);

	public void put_snx_version_to_install(String snx_version_to_install);

	public void put_snxac_version_to_install(String snxac_version_to_install);

	public void put_sws_version_to_install(String sws_version_to_install);

	/**
	 * Unlike the other put_ setters, this one takes no value.
	 */
	public void put_is_sws_context();

	public int get_is_protected_mode();

	public int get_is_admin();

	public int get_is_has_permissions();

	public void put_window_title(String title);

	public void put_proxy_user_name(String proxy_user);

	public void put_proxy_password(String proxy_pass);

	public void put_selected_client(String selected_client);

	public void put_frame_color(String color);

	public void put_upgrade_type(String type);

	public int get_is_connected();

	public int get_is_connected_internal();

	public int get_finished();

	public int get_used_client();

	public String get_office_mode_ip();

	public void initiate_applications_db();

	public boolean get_is_automatic_proxy_replacement();

	public void put_is_automatic_proxy_replacement(boolean isAutomaticProxy);

	public void InstallSNXNM();

	public URL getCodeBase();

	/**
	 * The document base that token checks build their verification URL from when no other base is
	 * given.
	 */
	public URL getDocumentBase();

	public void set_is_connected(int connected_);

	public void set_finished(int finished_);

	public void set_office_mode_ip(String office_mode_ip);

	public void set_connected_once(int connected_once_);

	public ClientDirector get_clientDirector();

	public int get_uninstall_on_disconnect();

	public void set_uninstall_on_disconnect(int nUninstallOnDisconnect);

	public int get_upgrade_type();

	public String get_server_fingerprint();

	public int get_is_sws_context();

	public String get_frame_color();

	public int get_selected_client();

	public int get_snxnm_version_to_install();

	public int get_snxam_version_to_install();

	public void set_used_client(int used_client);
}
