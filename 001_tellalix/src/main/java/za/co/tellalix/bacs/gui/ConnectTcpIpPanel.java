/*
 * Lays out a two-row form for a direct TCP/IP connection: an address field in row 0 and a port
 * field in row 1, each beside a right-aligned localized label, with Connect and Cancel in row 2.
 * Both fields start from Main.getProperties() and can be overwritten through the two setters. The
 * panel adds no listeners, so the embedding code must wire the public buttons and read the public
 * fields.
 */
package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import za.co.tellalix.bacs.Main;

public class ConnectTcpIpPanel extends JPanel {
    public JTextField txtIpAddress = new JTextField();
    public JButton btnConnect = new JButton(Messages.getString("ConnectTcpIpPanel.0")); //$NON-NLS-1$
    public JButton btnCancel = new JButton(Messages.getString("ConnectTcpIpPanel.1")); //$NON-NLS-1$
    public JTextField porttextField;

    /**
     * Create the panel.
     */
    public ConnectTcpIpPanel() {
        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[]{0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0};
        setLayout(gbl_panel);
        JLabel lblTmp = new JLabel(Messages.getString("ConnectTcpIpPanel.2")); //$NON-NLS-1$
        // TRAILING text alignment together with the EAST anchor keeps each label flush against its
        // field in column 1.
        lblTmp.setHorizontalAlignment(SwingConstants.TRAILING);
        GridBagConstraints gbc_lblTmp = new GridBagConstraints();
        gbc_lblTmp.anchor = GridBagConstraints.EAST;
        gbc_lblTmp.gridx = 0;
        gbc_lblTmp.gridy = 0;
        gbc_lblTmp.insets = new Insets(5,5,5,5);
        add(lblTmp, gbc_lblTmp);


        GridBagConstraints gbc_heroLabel = new GridBagConstraints();
        gbc_heroLabel.anchor = GridBagConstraints.EAST;
        gbc_heroLabel.fill = GridBagConstraints.BOTH;
        gbc_heroLabel.gridx = 1;
        gbc_heroLabel.gridy = 0;
        gbc_heroLabel.insets = new Insets(5, 5, 5, 5);
        add(txtIpAddress, gbc_heroLabel);
        txtIpAddress.setEditable(true);

        txtIpAddress.setText(Main.getProperties().getIpAddress());

        // These constraints are prepared early but applied only when btnConnect is added after the
        // port field, because GridBagLayout copies constraints at add time. With no fill or anchor
        // set, the button is centred in column 0.
        GridBagConstraints gbc_btnConnect = new GridBagConstraints();
        gbc_btnConnect.gridx = 0;
        gbc_btnConnect.gridy = 2;
        gbc_btnConnect.insets = new Insets(5,5,5,5);
        JLabel lblRmiPort = new JLabel();
        lblRmiPort.setText(Messages.getString("ConnectTcpIpPanel.3")); //$NON-NLS-1$
        GridBagConstraints gbc_lblRmiPort = new GridBagConstraints();
        gbc_lblRmiPort.insets = new Insets(5,5,5,5);
        gbc_lblRmiPort.anchor = GridBagConstraints.EAST;

        gbc_lblRmiPort.gridy = 1;
        gbc_lblRmiPort.gridx = 0;
        add(lblRmiPort, gbc_lblRmiPort);
        porttextField = new JTextField();
        GridBagConstraints gbc_textField_1 = new GridBagConstraints();
        // fill BOTH stretches the field over its whole cell, so the EAST anchor has no visible
        // effect here.
        gbc_textField_1.anchor = GridBagConstraints.EAST;
        gbc_textField_1.insets = new Insets(5,5,5,5);
        gbc_textField_1.fill = GridBagConstraints.BOTH;
        gbc_textField_1.gridy = 1;
        gbc_textField_1.gridx = 1;
        porttextField.setText(Main.getProperties().getPort());
        add(porttextField, gbc_textField_1);
        add(btnConnect, gbc_btnConnect);


        GridBagConstraints gbc_btnCancel = new GridBagConstraints();
        // The WEST anchor keeps Cancel at the left of column 1, next to the centred Connect
        // button.
        gbc_btnCancel.anchor = GridBagConstraints.WEST;
        gbc_btnCancel.gridx = 1;

        gbc_btnCancel.gridy = 2;
        gbc_btnCancel.insets = new Insets(5,5,5,5);
        add(btnCancel, gbc_btnCancel);

    }

    public void setIpString(String sipstring) {
        txtIpAddress.setText(sipstring);
    }

    /**
     * Overwrites the port text that the constructor filled in from the stored properties.
     */
    public void setPorttextField(String port) {
        porttextField.setText(port);
    }

}
