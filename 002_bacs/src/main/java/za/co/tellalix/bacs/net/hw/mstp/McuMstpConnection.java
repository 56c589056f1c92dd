/*
 * Runs an MS/TP link over WinUsb as a small command machine. connect and disconnect only set
 * userCommand and notify, and do_work then acts on the command under this object's monitor. send
 * queues payloads that do_work, while idle and connected, writes out as MstpFrames before waiting
 * for the next notify. A ReadTread passes each received frame's payload on as a byte event while
 * connected. The removal listener does the same teardown as a disconnect.
 */
package za.co.tellalix.bacs.net.hw.mstp;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.ConnectionListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.WinUsb;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.LharLogger;

public class McuMstpConnection extends GenericCommsConnection
{
    /**
     * Holds at most 10 payloads; send blocks while the queue is full until do_work drains it.
     */
    private ArrayBlockingQueue<byte[]> sendQue;
	private int maxUdpMsgSize; 
    
    protected Command userCommand;
    /**
     * Set on a successful connect and cleared on teardown; the read loop itself ends once
     * isConnected turns false.
     */
    private volatile ReadTread readThread;

	private static LharLogger logger = new LharLogger(McuMstpConnection.class);
	private final Object LockUserCommand = new Object();
    
	public McuMstpConnection(int maxUdpMsgSize, UUID connectionUUID, 
			DeviceAddress remoteAddress)
	{
		super("MstpConnection", connectionUUID, remoteAddress); //$NON-NLS-1$
        sendQue = new ArrayBlockingQueue<byte[]>(10); 
		this.maxUdpMsgSize = maxUdpMsgSize;
		userCommand = Command.CMD_IDLE;

		start();
	}
	
	@Override
	public UUID getUUID()
	{
		return uuid;
	}

	@Override
	public ConnectionType getType()
	{
		return null;
	}

	@Override
	public boolean hasErrorOccurred()
	{
		return false;
	}

	
	/**
	 * put blocks while the queue is full and is retried after an interrupt only while connected;
	 * notify then wakes a do_work waiting on this object.
	 */
	@Override
	public void send(byte[] data)
	{
		boolean done = false;
		do{
			try
			{
				sendQue.put(data);
				done=true;
			}
			catch (InterruptedException e){ done=false; }
		}while( done==false && isConnected() );
		
		synchronized(this) { notify(); }
						
	}
	
	@Override
	public void flushTxQueue()
	{
		
	}


	@Override
	public boolean connect()
	{
		synchronized (LockUserCommand)
		{
		userCommand = Command.CMD_CONNECT;
		}
		synchronized(this) { notify(); }
		return true;
	}

	@Override
	public void disconnect()
	{
		enableDoWorkDisplay = true;
		logger.writeInfo();
		synchronized (LockUserCommand)
		{
		userCommand = Command.CMD_DISCONNECT;
		}
		synchronized(this) { notify(); }
	}

	private boolean enableDoWorkDisplay = true;
	private int count = 0; 
	
	protected void do_work()
	{
		synchronized(this)
		{
		
		// The idle branch's wait releases this monitor, which lets send, connect and disconnect
		// get in to notify.
		switch(userCommand)
		{
		case CMD_CONNECT:
			boolean success = WinUsb.openMstp();
			// The removal listener is installed even when opening fails.
			WinUsb.connectionListener = new MyConnectionListener();
			if(success)	{
				readThread = new ReadTread("McuMstpConnection - read");
				readThread.start();
			}

			// Back to idle unless a new command arrived, so the next call starts draining the send queue.
			synchronized (LockUserCommand)
			{
				if( userCommand == Command.CMD_CONNECT )
					userCommand = Command.CMD_IDLE;
			}
			if(success){ setConnected( true ); fireConnectionEvent( ConnectionState.Connected, this.getRemoteAddress().getAddress());}// connected to device
			else{
				fireConnectionEvent( ConnectionState.Error, "Cannot openDevice");
				logger.writeWarning("McuMstpConnection Cannot openDevice");
					} // cannot open device
			break;

		case CMD_DISCONNECT:
			if( readThread!=null )
			{
				readThread = null;
			}
			
			setConnected( false );
			WinUsb.closeMstp();
			fireConnectionEvent( ConnectionState.Disconnected, this.getRemoteAddress().getAddress());
				
			synchronized (LockUserCommand)
			{
				if( userCommand == Command.CMD_DISCONNECT )
					userCommand = Command.CMD_IDLE;
			}
			break;
			
		// Each queued payload goes out with zero source, destination and type; a write exception
		// leaves the branch without waiting.
		case CMD_IDLE:	
			if( isConnected() )
			{
				try {
					byte[] data;
					while( (data=sendQue.poll())!=null ) {
						WinUsb.writeMstp( new MstpFrame((byte)0, (byte)0, (byte)0, data));
					}
				} catch (Exception e1) {
					break;
				}
	
				try {
					this.wait();
				} catch(InterruptedException e) {break;}
			}
			else{
				try {
					this.wait();
				} catch(InterruptedException e) {break;}
				
			}
			break;
		}
		} // sync
		
	}
	@Override
	public synchronized void stop()
	{
		logger.writeInfo();

		super.stop();
	}

	
	private class ReadTread extends Thread{
		
		public ReadTread(String name) {
			super(name);
		}

		@Override
		public void run()
		{
			while(isConnected())
			{
				MstpFrame f = WinUsb.readMstp();
				// A null frame counts as a read failure: an Error event is fired and the loop
				// ends.
				if( f == null ){
					fireConnectionEvent( ConnectionState.Error, "USB Read Error");
					break;
				}
				
				fireByteMessageReceivedEvent(f.data);

			}
			
			logger.writeInfo("Mstp Read Stopped");
		}	
	}
	
	class MyConnectionListener implements ConnectionListener  
	{
		@Override
		public void connectDisconnect(boolean isRemoved ) {
			if( readThread!=null )
			{
				readThread = null;
			}
			
			setConnected( false );
			WinUsb.closeMstp();
			fireConnectionEvent( ConnectionState.Disconnected, getRemoteAddress().getAddress());
				
			userCommand = Command.CMD_IDLE;
			
		}
	}

	
	enum Command{
		CMD_IDLE,
		CMD_CONNECT,
		CMD_DISCONNECT,
		STOP,
	};
}
