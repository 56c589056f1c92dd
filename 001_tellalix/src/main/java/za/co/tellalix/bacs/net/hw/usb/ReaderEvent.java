/*
 * Collects characters from a serial input stream into lines ended by a carriage return and passes
 * each finished line to the owning ComConnectionGeneric, together with the milliseconds since the
 * previous line. It also provides a blocking response handshake. clearBuffer empties the buffer
 * and marks it cleared, getResponce waits for that mark and for the done flag, and startTimeOut
 * schedules a task that sets the done flag after the given delay. All waits use this object's
 * monitor, which wait releases so the setters can notify.
 */
package za.co.tellalix.bacs.net.hw.usb;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import za.co.tellalix.bacs.util.DevLog;

public class ReaderEvent implements SerialPortEventListener
{
	private InputStream is;
	private StringBuffer responseBuffer;
	private boolean responceDone;
	private boolean cleard;
	private Timer timer;
	private boolean binMode = false;
	private ComConnectionGeneric owner;
	/**
	 * Holds the time of the previous finished line, used for the gap passed to newMessage; it
	 * starts at zero, so the first gap equals the current epoch time in milliseconds.
	 */
	private long previos;
	
	public ReaderEvent(InputStream inputStream, ComConnectionGeneric con)
	{
		is = inputStream;
		responseBuffer = new StringBuffer("");
		responceDone = false;
		cleard = false;
		owner = con;
	}
	
	public void startTimeOut(long time)
	{
		timer = new Timer();
		
		timer.schedule(new NoResponceTimeOutTask(), time);
	}

	public synchronized void clearBuffer()
	{
		responseBuffer = new StringBuffer("");
		setResponceDone(false);
		cleard = true;
		this.notifyAll();
	}
	public synchronized String getResponce()
	{
		// wait releases the monitor, so clearBuffer can run on another thread and end this loop.
		while(!cleard)
		{
			try
			{
				this.wait(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		// isResponceDone is evaluated first, so getResponce blocks until the done flag is set
		// whether or not binary mode is on.
		if(isResponceDone() && binMode)
		{
			int cnt = 1;
			int cntBlock = 0;

			while(cnt < responseBuffer.length())
			{
				int i = responseBuffer.charAt(cnt);
				String s = Integer.toHexString(i);
				if(s.length() < 2)
				{
					s = "0";
					s += Integer.toHexString(i);
				}
				cntBlock++;
				cnt++;
			}
		}
		// Binary mode lasts for one response and is switched off on every return.
		binMode = false;
		return responseBuffer.substring(0);
	} 
	public void serialEvent(SerialPortEvent e)
	{
		int newData = 0;
		switch (e.getEventType())
		{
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
				while(newData != -1)
				{
					try
					{
						newData = is.read();
						if(newData == -1){break;}
						char ch = (char) newData;
						
						responseBuffer.append(ch);

						if('\r' == ch)
						{
							long now = System.currentTimeMillis();
							long dif = now - previos;
							previos = now;
							
							String line = responseBuffer.toString();
							line = line.trim();
							
							// A trimmed line shorter than ten characters makes these substring
							// calls throw; the generic catch then prints the error and discards
							// the buffered text, so that line never reaches newMessage.
							String stype = line.substring(0,1);
							String stype23 = line.substring(2,4);
							String stype89 = line.substring(8,10);
							if(stype89.equals("81"))
							{
								
							}
							if(stype.equals("6"))
							{
								DevLog.logUsb("RX SDO RQS: " + line);
								
							}
							else if(stype.equals("7"))
							{
								DevLog.logUsb("RX SDO RSP: " + line);
							}
							else if(stype23.equals("F1"))
							{
								
							}
							
							// The fixed prefix is added before the line is passed on, and the
							// buffer is then replaced so the next line starts empty.
							line = "f000 cc " + line;
							owner.newMessage(line,dif);
							responseBuffer = new StringBuffer("");
						}
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
						return;
					}
					catch(Exception e2)
					{
						e2.printStackTrace();
						responseBuffer = new StringBuffer();
					}
				}
				break;
		}
	}

	public synchronized boolean isResponceDone()
	{
		while(!responceDone)
		{
			try
			{
				// The wait runs in ten-second slices inside a loop, so the method returns only
				// after setResponceDone(true) has been called.
				this.wait(10000);
			}
			catch (InterruptedException e)
			{
			}
		}
		return responceDone;
	}

	public synchronized void setResponceDone(boolean b)
	{
		responceDone = b;
		this.notifyAll();
	}
	
	public synchronized boolean isBinMode()
	{
		return binMode;
	}

	public synchronized void setBinMode(boolean binMode)
	{
		this.binMode = binMode;
	}



	private class NoResponceTimeOutTask extends TimerTask
	{

		@Override
		public void run()
		{
			// cleard is set to false before done is marked, so the next getResponce waits again
			// for clearBuffer.
			cleard = false;
			setResponceDone(true);
			timer.cancel();
		}
	}
}
