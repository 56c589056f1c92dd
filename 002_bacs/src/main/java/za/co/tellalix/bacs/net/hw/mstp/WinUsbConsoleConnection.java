/*
 * Carries the console over the WinUsb UART. openConnection starts a reader thread, and that thread
 * turns each non-empty read into US-ASCII text, echoes it to the optional text area and feeds it
 * to the base class's line buffer. Sends report success when writeUart returns non-null.
 */
package za.co.tellalix.bacs.net.hw.mstp;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextArea;

import za.co.tellalix.bacs.net.hw.WinUsb;

public class WinUsbConsoleConnection extends LharConsoleConnection{
	private JTextArea ta;
	
	public WinUsbConsoleConnection(JTextArea ta, boolean b) {
		super();
		this.ta = ta;
	}
	public WinUsbConsoleConnection(JTextArea ta) {
		this(ta, true);
	}

	@Override
	public boolean openConnection() {
		reader = new Thread(new Reader());
		boolean success = WinUsb.openUart();
		if(success)	{
			reader.start();
		}
		return success;
	}
	@Override
	public void closeConnection() {
		reader = null;
		WinUsb.closeUart();
		ta = null;
		super.closeConnection();
	}
	
	@Override
	public boolean send(String str) {
		try {
			return WinUsb.writeUart(str.getBytes("US-ASCII")) != null; //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public boolean send(byte[] data) {
		int length = 0;
		return WinUsb.writeUart(data) != null;
	}
	@Override
	public boolean isOpen() {
		return WinUsb.isUartOpen();
	}

	private volatile Thread reader;
	public class Reader extends Thread
	{
		@Override
		public void run()
		{
			// reader holds the Thread that wraps this Reader, so the loop runs until that field is
			// cleared or replaced.
			while(reader == currentThread()){
				byte[] data = WinUsb.readUart();
				String s = null;

				try {
					if( data.length > 0 ){
						s = new String(data,"US-ASCII"); //$NON-NLS-1$
						if(ta != null)
							ta.append(s);
						appendToStringBuffer(s);
					}
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
					reader = null;
				}
			}
		}
	}
	@Override
	public void dataReceived(CopyOnWriteArrayList<String> receivedData) {
		super.dataReceived(receivedData);
		
	}
}
