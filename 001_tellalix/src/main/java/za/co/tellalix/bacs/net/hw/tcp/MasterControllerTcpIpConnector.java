/*
 * Manages one TCP link to a master controller on a thread started in the constructor. connect()
 * and disconnect() only post a command and notify; the thread wakes in run(), and
 * do_modal_processing() runs do_connect() or do_disconnect() under the object's lock. A successful
 * connect opens the socket, registers the link with the network model, starts the command sender
 * on the socket output and the receive worker on its input, then fires Connected. The receive
 * worker calls disconnect() when its stream fails, and both disconnect and a failed connect end
 * this thread.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerTcpIpConnector implements MasterControllerHWConnector, Runnable
{
    /**
     * Pending-command values for gUserCommand; CMD_NOP means nothing is waiting.
     */
    public final static int CMD_NOP = 0;
    public final static int CMD_CONNECT = 1;
    public final static int CMD_DISCONNECT = 2;

    private NewNetworkModel gNetworkModel = null;
    private String gRemoteIp = null;
    private int gRemotePort = 0;
    private Thread gThisThread = null;
    /**
     * Holds only the latest command: if connect() and then disconnect() are called before the
     * thread wakes, only the disconnect runs.
     */
    private int gUserCommand = CMD_NOP;
    private boolean gIsConnected = false;
    private MasterControllerTcpIpRxWorker gRxWorker = null;
    private MasterControllerTcpIpCommandSender gTxWorker = null;
    private Socket gClientSocket = null;
    /**
     * Guarded by synchronizing on the list itself, not on the connector.
     */
    private List<ConnectionStateListener> connectionStateListeners;

    public MasterControllerTcpIpConnector(NewNetworkModel netmodel)
    {
        gRxWorker = new MasterControllerTcpIpRxWorker(this);
        gTxWorker = new MasterControllerTcpIpCommandSender();
        gNetworkModel = netmodel;
        connectionStateListeners = new ArrayList<ConnectionStateListener>();

        // The thread starts at once and waits in run() until connect() or disconnect() posts a
        // command.
        gThisThread = new Thread(this);
        gThisThread.setName("mtcpipcon");
        gThisThread.start();
    }

    public void setNetmodel(NewNetworkModel gNetworkModel)
    {
        this.gNetworkModel = gNetworkModel;
    }

    /**
     * @return the network model
     */
    public NewNetworkModel getNetmodel()
    {
        return gNetworkModel;
    }

    public int getType()
    {
        return TYPE_TCP;
    }

    public String getAddress()
    {
        // Has the form ip:port, the same key that do_connect() and do_disconnect() use with the
        // network model.
        return gRemoteIp + ":" + gRemotePort;
    }

    public void setup(String pRemoteIp, int port)
    {
        gRemoteIp = pRemoteIp;
        gRemotePort = port;
    }

    public boolean isConnected()
    {
        return gIsConnected;
    }

    /**
     * Returns true at once whatever the outcome; success or failure arrives later through
     * connection-state events.
     */
    public boolean connect()
    {
        synchronized (this)
        {
            gUserCommand = CMD_CONNECT;
            this.notify();
        }
        return true;
    }

    public void disconnect()
    {
        synchronized (this)
        {
            // Listeners are dropped before the command is posted, so no message reaches them while
            // the disconnect is pending.
            removeAllMessageListeners();
            gUserCommand = CMD_DISCONNECT;
            this.notify();
        }
    }

    @Override
    public void addMessageListener(MessageEventListener pMsgListener)
    {
        gRxWorker.addMessageListener(pMsgListener);
    }

    @Override
    public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList)
    {
        gRxWorker.addMessageListeners(pMsgListenerList);
    }

    @Override
    public void removeMessageListener(MessageEventListener pMsgListener)
    {
        gRxWorker.removeMessageListener(pMsgListener);
    }

    @Override
    public void removeAllMessageListeners()
    {
        gRxWorker.removeAllMessageListeners();
    }

    @Override
    public void sendMessage(BacsMessage pMsg) throws Exception
    {
        sendMessage(pMsg.getBytes());
    }

    @Override
    public void sendMessage(byte[] pCmd) throws Exception
    {
        // Checks only the flag set at the end of a successful do_connect(); the bytes go to the
        // sender's add(), which writes them on the caller's thread.
        if (isConnected())
        {
            gTxWorker.add(pCmd);
        } else
        {
            throw new Exception("Tcp/Ip not connected!");
        }
    }

    @Override
    public GenericCommandSender getSender()
    {
        return gTxWorker;
    }

    public MasterControllerTcpIpRxWorker getReceiver()
    {
        return gRxWorker;
    }

    @Override
    public long getCrcErrorCount()
    {
        // Always 0, and resetCrcErrorCount() does nothing for this link type.
        return 0;
    }

    @Override
    public void resetCrcErrorCount()
    {
    }

    public void run()
    {
        try
        {
            // The loop runs only while gThisThread is this thread, so clearing the field in
            // do_disconnect() or in the failure path of do_connect() ends it after the current
            // command.
            while (Thread.currentThread() == gThisThread)
            {
                synchronized (this)
                {
                    try
                    {
                        // wait() releases the lock so connect() and disconnect() can post a
                        // command; a wakeup with nothing pending falls through to a switch that
                        // does nothing.
                        if (gUserCommand == CMD_NOP)
                        {
                            wait();
                        }
                        do_modal_processing();
                    } catch (InterruptedException e)
                    {
                    }
                }//synchronized
            }//while
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void do_modal_processing()
    {
        synchronized (this)
        {
            switch (gUserCommand)
            {
                case CMD_CONNECT:
                    {
                        do_connect();
                    }
                    break;
                case CMD_DISCONNECT:
                    {
                        do_disconnect();
                    }
                    break;
            }//switch
            // Reset after every pass so the next iteration waits again.
            gUserCommand = CMD_NOP;
        }//synchronized
    }

    private void do_connect()
    {
        synchronized (this)
        {
            // Tears down an existing link first so the old socket and workers are not left
            // running.
            if (gIsConnected)
            {
                do_disconnect();
            }
            DevLog.logTcp("MasterControllerTcpIpConnector connecting... " + gRemoteIp);


            try
            {
                // bind(null) picks an ephemeral local port; the connect attempt gives up after 5
                // s.
                gClientSocket = new Socket();
                gClientSocket.bind(null);
                gClientSocket.connect(new InetSocketAddress(gRemoteIp, gRemotePort), 5000);
                gClientSocket.setKeepAlive(true);
                gClientSocket.setSoLinger(false, 0);
            
                DevLog.logTcp("MasterControllerTcpIpConnector connecting...Done. " + gRemoteIp);

                // Registered under ip:port before the workers start.
                gNetworkModel.addMasterController(gRemoteIp + ":" + gRemotePort, this);

                // The sender starts before the receiver, and gIsConnected is set only after both,
                // so sendMessage() cannot reach a sender that has no stream.
                gTxWorker.start(gClientSocket.getOutputStream());
                gRxWorker.start(gClientSocket.getInputStream());
                gIsConnected = true;
                fireConnectionEvent(ConnectionState.Connected, getAddress());

            } catch (Exception e)
            {
                
                // If the unit is reachable, ask it to reset over HTTP
		try {
                    // After a failed connect, the host is probed for up to 3 s. Only if it answers
                    // and the connections frame exists is the reset request sent. Lookup or reach
                    // failures are just printed.
                    InetAddress address = InetAddress.getByName(gRemoteIp);
                    Boolean breachable = address.isReachable(3000);
                    ServerConnectionsFrame serverFrame = Main.getConnectionsFrame();
					
                    if (breachable && (serverFrame != null))
                    {
                        DevLog.logNet("reset " + gRemoteIp);
                        // Create a connection to reset the server
                        URL reset = null;
                        try
                        {
                            reset = new URL("http://" + gRemoteIp + "/0Menu.htm?A=4&r=Reset");
                            // The connection reset happens here
                            try
                            {
                                URLConnection hwreset = reset.openConnection();
                                // 1 s connect and read timeouts are set. Opening the input stream
                                // sends the request, and the response is never read.
                                hwreset.setConnectTimeout(1000);
                                hwreset.setReadTimeout(1000);
                                hwreset.getInputStream();
                            } catch (IOException e1)
                            {

                            }
                        } catch (MalformedURLException e1)
                        {

                        }
                    }
	
                } catch (UnknownHostException e1)
                {
                    System.err.println("Unable to lookup " + gRemoteIp);
                } catch (IOException e1)
                {
                    System.err.println("Unable to reach " + gRemoteIp);
                }

                // Listeners get Error with the cause, then Disconnected, in that order.
                fireConnectionEvent(ConnectionState.Error, "Cannot connect to mastercontroller, " + getAddress() + "\r\n" + e.getMessage());
                fireConnectionEvent(ConnectionState.Disconnected, getAddress());

                // This is the connector thread itself, so the interrupt only sets its flag; the
                // cleared field makes run() exit, and nothing in this class starts a new thread to
                // act on later commands.
                Thread tmp = gThisThread;
                gThisThread = null;
                tmp.interrupt();

                DevLog.logTcp("MasterControllerTcpIpConnector connecting...Fail(" + e.getMessage() + ")." + gRemoteIp );
            }
        }//synchronized
    }

    private void do_disconnect()
    {
        synchronized (this)
        {
            {
                // Each shutdown has its own catch, so a failure in one, or a socket that was never
                // created, does not skip the rest of the teardown.
                try
                {
                    gClientSocket.shutdownInput();
                } catch (Exception e)
                {
                }
                try
                {
                    gClientSocket.shutdownOutput();
                } catch (Exception e)
                {
                }

                // Stopping the receiver first sets its controlled-stop flag, so its thread does
                // not call disconnect() again when the closed stream throws.
                gRxWorker.stop();
                gTxWorker.stop();
                gIsConnected = false;

                gNetworkModel.removeMasterController(gRemoteIp + ":" + gRemotePort, true);

                // Ends the connector thread, as the failed-connect path does.
                Thread tmp = gThisThread;
                gThisThread = null;
                tmp.interrupt();

                DevLog.logApp("MasterControllerTcpIpConnector disconnecting...Done." + gRemoteIp);
                fireConnectionEvent(ConnectionState.Disconnected, getAddress());
            }
        }//synchronized
    }

    @Override
    public int getChanelCount()
    {
        // Fixed at four for the TCP link.
        return 4;
    }

    @Override
    public void addConnectionStateListener(ConnectionStateListener conectionStateListener)
    {
        synchronized (connectionStateListeners)
        {
            connectionStateListeners.add(conectionStateListener);
        }
    }

    @Override
    public void fireConnectionEvent(ConnectionState state, String message)
    {
        // Listeners run on the firing thread while the list is locked; a listener must not add or
        // remove connection listeners from inside its callback, because the list is being
        // iterated.
        synchronized (connectionStateListeners)
        {

            ConnectionStateEvent event = new ConnectionStateEvent(this, state, message);
            for (ConnectionStateListener l : this.connectionStateListeners)
            {
                l.connectionStateEvent(event);
            }
        }
    }

    @Override
    public void removeAllConnectionStateListener()
    {
        synchronized (connectionStateListeners)
        {
            connectionStateListeners.clear();
        }
    }

    @Override
    public void removeConnectionStateListener(ConnectionStateListener conectionStateListener)
    {
        synchronized (connectionStateListeners)
        {
            connectionStateListeners.remove(conectionStateListener);
        }
    }

    /**
     * @return the gClientSocket
     */
    public Socket getClientSocket()
    {
        // Null until the first connect attempt.
        return gClientSocket;
    }

    public int getRemotePort()
    {
        return gRemotePort;
    }

}//MasterControllerTcpIpConnector
