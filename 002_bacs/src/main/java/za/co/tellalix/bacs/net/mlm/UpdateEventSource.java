/*
 * Lets subclasses broadcast status, message and progress notifications to registered listeners.
 * Each protected fire method builds a fresh UpdateEvent with this object as its source, fills the
 * event type and only the fields that type uses, and passes it to fireUpdateEvent. fireUpdateEvent
 * calls every listener's update in registration order on the caller's thread. Listeners are held
 * in a Vector, so one added twice is called twice per event.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class UpdateEventSource
{
	private Vector<UpdateListener> updateEventListeners = new Vector<UpdateListener>();
	
	public interface UpdateListener extends EventListener
	{
	    public void update(UpdateEvent e);
	}
	
	public void addUpdateListener(UpdateListener l)
	{
		updateEventListeners.add(l);
	}
	
	public void removeUpdateListener(UpdateEvent e)
	{
		updateEventListeners.remove(e);
	}
	
	public void removeUpdateListener(UpdateListener l)
	{
		updateEventListeners.remove(l);
	}

	/**
	 * Status events carry a subtype (Error or Done) and a message, and leave progress and
	 * intermediate null.
	 */
	protected void fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType type, String msg)
	{
		UpdateEvent  e = new UpdateEvent(this);
		
		e.setUpdateEventType(UpdateEvent.UpdateEventType.Status);
		e.setUpdateEventSubType(type);
		e.setMsg(msg);
		
		fireUpdateEvent(e);
	}

	protected void fireLocalStatusUpdateEvent(String msg)
	{
		UpdateEvent  e = new UpdateEvent(this);
		
		e.setUpdateEventType(UpdateEvent.UpdateEventType.LocalStatusMessage);
		e.setMsg(msg);
		
		fireUpdateEvent(e);
	}

	protected void fireGlobalStatusUpdateEvent(String msg)
	{
		UpdateEvent  e = new UpdateEvent(this);
		
		e.setUpdateEventType(UpdateEvent.UpdateEventType.GlobalStatusMessage);
		e.setMsg(msg);
		
		fireUpdateEvent(e);
	}

	/**
	 * Leaves the intermediate flag null, so listeners reading getSetIntermediate must handle null
	 * as well as true and false.
	 */
	protected void fireProgressUpdateEvent(Integer progress, String msg)
	{
		UpdateEvent  e = new UpdateEvent(this);
		
		e.setUpdateEventType(UpdateEvent.UpdateEventType.Progress);
		e.setMsg(msg);
		e.setProgress(progress);
		fireUpdateEvent(e);
	}
	
	protected void fireProgressUpdateEvent(Integer progress, String msg, Boolean intermediate)
	{
		UpdateEvent  e = new UpdateEvent(this);
		
		e.setUpdateEventType(UpdateEvent.UpdateEventType.Progress);
		e.setMsg(msg);
		e.setProgress(progress);
		e.setSetIntermediate(intermediate);
		
		fireUpdateEvent(e);
	}
	
	/**
	 * Iterates the Vector with its fail-fast iterator, so a listener that adds or removes a
	 * listener from inside update causes a ConcurrentModificationException here.
	 */
	protected void fireUpdateEvent(UpdateEvent e)
	{
		for(UpdateListener l : updateEventListeners)
		{
			l.update(e);
		}
	}
	
	public static class UpdateEvent extends EventObject
	{
		public enum UpdateEventSubType
		{
			Error,
			Done
		};

		public enum UpdateEventType
		{
			GlobalStatusMessage,
			LocalStatusMessage,
			Status,
			Progress
		};

		/**
		 * The getMsg/setMsg and getOutputMessage/setOutputMessage pairs all read and write this
		 * one field, so setting either name changes both.
		 */
		private String msg                    = null;

		private UpdateEventType updateEventType;
		private UpdateEventSubType updateEventSubType;
		/**
		 * Boxed fields stay null unless the fire method that built the event set them.
		 */
		private Integer progress;
		private Boolean setIntermediate;
		
		
		public UpdateEvent(Object source)
		{
			super(source);
		}
		
		public void setUpdateEventSubType(UpdateEventSubType updateEventSubType)
		{
			this.updateEventSubType = updateEventSubType;
		}

		public String getOutputMessage()
		{
	        return msg;
	    }

	    public void setOutputMessage(String msg)
	    {
	        this.msg = msg;
	    }

		public String getMsg()
		{
			return msg;
		}

		public void setMsg(String msg)
		{
			this.msg = msg;
		}

		public UpdateEventType getUpdateEventType()
		{
			return updateEventType;
		}

		public void setUpdateEventType(UpdateEventType updateEventType)
		{
			this.updateEventType = updateEventType;
		}

		public Integer getProgress()
		{
			return progress;
		}

		public void setProgress(Integer progress)
		{
			this.progress = progress;
		}

		public Boolean getSetIntermediate()
		{
			return setIntermediate;
		}

		public void setSetIntermediate(Boolean setIntermediate)
		{
			this.setIntermediate = setIntermediate;
		}

		public UpdateEventSubType getUpdateEventSubType()
		{
			return updateEventSubType;
		}
	}
}
