/*
 * Base for a serial-style connection. It holds the channel, port name, message listeners, a
 * command sender and a CRC error counter, and leaves open, close, raw sending and line control to
 * subclasses. Outgoing commands are queued on the sender while isOpen() is true. Incoming text
 * lines reach newMessage(), which parses each into a BacsMessage and passes it to each registered
 * listener in order.
 */
package za.co.tellalix.bacs.net.hw.usb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.MessageFormatException;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Main serial connection class
 */
public abstract class ComConnectionGeneric implements Runnable {

	/**
	 * Counts received lines rejected with a CRC-type format error; resetCrcErrorCount() sets it
	 * back to 0.
	 */
	private long gCrcErrorCount;
	private int gChannel = 0;
	private String gPortName;

	private List<MessageEventListener> gListeners;

	private MasterControllerUsbCommandSender gSender;

	public ComConnectionGeneric() {
		gListeners = new ArrayList<MessageEventListener>();
	}

	/**
	 * sets the parent channel
	 * @param pChannel
	 */
	public void setChannel(int pChannel) {
		gChannel = pChannel;
	}
	public int getChannel() {
		return gChannel;
	}
	public void setPortName(String pPortName) {
		gPortName = pPortName;
	}
	public String getPortName() {
		return gPortName;
	}


	abstract public boolean openConnection() throws SerialConnectionException;
	abstract public boolean closeConnection();

	/**
	 * Only queues the bytes; throws a Closed exception when isOpen() is false.
	 */
	public void sendCommand(byte[] cmd) throws Exception {
		if (isOpen()) {
			gSender.add(cmd);
		} else {
			throw new SerialConnectionException("Connection Closed",
					SerialConnectionException.Type.Closed);
		}
	}

	/**
	 * Sends the start command, waits until the send queue is empty, then
	 * sets DTR high.
	 * 
	 * @throws Exception
	 */
	public void startBatch() throws Exception {
		MicroMessage m = MicroMessage.createGlobalMasterCommand(gPortName,
				getChannel(), 4);
		sendCommand(m.getBytes());
		sendCommand(m.getBytes());
		// pause until output has ceased
		while (gSender.size() > 0) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
		setDTR(true);
	}

	public void stopBatch() throws Exception {
		MicroMessage m = MicroMessage.createGlobalMasterCommand(gPortName,
				getChannel(), 3);
		sendCommand(m.getBytes());
		// A fixed 200 ms pause, not a check of the queue, separates the command from lowering DTR.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		setDTR(false);
	}

	/**
	 * MSB-first CRC-16 with polynomial 0x1021 and initial value 0, kept to 16 bits after every
	 * shift. Each Message entry must be 0..255 so that, shifted up by 8, its top bit lines up with
	 * bit 15 of crc. Example: a single entry 0x80 gives 0x9188.
	 */
	protected int CalculateCRC(int[] Message, int len) {
		int crc = 0;
		int msg;
		int poly = 0x1021;
		int CRC16_FINAL_XOR = 0;
		for (int i = 0; i < len; i++) {
			msg = Message[i];
			msg = msg << 8;
			for (int j = 0; j < 8; j++) {
				if (((msg ^ crc) >> 15) > 0) {
					crc = ((crc << 1) & 0xFFFF) ^ poly;
					crc &= 0xFFFF;
				} else {
					crc = crc << 1;
					crc &= 0xFFFF;
				}
				msg = msg << 1;
				msg &= 0xFFFF;
			}
		}
		return crc;
	}

	abstract protected void sendCommandNoQueue(byte[] pCmd)
			throws SerialConnectionException;

	// listeners
	public synchronized void addMessageListner(MessageEventListener l) {
		if (!gListeners.contains(l)) {
			gListeners.add(l);
		}
	}

	/**
	 * Unlike addMessageListner, this method does not check for duplicates.
	 */
	public synchronized void addMessageListners(Iterator<MessageEventListener> pList) {
		while (pList.hasNext()) {
			gListeners.add(pList.next());
		}
	}

	public synchronized void removeMessageListner(MessageEventListener l) {
		gListeners.remove(l);
	}

	public synchronized void removeAllMessageListeners() {
		gListeners.clear();
	}

	/**
	 * Malformed lines are logged and dropped; only CRC-type errors increase the count.
	 */
	public synchronized void newMessage(String s, long dif) {
		s = s.trim();
		BacsMessage mes;
		try {
			mes = BacsMessage.createMessage(s, getPortName(), dif );
			fireMessageEvent(mes);
		} catch (MessageFormatException e) {
			if (e.getType() == MessageFormatException.ExceptionTypes.CRC) {
				gCrcErrorCount++;
			}
			DevLog.logUsb("RX ERR:"+ e.getMessage());
		}
	}

	private synchronized void fireMessageEvent(BacsMessage pMsg) {
		MessageEvent e = new MessageEvent(this, pMsg);
		try {
			// An exception from one listener ends the loop, so later listeners do not receive this
			// message.
			for (int i = 0; i < gListeners.size(); i++) {
				gListeners.get(i).messageEvent(e);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	abstract public void setDTR(boolean state);

	abstract public void setRTS(boolean state);

	abstract public boolean isDTR() throws SerialConnectionException;

	abstract public boolean isCTS() throws SerialConnectionException;

	abstract public boolean isOpen();

	public MasterControllerUsbCommandSender getSender() {
		return gSender;
	}

	protected void setSender(MasterControllerUsbCommandSender sender) {
		gSender = sender;
	}

	public long getCrcErrorCount() {
		return gCrcErrorCount;
	}

	public void resetCrcErrorCount() {
		gCrcErrorCount = 0;
	}
	
}
