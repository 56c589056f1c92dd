/*
 * Keeps a text console link to a device whose subclasses supply opening, sending and the open
 * check, and push incoming text in through appendToStringBuffer. Incoming text collects in a
 * buffer. A timer is rescheduled on each append, and its tick splits the buffer into lines and
 * hands them to dataReceived, which stores them as receivedData under a lock.
 * getStringFromReceiveData waits for that block and pulls a fixed-length value out of matching
 * lines, running either on the caller's thread or on a new one. Uploads go through sendFile, which
 * writes a stream in 128-byte chunks and is called directly or from a SwingWorker started by
 * startSendFileWorker.
 */
package za.co.tellalix.bacs.net.hw.mstp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingWorker;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.tools.LharFile;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharRunableWithParameter;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.MessageViewer;
import za.co.tellalix.tools.ProgressViewer;
import za.co.tellalix.tools.Ref;

//!
//! This is a class to manage all tools necessary to get a furthur communication of a console line with the device.
//!
//! It controls 
//! - filereading from physical file or any other data source with a InputStream
//! - placing data received from device into memory
//! - executes callback reference when a commando has been executed on the device
//!
public abstract class LharConsoleConnection
{
	/**
	 * Current upload worker; startSendFileWorker replaces it only once it reports done, and
	 * closeConnection clears it.
	 */
	SendFileWorker sendfile_worker = null;
	/**
	 * Text appended since the last timer tick; the tick swaps in a fresh buffer after handing the
	 * old contents on.
	 */
	private StringBuffer stringBuffer = new StringBuffer();
	private LharTimer timerCheckDataReceivedBlockDone = null;
	/**
	 * Latest block of received lines, set by dataReceived and set back to null by a read in
	 * getStringFromReceiveData after the scan, so null means no unread block.
	 */
	public CopyOnWriteArrayList<String> receivedData;
	@XmlTransient
	private final Object LockReceiveData = new Object();
	/**
	 * Set only by closeConnection; once true, appendToStringBuffer drops incoming text.
	 */
	private boolean connectionClosed;
	/**
	 * Set true whenever a read in getStringFromReceiveData finishes, whether or not a block
	 * arrived.
	 */
	boolean done = false;
	
	
	public LharConsoleConnection()
	{
		// The timer runs this on each tick to turn the buffered text into lines.
		Runnable r = new Runnable() 
				{
				  public void run()
				  {
					  timerCheckDataReceivedBlockDoneTick();
				  }
				};
				
		timerCheckDataReceivedBlockDone = new LharTimer("timerCheckDataReceivedBlockDone", r); //$NON-NLS-1$
	}
	public abstract boolean openConnection();
	/**
	 * Stops buffering and cancels the timer; clearing the worker lets a later startSendFileWorker
	 * build a new one without checking the old one.
	 */
	public void closeConnection()
	{
		connectionClosed = true;
		timerCheckDataReceivedBlockDone.cancel();
		sendfile_worker = null;
	}
	public abstract boolean send(String text);
	public abstract boolean send(byte[] data);
	public abstract boolean isOpen();
	/**
	 * @param uploadFileStream <code>InputStream</code> of file that has to be send
	 */
	public void startSendFileWorker(InputStream uploadFileStream, MessageViewer messageViewer, ProgressViewer progressViewer)
	{
		// A null stream starts nothing, and a worker that is still running blocks a new upload,
		// leaving only a message.
		if(uploadFileStream != null)
		{
			if(sendfile_worker != null)
			{
				if(sendfile_worker.isDone()) //restart thread
				{	
					sendfile_worker = new SendFileWorker(uploadFileStream, this, progressViewer);	
					sendfile_worker.execute();
				}
				else
					messageViewer.setMessage("Last upload still busy stopping");
			}
			else
			{//start thread
				sendfile_worker = new SendFileWorker(uploadFileStream, this, progressViewer);
				sendfile_worker.execute();
			}
		}
	}
	/**
	 * Copies chunkSize bytes from offset nr and shows nr as a percentage of fileSize before
	 * sending, so the last value shown here is the start of the final chunk, never 100.
	 */
	private static boolean sendChunck(byte[] data2, int chunkSize, LharConsoleConnection consoleConn, int nr, int fileSize, ProgressViewer progressViewer )
	{
		byte[] chunk = new byte[chunkSize];
		for(int a = 0; a < chunk.length; a++)
			chunk[a] = data2[nr+a];
		progressViewer.setProgress(nr * 100 / fileSize);
		return consoleConn.send(chunk);
	}
	//sends the whole stream to the device in chunks of 128 bytes; true when all of it was sent
	static boolean sendFile(boolean isText, LharConsoleConnection consoleConn, InputStream inputStream, ProgressViewer progressViewer) 
	{
		DataInputStream fis = null;
		BufferedReader streamReader = null;
		boolean sent = false;

		if( consoleConn != null && consoleConn.isOpen() && inputStream != null)
		{
		       try 
		       {
				    if(isText)
				    {
				    	 fis = new DataInputStream(inputStream);
						 streamReader = new BufferedReader(new InputStreamReader(fis));
				    }  
				    // The whole stream is read into memory first, so fileSize is the count of
				    // every byte it delivered.
				    byte[] bytes = LharFile.inputStreamToByteArray(inputStream);
				    boolean doSend = true;
				    long fileSize = bytes.length;
				    int progress = 0;
		    	    
		    	    // Example: 300 bytes gives two full chunks at offsets 0 and 128 and a rest of
		    	    // 44 at offset 256, with progress shown as 0, 42 and 85.
		    	    int chunkSize = 128;
		    	    int chunkSizeRest = (int) (fileSize % chunkSize);
		    	    int numberOfChunks = (int) (fileSize / chunkSize);
		    	    for(int i = 0; i < numberOfChunks; i++)
		    	    {
		    	    	// Only the first ten chunks wait 50 ms before sending; each full chunk is
		    	    	// followed by a 5 ms pause.
		    	    	if(i < 10)
		    	    		Thread.sleep(50);
		    	    	{
		    	    		doSend = sendChunck(bytes, chunkSize, consoleConn, progress, (int) fileSize, progressViewer);
		    	    		Thread.sleep(5);
			    	    	// A failed send ends the loop and also skips the rest chunk, so sent
			    	    	// stays false; any exception likewise leaves it false.
			    	    	if(!doSend)
			    	    		break;

			    	    	progress+=chunkSize;
		    	    	}
		    	    }
		    	    if(doSend)
	    	    		doSend = sendChunck(bytes, chunkSizeRest, consoleConn, progress, (int) fileSize, progressViewer);
		    	    sent = doSend;
	     	}
		    catch (Exception e) 
		    {
				e.printStackTrace();
			}
		}
	    // The streams are closed whether or not the send went through, so this method closes the
	    // caller's stream whenever it is non-null.
	    if(streamReader != null)
			try 
			{
				streamReader.close();
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace();
			}
    if(fis != null)
			try 
			{
				fis.close();
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace();
			}
    if(inputStream != null)
			try {
				inputStream.close();
			} 
			catch (IOException e) 
			{ 
				e.printStackTrace();
			}
	return sent;
	}
    /**
     * Subclasses call this with incoming text; each append reschedules the timer with 1000, so the
     * tick that hands the text on follows the latest append.
     */
    protected void appendToStringBuffer(String str)
    {
		if(!connectionClosed)
    {
    	stringBuffer.append(str);
    	timerCheckDataReceivedBlockDone.reschedule(1000);
    }
    }
	/**
	 * Splits only at the two-character sequence \n\r, and String.split drops trailing empty
	 * entries, so a closing line break adds no empty line.
	 */
	private static CopyOnWriteArrayList<String> splitStringAtNewLines(String str)
	{
	    CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<>();
	    String[] sa = str.split("\n\r"); //$NON-NLS-1$
	    for (int a = 0; a < sa.length; a++)
	    	list.add(sa[a]);
	    
	    return list;
	}
	 protected void timerCheckDataReceivedBlockDoneTick()
	 {
		timerCheckDataReceivedBlockDone.stop();
		// Turning each \r\n into \n\r first lets both orders split: "a\r\nb\n\rc" becomes
		// "a\n\rb\n\rc" and yields a, b and c.
		dataReceived(splitStringAtNewLines(stringBuffer.toString().replace("\r\n", "\n\r"))); //$NON-NLS-1$ //$NON-NLS-2$
		stringBuffer = new StringBuffer();
	 }
	 /**
	  * Replaces any block not yet read; the lock keeps this in step with the scan in
	  * getStringFromReceiveData.
	  */
	 public void dataReceived(CopyOnWriteArrayList<String> list)
	 {
		 synchronized (LockReceiveData) 
		{
			 for(String s : list)
			 {
			 }
			 receivedData = list;
		}
	 }
	/**
	 * Finds received lines containing strToIdentifyLine and takes readLength characters right
	 * after strJustBeforeValueToRead; with waitTillDone it returns the value, otherwise it returns
	 * null at once and only runable gets it.
	 */
	public String getStringFromReceiveData(String strToIdentifyLine, String strJustBeforeValueToRead, int readLength, LharRunableWithParameter runable, boolean waitTillDone)
	{
		new Ref(null);
		LharRunableWithParameter runLha = new LharRunableWithParameter()
		{
			LharLogger logger = new LharLogger("lla"); //$NON-NLS-1$
			@Override
			public void run(Object... objParameter)
			{
				int count = 0;
				// Polls every 100 ms and gives up after 100 sleeps, about 10 seconds, if no block
				// arrives.
				while(receivedData == null) //$NON-NLS-1$
				{
					if(count < 100)
						count++;
					else
						break;
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				synchronized (LockReceiveData)
				{
					if(receivedData != null)
					{	
						
						String str = null;
						for(String s : receivedData)
						{
							if(s.contains(strToIdentifyLine))
							{
								// Example: the line "id: 0x1A2B end" with marker "id: " and length
								// 6 gives start 4 and the value "0x1A2B".
								int i = s.indexOf(strJustBeforeValueToRead) + strJustBeforeValueToRead.length();
								str = s.substring(i, i + readLength);
								
								// Only the waiting path passes a Ref; each match overwrites it, so
								// the last match is returned, while runable is called once per
								// match.
								if(objParameter != null && objParameter.length == 1)
								{
									((Ref)objParameter[0]).set(str);
								}	
								runable.run(str);
							}
							else if(s.contains("??") && objParameter != null && objParameter.length == 1) { //$NON-NLS-1$
								((Ref)objParameter[0]).set("??"); //$NON-NLS-1$
								runable.run("??"); //$NON-NLS-1$
							}
						}
						
						done = true;
						// Clearing the block makes the next read wait for fresh data instead of
						// rescanning this one.
						receivedData = null;
					}
					else
					{
						logger.writeWarning("00000000"); //$NON-NLS-1$
						done = true;
					}
				}
			}
		};
		
		Runnable r1 = new Runnable()
		{
			@Override
			public void run()
			{
				runLha.run();
			}};
			
		
		if(waitTillDone)
		{
			Ref r = new Ref(null);
			runLha.run(r);
			return (String) r.get();
		}
		else
		{
			// runLha.run() with no arguments passes an empty parameter array, so no Ref is set.
			new Thread(r1).start();
			return null;
		}
	}
	/**
	 * Runs sendFile off the Swing event thread. done() sets the progress to 100 only when the
	 * upload succeeded.
	 */
	private class SendFileWorker extends SwingWorker<Boolean, Integer>
	{
		InputStream inputStream;
		LharConsoleConnection consoleConn = null;
		public SendFileWorker(InputStream af, LharConsoleConnection consoleConn, ProgressViewer progressViewer)
		{
			this.inputStream = af;
			this.consoleConn = consoleConn;
			this.progressViewer = progressViewer;
		}
        @Override
        protected Boolean doInBackground() throws Exception 
        {
        	return sendFile(true, consoleConn, inputStream, progressViewer);
        }
    	//override the done to send finish to the progressbar
    	@Override
		protected void done ()
    	{ 
    		try
    		{
    			// get() returns sendFile's result, and only this sets the bar to 100, because
    			// sendChunck never reports it.
    			if(get())
    				progressViewer.setProgress(100);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
       	
        private ProgressViewer progressViewer;
    }
}
