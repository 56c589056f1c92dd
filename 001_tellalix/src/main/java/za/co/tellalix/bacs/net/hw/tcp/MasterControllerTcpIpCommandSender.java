/*
 * Writes controller commands to a TCP output stream as lower-case hex text lines ending in CR LF.
 * Unlike the base class, add() writes at once on the caller's thread and never uses the queue. The
 * thread started by start(OutputStream) only sleeps, which keeps isAlive() true for add() and
 * flush(). sendMessage() instead batches lines in a shared buffer and writes them six at a time.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import java.io.OutputStream;
import java.util.Formatter;

import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerTcpIpCommandSender extends GenericCommandSender
{
    private OutputStream gOs = null;
    private byte gCounter = 0;
    private long gLastTxTimeMs = 0;

    /**
     * Sleeps 10 ms per pass; a swallowed interrupt still ends run() because stop() clears the
     * thread field first.
     */
    protected void do_work() throws Exception
    {
        try
        {
            Thread.sleep(10);
        } catch (InterruptedException e)
        {
        }
    }


    private int msgCnt;
    private StringBuffer sb8 = new StringBuffer();
    // Positions after which a space is inserted in the hex output
    private static final boolean[] MM_SPACE  ={
	false,true,true,false,
        true,true,false,false,
        false,false,false,false,
        false,false,false,false};

    /**
     * Puts a space after every byte from the second on; used when the second byte is 4 or more.
     */
    private static final boolean[] DEFAULT_SPACE  ={
	false,true,true,true,
	true,true,true,true,
	true,true,true,true,
	true,true,true,true};
    

    public void sendMessage (byte[] pMsg) throws Exception
    {
       sendMessage(pMsg, false);
    }

    /**
     * Text builds up in sb8 across calls and reaches the stream only on the sixth message since
     * the last write or when bsendnow is set. Only the first pMsg.length - 2 bytes are printed,
     * and the 16-entry space tables limit pMsg to at most 18 bytes.
     */
    public synchronized void sendMessage(byte[] pMsg, boolean bsendnow) throws Exception
    {
         if (pMsg == null)
        {
            return;
        }
	 msgCnt++;


        long now_ms = System.currentTimeMillis();
        if (gLastTxTimeMs == 0)
        {
            gLastTxTimeMs = now_ms;
        }

        gCounter++;

	Formatter f = new Formatter(sb8);
	boolean[] space;
	// byte is signed, so a second byte from 0x80 to 0xFF is negative and also picks MM_SPACE.
	// Example: a 16-byte message 01 02 ... 10 with MM_SPACE prints "0102 03 0405 06
	// 0708090a0b0c0d0e".
	if(pMsg[1]<4)
	    space = MM_SPACE;
	else
	    space = DEFAULT_SPACE;

	for(int i = 0; i<pMsg.length-2;i++)
        {
	  f.format("%02X", pMsg[i]);
	  if(space[i])
	      sb8.append(' ');
	}
	sb8.append("\r\n");

  	String tx_str = sb8.toString().toLowerCase();
        gLastTxTimeMs = System.currentTimeMillis();
       	if(msgCnt>=6 || bsendnow)
        {
           gOs.write (tx_str.getBytes("US-ASCII"));
  	   // A fresh buffer starts the next batch empty; the Formatter is rebuilt on sb8 at each call.
  	   sb8 = new StringBuffer();
 	   msgCnt=0;
	}
    }

    /**
     * Formats the same way as sendMessage() but uses its own buffer and writes at once, with no
     * batching.
     */
    public void sendOneMessage(byte[] pMsg) throws Exception
    {
        long now_ms = System.currentTimeMillis();
        if (gLastTxTimeMs == 0)
        {
            gLastTxTimeMs = now_ms;
        }

        gCounter++;
	StringBuffer sb = new StringBuffer();
	Formatter f = new Formatter(sb);

	boolean[] space;
	if(pMsg[1]<4)
	    space = MM_SPACE;
	else
	    space = DEFAULT_SPACE;

	for(int i = 0; i<pMsg.length-2;i++)
        {
	  f.format("%02X", pMsg[i]);
	  if(space[i])
	      sb.append(' ');
	}
	sb.append("\r\n");
  	String tx_str = sb.toString().toLowerCase();
        gLastTxTimeMs = System.currentTimeMillis();
        gOs.write(tx_str.getBytes("US-ASCII"));
    }

    /**
     * Overrides the queued add(): there is no 16-byte length check and no queue, and the line is
     * written straight to the stream.
     */
    public synchronized void add(byte[] pCmd) throws Exception
    {
        if (!isAlive())
        {
            throw new Exception("CommandSender not alive!");
        }
        sendOneMessage(pCmd);
    }

		public synchronized void flush() throws Exception
		{
  	    if (!isAlive())
  	    {
  	        throw new Exception("CommandSender not alive!");
  	    }

        gOs.flush();
        DevLog.logTcp("FLUSH");
    }

    /**
     * Stopping first ends any previous thread and clears the queue before the new stream is used.
     */
    public synchronized void start(OutputStream pOs)
    {
        if (isAlive())
        {
            stop();
        }

        gOs = pOs;
        gLastTxTimeMs = 0;
        DevLog.logTcp("MasterControllerTcpIpCommandSender starting!");
        super.start();
    }

}
