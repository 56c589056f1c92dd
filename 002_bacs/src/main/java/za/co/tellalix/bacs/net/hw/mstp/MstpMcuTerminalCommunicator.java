package za.co.tellalix.bacs.net.hw.mstp;

import java.io.InputStream;

import za.co.tellalix.tools.ProgressViewer;

public class MstpMcuTerminalCommunicator extends McuTerminalCommunicator {

	public MstpMcuTerminalCommunicator(LharConsoleConnection consoleConnection) {
		super(consoleConnection);
	}
	
	/**
	 * Blocks the calling thread until the whole file has been sent. sendFile closes
	 * usbInputStream. Progress is set to 100 only if all of it was sent.
	 */
	public void initiateFlashFileSending(InputStream usbInputStream, ProgressViewer progressViewerFlashing)
	{
        consoleConnection.send("\r\n");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        consoleConnection.send("u\r\n");
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		consoleConnection.send("usb-load\r\n"); //send upload usb command
		try {
			// A longer 1000 ms pause after "usb-load", before the first file bytes are sent.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(LharConsoleConnection.sendFile( true, consoleConnection, usbInputStream,  progressViewerFlashing))
			progressViewerFlashing.setProgress(100);
	}

}
