/*
 * Drives one remote controller, reached at remoteAddress over UDP, TCP, USB or MSTP. It creates
 * the connection and the comms manager for that transport, tracks the controller's connect, sync
 * and save state, and rebuilds the channel, loop and zone model from the nodes and route table
 * that the comms manager reports. Comms and channel callbacks change the shared
 * MasterControllerState; each change reaches update listeners as a "changed" marker plus a cloned
 * snapshot, through a bounded queue that do_work drains one Runnable per call. Configuration
 * helpers write through requestSdoRequestSingleWrite, which collects writes per node and SDO and
 * sends them when a 500 ms timer fires. The expected order is: connect (which creates
 * mcCommsManager and queues start), then startSync or startAutoSync once init is done, then
 * startSave once synched; a disconnect or connection error leads to dispose, which queues stop.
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
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.routing.To;
import za.co.tellalix.tools.LharFtpUploader;
import java.util.Arrays;
import za.co.tellalix.bacs.net.data.Cdo;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.SdoResponse;
import za.co.tellalix.bacs.net.data.Udo;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.mlm.flash.BootloaderCommand;
import za.co.tellalix.bacs.net.mlm.flash.FileParser;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import java.io.IOException;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataFieldList;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.mstp.McuMstpConnection;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageManager;
import za.co.tellalix.bacs.net.message.McCommsManagerBinDatablock;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharWebPageParser;
import za.co.tellalix.tools.LharXmlSerializer;
import java.security.InvalidParameterException;
import za.co.tellalix.bacs.net.McuUtils.Configuration;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.hw.tcp.TcpIpConnection;
import za.co.tellalix.bacs.net.hw.udp.McuUdpConnection;
import za.co.tellalix.bacs.net.hw.udp.UdpConnection;
import za.co.tellalix.bacs.net.hw.usb.UsbConnection;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerTCP;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerUSB;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageRxWorker;
import za.co.tellalix.bacs.net.message.McCommsManagerAscii;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import za.co.tellalix.bacs.net.hw.WinUsb;
import java.util.EventObject;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener,
		Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	/**
	 * Kinds passed to setErrorOrInfoDetected. The two *_INFO kinds only store a version number on
	 * this controller. Every other kind is fired to update listeners as errorDetected, with the
	 * kind as the first element of the event object array.
	 */
	public enum ErrorOrInfoType {
		RX_SDO_REQUEST, CONFIG_FILE_WRONG, CONFIG_FILE_INFO, FLOW_COEF_WRONG, FLOW_COEF_INFO, DEFAULT, TOO_MANY_SDOS, TOO_MANY_QUICK_RESETS
	};

	/**
	 * changed has only the flags that changed set, and executed is a clone of the full state taken
	 * when the event was fired. object carries extra data: the progress list, a ResetEntry, an
	 * error array, a 1-based channel number, this controller or the uuid. Calls come through the
	 * event queue in the order the events were fired.
	 */
	public interface MasterControllerUpdateEventListener {
		public void masterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, Object object,
				MasterController cms);
	}

	/**
	 * Registered through addMasterControllerRequestEventListener. The RouteTable variant is the
	 * one that fireMasterControllerRequestEvent(RouteTable) calls, through the event queue.
	 */
	interface MasterControllerRequestEventListener {
		public void masterControllerRequestEventChangeRequest(Object obj, Channel cc, Node node, AddrType addrType, SdoRequest sdoRequest,
				boolean isRxSdo);

		public void masterControllerRequestEventChangeRequest(Object obj, RouteTable rt);

		public void masterControllerRequestEventChangeRequest();
	}

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	/**
	 * Bounds of the percentages that go into the progress lists given to update listeners.
	 */
	public static final int progressMinValue = 0, progressMaxValue = 100;
	/**
	 * Values below progressMinValue used in a progress slot instead of a percentage. -1
	 * (progressChannelConnecting) is used while connecting and when a sync starts, fails or a
	 * reset is detected; -2 (progressChannelIgnore) marks a slot to be ignored.
	 */
	public static final int progressChannelConnecting = -1, progressChannelIgnore = -2;

	/**
	 * Zones built by constructZones from the channels' loops and the reported route table. The
	 * copy-on-write list lets readers iterate while another thread clears or rebuilds it. It is
	 * serialised as a zones element that wraps zone elements.
	 */
	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;

	/**
	 * Identity of this controller. The constructor stores a new UUID parsed from the given one's
	 * text, and the uuid is the default object of state update events.
	 */
	public UUID uuid;

	/**
	 * Feature flags reported by the comms manager through mcCommsUpdateEventFeatureSet. Each setup
	 * replaces them with a new FeatureSet.
	 */
	private FeatureSet features;

	/**
	 * Created empty by the constructor and exposed only through getMcuMT.
	 */
	@XmlTransient
	private Vector<MappingTableMessage> mcuMT;

	/**
	 * One Channel per channel of the address, indexed from 0. Several methods take 1-based channel
	 * numbers instead (getAllNodes(int), getDiffuserNodegroups(int), getAllNodesOfType(type,
	 * channel)), so check which convention each method uses.
	 */
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;
	/**
	 * Where and how the controller is reached. Its connectionType selects the transport in connect
	 * and changes several helpers: USB forces a single channel flag and a single flash slot.
	 */
	@XmlElement(required = true)
	private DeviceAddress remoteAddress;
	private String usbSerialNumber;
	/**
	 * Capacity reported through mcCommsUpdateEventRouteTableMaxEntries.
	 */
	public int routeTableMaxEntries;
	/**
	 * Route table to write at the end of a save. startSave sets it and requestSaveRouteTable sends
	 * it.
	 */
	public RouteTable savedRouteTable;
	/**
	 * Last route table accepted from the controller. constructZones merges zones along its
	 * entries.
	 */
	public RouteTable reportedRouteTable;

	/**
	 * Number of progress slots reported by timerRequestProgressTick, whatever the real channel
	 * count. Slots with no channel are reported as 0.
	 */
	public static final int MAX_CHANNEL_COUNT = 4;
	
	private int progress;

	/**
	 * Current flags of this controller. Transitions change it in place and fire a clone, so
	 * listeners never share this object with the code that keeps changing it.
	 */
	public MasterControllerState state = new MasterControllerState();
	/**
	 * setup creates both listener lists as copy-on-write lists, so a listener added or removed
	 * during delivery does not disturb the loop. Before setup they are null and add/remove calls
	 * are ignored.
	 */
	@XmlTransient
	private List<MasterControllerRequestEventListener> masterControllerRequestEventListeners;
	@XmlTransient
	private List<MasterControllerUpdateEventListener> masterControllerUpdateEventListeners;

	/**
	 * Protocol layer of the active transport. The create*Connection methods assign it before
	 * requestStart; start, stop and every send use it, so a connection must have been created
	 * first.
	 */
	@XmlTransient
	public McCommsManager mcCommsManager;

	/**
	 * Work run by do_work: listener notifications, the start queued by requestStart and the stop
	 * queued by dispose. It is bounded to EVENT_Q_SIZE, and offerToFireEventQueue drops work when
	 * it is full.
	 */
	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;

	/**
	 * Rescheduled every second after start (the first tick after 2 s). It reports block-sending
	 * progress while syncing or saving.
	 */
	@XmlTransient
	private LharTimer timerRequestProgress;
	/**
	 * Ticks every second after start. While active is set, each tick announces activity to
	 * listeners.
	 */
	@XmlTransient
	private LharTimer timerActivity;
	/**
	 * Rescheduled 2 s ahead by each data object. When it fires it clears active, which ends the
	 * activity announcements.
	 */
	@XmlTransient
	private LharTimer timerActivityTimeout;

	/**
	 * Guards stopRequested between dispose, which sets it, and do_work, which clears it.
	 */
	private final Object LockStopRequested = new Object();
	/**
	 * Set by dispose when a stop is queued. do_work clears it after the queue has drained and the
	 * Worker is stopped. requestStart refuses to start while it is set.
	 */
	@XmlTransient
	boolean stopRequested = false;

	/**
	 * True while data objects keep arriving less than 2 s apart.
	 */
	private boolean active;

	/**
	 * Capacity of fireEventQueue. offer fails once this many Runnables are waiting.
	 */
	private final int EVENT_Q_SIZE = 180;

	/**
	 * Reset entries built from reset Cdos, newest last, trimmed to 100.
	 */
	private ArrayList<ResetEntry> resetEntries;

	/**
	 * Per-channel enable flags from the caller, indexed like channels. startAutoSync(boolean) and
	 * the create*Connection methods read one flag per channel, so the array must be at least as
	 * long as channels.
	 */
	private Boolean enabledChannels[] = null;
	/**
	 * Passed to UDP connections and their message manager.
	 */
	private boolean useHttpRequest = false;

	private static final int MAX_CONNECT_DISCONNECT_REQUESTS = 20;

	static final int MAX_TCP_ASCII_MSG_SIZE = 512; // max tcp message size

	@XmlTransient
	public boolean mustDoSave = false;
	/**
	 * Set on every route table event, even one that is ignored. It is cleared when all channels
	 * report DONE_OK, so the done-ok update fires once per received table.
	 */
	private boolean routingTableWasReceivedTemp;

	/**
	 * Timer that groups the writes of requestSdoRequestSingleWrite. Each write reschedules it with
	 * 500 ms, and its tick sends everything collected so far.
	 */
	@XmlTransient
	private LharTimer timerGroupDataFieldRequests = null;
	/**
	 * Guards sendData between writers and the timer tick.
	 */
	@XmlTransient
	private final Object LockDataFieldsWrite = new Object();
	/**
	 * Pending writes, keyed by serial number, type code, SDO index and data-field index. It is
	 * null when nothing is pending, and the tick clears it after sending.
	 */
	private SendData sendData;

	/**
	 * Config file version taken from CONFIG_FILE_INFO: the reported text parsed as a float and
	 * divided by 100. It is null until reported and is reset by setup.
	 */
	public Float mcuConfigVersion = null;

	/**
	 * Flow-coefficient file version taken from FLOW_COEF_INFO.
	 */
	public Integer mcuFlowCoefVersion = null;

	@XmlTransient
	public boolean firmwareUpdateRequired = false;

	/**
	 * When true, connect treats both of its skip flags as set and skips the mcu.htm read, and
	 * isMcuAlive accepts any host that answers the ping.
	 */
	public static boolean skipPingAndWebpageReadOnConnect = false;
	/**
	 * When false, connect looks up UDP connections by port only, so controllers on one port share
	 * a connection. When true, each address gets its own connection.
	 */
	public static volatile boolean udpConnectionPerAddress = false;

	/**
	 * Copied from state.syncing of a USB controller each time it fires an update event. It is
	 * static, so it shows whichever USB controller fired last.
	 */
	public static volatile Boolean usbConnectionBusySyncing = false;

	/**
	 * No-argument constructor for JAXB. It creates no collections, timers or queue, so an instance
	 * made this way needs its fields restored and setup called before use.
	 */
	public MasterController() {
		super(MasterController.class.getSimpleName() + "???");
	}

	/**
	 * Builds one Channel per channel of the address; setup then creates the timers, the queue and
	 * the listener lists. setup clears zones, which is why zones is created before the call.
	 */
	public MasterController(UUID controllerId, DeviceAddress address, Boolean[] enabledChannels, boolean useHttpRequest) {
		super("MasterController (" + address.toString() + ")");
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

	/**
	 * Prepares the controller for a new run. It stores the channel flags and the address, rebuilds
	 * channels when the flag count differs from the channel count, creates the event queue and the
	 * four timers, and registers on every channel. It then starts with empty listener lists, reset
	 * entries, state and zones, so listeners added before a setup are dropped by it.
	 */
	public void setup(Boolean[] enabledChannels, boolean useHttpRequest, DeviceAddress address) {
		mcuConfigVersion = null;

		this.enabledChannels = enabledChannels;
		this.useHttpRequest = useHttpRequest;
		this.remoteAddress = address;

		// Only the local array is replaced. For USB the length check below sees a single flag,
		// while this.enabledChannels keeps the caller's array.
		if (remoteAddress.connectionType == ConnectionType.USB)
			enabledChannels = new Boolean[] { true };

		features = new FeatureSet();

		if (enabledChannels.length != channels.length) {
			// reset channels array length
			channels = new Channel[address.getMaxChannels()];
			for (int i = 0; i < channels.length; i++)
				channels[i] = new Channel(i, address.getAddress());
		}

		for (int i = 0; i < channels.length; i++) {
			channels[i].setup();
		}

		// A new queue, so any work still queued from before setup is discarded with the old one.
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

		// Channel events then call back into the channelUpdate* and channelRequest* methods below.
		for (int i = 0; i < channels.length; i++) {
			channels[i].addChannelUpdateEventListener(this);
			channels[i].addChannelRequestEventListener(this);
		}
		masterControllerUpdateEventListeners = new CopyOnWriteArrayList<MasterControllerUpdateEventListener>();
		masterControllerRequestEventListeners = new CopyOnWriteArrayList<MasterControllerRequestEventListener>();
		resetEntries = new ArrayList<ResetEntry>();

		state.clear();
		zones.clear();
	}

	/**
	 * Fires resetCdoReceived with the new entry as the event object.
	 */
	private void setResetEntryAddedUpdate(ResetEntry resetEntry) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.resetCdoReceived = true;
		fireMasterControllerUpdateEvent(changedState, state, resetEntry);
	}

	/**
	 * Fires progressUpdate. info holds one value per channel slot followed by a status text.
	 */
	private void setProgressUpdate(ArrayList<Object> info) {
		MasterControllerState changedState = new MasterControllerState();
		changedState.progressUpdate = true;
		fireMasterControllerUpdateEvent(changedState, state, info);
	}

	/**
	 * Reschedules itself first, then reports nothing unless syncing or saving. Otherwise it builds
	 * four slots (the percent for enabled, active channels and 0 for the rest) plus a message,
	 * e.g. ending in "Ch:1-40%  Ch:2-0%  ". It fires only when at least one channel set the Ref to
	 * true.
	 */
	protected void timerRequestProgressTick() {
		timerRequestProgress.reschedule(1000);
		if (!state.syncing && !state.saving)
			return;

		boolean progressReported = false;
		String msg = Messages.getString("MasterController.13");
		ArrayList<Object> progressArray = new ArrayList<Object>();
		Channel channel;
		for (int c = 0; c < MAX_CHANNEL_COUNT; c++) {
			channel = getChannel(c);
			if (channel != null) {
				if (channel.isEnabled()) {
					Ref progressUpdate = new Ref(false);
					// The Ref is read afterwards to decide whether this tick fires an update at
					// all.
					int percent = channel.getBlockSendingProgressAsPerc(progressUpdate);
					if (channel.isActive()) {
						progressArray.add(percent);
					} else {
						progressArray.add(0);
					}
					msg += String.format("Ch:%s-%s%%  ", channel.getNumber() + 1, percent);
					if ((Boolean) progressUpdate.get()) {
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
		if (progressReported)
			setProgressUpdate(progressArray);
	}

	/**
	 * Runs every second. fireMasterControllerUpdateEventWithoutRun skips logging for activity
	 * changes, so these do not fill the log.
	 */
	protected void timerActivityTick() {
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
		boolean connected = state.connected;
		return connected;
	}

	/**
	 * Collects the indices of enabled channels and auto-syncs only those. Reads enabledChannels[i]
	 * for every channel index.
	 */
	public synchronized void startAutoSync(boolean initialSyncOverUsb) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < getChannelCount(); i++) {
			if (enabledChannels[i])
				list.add(i);
		}
		startAutoSync(initialSyncOverUsb, list);
	}

	/**
	 * The work runs later on the event queue, so the checks see the state at that time, not at the
	 * call. It needs initDone and fires a "Wrong state" error otherwise, and it does nothing when
	 * already synched or syncing. A channel whose comms-manager start returns false gets
	 * channel.startSync with the error flag set.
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
						if (error)
							channels[c].startSync(initialSyncOverUsb, error);
					}
				}
			}
		});
	}
	
	/**
	 * Like startAutoSync but for every channel and without the synched/syncing guard, so it also
	 * restarts a sync that is running or finished.
	 */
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

	/**
	 * Fires errorDetected with [DEFAULT, "Wrong state"], the same array shape
	 * setErrorOrInfoDetected produces.
	 */
	private void reportWrongState() {
		String msg = "Wrong state";
		logger.writeWarning(msg);
		ErrorOrInfoType errType = ErrorOrInfoType.DEFAULT;
		Object[] errData = new Object[] { errType, msg };
		MasterControllerState cs4 = new MasterControllerState();
		cs4.errorDetected = true;
		fireMasterControllerUpdateEvent(cs4, state, errData);
	}

	/**
	 * Runs only when init is done and the controller is synched; otherwise the call has no effect
	 * and fires no error. nodeGroupList is keyed by channel index, and a channel without an entry
	 * receives null. An empty map completes the save at once and still requests the route-table
	 * save.
	 */
	public synchronized void startSave(HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> nodeGroupList, RouteTable savedRouteTable) {
		this.savedRouteTable = savedRouteTable;
		if ((state.initDone) && (state.synched)) {
			clearRoutingTableReceivedState();
			setSaveStartState();
			if (nodeGroupList.size() > 0) {
				if (features.isRouting()) {
				}
				for (int ch = 0; ch < channels.length; ch++) {
					HashMap<String, HashMap<Integer, Integer>> list = nodeGroupList.get(ch);
					channels[ch].startSave(list);
				}
			} else {
				// No remote node groups found -- skip save
				setSaveDoneState(true);
			}
		}
	}

	/**
	 * The changed marker always has connecting set, as the flag that changed; state.connecting
	 * takes the new value. Every slot's progress is then reported as -1.
	 */
	private void setConnectingState(boolean connecting) {
		MasterControllerState cs = new MasterControllerState();
		cs.connecting = true;
		state.connecting = connecting;
		fireMasterControllerUpdateEvent(cs, state);
		updateChannelProgress(progressChannelConnecting);
	}

	/**
	 * Announces disposal with this controller as the event object, before dispose removes the
	 * connection.
	 */
	private void setDisposingState() {
		MasterControllerState cs = new MasterControllerState();
		cs.disposing = true;
		state.disposing = true;
		fireMasterControllerUpdateEvent(cs, state, this);
	}

	/**
	 * requestStart queues this on the event queue. The activity timer starts first. The comms
	 * listener is registered before mcCommsConnect, so events caused by the connect reach this
	 * controller. Progress reporting starts after 2 s.
	 */
	public synchronized void start() {
		timerActivity.reschedule(1000);
		mcCommsManager.addMcCommsEventListener(this);
		for (int i = 0; i < channels.length; i++)
			channels[i].start();
		mcCommsManager.mcCommsConnect();
		timerRequestProgress.reschedule(2000); // initially do 2 second delay
	}

	/**
	 * Cancels the four timers, detaches from and disconnects the comms manager when one exists,
	 * and stops every channel. dispose queues it rather than calling it directly.
	 */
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
	 * Called after a connection is registered. Starts the Worker base, fires connecting, and
	 * queues start() so it runs after the connecting update has been queued. Refused while a
	 * previous stop is still pending.
	 */
	private synchronized void requestStart() {
		if (!stopRequested) {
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

	/**
	 * 0-based. Returns null for an index past the last channel; negative indices are not checked.
	 */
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

	/**
	 * -1 addresses every channel.
	 */
	public void sendCommand(NetworkRequestType requestType) {
		sendCommand(requestType, -1);
	}

	/**
	 * channel is 1-based here, or -1 for all; each matching Channel receives the request. Before
	 * init is done the request is dropped, and an info line plus a warning with a stack trace are
	 * logged.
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

	/**
	 * offer never blocks. When EVENT_Q_SIZE (180) items are already waiting, the work is dropped
	 * and a warning logged, so a listener that holds up do_work causes later notifications to be
	 * lost.
	 */
	private void offerToFireEventQueue(Runnable r) {
		if (!fireEventQueue.offer(r))
			logger.writeWarning(this.getClass().getSimpleName() + " fire event queue full!!! size=" + fireEventQueue.size());
	}

	/**
	 * Queues delivery of a route table to the request listeners. Inside the anonymous Runnable,
	 * this is the Runnable, and listeners receive it as the first argument.
	 */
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

	/**
	 * Runs from the event queue. It logs every change except activity, then calls each update
	 * listener in turn with this controller as the sender.
	 */
	private void fireMasterControllerUpdateEventWithoutRun(final MasterControllerState changed, final MasterControllerState executed, Object object,
			final boolean showDebug) {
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

	/**
	 * Sends the uuid as the event object. A call whose third argument is a boolean literal picks
	 * this overload over the Object one, because Java prefers a match that needs no boxing.
	 */
	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, final boolean showDebug) {
		fireMasterControllerUpdateEvent(changed, executed, uuid);
	}

	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, Object object) {
		fireMasterControllerUpdateEvent(changed, executed, object, true);
	}

	/**
	 * Clones executed at fire time, because state keeps changing while the delivery waits in the
	 * queue. On USB it also copies syncing to usbConnectionBusySyncing. Checked exceptions from
	 * clone are rethrown unchecked through rethrow$.
	 */
	private void fireMasterControllerUpdateEvent(final MasterControllerState changed, final MasterControllerState executed, final Object object,
			final boolean showDebug) {
		try {
			if (remoteAddress.connectionType == ConnectionType.USB)
				usbConnectionBusySyncing = state.syncing;
			if (masterControllerUpdateEventListeners != null) {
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
	 * Builds the first set of zones from each channel's loops. A loop numbered above 0 that has
	 * groups goes to zone lookupDefaultZone(channel, loop), and its groups get that zone and loop.
	 * The groups of loop 0 on each channel are gathered into one Loop numbered channel+1, and all
	 * of these form a single zone 0 appended after the others.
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
								// For example channel index 1, loop 3 gives zone 18.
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
		if (v.size() > 0) {
			Zone zz = new Zone(0, v);
			zones.add(zz);
		}
	}

	/**
	 * Zone id for a channel index and loop. Loop 0 is zone 0; otherwise it is the loop plus 0, 15,
	 * 30 or 45 for channels 0 to 3, e.g. channel 2 loop 4 gives 34. Any other channel gives 0.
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
	 * Rebuilds the zones from scratch: autoZones first, then a merge for every reported
	 * route-table entry whose source and target loops lie in different existing zones. Zone
	 * indices are looked up again for each entry, because every merge removes a zone from the list
	 * and shifts later indices.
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
			// These are list positions of zones, -1 when no zone has the id that
			// Zone.getZoneNumberFromChAndLoop derives.
			int fromZn = getZoneNumberFromChannelAndLoop(fromCh_, fromLp_);
			int toZn = getZoneNumberFromChannelAndLoop(toCh_, toLp_);
			// Id the merged zone should carry: the source loop plus 0, 15, 30 or 45 for source
			// channels 0 to 3 (e.g. channel 3, loop 2 gives 47). For any other channel it is the
			// entry's own target zone.
			int defaultZn = toZn_;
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
			// The route target's zone (first argument) is emptied into the route source's zone
			// (second argument).
			if ((fromZn != -1) && (toZn != -1) && (fromZn != toZn)) {
				addZoneToZone(toZn, fromZn, defaultZn);
			}
		}
		for (int z = 0; z < zones.size(); z++) {
			final Zone zn = zones.get(z);
			logger.writeInfo("Zone ADD [" + getAddressString() + "] [" + zn.getZoneId() + "]");
		}
	}



	/**
	 * startZone and targetZone are list positions, not zone ids. Each group of the start zone
	 * joins the target's Loop for the group's channel (numbered channel+1), and that Loop is
	 * created when missing; then the start zone is removed. tzone was fetched before the removal,
	 * so the index shift does not affect it.
	 */
	public synchronized void addZoneToZone(int startZone, int targetZone, int carryZoneId)
	{

		Zone szone = zones.get(startZone);
		Zone tzone = zones.get(targetZone);

		int oldSourceZoneId = szone.getZoneId();
		int oldTargetZoneId = tzone.getZoneId();

		for (int l = 0; l < szone.getLoops().size(); l++)
		{
			for (int j = 0; j < szone.getLoops().get(l).getNumGroups(); j++)
			{
				NodeGroupBase nodeGroup = szone.getLoops().get(l).getNodeGroupByArrayIndex(j);
				if (nodeGroup != null)
				{
					int ch = nodeGroup.getChannel() + 1;
					int ln = getZoneChIdx(targetZone, ch);

					if (ln != -1)
					{

						tzone.getLoops().get(ln).addZnNodeGroup(nodeGroup);

					}
					else
					{

						Loop loopx = new Loop(ch);
						loopx.addZnNodeGroup(nodeGroup);
						tzone.getLoops().add(loopx);
					}
				}

			}
		}
		zones.remove(startZone);
		// Gives the merged zone carryZoneId. When another zone already holds that id, that zone
		// takes the removed zone's old id so ids stay unique: if carry 17 is held by zone X, X
		// gets the old source id and the target becomes 17.
		if (oldTargetZoneId != carryZoneId)
		{
			int zoneUsed = isZoneUsed(carryZoneId);
			if (zoneUsed == -1)
			{
				tzone.setZoneId(carryZoneId);
			}
			else
			{

				zones.get(zoneUsed).setZoneId(oldSourceZoneId);

				tzone.setZoneId(carryZoneId);

			}
		}
	}

	/**
	 * zoneId is an id, and a zone with that id is created when none exists. Each group goes to the
	 * zone's Loop numbered channel+1, so a zone has one Loop per channel.
	 */
	public synchronized void addLoopToZone(int zoneId, Loop loop)
	{
		if (isZoneUsed(zoneId) == -1)
		{
			Zone zone = new Zone(zoneId);
			zones.add(zone);
		}
		int zoneArrayIndex = getZoneArrayIndex(zoneId);

		if (zoneArrayIndex != -1)
		{

			for (int i = 0; i < loop.getNumGroups(); i++)
			{
				NodeGroupBase nodeGroup = loop.getNodeGroupByArrayIndex(i);
				if (nodeGroup != null)
				{
					int ch = nodeGroup.getChannel() + 1;
					int ln = getZoneChIdx(zoneArrayIndex, ch);

					if (ln != -1)
					{

						zones.get(zoneArrayIndex).getLoops().get(ln).addZnNodeGroup(nodeGroup);
					}
					else
					{
						Loop loopx = new Loop(ch);
						loopx.addZnNodeGroup(nodeGroup);;
						zones.get(zoneArrayIndex).getLoops().add(loopx);
					}
				}
			}
		}
	}

	/**
	 * Position in the zone's loop list of the first Loop whose number equals loopNumber, or -1.
	 * Callers pass channel+1, matching how zone loops are numbered. zoneIndex is a list position
	 * and must be valid.
	 */
	public synchronized int getZoneChIdx(int zoneIndex, int loopNumber)
	{
		int i;
		int ch_ofz = -1;
		for (i = 0; i < zones.get(zoneIndex).getLoops().size(); i++)
		{
			if (zones.get(zoneIndex).getLoops().get(i).getLoopNumber() == loopNumber)
			{
				ch_ofz = i;
				break;
			}
		}
		return ch_ofz;
	}

	/**
	 * Position of a group across channels: its group id plus the number of nodes of its host type
	 * on each lower channel. E.g. group id 3 on channel 2, with 5 and 4 such nodes on channels 0
	 * and 1, gives 12.
	 */
	private int getPcdOrApNodeGroupsIndex(NodeGroupBase nogri)
	{

		int idx = nogri.getHostNodeChannel();
		int typeNumber = nogri.getHostNodeTypeInt();

		int removed = 0;
		int groupIndex = 0;
		groupIndex = nogri.getGroupId();
		for (int q = 0; q < idx; q++)
		{

			groupIndex += channels[q].getNodeCount(typeNumber);
		}

		return groupIndex;

	}

	/**
	 * Scans zones in list order and, within a zone, counts groups of the searched group's host
	 * type in loop order, starting again at 0 for each zone. Returns the count reached at the
	 * first group whose host serial matches, or -1. Groups whose host node or serial is missing
	 * still count, so a match that is the third host-type group of its zone gives 3.
	 */
	public synchronized int getNodeGroupsIndexInNodeGroupsZone(int zone, NodeGroupBase nodeGroupsIndexToFind)
	{
		int temp = 5;
		int nodeGroupIndex = -1;
		int nodeGroupsInZone;

		NodeGroupBase curNg;
		int numZones = zones.size();

		for (int i = 0; i < numZones; i++)
		{
			Zone curZone = zones.get(i);
			// counts matching node groups across all loops of the zone (1-based)
			nodeGroupsInZone = 0;
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = loops.get(j);
				int numGroups = curLoop.getNumGroups();
				for (int k = 0; k < numGroups; k++)
				{
					curNg = curLoop.getNodeGroupByArrayIndex(k);
					if (curNg == null || curNg.getHostNodeType() != nodeGroupsIndexToFind.getHostNodeType())
					{
						logger.writeInfo("curNg == null");
						continue;
					}
					nodeGroupsInZone++;

					if (curNg.gextHostNode() == null)
					{
						logger.writeInfo(curNg.getHostNodeSerial() + "-" + "curNg.gextDiffuserNode() == null");
						continue;
					}
					if (curNg.gextHostNode().getSerialNumber() == null)
					{
						logger.writeInfo("curNg.gextDiffuserNode().getSerialNumber() == null");
						continue;
					}
					if (nodeGroupsIndexToFind == null)
					{
						logger.writeInfo("nodeGroupsIndexToFind == null");
						continue;
					}
					if (nodeGroupsIndexToFind.gextHostNode() == null)
					{
						logger.writeInfo(nodeGroupsIndexToFind.getHostNodeSerial() + "-" + "nodeGroupsIndexToFind.gextDiffuserNode() == null");
						continue;
					}

					if (nodeGroupsIndexToFind.gextHostNode().getSerialNumber().equals(curNg.gextHostNode().getSerialNumber()))
					{
						nodeGroupIndex = nodeGroupsInZone;
						break;
					}
				}
				if (nodeGroupIndex != -1)
					break;
			}
			if (nodeGroupIndex != -1)
				break;
		}

		if (nodeGroupsIndexToFind instanceof FanCoilNodeGroup)
		{
			int stop = 5;
			stop++;
		}
		return nodeGroupIndex;
	}

	/**
	 * This and the next four lookups scan a fresh list of every node on every channel and return
	 * the first node with the serial and type code, or null. The type codes are 12 here, then 7,
	 * 11, 8 and 10, matching the classes each one casts to. afterUnmarshal uses them to relink
	 * groups.
	 */
	private FlowNode getFlowNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 12)
			{
				return ((FlowNode) n);
			}
		}
		return null;
	}

	private WallStatNode getWallstatNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 7)
			{
				return ((WallStatNode) n);
			}
		}
		return null;
	}

	private LightSwitchNode getLightSwitchNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 11)
			{
				return ((LightSwitchNode) n);
			}
		}
		return null;
	}

	private OnboardMasterNode getAnalogNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 8)
			{
				return ((OnboardMasterNode) n);
			}
		}
		return null;
	}

	public DiffuserNode getDiffuser(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 10)
			{
				return ((DiffuserNode) n);
			}
		}
		return null;
	}

	/**
	 * Searches diffuser, PCD, access point and fan coil groups in that order. Returns the host
	 * node of the first group whose host serial matches.
	 */
	private Node getHostNode(String serialNumber)
	{
		for (NodeGroupBase ng : getAllNodegroups())
		{
			if (ng.getHostNodeSerial().equals(serialNumber))
				return ng.gextHostNode();
		}
		return null;
	}

	/**
	 * Keeps scanning after a match, so with duplicate ids it returns the last position, while
	 * isZoneUsed returns the first. -1 when no zone has the id.
	 */
	public synchronized int getZoneArrayIndex(int zoneId)
	{
		int zoneIndex = -1;
		for (int i = 0; i < zones.size(); i++)
		{
			if (zones.get(i).getZoneId() == zoneId)
			{
				zoneIndex = i;
			}
		}
		return zoneIndex;
	}

	/**
	 * Zone object by id, or null.
	 */
	public synchronized Zone getZone(int zoneId)
	{
		for (Zone z : zones)
		{
			if (z.getZoneId() == zoneId)
			{
				return z;
			}
		}
		return null;
	}

	/**
	 * List position of the zone whose id equals the number Zone.getZoneNumberFromChAndLoop derives
	 * from ch and loop, or -1.
	 */
	public synchronized int getZoneNumberFromChannelAndLoop(int ch, int loop)
	{
		int zone = -1;
		for (int j = 0; j < zones.size(); j++)
		{
			Zone z = zones.get(j);
			Vector<Loop> loops = z.getLoops();
			if (Zone.getZoneNumberFromChAndLoop(ch, loop) == z.getZoneId())
			{
				return j;
			}
		}
		return zone;
	}

	/**
	 * List position of the first zone with this id, or -1 when no zone uses it. Callers compare
	 * the result with -1.
	 */
	public synchronized int isZoneUsed(int zone)
	{
		int index = -1;
		for (int i = 0; i < zones.size(); i++)
			if (zones.get(i).getZoneId() == zone)
			{
				index = i;
				break;
			}
		return index;

	}

	/**
	 * True when the source serial names a diffuser (type code 10) whose zone the reported route
	 * table attaches to another zone.
	 */
	private boolean isLinkRoutingTableEntry(String sourceSerial, String sinkSerial)
	{
		Node source = getNode(sourceSerial, 10);
		Node sink = getNode(sinkSerial, 10);
		if (source != null)
		{
			int zone = source.getZone();
			if (reportedRouteTable.getAttachedZoneNumber(zone) != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first zone in which isDifLinkInZone reports both nodes. A zone holding only one
	 * of them is passed over, and null means no zone holds both.
	 */
	public synchronized Zone getZoneForDiffusers(UniqueNode sourceUniqueNode, UniqueNode sinkUniqueNode)
	{
		int sources = 0;
		int sinks = 0;
		logger.writeFine();
		int i = 0;
		for (Zone z : zones)
		{
			Ref foundIndicator = new Ref(Zone.FoundIndicator.NotFound);
			z.isDifLinkInZone(sourceUniqueNode, sinkUniqueNode, foundIndicator);
			if (foundIndicator.get() == Zone.FoundIndicator.FoundSource)
			{
				int found = 1;
			}
			else
			{
				if (foundIndicator.get() == Zone.FoundIndicator.FoundSink)
				{
					int found = 1;
				}

			}

			if (foundIndicator.get() == Zone.FoundIndicator.FoundBoth)
			{
				return z;
			}
		}
		return null;
	}

	/**
	 * Zone id of the first zone containing a group whose host serial equals dng's diffuser serial,
	 * or -1.
	 */
	public synchronized int getZoneId(DiffuserNodeGroup dng)
	{
		int zoneId = -1;
		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = zones.get(i);
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = loops.get(j);
				for (int k = 0; k < curLoop.getNumGroups(); k++)
				{
					NodeGroupBase nodegroup = curLoop.getNodeGroupByArrayIndex(k);
					if (nodegroup != null && dng != null && nodegroup.gextHostNode().getSerialNumber().equals(dng.gextDiffuserNode().getSerialNumber()))
					{
						zoneId = curZone.getZoneId();
						break;
					}
				}
				if (zoneId != -1)
				{
					break;
				}
			}
			if (zoneId != -1)
			{
				return zoneId;
			}
		}
		return zoneId;
	}

	/**
	 * Builds a write-without-response SDO message for each channel and loop that the reported
	 * route table lists for this zone index and channel.
	 */
	private void updateZone(int index, int ch, int offset, int count, Sdo req)
	{
		for (To t : reportedRouteTable.GetZoneLoops(index, ch))
		{
			MicroMessage.createMMSdoRequest(getAddressString(), t.channel, t.loop, offset, 0, req.toIntArray(Sdo.CMD_WRITE_NO_RESPONSE));
		}
	}

	/**
	 * Zone containing a group whose host serial matches dndn's host serial, or null.
	 */
	public synchronized Zone getZone(NodeGroupBase dndn)
	{
		Zone ans = null;
		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = (Zone) zones.get(i);
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = (Loop) loops.get(j);
				for (int k = 0; k < curLoop.getNumGroups(); k++)
				{
					NodeGroupBase nodegroup = curLoop.getNodeGroupByArrayIndex(k);
					if (nodegroup != null && dndn != null && nodegroup.gextHostNode().getSerialNumber().equals(dndn.gextHostNode().getSerialNumber()))
					{
						ans = curZone;
						break;
					}
				}
				if (ans != null)
				{
					break;
				}
			}
			if (ans != null)
			{
				return ans;
			}
		}
		return ans;
	}

	/**
	 * The order matters for each channel: clear, group the nodes, then build loops from the
	 * groups.
	 */
	private void constructGroupsAndLoops()
	{
		for (int i = 0; i < channels.length; i++)
		{
			channels[i].clearLoopsAndNodeGroups();
			channels[i].groupNodes();
			channels[i].constructLoops();
		}
	}

	/**
	 * Groups and loops must exist before constructZones reads the channels' loops.
	 */
	private void updateGroupAndLoopAndZones()
	{
		constructGroupsAndLoops();
		constructZones();

	}

	/**
	 * Hardware reset through McuData, using the address and the transport type.
	 */
	public void hwresetOverEthernet()
	{
		McuData.hwreset(remoteAddress.getAddress(), remoteAddress.connectionType);
	}

	public boolean updateConfigFile()
	{
		return mcCommsManager.updateConfigFile();
	}

	/**
	 * UDP and TCP upload the bytes as C.flc over FTP, reset the unit and return the upload result.
	 * MSTP hands the bytes to the comms manager. Other transports do nothing. Only the FTP path
	 * can return false.
	 */
	public boolean updateFlowCoffFile(byte[] C_FlcData)
	{
		boolean success = true;
		if (this.remoteAddress.connectionType == ConnectionType.UDP || this.remoteAddress.connectionType == ConnectionType.TCP)
		{
			success = LharFtpUploader.uploadFileFromByteArray(C_FlcData, remoteAddress.getAddress(), "C.flc");
			hwresetOverEthernet();
		}
		else
		{
			if (this.remoteAddress.connectionType == ConnectionType.MSTP)
			{
				mcCommsManager.updateFlowCoffFile(C_FlcData);
			}
		}
		return success;
	}

	/**
	 * Looks only in zones with this id, at diffuser groups whose onboard master node, or else wall
	 * stat node, is SP-enabled. The break ends only the scan of one loop, so a match in a later
	 * loop replaces an earlier one.
	 */
	public synchronized NodeGroupBase findSpNg(int zone)
	{
		NodeGroupBase spNodeGroup = null;

		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = zones.get(i);
			if (curZone.getZoneId() == zone)
			{
				for (int j = 0; j < curZone.getLoops().size(); j++)
				{
					Loop curLoop = curZone.getLoops().get(j);
					for (int k = 0; k < curLoop.getNumGroups(); k++)
					{
						if (curLoop.getNodeGroupByArrayIndex(k) instanceof DiffuserNodeGroup)
						{
							DiffuserNodeGroup diffNodeGroup = ((DiffuserNodeGroup) curLoop.getNodeGroupByArrayIndex(k));
							if (diffNodeGroup.gextOnboardMasterNode() != null && diffNodeGroup.gextOnboardMasterNode().isSpEnabled())
							{
								spNodeGroup = curLoop.getNodeGroupByArrayIndex(k);
								break;
							}
							else
							{
								if (diffNodeGroup.gextWallStatNode() != null && diffNodeGroup.gextWallStatNode().isSpEnabled())
								{
									spNodeGroup = curLoop.getNodeGroupByArrayIndex(k);
									break;
								}
							}
						}
					}
				}
			}
		}
		return spNodeGroup;

	}

	public synchronized boolean isRoutingSupported()
	{
		return features.isRouting();
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public int getProgress()
	{
		return progress;
	}

	/**
	 * Sends savedRouteTable, the table passed to the last startSave.
	 */
	public synchronized void requestSaveRouteTable()
	{
		logger.writeInfo("request save route table");
		logger.writeInfo("mc routTable " + savedRouteTable + "");
		mcCommsManager.requestSaveRouteTable(savedRouteTable);
	}

	public FeatureSet getFeatures()
	{
		return features;
	}

	public Vector<MappingTableMessage> getMcuMT()
	{
		return mcuMT;
	}

	/**
	 * Order: diffuser, PCD, access point, then fan coil groups, each across all channels.
	 */
	public Vector<NodeGroupBase> getAllNodegroups()
	{
		Vector<NodeGroupBase> nodegroups = new Vector<NodeGroupBase>();
		nodegroups.addAll(getDiffuserNodegroups());
		nodegroups.addAll(getPcdNodegroups());
		nodegroups.addAll(getAccessPointNodegroups());
		nodegroups.addAll(getFanCoilNodeGroups());
		return nodegroups;
	}

	public Vector<DiffuserNodeGroup> getDiffuserNodegroups()
	{
		Vector<DiffuserNodeGroup> nodegroups = new Vector<DiffuserNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(getDiffuserNodegroups(i + 1));
		}
		return nodegroups;
	}

	/**
	 * channel is 1-based.
	 */
	public Vector<DiffuserNodeGroup> getDiffuserNodegroups(int channel)
	{

		Vector<DiffuserNodeGroup> nodegroups = new Vector<DiffuserNodeGroup>();

		nodegroups.addAll(this.channels[channel - 1].getAllDiffuserNodeGroups());
		return nodegroups;
	}

	/**
	 * type is a type number, converted by NodeType.
	 */
	public Vector<NodeGroupBase> getNodegroups(int type)
	{
		return getNodegroups(NodeType.getNodeTypesFromNumber(type));
	}

	public Vector<NodeGroupBase> getNodegroups(NodeType.NodeTypes type)
	{

		Vector<NodeGroupBase> nodegroups = new Vector<NodeGroupBase>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getNodeGroups(type));
		}
		return nodegroups;
	}

	public Vector<PcdNodeGroup> getPcdNodegroups()
	{
		Vector<PcdNodeGroup> nodegroups = new Vector<PcdNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllPcdNodeGroups());
		}
		return nodegroups;
	}

	public Vector<AccessPointNodeGroup> getAccessPointNodegroups()
	{
		Vector<AccessPointNodeGroup> nodegroups = new Vector<AccessPointNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllAccessPointNodeGroups());
		}
		return nodegroups;
	}

	public Vector<FanCoilNodeGroup> getFanCoilNodeGroups()
	{
		Vector<FanCoilNodeGroup> nodegroups = new Vector<FanCoilNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllFanCoilNodeGroups());
		}
		return nodegroups;
	}

	/**
	 * channel is 1-based. Returns a new Vector, so callers may change it.
	 */
	public Vector<Node> getAllNodes(int channel)
	{
		Vector<Node> nodes = new Vector<Node>();
		Vector<Node> allNodes = this.channels[channel - 1].getAllNodes();
		if (allNodes.size() > 0)
		{
			int temp = 6;
			temp++;
		}
		nodes.addAll(allNodes);
		return nodes;
	}

	/**
	 * New Vector of all nodes in channel order; many lookups here rebuild it on every call.
	 */
	public Vector<Node> getAllNodes()
	{
		Vector<Node> nodes = new Vector<Node>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodes.addAll(getAllNodes(i + 1));
		}
		return nodes;
	}

	public Vector<Node> getAllNodesOfType(NodeType.NodeTypes type)
	{
		return getAllNodesOfType(NodeType.getTypeCodeNumber(type));
	}

	/**
	 * Calls the per-channel variant once per channel, and each of those scans every node, so the
	 * work grows with channels times nodes.
	 */
	public Vector<Node> getAllNodesOfType(int type)
	{
		Vector<Node> nodes = new Vector<Node>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodes.addAll(getAllNodesOfType(type, i + 1));
		}
		return nodes;
	}

	/**
	 * channel is 1-based and is compared with getChannelNumber()+1.
	 */
	public Vector<Node> getAllNodesOfType(int type, int channel)
	{
		Vector<Node> all = getAllNodes();
		Vector<Node> filteredNodes = new Vector<Node>();
		for (Node n : all)
		{
			if (n.getTypeCode() == type && n.getChannelNumber() + 1 == channel)
			{
				filteredNodes.add(n);
			}
		}
		return filteredNodes;
	}

	public Vector<Node> getAllNodesOfType(NodeType.NodeTypes type, int channel)
	{
		return getAllNodesOfType(NodeType.getTypeCodeNumber(type), channel);
	}

	@Override
	public void channelUpdateEventStandAloneNodeAdded(Channel.ChannelUpdateEvent event)
	{

	}

	public void channelUpdateEventGroupUpdated(Channel.ChannelUpdateEvent event)
	{

	}

	@Override
	public void channelUpdateEventNodeAdded(Channel.ChannelUpdateEvent event)
	{

	}

	/**
	 * Finds the zone through the node's serial and type code.
	 */
	public Zone getZoneFromNode(Node n)
	{
		return getZoneFromNode(n.generateUniqueNodeData());
	}

	public Zone getZoneFromNode(String serial, int type)
	{
		return getZoneFromNode(new UniqueNode(serial, type));
	}

	/**
	 * First zone with a loop holding a node of this serial and type code. Null when there is none
	 * or n is null; an exception during the scan is printed and also gives null.
	 */
	public Zone getZoneFromNode(UniqueNode n)
	{
		int temp = 8;
		if (n != null)
		{
			try
			{
				for (Zone z : zones)
				{
					for (Loop l : z.getLoops())
					{
						if (l != null && n != null)
						{
							if (l.getNode(n.serial, n.typeCode) != null)

							{
								return z;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			logger.writeWarning("node == null");
		}
		return null;
	}

	/**
	 * Every node of the same type code in the node's zone, including the sender, gets the request.
	 * A node that belongs to no zone gets it alone.
	 */
	private void sendMessageOnZone(Channel.ChannelRequestEvent event)
	{
		Node node = event.node;
		Zone zone = getZoneFromNode(node.getSerialNumber(), node.getTypeCode());
		if (zone == null)
		{
			node.fireNodeRequestChange(event.networkRequestType, AddrType.Single, event.sdoRequest);
			return;
		}
		for (Loop l : zone.getLoops())
		{
			for (int i = 0; i < l.getNumGroups(); i++)
			{
				NodeGroupBase ng = l.getNodeGroupByArrayIndex(i);

				for (Node n : ng.getNodes())
				{
					if (n.getTypeCode() == node.getTypeCode())
					{
						// Each matching node, the sender included, raises the request itself with
						// AddrType.Single.
						n.fireNodeRequestChange(event.networkRequestType, AddrType.Single, event.sdoRequest);
						logger.writeInfo(n.getSerialNumber());
					}
				}
			}
		}
	}

	/**
	 * Diffuser type of the node itself when it is a diffuser, otherwise of the diffuser in the
	 * first diffuser group that contains it. -100 when it is in no group.
	 */
	private int getNodesDiffuserType(Node n)
	{
		if (n.isDiffuser())
		{
			DiffuserNode dn = (DiffuserNode) n;
			return dn.getDiffuserType();
		}
		for (DiffuserNodeGroup ng : getDiffuserNodegroups())
		{
			if (ng.contains(n.getSerialNumber(), n.getTypeCode()))
			{
				return ng.gextDiffuserNode().getDiffuserType();
			}
		}
		return -100;
	}

	// returns -100 when the node is in no diffuser group
	private int getSelectedDiffNeckSize(Node node)
	{
		int diffSize = -100;
		if (node.isDiffuser())
		{
			DiffuserNode diff = (DiffuserNode) node;
			return diff.getNeckSizeMM();
		} else
		{
			for (DiffuserNodeGroup ng : getDiffuserNodegroups())
			{
				if (ng.contains(node.getSerialNumber(), node.getTypeCode()))
				{
					Node ngn = ng.gextDiffuserNode();
					DiffuserNode dn = (DiffuserNode) ngn;
					return dn.getNeckSizeMM();
				}
			}
		}
		return diffSize;
	}

	/**
	 * For each diffuser group whose diffuser has this type and neck size, takes the group's node
	 * of nodeType; groups without such a node are skipped.
	 */
	private ArrayList<Node> getNodesOfNodeTypeAndDiffType(int diffuserType, int neckSize, int nodeType)
	{
		ArrayList<Node> nodes = new ArrayList<>();
		for (DiffuserNodeGroup ng : getDiffuserNodegroups())
		{
			Node diffnode = ng.gextDiffuserNode();
			Node nd = ng.getNode(nodeType);
			int rtDiffSize = -1;

			DiffuserNode diff = (DiffuserNode) diffnode;
			rtDiffSize = diff.getNeckSizeMM();

			if (diff.getDiffuserType() == diffuserType && neckSize == rtDiffSize && nd != null)
			{
				nodes.add(nd);
			}
		}
		return nodes;
	}

	/**
	 * Sends the request once per matching node, addressed Single with that node's own channel,
	 * loop and id and with the sender's type code. The sender is included when it matches.
	 */
	private void sendMessageOnDiffType(Channel.ChannelRequestEvent evt)
	{
		int diffType = getNodesDiffuserType(evt.node);
		int neckSize = getSelectedDiffNeckSize(evt.node);
		int nodeType = evt.node.getTypeCode();
		logger.writeInfo("difftype:" + diffType);
		logger.writeInfo("nodetype:" + nodeType);
		ArrayList<Node> nodes = getNodesOfNodeTypeAndDiffType(diffType, neckSize, evt.node.getTypeCode());
		for (Node n : nodes)
		{
			logger.writeInfo(n.getSerialNumber());
			int loopNo = n.getLoopNo();
			n.getTypeCode();
			int id = n.getId();
			if (n != null)
			{
				n.getSdo(evt.sdoRequest.getIndex());
			}

			mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, AddrType.Single, n.getChannelNumber(), loopNo, nodeType, id, evt.sdoRequest);

		}

	}

	/**
	 * Routes a channel's request by address type. Zone fans out through sendMessageOnZone and
	 * DiffType through sendMessageOnDiffType; every other type goes out once through the comms
	 * manager. A single request without a node keeps loop, type and id at -1. The first argument
	 * of sendMessage says whether the transport is USB.
	 */
	@Override
	public void channelRequestEventChange(Channel.ChannelRequestEvent evt)
	{
		fireMasterControllerRequestEvent(evt.GetChannel(), evt.node, evt.addrType, evt.sdoRequest, evt.sendNow, evt.networkRequestType);
		int loopNo = -1;
		int typeCode = -1;
		int id = -1;

		if (evt.addrType == AddrType.Zone)
		{
			sendMessageOnZone(evt);
		} else if (evt.addrType == AddrType.DiffType)
		{
			sendMessageOnDiffType(evt);
		} else
		{
			if (evt.node != null)
			{
				loopNo = evt.node.getLoopNo();
				typeCode = evt.node.getTypeCode();
				id = evt.node.getId();
			} else
			{
				logger.writeWarning("creNode == null");
			}
			try
			{
				if (evt.node != null)
				{
					evt.node.getSdo(evt.sdoRequest.getIndex());
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// A channel lock also carries the poll master's type and serial, which the channel
			// fills into the two Refs.
			if (evt.networkRequestType == NetworkRequestType.ChannelLock)
			{
				Channel ch = getChannel(evt.GetChannel().getNumber());
				Ref type = new Ref(null);
				Ref serialNumber = new Ref(null);
				ch.getPollMaster(type, serialNumber);

				// the lock is only sent when the channel has a poll master
				if (type.get() != null)
				{
					mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, evt.GetChannel().getNumber(), loopNo, typeCode, id, evt.sdoRequest, (NodeType.NodeTypes) type.get(), (String) serialNumber.get());
				}

			} else
			{
				mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, evt.GetChannel().getNumber(), loopNo, typeCode, id, evt.sdoRequest);
			}
		}
	}

	/**
	 * Restarts auto sync for one channel, under the same queue and state guards as startAutoSync.
	 */
	@Override
	public void channelRequestStartAutoSyncEventChange(Channel c)
	{
		ArrayList<Integer> a = new ArrayList<Integer>();
		a.add(c.getNumber());
		startAutoSync(false, a);

	}

	@Override
	public void channelUpdateEventLoopUpdated(Loop l)
	{
	}

	@Override
	public void channelUpdateEventStatusMessageUpdate(Channel c, String msg)
	{
	}

	/**
	 * A channel reset drops all zones; they are rebuilt when a route table is next accepted.
	 */
	@Override
	public void channelUpdateEventReset(Channel c)
	{
		zones.clear();

	}

	public void addMasterControllerRequestEventListener(MasterControllerRequestEventListener l)
	{
		if (masterControllerRequestEventListeners != null)
		{
			masterControllerRequestEventListeners.add(l);
		}
	}

	/**
	 * Each channel removes the group matching this node.
	 */
	public void removeNodeGroupEverywhere(UniqueNode uo)
	{
		for (int i = 0; i < channels.length; i++)
		{
			Channel c = channels[i];
			c.removeNodeGroupEverywhere(uo);
		}
	}

	public void addNodeGroupEverywhere(NodeGroupBase ngb)
	{
		for (int i = 0; i < channels.length; i++)
		{
			channels[i].addNodeGroupEverywhere(ngb);
		}
	}

	public void removeMasterControllerRequestEventListener(MasterControllerRequestEventListener l)
	{
		if (masterControllerRequestEventListeners != null)
		{
			masterControllerRequestEventListeners.remove(l);
		}
	}

	public void addMasterControllerUpdateEventListener(MasterControllerUpdateEventListener l)
	{

		if (masterControllerUpdateEventListeners != null)
		{
			masterControllerUpdateEventListeners.add(l);
		}
	}

	public void removeMasterControllerUpdateEventListener(MasterControllerUpdateEventListener l)
	{
		if (masterControllerUpdateEventListeners != null)
		{
			masterControllerUpdateEventListeners.remove(l);
		}
	}

	/**
	 * USB units have a single slot, so the slot flags become one true value. The comms manager
	 * builds the updater.
	 */
	public FlashUpdater createFlashUpdater(FileParser fileParser, Boolean[] slotsToUpdate, List<Integer> chToUpdate, String mcuType)
	{
		if (remoteAddress.connectionType == ConnectionType.USB)
		{
			slotsToUpdate = new Boolean[] { true };
		}

		return mcCommsManager.createFlashUpdater(fileParser, slotsToUpdate, chToUpdate, mcuType, remoteAddress);
	}

	public BootloaderCommand createBootloaderCommand(Boolean[] slotsToUpdate)
	{
		if (remoteAddress.connectionType == ConnectionType.USB)
		{
			slotsToUpdate = new Boolean[] { true };
		}
		return mcCommsManager.createBootloaderCommand(slotsToUpdate, remoteAddress);
	}

	public String getUsbSerialNumber()
	{
		return usbSerialNumber;
	}

	private int getNodeCount()
	{
		int count = 0;
		for (int i = 0; i < channels.length; i++)
		{
			count += channels[i].getAllNodes().size();
		}
		return count;
	}

	/**
	 * Null for a null UniqueNode.
	 */
	public Node getNode(UniqueNode un)
	{
		if (un != null)
		{
			return getNode(un.serial, un.typeCode);
		} else
		{
			return null;
		}
	}

	/**
	 * First node with the serial and type code, searching channels in order.
	 */
	public Node getNode(String sn, int typeCode)
	{
		Node n = null;

		for (int i = 0; i < channels.length; i++)
		{
			n = channels[i].getNode(sn, typeCode);

			if (n != null)
				break;
		}

		return n;
	}

	/**
	 * Takes the largest end-device comms time among the wireless wallstats on the access point's
	 * channel and returns 60 + 60 × that value. A maximum of 3 gives 240. With no access point
	 * (type code 6) or no wireless wallstat the result is 60.
	 */
	public int getMaximumTxIntervalOnEndDeviceForApSerialInSeconds(String apSerialNumber)
	{
		int result = 0;

		Node apWallStat = getNode(apSerialNumber, 6);

		if (apWallStat != null)
		{
			ArrayList<WallStatNode> wall_stats = getAllWirelessWallstats(apWallStat.getChannelNumber() + 1);

			for (WallStatNode ws : wall_stats)
			{
				int maxTx = ws.getEdCommsTimeMax();
				if (maxTx > result)
				{
					result = maxTx;
				}
			}
		}

		return 60 + 60 * result;
	}

	/**
	 * Number of timed-out wireless wallstats on the channel of the access point with this serial;
	 * 0 when it is not found.
	 */
	public int getWirelessWallstatCommsTimeOutCount(String apSerialNumber)
	{
		int result = 0;

		Node apWallStat = getNode(apSerialNumber, 6);

		if (apWallStat != null)
		{
			ArrayList<WallStatNode> wall_stats = getAllWirelessWallstats(apWallStat.getChannelNumber() + 1);

			for (WallStatNode ws : wall_stats)
			{
				if (ws.hasTimedOut())
				{
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * All nodes with this serial, of any type, across channels. Returns null rather than an empty
	 * list when there are none.
	 */
	public ArrayList<Node> getNodes(String sn)
	{
		ArrayList<Node> result = new ArrayList<>();
		for (int i = 0; i < channels.length; i++)
		{
			ArrayList<Node> nodes = channels[i].getNodes(sn);
			if (nodes.size() > 0)
			{
				result.addAll(nodes);
			}
		}
		if (result.size() == 0)
		{
			result = null;
		}

		return result;
	}

	public NodeGroupBase getNodeGroup(UniqueNode node)
	{
		return getNodeGroup(node.serial, node.typeCode);
	}

	/**
	 * Diffuser groups are looked up with type code 10.
	 */
	public NodeGroupBase getDiffuserNodeGroup(String serialNumber)
	{
		return getNodeGroup(serialNumber, 10);
	}

	public NodeGroupBase getNodeGroup(String sn, int typeCode)
	{
		NodeGroupBase n = null;

		for (int i = 0; i < channels.length; i++)
		{
			n = channels[i].getNodeGroup(sn, typeCode);

			if (n != null)
				break;
		}

		return n;
	}

	/**
	 * Cdo requests go out with channel, loop, type and id all 0.
	 */
	@Override
	public void channelRequestEventCdo(Channel.ChannelRequestEvent evt)
	{

		mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, 0, 0, 0, 0, evt.cdo);

	}

	@Override
	public void mcCommsUpdateEventRouteTableMaxEntries(int entries)
	{
		routeTableMaxEntries = entries;
	}

	/**
	 * Accepted only when not saving or syncing, already synched, and no table has been accepted
	 * since the last clear. An accepted table is stored and groups, loops and zones are rebuilt
	 * from it. routingTableWasReceivedTemp is set either way.
	 */
	@Override
	public void mcCommsUpdateEventRouteTable(RouteTable rt)
	{

		String msg = String.format("saving=%s, syncing=%s, routingTableReceived=%s, synched=%s", state.saving, state.syncing, state.routingTableReceived, state.synched);

		logger.writeFine(state.toString());

		routingTableWasReceivedTemp = true;

		if (!state.saving && !state.syncing && !state.routingTableReceived && state.synched)
		{
			logger.writeInfo();
			reportedRouteTable = rt;
			updateGroupAndLoopAndZones();
			setRoutingTableReceivedState();
		} else
		{
			logger.writeInfo("route table received ignored - " + msg);
		}

	}

	@Override
	public void mcCommsUpdateEventFeatureSet(FeatureSet.Feature type, String data)
	{
		logger.writeInfo(type + data);
		features.setFeature(type, data);
	}

	/**
	 * Every data object keeps the controller active for another 2 s. Reset Cdos become reset
	 * entries. A data object with a non-zero id updates or adds a node on its channel when that
	 * channel is enabled, and a newly added node is reported back to the comms manager for that
	 * channel.
	 */
	@Override
	public void mcCommsUpdateEventDataObject(int chNo, int typeCode, int id, DataObject dataObject, DataObjectState state)
	{

		if (dataObject instanceof SdoResponse)
		{
			SdoResponse sdoResp = (SdoResponse) dataObject;
			switch (typeCode)
			{
				case 7:
					break;
				case 10:
					if (sdoResp.getIndex() == 1)
					{

					}
					break;
				case 8:
					break;
			}
		}

		if (dataObject instanceof Pdo)
		{

		}
		
		active = true;

		timerActivityTimeout.reschedule(2000);

		if (dataObject instanceof Cdo)
		{

			Node nodeGroupMaster;

			Cdo cdo = (Cdo) dataObject;

			if (cdo.isReset())
			{
				logger.writeInfo("reset cdo received");

				nodeGroupMaster = getNodeGroupMasterForNode(cdo.getToSerialNumber(), cdo.fromTypeCode);

				// The entry holds no controller reference. masterSerialNumber is filled in only
				// when the reset node belongs to a group.
				ResetEntry re = new ResetEntry((MasterController) null, cdo.time, cdo.getCommand(), cdo.fromChannelNumber, cdo.fromLoopNumber, cdo.fromTypeCode, cdo.fromId, cdo.getDescription(), cdo.getToSerialNumber());

				if (nodeGroupMaster != null)
				{
					re.masterSerialNumber = nodeGroupMaster.getSerialNumber();
				}

				resetEntries.add(re);
				setResetEntryAddedUpdate(re);
				// Trims after adding and firing, so the list holds 101 entries for a moment.
				if (resetEntries.size() > 100)
				{
					resetEntries.remove(0);
				}
			}

		}
		
		// Data with id 0 is not attached to any node.
		if (id != 0)
		{
			if (dataObject instanceof Udo)
			{
				Udo udo = (Udo) dataObject;
				logger.writeWarning("unused data object from channel:" + chNo + " type code: " + typeCode + " id: " + id + " " + udo.toFullDetailString());
			}

			Channel ch = getChannel(chNo);

			if (ch.isEnabled())
			{
				if (ch.addOrUpdateNode(typeCode, id, dataObject, state))
				{
					mcCommsManager.setNewDataObjectDiscovered(chNo);
				}
			}
		}
	}

	/**
	 * Adds the serial to the channel's backoff list, with id 0.
	 */
	@Override
	public void mcCommsUpdateEventBackoffListEntry(int chNo, int typeCode, String serialNumber)
	{
		Channel ch = getChannel(chNo);
		NodeBackoffListEntry n = new NodeBackoffListEntry(chNo, typeCode, 0, serialNumber);
		ch.addToBackoffList(n);
	}

	/**
	 * Handles only the first set flag, checked in this order. POLLS_COUNT_DONE, SYNC_STARTED and
	 * SYNC_DONE also mark init done. BLOCK_SENDING_DONE ends a save and requests the route-table
	 * save. A failure clears syncing and synched, or saving, saved and synched; a failed sync over
	 * a USB box also raises an Error connection event, which disconnects.
	 */
	@Override
	public synchronized void mcCommsUpdateEventState(McCommsState changedState, McCommsState newState, Object additionalData)
	{
		logger.writeInfo(String.format("Changed: '%s'  New State: '%s' Current MC state: '%s'", changedState, newState.toString(), state.toString()));

		if (changedState.POLLS_COUNT_DONE)
		{
			setInitDoneState();
		} else if (changedState.SYNC_STARTED)
		{
			setInitDoneState();
			setSyncStartState();
			updateChannelProgress(-1);
		} else if (changedState.SYNC_DONE)
		{
			setInitDoneState();
			setSyncDoneState();
			updateChannelProgress(100);
		} else if (changedState.BLOCK_SENDING_DONE)
		{
			setBulkSendingDoneState();

			if (state.syncing)
			{
			}

			if (state.saving)
			{
				setSaveDoneState(true);
				updateChannelProgress(100);
			}
		} else if (changedState.BLOCK_SENDING_FAILED || changedState.SYNC_FAILED)
		{
			if (state.syncing)
			{
				MasterControllerState changeState = new MasterControllerState();
				changeState.syncing = true;
				state.synched = false;
				state.syncing = false;
				fireMasterControllerUpdateEvent(changeState, state);
				if (changedState.SYNC_FAILED)
				{
					if (remoteAddress.isUsbBoxConnection())
					{
						connectionStateEvent(new ConnectionStateEvent(null, UUID.randomUUID(), ConnectionState.Error, "Usb sync failed"));
					}
				}
			}

			if (state.saving)
			{
				MasterControllerState changeState = new MasterControllerState();
				changeState.saving = true;
				state.saved = false;
				state.saving = false;
				state.synched = false;
				fireMasterControllerUpdateEvent(changeState, state);
			}

			updateChannelProgress(-1);
		} else if (changedState.RESET_DETECTED)
		{
			logger.writeInfo("reset detected");
			// additionalData carries the 0-based channel index. Zones and state are cleared but
			// connected stays true. Listeners get the channel as a 1-based number, and in the
			// progress list every other slot shows -2.
			int chNo = (Integer) additionalData;
			Channel channel = channels[chNo];
			if (channel.isEnabled())
			{
				channel.resetUpdate();
				zones.clear();
				MasterControllerState changeState = new MasterControllerState();
				changeState.resetDetected = true;
				state.clear();
				state.connected = true;

				fireMasterControllerUpdateEvent(changeState, state, channel.getNumber() + 1);
				updateChannelProgress(-1, chNo);
			}

		}
	}

	public void markAllNodesAsBeingSnapShot(boolean isSnapShot)
	{
		for (Node n : getAllNodes())
		{
			n.isSnapshot = isSnapShot;
		}
	}

	private void updateChannelProgress(int progress)
	{
		updateChannelProgress(progress, -1);

	}

	// -2 marks a channel that is disabled, missing or not the one asked for
	private void updateChannelProgress(int progress, int chNo)
	{
		logger.writeInfo();

		// E.g. progress 100 with chNo 1, channel 1 enabled and active, gives [-2, 100, -2, -2,
		// ""]. With chNo -1, every enabled slot gets 100 when active or 0 when not.
		ArrayList<Object> result = new ArrayList<Object>();
		for (int i = 0; i < 4; i++)
		{
			if (chNo != -1 && chNo != i)
			{
				result.add(-2);
				continue;
			}

			Channel c = getChannel(i);
			if (c != null)
			{
				if (c.isEnabled())
				{
					if (c.isActive())
					{
						result.add(progress);
					} else
					{
						result.add(0);
					}
				} else
				{
					result.add(-2);
				}
			} else
			{
				result.add(-2);
			}
		}

		result.add("");

		setProgressUpdate(result);
	}

	/**
	 * The INFO kinds only store versions; e.g. CONFIG_FILE_INFO with "250" sets mcuConfigVersion
	 * to 2.5. Every other kind is logged and fired as errorDetected with [kind, args...], so
	 * (TOO_MANY_SDOS, 3) becomes [TOO_MANY_SDOS, 3].
	 */
	private void setErrorOrInfoDetected(ErrorOrInfoType errorOrInfoType, Object... args)
	{
		if (errorOrInfoType == ErrorOrInfoType.FLOW_COEF_INFO)
		{
			mcuFlowCoefVersion = (Integer) args[0];
		} else if (errorOrInfoType == ErrorOrInfoType.CONFIG_FILE_INFO)
		{
			mcuConfigVersion = Float.parseFloat((String) args[0]) / 100.0f;
		} else
		{

			logger.writeWarning(String.format("ErrorOrInfoType=%s, args=%s", errorOrInfoType + "", args != null ? Arrays.toString(args) : ""));

			Object[] objs = new Object[1 + (args != null ? args.length : 0)];

			objs[0] = errorOrInfoType;

			if (args != null)
			{
				for (int i = 1; i < objs.length; i++)
				{
					objs[i] = args[i - 1];
				}
			}

			MasterControllerState changeState = new MasterControllerState();
			changeState.errorDetected = true;
			fireMasterControllerUpdateEvent(changeState, state, objs);
		}
	}

	@Override
	public void mcCommsUpdateEventError(ErrorOrInfoType errorOrDetailType, Object... additionalInfo)
	{
		setErrorOrInfoDetected(errorOrDetailType, additionalInfo);
	}

	/**
	 * Stores the channel's state text. After a route table has arrived, the done-ok update fires
	 * once all channels read DONE_OK.
	 */
	@Override
	public void mcCommsUpdateEventChannelState(int chNo, int channelState)
	{
		Channel c = getChannel(chNo);
		c.setState(McuData.getStateString(channelState));

		if (routingTableWasReceivedTemp && isAllChannelsInState(McuData.ChannelStateShort.DONE_OK))
		{
			routingTableWasReceivedTemp = false;
			setDoneOkState();
		}
	}

	/**
	 * Compares state texts. An empty channel array counts as all in the state.
	 */
	public boolean isAllChannelsInState(McuData.ChannelStateShort state)
	{
		for (Channel c : channels)
		{
			if (!c.getState().equals(state.toString()))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public void mcCommsUpdateEventChannelProgress(int chNo, int channelState)
	{
	}

	@Override
	public void mcCommsUpdateEventChannelFlashUpdateState(int chNo, int channelState)
	{
	}

	@Override
	public void mcCommsUpdateEventChannelFlashUpdateProgress(int chNo, int channelState, int progress)
	{
	}

	/**
	 * Fires connectionDropped without changing state.
	 */
	private void setConnectErrorState()
	{
		MasterControllerState changes = new MasterControllerState();
		changes.connectionDropped = true;
		fireMasterControllerUpdateEvent(changes, state);

	}

	/**
	 * Clears routingTableReceived first, on every call. Going up fires connected and progress -1.
	 * Going down from connected or connecting fires the change, shows 0 progress, announces
	 * disposing and disposes, which stops this controller. A call that changes nothing fires only
	 * the routing-table clear.
	 */
	private void setConnectedState(boolean connected)
	{
		clearRoutingTableReceivedState();

		if (!state.connected && connected)
		{
			setConnectingState(false);
			MasterControllerState changes = new MasterControllerState();
			changes.connected = true;
			state.connected = true;
			fireMasterControllerUpdateEvent(changes, state);
			updateChannelProgress(-1);
		} else if ((state.connected || state.connecting) && !connected)
		{
			setConnectingState(false);
			MasterControllerState changes = new MasterControllerState();
			// connected=true marks the flag that changed; state.connected holds the new value,
			// false.
			changes.connected = true;
			state.connected = false;
			fireMasterControllerUpdateEvent(changes, state);
			updateChannelProgress(0);
			setDisposingState();
			dispose();
		}
	}


	/**
	 * Outcome of connect. Success means a new connection was created and its connect call returned
	 * true.
	 */
	public enum ConnectResult {
		Success, NotPingable, ConfigFileCheckProblem, ConfiFileWrong, ConfigFileMissing, CreationFailure, FlowCoefFileWrong
	}

	/**
	 * Queues stop only once per stop cycle. The connection is removed from ConnectionsManager at
	 * once, so a later connect to the same address can create a new one while the stop is still
	 * queued.
	 */
	private void dispose() {
		synchronized (LockStopRequested) {
			if (!stopRequested) {
				stopRequested = true;
				// the stop itself runs on the event queue
				offerToFireEventQueue(() -> stop());
			} else {
				logger.writeWarning("busy stopping, cannot stop again");
			}
		}
		GenericCommsConnection connection = ConnectionsManager.getConnection(remoteAddress);
		if (connection != null) {
			connection.removeConnectionStateListener(this);
			ConnectionsManager.removeConnection(connection);
		}
	}

	/**
	 * Fires only on the first change; later calls do nothing.
	 */
	private void setInitDoneState() {
		if (!state.initDone) {
			MasterControllerState oldState = new MasterControllerState();
			oldState.initDone = true;
			state.initDone = true;

			fireMasterControllerUpdateEvent(oldState, state);

			updateChannelProgress(-1);
		}
	}

	/**
	 * Resets every channel's sync progress before marking syncing; does nothing while already
	 * syncing.
	 */
	private void setSyncStartState() {
		if (!state.syncing) {
			resetSyncProgress();

			MasterControllerState oldState = new MasterControllerState();
			oldState.syncing = true;

			state.syncing = true;
			state.synched = false;

			fireMasterControllerUpdateEvent(oldState, state);
		}
	}

	private void resetSyncProgress() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].startSync(true, false);
		}
	}

	/**
	 * The marker flags syncing as the flag that changed, while synched becomes true.
	 */
	private void setSyncDoneState() {
		if (!state.synched) {
			MasterControllerState oldState = new MasterControllerState();
			oldState.syncing = true;

			state.syncing = false;
			state.synched = true;

			fireMasterControllerUpdateEvent(oldState, state);
		}
	}

	/**
	 * Unlike the sync start, this fires even when already saving.
	 */
	private void setSaveStartState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.saving = true;

		state.saving = true;
		state.saved = false;

		fireMasterControllerUpdateEvent(oldState, state);
	}

	/**
	 * Fires doneOkOnAllChannels as an event only; no state flag keeps it.
	 */
	private void setDoneOkState() {
		MasterControllerState newState = new MasterControllerState();
		newState.doneOkOnAllChannels = true;
		fireMasterControllerUpdateEvent(newState, state);
	}

	/**
	 * With true, the route table given to startSave is sent to the controller after the save.
	 */
	private void setSaveDoneState(boolean saveLiveNodeGroupsOnly) {
		MasterControllerState oldState = new MasterControllerState();
		oldState.saving = true;

		state.saving = false;
		state.saved = true;

		fireMasterControllerUpdateEvent(oldState, state);

		if (saveLiveNodeGroupsOnly) {
			requestSaveRouteTable();
		}
	}

	private void setBulkSendingDoneState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.bulkSending = true;

		state.bulkSending = false;
		fireMasterControllerUpdateEvent(oldState, state);
	}

	/**
	 * Fires even when the flag was already false.
	 */
	private void clearRoutingTableReceivedState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.routingTableReceived = true;

		state.routingTableReceived = false;
		fireMasterControllerUpdateEvent(oldState, state);
	}

	private void setRoutingTableReceivedState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.routingTableReceived = true;

		state.routingTableReceived = true;
		fireMasterControllerUpdateEvent(oldState, state);
	}

	/**
	 * The false literal selects the boolean overload, so the event object is the uuid.
	 */
	private void setOneSectionActiveAnnounceState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.activity = true;

		fireMasterControllerUpdateEvent(oldState, state, false);
	}

	/**
	 * Sets the saved flag of every node group on every channel.
	 */
	public void setNodeGroupsSaveState(boolean saved) {
		for (int i = 0; i < channels.length; i++) {
			Vector<NodeGroupBase> groups = channels[i].getAllNodeGroups();
			for (NodeGroupBase nodegroup : groups) {
				nodegroup.saved = saved;
			}
		}
	}

	public void setNodeGroupsLiveState(boolean live) {
		for (int i = 0; i < channels.length; i++) {
			Vector<NodeGroupBase> groups = channels[i].getAllNodeGroups();
			for (NodeGroupBase nodegroup : groups) {
				nodegroup.live = live;
			}
		}
	}

	public void updateGroupAndLoopAndZones1() {
		updateGroupAndLoopAndZones();
	}

	/**
	 * Returns the live list, not a copy; constructZones rebuilds it in place.
	 */
	public synchronized CopyOnWriteArrayList<Zone> getZones() {
		return zones;
	}

	/**
	 * Zones whose master host node has this host node type. Zones without a master host node are
	 * left out.
	 */
	public synchronized CopyOnWriteArrayList<Zone> getZones(NodeType.NodeTypes hostNodeType) {

		CopyOnWriteArrayList<Zone> result = new CopyOnWriteArrayList<>();
		if (zones != null) {
			for (Zone zone : zones) {
				Node node = zone.gextMasterHostNode();
				if (node != null) {
					NodeType.NodeTypes hostNodeType1 = node.getHostNodeType();
					if ((hostNodeType1 != null) && (hostNodeType1 == hostNodeType)) {
						result.add(zone);
					}
				}
			}
		}

		return result;
	}

	public void addSavedOnlyNodeGroupAndFixRefs(int channelNumber, DiffuserNodeGroup localNodeGroup) {
		getChannel(channelNumber).addNodeGroupsAndFixReferences(localNodeGroup, false);
	}

	/**
	 * Map of channel number to diffuser groups; each group is added to that channel with its
	 * references fixed.
	 */
	public void addSavedOnlyNodeGroups(Ref<HashMap<Integer, ArrayList<DiffuserNodeGroup>>> saveOnlyNodeGroupsHM) {
		for (Integer channelNumber : saveOnlyNodeGroupsHM.get().keySet()) {
			Channel channel = getChannel(channelNumber);
			ArrayList<DiffuserNodeGroup> nodegroupsAL = saveOnlyNodeGroupsHM.get().get(channelNumber);
			channel.addNodeGroupAndFixReferences(nodegroupsAL);
		}
	}

	public void addSaveOnlyNodeGroupAndFixReferences(Channel channel, Vector<NodeGroupBase> groups) {
		for (NodeGroupBase newNodeGroup : groups) {
			// only saved-only node groups that are not known yet are added
			if (newNodeGroup.isSavedOnly()
					&& getNodeGroup(newNodeGroup.getHostNodeSerial(), newNodeGroup.getHostNodeTypeInt()) == null) {
				channel.addNodeGroupsAndFixReferences(newNodeGroup, false);
			}
		}
	}

	/**
	 * Copies saved-only groups from another controller, matching channels by index and skipping
	 * channels this controller lacks.
	 */
	public void addSavedOnlyNodeGroups(MasterController m) {
		if (m != null) {
			for (int i = 0; i < m.getChannelCount(); i++) {
				Vector<NodeGroupBase> groups = m.getChannel(i).getAllNodeGroups();
				Channel channel = getChannel(i);
				if (channel != null) {
					addSaveOnlyNodeGroupAndFixReferences(channel, groups);
				}
			}
		}
	}

	private static Node getNodeFromList(List<Node> nodes, Node node) {
		for (Node existingNode : nodes) {
			if (existingNode.getSerialNumber().equals(node.getSerialNumber())) {
				if (existingNode.getTypeCode() == node.getTypeCode()) {
					return existingNode;
				}
			}
		}
		return null;
	}

	private void verifyVentelationAirFlowZones(List<NetworkCompareMessage> mm) {
		CopyOnWriteArrayList<Zone> zones = getZones();
		for (Zone zone : zones) {
			zone.verifyForGrada(mm);
		}
	}

	/**
	 * Appends problems to mm: channel checks, node checks, missing grouped diffusers and, when
	 * ventilation air flow is enabled, zone checks. Any exception ends the checks with one
	 * internal-error message.
	 */
	public void verify(List<NetworkCompareMessage> mm) {
		try {
			for (int i = 0; i < getChannelCount(); i++) {
				Channel channel = getChannel(i);
				channel.verify(mm);
			}

			for (Node node : getAllNodes()) {
				node.verify(mm);

				// a wireless WallStat grouped with a diffuser: check that the diffuser exists
				if (node instanceof WallStatNode && node.isWirelessDevice()) {
					WallStatNode wallstat = (WallStatNode) node;
					String sn = wallstat.getWirelessDcSerialNumber();
					// "00" is the value meaning no diffuser is grouped with the wallstat.
					if (!sn.equals("00") && getDiffuser(sn) == null) {
						String message =
								String.format("Not able to locate Diffuser '%s' grouped with Wallstat '%s'. Do un-group.", sn, wallstat.getSerialNumber());
						NetworkCompareMessage m = new NetworkCompareMessage(wallstat, NetworkCompareMessage.Type.Error, message);
						mm.add(m);
					}
				}
			}

			if (DiffuserNode.ixsVentilationAirFlowEnabled()) {
				verifyVentelationAirFlowZones(mm);
			}

		} catch (Exception e) {
			// internal error: no specific node is known, so a dummy node address is used
			String message = String.format("Verifier Internal Error.  Please Notify Supplier.");
			logger.writeSevere("message=" + e.getMessage() + ", stack=" + e.getStackTrace());
			NetworkCompareMessage m = new NetworkCompareMessage(new NodeAddressImpl(-1, 0, 0), NetworkCompareMessage.Type.Error, message);
			mm.add(m);
		}
	}

	/**
	 * Generate a list of messages comparing current configuration with another.
	 */
	public List<NetworkCompareMessage> generateCompareList(MasterController mcA) {

		// nodesB is a fresh list from getAllNodes, so removing matched nodes below leaves mcA
		// unchanged.
		List<NetworkCompareMessage> messageList = new ArrayList<>();

		List<Node> nodesA = getAllNodes();
		List<Node> nodesB = new ArrayList<Node>();
		if (mcA != null) {
			nodesB = mcA.getAllNodes();
		}

		for (Node nodeA : nodesA) {
			String stype = nodeA.getSerialNumber();
			int stypeNo = nodeA.getTypeCode();
			int ncomp = nodesB.size();
			Node nodeB = getNodeFromList(nodesB, nodeA);
			if (nodeB != null) {
				List<NetworkCompareMessage> m = nodeA.generateCompareListForVerify(nodeB);
				messageList.addAll(m);
				// Matched nodes are removed, so the second loop sees only nodes that are missing
				// from this configuration.
				nodesB.remove(nodeB);
			} else {
				String message = Messages.getString("MasterController.47");
				NetworkCompareMessage m = new NetworkCompareMessage(nodeA, NetworkCompareMessage.Type.Warning, message);
				messageList.add(m);
			}
		}

		//
		// nodes that are only in the other configuration; nodes whose type
		// definition no longer exists get a separate error message
		//
		for (Node nodeB : nodesB) {
			Node nodeA = getNodeFromList(nodesA, nodeB);
			// node doesn't exist within A so warn about the removal
			if (nodeA == null) {
				String message;
				if (SdoHelper.doesNodeTypeDefExist(nodeB.getTypeCode()) == true) {
					// node type def exists, we can create a dummy
					// node from the type code
					Node node = new DummyNode(-1, nodeB.getTypeCode(), 0);
					// assign the serial number from nodeB to the node we just
					// generated dummy
					node.setSerialNo(nodeB.getSerialNumber());
					message = Messages.getString("MasterController.48");
					NetworkCompareMessage m = new NetworkCompareMessage(node, NetworkCompareMessage.Type.Error, message);
					messageList.add(m);
				} else {
					message = Messages.getString("MasterController.49") + " '%d'";
					message = String.format(message, nodeB.getTypeCode());

					// we don't have a node type definiton anymore, just say
					// which node needs to be removed
					NetworkCompareMessage m = new NetworkCompareMessage(new NodeAddressImpl(-1, nodeB.getTypeCode(), 1, nodeB.getSerialNumber()), NetworkCompareMessage.Type.Error, message);
					messageList.add(m);
				}
			}
		}
		return messageList;
	}

	@Override
	public MasterController clone() {
		try {
			return (MasterController) LharXmlSerializer.cloneUsingMemory(MasterController.class, this);
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs one queued Runnable per call, waiting in take() until one arrives. An interrupt during
	 * the wait returns without running anything.
	 */
	protected void do_work() {
		try {
			fireEventQueue.take().run();
			synchronized (LockStopRequested) {
				// stop the worker once the queue is drained after a stop request
				if (stopRequested && fireEventQueue.size() == 0) {
					super.stop();
					stopRequested = false;
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public boolean isStopping() {
		return stopRequested;
	}

	public void setOwnerSdoAndNodeOnDataFields() {
		for (Node node : getAllNodes()) {
			node.setOwnerSdoAndNodeOnDataFields();
		}
	}

	/**
	 * One entry per data field of every SDO of every node. dataIndex counts from 1 within each
	 * SDO.
	 */
	public XmlDataEntryList buildXmlDataEntryList() {
		XmlDataEntryList xmlDataEntryList = new XmlDataEntryList();

		for (Node node : getAllNodes()) {
			for (Sdo sdo : node.getSdoList()) {
				DataFieldList fields = sdo.fields;
				int dataFieldIndex = 1;
				for (DataField field : fields) {
					XmlDataEntry xmlDataEntry = new XmlDataEntry();

					xmlDataEntry.nodeSerial = node.getSerialNumber();
					xmlDataEntry.channelNumber = node.getChannelNumber();
					xmlDataEntry.nodeTypeCode = node.getTypeCode();
					xmlDataEntry.nodeId = node.getId();
					xmlDataEntry.hostId = node.getHostId();
					xmlDataEntry.sdoIndex = sdo.getIndex();
					xmlDataEntry.sdoDescription = sdo.getDescription();
					xmlDataEntry.dataIndex = dataFieldIndex;
					xmlDataEntry.dataDescription = field.getDescription();
					xmlDataEntry.dataValue = field.getData().toString();
					xmlDataEntryList.dataEntries.add(xmlDataEntry);

					dataFieldIndex++;
				}
			}
		}
		return xmlDataEntryList;
	}

	/**
	 * Links the node groups in the zones to their nodes after unmarshalling.
	 */
	public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (zones != null) {
			for (Zone zone : zones) {
				for (Loop loop : zone.getLoops()) {
					for (NodeGroupBase nodeGroup : loop.getNodeGroups()) {
						// A diffuser group carries the serials of up to five member nodes, each
						// resolved by serial and type code. A serial with no matching node leaves
						// null in that slot.
						if (nodeGroup instanceof DiffuserNodeGroup) {
							String hostNodeSerial = nodeGroup.getHostNodeSerial();
							String analogSerial = ((DiffuserNodeGroup)nodeGroup).getAnalogNodeSerial();
							String wallstatSerial = ((DiffuserNodeGroup)nodeGroup).getWallStatNodeSerial();
							String flowNodeSerial = ((DiffuserNodeGroup)nodeGroup).getFlowNodeSerial();
							String lightSwitchSerial = ((DiffuserNodeGroup)nodeGroup).getLightSwitchNodeSerial();
							//
							// look up the nodes by their serials and set the references
							//
							// DIFFUSER
							DiffuserNode diffuserNode = getDiffuser(hostNodeSerial);
							// ANALOG NODE
							OnboardMasterNode analogNode = getAnalogNode(analogSerial);
							// WALLSTAT NODE
							WallStatNode wallstatNode = getWallstatNode(wallstatSerial);
							// FLOW NODE
							FlowNode flowNode = getFlowNode(flowNodeSerial);
							// LIGHT SWITCH NODE
							LightSwitchNode lightSwitchNode = getLightSwitchNode(lightSwitchSerial);
							((DiffuserNodeGroup)nodeGroup).sextDiffuserNode(diffuserNode);
							((DiffuserNodeGroup)nodeGroup).sextAnalogNode(analogNode);
							((DiffuserNodeGroup)nodeGroup).sextWallStatNode(wallstatNode);
							((DiffuserNodeGroup)nodeGroup).sextFlowNode(flowNode);
							((DiffuserNodeGroup)nodeGroup).sextLightSwitchNode(lightSwitchNode);
						} else {
							// search for host node by serial number
							Node hostNode = getHostNode(nodeGroup.hostNodeSerial);
							nodeGroup.sextHostNode(hostNode);
						}
					}
				}
			}
		} else {
			logger.writeInfo("zones null for masterController " + uuid + " " + getAddressString());
		}
	}

	/**
	 * m must have a diffuser group for every host serial here, because each lookup result is
	 * dereferenced.
	 */
	public void copySavedAndLiveFlags(MasterController m) {
		//
		// copy back old live / saved flags
		//
		for (DiffuserNodeGroup dng : getDiffuserNodegroups()) {
			dng.saved = m.getDiffuserNodeGroup(dng.getHostNodeSerial()).saved;
			dng.live = m.getDiffuserNodeGroup(dng.getHostNodeSerial()).live;
			logger.writeSevere(String.format("%s saved=%s, live=%s", dng.getHostNodeSerial(), dng.saved, dng.live));
		}
	}

	/**
	 * Builds the MSTP connection, a binary datablock message manager and a comms manager, passing
	 * the same 4 that createUdpConnection passes as its retry count. connect passes its two skip
	 * flags as useStaticRoute and autoSetStaticRoute.
	 */
	private synchronized boolean createMstpConnection(UUID uuid, String port, Boolean[] enableChannels, boolean useStaticRoute, boolean autoSetStaticRoute) {
		boolean result = false;

		DeviceAddress address = new DeviceAddress(ConnectionType.MSTP, port, -1);

		McuMstpConnection connection = new McuMstpConnection(512, uuid, address);

		connection.enableChannels = enableChannels;
		connection.useHttpRequest = false;

		McuData mcuData = new McuData(true, useStaticRoute);
		BinDatablockBacsMessageManager messageManager = new BinDatablockBacsMessageManager(address.toString(), 512, connection, connection, mcuData, false, true,
				autoSetStaticRoute);

		mcCommsManager = new McCommsManagerBinDatablock(McCommsManagerBinDatablock.class.getSimpleName(), messageManager, address, 4);

		// set the channel enable states before the connection is added
		for (int i = 0; i < getChannelCount(); i++) {
			boolean enable = enableChannels[i];
			getChannel(i).setState(enable);
		}

		try {
			result = addMasterControllerConnection(connection);
		} catch (Exception e) {
			logger.writeSevere(e);
		}

		return result;
	}

	/**
	 * MSTP units get the config through the comms manager. Ethernet units get the config block
	 * over FTP, named by the value of the element named O in mcu.htm plus "Cfg.fls" (default
	 * "DCfg.fls"), followed by a hardware reset.
	 */
	public boolean uploadConfigFileUpdate(MlmDataDescription mlmDD) {
		boolean result = false;
		if (remoteAddress.connectionType == ConnectionType.MSTP) {
			result = updateConfigFile();

		} else {
			String address = remoteAddress.getAddress();
			ConnectionType type = remoteAddress.connectionType;

			String fileName = "D";
			String xmlParam = LharWebPageParser.getAttributesValue(address, "mcu.htm", "name", "O", "value", new Ref<>(null));
			if ((xmlParam == null) || (xmlParam.equals(""))) {
				logger.writeInfo("using default config file name: " + fileName);
			} else {
				fileName = xmlParam;
				logger.writeInfo("config file name used: " + fileName);
			}

			fileName += "Cfg.fls";

			byte[] buf = McuData.getConfigBlockBytes(mlmDD);
			result = LharFtpUploader.uploadFileFromByteArray(buf, address, fileName);

			hwresetOverEthernet();
		}
		return result;
	}

	/**
	 * Arguments go to the longer overload by position: 5, 200 and 1000 as ping timeout, retries
	 * and increment; the two flags as the skip-ping and skip-config-check flags; configFileName
	 * receives any error text and webserverPath the config file name; canCreateExternalFile
	 * becomes isUsbPingable.
	 */
	public synchronized ConnectResult connect(boolean stopIfConfigFileProblem, boolean stop, Ref<String> configFileName, Ref<String> webserverPath, Ref<Integer> countryCodeR,
			Ref<Integer> productCodeR, boolean canCreateExternalFile) {
		ConnectResult result = ConnectResult.Success;
		int maxRetryCount = 5;

		result = connect(maxRetryCount, 200, 1000, stopIfConfigFileProblem, stop, configFileName, webserverPath, canCreateExternalFile);

		return result;
	}
	
	/**
	 * Fails early unless Network was initialised. It then checks that an Ethernet unit answers,
	 * checks its config file, and creates a connection when none exists for the address. Every
	 * outcome other than Success leaves a text in error.
	 */
	public synchronized ConnectResult connect(int pingTimeout, int pingRetries, int pingTimeoutIncr
				, boolean skipPingAndWebpageRead, boolean skipConfigFileCheck, Ref<String> error
				, Ref<String> mcuConfigFile, boolean isUsbPingable) {

        // When the static flag is set, both skip flags are forced on.
        skipPingAndWebpageRead = skipPingAndWebpageReadOnConnect ? skipPingAndWebpageReadOnConnect
                : skipPingAndWebpageRead;
        skipConfigFileCheck = skipPingAndWebpageReadOnConnect ? skipPingAndWebpageReadOnConnect : skipConfigFileCheck;

		if (!Network.initialized) {
            error.set("First call static function Network.Initialize()");
            return ConnectResult.CreationFailure;
        }

        ConnectResult connectResult = ConnectResult.CreationFailure;
		boolean isPingable = true;
		ConnectionType conType = remoteAddress.connectionType;
        
        boolean isVersionOverSix = false;
        // for UDP and TCP, check that the controller is pingable
		if(conType == ConnectionType.UDP || conType == ConnectionType.TCP) {
            // Only Ethernet transports are pinged; USB and MSTP count as pingable.
            isPingable = LharNetwork.fping(remoteAddress.getAddress(), pingTimeout, pingRetries, pingTimeoutIncr);

            if(isPingable && skipPingAndWebpageReadOnConnect == false) {
                Ref<Boolean> isFile = new Ref<Boolean>(false);
                // A ping answer is not enough: the unit must also serve mcu.htm. Its version then
                // decides isVersionOverSix for the UDP message manager.
                if (LharHttpDownloader.readFile(remoteAddress.getAddress(), "mcu.htm", isFile) == null) {
                    isPingable = false;
                }

                // check whether the master version is 6.0 or higher
                Double mcuVersion = Hardware.getMcuVersionAsDouble(remoteAddress);
                
                if (mcuVersion != null){
                    isVersionOverSix = mcuVersion >= 6.0;
                }
            }
        }
		
		if(isPingable) {
            Boolean isFileValid = true;
            boolean isMCUMissingFile = false;
			if(isPingable) {
                if(conType == ConnectionType.UDP || conType == ConnectionType.TCP) {
                    // A null result means the file could not be checked and leads to
                    // ConfigFileCheckProblem below.
                    isFileValid = Configuration.checkMCUConfigurationFile(remoteAddress.getAddress(), conType, mcuConfigFile);
                    // With the page read skipped, a found config name counts as valid and a
                    // missing one is reported as ConfigFileMissing, but only when the check above
                    // also returned false.
                    if(skipPingAndWebpageRead) {
                        if (mcuConfigFile.get() == null) {
                            isMCUMissingFile = true;
                        } else {
                            isFileValid = true;
                        }
                    }
				}                               	
				if(isFileValid != null) {					
					if(isFileValid) {

                        boolean isCreated = false;

                        // Check connection and connect
                        GenericCommsConnection comms;
                        // An existing connection for this address (or, for shared UDP, for this
                        // port) prevents a new one; the result stays CreationFailure with an error
                        // text.
                        if (conType == ConnectionType.UDP && udpConnectionPerAddress == false) {
                            comms = ConnectionsManager.getConnectionOnPort(conType, remoteAddress.getPort());
                        } else {
                            comms = ConnectionsManager.getConnection(conType, remoteAddress.getAddress(),
                                    remoteAddress.getPort());
                        }
						
						if(comms == null) {
							switch(conType) {
							case UDP:
                                isCreated = this.createUdpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(), enabledChannels
                                        , useHttpRequest, isVersionOverSix, skipPingAndWebpageRead, skipConfigFileCheck);
								break;
							case USB:
								isCreated = this.createUsbConnection(uuid, remoteAddress.getAddress(), isUsbPingable);
								break;
							case TCP:
                                isCreated = this.createTcpIpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(), enabledChannels);
								break;
                            case MSTP:
                                isCreated = this.createMstpConnection(uuid, remoteAddress.getAddress(), enabledChannels
                                    , skipPingAndWebpageRead, skipConfigFileCheck);
                                break;
							default:
								throw new InvalidParameterException("Invalid connection Type " + conType);
							}
						} else {
							error.set(Messages.getString("MasterController.65"));
						}

						// isCreated is the return value of the new connection's connect call.
						if(isCreated) {
							connectResult = ConnectResult.Success;
						}

					} else {
						if(!isMCUMissingFile) {
							error.set(String.format(Messages.getString("MasterController.66") + " '%s'", remoteAddress.getAddress()));
							connectResult = ConnectResult.ConfiFileWrong;
						} else {							
							error.set(String.format("Config file missing '%s'.  Connect to section first.", remoteAddress.getAddress()));
							connectResult = ConnectResult.ConfigFileMissing;
						}
					}
				} else {
					error.set(String.format("Not able to read Config file  '%s'", remoteAddress.getAddress()));
					connectResult = ConnectResult.ConfigFileCheckProblem;
				}
			}
		} else {
			error.set(String.format(Messages.getString("MasterController.70") + " '%s'", remoteAddress.getAddress()));
			connectResult = ConnectResult.NotPingable;
		}

		return connectResult;
	}

	/**
	 * doFlowMcuChecks treats a null result as a connection problem.
	 */
	public Boolean checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(Ref<Integer> fileCRCFromMCUPtr, Ref<Integer> fileCRCFromFilePtr)
	{
		return McuData.checkIsMCUFlowCoefFileUpToDateViaEthernet(fileCRCFromMCUPtr, fileCRCFromFilePtr, getAddress());
		
	}
	/**
	 * A connected transport is only told to disconnect. Otherwise the controller is marked
	 * disconnected, which disposes it, and the connection is unregistered here.
	 */
	public synchronized void disconnect() {
		final int RETRIES = 5;

		GenericCommsConnection comms = ConnectionsManager.getConnection(getAddress());
		
		if(comms != null) {
			if(comms.isConnected()) {
				comms.disconnect();
			} else {
				this.setConnectedState(false);
				comms.removeConnectionStateListener(this);
				ConnectionsManager.removeConnection(comms);
			}
		} else {
			logger.writeWarning(Messages.getString("MasterController.72") + " " + getAddress().getFullAddress());
		}
	}

		
	
	/**
	 * Builds a receive worker on a new USB connection with a random id and hands the connection
	 * back through the Ref. This controller's state is not touched.
	 */
	public AsciiBacsMessageRxWorker createUsbAsciiBacsMessageRxWorker(DeviceAddress address, Ref<GenericCommsConnection> connection) {
		UsbConnection comms = new UsbConnection(UUID.randomUUID(), address);
		connection.set(comms);

		int messageManagerDelay = 200;

		return new AsciiBacsMessageRxWorker(
				address.toString()
				, messageManagerDelay
				, 512
				, comms
				);
	}
    
	
	// Creates the USB connection and its ASCII comms manager, then connects
	private synchronized boolean createUsbConnection(UUID uuid, String comport, boolean alwaysPoll) {
					
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(comport);
		UsbConnection comms = new UsbConnection(uuid, address);
		

		int messageManagerDelay = 512;

		AsciiBacsMessageManagerUSB asciiManager = new AsciiBacsMessageManagerUSB(
						AsciiBacsMessageManagerUSB.class.getSimpleName()
						, address.toString()
						, messageManagerDelay
						, comms
						, comms
						, true
						);


		// USB uses 1 retry, queue wait 1 and timeout 150, against 4, 8 and 13000 for TCP; the byte
		// rate is 13000 for both.
		int usbBytesPerSecond = 13000;
		int retries = 1;
		int queueWaitTime = 1;
        int timeout = 150;
        
        int activateFastPollingInInterval;
        if (alwaysPoll == true) {
            activateFastPollingInInterval = 0;
        } else {
            activateFastPollingInInterval = 2;
        }
		mcCommsManager = new McCommsManagerAscii(
		    McCommsManagerAscii.class.getSimpleName()
		    , asciiManager
		    , address
		    , retries
		    , queueWaitTime
		    , usbBytesPerSecond
		    , timeout
		    , activateFastPollingInInterval
		    );

        
		// Check connection and connect
		try {
			return addMasterControllerConnection(comms);
		} catch (Exception e) {
			logger.writeSevere(e);
			return false;
		}
	}

    /**
     * Order: listen first so no state event is lost, register so later connects see the address as
     * in use, connect, then requestStart whatever connect returned. mcCommsManager must already be
     * set, because the queued start uses it.
     */
    private boolean addMasterControllerConnection(GenericCommsConnection comms) {
        boolean isConnecting;
        comms.addConnectionStateListener(this);
        ConnectionsManager.addConnection(comms);            
        isConnecting = comms.connect();
        this.requestStart();
        return isConnecting;
    }


	/**
	 * Static counterpart of the USB worker for TCP: new connection with a random id, handed back
	 * through the Ref.
	 */
	public static AsciiBacsMessageRxWorker createTcpAsciiBacsMessageRxWorker(
			DeviceAddress address, Ref<GenericCommsConnection> connection) {
		
		TcpIpConnection comms = new TcpIpConnection(512, UUID.randomUUID(), address);
		connection.set(comms);

		int messageManagerDelay = 200;

		return new AsciiBacsMessageRxWorker(
				address.toString()
				, messageManagerDelay
				, 512
				, comms
				);
	}

    /**
     * Creates the TcpIpConnection, hands it back through the Ref and passes it twice to the ASCII
     * manager.
     */
    private AsciiBacsMessageManagerTCP createTcpAsciiBacsMessageManager(
            DeviceAddress address
            , UUID uuid
            , Ref<TcpIpConnection> connection) {
		
        connection.set(new TcpIpConnection(512, uuid, address));


        int messageManagerDelay = 512;

		return new AsciiBacsMessageManagerTCP(
				AsciiBacsMessageManagerTCP.class.getSimpleName()
				, address.toString()
				, messageManagerDelay
				, (TcpIpConnection) connection.get()
				, (TcpIpConnection) connection.get()
				, false
				);
	}

    /**
     * Channel states are set from enableChannels, one flag per channel, before the connection is
     * added.
     */
    private synchronized boolean createTcpIpConnection(UUID uuid, String ip, int port, Boolean[] enableChannels) {
					
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(ConnectionType.TCP, ip, port);
        Ref<TcpIpConnection> comms = new Ref<TcpIpConnection>(null);

        AsciiBacsMessageManagerTCP asciiManager = createTcpAsciiBacsMessageManager(
                address
                , uuid
                , comms
                );

        comms.get().enableChannels = enableChannels;

        int usbBytesPerSecond = 13000;
		int retries = 4;
		int queueWaitTime = 8;
        int timeout = 13000;
        int activateFastPollingInInterval = 2;

        
        mcCommsManager = new McCommsManagerAscii(
		    McCommsManagerAscii.class.getSimpleName()
		    , asciiManager
		    , address
		    , retries
		    , queueWaitTime
		    , usbBytesPerSecond
		    , timeout
		    , activateFastPollingInInterval
		    );
        
        for(int chanIdx = 0; chanIdx < this.getChannelCount(); chanIdx++){
            this.getChannel(chanIdx).setState(enableChannels[chanIdx]);
        }
        
        // Check connection and connect
		try {
			return addMasterControllerConnection(comms.get());
		} catch (Exception e) {
			logger.writeSevere(e);
			return false;
		}
    }

    /**
     * The connection is given mcu.htm, and the message manager is named by ip:port. The result is
     * the connect call's return value; an exception is logged and gives false.
     */
    private synchronized boolean createUdpConnection(UUID uuid, String ip, int port, Boolean[] enableChannels
            , boolean useHttpRequest, boolean isVersionOverSix, boolean skipPingAndWebpageRead
            , boolean skipConfigFileCheck) {

        boolean isCreated = false;
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(ConnectionType.UDP, ip, port);
        UdpConnection comms = new McuUdpConnection(512, uuid, address, "mcu.htm");
        comms.enableChannels = enableChannels;
        comms.useHttpRequest = useHttpRequest;
		McuData mcuData = new McuData(false, skipPingAndWebpageRead);
		int messageManagerDelay = 512;

        BinDatablockBacsMessageManager messageManager = new BinDatablockBacsMessageManager(
				address.getIpWithPort()
				, messageManagerDelay
				, comms
				, comms
				, mcuData
                , useHttpRequest
                , isVersionOverSix
                , skipConfigFileCheck
				);


		int retries = 4;
        
		mcCommsManager = new McCommsManagerBinDatablock(
		    McCommsManagerBinDatablock.class.getSimpleName()
		    , messageManager
		    , address
		    , retries
		    );
		
        for(int chanIdx = 0; chanIdx < this.getChannelCount(); chanIdx++){
            boolean enabled = enableChannels[chanIdx];
            this.getChannel(chanIdx).setState(enabled);
        }
        
        // Check connection and connect
		try {
			isCreated = addMasterControllerConnection(comms);
		} catch (Exception e) {
			logger.writeSevere(e);
        }

        return isCreated;
	}

	/**
	 * run() is called on the new Thread object directly, so the handler runs on the caller's
	 * thread and finishes before this method returns. An Error is acted on only while the
	 * connection is still registered; handling it removes the connection, so a repeated Error does
	 * nothing.
	 */
	@Override
	public void connectionStateEvent(ConnectionStateEvent event) {
		Runnable worker = new Runnable() {			
			@Override
			public void run() {
				logger.writeInfo(event.getState() + "");
				
				ConnectionState connState = event.getState();

				if(connState == ConnectionState.Connected) {
					setConnectedState(true);
				} else if( connState == ConnectionState.Disconnected ) {
					setConnectedState(false);
				} else if(connState == ConnectionState.Error) {
					if(ConnectionsManager.getConnection(remoteAddress) != null) {
						state.connectionDropped = true;
						disconnect();
						setConnectedState(false);
					}					
				}
			}
		};
		(new Thread(worker)).run();
	}

	/**
	 * nodeId goes where UniqueNode takes a type code, so the zone is found by serial and that
	 * code. Returns the temperature nodes of all loops of that zone, or an empty list when no zone
	 * holds it.
	 */
	public ArrayList<TempNode> getFellowTempNodesInZone(String mcSerialNumber, int nodeId) {

		UniqueNode node = new UniqueNode(mcSerialNumber, nodeId);

		ArrayList<TempNode> tempNodes = new ArrayList<TempNode>();
		Zone zone = this.getZoneFromNode(node);
		if (zone != null) {
			for(Loop l : zone.getLoops()) {
				tempNodes.addAll(l.getAllTempNodes());
			}
		}
		return tempNodes;
	}

	/**
	 * Same zone lookup as above; returns the zone's nodes of any of the given types.
	 */
	public ArrayList<Node> getFellowNodesInZoneOfType(String mcSerialNumber, int nodeId, int ... nodeTypes) {

		UniqueNode node = new UniqueNode(mcSerialNumber, nodeId);

		ArrayList<Node> nodes = new ArrayList<Node>();
		Zone zone = this.getZoneFromNode(node);
		if (zone != null) {
			for(Loop l : zone.getLoops()) {
				nodes.addAll(l.getAllNodesOfType(nodeTypes));
			}
		}
		return nodes;
	}

	/**
	 * Collects at most one message for each kind of problem: hardware (diffusers and onboard
	 * masters below 4.4 or unknown, one message shared by both), firmware (onboard masters below
	 * 3.07) and diffuser type 0, which also sets diffuserMotionsChecked. With no message, message
	 * becomes null and, when activateOccupancy is given, the occupancy settings are written with
	 * it as the heat interlock flag.
	 */
	public void doOccupancyChecksAndEnableOccupancy(Integer offSetTimeOccHeatInterlock
			, Integer offSetTimeOccHeatBoost, Ref<String> message, ArrayList<Zone> zonesSet, Ref<Boolean> diffuserMotionsChecked, Boolean activateOccupancy, Ref<Boolean> occupancyActivated) {

		message.set("");
        int hardwareRevisionError = 0;
        int firmwareRevisionError = 0;
        int diffuserMotionMissingError = 0;

		for(Zone zone : zonesSet) {
			// Check the hardware revision of all diffusers
			for(Node diff : zone.getAllNodesOfType(10)) {
				DiffuserNode diffuser = (DiffuserNode) diff;
                if (((diffuser.getHwRevisionAsDouble() == null) || (diffuser.getHwRevisionAsDouble() < 4.4)) && (hardwareRevisionError == 0)) {
                    hardwareRevisionError = 1;
                    message.set(String.format(
                        message.get() + "\r\n" + Messages.getString("MasterController.84") + " '%s' "
                            + Messages.getString("MasterController.86") + " %d.\r\n"
                            + Messages.getString("MasterController.89"),
                        diff.getSerialNumber(), zone.getZoneId()));

				}

				// Check the diffuser type of all diffusers
				if (diffuser.getDiffuserType() == 0 && (diffuserMotionMissingError == 0)) {
                    diffuserMotionMissingError = 1;
					diffuserMotionsChecked.set(true);
					message.set(message.get() + String.format(
							"\r\n" + Messages.getString("MasterController.91") + " '%s' "
									+ Messages.getString("MasterController.93") + " %d.\r\n"
									+ Messages.getString("MasterController.96"),
							diffuser.getSerialNumber(), zone.getZoneId()));

				}
			}

			for(Node mCon : zone.getAllNodesOfType(8)) {
				OnboardMasterNode masterController = (OnboardMasterNode) mCon;
				if ( ( (masterController.getHwRevisionAsDouble() == null) 
						|| (masterController.getHwRevisionAsDouble() < 4.4) )
						&& (hardwareRevisionError == 0) ) {
						// add error flag so that only the first MC with wrong HW rev. is added
                    hardwareRevisionError = 1;
					message.set(String.format(
							message.get()
								+ "\r\n"
								+ Messages.getString("MasterController.98") + " '%s' "
								+ Messages.getString("MasterController.100") + " %d.\r\n"
								+ Messages.getString("MasterController.103"),
							mCon.getSerialNumber(), zone.getZoneId()));
				}
				if (masterController.getFirmwareRevisionAsDouble() < 3.07
						&& (firmwareRevisionError == 0)) {
					// add error flag so that only the first MC with wrong FW
					// rev. is added
                    firmwareRevisionError = 1;
					message.set(String.format(message.get() + "\r\n"
								+ Messages.getString("MasterController.105") + " '%s' "
								+ Messages.getString("MasterController.107")
							+ " %d.\r\n" + Messages.getString("MasterController.110"),
							mCon.getSerialNumber(), zone.getZoneId()));
				}
			}
		}

		if (message.get().equals("")) {
			message.set(null);
			if(activateOccupancy != null) {
				boolean enabled = doOccupancyConfiguration(zonesSet, offSetTimeOccHeatInterlock, offSetTimeOccHeatBoost, activateOccupancy);
				if(occupancyActivated != null) {					
					occupancyActivated.set(enabled);				
				}
			}
		} else {
			message.set(Messages.getString("MasterController.112") + ":" + message.get() + "\n\r"
					+ Messages.getString("MasterController.115") + ".\r\n");
		}

	}
	/**
	 * Configures only zones with a master temperature node. The master gets the interlock flag and
	 * both off times; the other temperature node gets false and zero times; diffusers get the flag
	 * only when interlocking. E.g. 15 minutes is written as 900. Returns true if any zone was
	 * configured.
	 */
	public boolean doOccupancyConfiguration(ArrayList<Zone> zonesSet
			,Integer offSetTimeOccHeatInterlock, Integer offSetTimeOccHeatBoost
			, boolean occInterlockHeat) {
		boolean occFunctionalitiesEnabled = false;

		for(Zone zone : zonesSet) {
			
			TempNode main1 = (TempNode) zone.gextMasterTempMeasureNode();
			TempNode main2 = zone.gextOtherTempNodeIfGroupHasMaster();

			// Heating Set Function 1
			if(main1 != null) {
				if (occInterlockHeat) {
                    requestSdoRequestSingleWrite(main1, 12, 4, true);

					if (main2 != null) {
						requestSdoRequestSingleWrite(main2, 12, 4, false);
                    }
                }

				// off times are written in seconds
				requestSdoRequestSingleWrite(main1, 47, 1, offSetTimeOccHeatInterlock * 60);
				requestSdoRequestSingleWrite(main1, 47, 2, offSetTimeOccHeatBoost * 60);

                if (!occFunctionalitiesEnabled)
                    occFunctionalitiesEnabled = true;									
				if (main2 != null) {
                    requestSdoRequestSingleWrite(main2, 47, 1, 0);
                    requestSdoRequestSingleWrite(main2, 47, 2, 0);
                }

                // Diffuser
				if(occInterlockHeat) {
                    for(Node node : zone.getAllNodesOfType(10)) {                                   
                        requestSdoRequestSingleWrite(node, 25, 1, true);
                    }
                }
            }
        }
        return occFunctionalitiesEnabled;
	}
    
    
    /**
     * Writes one flag per zone to SDO 89 with sub-indices from 1: [true, false] gives 89/1 true
     * and 89/2 false.
     */
    public void doFancoilZoneGrouping(HashMap<FanCoilNode, ArrayList<Boolean>> fancoilZoneGrouping)
    {
        for(FanCoilNode fc : fancoilZoneGrouping.keySet())
        {
            ArrayList<Boolean> zones = fancoilZoneGrouping.get(fc);
            int sub = 1;
            for(Boolean value : zones)
            {
                requestSdoRequestSingleWrite(fc, 89, sub, value);
                sub++;
            }
        }
    }



    /**
     * Configures each zone whose master host is a fan coil, plus its zone wallstat when the group
     * has one. All values go through requestSdoRequestSingleWrite, so fields of one SDO index are
     * sent together in one write. Returns true if any zone was a fan coil zone.
     */
    public boolean doFanCoilConfiguration(boolean doWallStat, ArrayList<Zone> zones, boolean heat, boolean cool, boolean changeover, boolean fanAuto, boolean dehum, boolean singleDirOnly, boolean singleSpeedOnly, boolean lowSpeed,
                                             boolean highSpeed, FanCoilPdo2.ControlMode automaticMode, FanCoilPdo2.ControlMode modbusMode, FanCoilPdo2.ControlMode autoModeWithZoneSp, int setpoint, int minTemp, int maxTemp,
                                             int lowSpeedVal, int highSpeedVal, int valveMin, int valveMax, int boostTime, int shutdownTime, int startupTime, double modbusScale, String modbusLabel, boolean filterMonitor,
                                             boolean zoneSharing, int sharingTimeOn, int sharingTimeOff, boolean diTimedStartStopEnable, boolean zuScheduleEnable, int zuSchedule, double pGain, double iGain,
                                             int gainScale, int modbusFail, String modbusFailLabel, FanCoilPdo2.ControlMode controlMode, int fanMinimum) {
        boolean anyConfigured = false;
        for (Zone zone : zones) {

            Node node = zone.gextMasterHostNode();
            if (node instanceof FanCoilNode) {
                FanCoilNode fcuNode = (FanCoilNode) node;
                FanCoilWallStatNode fcuZoneWallStat = null;
                FanCoilNodeGroup fcuCompartment = (FanCoilNodeGroup)zone.gextNodeGroupContainingNode(fcuNode);
                if(fcuCompartment != null) fcuZoneWallStat = fcuCompartment.gextFanCoilWallStatNode();

                requestSdoRequestSingleWrite(fcuNode, 60, 1, Integer.valueOf(lowSpeedVal));
                requestSdoRequestSingleWrite(fcuNode, 60, 2, Integer.valueOf(highSpeedVal));
                requestSdoRequestSingleWrite(fcuNode, 61, 1, Integer.valueOf(valveMin));
                requestSdoRequestSingleWrite(fcuNode, 61, 2, Integer.valueOf(valveMax));
                requestSdoRequestSingleWrite(fcuNode, 64, 1, Boolean.valueOf(lowSpeed));
                requestSdoRequestSingleWrite(fcuNode, 64, 2, Boolean.valueOf(highSpeed));
                requestSdoRequestSingleWrite(fcuNode, 77, 1, Boolean.valueOf(heat));
                requestSdoRequestSingleWrite(fcuNode, 77, 2, Boolean.valueOf(cool));
                requestSdoRequestSingleWrite(fcuNode, 77, 3, Boolean.valueOf(changeover));
                // Field 4 gets fanAuto only when dehum is set, otherwise false; field 5 gets the
                // inverse of cool.
                requestSdoRequestSingleWrite(fcuNode, 77, 4, Boolean.valueOf(dehum ? fanAuto : false));
                requestSdoRequestSingleWrite(fcuNode, 77, 5, Boolean.valueOf(!cool));
                requestSdoRequestSingleWrite(fcuNode, 77, 6, Boolean.valueOf(singleDirOnly));
                requestSdoRequestSingleWrite(fcuNode, 77, 7, Boolean.valueOf(singleSpeedOnly));

                requestSdoRequestSingleWrite(fcuNode, 87, 1, automaticMode);
                requestSdoRequestSingleWrite(fcuNode, 73, 1, modbusMode);
                requestSdoRequestSingleWrite(fcuNode, 74, 1, autoModeWithZoneSp);
                requestSdoRequestSingleWrite(fcuNode, 88, 1, Integer.valueOf(setpoint));
                requestSdoRequestSingleWrite(fcuNode, 75, 1, Integer.valueOf(minTemp));
                requestSdoRequestSingleWrite(fcuNode, 76, 1, Integer.valueOf(maxTemp));
                requestSdoRequestSingleWrite(fcuNode, 78, 1, Integer.valueOf(boostTime));
                requestSdoRequestSingleWrite(fcuNode, 86, 1, Integer.valueOf(shutdownTime));
                requestSdoRequestSingleWrite(fcuNode, 86, 2, Integer.valueOf(startupTime));
                requestSdoRequestSingleWrite(fcuNode, 84, 1, Double.valueOf(modbusScale));
                requestSdoRequestSingleWrite(fcuNode, 84, 2, modbusLabel);
                requestSdoRequestSingleWrite(fcuNode, 64, 3, Boolean.valueOf(dehum));
                requestSdoRequestSingleWrite(fcuNode, 13, 2, Boolean.valueOf(filterMonitor));
                requestSdoRequestSingleWrite(fcuNode, 13, 7, Boolean.valueOf(zoneSharing));
                // With zone sharing the fan coil takes fields 13/1 and 13/3 and the wallstat gets
                // false. Without it, doWallStat decides, and the wallstat takes them only when one
                // exists.
                if (zoneSharing) {
                    requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                    requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                    if (fcuZoneWallStat != null) {
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(false));
                    }

                    requestSdoRequestSingleWrite(fcuNode, 85, 1, Integer.valueOf(sharingTimeOn));
                    requestSdoRequestSingleWrite(fcuNode, 85, 2, Integer.valueOf(sharingTimeOff));
                    requestSdoRequestSingleWrite(fcuNode, 85, 3, Boolean.valueOf(diTimedStartStopEnable));
                    requestSdoRequestSingleWrite(fcuNode, 85, 4, Boolean.valueOf(zuScheduleEnable));
                    if (zuScheduleEnable) {
                        // one schedule flag per bit of zuSchedule
                        for (int i = 0; i < 6; ++i) {
                            // E.g. zuSchedule 5 (binary 101) writes 90/1 true, 90/2 false, 90/3
                            // true and 90/4 to 90/6 false.
                            requestSdoRequestSingleWrite(fcuNode, 90, i + 1, Boolean.valueOf((zuSchedule & 1 << i) != 0));
                        }

                    }

                    Sdo pidSdo = fcuNode.getSdoList().getSdoByIndex(91);
                    // Gains are written only when SDO 91 exists and its wasUpdated is not FALSE; a
                    // null wasUpdated counts as updated.
                    if ((pidSdo != null) && (!Boolean.FALSE.equals(pidSdo.wasUpdated))) {
                        requestSdoRequestSingleWrite(fcuNode, 91, 1, Double.valueOf(pGain));
                        requestSdoRequestSingleWrite(fcuNode, 91, 2, Double.valueOf(iGain));
                        requestSdoRequestSingleWrite(fcuNode, 91, 3, Integer.valueOf(gainScale));
                    }

                } else {
                    if (!doWallStat) {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                        if (fcuZoneWallStat != null) {
                            requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(false));
                            requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(false));
                        }
                    } else if (fcuZoneWallStat != null) {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(false));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 3, Boolean.valueOf(true));
                    } else {
                        requestSdoRequestSingleWrite(fcuNode, 13, 1, Boolean.valueOf(true));
                        requestSdoRequestSingleWrite(fcuNode, 13, 3, Boolean.valueOf(true));
                    }

                }

                if (fcuZoneWallStat != null) {
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 13, 2, Boolean.valueOf(false));
                }

                requestSdoRequestSingleWrite(fcuNode, 83, 1, Integer.valueOf(modbusFail));
                if (fcuZoneWallStat != null) {
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 87, 1, modbusFailLabel);
                }

                requestSdoRequestSingleWrite(fcuNode, 72, 1, controlMode);
                // The fan minimum is written only in these two control modes.
                if ((controlMode == FanCoilPdo2.ControlMode.FanOnly) || (controlMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)) {
                    requestSdoRequestSingleWrite(fcuNode, 65, 1, Integer.valueOf(fanMinimum));
                }

                if (fcuZoneWallStat != null) {
                    requestSdoRequestSingleWrite(fcuZoneWallStat, 72, 1, controlMode);
                    if ((controlMode == FanCoilPdo2.ControlMode.FanOnly) || (controlMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)) {
                        requestSdoRequestSingleWrite(fcuZoneWallStat, 65, 1, Integer.valueOf(fanMinimum));
                    }
                }

                if (!anyConfigured) {
                    anyConfigured = true;
                }

            }

        }
        return anyConfigured;
    }

    /**
     * Diffusers on all channels with auto zoning enabled.
     */
    public ArrayList<DiffuserNode> getAllAutoZonedDiffusers() {
        Vector<Node> allDiffusers = getAllNodesOfType(NodeType.NodeTypes.Diffuser);
        ArrayList<DiffuserNode> autoZonedDiffusers = new ArrayList<>();
        for(Node node : allDiffusers) {
            DiffuserNode diffuser = (DiffuserNode) node;
            if (diffuser.isAutoZoningEnabled()) {
                autoZonedDiffusers.add(diffuser);
            }
        }
        return autoZonedDiffusers;
    }

    /**
     * Enabling writes each auto-zoned diffuser's loop number to 5/1 and disabling writes 0; both
     * write false to 67/1.
     */
    public void doAutoZoneConfiguration(boolean enable) {
        ArrayList<DiffuserNode> autoZonedDiffusers = getAllAutoZonedDiffusers();
        for(Node node : autoZonedDiffusers) {
            DiffuserNode diffuser = (DiffuserNode) node;
            if (diffuser.isAutoZoningEnabled()) {
                if (enable) {
                    requestSdoRequestSingleWrite(diffuser, 5, 1, Integer.valueOf(diffuser.getLoopNo()));
                } else {
                    requestSdoRequestSingleWrite(diffuser, 5, 1, Integer.valueOf(0));
                }

                requestSdoRequestSingleWrite(diffuser, 67, 1, Boolean.valueOf(false));
            }
        }
    }

    /**
     * Diffuser type 0 gives one message in all and sets anyEconomisers. Each zone's first wallstat
     * must then exist, be CO2 capable, have firmware 4.08 or above and a CO2 sensor, and a faulty
     * sensor is also reported. With no message, errMsg becomes null and, when isAutoButton is
     * given, configuration runs with min as setpoint, max as deadband and isAutoButton as
     * machineConnected; checked gets the result.
     */
    public void doCO2ComfortChecksAndEnableCO2(Integer dummyCO2minPPM, Integer dummyCO2maxPPM, Ref<String> errMsg, ArrayList<Zone> allZones,
                                               Ref<Boolean> anyEconomisers, Boolean isAutoButton, Ref<Boolean> checked) {
        errMsg.set("");
        int n1_anyEcons = 0;
        for( Zone zone : allZones ) {
            for ( Node node : zone.getAllNodesOfType(10) ) {
                DiffuserNode diffuser = (DiffuserNode) node;
                if (diffuser.getDiffuserType() == 0) {
                    if (n1_anyEcons == 0) {
                        n1_anyEcons = 1;
                        anyEconomisers.set(true);
                        errMsg.set(errMsg.get() + String.format("\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") + " %d.\r\n" + Messages.getString("MasterController.96"), diffuser.getSerialNumber(), zone.getZoneId()));
                    }
                }
            }
            WallStatNode wallStat = zone.gextFirstWallstat();
            WallStatNode wallStatNode = null;
            if (wallStat != null) {
                if (wallStat.isCO2Capable()) {
                    wallStatNode = (WallStatNode)wallStat;
                    if (wallStatNode.getFirmwareRevisionAsDouble() < 4.08) {
                        errMsg.set(String.format(errMsg.get() + "\r\n" + Messages.getString("MasterController.3") + " '%s' " + Messages.getString("MasterController.107") + " %d.\r\n" + Messages.getString("MasterController.2"), wallStatNode.getSerialNumber(), zone.getZoneId()));
                    } else if (!wallStatNode.isCO2Present()) {
                        errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                    }
                } else {
                    errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                }
            } else {
                errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
            }
            if ((wallStat != null) && (wallStat.isCO2SensorFaulty())) {
                errMsg.set(String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'", errMsg.get(), wallStat.getSerialNumber(), zone.getZoneId() + ""));
            }
        }
        if (!errMsg.get().equals("")) {
            errMsg.set(Messages.getString("MasterController.6") + ":" + errMsg.get() + "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errMsg.set(null);
            if (isAutoButton != null) {
                boolean success = doCO2ComfortConfiguration(allZones, dummyCO2minPPM, dummyCO2maxPPM, isAutoButton);
                if (checked != null) {
                    checked.set(Boolean.valueOf(success));
                }
            }
        }
    }

    /**
     * Same checks as the comfort variant, plus one message for diffuser hardware below 4.0 or
     * unknown and one for firmware below 40. Configuration always runs when there is no message.
     */
    public void doCO2VentCo2ChecksAndEnableCO2(Integer dummyMinCO2PPM, Ref<String> errMsg, ArrayList<Zone> allZones, Ref<Boolean> anyEconomisers, Ref<Boolean> checked) {
        errMsg.set("");
        int n1_anyEcons = 0;
        int n1_anyHWVer40 = 0;
        int n1_anyFWVer40 = 0;
        for( Zone zone : allZones ) {
            for (Node node : zone.getAllNodesOfType( 10 )) {
                DiffuserNode diffuser = (DiffuserNode)node;
                if (diffuser.getDiffuserType() == 0) {
                    if (n1_anyEcons == 0) {
                        n1_anyEcons = 1;
                        anyEconomisers.set(true);
                        errMsg.set(errMsg.get() + String.format("\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") + " %d.\r\n" + Messages.getString("MasterController.96"), diffuser.getSerialNumber(), zone.getZoneId()));
                    }
                }
                if (((diffuser.getHwRevisionAsDouble() == null) || (diffuser.getHwRevisionAsDouble() < 4.0)) &&
                        (n1_anyHWVer40 == 0)) {
                    n1_anyHWVer40 = 1;
                    errMsg.set(String.format(errMsg.get() + "\r\nDiffuser hardware version must be '4.0' or greater for node '%s' " + Messages.getString("MasterController.86") + " %d.\r\n" + Messages.getString("MasterController.89"), node.getSerialNumber(), zone.getZoneId()));
                }
                if ((diffuser.getFirmwareRevisionAsDouble() < 40.0) && (n1_anyFWVer40 == 0)) {
                    n1_anyFWVer40 = 1;
                    errMsg.set(String.format(errMsg.get() + "\r\nDiffuser firmware version must be '40' or greater for node '%s' " + Messages.getString("MasterController.107") + " %d.\r\nSee 'Node Editor View' 'Diffuser/Identification/Device ID/FW Revision'", node.getSerialNumber(), zone.getZoneId()));
                }
            }
            WallStatNode wallStat = (WallStatNode)zone.gextFirstWallstat();
            WallStatNode wallStatNode = null;
            if (wallStat != null) {
                if (wallStat.isCO2Capable()) {
                    wallStatNode = (WallStatNode)wallStat;
                    if (wallStatNode.getFirmwareRevisionAsDouble() < 4.08) {
                        errMsg.set(String.format(errMsg.get() + "\r\n" + Messages.getString("MasterController.3") + " '%s' " + Messages.getString("MasterController.107") + " %d.\r\n" + Messages.getString("MasterController.2"), wallStatNode.getSerialNumber(), zone.getZoneId()));
                    } else if (!wallStatNode.isCO2Present()) {
                        errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                    }
                } else {
                    errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
                }
            } else {
                errMsg.set(errMsg.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
            }
            if ((wallStat != null) && (wallStat.isCO2SensorFaulty())) {
                errMsg.set(String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'", errMsg.get(), wallStat.getSerialNumber(), zone.getZoneId() + ""));
            }
        }
        if (!errMsg.get().equals("")) {
            errMsg.set(Messages.getString("MasterController.6") + ":" + errMsg.get() + "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errMsg.set(null);
            boolean success = doCO2VentCo2Configuration(allZones, dummyMinCO2PPM);
            if (checked != null) {
                checked.set(Boolean.valueOf(success));
            }
        }
    }

    /**
     * Zones without a first wallstat are skipped. machineConnected moves 12/4 from the onboard
     * master to the wallstat and sets the CO2 override. Setpoint and deadband are written as
     * Doubles in every case.
     */
    public boolean doCO2ComfortConfiguration(ArrayList<Zone> allZones, Integer co2SetpointVal, Integer deadbandVal, boolean machineConnected) {
        boolean anyConfigured = false;

        for ( Zone zone : allZones ) {

            WallStatNode rhtWallStat = zone.gextFirstWallstat();
            OnboardMasterNode masterWallStat = zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            if (rhtWallStat != null) {
                if (machineConnected) {
                    requestSdoRequestSingleWrite(rhtWallStat, 12, 4, Boolean.valueOf(true));
                    if (masterWallStat != null) {
                        requestSdoRequestSingleWrite(masterWallStat, 12, 4, Boolean.valueOf(false));
                    }

                    requestSdoRequestSingleWrite(rhtWallStat, 75, 1, FanCoilPdo2.Co2RhtOverride.CO2);
                }

                requestSdoRequestSingleWrite(rhtWallStat, 57, 1, Double.valueOf(co2SetpointVal.intValue()));
                requestSdoRequestSingleWrite(rhtWallStat, 57, 2, Double.valueOf(deadbandVal.intValue()));
                if (!anyConfigured) {
                    anyConfigured = true;
                }
            }
        }
        return anyConfigured;
    }

    /**
     * Writes the setpoint to 56/1, true to 50/4 and the CO2 override to 75/1 of each zone's first
     * wallstat.
     */
    public boolean doCO2VentCo2Configuration(ArrayList<Zone> allZones, Integer co2SetpointVal) {
        boolean anyConfigured = false;

        for (Zone zone : allZones) {
            WallStatNode rhtWallStat = (WallStatNode)zone.gextFirstWallstat();
            zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            if (rhtWallStat != null) {
                requestSdoRequestSingleWrite(rhtWallStat, 56, 1, Double.valueOf(co2SetpointVal.intValue()));
                requestSdoRequestSingleWrite(rhtWallStat, 50, 4, Boolean.valueOf(true));
                requestSdoRequestSingleWrite(rhtWallStat, 75, 1, FanCoilPdo2.Co2RhtOverride.CO2);
                if (!anyConfigured)
                    anyConfigured = true;
            }
        }
        return anyConfigured;
    }

    /**
     * result starts true, and only a failed or missing flow-coefficient file over UDP makes it
     * false. An unreadable version returns at once with a message and result true. E.g. 6.05 adds
     * message 123 and runs the later checks, while 5.2 adds message 121 and skips them.
     * errorMessage ends null when nothing was found.
     */
    public void doFlowMcuChecks(Ref<String> mcuVersion, Ref<Boolean> result, Ref<String> errorMessage) {
        result.set(true);
        errorMessage.set("");
        Double mcuVer = Hardware.getMcuVersionAsDouble(getAddress());
        if (mcuVer == null) {
            errorMessage.set(Messages.getString("MasterController.130") + ":" + "\r\nNot able to read MCU version.");
            return;
        }
        mcuVersion.set(mcuVer+"");
        double masterVer = mcuVer;

        int masterVerInt = (int)masterVer;
        if (masterVerInt == 5) {
            errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.121"));
        } else if ((masterVer >= 6.0D) && (masterVer < 6.08D)) {
            errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.123"));
        }

        if (masterVerInt != 5) {
            double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
            if (dataVersion < 8.0D) {
                errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.125") + Messages.getString("MasterController.8"));
            }
        }

        if (masterVerInt != 5) {
            if (getAddress().connectionType == ConnectionType.UDP) {
                Ref<Integer> mcuFlowFile = new Ref<>(null);
                Boolean stillWorking = checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(mcuFlowFile, new Ref<>(null));
                if (stillWorking != null) {
                    if (!stillWorking.booleanValue() || mcuFlowFile.get() == null) {
                        errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.127"));
                        result.set(false);
                    }
                } else {
                    errorMessage.set(errorMessage.get() + "\r\nNot able to connect to read/check MCU Flow Coef file.  Connection Problem.");
                }
            }
            else if (getAddress().connectionType == ConnectionType.MSTP) {
                errorMessage.set(errorMessage.get() + "");

            }
        }
        if (!errorMessage.get().equals("")) {
            errorMessage.set(Messages.getString("MasterController.130") + ":" + errorMessage.get());
        } else
            errorMessage.set(null);
    }

    /**
     * USB units skip every check. Thresholds here are 6.21 for the unit version and 14 for the
     * data description version.
     */
    public void doWirelessMcuChecks(Ref<String> mcuVersion, Ref<String> errorMessage) {
        errorMessage.set("");
        if (getAddress().connectionType != ConnectionType.USB) {
            Double mcuVer = Hardware.getMcuVersionAsDouble(getAddress());
            if (mcuVer == null) {
                errorMessage.set(Messages.getString("MasterController.11") + ":" + "\r\nNot able to read MCU version.");
                return;
            }
            mcuVersion.set(mcuVer+"");
            double masterVer = mcuVer;

            int masterVerInt = (int)masterVer;
            if (masterVerInt == 5) {
                errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.5"));
            } else if ((masterVer >= 6.0D) && (masterVer < 6.21D)) {
                errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.10"));
            }

            if (masterVerInt != 5) {
                double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
                if (dataVersion < 14.0D) {
                    errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.7") + Messages.getString("MasterController.8"));
                }
            }
        }
        if (!errorMessage.get().equals("")) {
            errorMessage.set(Messages.getString("MasterController.11") + ":" + errorMessage.get());
        } else
            errorMessage.set(null);
    }

    /**
     * Checks only the data description version, which must be 16 or more except over USB.
     */
    public void doCO2McuChecks(Ref<String> errorMessage) {
        errorMessage.set("");
        if (getAddress().connectionType != ConnectionType.USB) {
            double dataVersion = SdoHelper.getMlmDataDescription().gextScaledVersion();
            if (dataVersion < 16.0D) {
                errorMessage.set(errorMessage.get() + "\r\n" + Messages.getString("MasterController.12") + Messages.getString("MasterController.8"));
            }
        }
        if (!errorMessage.get().equals("")) {
            errorMessage.set(Messages.getString("MasterController.11") + ":" + errorMessage.get());
        } else
            errorMessage.set(null);
    }

	/**
	 * Checks the diffusers' hardware, firmware and type before flow is enabled. Any problems are reported in errorCodeMessage,
	 * which is set to null when none were found; in that case the flow configuration is written if enable is given.
	 *
	 * @param errorMessage
	 * @param errorCodeMessage
	 * @param zones A list of zones to use instead of all the zones on the network
	 * @param flowValidWasDisabled set when a diffuser of type 0 is found
	 * @param enable
	 * @param changed set to whether any flow setup changed
	 */
	public void doFlowChecksAndEnableFlow(Ref<String> errorMessage, Ref<String> errorCodeMessage, ArrayList<Zone> zones, Ref<Boolean> flowValidWasDisabled, Boolean enable, Ref<Boolean> changed) {
		// Other transports leave every Ref untouched.
		if (getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
			errorCodeMessage.set("");

			boolean lowFwFound, lowHwFound, bacnetType;
			lowFwFound = bacnetType = lowHwFound = false;

			if (zones == null) {
				// The default is to use all the controller's zones
				zones = new ArrayList();
				for (Zone z : this.zones) { // All zones
					zones.add(z);
				}
			}

			for (Zone zone : zones) {
				ArrayList<Node> zoneDiffuserNodes = zone.getAllNodesOfType(10);
				for (Node zoneDiffuserNode : zoneDiffuserNodes) {
					DiffuserNode diffuserNode = (DiffuserNode)zoneDiffuserNode;

					// Thresholds: hardware 5.5 and firmware 6.14. Each kind of problem is reported
					// once, for the first diffuser found.
					if (diffuserNode.getHwRevisionAsDouble() == null || diffuserNode.getHwRevisionAsDouble() < 5.5) {
						if (!lowHwFound) {
							lowHwFound = true;
							errorCodeMessage.set(String.format(errorCodeMessage.get() + "\r\n" + Messages.getString("MasterController.134")
									+ " '%s' " + Messages.getString("MasterController.136") + " %d.\r\n"
									+ Messages.getString("MasterController.139"), zoneDiffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}

					if (diffuserNode.getFirmwareRevisionAsDouble() < 6.14) {
						if (!lowFwFound) {
							lowFwFound = true;
							errorCodeMessage.set(String.format(errorCodeMessage.get() + "\r\n" + Messages.getString("MasterController.141")
									+ " '%s' " + Messages.getString("MasterController.143") + " %d.\r\n"
									+ Messages.getString("MasterController.146"), zoneDiffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}

					if (diffuserNode.getDiffuserType() == 0) {
						if (!bacnetType) {
							bacnetType = true;
							flowValidWasDisabled.set(true);
							errorCodeMessage.set(errorCodeMessage.get() + String.format("\r\n" + Messages.getString("MasterController.148")
									+ " '%s' " + Messages.getString("MasterController.150") + " %d.\r\n"
									+ Messages.getString("MasterController.153"), diffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}
				}
			}

			if (!errorCodeMessage.get().equals("")) {
				errorCodeMessage.set(Messages.getString("MasterController.155") + errorCodeMessage.get() + "\n\r" + Messages.getString("MasterController.157") + "\r\n");
			} else {
				errorCodeMessage.set(null); // There was no error

				if (enable != null) {
					boolean c = doFlowConfiguration(zones, enable);
					if (changed != null) {
						changed.set(c);
					}

				}
			}

		}
	}

	/**
	 * Writes 35/3 only where the diffuser's pressure enable differs, and when disabling also
	 * clears 30/3 on flow-valid diffusers. Motor limits are then reset on every diffuser, whatever
	 * the transport. Any queued write makes the result true.
	 */
	private boolean doFlowConfiguration(ArrayList<Zone> zones, boolean flowGlobalEnable) {
		boolean flowSetupHasChanged = false;

		if (getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
			for (Zone zone : zones) {
				ArrayList<Node> zoneDiffuserNodes = zone.getAllNodesOfType(10);
				for (Node zoneDiffuserNode : zoneDiffuserNodes) {
					DiffuserNode diffuserNode = (DiffuserNode)zoneDiffuserNode;

					//enable global flow
					if (diffuserNode.isPressureEnabled() != flowGlobalEnable) {
						requestSdoRequestSingleWrite(zoneDiffuserNode, 35, 3, flowGlobalEnable);
						if (!flowSetupHasChanged) {
							flowSetupHasChanged = true;
						}
					}

					if (!flowGlobalEnable && diffuserNode.isFlowValidEnabled()) {
						if (!flowSetupHasChanged) {
							flowSetupHasChanged = true;
						}
						//disable flow valid enable if global enable will be disabled
						requestSdoRequestSingleWrite(zoneDiffuserNode, 30, 3, false);
					}
				}

			}
		}

		boolean motorLimitChanged = resetMotorLimits();

		if (!flowSetupHasChanged && motorLimitChanged) {
			flowSetupHasChanged = true;
		}

		return flowSetupHasChanged;
	}

	public String zonesToString() {
		return Zone.zonesToString(zones);
	}

	/**
	 * Type name followed by the per-channel count strings, separated by spaces; null when no
	 * channel gave one.
	 */
	private String buildCountStringOverChannels(NodeType.NodeTypes hostType) {
		String template = hostType.toString() + " ";

		String outputAll = template;
		for (int ch = 0; ch < channels.length; ch++) {
			String outputCh = this.getChannel(ch).getNodesCountString(hostType);

			if (outputCh != null) {
				outputAll += outputCh;
				if (ch != channels.length - 1) {
					outputAll += " ";
				}
			}
		}
		if (outputAll.equals(template)) {
			return null;
		} else {
			return outputAll;
		}
	}

	/**
	 * Joins the count strings of all group host types with spaces; types with no nodes are left
	 * out.
	 */
	public String getNodesCountString() {
		String output = "";
		ArrayList<NodeType.NodeTypes> groupNodeHost = NodeType.getNodeGroupHostTypes();
		for (int i = 0; i < groupNodeHost.size(); i++) {
			NodeType.NodeTypes hostType = groupNodeHost.get(i);
			String s = buildCountStringOverChannels(hostType);
			if (s != null) {
				output += s;
			}
			if (s != null && i != groupNodeHost.size() - 1) {
				output += " ";
			}
		}

		return output;
	}

	/**
	 * Looks the node up again later by its type code and serial.
	 */
	public void requestSdoRequestSingleWrite(final Node node, final int sdoIndex, final int dataFieldIndex, final Object value) {
		requestSdoRequestSingleWrite(node.getTypeCode(), node.getSerialNumber(), sdoIndex, dataFieldIndex, value);
	}

	/**
	 * One-shot java.util.Timer. The task cancels its own timer first, so the timer thread ends,
	 * then sends a Read for each SDO index after delay ms.
	 */
	public void requestSdoRead(int delay, final Node node, final int... sdoIndex) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				for (int i=0; i<sdoIndex.length; i++) {
					SdoRequest sdoRequest = new SdoRequest(node.getSdoList().getSdoByIndex(sdoIndex[i]), false, true);
					node.requestSdoRequest(NetworkRequestType.Read, AddrType.Single, sdoRequest);
				}
			}
		}, delay);
	}

	/**
	 * Index or field below 1, or a null value, is logged and dropped. Otherwise the value is
	 * stored under serial, type, SDO index and field; a later write to the same field before the
	 * send replaces it. Each write reschedules the send timer with 500 ms.
	 */
	public void requestSdoRequestSingleWrite(final int typeCode, final String serialNumber, final int sdoIndex, final int dataFieldIndex, final Object value) {
		if (sdoIndex < 1 || dataFieldIndex < 1 || value == null) {
			String disStr
					= String.format("Invalid request, sdoIndex=%d, dataFieldIndex=%d, data=%s",
							sdoIndex,
							dataFieldIndex,
							value);
			logger.writeSevere(disStr);
		} else {
			synchronized (LockDataFieldsWrite) {
				if (sendData == null) {
					sendData = new SendData(new HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>());
				}

				String disStr
						= String.format("Request for %s, sdoIndex=%d, dataFieldIndex=%d, data=%s",
								serialNumber,
								sdoIndex,
								dataFieldIndex,
								value);

				if (!sendData.dataFieldsToWrite.containsKey(serialNumber)) {
					sendData.dataFieldsToWrite.put(serialNumber, new HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>());
				}
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n1 = sendData.dataFieldsToWrite.get(serialNumber);
				if (!n1.containsKey(typeCode)) {
					n1.put(typeCode, new HashMap<Integer, HashMap<Integer, Object>>());
				}
				HashMap<Integer, HashMap<Integer,Object>> n2 = n1.get(typeCode);
				if (!n2.containsKey(sdoIndex)) {
					n2.put(sdoIndex, new HashMap<Integer, Object>());
				}
				HashMap<Integer, Object> n3 = n2.get(sdoIndex);
				n3.put(dataFieldIndex, value);

				// Group writes that arrive close together into one send
				timerGroupDataFieldRequests.reschedule(500L);
			}
		}
	}

	/**
	 * Nodes for the serials listed under the key equal to type; a serial with no node adds null.
	 */
	private ArrayList<Node> getNodes(HashMap<Integer, ArrayList<String>> source, int type) {
		ArrayList<Node> ret = new ArrayList();

		Set<Integer> keys = source.keySet();
		for (Integer key : keys) {
			if (key.equals(type)) {
				ArrayList<String> serials = source.get(key);
				for (String serialNumber : serials) {
					ret.add(getNode(serialNumber, key));
				}
			}
		}
		return ret;
	}

	/**
	 * E.g. {12, 3, 300} gives [3, 12].
	 */
	private static ArrayList<Integer> sortList(Set<Integer> items) {
		ArrayList<Integer> ret = new ArrayList();
		// Order the keys; only keys 0..255 are kept
		for (int i = 0; i < 256; i++) {
			if (items.contains(i)) {
				ret.add(i);
			}

		}

		return ret;
	}

	/**
	 * Stops the timer, then under the write lock turns each pending serial, type and SDO index
	 * into one Write request, in ascending SDO order. Each request carries a copy of the node's
	 * current SDO with the pending fields set. Requests go out through channelRequestEventChange
	 * on this thread, and sendData is cleared so the next write starts a new batch. Exceptions are
	 * logged.
	 */
	protected void timerGroupDataFieldRequestsTick() {
		timerGroupDataFieldRequests.stop();
		try {
			synchronized (LockDataFieldsWrite) {
				final HashMap<String, ArrayList<Channel.ChannelRequestEvent>> requests = new HashMap();
				final HashMap<String, ArrayList<String>> prioritySerials = new HashMap<>();

				for (String serialNumber : sendData.dataFieldsToWrite.keySet()) { // Iterate over serials
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n1 = sendData.dataFieldsToWrite.get(serialNumber);
					Set<Integer> keys2 = n1.keySet();
					for (Integer type : keys2) {
						HashMap<Integer, HashMap<Integer, Object>> n2 = n1.get(type);
						ArrayList<Integer> sortedKeys = sortList(n2.keySet()); //keySet() is a set: unordered
						for (Integer sdoIndex : sortedKeys) {
							HashMap<Integer, Object> n3 = n2.get(sdoIndex);
							if (sendData.dataFieldsToWrite.size() > 0) {
								Node node = getNode(serialNumber, type);
								String disStr
										= String.format("serial=%s, type=%d, index=%d",
												node.getSerialNumber(),
												node.getTypeCode(),
												sdoIndex);
								Sdo currentSdo = node.getSdoList().getSdoByIndex(sdoIndex);
								if (currentSdo == null) {
									logger.writeSevere("sdo=null, " + disStr);
									continue;
								}
								Sdo sdoToUse = null;
								sdoToUse = (Sdo) currentSdo.copyOf();

								for (Integer dataFieldIndex : n3.keySet()) {
									// Convert the value to int from string if possible (strings with a leading zero stay strings)
									Object value = n3.get(dataFieldIndex);
									try {
										if (value instanceof String && (!((String) value).startsWith("0") || ((String) value).length() <= 1)) {
											value = (int) (Integer.parseInt((String) value));
										}
									} catch (NumberFormatException e) {
										// keep the value as it is
									}

									if (sdoIndex == 8 && dataFieldIndex == 5 && n3.get(dataFieldIndex).toString().equals("1")) {
										int a = 5;
									}

									sdoToUse.setFieldValueAtIndex(dataFieldIndex, value);
								}
								SdoRequest sdoRequest = new SdoRequest(sdoToUse, true, true);

								Channel ch = getChannel(node.getChannelNumber());
								Channel.ChannelRequestEvent r = ch.new ChannelRequestEvent(ch, node, AddrType.Single, sdoRequest, NetworkRequestType.Write);
									
								// Requests are grouped by the event's unique id, and the loop
								// below sends each group's events.
								String cls = r.generateUniqueId();

								if (!requests.containsKey(cls)) {
									requests.put(cls, new ArrayList());
								}
									
								requests.get(cls).add(r);

								if (!prioritySerials.containsKey(cls)) {
									prioritySerials.put(cls, new ArrayList());
								}
								prioritySerials.get(cls).add(serialNumber);
							}
						}
					}

				}

				Set<String> keys = requests.keySet();

				for(String cls:keys) {
				
					for (Channel.ChannelRequestEvent event:requests.get(cls)) {
						for (String serial:prioritySerials.keySet()) {
							if (cls.equals(serial)) {
								channelRequestEventChange(event);
							}
						}
					}
				}

				sendData = null;
			}
		} catch (Exception e) {
			logger.writeWarningInSingleLine(e);
		}
	}

	public void removeAllNodeGroupsEverywhere() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].removeAllNodeGroups();
		}
	}
	
	/**
	 * Checks diffuser, PCD, access point and fan coil groups in that order. For the first group
	 * whose node of the given type has this serial, returns that group's node of type 10, 9, 6 or
	 * 4 respectively; null when none matches.
	 */
	public Node getNodeGroupMasterForNode(String serialNumber, int type) {
		
		for (DiffuserNodeGroup diffuserNodeGroup:getDiffuserNodegroups()) {
			Node n = diffuserNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (DiffuserNode)diffuserNodeGroup.getNode(10);
			}			
		}
		for (PcdNodeGroup pcdNodeGroup:getPcdNodegroups()) {
			Node n = pcdNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (PcdNode)pcdNodeGroup.getNode(9);
			}			
		}
		for (AccessPointNodeGroup accessPointNodeGroup:getAccessPointNodegroups()) {
			Node n = accessPointNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (AccessPointNode)accessPointNodeGroup.getNode(6);
			}			
		}
		for (FanCoilNodeGroup fanCoilNodeGroup:getFanCoilNodeGroups()) {
			Node n = fanCoilNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (FanCoilNode)fanCoilNodeGroup.getNode(4);
			}			
		}		
		return null;
	}

	/**
	 * Queues 0 for 36/1 where a diffuser's flow minimum is not 0, and 100 for 37/1 where its
	 * maximum is not 100. True if any write was queued.
	 */
	private boolean resetMotorLimits() {

		boolean changed = false;

		Vector<Node> diffusers = getAllNodesOfType(10);
		for (Node n : diffusers) {
			DiffuserNode d = (DiffuserNode)n;

			Integer flowMin = d.getMotorFlowMin();
			Integer flowMax = d.getMotorFlowMax();

			if (flowMin != 0) {
				requestSdoRequestSingleWrite(d, 36, 1, 0);
				if (!changed) {
					changed = true;
				}

			}

			if (flowMax != 100) {
				requestSdoRequestSingleWrite(d, 37, 1, 100);
				if (!changed) {
					changed = true;
				}

			}

		}

		return changed;
	}

	/**
	 * Map levels are type, serial, SDO index, sub index, then fields 1 to 6 of the flow setup.
	 * Every serial is looked up as a diffuser, whatever the type key. The six fields are written
	 * to SDO 35 when any differs from the node, 30/3 is cleared when pressure is disabled on a
	 * flow-valid diffuser, and motor limits are reset afterwards.
	 */
	public boolean writeFlowSetup(HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> data) {

		boolean changed = false;

		Set<Integer> keys = data.keySet();

		for (Integer type : keys) {

			HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> n1 = data.get(type);
			Set<String> keys2 = n1.keySet();

			for (String serialNumber : keys2) {

				DiffuserNode node = (DiffuserNode)getNode(serialNumber, 10);
				if (node != null) { // Only proceed if node was found

					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n2 = n1.get(serialNumber);
					Set<Integer> keys3 = n2.keySet();

					for (Integer sdoIndex : keys3) {

						HashMap<Integer, HashMap<Integer, Object>> n3 = n2.get(sdoIndex);

						for (Integer subIndex : n3.keySet()) {

							HashMap<Integer, Object> n4 = n3.get(subIndex);

							Double minFlow = (Double) n4.get(1);
							Double maxFlow = (Double) n4.get(2);
							Boolean pressureEnabled = (Boolean) n4.get(3);
							Boolean pressureDistributeEnabled = (Boolean) n4.get(4);
							Boolean minimumFlowControlEnabled = (Boolean) n4.get(5);
							Boolean maximumFlowControlEnabled = (Boolean) n4.get(6);

							// Write only if values have changed
							if (node.getMinFlow() != minFlow
								|| node.getMaxFlow() != maxFlow
								|| node.isPressureEnabled() != pressureEnabled
								|| node.isPressureDistributeEnabled() != pressureDistributeEnabled
								|| node.isMinimumFlowControlEnabled() != minimumFlowControlEnabled
								|| node.isMaximumFlowControlEnabled() != maximumFlowControlEnabled) {

								requestSdoRequestSingleWrite(node, 35, 1, minFlow);
								requestSdoRequestSingleWrite(node, 35, 2, maxFlow);
								requestSdoRequestSingleWrite(node, 35, 3, pressureEnabled);
								requestSdoRequestSingleWrite(node, 35, 4, pressureDistributeEnabled);
								requestSdoRequestSingleWrite(node, 35, 5, minimumFlowControlEnabled);
								requestSdoRequestSingleWrite(node, 35, 6, maximumFlowControlEnabled);

								if (changed == false) {
									changed = true;
								}

							}

							if (pressureEnabled == false && node.isFlowValidEnabled()) {
								if (changed == false) {
									changed = true;
								}
								//if globalEnable=false then make sure to disable flow valid enable
								requestSdoRequestSingleWrite(node, 30, 3, Boolean.FALSE);
							}

						}

					}

				}

			}

		}

		boolean motorLimitChanged = resetMotorLimits();

		if (changed == false && motorLimitChanged) {
			changed = true;
		}

		return changed;

	}

	/**
	 * Ethernet: ping, then the host must also serve mcu.htm unless the static skip flag is set.
	 * MSTP: true when the MSTP port opens, and it is closed again. USB: always true. Any other
	 * transport gives null.
	 */
	public static Boolean isMcuAlive(final DeviceAddress address) {
		Boolean result = null;

		if (address.isEthernetConnection()) {

			result = LharNetwork.fping(address.getAddress(), 5, 200, 32);
			if (result && ! MasterController.skipPingAndWebpageReadOnConnect) { // Host responded to the ping
				// Check that the host serves the MCU page
				Ref<Boolean> isCancelled = new Ref(false);
				byte[] response = LharHttpDownloader.readFile(address.getAddress(), "mcu.htm", isCancelled);

				if (response == null) {
					result = false; // Not a McController
				} else {
					result = true; // ok, it is valid McController host
				}
			}

		} else {

			if (address.connectionType == ConnectionType.MSTP) {
				result = WinUsb.openMstp();
				if (result) {
					WinUsb.closeMstp();
				}
			} else if (address.connectionType == ConnectionType.USB) {
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * channelIndex is 1-based. Lists wireless wallstats (all, or only those with "00" as DC
	 * serial), each with its zone id or 0. Those already grouped with diffuserMasterSerial stay in
	 * the list but are marked ignore.
	 */
	public ArrayList<NodeWithZone> getAllWirelessWallstatsAvailableForGrouping(boolean showOnlyWallstatsWithNoWirelessDc, int channelIndex, String diffuserMasterSerial) {
		Vector<Node> wallstats = getAllNodesOfType(7, channelIndex);
		
		ArrayList<NodeWithZone> ret = new ArrayList();
		for (Node n : wallstats) {
			WallStatNode wallStat = (WallStatNode)n;
			if (wallStat != null && wallStat.isWirelessDevice()) {
				if (showOnlyWallstatsWithNoWirelessDc) {
					if (wallStat.getWirelessDcSerialNumber().equals("00")) {
						// Find the zone of the wallstat
						Zone z = getZoneFromNode(wallStat.generateUniqueNodeData());
						int zoneId = z != null ? z.getZoneId() : 0;
						ret.add(new NodeWithZone(wallStat, zoneId));
					}
				} else {
					Zone z = getZoneFromNode(wallStat.generateUniqueNodeData());
					int zoneId = z != null ? z.getZoneId() : 0;
					ret.add(new NodeWithZone(wallStat, zoneId));
				}
			}
		}

		for (NodeWithZone bd : (ArrayList < NodeWithZone >)ret) {
			WallStatNode wallStat = (WallStatNode)bd.node;

			DiffuserNode wirelessMaster = (DiffuserNode)getNodeGroupMasterForNode(wallStat.getSerialNumber(), 7);

			boolean isAlreadyInGroup = wirelessMaster != null && wallStat.getWirelessDcSerialNumber().equals(wirelessMaster.getSerialNumber());
			boolean masterSerialOwnsGroup = wirelessMaster != null && wirelessMaster.getSerialNumber().equals(diffuserMasterSerial);

			if (wirelessMaster != null && masterSerialOwnsGroup == true && isAlreadyInGroup == true) {
				bd.ignore = true; // if wallstat is already in group and master serial is the same control's diffuser master serial, don't clutter the list
			}
		}

		return ret;
	}

	/**
	 * Gets a list of all diffusers that can be added to wirelessWallstat's group.
	 *
	 * @param showOnlyDiffusersNotInWirelessWallstatGroup include only diffusers that are ungrouped from a wireless wallstat
	 * @param channelIndex
	 * @param wirelessDcSerial to check for
	 * @return
	 */
	public ArrayList<NodeWithZone> getAllDiffusersAvailableForWirelessGrouping(boolean showOnlyDiffusersNotInWirelessWallstatGroup, int channelIndex, String wirelessDcSerial) {
		int DC_TYPE = 7;

		Vector<DiffuserNodeGroup> diffusers = getDiffuserNodegroups(channelIndex);

		ArrayList<NodeWithZone> ret = new ArrayList();
		for (DiffuserNodeGroup wallStatDg : diffusers) {
			WallStatNode wallStat = wallStatDg.gextWallStatNode();

			// Exclude diffusers that are already in the wireless diffuser's group
			boolean isNotInDiffusersCurrentWirelessWallstatGroup = true;
			if (wallStat != null && wallStat.getSerialNumber().equals(wirelessDcSerial)) {
				isNotInDiffusersCurrentWirelessWallstatGroup = false;
			}

			// A group is listed when it has no wallstat, was ungrouped, or, when listing all, has
			// a wireless wallstat. When listing only free ones, just the ungrouped groups remain.
			// Groups without a zone are left out with a warning.
			if (isNotInDiffusersCurrentWirelessWallstatGroup) {

				if (wallStat == null || wallStatDg.isUngroupedFromWirelessWallstat() || (showOnlyDiffusersNotInWirelessWallstatGroup == false && wallStat != null && wallStat.isWirelessDevice())) {
					UniqueNode uniqueNode = wallStatDg.getUniqueNode();
					Zone z = null;
					if (uniqueNode != null) {
						z = getZoneFromNode(uniqueNode);

						if (z != null) {
							int zoneId = z != null ? z.getZoneId() : 0;

							NodeWithZone n = new NodeWithZone(wallStatDg.gextDiffuserNode(), zoneId);
							if (showOnlyDiffusersNotInWirelessWallstatGroup) {
								if (wallStatDg.isUngroupedFromWirelessWallstat()) {
									ret.add(n);
								}
							} else {
								ret.add(n);
							}
						} else {
							logger.writeWarning("zone == null for node unique node??: " + uniqueNode.serial);
						}

					} else {
						logger.writeWarning("uniqueNode == null for node group??: " + wallStatDg.hostNodeSerial);
					}

				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns entries only when the flag is set: then it lists groups with no wallstat that are
	 * not marked ungrouped. With the flag clear the list is empty. Groups without a zone get zone
	 * 0.
	 */
	public ArrayList<NodeWithZone> getAllWirelessWallSaUnAvailableForWirelessGrouping(boolean showOnlyDiffusersNotInWirelessWallstatGroup, int channelIndex, String wirelessDcSerial) {
		int DC_TYPE = 7;

		Vector<DiffuserNodeGroup> diffusers = getDiffuserNodegroups(channelIndex);

		ArrayList<NodeWithZone> ret = new ArrayList();
		for (DiffuserNodeGroup wallStatDg : diffusers) {
			WallStatNode wallStat = wallStatDg.gextWallStatNode();

			// Exclude diffusers that are already in the wireless diffuser's group
			boolean isNotInDiffusersCurrentWirelessWallstatGroup = true;
			if (wallStat != null && wallStat.getSerialNumber().equals(wirelessDcSerial)) {
				isNotInDiffusersCurrentWirelessWallstatGroup = false;
			}

			if (isNotInDiffusersCurrentWirelessWallstatGroup) {

				if (wallStat == null || wallStatDg.isUngroupedFromWirelessWallstat() || (showOnlyDiffusersNotInWirelessWallstatGroup == false && wallStat != null && wallStat.isWirelessDevice())) {
					Zone z = getZoneFromNode(wallStatDg.getUniqueNode());
					int zoneId = z != null ? z.getZoneId() : 0;

					NodeWithZone n = new NodeWithZone(wallStatDg.gextDiffuserNode(), zoneId);
					if (showOnlyDiffusersNotInWirelessWallstatGroup) {
						if (!wallStatDg.isUngroupedFromWirelessWallstat()) {
							ret.add(n);
						}
					}

				}
			}
		}
		return ret;
	}

	/**
	 * channelIndex is 1-based.
	 */
	public ArrayList<WallStatNode> getAllWirelessWallstats(int channelIndex) {
		Vector<Node> wallstats = getAllNodesOfType(7, channelIndex);

		ArrayList<WallStatNode> ret = new ArrayList();
		for (Node n : wallstats) {
			if (n.isWirelessDevice()) {
				ret.add((WallStatNode)n);
			}
		}
		return ret;
	}
	
	//methods to sort type
	public HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortAccordingToChannelAndHostId(ArrayList<Node>nodes)
	{
		HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortedList=new HashMap<Integer, HashMap<Integer,ArrayList<Node>>>();//key is channel level
		//each element will be a hash map
		//key in that hash map will be host id
		//value will be a list of nodes 
		for (Node node : nodes) 
		{
			int channeId=node.getChannelNumber();
			int hostId=node.getHostId();
			if(!sortedList.containsKey(channeId))
				sortedList.put(channeId ,new HashMap<Integer,ArrayList<Node>>() );
			
			HashMap<Integer,ArrayList<Node>> channelLevel = sortedList.get(channeId);
			
			if(!channelLevel.containsKey(hostId))
				channelLevel.put(hostId,new ArrayList<Node>());
			
			ArrayList<Node> toAdd = channelLevel.get(hostId);
			toAdd.add(node);
		}	
		
		
		return sortedList;
	}
	
	public static <T> ArrayList<T> convertVectorToArrayList(Vector<T>vec)
	{
		ArrayList<T> list= new ArrayList<T>();
		
		for (T t : vec)
			list.add(t);
		
		return list;
	}
	
	private static int getHostGroupTypeNodeCount(ArrayList<Node>nodes,NodeType.NodeTypes hostType)
	{
		int counter=0;
		
		for (Node node : nodes) 
		{
			if(node.getHostNodeType()==hostType)
				counter++;
		}
		
		return counter;
	}
	
	private static ArrayList<Node>getNode(ArrayList<Node>nodes,NodeType.NodeTypes type)
	{
		ArrayList<Node>toReturn= new ArrayList<Node>();
		
		for (Node node : nodes)
			if(node.getNodeType() ==type)
				toReturn.add(node);
		
		return toReturn;
	}
	
	//sorts a list of nodes according to types
	private static ArrayList<NodeWithXYIndexes>sortHostIdNodesAccordingToTypes(ArrayList<Node>hostNodes)
	{
		// x indices follow NodeTypes declaration order, skipping Undefined. Nodes A and B, neither
		// hosted by a fan coil, then C hosted by one, get 0, 1 and 2, and the next node gets 4.
		ArrayList<NodeWithXYIndexes>toReturn =new ArrayList<NodeWithXYIndexes>();
		int currentIndex=0;
		
		NodeType.NodeTypes types[] =NodeType.NodeTypes.values();
		for (int i = 0; i < types.length; i++) 
		{
			NodeType.NodeTypes type = types[i];
			if(type ==NodeType.NodeTypes.Undefined)
				continue;
			
			ArrayList<Node> nodeOfType = getNode(hostNodes, type);
			if(nodeOfType.size()>0)
				for (Node node : nodeOfType) 
				{
					toReturn.add(new NodeWithXYIndexes(node, currentIndex, -1));
					currentIndex++;
					
					if((node) instanceof FanCoilNode) {
						int jj = 4;
						jj++;
					}
					
					//nodes hosted by a fan coil take up an extra index
					if(node.getHostNodeType()==NodeType.NodeTypes.FanCoil)
						currentIndex++;
				}
		}
		
		
		return toReturn;
	}
	
	/**
	 * Rows run over channel indices and then host ids 0 to 15. Each host id that has nodes gets
	 * the next row number, so absent host ids take no row. Nodes with host ids above 15 are not
	 * placed.
	 */
	public ArrayList<NodeWithXYIndexes>buildFlatNetworkXYIndexes()
	{
		ArrayList<NodeWithXYIndexes>networkNodes =new ArrayList<NodeWithXYIndexes>();
		HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortedAccordingToChannelLevel= sortAccordingToChannelAndHostId(convertVectorToArrayList(getAllNodes()));
		
		int y_index_counter=0;
		for (int i = 0; i < channels.length; i++) 
			if(sortedAccordingToChannelLevel.containsKey(i))
			{
				HashMap<Integer, ArrayList<Node>> channelNodes = sortedAccordingToChannelLevel.get(i);
				
				//each host (channel and host id) gets its own row index
				
				for (int j = 0; j < 16; j++) 
				{
					if(channelNodes.containsKey(j))
					{
						ArrayList<Node>hostNodes=channelNodes.get(j);

						for (NodeWithXYIndexes nodeCord : sortHostIdNodesAccordingToTypes(hostNodes))
						{
							nodeCord.yIndex=y_index_counter;											
							networkNodes.add(nodeCord); 
						}
							
						y_index_counter++;
					}
				}
			}
			
		return networkNodes;		
	}
	
	
	
	
	public void clearResetEntries()
	{
		if(resetEntries!=null)
			resetEntries.clear();
	}
	
	
	/**
	 * channelLevel is a 0-based channel index. Returns "unknown" when the channel or the node is
	 * missing.
	 */
	public String getNodeSerial(int channelLevel,int hostId,int nodeIndex)
	{
		Channel cha=getChannel(channelLevel);
		if(cha!=null)
		{
			Node node=cha.getNode(hostId, nodeIndex);
			
			if(node!=null)
				return node.getSerialNumber();
		}
		
		return "unknown";
	}
	
	/**
	 * Each column starts with four header cells. With createSection false the column is still
	 * returned and filled by the caller, but it is not added to the table.
	 */
	private ArrayList<Object> createHeaderColumnSection(boolean createSection , ArrayList<ArrayList<Object>>allColumns,String visualTitle,String BacnetIndexText ,String subTitle,String type)
	{
		ArrayList<Object>headerSection=new ArrayList<Object>();
		headerSection.add(visualTitle);
		headerSection.add(BacnetIndexText);
		headerSection.add(subTitle);
		headerSection.add(type);
		
		
		if(createSection)
			allColumns.add(headerSection);
		
		return headerSection;
	}
	
	private ArrayList<Object> createHeaderColumnSection(ArrayList<ArrayList<Object>>allColumns,String visualTitle,String BacnetIndexText ,String subTitle,String type)
	{
		return createHeaderColumnSection(true, allColumns, visualTitle, BacnetIndexText, subTitle, type);
	}	
	
	/**
	 * Returns columns, not rows: each list starts with four header cells, then holds one cell per
	 * listed zone 1 to 60, then footer cells. Value columns are part of the table only with
	 * insertValues. With showOnlyExisting, only existing zones get a row. Missing zones and zones
	 * without a master host get "-" cells but still use point numbers. Each zone row uses 17 point
	 * numbers.
	 */
	public ArrayList<ArrayList<Object>> buildBacnetData(boolean showOnlyExisting,boolean insertValues,String flowunit) 
	{	
		final String N_A="N/A";
		final String CO2_unit="ppm";
		
		ArrayList<ArrayList<Object>>dateCol= new ArrayList<ArrayList<Object>>();
		

		//create title sections
		ArrayList<Object>zone_col=createHeaderColumnSection(dateCol,"","","","Zone");
		ArrayList<Object>dev_col=createHeaderColumnSection(dateCol,"Diffuser","PCD","FanCoil","Type");
		ArrayList<Object>seria_col=createHeaderColumnSection(dateCol,"","","","Serial");

		ArrayList<Object>name_col=createHeaderColumnSection(dateCol,"","","","Name");

		
		
		
		ArrayList<Object>room_temp_col=createHeaderColumnSection(dateCol,"Room Temp",N_A,"Room Temp","AV");
		ArrayList<Object>room_temp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>water_temp_col=createHeaderColumnSection(dateCol,"Supply Temp",N_A,"Water Temp","AV"); 
		ArrayList<Object>water_temp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");	
		
		ArrayList<Object>disk_pos_col=createHeaderColumnSection(dateCol,"Disk pos","Damper Pos","Fan Speed","AV"); 
		ArrayList<Object>disk_pos_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>heat_pos_col=createHeaderColumnSection(dateCol,"Heat",N_A,"Heat","AV"); 
		ArrayList<Object>heat_pos_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>disk_min_col=createHeaderColumnSection(dateCol,"Disk Min","Damper Min","Cold Valve","AV");
		ArrayList<Object>disk_min_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>disk_max_col=createHeaderColumnSection(dateCol,"Disk Max","Damper Max","Hot Valve","AV");
		ArrayList<Object>disk_max_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>heat_max_col=createHeaderColumnSection(dateCol,"Heat Max",N_A,N_A,"AV");
		ArrayList<Object>heat_max_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>wall_stat_co2_col=createHeaderColumnSection(dateCol,"Room CO2/RHT",N_A,N_A,"AV");
		ArrayList<Object>wall_stat_co2_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>co2_setpoiint_col=createHeaderColumnSection(dateCol,"Setpoint","Setpoint","Setpoint","AO");
		ArrayList<Object>co2_setpoiint_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>co2_high_sp_col=createHeaderColumnSection(dateCol,"CO2/RHT SP",N_A,N_A,"AO");
		ArrayList<Object>co2_high_sp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>mode_col=createHeaderColumnSection(dateCol,"Mode","Mode","Mode","MSI");
		ArrayList<Object>mode_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>VAV_on_col=createHeaderColumnSection(dateCol,"Occupancy",N_A,"Occupancy","MSI");
		ArrayList<Object>VAV_on_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>rf_status_col=createHeaderColumnSection(dateCol,"RF Status",N_A,N_A,"MSI");
		ArrayList<Object>rf_status_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>control_override_col=createHeaderColumnSection(dateCol,"Control Override","Control Override","Control Override","MSO");
		ArrayList<Object>control_override_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>occupacny_override_col=createHeaderColumnSection(dateCol,"Occupancy Override",N_A,"Occupancy Override","MSO");
		ArrayList<Object>occupacny_override_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		
		ArrayList<Object>pressure_input_col=createHeaderColumnSection(dateCol,"Pressure","Pressure",N_A,"AI");
		ArrayList<Object>pressure_input_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>flow_input_col=createHeaderColumnSection(dateCol,"Flow",N_A,N_A,"AI");
		ArrayList<Object>flow_input_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		for(int i=1;i<61;i++)
		{
			Zone z=getZone(i);
			
			Node mmasterHostNode=z!=null?z.gextMasterHostNode():null;
			boolean condition=false;
			
			if(showOnlyExisting)
			{
				if(z!=null)
					condition=true;
				else
					condition=false;
			}
			
			else
				condition=true;
			
			if (condition) {
				
				zone_col.add(i);
				dev_col.add(mmasterHostNode != null ? mmasterHostNode.getHostNodeType() : "-");
				seria_col.add(mmasterHostNode != null ? mmasterHostNode
						.getSerialNumber() : "-");
				
				if(i==14) {
					int j=5 ;j++;
				}
				
				name_col.add(mmasterHostNode != null ? mmasterHostNode
						.getFullDeviceName() : "-");
				//point numbers follow the order in which the columns are filled
				int pointNumber=1;
				
				NodeType.NodeTypes hpstHpe=mmasterHostNode!=null?mmasterHostNode.getHostNodeType():NodeType.NodeTypes.Undefined;
				
				// The host type decides what fills each column; one column holds different
				// quantities, e.g. disk position for diffusers and fan speed for fan coils,
				// matching the three titles in its header.
				switch (hpstHpe) {
				
				case Diffuser:
					DiffuserNode dif= (DiffuserNode)z.gextMasterHostNode();
					TempNode masterTemp= (TempNode)z.gextMasterTempMeasureNode();
					TempNode masterTempSP= (TempNode)z.gextMasterTempSepointNode();
					TempNode coSensor= (TempNode)z.gextMasterTempChangeOverMeasureNode();
					TempNode masterOverride=z.gextMasterOverrideNode();
					WallStatNode wallStat=z.gextWallsatNode();
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add(masterTemp!=null?masterTemp.getMeasurementWithUnit():"-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add(coSensor!=null?coSensor.getTempCOWithUnit():"-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(dif!=null?dif.getMotorPosAbsolute()+"%":"-");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add(dif!=null?dif.getHeatOut()+"%":"-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(dif!=null?dif.getMotorMin()+"%":"-");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(dif!=null?dif.getMotorMax()+"%":"-");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add(dif!=null?dif.getHeatMax():"-");
					
					String wallSatValue="-",wallSatSP="-";
					// RHT mode shows humidity values in %; every other mode shows CO2 in ppm.
					if(wallStat!=null)
						switch (wallStat.getCo2RhtOverrideMode()) {							
						case RHT:wallSatValue=wallStat.getRhtValue()+"%";
									wallSatSP=wallStat.getRhtSetpointHighFromSdo()+"%";					
							break;
						default:wallSatValue=wallStat.getCO2Value()+CO2_unit;
									wallSatSP=wallStat.getCO2SetpointHighFromPdo()+CO2_unit;
							break;
						}
						
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add(wallSatValue);
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(masterTempSP!=null?masterTempSP.getSetpoint()+masterTempSP.getMeasurementUnit():"-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));	
					co2_high_sp_value_col.add(wallSatSP);
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));	
					mode_value_col.add(dif!=null?dif.getMode():"-");
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add(masterOverride!=null?masterOverride.getOccupancyState():"-");
					
					String mstWallStatRF_status="-";
					
					// RF status exists only when the master temperature node is a wireless
					// wallstat.
					if(masterTemp instanceof WallStatNode && masterTemp.isWirelessDevice())
						mstWallStatRF_status=((WallStatNode) masterTemp).getRfStatus()+"";
	
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add(mstWallStatRF_status);
					
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));										
					control_override_value_col.add(masterOverride!=null?masterOverride.getControlOverrideMode():"-");
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add(masterOverride!=null?masterOverride.getOccupancyMode():"-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add(dif!=null?dif.getPressure() + "Pa": "-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add(dif != null ? dif.getFlow() + flowunit: "-");
					
					break;

				case PCD:
					PcdNode pcd= (PcdNode)z.gextMasterHostNode();
									
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add("-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add("-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(pcd.getMotorPos() + "%");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add("-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(pcd.getMotorMin() + "%");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(pcd.getMotorMax() + "%");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(pcd.getSetpoint() + pcd.getMeasurementUnit());
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add(pcd.getMode());
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add("-");
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));						
					control_override_value_col.add(pcd.getControlOverrideMode());
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add("-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add(pcd.getPressureFromPdo2()+"Pa");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					
					break;
					
				case FanCoil:
					FanCoilNode fancoil= (FanCoilNode)z.gextMasterHostNode();
					FanCoilWallStatNode fcSubStat= (FanCoilWallStatNode)z.gextMasterTempMeasureNode();
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add(fcSubStat!=null?fcSubStat.getMeasurementWithUnit():"-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add(fancoil.getChangeOverCold()+fancoil.getMeasurementUnit());
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(fancoil.getFanSpeedPerc()+"%");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add(fancoil.isHeaterOn()?"100%":"0%");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(fancoil.getColdValvePerc()+"%");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(fancoil.getHotValvePerc()+"%");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(fcSubStat!=null?fcSubStat.getSetpoint() + fcSubStat.getMeasurementUnit():"-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add(fancoil.getMode());
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add(fancoil.getOccupancyState());
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					control_override_value_col.add(fancoil.getCurrentControlMode());
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add(fancoil.getOccupancyMode());

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add("-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					break;
					
				default:
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add("-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add("-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add("-");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add("-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add("-");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add("-");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add("-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add("-");
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add("-");
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					control_override_value_col.add("-");
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add("-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add("-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					break;
				}					
			}	
		}
		
		final String global_title="Global Points";
		final String group_temp="Room Temp Avg";
		final String setpoint_global="Setpoint Global";
		final String control_override_global="Control override Global";
		final String occupacny_override_global="Occupancy override Global";
		final String give_disk_avg="Disk Avg";
			
		final String	Instance="Instance";

		// Footer: the zone, type and serial columns each get 10 more cells, lining up a "Global
		// Points" block of five points with their types and instance numbers.
		for(int i=0;i<4;i++)
			zone_col.add("");
		
		zone_col.add("Name");	
		zone_col.add(give_disk_avg);
		zone_col.add(group_temp);
		zone_col.add(setpoint_global);
		zone_col.add(control_override_global);
		zone_col.add(occupacny_override_global);
	
		for(int i=0;i<3;i++)
			dev_col.add("");
			
		dev_col.add(global_title);
		
		dev_col.add("Type");	
		dev_col.add("AI");
		dev_col.add("AI");
		dev_col.add("AO");
		dev_col.add("MSO");
		dev_col.add("MSO");		
		
		
		for(int i=0;i<4;i++)
			seria_col.add("");
		
		seria_col.add(Instance);
		seria_col.add("120");	
		seria_col.add("121");
		seria_col.add("60");
		seria_col.add("120");
		seria_col.add("121");
		
		return dateCol;
	}

	public enum State {
		DEFAULT, // 0
		UNCONNECTED, CONNECTED, INACTIVE, INIT, UNSYNCED, SYNC_STARTED, SYNCED, FAST_SYNC // 8
	}

	/**
	 * Flag k (counted from 1) maps to the zone of channelNo and loop k; a zone that does not exist
	 * comes back as a null entry.
	 */
	public ArrayList<Zone> getFancoilLinkedZones(ArrayList<Boolean> linkedFlags, int channelNo){
		ArrayList<Zone> zones = new ArrayList<Zone>();
		int count = 1;
		for (Boolean flag : linkedFlags) {
			if (flag){
				zones.add(getZone(Zone.getZoneNumberFromChAndLoop(channelNo, count)));
			}
			count++;
		}
		return zones;
	}

	/**
	 * Uses the zone's first fan coil node, so the zone must hold one.
	 */
	public ArrayList<Zone> getFancoilLinkedZones(Zone z){
		FanCoilNode fc = (FanCoilNode) z.getAllNodesOfType(NodeType.NodeTypes.FanCoil).get(0);
		return getFancoilLinkedZones(fc.getLinkedZones(), fc.getChannelNumber());
	}

	/**
	 * loop_no is a 1-based index into each list; true if any list has that entry set.
	 */
	private static boolean containsLoopNumber(ArrayList<ArrayList<Boolean>> linkedLists, int loop_no){
		for (ArrayList<Boolean> list : linkedLists) {
			if(list.get(loop_no-1)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Zones whose first loop's first diffuser is on channelNo and whose loop is not marked in any
	 * linked list.
	 */
	public ArrayList<Zone> getDiffuserZonesOnChannel(int channelNo, ArrayList<ArrayList<Boolean>> linkedLists){
		CopyOnWriteArrayList<Zone> allZones = getZones();
		ArrayList<Zone> diffuserZones = new ArrayList<Zone>();

		for (Zone z : allZones) {
			// node type 10: diffuser
			ArrayList<Node> loop_diffuser = z.getLoops().get(0).getAllNodesOfType(10);
			if(loop_diffuser.size() > 0){
				DiffuserNode d = (DiffuserNode) loop_diffuser.get(0);
				int loopNo = d.getLoopNo();
				if(d.getChannelNumber() == channelNo){
					if(!containsLoopNumber(linkedLists, loopNo)){
						diffuserZones.add(z);
					}
				}
			}
		}

		return diffuserZones;
	}

	public enum RequestType {
		Channel,
		RoutingTable,
		FeatureSet,
		FlashUpdate
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it: the cast to T is unchecked after
	 * erasure. The return type only lets callers write throw rethrow$(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow$( Throwable t ) throws T {
		throw (T)t;
	}

	/**
	 * Adjusts flow setup maps in place before they are written. Both methods touch fields 3 and 4
	 * of SDO 35 under object 10.
	 */
	public static class FlowSetup {

		/**
		 * Acts only on controllers whose map holds zone zList. With mcDistributes, every zone's
		 * field 3 gets zoneDistributes and field 4 false. Otherwise, with allzones_tf, true_false
		 * true gives zList true in both fields and every other zone false. true_false false sets
		 * field 3 true and field 4 false on every zone. Entries not already present stay absent.
		 */
		public static  void verifyAndFixDataForFlowSetup(
				HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> mcList,
				String zList, boolean mcDistributes, boolean zoneDistributes, boolean allzones_tf, boolean true_false){

			//	HashMap<mc, HashMap<zone_address, HashMap<obj_id, HashMap<field_id, HashMap<sub_field_id, Object>>>>>
			for (Integer mcKey : mcList.keySet()) {
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneHashMap = mcList.get(mcKey);
				Set<String> zoneKeySet = zoneHashMap.keySet();

				if (zoneKeySet.contains(zList)) {
					if (mcDistributes) {
						for (String zKey : zoneKeySet) {
							FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, zoneDistributes);
							FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
						}
					} else {
						if (allzones_tf) {
							for (String zKey : zoneKeySet) {
								if(true_false) {
									if(zKey.equals(zList)) {
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, true_false);
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, true_false);
									} else {
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, false);
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
									}
								} else {
									FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, true);
									FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Leaves at most one zone per controller with field 4 true. The first zone found with it,
		 * in HashMap order, keeps fields 3 and 4 true and every other zone gets false. When none
		 * has it, field 3 becomes true on all zones if any zone had it true, else false on all.
		 */
		public static void verifyAndFixDataForFlowSetup(
				HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> mcList){
			//	HashMap<mc, HashMap<zone_address, HashMap<obj_id, HashMap<field_id, HashMap<sub_field_id, Object>>>>>

			for (Integer mcKey : mcList.keySet()) {

				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneHashMap = mcList.get(mcKey);
				Set<String> zoneKeySet = zoneHashMap.keySet();

				String master = FieldsData.getFirstNodeWithField(zoneHashMap, 10, 35, 4, true);

				if(master == null) {
					// this means that no node on this MC has Distribute enabled

					logger.writeWarning(mcKey + " Distribute not enabled anywhere");

					int flowTypeThresh = 5 ;

					Integer zonesFlowCount = FieldsData.getAllNodesWithFieldValueCount(zoneHashMap, 10, 35, 3, true);

					if (zonesFlowCount > 0){

						// We have zones with Flow on this MC
						logger.writeWarning(mcKey + " Zones flow is enabled");
						// set these to true (just in case) and their distribute field remains the same as well
						for (String zoneKey : zoneKeySet){
							FieldsData.setNodeWithFieldValue(zoneHashMap, zoneKey, 10, 35, 3, true);
						}
					} else {

						// If we end up here then we need to set zoneflow to false on all the zones
						for(String zoneKey : zoneKeySet){
							FieldsData.setNodeWithFieldValue(zoneHashMap, zoneKey, 10, 35, 3, false);
						}
					}

				} else {
					// If we have found one with Distribute Enabled then ensure that all are set properly

					logger.writeWarning(mcKey + " Distr Enabled");

					for (String subKey : zoneKeySet){
						if (subKey.equals(master)){
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 3, true);
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 4, true);
						} else{
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 3, false);
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 4, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Helpers over maps keyed by zone, then object, field and sub field.
	 */
	public static class FieldsData{


		/**
		 * First zone key, in HashMap iteration order, whose entry at object, field and sub field
		 * equals value; null when none.
		 */
		public static String getFirstNodeWithField(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap
				,int object_id, int field_id, int sub_field_id, Object value){

			for (String firstKey : hashMap.keySet()) {
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> subHashMap = hashMap.get(firstKey);
				for (Integer key1 : subHashMap.keySet()) { //	obj_id

					if (key1 == object_id) {
						HashMap<Integer, HashMap<Integer, Object>> subSubHashMap = subHashMap.get(key1);
						for (Integer key2 : subSubHashMap.keySet()) { //	field_id

							if (key2 == field_id) {
								HashMap<Integer, Object> subSubSubHashMap = subSubHashMap.get(key2);
								for(Integer key3 : subSubSubHashMap.keySet()){ // sub_field_id

									if (key3 == sub_field_id) {
										if (subSubSubHashMap.get(key3).equals(value)) {
											return firstKey;
										}
									}
								}
							}
						}
					}
				}
			}

			return null;
		}

		/**
		 * Number of zone keys whose entry at object, field and sub field equals value.
		 */
		public static Integer getAllNodesWithFieldValueCount(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap
				,int object_id, int field_id, int sub_field_id, Object value){

			int count = 0;
			int fieldCount = 0;
			for (String key : hashMap.keySet()) {
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> value1 = hashMap.get(key);
				for (Integer key1 : value1.keySet()) { //	obj_id

					if (key1 == object_id) {
						HashMap<Integer, HashMap<Integer, Object>> value2 = value1.get(key1);
						for (Integer key2 : value2.keySet()) { //	field_id

							if (key2 == field_id) {
								HashMap<Integer, Object> value3 = value2.get(key2);
								for(Integer key3 : value3.keySet()){ // sub_field_id

									if (key3 == sub_field_id) {
										fieldCount++;
										if (value3.get(key3).equals(value)) {
											count++;
										}
									}
								}
							}
						}
					}
				}
			}

			return count;
		}


		/**
		 * Replaces the value only where the full path already exists and then returns true; it
		 * never creates entries, so a missing path returns false. Replacing the value of a present
		 * key is not a structural change, so the key iteration is not disturbed.
		 */
		public static boolean setNodeWithFieldValue(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap,
				String zEndNdeAddr,
				int objectID,
				int fieldID,
				int subFieldID,
				Object value)
		{
			for (String zKey : hashMap.keySet()) {
				if(zKey.equals(zEndNdeAddr)){
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> value1 = hashMap.get(zKey);
					for (Integer key1 : value1.keySet()) { //	obj_id
						if (key1 == objectID) {
							HashMap<Integer, HashMap<Integer, Object>> value2 = value1.get(key1);
							for (Integer key2 : value2.keySet()) { //	field_id
								if (key2 == fieldID) {
									HashMap<Integer, Object> value3 = value2.get(key2);
									for(Integer key3 : value3.keySet()){ // sub_field_id
										if (key3 == subFieldID) {
											try {
												value3.put(key3, value);
												return true;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return false;
		}

	}

	/**
	 * Inner classes, so each request needs an enclosing MasterController. The UUID is copied
	 * through its text into a new, equal object.
	 */
	public abstract class ConnectionRequest {
		public UUID uuid;

		ConnectionRequest(UUID id){
			this.uuid = UUID.fromString(id.toString());
		}

		public String getInfo(){
			String retval;
			retval = "uuid: " + this.uuid;
			return retval;
		}

		public boolean isDisconnectRequest(){
			return (this instanceof DisconnectRequest);
		}

		public boolean isConnectRequest(){
			return (this instanceof ConnectRequest);
		}

	}

	/**
	 * getInfo adds the transport and address, and the port when it is not -1.
	 */
	public class ConnectRequest extends ConnectionRequest {
		DeviceAddress address;
		boolean[] enableChannels;
		boolean useHttpRequest;

		ConnectRequest(UUID id, DeviceAddress addr, boolean[] channelFlags, boolean useHttp){
			super(id);
			this.address = addr;
			this.enableChannels = channelFlags;
			this.useHttpRequest = useHttp;
		}

		@Override
		public String getInfo(){
			String retval;
			retval = "uuid: " + this.uuid + ", con type: " + this.address.connectionType + ", remote Ip: " + this.address.getAddress();
			if(this.address.getPort() != -1)
				retval += ", remote Port: " + this.address.getPort();
			return retval;
		}
	}

	public class DisconnectRequest extends ConnectionRequest {

		DisconnectRequest(UUID id){
			super(id);
		}
	}

	/**
	 * toString describes the enclosing controller rather than the source, and requestType is
	 * always Channel.
	 */
	public class MasterControllerRequestEvent extends EventObject {
		public final SdoRequest sdoRequest;
		public final Node node;
		public final AddrType addrType;
		public final boolean sendNow;
		public final RequestType requestType;

		public MasterControllerRequestEvent(Object source, Node node, AddrType aType, SdoRequest request){
			super(source);
			this.node = node;
			this.addrType = aType;
			this.sdoRequest = request;
			this.sendNow = false;
			this.requestType = RequestType.Channel;
		}

		public MasterControllerRequestEvent(Object source, Node node, AddrType aType, SdoRequest request, boolean sendNow){
			super(source);
			this.node = node;
			this.addrType = aType;
			this.sdoRequest = request;
			this.sendNow = sendNow;
			this.requestType = RequestType.Channel;
		}

		public MasterController GetMasterController(){
			return (MasterController) this.getSource();
		}

		@Override
		public String toString() {
			String st = "";

			st = MasterController.this.uuid + " " + MasterController.this.getAddressString();

			return st;
		}
	}

	public enum UpdateEventType {
		UNKNOWN
	}
}
