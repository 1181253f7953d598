/*
 * Builds a modal yes/no dialog that asks whether to trust a named server, and reports the choice
 * to its caller. Either constructor builds the form, sizes the window for the platform and makes
 * the trust button the default. Because the dialog is modal, setVisible(true) blocks until one of
 * the two buttons sets trustServerStatus and hides the window; the caller then reads
 * isTrustServerStatus and isAlwaysAskForThisWebSite. A details button toggles an extra text panel
 * and the window height. updateSiteName can rebuild the message panel after construction.
 */
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * The window's close box does nothing, so the trust and don't-trust buttons are the only ways to
 * hide the dialog through its own controls.
 */
public class WarningDialog extends JDialog {

	/* more details button text*/
	private static final String moreDetails = "More Details >>";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Pixel sizes chosen by CpIs.isWindows(). The details panel adds 194 pixels of height on
	 * Windows (380 to 574) and 195 elsewhere (330 to 525).
	 */
	private static int WINDOW_WIDTH = 450;
	private static int WINDOW_HEIGHT_CLOSED_FOR_WINDOWS = 380;
	private static int WINDOW_HEIGHT_OPENED_FOR_WINDOWS = 574;
	private static int WINDOW_HEIGHT_CLOSED_FOR_MAC = 330;
	private static int WINDOW_HEIGHT_OPENED_FOR_MAC = 525;
	
	/* name of the site requesting the scan */
	private String siteName = null;
	
	/**
	 * Assigned in createButtonPanel, which runs inside buildWarningForm, so the constructors can
	 * make it the root pane's default button afterwards.
	 */
	private JButton trustServer = null;
	private JButton untrustServer = null;
	/**
	 * Replaced by a new Checkbox each time createButtonArea runs, so this field always refers to
	 * the box currently on screen.
	 */
	private Checkbox alwaysAskForThisWebSite = null;
	/**
	 * Stays false unless the trust button is pressed; "Don't Trust" resets it to false, so the
	 * last button pressed decides the value.
	 */
	private boolean trustServerStatus = false;
	
	/**
	 * Holds the outer BorderLayout form whose child at index 1 is the message panel;
	 * updateSiteName swaps that child.
	 */
	private JPanel warningMessageComponentHolder;
	
	/**
	 * Builds a modal dialog owned by the given frame. A null site name throws
	 * IllegalArgumentException before any component is built.
	 */
	public WarningDialog(Frame frame, String _siteName){
		super(frame,true);
		if (_siteName == null) {
			throw new IllegalArgumentException();
		}
		
		this.siteName = _siteName;
		
		// The site name must be stored before this call, because the message panel copies it into
		// its text.
		buildWarningForm();
		int WINDOW_HEIGHT;
		// Starts with the details panel collapsed; the listener for the details button switches to
		// the matching "opened" height.
		if(CpIs.isWindows())
		{
			WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
		}
		else
		{
			WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_MAC;
		}
			
		setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		setResizable(false);
		// A null argument centres the dialog on the screen instead of on an owner window.
		setLocationRelativeTo(null);
		setModal(true);
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // avoid the close of the dialog
		setTitle("Check Point Mobile Access Portal Agent");		
		
		// sets the default focus to the trust button
		SwingUtilities.getRootPane(this).getRootPane().setDefaultButton(trustServer);
	}
	
	/**
	 * Builds an ownerless modal dialog. The same null check and layout steps as the frame
	 * constructor follow.
	 */
	public WarningDialog(String _siteName) {
		// The cast selects the JDialog(Window) constructor; a bare null would match several
		// JDialog constructors ambiguously.
		super((Window)null);
		setModal(true);
		
		if (_siteName == null) {
			throw new IllegalArgumentException();
		}
		
		this.siteName = _siteName;
		
		buildWarningForm();
		int WINDOW_HEIGHT;
		if(CpIs.isWindows())
		{
			WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
		}
		else
		{
			WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_MAC;
		}
			
		setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		setResizable(false);
		setLocationRelativeTo(null);
		setModal(true);
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // avoid the close of the dialog
		setTitle("Check Point Mobile Access Portal Agent");		
		
		// sets the default focus to the trust button
		SwingUtilities.getRootPane(this).getRootPane().setDefaultButton(trustServer);
	}
	
	/**
	 * build the UI in the dialog
	 */
	private void buildWarningForm() {
		JPanel form = new JPanel(new BorderLayout());
		// Kept so updateSiteName can replace the message panel at index 1, the position of the
		// message panel added below, after the image label at index 0.
		warningMessageComponentHolder = form;
		// readImageIcon returns null when the resource is missing, and the label then shows no
		// picture instead of failing.
		form.add(new JLabel(readImageIcon("extender.jpg")), BorderLayout.NORTH);
		form.add(createWarningMessagePanel(this.siteName), BorderLayout.CENTER);
		form.add(createButtonPanel(), BorderLayout.SOUTH);

		// Empty border of 10 pixels at the top and bottom and 5 pixels at the sides around the
		// whole form.
		Border padding = BorderFactory.createEmptyBorder(10, 5, 10, 5);

		form.setBorder(padding);
		getContentPane().add(form, BorderLayout.CENTER);
	}
	
	/**
	 * create the button panel on the warning dialog
	 * @return JPanel
	 */
	public JPanel createButtonPanel() {
		/* entire button panel */
		JPanel fullPanel = new JPanel(new BorderLayout());
		
		// One row and two columns with 5 pixels between cells. GridLayout adds more columns if
		// more components are added than the grid declares.
		GridLayout matrixLayout = new GridLayout(1, 2);
		matrixLayout.setHgap(5);
		JPanel buttonPanel = new JPanel(matrixLayout);

		Border padding = BorderFactory.createEmptyBorder(0, 5, 0, 5);
		buttonPanel.setBorder(padding);
		
		
		/* add trust server button */
		trustServer = new JButton("Trust server");
		// Sets the result before hiding. Hiding a modal dialog is what lets the blocked
		// setVisible(true) call in the caller return.
		trustServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				trustServerStatus = true;
				setVisible(false);
			}
		});
		trustServer.setDefaultCapable(true);		
		buttonPanel.add(trustServer);
		
		/* add not trusting server button */
		 try {
			untrustServer = new JButton(new String("Don't Trust".getBytes(), "UTF-8"));		 
		 }
		 catch (UnsupportedEncodingException e) {
			/* in case that UTF-8 can't be resolved, the regular ASCII would be used */
			untrustServer = new JButton("Don't Trust");
		 }
		
		// Mirrors the trust handler but records false, so a rejection is reported the same way as
		// a never-pressed dialog.
		untrustServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				trustServerStatus = false;
				setVisible(false);
			}
		});
		buttonPanel.add(untrustServer);
		
		
		/* adding more details button */

		LearnMoreButton learnMoreButton = new LearnMoreButton(moreDetails);
		learnMoreButton.setHorizontalAlignment(SwingConstants.LEFT);

		Border paddingLearnMore = BorderFactory.createEmptyBorder(0, 50, 0, 0);
		buttonPanel.add(learnMoreButton);
		buttonPanel.setBorder(paddingLearnMore);

		
		/* adding an action listener for showing the more details panel */
		
		learnMoreButton.addActionListener(new LearnMoreActionListener(this, learnMoreButton));
		fullPanel.add(learnMoreButton, BorderLayout.WEST);
		fullPanel.add(buttonPanel,	BorderLayout.EAST);
		
		return fullPanel;
	}
	
	/**
	 * creates message panel of the warning dialog
	 * @param serverName
	 * @return JPanel
	 */
	public JPanel createWarningMessagePanel(String serverName) {
		// Empty border of 20 pixels above and 10 pixels below, separating the message from the
		// image and the buttons.
		Border padding = BorderFactory.createEmptyBorder(20, 0, 10, 0);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(padding);
		StyleContext sc = new StyleContext();

		final StyledDocument doc = new DefaultStyledDocument(sc);
		// The document uses this default style as the logical style of its paragraphs. Text
		// inserted with an empty attribute set therefore takes its left alignment, 12-point size,
		// 4-pixel spacing and red colour.
		Style s = sc.getStyle(StyleContext.DEFAULT_STYLE);

		StyleConstants.setAlignment(s, StyleConstants.ALIGN_LEFT);
		StyleConstants.setFontSize(s, 12);

		// 4 pixels of space above and below the text
		StyleConstants.setSpaceAbove(s, 4);
		StyleConstants.setSpaceBelow(s, 4);
		StyleConstants.setForeground(s, Color.RED);

		// Create and insert the text associated with the style
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		try {

			doc.insertString(doc.getLength(),"The Mobile Access Portal Agent is used to connect to the Mobile Access Gateway in order to download and invoke the various on-demand client technologies, including SSL Network Extender, Compliance Scan and Secure Workspace.\n", attributes);
		}catch ( BadLocationException exc ) {}
	
		// Only bold is added here; red is repeated, so "Important: " shows bold red.
		SimpleAttributeSet impStyle = new SimpleAttributeSet();
		
		StyleConstants.setForeground(impStyle, Color.RED);
		StyleConstants.setBold(impStyle, true);
		
		String message = "Important: ";
		try {
			doc.insertString(doc.getLength(), message, impStyle);
		} catch ( BadLocationException exc ) {}
		attributes = new SimpleAttributeSet();
		
		try {
			doc.insertString(doc.getLength(),"To protect your PC, make sure you allow the Mobile Access Portal Agent connect only to a remote access server in your organization which you trust.\n", attributes);
		}catch ( BadLocationException exc ) {}
		
		attributes = new SimpleAttributeSet();
		try {
			doc.insertString(doc.getLength(), "Do you trust the server: ",
					attributes);
		} catch (BadLocationException exception) {

		}

		SimpleAttributeSet attributesQ1 = new SimpleAttributeSet();
		StyleConstants.setBold(attributesQ1, true);
		try {
			// The server name is bold and inherits red from the default style, so it stands out
			// between the plain question fragments.
			doc.insertString(doc.getLength(), serverName, attributesQ1);
		} catch (BadLocationException exception) {

		}

		SimpleAttributeSet attributesQ = new SimpleAttributeSet();
		try {
			doc.insertString(doc.getLength(),
					" to run the Mobile Access Portal Agent?",
					attributesQ);
		} catch (BadLocationException exception) {

		}

		// Read-only pane so the user cannot edit the warning text; the checkbox area is placed
		// below it in the same panel.
		JTextPane pane = new JTextPane(doc);

		pane.setEditable(false);

		UIDefaults uid = UIManager.getDefaults();
		pane.setBackground(uid.getColor("JPanel"));

		panel.add(pane, BorderLayout.NORTH);

		panel.add(createButtonArea(), BorderLayout.CENTER);

		return panel;
	}
	
	/**
	 * creates more details panel
	 * @return JPanel
	 */
	public JPanel createMoreInfoTextPanel() {

		// Built once per details listener and reused, so showing and hiding the details never
		// rebuilds this text.
		JPanel panel = new JPanel(new BorderLayout());

		StyleContext sc = new StyleContext();

		final StyledDocument doc = new DefaultStyledDocument(sc);
		Style s = sc.getStyle(StyleContext.DEFAULT_STYLE);

		StyleConstants.setAlignment(s, StyleConstants.ALIGN_LEFT);
		// Body paragraphs use this 10-point, 8-pixel-indented style directly, while each heading
		// gets a fresh 11-point bold attribute set with 2 pixels above it.
		StyleConstants.setFontSize(s, 10);

		StyleConstants.setLeftIndent(s, 8);
		// Create and insert the text associated with the style

		String message = "The Mobile Access Portal Agent can be used by servers you trust to perform the following actions:\n";

		try {
			// Inserting at getLength() appends, so the blocks appear in the order they are
			// inserted.
			doc.insertString(doc.getLength(), message, s);
		} catch (BadLocationException exc) {
		}

		SimpleAttributeSet attributes = new SimpleAttributeSet();

		StyleConstants.setFontSize(attributes, 11);
		StyleConstants.setSpaceAbove(attributes, 2);
		StyleConstants.setBold(attributes, true);

		try {
			doc.insertString(doc.getLength(),
					"Scanning the PC and sending a report\n", attributes);
		} catch (BadLocationException exc) {
		}

		message = "Perform an on-demand scan of the PC and sends a compliance report to the gateway.\n";

		try {
			doc.insertString(doc.getLength(), message, s);
		} catch (BadLocationException exc) {
		}

		attributes = new SimpleAttributeSet();
		StyleConstants.setFontSize(attributes, 11);
		StyleConstants.setSpaceAbove(attributes, 2);
		StyleConstants.setBold(attributes, true);

		try {
			doc.insertString(doc.getLength(), "Establishing a VPN tunnel\n",
					attributes);
		} catch (BadLocationException exc) {
		}

		message = "An encrypted VPN tunnel is established to the gateway. Based on parameters set by the gateway, network traffic from the PC is sent to the gateway over the encrypted tunnel.\n";

		try {
			doc.insertString(doc.getLength(), message, s);
		}

		catch (BadLocationException exc) {
		}

		attributes = new SimpleAttributeSet();
		
		StyleConstants.setFontSize(attributes, 11);
		StyleConstants.setSpaceAbove(attributes, 2);
		StyleConstants.setBold(attributes, true);

		try {
			doc.insertString(doc.getLength(), "Running programs on the PC\n",
					attributes);
		} catch (BadLocationException exc) {
		}
		
		message = "The gateway can launch programs on your PC.\n";

		try {
			doc.insertString(doc.getLength(), message, s);
		} catch (BadLocationException exc) {
		}
		attributes = new SimpleAttributeSet();
		
		StyleConstants.setFontSize(attributes, 11);
		StyleConstants.setSpaceAbove(attributes, 2);
		StyleConstants.setBold(attributes, true);

		try {
			doc.insertString(doc.getLength(),"Launching Check Point Secure Workspace\n", attributes);
		}catch (BadLocationException exc) {}
		
		message = "Check Point Secure Workspace is a virtual desktop that provides a protected environment for your work that is decoupled from the host PC. All files saved within the Secure Workspace environment are encrypted.\n";

		try {
			doc.insertString(doc.getLength(), message, s);
		} catch (BadLocationException exc) {
		}

		
		
		// Same read-only pane and background as the main warning text.
		JTextPane pane = new JTextPane(doc);

		pane.setEditable(false);

		UIDefaults uid = UIManager.getDefaults();
		pane.setBackground(uid.getColor("JPanel"));

		panel.add(pane, BorderLayout.NORTH);

		return panel;
	}

	/**
	 * returns the small panel in the beggining of th warning dialog
	 * @return JPanel
	 */
	public JPanel createButtonArea() {

		// Two rows, one column; only the checkbox is added, so it fills the first row.
		GridLayout matrixLayout = new GridLayout(2, 1);
		
		JPanel panel = new JPanel(matrixLayout);
		// Create the check box

		// set CheckBox controls
		alwaysAskForThisWebSite = new Checkbox("Always ask me for this web site");
		// Add to the panel
		panel.add(alwaysAskForThisWebSite, BorderLayout.WEST);
		return panel;
	}

	/**
	 * button that remembers whether the more details panel is closed
	 */
	class LearnMoreButton extends JButton{

		private static final long serialVersionUID = 7168477758053286454L;
		/**
		 * True while the details panel is hidden; the listener flips it on each press.
		 */
		private boolean closed = true;

		LearnMoreButton(String text) {
			super(text);
		}

		public boolean isClosed() {
			return closed;
		}

		public void setClosed(boolean status) {
			closed = status;
		}


	}
	
	/**
	 * listener for the more details button
	 *
	 */
	class LearnMoreActionListener implements ActionListener{

		/**
		 * Typed as JDialog but given the enclosing WarningDialog, whose content pane gains or
		 * loses the details panel.
		 */
		private JDialog dialog;
		private LearnMoreButton button;
		private JPanel moreInfoText;

		LearnMoreActionListener(JDialog _dialog, LearnMoreButton _button) {
			dialog = _dialog;
			button = _button;
			// Creating the panel here means it exists before the first press and is the same
			// instance that is later removed.
			moreInfoText = createMoreInfoTextPanel();

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// First press: closed is true, so the panel is shown and the height grows, for example
			// from 380 to 574 on Windows. The next press reverses both changes.
			if (button.isClosed()) {
				button.setClosed(false);
				button.setText("Less Details <<");
				// The content pane of a JDialog uses BorderLayout by default; the form sits in
				// CENTER, so the details go below it.
				dialog.getContentPane().add(moreInfoText, BorderLayout.SOUTH);
				int WINDOW_HEIGHT = 0;
				if(CpIs.isWindows())
				{
					WINDOW_HEIGHT = WINDOW_HEIGHT_OPENED_FOR_WINDOWS;
				}
				else
				{
					WINDOW_HEIGHT = WINDOW_HEIGHT_OPENED_FOR_MAC;
				}
				// Changing the size makes the dialog lay itself out again and shows the added
				// panel; repaint redraws the area.
				dialog.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
				dialog.repaint();

			} else {
				button.setClosed(true);
				button.setText(moreDetails);
				// Removes the same instance added above, so the panel can be shown again on a
				// later press.
				dialog.getContentPane().remove(moreInfoText);
				int WINDOW_HEIGHT = 0;
				if(CpIs.isWindows())
				{
					WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_WINDOWS;
				}
				else
				{
					WINDOW_HEIGHT = WINDOW_HEIGHT_CLOSED_FOR_MAC;
				}
				dialog.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
				dialog.repaint();

			}

		}

	}
	

	/**
	 * reads the image icon and returns it
	 * @param fileName
	 * @return ImageIcon
	 */
	public ImageIcon readImageIcon(String fileName) {
		// Delegates lookup to readImage and wraps the result; a missing resource gives null, not
		// an exception.
		Image image = readImage(fileName);

		if (image == null) {
			return null;
		}

		return new ImageIcon(image);
	}

	/**
	 * reads the image and returns it
	 * @param fileName
	 * @return Image
	 */
	public Image readImage(String fileName) {
		// Resolved relative to this class's location on the classpath; null when no such resource
		// exists.
		URL url = WarningDialog.class.getResource(fileName);
		if (url == null) {
			return null;
		} else {
			// The toolkit may load the image lazily, so a damaged file is not detected here.
			return Toolkit.getDefaultToolkit().getImage(url);
		}
	}
	
	/* used for testing the dialog */
	public static void main(String[] args) {

		// Manual test harness: a frame with a Help menu whose Warning item opens the dialog with a
		// sample site name.
		JMenuBar menubar = new JMenuBar();
		JMenu help = new JMenu("Help");
		help.setMnemonic(KeyEvent.VK_H);
		JMenuItem about = new JMenuItem("Warning");
		help.add(about);
		JFrame f = new JFrame();

		about.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// A null frame gives a modal dialog without an owner; setVisible(true) blocks this
				// event handler until a button hides the dialog.
				WarningDialog ad = new WarningDialog(null, "sslvpn.example");
				ad.setVisible(true);
			}
		});
		menubar.add(help);
		f.setJMenuBar(menubar);
		f.setSize(300, 200);
		f.setLocationRelativeTo(null);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
		
	}
	
	/* Replaces the warning message panel when the site name changes
	 * while the dialog is already built.
	 */
	public void updateSiteName(String siteName) {
		// A null name or the current name leaves the panel unchanged, so repeated calls with the
		// same site do not rebuild it.
		if (siteName != null && !siteName.equals(this.siteName)) {
			warningMessageComponentHolder.remove(1);
			// Rebuilding the message panel also runs createButtonArea, which replaces the
			// checkbox, so any earlier tick in "Always ask" is lost.
			warningMessageComponentHolder.add(createWarningMessagePanel(siteName), BorderLayout.CENTER, 1);	
			// Needed after removing and adding children while visible; without it the old layout
			// can stay on screen.
			warningMessageComponentHolder.revalidate();
			this.siteName = siteName;
		}
	}
	
	/* communicates to the user if to trust the server or not
	 *  @return true - trust the sever ; false - don't trust the server */
	
	public boolean isTrustServerStatus() {
		
		// Meaningful only after the modal setVisible(true) has returned; before any button press
		// it is false.
		return trustServerStatus;
	}
	
	/* Returns the "Always ask for this web site" checkbox value.
	 * @return true if checked; false if not
	 */
	public boolean isAlwaysAskForThisWebSite() {
		// Reads the AWT Checkbox state at the time of the call; the box starts unchecked.
		return alwaysAskForThisWebSite.getState();
	}
}
