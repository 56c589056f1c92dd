/*
 * Receives raw byte messages from a CommsReceiver, queues them on its own worker thread and fans
 * out BacsMessages and parse errors to listeners. fireMessageReceivedEvent and fireParseErrorEvent
 * are the protected hooks for that. start registers with the receiver before the thread runs, and
 * stop unregisters after the thread ends. Both listener lists are copy-on-write, so a listener may
 * add or remove listeners during a dispatch without breaking the loop.
 */
package za.co.tellalix.bacs.net.message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.event.ByteMessageEvent;
import za.co.tellalix.bacs.net.event.ByteMessageEventListener;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.event.MessageParseErrorEvent;
import za.co.tellalix.bacs.net.event.MessageParseErrorListener;
import za.co.tellalix.bacs.net.hw.CommsReceiver;

public abstract class BacsMessageRxWorker extends QueueWorker<byte[]>implements ByteMessageEventListener 
{
	private List<MessageEventListener> msgListeners;
	
	private List<MessageParseErrorListener> parseErrorListeners;

	public CommsReceiver commsReceiver;

	public BacsMessageRxWorker
	(
			String logFileName, 
			int capacity,
			CommsReceiver commsReceiver
	)
	{
		super(logFileName, capacity);
		
		parseErrorListeners = new CopyOnWriteArrayList<MessageParseErrorListener>();

		msgListeners = new CopyOnWriteArrayList<MessageEventListener>();

		this.commsReceiver = commsReceiver;

	}

	/**
	 * addParseErrorListener silently ignores a repeat, but this method throws when the listener is
	 * already present.
	 */
	public void addMessageListener(MessageEventListener listener)
			throws Exception
	{
		if (!msgListeners.contains(listener))
		{
			msgListeners.add(listener);
		}
		else
		{
			throw new Exception(
					"addMessageListener: msgListeners already contains listener");
		}
	}
	
	public boolean containMsgListener(MessageEventListener listener)
	{
		if (!msgListeners.contains(listener))
		{
			return false;
		}
		else
		{
			return true;
		}
		
	}

	public void removeMessageListener(MessageEventListener listener)
	{
		msgListeners.remove(listener);
	}
	
	public void removeAllMessageListeners()
	{
		msgListeners.clear();
	}

	public void addParseErrorListener(MessageParseErrorListener parseErrorListener)
	{
		if (!parseErrorListeners.contains(parseErrorListener))
		{
			parseErrorListeners.add(parseErrorListener);
		}
	}
	
	public void removeParseErrorListener(MessageParseErrorListener parseErrorListener)
	{
		parseErrorListeners.remove(parseErrorListener);
	}
	
	/**
	 * 
	 * @param str
	 * @param reason
	 * @param detail if null, set to ""
	 * @param cause
	 */
	protected void fireParseErrorEvent(String str, MessageParseErrorEvent.Reason reason, String detail, Throwable cause)
	{
		// With no listeners registered, the event is never built.
		if (parseErrorListeners.isEmpty())
		{
			return;
		}
		if (detail == null)
		{
			detail = "";
		}
		MessageParseErrorEvent e = new MessageParseErrorEvent(this, str, reason, detail, cause);
		// A listener that throws has its trace printed, and the remaining listeners still get the
		// event.
		for (MessageParseErrorListener listener : parseErrorListeners)
		{
			try
			{
				listener.messageParseError(e);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void byteMessageReceivedEvent(ByteMessageEvent byteMessageEvent)
	{
		try
		{
			// If queueing throws, the trace is printed and that byte message is dropped; the
			// receiver never sees the error.
			addToQueue(byteMessageEvent.getMessage());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void fireMessageReceivedEvent(BacsMessage bacsMessage)
	{
		try
		{
			
			// The built MessageEvent carries the client's BacsMessage, so this one rides as the source.
			MessageEvent e = new MessageEvent(bacsMessage, null);
			
			// Every listener gets the same event object, and one listener's exception does not
			// stop the others.
			for (MessageEventListener listener : msgListeners)
			{
				try
				{
					listener.messageEvent(e);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
    @Override
	public synchronized void start()
	{
		// Registration happens here rather than in the constructor, so bytes are only queued
		// between start and stop.
		commsReceiver.addByteMessageListener(this);
		super.start();
	}
	
	@Override
	public synchronized void stop()
	{
		super.stop();
		commsReceiver.removeByteMessageListener(this);
	}

}
