/*
 * Runs a background thread that, every 10 ms and under a shared lock, drives a state machine that
 * syncs or saves a master controller's channels one at a time. For each channel it builds a queue
 * of SDO request messages and sends a start command (code 4). It waits for a typeCode 15 ack,
 * sends the queue in batches, waits until each request is matched by a response, and then sends a
 * stop command (code 3). Timeouts drive up to three retries of unacknowledged requests before the
 * channel is marked failed. Most public entry points only seed the state while idle.
 * processMessage feeds incoming replies into the wait substates and, once idle again, hands
 * finished sync or save results to the owner. Table operations either request the route table and
 * then fall into a full sync, or send prepared table rows one per iteration.
 */
package za.co.tellalix.bacs.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.net.hw.usb.MasterControllerUsbConnector;
import za.co.tellalix.bacs.util.DevLog;

/**
 * 
 * Sync State Machine
 * 
 *
 */
public class SyncManager implements Runnable {
	//States
	private static final int STATE_IDLE = 0;
	/**
	 * Any state above STATE_IDLE counts as busy; the two sync/save states use iterateSubState and
	 * the two table states use iterateTableSubState.
	 */
	private static final int STATE_BUSY_SYNC = 1;
	private static final int STATE_BUSY_SAVE = 2;
	private static final int STATE_BUSY_TABLESYNC  = 3;
	private static final int STATE_BUSY_TABLESAVE = 4;

	//SubStates
	private static final int SUB_STATE_IDLE = 0;
	private static final int SUB_STATE_BUILD_SDO_REQ_LIST = 1;
	private static final int SUB_STATE_SEND_START_REQ = 2;
	private static final int SUB_STATE_WAIT_START_ACK = 3;
	private static final int SUB_STATE_SEND_SDO_REQS = 4;
	private static final int SUB_STATE_WAIT_SDO_ACKS = 5;
	private static final int SUB_STATE_SEND_STOP_REQ = 6;
	private static final int SUB_STATE_WAIT_STOP_ACK = 7;
	private static final int SUB_STATE_CHANNEL_DONE_SUCCESS = 8;
	private static final int SUB_STATE_CHANNEL_DONE_FAIL = 9;
	private static final int SUB_STATE_RESEND_SDO_REQS = 10;
	private static final int SUB_STATE_BUILD_SAVE_SDO_REQ_LIST = 11;
	private static final int SUB_STATE_SENT_TABLE_REQUEST = 12;
	private static final int SUB_STATE_WAIT_TABLE_RESPONSE = 13;
	private static final int SUB_STATE_SENT_TABLE_UPDATE = 14;

	/**
	 * Applies only to connectors whose type is not 1; type 1 connectors send at most 2 requests
	 * per batch.
	 */
	private static final int SDO_BATCH_SIZE = 8; //Max # SDO Req messages consecutively without waiting for ACK

	private static final int MAX_CHANNEL_RETRIES = 3; 
	/**
	 * Not final and shared by every instance: sendSDOBatch sets it to 4000 ms for non-type-1
	 * connectors or 100 ms per sent request for type 1 (2 requests give 200 ms), and
	 * resendSDOBatch raises it to 10000 ms.
	 */
	private static int MAX_SUB_STATE_AGE_MILLIS = 3000;
	/**
	 * Checked only while waiting for the start ack.
	 */
	private static int MAX_START_BATCH_AGE_MILLIS = 10000;
	/**
	 * Checked only while waiting for route table rows; on expiry a full sync is started instead.
	 */
	private static int MAX_RT_UPDATE_AGE_MILLIS = 5000;
	//Table update types
	private static final int RT_UPDATE = 1;
	private static final int MT_UPDATE = 2;
	private static final int LON_UPDATE = 3;



	private Thread gThisThread = null;
	/**
	 * Lock held by the run loop for each whole iteration and by every public entry point, so state
	 * changes from messages and from the thread never interleave.
	 */
	private Object gSyncObj = new Object();	
	private int gState = STATE_IDLE;
	private int gSubState = SUB_STATE_IDLE;
	/**
	 * Index of the channel being processed; advanced in SUB_STATE_CHANNEL_DONE_SUCCESS until it
	 * reaches the connector's channel count.
	 */
	private int gChannel = 0;
	/**
	 * Read later by the Swing dialog runnable, so it holds the channel of the most recent failure
	 * at the time the dialog runs.
	 */
	private int gChannelFailed = 0;
	/**
	 * Requests not yet sent; sendSDOBatch moves them from the head of this queue into
	 * gSdoReqsWaitAck, and ackSdo removes them from there when a matching response arrives.
	 */
	private Vector<MicroMessage> gSdoReqs = null;
	private Vector<MicroMessage> gSdoReqsWaitAck = null;
	/**
	 * Updated by setSubState only on an actual change of substate; all timeout checks measure from
	 * here.
	 */
	private long gSubStateEntryTimeMillis = 0;

	private int gChannelRetryCount = 0;

	private MasterController gOwner;

	/**
	 * Marks that the current channel had a timeout or send failure; it decides both the retry path
	 * and whether the channel ends as failed.
	 */
	private boolean bBatchFailed = false;
	/**
	 * When set, the next start ack leads to SUB_STATE_RESEND_SDO_REQS instead of a fresh batch.
	 */
	private boolean bresend = false;
	private boolean syncFailed;
	/**
	 * One list of save requests per channel, indexed by gChannel.
	 */
	private List<List<MicroMessage>> saveArrayList = null;
	private Vector<BacsMessage> updateTblList  = null;
	/**
	 * Set when a reset command is received; the next setSubState then forces the channel loop to
	 * end as failed.
	 */
	private boolean bresetdetected;
	/**
	 * 0 means nothing to report, 1 success, -1 failure; saveDone uses the same codes, and both are
	 * delivered and cleared by processMessage once idle.
	 */
	private int syncDone = 0;
	private int saveDone = 0;
	/**
	 * Time of the last message handled while idle.
	 */
	private long processts;
	/**
	 * Row count announced by the route table row whose counter is 0.
	 */
	private int gRtsize = 0;
	private boolean bfastsync;
	private int tableUpdate;

	/**
	 * The thread starts at once and idles until one of the start methods sets a busy state.
	 */
	public SyncManager(MasterController owner) {
		gThisThread = new Thread(this);
		gThisThread.setName("syncManager");
		gOwner = owner;
		gSdoReqs = new Vector<MicroMessage>();
		gSdoReqsWaitAck = new Vector<MicroMessage>();
		gThisThread.start();
	}


	/**
	 * Begin Sync to module routine.
	 */
	public void start(boolean bfast) {
		// Assigned before the lock and the busy check, so the flag changes even when the call is
		// ignored because a run is in progress.
		bfastsync = bfast;
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {				
				return;
			}
			else {
				// resetStateVars also sets gState to idle and runs setSubState, so the state and
				// substate must be assigned after it.
				resetStateVars();
				gState = STATE_BUSY_SYNC;
				// Assigned directly rather than through setSubState, so the entry time stays as
				// set during the reset.
				gSubState = SUB_STATE_BUILD_SDO_REQ_LIST;
			}
		}
	}

	/**
	 * Begin Save routine.
	 */
	public void startSave(List<List<MicroMessage>> listtosave) {
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {				
				return;
			}
			else {
				saveArrayList = listtosave;
				resetStateVars();
				gState = STATE_BUSY_SAVE;
				gSubState = SUB_STATE_BUILD_SAVE_SDO_REQ_LIST;
			}
		}
	}
	/**
	 * Stop master sync routine.
	 * 
	 */
	public void stopsync() {
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {
				// Drops any bytes still queued for sending before the state is reset.
				gOwner.getConnector().getSender().clear();
				resetStateVars();	
				DevLog.logNet("SYNC MAN STOPPED!");
			}
		}
	}

	/**
	 * Stop the Sync Manager thread.
	 */
	public void stop() {
		// The run loop exits once gThisThread no longer equals the running thread; the interrupt
		// cuts short its 10 ms sleep.
		Thread tmp = gThisThread;
		gThisThread = null;	
		tmp.interrupt();
	}

	/**
	 * Restarts the timeout clock only when the substate changes, so re-entering the same substate
	 * keeps the old entry time. A lost connection on a non-type-1 connector, or a detected reset,
	 * overrides the requested substate with SUB_STATE_CHANNEL_DONE_FAIL. It also moves gChannel to
	 * the channel count and the retry count to its maximum, so the run ends after this channel.
	 */
	private void setSubState(int subState) {
		if (gSubState != subState) {
			gSubStateEntryTimeMillis = System.currentTimeMillis();
		}
		gSubState = subState;
		if(gOwner.getConnector().getType() != 1) {
			if(!gOwner.getConnector().isConnected()) {
				gSubState = SUB_STATE_CHANNEL_DONE_FAIL;
				gChannel = gOwner.getConnector().getChanelCount();  
				gChannelRetryCount = MAX_CHANNEL_RETRIES;
				bBatchFailed = true;
			}
		}
		if(bresetdetected) {
			gSubState = SUB_STATE_CHANNEL_DONE_FAIL;
			gChannel = gOwner.getConnector().getChanelCount();
			gChannelRetryCount = MAX_CHANNEL_RETRIES;
			bBatchFailed = true;


		}
	}

	private long getTimeInSubStateMillis() {
		return System.currentTimeMillis() - gSubStateEntryTimeMillis;
	}

	/**
	 * Leaves bBatchFailed, gChannelRetryCount, bresetdetected, updateTblList and the pending
	 * syncDone/saveDone results untouched.
	 */
	private void resetStateVars() {
		bresend = false;
		syncFailed = false;
		gState = STATE_IDLE;
		setSubState(SUB_STATE_IDLE);
		gChannel = 0;
		gSdoReqs.clear();
		gSdoReqsWaitAck.clear();
	}

	private boolean isBusy() {
		if (gState > STATE_IDLE) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Removes only the first waiting request that matches the response, so one response acks at
	 * most one request; a response with no match changes nothing.
	 */
	private void ackSdo(MicroMessage pMsg) {
		MicroMessage matched = null;
		for (MicroMessage m : gSdoReqsWaitAck) {
			if (m.matchToSdoRsp(pMsg)) {	
				matched = m;
				break;
			}
		}

		if (matched != null) {
			//Remove the message from the list of requests
			//that are awaiting acks.
			gSdoReqsWaitAck.remove(matched);
			DevLog.logNet("ACK SDO !!!");
		}
	}

	/**
	 * Takes up to the batch size from the head of gSdoReqs and moves each one to the wait list.
	 * Each request is queued on the sender with a single flush at the end. With 19 requests on a
	 * non-type-1 connector this gives batches of 8, 8 and 3. The progress shown is the count still
	 * unsent after each removal.
	 */
	private void sendSDOBatch() throws Exception {
		int msg_tx_count  = 0;
		if(gOwner.getConnector().getType() != 1) {
			if (gSdoReqs.size() < SDO_BATCH_SIZE) {
				msg_tx_count = gSdoReqs.size();
			}
			else {
				msg_tx_count = SDO_BATCH_SIZE;
			}
			MAX_SUB_STATE_AGE_MILLIS = 4000;
		}
		else {
			if (gSdoReqs.size() < 2) {
				msg_tx_count = gSdoReqs.size();
			}
			else {
				msg_tx_count = 2;

			}
			MAX_SUB_STATE_AGE_MILLIS = 100* msg_tx_count;
		}
		DevLog.logNet("SDO BATCH START");
		for (int k = 0; k < msg_tx_count; k++) {
			MicroMessage m = gSdoReqs.remove(0);
			gOwner.setProgress(gSdoReqs.size());
			gOwner.getConnector().getSender().add(m.getBytes());
			gSdoReqsWaitAck.add(m);
		}
		gOwner.getConnector().getSender().flush();
		DevLog.logNet("SDO BATCH END");
	}
	/**
	 * Runs inside the locked iteration, so the 100 ms pause also delays processMessage.
	 */
	private void sendRouteTableRequest() throws Exception {

		DevLog.logNet("REQUEST ROUTETABLE START");
	
		Main.getNetworkModel().sendMessage(new RouteTableMessage(gOwner.getAddress(), 0, 0));
		
		gOwner.getConnector().getSender().flush();
		try{
		Thread.sleep(100);
		}catch(Exception e) {}
		DevLog.logNet("REQUEST ROUTETABLE END");        
	}
	private void sendMappingTableRequest() throws Exception {

		DevLog.logNet("REQUEST ROUTETABLE START");
	
		// Same sequence as sendRouteTableRequest, but with a mapping table message.
		Main.getNetworkModel().sendMessage(new MappingTableMessage(gOwner.getAddress(), 0, 0));
		
		gOwner.getConnector().getSender().flush();
		try{
		Thread.sleep(100);
		}catch(Exception e) {}
		DevLog.logNet("REQUEST ROUTETABLE END");        
	}
	/**
	 * Request complete routingtable from module.
	 */
	public void request_rt(boolean bfast) {

		bfastsync = bfast;
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {				
				return;
			}
			else {
				resetStateVars();
				gState = STATE_BUSY_TABLESYNC;
				gSubState = SUB_STATE_SENT_TABLE_REQUEST;
			}
		}
	}
	/**
	 * Send new routingtable to module.
	 */
	public void update_rt(Vector<RouteTableMessage> str_rt) {
		// Set before the busy check, like bfastsync in start.
		tableUpdate = RT_UPDATE;
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {                              
				return;
			}
			else {
				updateTblList = new Vector();

				// The header message carries the flag 1 and the number of rows that follow, and is
				// sent first, ahead of the rows.
				RouteTableMessage rtm = new RouteTableMessage(gOwner.getAddress(), 1, str_rt.size() );
				updateTblList.add( rtm);
				for(int i = 0;i<str_rt.size();i++){
					updateTblList.add( str_rt.get(i));
				}
				resetStateVars();
				gState = STATE_BUSY_TABLESAVE;
				gSubState = SUB_STATE_SENT_TABLE_UPDATE;
			}
		}       
	}
	/**
	 * Send new mappingtable automatic LON mapping to module.
	 */
	public void send_auto_mt() {
		// Sends the message right away on the caller's thread while holding the lock; gState is
		// not changed, so no table-save run follows.
		tableUpdate = LON_UPDATE;
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {                              
				return;
			}
			else {
				MappingTableMessage artm = new MappingTableMessage(gOwner.getAddress());

				try{
				gOwner.getConnector().sendMessage( artm);                                                
				gOwner.getConnector().getSender().flush();
				try{
					Thread.sleep(100);
				}catch(Exception e){}
				}catch(Exception e) {e.printStackTrace();}
				DevLog.logNet("SYNCMAN SEND AUTO ROUTETABLE END");
			}
		}       
	}
	/**
	 * Send new mappingtable to module.
	 */
	public void send_bacnet_mt(Vector<MappingTableMessage> str_rt) {
		tableUpdate = MT_UPDATE;
		synchronized (gSyncObj) {
			if (gState > STATE_IDLE) {                              
				return;
			}
			else {
				updateTblList = new Vector();
				MappingTableMessage mtm = new MappingTableMessage(gOwner.getAddress(), 1, str_rt.size() );

				updateTblList.add( mtm);
				for(int i = 0;i<str_rt.size();i++){
					updateTblList.add( str_rt.get(i));
				}
				resetStateVars();
				gState = STATE_BUSY_TABLESAVE;
				gSubState = SUB_STATE_SENT_TABLE_UPDATE;
			}
		}       
	}

	/**
	 * Resends only the first unacknowledged request, after clearing the sender. During a sync it
	 * is rebuilt through createSdoRequest with the same destination, channel, type, id and data;
	 * during a save the stored message is sent as is. An empty wait list makes elementAt throw,
	 * and the caller then marks the channel failed.
	 */
	private void resendSDOBatch() throws Exception {
		int msg_tx_count  = 0;
		msg_tx_count = gSdoReqsWaitAck.size();
		DevLog.logNet("RETRY SDO BATCH START [" + msg_tx_count+"]");
		gOwner.getConnector().getSender().clear();
		MicroMessage m = gSdoReqsWaitAck.elementAt(0);
		int[] mdata = m.data;
		int nindex = mdata[1];
		if(gState == STATE_BUSY_SYNC){
			mdata[1] = nindex;
			MicroMessage m2 = MicroMessage.createSdoRequest(m.getDest(), m.getChannel(), 0, m.typeCode, m.id, mdata);
			gOwner.getConnector().sendMessage( m2);
		}
		else if(gState == STATE_BUSY_SAVE)
			gOwner.getConnector().sendMessage(m);

		if(gSdoReqsWaitAck.size() == 0) {
			bresend = false;
			bBatchFailed = false;
			gChannelRetryCount = 0;
			setSubState(SUB_STATE_SEND_SDO_REQS);
		}
		else {
			setSubState(SUB_STATE_WAIT_SDO_ACKS);
			// A resent request gets a 10 s window before the next timeout.
			MAX_SUB_STATE_AGE_MILLIS = 10000;

		}

		DevLog.logNet("RETRY SDO BATCH END");
	}

	/**
	 * On a timeout with a type 1 connector, DTR is also dropped; processFC_MC raises it again on
	 * the next start ack.
	 */
	private void checkForSubStateTimeout() {
		if (getTimeInSubStateMillis() > MAX_SUB_STATE_AGE_MILLIS) {
			setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
			DevLog.logNet("SUB-STATE TIMEOUT!");
			if(gOwner.getConnector().getType() == 1) {
				MasterControllerUsbConnector usbcon = (MasterControllerUsbConnector)gOwner.getConnector();

				usbcon.setDTR(false);
			}
		}
	}

	private void checkForStartBatchTimeout() {
		if (getTimeInSubStateMillis() >  MAX_START_BATCH_AGE_MILLIS) {
			setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
			DevLog.logNet("StartBatch TIMEOUT!"); 
		}
	}

	private void checkForRouteTableTimeout() {
		if (getTimeInSubStateMillis() >  MAX_RT_UPDATE_AGE_MILLIS) {
			// gState is forced to idle first because start ignores the call while busy; an
			// unanswered table request therefore turns into a full sync.
			gState = 0;
			start(bfastsync);
			DevLog.logNet("RT_UPDATE TIMEOUT!"); 
		}
	}


	/**
	 * The lock is held only for one iteration; the 10 ms sleep runs outside it so processMessage
	 * can get in.
	 */
	public void run() {
		while (Thread.currentThread() == gThisThread) {
			synchronized(gSyncObj) {
				iterateState();
			}

			try {				
				Thread.sleep(10);
			}
			catch (Exception npe) { }
		}
	}

	private void iterateState() {
		switch (gState) {
		case STATE_IDLE:
			break;
		case STATE_BUSY_SYNC:
		case STATE_BUSY_SAVE:
			iterateSubState();
			break;
		case STATE_BUSY_TABLESYNC:
		case STATE_BUSY_TABLESAVE:
			iterateTableSubState();
			break;
		default:
			DevLog.logNet("WARNING: Unknown state [" + gState + "] in SyncManager!"); 
			resetStateVars();
			break;
		}
	}

	/**
	 * Drives the route table request and the row-by-row table updates; a failure here just logs
	 * and resets to idle without retries.
	 */
	private void iterateTableSubState() {
		BacsMessage rtm;
		switch (gSubState) {
		case SUB_STATE_SENT_TABLE_REQUEST:  
			try {

				sendRouteTableRequest();

			}
			catch(Exception e) {
				e.printStackTrace();
				// Falls back to a full sync when the request cannot be sent.
				gState = 0;
				start(bfastsync);
			}
			setSubState(SUB_STATE_WAIT_TABLE_RESPONSE);

			break;
		case SUB_STATE_WAIT_TABLE_RESPONSE:
			checkForRouteTableTimeout();
			break;
		case SUB_STATE_SENT_TABLE_UPDATE:
			// An empty list means every row has gone out; the run ends here, and the state goes
			// back to idle.
			if(updateTblList.size() == 0) {
				gState = STATE_IDLE;
				setSubState(SUB_STATE_IDLE);
				if(tableUpdate == RT_UPDATE)
					DevLog.logNet("UPDATE ROUTINGTABLE END");
				else if(tableUpdate == MT_UPDATE) {
					DevLog.logNet("UPDATE BACnet MAPPINGTABLE END");
					gOwner.getConnector().disconnect();
				}
				else if(tableUpdate == LON_UPDATE)
					DevLog.logNet("UPDATE LON MAPPINGTABLE END");
				break;
			}
			rtm = updateTblList.get(0);

			try {
				gOwner.getConnector().sendMessage( rtm);
				gOwner.getConnector().getSender().flush();
				// A row is removed only after it was sent and flushed, so a row whose send throws
				// stays at the head and is tried again on the next iteration.
				updateTblList.remove(0);
				try{
					Thread.sleep(100);
				}catch(Exception e){}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			DevLog.logNet("SYNCMAN [" + updateTblList.size() + "] TABLE UPDATE TO GO !"); 
			// The substate is unchanged, so the entry time is not reset.
			setSubState(SUB_STATE_SENT_TABLE_UPDATE);
			gOwner.setProgress(updateTblList.size());

			break;
		case SUB_STATE_CHANNEL_DONE_FAIL:
			DevLog.logNet("TABLE REQUEST/UPDATE FAILED");
			bresetdetected = false;
			bBatchFailed = false;
			gChannelRetryCount = 0;
			resetStateVars();
			break;
		default:
			break;
		}
	}
	private void iterateSubState() {
		MicroMessage m = null;

		switch (gSubState) {
		case SUB_STATE_IDLE:
			break;
		case SUB_STATE_BUILD_SDO_REQ_LIST:
			// Inactive nodes are logged and skipped; a disabled or empty channel yields no
			// requests and goes straight to success without start or stop commands.
			Vector<Node> nl = gOwner.getChannel(gChannel).getAllNodes();
			boolean isDisabled = !gOwner.getChannel(gChannel).isEnabled();
			gOwner.setProgress(0);
			gSdoReqs.clear();
			gSdoReqsWaitAck.clear();

			if (!isDisabled && nl.size() > 0) {
				for (Node n : nl) {
					if (!n.isActive()) {
						DevLog.logNet("Channel " + (gChannel+1) + ". " + n.toString() + " not updated " + n.getMCAddress());
						continue;
					}
					gSdoReqs.addAll(MicroMessage.buildSdoReqs(n));
					// The filter runs after each node over the whole accumulated queue and keeps
					// typeCode 10 requests with SDO index 1 plus any request with index 3; earlier
					// kept requests pass again unchanged.
					if(bfastsync) {
						// fast sync keeps only a subset of the requests
						Vector<MicroMessage> tmpSdoReqs = new Vector<MicroMessage>();
						for (MicroMessage mm : gSdoReqs) {
							if (mm.typeCode == 10 && mm.getSdoIndex() == 1) {
								tmpSdoReqs.add(mm);
							}
							else if(mm.getSdoIndex() == 3) {
								tmpSdoReqs.add(mm);
							}
						}
						gSdoReqs.clear();
						gSdoReqs.addAll(tmpSdoReqs);

					}

				}
			}
			for (MicroMessage sdo_req: gSdoReqs) {
				sdo_req.setHeaderBit(1);
			}
			if (gSdoReqs.size() == 0) {
				bBatchFailed  = false;
				setSubState(SUB_STATE_CHANNEL_DONE_SUCCESS);
				break;
			}
			else {
				DevLog.logNet("SYNCMAN [" + gSdoReqs.size() + "] TO GO !"); 
				setSubState(SUB_STATE_SEND_START_REQ);
				gOwner.setProgress(gSdoReqs.size());
				break;
			}
		case SUB_STATE_SEND_START_REQ:
			DevLog.logNet("START BATCH [" + gChannel + "] REQ"); 
			// The start command carries header bit 1, like the requests; the stop command uses
			// code 3 with header bit 2.
			m = MicroMessage.createGlobalMasterCommand(gOwner.getAddress(), gChannel, 4);
			m.setHeaderBit(1);

			try {
				// Type 1 connectors get the start command twice.
				if(gOwner.getConnector().getType() == 1) {
					gOwner.getConnector().sendMessage( m);
					gOwner.getConnector().sendMessage( m); // try 2 times..
				}
				else
					gOwner.getConnector().sendMessage( m);
				
				gOwner.getConnector().getSender().flush();       

				setSubState(SUB_STATE_WAIT_START_ACK);
			}
			catch(Exception e) {
				e.printStackTrace();
				setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
			}
			break;
		// processFC_MC leaves this substate when a typeCode 15 reply arrives; otherwise the longer
		// start-batch timeout applies.
		case SUB_STATE_WAIT_START_ACK:
			checkForStartBatchTimeout();
			break;
		case SUB_STATE_SEND_SDO_REQS:
			// Three outcomes: if requests remain, send a batch and wait for acks; if all are sent
			// and acked, stop the channel; if all are sent but some are unacked, keep waiting.
			if (gSdoReqs.size() > 0) {
				try {
					sendSDOBatch();
				}
				catch(Exception e) {
					e.printStackTrace();
					setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
				}

				setSubState(SUB_STATE_WAIT_SDO_ACKS);
				break;
			}
			else {
				if (gSdoReqsWaitAck.size() == 0) {
					setSubState(SUB_STATE_SEND_STOP_REQ);
					break;
				}
				setSubState(SUB_STATE_WAIT_SDO_ACKS);
				break;
			}
		// processFC_SDO_RS returns to SUB_STATE_SEND_SDO_REQS once every request in the batch is
		// acked; otherwise the timeout leads to the retry path.
		case SUB_STATE_WAIT_SDO_ACKS:
			checkForSubStateTimeout();
			break;

		case SUB_STATE_SEND_STOP_REQ:
			DevLog.logNet("STOP BATCH [" + gChannel + "] REQ"); 
			m = MicroMessage.createGlobalMasterCommand(gOwner.getAddress(), gChannel, 3);
			m.setHeaderBit(2);
			
			try {
				// Type 1 connectors get the stop command twice and then drop DTR.
				if(gOwner.getConnector().getType() == 1) {
					gOwner.getConnector().sendMessage( m);
					gOwner.getConnector().sendMessage( m); // try 2 times..
					MasterControllerUsbConnector usbcon = (MasterControllerUsbConnector)gOwner.getConnector();
					usbcon.setDTR(false);

				}
				else
					gOwner.getConnector().sendMessage( m);
				
				gOwner.getConnector().getSender().flush();
				// The channel counts as done right after the stop command is flushed, without
				// waiting for a stop ack.
				setSubState(SUB_STATE_CHANNEL_DONE_SUCCESS);
			}
			catch(Exception e) {
				e.printStackTrace();
				setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
			}

			break;
		case SUB_STATE_WAIT_STOP_ACK:
			checkForSubStateTimeout();
			break;

		case SUB_STATE_CHANNEL_DONE_SUCCESS:
			// A channel with a nonzero retry count no higher than the maximum goes back to waiting
			// for a start ack if bBatchFailed is set. Without bBatchFailed it stays in this
			// substate. It moves on only when the count is 0 or has passed the maximum.
			if ((gChannelRetryCount >0 && gChannelRetryCount <= MAX_CHANNEL_RETRIES && bBatchFailed)) {
				setSubState(SUB_STATE_WAIT_START_ACK);
				break;
			}else if (gChannelRetryCount <= MAX_CHANNEL_RETRIES && gChannelRetryCount!=0)
				break;
			// On failure, a dialog is queued on the Swing thread only when no connections frame
			// exists, and the channel's queues and progress are cleared.
			if (bBatchFailed) {
				gChannelFailed = gChannel ;
				gOwner.setProgress(0);
				ServerConnectionsFrame serverFrame = Main.getConnectionsFrame();
				if(serverFrame == null){

					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
									
							// Failed channels 0 to 3 get a prompt to disable the channel and reset
							// the controller; any higher channel gets only a general warning.
							if(gChannelFailed>=0 && gChannelFailed<=MAX_CHANNEL_RETRIES) {
								int nans = JOptionPane.showConfirmDialog(Main.getActiveFrame(), "SYNC failed on channel "+(gChannelFailed+1)+". Disable Channel?",
									"Sync Error",JOptionPane.YES_NO_OPTION);
	
								if(nans == JOptionPane.YES_OPTION) {
									gOwner.getChannel(gChannelFailed).setState(false);
									Main.getProjectHandler().getNetworkViewFrame().setChButton(gChannelFailed, false);   
								
									gOwner.sendReset();
								}
							}
							else {
								gChannelFailed = (int)MAX_CHANNEL_RETRIES;
								JOptionPane.showMessageDialog(Main.getActiveFrame(), "Sync failed. Check or disable channels","Sync Failed",JOptionPane.WARNING_MESSAGE);
							}
						
						}
					});
				}
				bresend = false;
				gSdoReqs.clear();
				gSdoReqsWaitAck.clear();
				gOwner.setProgress(0);
				syncFailed = true;
			}
			if(gSdoReqsWaitAck.size() > 0) gSdoReqsWaitAck.clear();
			gChannel += 1;
			gChannelRetryCount = 0;
			// After the last channel the result is stored as 1 or -1 for sync or save, and the
			// manager goes idle; the owner hears of it only when processMessage next runs while
			// idle.
			if (gChannel >= gOwner.getConnector().getChanelCount()) {
				bresetdetected  = false;
				if (gState == STATE_BUSY_SYNC) {					
					if(syncFailed) {
						syncDone = -1;
					}
					else 
						syncDone= 1;
				}
				else if (gState == STATE_BUSY_SAVE) {
					if(syncFailed)
						saveDone = -1;
					else 
						saveDone = 1;
				}
				resetStateVars();
				DevLog.logNet("SYNC COMPLETE [" + gOwner.getAddress() + "]");  

				break;
			}
			if (gState == STATE_BUSY_SYNC) {										
				setSubState(SUB_STATE_BUILD_SDO_REQ_LIST);
				break;
			}
			else {
				setSubState(SUB_STATE_BUILD_SAVE_SDO_REQ_LIST);
				break;
			}
		case SUB_STATE_CHANNEL_DONE_FAIL:
			// Each failure raises the retry count. Counts 1 to 3 with unacked requests restart the
			// batch with bresend set, so the start ack leads to a resend. A fourth failure sets
			// the count to 4, and SUB_STATE_CHANNEL_DONE_SUCCESS then treats the channel as
			// failed.
			gChannelRetryCount++;
			if (gChannelRetryCount <= MAX_CHANNEL_RETRIES && gSdoReqsWaitAck.size() != 0) {
				try {
					//Restart the batch and resend the unacknowledged requests
					bresend = true;
					setSubState(SUB_STATE_SEND_START_REQ);
					bBatchFailed = true;
					DevLog.logNet("RETRY " + gChannelRetryCount + " of " + MAX_CHANNEL_RETRIES);
					break;
				}
				catch (Exception ignore) {
					setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
					break;
				}
			}
			gOwner.getConnector().getSender().clear();
			bBatchFailed = true;
			if (gSdoReqsWaitAck.size() != 0 && gChannelRetryCount == MAX_CHANNEL_RETRIES) {
				setSubState(SUB_STATE_SEND_STOP_REQ);
				break;
			}
			// Cleared before setSubState so that a pending reset flag does not force this
			// transition back to failure.
			bresetdetected = false;
			setSubState(SUB_STATE_CHANNEL_DONE_SUCCESS);
			break;
		case SUB_STATE_RESEND_SDO_REQS:						  
			try {
				//Try to resend last batch
				resendSDOBatch();
			} 
			catch (Exception e) {				
				setSubState(SUB_STATE_CHANNEL_DONE_FAIL);
			}
			break;

		case SUB_STATE_BUILD_SAVE_SDO_REQ_LIST:
			// Index 5 save requests are kept only for the first occurrence of each loop number and
			// id pair. The 16 by 17 table needs loopNo in 0 to 15 and id in 0 to 16, and
			// saveArrayList needs an entry for every channel index.
			gSdoReqs.clear();
			gSdoReqsWaitAck.clear();
			int[][] chlpids = new int[16][17];
			List<MicroMessage> newSaveArrayList = new ArrayList<MicroMessage>();
			boolean isDisabled1 = !gOwner.getChannel(gChannel).isEnabled();
			for(int i = 0; i< saveArrayList.get(gChannel).size(); i++) {
				MicroMessage mm = saveArrayList.get(gChannel).get(i);
				int id = mm.id;
				int lp = mm.loopNo ;
				int idx = mm.data[1];
				// index 5 requests are kept only once per loop and id
				if(chlpids[lp][id] == 0 && idx == 5) {
					chlpids[lp][id]++;
					newSaveArrayList.add(mm);
				}
				else if(idx != 5) {
					newSaveArrayList.add(mm);
				}
			}
			gSdoReqs.addAll(newSaveArrayList);
			if (gSdoReqs.size() == 0) {
				bBatchFailed  = false;
				setSubState(SUB_STATE_CHANNEL_DONE_SUCCESS);
				break;
			}
			else {
				DevLog.logNet("SYNCMAN [" + gSdoReqs.size() + "] TO GO !"); 
				setSubState(SUB_STATE_SEND_START_REQ);
				gOwner.setProgress(gSdoReqs.size());
				break;
			}
		default:
			DevLog.logNet("WARNING: Unknown substate [" + gSubState + "] in SyncManager!"); 
			resetStateVars();
			break;
		}
	}

	/**
	 * The row with counter 0 sets the expected size, and the row whose counter equals that size
	 * starts a full sync; with a row_count of 5, the row with counter 5 does this.
	 */
	private void processRT_Entry(RouteTableMessage rm) {
		if(rm.counter == 0) {
			gRtsize = rm.row_count;
			DevLog.logNet("ROUTETABLE SIZE: " +gRtsize);
		}
		switch (gSubState) {


		case SUB_STATE_WAIT_TABLE_RESPONSE:
			DevLog.logNet("GOT ROUTETABLE ROW "+(rm.counter+1));      
			if(rm.counter == gRtsize) {
				gState = 0;
				start(bfastsync);
			}
			break;
		}

	}

	private void processFC_MC(MicroMessage pMsg) {
		// The flag is set whatever the substate is, and takes effect at the next setSubState call.
		if (pMsg.isResetCmd()) {
			DevLog.logNet("SYNC RESET DETECTED"); 
			bresetdetected = true;
		}
		switch (gSubState) {
		case SUB_STATE_WAIT_START_ACK:

			// typeCode 15 is the ack; on type 1 connectors it also raises DTR before requests are
			// sent.
			if (pMsg.typeCode == 15) {
				if(gOwner.getConnector().getType() == 1) {
					MasterControllerUsbConnector usbcon = (MasterControllerUsbConnector)gOwner.getConnector();

					usbcon.setDTR(true);

				}
				DevLog.logNet("GOT START ACK !!!!");

				if (bresend && gSdoReqsWaitAck.size() != 0) {
					setSubState(SUB_STATE_RESEND_SDO_REQS);
				}
				else
					setSubState(SUB_STATE_SEND_SDO_REQS);
			}                                                                                                                
			break;
		case SUB_STATE_WAIT_STOP_ACK:
			if (pMsg.typeCode == 15) {
				DevLog.logNet("GOT STOP ACK !!!!");
				setSubState(SUB_STATE_CHANNEL_DONE_SUCCESS);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Responses from other channels are ignored, but the all-acked check still runs.
	 */
	private void processFC_SDO_RS(MicroMessage pMsg) {

		switch (gSubState) {
		case SUB_STATE_WAIT_SDO_ACKS:

			if (pMsg.getChannel() == gChannel) {
				ackSdo(pMsg);
			}

			if (gSdoReqsWaitAck.size() == 0) {
				DevLog.logNet("ALL SDO's ACK'ed !"); 
				
				// A batch that recovers after a retry clears the retry markers, so the channel can
				// still end as a success.
				if(bBatchFailed) {
					bresend  = false;
					bBatchFailed = false;
					gChannelRetryCount = 0;
				}
				setSubState(SUB_STATE_SEND_SDO_REQS);

			}
			else if(bresend) {
				setSubState(SUB_STATE_SEND_START_REQ);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Handles a received message and reports finished sync or save runs.
	 * 
	 * @param pMsg the received message
	 */
	public void processMessage(BacsMessage pMsg) {
		// While idle, any incoming message is used only to deliver pending results and is then
		// dropped. A fast sync always reports 2, whether it succeeded or failed. While busy,
		// function code 7 goes to the SDO response handler and function code 0 to the master
		// command handler, and route table messages go to processRT_Entry.
		MicroMessage mm = null;
		synchronized (gSyncObj) {
			if (pMsg.isType_MM()) {
				mm = (MicroMessage)pMsg;


			}
			if (!isBusy()) {
				long now = System.currentTimeMillis();
				
				if(gState > 0) {
					if(now - processts > 150)
						DevLog.logNet("______________________________ > 150____________"+(now - processts));
					if((pMsg.isType_MM() && (!((MicroMessage)mm).isSDO_RQ() || !((MicroMessage)mm).isSDO_RS()))) {
						DevLog.logNet("!pMsg.isSDO_RQ() || !pMsg.isSDO_RS() "+pMsg);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				processts = now;
				if(syncDone != 0) {
					if(bfastsync)
						syncDone = (int)2;
						gOwner.notifySyncDone(syncDone);
						syncDone = 0;
				}
				if(saveDone != 0) {
					gOwner.notifySaveDone(saveDone >0 ?true:false);
					saveDone = 0;
				}
				return;
			}
			if (pMsg.isType_MM()) {
				switch (((MicroMessage)mm).functionCode) {
				case 7:
					processFC_SDO_RS(((MicroMessage)mm));
					break;
				case 0:
					processFC_MC(((MicroMessage)mm));
					break;

				}
			}
			else if(pMsg.isType_RT()) {
				RouteTableMessage rm = (RouteTableMessage)pMsg;
				processRT_Entry(rm);
			}
		}
	}

}
