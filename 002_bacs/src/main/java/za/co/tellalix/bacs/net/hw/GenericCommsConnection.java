/*
 * Base for comms links that keeps a connected flag, the remote device address and two listener
 * lists, and passes received bytes and state changes to those listeners. Subclasses supply connect
 * and disconnect and call the fire methods. An Error state also sets errorHasOccurred, which
 * nothing here clears. The queue and flow-control hooks are no-ops here, and stop runs the Worker
 * stop before clearing the transmit queue.
 */
package za.co.tellalix.bacs.net.hw;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ByteMessageEvent;
import za.co.tellalix.bacs.net.event.ByteMessageEventListener;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

public abstract class GenericCommsConnection extends Worker implements CommsConnection {
    
	public boolean useHttpRequest;
	
    private static LharLogger logger = new LharLogger(GenericCommsConnection.class);
    
    protected UUID uuid;
    
    /**
     * Separate lock so the connected flag can be read and written without waiting on this object's
     * monitor, which stop and clearTxQueue hold.
     */
    private final Object LockConnected = new Object();
    private boolean connected = false;

    protected boolean errorHasOccurred = false;
    public Boolean[] enableChannels;

    protected DeviceAddress remoteAddress;
    
    /**
     * Copy-on-write lists let listeners be added or removed while a fire method iterates over a
     * snapshot.
     */
    private CopyOnWriteArrayList<ByteMessageEventListener> byteMessageEventListeners;
    private CopyOnWriteArrayList<ConnectionStateListener> connectionStateListeners;
    
    public GenericCommsConnection(String threadName, UUID uuid, DeviceAddress devAddr) {
    	super(threadName);
    	
        // Keeps its own equal copy of the UUID, rebuilt from text; a null uuid fails here.
        this.uuid = UUID.fromString(uuid.toString());
        this.remoteAddress = devAddr;
        
        this.byteMessageEventListeners = new CopyOnWriteArrayList<ByteMessageEventListener>();
        this.connectionStateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
    }
    
    public abstract boolean connect();
    
    public abstract void disconnect();
    
    public void setConnected(boolean connected) {
        synchronized (LockConnected) {
            this.connected = connected;
        }
    }
    
    public boolean isConnected() {
        
        boolean ret = false;
        
        synchronized (LockConnected) {
            ret = this.connected;
        }
        
        return ret;
    }
    
    /**
     * Empty hook for subclasses that have a transmit queue; stop calls it after the worker stops.
     */
    public synchronized void clearTxQueue() {
    	;
    }
    
    /**
     * By default reports an empty queue, matching the empty clearTxQueue.
     */
    public boolean isTxQueueEmpty() {
    	return true;
    }

    
    public synchronized void stop() {
    	super.stop();
    	
    	clearTxQueue();
    }
    
    public void flowControlOverride(boolean override) {
    	;
    }
    
    /**
     * Add a specific ByteMessageEventListener
     * 
     * @param listener
     *            an object which implements ByteMessageEventListener
     */
    public void addByteMessageListener(ByteMessageEventListener listener) {
        // A duplicate is only logged and is still added, so that listener then receives each byte
        // message twice.
        if (this.byteMessageEventListeners.contains(listener)) {
            this.logger.writeWarning("added again");
        }
        this.byteMessageEventListeners.add(listener);
        this.logger.writeInfo("add byteMsgListener");
    }
    
    /**
     * Removes a ByteMessageListener.
     */
    public void removeByteMessageListener(ByteMessageEventListener listener) {
        // Removes one registration; a listener added twice stays subscribed once.
        this.byteMessageEventListeners.remove(listener);
    }
    
    public void removeAllByteMessageListeners() {
    	this.byteMessageEventListeners.clear();
    }
    
    /**
     * Envoi la notification aux listeners enregistrés avec le byte[] reçu
     * 
     * @param data
     *            Byte message reçu
     */
    public void fireByteMessageReceivedEvent(byte[] data) {
        // An exception from any listener is printed and stops delivery to the listeners after it.
        try {
            ByteMessageEvent e = new ByteMessageEvent(this, data);

            for (ByteMessageEventListener listener : this.byteMessageEventListeners) {
                listener.byteMessageReceivedEvent(e);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
	
    /**
     * Adds a connection state listener, so anyone can receive events on state changes of this comms connection.
     */
    public final void addConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    /**
     * Removes a connection state listener.
     */
    public final void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }
    
    public void removeAllConnectionStateListeners() {
    	connectionStateListeners.clear();
    }

    
    /**
     * Fire a "connectionStateEvent" at all subscribers with the given state and error message.
     * 
     * @param state
     * @param errorMsg
     */
    public void fireConnectionEvent(final ConnectionState state, final String errorMsg) {
        // errorHasOccurred stays set through later states; no method here resets it.
        if (state == ConnectionState.Error)
            errorHasOccurred = true;
        
        // Unlike the byte path, there is no catch here: a listener exception reaches the caller
        // and skips the remaining listeners.
        final ConnectionStateEvent e = new ConnectionStateEvent(this, uuid, state, errorMsg);

        for (ConnectionStateListener listener : connectionStateListeners) {
            listener.connectionStateEvent(e);
        }
    }
 
    protected void fireConnectionEvent(final ConnectionState state, final String errorMsg, boolean promptJavaConnectionOpen) {
        if (state == ConnectionState.Error)
            errorHasOccurred = true;
        
        final ConnectionStateEvent e = new ConnectionStateEvent(this, uuid, state, errorMsg);
        // Same as the public overload except that it sets this flag before delivery, so every
        // listener sees it.
        e.promptJavaConnectionOpen = promptJavaConnectionOpen;
        
        for (ConnectionStateListener listener : connectionStateListeners) {
            listener.connectionStateEvent(e);
        }
    }

	@Override
	public DeviceAddress getRemoteAddress() {
		return this.remoteAddress;
	}
	
	/**
	 * Lets subclasses change the address that getRemoteAddress reports.
	 */
	protected void setRemoteAddress(DeviceAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

}
