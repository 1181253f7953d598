// SKELETON: to be filled (issue 3)
import java.awt.Dialog;
import java.awt.Frame;
import java.security.cert.Certificate;

public class CertificateWarningDialog extends Dialog {
	public CertificateWarningDialog(Frame owner, String host, Certificate cert) { super(owner, true); }
	public boolean doContinueAnyway() { return false; }
}
