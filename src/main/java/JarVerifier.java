// SKELETON: to be filled (issue 3)
public class JarVerifier {
	public static boolean verify(String file, boolean flag) { return false; }
}
