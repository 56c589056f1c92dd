/*
 * Dialog for choosing a diffuser type and sending its settings to a node. Each radio button passes
 * its type code to setValues, which fills the read-only type, motor travel, gain and reset rate
 * fields and resets the neck size box. On Update, actionPerformed reads the code back through
 * getUpdateType, builds an eight-value SDO request for inode and, when fnode is given, a
 * three-value request carrying the neck size index, and sends them through the network model from
 * Main. Answering No to the neck size warning keeps the dialog open; otherwise it closes.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;

public class ChangeDiffuserType extends JDialog implements ActionListener
{

	/**
	 * Its selected index, not its text, is what gets sent: 0 for unknown, 1 for 150mm, up to 4 for
	 * 300mm.
	 */
	private JComboBox<String> diffNecksizeCB;
	private ButtonGroup typebuttonGroup=new ButtonGroup();
	private JTextField diffResetRate;
	private JTextField diffGain;
	private JButton cancelButton;
	private JTextField diffMotorTravel;
	private JTextField diffType;
	private JLabel maxLabel;
	/**
	 * Serves as both the Update button's label and its action command, which actionPerformed
	 * compares against.
	 */
	private static String OK = "Update";
	/**
	 * The cancel button gets no action command of its own, so Swing reports its text, Cancel,
	 * which matches this string.
	 */
	private static String Cancel = "Cancel";
	private JRadioButton vcdRadioButton;
	private JRadioButton vswRadioButton;
	private JRadioButton vlnRadioButton;
	private JRadioButton wbdRadioButton;
	/**
	 * Target of the diffuser settings request; its address, channel, type code and id fill the
	 * request.
	 */
	private Node inode;
	private Frame frame;
	/**
	 * May be null; then only the diffuser request is sent.
	 */
	private FlowNode fnode;
	private JRadioButton tcdRadioButton;
	
	/**
	 * Grid rows 0 to 2 hold the type buttons, row 3 a separator, rows 4 to 8 the label and value
	 * pairs, and row 9 the Update and Cancel buttons.
	 */
	public ChangeDiffuserType(Frame frame, boolean modal, Node inode, FlowNode fnode) {
		super(frame, modal);
		this.frame=frame;
		this.inode=inode;
		this.fnode=fnode;
		setResizable(false);

		GridBagLayout gridBagLayout=new GridBagLayout();
		gridBagLayout.rowHeights=new int[]{0,0,0,0,0,7,0,0,0};
		gridBagLayout.columnWidths=new int[]{0,7,7,7};
		getContentPane().setLayout(gridBagLayout);
		
		// Closing the window frame only releases the dialog, without sending anything.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Change Diffuser Type");
		
		vcdRadioButton = new JRadioButton();
		vcdRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This code must match what getUpdateType returns for the same button, since that
				// code is what gets sent.
				setValues(1); //VCD/VSD
			}
		});	
		typebuttonGroup.add(vcdRadioButton);
		vcdRadioButton.setText("VCD/VSD");
		
		GridBagConstraints gbc_vcdRadioButton = new GridBagConstraints();
		gbc_vcdRadioButton.fill = GridBagConstraints.BOTH;
		gbc_vcdRadioButton.gridy = 0;
		gbc_vcdRadioButton.gridx = 0;
		getContentPane().add(vcdRadioButton, gbc_vcdRadioButton);
		
		vswRadioButton = new JRadioButton();
		vswRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValues(2); //VSW
			}
		});	
		typebuttonGroup.add(vswRadioButton);
		vswRadioButton.setText("VSW");
		
		GridBagConstraints gbc_vswRadioButton = new GridBagConstraints();
		gbc_vswRadioButton.fill = GridBagConstraints.BOTH;
		gbc_vswRadioButton.gridy = 0;
		gbc_vswRadioButton.gridx = 1;
		getContentPane().add(vswRadioButton, gbc_vswRadioButton);
		
		vlnRadioButton = new JRadioButton();
		vlnRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValues(-1); //VLN
			}
		});	
		typebuttonGroup.add(vlnRadioButton);
		vlnRadioButton.setText("VLN");
		
		GridBagConstraints gbc_RadioButton3 = new GridBagConstraints();
		gbc_RadioButton3.fill = GridBagConstraints.BOTH;
		gbc_RadioButton3.gridy = 1;
		gbc_RadioButton3.gridx = 0;
		getContentPane().add(vlnRadioButton, gbc_RadioButton3);
		
		wbdRadioButton = new JRadioButton();
		wbdRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValues(4); //WBD
			}
		});	
		typebuttonGroup.add(wbdRadioButton);
		wbdRadioButton.setText("WBD");
		
		GridBagConstraints gbc_wbdRadioButton = new GridBagConstraints();
		gbc_wbdRadioButton.fill = GridBagConstraints.BOTH;
		gbc_wbdRadioButton.gridy = 1;
		gbc_wbdRadioButton.gridx = 1;
		getContentPane().add(wbdRadioButton, gbc_wbdRadioButton);
		
		tcdRadioButton = new JRadioButton();
		typebuttonGroup.add(tcdRadioButton);
		tcdRadioButton.setText("TCD");
		tcdRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setValues(3); //TCD
			}
		});
		
		GridBagConstraints gbc_tcdRadioButton = new GridBagConstraints();
		gbc_tcdRadioButton.anchor = GridBagConstraints.WEST;
		gbc_tcdRadioButton.gridy = 2;
		gbc_tcdRadioButton.gridx = 0;
		getContentPane().add(tcdRadioButton, gbc_tcdRadioButton);
		
		JSeparator separator=new JSeparator();
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.gridwidth = 3;
		gbc_separator.fill = GridBagConstraints.BOTH;
		gbc_separator.gridy = 3;
		gbc_separator.gridx = 0;
		getContentPane().add(separator, gbc_separator);
		
		JLabel diffTypeLabel=new JLabel("Type:");
		GridBagConstraints gbc_mcLabel = new GridBagConstraints();
		gbc_mcLabel.insets = new Insets(5, 5, 5, 5);
		gbc_mcLabel.fill = GridBagConstraints.BOTH;
		gbc_mcLabel.gridx = 0;
		gbc_mcLabel.gridy = 4;
		getContentPane().add(diffTypeLabel, gbc_mcLabel);
		
		diffType=new JTextField();
		// The value fields are read-only, so their text comes only from setValues and holds the
		// digits that actionPerformed parses.
		diffType.setEditable(false);
		GridBagConstraints gbc_maxTextField = new GridBagConstraints();
		gbc_maxTextField.insets = new Insets(5, 5, 5, 5);
		gbc_maxTextField.fill = GridBagConstraints.BOTH;
		gbc_maxTextField.gridy = 4;
		gbc_maxTextField.gridx = 1;
		getContentPane().add(diffType, gbc_maxTextField);
		
		maxLabel = new JLabel();
		maxLabel.setText("MotorTravel:");
		GridBagConstraints gbc_maxLabel = new GridBagConstraints();
		gbc_maxLabel.fill = GridBagConstraints.BOTH;
		gbc_maxLabel.insets = new Insets(5, 5, 5, 5);
		gbc_maxLabel.gridy = 5;
		gbc_maxLabel.gridx = 0;
		getContentPane().add(maxLabel, gbc_maxLabel);
		
		diffMotorTravel = new JTextField();
		diffMotorTravel.setEditable(false);
		GridBagConstraints gbc_MotorTravelTextField = new GridBagConstraints();
		gbc_MotorTravelTextField.insets = new Insets(5, 5, 5, 5);
		gbc_MotorTravelTextField.fill = GridBagConstraints.BOTH;
		gbc_MotorTravelTextField.gridy = 5;
		gbc_MotorTravelTextField.gridx = 1;
		getContentPane().add(diffMotorTravel, gbc_MotorTravelTextField);
		
		JLabel gainLabel = new JLabel();
		gainLabel.setText("Gain:");
		GridBagConstraints gbc_gainLabel = new GridBagConstraints();
		gbc_gainLabel.insets = new Insets(5, 5, 5, 5);
		gbc_gainLabel.fill = GridBagConstraints.BOTH;
		gbc_gainLabel.gridy = 6;
		gbc_gainLabel.gridx = 0;
		getContentPane().add(gainLabel, gbc_gainLabel);
		
		diffGain = new JTextField();
		diffGain.setEditable(false);
		GridBagConstraints gbc_GainTextField = new GridBagConstraints();
		gbc_GainTextField.insets = new Insets(5, 5, 5, 5);
		gbc_GainTextField.fill = GridBagConstraints.BOTH;
		gbc_GainTextField.gridy = 6;
		gbc_GainTextField.gridx = 1;
		getContentPane().add(diffGain, gbc_GainTextField);
		
		JLabel resetrateLabel = new JLabel();
		resetrateLabel.setText("ResetRate:");
		GridBagConstraints gbc_resetrateLabel = new GridBagConstraints();
		gbc_resetrateLabel.insets = new Insets(5, 5, 5, 5);
		gbc_resetrateLabel.fill = GridBagConstraints.BOTH;
		gbc_resetrateLabel.gridy = 7;
		gbc_resetrateLabel.gridx = 0;
		getContentPane().add(resetrateLabel, gbc_resetrateLabel);
		
		diffResetRate = new JTextField();
		diffResetRate.setEditable(false);
		GridBagConstraints gbc_ResetRateTextField = new GridBagConstraints();
		gbc_ResetRateTextField.insets = new Insets(5, 5, 5, 5);
		gbc_ResetRateTextField.fill = GridBagConstraints.BOTH;
		gbc_ResetRateTextField.gridy = 7;
		gbc_ResetRateTextField.gridx = 1;
		getContentPane().add(diffResetRate, gbc_ResetRateTextField);
		
		JLabel necksizeLabel = new JLabel();
		necksizeLabel.setText("NeckSize:");
		GridBagConstraints gbc_necksizeLabel = new GridBagConstraints();
		gbc_necksizeLabel.insets = new Insets(5, 5, 5, 5);
		gbc_necksizeLabel.fill = GridBagConstraints.BOTH;
		gbc_necksizeLabel.gridy = 8;
		gbc_necksizeLabel.gridx = 0;
		getContentPane().add(necksizeLabel, gbc_necksizeLabel);
		
		diffNecksizeCB=new JComboBox<>();
		diffNecksizeCB.setSelectedItem(null);
		// A new DefaultComboBoxModel built from an array selects its first item, so the box starts
		// at index 0, unknown.
		diffNecksizeCB.setModel(new DefaultComboBoxModel<>(new String[] { "unknown", "150mm", "200mm", "250mm", "300mm" } ));
		GridBagConstraints gbc_necksizeComboBox = new GridBagConstraints();
		gbc_necksizeComboBox.insets = new Insets(5, 5, 5, 5);
		gbc_necksizeComboBox.fill = GridBagConstraints.VERTICAL;
		gbc_necksizeComboBox.gridy = 8;
		gbc_necksizeComboBox.gridx = 1;
		getContentPane().add(diffNecksizeCB, gbc_necksizeComboBox);
		
		JButton okButton = new JButton(OK);
		okButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gbc_okButton = new GridBagConstraints();
		gbc_okButton.ipadx = 30;
		gbc_okButton.anchor = GridBagConstraints.EAST;
		gbc_okButton.insets = new Insets(5, 10, 5, 5);
		gbc_okButton.weightx = 0;
		gbc_okButton.fill = GridBagConstraints.BOTH;
		gbc_okButton.gridx = 0;
		gbc_okButton.gridy = 9;
		getContentPane().add(okButton, gbc_okButton);
		okButton.setHorizontalTextPosition(SwingConstants.CENTER);
		okButton.setActionCommand(OK);
		// Both buttons share this listener; the action command tells them apart.
		okButton.addActionListener(this);
		
		cancelButton = new JButton();
		cancelButton.addActionListener(this);
		cancelButton.setMargin(new Insets(5, 5, 5, 5));
		cancelButton.setText("Cancel");
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.anchor = GridBagConstraints.EAST;
		gbc_cancelButton.insets = new Insets(5, 5, 5, 0);
		gbc_cancelButton.gridy = 9;
		gbc_cancelButton.gridx = 1;
		getContentPane().add(cancelButton, gbc_cancelButton);
		
		pack();
	}
	
	/**
	 * Codes other than 1, 2, -1, 3 and 4 leave every field unchanged. Gain 5 and reset rate 2 are
	 * the same for all types; only the motor travel and whether a neck size can be chosen differ.
	 * Setting index 0 each time means switching type discards an earlier neck size choice.
	 */
	protected void setValues(int type)
	{
		switch(type){
		case 1: //VCD/VSD
			diffType.setText("1");
			diffMotorTravel.setText("38600");
			diffGain.setText("5");
			diffResetRate.setText("2");
			// Only codes 1 and 2 enable the box, matching the neck size warning in
			// actionPerformed, which asks only for these two types.
			diffNecksizeCB.setEnabled(true);
			diffNecksizeCB.setSelectedIndex(0);
			break;
		case 2: //VSW
			diffType.setText("2");
			diffMotorTravel.setText("38600");
			diffGain.setText("5");
			diffResetRate.setText("2");
			diffNecksizeCB.setEnabled(true);
			diffNecksizeCB.setSelectedIndex(0);
			break;
		case -1: //VLN
			diffType.setText("-1");
			diffMotorTravel.setText("16200");
			diffGain.setText("5");
			diffResetRate.setText("2");
			// With the box disabled at index 0, this type always sends neck size 0.
			diffNecksizeCB.setEnabled(false);
			diffNecksizeCB.setSelectedIndex(0);
			break;
		case 3: //TCD
			diffType.setText("3");
			diffMotorTravel.setText("25090");
			diffGain.setText("5");
			diffResetRate.setText("2");
			diffNecksizeCB.setEnabled(false);
			diffNecksizeCB.setSelectedIndex(0);
			break;
		case 4: //WBD
			diffType.setText("4");
			diffMotorTravel.setText("16200");
			diffGain.setText("5");
			diffResetRate.setText("2");
			diffNecksizeCB.setEnabled(false);
			diffNecksizeCB.setSelectedIndex(0);
			break;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Neck size is read for every command, but only Update with a chosen type sends anything.
		String cmd=e.getActionCommand();
		int nans1=0;
		MicroMessage m = null;
		int[] idata = new int[8];
		int[] fdata = new int[3];
		int necksizeidx=diffNecksizeCB.getSelectedIndex();
		// getSelectedIndex gives -1 when nothing is selected; clamping keeps the sent index at 0
		// or above.
		if (necksizeidx<0) necksizeidx=0;
		if (OK.equals(cmd)){
			int ntype=getUpdateType();
			// 0 means no type button has been clicked; nothing is sent, and as nans1 stays 0 the
			// dialog still closes.
			if (ntype!=0){
				int motortravel=Integer.parseInt(diffMotorTravel.getText());
				if ((necksizeidx==0) && ((ntype==1) || (ntype==2))){
					// showConfirmDialog returns 0 for Yes, 1 for No and -1 when the warning is
					// closed; only 0 lets the send go ahead.
					nans1 = JOptionPane.showConfirmDialog(frame, "Do you want to continue with update and leave necksize as unknown?","Warning necksize not set", JOptionPane.YES_NO_OPTION);
				}
				if (nans1==0){
					// SDO write of the diffuser type settings
					idata[0] = 3;
					idata[1] = 8;
					idata[2] = ntype;
					// Motor travel goes as low byte then high byte; 38600 gives 200 and 150, since
					// 150 times 256 plus 200 is 38600, and 16200 gives 72 and 63.
					idata[3] = motortravel&0xff;
					idata[4] = motortravel>>8;
					idata[5] = getGain();
					idata[6] = getResetRate();
					// The neck size index goes into the diffuser request as well as into the flow
					// node request below.
					idata[7] = necksizeidx;
					m = MicroMessage.createSdoRequest(inode.getMCAddress(), inode.getChannelId(),0,inode.getTypeCode(), inode.getId(), idata);
					Main.getNetworkModel().sendMessage(m);
					if (fnode!=null){
						// SDO write of the neck size to the flow node
						fdata[0]=3;
						fdata[1]=21;
						fdata[2]=necksizeidx;
						m = MicroMessage.createSdoRequest(fnode.getMCAddress(), fnode.getChannelId(),0, fnode.getTypeCode(), fnode.getId(), fdata);
						Main.getNetworkModel().sendMessage(m);
					}
				}
			}
		}
		else if (Cancel.equals(cmd)){
				this.dispose();
		}
		// Runs after every command, so Cancel closes here too; a No or closed warning leaves nans1
		// nonzero and the dialog stays open so a neck size can be picked.
		if (nans1==0) this.dispose();
	}
	
	/**
	 * Throws NumberFormatException if the field is empty, which is why it is only called after
	 * getUpdateType has found a type.
	 */
	private int getResetRate(){
		return Integer.parseInt(diffResetRate.getText());
	}

	private int getGain() {
		return Integer.parseInt(diffGain.getText());
	}
	
	public synchronized String getDiffType(){
		String retdt="";

		return retdt;
	}

	public synchronized String getDiffMotorTravel(){
		String retmt="";
		
		return retmt;
	}
	
	/**
	 * Maps the selected button back to the code its listener passes to setValues, or 0 if none is
	 * selected. A ButtonGroup cannot be cleared by clicking, so 0 occurs only before the first
	 * choice.
	 */
	public int getUpdateType(){
		int rettype=0;
		if (vcdRadioButton.isSelected()){
			rettype=1;
		}else if (vswRadioButton.isSelected()){
			rettype=2;
		}else if (vlnRadioButton.isSelected()){
			rettype=-1;
		}else if (tcdRadioButton.isSelected()){
			rettype=3;
		}else if (wbdRadioButton.isSelected()){
			rettype=4;
		}
		return rettype;
	}
}
