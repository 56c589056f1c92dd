/*
 * Serial terminal in an internal frame: the port combo is filled from CommPortIdentifier, and the
 * Connect toggle opens a ConsoleConnection on the chosen port and hands it the text area.
 * Keystrokes and pasted text then go out through that connection. Buttons send fixed command
 * strings to show the device configuration or to set its IP address or mask after the typed value
 * is checked. Send File runs on a SwingWorker that reads a chosen text file line by line and sends
 * each line, driving a progress monitor through the event thread. Every sending path first checks
 * the shared cc field, and most of them also require it to be open.
 */
package za.co.tellalix.bacs.gui;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import za.co.tellalix.bacs.net.hw.usb.ConsoleConnection;
import za.co.tellalix.bacs.net.hw.usb.LhaVirtualComPort;

public class TerminalFrame extends JInternalFrame implements ClipboardOwner {

	private JTextField masktextField;
	private JTextField iptextField;
	private JToggleButton lockToggleButton;
	private JScrollPane scrollPane;
	private JComboBox portsCB;
	private JToggleButton connectButton;
	private JToolBar toolBar;
	 protected String selectedPortName;
	 protected CommPortIdentifier selectedPortIdentifier;
	 /**
	  * Null until the first connect; afterwards it keeps the last connection even when closed,
	  * which is why the command buttons and the file send test isOpen as well as null.
	  */
	 private ConsoleConnection cc;
	  private ConsoleTextArea inTextArea;

	/**
	 * Built on the event thread inside sendFile, then read by the worker's loop and by done().
	 */
	private ProgressMonitor monitor;

	/**
	 * The last upload started; sendFileWorker uses it so that only one upload runs at a time.
	 */
	private SendFileWorker sendfile_worker;

	/**
	 * A field rather than a local so the lambda passed to invokeAndWait can read its current
	 * value; lambdas only capture effectively final locals.
	 */
	private long nwritten;
	
	private class SendFileWorker extends SwingWorker<Boolean, Integer>
	{

		/**
		 * Returns null, so the Boolean result carries nothing.
		 */
		@Override
		protected Boolean doInBackground() throws Exception {
			sendFile();
			return null;
		}
		
        /**
         * done runs on the event thread after sendFile returns or throws; setting progress to the
         * maximum of 100 closes the monitor.
         */
        @Override
        protected void done() {
        	if (monitor != null) {
        		monitor.setProgress(100);
        	}
        }
	}

	/**
	 * Create the frame.
	 */
	public TerminalFrame() {
		setClosable(true);
		// Closing only hides the frame, so the connection and the field values remain for the next
		// time it is shown.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setResizable(true);
		setTitle("Serial Communication"); //$NON-NLS-1$
		setMaximizable(true);
		setBounds(100, 100, 464, 570);

		
		
		toolBar = new JToolBar();
		getContentPane().add(toolBar, BorderLayout.NORTH);
		
		lockToggleButton = new JToggleButton();
		lockToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lockToggleButton_ActionPerformed(e);
			}
		});
		lockToggleButton.setText("Lock");
		toolBar.add(lockToggleButton);
		
		// Items are LhaVirtualComPort objects, which connectButton_ActionPerformed casts back. The
		// list is rebuilt whenever the combo gains focus, so newly attached ports appear.
		portsCB = new JComboBox<Object>();
		portsCB.setModel(new DefaultComboBoxModel<Object>(new String[] {}));
		portsCB.setComponentPopupMenu(null);
		portsCB.setMaximumRowCount(5);
		portsCB.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				populatePorts(true);
			}
		});
		toolBar.add(portsCB);
		
		connectButton = new JToggleButton();
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				connectButton_ActionPerformed(e);
			}
		});
		connectButton.setText("Connect");
		toolBar.add(connectButton);
		
		scrollPane = new JScrollPane();
		scrollPane.setAutoscrolls(true);
		getContentPane().add(scrollPane);

		
		// Made read-only below, so typing does not edit it; keys reach the port through the key
		// listener, and the area is passed to ConsoleConnection on connect.
		inTextArea = new ConsoleTextArea();
		inTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		inTextArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				inTextArea_FocusGained(e);
			}
			@Override
			public void focusLost(FocusEvent e) {
				inTextArea_FocusLost(e);
			}
		});
		inTextArea.setDropMode(DropMode.INSERT);
		inTextArea.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				inTextArea_keyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
				inTextArea_keyReleased(e);
			}

			public void keyTyped(KeyEvent e) {
				inTextArea_keyTyped(e);
				
			}
		});
		inTextArea.setEditable(false);
		inTextArea.addMouseListener(new PopupListener());
		scrollPane.setViewportView(inTextArea);
		// Fills the combo once at construction, so a port can be chosen before the combo is ever
		// focused.
		populatePorts(false);
		
		JPanel panel = new JPanel();
		// Four rows and two columns: the label on row 0, show_config and Send File on row 1,
		// set_ip_add and its field on row 2, set_ip_mask and its field on row 3.
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.rowHeights = new int[4];
		gbl_panel.columnWidths = new int[2];
		panel.setLayout(gbl_panel);
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		JLabel mcuChangesLabel = new JLabel();
		mcuChangesLabel.setText("Mcu Changes"); //$NON-NLS-1$
		GridBagConstraints gbc_lblMcuChanges = new GridBagConstraints();
		gbc_lblMcuChanges.insets = new Insets(0, 0, 5, 0);
		gbc_lblMcuChanges.fill = GridBagConstraints.BOTH;
		gbc_lblMcuChanges.gridx = 0;
		gbc_lblMcuChanges.gridy = 0;
		panel.add(mcuChangesLabel, gbc_lblMcuChanges);
		
		JButton showcfgButton = new JButton();
		showcfgButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showConfig();
			}
		});
		showcfgButton.setText("show_config");
		GridBagConstraints gbc_btnShow_config = new GridBagConstraints();
		gbc_btnShow_config.fill = GridBagConstraints.BOTH;
		gbc_btnShow_config.gridx = 0;
		gbc_btnShow_config.gridy = 1;
		gbc_btnShow_config.insets = new Insets(0, 5, 5, 5);
		panel.add(showcfgButton, gbc_btnShow_config);
		
		{
			JButton sendFileButton = new JButton();
			sendFileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendFileWorker();
				}

			});
			sendFileButton.setText("Send File"); //$NON-NLS-1$
			GridBagConstraints gbc_btnSend = new GridBagConstraints();
			gbc_btnSend.gridy = 1;
			gbc_btnSend.gridx = 1;
			panel.add(sendFileButton, gbc_btnSend);

		}

		
		JButton setIpButton = new JButton();
		setIpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeMcuIp();
			}
		});
		setIpButton.setText("set_ip_add");
		GridBagConstraints gbc_btnSet_ip_add = new GridBagConstraints();
		gbc_btnSet_ip_add.fill = GridBagConstraints.BOTH;
		gbc_btnSet_ip_add.gridx = 0;
		gbc_btnSet_ip_add.gridy = 2;
		gbc_btnSet_ip_add.insets = new Insets(0, 5, 5, 5);
		panel.add(setIpButton, gbc_btnSet_ip_add);
		
		iptextField = new JTextField();
		iptextField.setText("192.168.0.251");
		iptextField.setColumns(9);
		GridBagConstraints gbc_iptextField = new GridBagConstraints();
		gbc_iptextField.gridx = 1;
		gbc_iptextField.gridy = 2;
		gbc_iptextField.insets = new Insets(0, 5, 0, 0);
		panel.add(iptextField, gbc_iptextField);
		
		JButton maskButton = new JButton();
		maskButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeMcuMask();
			}
		});
		maskButton.setText("set_ip_mask");
		GridBagConstraints gbc_maskButton = new GridBagConstraints();
		gbc_maskButton.fill = GridBagConstraints.BOTH;
		gbc_maskButton.gridx = 0;
		gbc_maskButton.gridy = 3;
		gbc_maskButton.insets = new Insets(0, 5, 5, 5);
		panel.add(maskButton, gbc_maskButton);
		
		masktextField = new JTextField();
		masktextField.setText("255.255.255.0");
		masktextField.setColumns(9);
		GridBagConstraints gbc_masktextField = new GridBagConstraints();
		gbc_masktextField.gridx = 1;
		gbc_masktextField.gridy = 3;
		gbc_masktextField.insets = new Insets(0, 5, 0, 0);
		panel.add(masktextField, gbc_masktextField);
	}
	
	protected void sendFileWorker() {
		
		// A SwingWorker runs only once, so a fresh one is made when there is none yet or the last
		// one is done; otherwise the user is warned and nothing starts.
		if (sendfile_worker != null)
		{
			if (sendfile_worker.isDone())
			{
				sendfile_worker = new SendFileWorker();
				sendfile_worker.execute();
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Last upload still busy stopping", "Wait", JOptionPane.WARNING_MESSAGE);   //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else
		{
			sendfile_worker = new SendFileWorker();
			sendfile_worker.execute();			
		}
	}

	/**
	 * Does nothing unless a connection is open. An empty path means the chooser was cancelled.
	 * It runs in SendFileWorker, so the chooser and the progress monitor are handed to the event
	 * thread and waited for.
	 */
	protected void sendFile() throws InterruptedException, InvocationTargetException {
		
		FileInputStream is = null;
		DataInputStream isd = null;
		BufferedReader isb = null;

		if (cc != null && cc.isOpen()) {
			// A one-element array carries the chooser result out of the lambda, which cannot
			// assign a local.
			String[] chosen = new String[1];
			// invokeAndWait blocks this worker thread until the dialog closes on the event thread.
			SwingUtilities.invokeAndWait(() -> chosen[0] = browseToSendFile(this));
			String sSendFilePath = chosen[0];
			File fLoadfile = new File(sSendFilePath);
			if (!sSendFilePath.equals("")) //$NON-NLS-1$
			{
				try {

					SwingUtilities.invokeAndWait(() -> {
						monitor = new ProgressMonitor(this, "Uploading send file... ", "Wait..", 0, 100); //$NON-NLS-1$ //$NON-NLS-2$
						monitor.setMillisToPopup(0);
						monitor.setMaximum(100);
						monitor.setMillisToDecideToPopup(0);
					});
					is = new FileInputStream(sSendFilePath);
					isd = new DataInputStream(is);
					isb = new BufferedReader(new InputStreamReader(isd));
					// Byte length of the file, used as the 100 % mark. nwritten counts no line
					// terminators, so progress stays below 100 until done sets it; two
					// 48-character lines with CRLF make a 100-byte file, so after the first line
					// progress is 48 * 100 / 100 = 48.
					long len = fLoadfile.length();
					nwritten = 0;
					String sb = "";
					// An empty file gives null on the first read, so the loop ends before any
					// division by a zero length.
					while (true) {
						sb = isb.readLine();
						if (sb == null) break;
						nwritten += sb.length();
						SwingUtilities.invokeAndWait(() -> monitor.setProgress((int)(nwritten * 100 / len)));
						// Cancel is checked after reading but before sending, so once the user
						// cancels, the line just read is not sent.
						if (monitor.isCanceled()) break;
						// readLine strips the terminator, so each line goes out with CRLF whatever
						// the file used.
						cc.send(sb + "\r\n"); //$NON-NLS-1$
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Each stream is closed in its own try, so a failure closing one does not skip the others;
		// all three stay null when no file was opened.
		if (isb!=null)
		{
			try {
				isb.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (isd!=null)
		{
			try {
				isd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (is!=null)
		{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lets the user select a .txt file to send over the serial connection.
	 * @param callingframe
	 *            the frame you want the open dialog in
	 * @return String with the file path or an empty string if no file selected
	 */
	public String browseToSendFile(Component callingframe) 
	{

		JFileChooser fileChooser = initFileChooser();

		// This always starts empty, so the chooser opens in the user's home directory.
		String sdefaultdir = ""; //$NON-NLS-1$
		if (sdefaultdir.equals("")) //$NON-NLS-1$
		{
			sdefaultdir = System.getProperty("user.home"); //$NON-NLS-1$
		}
		String sFilePath = ""; //$NON-NLS-1$
		fileChooser.setDialogTitle("Select Send File"); //$NON-NLS-1$
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setCurrentDirectory(new File(sdefaultdir)); 
		if (fileChooser.showOpenDialog(callingframe) == JFileChooser.APPROVE_OPTION) {
			sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
			// Appends .txt when ".txt" appears nowhere in the path, e.g. notes becomes notes.txt
			// while a.txt.bak is kept. The returned path may then name a file that does not exist,
			// and sendFile's FileNotFoundException branch prints the trace.
			if (!sFilePath.contains(".txt")) { //$NON-NLS-1$
				sFilePath += ".txt"; //$NON-NLS-1$
			}
			return sFilePath;
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	private JFileChooser initFileChooser() {
		JFileChooser filechooser = new JFileChooser();
		// Shows names ending in .txt and all directories so the user can still navigate; the match
		// is case-sensitive.
		FileFilter fileFilter = new FileFilter() {

			@Override
			public boolean accept(File f) {
				if (f == null) {
					return false;
				}
				if (f.getName() == null) {
					return false;
				}
				if (f.getName().endsWith(".txt")) { //$NON-NLS-1$
					return true;
				}
				if (f.isDirectory()) {
					return true;
				}
				return false;
				

			}

			@Override
			public String getDescription() {
				return "Snapshot file (.txt)"; //$NON-NLS-1$
			}

		};
		filechooser.setFileFilter(fileFilter);
		return filechooser;
	}

	/**
	 * Prints any plain-text clipboard content to standard output and changes nothing else.
	 */
	private void testClipboard()
	{
		Clipboard clipboard = getToolkit().getSystemClipboard();
        Transferable clip_content = clipboard.getContents( this );
        if(( clip_content != null ) && 
        	clip_content.isDataFlavorSupported( DataFlavor.stringFlavor ))
        {
            try
            {
                String tempString;
                tempString = (String)
                    clip_content.getTransferData( DataFlavor.stringFlavor );
                System.out.println("tempstring from clipboard "+tempString);
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Does nothing, not even a message, when no connection was ever made. It runs from a button on
	 * the event thread, so the four 100 ms sleeps hold the interface for about 400 ms.
	 */
	private void changeMcuMask() {
		
		if (cc != null)
		{
			if (cc.isOpen())
			{
				try {

					String smask = masktextField.getText();
					if (checkValidateIp(smask))
					{
						// Fixed strings, each ending in "\n\r", sent in this order with pauses
						// after some; changeMcuIp sends the same sequence with set_ip_add.
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("1\n\r"); //$NON-NLS-1$
						Thread.sleep(100);						
						cc.send("set_ip_mask " + smask + "\n\r"); //Send mask //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("save\n\r"); //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("validate\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("4\n\r"); //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("reset\n\r"); //$NON-NLS-1$
					}
					else
					{
						JOptionPane.showMessageDialog(this, "Invalid Mask", "Mask change fail", JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Serial connection not open.", "Comm failure", JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	
	}

	private boolean checkValidateIp(String sip) {
		boolean bret = false;
		sip = sip.replace(".", " "); //$NON-NLS-1$ //$NON-NLS-2$
		String check ="";
		int nnum;
		String[] sipsplit = sip.split(" "); //$NON-NLS-1$
		System.out.println("sip: "+sip); //$NON-NLS-1$
		System.out.println("length: "+sipsplit.length);  //$NON-NLS-1$
		System.out.println("split[0]="+sipsplit[0]);  //$NON-NLS-1$
		for (int i = 0; i < sipsplit.length; i++)
		{
			check = sipsplit[i];
			try{
				System.out.println("check: "+check); //$NON-NLS-1$
				nnum = Integer.parseInt(check);
				System.out.println("length: "+check.length()); //$NON-NLS-1$
				System.out.println("num: "+nnum); //$NON-NLS-1$
				if (check.length() < 4 && nnum >=0 && nnum <= 255)
				{
					bret = true;
				}
				else
				{
					bret = false;
					break;
				}
			}
			catch(NumberFormatException nfe)
			{
				bret = false;
				break;
			}
			
		}
		
		// An address or mask has exactly four parts.
		return bret && sipsplit.length == 4;
	}

	/**
	 * Same flow as changeMcuMask, using the IP field, the same address check and a set_ip_add
	 * command.
	 */
	private void changeMcuIp() {
		
		if (cc != null)
		{
			if (cc.isOpen())
			{
				try {

					String sip = iptextField.getText();
					if (checkValidateIp(sip))
					{
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("1\n\r"); //$NON-NLS-1$
						Thread.sleep(100);						
						cc.send("set_ip_add " + sip + "\n\r"); //Send ip //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("save\n\r"); //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("validate\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("up\n\r"); //$NON-NLS-1$
						cc.send("4\n\r"); //$NON-NLS-1$
						Thread.sleep(100);
						cc.send("reset\n\r"); //$NON-NLS-1$
					}
					else
					{
						JOptionPane.showMessageDialog(this, "Invalid Ip address", "Ip change fail", JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Serial connection not open.", "Comm failure", JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Sends the same three leading strings as the IP and mask changes, then show_config.
	 */
	private void showConfig() {
		
		if (cc != null)
		{
			if (cc.isOpen())
			{
				try {

					cc.send("up\n\r"); //$NON-NLS-1$
					cc.send("up\n\r"); //$NON-NLS-1$
					cc.send("1\n\r"); //$NON-NLS-1$
					Thread.sleep(100);						
					cc.send("show_config\n\r"); //$NON-NLS-1$

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Serial connection not open.", "Comm failure", JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Sends each typed character as is, except that Enter goes out as "\n\r" to match the
	 * terminator the buttons use. Control combinations are not forwarded, so Ctrl+V sends nothing
	 * here and is handled in keyPressed.
	 */
	protected void inTextArea_keyTyped(KeyEvent e) {
		char ch = e.getKeyChar();
		String s = "" + ch;
		if (ch == '\n') {
			s += '\r';
		}
		if (cc != null && !e.isControlDown()) {
			cc.send(s);
		}
	}

	protected void inTextArea_keyReleased(KeyEvent e) {

	}

	protected void inTextArea_keyPressed(KeyEvent e) {
		
		// Ctrl+V sends the clipboard to the port, but only once a connection object exists.
		if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
			if (cc != null) {
				pasteClipboard();
			}
		}
	
	}

	protected void connectButton_ActionPerformed(ActionEvent e) {
        CommPortIdentifier.getPortIdentifiers();
		// The toggle's new state decides the action: selected means connect, cleared means
		// disconnect.
		if (connectButton.isSelected()) {

			LhaVirtualComPort vcp = (LhaVirtualComPort) portsCB.getSelectedItem();
			if (vcp != null) {
		        cc = new ConsoleConnection(vcp.getPortName(), inTextArea);
		        // The toggle stays pressed only if openConnection reports success.
		        connectButton.setSelected(cc.openConnection());
		        connectButton.setText("Disconnect"); //$NON-NLS-1$
			}
			else {
				// With no port chosen, the list is refreshed and the toggle released so the user
				// can pick a port and try again.
				populatePorts(true);
				connectButton.setSelected(false);
			}
		} else {
			if (cc != null) {
				cc.closeConnection();
				connectButton.setText("Connect"); //$NON-NLS-1$
				// Re-syncs the toggle with the connection's state, so it stays pressed if the port
				// is still open after closing.
				connectButton.setSelected(cc.isOpen());
			}
		}
		
	}



	/**
	 * Rebuilds the combo from scratch, turning each port identifier into one LhaVirtualComPort
	 * with an empty second argument. The combo is enabled only inside the loop, so this code
	 * enables it when at least one port exists and never disables it.
	 */
	protected void populatePorts(boolean bshow) {
		String sport;
		portsCB.removeAllItems();
		Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier cpi;
		while (portIdentifiers.hasMoreElements()) {
			cpi = (CommPortIdentifier) portIdentifiers.nextElement();
			sport = cpi.getName();
			System.out
					.println("sport: " + sport);
			portsCB.setEnabled(true);
			portsCB.addItem(new LhaVirtualComPort(cpi.getName(), ""));

		}
	}

	protected void lockToggleButton_ActionPerformed(ActionEvent e) {
		// Pressing Lock turns the text area's scrolling off, and releasing it turns scrolling back
		// on.
		inTextArea.setScrolling(!lockToggleButton.isSelected());
		
	}

	protected void inTextArea_FocusGained(FocusEvent e) {
		// The area is not editable, so the caret is shown explicitly while the area has focus and
		// hidden when focus leaves.
		inTextArea.getCaret().setVisible(true);		
	}

	protected void inTextArea_FocusLost(FocusEvent e) {
		inTextArea.getCaret().setVisible(false);		
	}
	
	/**
	 * Listens on both press and release because platforms raise the popup trigger on different
	 * events; the menu offers only Paste.
	 */
	class PopupListener extends MouseAdapter {
		private JMenuItem menuItem;

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				JPopupMenu popup = new JPopupMenu();
				JMenuItem pasteMenuItem = new JMenuItem("Paste"); //$NON-NLS-1$
				pasteMenuItem.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						pasteClipboard();						
					}
				});
				popup.add(pasteMenuItem);
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * Required by ClipboardOwner; losing ownership needs no action here.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		
	}
	
	/**
	 * Sends the whole clipboard text in one call, unchanged, so its line breaks are not turned
	 * into "\n\r" as a typed Enter is. The popup menu calls this without its own check, so the
	 * null test on cc is what guards that path.
	 */
	protected void pasteClipboard() {
		Clipboard clipboard = getToolkit().getSystemClipboard();
		Transferable clip_content = clipboard.getContents(this);
		if ((clip_content != null)
				&& clip_content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {
				String pasteString = (String) clip_content
						.getTransferData(DataFlavor.stringFlavor);
				if (cc != null)
				{
					cc.send(pasteString);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
}
