// SKELETON: to be filled (issue 5)
public class Proxy {
	public static String proxyIP = "";
	public static int proxyPort = 0;
	public static String proxyUserName = null;
	public static String proxyPassword = null;

	public void detectProxy(String host) { }
}
