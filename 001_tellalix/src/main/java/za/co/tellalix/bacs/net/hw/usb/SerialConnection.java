/*
 * Wraps one serial port through the gnu.io API. openConnection must come first: it sets sPort, is
 * and os, which addEventListener, sendData and getIs depend on, and only then marks the connection
 * open. A caller opens the port, registers a listener, reads incoming bytes from getIs, writes
 * with sendData and ends with closeConnection. Because of the open flag, repeated closes do
 * nothing.
 */
package za.co.tellalix.bacs.net.hw.usb;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * An RXTX serial port opened with the given SerialParameters. After openConnection the port tells
 * its event listener when data is available.
 */
public class SerialConnection {
	private SerialParameters parameters;
	private SerialPort sPort;
	private InputStream is;
	private OutputStream os;
	/**
	 * Becomes true only after every step of opening has succeeded, so a close after a failed open
	 * does nothing.
	 */
	private boolean open = false;

	public SerialConnection(SerialParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Opens the named port, sets its parameters and gets its streams. On any failure the port is
	 * closed again and a SerialConnectionException of the matching type is thrown.
	 */
	public void openConnection() throws SerialConnectionException {
		CommPortIdentifier portId;
		try {
			// The name is looked up among the ports gnu.io knows, so an unknown name fails here
			// before anything is opened.
			portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
		} catch (NoSuchPortException e) {
			throw new SerialConnectionException("No such port: " + parameters.getPortName(),
					SerialConnectionException.Type.NoSuchPort);
		}
		CommPort port;
		try {
			// "bacs" is the owner name reported for the port. open waits up to 2000 ms for the
			// port to become free before it throws PortInUseException.
			port = portId.open("bacs", 2000);
		} catch (PortInUseException e) {
			throw new SerialConnectionException("Port in use: " + parameters.getPortName(),
					SerialConnectionException.Type.InUse);
		}
		// A port that opens but is not serial is closed before throwing, so it is not left held.
		if (!(port instanceof SerialPort)) {
			port.close();
			throw new SerialConnectionException("Not a serial port: " + parameters.getPortName(),
					SerialConnectionException.Type.NoSuchPort);
		}
		sPort = (SerialPort) port;
		try {
			sPort.setSerialPortParams(parameters.getBaudRate(), parameters.getDatabits(),
					parameters.getStopbits(), parameters.getParity());
			// The input and output flow control flags are combined with a bitwise OR, because
			// setFlowControlMode takes a single mask.
			sPort.setFlowControlMode(parameters.getFlowControlIn() | parameters.getFlowControlOut());
			is = sPort.getInputStream();
			os = sPort.getOutputStream();
		} catch (UnsupportedCommOperationException e) {
			// Any failure after the open closes the port again. sPort still refers to it, but open
			// stays false.
			sPort.close();
			throw new SerialConnectionException("Unsupported parameter: " + e.getMessage(),
					SerialConnectionException.Type.Io);
		} catch (IOException e) {
			sPort.close();
			throw new SerialConnectionException("Error opening i/o streams: " + e.getMessage(),
					SerialConnectionException.Type.Io);
		}
		// Without this, a listener added through addEventListener gets no data-available events.
		sPort.notifyOnDataAvailable(true);
		open = true;
	}

	/**
	 * Closes the streams and the port; does nothing when the port is not open.
	 */
	public void closeConnection() {
		if (!open) {
			return;
		}
		// Cleared first, so the connection counts as closed even if a close step below fails.
		open = false;
		// The listener is detached before the streams and the port are closed.
		sPort.removeEventListener();
		try {
			is.close();
			os.close();
		} catch (IOException e) {
			// A stream close failure is only printed; the port is still closed afterwards.
			e.printStackTrace();
		}
		sPort.close();
	}

	public boolean isOpen() {
		return open;
	}

	public SerialPort getSPort() {
		return sPort;
	}

	public InputStream getIs() {
		return is;
	}

	/**
	 * Requires openConnection first, because sPort is null before then. gnu.io takes one listener
	 * per port, so a second call throws with type InUse.
	 */
	public void addEventListener(SerialPortEventListener listener) throws SerialConnectionException {
		try {
			sPort.addEventListener(listener);
		} catch (TooManyListenersException e) {
			throw new SerialConnectionException("Too many listeners on " + parameters.getPortName(),
					SerialConnectionException.Type.InUse);
		}
	}

	/**
	 * Requires an open connection. The flush pushes out each call's bytes before returning.
	 */
	public void sendData(byte[] data) throws SerialConnectionException {
		try {
			os.write(data);
			os.flush();
		} catch (IOException e) {
			throw new SerialConnectionException("Error writing to " + parameters.getPortName() + ": "
					+ e.getMessage(), SerialConnectionException.Type.Io);
		}
	}
}
