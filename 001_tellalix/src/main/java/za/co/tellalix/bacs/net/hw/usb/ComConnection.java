/*
 * Drives a USB serial device through static native SI_ calls, all made on one worker thread that
 * loops in run(). A caller thread posts a request by setting one of five UsbDrvState objects to DO
 * and waiting on it. The worker, holding that object's lock, makes the native call, records DONE
 * or ERROR_DONE and notifies the caller. openConnection() starts the worker, counts the devices,
 * picks the one whose serial matches the configured serial and opens it. After that, run()
 * collects received bytes into carriage-return-terminated lines for newMessage() and reopens the
 * device when it drops.
 */
package za.co.tellalix.bacs.net.hw.usb;

import java.util.Formatter;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.util.DevLog;

public class ComConnection extends ComConnectionGeneric {

	private boolean gStarted = false;
	/**
	 * gNativeThread is the worker thread; run() keeps looping only while the running thread is
	 * still this field, so stop() ends the loop by clearing it.
	 */
	private Thread gNativeThread = null;

	private MasterControllerUsbConnector owner;

	private UsbDrvState openState;
	private UsbDrvState closeState;
	private UsbDrvState writeState;
	private UsbDrvState modemState;
	private UsbDrvState flowState;

	private boolean bConnected = false;

	/**
	 * read holds the last bytes returned by SI_Read. write is built by sendCommandNoQueue on the
	 * caller thread and sent whole by the worker, so it must be filled before the write request is
	 * posted.
	 */
	private byte[] read;
	private byte[] write;

	/**
	 * Time in ms of the last complete received line; it starts at 0, so the first gap check in
	 * run() sees a very large difference.
	 */
	private long previous;

	/**
	 * Handshake cell shared by one caller and the worker, and also the lock and monitor for that
	 * request. The caller moves the state from IGNORE to DO, the worker moves it from DO to DONE
	 * or ERROR_DONE, and the caller resets it to IGNORE.
	 */
	public class UsbDrvState {
		public static final int IGNORE = 0;
		public static final int DO = 1;
		public static final int DONE = 2;
		public static final int ERROR_DONE = 3;

		public int state = IGNORE;
	}

	/**
	 * Selects which of the three open-phase native calls the worker makes when openState is DO;
	 * the fields set to -1 below are the device-index inputs and the device-count output of those
	 * calls.
	 */
	private int openCmd;
	private final static int USB_CONNECT = 1;
	private final static int USB_NUMDEV = 2;
	private final static int USB_SERIAL = 3;
	private int nDevToOpen = -1;
	private int nNumDevs = -1;
	private int nDevToReadSerial = -1;
	private String sSerialtoChk = "";
	private String serialToOpen = "";

	// used with SI_GetProductString()
	private static final int SI_RETURN_SERIAL_NUMBER = 0x00;
	private static final int SI_RETURN_DESCRIPTION = 0x01;
	private static final int SI_RETURN_LINK_NAME = 0x02;
	private static final int SI_RETURN_VID = 0x03;
	private static final int SI_RETURN_PID = 0x04;

	// used with SI_SetFlowControl()
	private static final byte	SI_HELD_INACTIVE				= (byte)0x00;
	private static final byte	SI_HELD_ACTIVE					= (byte)0x01;
	private static final byte	SI_FIRMWARE_CONTROLLED			= (byte)0x02;
	private static final byte	SI_RECEIVE_FLOW_CONTROL			= (byte)0x02;
	private static final byte	SI_TRANSMIT_ACTIVE_SIGNAL		= (byte)0x03;
	
	// used with SI_GetModemStatus()
	private static final byte   SI_STATUS_INPUT                 = (byte)0x00;
	private static final byte   SI_HANDSHAKE_LINE               = (byte)0x01;	
		
	private String line;
	private byte modemStatus;
	/**
	 * Flow-control mask codes the worker passes to SI_SetFlowControl; setDTR and setRTS change one
	 * of them and then ask the worker to apply all five at once.
	 */
	private byte bRTS;
	private byte bDSR;
	private byte bDCD;
	private byte bCTS;
	private byte bDTR;

	static native int SI_DevExist(String serialToOpen);

	static native int SI_GetNumDevices();

	static native String SI_GetProductString(int dwIndex, int dwFlags);

	static native int SI_Open(int nIndex);

	static native int SI_Close();

	static native byte[] SI_Read(int numBytesToRead);

	static native int SI_Write(byte[] buf, int numBytesToWrite);

	static native int SI_SetTimeouts(
			int dwReadTimeout, // in milliseconds
			int dwWriterTimeout // in milliseconds
	);

	private static native int SI_GetTimeouts(
			int lpdwReadTimeout // return current read timeout
	);

	private static native int SI_CheckRXQueue();

	static native int SI_SetBaudRate(int dwBaudRate);

	private static native int SI_SetLineControl(
			int wLineControlMode // Line control mode bits
	);

	static native int SI_SetFlowControl(byte bCTSMaskCode,
			byte bRTSMaskCode, byte bDTRMaskCode, byte bDSRMaskCode,
			byte bDCDMaskcode, boolean bFlowXonXoff);

	static native byte SI_GetModemStatus();

	/**
	 * All five lines start at SI_HELD_INACTIVE, matching the masks used when the device is opened.
	 */
	public ComConnection(MasterControllerUsbConnector owner) {
		setSender(new MasterControllerUsbCommandSender(this));

		this.owner = owner;

		openState = new UsbDrvState();
		closeState = new UsbDrvState();
		writeState = new UsbDrvState();
		modemState = new UsbDrvState();
		flowState = new UsbDrvState();

		bRTS = SI_HELD_INACTIVE;
		bDSR = SI_HELD_INACTIVE;
		bDCD = SI_HELD_INACTIVE;
		bCTS = SI_HELD_INACTIVE;
		bDTR = SI_HELD_INACTIVE;
	}

	/**
	 * Blocks the caller through each step. It fires Error if no serial matches, then fires
	 * Connected or Disconnected depending on whether the open succeeded, and returns that result.
	 */
	public boolean openConnection() throws SerialConnectionException {
		bConnected = false;
		// The worker must be running before any wait call, because only the worker services the
		// requests.
		start();

		serialToOpen = Main.getProperties().getSerialNo();
		openCmd = USB_NUMDEV;
		waitOpenState();
		nDevToOpen = -1;
		DevLog.logUsb("Number devices connected: " + nNumDevs);
		// Example: with three devices and a match at index 1, serials are read for indexes 0 and 1
		// only, and nDevToOpen becomes 1.
		for (int i = 0; i < nNumDevs; i++) {
			nDevToReadSerial = i;
			sSerialtoChk = "";
			openCmd = USB_SERIAL;
			waitOpenState();
			if (sSerialtoChk.equals(serialToOpen)) {
				nDevToOpen = i;
				break;
			}
		}
		if (nDevToOpen != -1) {
			openCmd = USB_CONNECT;
			waitOpenState();
			// DTR is driven low straight after opening; startBatch raises it later through
			// setDTR(true).
			setDTR(false);
			if (!getSender().isAlive()) {
				getSender().start();
			}
		}else{
			DevLog.logUsb("Cannot connect to usb device with serial " + serialToOpen);
			bConnected = false;
			owner.fireConnectionEvent(ConnectionState.Error, "Cannot connect to usb device with serial " + serialToOpen);
		}
		
		if(bConnected){
			owner.fireConnectionEvent(ConnectionState.Connected, serialToOpen);
		}else{
			owner.fireConnectionEvent(ConnectionState.Disconnected, serialToOpen);
		}

		return bConnected;
	}

	/**
	 * Waits once for at most 100 ms, and an interrupt loops back to wait again. The state is reset
	 * to IGNORE either way, so a request the worker has not reached by then is dropped and the
	 * result fields keep their older values.
	 */
	private void waitOpenState() {
		synchronized (openState) {
			openState.state = UsbDrvState.DO;
			while (openState.state == UsbDrvState.DO && gNativeThread != null) {
				try {
					openState.wait(100);
				} catch (InterruptedException e) {
					continue;
				}
				break;
			}
			openState.state = UsbDrvState.IGNORE;
		}
	}

	/**
	 * Unlike the other waits, this one waits once for up to 10 s, even when interrupted. If the
	 * worker has stopped, modemStatus is zeroed and an exception is thrown; any state other than
	 * DONE throws an Io exception carrying that state value.
	 */
	private void waitModemState() throws SerialConnectionException {
		synchronized (modemState) {
			modemState.state = UsbDrvState.DO;
			if (modemState.state == UsbDrvState.DO) {
				try {
					modemState.wait(10000);
				} catch (InterruptedException e) {
				}
				if (gNativeThread == null) {
					modemStatus = 0;
					throw new SerialConnectionException();
				}
			}

			if (modemState.state != UsbDrvState.DONE) {
				int i = modemState.state;
				Thread.dumpStack();
				modemState.state = UsbDrvState.IGNORE;
				throw new SerialConnectionException("Modem wait Fail: " + i,
						SerialConnectionException.Type.Io);
			}
			modemState.state = UsbDrvState.IGNORE;
		}
	}

	/**
	 * Throws an Io exception unless the worker finished with DONE. ERROR_DONE means
	 * SI_SetFlowControl returned non-zero; DO means the worker did not finish within 10 s or has
	 * stopped.
	 */
	private void waitFlowState() throws SerialConnectionException {
		synchronized (flowState) {
			flowState.state = UsbDrvState.DO;
			while (flowState.state == UsbDrvState.DO && gNativeThread != null) {
				try {
					flowState.wait(10000);
				} catch (InterruptedException e) {
					continue;
				}
				break;
			}

			if (flowState.state != UsbDrvState.DONE) {
				int i = flowState.state;
				flowState.state = UsbDrvState.IGNORE;
				throw new SerialConnectionException("Flow wait Fail: " + i,
						SerialConnectionException.Type.Io);
			}
			flowState.state = UsbDrvState.IGNORE;
		}
	}

	/**
	 * Same pattern as waitFlowState: the result is DONE only if SI_Write returned 0; otherwise the
	 * state value goes into the exception message.
	 */
	private void waitWriteState() throws SerialConnectionException {
		synchronized (writeState) {
			writeState.state = UsbDrvState.DO;
			while (writeState.state == UsbDrvState.DO && gNativeThread != null) {
				try {
					writeState.wait(10000);
				} catch (InterruptedException e) {
					continue;
				}
				break;
			}
			if (writeState.state != UsbDrvState.DONE) {
				int i = writeState.state;
				writeState.state = UsbDrvState.IGNORE;
				Thread.dumpStack();
				throw new SerialConnectionException("Write wait Fail: " + i,
						SerialConnectionException.Type.Io);
			}
			writeState.state = UsbDrvState.IGNORE;
		}
	}

	/**
	 * Gives the worker at most 100 ms to run SI_Close before returning; the outcome is not
	 * checked.
	 */
	private void waitCloseState() {
		synchronized (closeState) {
			closeState.state = UsbDrvState.DO;
			while (closeState.state == UsbDrvState.DO && gNativeThread != null) {
				try {
					closeState.wait(100);
				} catch (InterruptedException e) {
					continue;
				}
				break;
			}
			closeState.state = UsbDrvState.IGNORE;
		}
	}

	/**
	 * The close request must pass through the worker before stop() clears it, or SI_Close would
	 * not run. The method returns false once the close has run.
	 */
	public boolean closeConnection() {
		waitCloseState();
		getSender().stop();
		stop();
		owner.fireConnectionEvent(ConnectionState.Disconnected, serialToOpen);
		return bConnected;
	}

	/**
	 * The first three bytes of pCmd are skipped. The rest is copied into write and, as unsigned
	 * values 0..255, into calc for the CRC.
	 */
	@Override
	protected void sendCommandNoQueue(byte[] pCmd)
			throws SerialConnectionException {
		if (bConnected) {
			int[] calc = new int[pCmd.length - 3];
			write = new byte[pCmd.length - 3];
			for (int i = 3; i < pCmd.length; i++) {
				calc[i - 3] = ((int) (pCmd[i] & 0x7F));
				if ((pCmd[i] & 0x80) == 0x80) {
					calc[i - 3] |= 0x0080;
				}
				write[i - 3] = pCmd[i];
			}
			// write[2] is the payload length: the frame is two bytes, that length byte, the
			// payload and two CRC bytes. Example: a 10-byte pCmd gives a 7-byte write; with
			// write[2] = 2, len = 7, the CRC covers write[0..4] and goes high byte first into
			// write[5] and write[6]. write must be at least len bytes long.
			int len = 3 + write[2] + 2;
			int crc = CalculateCRC(calc, len - 2);
			// When Main.bCorruptCRC is set, bit 2 of the CRC is flipped, so the frame goes out
			// with a wrong checksum.
			if (Main.bCorruptCRC) {
				crc ^= 0x0004;
			}
			write[len - 2] = (byte) (crc >> 8);
			write[len - 1] = (byte) crc;
			// The worker sends the whole write array, not just len bytes. The hex log below is
			// written only if the write ended in DONE.
			waitWriteState();
			StringBuffer sb = new StringBuffer();
			Formatter f = new Formatter(sb);
			for (int i = 0; i < len; i++) {
				f.format("%02X", write[i]);
				// Spaces split the hex dump after the first two bytes, after the length byte, and
				// before the two CRC bytes.
				if (i == 1 || i == 2 || i == len - 3) {
					sb.append(" ");
				}
			}
			DevLog.logUsb("TX: " + sb);

		} else {
			throw new SerialConnectionException("Connection Closed",
					SerialConnectionException.Type.Closed);
		}

	}

	/**
	 * Failures are logged and reported as an Error event instead of being thrown.
	 */
	public void setDTR(boolean state) {
		if (state)
			bDTR = SI_HELD_ACTIVE;
		else
			bDTR = SI_HELD_INACTIVE;
		try {
			waitFlowState();
		} catch (SerialConnectionException e) {
			DevLog.logUsb("setDTR fail", e);
			owner.fireConnectionEvent(ConnectionState.Error, "Cannot connect to usb device with serial " + serialToOpen);
		}
	}

	public void setRTS(boolean state) {
		if (state)
			bRTS = SI_HELD_ACTIVE;
		else
			bRTS = SI_HELD_INACTIVE;
		try {
			waitFlowState();
		} catch (SerialConnectionException e) {
			DevLog.logUsb("setRTS fail", e);
			owner.fireConnectionEvent(ConnectionState.Error, "Cannot connect to usb device with serial " + serialToOpen);
		}
	}

	/**
	 * Reads a fresh status byte through the worker; bit 0 is tested here and bit 4 in isCTS.
	 */
	public boolean isDTR() throws SerialConnectionException {
		boolean bReturn = false;
		waitModemState();
		if( (modemStatus & (1 << 0)) > 0){
			bReturn = true;
		}
		return bReturn;
	}

	public boolean isCTS() throws SerialConnectionException {
		boolean bReturn = false;
		waitModemState();
		if( (modemStatus & (1 << 4)) > 0){
			bReturn = true;
		}
		return bReturn;
	}

	public boolean isOpen() {
		return bConnected;
	}

	/**
	 * Each pass services the open, write, modem, flow and close requests in that order, each under
	 * its own lock, and then polls the device. The loop ends only when stop() clears
	 * gNativeThread.
	 */
	public void run() {
		boolean bReconnect = false;
		StringBuffer responseBuffer = new StringBuffer("");

		while (Thread.currentThread() == gNativeThread) {
			int nStatus;
			synchronized (openState) {
				// open and close are done in this thread, controlled via
				// notify/wait on the state objects
				if (openState.state == UsbDrvState.DO) {
					switch (openCmd) {
					case USB_CONNECT:
						nStatus = SI_Open(nDevToOpen);
						if (nStatus == 0) {
							// The device is set to 115200 baud, a 10 ms read timeout and a 0xFFFF
							// ms write timeout, with every flow-control line held inactive.
							nStatus = SI_SetBaudRate(115200);
							SI_SetTimeouts(10, 0xFFFF);
							SI_SetFlowControl(SI_HELD_INACTIVE,
									SI_HELD_INACTIVE, SI_HELD_INACTIVE,
									SI_HELD_INACTIVE, SI_HELD_INACTIVE,
									false);
							bConnected = true;
						} else {
							// Only a -1 status fires an Error event; any other failure just leaves
							// bConnected false.
							if (nStatus == -1) { 
								// Error in SI_Open()
								owner.fireConnectionEvent(ConnectionState.Error, "Disconnect. Unplug usb, reconnect usb with serial No " + serialToOpen);
							}
							bConnected = false;
						}
						openState.state = UsbDrvState.DONE;
						break;
					case USB_NUMDEV:
						nNumDevs = SI_GetNumDevices();
						openState.state = UsbDrvState.DONE;
						break;
					case USB_SERIAL:
						sSerialtoChk = SI_GetProductString(nDevToReadSerial,
								SI_RETURN_SERIAL_NUMBER);
						openState.state = UsbDrvState.DONE;
						break;
					}
					openState.notify();
				}
			}

			synchronized (writeState) {
				if (writeState.state == UsbDrvState.DO) {
					nStatus = SI_Write(write, write.length);
					if (nStatus == 0) {
						writeState.state = UsbDrvState.DONE;
					} else {
						writeState.state = UsbDrvState.ERROR_DONE;
					}
					writeState.notify();
				}
			}

			synchronized (modemState) {
				if (modemState.state == UsbDrvState.DO) {
					modemStatus = SI_GetModemStatus();
					modemState.state = UsbDrvState.DONE;
					modemState.notify();
				}
			}

			synchronized (flowState) {
				if (flowState.state == UsbDrvState.DO) {
					nStatus = SI_SetFlowControl(bCTS, bRTS, bDTR, bDSR, bDCD,
							false);
					if (nStatus == 0) {
						flowState.state = UsbDrvState.DONE;
					} else {
						flowState.state = UsbDrvState.ERROR_DONE;
					}
					flowState.notify();
				}
			}

			synchronized (closeState) {
				if (closeState.state == UsbDrvState.DO) {
					SI_Close();
					bConnected = false;
					closeState.state = UsbDrvState.DONE;
					closeState.notify();
				}
			}

			// How the SI_DevExist result is handled: -1 closes the device and reopens it by serial
			// at once, 0 is treated as a drop, and 1 means the device is present and can be read.
			// Any other value does nothing this pass.
			int nExist = 0;
			if (bConnected) {
				if ((nExist = SI_DevExist(serialToOpen)) == -1) {
					bConnected = false;
					DevLog.logUsb("Usb reset. Reconnecting...");
					nStatus = SI_Close();
					nDevToOpen = -1;
					// Only indexes below the nNumDevs counted in openConnection() are checked.
					for (int i = 0; i < nNumDevs; i++) {
						nDevToReadSerial = i;
						sSerialtoChk = "";
						sSerialtoChk = SI_GetProductString(nDevToReadSerial,
								SI_RETURN_SERIAL_NUMBER);
						if (sSerialtoChk.equals(serialToOpen)) {
							nDevToOpen = i;
							break;
						}
					}
					if (nDevToOpen != -1) {
						nStatus = SI_Open(nDevToOpen);
						if (nStatus == 0) {
							nStatus = SI_SetBaudRate(115200);
							SI_SetTimeouts(10, 0xFFFF);
							// This reopen uses all-inactive masks, whereas the bReconnect path
							// below reapplies the current flow-control fields.
							SI_SetFlowControl(SI_HELD_INACTIVE,
									SI_HELD_INACTIVE, SI_HELD_INACTIVE,
									SI_HELD_INACTIVE, SI_HELD_INACTIVE,
									false);
							bConnected = true;
							DevLog.logUsb("Connected!");
						}
					}
					if(!bConnected){
						owner.fireConnectionEvent(ConnectionState.Error, "Disconnect. Unplug usb, reconnect usb with serial No " + serialToOpen);
						DevLog.logUsb("Unplug usb, reconnect usb");
						DevLog.logUsb("Usb unplugged");
						nStatus = SI_Close();
					}
					// Skips reading this pass; the next pass checks the device again only if the
					// reopen set bConnected.
					continue;
				}
				switch (nExist) {
				case 0:
					long now = System.currentTimeMillis();
					long dif = now - previous;

					// A line received within the last 2000 ms marks a short drop. Example: if
					// previous was 1000 ms ago, dif = 1000, so the device is closed but bConnected
					// stays true, and bReconnect makes the branch for 1 reopen it. Otherwise the
					// drop is reported and polling stops until openConnection() succeeds again.
					if (dif < 2000) {
						bReconnect = true;
						SI_Close();
					} else {
						owner.fireConnectionEvent(ConnectionState.Error, "Disconnect. Unplug usb, reconnect usb with serial No " + serialToOpen);
						DevLog.logUsb("Unplug usb, reconnect usb");
						DevLog.logUsb("Usb unplugged");
						SI_Close();
						bConnected = false;
					}
					break;
				case 1:
					if (!bReconnect) {
						// Reads one byte per call. Each carriage return closes a line; the line is
						// trimmed, prefixed with "f000 cc ", and passed to newMessage together
						// with its gap in ms since the previous line.
						read = SI_Read(1);
						if (read != null) {
							for (int i = 0; i < read.length; i++) {
								char ch = (char) read[i];
								responseBuffer.append(ch);
								if (ch == '\r') {
									now = System.currentTimeMillis();
									dif = now - previous;
									previous = now;
									line = responseBuffer.toString();
									line=line.trim();
									line = "f000 cc " + line;
									newMessage(line, dif);
									responseBuffer = new StringBuffer("");
								
								}
							}
						} else {
							// Nothing was read, so the loop sleeps 10 ms instead of spinning.
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
							continue;
						}
					} else if (bReconnect && nExist == 1) {
						// Reconnects after a short drop by rescanning by serial and reopening.
						// bReconnect is cleared only when SI_Open succeeds, so a failed attempt
						// repeats on the next pass while SI_DevExist reports 1.
						SI_Close();
						DevLog.logUsb("Reconnecting...");
						nDevToOpen = -1;
						for (int i = 0; i < nNumDevs; i++) {
							nDevToReadSerial = i;
							sSerialtoChk = "";
							sSerialtoChk = SI_GetProductString(
									nDevToReadSerial,
									SI_RETURN_SERIAL_NUMBER);
							if (sSerialtoChk.equals(serialToOpen)) {
								nDevToOpen = i;
								break;
							}
						}
						if (nDevToOpen != -1) {
							nStatus = SI_Open(nDevToOpen);
							if (nStatus == 0) {
								nStatus = SI_SetBaudRate(115200);
								SI_SetTimeouts(10, 0xFFFF);
								SI_SetFlowControl(bCTS, bRTS, bDTR, bDSR, bDCD,
										false);
								bReconnect = false;
								DevLog.logUsb("Connected!");
							}
						}
					}
					break;
				}
			} else {
				// While not connected the loop idles, but the request blocks above are still
				// checked about every 10 ms.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Restarting stops the old worker first; the new thread runs this object's run().
	 */
	public synchronized void start() {
		if (gStarted) {
			stop();
		}
		gNativeThread = new Thread(this); // this class implements runnable, the
											// object is passed only as the code
											// it contains
		gNativeThread.setName("CommConn2");
		gNativeThread.start();
		gStarted = true;
	}

	/**
	 * Clearing gNativeThread ends the run() loop and stops pending waits from looping, and
	 * interrupt wakes the worker from its sleeps. bCTS goes back to 0, the SI_HELD_INACTIVE value.
	 */
	public synchronized void stop() {

		if (!gStarted) {
			return;
		}
		Thread tmp = gNativeThread;
		gNativeThread = null;
		tmp.interrupt();
		gStarted = false;
		bCTS = 0;
	}

	public synchronized boolean isAlive() {
		return gNativeThread != null && gNativeThread.isAlive();
	}

}
