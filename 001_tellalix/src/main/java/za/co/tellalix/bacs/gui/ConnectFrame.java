/*
 * Lets the user open or close a master-controller connection over TCP/IP, USB or RMI, one tab
 * each, and keeps the buttons in step with the shared network model. Every button press lands in
 * actionPerformed. That method either removes a controller already in the model (keyed
 * "address:port" or by the USB port name) or builds the matching connector, registers this frame
 * as its state listener and calls connect. State events are handed to the Swing event thread,
 * where button labels and enablement are reset and the frame is hidden or reshown. The chosen
 * connection type and address are written to the shared application properties and saved, so a
 * later construction preselects that tab.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;
import za.co.tellalix.bacs.net.hw.usb.MasterControllerUsbConnector;
import za.co.tellalix.bacs.rmi.client.MasterControllerRmiConnector;

/**
 * One ActionListener serves all six tab buttons, and one ConnectionStateListener serves every
 * connector created here; both tell their sources apart by object identity.
 */
@SuppressWarnings("serial")
public class ConnectFrame extends JInternalFrame implements ActionListener, ConnectionStateListener {

	ConnectTcpIpPanel pnlTcpip;
	ConnectUSBPanel pnlUsb;
	ConnectRmiPanel pnlRmi;
	JFrame frmParent;
	/**
	 * Key used for the USB controller in the network model: the stored serial number on non-Linux
	 * systems, or the hal device file on Linux. It starts empty and becomes null when a lookup
	 * fails, which is why the USB checks test for null.
	 */
	private String gUsbPortName = "";
	JTabbedPane tp;

	/**
	 * Each of these three fields holds only the newest connector of its kind, and
	 * connectionStateEvent matches event sources against them.
	 */
	private MasterControllerTcpIpConnector mctc;
	private MasterControllerUsbConnector mcuc;
	private MasterControllerRmiConnector mcrmic;
	/**
	 * When true, Error events still bring the frame forward but show no message dialog.
	 */
	private boolean bnopopups;

	public ConnectFrame(final JFrame pfrmParent, boolean bnopopups) {
		super(Messages.getString("ConnectFrame.1"), false, true); //$NON-NLS-1$
		this.bnopopups = bnopopups;
		frmParent = pfrmParent;
		// Hiding rather than disposing lets doShow reuse the same instance with its field contents
		// and listeners intact.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

		tp = new JTabbedPane();
		tp.setPreferredSize(new Dimension(250, 200));
		// Add the tabbed pane to this panel.
		getContentPane().add(tp);

		pnlTcpip = new ConnectTcpIpPanel();
		pnlUsb = new ConnectUSBPanel();
		pnlRmi = new ConnectRmiPanel();

		tp.add(Messages.getString("ConnectFrame.2"), pnlTcpip); //$NON-NLS-1$
		tp.add(Messages.getString("ConnectFrame.3"), pnlUsb); //$NON-NLS-1$
		tp.add(Messages.getString("ConnectFrame.4"), pnlRmi); //$NON-NLS-1$
		// Indices 0, 1 and 2 follow the order of the tp.add calls above, so Enter presses the
		// visible tab's Connect button. Reordering the tabs means updating these indices and the
		// ones below.
		tp.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (tp.getSelectedIndex() == 0) {
					getRootPane().setDefaultButton(pnlTcpip.btnConnect);
				} else if (tp.getSelectedIndex() == 1) {
					getRootPane().setDefaultButton(pnlUsb.btnConnect);
				} else if (tp.getSelectedIndex() == 2) {
					getRootPane().setDefaultButton(pnlRmi.btnConnect);
				}

			}
		});

		pnlTcpip.btnCancel.addActionListener(this);
		pnlTcpip.btnConnect.addActionListener(this);
		pnlUsb.btnCancel.addActionListener(this);
		pnlUsb.btnConnect.addActionListener(this);

		pnlRmi.btnCancel.addActionListener(this);
		pnlRmi.btnConnect.addActionListener(this);

		// default strat page
		tp.setSelectedIndex(0);
		// check last connection for start page
		if (Main.getProperties().getLastConnection().equals("USB")) { //$NON-NLS-1$
			tp.setSelectedIndex(1);
		} else if (Main.getProperties().getLastConnection().equals("RMI")) { //$NON-NLS-1$
			tp.setSelectedIndex(2);
		}

	}

	/**
	 * Recomputes button states from the network model before showing the frame. The TCP key is
	 * tested first, then the USB port name, then the RMI key, and the first match wins. For
	 * example, TCP fields "host" and "5000" form the key "host:5000"; if that key exists, the RMI
	 * branch is never checked.
	 */
	public void doShow() {
		if (Main.getNetworkModel().existsMasterController(pnlTcpip.txtIpAddress.getText() + ":" + pnlTcpip.porttextField.getText())) { //$NON-NLS-1$
			// ip already connected
			pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
			// The ConnectFrame.11 label is the one the Connected handler sets, and ConnectFrame.10
			// is the one Disconnected restores.
			pnlTcpip.btnConnect.setEnabled(true);
			pnlTcpip.txtIpAddress.setEnabled(false);
			pnlTcpip.btnConnect.setDefaultCapable(true);

			pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlUsb.btnConnect.setEnabled(false);

			pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlRmi.btnConnect.setEnabled(false);
			pnlRmi.txtIpAddress.setEnabled(true);

		} else if (Main.getNetworkModel().existsMasterController(gUsbPortName)) {

			// serial no already connected
			pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlTcpip.btnConnect.setEnabled(false);
			pnlTcpip.txtIpAddress.setEnabled(false);

			pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
			pnlUsb.btnConnect.setEnabled(true);

			pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlRmi.btnConnect.setEnabled(false);
			pnlRmi.txtIpAddress.setEnabled(true);

		} else if (Main.getNetworkModel().existsMasterController(pnlRmi.txtIpAddress.getText() + ":" + pnlRmi.txtport.getText())) { //$NON-NLS-1$
			// rmi already connected
			pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlTcpip.btnConnect.setEnabled(false);
			pnlTcpip.txtIpAddress.setEnabled(false);

			pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlUsb.btnConnect.setEnabled(false);

			pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
			pnlRmi.btnConnect.setEnabled(true);
			pnlRmi.txtIpAddress.setEnabled(false);

		} else {
			// nothing is connected
			pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlTcpip.btnConnect.setEnabled(true);
			pnlTcpip.txtIpAddress.setEnabled(true);

			pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlUsb.btnConnect.setEnabled(true);

			pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
			pnlRmi.btnConnect.setEnabled(true);
			pnlRmi.txtIpAddress.setEnabled(true);
		}
		// A VetoableChangeListener can refuse selection; the veto is only printed, and the frame
		// stays visible either way.
		this.setVisible(true);
		toFront();
		try {
			this.setSelected(true);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used on non-Linux systems: the stored serial number itself becomes the device name. It
	 * returns null after an error dialog when that number is null or empty.
	 */
	private String getSerialUsbDevice() {
		// windows get ini file
		String serialNo = Main.getProperties().getSerialNo();
		if ((serialNo == null) || (serialNo.length() == 0)) {
			// no serial number found
			JOptionPane.showMessageDialog(this, Messages.getString("ConnectFrame.19"), //$NON-NLS-1$
					Messages.getString("ConnectFrame.20"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return null;
		}
		return serialNo;

	}

	/**
	 * Finds the Linux device file in two hal calls. The first lists serial-capable device UDIs and
	 * takes the first line containing the stored serial. The second reads that UDI's
	 * linux.device_file property. It returns null after an error dialog when the serial is blank
	 * or no path was found.
	 */
	private String getPortUsbDevice() {
		// linux: look up the device file of the serial device via hal
		String serial = Main.getProperties().getSerialNo();
		// get serial ports
		ProcessBuilder builder = new ProcessBuilder("hal-find-by-capability", "--capability", "serial"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		builder.redirectErrorStream(true);
		Process javap;
		boolean bfound = false;
		String uid = ""; //$NON-NLS-1$
		String sPortPath = ""; //$NON-NLS-1$
		try {
			javap = builder.start();
			InputStreamReader ir = new InputStreamReader(javap.getInputStream());
			BufferedReader br = new BufferedReader(ir);

			try {
				javap.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while ((uid = br.readLine()) != null) {
				// This is a substring match, so the first UDI line that merely contains the serial
				// wins. If nothing matches, the loop ends with uid null and bfound false.
				if (uid.contains(serial)) {
					bfound = true;
					break;
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// find port assigned
		if (bfound) {
			// uid still holds the matched line from the loop above and becomes the --udi argument.
			builder = new ProcessBuilder("hal-get-property", "--udi", uid, "--key", "linux.device_file"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
			builder.redirectErrorStream(true);

			try {
				javap = builder.start();
				InputStreamReader ir = new InputStreamReader(javap.getInputStream());
				BufferedReader br = new BufferedReader(ir);

				try {
					javap.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only the first output line is taken as the path; it is null when hal printed
				// nothing, and the check below catches that.
				if ((sPortPath = br.readLine()) != null) {
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// sPortPath stays "" when the first lookup found no match, so this one test covers both
		// failure paths.
		if ((serial == null) || (serial.length() == 0) || (sPortPath == null) || sPortPath.equals("")) { //$NON-NLS-1$
			// no serial number found
			JOptionPane.showMessageDialog(this, Messages.getString("ConnectFrame.31"), //$NON-NLS-1$
					Messages.getString("ConnectFrame.32"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return null;
		}
		return sPortPath;

	}

	/**
	 * Each Connect button works as a toggle. If its key is already in the network model, the
	 * controller is removed with reset true; otherwise a new connector is created and started.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == pnlTcpip.btnConnect) {
			// connect TCP/IP
			// check if ip address entered is already connected then
			// disconnect
			if (Main.getNetworkModel().existsMasterController(pnlTcpip.txtIpAddress.getText() + ":" + pnlTcpip.porttextField.getText())) { //$NON-NLS-1$
				// disconnect
				Main.getNetworkModel().removeMasterController(pnlTcpip.txtIpAddress.getText() + ":" + pnlTcpip.porttextField.getText(), true); //$NON-NLS-1$
			} else {
				try {
					if (Main.getProjectHandler() != null) {
						Main.getProjectHandler().setResetIgnoreDelay(20);
					}

					// Create instances of Connector
					mctc = new MasterControllerTcpIpConnector(Main.getNetworkModel());
					// The port falls back to 5000 when the field is not an integer. For example,
					// "abc" connects on 5000, but the model key tested above and the port saved
					// below still use the raw text "abc".
					int prt = 5000;
					try {
						prt = Integer.parseInt(pnlTcpip.porttextField.getText());
					} catch (NumberFormatException e2) {
						e2.printStackTrace();
					}
					mctc.setup(pnlTcpip.txtIpAddress.getText(), prt);
					// The listener is registered before connect so that state events raised by
					// connect reach this frame.
					mctc.addConnectionStateListener(this);
					mctc.connect();
					// The Connect buttons stay disabled until a Connected or Disconnected event
					// re-enables them. Any exception in this block is only printed, and the steps
					// already done are not undone.
					pnlTcpip.txtIpAddress.setEnabled(false);
					pnlTcpip.btnConnect.setEnabled(false);
					pnlUsb.btnConnect.setEnabled(false);
					Main.getProperties().setLastConnection("TCPIP"); //$NON-NLS-1$
					Main.saveProperties();
					Main.getProperties().setIpAddress(pnlTcpip.txtIpAddress.getText());
					Main.getProperties().setport(pnlTcpip.porttextField.getText());
					Main.saveProperties();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else if (e.getSource() == pnlUsb.btnConnect) {
			// connect usb
			if ((gUsbPortName != null) && Main.getNetworkModel().existsMasterController(gUsbPortName)) {
				// disconnect
				Main.getNetworkModel().removeMasterController(gUsbPortName, true);
			} else {
				try {
					// The serial field is stored before the lookup because both lookup methods
					// read the serial from the properties, not from the panel.
					Main.getProperties().setLastConnection("USB"); //$NON-NLS-1$
					Main.saveProperties();
					Main.getProperties().setSerialNo(pnlUsb.txtSerialNo.getText());
					Main.saveProperties();
					// Only the OS string "lin" takes the hal lookup; every other value uses the
					// serial number directly.
					if (!Main.getOS().equals("lin")) { //$NON-NLS-1$
						gUsbPortName = getSerialUsbDevice();
					} else {
						gUsbPortName = getPortUsbDevice();
					}
					if (gUsbPortName != null) {

						mcuc = new MasterControllerUsbConnector(Main.getNetworkModel());
						mcuc.setChannel(0);

						mcuc.setup(gUsbPortName, 0);

						mcuc.addConnectionStateListener(this);
						mcuc.connect();
						pnlUsb.btnConnect.setEnabled(false);
						pnlTcpip.btnConnect.setEnabled(false);
						pnlTcpip.txtIpAddress.setEnabled(false);

					}
					// Runs even when no device was found, so the serial number saved above
					// persists either way.
					Main.saveProperties();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else if (e.getSource() == pnlRmi.btnConnect) {
			// connect to server via a running rmi app
			// store rmi server ip and port
			Main.getProperties().setRmiServerAddress(pnlRmi.serverIptextField.getText());
			Main.saveProperties();
			Main.getProperties().setRmiServerPort(pnlRmi.serverPorttextField.getText());
			Main.saveProperties();
			// check if ip address entered is already connected then
			// disconnect
			if (Main.getNetworkModel().existsMasterController(pnlRmi.txtIpAddress.getText() + ":" + pnlRmi.txtport.getText())) { //$NON-NLS-1$
				// disconnect
				Main.getNetworkModel().removeMasterController(pnlRmi.txtIpAddress.getText() + ":" + pnlRmi.txtport.getText(), true); //$NON-NLS-1$
			} else {
				try {
					// Create instances of Connector
					mcrmic = new MasterControllerRmiConnector(Main.getNetworkModel());
					// There is no fallback here: a non-numeric port throws, the outer catch prints
					// it, nothing connects and the buttons stay enabled.
					int rmiport = Integer.parseInt(pnlRmi.txtport.getText());
					mcrmic.setup(pnlRmi.txtIpAddress.getText(), rmiport);
					mcrmic.addConnectionStateListener(this);
					mcrmic.connect();
					pnlTcpip.btnConnect.setEnabled(false);
					pnlTcpip.txtIpAddress.setEnabled(false);
					pnlUsb.btnConnect.setEnabled(false);
					pnlRmi.btnConnect.setEnabled(false);
					Main.getProperties().setLastConnection("RMI"); //$NON-NLS-1$
					Main.saveProperties();
					// This shares the same IP property the TCP path writes; the RMI port is not
					// stored here.
					Main.getProperties().setIpAddress(pnlRmi.txtIpAddress.getText());
					Main.saveProperties();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		} else if ((e.getSource() == pnlUsb.btnCancel) || (e.getSource() == pnlTcpip.btnCancel)
				|| (e.getSource() == pnlRmi.btnCancel)) {
			// Cancel only hides the frame; existing connections are left as they are.
			this.setVisible(false);
		}
	}

	/**
	 * sconnection[0] selects the type ("USB", "TCPIP" or "RMI") and sconnection[1] holds the
	 * serial or address, so the array needs at least two elements. The TCP and RMI branches copy
	 * the address into both panels. This overload saves no properties itself; actionPerformed does
	 * that when bconnect runs a connect.
	 */
	public void setConnectionType_Connection(String[] sconnection, String smcuport, String sserverip, String sserverport,
			boolean bconnect) {
		ActionEvent ae = null;
		// set connection type
		if (sconnection[0].equals("USB")) { //$NON-NLS-1$
			pnlUsb.setSerial(sconnection[1]);
			tp.setSelectedComponent(pnlUsb);
			ae = new ActionEvent(pnlUsb.btnConnect, ActionEvent.ACTION_PERFORMED, "usbconnect"); //$NON-NLS-1$
		} else if (sconnection[0].equals("TCPIP")) { //$NON-NLS-1$
			pnlTcpip.setIpString(sconnection[1]);
			pnlTcpip.setPorttextField(smcuport);
			pnlRmi.setIpString(sconnection[1]);
			tp.setSelectedComponent(pnlTcpip);
			ae = new ActionEvent(pnlTcpip.btnConnect, ActionEvent.ACTION_PERFORMED, "tcpconnect"); //$NON-NLS-1$
		} else if (sconnection[0].equals("RMI")) { //$NON-NLS-1$
			pnlRmi.setIpString(sconnection[1]);
			pnlTcpip.setIpString(sconnection[1]);
			pnlTcpip.setPorttextField(smcuport);
			pnlRmi.setMcuPortString(smcuport);
			pnlRmi.setServerIp(sserverip);
			pnlRmi.setServerPort(sserverport);
			tp.setSelectedComponent(pnlRmi);
			ae = new ActionEvent(pnlRmi.btnConnect, ActionEvent.ACTION_PERFORMED, "rmiConnect"); //$NON-NLS-1$
		}
		// With bconnect true, the same code a button press would run executes synchronously on the
		// caller's thread.
		if (bconnect) {
			actionPerformed(ae);
		}
	}

	/**
	 * Unlike the other overloads, this one leaves the port fields alone and saves the connection
	 * type and address at once, whether or not bconnect is set.
	 */
	public void setConnectionType_Connection(String[] sconnection, boolean bconnect) {
		ActionEvent ae = null;
		// set connection type
		if (sconnection[0].equals("USB")) { //$NON-NLS-1$
			pnlUsb.setSerial(sconnection[1]);
			tp.setSelectedComponent(pnlUsb);
			ae = new ActionEvent(pnlUsb.btnConnect, ActionEvent.ACTION_PERFORMED, "usbconnect"); //$NON-NLS-1$
			Main.getProperties().setLastConnection("USB"); //$NON-NLS-1$
			Main.saveProperties();
			Main.getProperties().setSerialNo(pnlUsb.txtSerialNo.getText());
			Main.saveProperties();
		} else if (sconnection[0].equals("TCPIP")) { //$NON-NLS-1$
			pnlTcpip.setIpString(sconnection[1]);
			tp.setSelectedComponent(pnlTcpip);
			ae = new ActionEvent(pnlTcpip.btnConnect, ActionEvent.ACTION_PERFORMED, "tcpconnect"); //$NON-NLS-1$
			Main.getProperties().setLastConnection("TCPIP"); //$NON-NLS-1$
			Main.saveProperties();
			Main.getProperties().setIpAddress(pnlTcpip.txtIpAddress.getText());
			Main.saveProperties();
		} else if (sconnection[0].equals("RMI")) { //$NON-NLS-1$
			pnlRmi.setIpString(sconnection[1]);
			tp.setSelectedComponent(pnlRmi);
			ae = new ActionEvent(pnlRmi.btnConnect, ActionEvent.ACTION_PERFORMED, "rmiConnect"); //$NON-NLS-1$
			Main.getProperties().setLastConnection("RMI"); //$NON-NLS-1$
			Main.saveProperties();
			Main.getProperties().setIpAddress(pnlRmi.txtIpAddress.getText());
			Main.saveProperties();
		}
		if (bconnect) {
			actionPerformed(ae);
		}

	}

	/**
	 * The port goes into the TCP port field or the RMI controller port field; the USB branch
	 * ignores it.
	 */
	public void setConnectionType_Connection(String[] sconnection, String port, boolean bconnect) {

		ActionEvent ae = null;
		// set connection type
		if (sconnection[0].equals("USB")) { //$NON-NLS-1$
			pnlUsb.setSerial(sconnection[1]);
			tp.setSelectedComponent(pnlUsb);
			ae = new ActionEvent(pnlUsb.btnConnect, ActionEvent.ACTION_PERFORMED, "usbconnect"); //$NON-NLS-1$
		} else if (sconnection[0].equals("TCPIP")) { //$NON-NLS-1$
			pnlTcpip.setIpString(sconnection[1]);
			pnlTcpip.setPorttextField(port);
			tp.setSelectedComponent(pnlTcpip);
			ae = new ActionEvent(pnlTcpip.btnConnect, ActionEvent.ACTION_PERFORMED, "tcpconnect"); //$NON-NLS-1$
		} else if (sconnection[0].equals("RMI")) { //$NON-NLS-1$
			pnlRmi.setIpString(sconnection[1]);
			pnlRmi.setMcuPortString(port);
			tp.setSelectedComponent(pnlRmi);
			ae = new ActionEvent(pnlRmi.btnConnect, ActionEvent.ACTION_PERFORMED, "rmiConnect"); //$NON-NLS-1$
		}
		if (bconnect) {
			actionPerformed(ae);
		}

	}

	/**
	 * Unlike doShow, each key is tested independently, so every matching controller is removed,
	 * each with the given reset flag.
	 */
	public void disconnect(boolean breset) {
		// disconnect based on connection type
		if (Main.getNetworkModel().existsMasterController(pnlTcpip.txtIpAddress.getText() + ":" + pnlTcpip.porttextField.getText())) { //$NON-NLS-1$
			Main.getNetworkModel().removeMasterController(pnlTcpip.txtIpAddress.getText() + ":" + pnlTcpip.porttextField.getText(), //$NON-NLS-1$
					breset);
		}
		if ((gUsbPortName != null) && Main.getNetworkModel().existsMasterController(gUsbPortName)) {
			Main.getNetworkModel().removeMasterController(gUsbPortName, breset);
		}
		if (Main.getNetworkModel().existsMasterController(pnlRmi.txtIpAddress.getText() + ":" + pnlRmi.txtport.getText())) { //$NON-NLS-1$
			Main.getNetworkModel().removeMasterController(pnlRmi.txtIpAddress.getText() + ":" + pnlRmi.txtport.getText(), breset); //$NON-NLS-1$
		}
	}

	/**
	 * Selects a tab only; an unrecognised string leaves the current selection unchanged.
	 */
	public void setConnection(String sConnection) {
		if (sConnection.equals("USB")) { //$NON-NLS-1$
			tp.setSelectedComponent(pnlUsb);
		} else if (sConnection.equals("TCPIP")) { //$NON-NLS-1$
			tp.setSelectedComponent(pnlTcpip);
		} else if (sConnection.equals("RMI")) { //$NON-NLS-1$
			tp.setSelectedComponent(pnlRmi);
		}

	}

	/**
	 * Updates to buttons and visibility are posted with invokeLater, so the Swing components are
	 * touched only on the event dispatch thread.
	 */
	public void connectionStateEvent(final ConnectionStateEvent e) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				switch (e.getState()) {
				case Connected:
					// Sources are compared with the current connector fields, so a Connected event
					// from a connector since replaced updates no labels but still hides the frame.
					if (e.getSource().equals(mcuc)) {
						pnlUsb.btnConnect.setEnabled(true); // enable button as it
						// now reads
						// disconnect
						pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
					}

					if (e.getSource().equals(mctc)) {
						pnlTcpip.btnConnect.setEnabled(true);
						pnlTcpip.txtIpAddress.setEnabled(false);
						pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
					}

					if (e.getSource().equals(mcrmic)) {
						pnlRmi.btnConnect.setEnabled(true);
						pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.11")); //$NON-NLS-1$
						pnlRmi.txtIpAddress.setEnabled(false);
					}

					setVisible(false);
					break;
				// Resets all three tabs to the connect state no matter which connector reported,
				// then brings the frame back to the front.
				case Disconnected:
					pnlUsb.btnConnect.setEnabled(true); // enable button as it
					// now reads connect
					pnlUsb.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$

					pnlTcpip.btnConnect.setEnabled(true);
					pnlTcpip.txtIpAddress.setEnabled(true);
					pnlTcpip.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$

					pnlRmi.btnConnect.setEnabled(true);
					pnlRmi.btnConnect.setText(Messages.getString("ConnectFrame.10")); //$NON-NLS-1$
					pnlRmi.txtIpAddress.setEnabled(true);

					setVisible(true);
					toFront();
					try {
						setSelected(true);
					} catch (PropertyVetoException e1) {
						e1.printStackTrace();
					}
					break;
				// Brings the frame forward but leaves the buttons as they are. The dialog is
				// parented to Main.getActiveFrame rather than this internal frame.
				case Error:
					setVisible(true);
					toFront();
					try {
						setSelected(true);
					} catch (PropertyVetoException e1) {
						e1.printStackTrace();
					}
					if (!bnopopups) {
						JOptionPane.showMessageDialog(Main.getActiveFrame(), e.getErrorMsg(), Messages.getString("ConnectFrame.58"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
					}
					break;
				default:
					break;
				}

			}
		});

	}

}
