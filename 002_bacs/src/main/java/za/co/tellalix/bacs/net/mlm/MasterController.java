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
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener,
		Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	public enum ErrorOrInfoType {
		RX_SDO_REQUEST, CONFIG_FILE_WRONG, CONFIG_FILE_INFO, FLOW_COEF_WRONG, FLOW_COEF_INFO, DEFAULT, TOO_MANY_SDOS, TOO_MANY_QUICK_RESETS
	};

	public interface MasterControllerUpdateEventListener {
		public void masterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, Object object,
				MasterController cms);
	}

	interface MasterControllerRequestEventListener {
		public void masterControllerRequestEventChangeRequest(Object obj, Channel cc, Node node, AddrType addrType, SdoRequest sdoRequest,
				boolean isRxSdo);

		public void masterControllerRequestEventChangeRequest(Object obj, RouteTable rt);

		public void masterControllerRequestEventChangeRequest();
	}

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	public static final int progressMinValue = 0, progressMaxValue = 100;
	/**
	 * These negative values are markers outside the 0..100 progress range.
	 */
	public static final int progressChannelConnecting = -1, progressChannelIgnore = -2;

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
	 * Four channels match the four zone offsets used in the zone numbering.
	 */
	public static final int MAX_CHANNEL_COUNT = 4;
	
	private int progress;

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

	private final Object LockStopRequested = new Object();
	@XmlTransient
	boolean stopRequested = false;

	private boolean active;

	private final int EVENT_Q_SIZE = 180;

	private ArrayList<ResetEntry> resetEntries;

	private Boolean enabledChannels[] = null;
	private boolean useHttpRequest = false;

	private static final int MAX_CONNECT_DISCONNECT_REQUESTS = 20;

	static final int MAX_TCP_ASCII_MSG_SIZE = 512; // max tcp message size

	@XmlTransient
	public boolean mustDoSave = false;
	private boolean routingTableWasReceivedTemp;

	@XmlTransient
	private LharTimer timerGroupDataFieldRequests = null;
	@XmlTransient
	private final Object LockDataFieldsWrite = new Object();
	private SendData sendData;

	public Float mcuConfigVersion = null;

	public Integer mcuFlowCoefVersion = null;

	@XmlTransient
	public boolean firmwareUpdateRequired = false;

	public static boolean skipPingAndWebpageReadOnConnect = false;
	public static volatile boolean udpConnectionPerAddress = false;

	public static volatile Boolean usbConnectionBusySyncing = false;

	public MasterController() {
		super(MasterController.class.getSimpleName() + "???");
	}

	public MasterController(UUID controllerId, DeviceAddress address, Boolean[] enabledChannels, boolean useHttpRequest) {
		super("MasterController (" + address.toString() + ")");
		// The string round trip produces a separate UUID instance with the same value.
		uuid = UUID.fromString(controllerId.toString());
		remoteAddress = address;
		reportedRouteTable = new RouteTable();
		mcuMT = new Vector<MappingTableMessage>();
		zones = new CopyOnWriteArrayList<Zone>();
		channels = new Channel[address.getMaxChannels()];
		for (int i = 0; i < channels.length; i++)
			channels[i] = new Channel(i, address.getAddress());
		setup(enabledChannels, useHttpRequest, address);
	}

	public void setup(Boolean[] enabledChannels, boolean useHttpRequest, DeviceAddress address) {
		mcuConfigVersion = null;

		this.enabledChannels = enabledChannels;
		this.useHttpRequest = useHttpRequest;
		this.remoteAddress = address;

		// Only the local parameter is replaced, not the field. For USB the length check below
		// therefore compares a single entry against the channel count.
		if (remoteAddress.connectionType == ConnectionType.USB)
			enabledChannels = new Boolean[] { true };

		features = new FeatureSet();

		// When the counts differ, the channels are rebuilt with the address's maximum count, not
		// with the length of enabledChannels.
		if (enabledChannels.length != channels.length) {
			// reset channels array length
			channels = new Channel[address.getMaxChannels()];
			for (int i = 0; i < channels.length; i++)
				channels[i] = new Channel(i, address.getAddress());
		}

		for (int i = 0; i < channels.length; i++) {
			channels[i].setup();
		}

		// Events run in order from a bounded queue of EVENT_Q_SIZE (180) entries.
		fireEventQueue = new ArrayBlockingQueue<Runnable>(EVENT_Q_SIZE);

		timerRequestProgress = new LharTimer("timerRequestProgress (" + address + ")", new Runnable() {
			@Override
			public void run() {
				timerRequestProgressTick();
			}
		});
		timerActivity = new LharTimer("timerActivity (" + address + ")", new Runnable() {
			@Override
			public void run() {
				timerActivityTick();
			}
		});
		timerActivityTimeout = new LharTimer("timerActivityTimeout (" + address + ")", new Runnable() {
			@Override
			public void run() {
				timerActivityTimeoutTick();
			}
		});

		Runnable timerGroupDataFieldRequestsTask = new Runnable() {
			@Override
			public void run() {
				timerGroupDataFieldRequestsTick();
			}
		};
		this.timerGroupDataFieldRequests = new LharTimer("timerGroupDataFieldRequests", timerGroupDataFieldRequestsTask);

		for (int i = 0; i < channels.length; i++) {
			channels[i].addChannelUpdateEventListener(this);
			channels[i].addChannelRequestEventListener(this);
		}
		// Fresh listener lists replace the old ones, so any listener registered before setup is
		// dropped.
		masterControllerUpdateEventListeners = new CopyOnWriteArrayList<MasterControllerUpdateEventListener>();
		masterControllerRequestEventListeners = new CopyOnWriteArrayList<MasterControllerRequestEventListener>();
		resetEntries = new ArrayList<ResetEntry>();

		state.clear();
		zones.clear();
	}

	private void setResetEntryAddedUpdate(ResetEntry resetEntry) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.resetCdoReceived = true;
		fireMasterControllerUpdateEvent(changedState, state, resetEntry);
	}

	private void setProgressUpdate(ArrayList<Object> info) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.progressUpdate = true;
		fireMasterControllerUpdateEvent(changedState, state, info);
	}

	protected void timerRequestProgressTick() {
		// The timer is rescheduled before the state check, so the one-second tick keeps running
		// even when idle.
		timerRequestProgress.reschedule(1000);
		if (!state.syncing && !state.saving)
			return;

		boolean progressReported = false;
		String msg = Messages.getString("MasterController.13");
		ArrayList<Object> progressArray = new ArrayList<Object>();
		Channel channel;
		// The array always holds MAX_CHANNEL_COUNT percentages followed by the message text.
		// Absent, disabled and inactive channels contribute 0, so each position matches a channel
		// index.
		for (int c = 0; c < MAX_CHANNEL_COUNT; c++) {
			channel = getChannel(c);
			if (channel != null) {
				if (channel.isEnabled()) {
					r progressUpdate = new r(false);
					int percent = channel.getBlockSendingProgressAsPerc(progressUpdate);
					if (channel.isActive()) {
						progressArray.add(percent);
					} else {
						progressArray.add(0);
					}
					// Channel numbers are shown one-based, as "Ch:1" for index 0.
					msg += String.format("Ch:%s-%s%%  ", channel.getNumber() + 1, percent);
					if ((Boolean) progressUpdate.g()) {
						progressReported = true;
					}
				} else {
					progressArray.add(0);
				}
			} else {
				progressArray.add(0);
			}

		}
		progressArray.add(msg);
		// Listeners are only notified when at least one channel flagged new progress through its r
		// holder.
		if (progressReported)
			setProgressUpdate(progressArray);
	}

	protected void timerActivityTick() {
		// While active is set, the state is announced every second. timerActivityTimeout clears
		// the flag, which stops the announcements.
		timerActivity.reschedule(1000);
		if (this.active)
			setOneSectionActiveAnnounceState();
	}

	protected void timerActivityTimeoutTick() {
		this.active = false;
	}

	public ConnectionType getConnectionType() {
		return remoteAddress.connectionType;
	}

	public boolean isConnected() {
		boolean connected = true;
		return connected;
	}

	public synchronized void startAutoSync(boolean initialSyncOverUsb) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// enabledChannels needs an entry for every channel, and a null entry fails when it is
		// unboxed.
		for (int i = 0; i < getChannelCount(); i++) {
			if (enabledChannels[i])
				list.add(i);
		}
		startAutoSync(initialSyncOverUsb, list);
	}

	/**
	 * The work is queued, so the initDone and syncing checks run later on the event thread, not at
	 * call time.
	 */
	public synchronized void startAutoSync(boolean initialSyncOverUsb, final ArrayList<Integer> channelsToStart) {
		offerToFireEventQueue(new Runnable(){
			@Override
			public void run() {
				if (!state.initDone) {
					reportWrongState();
					return;
				}
				if ((state.synched == false) && (state.syncing == false)) {
					clearRoutingTableReceivedState();
					setSyncStartState();
					logger.writeInfo("start auto sync...");
					for (Integer c:channelsToStart) {
						boolean error = !mcCommsManager.startAutoSync(c);
						// A channel is only told to start syncing itself when the comms manager
						// reports that it could not start it.
						if (error)
							channels[c].startSync(initialSyncOverUsb, error);
					}
				}
			}
		});
	}
	
	public synchronized void startSync(boolean initialSyncOverUsb) {
		offerToFireEventQueue(new Runnable(){
			@Override
			public void run() {
				if (!state.initDone) {
					reportWrongState();
					return;
				}
				clearRoutingTableReceivedState();
				setSyncStartState();
				MasterController.logger.writeInfo("start sync...");
				for (int c = 0; c < channels.length; c++) {
					boolean error = !mcCommsManager.startSync(c);
					if (error)
						channels[c].startSync(initialSyncOverUsb, error);
				}
			}
		});
	}

	private void reportWrongState() {
		String msg = "Wrong state";
		logger.writeWarning(msg);
		ErrorOrInfoType errType = ErrorOrInfoType.DEFAULT;
		Object[] errData = new Object[] { errType, msg };
		MasterControllerState cs4 = new MasterControllerState();
		cs4.errorDetected = true;
		fireMasterControllerUpdateEvent(cs4, state, errData);
	}

	public synchronized void startSave(HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> nodeGroupList, RouteTable savedRouteTable) {
		// The route table is stored even when the state rejects the save.
		this.savedRouteTable = savedRouteTable;
		if ((state.initDone) && (state.synched)) {
			clearRoutingTableReceivedState();
			setSaveStartState();
			if (nodeGroupList.size() > 0) {
				if (features.isRouting()) {
				}
				for (int ch = 0; ch < channels.length; ch++) {
					// nodeGroupList is keyed by zero-based channel index. A channel with no key
					// receives null.
					HashMap<String, HashMap<Integer, Integer>> list = nodeGroupList.get(ch);
					channels[ch].startSave(list);
				}
			} else {
				// No remote node groups found -- skip save
				setSaveDoneState(true);
			}
		}
	}

	private void setConnectingState(boolean connecting) {
		MasterControllerState cs = new MasterControllerState();
		cs.connecting = true;
		state.connecting = connecting;
		fireMasterControllerUpdateEvent(cs, state);
		updateChannelProgress(progressChannelConnecting);
	}

	private void setDisposingState() {
		MasterControllerState cs = new MasterControllerState();
		cs.disposing = true;
		state.disposing = true;
		fireMasterControllerUpdateEvent(cs, state, this);
	}

	public synchronized void start() {
		timerActivity.reschedule(1000);
		mcCommsManager.addMcCommsEventListener(this);
		for (int i = 0; i < channels.length; i++)
			channels[i].start();
		mcCommsManager.mcCommsConnect();
		// The first progress tick waits 2 seconds, and later ticks follow every second.
		timerRequestProgress.reschedule(2000); // initially do 2 second delay
	}

	public synchronized void stop() {
		logger.writeInfo();

		// Timers are cancelled first so no tick runs while comms and channels are being shut down.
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

	private synchronized void requestStart() {
		if (!stopRequested) {
			// The worker is started before the queued start is offered, so the queue has a running
			// consumer.
			super.start();
			setConnectingState(true);
			offerToFireEventQueue(new Runnable(){
				@Override
				public void run() {
					MasterController.this.start();
				}
			});
		} else {
			logger.writeWarning("busy stopping, cannot start now");
		}
	}

	public String getAddressString() {
		return remoteAddress.toString();
	}

	public DeviceAddress getAddress() {
		return remoteAddress;
	}

	public Channel getChannel(int index) {
		Channel c = null;
		if (index < getChannelCount()) {
			c = channels[index];
		}
		return c;
	}

	public int getChannelCount() {
		return channels.length;
	}

	public void sendCommand(NetworkRequestType requestType) {
		sendCommand(requestType, -1);
	}

	/**
	 * channel is one-based, and -1 selects every channel. For example, 2 sends to channels[1].
	 */
	public void sendCommand(NetworkRequestType requestType, int channel) {
		String logMsg;
		if (state.initDone) {
			MasterController.logger.writeInfo(requestType + " [" + getAddressString() + "]");
			for (int c = 0; c < channels.length; c++) {
				if (channel == -1 || channel == (c + 1)) {
					channels[c].requestCommand(requestType);
				}
			}
		} else {
			logMsg = "Try to reset at state " + state;
			logger.writeInfo(logMsg);
			IllegalStateException ex = new IllegalStateException();
			logger.writeWarningInSingleLine(ex);
		}
	}

	private void fireMasterControllerRequestEvent(Channel cc, Node node, AddrType addrType, SdoRequest data, boolean setRequestToNetwork,
			NetworkRequestType requestType) {
	}

	private void offerToFireEventQueue(Runnable r) {
		// offer does not block. When the queue is full the event is dropped and only a warning
		// records it.
		if (!fireEventQueue.offer(r))
			logger.writeWarning(this.getClass().getSimpleName() + " fire event queue full!!! size=" + fireEventQueue.size());
	}

	private void fireMasterControllerRequestEvent(final RouteTable routeTable) {
		if (masterControllerRequestEventListeners != null) {
			Runnable r = new Runnable() {
				public void run() {
					for (MasterControllerRequestEventListener mcreel : masterControllerRequestEventListeners) {
						mcreel.masterControllerRequestEventChangeRequest(this, routeTable);
					}
				}
			};
			offerToFireEventQueue(r);
		}
	}

	private void fireMasterControllerUpdateEventWithoutRun(final MasterControllerState changed, final MasterControllerState executed, Object object,
			final boolean showDebug) {
		// Activity-only changes are not logged, which keeps the per-second announcements out of
		// the log.
		if (!changed.activity)
			logger.writeInfo(String.format("Changed: '%s'  New State: '%s'", changed, executed.toString()));
		if (masterControllerUpdateEventListeners != null) {
			for (MasterControllerUpdateEventListener mcueel : masterControllerUpdateEventListeners) {
				mcueel.masterControllerUpdateEvent(changed, executed, object, this);
			}
		}
	}

	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed) {
		fireMasterControllerUpdateEvent(changed, executed, true);
	}

	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, final boolean showDebug) {
		fireMasterControllerUpdateEvent(changed, executed, uuid);
	}

	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, Object object) {
		fireMasterControllerUpdateEvent(changed, executed, object, true);
	}

	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, final Object object,
			final boolean showDebug) {
		try {
			// The static USB busy flag is updated at once on the caller's thread, not when the
			// queued event runs.
			if (remoteAddress.connectionType == ConnectionType.USB)
				usbConnectionBusySyncing = state.syncing;
			if (masterControllerUpdateEventListeners != null) {
				// Listeners get a clone, so they see the state as it was when the event was fired
				// rather than later changes.
				final MasterControllerState cloneNewState = (MasterControllerState) executed.clone();
				Runnable r = new Runnable() {
					public void run() {
						fireMasterControllerUpdateEventWithoutRun(changed, cloneNewState, object, showDebug);
					}
				};
				offerToFireEventQueue(r);
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Each loop that holds groups gets a zone from lookupDefaultZone. The loop-0 groups of every
	 * channel are gathered instead into a single zone 0.
	 */
	private synchronized void autoZones() {
		Vector<Loop> v = new Vector<Loop>();
		for (int c = 0; c < channels.length; c++) {
			Loop lp = new Loop(0);
			int main_cn = c;
			int main_ln = 0;

			Vector<Loop> lpCopies = channels[c].getAllLoops();
			for (int loopIdx = 0; loopIdx < lpCopies.size(); loopIdx++) {
				Loop nextLoop = lpCopies.get(loopIdx);
				int cn = main_cn, ln = nextLoop.getLoopNumber();
				if (ln != -1) {
					if (cn != -1) {
						// only loops that contain groups get a zone
						int numGroups = nextLoop.getNumGroups();
						if (numGroups > 0) {
							if (ln == 0) {
								// collects the groups of loop 0 in a separate loop for zone 0
								for (int gi = 0; gi < nextLoop.getNumGroups(); gi++) {
									NodeGroupBase ng = nextLoop.getNodeGroupByArrayIndex(gi);
									ng.setZoneLoop(0);
									ng.setZone(0);
									lp.addZnNodeGroup(ng);
								}
							} else {
								int zn = lookupDefaultZone(cn, ln);
								for (int gi = 0; gi < nextLoop.getNumGroups(); gi++) {
									nextLoop.getNodeGroupByArrayIndex(gi).setZoneLoop(ln);
									nextLoop.getNodeGroupByArrayIndex(gi).setZone(zn);
								}
								addLoopToZone(zn, nextLoop);
								zn++;
							}
						}
					}
				}
			}
			if (lp.getNumGroups() > 0) {
				// put loop 0 in the first zone
				int ln = c + 1;
				lp.setLoopNumber(ln);
				v.add(lp);
			}
		}
		// Zone 0 is only created when at least one channel had groups on loop 0.
		if (v.size() > 0) {
			Zone zz = new Zone(0, v);
			zones.add(zz);
		}
	}

	/**
	 * Default zone numbers give each channel a block of 15: channel 0 uses the loop number itself,
	 * channel 1 adds 15, channel 2 adds 30 and channel 3 adds 45. For example, channel 2 loop 3
	 * gives zone 33. Loop 0 is always zone 0, and a channel outside 0..3 also gives 0.
	 */
	private int lookupDefaultZone(int cn, int ln) {
		if (ln == 0)
			return 0;
		switch (cn) {
		case 0:
			return ln;
		case 1:
			return 15 + ln;
		case 2:
			return 30 + ln;
		case 3:
			return 45 + ln;
		}

		return 0;
	}

	/**
	 * Zones are rebuilt from scratch each time. autoZones must run before the route table pass so
	 * the zones it creates exist when the route entries are resolved.
	 */
	public synchronized void constructZones() {
		zones.clear();
		autoZones();
		int size = reportedRouteTable.size();
		for (int r = 0; r < size; r++) {
			int fromCh_;
			int fromLp_;
			int toCh_;
			int toLp_;
			int toZn_;
			RouteTableEntry rte = reportedRouteTable.get(r);
			fromCh_ = rte.from.channel;
			fromLp_ = rte.from.loop;
			toCh_ = rte.to.channel;
			toLp_ = rte.to.loop;
			toZn_ = rte.to.zone;
			int fromZn = getZoneNumberFromChannelAndLoop(fromCh_, fromLp_);
			int toZn = getZoneNumberFromChannelAndLoop(toCh_, toLp_);
			int defaultZn = toZn_;
			// This uses the same per-channel offsets as lookupDefaultZone but has no loop-0 rule,
			// so channel 1 loop 0 gives 15 here. If fromCh_ is outside 0..3, the zone the route
			// entry reports is kept.
			switch (fromCh_) {
			case 0:
				defaultZn = fromLp_;
				break;
			case 1:
				defaultZn = 15 + fromLp_;
				break;
			case 2:
				defaultZn = 30 + fromLp_;
				break;
			case 3:
				defaultZn = 45 + fromLp_;
				break;
			}
			// Only entries whose two ends resolve to known, different zones link zones. A result
			// of -1 from either lookup skips the entry.
			if ((fromZn != -1) && (toZn != -1) && (fromZn != toZn)) {
				addZoneToZone(toZn, fromZn, defaultZn);
			}
		}
		for (int z = 0; z < zones.size(); z++) {
			final Zone zn = zones.get(z);
			logger.writeInfo("Zone ADD [" + getAddressString() + "] [" + zn.getZoneId() + "]");
		}
	}
}
