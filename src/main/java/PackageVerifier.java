/*
 * AWT dialog that asks the user to confirm running a package and remembers approvals per package
 * hash and site. Approvals are a Hashtable stored as a serialized object in the conf directory.
 * Each key is the package MD5 and each value is a table from site name to an Integer answer.
 * isPackageApproved returns a stored answer at once, or else shows the dialog and returns 2. When
 * the dialog is shown, the Open button later runs the saved command and can record the approval.
 * The alreadyOpen flag stops a second prompt from replacing a pending one.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class PackageVerifier extends Dialog {
	/**
	 * Set while a prompt is pending. Every path that ends the prompt resets it: either button,
	 * closing the window, an empty hash or a stored answer.
	 */
	private boolean alreadyOpen = false;
	/**
	 * Package hash to a Hashtable of site name to Integer answer; the Open button only ever stores
	 * 1.
	 */
	Hashtable approvals = null;
	String confPath = null;
	String confName = "cpcshellpkg";
	String shortCmd = null;
	String name = null;
	int appType = 0;
	String args = null;
	String appLaunchCmd = null;
	/**
	 * siteName, sites and pkgMD5 hold the pending prompt's context, which button1_actionPerformed
	 * uses to record the approval.
	 */
	String siteName = null;
	Hashtable sites = null;
	String[] m_RunningCommand;
	String pkgMD5;

	public PackageVerifier(final Frame owner, final String title, final boolean modal) {
		super(owner, title, modal);

		setResizable(true);

		try {
			//Component initialization
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			panel4.setLayout(gridLayout2);
			gridLayout2.setColumns(1);
			gridLayout2.setRows(4);
			checkbox1.setLabel("Don't show this again");
			checkbox1.setState(false);
			panel1.setLayout(borderLayout1);
			button1.setLabel("Open");
			button1.addActionListener(new PackageVerifier_button1_actionAdapter(this));
			button2.setLabel("Cancel");
			button2.addActionListener(new PackageVerifier_button2_actionAdapter(this));
			label4.setText("If you were not expecting this application to open, click Cancel");
			panel6.setLayout(gridLayout1);
			gridLayout1.setColumns(1);
			gridLayout1.setRows(1);
			label1.setText("Are you sure you want to use this embedded application?");
			label6.setText("This application is not certified by Check Point.");
			panel7.setLayout(gridLayout3);
			gridLayout3.setRows(4);
			label1.setFont(new Font("Helvetica", Font.PLAIN, 12));
			label6.setFont(new Font("Helvetica", Font.PLAIN, 12));
			label2.setFont(new Font("Helvetica", Font.BOLD, 12));
			label5.setFont(new Font("Helvetica", Font.BOLD, 12));
			label4.setFont(new Font("Helvetica", Font.PLAIN, 12));
			checkbox1.setFont(new Font("Helvetica", Font.PLAIN, 12));
			this.add(panel4, BorderLayout.CENTER);
			panel6.add(label4);
			panel4.add(panel7);
			panel7.add(label6);
			panel7.add(label1);
			panel7.add(label2);
			panel7.add(label5);
			panel4.add(panel6);
			panel4.add(panel1);
			panel4.add(checkbox1);
			panel2.add(button1);
			panel2.add(button2);
			panel2.add(panel3);
			panel1.add(panel2, BorderLayout.EAST);
			this.add(panel5, BorderLayout.WEST);
			this.add(panel8, BorderLayout.NORTH);
			// Sizes the dialog to its preferred size; isPackageApproved later replaces the width.
			pack();
		} catch (final Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "ApplicationVerifier initialization failed");
			e.printStackTrace();
		}
	}

	public PackageVerifier() {
		// Only this constructor sets confPath and loads approvals; the three-argument one leaves
		// both null.
		this(new Frame(), "SSL Network Extender - Embedded Applications Verifier", false);

		confPath = CpIs.getConfPath();
		if (!CpIs.isWindows()) {
			// Outside Windows the stored file name gets a leading dot, giving ".cpcshellpkg".
			confName = "." + confName;
		}
		try {
			// create a path if doesnt exist
			if (CpIs.IsFileExists(confPath + File.separator + confName)) {
				try (final FileInputStream fis = new FileInputStream(confPath + File.separator + confName);
						final ObjectInputStream ois = new ObjectInputStream(fis)) {
					approvals = (Hashtable) ois.readObject();
				}
			} else {
				approvals = new Hashtable();
				CpIs.createDir(confPath);
			}
		} catch (final Exception e) {
			// Any read or cast failure deletes the file, so the next save starts from an empty
			// table.
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "PackageVerifier alternative initialization failed");
			if (CpIs.IsFileExists(confPath + File.separator + confName)) {
				CpIs.deleteFile(confPath + File.separator + confName);
			}
			e.printStackTrace();
			approvals = new Hashtable(); // In case it was corrupt we need to recreate and lose settings
		}
	}

	/**
	 * Rewrites the whole approvals table to the file; does nothing when approvals is null.
	 */
	public void writePVObject() {
		try {
			if (approvals != null) {
				final FileOutputStream fos = new FileOutputStream(confPath + File.separator + confName);
				final ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(approvals);
				oos.close();
			}
		} catch (final Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "ApplicationVerifier finalize failed");
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no hash is computed, and a stored answer when this package and site were
	 * approved before. Otherwise it returns 2 after showing the dialog, and the command runs only
	 * if the user clicks Open.
	 */
	public int isPackageApproved(final String pkgPath, final String[] RunningCommand) {
		if (alreadyOpen) {
			// A second call while a prompt is pending just brings the existing dialog back,
			// without changing its text.
			dispose();
			show();
			CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Verifier window already opened, not prompting the user");
			return 2;
		}
		alreadyOpen = true;
		m_RunningCommand = RunningCommand;
		pkgMD5 = CpIs.getFileMD5(pkgPath, false);

		if (!(pkgMD5.length() > 0)) {
			alreadyOpen = false;
			return 0;
		}
		siteName = CpIs.getHost();

		try {
			// On Windows the hash is lowercased for both lookup and storage, so the key has the
			// same form on every call.
			sites = (Hashtable) approvals.get(CpIs.isWindows() ? pkgMD5.toLowerCase() : pkgMD5);
			if (sites == null) {
				// A fresh table is kept in sites, so an approval can later be stored under this
				// hash.
				sites = new Hashtable();
			}

			final Object o = sites.get(siteName);

			if (o != null) {
				alreadyOpen = false;
				return ((Integer) o).intValue();
			}
		} catch (final Exception e) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0, "isPackageApproved: Failed to read from packages DB (probably old DB)");
			// Reached when the stored data has an unexpected shape. The file is deleted and the
			// prompt is shown as for a new package.
			if (CpIs.IsFileExists(confPath + File.separator + confName)) {
				CpIs.deleteFile(confPath + File.separator + confName);
			}
			e.printStackTrace();
			approvals = new Hashtable(); // In case it was corrupt we need to recreate and lose settings
		}

		label2.setText(pkgPath);
		label5.setText("Package Signature: " + pkgMD5);
		label1.setText("Are you sure you want to run the following package from " + siteName + "?");
		checkbox1.setLabel("Don't show this again for site " + siteName);

		// The width is 7 pixels per character of the longest label: a 90-character path gives 630
		// pixels. The packed height is kept.
		int len = Math.max(label2.getText().length(), label4.getText().length());
		len = Math.max(len, label1.getText().length());
		len = Math.max(len, label5.getText().length());
		len = Math.max(len, label6.getText().length());
		setSize(len * 7, getSize().height);

		checkbox1.setState(false);
		show();

		return 2;
	}

	@Override
	protected void processWindowEvent(final WindowEvent windowEvent) {
		// Closing the window counts as declining, and the event is still passed on to Dialog.
		if (windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
			CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Package not approved");
			alreadyOpen = false;
			dispose();
		}
		super.processWindowEvent(windowEvent);
	}

	Panel panel4 = new Panel();
	GridLayout gridLayout2 = new GridLayout();
	Panel panel5 = new Panel();
	Checkbox checkbox1 = new Checkbox();
	Panel panel1 = new Panel();
	BorderLayout borderLayout1 = new BorderLayout();
	Panel panel2 = new Panel();
	Button button1 = new Button();
	Button button2 = new Button();
	Panel panel3 = new Panel();
	Label label4 = new Label();
	Panel panel6 = new Panel();
	GridLayout gridLayout1 = new GridLayout();
	Panel panel7 = new Panel();
	Label label1 = new Label();
	Label label6 = new Label();
	GridLayout gridLayout3 = new GridLayout();
	Label label2 = new Label();
	Label label5 = new Label();
	Panel panel8 = new Panel();

	public void button1_actionPerformed(final ActionEvent e) {
		CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Package approved");
		// Only a checked box saves the choice, using the sites table found or created in
		// isPackageApproved.
		if (checkbox1.getState()) {
			sites.put(siteName, new Integer(1));
			approvals.put(CpIs.isWindows() ? pkgMD5.toLowerCase() : pkgMD5, sites);
			writePVObject();
		}
		// The dialog is closed before the command runs, and alreadyOpen is reset only after
		// RunCommand returns.
		dispose();
		CpIs.RunCommand(m_RunningCommand);
		alreadyOpen = false;
	}

	public void button2_actionPerformed(final ActionEvent e) {
		CpIs.tderror(CpIs.TdTopicLauncher, 4, 0, "Package not approved");
		// A refusal is not recorded, so the same package and site prompt again next time.
		dispose();
		alreadyOpen = false;
	}
}
