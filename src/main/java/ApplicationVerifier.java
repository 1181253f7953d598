/*
 * Decides whether a launch request for a command may go ahead on the current host, using a table
 * from command to a table from host to Integer that the constructor reads from a serialized file
 * and finalize writes back. isAppApproved returns the stored value when the command already has an
 * entry for the host. Otherwise it shows this dialog, or queues the request in pendingApps while
 * the dialog is already open, and returns 2. The Open and Cancel handlers act on the request held
 * in shortCmd, name, appType, args and appLaunchCmd, then load the next queued request into those
 * fields or close the dialog. ApproveApp and isOtherAppApproved read and write the same table
 * without showing the dialog.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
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
import java.util.Vector;

/**
 * Confirmation dialog asking whether an application may be launched for the current host;
 * approvals are kept per application and per host and saved to the mapping file.
 */
public class ApplicationVerifier extends Dialog
{
	/**
	 * Set true when a request is shown and set false by the window's close button, or when Open or
	 * Cancel leave the queue empty; while it is true, new requests are queued instead of replacing
	 * the one on screen.
	 */
	private boolean alreadyOpen = false;
	/**
	 * On Windows, keys are lowercased before every lookup and insert, so there names differing
	 * only in case share one entry.
	 */
	Hashtable approvals = null; // hashtable[app name][site]=1.
	String confPath = null; //path of the confFileName
	/**
	 * On systems other than Windows, the constructor prefixes a dot to this name.
	 */
	String confName = "cpcshell"; //name of the mapping file
	ApplicationLauncher launcher = null;
	/**
	 * Command of the request now on screen; Open and Cancel set it to null when the queue runs
	 * empty, and while it is null the duplicate check in isAppApproved is skipped.
	 */
	String shortCmd = null;
	String name = null;    // display name, shown instead of .lnk commands
	int appType = 0;
	String args = null;
	String appLaunchCmd = null;
	/**
	 * Host from CpIs.getHost(), refreshed on each approval query and used as the inner key when
	 * Open stores an approval.
	 */
	String siteName = null;
	/**
	 * Holds the inner table of whichever command was looked up last.
	 */
	Hashtable sites = null;
    /**
     * Requests that arrived while the dialog was open, in arrival order; Open and Cancel take from
     * the front.
     */
    Vector pendingApps = null;
    
	/**
	 * Builds the widgets and sizes the window; a failure in jbInit or pack is logged and printed,
	 * and the dialog is left partly built.
	 */
	public ApplicationVerifier(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		setResizable(true);
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApplicationVerifier initialization failed");
			ex.printStackTrace();
		}
	}

	/**
	 * Main constructor: uses a new hidden Frame as parent, creates a non-modal dialog and loads
	 * the approvals table from confPath.
	 */
	public ApplicationVerifier(ApplicationLauncher al) {
		this(new Frame(), "SSL Network Extender - Application Verifier", false);
		
		pendingApps = new Vector();
		launcher = al;
		confPath = CpIs.getConfPath();
		if (!CpIs.isWindows()) 
		  confName = "." + confName;
		// Any failure to open, read or cast the stored object falls through to the catch, which
		// deletes the file and starts with an empty table.
		try{
			if (CpIs.IsFileExists(confPath + File.separator + confName))
			{    
				try (FileInputStream fis = new FileInputStream(confPath + File.separator + confName);
						ObjectInputStream ois = new ObjectInputStream(fis)) {
					approvals = (Hashtable)ois.readObject();
				}
			}
			else {
				approvals = new Hashtable();
				// When no file exists, the directory is created so that finalize can later write
				// the file there.
				CpIs.createDir(confPath);
			}
		}catch(Exception e){
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApplicationVerifier alternative initialization failed");
			if (CpIs.IsFileExists(confPath + File.separator + confName))
			 CpIs.deleteFile(confPath + File.separator + confName);
			e.printStackTrace();
			approvals = new Hashtable();
		}
	}

/**
 * Approvals reach disk only here, when the object is finalized; if approvals is null nothing is written.
 */
public void finalize(){
	try
    {
      if (approvals != null)
      {
        try (FileOutputStream fos = new FileOutputStream (confPath + File.separator + confName);
            ObjectOutputStream oos = new ObjectOutputStream (fos)) {
          oos.writeObject (approvals);
        }
      }
      approvals = null;
	}
      catch (Exception e)
      {
		CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApplicationVerifier finalize failed");
        e.printStackTrace();
      }
	  
}

   /**
    * Shows the request in label2, using the display name instead of the command when the command
    * ends in .lnk. It then sets the width to 7 pixels per character of the longest of label1,
    * label2 and label4; for example, a 60-character line gives a width of 420. The checkbox is
    * unticked for each new request, and dispose followed by show displays the window again at the
    * new size.
    */
   public void UpdateAndShowContent(String cmd, String args){
      label2.setText((cmd.toLowerCase().endsWith(".lnk")? name: cmd) + " " +args);
	  int len = Math.max(label2.getText().length(),label4.getText().length());
	  len = Math.max(len,label1.getText().length());
	  setSize((len*7),getSize().height);
      checkbox1.setState(false);
	  dispose();
      show();
      alreadyOpen = true;

    }

 /**
  * Records value 1 for expanded_name on the current host without showing the dialog; if the host
  * already has an entry, it returns without any change.
  */
 public void ApproveApp(String expanded_name)      
    {
      CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApproveApp: start");
	  siteName = CpIs.getHost();
      try{
          sites = (Hashtable) approvals.get(CpIs.isWindows()?expanded_name.toLowerCase():expanded_name);
          if (sites == null) {
            // application doesn't exists under hashtable
            sites= new Hashtable();
          }
          Object o = sites.get(siteName);
          if (o != null) {
            return; 
          }
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApproveApp: Failed to read from applications DB (probably old DB)");
            if (CpIs.IsFileExists(confPath + File.separator + confName))
              CpIs.deleteFile(confPath + File.separator + confName);
            e.printStackTrace();
            // The file and every earlier approval are dropped here, so only the entry added below
            // remains.
            approvals = new Hashtable();
            sites = new Hashtable();
        }
			CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApproveApp: adding- " + expanded_name);    
            sites.put(siteName,new Integer(1));
            // The inner table is put back under the command key even when it already existed,
            // which is what inserts one newly created above.
            approvals.put(CpIs.isWindows()?expanded_name.toLowerCase():expanded_name,sites); 
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"ApproveApp: done");
}

    /**
     * Returns the stored value for cmd on the current host when one exists, without showing
     * anything; every other path returns 2 and leaves the decision to the dialog. The labels are
     * updated with the host first, so they are current whichever path is taken.
     */
    public int isAppApproved(String cmd, String name, int appType,String args, String appLaunchCmd)
    {

	  siteName = CpIs.getHost();
      label1.setText("Are you sure you want to open the following application from " + siteName + "?");
      checkbox1.setLabel("Don't show this again for site " + siteName);
      try{
          sites = (Hashtable) approvals.get(CpIs.isWindows()?cmd.toLowerCase():cmd);
          if (sites == null) {
            // application doesn't exists under hashtable
            sites= new Hashtable();
          }
          Object o = sites.get(siteName);
          if (o != null) {
            // This class writes only Integer 1, so an approval recorded here returns 1.
            return ((Integer)o).intValue(); 
          }
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"isAppApproved: Failed to read from applications DB (probably old DB)");
            if (CpIs.IsFileExists(confPath + File.separator + confName))
              CpIs.deleteFile(confPath + File.separator + confName);
            e.printStackTrace();
            // After the file and table are dropped, the request goes on to the dialog as an
            // unknown one.
            approvals = new Hashtable();
        }
      // A request identical to the one on screen is not queued again; the dialog is only brought
      // back up. All five values must match, ignoring case for the strings.
      if ((shortCmd != null) &&
		  shortCmd.equalsIgnoreCase(cmd) &&
		  this.name.equalsIgnoreCase(name) &&
		  this.appType == appType &&
		  this.args.equalsIgnoreCase(args) &&
 		  this.appLaunchCmd.equalsIgnoreCase(appLaunchCmd))
	    {
        dispose();
        show();
		CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,cmd + " " + name + " " + appType + " " + args + " " + appLaunchCmd + " already waits for approval");
		return 2;
        }
        
      // Likewise, a request that is already waiting in the queue is not added a second time.
      for (int i=0; i<pendingApps.size(); i++) {
	       ApplicationParams currapp  = (ApplicationParams)pendingApps.elementAt(i);
	
	    if (currapp.shortCmd.equalsIgnoreCase(cmd) &&
		    currapp.name.equalsIgnoreCase(name) &&
		    currapp.appType == appType &&
		    currapp.args.equalsIgnoreCase(args) &&
 		    currapp.appLaunchCmd.equalsIgnoreCase(appLaunchCmd)) {
		      dispose();
              show();
		      CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,cmd + " " + name + " " + appType + " " + args + " " + appLaunchCmd + " already in queue, waits for approval");
		      return 2;
		}
        
      }
	  
      // While a request is showing, the new one waits; otherwise it becomes the current request
      // and is shown at once.
      if (alreadyOpen) {
          pendingApps.addElement(new ApplicationParams(cmd,name,appType,args,appLaunchCmd));
      }
       else {
          shortCmd = cmd;
          this.name = name;
	      this.appType = appType;
	      this.args = args;
  	      this.appLaunchCmd = appLaunchCmd;
	     UpdateAndShowContent(cmd,args);	 
      }
      return 2; 
    }

	/**
	 * Reads the stored value for app on the current host without any dialog: 0 when there is no
	 * entry or the lookup fails, otherwise the stored Integer. Unlike the other lookups, a failure
	 * here leaves the table and the file untouched.
	 */
	public int isOtherAppApproved(String app)
	{
	   siteName = CpIs.getHost();
	   try{
          sites = (Hashtable) approvals.get(CpIs.isWindows()?app.toLowerCase():app);
	      if (sites == null) {
	        // application doesn't exists under hashtable
	        sites= new Hashtable();
	      }
	      
	      Object o = sites.get(siteName);
	      if (o == null)
	       return 0; 
		  
		CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"isOtherAppApproved: ok");
	      return ((Integer)o).intValue(); 
	    } catch (Exception e) {
	        	CpIs.tderror(CpIs.TdTopicLauncher, 2, 0,"isOtherAppApproved: Failed to read from applications DB! ");
	            return 0; 
	    }

	}    

	/**
	 * Closing the window counts as not approving the current request; queued requests stay in
	 * pendingApps until a later request opens the dialog and Open or Cancel is pressed.
	 */
	protected void processWindowEvent(WindowEvent we) {
       if (we.getID() == WindowEvent.WINDOW_CLOSING)
	   {
	     CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,"Application not approved");
         alreadyOpen = false;
         dispose();
       }
	
      super.processWindowEvent(we);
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
	GridLayout gridLayout3 = new GridLayout();
	Label label2 = new Label();
	Panel panel8 = new Panel();

	/**
	 * Lays out the dialog: the center panel stacks four grid rows, holding the two question
	 * labels, the warning label, the Open and Cancel buttons on the right, and the checkbox. Empty
	 * panels fill the west and north borders. Window events are enabled so that processWindowEvent
	 * receives the close request.
	 */
	private void jbInit() throws Exception
	{

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		panel4.setLayout(gridLayout2);
		gridLayout2.setColumns(1);
		gridLayout2.setRows(4);
		checkbox1.setLabel("Don't show this again");
		checkbox1.setState(false);
		panel1.setLayout(borderLayout1);
		button1.setLabel("Open");
		button1.addActionListener(new ApplicationVerifier_button1_actionAdapter(this));
	  	button2.setLabel("Cancel");
 		button2.addActionListener(new ApplicationVerifier_button2_actionAdapter(this));
		label4.setText("If you were not expecting this application to open, click Cancel");
		panel6.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(1);
		label1.setText("Are you sure you want to open the following application?");
		panel7.setLayout(gridLayout3);
		gridLayout3.setRows(2);
		label1.setFont(new java.awt.Font("Helvetica", 0, 12));
		// Style 1 is bold, so the requested command stands out from the plain text around it.
		label2.setFont(new java.awt.Font("Helvetica", 1, 12));
		label4.setFont(new java.awt.Font("Helvetica", 0, 12));
		checkbox1.setFont(new java.awt.Font("Helvetica", 0, 12));
		add(panel4, BorderLayout.CENTER);
		panel6.add(label4, null);
		panel4.add(panel7, null);
		panel7.add(label1, null);
		panel7.add(label2, null);
		panel4.add(panel6, null);
		panel4.add(panel1, null);
		panel4.add(checkbox1, null);
		panel2.add(button1, null);
		panel2.add(button2, null);
 	    panel2.add(panel3, null);
		panel1.add(panel2, BorderLayout.EAST);
		add(panel5, BorderLayout.WEST);
		add(panel8, BorderLayout.NORTH);


	}

	/**
	 * Open: stores an approval for the current command and host only when the checkbox is ticked,
	 * launches the current request through the launcher, then shows the next queued request or
	 * closes the dialog.
	 */
	public void button1_actionPerformed(ActionEvent e)
	{
	   CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,"Application approved");
       if (checkbox1.getState()) {
          // sites was last read for whichever request came in last, so it is read again for this one.
          sites = (Hashtable) approvals.get(CpIs.isWindows()?shortCmd.toLowerCase():shortCmd);
          if (sites == null) {
            sites = new Hashtable();
          }
          sites.put(siteName,new Integer(1));
          approvals.put(CpIs.isWindows()?shortCmd.toLowerCase():shortCmd,sites);
       }
       launcher.launchApp(shortCmd,name,appType,args,appLaunchCmd);
       
          if(!pendingApps.isEmpty()) 
	      {
	        // First in, first out: the oldest waiting request becomes the current one and leaves
	        // the queue.
	        ApplicationParams currapp  = (ApplicationParams)pendingApps.firstElement();
	        shortCmd = currapp.shortCmd;
            name = currapp.name;
	        appType = currapp.appType;
	        args = currapp.args;
  	        appLaunchCmd = currapp.appLaunchCmd;
	        pendingApps.removeElement(currapp);
            UpdateAndShowContent(shortCmd,args);
          }
          else {
		    // Clearing shortCmd turns off the duplicate check in isAppApproved until a new request
		    // is shown.
		    shortCmd = null;
	        dispose();
	        alreadyOpen = false;
          }
	}

	/**
	 * Cancel: drops the current request without launching it, then moves on to the queue exactly
	 * as Open does.
	 */
	public void button2_actionPerformed(ActionEvent e) {
	   CpIs.tderror(CpIs.TdTopicLauncher, 4, 0,"Application not approved");
          if(!pendingApps.isEmpty()) 
	      {
	        ApplicationParams currapp  = (ApplicationParams)pendingApps.firstElement();
	        shortCmd = currapp.shortCmd;
            name = currapp.name;
	        appType = currapp.appType;
	        args = currapp.args;
  	        appLaunchCmd = currapp.appLaunchCmd;
	        pendingApps.removeElement(currapp);
            UpdateAndShowContent(shortCmd,args);
          }
          else {
	        shortCmd = null;
	        dispose();
	        alreadyOpen = false;
          }
	}

}
