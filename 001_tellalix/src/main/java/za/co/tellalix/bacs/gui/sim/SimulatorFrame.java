/*
 * Main simulator window that loads snapshot archives into shared views, and also holds tools that
 * write or read binary MCU configuration data. A snapshot is a zip: loadSnapshot pulls entries
 * into the temp project path with getFileInZip, rebuilds nodes from the serialized "nodes" entry
 * through MainSimulator, then fills the node-list pane and the four image frames and deletes most
 * extracted files. The text pane and image frames are static, so the static loaders that touch
 * them need a SimulatorFrame to have been constructed first. The export tools walk each node
 * type's SdoTree two levels deep. createMCUconfigfile writes a header of offsets followed by
 * four-byte entries, and testNewMcu reads that file back with a RAM dump to decode messages.
 */
package za.co.tellalix.bacs.gui.sim;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.TreeNode;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.MainSimulator;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.McuConfigEntry;
import za.co.tellalix.bacs.net.McuData;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoGroup;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.SdoTree;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;

public class SimulatorFrame extends JFrame {
	/**
	 * Target of the tab-separated SDO listing, used with printStream below; exportSdoTree() opens
	 * both, and the tree-walking overload writes only through printStream.
	 */
	private FileOutputStream exportFile ;
	/**
	 * Binary MCU config file and its DataOutputStream dos; createMCUconfigfile opens both, and
	 * addConfigData writes through dos, so it must only run while that method holds them open.
	 */
	private FileOutputStream temp_mcucfgFile ;
	private PrintStream printStream;
	private DataOutputStream dos;
	/**
	 * Static, like the frames below, so the static loadSnapshot and setNodelist_textPane can reach
	 * them without an instance.
	 */
	private static JTextPane 	nodelist_textPane;

	private static SimulatorJpgFrame 	physical_internalFrame;		//to show the physical network
	private static SimulatorJpgFrame 	logical_internalFrame;		//to show the logical network
	private static SimulatorJpgFrame 	network_internalFrame;		//to show the bacs network
	private static SimulatorJpgFrame 	offline_internalFrame;		//to show the offline networks

	/**
	 * Builds the File menu and five tabs and assigns the static text pane and image frames, which
	 * must exist before loadSnapshot with bframevisible true or setNodelist_textPane is called.
	 */
	public SimulatorFrame() {
		// Closing the window ends the simulator through the same MainSimulator.quit() as the Exit
		// menu item.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu = new JMenu();
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.setText("File");
		menuBar.add(fileMenu);
		
		JMenuItem loadMenuItem = new JMenuItem();
		loadMenuItem.setMnemonic(KeyEvent.VK_L);
		loadMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadSnapshot(e);
			}
		});
		loadMenuItem.setText("Load");
		fileMenu.add(loadMenuItem);
		
		JMenuItem sdoTreeExportMenuItem = new JMenuItem();
		sdoTreeExportMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportSdoTree();
			}
		});
		sdoTreeExportMenuItem.setText("SdoTreeExport");
		fileMenu.add(sdoTreeExportMenuItem);

		JMenuItem newMCU_Configfile = new JMenuItem();
		newMCU_Configfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createMCUconfigfile();
			}
		});
		newMCU_Configfile.setText("Create MCU configfile");
		fileMenu.add(newMCU_Configfile);

		JMenuItem tstNewMcuRoutinesMenuItem = new JMenuItem();
		tstNewMcuRoutinesMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testNewMcu();
			}
		});
		tstNewMcuRoutinesMenuItem.setText("test new mcu routines");
		fileMenu.add(tstNewMcuRoutinesMenuItem);
		
		JMenuItem initMotorDefaultsMenuItem = new JMenuItem();
		initMotorDefaultsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainSimulator.initMotordriveDefaults();
			}
		});
		initMotorDefaultsMenuItem.setText("setup Motor drive defaults");
		fileMenu.add(initMotorDefaultsMenuItem);
		
		JMenuItem exitMenuItem = new JMenuItem();
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainSimulator.quit();
			}
		});
		exitMenuItem.setMnemonic(KeyEvent.VK_X);
		exitMenuItem.setText("Exit");
		fileMenu.add(exitMenuItem);
		
		// Tab order is Node List, Physical, Logical, Network, Offline; each image tab holds one
		// SimulatorJpgFrame that loadSnapshot fills from the matching snapshot entry.
		JTabbedPane tabbedPane = new JTabbedPane();
		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane();
		tabbedPane.addTab("Node List", null, scrollPane, null);
		
		nodelist_textPane = new JTextPane();
		scrollPane.setViewportView(nodelist_textPane);
		nodelist_textPane.setEditable(false);

		JPanel panel_physical = new JPanel();
		panel_physical.setLayout(new BorderLayout());
		tabbedPane.addTab("Physical", null, panel_physical, null);
		physical_internalFrame = new SimulatorJpgFrame();
		physical_internalFrame.setVisible(true);
		panel_physical.add(physical_internalFrame);

		JPanel panel_logical = new JPanel();
		panel_logical.setLayout(new BorderLayout());
		logical_internalFrame = new SimulatorJpgFrame();
		logical_internalFrame.setVisible(true);
		panel_logical.add(logical_internalFrame);
		tabbedPane.addTab("Logical", null, panel_logical, null);

		JPanel panel_network = new JPanel();
		panel_network.setLayout(new BorderLayout());
		network_internalFrame = new SimulatorJpgFrame();
		network_internalFrame.setVisible(true);
		panel_network.add(network_internalFrame);
		tabbedPane.addTab("Network", null, panel_network, null);

		JTabbedPane panel_offline = new JTabbedPane();
		panel_offline.setLayout(new BorderLayout());
		offline_internalFrame = new SimulatorJpgFrame();
		offline_internalFrame.setVisible(true);
		panel_offline.add(offline_internalFrame);
		tabbedPane.addTab("Offline", null, panel_offline, null);
	}
	
	/**
	 * Byte-wise CRC update without a lookup table: for each input byte it swaps the register's
	 * bytes, XORs the byte in, then folds the low byte back in with the shift by 4 and the shift
	 * by 5 (written as <<4<<1). usBlockSize counts bytes from index 0 of ptrInput, and passing the
	 * previous result as usCRC continues the CRC over another block.
	 */
	protected int fnCRC16(int usCRC, byte[] ptrInput, long usBlockSize) {
		int idx = 0;
		while (usBlockSize-- > 0) {
	        usCRC = (usCRC >> 8) | (usCRC << 8);
	        usCRC ^= ptrInput[idx];
	        usCRC ^= ((usCRC & 0x00ff) >> 4);
	        usCRC ^= ((usCRC & 0x00ff) << 4) << 1;
			idx++;
		}
        return usCRC;
	}
	
	/**
	 * Bit-serial polynomial division with the 17-bit generator 0x11021 (x^16+x^12+x^5+1) and a
	 * zero start value: message bits are shifted in one at a time and the generator is XORed in
	 * whenever bit 16 becomes set, so reg ends below 2^16. Example for msglength 1: 8 + 16 = 24
	 * iterations, the last 16 shifting in zeros, leaving the 16-bit remainder that is returned.
	 */
	protected long calculateCRC(byte[] msg, int msglength) {
		int CRCW = 16;
		int CRCW_MASK = (1<<CRCW);
		int  CRC16 = 0x11021;
		
		long msgLengthInBits = 8 * (msglength);

		//all message bits followed by CRCW zero bits
		long nrLoops = 8*msglength + CRCW;

		long reg = 0;
		for (long i =0; i < nrLoops; i ++) {
			reg=reg <<1;
			// Example: ~i&7 selects bit 7 of a byte for i=0 and bit 4 for i=3, while i>>3 moves to
			// the next byte every 8 steps.
			if (i < msgLengthInBits) {
				//shift in the next message bit, most significant bit of each byte first
				reg |= (1 & (msg[(int)(i>>3)]>>(~i&7)));
			}
			// Once bit 16 (CRCW_MASK) is set, XOR with the generator clears it and brings reg back
			// within 16 bits.
			if ((CRCW_MASK & reg)>0) reg = reg ^CRC16;
		}
		return reg;
	}
	
	/**
	 * Reads the whole RAM dump at a fixed path into an array sized from the file length, one byte
	 * per read call; returns null when the file does not exist, which makes testNewMcu stop before
	 * decoding. Both streams are closed afterwards whether or not reading succeeded.
	 */
	public static byte[] loadMcuSyncRamfile() {
		String sFilePath = "c:\\mlm.ntw";
		File fLoadfile = new File(sFilePath);
		FileInputStream fin = null;
		DataInputStream isd = null;
		
        byte[] ramdata = null;
        if (fLoadfile.exists()) {
			try {
				fin = new FileInputStream(sFilePath);
				isd = new DataInputStream(fin);
				String sb = "" ;
				
				int datalen = (int)fLoadfile.length();
				ramdata = new byte[datalen];
				for (int i = 0; i< datalen; i++) {
					isd.read(ramdata, i,1);
				}
					
			} 
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		if (isd != null) {
			try {
				isd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return ramdata;
	}
	
	/**
	 * Loads the config file written by createMCUconfigfile and the RAM dump into McuData, prints
	 * the dump's CRC, then for every config entry prints and decodes the data McuData returns for
	 * each channel and id.
	 */
	protected void testNewMcu (){
		byte[] cfgdata = null;
		byte[] ramdata = null;
		McuData mcudata = new McuData();
		cfgdata = loadMcuConfigfile();
		mcudata.setCfgdata(cfgdata);
		ramdata = loadMcuSyncRamfile();
		if (ramdata == null) return;
		// CRC over the whole RAM dump from calculateCRC, printed only for comparison.
		System.out.println("crc ram: "+calculateCRC(ramdata , ramdata.length));

		mcudata.setRamdata(ramdata);
		//test decode
		System.out.println("++++++++++++++++++++++");
		System.out.println("entries: "+mcudata.getCfgEntriesSize());
		for (int i=0; i < mcudata.getCfgEntriesSize(); i++) {
			McuConfigEntry tmpcfgentry = mcudata.getCfgdata(i);
			// Every entry is tried against channels 0 to 3 and ids 1 to 15; id 0 is not queried.
			for (int ch = 0; ch < 4; ch++) {
				for (int id = 1; id < 16; id ++ ) {
					byte[] data = mcudata.getRamData(i, ch, id);
					System.out.print("idx:"+ i + " ch:"+ ch + " id:"+id + " tc:"+tmpcfgentry.getTc() + " fc:" + tmpcfgentry.getFc() + " sdopdoidx:" + tmpcfgentry.getPdo_sdoidx() + " size:" + tmpcfgentry.getSize());
					System.out.print(" data=");
					int[] mmdata;
					// Entries with fc below 7 are decoded from all their bytes; fc 7 and above,
					// which getSdoConfigData writes for SDOs with one byte added to each size,
					// lose their first byte. Each byte is masked to 0..255, so a stored 0xF0
					// prints as f0 rather than a negative number.
					if (tmpcfgentry.getFc() < 7) {
						mmdata = new int[data.length]; 
						for (int j = 0; j < data.length; j++) {
							int tmp = data[j];
							tmp &= 0xff;
							mmdata[j] = tmp;
							System.out.print(" "+Integer.toHexString(tmp));
						}
					} else {
						mmdata = new int[data.length-1]; 
						for (int j = 1; j < data.length; j++) {
							int tmp = data[j];
							tmp &= 0xff;
							mmdata[j-1] = tmp;
							System.out.print(" "+Integer.toHexString(tmp));
						}
					}
					System.out.println("");
					// A MicroMessage is only built when McuData returned bytes for this entry,
					// channel and id.
					if (data.length>0) {
						MicroMessage mm = new MicroMessage(null, ch, tmpcfgentry.getFc(), 0,tmpcfgentry.getTc(),id,mmdata);
						System.out.println("mm: " + mm.deCode());
					}
					System.out.println("");
				}
			}
		}

		
	}
	
	/**
	 * Same read pattern as loadMcuSyncRamfile, applied to the file createMCUconfigfile writes;
	 * returns null if that file is absent.
	 */
	public static byte[] loadMcuConfigfile() {
		String sFilePath = "c:\\mcuconfigfile.txt";
		FileInputStream fin = null;
		DataInputStream isd = null;

        byte[] cfgdata = null;
		File fLoadfile = new File(sFilePath);
		if (fLoadfile.exists()) {
			try {
				fin = new FileInputStream(sFilePath);
				isd = new DataInputStream(fin);
				int cfglen = (int)fLoadfile.length();
				cfgdata = new byte[cfglen];
				for (int i = 0; i< cfglen; i++) {
					isd.read(cfgdata, i,1);
				}
				
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		if (isd != null) {
			try {
				isd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return cfgdata;
	}
	
	/**
	 * Builds the binary MCU config at a fixed path, overwriting any earlier file. Layout: the four
	 * bytes of ncrc, then 16 ints written high byte first giving, per type code, the index of that
	 * type's first entry, then four bytes per entry; nheader_size works out to 16*4 + 4 = 68
	 * bytes.
	 */
	protected void createMCUconfigfile() {
		int[] data = new int[0];
		
		//Open the file
		String sFilePath = "c:\\mcuconfigfile.txt";
		try {
			temp_mcucfgFile = new FileOutputStream(sFilePath, false);
			dos = new DataOutputStream(temp_mcucfgFile);
		    List<McuConfigEntry> allConfigList = new ArrayList<McuConfigEntry>();

		    int ncrc[]={1,2,3,4};
		    int ntcidx_table[] = new int[16];
		    int nheader_size = ntcidx_table.length * 4 + ncrc.length;

			//tc7 wallstat
			ntcidx_table[7] = 0;
			WallStatNode wnode = new WallStatNode(new Channel(0), 1, data);
			wnode.setCommand(128);
			allConfigList.addAll(exportWallstat(wnode.getSdoTreeRoot()));
			
			//tc8 analog
			ntcidx_table[8] = allConfigList.size();
			AnalogNode anode = new AnalogNode(new Channel(0), 1, data);
			anode.setCommand(128);
			allConfigList.addAll(exportAnalog(anode.getSdoTreeRoot()));
			
			//tc10 interface
			ntcidx_table[10] = allConfigList.size();
			InterfaceNode inode = new InterfaceNode(new Channel(0), 1, data);
			allConfigList.addAll(exportInterface(inode.getSdoTreeRoot()));
		
			//tc12 flow
			ntcidx_table[12] = allConfigList.size();

			FlowNode fnode = new FlowNode(new Channel(0), 1, data);
			allConfigList.addAll(exportFlow(fnode.getSdoTreeRoot()));
			
			// Prints the offset table to the console so it can be checked against the written
			// file.
			for (int i = 0; i < ntcidx_table.length; i++) {
				System.out.println(""+i+": "+ntcidx_table[i] );
			}
			try {
				//Add the crc
				for (int i = 0 ; i < ncrc.length; i++) {
					dos.write((byte)ncrc[i]);
				}

				//Add the table
				for (int i = 0 ; i < ntcidx_table.length; i++) {
					dos.writeInt(ntcidx_table[i]);
				}
				
				//Add the config data
				addConfigData(allConfigList);
				
			} catch (IOException e) {
				e.printStackTrace();
			} 

			// Reached only when no exception escaped the open; dos must stay open until
			// addConfigData has written every entry.
			dos.close();
			temp_mcucfgFile.close();
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends to a fixed-path text file, so repeated runs accumulate, one section per node type: a
	 * name line, a tab-separated header, the rows from the overload below and a blank line.
	 * printStream is set before any overload call because the overload writes only through that
	 * field.
	 */
	protected void exportSdoTree() {
		int[] data = new int[0];
		
		//Open the file
		String sFilePath = "c:/sdoindexlist.txt";
		try {
			exportFile = new FileOutputStream(sFilePath, true);
			printStream = new PrintStream (exportFile);
			//first do interface
			printStream.println("InterfaceNode");
			printStream.println("SdoName" + "\t" + "SdoIdx"+ "\t"+ "FieldName"+ "\t"+ "DataType"+ "\t"+ "DataLength"+ "\t");
			InterfaceNode inode = new InterfaceNode(new Channel(0), 1, data);
			exportSdoTree(inode.getSdoTreeRoot());
			printStream.println("");
			//then do analog
			printStream.println("AnalogNode");
			printStream.println("SdoName" + "\t" + "SdoIdx"+ "\t"+ "FieldName"+ "\t"+ "DataType"+ "\t"+ "DataLength"+ "\t");
			AnalogNode anode = new AnalogNode(new Channel(0), 1, data);
			anode.setCommand(128);
			exportSdoTree(anode.getSdoTreeRoot());
			printStream.println("");
			//then do wallstat
			printStream.println("WallstatNode");
			printStream.println("SdoName" + "\t" + "SdoIdx"+ "\t"+ "FieldName"+ "\t"+ "DataType"+ "\t"+ "DataLength"+ "\t");
			WallStatNode wnode = new WallStatNode(new Channel(0), 1, data);
			wnode.setCommand(128);
			exportSdoTree(wnode.getSdoTreeRoot());
			printStream.println("");
			//then do flow
			printStream.println("FlowNode");
			printStream.println("SdoName" + "\t" + "SdoIdx"+ "\t"+ "FieldName"+ "\t"+ "DataType"+ "\t"+ "DataLength"+ "\t");
			FlowNode fnode = new FlowNode(new Channel(0), 1, data);
			exportSdoTree(fnode.getSdoTreeRoot());
			printStream.println("");
			//Close the file
			printStream.close();
		} catch (FileNotFoundException e) {
		}
	    
	}
	
	/**
	 * Walks the tree two levels: the SdoIndex children of each top-level SdoGroup and the SdoIndex
	 * children of its nested SdoGroups; anything deeper is not visited. An index flagged duplicate
	 * is only logged to the console, so it gets no rows; every other index gets one row per field
	 * followed by a blank line.
	 */
	protected void exportSdoTree (SdoTree sdotree) {
		//The tree has children already as SdoGroups that have lowest as index,
		//then repeat as group 
		int sdoidx = 0;
		SdoGroup sdogroup;
		@SuppressWarnings("unchecked")
		Enumeration<SdoGroup> e = (Enumeration<SdoGroup>) sdotree.children();
		while (e.hasMoreElements()) {
			sdogroup = (SdoGroup)e.nextElement();
			//sdo1
			@SuppressWarnings("unchecked")
			Enumeration<TreeNode> groupChildren = sdogroup.children();
			while (groupChildren.hasMoreElements()) {
				TreeNode tn = (TreeNode) groupChildren.nextElement();
				if (tn instanceof SdoIndex ) {
					SdoIndex idx = (SdoIndex)tn;
					sdoidx = idx.getIndex();
					System.out.println("sdo1: " + sdoidx+ " name: "+ idx.getName());
					if (!idx.isDuplicateIdx()) {
						for (int i = 0; i < idx.getFieldCount(); i++) {
							SdoField f = idx.getField(i);
							printStream.println(idx.getName() + "\t"+ sdoidx+ "\t"+ f.getName() + "\t"+ f.getDataType() + "\t"+ f.getDataLen() );
						}
						printStream.println("");
					} else {
						System.out.println("duplicate sdo1: " + sdoidx+ " name: "+ idx.getName());
					}
				} else if (tn instanceof SdoGroup){
					SdoGroup subGroup = (SdoGroup) tn;
					@SuppressWarnings("unchecked")
					Enumeration<TreeNode> subChildren = subGroup.children();
					while (subChildren.hasMoreElements()) {
						TreeNode subNode = (TreeNode) subChildren.nextElement();
						if (subNode instanceof SdoIndex) {
							SdoIndex idx = (SdoIndex)subNode;
							sdoidx = idx.getIndex();
								System.out.println("sdo2: " + sdoidx+ " name: "+ idx.getName());
								if (!idx.isDuplicateIdx()) {
									for (int i = 0; i < idx.getFieldCount(); i++) {
										SdoField f = idx.getField(i);
										printStream.println(idx.getName() + "\t"+ sdoidx+ "\t"+ f.getName() + "\t"+ f.getDataType() + "\t"+ f.getDataLen() );
									}
									printStream.println("");
								} else {
									System.out.println("duplicate sdo2: " + sdoidx+ " name: "+ idx.getName());
								}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes each entry as four bytes in the order tc, fc, pdo_sdoidx, size; the byte casts keep
	 * only the low 8 bits, so an index of 300 would be stored as 44. An IOException is printed and
	 * the loop goes on with the next entry.
	 */
	protected void addConfigData(List<McuConfigEntry> cdata) {
		for (McuConfigEntry centry:cdata) {
			try {
				dos.write((byte)centry.getTc());
				dos.write((byte)centry.getFc());
				dos.write((byte)centry.getPdo_sdoidx());
				dos.write((byte)centry.getSize());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same two-level walk as exportSdoTree(SdoTree), but collects one entry per non-duplicate SDO
	 * with the tree node's type code, fc 7 and a size equal to the summed field lengths plus one.
	 * Example: fields of 2 and 4 bytes give a size of 7.
	 */
	protected List<McuConfigEntry> getSdoConfigData(SdoTree sdotree) {
		//Add a config entry with the data length for each sdo
		//The tree has children already as SdoGroups that have lowest as index,
		//then repeat as group 
		List<McuConfigEntry> retcdata = new ArrayList<McuConfigEntry>();
		int sdoidx = 0;
		SdoGroup sdogroup;
		@SuppressWarnings("unchecked")
		Enumeration<SdoGroup> e = (Enumeration<SdoGroup>) sdotree.children();
		while (e.hasMoreElements()) {
			sdogroup = (SdoGroup)e.nextElement();
			//sdo1
			@SuppressWarnings("unchecked")
			Enumeration<TreeNode> groupChildren = sdogroup.children();
			while (groupChildren.hasMoreElements()) {
				TreeNode tn = (TreeNode) groupChildren.nextElement();
				if (tn instanceof SdoIndex ) {
					SdoIndex idx = (SdoIndex)tn;
					sdoidx = idx.getIndex();
					System.out.println("sdo2: " + sdoidx+ " name: "+ idx.getName());
					if (!idx.isDuplicateIdx()) {
						int sdolength = 0;
						for (int i = 0; i < idx.getFieldCount(); i++) {
							SdoField f = idx.getField(i);
							sdolength += f.getDataLen();
						}
						retcdata.add(new McuConfigEntry(sdotree.getNode().getTypeCode(), 7, sdoidx, sdolength+1));
					} else {
						System.out.println("duplicate sdo2: " + sdoidx+ " name: "+ idx.getName());
					}
				} else if (tn instanceof SdoGroup){
					SdoGroup subGroup = (SdoGroup) tn;
					@SuppressWarnings("unchecked")
					Enumeration<TreeNode> subChildren = subGroup.children();
					while (subChildren.hasMoreElements()) {
						TreeNode subNode = (TreeNode) subChildren.nextElement();
						if (subNode instanceof SdoIndex) {
							SdoIndex idx = (SdoIndex)subNode;
							sdoidx = idx.getIndex();
							System.out.println("sdo2: " + sdoidx+ " name: "+ idx.getName());
							if (!idx.isDuplicateIdx()) {
								int sdolength = 0;
								for (int i = 0; i < idx.getFieldCount(); i++) {
									SdoField f = idx.getField(i);
									sdolength += f.getDataLen() ;
								}

								retcdata.add(new McuConfigEntry(sdotree.getNode().getTypeCode(), 7, sdoidx, sdolength+1));
							} else {
								System.out.println("duplicate sdo2: " + sdoidx+ " name: "+ idx.getName());
							}
						}
					}
				}
			}
		}
		return retcdata;
	}

	/**
	 * Each export helper returns the type's PDO entries first and its SDO entries after, with the
	 * PDO entries built for the type code passed in; createMCUconfigfile records where each such
	 * block begins.
	 */
	protected List<McuConfigEntry> exportFlow (SdoTree sdotree) {
		List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();

		retConfigList.addAll(PdoTypes.FlowSensor.getConfigData	(12));
		retConfigList.addAll(getSdoConfigData(sdotree));
		
		return retConfigList;
	}
	
	/**
	 * Interface PDOs, then occupancy PDOs, then SDOs, under type code 10.
	 */
	protected List<McuConfigEntry> exportInterface (SdoTree sdotree) {
		//PdoList: interface &  occupy
		List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();

        retConfigList.addAll(PdoTypes.Interface.getConfigData	(10));
        retConfigList.addAll(PdoTypes.Occupy.getConfigData		(10));
        retConfigList.addAll(getSdoConfigData(sdotree));
		return retConfigList;
	}

	/**
	 * Controll PDOs then SDOs under type code 8.
	 */
	protected List<McuConfigEntry> exportAnalog (SdoTree sdotree) {
		//PdoList: controll
		List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();
        retConfigList.addAll(PdoTypes.Controll.getConfigData	(8));
        retConfigList.addAll(getSdoConfigData(sdotree));
		return retConfigList;
	}

	/**
	 * Controll and occupancy PDOs then SDOs under type code 7, the first block written to the
	 * config file.
	 */
	protected List<McuConfigEntry> exportWallstat (SdoTree sdotree) {
		//PdoList: controll & occupy
		List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();

		retConfigList.addAll(PdoTypes.Controll.getConfigData	(7));
		retConfigList.addAll(PdoTypes.Occupy.getConfigData		(7));
		retConfigList.addAll(getSdoConfigData(sdotree));
		return retConfigList;
	}

	protected void this_windowClosing (WindowEvent e) {
		MainSimulator.quit();
	}

	/**
	 * An empty path means the chooser was cancelled, so nothing is loaded.
	 */
	protected void loadSnapshot(ActionEvent e) {
		String sZipFilePath=  browseToSnapshotFile(this);
		if (sZipFilePath.equals("")) return;
		
		loadSnapshot (sZipFilePath, true);
	}
	
	/**
	 * Loads a snapshot zip. The "nodes" entry is always extracted; only when it deserializes to
	 * non-null are the nodes recreated and the path saved as the last snapshot in the properties.
	 * With bframevisible false the method stops after that and touches no window component; with
	 * true it also refreshes the node list and each image tab, showing a wait cursor on the
	 * offline frame meanwhile.
	 */
	public static void loadSnapshot (String sZipFilePath, Boolean bframevisible) {
		if (bframevisible) offline_internalFrame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		//nodes
		String stempnodes = getFileInZip(sZipFilePath, "nodes");
		NetworkSerialized nodes_serialized = (NetworkSerialized)MainSimulator.readObject(stempnodes);
		if (nodes_serialized != null){
			MainSimulator.createNodes();
			MainSimulator.initNodes(nodes_serialized);
			Main.getProperties1stLoad().setLastSnapshot(sZipFilePath);
			Main.saveProperties();
		}
        // The extracted nodes file is deleted whether or not deserialization succeeded.
        File fdelete = new File(stempnodes);
        if (fdelete.exists()) {
        	fdelete.delete();
        }

        if (bframevisible) {
			//nodelist
			String stempnodeevenlist = getFileInZip(sZipFilePath, "nodeslist");
			setNodelist_textPane(stempnodeevenlist);
	        
	        //jpg's
	        //physical.jpg
			String stempphysicaljpg = getFileInZip(sZipFilePath,"physical.jpg");
			// An entry missing from the zip yields an empty path, which clears the tab's image;
			// otherwise the image is loaded and its temp copy removed.
			if (stempphysicaljpg == "") physical_internalFrame.clearBackgroundImage(); else {
				physical_internalFrame.setBackgroundImage(stempphysicaljpg);
		        fdelete = new File(stempphysicaljpg);
		        if (fdelete.exists()) {
		        	fdelete.delete();
		        }
			}
			//logical.jpg
			String stemplogicaljpg = getFileInZip(sZipFilePath,"logical.jpg");
			if (stemplogicaljpg == "") logical_internalFrame.clearBackgroundImage(); else {
				logical_internalFrame.setBackgroundImage(stemplogicaljpg);
		        fdelete = new File(stemplogicaljpg);
		        if (fdelete.exists()) {
		        	fdelete.delete();
		        }
			}
			//network.jpg
			String stempnetworkjpg = getFileInZip(sZipFilePath,"network.jpg");
			if (stempnetworkjpg == "") network_internalFrame.clearBackgroundImage(); else {
				network_internalFrame.setBackgroundImage(stempnetworkjpg);
		        fdelete = new File(stempnetworkjpg);
		        if (fdelete.exists()) {
		        	fdelete.delete();
		        }
			}
			//offline.ofl
			String stempofflinezip = getFileInZip(sZipFilePath, "offline.ofl");
			// offline.ofl is itself a zip: the "offline" graph and "offline.jpg" are extracted
			// from its temp copy rather than from the snapshot.
			if (stempofflinezip == "") {
				offline_internalFrame.clearBackgroundImage();
				offline_internalFrame.setGraph("");
			}
			else{
				String stempofflinexml = getFileInZip(stempofflinezip, "offline");
				if (stempofflinexml == "") offline_internalFrame.setGraph(""); else {
					//load offline xml
					offline_internalFrame.setGraph(stempofflinexml);
				}
		        fdelete = new File(stempofflinexml);
		        if (fdelete.exists()) {
		        	fdelete.delete();
		        }
				String stempofflinejpg = getFileInZip(stempofflinezip, "offline.jpg");
				if (stempofflinejpg == "") offline_internalFrame.clearBackgroundImage(); else {
					offline_internalFrame.setBackgroundImage(stempofflinejpg);
			        fdelete = new File(stempofflinejpg);
			        if (fdelete.exists()) {
			        	fdelete.delete();
			        }
				}
			}
        }
        if (bframevisible) offline_internalFrame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Scans entries in order and stops at the first whose name equals sFile exactly; the
	 * ZipInputStream is then positioned at that entry's data, which is copied in 1 KB chunks to
	 * the temp project path plus the entry name, overwriting any file already there. Returns that
	 * path, or an empty string when no entry matches.
	 */
	public static String getFileInZip(String sZipfile, String sFile) {
		String outFilename = "";
		Boolean bfound = false;
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(sZipfile));
			ZipEntry entry = in.getNextEntry();
			while (entry != null) {
				outFilename = entry.getName();
				if (sFile.equals(outFilename)){
					bfound =true;
					break;
				}
					entry = in.getNextEntry();
			}
			if (bfound) {
		    //write the found entry out
				outFilename = Main.getTempProjectPath() + outFilename;
				OutputStream out = new FileOutputStream(outFilename);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
			} else {
				outFilename = "";
			}
			in.close();
		} catch (IOException e) {}
		return outFilename ;
    }

	/**
	 * Opens a single-file chooser starting in the last snapshot's folder, or the user's home when
	 * that is empty, and returns the chosen absolute path or an empty string on cancel. A path
	 * without ".snp" anywhere in it gets the extension appended, so typing site1 gives site1.snp
	 * in that folder.
	 */
	public String browseToSnapshotFile(Component callingframe){
		JFileChooser fileChooser = initFileChooser();
		String sdefaultdir = getSnapshotPath();
		if (sdefaultdir.equals("")) sdefaultdir = System.getProperty("user.home");
		String sFilePath = "";
		
		fileChooser.setDialogTitle("Select Snapshot File");
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setCurrentDirectory(new File(sdefaultdir));

        //load the results - chk filetype
		if (fileChooser.showOpenDialog(callingframe) == JFileChooser.APPROVE_OPTION) {
			sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
			if (! sFilePath.contains(".snp")) sFilePath = sFilePath + ".snp";
			return sFilePath;
		}
		return "";
	}

	/**
	 * The filter lists .snp files plus directories, so the user can still move between folders.
	 */
	private JFileChooser initFileChooser() {
		JFileChooser filechooser = new JFileChooser();
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File f) {
    			if (f == null) return false;
    			if (f.getName() == null) return false;
    			if (f.getName().endsWith(".snp")) {
    				return true;
    			}
    			if (f.isDirectory()) return true;
    			return false;
            }
            public String getDescription() {
      			 return "Snapshot file (.snp)";
            }
        };
        filechooser.setFileFilter(fileFilter);
		return filechooser;
	}

	/**
	 * Derives the folder of the stored snapshot file by removing its name from the absolute path,
	 * e.g. C:\data\site.snp gives C:\data\ ; a name of "My Documents" is taken as the folder
	 * itself and kept.
	 */
	public static String getSnapshotPath() {
		String sPath = "";
		File fileExist = new File(Main.getProperties().getSnapshotFile());
		String sName = fileExist.getName();
		sPath = fileExist.getAbsolutePath();
		if (! sName.equals("My Documents")) {
			sPath = sPath.replace(sName,"");
		}
		return sPath;
	}
	
	/**
	 * Empties the pane, then clears StreamDescriptionProperty so setPage treats the file as a new
	 * page and reloads it even when the same URL was shown before; an empty path leaves the pane
	 * blank.
	 */
	public static void setNodelist_textPane(String nodelistfile) {
		try {
			Document doc = nodelist_textPane.getDocument();
			try {
				doc.remove(0, doc.getLength());
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			doc.putProperty(Document.StreamDescriptionProperty, null);
			if (! nodelistfile.equals("")) {
				File f = new File(nodelistfile);
				nodelist_textPane.setPage(f.toURI().toURL());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
