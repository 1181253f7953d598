import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog shown when a gateway's certificate can't be verified (not trusted, or issued for
 * another name). The caller reads the user's answer through doContinueAnyway once setVisible(true)
 * returns; closing the window answers "Cancel".
 */
public class CertificateWarningDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** Starts false, so a dialog hidden without a button press reads as "don't continue". */
	private boolean continueAnyway = false;

	public CertificateWarningDialog(Frame owner, String host, Certificate cert) {
		// Modal: setVisible(true) blocks the caller until a button or the close box hides the
		// dialog.
		super(owner, true);
		setTitle("Security Warning");

		JPanel form = new JPanel(new BorderLayout(0, 10));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(new JLabel("<html>The certificate of the server <b>" + host + "</b> could not be verified:<br>"
				+ "it is not trusted, or it was issued for another name.</html>"), BorderLayout.NORTH);

		JTextArea details = new JTextArea(describe(cert));
		details.setEditable(false);
		details.setLineWrap(true);
		form.add(new JScrollPane(details), BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		south.add(new JLabel("Do you want to continue anyway?"), BorderLayout.NORTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton continueButton = new JButton("Continue");
		continueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// set before hiding, so the answer is in place when setVisible(true) returns
				continueAnyway = true;
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reset explicitly, since a hidden dialog can be shown again with an earlier
				// answer still set.
				continueAnyway = false;
				setVisible(false);
			}
		});
		buttons.add(continueButton);
		buttons.add(cancelButton);
		south.add(buttons, BorderLayout.SOUTH);
		form.add(south, BorderLayout.SOUTH);

		getContentPane().add(form, BorderLayout.CENTER);
		// Hidden, not disposed, so the answer can still be read after setVisible returns.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setSize(new Dimension(480, 340));
		setLocationRelativeTo(null);
		// the safe answer is the default button
		SwingUtilities.getRootPane(this).setDefaultButton(cancelButton);
	}

	private static String describe(Certificate cert) {
		if (cert == null) {
			return "No certificate.";
		}
		StringBuilder text = new StringBuilder();
		if (cert instanceof X509Certificate) {
			X509Certificate x = (X509Certificate) cert;
			text.append("Issued to: ").append(x.getSubjectX500Principal()).append('\n');
			text.append("Issued by: ").append(x.getIssuerX500Principal()).append('\n');
			text.append("Valid from ").append(x.getNotBefore()).append(" to ").append(x.getNotAfter()).append('\n');
		}
		try {
			// The label is written before digesting, so a failure reads "SHA-256 fingerprint:
			// unavailable".
			text.append("SHA-256 fingerprint: ");
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
			for (int i = 0; i < digest.length; i++) {
				// The 32 digest bytes become 32 two-digit hex pairs joined by colons. & 0xff keeps
				// a negative byte in 0..255.
				text.append(i == 0 ? "" : ":").append(String.format("%02X", digest[i] & 0xff));
			}
		} catch (Exception e) {
			text.append("unavailable");
		}
		return text.toString();
	}

	/** The user's answer: true for "Continue". */
	public boolean doContinueAnyway() {
		return continueAnyway;
	}
}
