/*
 * Base for serial links that turn received text frames into parsed messages and pass them to
 * registered listeners. A subclass opens, closes and writes to the port, and its reader hands each
 * complete frame to newMessage, which parses it, counts CRC failures and calls fireMessageEvent.
 * Listener changes and delivery share the object lock, so the list does not change during a
 * delivery.
 */
package za.co.tellalix.bacs.net.hw.usb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.message.BacsMessage;
import za.co.tellalix.tools.LharLogger;

public abstract class ComConnectionGeneric implements Runnable{

	/**
	 * Only parse failures of CRC type increment this; the accessors at the end read and reset it.
	 */
	private long gCrcErrorCount;
	private String gPortName;
	private LharLogger logger = new LharLogger(ComConnectionGeneric.class);
	private List<MessageEventListener> gListeners;
	private int gChannel = 0;
	
	public ComConnectionGeneric(){
		gListeners = new ArrayList<MessageEventListener>();
	}
	
	public void setChannel(int pChannel){
		gChannel = pChannel;
	}
	
	public int getChannel(){
		return gChannel;
	}

	public void setPortName(String pPortName){
		gPortName = pPortName;
	}
	
	public String getPortName(){
		return gPortName;
	}
	
	public abstract boolean openConnection() throws SerialConnectionException;
	public abstract boolean closeConnection();
	// CRC-16 with polynomial 0x1021, initial value 0
	protected int CalculateCRC(int[] pBuffer, int pLenght){
		int crc = 0;


		for (int i=0; i<pLenght; i++){
			int d = pBuffer[i] << 8;
			for (int j=0; j<8;j++){
				// d and crc stay within 16 bits, so this shift gives 0 or 1, according to whether
				// their top bits differ.
				if( ((d ^ crc) >> 15) > 0){
					crc = (((crc << 1) & 0xffff) ^ 0x1021) & 0xffff;
				}else{
					crc = (crc << 1) & 0xffff;
				}
				d = (d << 1) & 0xffff;
			}
		}
		// XOR with zero leaves the value unchanged, so no final inversion is applied.
		return crc ^ 0x0000;

	}
	
	
	
	protected abstract void sendCommandNoQueue(byte[] pData)throws SerialConnectionException;

	
	public synchronized void addMessageListner(MessageEventListener pListner){
		// A listener that is already registered is ignored.
		if (!gListeners.contains(pListner)){
			gListeners.add(pListner);
		}
	}
	
	/**
	 * Adds each element without the duplicate check, so a listener added twice is called twice for
	 * each message.
	 */
	public synchronized void addMessageListners(Iterator<MessageEventListener> pListeners){
		while (pListeners.hasNext()){
			gListeners.add(pListeners.next());
		}
	}
	public synchronized void removeMessageListner(MessageEventListener pListner){
		gListeners.remove(pListner);
	}
	
	public synchronized void removeAllMessageListeners(){
		gListeners.clear();
	}

	/**
	 * Malformed frames are logged and dropped here and never thrown back to the reader.
	 */
	public synchronized void newMessage(String pFrame, long pDiff){
		String trimmed = pFrame.trim();
		try {
			BacsMessage message = BacsMessage.createMessage(trimmed, getPortName(), pDiff);
			fireMessageEvent(message);
			
		} catch (MessageFormatException e) {
			if (e.getType() == MessageFormatException.ExceptionTypes.CRC){
				gCrcErrorCount++;
			}
			logger.writeSevere("RX ERR:" + e.getMessage(), e);
		}
	}
	
	private synchronized void fireMessageEvent(BacsMessage pMessage){
		MessageEvent mMessageEvent = new MessageEvent(this, pMessage);
		// One try covers the whole loop, so an exception from a listener stops delivery to the
		// listeners after it.
		try {
				for(int i=0; i<gListeners.size(); i++) {
					MessageEventListener mel = gListeners.get(i);
					mel.messageReceived(mMessageEvent);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public abstract void setDTR(boolean pBool);
	public abstract void setRTS(boolean pBool);
	
	public abstract boolean isDTR() throws SerialConnectionException;
	public abstract boolean isCTS() throws SerialConnectionException;
	public abstract boolean isOpen();
	public long getCrcErrorCount() {
		return gCrcErrorCount;
	}
	public void resetCrcErrorCount() {
		this.gCrcErrorCount = 0;
	}
}
