/*
 * Shows an internal frame where the user types the fields of a MicroMessage by hand and sends it
 * to the master controller the network model currently uses. The constructor lays out a grid: a
 * row of field labels, a row of text fields below them, and a spacer row underneath. When Send is
 * pressed, the handler first checks that a controller exists with a non-negative network state. It
 * then joins the field texts with spaces and reads the channel number from the HdrCh text. It
 * builds a MicroMessage addressed to that controller and hands it to the network model. Every
 * parse failure ends in an error dialog rather than a send.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MessageFormatException;
import za.co.tellalix.bacs.net.MicroMessage;

public class CustomMessageFrame extends JInternalFrame {
	private JLabel spaceLabel;
	private JTextField textField;
	
	/**
	 * Holds the two radio buttons as one exclusive group. The BacsMessage button is disabled, so
	 * the MicroMessage button, which starts selected, stays the chosen one.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton bacsmesssageRadioButton;
	private JRadioButton micromessageRadioButton;
	private JTextField crcTextField;
	private JLabel crcLabel;
	private JTextField dataTextField;
	private JLabel dataLabel;
	private JTextField lenTextField;
	private JLabel lenLabel;
	private JLabel fclpLabel;
	private JTextField fclpTextField;
	private JLabel cntLabel;
	private JTextField cntTextField;
	private JLabel hdrchLabel;
	private JTextField hdrchTextField;
	private JPanel panel_1;
	private JButton sendButton;
	private JPanel panel;
	
	public CustomMessageFrame() {
		setTitle("Custom Message");
		setIconifiable(true);
		setMaximizable(true);
		setBounds(100, 100, 500, 375);
		
		panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		sendButton = new JButton();
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				sendButton_actionPerformed(arg0);
			}
		});
		sendButton.setText("Send");
		panel.add(sendButton);
		
		panel_1 = new JPanel();
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Sets fixed minimum sizes for the eight columns and four rows. The row of labels (gridy
		// 1) sits directly above the row of text fields (gridy 2), so each label shares a column
		// with its field.
		gridBagLayout.columnWidths = new int[] {7, 0, 7, 0, 0, 7, 7, 7};
		gridBagLayout.rowHeights = new int[]{7, 0, 7, 7};
		panel_1.setLayout(gridBagLayout);
		getContentPane().add(panel_1, BorderLayout.CENTER);
		
		bacsmesssageRadioButton = new JRadioButton();
		buttonGroup.add(bacsmesssageRadioButton);
		bacsmesssageRadioButton.setText("BacsMesssage");
		bacsmesssageRadioButton.setEnabled(false);
		
		GridBagConstraints bacsRadioConstraints = new GridBagConstraints();
		bacsRadioConstraints.gridy = 0;
		bacsRadioConstraints.gridx = 0;
		panel_1.add(bacsmesssageRadioButton, bacsRadioConstraints);
		
		textField = new JTextField();
		GridBagConstraints textFieldConstraints = new GridBagConstraints();
		textFieldConstraints.weightx = 1.0;
		// Spans columns 1 to 6, so this text field runs across the width of all six message fields
		// below it.
		textFieldConstraints.gridwidth = 6;
		textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		textFieldConstraints.gridy = 0;
		textFieldConstraints.gridx = 1;
		panel_1.add(textField, textFieldConstraints);
		
		hdrchLabel = new JLabel();
		hdrchLabel.setText("HdrCh");
		
		GridBagConstraints hdrchLabelConstraints = new GridBagConstraints();
		hdrchLabelConstraints.ipadx = 10;
		hdrchLabelConstraints.weighty = 0.0;
		hdrchLabelConstraints.weightx = 0.0;
		hdrchLabelConstraints.gridx = 1;
		hdrchLabelConstraints.gridy = 1;
		panel_1.add(hdrchLabel, hdrchLabelConstraints);
		
		cntLabel = new JLabel();
		cntLabel.setText("Cnt");
		
		GridBagConstraints cntLabelConstraints = new GridBagConstraints();
		cntLabelConstraints.ipadx = 10;
		cntLabelConstraints.gridy = 1;
		cntLabelConstraints.gridx = 2;
		panel_1.add(cntLabel, cntLabelConstraints);
		
		fclpLabel = new JLabel();
		fclpLabel.setText("fclpTcId");
		
		GridBagConstraints fclpLabelConstraints = new GridBagConstraints();
		fclpLabelConstraints.ipadx = 10;
		fclpLabelConstraints.gridy = 1;
		fclpLabelConstraints.gridx = 3;
		panel_1.add(fclpLabel, fclpLabelConstraints);
		
		lenLabel = new JLabel();
		lenLabel.setText("len");
		
		GridBagConstraints lenLabelConstraints = new GridBagConstraints();
		lenLabelConstraints.ipadx = 10;
		lenLabelConstraints.gridy = 1;
		lenLabelConstraints.gridx = 4;
		panel_1.add(lenLabel, lenLabelConstraints);
		
		dataLabel = new JLabel();
		dataLabel.setText("Data");
		
		GridBagConstraints dataLabelConstraints = new GridBagConstraints();
		dataLabelConstraints.ipadx = 10;
		dataLabelConstraints.anchor = GridBagConstraints.WEST;
		dataLabelConstraints.gridy = 1;
		dataLabelConstraints.gridx = 5;
		panel_1.add(dataLabel, dataLabelConstraints);
		
		crcLabel = new JLabel();
		crcLabel.setText("Crc");
		
		GridBagConstraints crcLabelConstraints = new GridBagConstraints();
		crcLabelConstraints.anchor = GridBagConstraints.WEST;
		crcLabelConstraints.gridy = 1;
		crcLabelConstraints.gridx = 6;
		panel_1.add(crcLabel, crcLabelConstraints);
		
		micromessageRadioButton = new JRadioButton();
		// The send handler builds the message text only when this button is selected.
		micromessageRadioButton.setSelected(true);
		buttonGroup.add(micromessageRadioButton);
		micromessageRadioButton.setText("MicroMessage");
		
		GridBagConstraints micromessageConstraints = new GridBagConstraints();
		micromessageConstraints.gridy = 2;
		micromessageConstraints.gridx = 0;
		panel_1.add(micromessageRadioButton, micromessageConstraints);
		
		hdrchTextField = new JTextField();
		// The default texts give each field its expected width: four characters for HdrCh and
		// fclpTcId, two for Cnt and len, and sixteen for Data.
		hdrchTextField.setText("0000");
		
		GridBagConstraints hdrchTextFieldConstraints = new GridBagConstraints();
		hdrchTextFieldConstraints.anchor = GridBagConstraints.WEST;
		hdrchTextFieldConstraints.gridx = 1;
		hdrchTextFieldConstraints.gridy = 2;
		panel_1.add(hdrchTextField, hdrchTextFieldConstraints);
		
		cntTextField = new JTextField();
		cntTextField.setText("00");
		
		GridBagConstraints cntTextFieldConstraints = new GridBagConstraints();
		cntTextFieldConstraints.anchor = GridBagConstraints.WEST;
		cntTextFieldConstraints.gridy = 2;
		cntTextFieldConstraints.gridx = 2;
		panel_1.add(cntTextField, cntTextFieldConstraints);
		
		fclpTextField = new JTextField();
		fclpTextField.setText("0000");
		
		GridBagConstraints fclpTextFieldConstraints = new GridBagConstraints();
		fclpTextFieldConstraints.anchor = GridBagConstraints.WEST;
		fclpTextFieldConstraints.gridy = 2;
		fclpTextFieldConstraints.gridx = 3;
		panel_1.add(fclpTextField, fclpTextFieldConstraints);
		
		lenTextField = new JTextField();
		lenTextField.setText("00");
		
		GridBagConstraints lenTextFieldConstraints = new GridBagConstraints();
		lenTextFieldConstraints.anchor = GridBagConstraints.WEST;
		lenTextFieldConstraints.gridy = 2;
		lenTextFieldConstraints.gridx = 4;
		panel_1.add(lenTextField, lenTextFieldConstraints);
		
		dataTextField = new JTextField();
		dataTextField.setText("0000000000000000");
		
		GridBagConstraints dataTextFieldConstraints = new GridBagConstraints();
		dataTextFieldConstraints.gridy = 2;
		dataTextFieldConstraints.gridx = 5;
		panel_1.add(dataTextField, dataTextFieldConstraints);
		
		crcTextField = new JTextField();
		// The CRC field can't be edited, so the fixed text "EEEE" is appended as the last token of
		// every message built here.
		crcTextField.setEditable(false);
		crcTextField.setText("EEEE");
		GridBagConstraints crcTextFieldConstraints = new GridBagConstraints();
		crcTextFieldConstraints.anchor = GridBagConstraints.WEST;
		crcTextFieldConstraints.gridy = 2;
		crcTextFieldConstraints.gridx = 6;
		panel_1.add(crcTextField, crcTextFieldConstraints);
		
		spaceLabel = new JLabel();
		GridBagConstraints spaceLabelConstraints = new GridBagConstraints();
		// This empty label takes all spare vertical space, which keeps the label and field rows
		// packed at the top when the frame is enlarged.
		spaceLabelConstraints.weighty = 1.0;
		spaceLabelConstraints.gridy = 3;
		spaceLabelConstraints.gridx = 0;
		panel_1.add(spaceLabel, spaceLabelConstraints);
	}
	
	/**
	 * Sends the typed fields as one MicroMessage to the current master controller, and reports a
	 * missing connection or bad input in a dialog instead of sending.
	 */
	protected void sendButton_actionPerformed(ActionEvent e) {
		// No controller or a negative network state counts as not connected. In that case the user is told and
		// nothing is sent.
		if(Main.getNetworkModel().getCurrentMasterController() == null || Main.getNetworkModel().getCurrentMasterController().getNetworkState() < 0) {
			JOptionPane.showMessageDialog(this, "Not Connected", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if(mc != null) {
			String msg = null;
			if(micromessageRadioButton.isSelected()) {
				// With the default field values this builds "0000 00 0000 00 0000000000000000
				// EEEE": six tokens separated by single spaces.
				msg = hdrchTextField.getText() + " " + cntTextField.getText() + " " + fclpTextField.getText() + " " + lenTextField.getText() + " " + dataTextField.getText() + " " + crcTextField.getText();
			}
			
			
			try {
				// Takes the third and fourth characters of HdrCh and parses them as a decimal
				// number. "0312" gives channel 12 and the default "0000" gives 0. A hex digit such
				// as "0A" raises NumberFormatException, and a text shorter than four characters
				// raises StringIndexOutOfBoundsException; both are caught below.
				int ch = Integer.parseInt(hdrchTextField.getText().substring(2, 4));
				// Passes the text, the string "User", the parsed channel and 0L to the
				// MicroMessage constructor. If the constructor rejects the text, it throws
				// MessageFormatException.
				BacsMessage message = new MicroMessage(msg, "User",  ch, 0L);
				// Sets the destination to the connected controller's address before handing the
				// message to the network model for sending.
				message.setDest(mc.getAddress());
				Main.getNetworkModel().sendMessage(message);
			}
			catch(MessageFormatException e1) {
				JOptionPane.showMessageDialog(this, e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(NumberFormatException e1) {
				JOptionPane.showMessageDialog(this, "Invalid HdrCh: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(StringIndexOutOfBoundsException e1) {
				JOptionPane.showMessageDialog(this, "HdrCh needs at least four characters", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
