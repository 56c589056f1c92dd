/*
 * Opens a serial port at 115200 baud, registers itself as the port's event listener, and copies
 * every received character both to a Console and to a capture file in the user's home directory.
 * openConnection must run first, because it creates the reader, the output stream and the capture
 * stream that serialEvent, send and sendByte use. Received text goes into the capture file with a
 * timestamp at the start of each line. send and sendByte write outgoing bytes to the port and echo
 * them to standard output.
 */
package za.co.tellalix.bacs.net.hw.usb;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TooManyListenersException;

import javax.swing.JOptionPane;

import za.co.tellalix.bacs.Main;

public class ConsoleConnection implements SerialPortEventListener
{
	private SerialConnection gSerialConnection;
	private SerialParameters gSerialParameters;
	private BufferedReader gIs;
	private OutputStream gOut;
	private Console gConsole;
	private long prev;
	private PrintStream capture;
	/**
	 * True when the next character that is not a line break starts a new line in the capture file
	 * and so must get a timestamp first; it is set when the file opens and again after each '\n'.
	 */
	private boolean btimestamp;

	
	public ConsoleConnection(String sPort, Console console)
	{
		gSerialParameters = new SerialParameters(sPort, 115200, 0, 0, 8, 1, 0);
		
		gSerialConnection = new SerialConnection(gSerialParameters);
		gConsole = console;
	}
	public boolean openConnection()
	{
		try
		{
			gSerialConnection.openConnection();
			// The reader has a 10-character buffer over the port's input stream, and serialEvent
			// reads from it one character at a time.
			gIs = new BufferedReader(new InputStreamReader(gSerialConnection.getSPort().getInputStream()),10);
			gOut = gSerialConnection.getSPort().getOutputStream();
			// The reader and the output stream are assigned before this object is registered, so
			// both exist by the time port events start calling serialEvent.
			gSerialConnection.getSPort().addEventListener(this);
    	}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (TooManyListenersException e)
		{
			e.printStackTrace();
		}
		catch (SerialConnectionException e)
		{
			e.printStackTrace();
		}
        if(gSerialConnection.isOpen())
        {
			try
			{
	        	Calendar c = new GregorianCalendar();
	        	// The name takes the form month_day_year_time, with %tT giving HH:MM:SS; the
	        	// colons are then replaced with dashes so the file name contains none.
	        	String time = String.format("%1$tm_%1$te_%1$tY_%tT", c);
	        	time = time.replace(":","-");
	            // The file is opened in append mode, so a reopen within the same second adds to
	            // that capture file instead of truncating it.
	            FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + Main.getSep() + "cap" + time  + ".txt",true);
	            capture = new PrintStream( out );
	            btimestamp = true;
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
        }

		return gSerialConnection.isOpen();
	}
	public void closeConnection()
	{
		gSerialConnection.closeConnection();
	}

	@Override
	public void serialEvent(SerialPortEvent event)
	{
		int newData = 0;
		switch (event.getEventType())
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
				long now = System.currentTimeMillis();
				
				prev = now;
				String line = null;
				while (newData != -1)
				{
					try
					{
						newData = gIs.read();
						if (newData == -1)
						{
							break;
						}
						// A carriage return is copied through without touching btimestamp, so a CR
						// LF pair ends the line only when the LF arrives.
						if ('\r' == (char) newData)
						{
							capture.append("" + (char) newData );
						}
						else if ('\n' == (char) newData)
						{
							btimestamp = true;
							capture.append("" + (char) newData );
						}
						else
						{
							// Only the first ordinary character after a line break gets the
							// timestamp: input "ab\nc" writes "ab", a newline, then the timestamp,
							// a space and "c".
							if (btimestamp)
							{
	     			        	Calendar c = new GregorianCalendar();
	     			        	String time = String.format("%1$tm_%1$te_%1$tY_%tT", c);
	     			        	capture.append(time + " ");
	     			        	btimestamp = false;
							}
							capture.append("" + (char) newData );
						}
						
						line = "" + (char) newData;
						gConsole.appendText(line);
					}
					catch (IOException ex)
					{
						
						// An IOException ends handling of this event; any other exception is
						// ignored and the loop reads the next character.
						return;
					}
					catch(Exception ex)
					{
					}
				}
				break;
		}
	}
	
    public void sendByte(int c)
    {
    	try
		{
			// gOut is assigned only in openConnection, so before a successful open the user sees a
			// warning dialog instead of a write.
			if (gOut != null)
			{
				gOut.write(c);
				System.out.print(""+(char)c);
			}
			else
			{
				JOptionPane.showMessageDialog(null, "No active serial comm ports found.", "Comm failure", JOptionPane.WARNING_MESSAGE);
			}
			
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    public void send(String s)
    {
    	try
		{
			if (gOut != null)
			{
				// The string is encoded as US-ASCII once for the port and a second time for the
				// echo on standard output.
				gOut.write(s.getBytes("US-ASCII"));
				byte b[] = s.getBytes("US-ASCII");
				System.out.print("write: ");
				for(int i = 0 ; i < b.length ; i++)
				{
					System.out.print(""+(char)b[i]);

				}
				System.out.println();
			}
			else
			{
				JOptionPane.showMessageDialog(null, "No active serial comm ports found.", "Comm failure", JOptionPane.WARNING_MESSAGE);
			}
			
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
	public boolean isOpen()
	{
		return gSerialConnection.isOpen();
	}

}
