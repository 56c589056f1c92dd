/*
 * Fronts a pair of message workers: bytes received by the rx worker reach the registered
 * MessageEventListeners, and outgoing BacsMessages are queued on the tx worker. The tx worker also
 * handles the flash-update, flush and flow-control calls this class forwards. Subclasses supply
 * both workers through the constructor and add the flash-listener and config-file operations.
 * start and stop go through the inner MyWorker. It starts its own thread and then rx and tx, and
 * it stops rx, tx and then itself.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

/**
 *BacsMessageManager is abstract as the RxWorker then TxWorker classes are created
 *in the subclass constructor
 *
 */
public abstract class BacsMessageManager
{
	private static LharLogger logger = new LharLogger(BacsMessageManager.class);
	
	static final int DEFAULT_CHANNEL_COUNT = 4;
	static final boolean DEFAULT_HAS_WEB_INTERFACE = true;
	static final boolean DEFAULT_REQUIRE_DUPLCATE_MESSAGING = false;

	private final BacsMessageRxWorker rxWorker;
	private final BacsMessageTxWorker txWorker;

	protected boolean errorHasOccurred = false;

	/**
	 * inner worker that starts and stops the rx and tx workers
	 *
	 */
	private MyWorker myWorker;
	/**
	 * Its own thread runs do_work1, which stops that thread again through stopSuper. start is
	 * ignored while the thread is still alive, so a second start does not restart rx or tx.
	 */
	class MyWorker extends Worker
	{
		public MyWorker(String name)
		{
			super(name);
		}
		protected void do_work()
		{
			do_work1();
		}
		@Override
		public synchronized void start()
		{
			if(!isAlive())
			{
				super.start();
				getRxWorker().start();
				getTxWorker().start();
			}
		}
		@Override
		public synchronized void stop()
		{
			getRxWorker().stop();
			getTxWorker().stop();
			super.stop();
		}	
		/**
		 * Runs Worker's stop directly and skips the override above, so only this thread ends and
		 * the rx and tx workers keep running.
		 */
		synchronized void stopSuper()
		{
			super.stop();
		}
		
	}
	/**
	 * This constructor is called by the specific subclass, which has appropriate workers
	 * @param logPrefix name of the inner worker
	 * @param name
	 * @param rxWorker
	 * @param txWorker
	 */
	public BacsMessageManager
	(
			String logPrefix, 
			String name,
			BacsMessageRxWorker rxWorker, 
			BacsMessageTxWorker txWorker
	)
	{
		myWorker = new MyWorker(logPrefix);

		this.rxWorker = rxWorker;
		this.txWorker = txWorker;
	}
	/**
	 * The rx worker throws when the listener is already registered. The error is logged here and
	 * not passed on, so the caller cannot tell the listener was rejected.
	 */
	public void addMessageListener(MessageEventListener listener)
	{
		try
		{
			getRxWorker().addMessageListener(listener);
		}
		catch(Exception e)
		{
			logger.writeSevere(e);
		}
	}

	public void removeMessageListener(MessageEventListener listener)
	{
		getRxWorker().removeMessageListener(listener);
	}

	public abstract void addFlashUpdateListener(FlashUpdateEventListener flashListener);

	public abstract void removeFlashUpdateListener(FlashUpdateEventListener flashListener);

	/**
	 * Returns false both when the tx queue refuses the message and when anything throws, including
	 * a null msg failing at getInfo.
	 */
	public boolean sendMessage(BacsMessage msg)
	{
		try
		{
			logger.writeInfo(msg.getInfo());
			return getTxWorker().addToQueue(msg);
		}
		catch (Exception e)
		{
			logger.writeSevere("Could not send message", e);
			return false;
		}
	}

	/**
	 * Always returns DEFAULT_CHANNEL_COUNT, which is 4.
	 */
	public int getChannelCount()
	{
		return DEFAULT_CHANNEL_COUNT;
	}

	/**
	 * The tx worker throws when its queue thread is not alive; that case is logged as a warning
	 * and otherwise ignored.
	 */
	public void flushTx()
	{
		try
		{
			getTxWorker().flush();
		}
		catch (Exception e)
		{
			logger.writeWarningInSingleLine("Could not flush", e);
		}
	}
	
	public void clearTx(){
		getTxWorker().clearQueue();
	}

	public void flowControlOverride(boolean b)
	{
		getTxWorker().getCommsSender().flowControlOverride(b);
	}

	public BacsMessageTxWorker getTxWorker()
	{
		return txWorker;
	}

	public BacsMessageRxWorker getRxWorker()
	{
		return rxWorker;
	}

	public boolean isConnected()
	{
		return getTxWorker().isConnected();
	}
	
	/**
	 * Takes the manager's lock while stopping the inner thread. start and stop hold the same lock,
	 * so this step cannot overlap them.
	 */
	protected void do_work1()
	{
		synchronized (this)
		{
			myWorker.stopSuper();
		}
	}
	
	public boolean isTxEmpty()
	{
		return getTxWorker().isTxEmpty();
	}
	
	public void startFlashUpdate()
	{
		getTxWorker().startFlashUpdate();
	}
	
	public boolean isFlashUpdateComplete(){
		return getTxWorker().isFlashUpdateComplete();
	}
	
	public boolean delayFlashUpdateMessage(int channel,boolean procFCL){
		return getTxWorker().delayFlashUpdateMessage(channel,procFCL);
	}
	
	public boolean sendFlashUpdateMessage(BacsMessage msg)
	{
		return getTxWorker().sendFlashUpdateMessage(msg);
	}
	
	public synchronized void start()
	{
		myWorker.start();
	}
	
	public synchronized void stop()
	{
		myWorker.stop();
	}
	
	public abstract boolean updateConfigFile();
	public abstract void initFlashUpdate(Boolean[] progArr, int timeout);
	public abstract boolean hasErrorOccured();
	public abstract void updateFlowCoffFile(byte[] data);
	
}
