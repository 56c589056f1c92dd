/*
 * Dialog for entering an SDO index, a data index and a value, with a READ and a WRITE button.
 * actionPerformed parses the fields into a request array whose data[0] holds the command flag
 * (0x02 for read, 0x01 for write) and data[1] the SDO index. getSdoIndex and getDataIndex return
 * the entered text when it parses to a number from 16 to 30, and otherwise fall back to "16" and
 * "30".
 */
package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Frame;

public class SdoReadWrite extends JDialog implements ActionListener {

	private JLabel resultLabel;
	private JTextField resultTF;
	private JButton writeButton;
	private JTextField dataIndex;
	private JTextField sdoIndex;
	private JLabel maxLabel;

	private boolean bchanged = false;

	private static String READ = "READ";
	private static String WRITE = "WRITE";

	public SdoReadWrite(Frame frame, boolean modal, String scurrentsp) {
		super(frame, modal);
		setResizable(false);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Sets minimum row heights and column widths; GridBagLayout can still grow them to fit
		// components.
		gridBagLayout.rowHeights = new int[] { 0, 7, 0, 7 };
		gridBagLayout.columnWidths = new int[] { 0, 7, 7, 7, 7 };
		getContentPane().setLayout(gridBagLayout);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Setpoint1");
			
		JLabel spLable = new JLabel("Read or Write sdo");
		GridBagConstraints gbc_spLable = new GridBagConstraints();
		gbc_spLable.gridwidth = 3;
		gbc_spLable.insets = new Insets(5, 5, 5, 5);
		gbc_spLable.fill = GridBagConstraints.BOTH;
		gbc_spLable.gridx = 0;
		gbc_spLable.gridy = 0;
		getContentPane().add(spLable, gbc_spLable);
		spLable.setLabelFor(sdoIndex);


		JLabel minLabel = new JLabel("Sdo Index:");
		GridBagConstraints gbc_minLabel = new GridBagConstraints();
		gbc_minLabel.insets = new Insets(5, 5, 5, 5);
		gbc_minLabel.fill = GridBagConstraints.BOTH;
		gbc_minLabel.gridx = 0;
		gbc_minLabel.gridy = 1;
		getContentPane().add(minLabel, gbc_minLabel);
		
		sdoIndex = new JTextField();
		sdoIndex.setEditable(true);
		GridBagConstraints gbc_setpointTF = new GridBagConstraints();
		gbc_setpointTF.gridwidth = 3;
		gbc_setpointTF.insets = new Insets(5, 5, 5, 5);
		gbc_setpointTF.fill = GridBagConstraints.BOTH;
		gbc_setpointTF.gridy = 1;
		gbc_setpointTF.gridx = 1;
		getContentPane().add(sdoIndex, gbc_setpointTF);


		maxLabel = new JLabel();
		maxLabel.setText("Data Index:");
		GridBagConstraints gbc_maxTF = new GridBagConstraints();
		gbc_maxTF.insets = new Insets(5, 5, 5, 5);
		gbc_maxTF.gridy = 2;
		gbc_maxTF.gridx = 0;
		getContentPane().add(maxLabel, gbc_maxTF);
		

		dataIndex = new JTextField();
		dataIndex.setEditable(true);
		GridBagConstraints gbc_maxTextField = new GridBagConstraints();
		gbc_maxTextField.gridwidth = 3;
		gbc_maxTextField.insets = new Insets(5, 5, 5, 5);
		gbc_maxTextField.fill = GridBagConstraints.BOTH;
		gbc_maxTextField.gridy = 2;
		gbc_maxTextField.gridx = 1;
		getContentPane().add(dataIndex, gbc_maxTextField);

		resultLabel = new JLabel();
		resultLabel.setText("Value:");
		GridBagConstraints gbc_minTextField = new GridBagConstraints();
		gbc_minTextField.gridy = 3;
		gbc_minTextField.gridx = 0;
		getContentPane().add(resultLabel, gbc_minTextField);

		resultTF = new JTextField();
		GridBagConstraints gbc_minLabel2 = new GridBagConstraints();
		gbc_minLabel2.insets = new Insets(5, 5, 5, 5);
		gbc_minLabel2.gridwidth = 3;
		gbc_minLabel2.fill = GridBagConstraints.BOTH;
		gbc_minLabel2.gridy = 3;
		gbc_minLabel2.gridx = 1;
		getContentPane().add(resultTF, gbc_minLabel2);

		// Despite its name this is the READ button; its action command READ selects the read
		// branch.
		JButton cancelButton = new JButton("READ");
		cancelButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.ipadx = 30;
		gbc_cancelButton.anchor = GridBagConstraints.EAST;
		gbc_cancelButton.insets = new Insets(5, 10, 5, 5);
		gbc_cancelButton.weightx = 0;
		gbc_cancelButton.fill = GridBagConstraints.BOTH;
		gbc_cancelButton.gridx = 1;
		gbc_cancelButton.gridy = 4;
		getContentPane().add(cancelButton, gbc_cancelButton);
		cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		cancelButton.setActionCommand(READ);
		cancelButton.addActionListener(this);
		
		writeButton = new JButton();
		// No action command is set, so JButton reports its text "WRITE", which matches the WRITE
		// branch.
		writeButton.addActionListener(this);
		writeButton.setMargin(new Insets(5, 5, 5, 5));
		writeButton.setText("WRITE");
		GridBagConstraints gbc_okButton = new GridBagConstraints();
		gbc_okButton.anchor = GridBagConstraints.EAST;
		gbc_okButton.insets = new Insets(5, 5, 5, 0);
		gbc_okButton.gridy = 4;
		gbc_okButton.gridx = 2;
		getContentPane().add(writeButton, gbc_okButton);
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (READ.equals(cmd)) {
			// A read request is five ints, with flag 0x02 at data[0] and the SDO index at data[1];
			// non-numeric text throws NumberFormatException out of the handler.
			int[] data = new int[5];
			int sdoidx = Integer.parseInt(this.sdoIndex.getText());
			data[0] = 0x02;
			data[1] = sdoidx;
		} else if (WRITE.equals(cmd)) {
			int sdoidx = Integer.parseInt(sdoIndex.getText());
			int dataidx = Integer.parseInt(dataIndex.getText());
			int value = Integer.parseInt(resultTF.getText());
			// The array length is the data index and the value goes in its last slot; SDO 20, data
			// index 4 and value 7 give {1, 20, 0, 7}. Nothing is filled unless all three are
			// positive, and a negative data index throws before that check.
			int[] data = new int[dataidx];
			if ((sdoidx > 0) && (dataidx > 0) && (value > 0)) {
				data[0] = 0x01;
				data[1] = sdoidx;
				data[dataidx - 1] = value;
			}
		}
	}

	/**
	 * Returns the fixed text "Invalid SP" whatever has been entered.
	 */
	synchronized public String getSP() {
		String retsp = "Invalid SP";
		return retsp;
	}

	/**
	 * Returns bchanged, which starts false.
	 */
	public boolean changed() {
		return bchanged;
	}

	/**
	 * Returns "25" for entered text 25 and "16" for text 40; text that is not a number throws
	 * NumberFormatException.
	 */
	synchronized public String getSdoIndex() {
		int min = Integer.parseInt(sdoIndex.getText());
		String retmin = "16";
		if ((min >= 16) && (min <= 30))
			retmin = sdoIndex.getText();
		return retmin;
	}

	/**
	 * Uses the same range as getSdoIndex, 16 to 30, but falls back to "30"; text 18 gives "18" and
	 * text 5 gives "30".
	 */
	synchronized public String getDataIndex() {
		int max = Integer.parseInt(dataIndex.getText());
		String retmax = "30";
		if ((max >= 16) && (max <= 30))
			retmax = dataIndex.getText();
		return retmax;
	}
}
