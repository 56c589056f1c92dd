/*
 * Reads the controller's TCP input stream on its own thread, splits it into newline-terminated
 * lines, turns each line into a BacsMessage and passes it to the registered listeners. The
 * connector calls start() and stop() during connect and disconnect. If the stream ends or fails
 * without stop() having been called, the thread asks the owning connector to disconnect; after a
 * controlled stop it shows the network view frame instead.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerTcpIpRxWorker implements Runnable
{
    private MasterControllerTcpIpConnector gOwner = null;
    private Thread gThisThread = null;
    private boolean gStarted = false;
    private InputStream gIos = null;
    /**
     * Set by stop() before it closes the stream, so run() can tell a requested stop from a lost
     * connection.
     */
    private boolean gConntrolledStop = false;
    /**
     * While true, bytes are dropped until the next newline, which switches it off; run() clears it
     * at the start, so framing begins with the first byte.
     */
    private boolean gHuntMode = true;
    /**
     * A line of up to 63 bytes before the newline fits; storing a 64th byte fills the buffer and
     * ends the worker.
     */
    private final static int MAX_MESSAGE_SIZE = 64;
    private ArrayList<MessageEventListener> gMsgListeners = new ArrayList<MessageEventListener>();
    private PrintStream capture;

    public MasterControllerTcpIpRxWorker(MasterControllerTcpIpConnector pOwner)
    {
        gOwner = pOwner;
    }

    public void addMessageListener(MessageEventListener pMsgListener)
    {
        synchronized (this)
        {
            if (!gMsgListeners.contains(pMsgListener))
            {
                gMsgListeners.add(pMsgListener);
            }
        }
    }

    public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList)
    {
        // Unlike addMessageListener(), this does not skip listeners already present, so a listener
        // added twice is notified twice.
        synchronized (this)
        {
            while (pMsgListenerList.hasNext())
            {
                gMsgListeners.add(pMsgListenerList.next());
            }
        }
    }

    public void removeMessageListener(MessageEventListener pMsgListener)
    {
        synchronized (this)
        {
            gMsgListeners.remove(pMsgListener);
        }
    }

    public void removeAllMessageListeners()
    {
        synchronized (this)
        {
            gMsgListeners.clear();
        }
    }

    @Override
    public void run()
    {
        int raw_data = -1;
        char read_char = 0xFFFF;
        byte[] buffer = null;
        int index = 0;
        long last_rx_ms = 0;
        long delta_ms = 0;
        long now_ms = 0;
        DevLog.logApp("MasterControllerTcpIpRxWorker alive!");
        String src_addr = gOwner.getAddress();

        try
        {
            buffer = new byte[MAX_MESSAGE_SIZE];

            gHuntMode = false;
            while ((Thread.currentThread() == gThisThread) && (gConntrolledStop == false))
            {
                try
                {
                    // The blocking read is outside the synchronized block so stop() can take the
                    // lock and close the stream while this thread waits.
                    raw_data = gIos.read();

                    synchronized (this)
                    {
                        if (raw_data != -1)
                        {
                            read_char = (char) raw_data;

                            if (read_char == '\n')
                            {
                                if (gHuntMode == false)
                                {
                                    // delta_ms is 0 for the first line and after that the time
                                    // since the previous line; lines at 1000 ms and 1250 ms give
                                    // 250.
                                    now_ms = System.currentTimeMillis();
                                    if (last_rx_ms == 0)
                                    {
                                        delta_ms = 0;
                                    } else
                                    {
                                        delta_ms = now_ms - last_rx_ms;
                                    }
                                    last_rx_ms = now_ms;

                                    //Construct the string,convert byte to string
                                    String strcap = new String(buffer, 0, index - 1);
                                    // The string above leaves out the last byte before the
                                    // newline, which for a CR LF line is the CR; a fixed suffix is
                                    // added before parsing.
                                    String str_msg = strcap + " eeee";
                                    // A line that fails to parse is printed and skipped, and
                                    // reading goes on.
                                    try
                                    {
                                        BacsMessage bm = BacsMessage.createMessage(str_msg, src_addr, delta_ms);
                                        fireMessageEvent(bm);
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                } else
                                {
                                    gHuntMode = false;
                                }//endif HuntMode
                                // Every newline restarts filling at the buffer start, whether or
                                // not a message was built.
                                index = 0;

                            } else//read char != '\n'
                            {
                                if (gHuntMode == false)
                                {
                                    buffer[index] = (byte) read_char;
                                    index++;
                                }
                            }//endif read_char == '\n'
                            // Example: with no newline, the 64th byte sets index to 64, and this
                            // throw ends the loop through the outer catch.
                            if (index >= buffer.length)
                            {
                                throw new Exception("MasterControllerTcpIpRxWorker: Buffer overrun!");
                            }
                        } else
                        {
                            // read() returns -1 when the peer closes; this throw ends the loop,
                            // and since no stop was requested, the owner is told to disconnect.
                            throw new Exception("MasterControllerTcpIpRxWorker: Unexpected end of input stream encountered!");
                        }//endif - is the input stream open?
                    }//end synchronized 
                } catch (SocketException e)
                {
                    // A SocketException ends the loop. It counts as a controlled stop only if
                    // stop() has already set the flag before closing the stream.
                    break;
                }

            }//end while
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        if (gConntrolledStop == false)
        {
            // Posts a disconnect to the owner, whose do_disconnect() then calls stop() on this
            // worker.
            gOwner.disconnect();
        } else
        {
            if (Main.getProjectHandler() != null)
            {
                Main.getProjectHandler().getNetworkViewFrame().show();
            }
        }
        DevLog.logApp("MasterControllerTcpIpRxWorker dead!");

    }//run

    public void start(InputStream pIos)
    {
        synchronized (this)
        {
            // A restart stops the old thread and closes the old stream first.
            if (gStarted)
            {
                stop();
            }

            DevLog.logApp("Starting MasterControllerTcpIpRxWorker...");

            gConntrolledStop = false;
            gIos = pIos;
            gThisThread = new Thread(this);
            gThisThread.start();
            gThisThread.setName("mctcpiprxworker");
            gStarted = true;
            DevLog.logApp("Starting MasterControllerTcpIpRxWorker...Done.");

        }//synchronized
    }

    public void stop()
    {
        synchronized (this)
        {
            DevLog.logApp("Stopping MasterControllerTcpIpRxWorker...");

            if (gStarted == false)
            {
                return;
            }

            // The flag must be set before the stream is closed, because closing makes the blocked
            // read throw, and run() checks the flag right after.
            gConntrolledStop = true;
            gThisThread.interrupt();
            // Clearing the field also makes the while loop in run() end at its next check.
            gThisThread = null;
            try
            {
                gIos.close();
            } catch (Exception e)
            {
            }
            gIos = null;

            gStarted = false;

            DevLog.logApp("Stopping MasterControllerTcpIpRxWorker...Done.");
        }
    }

    public void fireMessageEvent(BacsMessage pMicroMsg)
    {
        // The event's source is the owning connector, not this worker. run() calls this while
        // holding the worker's lock, so listener changes from other threads wait until dispatch
        // ends.
        MessageEvent me = new MessageEvent(this.gOwner, pMicroMsg);
        int i = 0;
        try
        {
            // The catch sits outside the loop, so an exception from one listener skips all the
            // listeners after it.
            while (i < gMsgListeners.size())
            {
                (gMsgListeners.get(i)).messageEvent(me);
                i++;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}//MasterControllerTcpIpRxWorker
