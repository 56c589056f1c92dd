/*
 * Runs a Swing window that writes a firmware file into nodes on one channel of the current master
 * controller. The user picks a node type, chooses a file and presses Load, which parses the file
 * with TiTextParser and enables the update buttons only when the file's type code equals the
 * selected NodeType's code. Either update button starts a 10 ms Swing timer that drives a small
 * state machine. With no FlashUpdateter, a tick re-runs the load check and creates one for channel
 * nextch, registered as a network message listener. Later ticks poll its progress and release it
 * when done. Cancel and window close both send messages carrying data value 3 on every connector
 * channel, and a type 1 connector then has DTR lowered.
 */
package za.co.tellalix.flash;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.SelectFlashIdsDlg;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeType;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.net.hw.usb.MasterControllerUsbConnector;
import za.co.tellalix.bacs.util.DevLog;

public class ProgramWizrard extends JFrame {
	private JLabel channelsLabel;
	private JCheckBox ch4CheckBox;
	private JCheckBox ch3CheckBox;
	private JCheckBox ch2CheckBox;
	private JCheckBox ch1CheckBox;
	private JTextField textField;
	private JLabel fwversionLabel;
	private JLabel progersLabel;
	private JButton loadButton;
	private JTextField addressTextField;
	private JLabel addressLabel;
	private JProgressBar progressBar;
	private JLabel typeLabel;
	private JButton browseButton;
	private JTextField fileTextField;
	private JLabel fileLabel;
	private JComboBox comboBox;
	private JPanel progressPanel;
	private JPanel setupPanel;
	private JButton cancelButton;
	private JButton updateButton;
	private JPanel panelBottom;
	private JPanel panel;
	/**
	 * Parser for the most recently loaded file, replaced on every load. It stays null if no file
	 * was ever parsed, and then closing the window sends nothing.
	 */
	private FileParser fp;
	/**
	 * Fires every 10 ms only between an update button press and the end or abort of a channel
	 * update. Each tick runs timer_actionPerformed.
	 */
	private Timer timer;
	/**
	 * Non-null only while a channel is being flashed. The timer uses null to mean "check the file
	 * and start an update" and non-null to mean "poll progress".
	 */
	private FlashUpdateter flashUpdateter;
	private MasterController mc;
	private MasterControllerHWConnector con;
	/**
	 * Zero-based channel to flash, kept in step with the checkboxes by chcb_actionPerformed. It is
	 * 4 when every box is cleared on a multi-channel connector, so initFlashUpdater then matches
	 * no channel.
	 */
	private int nextch;
	private JButton updateSelectedButton;
    private SelectFlashIdsDlg selectidsdlg;
    /**
     * Node ids handed to every FlashUpdateter. Only the 24V path assigns it: the dialog's result,
     * or null when flashing is declined there.
     */
    private Vector<Integer> idstodisable;
	/**
	 * Builds the layout and reads the controller and connector once, so later sends use these same
	 * references. It then restores the last used file and preselects the node type that file
	 * reports.
	 */
	public ProgramWizrard() {
		addWindowListener(new WindowAdapter() {

			public void windowClosed(WindowEvent e) {
				this_windowClosed(e);
			}
		});
		setResizable(false);
		setTitle("Flash Update");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mc = Main.getNetworkModel().getCurrentMasterController();
		con = mc.getConnector();
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		getContentPane().add(panel, BorderLayout.CENTER);
		setupPanel = new JPanel();
		{
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] {0, 0, 0, 7, 7};
			gridBagLayout.rowHeights = new int[] {0, 0, 7, 7, 7, 7, 7};
			setupPanel.setLayout(gridBagLayout);
		}
		setupPanel.setBorder(new TitledBorder(null, "Setup", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagConstraints gbc_setupPanel = new GridBagConstraints();
		gbc_setupPanel.fill = GridBagConstraints.BOTH;
		gbc_setupPanel.weighty = 1.0D;
		gbc_setupPanel.weightx = 1.0D;
		gbc_setupPanel.gridx = 0;
		gbc_setupPanel.gridy = 0;
		panel.add(setupPanel, gbc_setupPanel);
		
		typeLabel = new JLabel();
		typeLabel.setText("Type");
		GridBagConstraints gbc_typeLabel = new GridBagConstraints();
		gbc_typeLabel.gridx = 0;
		gbc_typeLabel.gridy = 0;
		setupPanel.add(typeLabel, gbc_typeLabel);
		
		// Index 0 of this list counts as "no type": comboBox_actionPerformed enables Load only for
		// an index above 0.
		comboBox = new JComboBox(Node.getTypes().toArray());
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				comboBox_actionPerformed(arg0);
			}
		});
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.anchor = GridBagConstraints.WEST;
		gbc_comboBox.weightx = 0.0;
		gbc_comboBox.weighty = 0.0;
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 0;
		setupPanel.add(comboBox, gbc_comboBox);
		
		fwversionLabel = new JLabel();
		fwversionLabel.setText("New Version");
		GridBagConstraints gbc_fwversionLabel = new GridBagConstraints();
		gbc_fwversionLabel.anchor = GridBagConstraints.EAST;
		gbc_fwversionLabel.gridy = 0;
		gbc_fwversionLabel.gridx = 2;
		setupPanel.add(fwversionLabel, gbc_fwversionLabel);
		
		textField = new JTextField();
		textField.setMargin(new Insets(0, 0, 0, 10));
		textField.setEditable(false);
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 0, 0, 13);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.anchor = GridBagConstraints.NORTHWEST;
		gbc_textField.gridwidth = 3;
		gbc_textField.gridy = 0;
		gbc_textField.gridx = 4;
		setupPanel.add(textField, gbc_textField);
		
		fileLabel = new JLabel();
		fileLabel.setText("File");
		GridBagConstraints gbc_fileLabel = new GridBagConstraints();
		gbc_fileLabel.weighty = 0.0;
		gbc_fileLabel.gridx = 0;
		gbc_fileLabel.gridy = 1;
		setupPanel.add(fileLabel, gbc_fileLabel);
		
		fileTextField = new JTextField();
		fileTextField.setColumns(30);
		GridBagConstraints gbc_fileTextField = new GridBagConstraints();
		gbc_fileTextField.gridwidth = 2;
		gbc_fileTextField.weightx = 1.0;
	    gbc_fileTextField.weighty = 0.0;
		gbc_fileTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_fileTextField.gridx = 1;
		gbc_fileTextField.gridy = 1;
		setupPanel.add(fileTextField, gbc_fileTextField);
		
		browseButton = new JButton();
		browseButton.setMargin(new Insets(2, 14, 2, 10));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				browseButton_actionPerformed(arg0);
			}
		});
		browseButton.setText("Browse...");
		GridBagConstraints gbc_browseButton = new GridBagConstraints();
		gbc_browseButton.gridwidth = 3;
		gbc_browseButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_browseButton.gridx = 4;
		gbc_browseButton.gridy = 1;
		setupPanel.add(browseButton, gbc_browseButton);
		
		loadButton = new JButton();
		loadButton.setEnabled(false);
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				loadButton_actionPerformed(arg0);
			}
		});
		loadButton.setText("Load");
		GridBagConstraints gbc_loadButton = new GridBagConstraints();
		gbc_loadButton.anchor = GridBagConstraints.WEST;
		gbc_loadButton.gridy = 3;
		gbc_loadButton.gridx = 1;
		setupPanel.add(loadButton, gbc_loadButton);
		
		channelsLabel = new JLabel();
		channelsLabel.setText("Channel to flash:");
		GridBagConstraints gbc_channelsLabel = new GridBagConstraints();
		gbc_channelsLabel.anchor = GridBagConstraints.EAST;
		gbc_channelsLabel.gridy = 3;
		gbc_channelsLabel.gridx = 2;
		setupPanel.add(channelsLabel, gbc_channelsLabel);
		
		ch1CheckBox = new JCheckBox();
		ch1CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chcb_actionPerformed(e);
			}
		});
		ch1CheckBox.setText("1");
		GridBagConstraints gbc_ch1CheckBox = new GridBagConstraints();
		gbc_ch1CheckBox.gridy = 3;
		gbc_ch1CheckBox.gridx = 3;
		setupPanel.add(ch1CheckBox, gbc_ch1CheckBox);
		
		ch2CheckBox = new JCheckBox();
		ch2CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chcb_actionPerformed(e);
			}
		});
		ch2CheckBox.setText("2");
		GridBagConstraints gbc_ch2CheckBox = new GridBagConstraints();
		gbc_ch2CheckBox.gridy = 3;
		gbc_ch2CheckBox.gridx = 4;
		setupPanel.add(ch2CheckBox, gbc_ch2CheckBox);
		
		ch3CheckBox = new JCheckBox();
		ch3CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chcb_actionPerformed(e);
			}
		});
		ch3CheckBox.setText("3");
		GridBagConstraints gbc_ch3CheckBox = new GridBagConstraints();
		gbc_ch3CheckBox.gridy = 3;
		gbc_ch3CheckBox.gridx = 5;
		setupPanel.add(ch3CheckBox, gbc_ch3CheckBox);
		
		ch4CheckBox = new JCheckBox();
		ch4CheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chcb_actionPerformed(e);
				
			}
		});
		ch4CheckBox.setMargin(new Insets(2, 2, 2, 2));
		ch4CheckBox.setText("4");
		GridBagConstraints gbc_ch4CheckBox = new GridBagConstraints();
		gbc_ch4CheckBox.gridy = 3;
		gbc_ch4CheckBox.gridx = 6;
		setupPanel.add(ch4CheckBox, gbc_ch4CheckBox);
		// connector type 1: only a single channel can be flashed
		if (con.getType() == 1) {
			ch1CheckBox.setSelected(true);
			
			ch2CheckBox.setEnabled(false);
			ch3CheckBox.setEnabled(false);
			ch4CheckBox.setEnabled(false);
			
		} else  {
			// Other connectors can flash any of four channels, but a box is disabled up front when
			// the controller reports its channel disabled. Channels 0 to 3 map to boxes 1 to 4.
			if (!Main.getNetworkModel().getCurrentMasterController().getChannel(0).isEnabled()) {
				ch1CheckBox.setSelected(false);
				ch1CheckBox.setEnabled(false);
			}
			if (!Main.getNetworkModel().getCurrentMasterController().getChannel(1).isEnabled()) {
				ch2CheckBox.setSelected(false);
				ch2CheckBox.setEnabled(false);
			}
			if (!Main.getNetworkModel().getCurrentMasterController().getChannel(2).isEnabled()) {
				ch3CheckBox.setSelected(false);
				ch3CheckBox.setEnabled(false);
			}
			if (!Main.getNetworkModel().getCurrentMasterController().getChannel(3).isEnabled()) {
				ch4CheckBox.setSelected(false);
				ch4CheckBox.setEnabled(false);
			}
		}
		{
			progressPanel = new JPanel();
			progressPanel.setLayout(new GridBagLayout());
		}
		progressPanel.setBorder(new TitledBorder(null, "Progress", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagConstraints gbc_progressPanel = new GridBagConstraints();
		gbc_progressPanel.fill = GridBagConstraints.BOTH;
		gbc_progressPanel.weighty = 1.0;
		gbc_progressPanel.weightx = 1.0;
		gbc_progressPanel.gridx = 0;
		gbc_progressPanel.gridy = 1;
		panel.add(progressPanel, gbc_progressPanel);
		
		progersLabel = new JLabel();
		progersLabel.setText("Load a file to start.");
		GridBagConstraints gbc_progersLabel = new GridBagConstraints();
		gbc_progersLabel.anchor = GridBagConstraints.WEST;
		gbc_progersLabel.gridwidth = 2;
		gbc_progersLabel.gridx = 0;
		gbc_progersLabel.gridy = 0;
		progressPanel.add(progersLabel, gbc_progersLabel);
		
		progressBar = new JProgressBar();
		progressBar.setMaximum(100);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.insets = new Insets(0, 0, 2, 0);
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.weightx = 1.0;
		gbc_progressBar.weighty = 0.0;
		gbc_progressBar.gridwidth = 2;
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 1;
		progressPanel.add(progressBar, gbc_progressBar);
		
		addressLabel = new JLabel();
		addressLabel.setText("Address:");
		GridBagConstraints gbc_addressLabel = new GridBagConstraints();
		gbc_addressLabel.gridx = 0;
		gbc_addressLabel.gridy = 2;
		progressPanel.add(addressLabel, gbc_addressLabel);
		
		addressTextField = new JTextField();
		addressTextField.setEditable(false);
		GridBagConstraints gbc_addressTextField = new GridBagConstraints();
		gbc_addressTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_addressTextField.gridx = 1;
		gbc_addressTextField.gridy = 2;
		progressPanel.add(addressTextField, gbc_addressTextField);
		{
			panelBottom = new JPanel();
			getContentPane().add(panelBottom, BorderLayout.SOUTH);
		}
		{
			cancelButton = new JButton();
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					cancelButton_actionPerformed(arg0);
				}
			});
			cancelButton.setText("Cancel");
			panelBottom.add(cancelButton);
		}
		{
			updateButton = new JButton();
			updateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					updateButton_actionPerformed(arg0);
				}
			});
			updateButton.setText("Update");
			updateButton.setEnabled(false);
			panelBottom.add(updateButton);
		}
		{
			updateSelectedButton = new JButton();
			updateSelectedButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					updateSelectedButton_actionPerformed(arg0);
				}
			});
			updateSelectedButton.setText("24V Update Selected");
			updateSelectedButton.setEnabled(false);
			panelBottom.add(updateSelectedButton);
		}
		// Created stopped. Only the two update handlers start it, and the done branch or a failed
		// file check stops it.
		timer = new Timer(10, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer_actionPerformed(e);
			}
		});
		flashUpdateter = null;
		// Starts at 0 to match box 1, which is the only choice on a type 1 connector, where it is
		// preselected.
		nextch = 0;
		pack();
		fileTextField.setText(Main.getProperties().getFlashFileName());
		try {
			// Parsing the saved path can fail. An IOException is printed and a
			// NumberFormatException is ignored, and in both cases fp keeps its previous value,
			// null here.
			fp = new TiTextParser(new File(fileTextField.getText()));
			int tc = fp.getTypeCode();
			// preselect the node type matching the last used file
			switch (tc) {
				// For example, a file reporting type code 8 selects index 2. Changing the
				// selection fires comboBox_actionPerformed, which enables Load, so the user only
				// needs to press it.
				case 7:
					comboBox.setSelectedIndex(1);
					break;
				case 8:
					comboBox.setSelectedIndex(2);
					break;
				case 10:
					comboBox.setSelectedIndex(3);
					break;
				case 12:
					comboBox.setSelectedIndex(6);
					break;
				default:
					break;
				
			}
		} catch (NumberFormatException e1) {
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	

	/**
	 * Creates and starts an updater only if the checkbox for nextch is still selected. Otherwise
	 * nothing is created, flashUpdateter stays null, and the next timer tick repeats the load
	 * check and this call.
	 */
	protected void initFlashUpdater() {
		List<MessageEventListener> list = new ArrayList<MessageEventListener>();
		if (nextch == 0 && ch1CheckBox.isSelected() || 
				nextch == 1 && ch2CheckBox.isSelected() || 
				nextch == 2 && ch3CheckBox.isSelected() || 
				nextch == 3 && ch4CheckBox.isSelected()) {
			try {
				flashUpdateter = new FlashUpdateter(fp, nextch, idstodisable);
				list.add(flashUpdateter);
				// The updater is registered as a listener before update() runs, so replies sent
				// once the update begins reach it. The done branch of the timer removes it again.
				Main.getNetworkModel().addMessageListeners(list.iterator());
				flashUpdateter.update();
			} catch (Exception ex) {
				// On failure the window is made closable and Load is re-enabled so the user can
				// retry, and the error shows in the progress label.
				cancelButton.setEnabled(true);
				loadButton.setEnabled(true);
				setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				progersLabel.setText("Update error");
				ex.printStackTrace();
			}
		}
	}
	/**
	 * First phase, no updater: reloading the file re-checks its type against the combo box. A
	 * mismatch disables the Update button, so the timer stops instead of starting an updater.
	 * Second phase: a negative progress value is shown by magnitude only, so -30 displays 30, and
	 * the controls stay untouched. A value of zero or more locks every button and blocks closing
	 * until the updater reports done.
	 */
	protected void timer_actionPerformed(ActionEvent e) {
		if (flashUpdateter == null){
			loadButton_actionPerformed(e);
			if (updateButton.isEnabled()) {
				initFlashUpdater();
			} else {
				timer.stop();
			}
		} else {
			int progress = flashUpdateter.getProgres();
			if (progress < 0) {
				progressBar.setValue(progress * -1);
			} else {
				cancelButton.setEnabled(false);
				loadButton.setEnabled(false);
				updateButton.setEnabled(false);
				updateSelectedButton.setEnabled(false);
				progersLabel.setText("Updating channel " + (nextch + 1));
				setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				progressBar.setValue(progress);
				addressTextField.setText(flashUpdateter.getAdderssHex());
				// Completion requires both isDone and a bar above 50. Once met, the listener is
				// removed, the field is nulled so a restart starts fresh, and the timer stops.
				if (flashUpdateter.isDone() && progressBar.getValue() > 50){
					progressBar.setValue(100);
					Main.getNetworkModel().removeMessageListener(flashUpdateter);
					flashUpdateter = null;
					setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					cancelButton.setEnabled(true);
					cancelButton.setText("Done");
					loadButton.setEnabled(true);
					timer.stop();
					// On connectors other than type 1, completion runs the cancel handler at once,
					// which sends the closing messages and disposes the window. A type 1 connector
					// leaves the window open with a Done button.
					if (con.getType() != 1) {
						cancelButton_actionPerformed(e);
					}
				}
			}
		}
	}

	/**
	 * Opens the chooser at the saved flash file. When that path is a file, not a directory, the
	 * chooser uses its parent. An approved choice is saved to the properties right away, before
	 * any Load, so the constructor restores it next time.
	 */
	protected void browseButton_actionPerformed(ActionEvent e) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new TextFileFilter());
		fc.setMultiSelectionEnabled(false);
		String fileName = Main.getProperties().getFlashFileName();
		if (fileName != null){
			File dir = new File(fileName);
			fc.setCurrentDirectory(dir);
		}
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			fileName = fc.getSelectedFile().getAbsolutePath();
			fileTextField.setText(fileName);
			Main.getProperties().setFlashFileName(fileName);
			Main.saveProperties();
		}
	}

	/**
	 * Sends function codes 2 to 5, each on every connector channel, reusing one message object
	 * whose channel is changed between sends. Four channels give 16 sends. The window is disposed
	 * even if sending fails.
	 */
	protected void cancelButton_actionPerformed(ActionEvent e) {
		int data[] = new int[1];
		data[0] = 3;
		try {
			for (int fc = 2; fc < 6; fc++) {
				MicroMessage m = new MicroMessage(mc.getAddress(), 0, fc, 0, 0, 0, data);
				m.setHeaderBit(2);
				for (int i = 0; i < con.getChanelCount(); i++) {
					m.setChannel(i);
					Main.getNetworkModel().sendMessage(m);
				}
			}
			// A type 1 connector is cast to the USB connector. The loop spins until the sender
			// queue is empty, so DTR is lowered only after the queued messages have left.
			if (con.getType() == 1) {
				MasterControllerUsbConnector conUsb = (MasterControllerUsbConnector) con;
				while (conUsb.getSender().size() > 0) {
					// wait for message to be send
				}
				conUsb.setDTR(false);;
			}
		} catch (Exception e1) {
			DevLog.logApp(e1.getLocalizedMessage());
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error sending reset command", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Disposing fires windowClosed, so this_windowClosed runs next and sends its own message
		// whenever fp is set.
		dispose();
	}

	/**
	 * Pressing Update does not start flashing itself. It starts the timer, whose first tick
	 * reloads the file and creates the updater for nextch.
	 */
	protected void updateButton_actionPerformed(ActionEvent e) {
		if (getSelectedChannel()!= -1 ){
			if (Main.getProjectHandler() != null) {
				// The 20 passed here is the same value the 24V path uses before starting the
				// timer.
				Main.getProjectHandler().setResetIgnoreDelay(20);
			}
			timer.start();
		} else {
			JOptionPane.showMessageDialog(this, "No channel selected", "Select Channel to flash", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Requires network state 4 and a selected channel, otherwise nothing starts. It then looks for
	 * at least one TempNode whose command is in extended mode, and one is enough to treat the
	 * hardware as 24V.
	 */
	protected void updateSelectedButton_actionPerformed(ActionEvent e) {
		boolean b24volt=false;
		
		if (Main.getNetworkModel().getCurrentMasterController().getNetworkState() != 4) {
			JOptionPane.showMessageDialog(this, "Sync network before update.", 
					"24V selected Flash Update fail", JOptionPane.WARNING_MESSAGE);
		} else if (getSelectedChannel() !=-1) {
			
			
			if (mc != null) {
				List<Node> nodes = mc.getNetmodel().getAllNodes();
				b24volt = false;
				for (Node node : nodes) {
					if (node instanceof TempNode) {
						int cmd = ((TempNode)node).getCommand();
						boolean extMode = PdoTypes.Controll.isExtMode(cmd);
						if (extMode) {
							b24volt = true;
							break;
						}
					}
				}
			}
			if (b24volt) {
				// The dialog is filled for the selected channel and node type index. Its results
				// are read right after setVisible returns.
				selectidsdlg = new SelectFlashIdsDlg(this, true);
				selectidsdlg.setIdsList(getSelectedChannel(), comboBox.getSelectedIndex());
				Point loc = Main.getActiveFrame().getLocation();
				// Centres the dialog on the active frame. For example, a frame at x 100 with width
				// 800 and a dialog width of 300 gives x = 800/2 - 300/2 + 100 = 350, and y is
				// worked out the same way.
				selectidsdlg.setLocation(Main.getActiveFrame().getWidth() / 2 -
						selectidsdlg.getWidth() / 2 + loc.x, Main.getActiveFrame().getHeight() / 2 -
						selectidsdlg.getHeight() / 2 + loc.y);
				selectidsdlg.setVisible(true);
				
				if (selectidsdlg.isFlashEnabled()) {
					idstodisable = selectidsdlg.getIdsToDisable();
					if (Main.getProjectHandler() != null) {
						Main.getProjectHandler().setResetIgnoreDelay(20);
					}
					timer.start();
				} else {
					idstodisable = null;
				}
			} else {
					JOptionPane.showMessageDialog(this, "Use this button with 24V hardware", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/**
	 * Returns the zero-based index of the first checked box, in order 1 to 4, or -1 if none is
	 * checked. chcb_actionPerformed keeps at most one box checked, so in practice this is the only
	 * one.
	 */
	private int getSelectedChannel() {
		int retch = -1;
		if (ch1CheckBox.isSelected()) {
			retch = 0;
		} else if (ch2CheckBox.isSelected()) {
			retch = 1;
		} else if (ch3CheckBox.isSelected()) {
			retch = 2;
		} else if (ch4CheckBox.isSelected()) {
			retch = 3;
		}
		return retch;
	}
	
	/**
	 * Keeps the channel choice exclusive. Checking a box clears and disables the other three and
	 * records its index in nextch.
	 */
	protected void chcb_actionPerformed(ActionEvent e) {
		if (ch1CheckBox.isSelected()) {
			nextch = 0;
			ch2CheckBox.setSelected(false);
			ch2CheckBox.setEnabled(false);	
			ch3CheckBox.setSelected(false);
			ch3CheckBox.setEnabled(false);	
			ch4CheckBox.setSelected(false);
			ch4CheckBox.setEnabled(false);
		} else if (ch2CheckBox.isSelected()) {
			nextch = 1;
			ch1CheckBox.setSelected(false);
			ch1CheckBox.setEnabled(false);	
			ch3CheckBox.setSelected(false);
			ch3CheckBox.setEnabled(false);	
			ch4CheckBox.setSelected(false);
			ch4CheckBox.setEnabled(false);
		} else if (ch3CheckBox.isSelected()) {
			nextch = 2;
			ch2CheckBox.setSelected(false);
			ch2CheckBox.setEnabled(false);	
			ch1CheckBox.setSelected(false);
			ch1CheckBox.setEnabled(false);	
			ch4CheckBox.setSelected(false);
			ch4CheckBox.setEnabled(false);
		} else if (ch4CheckBox.isSelected()) {
			nextch = 3;
			ch2CheckBox.setSelected(false);
			ch2CheckBox.setEnabled(false);	
			ch3CheckBox.setSelected(false);
			ch3CheckBox.setEnabled(false);	
			ch1CheckBox.setSelected(false);
			ch1CheckBox.setEnabled(false);
		} else {
			if (con.getType() != 1) {
				ch1CheckBox.setEnabled(true);
				ch2CheckBox.setEnabled(true);
				ch3CheckBox.setEnabled(true);
				ch4CheckBox.setEnabled(true);
				nextch = 4;
			} else {
				nextch = 0;
			}
		}
	}
	
	/**
	 * Re-parses the file on every call, which the timer also relies on to re-check the file before
	 * each channel. A type match enables both update buttons, resets the bar and shows the file's
	 * version. A mismatch disables them and reports the error.
	 */
	protected void loadButton_actionPerformed(ActionEvent e) {
		try {
			fp = new TiTextParser(new File(fileTextField.getText()));
			int typeCode = ((NodeType)comboBox.getSelectedItem()).code;
			if (typeCode == fp.getTypeCode()) {
				progersLabel.setText("File loaded.");
				updateButton.setEnabled(true);
				updateSelectedButton.setEnabled(true);
				progressBar.setValue(0);
				textField.setText(fp.getVersion());
			} else {
				updateButton.setEnabled(false);
				updateSelectedButton.setEnabled(false);
				JOptionPane.showMessageDialog(this, "Type mismatch with selected file.\r\n",
					"Type Check Error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Can not open file:\r\n \"" + fileTextField.getText()+"\"", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Runs after the window is disposed, whether closed directly or through the cancel handler. It
	 * sends the loaded file's function code with data value 3, twice on each channel. With no file
	 * ever parsed, fp is null and nothing is sent.
	 */
	protected void this_windowClosed(WindowEvent e) {
		int data[] = new int[1];
		data[0] = 3;
		if (fp != null) {
			try {
				MicroMessage m = new MicroMessage(mc.getAddress(), 0, fp.getFunctionCode(), 0, 0, 0, data);
				m.setHeaderBit(2);
				for (int i = 0; i < con.getChanelCount(); i++) {
					m.setChannel(i);
					Main.getNetworkModel().sendMessage(m);
					Main.getNetworkModel().sendMessage(m);
				}
				if (con.getType() == 1) {
					MasterControllerUsbConnector conUsb = (MasterControllerUsbConnector) con;
					while (conUsb.getSender().size() > 0) {
						// wait for message to be send
					}
					conUsb.setDTR(false);;
				}
			} catch (Exception e1) {
				DevLog.logApp(e1.getLocalizedMessage());
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error sending reset command", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	/**
	 * Any type change drops the loaded state, so the file has to be loaded again against the new
	 * type before an update can start. Load is offered only for a type above index 0.
	 */
	protected void comboBox_actionPerformed(ActionEvent e) {
		textField.setText("");
		progersLabel.setText("Load a file to start.");
		updateButton.setEnabled(false);
		updateSelectedButton.setEnabled(false);
		if (comboBox.getSelectedIndex() > 0) {
			loadButton.setEnabled(true);
		} else {
			loadButton.setEnabled(false);
		}
	}
	
}
