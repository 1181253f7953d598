// SKELETON: to be filled (issue 3)
public class ProxyLoginDialog {
	public ProxyLoginDialog() { }
	public ProxyLoginDialog(String proxyAddress) { }
	public void showForm() { }
	public boolean hasCredentials() { return false; }
	public String getLogin() { return null; }
	public String getPassword() { return null; }
}
