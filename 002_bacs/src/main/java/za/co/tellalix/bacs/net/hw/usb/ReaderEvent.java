/*
 * Serial event listener that builds incoming bytes into CR-terminated frames and forwards each one
 * to its owning connection, along with the time since the previous frame. It also offers a timed
 * wait for a response: call clearBuffer, then startTimeOut, then getResponce, which returns the
 * buffer once the timer marks the response done. The read loop and the waiting methods both use
 * responseBuffer.
 */
package za.co.tellalix.bacs.net.hw.usb;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import za.co.tellalix.tools.LharLogger;

public class ReaderEvent implements SerialPortEventListener{

	private StringBuffer responseBuffer;
	private InputStream is;
	private boolean responceDone;
	private boolean cleard;
	private Timer timer;
	private boolean binMode = false;
	private ComConnectionGeneric owner;
	private LharLogger logger = new LharLogger(ReaderEvent.class);
	/**
	 * Epoch milliseconds of the last CR; it is zero before the first frame, so the first diff
	 * equals the current time.
	 */
	private long previos;

	


	public ReaderEvent(InputStream pIs, ComConnectionGeneric pOwner){
		is=pIs;
		responseBuffer = new StringBuffer("");
		responceDone = false;
		cleard = false;
		owner = pOwner;

	}
	public void startTimeOut(long pTimeOut){
		timer =new Timer();
		// Each call creates a new Timer, and the task cancels it after it fires once.
		timer.schedule(new NoResponceTimeOutTask(), pTimeOut);
	}
	public synchronized void clearBuffer(){
		responseBuffer = new StringBuffer("");
		setResponceDone(false);
		cleard = true;
		notifyAll();

	}
	public synchronized String getResponce(){

		// Polls every 100 ms until clearBuffer has run since the last timeout.
		while (!cleard){
			try {
				wait(100);
			} catch (InterruptedException e) {
				//do nothing
			}		
		}
		if (isResponceDone()){
			if (binMode){
				int count = 0;
				for (int i=1; i<responseBuffer.length(); i++){
					char c = responseBuffer.charAt(i);
					int x = c;
					String s;
					if (Integer.toHexString(x).length() < 2){
						s = "0"+Integer.toHexString(x);
					}
					count++;

				}
			}
		}
		// binMode lasts for one call only.
		binMode = false;
		return responseBuffer.substring(0);
	}





	public void serialEvent(SerialPortEvent arg0) {
		switch(arg0.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			int ii =0;
			// Drains the stream until read reports no more data, taking each byte as a char.
			while (ii!=-1){
				try {
				ii=is.read();

				if (ii!=-1) 
				{
					char c = (char)ii;
					responseBuffer.append(c);
					if (c == 0x0D){ //CR
						long current = System.currentTimeMillis();
						// Example: a CR at 1500 that follows one at 1200 gives a diff of 300 ms.
						long diff  = current - previos;
						previos = current;
						String frame = responseBuffer.toString().trim();
						
						// A frame shorter than 10 characters makes these substring calls throw,
						// and the generic catch below then discards the buffer.
						String address = frame.substring(0, 1);
						String command = frame.substring(2, 4);
						if(frame.substring(8, 10).equals("81")){
						}
						if (address.equals("6")){
							logger.writeSevere("RX SDO RQS: " + frame);
						}else if (address.equals("7")){
							logger.writeSevere("RX SDO RSP: " + frame);
						}else{
							if (command.equals("F1")){
							}
						}
						// newMessage trims the prefixed text again before parsing it.
						String message = "f000 cc " + frame;

						owner.newMessage(message, diff);
						responseBuffer = new StringBuffer("");
					}
				}

				} catch (IOException e) {
					// Returning keeps any partial frame in the buffer for the next event.
					e.printStackTrace();
					return;
				} catch (Exception e){
					e.printStackTrace();
					responseBuffer = new StringBuffer();
				}
				
			}
			break;
		}		
	}



	public synchronized boolean isResponceDone() {
		// Waits until setResponceDone(true) is called, waking at least every 10 s to check again.
		while (!responceDone){
			try {
				wait(10000);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		return responceDone;
	}



	public synchronized void setResponceDone(boolean pResponceDone) {
		responceDone = pResponceDone;
		notifyAll();
	}

	private class NoResponceTimeOutTask extends TimerTask{

		@Override
		public void run() {
			// With cleard false, a later getResponce waits for the next clearBuffer.
			cleard = false;
 			setResponceDone(true);
			timer.cancel();			
		}

	}





	public synchronized boolean isBinMode() {
		return binMode;
	}





	public synchronized void setBinMode(boolean pBinMode) {
		binMode = pBinMode;
	}

}
