import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button1's action events to PackageVerifier.button1_actionPerformed.
 */
class PackageVerifier_button1_actionAdapter implements ActionListener {
	private final PackageVerifier adaptee;

	PackageVerifier_button1_actionAdapter(PackageVerifier adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.button1_actionPerformed(e);
	}
}
