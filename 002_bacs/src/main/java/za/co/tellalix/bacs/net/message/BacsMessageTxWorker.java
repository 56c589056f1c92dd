/*
 * Wraps a queue of outgoing BacsMessages in an inner QueueWorker whose thread calls the subclass's
 * do_work1. Flush, connection and empty-queue queries are forwarded to a CommsSender. Subclasses
 * add messages through addToQueue and reach the pending queue through getQueue; the flash-update
 * steps are left abstract.
 */
package za.co.tellalix.bacs.net.message;

import java.util.concurrent.ArrayBlockingQueue;

import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource;
import za.co.tellalix.tools.LharLogger;

public abstract class BacsMessageTxWorker extends UpdateEventSource
{
	private static LharLogger logger = new LharLogger(BacsMessageTxWorker.class);

	/************* INNER*******************/

	/**
	 * inner queue worker which delegates its work to do_work1
	 */
	private MyQueueWorker<BacsMessage> myQueueWorker;
	/**
	 * Inside this class BacsMessage is a type parameter that hides the message class. It is bound
	 * to the real class where the field is created.
	 */
	class MyQueueWorker<BacsMessage> extends QueueWorker<BacsMessage>
	{		
		public MyQueueWorker(String name, int capacity)
		{
			super(name, capacity);
		}
		@Override	
		protected void do_work()
		{
			do_work1();
		}
	}
	
	/********************* END INNER***********************/

	protected CommsSender commsSender;

	public BacsMessageTxWorker(String logFileName, int capacity,CommsSender commsSender)
	{
		myQueueWorker = new MyQueueWorker<BacsMessage>(logFileName, capacity);

		this.commsSender = commsSender;
	}
	
	/**
	 * Throws when the queue thread is not running. flush and addToQueue share the object lock, so
	 * a flush never runs alongside an enqueue.
	 */
	protected synchronized void flush() throws Exception
	{
		if (!myQueueWorker.isAlive())
		{
			throw new Exception("BacsMessageTxWorker not alive!");
		}
		
		getCommsSender().flushTxQueue();

		logger.writeInfo(myQueueWorker.getName() + " FLUSH");
	}

	protected CommsSender getCommsSender()
	{
		return commsSender;
	}
	
	protected boolean isConnected()
	{
		return getCommsSender().isConnected();
	}
	
	protected boolean isTxEmpty()
	{
		return getCommsSender().isTxQueueEmpty();
	}

	
	protected abstract void startFlashUpdate();
	protected abstract boolean isFlashUpdateComplete();
	protected abstract boolean sendFlashUpdateMessage(BacsMessage msg);
	protected abstract boolean delayFlashUpdateMessage(int ch,boolean proc);
	
	protected abstract void do_work1();

	protected void start()
	{
		myQueueWorker.start();
	}
	
	protected void stop()
	{
		myQueueWorker.stop();
	}
	
	protected void clearQueue()
	{
		myQueueWorker.clearQueue();
	}
	
	/**
	 * Returns the inner worker's queue field itself, so subclasses work on the live queue.
	 */
	protected ArrayBlockingQueue<BacsMessage> getQueue()
	{
		return myQueueWorker.queue;
	}
	
	protected synchronized boolean addToQueue(BacsMessage entry) throws Exception
	{
		return myQueueWorker.addToQueue(entry);
	}
	
}
