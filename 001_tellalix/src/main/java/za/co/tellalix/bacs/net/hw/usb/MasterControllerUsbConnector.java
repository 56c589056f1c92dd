/*
 * Adapts a serial ComConnectionGeneric to the MasterControllerHWConnector interface, using
 * RxtxComConnection when Main.getOS() returns "lin" and ComConnection otherwise. connect opens the
 * port and, on success, registers this connector with the NewNetworkModel under the port name.
 * Outgoing messages are not written here; they are added to the connection's command sender queue.
 * Message listeners are kept by the connection. Connection-state listeners are kept here and
 * notified through fireConnectionEvent, which RxtxComConnection calls after open attempts and when
 * its log monitor reports a disconnect.
 */
package za.co.tellalix.bacs.net.hw.usb;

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
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerUsbConnector implements MasterControllerHWConnector 
{
	private ComConnectionGeneric gComConnection;
    private NewNetworkModel gNetworkModel = null;
    /**
     * Every method that touches this list synchronizes on the list itself.
     */
    private List<ConnectionStateListener> connectionStateListeners;
    
    public MasterControllerUsbConnector(NewNetworkModel netmodel)
    {
        if(Main.getOS().equals("lin"))
        {
        	gComConnection = new RxtxComConnection(this);
        }
        else
        {
        	gComConnection = new ComConnection(this);
        }
        gNetworkModel = netmodel;
        connectionStateListeners = new ArrayList<ConnectionStateListener>();
    }
	public void setChannel(final int channel)
	{
		gComConnection.setChannel(channel);
	}
	public NewNetworkModel getNetmodel()
	{
		return gNetworkModel;
	}

	public void setNetmodel(NewNetworkModel gNetworkModel)
	{
		this.gNetworkModel = gNetworkModel;
	}

	@Override
	public int getType()
	{
		return 1;
	}
	@Override
	public String getAddress()
	{
		return gComConnection.getPortName();
	}
	@Override
	public boolean connect()
	{
		try
		{
			// The connector is added to the network model only when the open succeeds; a failed
			// open is followed by an explicit close before the final state check.
			if (gComConnection.openConnection())
			{
				gNetworkModel.addMasterController(getAddress(), this);
			}
			else
			{
				gComConnection.closeConnection();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DevLog.logUsb("Connection error: " + e.getMessage());
		}
		// The port state is returned even after an exception, so the caller gets false whenever
		// opening threw before the port was open.
		return gComConnection.isOpen();
	}
	
	@Override
	public void disconnect()
	{
		    gComConnection.closeConnection();
		    // Message listeners are removed after closing, so none of them receive messages from a
		    // later connect unless they are added again.
		    removeAllMessageListeners();
	}
	@Override
	public boolean isConnected()
	{
		return gComConnection.isOpen();
	}
	@Override
	public void addMessageListener(MessageEventListener pMsgListener)
	{
		gComConnection.addMessageListner(pMsgListener);
	}
	@Override
	public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList)
	{
		gComConnection.addMessageListners(pMsgListenerList);
	}
	@Override
	public void removeMessageListener(MessageEventListener pMsgListener)
	{
		gComConnection.removeMessageListner(pMsgListener);
	}
	@Override
	public void removeAllMessageListeners()
	{
		gComConnection.removeAllMessageListeners();
	}
	public void sendMessage(BacsMessage pMsg)throws Exception
	{
		sendMessage(pMsg.getBytes());
	}
	@Override
	public void sendMessage(byte[] pMsg)throws Exception
	{
		// This only enqueues the bytes and the sender thread writes them later, so a normal return
		// does not mean the frame has reached the port.
		gComConnection.getSender().add(pMsg);
	}
	@Override
	public GenericCommandSender getSender()
	{
		return gComConnection.getSender();
	}
	@Override
	public long getCrcErrorCount()
	{
		return gComConnection.getCrcErrorCount();
	}
	@Override
	public void resetCrcErrorCount()
	{
		gComConnection.resetCrcErrorCount();
		
	}
	public void setDTR(boolean state)
	{
		gComConnection.setDTR(state);
		
	}
	public void setRTS(boolean state)
	{
		gComConnection.setRTS(state);
	}
	public boolean isDTR()
	{
		try
		{
			return gComConnection.isDTR();
		}
		catch (SerialConnectionException e)
		{
		}
		// A failed status read is reported as false instead of being thrown; isCTS below does the
		// same.
		return false;
	}
	public boolean isCTS()
	{
		try
		{
			return gComConnection.isCTS();
		}
		catch (SerialConnectionException e)
		{
		}
		return false;
	}
	@Override
	public int getChanelCount()
	{
		return 1;
	}
	@Override
	public void addConnectionStateListener(ConnectionStateListener listener)
	{
		synchronized (connectionStateListeners)
		{
			connectionStateListeners.add(listener);
		}
	}
	/**
	 * One event object goes to each listener while the list lock is held, so a listener that adds
	 * or removes state listeners from inside its callback changes the list during iteration and
	 * gets a ConcurrentModificationException.
	 */
	public void fireConnectionEvent(ConnectionState state, String message)
	{
		synchronized (connectionStateListeners)
		{
			ConnectionStateEvent e = new ConnectionStateEvent(this,state,message);
			for (ConnectionStateListener l : connectionStateListeners)
			{
				l.connectionStateEvent(e);
			}
		}
	}
	@Override
	public void removeAllConnectionStateListener(){
		synchronized (connectionStateListeners)
		{
			connectionStateListeners.clear();
		}
	}
	@Override
	public void removeConnectionStateListener(
			ConnectionStateListener listener)
	{
		synchronized (connectionStateListeners)
		{
			connectionStateListeners.remove(listener);
		}
	}
	public ComConnectionGeneric getComConnection()
	{
		return gComConnection;
	}
    /**
     * The address becomes the connection's port name.
     */
    public void setup(String pAddress, int port)
    {
        gComConnection.setPortName(pAddress);
    }
	
	
}
