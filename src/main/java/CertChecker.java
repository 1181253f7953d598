// SKELETON: to be filled (issue 3)
import java.security.cert.Certificate;

public class CertChecker {
	public static boolean check(Certificate[] certs, boolean flag) { return false; }
}
