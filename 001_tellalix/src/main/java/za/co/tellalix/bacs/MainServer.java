/*
 * Starts the server variant with the same log setup and console redirection as the client, but
 * writing to "serverlog". It then launches an RMI registry process, builds Main(true) for the
 * shared network model and reset logger, and creates the connections frame. After loading
 * properties it starts the RMI server on the configured port, hands it to the network model, and
 * constructs MainServer to show the frame and logon dialog. The frame field must be set before
 * that constructor runs, and properties must be loaded before initRmiServer reads the port.
 */
package za.co.tellalix.bacs;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import za.co.tellalix.bacs.gui.LogonDialog;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.rmi.server.RmiServer2;
import za.co.tellalix.bacs.util.BacsFormatter;
import za.co.tellalix.bacs.util.DevLog;
import za.co.tellalix.bacs.util.LoggingOutputStream;
import za.co.tellalix.bacs.util.StdOutErrLevel;

public class MainServer {
	
	public static final String VERSION = "server6.19v1.05";

	private static String projectsfile = "";
	
	private static Process pr;
	
	private static int port;
	private static RmiServer2 rmiserverint;
	
	private static ServerConnectionsFrame liveConnectionsFrame;
	private AccessControl validateAccess;

	/**
	 * Uses the static frame main created, so it must run after liveConnectionsFrame is assigned.
	 * It loads the projects list, shows the frame maximised and always shows a blocking logon
	 * dialog over it, with no blank-password check.
	 */
	public MainServer() {

		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.getScreenSize();
		
		liveConnectionsFrame.loadProjectsList();
		liveConnectionsFrame.pack();
		liveConnectionsFrame.setExtendedState(liveConnectionsFrame.MAXIMIZED_BOTH);
		liveConnectionsFrame.setVisible(true);
		
		// Stores the AccessControl instance in Main.validateAccess, where the rest of the program
		// looks for it.
		Main.setAccessControl();
	
		LogonDialog logonDlg = null;
		logonDlg = new LogonDialog(liveConnectionsFrame);
		centerDialog(logonDlg);
		Point pt = logonDlg.getLocation();
		logonDlg.setLocation(pt.x, pt.y - 80);
		logonDlg.pack();
		logonDlg.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		logonDlg.setAlwaysOnTop(true);
		logonDlg.setVisible(true);
	}
	
	/**
	 * Same placement as Main.centerDialog: size clamped to the screen, top-left at ((width - 200)
	 * / 2, (height - 200) / 2).
	 */
	public static void centerDialog(JDialog win) {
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
		try {
			LogManager logManager = LogManager.getLogManager();
		    logManager.reset();
		    // Server log files are capped near 10,000,000 bytes each, ten times the client limit,
		    // rotating over 5 files in append mode.
		    Handler fileHandler = new FileHandler(System.getProperty("user.home") + getSep() + "serverlog", 10000000, 5, true);
		    fileHandler.setFormatter(new BacsFormatter());
		    Logger.getLogger("").addHandler(fileHandler);
		    
		    if (args.length > 0 && args[0].equalsIgnoreCase("sysout"))
		    	sysOut = false;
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
				
		DevLog.logApp("--------------StartUp---------------" + " " + VERSION);
		Runtime rt = Runtime.getRuntime();
		try {
			System.out.println("here load rmiregistry");
			// Runs rmiregistry.exe through the Windows command shell; the Process handle is kept
			// in pr, and a failure to start is only printed.
			pr = rt.exec("cmd /c rmiregistry.exe &");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// true reaches NewNetworkModel as bsyncall; this also starts the reset logger and must
		// precede initRmiServer, which uses Main.getNetworkModel.
		new Main(true);
		
		liveConnectionsFrame = new ServerConnectionsFrame(null, true);
		liveConnectionsFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Registered in Main so other classes can reach this frame through
		// Main.getConnectionsFrame.
		Main.setConnectionsFrame(liveConnectionsFrame);

		
		
		if (!Main.getOS().equals("lin")) {
			System.loadLibrary("SiUSBXp");
			System.loadLibrary("USBXpressLib");
		}
		
		Main.setProperties();
		
		initRmiServer();
		
		//load the projects file to use.
		projectsfile = Main.getProperties().getServerProjectsFile();
		System.out.println("Projects file to use: " + projectsfile);
		
		new MainServer();
	}
	
	
	public static String getVersion()
	{
		return VERSION;
	}
	
	public static void quit() {
		DevLog.logApp("--------------ShutDown---------------" + " " + VERSION);
		System.exit(0);
	}

	public static void initRmiServer() {
		// A non-numeric port property makes parseInt throw NumberFormatException outside the try,
		// which ends main; errors creating the server are only printed, and the network model then
		// gets no RMI server.
		port = Integer.parseInt(Main.getProperties().getRmiServerPort());
		try {
			rmiserverint = new RmiServer2(port);
			Main.getNetworkModel().setRmiServer(rmiserverint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getSep() {
		String separator = System.getProperty("file.separator");
		return separator;
	}
}
