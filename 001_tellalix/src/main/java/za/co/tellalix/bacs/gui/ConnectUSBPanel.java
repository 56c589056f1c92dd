/*
 * Builds the USB connection form. It has a serial-number field prefilled from
 * Main.getProperties().getSerialNo(), a channel combo box offering 1 to 4, and Connect and Cancel
 * buttons in the last row. The panel is its own focus cycle root with an explicit traversal order.
 * It registers no listeners, leaving the public buttons and fields to the embedding code.
 */
package za.co.tellalix.bacs.gui;

import com.swtdesigner.FocusTraversalOnArray;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Main;

public class ConnectUSBPanel extends JPanel {
    public JTextField txtSerialNo = new JTextField();
    public JComboBox cmbChannel = new JComboBox();
    public JButton btnConnect = new JButton(Messages.getString("ConnectUSBPanel.0")); //$NON-NLS-1$
    public JButton btnCancel = new JButton(Messages.getString("ConnectUSBPanel.1")); //$NON-NLS-1$
	
	/**
	 * Create the panel.
	 */
	public ConnectUSBPanel() {
		GridBagLayout gbl_panel = new GridBagLayout();
		// Only row heights are given, so column widths come entirely from the components'
		// preferred sizes.
		gbl_panel.rowHeights = new int[] {0, 0, 0};
		setLayout(gbl_panel);
		JLabel lblTmp = new JLabel(Messages.getString("ConnectUSBPanel.2")); //$NON-NLS-1$
		lblTmp.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblTmp = new GridBagConstraints();
		gbc_lblTmp.anchor = GridBagConstraints.EAST;
		gbc_lblTmp.gridx = 0;
		gbc_lblTmp.gridy = 0;
		gbc_lblTmp.insets = new Insets(5,5,5,5);
		add(lblTmp, gbc_lblTmp);
		GridBagConstraints gbc_heroLabel = new GridBagConstraints();
		gbc_heroLabel.fill = GridBagConstraints.BOTH;
		gbc_heroLabel.anchor=GridBagConstraints.EAST;

		gbc_heroLabel.gridx = 1;
		gbc_heroLabel.gridy = 0;
		gbc_heroLabel.insets = new Insets(5, 5, 5, 5);
		add(txtSerialNo, gbc_heroLabel);
		txtSerialNo.setEditable(true);
		txtSerialNo.setText(Main.getProperties().getSerialNo());
		// Making this panel a focus cycle root is what lets the traversal policy set below govern
		// Tab navigation inside it.
		setFocusCycleRoot(true);
		GridBagConstraints gbc_connectButton = new GridBagConstraints();
		gbc_connectButton.gridx = 0;
		gbc_connectButton.anchor=GridBagConstraints.WEST;

		gbc_connectButton.gridy = 2;
		gbc_connectButton.insets = new Insets(5,5,5,5);
		// lblTmp is reused for the second label; the first label stays in the panel because add()
		// already holds its reference.
		lblTmp = new JLabel(Messages.getString("ConnectUSBPanel.3")); //$NON-NLS-1$
		lblTmp.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_cmblbl = new GridBagConstraints();
		gbc_cmblbl.anchor = GridBagConstraints.EAST;
		gbc_cmblbl.gridx = 0;
		gbc_cmblbl.gridy = 1;
		gbc_cmblbl.insets = new Insets(5,5,5,5);
		add(lblTmp, gbc_cmblbl);
		// The channel values are the strings "1" to "4". The combo's model selects the first item
		// added, so "1" stays selected until the user changes it.
		cmbChannel.addItem("1"); //$NON-NLS-1$
		cmbChannel.addItem("2"); //$NON-NLS-1$
		cmbChannel.addItem("3"); //$NON-NLS-1$
		cmbChannel.addItem("4"); //$NON-NLS-1$
		GridBagConstraints gbc_cmb = new GridBagConstraints();
		gbc_cmb.fill = GridBagConstraints.BOTH;
		gbc_cmb.anchor = GridBagConstraints.EAST;
		gbc_cmb.gridx = 1;
		gbc_cmb.gridy = 1;
		gbc_cmb.insets = new Insets(5,5,5,5);
		add(cmbChannel, gbc_cmb);
		// The order handed to the policy is btnConnect, txtSerialNo, btnCancel, cmbChannel, which
		// differs from the visual order of the grid.
		setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{btnConnect, txtSerialNo, btnCancel, cmbChannel}));
		add(btnConnect, gbc_connectButton);
		// Horizontal padding of 14 pixels on each side, against 2 vertically, widens the Connect
		// button.
		btnConnect.setMargin(new Insets(2, 14, 2, 14));
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.anchor = GridBagConstraints.EAST;
		gbc_cancelButton.gridx = 1;
		gbc_cancelButton.gridy = 2;
		gbc_cancelButton.insets = new Insets(5,5,5,5);
		add(btnCancel, gbc_cancelButton);
	}

    public void setSerial(String sserial) {
        txtSerialNo.setText(sserial);
    }

}
