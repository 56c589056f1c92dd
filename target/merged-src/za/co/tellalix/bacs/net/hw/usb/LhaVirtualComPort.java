package za.co.tellalix.bacs.net.hw.usb;

public class LhaVirtualComPort {
	private String portName;
	private String serialNumber;
	public LhaVirtualComPort(String pPortName, String pSerialNumber){
		portName = pPortName;
		serialNumber = pSerialNumber;
	}
	public String getPortName() {
		return portName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	/**
	 * Gives the serial number followed by the port in brackets, e.g. "A1 (COM3)".
	 */
	public String toString(){
		return serialNumber + " (" + portName + ")";
	}

}
