/*
 * Builds a modal Swing form with user name and password fields and OK and Cancel buttons, shows
 * it, and stores the answer in fields that the getters return afterwards. hasCredentials is reset
 * on every showForm call, so Cancel, closing the window or an empty user name leaves it false.
 * login and password keep whatever an earlier OK stored.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Asks the user for the credentials of a proxy that wants them. showForm blocks until the user
 * answers (a modal dialog); without a display it only traces and gives no credentials.
 */
public class ProxyLoginDialog {
	private final String proxyAddress;
	private String login;
	private String password;
	private boolean hasCredentials = false;

	public ProxyLoginDialog() {
		this(null);
	}

	public ProxyLoginDialog(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void showForm() {
		hasCredentials = false;
		// Without a display no dialog can be built, so the call returns at once with
		// hasCredentials false.
		if (GraphicsEnvironment.isHeadless()) {
			CpIs.tderror(CpIs.TdTopicGeneral, 2, 0, "Proxy credentials are required, but there is no display to ask for them");
			return;
		}
		final JDialog dialog = new JDialog((Frame) null, "Proxy Authentication", true);
		final JTextField loginField = new JTextField(20);
		final JPasswordField passwordField = new JPasswordField(20);

		JPanel form = new JPanel(new BorderLayout(0, 10));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A null or empty address leaves the proxy unnamed in the label text.
		boolean named = proxyAddress != null && proxyAddress.length() > 0;
		form.add(new JLabel("The proxy server " + (named ? proxyAddress + " " : "") + "requires a user name and password."), BorderLayout.NORTH);
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel("User name:"));
		fields.add(loginField);
		fields.add(new JLabel("Password:"));
		fields.add(passwordField);
		form.add(fields, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				login = loginField.getText();
				password = new String(passwordField.getPassword());
				// A blank user name counts as no answer, even when a password was typed.
				hasCredentials = login.length() > 0;
				dialog.setVisible(false);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		form.add(buttons, BorderLayout.SOUTH);

		dialog.getContentPane().add(form);
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		// Pressing Enter triggers OK.
		SwingUtilities.getRootPane(dialog).setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setAlwaysOnTop(true);
		// Because the dialog is modal, setVisible(true) blocks until a button or the window close
		// hides it. dispose then releases the dialog, since each call builds a new one.
		dialog.setVisible(true);
		dialog.dispose();
	}

	/** True when the user gave a user name and pressed OK. */
	public boolean hasCredentials() {
		return hasCredentials;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}
}
