import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button2's action events to PackageVerifier.button2_actionPerformed.
 */
class PackageVerifier_button2_actionAdapter implements ActionListener {
	private final PackageVerifier adaptee;

	PackageVerifier_button2_actionAdapter(PackageVerifier adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.button2_actionPerformed(e);
	}
}
