/*
 * Drives one device channel that syncs with its unit and sends queued SDO requests through a
 * binary-datablock message manager. The inherited worker loop calls do_work, which takes one
 * request off the queue per pass, then sleeps 10 ms while more wait or 200 ms when the queue is
 * empty. Raw channel states reported by the unit go through updateChannelState. That method maps
 * each state through McuData.syncStateUniqueLookupFilter and moves the inherited poll-count,
 * block-sending and sync flags forward. It also retries a sync start that startSync could not get
 * the manager to accept.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.mlm.McCommsChannel;
import za.co.tellalix.bacs.net.mlm.McuData;
import za.co.tellalix.tools.LharLogger;

/**
 * Comms channel for a single device channel that exchanges binary data blocks
 * through a BinDatablockBacsMessageManager.
 */
public class McCommsChannelBinDatablock extends McCommsChannel {

  private static LharLogger logger = new LharLogger(McCommsChannelBinDatablock.class);

  /**
   * Last raw state passed to updateChannelState. It is reset to 0 on connect and compared with new
   * states to detect a move back to an earlier phase.
   */
  private int channelState;
  /**
   * Refreshed on connect, on every data object update and on every real change of channel state.
   */
  private long lastActivityTimeMs;
  /**
   * Three minutes, i.e. 180000 ms.
   */
  private static final long INACTIVE_TIME_MS = 3 * 60 * 1000;
  /**
   * Set when the manager refuses startSync; each later updateChannelState call retries the start
   * while it stays set.
   */
  private boolean requestSyncStart;

  public McCommsChannelBinDatablock(String mcuname, BacsMessageManager bacsMessageManager, String fullAddress, int channelNo) {

    super(mcuname, bacsMessageManager, fullAddress, channelNo);
  }

  public synchronized void connect() {
    super.connect();
    // Starting from 0 means the first reported state counts as a change and refreshes the activity
    // time.
    channelState = 0;
    requestSyncStart = false;
    setActive(true);
    this.updateActivityTime();
  }

  // override parent method in order to override the return type
  public BinDatablockBacsMessageManager getBacsMessageManager() {
    // The cast only holds when the constructor was given a BinDatablockBacsMessageManager; any
    // other manager makes this throw ClassCastException.
    return (BinDatablockBacsMessageManager) super.getBacsMessageManager();
  }

  public void setNewDataObjectDiscovered() {}

  // ////////////////////////////////////////////////////////////////

  private void updateActivityTime() {
    lastActivityTimeMs = System.currentTimeMillis();
  }

  public boolean startAutoSync() {

    if (isActive()) {
      super.startAutoSync();
      getBacsMessageManager().startAutoSync(getChannelNo());
    } else {
      // An inactive channel is only marked as started. The re-evaluation below then lets the flags
      // catch up with the last known state.
      setSyncStarted();
    }
    updateChannelState(channelState);
    return true;
  }

  public boolean startSync() {
    if (isActive()) {
    	super.startSync();
      // A false return leaves the start pending in requestSyncStart, so the next state update
      // tries again.
      if (! getBacsMessageManager().startSync(getChannelNo())) {
    	  requestSyncStart = true;
      }
      else {
    	  setSyncStarted();
    	  requestSyncStart = false;
      }
    } else {
      // An inactive channel cannot sync, so any earlier done flag is cleared instead.
      getState().SYNC_DONE = false;
    }
    return true;
  }

  public boolean sendGlobalTypeSdoWriteRequest(int type, SdoRequest sdoRequest) {
    return getBacsMessageManager().sendGlobalTypeSdoWriteRequest(getChannelNo(), type, sdoRequest);
  }

  public String getInfo() {
    return super.getInfo() + " retries: " + getBacsMessageManager().getTxWorker().getRetries();
  }

  /**
   * Every exception, including an interrupt during sleep, is swallowed, so the worker loop keeps
   * running.
   */
  protected void do_work() {
    try {
      sendNextSdoRequest();

      // delay before next iteration
      // waiting for messages to be transmitted before process next sdo
      if (getRequestQue().size() > 0) {
        Thread.sleep(10);
      }
      else {
        Thread.sleep(200);
      }
    } catch (Exception ex) {

    }
  }

  private boolean sendNextSdoRequest() {
    boolean result = false;
    if (getRequestQue().size() > 0) {
      try {
        // Block sending is flagged as started before the first request is taken from the queue.
        if (!isBlockSendingStartedAndBusy()) {
          setStartBlockSending();
        }
        RequestQueueEntry requestQueueEntry = getRequestQue().poll();
        // Progress is the count still queued after this poll; for example, 5 entries give progress
        // 4.
        setProgress(getRequestQue().size());
        getBacsMessageManager().sendSdoRequest(getChannelNo(), requestQueueEntry.typeCode, requestQueueEntry.id, requestQueueEntry.sdoRequest);
        logger.writeInfo();
        result = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  public void setActive(boolean active) {
    super.setActive(active);
    if (!active) {
      // Deactivating fires a sync-done event, so listeners waiting on this channel are released.
      fireMcCommsUpdateEventSyncDone();
    }
  }

  public boolean fireMcCommsUpdateEventDataObject(int channel, int wModuleType, DataObject dataObject, DataObjectState state) {
    updateActivityTime();
    return super.fireMcCommsUpdateEventDataObject(channel, wModuleType, dataObject, state);
  }

  public void fireMcCommsUpdateEventChannelState(int channelState) {
    super.fireMcCommsUpdateEventChannelState(channelState);
  }

  private void setPollsCountStartedState() {
    if ( (!isPollsCountDone()) && (!isPollsCountStartedBusy()) ) {
      startPollsCount();
    }
  }

  /**
   * Marks poll counting as started before done, so the flags never skip the started step, and
   * makes sure block sending is under way.
   */
  private void setPollsCountDoneState() {
    if (!isPollsCountDone()) {
    	setPollsCountStartedState();
    	setPollsCountDone();
      if ( !isBlockSendingStartedAndBusy() ) {
        setStartBlockSending();
      } 
    }
  }

  private void setBlocksSendingStartedState() {
    if ( !isBlockSendingDone() &&  !isBlockSendingStartedAndBusy() ) {
    	setStartBlockSending();
    }
  }

  private void setBlocksSendingCompleteState() {
    // Completion is only recorded once the request queue is empty. Otherwise it stays started and
    // a later state update tries again.
    if ( !isBlockSendingDone() && (getRequestQue().size() == 0) ) {
    	setBlocksSendingStartedState();
    	setBlockSendingComplete();
    }
  }
  
  private void checkAutoSyncStartRequest() {
	  if(requestSyncStart) {
		  startSync();
	  }
  }

  public void updateChannelState(int state) {

    // The raw state is used as an array index, so a value outside the table throws
    // ArrayIndexOutOfBoundsException before any flag changes.
    int syncState = McuData.syncStateUniqueLookupFilter[state];

    String s = "channel " + this.getChannelNo() + " state change " + state+", "+syncState; 
	
    // sync failed
    if(syncState == 13) {
      logger.writeWarning("McuData.SYNC_DONE_FAIL" + s);
      setPollsCountDoneState();
      setBlocksSendingCompleteState();
      checkAutoSyncStartRequest();
      setSyncFailed();
    }
    // sync done
    else if (syncState >= 14) {
      setPollsCountDoneState();
      setBlocksSendingCompleteState();
      checkAutoSyncStartRequest();
      setSyncDone();
    }
    else if (syncState >= 4) {
      setPollsCountDoneState();
      checkAutoSyncStartRequest();
    }
    else if (syncState >= 3) {
      // A raw state above 3 followed by this phase means the unit went back, so block sending is
      // cleared to start over.
      if (channelState > 3) {
        clearBlockSendingState();
      }
      setPollsCountDoneState();
      setBlocksSendingStartedState();
      checkAutoSyncStartRequest();
    }
    else if (syncState >= 2) {
      if (channelState > 2) {
        clearBlockSendingState();
      }
      setPollsCountStartedState();
      checkAutoSyncStartRequest();
    }
    // mcu reset
    else if (syncState >= 0) {
      // Sync states 0 and 1 clear all channel state and report a reset. A negative sync state
      // matches no branch and only records the state.
      getState().clear();
      resetDetected(getChannelNo(), "MCU RESET DETECTED", null);
    }
    // Activity time moves only on a real change, but the state event below fires for every call.
    if (channelState != state) {
      channelState = state;
      updateActivityTime();
    }
    fireMcCommsUpdateEventChannelState(state);
  }

}
