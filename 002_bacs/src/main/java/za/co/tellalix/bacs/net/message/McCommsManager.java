/*
 * Connects a set of communication channels to application listeners. A subclass creates the
 * channels, messageEvent queues incoming BacsMessages, and do_work drains that queue through the
 * subclass's processBacsMessageUpdate while also running queued listener notifications and send
 * requests. Per-channel callbacks arrive through MyMcCommsChannelUpdateEventListener, which
 * combines them over all channels into one shared McCommsState for polls counting, sync and block
 * sending, and queues a state event for each change. A timer asks for the route table after the
 * first completed sync and after each completed block sending. mcCommsConnect creates the channels
 * that sends and checks rely on, and mcCommsDisconnect tears the same steps down.
 */
package za.co.tellalix.bacs.net.message;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.bacs.net.mlm.FeatureSet;
import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.bacs.net.mlm.McCommsChannel;
import za.co.tellalix.bacs.net.mlm.McCommsState;
import za.co.tellalix.bacs.net.mlm.NodeType;
import za.co.tellalix.bacs.net.mlm.flash.BootloaderCommand;
import za.co.tellalix.bacs.net.mlm.flash.FileParser;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;

/**
 * Subclasses supply the channels, the flash filename, message processing, the route table request
 * and the file updates, while this class coordinates the channels.
 */
public abstract class McCommsManager extends Worker implements  MessageEventListener {
	/**
	 * Callbacks through which the manager reports to the application. Apart from
	 * mcCommsUpdateEventDataObject, which is called directly on the caller's thread, they are
	 * invoked from runnables queued on fireEventQueue and run by do_work.
	 */
	public static interface McCommsUpdateEventListener extends EventListener {
		public void mcCommsUpdateEventRouteTable(RouteTable updatedRouteTable);
		public void mcCommsUpdateEventRouteTableMaxEntries(int routeTableMaxEntries);
		public void mcCommsUpdateEventFeatureSet(FeatureSet.Feature updatedFeature,String featureInfo);
		public void mcCommsUpdateEventDataObject(int channelNo,int type,int id,DataObject so,DataObjectState oldState);
		public void mcCommsUpdateEventBackoffListEntry(int channelNo,int busyRsn,String serial);
		public void mcCommsUpdateEventState(McCommsState changed,McCommsState all,Object payload);
		public void mcCommsUpdateEventChannelState(int channelNo,int newState);
		public void mcCommsUpdateEventChannelProgress(int channelNo,int progressCount);
		public void mcCommsUpdateEventChannelFlashUpdateState(int channelNo,int newState);	
		public void mcCommsUpdateEventChannelFlashUpdateProgress(int channelNo,int progressCount,int totalCount);
		public void mcCommsUpdateEventError(MasterController.ErrorOrInfoType errorOrInfo,Object... args);

	}
	private static LharLogger logger=new LharLogger(McCommsManager.class);

	/**
	 * Manager-wide state combined from all channels; the set and start methods below change it,
	 * and it is cloned before listeners see it.
	 */
	private McCommsState state=new McCommsState();


	private int UPDATE_QUEUE_SIZE=60;
	/**
	 * Bounded at 60 and created as a fair queue in the constructor; messageEvent drops messages
	 * once it is full rather than blocking the caller.
	 */
	private ArrayBlockingQueue<BacsMessage> updateQue=null;

	protected abstract McCommsChannel createChannel(int channelNo);
	private BacsMessageManager bacsMessageManager;
	/**
	 * Copy-on-write, so a listener added or removed while an event is being dispatched does not
	 * disturb the loop in progress, because each loop iterates a snapshot.
	 */
	private final CopyOnWriteArrayList<McCommsUpdateEventListener> mcCommsEventListeners=new CopyOnWriteArrayList<>();

	/**
	 * Filled only by createChannels and emptied by mcCommsDisconnect; every isChannel check
	 * iterates it, so an empty list makes the all-channels checks true.
	 */
	protected final CopyOnWriteArrayList<McCommsChannel> mcCommsChannelList=new CopyOnWriteArrayList<>();

	protected DeviceAddress address;
	private int noOfChannels = 0;
	/**
	 * Holds listener notifications and send requests as runnables, so they run one per do_work
	 * call on the worker's thread; offers beyond 1575 entries are dropped with a severe log.
	 */
	private ArrayBlockingQueue<Runnable> fireEventQueue = new ArrayBlockingQueue<>(1575);
	private final static int EVENT_QUEUE_SIZE = 1575;

	public McCommsManager ( String name, BacsMessageManager mgr,DeviceAddress address, int noOfChannels) {
		super(name);
		this.address = address;
		this.bacsMessageManager = mgr;
		this.noOfChannels = noOfChannels;
		updateQue = new ArrayBlockingQueue<BacsMessage> (UPDATE_QUEUE_SIZE, true);

		// The callback is timerDelayedRoutingTableRequestTick, which resets the delay, stops the
		// timer and asks the subclass for the route table.
		timerDelayedRoutingTableRequest=new LharTimer("timerDelayedRoutingTableRequest",new Runnable() {
			public void run() {
				timerDelayedRoutingTableRequestTick();
			}
		});

	}
	@XmlTransient
	private LharTimer timerDelayedRoutingTableRequest;
	/**
	 * Each channel gets its own new MyMcCommsChannelUpdateEventListener, and the field keeps only
	 * the last one created. Calling this again appends more channels, since only disconnect clears
	 * the list.
	 */
	private void createChannels(int count) {
		for (int i = 0; i < count; i++) {
			McCommsChannel channel = createChannel(i);
			myMcCommsChannelUpdateEventListener = new MyMcCommsChannelUpdateEventListener();
			channel.addMcCommsChannelEventListener(myMcCommsChannelUpdateEventListener);
			mcCommsChannelList.add(channel);
		}
	}

	protected MyMcCommsChannelUpdateEventListener myMcCommsChannelUpdateEventListener;
	/**
	 * Returns true only when a channel with that number exists and its own startAutoSync reports
	 * success; an unknown number gives false.
	 */
	public boolean startAutoSync(int channelNo) {
		boolean ok=false;
		McCommsChannel c=findChannel(channelNo);
		if (c!=null) {
			if (c.startAutoSync()) {
				ok=true;
			}
		}
		return ok;
	}
	/**
	 * Same pattern as startAutoSync: false for an unknown channel number or when the channel
	 * refuses.
	 */
	public boolean startSync(int channelNo) {
		boolean ok=false;
		McCommsChannel c=findChannel(channelNo);
		if (c!=null) {
			if (c.startSync()) {
				ok=true;
			}
		}
		return ok;
	}
	/**
	 * Wires the shared BacsMessageManager and the subclass's flash filename into the updater
	 * alongside the caller's arguments.
	 */
	public FlashUpdater createFlashUpdater(FileParser flashUpdateBin,Boolean keepBacklistValues[],List<Integer> channelList,String flashUpdateFilename,DeviceAddress devAddr) {
		FlashUpdater flashUpdater=new FlashUpdater(flashUpdateBin, keepBacklistValues, channelList, flashUpdateFilename, bacsMessageManager, devAddr,getFlashFilename());
		return flashUpdater;
	}
	public BootloaderCommand createBootloaderCommand(Boolean keepBlacklistValues[],DeviceAddress devAddr) {
		BootloaderCommand bootloaderCommand=new BootloaderCommand(bacsMessageManager, keepBlacklistValues, devAddr);
		return bootloaderCommand;
	}
	protected abstract String getFlashFilename();
	protected ArrayBlockingQueue<BacsMessage> getUpdateQue() {
		return updateQue;
	}
	protected McCommsState getState() {
		return state;
	}
	/**
	 * True if any channel is busy; stops at the first busy one.
	 */
	protected boolean isBusy() {
		boolean busy=false;
		for (McCommsChannel c:mcCommsChannelList) {
			if (c.isBusy()) {
				busy=true;
				break;
			}
		}
		return busy;
	}
	/**
	 * True while a polls count is running: started, not yet done, and no reset seen. A reset makes
	 * this false, so the next polls-count-started callback restarts the count through
	 * startPollsCount.
	 */
	protected boolean isPollsCountStartedBusy() {
		return state.POLLS_COUNT_STARTED && !state.POLLS_COUNT_DONE && !state.RESET_DETECTED;
	}

	/**
	 * True when every channel reports its polls count done; with no channels it is true.
	 */
	protected boolean isChannelPollsCountDone() {
		boolean done=true;
		for (McCommsChannel c:mcCommsChannelList) {
			if (!c.isPollsCountDone()) {
				done=false;
				break;
			}
		}
		return done;
	}
	/**
	 * Unlike the sync check, this needs every channel to have failed, so one channel that did not
	 * fail makes it false. With no channels it returns true, so setPollsCountDone is then skipped.
	 */
	protected boolean isChannelPollsCountFailed() {
		boolean failed=true;
		for (McCommsChannel c:mcCommsChannelList) {
			if (!c.getState().POLLS_COUNT_FAILED) {
				failed=false;
				break;
			}
		}
		return failed;
	}
	protected boolean isChannelSyncDone() {
		boolean done=true;
		for (McCommsChannel c:mcCommsChannelList) {
			if (!c.isSyncDone()) {
				done=false;
				break;
			}
		}
		return done;
	}
	/**
	 * True as soon as any one channel reports sync failed, so a single failing channel fails the
	 * whole sync.
	 */
	protected boolean isChannelSyncFailed() {
		boolean failed=false;
		for (McCommsChannel c:mcCommsChannelList) {
			if (c.isSyncFailed()) {
				failed=true;
				break;
			}
		}
		return failed;
	}
	/**
	 * Started but not done. setBlockSendingComplete clears STARTED, so after a completion this is
	 * false and the next started callback begins a fresh phase.
	 */
	protected boolean isBlockSendingStartedAndBusy() {
		return state.BLOCK_SENDING_STARTED && !state.BLOCK_SENDING_DONE;
	}
	protected boolean isSyncing() {
		return state.SYNC_STARTED;
	}
	protected boolean isChannelBlockSendingComplete() {
		boolean complete=true;
		for (McCommsChannel c:mcCommsChannelList) {
			if (!c.isBlockSendingDone()) {
				complete=false;
				break;
			}
		}
		return complete;
	}
	/**
	 * Handles at most one incoming message and one queued runnable per call. Exceptions from
	 * message processing are logged and swallowed, but one thrown by a queued runnable is not
	 * caught here. The 10 ms sleep is skipped while runnables remain queued, so a backlog drains
	 * without pauses.
	 */
	protected void do_work() {
		BacsMessage msg=updateQue.poll();
		if (msg!=null) {
			try {
				processBacsMessageUpdate(msg);
			}
			catch (Exception ex) {
				logger.writeSevere(ex);
			}
		}

		Runnable fireEvent=fireEventQueue.poll();
		if (fireEvent!=null) {
			fireEvent.run();
		}

		try {
			if (fireEventQueue.size()==0) {
				Thread.sleep(10);
			}
		}
		catch (Exception ex) {

		}

	}

	/**
	 * Linear search that returns the first channel whose number matches, or null. Numbers come
	 * from the loop index in createChannels, so a list created once runs from 0 to noOfChannels-1.
	 */
	protected McCommsChannel findChannel(int channelNo) {
		McCommsChannel found=null;
		for (McCommsChannel c:mcCommsChannelList) {
			if (c.getChannelNo()==channelNo) {
				found=c;
				break;
			}
		}
		return found;
	}
	protected void logChannelInfoStr(String info) {
		for (McCommsChannel channel:mcCommsChannelList) {
			logger.writeInfo(info+" > "+channel.getInfo());
		}
	}
	/**
	 * Listener entry point registered with the BacsMessageManager in mcCommsConnect; it only
	 * queues the message and leaves processing to do_work. offer does not block: with 60 messages
	 * waiting, the new one is dropped and logged at fine level.
	 */
	public void messageEvent(MessageEvent evt) {
		BacsMessage msg=(BacsMessage) evt.getSource();
		if (msg.isType_MM()) {
			MicroMessage mm= (MicroMessage) msg;
		}
		if (!updateQue.offer(msg)) {
			logger.writeFine(address+" Message Que Full");
		}
	}
	protected abstract void processBacsMessageUpdate(BacsMessage msg);
	
	/**
	 * Has no null check, so a channel number with no channel raises NullPointerException here,
	 * unlike the send helpers, which ignore unknown channels.
	 */
	public void setNewDataObjectDiscovered(int channelNo) {
		findChannel(channelNo).setNewDataObjectDiscovered();
	}
	public void sendMessage(final boolean isUsbConnection,final NetworkRequestType nrt,final AddrType addrType,final int channelNo,final int loopNo,final int type,final int id,final DataObject object) {
		sendMessage(isUsbConnection, nrt, addrType, channelNo, loopNo, type, id, object,null,null);
	}

	/**
	 * The data object is copied with copyOf on the caller's thread, and dispatch is queued to run
	 * later in do_work. Read, Write and ChannelSync go to one channel for AddrType.Single or to
	 * the broadcast path for All and Zone. Any other request type throws IllegalArgumentException
	 * when the runnable runs, not when sendMessage is called.
	 */
	public void sendMessage(final boolean isUsbConnection,final NetworkRequestType nrt,final AddrType addrType,final int channelNo,final int loopNo,final int type,final int id,final DataObject object,final NodeType.NodeTypes nodeType,final String serial) {
		DataObject cloneDataObj=null;
		if (object!=null ) {
			cloneDataObj = object.copyOf();
		}
		final DataObject cloneDataObj_=cloneDataObj;
		offerToFireEventQueue(new Runnable() {
			public void run() {
				if (nrt == NetworkRequestType.Read || nrt == NetworkRequestType.Write || nrt == NetworkRequestType.ChannelSync) {
					if (addrType==AddrType.Single) {
						sendSdoRequest(channelNo,type,id,cloneDataObj_);
					}
					else if (addrType==AddrType.All || addrType==AddrType.Zone) {
						sendSdoWriteRequest(addrType,channelNo,loopNo,type,id,cloneDataObj_);
					}
				}
				else if (nrt == NetworkRequestType.ChannelReset) {					
					sendCdoResetRequest(isUsbConnection,channelNo);
				}
				else if (nrt == NetworkRequestType.ChannelLock) {					
					sendCdoLockRequest(channelNo,nodeType,serial);
				}
				else if (nrt == NetworkRequestType.ChannelUnlock) {
					sendCdoUnlockRequest(isUsbConnection,channelNo);
				}
				else {
					throw new IllegalArgumentException("invalid NetworkRequestType "+nrt);
				}
			}
		});
	}
	private boolean sendSdoRequest(int channelNo,int type,int id,DataObject object) {
		boolean success=false;
		McCommsChannel channel=findChannel(channelNo);
		if (channel!=null) {
			success=channel.sendSdoRequest(type,id,object);
		}
		return success;
	}
	/**
	 * Single delegates to sendSdoRequest. All is sent only when the object is an SdoRequest, and
	 * then goes to every channel; the result starts true and turns false if any channel refuses.
	 * For example, with three channels where the second refuses, the result is false but the third
	 * is still tried. If a channel throws, the loop stops, the error is logged, and the result
	 * keeps the value it had. Zone, other types and a non-SdoRequest All return false without
	 * sending.
	 */
	private boolean sendSdoWriteRequest(AddrType addrType,int channelNo,int loopNo,int type,int id,DataObject object) {
		boolean success=false;
		switch (addrType) {
		case Single:
			logger.writeInfo("single");
			success=sendSdoRequest(channelNo, type, id, object);
			break;
		case All:
			logger.writeInfo("global type - rather implement in master controller and send as single");
			if (object instanceof SdoRequest) {
				success=true;
				SdoRequest sdoRequest=(SdoRequest) object;
				try {
					for (McCommsChannel channel:mcCommsChannelList) {
						if (!channel.sendGlobalTypeSdoWriteRequest(type,sdoRequest)) {
							success=false;
							logger.writeInfo("send unsuccessful on channel "+channel.getChannelNo());
						}
					}
				}
				catch (Exception ex) {
					logger.writeSevere("-------------------------sendGlobalTypeSdoWriteRequest error: "+object.toFullDetailString());
					ex.printStackTrace();
				}
			}
			break;
		case Zone:
			logger.writeInfo("global zone - rather implement in master controller and send as single");
			break;	
		default:
			break;
		
		}
		return success;
	}

	protected void sendCdoResetRequest(boolean isUsbConnection,int channelNo) {
		McCommsChannel channel=findChannel(channelNo);
		if (channel!=null) {
			channel.sendCdoResetRequest(isUsbConnection);
		}
	}
	protected void sendCdoUnlockRequest(boolean isUsbConnection,int channelNo) {
		McCommsChannel channel=findChannel(channelNo);
		if (channel!=null) {
			channel.sendCdoUnlockRequest(isUsbConnection);
		}
	}
	protected void sendCdoLockRequest(int channelNo,NodeType.NodeTypes nodeType,String serial) {
		McCommsChannel channel=findChannel(channelNo);
		if (channel!=null) {
			channel.sendCdoLockRequest(nodeType,serial);
		}
	}	
	/**
	 * Channels are created and this object is registered as a message listener before the message
	 * manager and the worker start; the channels connect last.
	 */
	public void mcCommsConnect() {
		long s=System.currentTimeMillis();

		createChannels(noOfChannels);
		addBacsMessageListener(this);
		bacsMessageManager.start();
		start();
		for (McCommsChannel c:mcCommsChannelList) {
			c.connect();
		}

		long t=System.currentTimeMillis()-s;
	}
	/**
	 * Channels disconnect before the worker stops and the list is cleared, so a later
	 * mcCommsConnect starts from an empty list; the route table timer is cancelled last.
	 */
	public void mcCommsDisconnect() {
		long s=System.currentTimeMillis();
		for (McCommsChannel c:mcCommsChannelList) {
			c.disconnect();
		}
		stop();
		mcCommsChannelList.clear();
		bacsMessageManager.stop();
		removeBacsMessageListener(this);
		long t=System.currentTimeMillis()-s;
		timerDelayedRoutingTableRequest.cancel();
	}
	/**
	 * Delay in milliseconds before the route table request: 2000 normally, raised to 6000 by
	 * resetDetected and restored to 2000 whenever the timer ticks.
	 */
	private int timerDelayedRoutingTableRequestDelay=2000;
	/**
	 * The channel number is passed as the event payload, boxed to an Integer. Only RESET_DETECTED
	 * is set; the rest of state stays until startPollsCount clears it.
	 */
	protected void resetDetected(int channelNo,String info) {
		timerDelayedRoutingTableRequestDelay=6000;
		logger.writeInfo(info);
		McCommsState changed= new McCommsState();
		changed.RESET_DETECTED = true;
		state.RESET_DETECTED = true;

		fireMcCommsUpdateEventState(changed,state,channelNo);
	}
	/**
	 * Clears all of state, including SYNC_DONE and RESET_DETECTED, before marking the polls count
	 * started. As a result, the next setSyncDone counts as a first sync and reschedules the route
	 * table timer.
	 */
	protected void startPollsCount() {
		McCommsState changed = new McCommsState();
		changed.POLLS_COUNT_STARTED = true;

		state.clear();

		state.POLLS_COUNT_STARTED = true;

		fireMcCommsUpdateEventState(changed, state);	
	}
	protected void setPollsCountDone() {
		McCommsState changed = new McCommsState();
		changed.POLLS_COUNT_DONE = true;

		state.POLLS_COUNT_DONE = true;

		fireMcCommsUpdateEventState(changed, state);
	}
	protected void setSyncStarted() {
		McCommsState changed = new McCommsState();
		changed.SYNC_STARTED = true;

		state.SYNC_STARTED = true;
		state.SYNC_DONE=false;
		state.SYNC_FAILED=false;

		fireMcCommsUpdateEventState(changed, state);
	}
	/**
	 * firstTime is judged before SYNC_DONE is set. A change from not done to done reschedules the
	 * timer, while a repeated setSyncDone with SYNC_DONE already true only fires the state event.
	 */
	protected void setSyncDone() {
		boolean firstTime=false;
		//update route table
		McCommsState changed = new McCommsState();
		changed.SYNC_DONE = true;
		if (!state.SYNC_DONE) {
			firstTime=true;
		}

		state.SYNC_STARTED=false;
		state.SYNC_DONE = true;
		state.SYNC_FAILED=false;

		fireMcCommsUpdateEventState(changed, state);
	
		if (firstTime) {
			timerDelayedRoutingTableRequest.reschedule(timerDelayedRoutingTableRequestDelay);
		}
	}
	/**
	 * Resets the delay so that a 6000 ms delay raised by a reset applies once. For example, after
	 * a reset the next request waits 6000 ms and the following ones wait 2000 ms.
	 */
	protected void timerDelayedRoutingTableRequestTick() {
		timerDelayedRoutingTableRequestDelay=2000;
		timerDelayedRoutingTableRequest.stop();
		requestRouteTable();
	}
	/**
	 * Clears SYNC_STARTED so that the next sync-started callback from a channel can set it again.
	 */
	protected void setSyncFailed() {
		McCommsState changed = new McCommsState();
		changed.SYNC_FAILED = true;

		state.SYNC_STARTED=false;
		state.SYNC_DONE = false;
		state.SYNC_FAILED=true;

		fireMcCommsUpdateEventState(changed, state);
	}
	protected void setStartBlockSending() {
		McCommsState changed = new McCommsState();
		changed.BLOCK_SENDING_STARTED = true;

		state.BLOCK_SENDING_STARTED=true;
		state.BLOCK_SENDING_DONE = false;
		
		fireMcCommsUpdateEventState(changed, state);
	}
	/**
	 * Synchronized, and unlike the sync path it reschedules the route table request on every
	 * completion, not only the first.
	 */
	private synchronized void setBlockSendingComplete() {
		McCommsState changed = new McCommsState();
		changed.BLOCK_SENDING_DONE = true;

		state.BLOCK_SENDING_DONE =true;
		state.BLOCK_SENDING_STARTED=false;
				
		logChannelInfoStr("Block complete result");

		fireMcCommsUpdateEventState(changed, state);

		timerDelayedRoutingTableRequest.reschedule(timerDelayedRoutingTableRequestDelay);
	}
	abstract void requestRouteTable();
	/**
	 * Leaves BLOCK_SENDING_STARTED set and does not set BLOCK_SENDING_DONE, so
	 * isBlockSendingStartedAndBusy stays true afterwards.
	 */
	protected void setBlockSendingFailed(String info) {
		McCommsState changed = new McCommsState();
		changed.BLOCK_SENDING_FAILED = true;

		state.BLOCK_SENDING_FAILED = true;
		
		logChannelInfoStr("Block failed result");
		fireMcCommsUpdateEventState(changed, state);
	}

	public void addMcCommsEventListener(McCommsUpdateEventListener l) {
		mcCommsEventListeners.add(l);
	}
	/**
	 * Removes a listener added by addMcCommsEventListener.
	 */
	public void removeMcCommsAsciiListener(McCommsUpdateEventListener l) {
		mcCommsEventListeners.remove(l);
	}
	/**
	 * Exceptions from registration are logged instead of being passed to the caller; the remove
	 * methods below do not catch.
	 */
	public  void addBacsMessageListener(MessageEventListener l) {
		try {
			bacsMessageManager.addMessageListener(l);
		}
		catch (Exception ex) {
			logger.writeSevere(ex.getMessage(),ex);
		}
	}
	public  void removeBacsMessageListener(MessageEventListener l) {
		bacsMessageManager.removeMessageListener(l);
	}
	public  void addFlashUpdateListener(FlashUpdateEventListener l) {
		try {
			bacsMessageManager.addFlashUpdateListener(l);
		}
		catch (Exception ex) {
			logger.writeSevere(ex.getMessage(),ex);
		}
	}
	public  void removeFlashUpdateListener(FlashUpdateEventListener l) {
		bacsMessageManager.removeFlashUpdateListener(l);
	}
	/**
	 * Non-blocking: when 1575 runnables are already waiting, the new notification or send request
	 * is lost and only a severe log records it.
	 */
	private void offerToFireEventQueue(Runnable runnable) {
		if (!fireEventQueue.offer(runnable)) {
			logger.writeSevere(getClass().getSimpleName()+"##### fire event queue full!!!");
		}
	}
	protected void fireMcCommsUpdateEventRouteTableMaxEntries(final int routeTableMaxEntries) {
		offerToFireEventQueue(new Runnable() {
			public void run() {
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventRouteTableMaxEntries(routeTableMaxEntries);
				}				
			}
		});
	}
	protected void fireMcCommsUpdateEventRouteTable(RouteTable updatedRouteTable) {
		// Listeners receive the clone made at the time of the call, not the caller's table object.
		final RouteTable cloneRouteTable = (RouteTable) updatedRouteTable.clone();
		offerToFireEventQueue(new Runnable() {
			public void run() {				
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventRouteTable(cloneRouteTable);
				}				
			}
		});
	}
	protected void fireMcCommsUpdateEventFeatureSet(final FeatureSet.Feature updatedFeature,String featureInfo) {
		final FeatureSet.Feature cloneFeature=updatedFeature;
		// new String throws NullPointerException for a null featureInfo before anything is queued.
		final String cloneFeatureString=new String(featureInfo);
		offerToFireEventQueue(new Runnable() {
			public void run() {
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventFeatureSet(cloneFeature,cloneFeatureString);
				}
			}
		});
	}
	/**
	 * Unlike the other fire methods, this calls listeners directly on the current thread instead
	 * of queuing. They therefore run before this returns and ahead of events still waiting in
	 * fireEventQueue.
	 */
	protected void fireMcCommsUpdateEventDataObject(final int channelNo,final int type,final int id,final DataObject so,final DataObjectState oldState) {
		for (McCommsUpdateEventListener l:mcCommsEventListeners) {
			l.mcCommsUpdateEventDataObject(channelNo,type, id,so,oldState);
		}
	}
	protected void fireMcCommsUpdateEventBackoffListEntry(final int channelNumber,final int type,String serial) {
		// A null serial throws NullPointerException here, before anything is queued.
		final String cloneSerial=new String(serial);
		offerToFireEventQueue(new Runnable() {
			public void run() {
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventBackoffListEntry(channelNumber, type, cloneSerial);
				}				
			}
		});
	}
	protected void fireMcCommsUpdateEventState(McCommsState changed,McCommsState all) {
		fireMcCommsUpdateEventState(changed, all,null);
	}
	/**
	 * Both states are cloned and the text of all is captured when the event is raised, so the
	 * queued runnable reports the state as it was then, even if state changes before do_work runs
	 * it. The same log line is written here and again when listeners are notified. Any Throwable,
	 * including a checked exception, is rethrown unchanged through rethrow.
	 */
	protected void fireMcCommsUpdateEventState(final McCommsState changed_,final McCommsState all,final Object payload) {
		try {
			final McCommsState cloneChanged=(McCommsState) changed_.clone();
			final McCommsState cloneAll=(McCommsState) all.clone();
			final String newStateStr=new String(all.toString());
			logger.writeInfo(String.format("Changed: '%s'  New State: '%s'",cloneChanged,newStateStr));
			offerToFireEventQueue(new Runnable() {
				public void run() {
					logger.writeInfo(String.format("Changed: '%s'  New State: '%s'",cloneChanged,newStateStr));
					for (McCommsUpdateEventListener l:mcCommsEventListeners) {
						l.mcCommsUpdateEventState(cloneChanged, cloneAll,payload);
					}				
				}
			});
		}
		catch (Throwable ex) {
			throw rethrow(ex);
		}
	}
	protected void fireMcCommsUpdateEventError(final MasterController.ErrorOrInfoType cloneErrorType,final Object... args) {
		offerToFireEventQueue(new Runnable() {
			public void run() {
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventError(cloneErrorType,args);
				}				
			}
		});
	}
	protected void fireMcCommsUpdateEventChannelState(final int channelNumber,final int channelState) {
		offerToFireEventQueue(new Runnable() {
			public void run() {
				for (McCommsUpdateEventListener l:mcCommsEventListeners) {
					l.mcCommsUpdateEventChannelState(channelNumber, channelState);
				}				
			}
		});
	}
	protected BacsMessageManager getBacsMessageManager() {
		return bacsMessageManager;
	}
	public abstract void requestSaveRouteTable(RouteTable updatedRouteTable);
	public abstract boolean updateConfigFile();


	public abstract void updateFlowCoffFile(byte[] data);

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the original throwable leaves unwrapped; the
		// RuntimeException return type only lets callers write throw rethrow(ex).
		throw (T) thrown;
	}
	
	/**
	 * One instance is attached to each channel. The polls count and block sending callbacks first
	 * make sure the phase is marked started and then check whether all channels have reached the
	 * end; the others forward to the fire methods.
	 */
	class MyMcCommsChannelUpdateEventListener implements McCommsChannel.McCommsChannelUpdateEventListener {
		protected void fireMcCommsUpdateEventChannelProgress(final int channelNumber,final int channelProgress) {
			Runnable fireEvent=new Runnable() {
				public void run() {
					for (McCommsUpdateEventListener l:mcCommsEventListeners) {
						l.mcCommsUpdateEventChannelProgress(channelNumber, channelProgress);
					}				
				}
			};
			offerToFireEventQueue(fireEvent);
		}
		protected void fireMcCommsUpdateEventChannelFlashUpdateState(final int channelNumber,final int channelFlashUpdateState) {
			Runnable fireEvent=new Runnable() {
				public void run() {
					for (McCommsUpdateEventListener l:mcCommsEventListeners) {
						l.mcCommsUpdateEventChannelFlashUpdateState(channelNumber, channelFlashUpdateState);
					}				
				}
			};
			offerToFireEventQueue(fireEvent);
		}
		protected void fireMcCommsUpdateEventChannelFlashUpdateProgress(final int channelNumber,final int progressCount,final int totalCount) {
			Runnable fireEvent=new Runnable() {
				public void run() {
					for (McCommsUpdateEventListener l:mcCommsEventListeners) {
						l.mcCommsUpdateEventChannelFlashUpdateProgress(channelNumber, progressCount, totalCount);
					}				
				}
			};
			offerToFireEventQueue(fireEvent);
		}

		/**
		 * Defers resetDetected to the event queue, so the reset's state change happens on the
		 * worker thread, in order with other queued events.
		 */
		public void mcCommsChannelUpdateEventResetDetected(final int channelNo,String info) {
			final String cloneResetInfo=new String(info);
			Runnable stopPollsCount=new Runnable() {
				public void run() {
					resetDetected(channelNo, cloneResetInfo);
				}
			};
			offerToFireEventQueue(stopPollsCount);
		}
		public void mcCommsChannelUpdateEventPollsCountStarted(final int channelNo) {
			if (!isPollsCountStartedBusy()) {
				startPollsCount();
				
			}
		}
		/**
		 * Example with two channels: the first done callback starts the polls count if needed, but
		 * the second channel is not done, so nothing more happens. The second channel's callback
		 * finds both done and, unless both failed, sets POLLS_COUNT_DONE.
		 */
		public void mcCommsChannelUpdateEventPollsCountDone(final int channelNo) {
			if (!isPollsCountStartedBusy()) {
				startPollsCount();
			}
			if (isChannelPollsCountDone()) {
				if (!isChannelPollsCountFailed()) {
					setPollsCountDone();
				}
			}
		}
		public void mcCommsChannelUpdateEventSyncStarted(int channelNo) {
			if (!isSyncing()) {
				setSyncStarted();
			}
		}
		/**
		 * Only the callback that finds every channel done completes the sync; callbacks from
		 * channels that finish earlier do nothing.
		 */
		public void mcCommsChannelUpdateEventSyncDone(int channelNo) {
			if (isChannelSyncDone()) {
				setSyncDone();
			}
		}
		public void mcCommsChannelUpdateEventSyncFailed(int channelNo) {
			if (isChannelSyncFailed()) {
				setSyncFailed();
			}
		}
		public void mcCommsChannelUpdateEventBlockSendingStarted(int channelNo) {
			if (!isBlockSendingStartedAndBusy()) {
				setStartBlockSending();
			}
		}
		/**
		 * A completion can arrive without a prior started callback, so the phase is started first;
		 * completion itself waits until every channel's block sending is done.
		 */
		public void mcCommsChannelUpdateEventBlockSendingComplete(int channelNo) {
			if (!isBlockSendingStartedAndBusy()) {
				setStartBlockSending();
			}
			if (isChannelBlockSendingComplete()) {				
				setBlockSendingComplete();				
			}
		}
		public void mcCommsChannelUpdateEventBlockSendingFailed(int channelNo,String info) {
			if (!isBlockSendingStartedAndBusy()) {				
				setStartBlockSending();
			}
			setBlockSendingFailed(info);
		}	
		
		public void mcCommsChannelUpdateEventFeatureSet(int channelNo,
				FeatureSet.Feature updatedFeature,String featureInfo) {
			fireMcCommsUpdateEventFeatureSet(updatedFeature,featureInfo);
		}
		public void mcCommsChannelUpdateEventDataObject(int channelNo, int type,
				int id, DataObject so,DataObjectState oldState) {
			fireMcCommsUpdateEventDataObject(channelNo, type, id, so, oldState);
		}
		public void mcCommsChannelUpdateEventBackoffListEntry(int channelNo,
				int nodeAddr, String serial) {
			fireMcCommsUpdateEventBackoffListEntry(channelNo, nodeAddr, serial);
		}
		/**
		 * channelNo and payload are dropped; the channel's state is forwarded as a manager event
		 * with a null payload.
		 */
		public void mcCommsChannelUpdateEventCommsState(int channelNo,
				McCommsState changed, McCommsState all,Object payload) {
			fireMcCommsUpdateEventState(changed, all);
		}
		
		public void mcCommsChannelUpdateEventChannelState(int channelNo,int channelState) {
			fireMcCommsUpdateEventChannelState(channelNo,channelState);
		}
		public void mcCommsChannelUpdateEventChannelProgress(int channelNo,
				int progressCount) {
			fireMcCommsUpdateEventChannelProgress(channelNo,progressCount);
		}

		/**
		 * info becomes the only element of the args array.
		 */
		public void mcCommsChannelUpdateEventError(int channelNo,MasterController.ErrorOrInfoType error,String info) {
			fireMcCommsUpdateEventError(error,info);
		}
		public void mcCommsChannelUpdateEventChannelFlashUpdateState(int channelNo,int channelState) {
			fireMcCommsUpdateEventChannelFlashUpdateState(channelNo,channelState);
		}
		public void mcCommsChannelUpdateEventChannelFlashUpdateProgress(int channelNo,int progressCount,int totalCount) {
			fireMcCommsUpdateEventChannelFlashUpdateProgress(channelNo,progressCount,totalCount);
		}
	}
}
