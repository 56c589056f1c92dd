/*
 * Shows a dialog with server address, server port and route address fields, plus three buttons
 * that talk to a remote ReceiveMessageInterface over RMI. Each button handler first calls
 * initRmiClient if no stub is cached in rmiserverint. Once the lookup of "rmiServer" in the
 * registry succeeds, the stub is kept for the dialog's lifetime, so later edits to the address or
 * port fields have no effect. ConnectProxy asks the server for a route from this host to the route
 * address; when that returns 1, it switches the project handler to a TCPIP connection at the
 * server address. Get Mc prints the server's node groups to standard output.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;

public class ConnectViaServerDlg extends JDialog {
    private JTextField routeip_textField;
    private JTextField serverport_textField;

    private JTextField serverip_textField;
    /**
     * Stays null until a registry lookup succeeds and is never reset afterwards, so it serves as
     * the cache that every handler checks.
     */
    private ReceiveMessageInterface rmiserverint;



    public ConnectViaServerDlg(JFrame frame, boolean b) {
        // b is the modal flag passed to JDialog.
        super(frame, b);

        setTitle("Connect using server");
        setBounds(100, 100, 393, 335);

        JPanel panel = new JPanel();

        GridBagLayout gbl_panel = new GridBagLayout();
        gbl_panel.columnWidths = new int[] {0, 0};
        gbl_panel.rowHeights = new int[] {0, 0, 0};
        panel.setLayout(gbl_panel);

        getContentPane().add(panel, BorderLayout.CENTER);

        JLabel label = new JLabel();
        label.setText("Server Ip:");
        GridBagConstraints gbc_label = new GridBagConstraints();

        // gbc_label keeps the default RELATIVE position, which for the first component added
        // resolves to column 0, row 0.
        panel.add(label, gbc_label);

        serverip_textField = new JTextField();
        serverip_textField.setColumns(15);

        GridBagConstraints gbc_textField = new GridBagConstraints();

        gbc_textField.fill = GridBagConstraints.BOTH;
        gbc_textField.gridy = 0;
        gbc_textField.gridx = 1;
        panel.add(serverip_textField, gbc_textField);

        JLabel lblServerPort = new JLabel();
        lblServerPort.setText("Server Port:");
        GridBagConstraints gbc_lblServerPort = new GridBagConstraints();

        gbc_lblServerPort.gridy = 1;
        gbc_lblServerPort.gridx = 0;
        panel.add(lblServerPort, gbc_lblServerPort);

        serverport_textField = new JTextField();
        serverport_textField.setColumns(15);
        GridBagConstraints gbc_serverPorttextField = new GridBagConstraints();

        gbc_serverPorttextField.fill = GridBagConstraints.BOTH;
        gbc_serverPorttextField.gridy = 1;
        gbc_serverPorttextField.gridx = 1;
        panel.add(serverport_textField, gbc_serverPorttextField);

        JLabel lblIpadresOnRoute = new JLabel();
        lblIpadresOnRoute.setText("Route Ip:");
        GridBagConstraints gbc_ipadrlbl = new GridBagConstraints();

        gbc_ipadrlbl.gridy = 2;
        gbc_ipadrlbl.gridx = 0;
        panel.add(lblIpadresOnRoute, gbc_ipadrlbl);

        routeip_textField = new JTextField();
        GridBagConstraints ipgbc = new GridBagConstraints();

        ipgbc.fill = GridBagConstraints.BOTH;

        ipgbc.gridy = 2;
        ipgbc.gridx = 1;
        panel.add(routeip_textField, ipgbc);

        JPanel buttonPanel = new JPanel();

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JButton connectrmiButton = new JButton();
        connectrmiButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                connectRmi(e);
            }
        });

        connectrmiButton.setText("ConnectRmi");

        buttonPanel.add(connectrmiButton);

        JButton connectButton = new JButton();

        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                connectProxy(e);
            }
        });

        connectButton.setText("ConnectProxy");

        buttonPanel.add(connectButton);

        JButton getMcButton = new JButton();
        getMcButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                getMc(ae);
            }
        });
        getMcButton.setText("Get Mc");
        buttonPanel.add(getMcButton);

        serverip_textField.setText(Main.getProperties().getRmiServerAddress());
        serverport_textField.setText(Main.getProperties().getRmiServerPort());
        // Route Ip starts with the same stored RMI server address as Server Ip, so unless it is
        // edited, the route points at the server itself.
        routeip_textField.setText(Main.getProperties().getRmiServerAddress());

    }

    private void connectRmi(ActionEvent e) {
        // This handler only performs the lookup; if a stub is already cached, the click does
        // nothing.
        if(rmiserverint == null) {
            try {
                initRmiClient();
            } catch (ConnectException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void connectProxy(ActionEvent e) {
        if(rmiserverint == null) {
            try {
                initRmiClient();
            } catch (ConnectException e1) {
                e1.printStackTrace();
            }
        }

        // The stub is checked again because initRmiClient leaves rmiserverint null when the lookup
        // fails, after it has already shown or printed the error.
        if(rmiserverint != null) {
            String ssourceip = "";
            String stargetip = "";
            try {
                // The source is this machine's own address as resolved by
                // InetAddress.getLocalHost(). On UnknownHostException both strings stay empty and
                // the route step is skipped.
                ssourceip = InetAddress.getLocalHost().getHostAddress();
                stargetip = routeip_textField.getText();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }

            // An empty Route Ip field also skips the request.
            if(!ssourceip.equals("") && !stargetip.equals("")) {
                // nsuccess starts at 0, so a RemoteException from addRoute leaves it unequal to 1
                // and the connection switch below is skipped.
                int nsuccess = 0;
                try {
                    System.out.println("add route "+ssourceip+" "+stargetip);
                    nsuccess = rmiserverint.addRoute(ssourceip, stargetip);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                if(nsuccess == 1) {
                    System.out.println("added new route: "+ssourceip+" -> "+stargetip);

                    // cs holds the connection type and address pair for
                    // setConnectionType_Connection. The second slot ends up as the Server Ip
                    // field's text because the later assignment replaces the literal.
                    String[] cs = new String[2];
                    cs[0] = "TCPIP";
                    cs[1] = "192.168.0.250";
                    cs[1] = serverip_textField.getText();

                    Main.getProjectHandler().setConnectionType_Connection(cs, true);

                    try {
                        // This sleeps for one second on the thread that delivered the button
                        // event, so the dialog stops responding for that time.
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }

            }
        }
    }

    private void getMc(ActionEvent e) {
        if(rmiserverint == null) {
            try {
                initRmiClient();
            } catch (ConnectException e1) {
                e1.printStackTrace();
            }
        }

        if(rmiserverint != null) {
            try {
                // Node groups are queried for a fixed address literal rather than for any field of
                // this dialog. The code then prints the count, followed by each group's interface
                // serial number and toString().
                Vector<NodeGroup> ngs = rmiserverint.getAllNodeGroups("192.168.0.250");
                System.out.println("ngs: "+ngs.size());
                for (NodeGroup ng : ngs) {
                    System.out.println("ng.interface: "+ng.getInterfaceNode().getSerialNo());
                    System.out.println("groupid: "+ng.toString());
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * initRmiClient
     * 
     * @throws ConnectException
     */
    private void initRmiClient() throws ConnectException {
        // connect to the server
        String serverAddress = serverip_textField.getText();
        // Address and port come from this dialog's Server Ip and Server Port fields.
        String serverPort = serverport_textField.getText();

        Registry registry;
        try {
            // The port text is parsed with new Integer(...). An empty or non-numeric port throws
            // NumberFormatException, which neither this method nor its callers catch.
            registry =
                    LocateRegistry.getRegistry(serverAddress, new Integer(
                            serverPort).intValue());
            // The stub is cast to ReceiveMessageInterface and cached. A NotBoundException, raised
            // when no "rmiServer" binding exists, only prints a stack trace and leaves the cache
            // null.
            rmiserverint = (ReceiveMessageInterface) registry.lookup("rmiServer");
        } catch (RemoteException e) {
            // java.rmi.ConnectException is a RemoteException, so it ends here and never reaches
            // the callers' catch blocks. rmiserverint is null whenever the callers above get here,
            // so the message shows on every RemoteException and names the field values used.
            if (rmiserverint == null)
                JOptionPane.showMessageDialog(this,
                        "Cannot connect to server with IP:"
                                + serverAddress
                                + " Port:"
                                + serverPort);
            e.printStackTrace();

        } catch (NotBoundException e) {
            e.printStackTrace();
        }

    }


    public static void initRmiCheckMessageThread() {

    }


}
