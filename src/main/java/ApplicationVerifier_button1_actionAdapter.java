/*
 * Passes each action event it receives, unchanged, to button1_actionPerformed of the
 * ApplicationVerifier given at construction; it keeps no other state.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplicationVerifier_button1_actionAdapter implements ActionListener {
	private final ApplicationVerifier adaptee;

	ApplicationVerifier_button1_actionAdapter(ApplicationVerifier adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.button1_actionPerformed(e);
	}
}
