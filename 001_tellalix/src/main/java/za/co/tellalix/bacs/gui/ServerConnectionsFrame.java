/*
 * Runs the server's main window. It keeps a saved list of project archives and shows them as a
 * tree of root, project, floor and section nodes, built from the .bfp entries inside each archive.
 * Each section's controller appears as a row in four table models: connections, setpoints,
 * temperature offsets and BMS commands. The tree selection sets btreeshowall and the selected
 * project and floor strings, which every row filter, "All" checkbox and batch action reads so that
 * work touches only rows that are visible and flagged active. ConnectWorker opens connections off
 * the event thread, a one-minute timer retries dropped ones, and a one-second timer refreshes the
 * tables. loadProjectsList must run before adding projects or connecting, because it creates
 * rootNode.
 */
package za.co.tellalix.bacs.gui;

import com.swtdesigner.SwingResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.MainServer;
import za.co.tellalix.bacs.ProjectFrame;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Closing the window first clears every row's active flag, then quits the server. The batch
 * actions call the network model once per matching row and write each row's outcome back into that
 * row's table.
 */
public class ServerConnectionsFrame extends JFrame {
	/**
	 * Groups the Celsius and Fahrenheit choices on the offset tab so exactly one stays selected;
	 * batchOffsetChange reads only the Fahrenheit button.
	 */
	private ButtonGroup offset_buttonGroup = new ButtonGroup();
	private JRadioButton offset_fahrenheitRadioButton;
	private JRadioButton offset_celsiusRadioButton;
	private JTextField offset_textField;
	/**
	 * Groups the setpoint unit buttons; batchSetpointChange converts the typed value only when
	 * sp_fahrenheitRadioButton is selected.
	 */
	private ButtonGroup sp_unit_buttonGroup = new ButtonGroup();
	private JTextField sp_textField;
	private JTree tree;
	private JScrollPane connections_scrollPane;
	private JTable connectionsTable;
	private JTable setpointTable;
	private JTable offsetTable;
	private JTable bmscmdTable;
	private JToggleButton openConnectionsButton;
	/**
	 * Model behind the connections tab: column 0 project, 1 floor, 2 section, 3 IP with port, 4
	 * connection state text, 5 active flag.
	 */
	private MasterControllerTableModel mcTableModel;
	/**
	 * The setpoint, offset and BMS command models share column 0 project, 1 floor and 5 active
	 * flag, and keep the controller address in column 6 for sending.
	 */
	private SetpointTableModel spTableModel;
	private TempOffsetTableModel offsetTableModel;
	private BmsCmdTableModel bmscmdTableModel;
	private ProjectsTableModel prjTableModel;
	private DefaultTableCellRenderer defaultTableRenderer;
	/**
	 * Fires every second to push model changes made by background work into the tables.
	 */
	private Timer timerUpdateTable;
	private Timer timerReconnect;
	/**
	 * Worker that runs openProjectsConnections; replaced by a new instance on each start, because
	 * a SwingWorker can execute only once.
	 */
	private ConnectWorker connworker;
	private JProgressBar connectionsProgressBar;
	private JLabel connectingLabel;
	private DefaultTreeModel servermodel;
	/**
	 * Root of the project tree, labelled with the server address; it is null until
	 * loadProjectsList runs.
	 */
	private DefaultMutableTreeNode rootNode;
	private String serverip;
	/**
	 * Worker for one retry pass; timer_reconnect starts a new one only once the previous pass has
	 * finished.
	 */
	private RetryConnectWorker retryconnworker;
	private JTabbedPane tabbedPane;
	private VerifyListFrame verifyFrame;
	/**
	 * True means no tree filter. False limits rows to sTreeProjectSelected and, when
	 * sTreeFloorSelected is non-empty, to that floor as well.
	 */
	protected boolean btreeshowall;
	/**
	 * Set by tree_valueChanged and read only while btreeshowall is false. These start null, so
	 * btreeshowall must stay true until a project node has been selected.
	 */
	private String sTreeProjectSelected;
	private String sTreeFloorSelected;
	private String sTreeSectionSelected;
	private String sTreeIpSelected;
	private HelpSet hs;
	private HelpBroker hb;
	private JRootPane rootpane;
	private JMenuItem launchhelpMenuItem;
	private JRadioButton celsiusRadioButton;
	private JRadioButton sp_fahrenheitRadioButton;
	private JScrollPane offset_scrollPane;
	private JPanel comp_offset_panel;
	private JPanel bmscmd_panel;
	private JScrollPane bmscmd_scrollPane;
	/**
	 * True while openProjectsConnections is running; retryConnect checks it before each row so a
	 * retry pass does not log on to controllers during the initial connect.
	 */
	private boolean bConnecting = false;

	private JCheckBox openCheckBox;
	private JCheckBox closeCheckBox;
	private JCheckBox emergencyCheckBox;
	private JCheckBox backoffActiveCheckBox;
	private JCheckBox maxHeatCheckBox;
	private JCheckBox occBackoffActiveCheckBox;


	/**
	 * Create the frame.
	 */
	public ServerConnectionsFrame(Frame frame, boolean modal) {
		// Show all rows at start; the filters touch the sTree strings only once btreeshowall is
		// false.
		btreeshowall = true;
		serverip = "";
		try {
			// InetAddress.toString gives "hostname/address", and that text is used in the window
			// title.
			serverip = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		String helpHS = "bacsserverhelpset.hs";
		ClassLoader cl = Main.class.getClassLoader();
		// Looks up the help set through the application class loader; on failure the error is
		// logged and hs stays null.
		try {
			URL hsURL = HelpSet.findHelpSet(cl,helpHS);
			hs = new HelpSet(null, hsURL);
		} catch (Exception ee){
			DevLog.logApp(Messages.getString("ServerConnectionsFrame.2") + helpHS + " " + ee.getMessage());
		}
		if(hs != null){//without the help set the frame is built with no help
			hb = hs.createHelpBroker();
			WindowPresentation wp = ((DefaultHelpBroker)hb).getWindowPresentation();
			wp.getLocation();
			rootpane=getRootPane();
			// Binds the help key on the root pane to the "top" help id, so pressing it anywhere in
			// the frame opens the help window.
			hb.enableHelpKey(rootpane, "top", hs, "javax.help.MainWindow", null);       
		}

		setTitle(Messages.getString("ServerConnectionsFrame.6") + serverip);
		// The window listener below runs before the frame's own exit, so connection flags are
		// cleared and the server shut down first.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setIconImages(Main.iconlst);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		// Models exist before any table, filter or sorter that wraps them is built.
		mcTableModel = new MasterControllerTableModel();
		spTableModel = new SetpointTableModel();
		offsetTableModel = new TempOffsetTableModel();
		bmscmdTableModel = new BmsCmdTableModel();
		defaultTableRenderer = new DefaultTableCellRenderer();
		// One shared renderer centres String cells in all four tables.
		defaultTableRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		prjTableModel = new ProjectsTableModel();
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu();
		fileMenu.setMnemonic('F');
		fileMenu.setText(Messages.getString("ServerConnectionsFrame.7")); //$NON-NLS-1$
		menuBar.add(fileMenu);
		
		JMenu serverSetupMenu = new JMenu();
		serverSetupMenu.setText(Messages.getString("ServerConnectionsFrame.8")); //$NON-NLS-1$
		fileMenu.add(serverSetupMenu);
		
		JMenuItem serverIpPortMenuItem = new JMenuItem();
		serverSetupMenu.add(serverIpPortMenuItem);
		serverIpPortMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeServerIpPort(e);
			}
		});
		serverIpPortMenuItem.setMnemonic('P');
		serverIpPortMenuItem.setText(Messages.getString("ServerConnectionsFrame.9")); //$NON-NLS-1$
		
		JMenuItem serverHostnameMenuItem = new JMenuItem();
		serverHostnameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeServerHostName(e);
			}
		});
		serverHostnameMenuItem.setText("Server Hostname");
		serverSetupMenu.add(serverHostnameMenuItem);
		
		JMenuItem exportVerifyList = new JMenuItem();
		exportVerifyList.setText(Messages.getString("ServerConnectionsFrame.10")); //$NON-NLS-1$
		fileMenu.add(exportVerifyList);
		exportVerifyList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportVerifyMenuItem_actionPerformed(e);
			}
		});
		JMenu helpMenu = new JMenu();
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.setText(Messages.getString("ServerConnectionsFrame.11")); //$NON-NLS-1$
		menuBar.add(helpMenu);
		launchhelpMenuItem = new JMenuItem(Messages.getString("ServerConnectionsFrame.12")); //$NON-NLS-1$
		launchhelpMenuItem.setMnemonic(KeyEvent.VK_H);
		if(hb != null){
			// The launch-help item stays inert when no help broker could be built.
			launchhelpMenuItem.addActionListener(new CSH.DisplayHelpFromSource(hb));
		}
		helpMenu.add(launchhelpMenuItem);
		
		JMenuItem newItemMenuItem = new JMenuItem();
		newItemMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveLogFileMenuItem_actionPerformed(e);
			}
		});
		newItemMenuItem.setMnemonic('S');
		newItemMenuItem.setText(Messages.getString("ServerConnectionsFrame.13")); //$NON-NLS-1$
		helpMenu.add(newItemMenuItem);
		
		JMenuItem aboutMenuItem = new JMenuItem();
		aboutMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aboutMenuItem_actionPerformed(e);
			}
		});
		aboutMenuItem.setText(Messages.getString("ServerConnectionsFrame.14")); //$NON-NLS-1$
		helpMenu.add(aboutMenuItem);
		// fireTableDataChanged also makes each TableRowSorter re-run its filter, so a new tree
		// selection shows up in the tables within a second.
		timerUpdateTable = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer_updateTable(e);
			}
		});
		timerUpdateTable.start();
		// Each tick starts a retry pass only if no earlier pass is still running.
		timerReconnect = new Timer(1*60*1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer_reconnect(e);
			}
		}); //attempt reconnects every minute
		timerReconnect.start();
		JPanel main_panel = new JPanel();
		main_panel.setLayout(new BorderLayout());
		getContentPane().add(main_panel);
		JToolBar projectstoolBar = new JToolBar();
		main_panel.add(projectstoolBar, BorderLayout.NORTH);
		JButton addProjectButton = new JButton();
		addProjectButton.setIcon(SwingResourceManager.getIcon(ServerConnectionsFrame.class, "icon/Project24.gif")); //$NON-NLS-1$
		projectstoolBar.add(addProjectButton);
		addProjectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addProject(e);
			}
		});
		
		
		
		JButton verifyButton = new JButton();
		verifyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyAll(e);
			}
		});
		verifyButton.setIcon(SwingResourceManager.getIcon(ServerConnectionsFrame.class, "icon/Properties24.gif")); //$NON-NLS-1$
		projectstoolBar.add(verifyButton);
		
		JButton deleteButton = new JButton();
		deleteButton.setIcon(SwingResourceManager.getIcon(ServerConnectionsFrame.class, "icon/Delete24.gif")); //$NON-NLS-1$
		projectstoolBar.add(deleteButton);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProject();
			}
		});
		// Toggle state drives the connect worker: pressing it in starts a pass, releasing it
		// cancels a running pass.
		openConnectionsButton = new JToggleButton();
		openConnectionsButton.setIcon(SwingResourceManager.getIcon(ServerConnectionsFrame.class, "icon/Connect24.gif")); //$NON-NLS-1$
		projectstoolBar.add(openConnectionsButton);
		openConnectionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openConnectionsButton_actionPerformed(e);
			}
		});
		
		JPanel center_panel = new JPanel();
		center_panel.setLayout(new BorderLayout());
		main_panel.add(center_panel);
		// In a vertical split the "left" component sits on top, so the tree goes above the tabs,
		// with the divider 200 pixels down.
		JSplitPane splitPane = new JSplitPane();
		splitPane.setDividerLocation(200);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		center_panel.add(splitPane);
		JPanel connections_panel = new JPanel();
		connections_panel.setLayout(new BorderLayout());
		splitPane.setRightComponent(connections_panel);

		JScrollPane scrollPane_1 = new JScrollPane();
		connections_panel.add(scrollPane_1);
		// Tab order is connections (0), verify list (1), setpoints (2), offsets (3), BMS command
		// (4); verifyAll depends on the verify list being index 1.
		tabbedPane = new JTabbedPane();
		scrollPane_1.setViewportView(tabbedPane);
		JPanel connection_panel = new JPanel();
		connection_panel.setLayout(new BorderLayout());
		tabbedPane.addTab(Messages.getString("ServerConnectionsFrame.19"), null, connection_panel, null); //$NON-NLS-1$
		connections_scrollPane = new JScrollPane();
		connection_panel.add(connections_scrollPane);
		
		connectionsTable = new JTable(mcTableModel) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
				Component c = super.prepareRenderer(renderer, row, column);
				return c;
			}
		};
		// Visibility depends only on columns 0 and 1. With project P selected and no floor, every
		// P row passes; with P and floor F selected, only rows with project P and floor F pass.
		RowFilter<Object,Object> conn_filter = new RowFilter<Object,Object>() {
			@Override public boolean include(RowFilter.Entry entry){
				String sproject = (String)entry.getValue(0);
				String sfloor = (String)entry.getValue(1);
				String ssection = (String)entry.getValue(2);
				String sip = (String)entry.getValue(3);
				boolean bvisible = true;
				if(!btreeshowall){
					if(sTreeFloorSelected.equals("")){//only a project is shown
						if(sproject.equals(sTreeProjectSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}else{//project and a floor is shown, but no sections
						if(sproject.equals(sTreeProjectSelected) && sfloor.equals(sTreeFloorSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}
				}
				return bvisible;
			}
		};
		// The sorter sits between model and view, so view rows can differ from model rows; the
		// loops below use model indexes and repeat the filter test themselves.
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(mcTableModel);
		sorter.setRowFilter(conn_filter);
		connectionsTable.setRowSorter(sorter);
		
		connections_scrollPane.setViewportView(connectionsTable);
		connectionsTable.setDefaultRenderer(String.class, defaultTableRenderer);
		JPanel panel_5 = new JPanel();
		FlowLayout flowLayout_2 = new FlowLayout();
		flowLayout_2.setAlignment(FlowLayout.RIGHT);
		panel_5.setLayout(flowLayout_2);
		connection_panel.add(panel_5, BorderLayout.NORTH);
		
		// Sets the active flag of each visible row to the checkbox state, calling setActiveAll
		// only for rows whose flag differs, so hidden rows keep their flags.
		final JCheckBox allCheckBox_Connection = new JCheckBox();
		allCheckBox_Connection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bactive = allCheckBox_Connection.isSelected();
				for(int i=0;i<mcTableModel.getRowCount();i++){
					Boolean bmodelrowactive = (Boolean)mcTableModel.getValueAt(i, 5);
					String project = (String)mcTableModel.getValueAt(i, 0);
					String floor = (String)mcTableModel.getValueAt(i, 1);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bmodelrowactive.booleanValue() != bactive && bvisible){//a change needs to be done
						mcTableModel.setActiveAll(i, bactive);
					}
				}
			}
		});
		// Starts ticked, so the first click clears the flags of the visible rows.
		allCheckBox_Connection.setSelected(true);
		allCheckBox_Connection.setMargin(new Insets(2, 50, 2, 50));
		allCheckBox_Connection.setText(Messages.getString("ServerConnectionsFrame.22")); //$NON-NLS-1$
		panel_5.add(allCheckBox_Connection);
		
		JPanel setpoint_panel = new JPanel();
		// Same project and floor test as the connections filter, applied to setpoint rows.
		RowFilter<Object,Object> spfilter = new RowFilter<Object,Object>() {
			@Override public boolean include(RowFilter.Entry entry){
				String sproject = (String)entry.getValue(0);
				String sfloor = (String)entry.getValue(1);
				String ssection = (String)entry.getValue(2);
				boolean bvisible = true;
				if(!btreeshowall){
					if(sTreeFloorSelected.equals("")){//only a project is shown
						if(sproject.equals(sTreeProjectSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}else{//project and a floor is shown, but no sections
						if(sproject.equals(sTreeProjectSelected) && sfloor.equals(sTreeFloorSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}
				}
				return bvisible;
			}
		};
		TableRowSorter<TableModel> spsorter = new TableRowSorter<TableModel>(spTableModel);
		spsorter.setRowFilter(spfilter);
		
		// Same project and floor test, applied to the offset rows.
		RowFilter<Object,Object> offsetfilter = new RowFilter<Object,Object>() {
			@Override public boolean include(RowFilter.Entry entry){
				String sproject = (String)entry.getValue(0);
				String sfloor = (String)entry.getValue(1);
				String ssection = (String)entry.getValue(2);
				boolean bvisible = true;
				if(!btreeshowall){
					if(sTreeFloorSelected.equals("")){//only a project is shown
						if(sproject.equals(sTreeProjectSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}else{//project and a floor is shown, but no sections
						if(sproject.equals(sTreeProjectSelected) && sfloor.equals(sTreeFloorSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}
				}
				return bvisible;
			}
		};
		TableRowSorter<TableModel> offsetsorter = new TableRowSorter<TableModel>(offsetTableModel);
		offsetsorter.setRowFilter(offsetfilter);
		
		// Same project and floor test, written for the BMS command rows.
		RowFilter<Object,Object> bmscmdfilter = new RowFilter<Object,Object>() {
			@Override public boolean include(RowFilter.Entry entry){
				String sproject = (String)entry.getValue(0);
				String sfloor = (String)entry.getValue(1);
				String ssection = (String)entry.getValue(2);
				boolean bvisible = true;
				if(!btreeshowall){
					if(sTreeFloorSelected.equals("")){//only a project is shown
						if(sproject.equals(sTreeProjectSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}else{//project and a floor is shown, but no sections
						if(sproject.equals(sTreeProjectSelected) && sfloor.equals(sTreeFloorSelected)){
							bvisible = true;
						}else{
							bvisible = false;
						}
					}
				}
				return bvisible;
			}
		};
		TableRowSorter<TableModel> bmscmdsorter = new TableRowSorter<TableModel>(bmscmdTableModel);
		bmscmdsorter.setRowFilter(offsetfilter);
		
		
		// JTabbedPane.add(Component) titles the tab with the component's name, so setName supplies
		// the verify tab's title.
		verifyFrame = new VerifyListFrame(false);
		verifyFrame.setName(Messages.getString("ServerConnectionsFrame.25")); //$NON-NLS-1$
		verifyFrame.setTitle(""); //$NON-NLS-1$
		tabbedPane.add(verifyFrame);
		JPanel sp_panel = new JPanel();
		sp_panel.setLayout(new BorderLayout());
		tabbedPane.addTab(Messages.getString("ServerConnectionsFrame.27"), null, sp_panel, null); //$NON-NLS-1$
		JScrollPane sp_scrollPane = new JScrollPane();
		sp_panel.add(sp_scrollPane);

		comp_offset_panel = new JPanel();
		comp_offset_panel.setLayout(new BorderLayout());
		tabbedPane.addTab(Messages.getString("ServerConnectionsFrame.28"), null, comp_offset_panel, null); //$NON-NLS-1$
		offset_scrollPane = new JScrollPane();
		comp_offset_panel.add(offset_scrollPane);
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout_3 = new FlowLayout();
		flowLayout_3.setAlignment(FlowLayout.RIGHT);
		panel.setLayout(flowLayout_3);
		comp_offset_panel.add(panel, BorderLayout.NORTH);
		
		JLabel compensationOffsetToLabel = new JLabel();
		compensationOffsetToLabel.setText(Messages.getString("ServerConnectionsFrame.29")); //$NON-NLS-1$
		panel.add(compensationOffsetToLabel);
		
		bmscmd_panel = new JPanel();
		bmscmd_panel.setLayout(new BorderLayout());
		tabbedPane.addTab("BMS command", null, bmscmd_panel, null); //$NON-NLS-1$
		
		bmscmd_scrollPane = new JScrollPane();
		// The scroll pane starts without a viewport; setViewportView further down creates one when
		// the table is attached.
		bmscmd_scrollPane.setViewport(null);
		bmscmd_panel.add(bmscmd_scrollPane);
		
		JPanel bmspanel = new JPanel();
		FlowLayout flowLayout_4 = new FlowLayout();
		flowLayout_4.setAlignment(FlowLayout.RIGHT);
		bmspanel.setLayout(flowLayout_4);
		bmscmd_panel.add(bmspanel, BorderLayout.NORTH);
		
		JLabel bmscmdToLabel = new JLabel();
		bmscmdToLabel.setText("BMS command:"); //$NON-NLS-1$
		bmspanel.add(bmscmdToLabel);
		
		// The six command checkboxes map in this order to bits 0 to 5 of the value built by
		// getBmsCmd.
		openCheckBox = new JCheckBox();
		openCheckBox.setText("Open");
		bmspanel.add(openCheckBox);
		
		closeCheckBox = new JCheckBox();
		closeCheckBox.setText("Close");
		bmspanel.add(closeCheckBox);
		
		emergencyCheckBox = new JCheckBox();
		emergencyCheckBox.setText("Emergency");
		bmspanel.add(emergencyCheckBox);
		
		backoffActiveCheckBox = new JCheckBox();
		backoffActiveCheckBox.setText("Backoff Active");
		bmspanel.add(backoffActiveCheckBox);
		
		maxHeatCheckBox = new JCheckBox();
		maxHeatCheckBox.setText("MaxHeat");
		bmspanel.add(maxHeatCheckBox);
		
		occBackoffActiveCheckBox = new JCheckBox();
		occBackoffActiveCheckBox.setText("Occ Backoff Active");
		bmspanel.add(occBackoffActiveCheckBox);
		
		JButton runbmscmdButton = new JButton();
		runbmscmdButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				batchBmsCmdChange(e);
			}
		});
		runbmscmdButton.setText("Run");
		bmspanel.add(runbmscmdButton);
		
		// Works like the other "All" boxes but toggles only bmscmdTableModel through setActive.
		JCheckBox allBmscmdCheckBox_1 = new JCheckBox();
		allBmscmdCheckBox_1.setSelected(true);
		allBmscmdCheckBox_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bactive = allBmscmdCheckBox_1.isSelected();
				for(int i=0;i<bmscmdTableModel.getRowCount();i++){
					Boolean bmodelrowactive = (Boolean)bmscmdTableModel.getValueAt(i, 5);
					String project = (String)bmscmdTableModel.getValueAt(i, 0);
					String floor = (String)bmscmdTableModel.getValueAt(i, 1);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bmodelrowactive.booleanValue() != bactive && bvisible){//a change needs to be done
						bmscmdTableModel.setActive(i, bactive);
					}
				}
			}
		});
		allBmscmdCheckBox_1.setText("All");
		bmspanel.add(allBmscmdCheckBox_1);
		
		// Offset is typed as a whole number; batchOffsetChange silently ignores any text that
		// Integer.parseInt rejects.
		offset_textField = new JTextField();
		offset_textField.setColumns(3);
		panel.add(offset_textField);
		offset_celsiusRadioButton = new JRadioButton();
		offset_buttonGroup.add(offset_celsiusRadioButton);
		offset_celsiusRadioButton.setSelected(true);
		offset_celsiusRadioButton.setText(Messages.getString("ServerConnectionsFrame.31")); //$NON-NLS-1$
		panel.add(offset_celsiusRadioButton);
		offset_fahrenheitRadioButton = new JRadioButton();
		offset_buttonGroup.add(offset_fahrenheitRadioButton);
		offset_fahrenheitRadioButton.setText(Messages.getString("ServerConnectionsFrame.32")); //$NON-NLS-1$
		panel.add(offset_fahrenheitRadioButton);
		JButton runBatchOffsetButton = new JButton();
		runBatchOffsetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				batchOffsetChange(e);
			}
		});
		runBatchOffsetButton.setText(Messages.getString("ServerConnectionsFrame.33")); //$NON-NLS-1$
		panel.add(runBatchOffsetButton);
		
		final JCheckBox allOffset_CheckBox = new JCheckBox();
		allOffset_CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bactive = allOffset_CheckBox.isSelected();
				for(int i=0;i<offsetTableModel.getRowCount();i++){
					Boolean bmodelrowactive = (Boolean)offsetTableModel.getValueAt(i, 5);
					String project = (String)offsetTableModel.getValueAt(i, 0);
					String floor = (String)offsetTableModel.getValueAt(i, 1);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bmodelrowactive.booleanValue() != bactive && bvisible){//a change needs to be done
						offsetTableModel.setActive(i, bactive);
					}
				}
			}
		});
		allOffset_CheckBox.setSelected(true);
		allOffset_CheckBox.setMargin(new Insets(2, 50, 2, 50));
		allOffset_CheckBox.setText(Messages.getString("ServerConnectionsFrame.35")); //$NON-NLS-1$
		panel.add(allOffset_CheckBox);
		
		
		// Each table gets the shared centring renderer for String columns and its own filtering
		// sorter.
		setpointTable = new JTable(spTableModel);
		setpointTable.setDefaultRenderer(String.class, defaultTableRenderer);
		setpointTable.setRowSorter(spsorter);
		offsetTable = new JTable(offsetTableModel);
		offsetTable.setDefaultRenderer(String.class, defaultTableRenderer);
		offsetTable.setRowSorter(offsetsorter);
		bmscmdTable = new JTable(bmscmdTableModel);
		bmscmdTable.setDefaultRenderer(String.class, defaultTableRenderer);
		bmscmdTable.setRowSorter(bmscmdsorter);
		sp_scrollPane.setViewportView(setpointTable);
		offset_scrollPane.setViewportView(offsetTable);
		bmscmd_scrollPane.setViewportView(bmscmdTable);
		
		JPanel panel_1 = new JPanel();
		FlowLayout flowLayout_1 = new FlowLayout();
		flowLayout_1.setAlignment(FlowLayout.RIGHT);
		panel_1.setLayout(flowLayout_1);
		sp_panel.add(panel_1, BorderLayout.NORTH);
		
		JLabel globalSetpointLabel = new JLabel();
		globalSetpointLabel.setText(Messages.getString("ServerConnectionsFrame.36")); //$NON-NLS-1$
		panel_1.add(globalSetpointLabel);
		// Setpoint may be typed with decimals; batchSetpointChange truncates it to an int for the
		// range check.
		sp_textField = new JTextField();
		sp_textField.setColumns(3);
		panel_1.add(sp_textField);
		celsiusRadioButton = new JRadioButton();
		celsiusRadioButton.setText(Messages.getString("ServerConnectionsFrame.38")); //$NON-NLS-1$
		celsiusRadioButton.setSelected(true);
		sp_unit_buttonGroup.add(celsiusRadioButton);
		panel_1.add(celsiusRadioButton);
		sp_fahrenheitRadioButton = new JRadioButton();
		sp_unit_buttonGroup.add(sp_fahrenheitRadioButton);
		sp_fahrenheitRadioButton.setText(Messages.getString("ServerConnectionsFrame.39")); //$NON-NLS-1$
		panel_1.add(sp_fahrenheitRadioButton);
		JButton runBatchSetpointButton = new JButton();
		runBatchSetpointButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				batchSetpointChange(e);
			}
		});
		runBatchSetpointButton.setText(Messages.getString("ServerConnectionsFrame.40")); //$NON-NLS-1$
		panel_1.add(runBatchSetpointButton);
		// Toggles the active flag only on setpoint rows that the current tree selection shows.
		final JCheckBox allCheckBox = new JCheckBox();
		allCheckBox.setSelected(true);
		allCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean bactive = allCheckBox.isSelected();
				for(int i=0;i<spTableModel.getRowCount();i++){
					Boolean bmodelrowactive = (Boolean)spTableModel.getValueAt(i, 5);
					String project = (String)spTableModel.getValueAt(i, 0);
					String floor = (String)spTableModel.getValueAt(i, 1);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bmodelrowactive.booleanValue() != bactive && bvisible){//a change needs to be done
						spTableModel.setActive(i, bactive);
					}
				}
			}
		});
		allCheckBox.setMargin(new Insets(2, 50, 2, 50));
		allCheckBox.setText(Messages.getString("ServerConnectionsFrame.42")); //$NON-NLS-1$
		panel_1.add(allCheckBox);
		
		JPanel panel_tree = new JPanel();
		panel_tree.setLayout(new BorderLayout());
		splitPane.setLeftComponent(panel_tree);
		JScrollPane treescrollPane = new JScrollPane();
		panel_tree.add(treescrollPane);
		JPanel panel_2 = new JPanel();
		panel_2.setLayout(new BorderLayout());
		panel_2.setAutoscrolls(true);
		treescrollPane.setViewportView(panel_2);
		// Starts with an empty placeholder root; loadProjectsList later swaps in rootNode with
		// setRoot.
		servermodel = new DefaultTreeModel(new DefaultMutableTreeNode());
		tree = new JTree(servermodel);
		tree.setAutoscrolls(true);
		// Selection changes only update the filter fields; the tables refilter on the next
		// one-second timer tick.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				tree_valueChanged(e);
			}
		});
		panel_2.add(tree);
		
		// Progress row along the bottom of the content pane: the connect pass writes status text
		// on the left and percent progress on the right.
		JPanel progresspanel = new JPanel();
		getContentPane().add(progresspanel, BorderLayout.SOUTH);
		progresspanel.setLayout(new BorderLayout());
		JPanel progress_panel1 = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setHgap(0);
		flowLayout.setVgap(0);
		progress_panel1.setLayout(flowLayout);
		progresspanel.add(progress_panel1);
		connectingLabel = new JLabel();
		progress_panel1.add(connectingLabel);
		JPanel progress_panel2 = new JPanel();
		progresspanel.add(progress_panel2, BorderLayout.EAST);
		connectionsProgressBar = new JProgressBar();
		progress_panel2.add(connectionsProgressBar);
	}
	
	/**
	 * Zips the fixed set of log and settings files from the user's home folder into one archive
	 * the user picks.
	 */
	protected void saveLogFileMenuItem_actionPerformed(ActionEvent e) {
		JFileChooser logfileChooser = new JFileChooser();
		javax.swing.filechooser.FileFilter fileFilter = new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File f) {
				// Lets through .zip files plus directories so the user can still browse folders.
				if(f==null){
					return false;
				} else if(f.getName() == null){
					return false;
				}else if(f.getName().endsWith(".zip")){ //$NON-NLS-1$
					return true;
				}else if(f.isDirectory()){
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return Messages.getString("ServerConnectionsFrame.0"); //$NON-NLS-1$
			}
		};
		logfileChooser.setFileFilter(fileFilter);
		logfileChooser.setDialogTitle(Messages.getString("ServerConnectionsFrame.45")); //$NON-NLS-1$
		logfileChooser.setMultiSelectionEnabled(false);
		logfileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		logfileChooser.setCurrentDirectory(new File(System.getProperty("user.home") + Main.getSep() + "My Documents"));
		logfileChooser.setSelectedFile(new File(System.getProperty("user.home") + Main.getSep() + "My Documents" + Main.getSep() + "logs"));
		if(logfileChooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
			String sFilePath = logfileChooser.getSelectedFile().getAbsolutePath();
			// Appends ".zip" only when the path does not already contain it anywhere, so "logs"
			// becomes "logs.zip" while "a.zip.old" is kept as is.
			if(!sFilePath.contains(".zip")){ //$NON-NLS-1$
				sFilePath = sFilePath + ".zip"; //$NON-NLS-1$
			}
			try {
				File logfile = new File(sFilePath);
				// The stream below opens in append mode, so an old file is deleted first to start
				// a new archive instead of writing after its end.
				if(logfile.exists()){
					logfile.delete();
				}
				// Exact names only: the terminal log, the properties file and server logs numbered
				// 0 to 4.
				java.io.FilenameFilter filterlogfiles = new java.io.FilenameFilter(){
					public boolean accept(java.io.File dir, String name) {
						if(name.equals("terminal.log"))return true;
						if(name.equals("bacs.properties"))return true;
						if(name.equals("serverlog.0"))return true;
						if(name.equals("serverlog.1"))return true;
						if(name.equals("serverlog.2"))return true;
						if(name.equals("serverlog.3"))return true;
						if(name.equals("serverlog.4"))return true;
						return false;
					}
				};
				String[] filestoadd = (String []) null;
		        File homeDir = new File(System.getProperty("user.home"));
		        filestoadd = homeDir.list(filterlogfiles);
				ZipOutputStream out = null;
				byte[] buf = new byte[1024];
				out = new ZipOutputStream(new FileOutputStream(sFilePath,true));
				for(int i=0;i<filestoadd.length;i++){
					String filetoadd = System.getProperty("user.home") + Main.getSep() + filestoadd[i];
					FileInputStream in = new FileInputStream(filetoadd);
					File ftoadd = new File(filetoadd);
					// Entries take just the file name, so the archive is flat with no folder
					// paths.
					out.putNextEntry(new ZipEntry(ftoadd.getName()));
					int len;
					// Copies in 1 KB chunks until read returns -1 at end of file.
					while((len = in.read(buf)) > 0) {
						out.write(buf,0,len);
					}
					out.closeEntry();
					in.close();
				}
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Shows the About dialog as a modal dialog centred over this frame.
	 */
	protected void aboutMenuItem_actionPerformed(ActionEvent e) {
		JDialog dialog = new About(this,true);
		Point loc = getLocation();
		// Centres the dialog on the frame: with the frame at x 100 and 800 wide and a dialog 300
		// wide, x = 400 - 150 + 100 = 350; y is worked out the same way.
		dialog.setLocation((getWidth()/2) - (dialog.getWidth()/2) + loc.x, (getHeight()/2) - (dialog.getHeight()/2) + loc.y);
		dialog.setVisible(true);
	}

	/**
	 * Appends the verify tab's text, headed with a timestamp, to a text file the user picks.
	 */
	protected void exportVerifyMenuItem_actionPerformed(ActionEvent e) {
		String sFilePath = "c:\\verify.txt";
		JFileChooser fc = new JFileChooser();
		ExportSetupPanel jp = new ExportSetupPanel(true);
		fc.setAccessory(jp);
		String sPath = "";
		// Starts the chooser in the folder of the last setup export by cutting the file name off
		// its path, so "/home/u/docs/setup.exp" gives "/home/u/docs/".
		File fileExist = new File(Main.getProperties().getLastSetupExp());
		String sName = fileExist.getName();
		sPath = fileExist.getAbsolutePath();
		if(!sName.equals("My Documents")){
			sPath = sPath.replace(sName, ""); //$NON-NLS-1$
		}
		if(!sPath.equals("")){
			fc.setCurrentDirectory(new File(sPath));
		}
		if(fc.showSaveDialog(this)==JFileChooser.APPROVE_OPTION){
			sFilePath = fc.getSelectedFile().getAbsolutePath();
			if(!sFilePath.contains(".txt")){ //$NON-NLS-1$
				sFilePath = sFilePath + ".txt"; //$NON-NLS-1$
			}
			try {
				// Append mode, so each export adds a new time-stamped block to the same file
				// rather than replacing it.
				FileOutputStream exportFile = new FileOutputStream(sFilePath,true);
				PrintStream p = new PrintStream(exportFile);
				Calendar c = new GregorianCalendar();
				// Uses day, two-digit month and four-digit year, then 24-hour time; %tT takes the
				// first ordinary argument, which is the same calendar.
				String time = String.format("%1$te %1$tm %1$tY %tT",c);
				p.println(Messages.getString("ServerConnectionsFrame.70") + time); //$NON-NLS-1$
				p.println(verifyFrame.toTextVerifyExport());
				p.close();
			} catch (FileNotFoundException e1) {
			}
		}
	}

	/**
	 * Sends the command value built from the checkboxes to each visible, active BMS row, then
	 * records the outcome in that row.
	 */
	protected void batchBmsCmdChange(ActionEvent e) {
		// First pass blanks the command and time of the target rows, so a row that fails in the
		// second pass shows no command next to its failure text.
		for(int i=0;i<bmscmdTableModel.getRowCount();i++){//start with clearing lastupdated ROW
			String floor = (String)bmscmdTableModel.getValueAt(i, 1);
			String project = (String)bmscmdTableModel.getValueAt(i, 0);
			Boolean bactive = (Boolean)bmscmdTableModel.getValueAt(i, 5);
			boolean bvisible = true;
			if(!btreeshowall){
				if(sTreeFloorSelected.equals("")){//only a project is shown
					if(project.equals(sTreeProjectSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}else{//project and a floor is shown, but no sections
					if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}
			}
			if(bvisible && bactive){
				bmscmdTableModel.setBmsCmd("",i);
				bmscmdTableModel.setBmsCmdLastUpdated("", i);
			}
		}
		for(int i=0;i<bmscmdTableModel.getRowCount();i++){
			// Column 6 holds the controller address used to address the send.
			String sip = (String)bmscmdTableModel.getValueAt(i, 6);		
			Boolean bactive = (Boolean)bmscmdTableModel.getValueAt(i, 5);
			String floor = (String)bmscmdTableModel.getValueAt(i, 1);
			String project = (String)bmscmdTableModel.getValueAt(i, 0);
			boolean bvisible = true;
			if(!btreeshowall){
				if(sTreeFloorSelected.equals("")){//only a project is shown
					if(project.equals(sTreeProjectSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}else{//project and a floor is shown, but no sections
					if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}
			}
			if(bvisible && bactive){
				// Built again for each row; the value is the same each time because the checkboxes
				// do not change during the loop.
				int bmscmd = getBmsCmd();
				boolean bsuccess = Main.getNetworkModel().batchBmsCmdChange(bmscmd, sip);
				if(bsuccess){
					bmscmdTableModel.setBmsCmd(bmscmd + "", i);
					Calendar c = new GregorianCalendar();
					// Same timestamp layout as the export header but separated with dashes.
					String time = String.format("%1$te-%1$tm-%1$tY %tT",c);
					bmscmdTableModel.setBmsCmdLastUpdated(time,i);
				}else{
					bmscmdTableModel.setBmsCmdLastUpdated(Messages.getString("ServerConnectionsFrame.76"), i);
				}
			}
		}
	}
	
	/**
	 * Packs the six checkboxes into an int with weights 1, 2, 4, 8, 16 and 32, so the result runs
	 * from 0 to 63; ticking Open and Emergency gives 1 + 4 = 5.
	 */
	private int getBmsCmd() {
		boolean bits[] = new boolean[6];
		bits[0] = openCheckBox.isSelected();
		bits[1] = closeCheckBox.isSelected();
		bits[2] = emergencyCheckBox.isSelected();
		bits[3] = backoffActiveCheckBox.isSelected();
		bits[4] = maxHeatCheckBox.isSelected();
		bits[5] = occBackoffActiveCheckBox.isSelected();
		int i = 0;
		for(int j=0;j<bits.length;j++){
			if(bits[j]){
				// Math.pow returns a double; the compound assignment casts the sum back to int.
				i += Math.pow(2, j);
			}
		}
		Object value = new Integer(i);
		return (Integer)value;
	}

	/**
	 * Sends one temperature offset to every visible, active offset row, in two passes like the BMS
	 * command.
	 */
	protected void batchOffsetChange(ActionEvent e) {
		//validate offset value
		String offset = offset_textField.getText();
		try{
			// A non-integer entry such as "2.5" throws here; the empty catch below then ends the
			// action with no message.
			int noffset = Integer.parseInt(offset);
			if(offset_fahrenheitRadioButton.isSelected()){
				// In Fahrenheit mode the value is converted with scaleFtoScaleC, truncated toward
				// zero, and the string to send is replaced by that integer.
				double sp1_c = MicroMessage.scaleFtoScaleC(Double.parseDouble(offset));
				noffset = (int) sp1_c;
				offset = Integer.toString(noffset);
			}
			// Accepts 0 to 10 inclusive after conversion: "4" in Celsius is sent as "4", while
			// "12" only raises the warning dialog.
			if((noffset>=0) && (noffset<=10)){
				for(int i=0;i<offsetTableModel.getRowCount();i++){//start with clearing offset lastupdated column
					String floor = (String)offsetTableModel.getValueAt(i, 1);
					String project = (String)offsetTableModel.getValueAt(i, 0);
					Boolean bactive = (Boolean)offsetTableModel.getValueAt(i, 5);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					// Blanks offset and time first so that rows which then fail keep no stale
					// offset.
					if(bvisible && bactive){
						offsetTableModel.setOffset("",i);
						offsetTableModel.setOffsetLastUpdated("", i);
					}
				}
				for(int i=0;i<offsetTableModel.getRowCount();i++){					
					String sip = (String)offsetTableModel.getValueAt(i, 6);		
					Boolean bactive = (Boolean)offsetTableModel.getValueAt(i, 5);
					String floor = (String)offsetTableModel.getValueAt(i, 1);
					String project = (String)offsetTableModel.getValueAt(i, 0);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bvisible && bactive){
						// The network model reports success per controller address; a failure
						// writes the failure text into the time column only.
						boolean bsuccess = Main.getNetworkModel().batchTempCompOffsetChange(offset, sip);
						if(bsuccess){
							offsetTableModel.setOffset(offset_textField.getText(), i);
							Calendar c = new GregorianCalendar();
							String time = String.format("%1$te-%1$tm-%1$tY %tT",c);
							offsetTableModel.setOffsetLastUpdated(time,i);
						}else{
							offsetTableModel.setOffsetLastUpdated(Messages.getString("ServerConnectionsFrame.76"), i);
						}
					}
				}
			}else{
				JOptionPane.showMessageDialog(this, Messages.getString("ServerConnectionsFrame.77"), Messages.getString("ServerConnectionsFrame.78"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}catch(NumberFormatException ex){
		}
	}

	/**
	 * Sends one setpoint to every visible, active setpoint row and records the result per row.
	 */
	protected void batchSetpointChange(ActionEvent e) {
		//validate setpoint value
		String sp1 = sp_textField.getText();
		try{
			// Parses as a double and truncates for the range check: in Celsius "21.7" checks as 21
			// and the string "21.7" is what gets sent.
			int dsp1 = (int)Double.parseDouble(sp1);
			if(sp_fahrenheitRadioButton.isSelected()){
				// Fahrenheit input is converted with FtoC and truncated; only in this mode is the
				// string to send replaced by the integer result.
				double sp1_c = MicroMessage.FtoC(Double.parseDouble(sp1));
				dsp1 = (int)sp1_c;
				sp1 = Integer.toString(dsp1);
			}
			// Accepts 16 to 30 inclusive; anything outside shows a warning whose text depends on
			// the selected unit.
			if((dsp1>=16) && (dsp1<=30)){
				for(int i=0;i<spTableModel.getRowCount();i++){//start with clearing setpoint lastupdated column
					String floor = (String)spTableModel.getValueAt(i, 1);
					String project = (String)spTableModel.getValueAt(i, 0);
					Boolean bactive = (Boolean)spTableModel.getValueAt(i, 5);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bvisible && bactive){
						spTableModel.setSetpoint("",i);
						spTableModel.setSpLastUpdated("", i);
					}
				}
				for(int i=0;i<spTableModel.getRowCount();i++){
					String sip = (String)spTableModel.getValueAt(i, 6);		
					Boolean bactive = (Boolean)spTableModel.getValueAt(i, 5);
					String floor = (String)spTableModel.getValueAt(i, 1);
					String project = (String)spTableModel.getValueAt(i, 0);
					boolean bvisible = true;
					if(!btreeshowall){
						if(sTreeFloorSelected.equals("")){//only a project is shown
							if(project.equals(sTreeProjectSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}else{//project and a floor is shown, but no sections
							if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
								bvisible = true;
							}else{
								bvisible = false;
							}
						}
					}
					if(bvisible && bactive){
						// Prints the target address to standard output before each send.
						System.out.println(Messages.getString("ServerConnectionsFrame.3") + sip); //$NON-NLS-1$
						boolean bsuccess = Main.getNetworkModel().batchSetpointChange(sp1, sip);
						if(bsuccess){
							spTableModel.setSetpoint(sp_textField.getText(),i);
							Calendar c = new GregorianCalendar();
							String time = String.format("%1$te-%1$tm-%1$tY %tT",c);
							spTableModel.setSpLastUpdated(time, i);
						}else{
							spTableModel.setSpLastUpdated(Messages.getString("ServerConnectionsFrame.84"), i);
						}
					}
				}
			}else{
				if(sp_fahrenheitRadioButton.isSelected()){
					JOptionPane.showMessageDialog(this, Messages.getString("ServerConnectionsFrame.85"), Messages.getString("ServerConnectionsFrame.86"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}else{
					JOptionPane.showMessageDialog(this, Messages.getString("ServerConnectionsFrame.87"), Messages.getString("ServerConnectionsFrame.88"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}catch(NumberFormatException ex){
		}
	}
	
	/**
	 * Rebuilds the verify tab by comparing each connected section's saved network with the one the
	 * live controller reports.
	 */
	protected void verifyAll(ActionEvent e) {
		verifyFrame.clearList();
		// Switches to the verify tab, which the constructor added second, so the results are in
		// view.
		tabbedPane.setSelectedIndex(1);
		for(int i=0;i<mcTableModel.getRowCount();i++){
			String sstate = (String)mcTableModel.getValueAt(i, 4);	
			Boolean bactive = (Boolean)mcTableModel.getValueAt(i, 5);
			String sip = (String)mcTableModel.getValueAt(i, 3);
			String section = (String)mcTableModel.getValueAt(i, 2);
			String floor = (String)mcTableModel.getValueAt(i, 1);				
			String project = (String)mcTableModel.getValueAt(i, 0);
			boolean bvisible = true;
			if(!btreeshowall){
				if(sTreeFloorSelected.equals("")){//only a project is shown
					if(project.equals(sTreeProjectSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}else{//project and a floor is shown, but no sections
					if(project.equals(sTreeProjectSelected) && floor.equals(sTreeFloorSelected)){
						bvisible = true;
					}else{
						bvisible = false;
					}
				}
			}
			// Active rows in these two states are skipped on purpose; the empty branch stops them
			// from reaching the checks below. Only rows in the third state that are visible are
			// checked.
			if((sstate.equals(Messages.getString("ServerConnectionsFrame.90")) && bactive)
					|| (sstate.equals(Messages.getString("ServerConnectionsFrame.91")) && bactive)){
			}else if(sstate.equals(Messages.getString("ServerConnectionsFrame.92")) && bvisible){
				verifyFrame.addList(Main.getNetworkModel().getVerifyList(sip));
				// Extracts the section's .bfp entry from the project archive to a temp file so it
				// can be deserialized; the temp file is deleted at the end either way.
				String stempPath = getFileInZip(project, section);
				GraphChanges prjChanges = (GraphChanges)ServerConnectionsFrame.readObject(stempPath);
				if(prjChanges!=null){
					NetworkSerialized checkObj = prjChanges.getSaveObj();
					// A saved network without nodes gets an empty array, so the comparison always
					// receives a list.
					if(checkObj.getNodeList()==null){
						checkObj.setNodeList(new NodeSerialized[]{});
					}
					List<NetworkCompareMessage> errorMsgs = Main.getNetworkModel().compareSerializable(sip, checkObj);
					verifyFrame.addList(errorMsgs);
				}
				File fdelete = new File(stempPath);
				fdelete.delete();
			}
		}
	}

	/**
	 * Lets the user pick a .prj file and, when it is not already listed, adds it to the project
	 * list, the tree and the saved settings.
	 */
	protected void addProject(ActionEvent e) {
		String sproject = browseToProject(this);
		// The wait cursor covers the tree build, which opens the archive and reads every .bfp
		// entry.
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if(!sproject.equals("")){
			if(!prjTableModel.checkProjectExist(sproject)){
				prjTableModel.addRow(sproject);
				// Requires loadProjectsList to have run first, since rootNode is created there.
				rootNode.add(getProjectTree(sproject));
				servermodel.reload();
				// Persists the list at once, so the project is still there after a restart.
				saveProjectsList();
				Main.getProperties1stLoad().setLastProject(sproject);
				Main.saveProperties();
			}else{
				JOptionPane.showMessageDialog(this, Messages.getString("ServerConnectionsFrame.94"), Messages.getString("ServerConnectionsFrame.95"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	
	/**
	 * Returns the chosen project path with ".prj" added when missing, or "" when the dialog is
	 * cancelled.
	 */
	public String browseToProject(Component callingframe) {
		JFileChooser fileChooser = initFileChooser();
		String sdefaultdir = getProjectPath();
		// Falls back to the home folder when no last-project folder can be derived.
		if(sdefaultdir.equals("")){//set default projects dir (browse should start in last accessed directory)
			sdefaultdir = System.getProperty("user.home"); //$NON-NLS-1$
		}
		String sFilePath = ""; //$NON-NLS-1$
		fileChooser.setDialogTitle(Messages.getString("ServerConnectionsFrame.99")); //$NON-NLS-1$
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setCurrentDirectory(new File(sdefaultdir));
		if(fileChooser.showOpenDialog(callingframe)==JFileChooser.APPROVE_OPTION){
			sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
			if(!sFilePath.contains(".prj")){ //$NON-NLS-1$
				sFilePath = sFilePath + ".prj"; //$NON-NLS-1$
			}
		}else{
			return ""; //$NON-NLS-1$
		}
		return sFilePath;
	}

	/**
	 * Derives the folder of the last opened project by removing its file name from the absolute
	 * path, so "/p/site.prj" gives "/p/"; a name equal to the localized text is left in place.
	 */
	public static String getProjectPath() {
		String sPath = ""; //$NON-NLS-1$
		File fileExist = new File(Main.getProperties().getLastProject());
		String sName = fileExist.getName();
		sPath = fileExist.getAbsolutePath();
		if(!sName.equals(Messages.getString("ServerConnectionsFrame.104"))){ //$NON-NLS-1$
			sPath = sPath.replace(sName, ""); //$NON-NLS-1$
		}
		return sPath;
	}
	
	/**
	 * Builds a chooser that lists only .prj files and folders.
	 */
	private JFileChooser initFileChooser(){
		JFileChooser filechooser = new JFileChooser();
		javax.swing.filechooser.FileFilter fileFilter = new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File f) {
				if(f==null){
					return false;
				} else if(f.getName() == null){
					return false;
				}else if(f.getName().endsWith(".prj")){ //$NON-NLS-1$
					return true;
				}else if(f.isDirectory()){
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return Messages.getString("ServerConnectionsFrame.107"); //$NON-NLS-1$
			}
		};
		filechooser.setFileFilter(fileFilter);
		return filechooser;
	}

	/**
	 * Stores a new public host name; the change applies only after a restart, so the user is
	 * offered an immediate shutdown.
	 */
	protected void changeServerHostName(ActionEvent e) {
		String shostname = Main.getProperties1stLoad().getServerHostAddress();
		shostname = (String)JOptionPane.showInputDialog(this, "Enter server hostname", "Public Hostname", JOptionPane.PLAIN_MESSAGE, null, null, shostname);
		// A null result means Cancel and leaves the setting alone; any other text, empty included,
		// is stored.
		if(shostname != null){
			Main.getProperties1stLoad().setServerHostAddress(shostname);
			Main.saveProperties();
			int nans1 = JOptionPane.showConfirmDialog(this, "Restart MLM Server for the changes to take effect. Close MLM Server now?",
					"Application Shutdown", JOptionPane.YES_NO_OPTION);
			if(nans1==JOptionPane.YES_OPTION){
				Main.quit();
			}
		}
	}
	
	/**
	 * Stores a new RMI port only when the text parses as an integer.
	 */
	protected void changeServerIpPort(ActionEvent e) {
		String sport = Main.getProperties1stLoad().getRmiServerPort();
		sport = (String)JOptionPane.showInputDialog(this, Messages.getString("ServerConnectionsFrame.108"), Messages.getString("ServerConnectionsFrame.109"), JOptionPane.PLAIN_MESSAGE, null, null, sport);
		if(sport != null){
			// -1 marks a failed parse, so a typed "-1" is treated as invalid and not saved.
			int nport = -1;
			try {
				nport = Integer.parseInt(sport);
			} catch (NumberFormatException e2) {
				e2.printStackTrace();
			}
			if(nport != -1){
				Main.getProperties1stLoad().setRmiServerPort(sport);
				Main.saveProperties();
			}
		}
	}

	/**
	 * Repaints all four tables and, through their sorters, re-applies the tree filter.
	 */
	protected void timer_updateTable(ActionEvent e) {
		mcTableModel.fireTableDataChanged();
		spTableModel.fireTableDataChanged();
		offsetTableModel.fireTableDataChanged();
		bmscmdTableModel.fireTableDataChanged();
	}
	
	/**
	 * Starts a retry pass when none exists or the last has finished, so passes never overlap.
	 */
	protected void timer_reconnect(ActionEvent e) {
		if(retryconnworker==null){
			retryconnworker = new RetryConnectWorker();
			retryconnworker.execute();
		}else if(retryconnworker.isDone()){
			retryconnworker = new RetryConnectWorker();
			retryconnworker.execute();
		}
	}
	
	/**
	 * Runs on the retry worker thread and walks the connection rows, logging on again to active
	 * controllers in three states. In two of those states the old controller is removed from the
	 * network model before the new log-on. It returns true in every case.
	 */
	protected boolean retryConnect(){
		List<String> erroriplist = new ArrayList<String>();
		ConnectFrame connectFrame = new ConnectFrame(null, true);
		for(int i=0;i<mcTableModel.getRowCount();i++){
			// Checked on each row, so a connect pass that starts partway through stops this retry
			// from touching the remaining rows.
			if(bConnecting == false){
				String sstate = (String)mcTableModel.getValueAt(i, 4);		
				String sip = (String)mcTableModel.getValueAt(i, 3);
				String port = Messages.getString("ServerConnectionsFrame.4"); //$NON-NLS-1$
				// Splits the stored address into host and port at the localized separator; without
				// a port part the whole value is the host and the default port is used.
				String[] tmpsplitip_port = sip.split(Messages.getString("ServerConnectionsFrame.5")); //$NON-NLS-1$
				if(tmpsplitip_port.length > 1){
					port = tmpsplitip_port[1];
				}
				String stype = "TCPIP"; 
				Boolean bactive = (Boolean)mcTableModel.getValueAt(i, 5);
				if(sstate.equals(Messages.getString("ServerConnectionsFrame.90")) && bactive){//retry connection
					String[] cs = new String[]{stype,tmpsplitip_port[0]};  //contype , mcu ip             
					// The trailing true asks for a log-on, as the other calls to
					// setConnectionType_Connection in this class do.
					connectFrame.setConnectionType_Connection(cs, port, true); //logon
					DevLog.logApp("try reconnect " + sip);
					try {
						// Waits 3 seconds between controllers; an interrupt is printed and the
						// loop carries on.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else if(sstate.equals(Messages.getString("ServerConnectionsFrame.91")) && bactive){//disconnect first
					DevLog.logApp(Messages.getString("ServerConnectionsFrame.15") + sip); //$NON-NLS-1$
					Main.getNetworkModel().removeMasterController(sip,true);
					String[] cs = new String[]{stype,tmpsplitip_port[0]};  //contype , mcu ip             
					connectFrame.setConnectionType_Connection(cs, port, true); //logon
					DevLog.logApp(Messages.getString("ServerConnectionsFrame.114") + sip); //$NON-NLS-1$
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else if(sstate.equals(Messages.getString("ServerConnectionsFrame.26")) && bactive){ //disconnect first
					DevLog.logApp(Messages.getString("ServerConnectionsFrame.16") + sip); //$NON-NLS-1$
					Main.getNetworkModel().removeMasterController(sip,true);
					String[] cs = new String[]{stype,tmpsplitip_port[0]};  //contype , mcu ip             
					connectFrame.setConnectionType_Connection(cs, port, true); //logon
					DevLog.logApp(Messages.getString("ServerConnectionsFrame.116") + sip); //$NON-NLS-1$
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Writes the current project paths to the configured projects file, replacing what it held.
	 */
	public void saveProjectsList() {
		String sProjectsList = Main.getProperties().getServerProjectsFile();
		List<String> prjlist = prjTableModel.getProject_list();
		ProjectFrame.writeObject(prjlist,sProjectsList);
	}

	@SuppressWarnings("unchecked")
	public void loadProjectsList() {
		rootNode = new DefaultMutableTreeNode(Messages.getString("ServerConnectionsFrame.1") + serverip); //$NON-NLS-1$
		String sProjectsList = Main.getProperties().getServerProjectsFile();
		File fileExist = new File(sProjectsList);
		if(fileExist.exists()){
			List<String> prjlist = (List<String>)ProjectFrame.readObject(sProjectsList);
			if(prjlist!=null){
				// Clears the model before refilling it, so calling this again does not duplicate
				// projects.
				prjTableModel.removeAll();
				tree.removeAll();
				for(int i=0;i<prjlist.size();i++){
					prjTableModel.addRow(prjlist.get(i));
					rootNode.add(getProjectTree(prjlist.get(i)));
				}
			}
		}
		servermodel.setRoot(rootNode);
	}
	
	
	/**
	 * Builds one project's subtree from its archive: .bfp entries whose saved data names a parent
	 * go under a floor node with that parent's file name, and the rest hang directly under the
	 * project.
	 */
	private DefaultMutableTreeNode getProjectTree(String currentProject) {
		DefaultMutableTreeNode curTop = new DefaultMutableTreeNode(currentProject);
		Vector<String>  ol = getFilesInZip(currentProject);
		// Sorting first makes the tree order stable and case-insensitive. If a parent .bfp sorts
		// after its children, its floor node already exists by then and the entry is not added
		// twice.
		Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
		for(int i=0;i < ol.size();i++){//only .bfp entries become tree nodes
			String sDirObj = (String)ol.elementAt(i);
			File tstExt = new File(sDirObj);
			if(tstExt.getName().endsWith(".bfp")){
				String sParent = sectionParent(tstExt.getName(), currentProject);
				if(!sParent.equals("")){
					// searchNode scans the whole project subtree breadth-first, so a floor created
					// earlier or an existing section node of the same name is reused.
					DefaultMutableTreeNode isnewSection = searchNode(curTop,sParent);
					if (isnewSection == null) {
						isnewSection = new DefaultMutableTreeNode(sParent);
						curTop.add(isnewSection);
					}
					isnewSection.add(new DefaultMutableTreeNode(sDirObj));
				}else{
					if(searchNode(curTop,sDirObj)==null){
						curTop.add(new DefaultMutableTreeNode(sDirObj));
					}
				}
			}
		}
		return curTop;
	}
	
	/**
	 * Returns the file name of the section's parent project, or "" when the entry cannot be read
	 * or has no parent.
	 */
	protected String sectionParent(String sFilePath, String currentProject) {
		String sParent = "";
		String stempPath = getFileInZip(currentProject, sFilePath);
		GraphChanges checkParent = (GraphChanges)readObject(stempPath);
		if(checkParent!=null){
			sParent = filepathToNodeName(checkParent.getParentProject());
		}
		File fdelete = new File(stempPath);
		fdelete.delete();
		return sParent;
	}

	/**
	 * Returns the first node, in breadth-first order starting at root itself, whose user object
	 * prints as nodeStr; returns null when root is null or nothing matches.
	 */
	public DefaultMutableTreeNode searchNode(DefaultMutableTreeNode root, String nodeStr) {
		DefaultMutableTreeNode node = null;
		if(root!=null){
			for (Enumeration firstEnum = root.breadthFirstEnumeration(); firstEnum.hasMoreElements();) {
				node = (DefaultMutableTreeNode) firstEnum.nextElement();
				if (nodeStr.equals(node.getUserObject().toString())) {
					return node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps only the last path element, so "/a/b/floor1.bfp" gives "floor1.bfp".
	 */
	protected String filepathToNodeName(String sFilePath) {
		String sNodeName = "";
		File pFile = new File(sFilePath);
		sNodeName = pFile.getName();
		return sNodeName;
	}

	/**
	 * Removes the whole project that holds the selected node, from the tree, the project list and
	 * all four row models, then saves the list.
	 */
	private void deleteProject() {
		TreePath currentSelection = tree.getSelectionPath();
		if(currentSelection!=null){
			int cnt = currentSelection.getPathCount();
			if(cnt>=2){
				// Component 1 is always the project node, so selecting a floor or section still
				// deletes its whole project.
				DefaultMutableTreeNode projectNode = (DefaultMutableTreeNode) (currentSelection.getPathComponent(1));
				if(projectNode!=null){
					servermodel.removeNodeFromParent(projectNode);
					prjTableModel.deleteSelectedProject(currentSelection.getPathComponent(1) + ""); //$NON-NLS-1$
					mcTableModel.removeProject(currentSelection.getPathComponent(1) + ""); //$NON-NLS-1$
					spTableModel.removeProject(currentSelection.getPathComponent(1) + ""); //$NON-NLS-1$
					offsetTableModel.removeProject(currentSelection.getPathComponent(1) + ""); //$NON-NLS-1$
					bmscmdTableModel.removeProject(currentSelection.getPathComponent(1) + ""); //$NON-NLS-1$
					saveProjectsList();
				}
			}
		}
	}
	
	/**
	 * Turns the selected tree path into filter state. One element (the root) shows all rows. Two
	 * elements pick a project. Three pick a floor, whose name is also stored as the section. Four
	 * take the floor from element 2 and the section from element 3.
	 */
	protected void tree_valueChanged(TreeSelectionEvent e) {
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		TreePath currentSelection = tree.getSelectionPath();
		if(currentSelection!=null){
			int cnt = currentSelection.getPathCount();
			if(cnt == 1){
				btreeshowall = true;
			}else if(cnt == 2){
				String sProject = currentSelection.getPathComponent(1) + ""; //$NON-NLS-1$
				sTreeProjectSelected = sProject;
				sTreeFloorSelected = ""; //$NON-NLS-1$
				sTreeSectionSelected = ""; //$NON-NLS-1$
				sTreeIpSelected = ""; //$NON-NLS-1$
				btreeshowall = false;
			}else if(cnt >= 3){
				String sProject = currentSelection.getPathComponent(1) + ""; //$NON-NLS-1$
				sTreeProjectSelected = sProject;
				sTreeFloorSelected = currentSelection.getPathComponent(2) + ""; //$NON-NLS-1$
				// Paths deeper than four keep the previous section value; the filters read only
				// project and floor.
				if(cnt == 3){
					sTreeSectionSelected = currentSelection.getPathComponent(2) + ""; //$NON-NLS-1$
				}else if(cnt == 4){
					sTreeSectionSelected = currentSelection.getPathComponent(3) + ""; //$NON-NLS-1$
				}
				sTreeIpSelected = ""; //$NON-NLS-1$
				btreeshowall = false;
			}else{
				btreeshowall = true;
			}
		}else{
			btreeshowall = true;
		}
		getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Runs on the connect worker. For each listed project it reads every .bfp section, adds table
	 * rows for new controller addresses and logs on to them, then logs on again to rows already
	 * present that are active. It returns true in every case.
	 */
	public boolean openProjectsConnections() {
		ConnectFrame connectFrame = new ConnectFrame(null, true);
		List<String> prjlist = prjTableModel.getProject_list();
		boolean bstop = false;
		// Tells retryConnect to hold off until this pass clears the flag at the end.
		bConnecting = true;
		Iterator<String> it = prjlist.iterator();
		while(it.hasNext() && !bstop){
			String sProjectPath = it.next();
			Vector<String>  ol = getFilesInZip(sProjectPath);
			int sz = ol.size();
			if(sz!=0){
				List<String> erroriplist = new ArrayList<String>();
				for(int i=0;i < sz && !bstop;i++){
					Thread.currentThread();
					// cancel(true) from the toggle interrupts this thread; testing here ends the
					// pass before the next section.
					if(Thread.interrupted()){
						bstop = true;
						break;
					}
					// Progress runs per project, so the bar starts again for each archive: 8
					// entries at index 3 give 3*100/8 = 37.
					int nprogress = i*100/sz;
					SwingUtilities.invokeLater(() -> connectionsProgressBar.setValue(nprogress));//progress bar for all
					String sDirObj = (String)ol.elementAt(i);					
					File tstExt = new File(sDirObj);
					String section = tstExt.getName();
					String sfloor = ""; //$NON-NLS-1$
					String globalsp = ""; //$NON-NLS-1$
					String lastspupdate = ""; //$NON-NLS-1$
					String[] cs = (String[])null;
					String port = Messages.getString("ServerConnectionsFrame.17"); //$NON-NLS-1$
					if(section.endsWith(".bfp")){
						String[] sConnection = (String[]) null;
						String stempPath = getFileInZip(sProjectPath, section);
						GraphChanges sectionchanges = (GraphChanges)readObject(stempPath);
						if(sectionchanges!=null){
							String sparent = sectionchanges.getParentProject();
							if(!sparent.equals("")){
								sfloor = filepathToNodeName(sparent);
							}else{
								// A section without a parent stands for its own floor.
								sfloor = section;
							}
							cs = sectionchanges.getMcuConnection();
							port = sectionchanges.getMcuPort();
							globalsp = sectionchanges.getGlobalSp();
							lastspupdate = sectionchanges.getLastSpChange();
						}
						File fdelete = new File(stempPath);
						fdelete.delete();
						if(cs!=null){
							String sctype = cs[0];
							String sip = cs[1];
							SwingUtilities.invokeLater(() -> connectingLabel.setText(Messages.getString("ServerConnectionsFrame.148") + sip + "...")); //$NON-NLS-1$ //$NON-NLS-2$
							// Only TCPIP and RMI sections with a non-empty IP are connected; RMI
							// is rewritten to TCPIP before log-on.
							if(sctype.equals("TCPIP") || sctype.equals("RMI")){ //$NON-NLS-1$ //$NON-NLS-2$
								if(!sip.equals("")){ //$NON-NLS-1$
									if(sctype.equals("RMI")){ //$NON-NLS-1$
										cs[0] = "TCPIP"; //$NON-NLS-1$
									}
									DefaultMutableTreeNode prjnode = searchNode(rootNode,sProjectPath);
									if(prjnode!=null){
										DefaultMutableTreeNode sectionnode = searchNode(prjnode, section);
										// Only leaf section nodes connect; a floor node with
										// sections under it is skipped.
										if((sectionnode != null) && (sectionnode.getChildCount() == 0)){
											//the tables and labels change on the event thread only
											ServerConnectionEntry mcentry = new ServerConnectionEntry(sProjectPath,sfloor,section,cs,"",port);
											// Runs addRow on the event thread and blocks until it
											// returns, so the decision below uses the model's
											// answer; false is treated as a new row.
											FutureTask<Boolean> addrow = new FutureTask<Boolean>(() -> mcTableModel.addRow(mcentry));
											SwingUtilities.invokeLater(addrow);
											boolean bexist;
											try {
												bexist = addrow.get();
											} catch (Exception e) {//cancelled while waiting
												bstop = true;
												break;
											}
											if(bexist == false){
												// Drops any earlier controller registered at this
												// address before logging on, without the reconnect
												// flag.
												Main.getNetworkModel().removeMasterController(cs[1] + Messages.getString("ServerConnectionsFrame.18") + port, false); //$NON-NLS-1$
												ServerSetpointEntry spentry = new ServerSetpointEntry(sProjectPath,sfloor,section,cs[1] + Messages.getString("ServerConnectionsFrame.20") + port,globalsp,lastspupdate); //$NON-NLS-1$
												ServerTempOffsetEntry offsetentry = new ServerTempOffsetEntry(sProjectPath,sfloor,section,cs[1]+":"+port,"",Messages.getString("ServerConnectionsFrame.21")); //$NON-NLS-1$ //$NON-NLS-2$
												ServerBmsCmdEntry bmscmdentry = new ServerBmsCmdEntry(sProjectPath,sfloor,section,cs[1]+":"+port,"","");
												SwingUtilities.invokeLater(() -> {
													spTableModel.addRow(spentry);
													offsetTableModel.addRow(offsetentry);
													bmscmdTableModel.addRow(bmscmdentry);
													connectingLabel.setText(Messages.getString("ServerConnectionsFrame.148") + sip + "..."); //$NON-NLS-1$ //$NON-NLS-2$
												});
												connectFrame.setConnectionType_Connection(cs, port, true); //logon
												// Waits 3 seconds between log-ons; an interrupt here
												// ends the pass through bstop.
												try {
													Thread.sleep(3000);
												} catch (InterruptedException e) {
													bstop = true;
												}
											}else{//check if any of the connections are active
												// A row that already exists is reconnected only
												// while its active flag is set.
												boolean bactive = mcTableModel.isActive(sProjectPath,sfloor,section,cs[1] + Messages.getString("ServerConnectionsFrame.23") + port); //$NON-NLS-1$
												if(bactive){
													Main.getNetworkModel().removeMasterController(cs[1] + Messages.getString("ServerConnectionsFrame.24") + port, false); //$NON-NLS-1$
													SwingUtilities.invokeLater(() -> connectingLabel.setText(Messages.getString("ServerConnectionsFrame.150") + sip + "...")); //$NON-NLS-1$ //$NON-NLS-2$
													connectFrame.setConnectionType_Connection(cs, port, true); //logon
													try {
														Thread.sleep(3000);
													} catch (InterruptedException e) {
														bstop = true;
													}
												}
											}
										}
									}
								} // end ip address check
							} // end cs type check
						} // end cs != null
					} // end bfp file check
				} // end filecount
			}//if file count = 0
		}
		// Clears the flag and resets the progress display whether the pass finished or was
		// stopped.
		bConnecting = false;
		SwingUtilities.invokeLater(() -> {
			connectionsProgressBar.setValue(0);
			connectingLabel.setText(" ");
		});
		return true;
	}
	
	/**
	 * Returns the connection array saved in a section entry, or null when the entry cannot be
	 * read; the temp copy is removed afterwards.
	 */
	protected String[] sectionConnection(String sFilePath, String projectfile) {
		String[] sConnection = (String[]) null;
		String stempPath = getFileInZip(projectfile, sFilePath);
		GraphChanges checkParent = (GraphChanges)ServerConnectionsFrame.readObject(stempPath);
		if(checkParent!=null){
			String sparent = checkParent.getParentProject();
			if(!sparent.equals("")){
				
			}else{
				
			}
			sConnection = checkParent.getMcuConnection();
		}
		File fdelete = new File(stempPath);
		fdelete.delete();
		return sConnection;
	}
	
	/**
	 * Deserializes the single object in a file. A missing file returns null without output; other
	 * failures print a stack trace and return null.
	 */
	public static Object readObject(String sFilename){
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(sFilename)));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Extracts one archive entry into the temp project folder and returns that path, or "" when
	 * the entry is absent; callers delete the copy once they are done.
	 */
	public String getFileInZip(String sZipfile, String sFile){
		String outFilename = ""; //$NON-NLS-1$
		try {
			ZipFile zf = new ZipFile(sZipfile);
			ZipEntry entry = zf.getEntry(sFile);
			if(entry!=null){
				InputStream in = zf.getInputStream(entry);
				outFilename = entry.getName();
				outFilename = Main.getTempProjectPath() + outFilename;
				OutputStream out = new FileOutputStream(outFilename);
				byte[] buf = new byte[1024];
				int len;
				while((len = in.read(buf)) > 0) {
					out.write(buf,0,len);
				}
				out.close();
			}
			zf.close();
		} catch (IOException e) {
		}
		return outFilename;
	}
	
	/**
	 * Lists every entry name in archive order; an archive that cannot be opened gives an empty
	 * list, so that project contributes no sections.
	 */
	protected Vector<String> getFilesInZip(String sZipfile){
		Vector<String> ol = new Vector<String>();
		try {
			ZipFile zf = new ZipFile(sZipfile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String zipEntryName = ((ZipEntry) entries.nextElement()).getName();
				ol.addElement(zipEntryName);
			}
			zf.close();
			return ol;
		} catch (IOException e) {
		}
		return ol;
	}

	/**
	 * Moves openProjectsConnections off the event thread; its result is not read.
	 */
	private class ConnectWorker extends SwingWorker<Object,Object>{
		@Override
		protected Object doInBackground() throws Exception {
			return openProjectsConnections();
		}
	}

	/**
	 * Moves one retry pass off the event thread; its result is not read.
	 */
	private class RetryConnectWorker extends SwingWorker<Object,Object>{
		@Override
		protected Object doInBackground() throws Exception {
			return retryConnect();
		}
	}
	
	/**
	 * Starts a connect pass when the toggle is pressed in and cancels a running one when it is
	 * released.
	 */
	protected void openConnectionsButton_actionPerformed(ActionEvent e) {
		if(openConnectionsButton.isSelected()){
			if(connworker==null){
				connworker = new ConnectWorker();
				connworker.execute();
			}else if(connworker.isDone()){
				connworker = new ConnectWorker();
				connworker.execute();
			}else{
				// If a previous pass is still running, the press is undone so the button matches
				// the single worker.
				openConnectionsButton.setSelected(false);
			}
		}else{//stop connect worker
			if(connworker!=null){
				if(!connworker.isDone()){
					// Interrupting lets openProjectsConnections stop at its next interrupt check,
					// sleep or blocking wait.
					connworker.cancel(true);
				}
			}
		}
	}
	
	/**
	 * Clears the active flag on every connection row through setActiveAll before shutting the
	 * server down.
	 */
	protected void this_windowClosing(WindowEvent e) {
		for(int i=0;i<mcTableModel.getRowCount();i++){
			mcTableModel.setActiveAll(i, false);
		}
		MainServer.quit();
	}

	/**
	 * May be called from any thread; the row is added later on the event thread, which is the
	 * thread that owns the model.
	 */
	public void addMasterController(MasterController mc) {
		SwingUtilities.invokeLater(() -> mcTableModel.addMasterController(mc));
	}
}
