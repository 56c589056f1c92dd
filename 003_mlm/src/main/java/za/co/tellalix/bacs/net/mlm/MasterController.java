/*
 * Coordinates one remote controller device. It owns one Channel per channel slot, listens to
 * channel and comms-manager events, and reports its own state changes to registered listeners.
 * setup must run before start, because it builds the timers, the bounded runnable queue and the
 * listener lists that the other methods use. Sync and start requests, and every update event, are
 * wrapped as Runnables and offered to that queue rather than run in place. Each update event
 * carries a cloned snapshot of the state. autoZones derives zones from each channel's loops, using
 * the fixed per-channel numbering in lookupDefaultZone.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.MappingTableMessage;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 * Class for Mc.
 */

@XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
@XmlRootElement

public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	/**
	 * Category tag used as the first element of the Object[] data sent with error events;
	 * reportWrongState sends DEFAULT with a text message.
	 */
	public enum ErrorOrInfoType {
		RX_SDO_REQUEST, CONFIG_FILE_WRONG, CONFIG_FILE_INFO, FLOW_COEF_WRONG, FLOW_COEF_INFO, DEFAULT, TOO_MANY_SDOS;
	}

	/**
	 * Listen for state changes
	 */
	public interface MasterControllerUpdateEventListener {
		/**
		 * pChangedState has only the flags of what changed set, while pNewState is a clone of the
		 * full state taken when the event was queued.
		 */
		void masterControllerUpdateEvent(MasterControllerState pChangedState, MasterControllerState pNewState, Object pData, MasterController pMasterController);
	}

	/**
	 * Listen for requests, such as read / write
	 */
	interface MasterControllerRequestEventListener {
		void masterControllerRequestEventChangeRequest(Object pRequester, Channel thisChannel, Node node, AddrType addrType, SdoRequest pSdoRequest, boolean pSendNow);

		void masterControllerRequestEventChangeRequest(Object who, RouteTable pPresetRouteTable);

		void masterControllerRequestEventChangeRequest();
	}

	@XmlTransient
	static private LharLogger logger = new LharLogger(MasterController.class);

	/**
	 * Progress values run from progressMinValue to progressMaxValue; the negative values are
	 * markers, and setConnectingState passes progressChannelConnecting to updateChannelProgress.
	 */
	public static final int progressMinValue = 0;
	public static final int progressMaxValue = 100;
	public static final int progressChannelConnecting = -1;
	public static final int progressChannelIgnore = -2;

	/**
	 * Filled by autoZones and emptied by setup, so setup needs this list to be non-null.
	 */
	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;

	public UUID uuid;
	private FeatureSet features;

	@XmlTransient
	private Vector<MappingTableMessage> mcuMT;

	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;

	@XmlElement(required = true)
	private DeviceAddress remoteAddress;
	private String usbSerialNumber;
	public int routeTableMaxEntries;

	public RouteTable savedRouteTable;
	public RouteTable reportedRouteTable;

	/**
	 * timerRequestProgressTick always builds this many progress slots, even when fewer channels
	 * exist; getChannel returns null past the real count, so those slots get 0.
	 */
	public static final int MAX_CHANNEL_COUNT = 4;

	private int progress;

	/**
	 * The current state of this Mc.
	 */
	public MasterControllerState state = new MasterControllerState();

	@XmlTransient
	private List<MasterControllerRequestEventListener> masterControllerRequestEventListeners;

	@XmlTransient
	private List<MasterControllerUpdateEventListener> masterControllerUpdateEventListeners;

	@XmlTransient
	public McCommsManager mcCommsManager;

	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;

	@XmlTransient
	private LharTimer timerRequestProgress;

	@XmlTransient
	private LharTimer timerActivity;
	@XmlTransient
	private LharTimer timerActivityTimeout;

	/**
	 * Checked by requestStart, which refuses to start while this flag is set.
	 */
	private final Object LockStopRequested = new Object();
	@XmlTransient
	boolean stopRequested = false;

	/**
	 * Cleared by timerActivityTimeoutTick; while true, timerActivityTick announces the active
	 * state once a second.
	 */
	private boolean active;

	/**
	 * Capacity of fireEventQueue; an offer made while 180 runnables are pending is dropped with a
	 * warning.
	 */
	private final int EVENT_Q_SIZE = 180;
	public ArrayList<ResetEntry> resetEntries;
	/**
	 * Read by index in startAutoSync, so it needs an entry for every channel, and each entry must
	 * be non-null because it is unboxed.
	 */
	private Boolean[] enabledChannels = null;
	private boolean useHttpRequest = false;

	private static final int MAX_CONNECT_DISCONNECT_REQUESTS = 20;
	static final int MAX_TCP_ASCII_MSG_SIZE = 512;

	@XmlTransient
	public boolean mustDoSave = false;

	private boolean routingTableWasReceivedTemp;

	@XmlTransient
	private LharTimer timerGroupDataFieldRequests = null;

	@XmlTransient
	private final Object LockDataFieldsWrite = new Object();

	private SendData sendData;

	/**
	 * Leaves every field unset for the unmarshaller; setup has to run before the object is used.
	 */
	public MasterController() {
		// Dummy object for UnMarshaller
		super(MasterController.class.getSimpleName() + "???");
	}

	public MasterController(UUID uuid, DeviceAddress remoteAddress, Boolean[] enableChannels, boolean useHttpRequest) {
		super("MasterController (" + remoteAddress.toString() + ")");
		// Builds a new UUID equal to the argument by round-tripping it through its string form.
		this.uuid = UUID.fromString(uuid.toString());
		this.remoteAddress = remoteAddress;
		reportedRouteTable = new RouteTable();
		mcuMT = new Vector<MappingTableMessage>();
		zones = new CopyOnWriteArrayList<Zone>();
		channels = new Channel[remoteAddress.getMaxChannels()];
		for (int k = 0; k < channels.length; k++) {
			channels[k] = new Channel(k, remoteAddress.getAddress());
		}
		setup(enableChannels, useHttpRequest, remoteAddress);
	}

	/**
	 * Resets the config version, replaces the feature set, timers, queue, listener lists and reset
	 * entries, then clears the state and zones. Channels are rebuilt only when the enabled-channel
	 * count differs from the current channel count.
	 */
	public void setup(Boolean[] enabledChannels, boolean useHttpRequest, DeviceAddress remoteAddress ) {
		mcuConfigVersion = null;
		this.enabledChannels = enabledChannels;
		this.useHttpRequest = useHttpRequest;
		this.remoteAddress = remoteAddress;

		// The enabledChannels field has already been assigned above, so this single-true array
		// only changes the length comparison below. For example, with four existing channels the
		// check finds 1 != 4 and rebuilds the channels to getMaxChannels length.
		if (remoteAddress.connectionType == ConnectionType.USB) {
			enabledChannels = new Boolean[] { true };
		}

		features = new FeatureSet();

		if (enabledChannels.length != channels.length) {
			channels = new Channel[remoteAddress.getMaxChannels()];
			for (int k = 0; k < channels.length; k++) {
				channels[k] = new Channel(k, remoteAddress.getAddress());
			}
		}

		for (int i = 0; i < channels.length; i++) {
			Channel curChannel = channels[i];
			curChannel.setup();
		}

		// Replacing the queue means runnables still waiting in the previous queue object are not
		// carried over.
		fireEventQueue = new ArrayBlockingQueue<Runnable>(EVENT_Q_SIZE);

		timerRequestProgress = new LharTimer("timerRequestProgress (" + remoteAddress + ")", new Runnable() {
			@Override
			public void run() {
				timerRequestProgressTick();
			}
		});

		timerActivity = new LharTimer("timerActivity (" + remoteAddress + ")", new Runnable() {
			@Override
			public void run() {
				timerActivityTick();
			}
		});

		timerActivityTimeout = new LharTimer("timerActivityTimeout (" + remoteAddress + ")", new Runnable() {
			@Override
			public void run() {
				timerActivityTimeoutTick();
			}
		});

		Runnable r = new Runnable() {
			@Override
			public void run() {
				timerGroupDataFieldRequestsTick();
			}
		};

		timerGroupDataFieldRequests = new LharTimer("timerGroupDataFieldRequests", r);

		// Each channel reports updates and requests back to this controller through the listener
		// interfaces it implements.
		for (int k = 0; k < channels.length; k++) {
			channels[k].addChannelUpdateEventListener(this);
			channels[k].addChannelRequestEventListener(this);
		}

		masterControllerUpdateEventListeners = new CopyOnWriteArrayList<MasterControllerUpdateEventListener>();
		masterControllerRequestEventListeners = new CopyOnWriteArrayList<MasterControllerRequestEventListener>();

		resetEntries = new ArrayList<ResetEntry>();

		state.clear();
		zones.clear();
	}

	private void setResetEntryAddedUpdate( ResetEntry re ) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.resetCdoReceived = true;
		fireMasterControllerUpdateEvent(changedState, state, re);
	}

	private void setProgressUpdate( ArrayList<Object> data ) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.progressUpdate = true;
		fireMasterControllerUpdateEvent(changedState, state, data);
	}

	/**
	 * Reschedules itself first, so it keeps ticking once a second while the body decides whether
	 * to report. Suppose channel 0 is active at 40% and channel 1 is enabled but inactive at 10%.
	 * Then data is [40, 0, 0, 0, msg], where msg ends with "Ch:1-40%  Ch:2-10%  ". The event fires
	 * only if some channel sets hasProgressToShow.
	 */
	protected void timerRequestProgressTick() {
		timerRequestProgress.reschedule(1000);

		if ( state.syncing || state.saving )
		{
			String msg = Messages.getString( "MasterController.13");
			boolean fireEvent = false;
			ArrayList<Object> data = new ArrayList<Object>();
			for (int i = 0; i < MAX_CHANNEL_COUNT; i++)
			{
				Channel curChannel = getChannel(i);
				if (curChannel != null) {
					if (curChannel.isEnabled()) {
						Ref<Boolean> hasProgressToShow = new Ref<Boolean>(false);
						int percProgress = curChannel.getBlockSendingProgressAsPerc(hasProgressToShow);
						// An inactive channel still contributes its percentage to the message
						// text, but 0 to the numeric data.
						if ( curChannel.isActive() )
							data.add(percProgress);
						else
							data.add(0);
						msg = msg + String.format( "Ch:%s-%s%%  ", curChannel.getNumber()+1, percProgress);
						if ( hasProgressToShow.get() ) {
							fireEvent = true;
						}
					}
					else
						data.add(0);
				}
				else
					data.add(0);
			}
			// The message always comes last, after the MAX_CHANNEL_COUNT numeric entries.
			data.add(msg);
			if ( fireEvent ) {
				setProgressUpdate(data);
			}
		}
	}

	protected void timerActivityTick() {
		timerActivity.reschedule(1000);
		if (active) {
			setOneSectionActiveAnnounceState();
		}
	}

	protected void timerActivityTimeoutTick() {
		active = false;
	}

	public ConnectionType getConnectionType() {
		return this.remoteAddress.connectionType;
	}

	public boolean isConnected() {
		return true;

	}

	/**
	 * Collects the indices of enabled channels and hands them to the queued overload below.
	 */
	public synchronized void startAutoSync(boolean doBasicSync) {
		ArrayList<Integer> channelsToStart = new ArrayList<Integer>();
		for (int i = 0; i < getChannelCount(); i++) {
			if (enabledChannels[i] == true) {
				channelsToStart.add(i);
			}
		}
		startAutoSync(doBasicSync, channelsToStart);
	}

	/**
	 * The checks run when the queued runnable executes, not when this is called. A second request
	 * made while a sync is running therefore does nothing.
	 */
	public synchronized void startAutoSync(final boolean doBasicSync,
			final ArrayList<Integer> channelsToStart) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (state.initDone == false) {
					reportWrongState();
					return;
				}

				if ((state.synched || state.syncing)) {
					return;
				}

				clearRoutingTableReceivedState();

				setSyncStartState();
				logger.writeInfo("start auto sync...");

				for (Integer curChannelArrayIndex : channelsToStart) {
					// When the comms manager does not accept the auto sync, the channel starts its
					// own sync with the force flag set.
					boolean forceSyncRequest = !mcCommsManager.startAutoSync(curChannelArrayIndex);
					if (forceSyncRequest == true) {
						channels[curChannelArrayIndex].startSync(doBasicSync, forceSyncRequest);
					}
				}
			}
		};
		offerToFireEventQueue(r);
	}

	/**
	 * Unlike startAutoSync, this does not skip a sync that is already done or running, and it
	 * covers every channel whether enabled or not.
	 */
	public synchronized void startSync(final boolean doBasicSync) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (state.initDone == false) {
					reportWrongState();
					return;
				}

				clearRoutingTableReceivedState();

				setSyncStartState();
				logger.writeInfo("start sync...");

				for (int i = 0; i < channels.length; i++) {
					boolean forceSyncRequest = !mcCommsManager.startSync(i);
					if (forceSyncRequest == true) {
						channels[i].startSync(doBasicSync, forceSyncRequest);
					}
				}
			}
		};
		offerToFireEventQueue(r);
	}

	private void reportWrongState() {
		String message = "Wrong state";
		logger.writeWarning(message);
		// Error data layout: category first, then the message text.
		Object[] data = { ErrorOrInfoType.DEFAULT,
				message };
		MasterControllerState changedState = new MasterControllerState();
		changedState.errorDetected = true;

		fireMasterControllerUpdateEvent(changedState, state, data);
	}

	/**
	 * Runs on the calling thread rather than through the queue. The route table is stored even
	 * when the method returns early because init or sync has not finished. The outer map is keyed
	 * by zero-based channel index, and a missing key hands null to that channel. An empty map
	 * finishes the save at once.
	 */
	public synchronized void startSave(
			final HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> channelLoopsToSet,
			final RouteTable routableToSave) {
		savedRouteTable = routableToSave;

		if (!state.initDone || !state.synched)
			return;

		clearRoutingTableReceivedState();

		setSaveStartState();

		if (channelLoopsToSet.size() > 0) {
			features.isRouting();

			for (int k = 0; k < channels.length; k++) {
				HashMap<String, HashMap<Integer, Integer>> nodeLoopsToSet = channelLoopsToSet.get(k);
				channels[k].startSave(nodeLoopsToSet);
			}
		}
		else {
			setSaveDoneState(true);
		}
	}

	/**
	 * The changed flag is always set, while the stored state takes the argument, so both true and
	 * false values produce an event.
	 */
	private void setConnectingState(boolean connecting) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.connecting = true;

		state.connecting = connecting;
		fireMasterControllerUpdateEvent(changedState, state);
		updateChannelProgress(progressChannelConnecting);
	}

	private void setDisposingState() {
		MasterControllerState changedState = new MasterControllerState();
		changedState.disposing = true;

		state.disposing = true;
		fireMasterControllerUpdateEvent(changedState, state, this);

	}

	/**
	 * Registers for comms events before connecting, so events raised by mcCommsConnect reach this
	 * controller. The first progress tick comes 2 s after start.
	 */
	@Override
	public synchronized void start() {

		timerActivity.reschedule(1000);

		mcCommsManager.addMcCommsEventListener(this);
		for (int i = 0; i < channels.length; i++) {
			channels[i].start();
		}
		mcCommsManager.mcCommsConnect();

		timerRequestProgress.reschedule(2000);
	}

	/**
	 * Cancels every timer first so no tick runs against the channels while they are being stopped.
	 */
	@Override
	public synchronized void stop() {
		logger.writeInfo();
		timerRequestProgress.cancel();
		timerActivity.cancel();
		timerActivityTimeout.cancel();
		timerGroupDataFieldRequests.cancel();
		if (mcCommsManager != null) {
			mcCommsManager.removeMcCommsAsciiListener(this);
			mcCommsManager.mcCommsDisconnect();
		}

		for (int i = 0; i < channels.length; i++) {
			channels[i].stop();
		}
	}

	/**
	 * Starts the Worker and announces the connecting state at once, but queues this class's start
	 * so that the channel and comms startup runs as a queued runnable.
	 */
	private synchronized void requestStart() {
		if (!stopRequested) {
			super.start();
			setConnectingState(true);

			Runnable r = new Runnable() {
				@Override
				public void run() {
					MasterController.this.start();
				}
			};
			offerToFireEventQueue(r);
		} else {
			logger.writeWarning("busy stopping, cannot start now");
		}
	}

	public String getAddressString() {
		return remoteAddress.toString();
	}

	public DeviceAddress getAddress() {
		return this.remoteAddress;
	}

	/**
	 * Returns null for ids at or above the channel count; a negative id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Channel getChannel( int pChannelId ) {
		Channel retch = null;
		if( pChannelId < getChannelCount() )
		{
			retch = channels[pChannelId];
		}
		return retch;
	}

	public int getChannelCount() {
		return channels.length;
	}

	public void sendReset() {
		sendReset(-1);
	}

	/**
	 * Accepts -1 or a one-based channel number; for example, channel 2 resets channels[1]. Before
	 * init it only logs a warning with a stack trace.
	 */
	public void sendReset(int channel) {
		if (state.initDone) {
			logger.writeInfo(new StringBuilder("RESET [")
					.append(getAddressString()).append("]").toString());
			for (int k = 0; k < channels.length; k++) {
				// -1 resets all channels, otherwise the 1-based channel number is matched
				if (channel == -1 || channel == k + 1) {
					channels[k].requestReset();
				}
			}
		} else {
			String msg = new StringBuilder("Try to reset at state ").append(state).toString();
			logger.writeInfo(msg);
			Exception e = new IllegalStateException();
			logger.writeWarningInSingleLine(e);
		}
		return;
	}

	private void fireMasterControllerRequestEvent(final Channel thisChannel,
			final Node node, final AddrType addrType, final SdoRequest pSdoRequest,
			final boolean pSendNow, final NetworkRequestType nrt) {
	}

	/**
	 * Uses a non-blocking offer, so callers never wait; when the queue is full the runnable is
	 * lost.
	 */
	private void offerToFireEventQueue(Runnable r) {
		if (!fireEventQueue.offer(r)) {
			logger.writeWarning(this.getClass().getSimpleName()
					+ " fire event queue full!!!");
		}
	}

	/**
	 * Inside the anonymous Runnable, this refers to the Runnable itself, so that object is what
	 * listeners receive as the requester.
	 */
	private void fireMasterControllerRequestEvent(final RouteTable table) {
		if (masterControllerRequestEventListeners != null) {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					for (MasterControllerRequestEventListener cur : masterControllerRequestEventListeners) {
						cur.masterControllerRequestEventChangeRequest(
								this, table );
					}

				}
			};
			offerToFireEventQueue(r);
		}
	}

	/**
	 * Calls every update listener synchronously on the current thread and logs each change unless
	 * it is only an activity change.
	 */
	private void fireMasterControllerUpdateEventWithoutRun( MasterControllerState changedState,
			MasterControllerState newState, Object data,
			boolean showDebugMessage)
	{
		if (!changedState.activity) {
			logger.writeInfo(String.format("Changed: '%s'  New State: '%s'",
					changedState, newState.toString()));
		}
		if (masterControllerUpdateEventListeners != null) {
			for (MasterControllerUpdateEventListener cur : masterControllerUpdateEventListeners) {
				cur.masterControllerUpdateEvent(changedState, newState,
						data, this);
			}
		}
	}

	private void fireMasterControllerUpdateEvent(MasterControllerState changedState,
			MasterControllerState newState)
	{
		MasterController.this.fireMasterControllerUpdateEvent(changedState, newState, true);
	}

	/**
	 * Sends the controller's uuid as the event data.
	 */
	private void fireMasterControllerUpdateEvent(MasterControllerState changedState,
			MasterControllerState newState,
			boolean showDebugMessage) {
		MasterController.this.fireMasterControllerUpdateEvent(changedState, newState, uuid);
	}

	private void fireMasterControllerUpdateEvent( MasterControllerState changedState,
			MasterControllerState newState,
			Object data)
	{
		MasterController.this.fireMasterControllerUpdateEvent(changedState, newState, data, true);
	}
	/**
	 * Clones the state before queueing so later changes to state do not alter what listeners see.
	 * For USB connections it also copies the syncing flag into the static
	 * usbConnectionBusySyncing.
	 */
	private void fireMasterControllerUpdateEvent( final MasterControllerState changedState,
			MasterControllerState newState,
			final Object data,
			final boolean showDebug)
	{
		try {
			if (this.remoteAddress.connectionType == ConnectionType.USB) {
				MasterController.usbConnectionBusySyncing = state.syncing;
			}

			if (masterControllerUpdateEventListeners != null) {
				final MasterControllerState cloneNewState = (MasterControllerState) newState.clone();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						fireMasterControllerUpdateEventWithoutRun(changedState, cloneNewState, data, showDebug);
					}
				};
				offerToFireEventQueue(r);
			}
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Loop 0 groups from each channel are collected into a per-channel zero loop, numbered channel
	 * index + 1, and all of these go into one zone 0. Every other loop gets its zone from
	 * lookupDefaultZone, and loops numbered -1 are skipped.
	 */
	private synchronized void autoZones() {

		int zoneId = 1;
		int loopId;
		Vector<Loop> zerolps = new Vector<Loop>();

		for (int k = 0; k < channels.length; k++) {
			Vector<Loop> chlps = null;
			Loop zerolp = new Loop(0);
			int ch;
			ch = loopId = k;
			chlps = channels[k].getAllLoops();
			for (int i = 0; i < chlps.size(); i++) {
				Loop currentlp = chlps.get(i);
				loopId = currentlp.getLoopNumber();
				if (loopId == -1 || ch == -1) {
					continue;
				}

				if (currentlp.getNumGroups() > 0) {
					if (loopId == 0) {
						for (int j = 0; j < currentlp.getNumGroups(); j++) {
							NodeGroupBase zng = currentlp.getNodeGroupByArrayIndex(j);
							zng.setZoneLoop(0);
							zng.setZone(0);
							zerolp.addZnNodeGroup(zng);
						}
					} else {
						zoneId = lookupDefaultZone(ch, loopId);
						for (int j = 0; j < currentlp.getNumGroups(); j++) {
							currentlp.getNodeGroupByArrayIndex(j).setZoneLoop(loopId);
							currentlp.getNodeGroupByArrayIndex(j).setZone(zoneId);
						}
						addLoopToZone(zoneId, currentlp);
						zoneId++;
					}
				}
			}

			if (zerolp.getNumGroups() > 0) {
				zerolp.setLoopNumber(k + 1);
				zerolps.add(zerolp);
			}
		}

		if (zerolps.size() > 0) {
			Zone z = new Zone(0, zerolps);
			zones.add(z);
		}
	}

	/**
	 * For example, channel index 2 with loop 3 gives 15 + 15 + 3 = 33. Loop 0, or a channel index
	 * outside 0 to 3, gives 0.
	 */
	private int lookupDefaultZone(int ch, int lpid) {
		// each channel after the first is offset by a block of 15 zones

		int defaultZone = 0;

		if (lpid == 0) {
			return 0;
		}

		switch (ch) {
		case 0:
			defaultZone = lpid;
			break;
		case 1:
			defaultZone = 15 + lpid;
			break;
		case 2:
			defaultZone = 15 + 15 + lpid;
			break;
		case 3:
			defaultZone = 15 + 15 + 15 + lpid;
			break;
		}

		return defaultZone;
	}

	/**
	 * Cleared back to null by setup.
	 */
	public Float mcuConfigVersion = null;
	public Integer mcuFlowCoefVersion;

	@XmlTransient
	public boolean firmwareUpdateRequired = false;

	public static boolean skipPingAndWebpageReadOnConnect = false;

	/**
	 * Shared by every instance and written on each update event from a USB controller, so it
	 * reflects the syncing state of whichever USB controller fired last.
	 */
	public static volatile Boolean usbConnectionBusySyncing = false;
}
