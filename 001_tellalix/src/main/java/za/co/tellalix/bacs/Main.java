/*
 * Holds the program's shared state in static fields and starts the client GUI. These fields are
 * the properties, network model, project handler, both frames, access control and the reset
 * logger. main loads properties first and loads the native USB libraries except on Linux. It then
 * sends java.util.logging to a rotating file in the user's home and, unless the first argument is
 * "sysout", routes System.out and System.err into that log. Finally it builds Main(false) on the
 * event dispatch thread and calls setAppFrame, which needs the network model that constructor
 * creates.
 */
package za.co.tellalix.bacs;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import za.co.tellalix.bacs.gui.LogonDialog;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.util.BacsFormatter;
import za.co.tellalix.bacs.util.DevLog;
import za.co.tellalix.bacs.util.LoggingOutputStream;
import za.co.tellalix.bacs.util.StdOutErrLevel;

public class Main {

	public static final String VERSION = "server6.19";
	
	private static BacsProperties gProperties;
	private static NewNetworkModel gNetworkModel;
	private static ProjectHandler gProjectHandler;
	private static JFrame appframe;
	private static ProjectFrame projectframe;
	public static boolean bCorruptCRC = false;
	/**
	 * Filled by the boolean constructor with 16, 32, 48 and 256 pixel icon images; null until
	 * then.
	 */
	public static List<Image> iconlst;
	private static ServerConnectionsFrame serverConnections = null;
	
	
	public static Resetlogger resetlogger;
	/**
	 * Replaced by each setAccessControl call; both setAppFrame and MainServer create it before the
	 * logon step.
	 */
	public static AccessControl validateAccess;
	
	/**
	 * Only loads the properties; it creates neither the network model nor the reset logger, so
	 * setAppFrame cannot rely on it alone.
	 */
	public Main() {
		setProperties();
	}
	
	/**
	 * Builds the icon list, starts the reset-log thread and creates the network model; bsyncall
	 * goes straight to NewNetworkModel (false from main, true from MainServer).
	 */
	public Main(boolean bsyncall) {
		iconlst = new ArrayList<Image>();
		iconlst.add(Toolkit.getDefaultToolkit().getImage("icons/mlm-16x16x32.png"));
		iconlst.add(Toolkit.getDefaultToolkit().getImage("icons/mlm-32x32x32.png"));
		iconlst.add(Toolkit.getDefaultToolkit().getImage("icons/mlm-48x48x32.png"));
		iconlst.add(Toolkit.getDefaultToolkit().getImage("icons/mlm-256x256x32.png"));
		resetlogger = new Resetlogger();
		resetlogger.start();
		gNetworkModel = new NewNetworkModel(bsyncall);

	}
	
	/**
	 * Builds the main Frame and ProjectFrame, both maximised, and registers the frame's message
	 * listeners with the network model, so gNetworkModel must already exist. The project frame is
	 * hidden only when hide-projects is on and projects are off. The ProjectHandler is built from
	 * both frames before access control, and a logon dialog appears only when a password is set.
	 */
	private static void setAppFrame() {
		appframe = new Frame();
		appframe.setEnabled(true);
		appframe.setExtendedState(appframe.MAXIMIZED_BOTH);
		appframe.setVisible(true);
		gNetworkModel.addMessageListeners(((Frame) appframe).getMessageEventListeners().iterator());
		projectframe = new ProjectFrame();
		projectframe.setEnabled(true);
		projectframe.setExtendedState(projectframe.MAXIMIZED_BOTH);
		if(Main.getProperties().isHideProjectsEnabled() && !Main.getProperties().isProjectsEnabled())
		{
			projectframe.setVisible(false);
		}
		else
		{
			projectframe.setVisible(true);
		}
		gProjectHandler = new ProjectHandler((Frame)appframe, projectframe);
		setAccessControl();
		if(!validateAccess.isPasswordBlank())
		{
		LogonDialog logonDlg = null;
		// The logon dialog's owner is the frame the user works in: the project frame when projects
		// are enabled, otherwise the application frame.
		if(Main.getProperties().isProjectsEnabled())
		{
			logonDlg = new LogonDialog(projectframe);
		}
		else{
			logonDlg = new LogonDialog(appframe);
		}
		Main.centerDialog(logonDlg);
		Point pt = logonDlg.getLocation();
		logonDlg.setLocation(pt.x, pt.y - 80);
		logonDlg.pack();
		// With the default (application) modality, setVisible below blocks until the dialog is
		// closed.
		logonDlg.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		logonDlg.setAlwaysOnTop(true);
		logonDlg.setVisible(true);
		}
		else
		{
			// With no password, no dialog is shown and the working frame is made visible directly.
			if(Main.getProperties().isProjectsEnabled())
			{
				projectframe.setEnabled(true);
				projectframe.setVisible(true);
			}
			else
			{
				appframe.setEnabled(true);
				appframe.setVisible(true);
			}
		}
	}
	public static void setAccessControl()
	{
		validateAccess = new AccessControl();
	}
	
	protected static void setAppFrame(JFrame frame) {
		appframe = frame;
	}
	
	public static ProjectHandler getProjectHandler() {
		return gProjectHandler;
	}
	
    /**
     * Clamps the dialog to the screen size, then puts its top-left corner at half of each screen
     * dimension less 200; on a 1920 by 1080 screen that is (860, 440), whatever the dialog size.
     */
    public static void centerDialog(JDialog win)
    {
    	Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        if (screenDim.width < win.getSize().width)
            win.setSize(screenDim.width, win.getSize().height);
        if (screenDim.height < win.getSize().height)
            win.setSize(win.getSize().width, screenDim.height);
        
        int x = (screenDim.width - 200) / 2;
        int y = (screenDim.height - 200) / 2;
        win.setLocation(x, y);
    }
    	
	public static void main(String[] args) {
		boolean sysOut = true;
		setProperties();
		// getOS reports "lin" only for Linux, so every other system loads the two native
		// libraries; a missing one makes loadLibrary throw UnsatisfiedLinkError before logging is
		// set up.
		if (!getOS().equals("lin")){
			System.loadLibrary("SiUSBXp");
			System.loadLibrary("USBXpressLib");
		}
		try {
			LogManager logManager = LogManager.getLogManager();
		    // reset removes every existing handler, including the default console one, so the file
		    // handler added next is the root logger's only output.
		    logManager.reset();
		    // Log files are named "bacslog" in the user's home, each capped near 1,000,000 bytes,
		    // rotating over 5 files and appending to existing ones.
		    Handler fileHandler = new FileHandler(System.getProperty("user.home") + getSep() + "bacslog", 1000000, 5, true);
		    fileHandler.setFormatter(new BacsFormatter());
		    Logger.getLogger("").addHandler(fileHandler);
		    // A first argument of "sysout", in any case, leaves the console streams untouched.
		    if (args.length > 0 && args[0].equalsIgnoreCase("sysout"))
		    	sysOut = false;
		    	
		    // Anything printed after this becomes log records on the "stdout" and "stderr" loggers
		    // and so lands in the log file.
		    if (sysOut) {
				Logger logger = Logger.getLogger("stdout");  
				LoggingOutputStream los = new LoggingOutputStream(logger, StdOutErrLevel.STDOUT);  
			    System.setOut(new PrintStream(los, true));  
			      
			    logger = Logger.getLogger("stderr");  
			    los = new LoggingOutputStream(logger, StdOutErrLevel.STDERR);  
			    System.setErr(new PrintStream(los, true));
		    }
		} catch (SecurityException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
		if (gProperties.isNativeLf())
		{
			try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
		DevLog.logApp("--------------StartUp---------------" + " " + VERSION);
		
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Main(false);
				
				setAppFrame();
			}
		});
		
	}
	
	/**
	 * Replaces gProperties with a fresh object over empty defaults and loads the file into it; a
	 * missing file leaves every key at its default. References taken earlier from getProperties
	 * keep pointing at the old object.
	 */
	public static void setProperties() {
		Properties defaultProps = new Properties();
		gProperties = new BacsProperties(defaultProps);

		try {
			FileInputStream in = new FileInputStream(BacsProperties.fileName);
			gProperties.load(in);
			in.close();
		} catch (IOException e) {
				// its ok if this does not exist
		}
		
	}

	public static NewNetworkModel getNetworkModel () {
		return gNetworkModel;
	}

	
	/**
	 * Reloads the file into the current object without replacing it; keys in the file overwrite
	 * existing values, and keys absent from it keep theirs.
	 */
	public static BacsProperties getProperties1stLoad() {
		try {
			FileInputStream in = new FileInputStream(BacsProperties.fileName);
			gProperties.load(in);
			in.close();
		} catch (IOException e) {
				// its ok if this does not exist
		}
		
		return gProperties;
		
	}
	public static BacsProperties getProperties() {
		return gProperties;
		
	}


	/**
	 * Synchronized so two saves cannot write the file at once; the long string is only the header
	 * comment store puts at the top of the file, and any failure is printed and ignored.
	 */
	public static synchronized void saveProperties() {
		try {
			FileOutputStream out = new FileOutputStream(BacsProperties.fileName);
			gProperties.store(out, "custommessage useprojects" +
				" hideprojects" +
				" diffsetup" +
				" showflowvsdiskpos" +
				" showflowaverage" +
				" showflownecksize" +
				" showrawflow" +
				" showchartquery" +
				" edittype" +
				" editheatcutoff," +
				"useprojectchannels" +
				" showmfoc" + 
				" splitprj" +
				" showadvancedproperties"+
				" useutf8encoding"+
				" useglobalserverip"+
				" globalserveraddress"+
				" globalserverport"+
				" heatertoggle"+
				" serverhostaddress"+
				" testmcu");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// Returns the project frame when it is active, otherwise the application frame
	public static JFrame getActiveFrame(){
		if(projectframe != null)
		{
			if(projectframe.isActive())
			{
				return projectframe;
			}
			else
			{
				return appframe;
			}
		}
		else if(appframe != null)
		{
			return appframe;
		}
		// Reached only while neither frame has been set.
		return null;
	}
	
	
	/**
	 * Returns "lin" for names starting with "linux" and "win" for everything else, so for example
	 * "Mac OS X" yields "win".
	 */
	public static String getOS() {
		String sreturn = "win";
		String sOSName = System.getProperty("os.name").toLowerCase();
	    if (sOSName.startsWith("windows")) {
			sreturn = "win";
	    }
	    else if (sOSName.startsWith("linux")) {
	    	sreturn = "lin";
	    }
	    return sreturn;
	}
	
	public static String getSep() {
		String separator = System.getProperty("file.separator");
		return separator;
	}
	
	/**
	 * Returns the temp directory with a trailing separator so callers can append a file name, as
	 * ProjectHandler does with "$$$tempProject".
	 */
	public static String getTempProjectPath() {
		
		String sPath = System.getProperty("java.io.tmpdir") + getSep();
		
		File pDir = new File(sPath);
		if (!pDir.exists())
			if (pDir.mkdirs())
				pDir.mkdirs();
		
		return sPath;
		
	}
	
	/**
	 * Writes the shutdown marker before ending the JVM with status 0, so nothing after this call
	 * runs.
	 */
	public static void quit() {
		DevLog.logApp("--------------ShutDown---------------" + " " + VERSION);
		System.exit(0);
	}


	public static ServerConnectionsFrame getConnectionsFrame() {
		return serverConnections;
	}


	public static void setConnectionsFrame(
			ServerConnectionsFrame serverframe) {
		
		serverConnections = serverframe;
		
	}
}
