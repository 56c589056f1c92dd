/*
 * Collects the details for one new diffuser in a dialog: a serial number text, one of four channel
 * radio buttons and two option check boxes. The caller shows the dialog and, once it closes,
 * checks addDiffuser, which only the OK button sets to true. Closing the window or pressing Cancel
 * leaves it false. The values are then read through getSerial, getChannel, addAnalog and
 * addWallstat, which query the components directly, so they still answer after dispose.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import za.co.tellalix.bacs.Main;

public class DiffuserDlg extends JDialog
{

	/**
	 * Puts the four channel radio buttons in one group so at most one is selected at a time; the
	 * constructor selects none of them.
	 */
	private ButtonGroup channelGroup = new ButtonGroup();
	private JCheckBox interfaceCheckBox;
	private JButton cancelButton;
	private JButton okButton;
	private JPanel panel;
	private JCheckBox analogCheckBox;
	private JCheckBox wallstatCheckBox;
	private JTextField interfaceSerialTF;
	private JLabel serialnrLabel;

	/**
	 * Read by the caller after the dialog closes; it becomes true only in
	 * okButton_ActionPerformed, so a fresh dialog always starts false.
	 */
	public boolean addDiffuser = false;
	private JRadioButton ch1RadioButton;
	private JRadioButton ch2RadioButton;
	private JRadioButton ch3RadioButton;
	private JRadioButton ch4RadioButton;

	public DiffuserDlg(JFrame frame, boolean modal)
	{
		// With modal true, setVisible(true) blocks the caller until dispose runs, after which the
		// flag and the getters are read.
		super(frame, modal);
		setTitle("New diffuser");
		// Closing by the window frame disposes without touching addDiffuser, so it counts the same
		// as Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// These arrays set minimum row heights and column widths; column 0 holds only the spacer
		// panel added further down.
		gridBagLayout.rowHeights = new int[]{7, 7, 7, 0, 7, 7};
		gridBagLayout.columnWidths = new int[]{0, 7, 7};
		getContentPane().setLayout(gridBagLayout);
		this.setBounds(100, 100, 225, 198);
		
		serialnrLabel = new JLabel();
		serialnrLabel.setText("Serial Number");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 1;
		getContentPane().add(serialnrLabel, gridBagConstraints);
		
		interfaceSerialTF = new JTextField();
		interfaceSerialTF.setHorizontalAlignment(JTextField.RIGHT);
		GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.insets = new Insets(0, 5, 0, 5);
		gridBagConstraints_2.weightx = 1.0;
		gridBagConstraints_2.fill = GridBagConstraints.BOTH;
		gridBagConstraints_2.gridy = 0;
		gridBagConstraints_2.gridx = 2;
		getContentPane().add(interfaceSerialTF, gridBagConstraints_2);
		// Starts with a default serial text; getSerial returns whatever the field holds, with no
		// check on its format.
		interfaceSerialTF.setText("00000000");
		
		interfaceCheckBox = new JCheckBox();
		interfaceCheckBox.setSelected(true);
		interfaceCheckBox.setText("Diffuser Controller");
		// Shown ticked and disabled, so the user cannot change it.
		interfaceCheckBox.setEnabled(false);
		GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
		gridBagConstraints_5.insets = new Insets(0, 5, 0, 0);
		gridBagConstraints_5.gridy = 1;
		gridBagConstraints_5.gridx = 1;
		getContentPane().add(interfaceCheckBox, gridBagConstraints_5);
		
		ch1RadioButton = new JRadioButton();
		channelGroup.add(ch1RadioButton);
		ch1RadioButton.setText("Ch1");
		GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
		gridBagConstraints_4.gridy = 1;
		gridBagConstraints_4.gridx = 2;
		getContentPane().add(ch1RadioButton, gridBagConstraints_4);
		
		
		analogCheckBox = new JCheckBox();
		analogCheckBox.setText("On-board Master");
		GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
		// Anchoring WEST left-aligns this check box in column 1 instead of centring it.
		gridBagConstraints_9.anchor = GridBagConstraints.WEST;
		gridBagConstraints_9.insets = new Insets(0, 5, 0, 0);
		gridBagConstraints_9.gridy = 2;
		gridBagConstraints_9.gridx = 1;
		getContentPane().add(analogCheckBox, gridBagConstraints_9);
		
		ch2RadioButton = new JRadioButton();
		channelGroup.add(ch2RadioButton);
		ch2RadioButton.setText("Ch2");
		GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
		gridBagConstraints_3.gridy = 2;
		gridBagConstraints_3.gridx = 2;
		getContentPane().add(ch2RadioButton, gridBagConstraints_3);
		
		
		wallstatCheckBox = new JCheckBox();
		wallstatCheckBox.setText("Wallstat");
		GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();
		gridBagConstraints_11.anchor = GridBagConstraints.WEST;
		gridBagConstraints_11.insets = new Insets(0, 5, 0, 0);
		gridBagConstraints_11.gridy = 3;
		gridBagConstraints_11.gridx = 1;
		getContentPane().add(wallstatCheckBox, gridBagConstraints_11);
		
		ch3RadioButton = new JRadioButton();
		channelGroup.add(ch3RadioButton);
		ch3RadioButton.setText("Ch3");
		GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
		gridBagConstraints_6.gridy = 3;
		gridBagConstraints_6.gridx = 2;
		getContentPane().add(ch3RadioButton, gridBagConstraints_6);
		
		panel = new JPanel();
		// Zero preferred size plus the 25-pixel top inset makes this an empty spacer that opens a
		// gap above the OK and Cancel row.
		panel.setPreferredSize(new Dimension(0, 0));
		GridBagConstraints gridBagConstraints_21 = new GridBagConstraints();
		gridBagConstraints_21.insets = new Insets(25, 0, 0, 0);
		gridBagConstraints_21.fill = GridBagConstraints.BOTH;
		gridBagConstraints_21.gridy = 4;
		gridBagConstraints_21.gridx = 0;
		getContentPane().add(panel, gridBagConstraints_21);
		
		ch4RadioButton = new JRadioButton();
		channelGroup.add(ch4RadioButton);
		ch4RadioButton.setText("Ch4");
		GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
		gridBagConstraints_7.gridy = 4;
		gridBagConstraints_7.gridx = 2;
		getContentPane().add(ch4RadioButton, gridBagConstraints_7);
		
		
		okButton = new JButton();
		okButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				okButton_ActionPerformed(e);
			}
		});
		okButton.setText("OK");
		GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_1.gridy = 5;
		gridBagConstraints_1.gridx = 1;
		getContentPane().add(okButton, gridBagConstraints_1);
		
		cancelButton = new JButton();
		cancelButton.setMargin(new Insets(2, 5, 2, 5));
		cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				cancelButton_ActionPerformed(e);
			}
		});
		cancelButton.setText("Cancel");
		GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
		gridBagConstraints_8.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints_8.gridy = 5;
		gridBagConstraints_8.gridx = 2;
		getContentPane().add(cancelButton, gridBagConstraints_8);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	private void setupChannelSelected()
	{
		String lastch = Main.getProperties().getLastChannel();
		int nch = Integer.parseInt(lastch);
		
		if (nch==1)
		{
			ch1RadioButton.setSelected(true);
		}
		else if (nch == 2)
		{
			ch2RadioButton.setSelected(true);
		}
		else if (nch == 3)
		{
			ch3RadioButton.setSelected(true);
		}
		else if (nch == 4)
		{
			ch4RadioButton.setSelected(true);
		}
	}

	/**
	 * The flag is set before dispose so that the caller, which resumes once the modal dialog is
	 * disposed, sees true.
	 */
	protected void okButton_ActionPerformed(ActionEvent e)
	{
		addDiffuser = true;
		dispose();
	}

	protected void cancelButton_ActionPerformed(ActionEvent e)
	{
		dispose();
	}

	/**
	 * Reads the text field's current content, even after the dialog has been disposed.
	 */
	public synchronized String getSerial()
	{
		return interfaceSerialTF.getText();
	}

	/**
	 * Maps the selected button to a zero-based channel index, so Ch1 gives 0 and Ch4 gives 3. If
	 * no button was picked, which is the state right after construction, it returns -1.
	 */
	public synchronized int getChannel()
	{
		int nreturn = -1;
		
		if(ch1RadioButton.isSelected())
		{
			nreturn = 0;
		}
		else if (ch2RadioButton.isSelected())
		{
			nreturn = 1;
		}
		else if(ch3RadioButton.isSelected())
		{
			nreturn = 2;
		}
		else if(ch4RadioButton.isSelected())
		{
			nreturn = 3;
		}
		
		return nreturn; 
	}

	/**
	 * True when the On-board Master box is ticked; it starts unticked.
	 */
	public boolean addAnalog()
	{
		return analogCheckBox.isSelected();
	}
	
	public boolean addWallstat()
	{
		return wallstatCheckBox.isSelected();
	}

}
