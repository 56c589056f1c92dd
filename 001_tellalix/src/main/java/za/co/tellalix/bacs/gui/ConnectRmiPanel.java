/*
 * Builds a two-column form for connecting through an RMI server. Rows 0 to 3 each pair a localized
 * label with a text field, and row 4 holds the Connect and Cancel buttons. Every field starts from
 * a value returned by Main.getProperties(), and the four setters below can overwrite those values
 * later. The panel registers no listeners, so the code that embeds it must attach actions to the
 * public buttons and read the public fields itself.
 */
package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.tellalix.bacs.Main;

public class ConnectRmiPanel extends JPanel {
    public JTextField txtIpAddress = new JTextField();
    public JButton btnConnect = new JButton(Messages.getString("ConnectRmiPanel.0")); //$NON-NLS-1$
    public JButton btnCancel = new JButton(Messages.getString("ConnectRmiPanel.1")); //$NON-NLS-1$
    public JTextField serverPorttextField;
    public JTextField serverIptextField;
    public JTextField txtport;


    public ConnectRmiPanel() {
        GridBagLayout gbl_panel = new GridBagLayout();
        // Zero entries set no minimum size for the two columns or the five rows (0 to 4), so each
        // cell takes its size from the preferred sizes of its components.
        gbl_panel.columnWidths = new int[]{0, 0};
        gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0};
        setLayout(gbl_panel);
        JLabel label = new JLabel();
        label.setText(Messages.getString("ConnectRmiPanel.2")); //$NON-NLS-1$
        GridBagConstraints gbc_label = new GridBagConstraints();
        gbc_label.fill = GridBagConstraints.BOTH;
        // Every component uses 5-pixel insets on each side, so neighbouring components end up 10
        // pixels apart.
        gbc_label.insets = new Insets(5,5,5,5);
        gbc_label.anchor=GridBagConstraints.WEST;

        gbc_label.gridx = 0;
        gbc_label.gridy = 0;
        add(label, gbc_label);
        serverIptextField = new JTextField();

        serverIptextField.setText(Main.getProperties().getRmiServerAddress());

        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.insets = new Insets(5,5,5,5);
        gbc_textField.fill = GridBagConstraints.BOTH;
        gbc_textField.gridy = 0;
        gbc_textField.gridx = 1;
        add(serverIptextField, gbc_textField);
        JLabel lblServerPort = new JLabel();
        lblServerPort.setText(Messages.getString("ConnectRmiPanel.3")); //$NON-NLS-1$
        GridBagConstraints gbc_lblServerPort = new GridBagConstraints();
        gbc_lblServerPort.fill = GridBagConstraints.BOTH;
        gbc_lblServerPort.insets = new Insets(5,5,5,5);
        gbc_lblServerPort.anchor=GridBagConstraints.WEST;

        gbc_lblServerPort.gridy = 1;
        gbc_lblServerPort.gridx = 0;
        add(lblServerPort, gbc_lblServerPort);
        serverPorttextField = new JTextField();

        serverPorttextField.setText(Main.getProperties().getRmiServerPort());

        GridBagConstraints gbc_serverPorttextField = new GridBagConstraints();
        gbc_serverPorttextField.fill = GridBagConstraints.BOTH;
        gbc_serverPorttextField.insets = new Insets(5,5,5,5);
        gbc_serverPorttextField.gridy = 1;
        gbc_serverPorttextField.gridx = 1;
        add(serverPorttextField, gbc_serverPorttextField);

        // This label sits in row 2. Its field is txtIpAddress, which is filled from getIpAddress()
        // rather than from the RMI server settings.
        JLabel lblMcu = new JLabel(Messages.getString("ConnectRmiPanel.4")); //$NON-NLS-1$
        GridBagConstraints gbc_heroLabel = new GridBagConstraints();
        gbc_heroLabel.fill = GridBagConstraints.BOTH;
        gbc_heroLabel.anchor=GridBagConstraints.WEST;

        gbc_heroLabel.gridx = 0;
        gbc_heroLabel.gridy = 2;
        gbc_heroLabel.insets = new Insets(5, 5, 5, 5);
        add(lblMcu, gbc_heroLabel);

        GridBagConstraints txtIpGbc = new GridBagConstraints();
        txtIpGbc.fill = GridBagConstraints.BOTH;
        txtIpGbc.gridx = 1;
        txtIpGbc.gridy = 2;
        txtIpGbc.insets = new Insets(5,5,5,5);
        add(txtIpAddress, txtIpGbc);
        txtIpAddress.setEditable(true);

        txtIpAddress.setText(Main.getProperties().getIpAddress());

        // GridBagLayout copies the constraints when a component is added. Preparing this object
        // here and using it only after txtport is added therefore has no effect on the row-3
        // components. With no fill or anchor set, Connect is centred in its column-0 cell.
        GridBagConstraints gbc_btnConnect = new GridBagConstraints();
        gbc_btnConnect.gridx = 0;
        gbc_btnConnect.gridy = 4;
        gbc_btnConnect.insets = new Insets(5,5,5,5);
        JLabel lblRmiPort = new JLabel();
        lblRmiPort.setText(Messages.getString("ConnectRmiPanel.5")); //$NON-NLS-1$
        GridBagConstraints gbc_lblRmiPort = new GridBagConstraints();
        gbc_lblRmiPort.fill = GridBagConstraints.BOTH;
        gbc_lblRmiPort.anchor=GridBagConstraints.WEST;

        gbc_lblRmiPort.insets = new Insets(5,5,5,5);
        gbc_lblRmiPort.gridy = 3;
        gbc_lblRmiPort.gridx = 0;
        add(lblRmiPort, gbc_lblRmiPort);
        txtport = new JTextField();
        GridBagConstraints gbc_textField_1 = new GridBagConstraints();
        gbc_textField_1.insets = new Insets(5,5,5,5);
        gbc_textField_1.fill = GridBagConstraints.BOTH;
        gbc_textField_1.gridy = 3;
        gbc_textField_1.gridx = 1;
        add(txtport, gbc_textField_1);
        add(btnConnect, gbc_btnConnect);

        // Setting the text after add() still shows the stored port, and setMcuPortString can
        // replace it later.
        txtport.setText(Main.getProperties().getPort());


        GridBagConstraints gbc_btnCancel = new GridBagConstraints();
        // The WEST anchor keeps Cancel at the left edge of column 1, so it sits next to Connect.
        gbc_btnCancel.anchor=GridBagConstraints.WEST;

        gbc_btnCancel.gridx = 1;

        gbc_btnCancel.gridy = 4;
        gbc_btnCancel.insets = new Insets(5,5,5,5);
        add(btnCancel, gbc_btnCancel);

    }

    public void setIpString(String sipstring) {
        txtIpAddress.setText(sipstring);
    }

    /**
     * Replaces the text of txtport, the row-3 field. JTextField.setText treats null as empty, so
     * passing null clears the field.
     */
    public void setMcuPortString(String sport) {
        txtport.setText(sport);
    }

    public void setServerIp(String serverip) {
        serverIptextField.setText(serverip);
    }

    public void setServerPort(String serverport) {
        serverPorttextField.setText(serverport);
    }

}
