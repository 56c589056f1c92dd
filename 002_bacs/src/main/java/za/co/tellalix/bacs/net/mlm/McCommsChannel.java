/*
 * Abstract base for one numbered communications channel. It holds a bounded queue of SDO read
 * requests, a McCommsState flag set and a list of update listeners. Read requests are queued
 * through sendSdoRequest, and the queue is handed out through getRequestQue. CDO commands skip the
 * queue and go straight to the BacsMessageManager. The synchronized state setters change the
 * flags, log the change through fireMcCommsUpdateEventState, then call the matching listener
 * callback. connect must come first: it empties the queue and state, marks a reset as pending,
 * activates the channel and starts the worker. Subclasses supply global SDO writes and the
 * new-data-object hook.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.data.Cdo;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.message.BacsMessageManager;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

public abstract class McCommsChannel extends Worker 
{
	//============================================
	//                                    Statics
	//============================================
	
	private static LharLogger  logger			                                   = new LharLogger(McCommsChannel.class);
	public static int          tooManyConsecutiveResetsTimeInSeconds               = 30;
	public static int          tooManyConsecutiveResetsResetCount                  = 100;
	
	
	
	//============================================
	//                          Instance Variables
	//============================================
	
	private McCommsState	state										       = new McCommsState();
	/**
	 * Read once, by the constructor, to size the request queue. The queue is built in the
	 * constructor body, after this initializer has run, so changing the field later has no effect.
	 */
	private int			    REQUEST_QUEUE_SIZE					                   = 11250;
	/**
	 * Compared with a strict greater-than in setStartBlockSending: with 11 queued requests,
	 * starting block sending also starts a sync; with 10 it does not.
	 */
	private static final int REQUEST_SYNC_THRESHOLD                                = 10; //Queue size above which starting block sending also starts a sync
	private ArrayBlockingQueue<RequestQueueEntry> requestQue			               = null;
	private BacsMessageManager					  bacsMessageManager;
	/**
	 * Copy-on-write, so listeners may be added or removed while a fire method is looping. Each
	 * loop walks the snapshot taken when it began.
	 */
	private final List<McCommsChannelUpdateEventListener> mcCommsEventListeners 	   = new CopyOnWriteArrayList<McCommsChannel.McCommsChannelUpdateEventListener>();
	public  final String address;
	private int channelNo                                                              ; 
	private boolean active				                                   	           ;
	/**
	 * Incremented once per request the queue accepts, and set back to 0 by
	 * setBlockSendingComplete, so the first request after a completed block gets number 1.
	 */
	private int sequenceNumber                                                         = 0 ;
	/**
	 * Set on the first queue overflow so the queue is cleared and the error event sent only once.
	 * Nothing in this class sets it back, not even connect.
	 */
	private boolean requestQueueFullOccured                                            = false;
	
	
	public 	String getInfo()
	{
		return "ch: " + getChannelNo() + ", reqQ: " + getRequestQue().size();
	}
	
	//=========================
	//                  Getters
	//=========================
	
	public int getChannelNo()
	{
		return channelNo;
	}
	
	public boolean isActive()
	{
		return active;
	}
	    
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public ArrayBlockingQueue<RequestQueueEntry> getRequestQue()
	{
		return requestQue;
	}

	
	public McCommsState getState()
	{
		return state;
	}


	public BacsMessageManager getBacsMessageManager()
	{
		return bacsMessageManager;
	}
		
	//==============================
	//       State Queries Functions
	//==============================
	
	
	/** Marks the sync as started.
	 * 
	 * @return always false
	 */
	public boolean startAutoSync()
	{
		// Goes through setSyncStarted, so the sync flags change and listeners are told; the result
		// is false whatever happens.
		setSyncStarted();
		return false;
	}
	
	public boolean startSync()
	{
		// Only clears SYNC_DONE. No listener is told and SYNC_STARTED is left alone, so isSyncDone
		// turns false for an active channel while isSyncing may still be false.
		state.SYNC_DONE = false;
		return false;
	}
	
	public boolean isSyncing()
	{
		return state.SYNC_STARTED;
	}
	
	
	public boolean isBlockSendingStartedAndBusy()
	{
		// Busy means started and not both done and failed. Trace: started, done and not failed
		// gives true, because !FAILED is true. The result turns false once setBlockSendingComplete
		// or setBlockSendingFailed clears STARTED.
		return state.BLOCK_SENDING_STARTED && (!state.BLOCK_SENDING_DONE || !state.BLOCK_SENDING_FAILED);
	}
	
	public boolean isBlockSendingDone()
	{
		// Works out to !STARTED || (DONE && FAILED). That is true whenever sending has not started
		// or was ended by the complete or failed setters, both of which clear STARTED.
		return !state.BLOCK_SENDING_STARTED || ! isBlockSendingStartedAndBusy();
	}
	
	public  synchronized void  resetDetected(int nodeId, String msg, MicroMessage microMessage)
	{
		
		logger.writeInfo(msg);
		// Events fire only on the change from not-detected to detected; repeat reports just log
		// until something clears RESET_DETECTED. connect sets the flag directly, so a reset
		// reported right after connect fires nothing.
		if(!state.RESET_DETECTED)
		{
			state.RESET_DETECTED = true;
			// Not the previous state but a fresh McCommsState with only the changed flag set, used
			// as the "Changed" part of the log line; each setter below builds it the same way.
			McCommsState oldState = new McCommsState();
			oldState.RESET_DETECTED = true;
			fireMcCommsUpdateEventState(oldState, state);
			fireMcCommsUpdateEventResetDetected(msg);
		}
		
	}	
	
	public boolean isPollsCountStartedBusy()
	{
		return state.POLLS_COUNT_STARTED && ! isPollsCountDone();
	}
	
	public boolean isPollsCountDone()
	{
		// A failed count also counts as done, so isPollsCountStartedBusy and isBusy stop reporting
		// busy after setPollsCountFailed.
		return state.POLLS_COUNT_DONE || state.POLLS_COUNT_FAILED;
	}
	
	public boolean isSyncDone()
	{
		// An inactive channel reports sync done, for example after setPollsCountFailed has set
		// active to false.
		return (state.SYNC_DONE || !  active );
	}
	
	public boolean isSyncFailed()
	{
		return state.SYNC_FAILED;
	}
	
	//===================================================================
	//  Called when a new data object is discovered
	//===================================================================
	public abstract void setNewDataObjectDiscovered();
	
	//=================================================================
	//                                                   SDO Functions
	//=================================================================
	
	//============================
	//      Generate Requests
	//============================
	
	public boolean sendSdoRequest(int typeCode, int id, DataObject sdoRequest)
	{
		boolean success = false;
		// Anything other than an SdoRequest, null included, is dropped and false is returned.
		if(sdoRequest instanceof SdoRequest)
		{
			RequestQueueEntry rqe = new RequestQueueEntry(NetworkRequestType.Read, typeCode, id, (SdoRequest)sdoRequest);
			// offer does not block: it returns false at once when the queue already holds
			// REQUEST_QUEUE_SIZE entries.
			if( getRequestQue().offer( rqe ))
			{
				sequenceNumber++;
				// The number is set only after the entry is queued, so a rejected request uses up
				// no number.
				rqe.sequenceNumber = sequenceNumber;
				success = true;
			}
			else
			{
				logger.writeSevere(getClass().getSimpleName()+ " request queue full!!!");
				if(!requestQueueFullOccured) //Send only once otherwise swamp consol with events.
				{
					requestQueueFullOccured=true;
					// On the first overflow every pending request is discarded and TOO_MANY_SDOS
					// is reported. The current request is not re-queued and false is returned.
					// Later overflows only log.
					requestQue.clear();
					fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.TOO_MANY_SDOS, null);
				}
			}
		}
		return success;
	}
	
	//====================
	//   Send Global CDO
	//====================
	
	/**
	 * Sends a global master command; nodeAddress may be null
	 * @param typeCode
	 * @param node
	 * @param commandCode
	 * @param nodeAddress
	 */
	public void sendCdoRequest(int typeCode, int node, int commandCode, String nodeAddress)
	{
		 Cdo cdo = new Cdo("");
		 cdo.addCommandField(commandCode);
		 MicroMessage mm = null;
		 if (nodeAddress == null)
		 {
			 // With no address, node is not passed on; only the channel address, the channel
			 // number and the command value read back from field 1 of the Cdo are used.
			 mm= MicroMessage.createGlobalMasterCommand(address, channelNo, (Integer)cdo.getFieldValueAtIndex(1));
		 }
		 else
		 {
			 mm= MicroMessage.createGlobalMasterCommand(address, channelNo, (Integer)cdo.getFieldValueAtIndex(1), node, typeCode, nodeAddress);
		 }
		 // Set on the message in both branches, so even a global command carries the type code.
		 mm.typeCode=  typeCode;
		 // Sent directly through the message manager, bypassing the request queue and its sequence
		 // numbers.
		 bacsMessageManager.sendMessage(mm);
	}

	public void sendCdoResetRequest(boolean lifbtScanner) 
	{
		// Global, since the address is null: the node value 15 never reaches the message, only the
		// type code 14 or 15 chosen by the flag.
		sendCdoRequest(lifbtScanner?15:14,15, 0x82, null);
	}
	
	public void sendCdoUnlockRequest(boolean lifbtScanner) 
	{
		sendCdoRequest(lifbtScanner?15:14,15, 0x9B, null);
	}

	public void sendCdoLockRequest(NodeType.NodeTypes controller,String nodeAddress)
	{
		// Node-addressed variant: the controller's type code and node 1 are passed to the message
		// builder together with the given address.
		sendCdoRequest(NodeType.getTypeCodeNumber(controller),1,0x9A, nodeAddress);
	}
	
	
	//=========================================================================
	//                               Send Global SDO Write
	//=========================================================================

	public abstract boolean sendGlobalTypeSdoWriteRequest(int typeCode, SdoRequest sdoRequest);
	
	//========================
	//  SET CHANNEL  STATE
	//========================
	
	public synchronized void startPollsCount()
	{
		McCommsState oldState = new McCommsState();
		oldState.POLLS_COUNT_STARTED = true;
		// Wipes the state before marking the count as started, so sync and block-sending flags
		// from an earlier run do not carry over.
		state.clear();
		state.POLLS_COUNT_STARTED = true;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventPollsCountStarted();
	}
	
	public synchronized void setPollsCountDone()
	{
		McCommsState oldState = new McCommsState();
		oldState.POLLS_COUNT_DONE = true;
		state.POLLS_COUNT_DONE = true;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventPollsCountDone();
	}
	
	public synchronized void setPollsCountFailed()
	{
		McCommsState oldState = new McCommsState();
		oldState.POLLS_COUNT_FAILED = true;
		state.POLLS_COUNT_FAILED = true;
		// Deactivating makes isSyncDone true. Listeners get the same PollsCountDone callback as on
		// success and must read POLLS_COUNT_FAILED from getState to tell the two apart.
		setActive(false);
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventPollsCountDone();
	} 
	
	public synchronized void setSyncStarted()
	{
		McCommsState oldState = new McCommsState();
		oldState.SYNC_STARTED = true;
		// Each of the three sync setters leaves exactly one of SYNC_STARTED, SYNC_DONE and
		// SYNC_FAILED set.
		state.SYNC_STARTED = true;
		state.SYNC_DONE = false;
		state.SYNC_FAILED = false;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventSyncStarted();
	}
	
	public synchronized void setSyncDone()
	{
		McCommsState oldState = new McCommsState();
		oldState.SYNC_DONE = true;
		state.SYNC_STARTED = false;
		state.SYNC_DONE = true;
		state.SYNC_FAILED = false;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventSyncDone();
	}
	
	public synchronized void setSyncFailed()
	{
		McCommsState oldState = new McCommsState();
		oldState.SYNC_FAILED = true;
		state.SYNC_STARTED = false;
		state.SYNC_DONE = false;
		state.SYNC_FAILED = true;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventSyncFailed();
	}
	
	public synchronized void clearBlockSendingState()
	{
		// Resets the block-sending flags silently: nothing is logged and no listener is told.
		state.BLOCK_SENDING_STARTED = false;
		state.BLOCK_SENDING_DONE = false;
		state.BLOCK_SENDING_FAILED = false;
	}
	
	public synchronized void setStartBlockSending()
	{
		McCommsState oldState = new McCommsState();
		oldState.BLOCK_SENDING_STARTED = true;
		state.BLOCK_SENDING_STARTED = true;
		state.BLOCK_SENDING_DONE = false;
		state.BLOCK_SENDING_FAILED = false;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventBlockSendingStarted();
		// Checked after the block-sending events. With 11 queued requests, listeners see
		// SyncStarted right after BlockSendingStarted. The lock is reentrant, so calling
		// setSyncStarted here does not block.
		if(getRequestQue().size()>REQUEST_SYNC_THRESHOLD)
			setSyncStarted();
	}
	
	public synchronized void setBlockSendingComplete()
	{
		McCommsState oldState = new McCommsState();
		oldState.BLOCK_SENDING_DONE = true;
		state.BLOCK_SENDING_DONE = true;
		state.BLOCK_SENDING_STARTED = false;
		// Numbering restarts only on completion; setBlockSendingFailed leaves the counter running.
		sequenceNumber=0;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventBlockSendingComplete();
	}
	
	public synchronized void setBlockSendingFailed(String msg)
	{
		McCommsState oldState = new McCommsState();
		oldState.BLOCK_SENDING_FAILED = true;
		state.BLOCK_SENDING_FAILED = true;
		state.BLOCK_SENDING_STARTED = false;
		fireMcCommsUpdateEventState(oldState, state);
		fireMcCommsUpdateEventBlockSendingFailed(msg);
	}
	
	public synchronized void setProgress(int progressLevel)
	{
		fireMcCommsUpdateEventChannelProgress(progressLevel);
	}
	
	public synchronized boolean isBusy()
	{
		// True right after connect, because connect sets RESET_DETECTED. It stays true while that
		// flag is set, while polls counting is neither done nor failed, or while block sending is
		// busy.
		return state.RESET_DETECTED || !isPollsCountDone() || isBlockSendingStartedAndBusy();
	}
	
	//==========================
	//Constructor
	//==========================
	
	public McCommsChannel(String channelName,BacsMessageManager bacsMessageManager, String address, int channelNo)
	{
		super(channelName);
		this.address = address;
		this.bacsMessageManager = bacsMessageManager;
		this.channelNo = channelNo;
		 
		// Fixed capacity; a full queue makes offer fail rather than grow.
		requestQue = new ArrayBlockingQueue<RequestQueueEntry>(REQUEST_QUEUE_SIZE);
	}
	
	
	
	//====================================================
	//                                 public functions
	//====================================================
		
	//=============================        
	//  Start or Connect to channel
	//=============================
	
	public synchronized void connect()
	{
			// Queue and state are emptied before the worker starts, so it never sees requests or
			// flags left from an earlier connection.
			requestQue.clear();
			state.clear();
			// Makes isBusy report true; no reset event fires here.
			state.RESET_DETECTED = true;
			active = true;
			start();
	}


	//=========================================
   	//  Stop or disconnect to channel
	//=========================================

	public synchronized void disconnect()
	{
			// Only stops the worker: the queue, the state flags and active stay as they were until
			// the next connect.
			stop();
	}
	
	
	//===========================================================
	public void addMcCommsChannelEventListener(McCommsChannelUpdateEventListener mcCommsChannelUpdateEventListener) 
	{
			mcCommsEventListeners.add(mcCommsChannelUpdateEventListener);
	}
	
	public void removeMcCommsChannelEventListener(McCommsChannelUpdateEventListener mcCommsChannelUpdateEventListener) 
	{
			mcCommsEventListeners.remove(mcCommsChannelUpdateEventListener);
	}
	
	public void  addBacsMessageListener(MessageEventListener bacsMessageListener) 
	{
		    try
			{
				// Failures while adding are logged and swallowed; the removal method below has no
				// such guard.
				bacsMessageManager.addMessageListener(bacsMessageListener);
			} catch (Exception e)
			{
				logger.writeSevere(e.getMessage(),e);
			}
	}

	public void removeBacsMessageListener(MessageEventListener bacsMessageListener) 
	{
		    bacsMessageManager.removeMessageListener(bacsMessageListener);
	}
	//===========================
	// Update Listener Methods
	//===========================

	//FEATURE SETS
	public  void fireMcCommsUpdateEventFeatureSet(FeatureSet.Feature feature, String featureValue)
	{
			for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
			{
				listener.mcCommsChannelUpdateEventFeatureSet(channelNo, feature,featureValue);
			}
	}
	
	//DATA OBJECTS
	public  boolean fireMcCommsUpdateEventDataObject(int typeCode, int id, DataObject object, DataObjectState dataObjectState)
	{
		    for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
			{
				listener.mcCommsChannelUpdateEventDataObject(channelNo,typeCode,id,object,dataObjectState);
			}
		    
		    // Returns true whatever the listeners do. A listener that throws ends the loop, and
		    // the exception reaches the caller.
		    return true;
	}

	//BACKOFF LIST
	public   void fireMcCommsUpdateEventBackoffListEntry(int index, String nodeAddress)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventBackoffListEntry(channelNo,index,nodeAddress);
		}
	}

	
	//CHANNEL STATES
	public   void fireMcCommsUpdateEventState(McCommsState oldState, McCommsState newState)
	{
		
		// Only writes a log line; no listener is called. oldState shows just the flag that
		// changed, and newState the full state.
		String message = String.format("Ch: %s Changed: '%s'  New State: '%s'",channelNo, oldState, newState.toString());
		logger.writeInfo(message);
		
	}
	public   void fireMcCommsUpdateEventStateObj(McCommsState oldState, McCommsState newState, Object obj)
	{
		// obj is left out of the message, so the line logged matches fireMcCommsUpdateEventState.
		String message = String.format("Ch: %s Changed: '%s'  New State: '%s'",channelNo, oldState, newState.toString());
        logger.writeInfo(message);
		
	}
	public   void fireMcCommsUpdateEventResetDetected(String message)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventResetDetected(channelNo, message);
		}
	}

	public   void fireMcCommsUpdateEventPollsCountStarted()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventPollsCountStarted(channelNo);
		}
	}


	public   void fireMcCommsUpdateEventPollsCountDone()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventPollsCountDone(channelNo);
		}
	}


	public   void fireMcCommsUpdateEventSyncStarted()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventSyncStarted(channelNo);
		}
	}

	public   void fireMcCommsUpdateEventSyncDone()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventSyncDone(channelNo);
		}
	}

	public   void  fireMcCommsUpdateEventSyncFailed()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventSyncFailed(channelNo);
		}
	}

	public   void  fireMcCommsUpdateEventBlockSendingStarted()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventBlockSendingStarted(channelNo);
		}
	}

	public   void  fireMcCommsUpdateEventBlockSendingComplete()
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventBlockSendingComplete(channelNo);
		}
	}

	public   void  fireMcCommsUpdateEventBlockSendingFailed(String message)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventBlockSendingFailed(channelNo,message);
		}
	}
	
	//ERRORS AND INFO MESSAGE
	public   void  fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType type, String message)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventError(channelNo, type, message);
		}
	}
	
	//CHANNEL STATE
	public  void fireMcCommsUpdateEventChannelState(int state)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventChannelState(channelNo, state);
		}
	}
	
	//PROGRESS MESSAGES FROM CHANNEL
	public  void fireMcCommsUpdateEventChannelProgress(int progress)
	{
		for(McCommsChannelUpdateEventListener listener: mcCommsEventListeners)
		{
			listener.mcCommsChannelUpdateEventChannelProgress(channelNo, progress);
		}
	}
	
	
	//====================================================
	//                                 Interface Definition
	//====================================================
	
	public interface McCommsChannelUpdateEventListener extends EventListener
	{
	//===========================
	//    MC Comms Events
	//===========================
		
		// FEATURE SET RESPONCES
		void mcCommsChannelUpdateEventFeatureSet(int channelNo, FeatureSet.Feature feature, String featureValue);
		
		/**
		 * @param channelNo
		 * @param typeCode
		 * @param id
		 * @param dataObject
		 * @param state enum
		 */
		void mcCommsChannelUpdateEventDataObject(int channelNo,int typeCode, int id, DataObject dataObject, DataObjectState state);
		
		// NODES IN BACKOFF LIST 
		void mcCommsChannelUpdateEventBackoffListEntry(int channelNo, int index, String nodeAddress);
		
		// COMMS ACTIVITY / STATE CHANGED
		void mcCommsChannelUpdateEventCommsState(int channelNo, McCommsState oldState,McCommsState newState, Object obj);
		
		//RESET DETECTED
		void mcCommsChannelUpdateEventResetDetected(int channelNo, String message);
		
		// POLLS COUNT STARTED
		void mcCommsChannelUpdateEventPollsCountStarted(int channelNo);
		
		// POLLS COUNT COMPLETED
		void mcCommsChannelUpdateEventPollsCountDone(int channelNo);
		
		// SYNC STARTED
		void mcCommsChannelUpdateEventSyncStarted(int channelNo);
		
		// SYNC COMPLETE
		void mcCommsChannelUpdateEventSyncDone(int channelNo);
		
		// SYNC FAILED
		void mcCommsChannelUpdateEventSyncFailed(int channelNo);
		
		// DATA SENDING STARTED
		void mcCommsChannelUpdateEventBlockSendingStarted(int channelNo);
		
		// DATA SENDING COMPLETED
		void mcCommsChannelUpdateEventBlockSendingComplete(int channelNo);
		
		// DATA SENDING FAILED
		void mcCommsChannelUpdateEventBlockSendingFailed(int channelNo, String failMsg);
		
		//==========================================
		//    MASTER Controller Progress Update Events
		//==========================================
		
		//CHANNEL STATUS MESSAGE
		void mcCommsChannelUpdateEventChannelState(int channelNo, int state);
		
		// CHANNEL PROGRESS MESSAGE
		void mcCommsChannelUpdateEventChannelProgress(int channelNo, int progress);
		
		// CHANNEL FLASH UPDATE STATUS MESSAGE
		void mcCommsChannelUpdateEventChannelFlashUpdateState(int channelNo, int state);
		
		// CHANNEL FLASH UPDATE PROGRESS MESSAGE
		void mcCommsChannelUpdateEventChannelFlashUpdateProgress(int channelNo, int progress, int total);
		
		// ERROR MESSAGE
		void mcCommsChannelUpdateEventError(int channelNo, MasterController.ErrorOrInfoType type, String message);
		
	}
	
	
	/**
	 * Inner, not static, so each entry is bound to the channel that created it. All fields but
	 * sequenceNumber are final; sendSdoRequest fills that one in after the entry is queued.
	 */
	public class RequestQueueEntry
	{
		public final NetworkRequestType networkRequestType;
		public final int typeCode, id;
		public final SdoRequest sdoRequest;
		
		public int sequenceNumber = 0;
		
		public String getInfo()
		{
			// sdoRequest is never null for entries built by sendSdoRequest, whose instanceof check
			// rejects null.
			return "Network Request Type: " + networkRequestType.name() + ", seq: " + sequenceNumber + ", tc: " + typeCode + ", id: " + id + " sdo : " + sdoRequest. toFullDetailString();
		}
		
		public RequestQueueEntry(NetworkRequestType networkRequestType,int typeCode, int id, SdoRequest sdoRequest)
		{
			this.networkRequestType = networkRequestType;
			this.typeCode = typeCode;
			this.id   = id; 
			this.sdoRequest = sdoRequest;
		}
		
	}
	


}
