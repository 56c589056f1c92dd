package za.co.tellalix.bacs.net.mlm;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.data.SdoResponse;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.message.BacsMessageManager;
import za.co.tellalix.bacs.net.message.MappingTableMessage;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.bacs.net.routing.RouteTableMessage;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;

/**
 * Sends queued SDO requests in blocks. A block is a start-of-block command, batches of requests
 * with acks tracked per request, then an end-of-block and global command. The echoes drive the
 * state changes, and timeouts restart the block.
 */
public class McCommsChannelAsciiStream extends McCommsChannel {
	private static LharLogger logger=new LharLogger(McCommsChannelAsciiStream.class); 
	
	private static final int HOST_ID_SDO_INDEX=0x03;
	
	//wait for x sdo acks before rechecking to send or rx
	
	private static final int MIN_SDO_ACKS_WAITING=4;

	//how long before we can assume all sdo's have been received
	//and to send end of block
	private static final int NORMAL_ACK_RESPONSE_TIME_MS=2000;
	
	//!!! This delay is to ensure that IF there is an 
	//unusualy long delay between receipt of the last start of sequence
	//and the first request, we don't end up with a false end of sequence
	// since the buffer is empty ( some servers take longer than normal to respond to a sos) This delay
	//means that if we haven't received a 7,* for some time, then we can
	//send end of sequence
	//This is extended every time a request is sent.
	
	private static final int BLOCK_SENDING_START_EXTEND_TIME_MS=750;
	

	public static int MAX_CHANNEL_RETRIES=10;
	
	
  

	  
	private long startOfBlockTimeoutMs;
	private int  sdoBatchSize;
	private long sdoResponseTimeoutMs ;
	private BlockSendingStates blockSendingState; 
	
	
			  
	
	
	private List<RequestQueueEntry> listSdoReqsWaitAck=null;
	
	
	      
	private long timeAtLastStateChange=0;
	private int retryCount=0;
	boolean hadToRetry=false;


	
	private int chMsgSize;
	
	

	
	
	
	
	   


	       private LharTimer timerStartBlocksending;
	  
	   private static final long INITIALISE_TIME_MS=5000;
	   private static final long POLL_COUNT_FAILURE_TIME_MS=10000;
	   private int pollCountRequired;
	   private int channelPolls;
	   private boolean channelPass;
	
	 
	  private final Object LockDataObjectDiscovered = new Object();
	   private boolean dataObjectDiscovered=false;
	   
	   private int nFailAckMsgCnt=0;
	   private int sucessAckMsgCnt=0;
	   private int startRequestQSize=0;
	   private List<DataObjectInfo> dataObjectInfoList;
	
 
	

	   
	  
	  
	   private HashMap<Integer, ArrayList<Long>> resetCounter=new HashMap<Integer,ArrayList<Long>>();

	   private boolean isLocked=false;

	   
public McCommsChannelAsciiStream(String connString,BacsMessageManager bm_,String address_,
		int bacsChinNo_,int savedSdoBatchSize,long saveedStartOfBlockTimeoutMs,
		long savedSdoResponseTimeoutMs,int pollCountReq) {
		
		
		
	       super(connString,bm_,address_,bacsChinNo_);
	        this.sdoBatchSize=savedSdoBatchSize;
	        this.startOfBlockTimeoutMs=saveedStartOfBlockTimeoutMs;
	        this.sdoResponseTimeoutMs=savedSdoResponseTimeoutMs;
	        this.pollCountRequired=pollCountReq;
	        this.retryCount=MAX_CHANNEL_RETRIES;
	        this.blockSendingState=BlockSendingStates.IDLE;
	        this.channelPolls=0;
	        this.channelPass=false;
	        // channelPolls stays at -1 until startPollsCount sets it to 0.
	        resetpoll(-1);
	        
	        // Iteration works on a snapshot, so entries can be removed or cleared while other
	        // loops are walking the list.
	        listSdoReqsWaitAck = new CopyOnWriteArrayList<RequestQueueEntry>();
	        dataObjectInfoList = new ArrayList<>();
	        
	        timerStartBlocksending=new LharTimer("timerStartBlockSending",new Runnable() {
				
				@Override
				public void run() {
					setStartBlockSending();					
				}
			});
	        
	        
	        
	      
	        chMsgSize=0;
	        resetStateVars();
	    }
	

	@Override
	public String getInfo() {
		
		
		// Returns null while no retry has been used. Several callers test for null to log only
		// after a retry, and others concatenate it as the text "null".
		if(retryCount==MAX_CHANNEL_RETRIES) {
			return null;
		}
		return "ch: "+getChannelNo()+", retries left: "+retryCount+
				", reqQ: "+getRequestQue().size()+", ackQ: "+listSdoReqsWaitAck.size()
				+", rx acks: "+sucessAckMsgCnt+" of "+startRequestQSize;
	}


private synchronized void processBlockSending() {
	MicroMessage message=null;
	
	switch (this.blockSendingState) {
	
	case IDLE:
	
		break;
	case SEND_START_OF_BLOCK:
		
		writeElapsedTime(BlockSendingStates.SEND_START_OF_BLOCK.name());
		
		
		setProgress(getRequestQue().size());
		chMsgSize=getRequestQue().size();
		
		
			setBlockSendingTotal(chMsgSize);
				
		
		
		// Unacked requests from an aborted or restarted block go to the tail of the request queue,
		// so a retried block sends them again after the ones already waiting. This must run before
		// the batch below is sent, because that batch counts against the ack list's size.
		reQueueWaitingSdos();
	
		 message = MicroMessage.createStartOfBlockCommand(
				address, getChannelNo());
		 
		 
		 
		 try {
			sendStartOfBlock(message);	
			
			setBlockSendingState(BlockSendingStates.WAIT_START_OF_BLOCK_ECHO);

			 // Fills the pipeline before the start-of-block echo arrives. The ack list was just
			 // emptied by reQueueWaitingSdos, so at most sdoBatchSize-1 requests go out now. For
			 // example, a batch size of 8 sends up to 7 here, and SEND_SDO_REQS later tops up to
			 // 8.
			 sendSdoRequestBatch(sdoBatchSize-1);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			setBlockSendingFailed(BlockSendingStates.SEND_START_OF_BLOCK+" catch");
			
		}
		 
		 
		
		break;

		case WAIT_START_OF_BLOCK_ECHO:
			//wait for on start of block, if its not rx'ed, run it again.
			writeElapsedTime(BlockSendingStates.WAIT_START_OF_BLOCK_ECHO.name());
			if (checkTimeout(this.startOfBlockTimeoutMs,true)) {
				logger.writeWarning("Start of Block TIMEOUT! "+getInfo());
				
				retryBlockSending(BlockSendingStates.WAIT_START_OF_BLOCK_ECHO.name());

				
			}
			break;
			
			
			
			
			
			
			/**
			 * sending sdo's
			 */

			
			
			
			
			
		case SEND_SDO_REQS:
			writeElapsedTime(BlockSendingStates.SEND_SDO_REQS.name());
			
			if (sendSdoRequestBatch(sdoBatchSize)) {
				
				setBlockSendingState(BlockSendingStates.WAIT_SDO_ACKS);
				

			} else {
				if(getRequestQue().size()==0 && listSdoReqsWaitAck.size()==0) {
					logger.writeInfo(getInfo()+" ALL SDO's ACK'ed !, nothing more to tx or rx");
					setBlockSendingState(BlockSendingStates.SEND_END_OF_BLOCK_REQ);
				} else {
					
					//in case we are only waiting for a couple of acks.
					
					setBlockSendingState(BlockSendingStates.WAIT_SDO_ACKS );

				}
			}
			
			
			
			break;
			
		case WAIT_SDO_ACKS:
			writeElapsedTime(BlockSendingStates.WAIT_SDO_ACKS.name());

			//WAITING FOR sdo acks 
			
			if (checkTimeout(this.sdoResponseTimeoutMs,true)) {

				//We waited too long since setting the state, or last ack received
				
				showWhoIsOutStanding();

				nFailAckMsgCnt++;
				
				
				retryBlockSending(BlockSendingStates.WAIT_SDO_ACKS.name());

			} else {
				
				//quick out if requestque is empty and there has been 
				//at least a wait time since a state change
				     
				//could be big gap between start of block and 1st sdo
				if (getRequestQue().size()==0) {
					// With nothing left to send, the block is ended after 2000 ms in this state
					// even if acks are still outstanding. Those leftovers are re-queued when the
					// stop-of-block echo arrives.
					if(checkTimeout(NORMAL_ACK_RESPONSE_TIME_MS,true)) {
						logger.writeInfo(getInfo()+" ALL SDO's TX'ed !");
						setBlockSendingState(BlockSendingStates.SEND_END_OF_BLOCK_REQ );
					}
					
				}
				
			}
			break;
			
		
		

			/**
			 * sending end of block 
			 */
			 
			 
		case SEND_END_OF_BLOCK_REQ :
			writeElapsedTime(BlockSendingStates.SEND_END_OF_BLOCK_REQ.name());

			message = MicroMessage.createEndOfBlockCommand(
					address, getChannelNo());
			
			try {
				getBacsMessageManager().sendMessage(message);
				
				
				//!!! ensure that global comes AFTER stop of block command !!!!
				
				
				MicroMessage message2 = MicroMessage.createGlobalMasterCommand(
						address, getChannelNo(),4);
				getBacsMessageManager().sendMessage(message2);
				
				setBlockSendingState(BlockSendingStates.WAIT_END_OF_BLOCK);
				
				
				
				
				// The override is lifted only after both end-of-block commands have been queued,
				// then the transmit buffer is flushed.
				getBacsMessageManager().flowControlOverride(false);
				getBacsMessageManager().flushTx();
				
				break;
				
				
			} catch (Exception e) {
				
				e.printStackTrace();
				retryBlockSending(BlockSendingStates.SEND_END_OF_BLOCK_REQ.name());
			}

			
			
			
			
			break;
			
			


			//The idea is to send a stop of block command followed by a poll for bacs
			
			//if the echo of the stop of block is not received in time,
			//the block is restarted; it fails after MAX_CHANNEL_RETRIES retries
			
			//the variable hadToRetry is used to pick up that a retry happened
			//so that a later complete is logged as a retry and not a fail

			
			
		case WAIT_END_OF_BLOCK:
			writeElapsedTime(BlockSendingStates.WAIT_END_OF_BLOCK.name());

			
			// Waiting for the stop-of-block echo reuses the start-of-block timeout. Each expiry
			// costs one retry and restarts the block.
			if (checkTimeout(this.startOfBlockTimeoutMs,true)) {
				
				//end of block loop detection.
				retryBlockSending(BlockSendingStates.WAIT_END_OF_BLOCK.name());
				
			}
			break;
			
		default:
			
			logger.writeWarning("Unknown substate [" + this.blockSendingState + "] in SyncManager!");
			this.resetStateVars();
			
			
		
	}
}
	
	
private synchronized void refreshStateTimer() {
	timeAtLastStateChange=System.currentTimeMillis();
}
	
	
private synchronized void setBlockSendingState(BlockSendingStates newBlockSendingState) {
	
	//if there is a change,  then reset timer
	if(this.blockSendingState!=newBlockSendingState) {
		refreshStateTimer();
		
	}
	
	this.blockSendingState =newBlockSendingState;
	
	// The states that change often during a block are left out of the log.
	if((this.blockSendingState !=BlockSendingStates.SEND_SDO_REQS) &&
			(this.blockSendingState !=BlockSendingStates.WAIT_SDO_ACKS)
			) {
		logger.writeInfo ("------------- "+getInfo()+" "+blockSendingState);
		
	}
}
	
private synchronized long getTimeInStateMillis() {
	return System.currentTimeMillis()-timeAtLastStateChange;
}

private boolean checkTimeout(long timeOutMillis,boolean logTimeout) {
	long timeInState=getTimeInStateMillis();
	// Strictly greater, so a wait of exactly the timeout does not yet expire.
	if(timeInState>timeOutMillis) {
		//timer has expired
		if(logTimeout) {
			logger.writeWarning(timeInState+"");
		}
		
		return true;
	}
	return false;
}
	
	
private void sendStartOfBlock(MicroMessage message) {
	getBacsMessageManager().sendMessage(message);
	getBacsMessageManager().flushTx();
	
}
	
	


/**
 * Removes every waiting entry whose index, type code and id match the response, and returns
 * whether any matched. More than one match is only logged.
 */
private synchronized boolean ackSdo(int tc,int id,SdoResponse sdoResponse) {
	
	boolean ackReceived=false;
	int nAckCnt=0;
	
	List<RequestQueueEntry> itemsToRemove = new ArrayList<RequestQueueEntry>();
	for(RequestQueueEntry e:listSdoReqsWaitAck) {
		
		SdoRequest sdoReq = e.sdoRequest;
		
		//verify it is an ack to entry xx
		
		if(sdoResponse.isIndexEqual(sdoReq)) {
			if((e.typeCode == tc)&&(e.id == id)) {
				logger.writeInfo(getInfo()+" ACK SDO !!!");
				
				itemsToRemove.add(e);

				nAckCnt++;
				
				ackReceived=true;
				
			}
		}
		
	}
	
	//remove them!
	for (RequestQueueEntry i : itemsToRemove) {
		listSdoReqsWaitAck.remove(i);

	}

	
	if(nAckCnt>1) {
		//should never happen!!!
		logger.writeWarning(getInfo()+" duplcate sdo on listSdoReqsWaitAck :"+sdoResponse.toFullDetailString());
	}
	
	
	return ackReceived;
}


	
	

	
private synchronized boolean sendSdoRequestBatch(int count) {
	boolean requestQueueNotEmpty=false;

	// The size check comes first, so no entry is polled once the limit is reached. Each successful
	// send grows the ack list, which ends the loop. With count <= 0 or a full ack list nothing is
	// sent and false is returned.
	while( (listSdoReqsWaitAck.size()<count)&& sendNextSdoRequest()) {
		requestQueueNotEmpty=true;
	}
	
	getBacsMessageManager().flushTx();

	
	return requestQueueNotEmpty;
}

	

	private void showWhoIsOutStanding() {
		for(RequestQueueEntry e:listSdoReqsWaitAck ) {
			
			
			logger.writeWarning("------- "+e.getInfo());
			
			
		}
		
	}


	private boolean sendNextSdoRequest() {
		boolean requestQueueNotEmpty=false;
		if (getRequestQue().size() > 0) {
			RequestQueueEntry e = getRequestQue().poll();
			try {
				// The entry goes on the ack list before it is sent, so a quick response can
				// already be matched. If the send throws, the entry is taken off the ack list
				// and dropped.
				listSdoReqsWaitAck.add(e);
				sendQueuedSdoReadRequest( e.typeCode,e.id,e.sdoRequest);
					
				setProgress(getRequestQue().size());
				logger.writeInfo();
				requestQueueNotEmpty=true;
			} catch (Exception ex) {
				ex.printStackTrace();
				listSdoReqsWaitAck.remove(e);
				
				
			}

		}
		return requestQueueNotEmpty;
	}

	
	private synchronized void reQueueWaitingSdos() {
		int itemCnt=0;
		//Re queue

		if (listSdoReqsWaitAck.size() > 0) {
			
			itemCnt=listSdoReqsWaitAck.size();
			
				for(RequestQueueEntry e:listSdoReqsWaitAck ) {
					logger.writeWarning("reQueue "+e.getInfo()+" "+e.sdoRequest.toFullDetailString());
				 getRequestQue().offer(e);
					
				}
				
				listSdoReqsWaitAck.clear();
				
			
			
		}
		if(itemCnt>0) {
			logger.writeWarning(getInfo()+": Re-TX "+itemCnt+" sdo's");
			for(RequestQueueEntry e:getRequestQue()) {
				logger.writeInfo(getInfo()+": Re-TX "+e.getInfo());
			}
		}

	}

	/**
	 * retryCount starts at MAX_CHANNEL_RETRIES. With 10, the first nine timeouts restart the block
	 * and the tenth fails it.
	 */
	private void retryBlockSending(String message) {
		retryCount--;
		if(retryCount<=0) {
			hadToRetry=false;
			setBlockSendingFailed(message + " "
					+ MAX_CHANNEL_RETRIES+" max retries done");
			
		} else {
			hadToRetry=true;
			logger.writeWarning(message+" "+getInfo());
			setBlockSendingState(BlockSendingStates.SEND_START_OF_BLOCK);
			
			
		}
	}
	


	
	@Override
	public synchronized void setBlockSendingComplete() {
		setBlockSendingState(BlockSendingStates.IDLE);

		if(hadToRetry==true) {
			hadToRetry=false;
			logger.writeInfo("Block sending complete "+getInfo());

		}
		
		super.setBlockSendingComplete();
		
		 // Sync is marked done only when this channel requested it and no requests are left.
		 if(isSyncing()) { // are we the manager requesting syncronisation
			 if(getRequestQue().size() == 0) {
			        setSyncDone();	  
			        	 
			         }  
			   }
		
	}


	@Override
	public synchronized void setBlockSendingFailed(String failReason) {
		String fullFailMessage = String.format(
				"BLOCK SENDING FAILED [Ch= %d]: %s", this.getChannelNo(), failReason);

			
			getBacsMessageManager().flowControlOverride(false);
			
			logger.writeWarning(fullFailMessage+" Clearing request and ack queue "+getInfo());
			
		
			
			// A failed block drops every queued and unacked request. Nothing is re-queued.
			getRequestQue().clear();
			listSdoReqsWaitAck.clear();
			
			setBlockSendingState(BlockSendingStates.IDLE);
			
			super.setBlockSendingFailed(failReason);
	    
	}
	
	
	private void resetStateVars() {
		setBlockSendingState(BlockSendingStates.IDLE);
		listSdoReqsWaitAck.clear();
	}
	
	
	/**
	 * Keeps a per-channel list of reset times in epoch seconds, capped at
	 * tooManyConsecutiveResetsResetCount+6 entries. The error fires when the list holds more than
	 * tooManyConsecutiveResetsResetCount entries and the span from the oldest kept entry to now is
	 * within tooManyConsecutiveResetsTimeInSeconds.
	 */
	private synchronized void checkIfTooManyResets(int channelNo) {
	    if(resetCounter.containsKey(channelNo)== false) {
	        resetCounter.put(channelNo, new ArrayList<Long>());
	    }
	    ArrayList<Long> al = resetCounter.get(channelNo);
	    if (al.size() > tooManyConsecutiveResetsResetCount+5) {
	    	al.remove(0);
	    }

	    Instant currentInstant =Instant.now();
	    long second = currentInstant.getEpochSecond();
	    al.add(second);
	    long secondsDif = second - al.get(0);
	    logger.writeWarning(String.format("secondsDif=%s, resetSize=%d", secondsDif, al.size()));
	    if (secondsDif <= tooManyConsecutiveResetsTimeInSeconds && al.size() > tooManyConsecutiveResetsResetCount) {
	    	fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.TOO_MANY_QUICK_RESETS, "TOO_MANY_QUICK_RESETS");
	    	getBacsMessageManager().getRxWorker().commsReceiver.fireConnectionEvent(ConnectionState.Error,
	    			"Something went wrong with hardware.  Too many quick consecutive resets was detected.");
	    }
    }
	
	
	private void checkFunctionCodes(MicroMessage message) {
		
		// The lock state is updated before isResetSyncCmd(isLocked) below, so a lock status and a
		// reset in the same message are judged with the new state.
		if(message.isStatusLocked()) {
			isLocked=true;
		} else if(message.isCommandUnLock()) {
			isLocked=false;
			
		}
		
		if(message.isResetBackoff()) {
			resetBackoffDetected(message);
		}
		
		if(message.isResetSyncCmd(isLocked)) {
			//reset !
			logger.writeInfo("RX MC RESET: "+message.getInputString());
			logger.writeInfo("SYNC RESET DETECTED");
			String message2="RESET DETECTED "+message.toString()
			+" "+message.getStrings()[2]+" "+message.getStrings()[4];
			resetDetected(message.channel,message2,message);
		}
		
		switch(message.functionCode) {
		case 0://start / end of block echoes
			processFC_MC(message);
			break;
		case 1://polls
			
			// Polls count toward pollCountRequired only after at least one data object has been
			// discovered.
			if (message.isPollFor(14,
					1)
					&&dataObjectDiscovered
					) {
				channelPolls++;
			}
			break;
		case 7://sdo rx
			processFC_SDO_RS(message);
			break;
		default:
			
			break;
			
		}
	}
	
	
	@Override
	public synchronized void resetDetected(int chin, String message, MicroMessage mMessage) {

		
		if(mMessage.isResetSyncCmd(isLocked)) {
			//reset !
			refreshStateTimer();
			// Acts only on a sync reset command. It renews the retry budget and forgets discovered
			// data objects, so discovery starts again.
			retryCount=MAX_CHANNEL_RETRIES;
			dataObjectDiscovered=false;
			dataObjectInfoList.clear();
			
			super.resetDetected(chin, message, mMessage);
			checkIfTooManyResets(chin);
		}
	}
	
	private void resetBackoffDetected(MicroMessage message) {
		
		super.fireMcCommsUpdateEventBackoffListEntry(message.typeCode, message.getSerialNo());
		logger.writeInfo("add reset backoff "+message.deCode(false));
		
	}


	public synchronized void processUpdateMicroMessage(MicroMessage message) {
		
	
		checkFunctionCodes(message);
		
	// During the poll count, the first message from each channel, id and type code marks
	// discovery. It also restarts the state timer that POLL_COUNT_FAILURE_TIME_MS is measured
	// against.
	if	(	isPollsCountStartedBusy()
		) {
		
		
		//check if this is a new data object
		DataObjectInfo dataObjectInfo=new DataObjectInfo(getChannelNo(),message.id,message.typeCode);
		if(!dataObjectInfoList.contains(dataObjectInfo)) {
			
			dataObjectInfoList.add(dataObjectInfo);
			
			synchronized (LockDataObjectDiscovered) {
				dataObjectDiscovered=true;
				refreshStateTimer();
			}
			
		}
		
		
		
	}
	

	fireMcCommsUpdateEventDataObject(
				message.typeCode,
				message.id,
				message.getDataObject(),
				DataObjectState.SDO_VALID);

	}

	@Override
	public void setNewDataObjectDiscovered() {
		// this does nothing for ascii Stream protocol
	}
		
	

	protected void sendRouteTableRequest() throws Exception {
		
		
		logger.writeInfo("REQUEST ROUTETABLE START");
		
		getBacsMessageManager().sendMessage(
			RouteTableMessage.createRouteTableRequest(address));
		getBacsMessageManager().flushTx();
		
		
		try {
		Thread.sleep(100);
		} catch(Exception e) {
			
		}
		logger.writeInfo("REQUEST ROUTETABLE END");
	}
	
	
	protected void sendRouteTableUpdateStart(int tableType) throws Exception {
		
		logger.writeInfo("UPDATE ROUTETABLE START");
		
		getBacsMessageManager().sendMessage(
			RouteTableMessage.createRouteTableUpdateStart(address, tableType));
		getBacsMessageManager().flushTx();
		
		
		try {
		Thread.sleep(100);
		} catch(Exception e) {
			
		}
		logger.writeInfo("UPDATE ROUTETABLE END");
	}
	
	protected void sendRouteTableEntry(int entryIndex, RouteTableEntry routeEntry) throws Exception {
		
		logger.writeInfo("UPDATE ROUTETABLE START");
		
		getBacsMessageManager().sendMessage(
			RouteTableMessage.createRouteTableUpdateEntry(address, entryIndex, routeEntry));
		
		getBacsMessageManager().flushTx();
		
		
		try {
		Thread.sleep(100);
		} catch(Exception e) {
			
		}
		logger.writeInfo("UPDATE ROUTETABLE END");
	}
	
	
	
	
	
	

	
    

	private void resetpoll(int i) {
		this.channelPolls=i;
		this.channelPass=false;
	}
	private boolean haveEnoughPollsOccured() {

		
		synchronized (LockDataObjectDiscovered) {

			// channelPass stays true once set, until a reset clears it through resetpoll or
			// discovery is lost.
			if(!this.dataObjectDiscovered) {
				channelPass=false;
			}
			
			
			
			
			if (channelPolls >= this.pollCountRequired) {
	
				channelPass=true;
			} 
		
		
			return channelPass;
		}
		
		
	}
	
	
	protected void sendMappingTableRequest() throws Exception {
		
		
		logger.writeInfo("REQUEST ROUTETABLE START");
		
		getBacsMessageManager().sendMessage(
				new MappingTableMessage (address,0,0));
		
		
		getBacsMessageManager().flushTx();
		
		
		try {
		Thread.sleep(100);
		} catch(Exception e) {
			
		}
		logger.writeInfo("REQUEST ROUTETABLE END");
	}
	

	
	
	public void request_rt(boolean request) {
		
	}

	
	
	
	@Override
	public synchronized void setStartBlockSending() {
			
		// While a reset is in progress the start is put off and tried again every 1000 ms.
		if(!this.getState().RESET_DETECTED) {
			this.timerStartBlocksending.stop();
			
			//onlty start if not already in progress, and has at least one message waiting and not at start of reset
			if((blockSendingState == BlockSendingStates.IDLE)&&(getRequestQue().size()>0)
					) {

					retryCount = MAX_CHANNEL_RETRIES;
					startRequestQSize=getRequestQue().size();
					sucessAckMsgCnt=0;
					setBlockSendingState(BlockSendingStates.SEND_START_OF_BLOCK);
					super.setStartBlockSending();
			}
			
		
			
		} else {
			//defer startofblocksending by X milliseconds while a reset is in progress.
			this.timerStartBlocksending.reschedule(1000);
		}
		
	}

	@Override
	public synchronized void startPollsCount() {
		
		refreshStateTimer();
		this.resetpoll(0);
		
		super.startPollsCount();
		
	}
	

	protected void do_work() {

		
		
		synchronized(this){
		
			// After a reset, polling starts once 5000 ms pass without a state timer refresh. Host
			// id responses refresh it and so delay this.
			if (this.getState().RESET_DETECTED) {
				
				//not processing, waiting for confirmation that stuff has started after a reset
				
				if (checkTimeout(INITIALISE_TIME_MS,false)) {
					//timed out waiting for host to start up
					startPollsCount();
					
				}
				
				
			} else if (isPollsCountStartedBusy()) {
				
				// Discovery fails only if no data object was seen within 10000 ms of the last
				// state timer refresh.
				if((!this.dataObjectDiscovered)&&checkTimeout(POLL_COUNT_FAILURE_TIME_MS,false)) {
					//discovery failed
					setPollsCountFailed();
					
				} else if (haveEnoughPollsOccured()) {
					//all is good

					setPollsCountDone();
					
				
				}
				
				
			} else {
				
				processBlockSending(); // process execute mode;
				
			}
			
			

		}
		
		try {
			Thread.sleep(10);
		} catch (Exception e) {
			// momentj wakup sleep.
		}
		   
	}
	
	
	 private synchronized void setBlockSendingTotal(int chMsgSize_) {
	}
	
	 private synchronized void processFC_MC(MicroMessage message) {
			switch (this.blockSendingState) {
			case WAIT_START_OF_BLOCK_ECHO:
			
				// Only echoes with type code 15 move the state machine on. Other function-code-0
				// messages are ignored in this state.
				if ( message.typeCode==15) {
					
					// Turns on flow-control override for the duration of the block. It is turned
					// off again after the end-of-block commands, or when the block fails.
					getBacsMessageManager().flowControlOverride(true);
					if (getInfo()!=null) {
						logger.writeWarning(">>>>>>>>>>>>>>>>>>>>> " + getInfo() + 
								" RX START OF BATCH ECHO !!!!");
					
					}
					
					setBlockSendingState(BlockSendingStates.SEND_SDO_REQS);
					
				}
				break;
				
			case WAIT_END_OF_BLOCK:
				
				if ( message.typeCode==15) {
					if (getInfo()!=null) {
						logger.writeWarning("********************* " + getInfo() + 
								" RX STOP OF BLOCK ECHO !!!!");
						
					}
				} else {
					
					break;
				}
				
		// On the stop-of-block echo, anything back on the request queue or still awaiting an ack
		// restarts the block. This does not touch retryCount, so only timeouts use up retries. The
		// block is complete only when both lists are empty.
		if (getRequestQue().size() > 0) {
				
			//items have been stuck back on request queue
		setBlockSendingState(BlockSendingStates.SEND_START_OF_BLOCK // restart loop
								);
		} else if(listSdoReqsWaitAck.size()>0) {
			
			reQueueWaitingSdos();
			
			
			setBlockSendingState(BlockSendingStates.SEND_START_OF_BLOCK // restart loop
					);
			
		} else {
					
					//no more msg, convos done
					setBlockSendingComplete();
					
				}
				break;	

				
				
				
			case IDLE:
				break;
			default:
				//late stop of block echo, or echo for a previously aborted block
				
				break;
			}
		}
	   
		  
	  
	  
	 
	 
	 private synchronized void processFC_SDO_RS(MicroMessage message) {
			
		 
		 logger.writeInfo("RX SDO RSP: "+message.toString());
		 
		 
		 
		 
			// see what step we are at
			switch (this.blockSendingState) {
			// A late ack in IDLE only removes the entry from the ack list. It does not restart
			// block sending.
			case IDLE:
				//late receipt of ack
					    
					boolean ackReceived=false;
				
					
					DataObject bto = message.getDataObject();
					if (bto instanceof SdoResponse) {
						SdoResponse sdoResponse = (SdoResponse) bto;
						
					if ((sdoResponse != null)) {


						
						
						ackReceived=ackSdo(message.typeCode,message.id,sdoResponse);
						
						
					  	if(ackReceived) {
					  		setProgress(getRequestQue().size());
							 logger.writeWarning(getInfo()+
									 " late ACK received in IDLE"
									 +", tc: "
									 +message.typeCode
									 +", id: "
									 +message.id
									 +" : "
									 +sdoResponse.toFullDetailString());
							 
							 
						 }
					}} // END IF ACK TYPE 
				
					
					
					// A host id response is checked for every message handled in IDLE, whether or
					// not it acked a request. It keeps pushing the reset wait further out, or
					// restarts the poll count from zero.
					if((message.getSdoIndex()==HOST_ID_SDO_INDEX)) {
						//HOST READY RESPONSE !!!
						
						 //not processing, waiting for confirmation that stuff has started after a reset
						if(this.getState().RESET_DETECTED) {
							
							refreshStateTimer();
							logger.writeWarning(getInfo()+" reset extended");
							
						} else if (!isPollsCountDone()){
						
					
							refreshStateTimer();
							this.resetpoll(0);
							logger.writeWarning(getInfo()+" poll count extended");
						}
					}
					
					
					break;
			case SEND_START_OF_BLOCK :  // block sending 
			case WAIT_START_OF_BLOCK_ECHO:

			case SEND_SDO_REQS:
				//putting this here since it is possble that not all
				//acks are received in a dead time... ie: sdo requ1, rx3 requests resp, then bacs and nothing more
				//cant just send the end of batch
			case WAIT_SDO_ACKS:
			case SEND_END_OF_BLOCK_REQ:
			case WAIT_END_OF_BLOCK:
				int ackCount=0;
				
				//check if its an ack
				bto = message.getDataObject();
				if (bto instanceof SdoResponse) {
					SdoResponse sdoResponse = (SdoResponse) bto;
	
					
				if (ackSdo(message.typeCode,message.id,sdoResponse)) {
				
					
					setProgress(getRequestQue().size());
					
					sucessAckMsgCnt++;
					
					// Once the outstanding acks drop to MIN_SDO_ACKS_WAITING (4) or fewer, go back
					// and top up the batch. Otherwise restart the state timer, so
					// sdoResponseTimeoutMs counts from the latest ack rather than from the state
					// change.
					if(listSdoReqsWaitAck.size()<=MIN_SDO_ACKS_WAITING) {
						
						logger.writeInfo(getInfo()+" only "+MIN_SDO_ACKS_WAITING+" acks waiting left, ckeck for more to send");
						setBlockSendingState(BlockSendingStates.SEND_SDO_REQS);
					} else {
						refreshStateTimer();
					}
				} else {
					logger.writeWarning("no ack, "+getInfo()+" ACK not found, tc: "
								+message.typeCode
								+", id: "
								+message.id
								+" : "
								+sdoResponse.toFullDetailString());
					
				}}
				
				else {
					logger.writeWarning(getInfo()+" object is not a valid Sdo response, tc: "
							+message.typeCode
							+", id: "
							+message.id
							+" : "
							+bto.toFullDetailString());
				}
				
				
			
				break;

				
				
			default:
				
				
				break;
			}
			
			
			
			
		}
	 
	 long timeDebug=0;
	 
	 private void writeElapsedTime(String message) {
		 
		 long l= System.currentTimeMillis()-timeDebug;
		 timeDebug=System.currentTimeMillis();
	 }
	 
	 
private synchronized boolean  sendQueuedSdoReadRequest(int typeCode, int id,SdoRequest sdoRequest) {
	 
	boolean rst=true;
	
	String cmdIntType="";
	byte cmd_type;
	
	if(sdoRequest.isWrite()) {
		 //send write command
		 cmd_type=Sdo.CMD_WRITE_WITH_RESPONSE;
	} else {
		//send read command
		 cmd_type=Sdo.CMD_READ_WITH_RESPONSE;
		cmdIntType=String.format("read, TC=%s,ID=%s",typeCode,id);

	}
	 
	
	int data[] = null;
	
	try {
		data = sdoRequest.toIntArray(cmd_type);
	} catch (Exception e) {
		logger.writeSevere("|||||||||||||||||||||||||||||||||||||||||||||||Error with toIntArray: "+sdoRequest.toFullDetailString());
		// The exception is rethrown, so the caller's catch drops the entry from the ack list.
		throw e;
	}
	MicroMessage mmSdo = MicroMessage.createMMSdoRequest(address,
			getChannelNo(), 0, typeCode, id,
			data);
	
	getBacsMessageManager().sendMessage(mmSdo);
	
	long pdur=System.currentTimeMillis()-timeSending;
	timeSending=System.currentTimeMillis();
	
	return rst;
}
	 long timeSending=0;
	 
	
		@Override
		public boolean sendGlobalTypeSdoWriteRequest(int ReqTc, SdoRequest sdoRequest) {

			boolean rst = true;
			int id = 0;
			if (sdoRequest.isWrite()) {
				// send type command

				MicroMessage mmSdo = MicroMessage.createMMSdoRequest(address,
						getChannelNo(), 0, ReqTc, id,
						sdoRequest.toIntArray(Sdo.CMD_WRITE_NO_RESPONSE));

				logger.writeInfo("send SdoWriteRequest " + getInfo());
				

				getBacsMessageManager().sendMessage(mmSdo);

			} else {
				throw new IllegalArgumentException("only writeable sdo request data object supported");
			}

			return rst;
		}
	

	
	

	@Override
	public boolean sendSdoRequest(int tc,int id, DataObject dataObject) {
		boolean success=false;
		if(super.sendSdoRequest(tc,id,dataObject)) {
			// Each accepted request pushes the block start 750 ms later, so a burst of requests is
			// gathered into one block that starts 750 ms after the last one.
			this.timerStartBlocksending.reschedule(BLOCK_SENDING_START_EXTEND_TIME_MS); 
			
			
			success=true;
			
		} else {
			logger.writeSevere(getClass().getSimpleName()+" request could not be send !!!");
		}
		return success;
		
		
	}
	

	
    @Override
   	public synchronized void connect() {
    	super.connect();
    	// Discovery starts again on each connect, and the state timer is restarted so the reset
    	// wait starts from now.
    	dataObjectDiscovered=false;
    	refreshStateTimer();
   	}
	
	   @Override
		public synchronized void disconnect() {
		 
		   // The deferred start timer is cancelled first, so it cannot fire on a disconnected
		   // channel.
		   timerStartBlocksending.cancel();
		   
		   super.disconnect();
	   }
	   
	 
	   
	   
	/**
	 * Identifies a data object by channel, id and type code. List.contains relies only on equals.
	 */
	private class DataObjectInfo {
		
		int channelNo,idNo,typeCode;

		public DataObjectInfo(int channelNo_,int idNo_,int typeCode_) {
			channelNo=channelNo_;
			idNo=idNo_;
			typeCode=typeCode_;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof DataObjectInfo) {
				DataObjectInfo doi=(DataObjectInfo)obj;
				
				if((channelNo==doi.channelNo)&&
						(idNo					==doi.idNo)&&
						(typeCode			==doi.typeCode)
						) {
					return true;
				}
				
			}
			return false;
		}
		
	}
	

	
	
	
	enum BlockSendingStates {
		  IDLE, 
		  SEND_START_OF_BLOCK, 
		  WAIT_START_OF_BLOCK_ECHO,
		  SEND_SDO_REQS,
		  WAIT_SDO_ACKS,
		  SEND_END_OF_BLOCK_REQ, 
		  WAIT_END_OF_BLOCK 
		}

		enum TableType {
			RT_UPDATE, MT_UPDATE, LON_UPDATE
		}
		
	
}
