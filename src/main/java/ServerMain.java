// SKELETON: to be filled (issue 2)
public class ServerMain {
	public static void main(String[] args) throws Exception { }
	public static void stopServer() { }
}
