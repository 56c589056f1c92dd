/*
 * Client-side master controller connector that talks to a remote RMI server. Its constructor
 * starts a "rmicon" thread that waits on this object's monitor; connect and disconnect only store
 * a command and notify, and that thread then runs do_connect or do_disconnect. Connecting looks up
 * the server stub, registers as "ip:port", starts a RmiGetMessage thread that pulls queued
 * messages into the network model, adds this connector to the model and starts the command sender
 * used by sendMessage. A failure or a disconnect clears gThisThread, which ends the command
 * thread's loop.
 */
package za.co.tellalix.bacs.rmi.client;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerRmiConnector implements MasterControllerHWConnector, Runnable {

	public static final int CMD_NOP = 0;
	public static final int CMD_CONNECT = 1;
	public static final int CMD_DISCONNECT = 2;
	private NewNetworkModel gNetworkModel = null;
	private Thread gThisThread = null;
	private MasterControllerRmiRxWorker gRxWorker = null;
	private MasterControllerRmiCommandSender gTxWorker = null;
	private List<ConnectionStateListener> connectionStateListeners;
	/**
	 * Written by connect and disconnect and read by the command thread, always under this object's
	 * lock; reset to CMD_NOP after each dispatch.
	 */
	private int gUserCommand = CMD_NOP;
	private String gRemoteIp = null;
	private int gRemotePort = 0;
	/**
	 * Set only after the sender has been started, so sendMessage never reaches a sender that lacks
	 * a stub.
	 */
	private boolean gIsConnected = false;
	private ReceiveMessageInterface gRmiServerInt = null;
	private RmiGetMessage rmigetmsg;
	private Thread checkformsgthread;
	
	public MasterControllerRmiConnector(NewNetworkModel netmodel)
	{
		gRxWorker = new MasterControllerRmiRxWorker(this);
		gTxWorker = new MasterControllerRmiCommandSender(this);
		gNetworkModel = netmodel;
		connectionStateListeners = new ArrayList<ConnectionStateListener>();
		gThisThread = new Thread(this);
		gThisThread.setName("rmicon");
		gThisThread.start();
	}
	
	@Override
	public int getType() 
	{
		return 3;
	}
	
	@Override
	public String getAddress()
	{
       return gRemoteIp + ":" + gRemotePort;
	}

	public void setup(String pRemoteIp)
	{
		gRemoteIp = pRemoteIp;
		// Defaults the port to 5001; the pair forms the "ip:port" key used for server registration
		// and the network model.
		gRemotePort = 5001;
	}

	@Override
	public void setup(String pRemoteIp, int nPort)
	{
		gRemoteIp = pRemoteIp;
		gRemotePort = nPort;
	}

	@Override
	public boolean connect() 
	{
		synchronized(this)
		{
			gUserCommand = CMD_CONNECT;
           // The request is carried out later on the command thread, so the true returned here
           // says nothing about success; callers learn the outcome from connection events.
           notify();
		}
		return true;
	}

	@Override
	public void disconnect() 
	{
		synchronized(this)
		{
			removeAllMessageListeners();
			gUserCommand = CMD_DISCONNECT;
			notify();
		}
	}

	@Override
	public boolean isConnected() {
		return gIsConnected;
	}

	@Override
	public void addMessageListener(MessageEventListener pMsgListener) 
	{
	}

	@Override
	public void addMessageListeners(
			Iterator<MessageEventListener> pMsgListenerList) 
	{		
	}

	@Override
	public void removeMessageListener(MessageEventListener pMsgListener) 
	{
	}

	@Override
	public void removeAllMessageListeners() 
	{	
	}

	@Override
	public void sendMessage(BacsMessage msg) throws Exception 
	{
		DevLog.logApp("RMI TX: "+msg.toString());
		sendMessage(msg.getBytes());		
	}

	@Override
	public void sendMessage(byte[] pMsg) throws Exception 
	{
		if (!isConnected()) throw new Exception("Rmi not connected!");
		// The sender makes the remote call during this call, so a RemoteException surfaces here to
		// the caller.
		gTxWorker.add(pMsg);		
		
	}

	@Override
	public GenericCommandSender getSender() {
		return gTxWorker;
	}

	@Override
	public long getCrcErrorCount() 
	{
		return 0;
	}

	@Override
	public void resetCrcErrorCount() 
	{		
	}

	@Override
	public int getChanelCount() 
	{
		return 4;
	}

	@Override
	public void addConnectionStateListener(ConnectionStateListener listener) 
	{
		synchronized(connectionStateListeners)
		{
			connectionStateListeners.add(listener);
		}
		
	}

	@Override
	public void removeConnectionStateListener(ConnectionStateListener listener) 
	{
		synchronized(connectionStateListeners)
		{
			connectionStateListeners.remove(listener);
		}
		
	}

	@Override
	public void removeAllConnectionStateListener() 
	{
		synchronized(connectionStateListeners)
		{
			connectionStateListeners.clear();
		}
		
	}

	@Override
	public void fireConnectionEvent(ConnectionState state, String message) 
	{
		// Listeners run on the calling thread while the list lock is held; a listener must not add
		// or remove listeners inside its callback, because that would change the list during
		// iteration.
		synchronized(connectionStateListeners)
		{
			ConnectionStateEvent e = new ConnectionStateEvent(this,state, message);
			for(ConnectionStateListener l: connectionStateListeners)
			{
				l.connectionStateEvent(e);
			}
		}
		
	}
	
	private void do_modal_processing() 
	{
		synchronized(this)
		{
			switch(gUserCommand)
			{
				case CMD_CONNECT: 	do_connect();   	    break;
				case CMD_DISCONNECT:do_disconnect();		break;
				default:
			}
			// Clearing the command makes the loop in run wait again; a new connect or disconnect
			// cannot be overwritten here, since setting it needs the same lock.
			gUserCommand  = CMD_NOP;
		}
		
	}
	
	private void do_connect() 
	{
		synchronized(this)
		{
			// When already connected, the old session is torn down first.
			if(gIsConnected) do_disconnect();
			
			DevLog.logTcp("MasterControllerRmiConnector connecting...");
			
			try{	
				 // Host and port come from application properties; a port that is not a number
				 // throws NumberFormatException, which lands in the failure branch below.
				 String srmiport = Main.getProperties().getRmiServerPort();
				 int nrmiport = Integer.parseInt(srmiport);
				 setRmiServerInt(connectRmiServer(Main.getProperties().getRmiServerAddress(), nrmiport));
				 // A null stub, as after NotBoundException, skips the whole branch: no connection
				 // event fires and the connector stays disconnected.
				 if(getRmiServerInt()!=null)
				 {
					getRmiServerInt().addRmiClient(gRemoteIp+":"+gRemotePort);
					rmigetmsg = new RmiGetMessage(getRmiServerInt(),gRemoteIp+":"+gRemotePort);
					checkformsgthread = new Thread(rmigetmsg);
					checkformsgthread.start();
				 
				 DevLog.logTcp("MasterControllerRmiConnector connecting...Done.");
				 
				 gNetworkModel.addMasterController(gRemoteIp+":"+gRemotePort, this);
				 gTxWorker.start(getRmiServerInt());
				 // The sender holds the stub before gIsConnected lets sendMessage through, and
				 // listeners hear Connected only after both.
				 gIsConnected = true;			 
				 fireConnectionEvent(ConnectionState.Connected, getAddress());
				 }
		    }catch (Exception e) {			
			    fireConnectionEvent(ConnectionState.Error, "Cannot connect to server, " + getAddress() + "\r\n" + e.getMessage());
			    fireConnectionEvent(ConnectionState.Disconnected, getAddress());
			    // Clearing gThisThread before interrupting makes the identity test in run fail, so
			    // the command thread ends once this dispatch returns.
			    Thread tmp = gThisThread;
			    gThisThread = null;
			    tmp.interrupt();
			    DevLog.logNet("MasterControllerRmiConnector connecting...Fail("+e.getMessage()+").");
			    e.printStackTrace();
		    }
		}

	}
	
	 private ReceiveMessageInterface connectRmiServer(String srmi_ip,int nrmi_port) throws ConnectException
	  {
	    	ReceiveMessageInterface rmiserverint = null;
	        try 
	        {
	            // getRegistry does not contact the host; the lookup does, so connection failures
	            // surface as RemoteException from lookup.
	            Registry registry = LocateRegistry.getRegistry(srmi_ip,nrmi_port);
	            rmiserverint = (ReceiveMessageInterface) registry.lookup("rmiServer");
	        }catch(RemoteException e) {
	        	DevLog.logNet("Cannot connect to server with IP:"+srmi_ip+" Port:"+nrmi_port);
	        	fireConnectionEvent(ConnectionState.Error, "Cannot connect to server with IP "+srmi_ip+" Port:"+nrmi_port+"\r\n" + e.getMessage());
	        	fireConnectionEvent(ConnectionState.Disconnected, getAddress());
	 	  	    // Ends the command thread as do_connect does, and returns null, which do_connect
	 	  	    // treats as no stub.
	 	  	    Thread tmp = gThisThread;
	 	  	    gThisThread = null;
	 	  	    tmp.interrupt();
	 	  	    DevLog.logTcp("MasterControllerTcpIpConnector connecting...Fail("+e.getMessage()+").");
	 	  	    e.printStackTrace();
	 	  	    
	        }catch(NotBoundException e){
	        	e.printStackTrace();
	        }
	        return rmiserverint;
	 }
	
	private void do_disconnect() 
	{
		synchronized(this)
		{
			DevLog.logApp("MasterControllerRmiConnector disconnecting...");
		
			
			gRxWorker.stop();
			gTxWorker.stop();
			gIsConnected = false;
			if(getRmiServerInt()!=null)
				try {
					// Unregisters with the same "ip:port" string do_connect registered, since
					// getAddress builds it the same way.
					getRmiServerInt().removeRmiClient(getAddress());
				} catch (RemoteException e) {
					
					e.printStackTrace();
				}
			gNetworkModel.removeMasterController(gRemoteIp+":"+gRemotePort, false);
			Thread tmp = gThisThread;
			gThisThread = null;		
			tmp.interrupt();
			DevLog.logApp("MasterControllerTcpIpConnector disconnecting...Done.");	
			fireConnectionEvent(ConnectionState.Disconnected, getAddress());
	    }
	}
	
	@Override
	public void run() 
	{
		DevLog.logApp("MasterControllerRmiConnector alive!");  
		try
		{
           // The loop runs only while this thread is still the registered one; an interrupt just
           // wakes wait, and this test then ends the loop if gThisThread was cleared.
           while(Thread.currentThread() == gThisThread)
           {
			   try
			   {
				   synchronized(this)
				   {
					   // Checking the command before waiting, under the same lock, keeps a notify
					   // sent before this thread reached wait from being lost.
					   if(gUserCommand == CMD_NOP)
					  	wait(); 
					   
					   do_modal_processing();
                   }                    
				   
			   }catch(InterruptedException e){
				   
			   }
           }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		DevLog.logApp("MasterControllerRmiConnector dead!");
		
	}

	public void setRmiServerInt(ReceiveMessageInterface gRmiServerInt) {
		this.gRmiServerInt = gRmiServerInt;   
    }
	
	public ReceiveMessageInterface getRmiServerInt()
	{
		return gRmiServerInt;
	}

}
