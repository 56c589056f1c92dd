/*
 * Holds the values openConnection applies to the port, fixed once constructed. The two flow
 * control values are ORed together when applied. Data bits, stop bits and parity go straight to
 * setSerialPortParams, so they must be valid gnu.io constants.
 */
package za.co.tellalix.bacs.net.hw.usb;

/**
 * The settings of a serial port: its name, baud rate, flow control in and out, data bits, stop bits
 * and parity. The numbers are the gnu.io.SerialPort constants (for example 0, 0, 8, 1, 0 is no flow
 * control, 8 data bits, 1 stop bit, no parity).
 */
public class SerialParameters {
	/**
	 * The port name exactly as gnu.io lists it, e.g. "COM3" or "/dev/ttyUSB0".
	 */
	private String portName;
	private int baudRate;
	private int flowControlIn;
	private int flowControlOut;
	private int databits;
	private int stopbits;
	private int parity;

	public SerialParameters(String portName, int baudRate, int flowControlIn, int flowControlOut,
			int databits, int stopbits, int parity) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.flowControlIn = flowControlIn;
		this.flowControlOut = flowControlOut;
		this.databits = databits;
		this.stopbits = stopbits;
		this.parity = parity;
	}

	public String getPortName() {
		return portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getFlowControlIn() {
		return flowControlIn;
	}

	public int getFlowControlOut() {
		return flowControlOut;
	}

	public int getDatabits() {
		return databits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public int getParity() {
		return parity;
	}
}
