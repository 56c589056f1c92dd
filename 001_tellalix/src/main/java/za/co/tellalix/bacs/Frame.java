/*
 * Builds and runs the main application window: a desktop pane holding the network views, log,
 * node, reset and verify lists, charts, terminal and SDO frames, plus a menu bar, a toolbar and a
 * status bar with a queue progress bar and an activity lamp. Most menu and toolbar handlers either
 * flip a setting through Main.getProperties() followed by Main.saveProperties(), or bring one of
 * the internal frames built in the constructor to the front. As a NetworkModelObserver it receives
 * reset, registration, sync and save callbacks, and moves button and channel updates onto the
 * Swing event thread with invokeLater. A 500 ms timer polls the current master controller's
 * network state to drive auto-sync, the progress bar and the toolbar buttons, and counts down a
 * window in which reset warnings are held back. Exports write text files headed with identifiers
 * read from the controller's own web pages.
 */
package za.co.tellalix.bacs;

import com.swtdesigner.SwingResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

import za.co.tellalix.bacs.gui.About;
import za.co.tellalix.bacs.gui.BacnetMappingDragDropDlg;
import za.co.tellalix.bacs.gui.ChangePassword;
import za.co.tellalix.bacs.gui.ChartFrame;
import za.co.tellalix.bacs.gui.ConnectFrame;
import za.co.tellalix.bacs.gui.CustomMessageFrame;
import za.co.tellalix.bacs.gui.DBLoggerSelect;
import za.co.tellalix.bacs.gui.DatabaseLogger;
import za.co.tellalix.bacs.gui.ExportSetupPanel;
import za.co.tellalix.bacs.gui.LogFrame;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.gui.NodeFrame;
import za.co.tellalix.bacs.gui.ResetFrame;
import za.co.tellalix.bacs.gui.SdoFrame;
import za.co.tellalix.bacs.gui.TerminalFrame;
import za.co.tellalix.bacs.gui.VerifyListFrame;
import za.co.tellalix.bacs.gui.ViewLogFileFrame;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MappingTableMessage;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NetworkModelObserver;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.OfflineNetworkModel;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.util.DevLog;
import za.co.tellalix.flash.ProgramWizrard;

/**
 * Main frame of the BACS application.
 */
public class Frame extends JFrame implements NetworkModelObserver {
	private JCheckBoxMenuItem cbAllCommPortsCheckBoxMenuItem;
	private JCheckBoxMenuItem cbShowMF_OCCheckBoxMenuItem;


	private JCheckBoxMenuItem cbEnableDeviceNameInOtherLanguage;

	private JCheckBoxMenuItem cbEnableExternalLoopNrSense;

	
	private JCheckBoxMenuItem cbUseProjectChannelsCheckBoxMenuItem;
	private JMenuItem offlineNetworkviewMenuItem;
	/**
	 * Always made visible, but placed on the desktop only when the custom message setting is on at
	 * start-up.
	 */
	private CustomMessageFrame customMessageFrame;
	private JMenuItem sdoReadItemMenuItem;
	private JMenuItem bacnetMappingItemMenuItem;
	private JCheckBoxMenuItem cbLogSpecialTempCheckBoxMenuItem;
	private JMenuItem autoMappingMenuItem;
	private JRadioButton activityradioButton;
	private JPanel panel;
	private JMenuItem openLogFileItemMenuItem;
	private JMenuItem saveLogFileItemMenuItem;
	private JLabel label;
	private JLabel crcErorrsLabel;
	private JCheckBoxMenuItem logcheckBoxMenuItem;
	private JMenuItem aboutMenuItem;
	private JMenuItem launchhelpMenuItem;
	private JMenuItem windowNodeListMenu;
	private JMenuItem windowVerifyListMenu;
	private JMenuItem changepasswordMenuItem;
	private JMenuItem updateFlashMenuItem;
	private JButton resetButton;
	private JButton sycncButton;
	private JButton connectButton;
	private JToolBar toolBar;
	private JProgressBar progressBar;
	private JLabel messageQueLabel;
	private JPanel panelStatus;
	/**
	 * The node list, reset list, verify list and other internal frames are created once in the
	 * constructor and only shown or hidden afterwards, so their contents persist between openings.
	 */
	private NodeFrame nodeFrame;
	private ResetFrame resetFrame;
	private VerifyListFrame verifyFrame;
	private ConnectFrame connectFrame;
	private LogFrame logFrame;
	private JDesktopPane desktopPane;
	private JMenuItem windowLogMenu;
	private JMenu windowMenu;
	private JMenuItem fileExitMenu;
	private JMenu helpMenu;
	private JMenu fileMenu;
	private JMenu settingsMenu;
	private JMenuBar menuBar;
	/**
	 * Each one-second tick puts the CRC error label back to "0". The constructor creates this
	 * timer but does not start it.
	 */
	public Timer crcErrorTimer;
	/**
	 * Created the first time the heater toggle is switched on and reused on every later start.
	 * Each tick flips nheaterout between 0 and 100 and sends the new value to four channels.
	 */
	public Timer heaterTimer;
	/**
	 * Stays null when the help set cannot be found. In that case the constructor returns before it
	 * builds the rest of the window.
	 */
	private HelpSet hs = null;
	private HelpBroker hb;
	private JRootPane rootpane;
	private JMenuItem networkviewMenuItem;
	private NetworkViewFrame networkviewFrame;
	private NetworkViewFrame offlinenetworkviewFrame;
	private JButton helpButton;
	private ChartFrame chartFrame;
	/**
	 * Countdown measured in ticks of timer1s (500 ms each). Reset warnings appear only once it
	 * reaches 0. It is set to 20 (10 seconds) at start-up, on each discovered node and after each
	 * warning is shown.
	 */
	private int resetIngoreDelay;
	/**
	 * Fires every 500 ms, not every second; see timer1s_actionPerformed.
	 */
	private Timer timer1s;
	/**
	 * Set once state 3 has been seen, so auto-sync fires only once per entry into that state.
	 * setButtons clears it for states -2 to 2, and networkModelReset clears it as well.
	 */
	private boolean bautosyncstarted;
	/**
	 * Keeps more than one reset warning from being queued. The dialog's runnable sets it back to
	 * true when the user dismisses it.
	 */
	private boolean resetNotShowing = true;
	/**
	 * Does the same for the auto-sync notices: a second notice is not queued while one is still
	 * open.
	 */
	private boolean autosyncNotShowing = true;
	private JMenuItem propertiesMenuItem;
	private JCheckBoxMenuItem cbGridMenuItem;
	private JCheckBoxMenuItem cbAutosyncMenuItem;
	private JCheckBoxMenuItem cbBasicsyncMenuItem;
	private JMenuItem dbloggerMenu;
	private JMenuItem chartMenu;
	private JCheckBoxMenuItem cbProjectsMenuItem;
	private JMenuItem exportSetupMenuItem;
	private JMenuItem exportVerifyMenuItem;
	private JMenuItem windowResetListMenu;
	private ViewLogFileFrame viewLogFileFrame;
	/**
	 * Counts calls to changeActivityradioButton. The lamp flips on every tenth call.
	 */
	private int nchange = 0;
	private DBLoggerSelect dbLoggerSelectFrame;
	private DatabaseLogger dbLogger;
	private SdoFrame sdoFrame;
	private JCheckBoxMenuItem cbSetupDiffCBMenuItem;
	private JCheckBoxMenuItem cbOfflinePrjMenuItem;
	private JCheckBoxMenuItem cbSplitPrjMenuItem;
	private TerminalFrame htFrame;
	private JMenuItem terminalMenuItem;
	private JMenuItem connectMenuItem;
	private ProgramWizrard wizrard;
	private BacnetMappingDragDropDlg mappingdlg;
	/**
	 * While true, auto-sync uses the basic sync when that is enabled. A full sync through
	 * sycncButton_actionPerformed clears it, and removedMasterController sets it back.
	 */
	private boolean bQuickSync = true;
	private JCheckBoxMenuItem cbShowDisabledSenseCheckBoxMenuItem;
	private JToggleButton heaterToggleButton;
	/**
	 * Last heater output value sent by heaterTimer, either 0 or 100. It is not reset when the
	 * timer stops, so a restarted timer carries on alternating from the previous value.
	 */
	protected int nheaterout = 0;
	private JCheckBoxMenuItem enableGlobalServerIpCheckBoxMenuItem;


	/**
	 * Constructs the main application frame.
	 */
	public Frame() {
		// Closing is routed through the window listener to this_windowClosing, which can refuse to
		// exit. For that reason the default close action is disabled.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Holds back reset warnings for the first 20 timer ticks (10 seconds) after start-up.
		resetIngoreDelay=20;
		String helpHS = "bacshelpset.hs";
		// The help set is resolved through Main's class loader, so it is searched for on the
		// application's classpath.
		ClassLoader cl = Main.class.getClassLoader();
		try {
			// Find the HelpSet
			URL hsURL = HelpSet.findHelpSet(cl, helpHS);
			hs = new HelpSet(null, hsURL);

		} catch (Exception ee) {
			// Say what the exception really is
			DevLog.logApp("HelpSet " + ee.getMessage());
			DevLog.logApp("HelpSet " + helpHS + " not found");
			// If the help set fails to load, the constructor ends here. No menus, desktop,
			// internal frames, timers or observer registration are created, and the frame remains
			// an empty window.
			return;
		}
		// Create a HelpBroker object:
		hb = hs.createHelpBroker();
		// The broker is cast to DefaultHelpBroker so its help window can be created now. Creating
		// it early lets the window take the application icons below.
		WindowPresentation wp = ((DefaultHelpBroker) hb)
				.getWindowPresentation();
		wp.getLocation();
		wp.createHelpWindow();
		JFrame jfrmHelp = (JFrame) wp.getHelpWindow();
		jfrmHelp.setIconImages(Main.iconlst);

		this.setTitle(Messages.getString("Frame.4")); //$NON-NLS-1$
		rootpane = this.getRootPane();
		// Binds the help key on the root pane to the "top" entry of the help set for the whole
		// window.
		hb.enableHelpKey(rootpane, "top", hs, "javax.help.MainWindow", null); //$NON-NLS-1$ //$NON-NLS-2$

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		this.setIconImages(Main.iconlst);
		// This title replaces the one set a few lines above.
		this.setTitle(Messages.getString("Frame.7")); //$NON-NLS-1$
		this.setBounds(10, 10, 640, 480);

		// MENU
		menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		fileMenu = new JMenu();
		CSH.setHelpIDString(fileMenu, "menus.file"); //$NON-NLS-1$
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.setText(Messages.getString("Frame.9")); //$NON-NLS-1$
		menuBar.add(fileMenu);

		connectMenuItem = new JMenuItem();
		connectMenuItem.setMnemonic(KeyEvent.VK_C);
		connectMenuItem.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) {
				connectButton_actionPerformed(e);
			}
		});
		connectMenuItem.setText(Messages.getString("Frame.10")); //$NON-NLS-1$
		fileMenu.add(connectMenuItem);
		
		exportSetupMenuItem = new JMenuItem();
		exportSetupMenuItem.setMnemonic(KeyEvent.VK_E);
		exportSetupMenuItem.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) {
				exportSetupMenuItem_actionPerformed(e);
			}
		});
		exportSetupMenuItem.setText(Messages.getString("Frame.11")); //$NON-NLS-1$
		fileMenu.add(exportSetupMenuItem);
		
		
		exportVerifyMenuItem = new JMenuItem();
		exportVerifyMenuItem.setMnemonic(KeyEvent.VK_V);
		exportVerifyMenuItem.addActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) {
				exportVerifyMenuItem_actionPerformed(e);
			}
		});
		exportVerifyMenuItem.setText(Messages.getString("Frame.12")); //$NON-NLS-1$
		fileMenu.add(exportVerifyMenuItem);
		
		JMenuItem captureItemMenuItem = new JMenuItem();
		captureItemMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				captureMenuItem_actionPerformed(e);
			}
		});
		captureItemMenuItem.setText(Messages.getString("Frame.13")); //$NON-NLS-1$
		fileMenu.add(captureItemMenuItem);
		
		fileMenu.addSeparator();
		
		cbAllCommPortsCheckBoxMenuItem = new JCheckBoxMenuItem();
		cbAllCommPortsCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbAllCommPortsCheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbAllCommPortsCheckBoxMenuItem.setText(Messages.getString("Frame.14")); //$NON-NLS-1$
		// Each check box is initialised from the saved properties, so the menu shows the last
		// persisted state when the window opens.
		cbAllCommPortsCheckBoxMenuItem.setSelected(Main.getProperties().isAllCOMM());
		fileMenu.add(cbAllCommPortsCheckBoxMenuItem);

		cbLogSpecialTempCheckBoxMenuItem = new JCheckBoxMenuItem();
		
		cbLogSpecialTempCheckBoxMenuItem.setText(Messages.getString("Frame.15")); //$NON-NLS-1$
		cbLogSpecialTempCheckBoxMenuItem.setSelected(Main.getProperties().isLogSpecialTempEnabled());
		cbLogSpecialTempCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbLogSpecialTempMenuItem_actionPerformed(e);
			}
		});
		fileMenu.add(cbLogSpecialTempCheckBoxMenuItem);

		sdoReadItemMenuItem = new JMenuItem();
		sdoReadItemMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				windowSdoMenu_actionPerformed(e);
			}
		});
		sdoReadItemMenuItem.setText(Messages.getString("Frame.16")); //$NON-NLS-1$
		fileMenu.add(sdoReadItemMenuItem);
		
		autoMappingMenuItem = new JMenuItem();
		autoMappingMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				autoMappingMenuItem_ActionPerformed(e);
			}
		});
		autoMappingMenuItem.setText(Messages.getString("Frame.17")); //$NON-NLS-1$
		autoMappingMenuItem.setMnemonic(KeyEvent.VK_A);
		fileMenu.add(autoMappingMenuItem);
		
		bacnetMappingItemMenuItem = new JMenuItem();
		
		bacnetMappingItemMenuItem.setMnemonic(KeyEvent.VK_B);
		bacnetMappingItemMenuItem.setText(Messages.getString("Frame.18")); //$NON-NLS-1$
		bacnetMappingItemMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bacnetMappingMenuItem_ActionPerformed(e);
			}
		});
		fileMenu.add(bacnetMappingItemMenuItem);
		
		changepasswordMenuItem = new JMenuItem();
		changepasswordMenuItem.setMnemonic(KeyEvent.VK_P);
		changepasswordMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				changepasswordMenuItem_actionPerformed(e);
			}
		});
		changepasswordMenuItem.setText(Messages.getString("Frame.19")); //$NON-NLS-1$
		fileMenu.add(changepasswordMenuItem);

		fileMenu.addSeparator();
		
		
		
		updateFlashMenuItem = new JMenuItem();
		updateFlashMenuItem.setMnemonic(KeyEvent.VK_F);
		updateFlashMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				updateFlashMenuItem_actionPerformed(e);
			}
		});
		updateFlashMenuItem.setText(Messages.getString("Frame.20")); //$NON-NLS-1$
		fileMenu.add(updateFlashMenuItem);
		
		JMenuItem setTypeMenuItem = new JMenuItem();
		setTypeMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setDiffuserType();
			}
		});
		setTypeMenuItem.setText(Messages.getString("Frame.21")); //$NON-NLS-1$
		// The diffuser-type item is added only if diffuser setup is enabled while the menu is
		// built here. Toggling the advanced check box later does not add or remove it.
		if(Main.getProperties().isDiffSetupEnabled())
		{
			fileMenu.add(setTypeMenuItem);
		}
		
		fileMenu.addSeparator();

		fileExitMenu = new JMenuItem();
		fileExitMenu.setMnemonic(KeyEvent.VK_X);
		fileExitMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				fileExitMenu_actionPerformed(e);
			}
		});
		fileExitMenu.setText(Messages.getString("Frame.22")); //$NON-NLS-1$

		fileMenu.add(fileExitMenu);

		settingsMenu = new JMenu();
		settingsMenu.setMnemonic(KeyEvent.VK_S);
		settingsMenu.setText(Messages.getString("Frame.23")); //$NON-NLS-1$
		menuBar.add(settingsMenu);

		// The field is typed JMenuItem but is built as a JMenu, so the check boxes that follow
		// form a submenu. enableProperties can then remove the whole submenu from Settings as one
		// unit.
		propertiesMenuItem = new JMenu();
		settingsMenu.add(propertiesMenuItem);
		
		propertiesMenuItem.setMnemonic(KeyEvent.VK_P);
		propertiesMenuItem.setText(Messages.getString("Frame.24")); //$NON-NLS-1$
		
		cbOfflinePrjMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.25")); //$NON-NLS-1$
		cbOfflinePrjMenuItem.setSelected(Main.getProperties().isOfflinePrjEnabled());
		cbOfflinePrjMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbOfflinePrjMenuItem_actionPerformed(e);
			}
		});
		propertiesMenuItem.add(cbOfflinePrjMenuItem);
		
		cbSplitPrjMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.26")); //$NON-NLS-1$
		cbSplitPrjMenuItem.setSelected(Main.getProperties().isSplitPrjEnabled());
		cbSplitPrjMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbSplitPrjMenuItem_actionPerformed(e);
			}
		});
		propertiesMenuItem.add(cbSplitPrjMenuItem);

		cbAutosyncMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.27")); //$NON-NLS-1$
		cbAutosyncMenuItem.setSelected(Main.getProperties().isAutoSyncEnabled());
		cbAutosyncMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbAutosyncMenuItem_actionPerformed(e);
			}
		});
		propertiesMenuItem.add(cbAutosyncMenuItem);

		cbBasicsyncMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.28")); //$NON-NLS-1$
		cbBasicsyncMenuItem.setSelected(Main.getProperties().isBasicSyncEnabled());
		cbBasicsyncMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbBasicsyncMenuItem_actionPerformed(e);
			}
		});
		propertiesMenuItem.add(cbBasicsyncMenuItem);
		
		cbProjectsMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.29")); //$NON-NLS-1$
		cbProjectsMenuItem.setSelected(Main.getProperties().isProjectsEnabled());
		cbProjectsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbProjectsMenuItem_actionPerformed(e);
			}
		});
		propertiesMenuItem.add(cbProjectsMenuItem);

		cbGridMenuItem = new JCheckBoxMenuItem(Messages.getString("Frame.30")); //$NON-NLS-1$
		// Grid display always starts unchecked and is not persisted. Its handler forwards the
		// state straight to the online network view.
		cbGridMenuItem.setSelected(false);
		cbGridMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				networkviewFrame.setGrid(cbGridMenuItem.isSelected());
			}
		});
		propertiesMenuItem.add(cbGridMenuItem);
		
		cbUseProjectChannelsCheckBoxMenuItem = new JCheckBoxMenuItem();
		cbUseProjectChannelsCheckBoxMenuItem.setSelected(Main.getProperties().isProjectChannelsActive());
		cbUseProjectChannelsCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbUseProjectChannelsCheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbUseProjectChannelsCheckBoxMenuItem.setText(Messages.getString("Frame.31")); //$NON-NLS-1$
		propertiesMenuItem.add(cbUseProjectChannelsCheckBoxMenuItem);

		enableGlobalServerIpCheckBoxMenuItem = new JCheckBoxMenuItem();
		enableGlobalServerIpCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableGlobalServerIp(e);
			}
		});
		enableGlobalServerIpCheckBoxMenuItem.setText("Enable global Server IP");
		// Initialised from the saved flag. The address itself is asked for only when the user
		// switches the option on.
		enableGlobalServerIpCheckBoxMenuItem.setSelected(Main.getProperties().isGlobalServerIpEnabled());
		propertiesMenuItem.add(enableGlobalServerIpCheckBoxMenuItem);
		
		JMenu advancedPropertiesMenu = new JMenu();
		advancedPropertiesMenu.setMnemonic(KeyEvent.VK_A);
		advancedPropertiesMenu.setText(Messages.getString("Frame.36")); //$NON-NLS-1$
		// The advanced submenu and its check boxes are always built and initialised, but the
		// submenu is attached to Settings only when advanced properties are enabled.
		if(Main.getProperties().isShowAdvancedProperties())
		{	
			settingsMenu.add(advancedPropertiesMenu);
		}
		
		cbSetupDiffCBMenuItem = new JCheckBoxMenuItem();
		advancedPropertiesMenu.add(cbSetupDiffCBMenuItem);
		cbSetupDiffCBMenuItem.setSelected(Main.getProperties().isDiffSetupEnabled());
		cbSetupDiffCBMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbDiffuserTypeSetupMenuItem_actionPerformed(e);
			}
		});
		cbSetupDiffCBMenuItem.setText(Messages.getString("Frame.37")); //$NON-NLS-1$
		
		cbShowMF_OCCheckBoxMenuItem = new JCheckBoxMenuItem();
		advancedPropertiesMenu.add(cbShowMF_OCCheckBoxMenuItem);
		cbShowMF_OCCheckBoxMenuItem.setSelected(Main.getProperties().isShowMfOc());
		cbShowMF_OCCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbShowMF_OC_CheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbShowMF_OCCheckBoxMenuItem.setText(Messages.getString("Frame.32")); //$NON-NLS-1$

		cbShowDisabledSenseCheckBoxMenuItem = new JCheckBoxMenuItem();
		advancedPropertiesMenu.add(cbShowDisabledSenseCheckBoxMenuItem);
		cbShowDisabledSenseCheckBoxMenuItem.setSelected(Main.getProperties().isShowDisabledSensor());
		cbShowDisabledSenseCheckBoxMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbShowDisabledSenseCheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbShowDisabledSenseCheckBoxMenuItem.setText(Messages.getString("Frame.33")); //$NON-NLS-1$
		
		cbEnableDeviceNameInOtherLanguage = new JCheckBoxMenuItem();
		advancedPropertiesMenu.add(cbEnableDeviceNameInOtherLanguage);
		cbEnableDeviceNameInOtherLanguage.setSelected(Main.getProperties().isUTF8EncodingEnabled());
		cbEnableDeviceNameInOtherLanguage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbEnableDeviceNameInOtherLanguage_CheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbEnableDeviceNameInOtherLanguage.setText(Messages.getString("Frame.34")); //$NON-NLS-1$
		
		cbEnableExternalLoopNrSense = new JCheckBoxMenuItem();
		advancedPropertiesMenu.add(cbEnableExternalLoopNrSense);
		cbEnableExternalLoopNrSense.setSelected(Main.getProperties().isExternalSenseLoopEnabled());
		cbEnableExternalLoopNrSense.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbEnable_CheckBoxMenuItem_ActionPerformed(e);
			}
		});
		cbEnableExternalLoopNrSense.setText(Messages.getString("Frame.35")); //$NON-NLS-1$
			
		windowMenu = new JMenu();
		CSH.setHelpIDString(windowMenu, "menus.window"); //$NON-NLS-1$
		windowMenu.setMnemonic(KeyEvent.VK_W);
		windowMenu.setText(Messages.getString("Frame.39")); //$NON-NLS-1$
		menuBar.add(windowMenu);
		
		terminalMenuItem = new JMenuItem();
		windowMenu.add(terminalMenuItem);
		terminalMenuItem.addActionListener(new ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) {
				htMenuItem_ActionPerformed(e);
			}
		});
		terminalMenuItem.setText(Messages.getString("Frame.40")); //$NON-NLS-1$
		
		// The offline view item takes Ctrl+0. The Window menu uses Ctrl+0 to Ctrl+7 for its views,
		// and this item is present only when offline projects are enabled at start-up.
		offlineNetworkviewMenuItem = new JMenuItem();
		offlineNetworkviewMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				offlineNetworkviewMenuItem_ActionPerformed(e);
			}
		});
		offlineNetworkviewMenuItem.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_MASK));
		offlineNetworkviewMenuItem.setText(Messages.getString("Frame.41")); //$NON-NLS-1$
		if(Main.getProperties().isOfflinePrjEnabled())
		{	
			windowMenu.add(offlineNetworkviewMenuItem);
		}
		
		networkviewMenuItem = new JMenuItem();
		networkviewMenuItem.setMnemonic(KeyEvent.VK_N);
		networkviewMenuItem.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK));
		networkviewMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				networkviewMenuItem_actionPerformed(e);
			}
		});
		networkviewMenuItem.setText(Messages.getString("Frame.42")); //$NON-NLS-1$
		
		windowMenu.add(networkviewMenuItem);

		windowLogMenu = new JMenuItem();
		windowLogMenu.setMnemonic(KeyEvent.VK_L);
		windowLogMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK));
		windowLogMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				windowLogMenu_actionPerformed(e);
			}
		});
		windowLogMenu.setText(Messages.getString("Frame.43")); //$NON-NLS-1$
		windowMenu.add(windowLogMenu);

		windowNodeListMenu = new JMenuItem();
		windowNodeListMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				windowNodeListMenu_actionPerformed(e);
			}
		});
		// The name set here comes from the bundle and is separate from the visible text set after
		// the item is added.
		windowNodeListMenu.setName(Messages.getString("Frame.44")); //$NON-NLS-1$
		windowNodeListMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK));
		windowMenu.add(windowNodeListMenu);

		windowNodeListMenu.setText(Messages.getString("Frame.45")); //$NON-NLS-1$
		windowNodeListMenu.setMnemonic(KeyEvent.VK_O);

		windowVerifyListMenu = new JMenuItem();
		windowVerifyListMenu.setMnemonic(KeyEvent.VK_V);
		windowVerifyListMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				windowVerifyListMenu_actionPerformed(e);
			}
		});
		windowVerifyListMenu.setName(Messages.getString("Frame.46")); //$NON-NLS-1$
		windowVerifyListMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_MASK));
		windowMenu.add(windowVerifyListMenu);
		windowVerifyListMenu.setText(Messages.getString("Frame.47")); //$NON-NLS-1$

		dbloggerMenu = new JMenuItem();
		dbloggerMenu.setMnemonic(KeyEvent.VK_S);
		dbloggerMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_MASK));
		dbloggerMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dbloggerMenu_actionPerformed(e);
			}
		});
		dbloggerMenu.setText(Messages.getString("Frame.48")); //$NON-NLS-1$
		windowMenu.add(dbloggerMenu);

		chartMenu = new JMenuItem();
		chartMenu.setMnemonic(KeyEvent.VK_C);
		chartMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_6, InputEvent.CTRL_MASK));
		chartMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				chartMenu_actionPerformed(e);
			}
		});
		chartMenu.setText(Messages.getString("Frame.49")); //$NON-NLS-1$
		windowMenu.add(chartMenu);

		windowResetListMenu = new JMenuItem();
		windowResetListMenu.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				windowResetListMenu_actionPerformed(e);
			}
		});
		windowResetListMenu.setName(Messages.getString("Frame.50")); //$NON-NLS-1$
		windowResetListMenu.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_MASK));
		windowMenu.add(windowResetListMenu);

		windowResetListMenu.setText(Messages.getString("Frame.51")); //$NON-NLS-1$
		windowResetListMenu.setMnemonic(KeyEvent.VK_R);

		helpMenu = new JMenu();
		CSH.setHelpIDString(helpMenu, "menus.help"); //$NON-NLS-1$
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.setText(Messages.getString("Frame.53")); //$NON-NLS-1$
		menuBar.add(helpMenu);

		// Help menu
		launchhelpMenuItem = new JMenuItem(Messages.getString("Frame.54")); //$NON-NLS-1$
		launchhelpMenuItem.setMnemonic(KeyEvent.VK_H);
		// Opens the help broker at the help ID of the source component, falling back to the
		// broker's default view.
		launchhelpMenuItem
				.addActionListener(new CSH.DisplayHelpFromSource(hb));
		helpMenu.add(launchhelpMenuItem);
		
		openLogFileItemMenuItem = new JMenuItem();
		openLogFileItemMenuItem.setMnemonic(KeyEvent.VK_L);
		openLogFileItemMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLogFileItemMenuItem_ActionPerformed(e);
			}
		});
		openLogFileItemMenuItem.setText(Messages.getString("Frame.55")); //$NON-NLS-1$
		helpMenu.add(openLogFileItemMenuItem);
		
		saveLogFileItemMenuItem = new JMenuItem();
		saveLogFileItemMenuItem.setMnemonic(KeyEvent.VK_S);
		saveLogFileItemMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLogFileItemMenuItem_ActionPerformed(e);
			}
		});
		saveLogFileItemMenuItem.setText(Messages.getString("Frame.56") ); //$NON-NLS-1$
		helpMenu.add(saveLogFileItemMenuItem);

		aboutMenuItem = new JMenuItem();
		aboutMenuItem.setMnemonic(KeyEvent.VK_A);
		aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				aboutMenuItem_actionPerformed(arg0);
			}
		});
		aboutMenuItem.setText(Messages.getString("Frame.57"));		 //$NON-NLS-1$
		helpMenu.add(aboutMenuItem);

		// Desktoppane
		desktopPane = new JDesktopPane();
		// The desktop pane fills the centre of the frame. The toolbar takes the north edge and the
		// status bar the south edge.
		this.getContentPane().add(desktopPane, BorderLayout.CENTER);

		// Logframe
		logFrame = new LogFrame();
		CSH.setHelpIDString(logFrame, "bacshelp_views_logview_htm");
		logFrame.setName(Messages.getString("Frame.59")); //$NON-NLS-1$
		logFrame.pack();
		logFrame.setVisible(false);
		desktopPane.add(logFrame);
		// Maximize frame in desktoppane
		try {
			// setMaximum can be vetoed. A veto is only printed here and the frame keeps its packed
			// size; for some frames the veto is ignored silently.
			logFrame.setMaximum(true);
		} catch (PropertyVetoException e3) {
			e3.printStackTrace();
		}

		// Connectframe
		connectFrame = new ConnectFrame(this, false);
		CSH.setHelpIDString(connectFrame, "bacshelp_toolbars_connect_htm");
		connectFrame.setName(Messages.getString("Frame.61")); //$NON-NLS-1$
		connectFrame.setVisible(false);
		connectFrame.pack();
		desktopPane.add(connectFrame);

		// Terminalframe
		htFrame = new TerminalFrame();
		htFrame.setName(Messages.getString("Frame.62")); //$NON-NLS-1$
		htFrame.setVisible(false);
		desktopPane.add(htFrame);

		// Networkframe
		networkviewFrame = new NetworkViewFrame(this, Main.getNetworkModel(),
				Messages.getString("Frame.63")); //$NON-NLS-1$
		CSH.setHelpIDString(networkviewFrame, "views.networkframe"); //$NON-NLS-1$
		desktopPane.add(networkviewFrame);
		// Maximize frame in desktoppane
		try {
			networkviewFrame.setMaximum(true);
		} catch (PropertyVetoException e1) {
		}

		// Offline networkframe
		offlinenetworkviewFrame = new NetworkViewFrame(this,
				new OfflineNetworkModel(), Messages.getString("Frame.65")); //$NON-NLS-1$
		CSH.setHelpIDString(offlinenetworkviewFrame, "bacshelp_views_offlineviewframe_htm");
		if(Main.getProperties().isOfflinePrjEnabled())
		{
			desktopPane.add(offlinenetworkviewFrame);
			// Maximize frame in desktoppane
			try {
				offlinenetworkviewFrame.setMaximum(true);
			} catch (PropertyVetoException e1) {
			}
		}

		// DBLoggerSelect form
		dbLoggerSelectFrame = new DBLoggerSelect();
		CSH.setHelpIDString(dbLoggerSelectFrame, "bacshelp_views_chartview_htm");
		dbLoggerSelectFrame.setName(Messages.getString("Frame.68")); //$NON-NLS-1$
		dbLoggerSelectFrame.pack();
		desktopPane.add(dbLoggerSelectFrame);

		// Database logger
		dbLogger = new DatabaseLogger(dbLoggerSelectFrame);

		// Nodeframe
		nodeFrame = new NodeFrame(networkviewFrame.getNodeEventList());
		CSH.setHelpIDString(nodeFrame, "bacshelp_views_nodelist_htm");
		nodeFrame.setName(Messages.getString("Frame.70")); //$NON-NLS-1$
		nodeFrame.pack();
		desktopPane.add(nodeFrame);
		try {
			nodeFrame.setMaximum(true);
		} catch (PropertyVetoException e2) {
			e2.printStackTrace();
		}

		// Resetframe
		resetFrame = new ResetFrame();
		CSH.setHelpIDString(resetFrame, "bacshelp_views_resetlist_htm");
		resetFrame.setName(Messages.getString("Frame.72")); //$NON-NLS-1$
		resetFrame.pack();
		desktopPane.add(resetFrame);
		try {
			resetFrame.setMaximum(true);
		} catch (PropertyVetoException e2) {
			e2.printStackTrace();
		}

		// Verifyframe
		verifyFrame = new VerifyListFrame(true);
		CSH.setHelpIDString(verifyFrame, "bacshelp_views_verifylist_htm");
		verifyFrame.setName(Messages.getString("Frame.74")); //$NON-NLS-1$
		desktopPane.add(verifyFrame);
		try {
			verifyFrame.setMaximum(true);
		} catch (PropertyVetoException e1) {
			e1.printStackTrace();
		}

		// Splashscreen
		label = new JLabel();
		
		// The splash image path is relative, so it resolves against the working directory. The
		// label is sized to the icon and placed on the lowest layer, Integer.MIN_VALUE, so every
		// internal frame draws above it.
		label.setIcon(new ImageIcon("icon/splash.jpg"));
		label.setBounds(0, 0, label.getIcon().getIconWidth(), 
		label.getIcon().getIconHeight());
		desktopPane.add(label, new Integer(Integer.MIN_VALUE));

		// Chartform
		chartFrame = new ChartFrame(Messages.getString("Frame.76")); //$NON-NLS-1$
		CSH.setHelpIDString(chartFrame, "bacshelp_views_chartview_htm");
		chartFrame.pack();
		chartFrame.setVisible(false);
		desktopPane.add(chartFrame);
		try {
			chartFrame.setMaximum(true);
		} catch (PropertyVetoException e1) {
		}

		// Statusbar
		panelStatus = new JPanel();
		panelStatus.setLayout(new BorderLayout());
		panelStatus.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		this.getContentPane().add(panelStatus, BorderLayout.SOUTH);

		messageQueLabel = new JLabel();
		panelStatus.add(messageQueLabel, BorderLayout.WEST);
		messageQueLabel.setText(Messages.getString("Frame.78")); //$NON-NLS-1$

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// Progress values from the network model are shown against a maximum of 250, so a value of
		// 125 paints the bar half full.
		progressBar.setMaximum(250);
		CSH.setHelpIDString(progressBar, "bacshelp_visualelements_messagequeue_htm");
		panelStatus.add(progressBar);

		panel = new JPanel();
		panelStatus.add(panel, BorderLayout.EAST);

		// A disabled radio button serves only as a blinking activity lamp. timer1s and
		// changeActivityradioButton toggle it.
		activityradioButton = new JRadioButton();
		activityradioButton.setMargin(new Insets(0, 0, 0, 0));
		activityradioButton.setPreferredSize(new Dimension(25, 12));
		activityradioButton.setEnabled(false);
		panel.add(activityradioButton);

		crcErorrsLabel = new JLabel();
		// Shows the CRC error count. Fixed sizes keep the status bar steady as the number changes,
		// and a double-click or crcErrorTimer puts it back to "0".
		crcErorrsLabel.setMinimumSize(new Dimension(0, 0));
		crcErorrsLabel.setMaximumSize(new Dimension(0, 0));
		panel.add(crcErorrsLabel);

		crcErorrsLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				crcErorrsLabel_mouseClicked(e);
			}
		});
		crcErorrsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		crcErorrsLabel.setPreferredSize(new Dimension(25, 10));
		crcErorrsLabel.setText("0"); //$NON-NLS-1$

		// Toolbar
		toolBar = new JToolBar();
		CSH.setHelpIDString(toolBar, "toolbar.main"); //$NON-NLS-1$
		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		connectButton = new JButton();
		CSH.setHelpIDString(connectButton, "bacshelp_toolbars_connect_htm");
		connectButton.setToolTipText(Messages.getString("Frame.83")); //$NON-NLS-1$
		connectButton.setMargin(new Insets(0, 0, 0, 0));
		connectButton.setIcon(SwingResourceManager.getIcon(Frame.class, "gui/icon/Connect24.gif"));
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connectButton_actionPerformed(e);
			}
		});
		toolBar.add(connectButton);

		sycncButton = new JButton();
		CSH.setHelpIDString(sycncButton, Messages.getString("Frame.85")); //$NON-NLS-1$
		sycncButton.setToolTipText(Messages.getString("Frame.86")); //$NON-NLS-1$
		// Sync and reset start disabled. setButtons enables them later according to the network
		// state.
		sycncButton.setEnabled(false);
		sycncButton.setMargin(new Insets(0, 0, 0, 0));
		sycncButton.setIcon(SwingResourceManager.getIcon(Frame.class, "gui/icon/Refresh24.gif"));
		sycncButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sycncButton_actionPerformed(e);
			}
		});
		toolBar.add(sycncButton);

		resetButton = new JButton();
		CSH.setHelpIDString(resetButton, "bacshelp_toolbars_reset_htm");
		resetButton.setToolTipText(Messages.getString("Frame.89")); //$NON-NLS-1$
		resetButton.setEnabled(false);
		resetButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setIcon(SwingResourceManager.getIcon(Frame.class, "gui/icon/Reset24.gif"));
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetButton_actionPerformed(e);
			}
		});
		toolBar.add(resetButton);
		
		toolBar.addSeparator();

		helpButton = new JButton();
		helpButton.setMargin(new Insets(0, 0, 0, 0));
		helpButton.setIcon(SwingResourceManager.getIcon(Frame.class, "gui/icon/help.gif"));
		helpButton.addActionListener(new CSH.DisplayHelpAfterTracking(hb));
		// help tracking needs custom cursor support in the toolkit
		Method m = null;
		boolean hasCustomCursor = false;
		try {
			Class[] types = new Class[] { Image.class, Point.class,
					String.class };
			m = Toolkit.class.getMethod(
					Messages.getString("Frame.92"), types); //$NON-NLS-1$
			if (m != null)
				hasCustomCursor = true;
		} catch (NoSuchMethodError ex) {
		} catch (java.lang.NoSuchMethodException ex1) {
		}

		helpButton.setEnabled(hasCustomCursor);
		toolBar.add(helpButton);

		heaterToggleButton = new JToggleButton();
		heaterToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				heaterToggleTimer(e);
			}
		});
		heaterToggleButton.setText("Heater Toggle");
		// The button and its listener always exist, but the button appears on the toolbar only
		// when heater toggling is enabled.
		if(Main.getProperties().isHeaterToggleEnabled())
		{
			toolBar.add(heaterToggleButton);
		}
		viewLogFileFrame = new ViewLogFileFrame();
		viewLogFileFrame.setName(Messages.getString("Frame.93")); //$NON-NLS-1$
		viewLogFileFrame.pack();
		desktopPane.add(viewLogFileFrame);
		
		customMessageFrame = new CustomMessageFrame();
		// Made visible whether or not it is shown. It is placed on the desktop only when custom
		// messages are enabled.
		customMessageFrame.setVisible(true);
		if(Main.getProperties().isCustomMessage())
		{
			desktopPane.add(customMessageFrame);
		}
		
		crcErrorTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				crcErrorTimer_actionPerformed(e);
			}
		});

		// Observer registrieren
		Main.getNetworkModel().addNetworkObserver(this);
		
		// A 500 ms polling timer starts at once and keeps running for the lifetime of the window.
		timer1s = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer1s_actionPerformed(e);
			}
		});
		timer1s.start();
		
		// Sdo
		sdoFrame = new SdoFrame();
		sdoFrame.setName(Messages.getString("Frame.94")); //$NON-NLS-1$
		sdoFrame.pack();
		// The SDO frame's listeners are combined with the log frame's listeners in
		// getMessageEventListeners.
		sdoFrame.setVisible(true);
		desktopPane.add(sdoFrame);
	}
	
	/**
	 * The check box state is saved first. When the option is switched on, the user is asked for
	 * the address, prefilled from getProperties1stLoad(). Any returned text, even empty text, is
	 * stored and saved. Cancelling returns null, which switches the option back off in the
	 * properties and in the check box.
	 */
	protected void enableGlobalServerIp(ActionEvent e) {
		boolean bsel=enableGlobalServerIpCheckBoxMenuItem.isSelected();
		Main.getProperties().setGlobalServerIp(bsel);
		Main.saveProperties();
		if(bsel)
		{
			String sip=Main.getProperties1stLoad().getGlobalServerAddress();
			sip=(String) JOptionPane.showInputDialog(this, "Enter global server IP address:", "Change global server IP", JOptionPane.PLAIN_MESSAGE, null, null, sip);
			if(sip!=null)
			{
				Main.getProperties1stLoad().setGlobalServerAddress(sip);
				Main.saveProperties();
			}
			else
			{
				Main.getProperties().setGlobalServerIp(false);
				enableGlobalServerIpCheckBoxMenuItem.setSelected(false);
			}
		}
	}

	/**
	 * @param e
	 */
	protected void captureMenuItem_actionPerformed(ActionEvent e) {
		// Does nothing without a current master controller. In state 4 the project's network view
		// snapshot is taken at once; in any other state the user must confirm first.
		if(Main.getNetworkModel().getCurrentMasterController()!=null)
		{
			if(Main.getNetworkModel().getCurrentMasterController().getNetworkState()!=4)
			{
				int nans1=JOptionPane.showConfirmDialog(getThis(), Messages.getString("Frame.95"),Messages.getString("Frame.96"),JOptionPane.YES_NO_OPTION);
				if(nans1==JOptionPane.YES_OPTION)
				{
					Main.getProjectHandler().getNetworkViewFrame().snapshot();
				}
			}
			else
			{
				Main.getProjectHandler().getNetworkViewFrame().snapshot();
			}
		}
	}

	/**
	 * @param e
	 */
	protected void exportVerifyMenuItem_actionPerformed(ActionEvent e) {
		// This default is replaced by the chosen file before anything is written. Nothing is
		// written unless the user approves the chooser.
		String sFilePath="c:\\verify.txt";  
		// Without a current master controller, or in any state but 4 (synchronized), it is refused.
		if(Main.getNetworkModel().getCurrentMasterController()!=null && Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4) 
		{
			 JFileChooser fc = new JFileChooser();
			 ExportSetupPanel jp = new ExportSetupPanel(true);
			 fc.setAccessory(jp);
			 
			 String sPath = "";
			 // The start folder comes from the last setup export path: the file name is cut from
			 // the absolute path, leaving its folder with a trailing separator. For example,
			 // exports/site.txt becomes exports/. A path whose last part is "My Documents" is kept
			 // whole as a folder.
			 File fileExist = new File(Main.getProperties().getLastSetupExp());
			 String sName = fileExist.getName();
			 sPath = fileExist.getAbsolutePath();
			 
			 if (!sName.equals("My Documents"))
				 sPath = sPath.replace(sName, "");
			 
			 if(!sPath.equals(""))
				 fc.setCurrentDirectory(new File(sPath));
			 
			 if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			 {
				 sFilePath = fc.getSelectedFile().getAbsolutePath();
				 
				 // ".txt" is added only when it appears nowhere in the path. So "report" becomes
				 // "report.txt", while "report.txt.old" is kept as it is.
				 if(!sFilePath.contains(".txt"))
					 sFilePath+=".txt";
				 
				 try 
				 {
					 // The file is opened in append mode, so repeated exports to the same file add
					 // one block after another, each headed by its own timestamp. If the file
					 // cannot be opened, the exception is caught and nothing is written or
					 // reported.
					 FileOutputStream exportFile = new FileOutputStream(sFilePath, true);
					 PrintStream p = new PrintStream(exportFile);
					
					 Calendar c = new GregorianCalendar();
					 // Prints the day of month, two-digit month and four-digit year, then
					 // HH:MM:SS. All four fields come from the same calendar instance.
					 String time = String.format("%1$te %1$tm %1$tY %tT", c);
					 p.println("Verify log: " + time);
					 MasterControllerHWConnector conn = Main.getNetworkModel().getCurrentMasterController().getConnector();
					 p.println("Connection Address: " + conn.getAddress());
					 // For connector type 2, both identifiers are read from the controller's web
					 // pages. The BACnet ID falls back to the MAC-derived value when the menu page
					 // has none, and empty results are left out.
					 if (conn.getType() == 2)
					 {
						String sDeviceId=getDeviceId();
						if(!sDeviceId.equals("")) p.println("Master Comms Device ID: " + sDeviceId);
					
						String sBACnetId=getBACnetId(); 
						if (sBACnetId.equals("")) sBACnetId=getBACnetIdfromMAC();
						if(!sBACnetId.equals("")) p.println("BACnet Device ID: " + sBACnetId);
						
					 }
					
					 // The verify list text follows the header lines.
					 p.println(verifyFrame.toTextVerifyExport());
					
					 p.close();
				 } 
				 catch (FileNotFoundException e1) 
				 {
				 }
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Network not synchronized.", "Export failed", JOptionPane.WARNING_MESSAGE);
		}
		
	}

	/**
	 * @param e
	 */
	protected void exportSetupMenuItem_actionPerformed(ActionEvent e) {
		
		// Like the verify export, this is allowed only with a current master controller in state
		// 4. It uses the same start-folder and ".txt" handling.
		if(Main.getNetworkModel().getCurrentMasterController()!=null && Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4) 
		{	
			 JFileChooser fc = new JFileChooser();
			 ExportSetupPanel jp = new ExportSetupPanel(true);
			 fc.setAccessory(jp);
			 
			 String sPath = "";
			 File fileExist = new File(Main.getProperties().getLastSetupExp());
			 String sName = fileExist.getName();
			 sPath = fileExist.getAbsolutePath();
			 
			 if (!sName.equals("My Documents"))
				 sPath = sPath.replace(sName, "");
			 
			 if(!sPath.equals(""))
				 fc.setCurrentDirectory(new File(sPath));
			 
			 if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			 {
				 String sFilePath = fc.getSelectedFile().getAbsolutePath();
				 
				 if(!sFilePath.contains(".txt"))
					 sFilePath+=".txt";
				 
				 // The accessory panel is read back from the chooser to get the description text
				 // and the masters-only choice.
				 ExportSetupPanel pInfo = (ExportSetupPanel) fc.getAccessory();
				 String sInfo = pInfo.textFieldInfo.getText();
				 
				 //Export masters only?
				 boolean onlymasters = pInfo.exportOnlyMastersCheckBox.isSelected();
				 
				 // When the file cannot be opened, the user is warned. The remembered export path
				 // and the image are both skipped.
				 if (!exportNodeList(onlymasters, sFilePath, sInfo))
				 {
					 JOptionPane.showMessageDialog(this, "Export file could not be opened.", "Export failed", JOptionPane.WARNING_MESSAGE);
					 return;
				 }
				
				 // Only a successful export updates the path that seeds the next chooser's folder.
				 Main.getProperties().setLastSetupExp(sFilePath);
				 Main.saveProperties();
				 
				 // The network view image is saved beside the text file, with every ".txt"
				 // replaced by ".jpg". For example, plant.txt gives plant.jpg.
				 sFilePath = sFilePath.replace(".txt", ".jpg");
				 networkviewFrame.saveviewjpg(sFilePath, 0);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Network not synchronized.", "Export failed", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	
	/**
	 * Appends the description, connection data and node list (masters only, or the full setup) to
	 * sFilePath. Returns false, with nothing written, when the file cannot be opened.
	 */
	public boolean exportNodeList(boolean onlymasters, String sFilePath, String sInfo)
	{
		// The file is opened in append mode. The current master controller is read without a null
		// check, so callers must ensure it exists. The header matches the verify export without
		// its timestamp, followed by either the masters-only text or the full setup text from
		// nodeFrame.
		try 
		{
			FileOutputStream exportFile = new FileOutputStream(sFilePath, true);
			PrintStream p = new PrintStream(exportFile);
				
			MasterControllerHWConnector conn = Main.getNetworkModel().getCurrentMasterController().getConnector();
			if(!sInfo.equals(null)) p.println("Description: " + sInfo);
			p.println("Connection Address: " + conn.getAddress());
			if (conn.getType() == 2)
			{
				String sDeviceId=getDeviceId();
				if(!sDeviceId.equals("")) p.println("Master Comms Device ID: " + sDeviceId);
			
				String sBACnetId=getBACnetId(); 
				if (sBACnetId.equals("")) sBACnetId=getBACnetIdfromMAC();
				if(!sBACnetId.equals("")) p.println("BACnet Device ID: " + sBACnetId);
			}
			
			if(onlymasters)
			{
				p.println("Exporting only masters");
				p.println(nodeFrame.toTextMastersExport());
			}
				
			else
			{
				p.println(nodeFrame.toTextSetupExport());
			}	
			
			p.close();
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		}
		return true;
	}
	
	public String getDeviceId()
	{
	 	// Returns "" when the page is empty, the label is missing, or the URL or connection fails;
	 	// those exceptions are printed.
	 	String sret="";	
	 	
		URL mcwebpage = null;
		try 
		{
			// Only the host part of the connector address is used: text before the first ':', so
			// "host:4000" gives "host". The controller's menu page is fetched over plain HTTP.
			String[] addrsplit = Main.getNetworkModel().getCurrentMasterController().getConnector().getAddress().split(":");
			mcwebpage = new URL("http://" + addrsplit[0] + "/0Menu.htm");
			
			try 
			{
				URLConnection hwebpage = mcwebpage.openConnection();
				InputStream inputstream = hwebpage.getInputStream();
        		BufferedReader dis = new BufferedReader(new InputStreamReader(inputstream));
        		String inputLine;
				// Reading the input stream into a string buffer
        		StringBuffer sbinput = new StringBuffer();
        		// Lines are joined without separators, so a label and its value split over two
        		// lines still appear next to each other in the buffer.
        		while ((inputLine = dis.readLine()) != null) 
        		{
					sbinput.append(inputLine);
				}
        		if(sbinput.length() > 0)
        		{
        			// Finds the "Device ID:" label, then the first value= after it. The result is
        			// the text between the quote after value= and the next quote.
        			int nstartDeviceIdx=sbinput.indexOf("Device ID:");
        			if(nstartDeviceIdx!=-1)
        			{
	        			int nValueIdx=sbinput.indexOf("value=", nstartDeviceIdx);
	        			// The offset of 7 skips the six characters of value= and the opening
	        			// quote. For value="1234", nstart lands on the 1 and nend on the closing
	        			// quote, giving 1234.
	        			int nstart=nValueIdx+7;
	        			int nend=sbinput.indexOf("\"", nstart);
	        			sret=sbinput.substring(nstart, nend);
        			}
        		}
        		dis.close();
        		return sret;
        	} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		} 
		catch (MalformedURLException e1) 
		{
			e1.printStackTrace();
		}
	 	return sret;
	}
	
	public String getBACnetIdfromMAC()
	{
	 	// Derives a BACnet ID from the MAC address on the controller's LAN page. It returns "" on
	 	// connection errors or when the label is missing.
	 	String sret="";	
	 	
		URL mcwebpage = null;
		try 
		{
			String[] addrsplit = Main.getNetworkModel().getCurrentMasterController().getConnector().getAddress().split(":");
			mcwebpage = new URL("http://" + addrsplit[0] + "/1Lan.htm");
			
			try 
			{
				URLConnection hwebpage = mcwebpage.openConnection();
				InputStream inputstream = hwebpage.getInputStream();
        		BufferedReader dis = new BufferedReader(new InputStreamReader(inputstream));
        		String inputLine;
				// Reading the input stream into a string buffer
        		StringBuffer sbinput = new StringBuffer();
        		while ((inputLine = dis.readLine()) != null) 
        		{
					sbinput.append(inputLine);
				}
        		if(sbinput.length() > 0)
        		{
        			try
        			{
	        			// Index and number-format errors below are caught silently. sret then
	        			// keeps whatever it held when the error occurred.
	        			int nstartDeviceIdx=sbinput.indexOf("MAC address");
	        			if(nstartDeviceIdx!=-1)
	        			{
		        			int nValueIdx=sbinput.indexOf("value=", nstartDeviceIdx);
		        			int nstart=nValueIdx+7;
		        			int nend=sbinput.indexOf("\"", nstart);
		        			sret=sbinput.substring(nstart, nend);
		        			// Worked through: value="00-1A-2B-3C-4D-5E" loses its dashes to give
		        			// 001A2B3C4D5E, and substring(2, 12) keeps 1A2B3C4D5E, which is read
		        			// as hex. Its binary form is 37 bits, so the lowest 22 bits, 0x3C4D5E,
		        			// become the decimal text 3951966.
		        			sret=sret.replace("-", "");
		        			sret=sret.substring(2, 12);
		        			DevLog.logApp("MAC: "+sret);
		        			long lmac=0;
		        			lmac = Long.parseLong(sret, 16);
		        			String smacbinary=Long.toBinaryString(lmac);
		        			DevLog.logApp("binary: "+smacbinary);
		        			// When the binary form has 22 bits or fewer, sret is left as the ten
		        			// hex digits without conversion.
		        			int slen=smacbinary.length();
		        			// BACnet id is taken from the lowest 22 bits of the MAC
		        			if(slen>22)
		        			{
		        				int ndecimal=Integer.parseInt(smacbinary.substring(slen-22, slen), 2);
		        				sret=ndecimal+"";
		        			}
	        			}
        			}
        			catch(IndexOutOfBoundsException e)
        			{
        			}
        			catch (NumberFormatException ignore)
        			{
        			}
        		}
        		dis.close();
        		return sret;
        	} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		} 
		catch (MalformedURLException e1) 
		{
			e1.printStackTrace();
		}
	 	return sret;
	}
	
	
	public String getBACnetId()
	{
	 	// Reads the BACnetID: field from the controller's menu page and strips spaces, so "12 345"
	 	// becomes "12345". Text that is not a valid int is logged and turned into "".
	 	String sret="";	
	 	
		URL mcwebpage = null;
		try 
		{
			String[] addrsplit = Main.getNetworkModel().getCurrentMasterController().getConnector().getAddress().split(":");
			mcwebpage = new URL("http://" + addrsplit[0] + "/0Menu.htm");
			
			try 
			{
				URLConnection hwebpage = mcwebpage.openConnection();
				InputStream inputstream = hwebpage.getInputStream();
        		BufferedReader dis = new BufferedReader(new InputStreamReader(inputstream));
        		String inputLine;
				// Reading the input stream into a string buffer
        		StringBuffer sbinput = new StringBuffer();
        		while ((inputLine = dis.readLine()) != null) 
        		{
					sbinput.append(inputLine);
				}
        		if(sbinput.length() > 0)
        		{
        			try
        			{
	        			int nstartBACnetIdIdx=sbinput.indexOf("BACnetID:");
	        			if(nstartBACnetIdIdx!=-1)
	        			{
		        			int nValueIdx=sbinput.indexOf("value=", nstartBACnetIdIdx);
		        			int nstart=nValueIdx+7;
		        			int nend=sbinput.indexOf("\"", nstart);
		        			sret=sbinput.substring(nstart, nend);
		        			sret=sret.replace(" ", "");
		        			DevLog.logApp("BACnet Id: "+sret);
		        			// The parsed value is thrown away. The call serves only to reject text
		        			// that is not numeric, through the catch below.
		        			Integer.parseInt(sret);
	        			}
        			}
        			catch(IndexOutOfBoundsException e)
        			{
        			}
        			catch (NumberFormatException ignore)
        			{
        				ignore.printStackTrace();
        				DevLog.logApp("Not a valid BACnet ID");
        				sret="";
        			}
        		}
        		dis.close();
        		return sret;
        	} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		} 
		catch (MalformedURLException e1) 
		{
			e1.printStackTrace();
		}
	 	return sret;
	}
	
	protected void cbAutosyncMenuItem_actionPerformed(ActionEvent e) {
		// timer1s reads this setting on every tick, so enabling or disabling auto-sync takes
		// effect on the next tick.
		Main.getProperties().setAutoSync(
				cbAutosyncMenuItem.isSelected());
		Main.saveProperties();
	}
	
	protected void cbBasicsyncMenuItem_actionPerformed(ActionEvent e) {
		// Chooses between basic and full sync the next time timer1s starts an auto-sync.
		Main.getProperties().setBasicSync(
				cbBasicsyncMenuItem.isSelected());
		Main.saveProperties();
	}

	protected void cbOfflinePrjMenuItem_actionPerformed(ActionEvent e) {
		// Saved at once, but the offline view's menu item and desktop frame are added only in the
		// constructor. The change therefore shows after a restart, and the user is offered an
		// immediate quit.
		Main.getProperties().setOfflinePrj(
				cbOfflinePrjMenuItem.isSelected());
		Main.saveProperties();
		int nans1=JOptionPane.showConfirmDialog(getThis(),Messages.getString("Frame.165"),Messages.getString("Frame.166"),JOptionPane.YES_NO_OPTION);
		if(nans1==JOptionPane.YES_OPTION)
		{
			Main.quit();
		}
	}

	protected void cbSplitPrjMenuItem_actionPerformed(ActionEvent e) {
		// Saved at once. The user is then offered a quit so the new setting is read at the next
		// start.
		Main.getProperties().setSplitPrj(
				cbSplitPrjMenuItem.isSelected());
		Main.saveProperties();
		int nans1=JOptionPane.showConfirmDialog(getThis(),Messages.getString("Frame.167"),Messages.getString("Frame.168"),JOptionPane.YES_NO_OPTION);
		if(nans1==JOptionPane.YES_OPTION)
		{
			Main.quit();
		}
	}
	
	protected void cbProjectsMenuItem_actionPerformed(ActionEvent e) {
		Main.getProperties().setUseProjects(
				cbProjectsMenuItem.isSelected());
		Main.saveProperties();
	}

	protected void cbDiffuserTypeSetupMenuItem_actionPerformed(ActionEvent e) {
		// One check box drives two settings, diffuser type setup and flow/neck size display, and
		// both get the same value.
		Main.getProperties().setSetupDiffuserType(
				cbSetupDiffCBMenuItem.isSelected());
		Main.saveProperties();
		Main.getProperties().setShowFlowNecksize(
				cbSetupDiffCBMenuItem.isSelected());
		Main.saveProperties();
	}
	
	protected void cbLogSpecialTempMenuItem_actionPerformed(ActionEvent e) {
		Main.getProperties().setLogSpecialTemp(
				cbLogSpecialTempCheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}

	protected void timer1s_actionPerformed(ActionEvent e) {
		// Each tick counts down the reset-warning window: 20 ticks of 500 ms is 10 seconds. It
		// stops at 0.
		if(resetIngoreDelay>0)
		{
			resetIngoreDelay--;
		}
		if (Main.getNetworkModel().getCurrentMasterController() != null) {
			if (Main.getNetworkModel().getCurrentMasterController()
					.getNetworkState() == 3) {
				// Auto-sync starts once per entry into state 3, and only if auto-sync is enabled.
				// A basic sync runs while bQuickSync is set and basic sync is enabled; otherwise a
				// full sync runs through the sync button handler, which clears bQuickSync. After
				// any full sync, later auto-syncs are full until removedMasterController sets
				// bQuickSync again.
				if (!bautosyncstarted && Main.getProperties().isAutoSyncEnabled()) {
					if(bQuickSync && Main.getProperties().isBasicSyncEnabled()	)
					{
						startBasicSync();
						if(autosyncNotShowing)
						{
							autosyncNotShowing = false;
							// The notice is deferred with invokeLater so this tick finishes before
							// the modal dialog opens. autosyncNotShowing stops a second notice
							// from queuing while one is open.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(getThis(),
											Messages.getString("Frame.169"), Messages.getString("Frame.170"),
											JOptionPane.PLAIN_MESSAGE);
									autosyncNotShowing = true;
								}
							}); 
						}
					}
					else
					{
						sycncButton_actionPerformed(null);
						if(autosyncNotShowing)
						{
							autosyncNotShowing = false;
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(getThis(),
											Messages.getString("Frame.171"), Messages.getString("Frame.172"),
											JOptionPane.PLAIN_MESSAGE);
									autosyncNotShowing = true;
								}
							});
						}
					}
				}
				// Set even when auto-sync is off. Switching auto-sync on while already in state 3
				// therefore starts nothing until the state drops to -2 to 2 or a reset is
				// reported.
				bautosyncstarted = true;
			}
			// Buttons are refreshed from the state on every tick. setButtons throws for states
			// outside -2 to 7, which would abort this tick.
			setButtons(Main.getNetworkModel().getCurrentMasterController()
					.getNetworkState());
			// update progressbar
			progressBar.setValue(Main.getNetworkModel().getProgress());
			progressBar.setString(Main.getNetworkModel().getProgressState());
			// update activity radiobutton
			if(Main.getNetworkModel().checkActivaty())
			{
				// While the model reports activity, the lamp flips each tick, so it blinks on for
				// 500 ms and off for 500 ms.
				activityradioButton.setSelected(!activityradioButton.isSelected());
			}
		} else {
			// With no master controller, the bar is cleared to zero with empty text.
			progressBar.setValue(0);
			progressBar.setString(""); //$NON-NLS-1$
		}
	}
	
	protected void crcErrorTimer_actionPerformed(ActionEvent e) {
		// Runs on each crcErrorTimer tick, so the count shown covers at most the last second.
		crcErorrsLabel.setText("0"); //$NON-NLS-1$
	}

	protected void networkviewMenuItem_actionPerformed(ActionEvent e) {
		showFrame(networkviewFrame);
	}

	protected void windowLogMenu_actionPerformed(ActionEvent e) {
		showFrame(logFrame);
	}

	protected void dbloggerMenu_actionPerformed(ActionEvent e) {
		showFrame(dbLoggerSelectFrame);
	}

	protected void chartMenu_actionPerformed(ActionEvent e) {
		showFrame(chartFrame);
	}

	protected void fileExitMenu_actionPerformed(ActionEvent e) {
		// The exit menu takes the same path as closing the window, so the logging confirmation and
		// property saving apply to it as well.
		this_windowClosing(null);
	}

	public List<MessageEventListener> getMessageEventListeners() {
		// Builds a new list holding the log frame's listeners followed by the SDO frame's. Adding
		// or removing items in the returned list leaves both frames' own listener collections
		// unchanged.
		List<MessageEventListener> l = new ArrayList<MessageEventListener>();
		for (MessageEventListener listener : logFrame
				.getMessageEventListeners()) {
			l.add(listener);
		}
		for (MessageEventListener listener : sdoFrame
				.getMessageEventListeners()) {
			l.add(listener);
		}
		return l;
	}

	protected void connectButton_actionPerformed(ActionEvent e) {
		showFrame(connectFrame);
	}

	protected void sycncButton_actionPerformed(ActionEvent e) {
		// Access is checked with userAction(2). A full sync, startSync(false), starts only if at
		// least one channel is active on the network view; otherwise nothing happens and no
		// message is shown. timer1s also calls this with a null event for auto-sync.
		if(Main.validateAccess.userAction(2))
		{
			if (networkviewFrame.isAnyChActive()) 
			{
				// Clearing the flag makes later auto-syncs full rather than basic.
				bQuickSync=false;
				Main.getNetworkModel().startSync(false);
				setButtons(Main.getNetworkModel().getCurrentMasterController()
						.getNetworkState());
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Sync not allowed for " + Main.validateAccess.getLevelString() + " user","Warning", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	protected void startBasicSync() {
		// Same access and channel checks as the sync button, but starts the basic sync,
		// startSync(true), and leaves bQuickSync unchanged.
		if (Main.validateAccess.userAction(2)) 
		{
			if(networkviewFrame.isAnyChActive())
			{
				Main.getNetworkModel().startSync(true);
				setButtons(Main.getNetworkModel().getCurrentMasterController()
						.getNetworkState());
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Sync not allowed for " + Main.validateAccess.getLevelString() + " user","Warning", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	protected void resetButton_actionPerformed(ActionEvent pEvent) {
		// Reset needs userAction(1). The buttons are then refreshed from the current master
		// controller's state.
		if (Main.validateAccess.userAction(1)) {
			Main.getNetworkModel().sendReset();
			setButtons(Main.getNetworkModel().getCurrentMasterController()
					.getNetworkState());
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Reset not allowed for " + Main.validateAccess.getLevelString() + " user","Warning", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	protected void updateFlashMenuItem_actionPerformed(ActionEvent e) {
		// Flash update needs a master controller in state 0 or above, with auto-sync switched off.
		// A connector of type 3 is always refused, and type 2 is refused when the controller's
		// features report no routing; && binds tighter than ||.
		if(Main.getNetworkModel().getCurrentMasterController() != null && Main.getNetworkModel().getCurrentMasterController().getNetworkState() >= 0)
		{
			if(!Main.getProperties().isAutoSyncEnabled())
			{
				MasterController mc=Main.getNetworkModel().getCurrentMasterController();
		    	MasterControllerHWConnector conn = mc.getConnector();
				if(conn.getType() == 2 && !mc.getFeatures().isRouting() || conn.getType() == 3)
				{
					JOptionPane.showMessageDialog(this, "MCU does not support flash update" ,"Warning", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					// One wizard is kept. A new one is built when none exists or the previous one
					// is no longer displayable; otherwise the existing one is brought to the
					// front.
					if(wizrard==null)
					{
						wizrard=new ProgramWizrard();
						CSH.setHelpIDString(wizrard, "bacshelp_views_flashupdate_htm");
						wizrard.setLocationRelativeTo(this);
						wizrard.setVisible(true);
					}
					else if(!wizrard.isDisplayable())
					{
						wizrard=new ProgramWizrard();
						CSH.setHelpIDString(wizrard, "bacshelp_views_flashupdate_htm");
						wizrard.setLocationRelativeTo(this);
						wizrard.setVisible(true);
					}
					else if(wizrard.isDisplayable())
					{
						wizrard.toFront();
					}
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Please disable AutoSync" ,"Warning", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Please connect to network" ,"Warning", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void changePassword() {
		JDialog dialog = new ChangePassword(this, true);
		Point loc = this.getLocation();
		// Centres the dialog over this frame using half of each size plus the frame's location.
		// For a 640-wide frame at x=10 and a 200-wide dialog, x = 320 - 100 + 10 = 230.
		dialog.setLocation((this.getWidth() / 2)
				- (dialog.getWidth() / 2) + loc.x, (this.getHeight() / 2)
				- (dialog.getHeight() / 2) + loc.y);
		dialog.pack();
		dialog.setVisible(true);
	}
	private void setDiffuserType() {
		// Passes this frame as the parent for whatever the network view shows when choosing a
		// diffuser type.
		networkviewFrame.setSelectedDiffuserType(this);
	}

	protected void changepasswordMenuItem_actionPerformed(ActionEvent e) {
		changePassword();
	}

	protected void this_windowClosing(WindowEvent e) {
		// Confirmation is asked only while database logging is on; answering No keeps the
		// application running.
		boolean bexit=true;
		if (Main.getProperties().isdbLoggingEnabled()) 
		{
			int nans1=JOptionPane.showConfirmDialog(getThis(), "Do you really want to exit the program?","Busy logging",JOptionPane.YES_NO_OPTION);
			if(nans1==JOptionPane.NO_OPTION)
			{
				bexit=false;
			}
		}
		if(bexit)
		{
			// Bounds and maximised state are saved for the next start. Database logging is saved
			// as off, then the logger is stopped and its database closed before quitting.
			Main.getProperties().setFrameBounds(this.getBounds());
			Main.getProperties().setFrameState(this.getExtendedState());
			Main.getProperties().setdbLogging(false);
			Main.saveProperties();
			dbLogger.stop();
			dbLogger.closeDB();
			Main.quit();
		}
	}

	public void showFrame(JInternalFrame f) {
		// Frames are never recreated here: the same instance is shown and raised each time,
		// keeping its earlier contents.
		f.setVisible(true);
		f.toFront();
	}

	protected void windowNodeListMenu_actionPerformed(ActionEvent e) {
		showFrame(nodeFrame);
	}

	protected void windowResetListMenu_actionPerformed(ActionEvent e) {
		showFrame(resetFrame);
	}

	protected void windowVerifyListMenu_actionPerformed(ActionEvent e) {
		showVerify();
	}
	
	public void showVerify()
	{
		// Every time the verify list is shown, its text is also written to the reset log.
		showFrame(verifyFrame);
		Main.resetlogger.log(verifyFrame.toText());
	}
	
	public void showChart()
	{
		showFrame(chartFrame);
	}

	protected void aboutMenuItem_actionPerformed(ActionEvent e) {
		// Centred over this frame with the same arithmetic as the password dialog.
		JDialog dialog = new About(this, true);
		Point loc = this.getLocation();
		dialog.setLocation((this.getWidth() / 2)
				- (dialog.getWidth() / 2) + loc.x, (this.getHeight() / 2)
				- (dialog.getHeight() / 2) + loc.y);
		dialog.setVisible(true);
	}

	protected void logcheckBoxMenuItem_actionPerformed(ActionEvent e) {
		Main.getProperties().log.file
				.setEnabled(logcheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}

	protected void crcErorrsLabel_mouseClicked(MouseEvent e) {
		// Any multi-click, not only a double-click, puts the count back to 0.
		if (e.getClickCount() > 1) { // double click
			crcErorrsLabel.setText("0"); //$NON-NLS-1$
		}
	}


	/**
	 * Also switches the connect button, which setButtons never touches.
	 */
	public void syncresetEnable(boolean bstate) {
		connectButton.setEnabled(bstate);
		sycncButton.setEnabled(bstate);
		resetButton.setEnabled(bstate);

	}

	public void setProgressbar(int nvalue) {
		if (progressBar != null) {
			progressBar.setValue(nvalue);
		}
	}

	public void setProgressbarText(String stext) {
		progressBar.setString(stext);
		progressBar.setStringPainted(true);
	}

	public void discoveredNode(Node node,MasterController mc) {
		// Each discovered node restarts the 10-second window, so resets reported while nodes are
		// being discovered do not raise warnings.
		resetIngoreDelay=20;	
	}

	public void StructureChange() {
	}

	public void networkModelReset(int channel) {
		// Always clears the auto-sync latch, so the next entry into state 3 can auto-sync again.
		bautosyncstarted = false;
		
		// A warning is shown only when the countdown has reached 0, no warning is already queued,
		// a master controller exists and its connector type is not 3. Showing one restarts the
		// 20-tick window, which limits warnings to at most one every 10 seconds.
		if(resetIngoreDelay==0 && resetNotShowing)
		{
			if(Main.getNetworkModel().getCurrentMasterController()!=null)
			{
				if(Main.getNetworkModel().getCurrentMasterController().getConnector().getType() != 3)
				{
					resetIngoreDelay=20;
					resetNotShowing=false;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(getThis(),
								"Reset detected.\r\nNetwork no longer synced.", "Reset",
								JOptionPane.WARNING_MESSAGE);
							resetNotShowing=true;
						}
					});
				}
			}
		}
	}

	public void registeredMasterController(MasterController mc) {
		// Deferred to the Swing event thread. It is called with breset true, so project channel
		// states are also written into the controller's channels.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateChannelButtons(mc, true);
			}
		});
	}
	
	public void removedMasterController(MasterController mc)
	{
		// The next auto-sync uses the basic sync again, if basic sync is enabled.
		bQuickSync=true;
	}

	public void updatedLoop(Loop loop,MasterController mc) {
	}

	public void updatedGroup(NodeGroup ng,MasterController mc) {
	}

	public Frame getThis() {
		// Anonymous listeners and runnables call this because this inside them refers to the inner
		// object, not the frame.
		return this;
	}

	public NetworkViewFrame getNetworkViewFrame() {
		return networkviewFrame;
	}

	public NodeFrame getNodeFrame() {
		return nodeFrame;
	}

	public NetworkViewFrame getOfflineNetworkViewFrame() {
		return offlinenetworkviewFrame;
	}

	public ResetFrame getResetFrame() {
		return resetFrame;
	}

	public ConnectFrame getConnectFrame() {
		return connectFrame;
	}

	public ChartFrame getChartFrame() {
		return chartFrame;
	}

	public DatabaseLogger getDbLogger() {
		return dbLogger;
	}

	public void syncDone(int pass,MasterController mc) {
		// The view is marked finished and the pass and node list are logged on the calling thread.
		// Button and channel updates are then queued on the event thread. They use the current
		// master controller rather than mc, and pass breset false so channel states are only
		// displayed.
		networkviewFrame.syncFinished();
		Main.resetlogger.log("SYNC DONE " + pass, true);
		Main.resetlogger.log(nodeFrame.toText());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setButtons(Main.getNetworkModel().getCurrentMasterController()
						.getNetworkState());
				updateChannelButtons(Main.getNetworkModel().getCurrentMasterController(), false);
			}
		});
	}

	public void saveDone(boolean pass,MasterController mc) {
		// The view is told which controller finished saving. The button refresh is queued on the
		// event thread.
		networkviewFrame.saveFinished(mc);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setButtons(Main.getNetworkModel().getCurrentMasterController()
						.getNetworkState());
			}
		});
	}

	/**
	 * Enables the sync and reset buttons according to the network state.
	 */
	protected void setButtons(int networkState) {
		// States -2 and -1 turn both buttons off. States 0 to 2 allow reset only, states 3 and 4
		// allow both, and states 5 to 7 allow neither. States -2 to 2 also clear bautosyncstarted
		// so auto-sync can fire again.
		switch (networkState) {
		case -2:
			bautosyncstarted = false;
			sycncButton.setEnabled(false);
			resetButton.setEnabled(false);
			break;
		case -1:
			bautosyncstarted = false;
			sycncButton.setEnabled(false);
			resetButton.setEnabled(false);
			break;
		case 0:
			bautosyncstarted = false;
			sycncButton.setEnabled(false);
			resetButton.setEnabled(true);
			break;
		case 1:
			bautosyncstarted = false;
			sycncButton.setEnabled(false);
			resetButton.setEnabled(true);
		case 2:
			bautosyncstarted = false;
			sycncButton.setEnabled(false);
			resetButton.setEnabled(true);
			break;
		case 3:
			sycncButton.setEnabled(true);
			resetButton.setEnabled(true);
			break;
		case 4:
			sycncButton.setEnabled(true);
			resetButton.setEnabled(true);
			break;
		case 5:
			sycncButton.setEnabled(false);
			resetButton.setEnabled(false);
			break;
		case 6:
		case 7:
			sycncButton.setEnabled(false);
			resetButton.setEnabled(false);
			break;
		default:
			// Any other state throws. When called from timer1s, this ends that tick before the
			// progress bar is updated.
			throw new IllegalStateException("setButtons illegalstate" + networkState); //$NON-NLS-1$
		}
	}
	
	protected void openLogFileItemMenuItem_ActionPerformed(ActionEvent e) {
		// The log file frame is given its file before it is shown.
		viewLogFileFrame.setFile();
		showFrame(viewLogFileFrame);
	}
	
	protected void saveLogFileItemMenuItem_ActionPerformed(ActionEvent e) {
		JFileChooser logfileChooser = new JFileChooser();
		// The chooser lists .zip files and folders only. It starts in "My Documents" under
		// user.home with "logs" as the suggested name.
		FileFilter fileFilter = new FileFilter() 
		{  
		        public boolean accept(File f)
		        {  
		          if(f == null){ return false; }  
		          if(f.getName() == null){ return false; } 
		          if(f.getName().endsWith(".zip")){ return true; }  
		          if(f.isDirectory()){ return true; }  
		          return false;  
		        }
		        public String getDescription(){ return "Zip log files (.zip)";}  
		};
		logfileChooser.setFileFilter(fileFilter);
		logfileChooser.setDialogTitle("Save log files to zip:");
		logfileChooser.setMultiSelectionEnabled(false);
		logfileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY); //files only

		logfileChooser.setCurrentDirectory(new File(System.getProperty("user.home") + Main.getSep() + "My Documents"));
		logfileChooser.setSelectedFile(new File(System.getProperty("user.home") + Main.getSep() + "My Documents" + Main.getSep() + "logs"));
		if(logfileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			String sFilePath=logfileChooser.getSelectedFile().getAbsolutePath();
			// ".zip" is added when it appears nowhere in the path, so "logs" becomes "logs.zip".
			if(!sFilePath.contains(".zip"))
			{
				sFilePath+=".zip";
			}
			try 
			{
				//ZIP
				File logfile=new File(sFilePath);
				// Any existing archive is deleted first, so the stream opened in append mode below
				// starts a new archive.
				if(logfile.exists()) logfile.delete();
				// Accepts 13 fixed names from the user's home folder: the terminal and reset logs,
				// bacslog.0 to .4, testerlog.0 to .4, and bacs.properties. Only files that exist
				// are listed.
				FilenameFilter filterlogfiles = new FilenameFilter() 
				{
					public boolean accept(File dir, String name) 
					{
						if (name.equals("terminal.log")) return true;
						if (name.equals("reset.log")) return true;
						if (name.equals("bacslog.0")) return true;
						if (name.equals("bacslog.1")) return true;
						if (name.equals("bacslog.2")) return true;
						if (name.equals("bacslog.3")) return true;
						if (name.equals("bacslog.4")) return true;
						if (name.equals("testerlog.0")) return true;
				        if (name.equals("testerlog.1")) return true;
				        if (name.equals("testerlog.2")) return true;
				        if (name.equals("testerlog.3")) return true;
				        if (name.equals("testerlog.4")) return true;
				        if (name.equals("bacs.properties")) return true;
				        return false;
					}
				};  
				String[] filestoadd=null;
				File f1 = new File(System.getProperty("user.home"));
				filestoadd=f1.list(filterlogfiles);
				ZipOutputStream out = null; 
				byte[] buf=new byte[1024];
				FileInputStream in;
				out = new ZipOutputStream(new FileOutputStream(sFilePath, true));
				// Each listed file becomes one entry named after the file, copied in 1024-byte
				// chunks until read returns no more bytes.
				for(int i=0; i < filestoadd.length; i++)
				{
					String filetoadd=System.getProperty("user.home")+Main.getSep()+filestoadd[i];
					in = new FileInputStream(filetoadd);
					File ftoadd=new File(filetoadd);
					out.putNextEntry(new ZipEntry(ftoadd.getName()));
					int len;
					while ((len = in.read(buf)) > 0)
					{
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
				}
				out.close();
			}
			catch (IOException e1) 
			{
				// An I/O error is printed and stops the copy, so the archive may be left
				// incomplete.
				e1.printStackTrace();
			}
		}
	}
	
	public void changeActivityradioButton()
	{
		// set short pulse
		nchange++;
		// A short pulse: the lamp flips once every ten calls. For example, 25 calls flip it twice
		// and leave nchange at 5.
		if(nchange==10)
		{
			nchange=0;
			activityradioButton.setSelected(!activityradioButton.isSelected());
		}
	}

	public void updatedZone(Zone zone, MasterController mc) {
		
	}
	
	protected void autoMappingMenuItem_ActionPerformed(ActionEvent e) {
		// Needs a master controller that supports routing. The automatic mapping table request is
		// sent through its GSync manager.
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if (mc != null && mc.isRoutingSupported()) 
		{
			mc.getGSyncManager().send_auto_mt();
		} 
		else
		{
			JOptionPane.showMessageDialog(this, "Connection does not support this feature" , "AutoMappingTable update failed", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	protected void heaterToggleTimer(ActionEvent e) 
	{
		// The default interval is 120000 ms, which is 2 minutes.
		int ninterval=120000;
		if(heaterToggleButton.isSelected())
		{
			String scurrentinterval = String.valueOf("2");
			scurrentinterval = (String) JOptionPane.showInputDialog(this, "Enter heater on/off interval in minutes", "Timer interval(min)", JOptionPane.QUESTION_MESSAGE, null, null, scurrentinterval);
			try
			{
				// Minutes are converted to milliseconds, so "5" gives 300000. Cancelling returns
				// null, which parseInt rejects like any text that is not a number, and the
				// interval falls back to 2 minutes.
				ninterval=Integer.parseInt(scurrentinterval)*60000;
			}
			catch(NumberFormatException e1)
			{
				ninterval=120000;
			}
			//set heater manual
			int[] data_heatermanual = new int[3];
			data_heatermanual[0] = 1; //index 
			data_heatermanual[1] = 12; //hw variable
			data_heatermanual[2] = 2;
			
			if(Main.getNetworkModel().getCurrentMasterController()!=null)
			{
				if(Main.getNetworkModel().getCurrentMasterController().getConnector().isConnected())
				{
					// Always four channels, whatever the connector's channel count.
					for(int ch=0; ch<4;ch++)
					{
						MicroMessage mm = MicroMessage.createSdoRequest(Main.getNetworkModel().getCurrentMasterController().getAddress(), ch, 0, 10, 0,
								data_heatermanual);
						Main.getNetworkModel().sendMessage(mm);
					}
				}
			}
			System.out.println("is selected");
			// The timer is built once and kept; each start takes the interval just entered.
			if(heaterTimer== null)
			{
				System.out.println("create timer");
				heaterTimer = new Timer(ninterval, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Each tick flips the output between 0 and 100 and sends it to hw variable
						// 18 on all four channels. Starting from 0, the first tick sends 100.
						if(nheaterout==0)
						{
							nheaterout=100;
						}
						else
						{
							nheaterout=0;
						}
						int[] data_heaterout = new int[3];
						data_heaterout[0] = 1; //index 
						data_heaterout[1] = 18; //hw variable
						data_heaterout[2] = nheaterout; 
						if(Main.getNetworkModel().getCurrentMasterController()!=null)
						{
							if(Main.getNetworkModel().getCurrentMasterController().getConnector().isConnected())
							{
								for(int ch=0; ch<4;ch++)
								{
									MicroMessage mm = MicroMessage.createSdoRequest(Main.getNetworkModel().getCurrentMasterController().getAddress(), ch, 0, 10, 0,
											data_heaterout);
									Main.getNetworkModel().sendMessage(mm);
									System.out.println("send ch...");
								}
							}
						}
					}
				});
			}
			// Both the first and the repeat delay are set, so the first toggle comes one full
			// interval after switching on, and an interval entered later replaces the earlier one.
			heaterTimer.setInitialDelay(ninterval);
			heaterTimer.setDelay(ninterval);
			heaterTimer.start();
		}
		else
		{
			{
				//set heater manual
				int[] data_heatermanual = new int[3];
				data_heatermanual[0] = 1; //index 
				data_heatermanual[1] = 12; //hw variable
				data_heatermanual[2] = 0;
				
				if(Main.getNetworkModel().getCurrentMasterController()!=null)
				{
					if(Main.getNetworkModel().getCurrentMasterController().getConnector().isConnected())
					{
						for(int ch=0; ch<4;ch++)
						{
							MicroMessage mm = MicroMessage.createSdoRequest(Main.getNetworkModel().getCurrentMasterController().getAddress(), ch, 0, 10, 0,
									data_heatermanual);
							Main.getNetworkModel().sendMessage(mm);	
						}
					}
				}
				if(heaterTimer!=null){heaterTimer.stop();};
				System.out.println("disable");
			}
		}
	}
	
	protected Vector<MappingTableMessage> buildMappingTable() {
		// Builds one entry per loop that passes the id and group checks and has a group whose
		// interface node is a master; the inner loop stops at the first master. Entries are
		// numbered from 1 across all channels. For example, loops 1 and 2 on channel 0 with
		// masters, and loop 3 on channel 1 without, give entries 1 and 2 for channel 0 only.
		Vector<MappingTableMessage> str_rt= new Vector<MappingTableMessage>();
		MasterController mc=Main.getNetworkModel().getCurrentMasterController();
		int idx=1;
		
		for(int k=0; k<mc.getConnector().getChanelCount();k++)
		{
			int lpid=0;
			int ch=k;
			Vector<Loop> chlps=mc.getChannel(k).getAllLoops();
			for(int i=0; i<chlps.size();i++)
			{
				Loop currentlp=chlps.get(i);
				lpid=currentlp.getLoopId();
				if(lpid!=-1 && ch!=-1 && currentlp.getNumGroups(i)>0 && lpid>0)
				{
					for(int l=0; l<currentlp.getNumGroups(0);l++)
					{
						if(currentlp.getNodeGroupIdx(l).getInterfaceNode().isMaster())
						{
							str_rt.add(new MappingTableMessage(mc.getAddress(), idx, ch, lpid));
							idx++;
							break;
						}
					}
				}
			}
		}

		return str_rt;
	}
	
	private void openBacnetMappingdlg() 
	{
		// The table size comes from the controller's features. A new dialog is built on each call
		// and centred over Main.getActiveFrame() rather than this frame.
		MasterController mc=Main.getNetworkModel().getCurrentMasterController();
		int tsize=mc.getFeatures().getBacnetTableSize();
		mappingdlg=new BacnetMappingDragDropDlg(this,true, tsize);
		java.awt.Point loc = Main.getActiveFrame().getLocation();
		mappingdlg.setLocation((Main.getActiveFrame().getWidth() / 2) - (mappingdlg.getWidth() / 2) + loc.x, (Main.getActiveFrame().getHeight() / 2) - (mappingdlg.getHeight() / 2) + loc.y);
		mappingdlg.setVisible(true);
	}
		
		
	protected void bacnetMappingMenuItem_ActionPerformed(ActionEvent e) {
		MasterController mc=Main.getNetworkModel().getCurrentMasterController();
		// Allowed only for connector type 2 with routing support, and only in state 4. A dialog
		// that is still visible is not opened a second time.
		if(mc != null && mc.getConnector().getType()==2 && mc.isRoutingSupported())
		{
			if(Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4)
			{
				if(mappingdlg!=null)
				{
					if(!mappingdlg.isVisible())
					{
						openBacnetMappingdlg();
					}
				}
				else
				{
					openBacnetMappingdlg();
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Network not synchronized.", "Mapping update failed", JOptionPane.WARNING_MESSAGE);
			}
		} 
		else
		{
			JOptionPane.showMessageDialog(this, "Connection does not support this feature" , "BACnetMappingTable update failed", JOptionPane.WARNING_MESSAGE);
		}
	}

	protected void windowSdoMenu_actionPerformed(ActionEvent e) {
		showFrame(sdoFrame);
	}
	
	private void updateChannelButtons(MasterController mc, boolean breset) {
		// Nothing happens when mc is null. Exactly four channel buttons are set, and those at or
		// beyond the connector's channel count are switched off: with two channels, buttons 2 and
		// 3 are off.
		if (mc != null) {
			int chCnt = mc.getConnector().getChanelCount();

			for (int chs = 0; chs<4;chs++)
			{
				if(chs<chCnt)
				{
					// With project channels on, a project state of "0" means off and anything else
					// means on. When breset is true, that state is also written into the
					// controller's channel. Otherwise the buttons simply mirror each channel's
					// enabled flag.
					if (Main.getProperties().isProjectChannelsActive()) {
						String chstate=Main.getProjectHandler().getProject().getActiveChannelState(chs);
						boolean bchstate=true;
						if(chstate.equals("0"))
						{
							bchstate=false;
						}
						networkviewFrame.setChButton(chs, bchstate);
						if(breset)
						{
							mc.getChannel(chs).setState(bchstate);
						}
					} 
					else
					{
						networkviewFrame.setChButton(chs, mc.getChannel(chs).isEnabled());
					}
				}
				else
					networkviewFrame.setChButton(chs, false);
			}
		} 
	}
	
	protected void offlineNetworkviewMenuItem_ActionPerformed(ActionEvent e) {
		showFrame(offlinenetworkviewFrame);
	}
	
	protected void htMenuItem_ActionPerformed(ActionEvent e) {
		showFrame(htFrame);
	}
	
	protected void cbShowMF_OC_CheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		// Each of these advanced check boxes stores its state and saves the properties
		// immediately.
		Main.getProperties().setShowMfOc(cbShowMF_OCCheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}
	
	protected void cbShowDisabledSenseCheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		Main.getProperties().setShowDisabledSensors(cbShowDisabledSenseCheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}
	
	protected void cbEnableDeviceNameInOtherLanguage_CheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		Main.getProperties().setUTF8EncodingActive(cbEnableDeviceNameInOtherLanguage.isSelected());
		Main.saveProperties();
	}
	
	protected void cbEnable_CheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		// Saved at once. The user is then offered a quit, because the setting only takes effect
		// after a restart.
		Main.getProperties().setExternalSenseLoopActive(cbEnableExternalLoopNrSense.isSelected());
		Main.saveProperties();
		int nans1=JOptionPane.showConfirmDialog(getThis(), "Restart MLM Application for the changes to take effect. Close MLM application now?","Application Shutdown",JOptionPane.YES_NO_OPTION);
		if(nans1==JOptionPane.YES_OPTION)
		{
			Main.quit();
		}
	}
	
	protected void cbUseProjectChannelsCheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		// Read by updateChannelButtons on the next registration or sync to decide where channel
		// button states come from.
		Main.getProperties().setProjectChannelsActive(cbUseProjectChannelsCheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}
	
	protected void cbAllCommPortsCheckBoxMenuItem_ActionPerformed(ActionEvent e) {
		Main.getProperties().setAllComm(cbAllCommPortsCheckBoxMenuItem.isSelected());
		Main.saveProperties();
	}

	public void setResetIngoreDelay(int resetIngoreDelay) 
	{
		// Measured in timer1s ticks of 500 ms, so 20 means 10 seconds. Setting 0 lets the next
		// reset warn straight away.
		this.resetIngoreDelay = resetIngoreDelay;
	}

	public void enableProperties(boolean benable) 
	{
		// false removes the Properties submenu from Settings. true does nothing, so a removed
		// submenu is not put back.
		if(!benable)
		{
			settingsMenu.remove(propertiesMenuItem);
		}
	}
	
}
