/*
 * Lets the user choose which master nodes go into the BACnet mapping table of the current master
 * controller, then sends that table to it. The constructor sets the row limit from the first entry
 * of the controller's stored mapping table. The list is then filled either from the network model
 * by setMasterList or from the stored mapping table by the Custom button. Each row wraps a node in
 * a CheckBoxItem whose own flag records the choice; clicks, Clear and Auto change that flag. Ok
 * turns the checked rows, or a fixed default layout when Load Defaults is pressed in, into
 * numbered mapping rows, offers a text export, then sends them.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.jgraph.JGraph;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MappingTableMessage;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

public class BacnetMappingDlg extends JDialog {
	private JPanel sidePanel;
	private JLabel mastersLabel;
	private JButton autoButton;
	private JPanel clearAutoPanel;
	private JPanel okCancelPanel;
	private JScrollPane scrollPane;
	private JButton clearButton;
	private JButton cancelButton;
	private JButton okButton;
	private JPanel buttonPanel;
	private JList mastersList;
	private JPanel mainPanel;
	@SuppressWarnings({ "deprecation", "rawtypes" })
	private DefaultListModel mastersListModel;
	private Frame frame;
	/**
	 * Filled by Ok with the checked nodes, in list order, and handed to the export.
	 */
	private Vector<InterfaceNode> selectedMasters;
	
	List<NetworkCompareMessage> verifyList = new ArrayList<NetworkCompareMessage>();
	@SuppressWarnings("unused")
	private NetworkErrorTableModel tabModel;
	/**
	 * The constructor always overwrites this with the table size, and Ok, Auto and the default
	 * layout all read it as the row limit.
	 */
	private int nMaxMasters = 40;
	/**
	 * When pressed in, Ok ignores the list and builds the default table instead.
	 */
	private JToggleButton loadDefaultsToggleButton;

	/**
	 * The tablesize argument is only a fallback for the row limit; the controller's stored table
	 * takes precedence.
	 */
	@SuppressWarnings({ "serial", "rawtypes" })
	public BacnetMappingDlg(Frame frame, boolean modal, int tablesize) {
		super(frame, modal);	
		getContentPane().setLayout(new BorderLayout());
		this.frame = frame;
		
		this.setMinimumSize(new Dimension(550, 450));
		this.setTitle("BACnet mapping table setup");
		
		// read bacnet map table 
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		// When the controller holds a mapping table, the row_count of its first entry replaces the
		// tablesize argument. With no controller or an empty table, the argument stands.
		if (mc!=null) {
			Vector<MappingTableMessage> mt = mc.getMcuMT();
			if (mt.size()>0) {
				MappingTableMessage mtm = mc.getMcuMT().get(0);
				int rc = mtm.row_count;
				tablesize = rc;
				System.out.println("rc: " + rc);
				for (int i=0; i< mt.size(); i++) {
					System.out.println(" idx: " + i + " chlp: " + mt.get(i).chlp);
				}		
			}
		}
		// Zero from either source falls back to 20. A row_count of 40 gives a limit of 40, while
		// no table and a tablesize of 0 give 20.
		if (tablesize==0)
			tablesize=20;
		nMaxMasters = tablesize;
		
		// This error table model reports two columns fewer than its parent; it is only filled
		// through setList.
		tabModel = new NetworkErrorTableModel() {
			public int getColumnCount() {
				//TODO Not the cleenest way of getting column count
				return super.getColumnCount()-2;
			}
			
		
		};
		mastersListModel = new DefaultListModel();
		
		mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setName("panel");
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.rowHeights = new int[] {7, 0, 0};
		gbl_panel.columnWidths = new int[] {0, 0};
		mainPanel.setLayout(gbl_panel);
		
		mastersLabel = new JLabel();
		mastersLabel.setText("Masters");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.gridx = 0;
		gbc_label.gridy = 0;
		mainPanel.add(mastersLabel, gbc_label);
		
		scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.weighty = 1.0;
		gbc_scrollPane.weightx = 1.0;
		gbc_scrollPane.gridy = 1;
		gbc_scrollPane.gridx = 0;
		mainPanel.add(scrollPane, gbc_scrollPane);
		
		mastersList = new JList(mastersListModel);
		// A click toggles the item's own checked flag rather than the list selection.
		// locationToIndex returns -1 only for an empty list. The repaint is needed because
		// changing the flag fires no model event.
		mastersList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				int selectedIndex = mastersList.locationToIndex(me.getPoint());
				if (selectedIndex <0) return;
				CheckBoxItem item = ((CheckBoxItem)mastersList.getModel().getElementAt(selectedIndex));
				item.setChecked(!item.isChecked());
				mastersList.repaint();
			}
		});

		mastersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mastersList.setCellRenderer(new CheckBoxRenderer());	
		scrollPane.setViewportView(mastersList);
		
		sidePanel = new JPanel();
		GridLayout gridLayout = new GridLayout(2, 0);
		gridLayout.setVgap(5);
		gridLayout.setHgap(5);
		sidePanel.setLayout(gridLayout);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridy = 1;
		gbc_panel.gridx = 1;
		mainPanel.add(sidePanel, gbc_panel);
		
		buttonPanel = new JPanel();
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setName("panel_1");
		buttonPanel.setLayout(new BorderLayout());
		
		okCancelPanel = new JPanel();
		FlowLayout flowLayout_1 = new FlowLayout();
		flowLayout_1.setVgap(0);
		okCancelPanel.setLayout(flowLayout_1);
		buttonPanel.add(okCancelPanel, BorderLayout.EAST);
		
		cancelButton = new JButton();
		cancelButton.setMargin(new Insets(2, 5, 2, 5));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_ActionPerformed(e);
			}
		});
		okCancelPanel.add(cancelButton);
		cancelButton.setText("Cancel");
		
		okButton = new JButton();
		okButton.setMargin(new Insets(2, 5, 2, 5));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton_ActionPerformed(e);
			}
		});
		okCancelPanel.add(okButton);
		okButton.setText("Ok");
		
		clearAutoPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		clearAutoPanel.setLayout(flowLayout);
		buttonPanel.add(clearAutoPanel, BorderLayout.WEST);
		
		clearButton = new JButton();
		clearButton.setMargin(new Insets(2, 5, 2, 5));
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearButton_ActionPerformed(e);
			}
		});
		clearAutoPanel.add(clearButton);
		clearButton.setText("Clear");
		
		autoButton = new JButton();
		autoButton.setMargin(new Insets(2, 5, 2, 5));
		autoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				autoButton_ActionPerformed(e);
			}
		});
		autoButton.setText("Auto");
		clearAutoPanel.add(autoButton);
		
		// A toggle rather than a push button: its pressed state is read only when Ok is clicked.
		loadDefaultsToggleButton = new JToggleButton();
		loadDefaultsToggleButton.setMargin(new Insets(2, 5, 2, 5));
		loadDefaultsToggleButton.setText("Load Defaults");
		clearAutoPanel.add(loadDefaultsToggleButton);
		
		JButton customButton = new JButton();
		customButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				customButton_ActionPerformed(e);
			}
		});
		customButton.setText("Custom");
		clearAutoPanel.add(customButton);
	}
	protected void cancelButton_ActionPerformed(ActionEvent e) {
		this.dispose();
	}

	/**
	 * Appends rows from the current controller's network model without clearing the list first.
	 * For each channel, each loop with a positive id and at least one group contributes the first
	 * interface node in it flagged as master; the break keeps it to one row per loop.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setMasterList(JGraph graph) {
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		int idx = 1;
		for (int k=0; k < mc.getConnector().getChanelCount(); k++)
		{
			Loop currentlp;
			int lpid = 0;
			int ch = k;
			Vector<Loop> chlps = mc.getChannel(k).getAllLoops();
			for(int i = 0; i < chlps.size(); i++) {
				currentlp = chlps.get(i);
				lpid = currentlp.getLoopId();
				if ((lpid != -1) && (ch != -1) && (currentlp.getNumGroups(i)> 0) && (lpid > 0)){
					for (int l= 0; l < currentlp.getNumGroups(0); l++) {
						if (currentlp.getNodeGroupIdx(l).getInterfaceNode().isMaster()) {
							mastersListModel.addElement(new CheckBoxItem(currentlp.getNodeGroupIdx(l)
									.getInterfaceNode()));
							idx++;
							break;
						}					
					}
				}			
			}		
		}
	}


	/**
	 * Only unchecks the rows; they all stay in the list.
	 */
	@SuppressWarnings("unchecked")
	protected void clearButton_ActionPerformed(ActionEvent e) {
		for (int i=mastersListModel.getSize()-1; i>=0; i--) {
			CheckBoxItem cbi = (CheckBoxItem)mastersListModel.getElementAt(i);
			cbi.setChecked(false);
		}
		this.repaint();
	}

	/**
	 * Replaces the list with one row per stored mapping-table entry after the first. Each row is a
	 * new InterfaceNode carrying the decoded channel and loop, with serial "mcu" so the renderer
	 * prints details rather than Unknown.
	 */
	@SuppressWarnings("unchecked")
	protected void customButton_ActionPerformed(final ActionEvent e) {
		// clear any existing masters list
		mastersListModel.clear();
		
		// get bacnet mapping table and display it for selection
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if (mc!=null) {
			Vector<MappingTableMessage> mt = mc.getMcuMT();
			if (mt.size()>0) {
				MappingTableMessage mtm = mc.getMcuMT().get(0);
				int rc = mtm.row_count;
				System.out.println("rc: " + rc );

				// Starts at 1, so entry 0, the one whose row_count the constructor reads, gets no
				// row.
				for (int i=1; i< mt.size(); i++) {
					System.out.println(" idx: " + i + " chlp: " + mt.get(i).chlp);
					// convert to ch lp
					int ch =0; int chlp = mt.get(i).chlp; int lp=0;
					// Channel and loop are packed in blocks of 16, with loops 1 to 15. For
					// example, chlp 35 lies in 33 to 47, giving channel 1 and loop 3 (35 - 32). A
					// value outside the four ranges, such as 16 or 32, leaves channel 0 and loop
					// 0.
					if (chlp>=17 && chlp<=31) {
						ch = 0;	lp = chlp - 16;
					} else if (chlp>=33 && chlp<=47) {
						ch = 1;	lp = chlp - 32;						
					} else if (chlp>=49 && chlp<=63) {
						ch = 2;	lp = chlp - 48;						
					} else if (chlp>=65 && chlp<=79) {
						ch = 3;	lp = chlp - 64;						
					}
					InterfaceNode in = new InterfaceNode(new Channel(ch), 1, new int[8]);
					in.setHId(1); in.setLoopNo(lp); in.setSerialNo("mcu");
					mastersListModel.addElement(new CheckBoxItem(in));
				}
			}
		}		

	}
	
	/**
	 * Checks rows from the top until nMaxMasters are checked or the list ends. With a limit of 20
	 * and 25 rows, rows 0 to 19 get checked and rows 20 to 24 keep whatever state they had.
	 */
	@SuppressWarnings("unchecked")
	protected void autoButton_ActionPerformed(ActionEvent e) {
		for (int i=0; (i< mastersListModel.getSize()) && (i!=nMaxMasters); i++) {
			CheckBoxItem cbi = (CheckBoxItem)mastersListModel.getElementAt(i);
			cbi.setChecked(true);
		}
		this.repaint();
	}

	/**
	 * Builds mapping rows numbered from 1 in the order they are added, then either warns, closes,
	 * or exports and sends.
	 */
	protected void okButton_ActionPerformed(ActionEvent e) {
		int nmasters = 0;
		CheckBoxItem cbi;
		InterfaceNode inode;
		Vector<MappingTableMessage> mappingTable = new Vector<MappingTableMessage>();
		int ch; int lp;

		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		selectedMasters =  new Vector<InterfaceNode>();
		
		if (loadDefaultsToggleButton.isSelected()) {
			// load default mapping table
			int maxlp = 6;
			// The default layout is loops 1 to 5 on each of the four channels, giving 20 rows, or
			// loops 1 to 10 when the limit is exactly 40, giving 40 rows. Any limit below 20 is
			// therefore exceeded by the defaults and only produces the warning below.
			if (nMaxMasters ==40) {
				maxlp = 11;
			}
			for (ch=0; ch<4; ch++) {
				for (lp=1; lp<maxlp; lp++) {
					mappingTable.add(new MappingTableMessage(mc.getAddress(), nmasters+1, ch, lp));
					nmasters++;
				}
			}
		} else { 
			// Only checked rows become mapping rows, each with its node's channel id and loop
			// number; the node is also kept for the export.
			for (int i=0; i< mastersListModel.getSize(); i++) {
				
				cbi = (CheckBoxItem)mastersListModel.getElementAt(i);
				if (cbi.isChecked()) {
					inode = cbi.getInterface();
					selectedMasters.addElement(inode);
					mappingTable.add(new MappingTableMessage(mc.getAddress(), nmasters + 1,
							inode.getChannelId(), inode.getLoopNo()));
					nmasters++;
				}
			}
		}
		
		// Too many rows: the warning is shown, nothing is sent, and the dialog stays open so the
		// user can uncheck some.
		if (nmasters > nMaxMasters) {
			JOptionPane.showMessageDialog(this, "More than " + nMaxMasters + " masters selected",
					nMaxMasters + " masters limit", JOptionPane.WARNING_MESSAGE);
		} else {
			// nothing selected
			if (nmasters == 0) {
				this.dispose();
			} else if (nmasters >0 && nmasters <= nMaxMasters) {
				// export selected masters to txt file
				if (!loadDefaultsToggleButton.isSelected()) {
					// The export offer is made only for a hand-picked selection; a default table
					// is sent without it.
					int answer = JOptionPane.showConfirmDialog(this, "Do you want to export the current selected masters to a text file?", 
							"Export selected masters", JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION)
						exportSelectedMasters(selectedMasters);
				}

				
				if (mappingTable.size()>0) {
					try {
						// Send failures are only printed, and the dialog closes either way.
						mc.getGSyncManager().send_bacnet_mt(mappingTable);
					} catch (Exception ex) {
						ex.printStackTrace();
					} 
				}
				this.dispose();
			}
		}
		
	}
	
	/**
	 * Writes a text description of the given masters and saves the network view as a matching
	 * image, but only when the controller's network state equals 4; otherwise it shows a warning
	 * and writes nothing.
	 */
	protected void exportSelectedMasters(Vector<InterfaceNode> masters) {
		if (Main.getNetworkModel().getCurrentMasterController().getNetworkState() == 4 )  {
			JFileChooser fc = new JFileChooser(); 
			ExportSetupPanel jp = new ExportSetupPanel(false);
			
			fc.setAccessory(jp);
			String sPath = ""; //$NON-NLS-1$
			// The chooser opens in the folder of the last export: the file name is cut out of the
			// remembered absolute path, unless that name is My Documents, which is kept as the
			// folder itself.
			File fileExist = new File(Main.getProperties().getLastSetupExp());
			String sName = fileExist.getName();
			sPath = fileExist.getAbsolutePath();
			if(!sName.equals("My Documents")) //$NON-NLS-1$
			{
				sPath = sPath.replace(sName, ""); //$NON-NLS-1$
			}
			
			if (!sPath.equals(""))  //$NON-NLS-1$
				fc.setCurrentDirectory(new File(sPath)); 
			int returnVal = fc.showSaveDialog(this);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	            String sFilePath  = fc.getSelectedFile().getAbsolutePath();
	            // Any path not containing ".txt" gets it appended, so "setup" becomes "setup.txt".
	            if (!sFilePath.contains(".txt")) //$NON-NLS-1$
	            	sFilePath = sFilePath + ".txt"; //$NON-NLS-1$
	            ExportSetupPanel pInfo = (ExportSetupPanel)fc.getAccessory();
	            String sInfo =  pInfo.textFieldInfo.getText();
	            PrintStream p = null;
	            try {
	            	FileOutputStream exportFile;
					// Opened in append mode, so exporting to an existing file adds a new block at
					// its end.
					exportFile = new FileOutputStream(sFilePath, true);
	            	p = new PrintStream(exportFile);
			
					MasterControllerHWConnector conn = (MasterControllerHWConnector)Main.getNetworkModel()
																				.getCurrentMasterController()
																				.getConnector();
					if(!sInfo.equals(null))
					{
						p.println("Description: " + sInfo);//$NON-NLS-1$
					}
					p.println("Connection Address: " + conn.getAddress()); //$NON-NLS-1$
					// The device and BACnet id lines are written only for connector type 2, and
					// each only when its id is non-empty. A blank BACnet id falls back to the one
					// derived from the MAC.
					if(conn.getType()==2)
					{
						String sDeviceId = frame.getDeviceId();
						if(!sDeviceId.equals("")) //$NON-NLS-1$
						{
							p.println("Master Comms Device ID: " + sDeviceId); //$NON-NLS-1$
						}
						String sBACnetId = frame.getBACnetId();
						if(sBACnetId.equals("")) //$NON-NLS-1$
							sBACnetId = frame.getBACnetIdfromMAC();
						if(!sBACnetId.equals("")) //$NON-NLS-1$
						{
							p.println("BACnet Device ID: " + sBACnetId); //$NON-NLS-1$
						}
					}
					
					// The node list itself is formatted by the node frame and follows the header
					// lines.
					p.println(frame.getNodeFrame().toTextSelectedMastersExport(masters));
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(this, 
							"Export file could not be opened.",
							"Export failed", JOptionPane.WARNING_MESSAGE);
					return;
				} finally {
					// Runs on every path, including the early return after a failed open, so the
					// stream is never left open.
					if (p != null)
						p.close();
				}
	            
				// The path is remembered only when the file could be opened. The view image is
				// saved beside it under the same name, with ".txt" swapped for ".jpg".
				Main.getProperties().setLastSetupExp(sFilePath);
				Main.saveProperties();
				sFilePath = sFilePath.replace(".txt", ".jpg"); //$NON-NLS-1$ //$NON-NLS-2$
				frame.getNetworkViewFrame().saveviewjpg(sFilePath, 0);

	        }
			
			
		}else{
			JOptionPane.showMessageDialog(this, 
					"Network not synchronized.",
					"Export failed", JOptionPane.WARNING_MESSAGE)
					;
		}
	}
	
	/**
	 * Hands the error list to the table model built in the constructor.
	 */
	public void setList(List<NetworkCompareMessage> lerrors) {
		tabModel.initialize(lerrors);
	}
	
	/**
	 * Pairs a node with the checked flag the renderer draws; new items start unchecked.
	 */
	@SuppressWarnings("rawtypes")
	class CheckBoxItem {
		private boolean isChecked=false;
		private InterfaceNode interfaceNode;
		
		public CheckBoxItem(InterfaceNode in) {
			interfaceNode = in;
		}
		
		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean value) {
			isChecked = value;
		}	
		
		public InterfaceNode getInterface() {
			return interfaceNode;
		}
	}
	
	/**
	 * One JCheckBox is reused for every row and takes the standard list colours. The tick comes
	 * from each item's checked flag, not from the list selection.
	 */
	@SuppressWarnings("rawtypes")
	private class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {
		public CheckBoxRenderer() {
			this.setBackground(UIManager.getColor("List.textBackground"));
			this.setForeground(UIManager.getColor("List.textForeground"));
		}
		/**
		 * The obj argument must be a CheckBoxItem, since that is all the list model is given.
		 */
		public Component getListCellRendererComponent(JList listBox, Object obj,
			int currentindex, boolean isChecked, boolean hasFocus) {
			CheckBoxItem cb = (CheckBoxItem)obj;
			setSelected(cb.isChecked());
			InterfaceNode in = cb.getInterface();
			// An empty serial shows Unknown; otherwise the zone comes from getZone and the
			// zero-based channel id is shown plus one.
			if(in.getSerialNo().length() >0){
				//zone set column
				int zn = getZone(in.getChannelId(), in.getLoopNo());
				this.setText("Zn: " + zn + " Ch: " + (in.getChannelId()+1) + " Lp: " + in.getLoopNo() + " Serial: " + in.getSerialNo());
			}else{
				this.setText("Unknown");
			}
			return this;
		}
		// zone number for a channel and loop, 15 loops per channel
		private int getZone(int ch, int loopNo)
		{
			// Channel 2 with loop 4 gives zone 34 (4 + 30). A channel outside 0 to 3 matches no
			// case, so the zone stays 0.
			int retzn = 0;
			switch(ch)
			{
				case 0: 
					retzn = loopNo; break;
				case 1: 
					retzn = loopNo + 15; break;
				case 2: 
					retzn = loopNo + 30; break;
				case 3: 
					retzn = loopNo + 45; break;
			}
			return retzn;
		}
	}}
