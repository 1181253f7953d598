// SKELETON: to be filled (issue 4)
public class TunnelChecker {
	public void addWebSocket(CShellWSListener ws) { }
	public void removeWebSocket(CShellWSListener ws) { }
	public void start(ClientDirector clientDirector, boolean legacySession) { }
	public void stop(boolean closeSockets) { }
	public boolean hasActiveTunnel() { return false; }
	public void addActivity() { }
	public void releaseActivity() { }
}
