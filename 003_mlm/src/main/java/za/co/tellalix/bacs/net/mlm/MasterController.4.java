/*
 * Holds a network's zones, channels and remote address as a JAXB-mapped tree in alphabetical
 * element order, and tracks its live status in the MasterControllerState field state.
 * Comms-manager callbacks arrive through the listener methods, which update state flags and
 * per-channel progress. Each transition builds a separate MasterControllerState whose true fields
 * mark what changed, then fires it together with the current state. Disconnection puts a stop
 * request on the event queue that do_work drains one runnable at a time. The controller also
 * compares itself with a saved copy by merging saved-only node groups, verifying channels, nodes
 * and zones, and listing per-node differences as NetworkCompareMessage entries.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 * This class contains the structure of the network: its channels and zones.
 * @see {@linkplain Channel}
 */
@XmlRootElement
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class MasterController extends Worker
implements Channel.ChannelUpdateEventListener,
		Channel.ChannelRequestEventListener,
		McCommsManager.McCommsUpdateEventListener,
		ConnectionStateListener
{

	/**
	 * Static and excluded from XML, so it is shared by every instance and never serialized or
	 * copied by clone.
	 */
	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	//============= Start XML elements =============
	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;

	/**
	 * Indexed by zero-based channel number, which getChannel, resetSyncProgress and the
	 * RESET_DETECTED branch rely on; updateChannelProgress reports exactly four slots whatever the
	 * array length.
	 */
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;

	/**
	 * Location to and from which the master controller "lives"
	 */
	@XmlElement(required = true)
	private DeviceAddress remoteAddress;
	//============= End XML elements =============

	public MasterControllerState state = new MasterControllerState();

	/**
	 * Runnables consumed one at a time by do_work; take blocks on an empty queue, so the worker
	 * thread waits here between events.
	 */
	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;

	/**
	 * Use this lock to prevent more than one stop request at this time
	 */
	private final Object LockStopRequested = new Object();
	/**
	 * Guarded by LockStopRequested in dispose and do_work; it stays true from the stop request
	 * until do_work sees an empty queue, so a second dispose in that window only logs a warning.
	 */
	@XmlTransient
	boolean stopRequested = false;
	/**
	 * While true, the first channel-state report that leaves every channel DONE_OK fires one
	 * doneOkOnAllChannels event and clears this flag.
	 */
	private boolean routingTableWasReceivedTemp;
	/**
	 * Stays null until a CONFIG_FILE_INFO report arrives, then holds the reported value divided by
	 * 100.
	 */
	public Float mcuConfigVersion = null;
	/**
	 * Set from the first argument of a FLOW_COEF_INFO report.
	 */
	public Integer mcuFlowCoefVersion;

	/**
	 * CONFIG_FILE_INFO and FLOW_COEF_INFO only store version values; every other type is broadcast
	 * as an errorDetected event.
	 */
	public enum ErrorOrInfoType {
		RX_SDO_REQUEST,
		CONFIG_FILE_WRONG,
		CONFIG_FILE_INFO,
		FLOW_COEF_WRONG,
		FLOW_COEF_INFO,
		DEFAULT,
		TOO_MANY_SDOS
	}

	// =================================================================================================

    @Override
	public synchronized void mcCommsUpdateEventState(McCommsState changedState, McCommsState newState, Object data){
		// The local names hold comms states, while state here is this controller's own
		// MasterControllerState.
		logger.writeInfo(String.format("Changed: '%s'  New State: '%s' Current MC state: '%s'", changedState, newState.toString(), state.toString()));
		// Only the first matching flag in this else-if chain is handled, in this order: poll
		// count, sync start, sync done, block sending done, failure, reset. A report with several
		// flags set takes one branch only.
		if (changedState.POLLS_COUNT_DONE) {
			setInitDoneState();
		} else if (changedState.SYNC_STARTED) {
			// Init is marked done before sync starts, so listeners always see initDone before
			// syncing; progress -1 is reported to active channels.
			setInitDoneState();
			setSyncStartState();
			updateChannelProgress(-1);
		} else if (changedState.SYNC_DONE) {
			// A finished sync also implies init done; active channels are then reported at 100.
			setInitDoneState();
			setSyncDoneState();
			updateChannelProgress(100);
		} else if (changedState.BLOCK_SENDING_DONE) {
			// Bulk sending always ends here; only when a save is in progress is it completed,
			// which also requests the route table again.
			setBulkSendingDoneState();
			boolean syncing = state.syncing;
			if (state.saving) {
				setSaveDoneState(true);
				updateChannelProgress(100);
			}

		} else if (changedState.BLOCK_SENDING_FAILED || changedState.SYNC_FAILED) {

			// A failed sync clears both syncing and synched and fires one event with only syncing
			// flagged as changed.
			if (state.syncing) {
				MasterControllerState mcChangedState = new MasterControllerState();
				mcChangedState.syncing = true;
				state.synched = false;
				state.syncing = false;
				fireMasterControllerUpdateEvent(mcChangedState, state);

				// Only a sync failure on a USB box connection is also raised as a connection
				// Error, through this class's own connectionStateEvent handler with no source and
				// a random id.
				if (changedState.SYNC_FAILED && remoteAddress.isUsbBoxConnection()) {
					connectionStateEvent(new ConnectionStateEvent(null, UUID.randomUUID(), ConnectionState.Error, "Usb sync failed"));
				}
			}
			// Checked separately from syncing, so a failure during both sync and save fires two
			// events; a failed save also drops synched.
			if (state.saving) {
				MasterControllerState mcChangedState = new MasterControllerState();
				mcChangedState.saving = true;
				state.saved = false;
				state.saving = false;
				state.synched = false;
				fireMasterControllerUpdateEvent(mcChangedState, state);
			}

			updateChannelProgress(-1);
		} else if (changedState.RESET_DETECTED) {
			logger.writeInfo("reset detected");
			// For a reset, data must be the zero-based channel index as an Integer; any other type
			// fails the cast.
			int channelNumber = (Integer) data;
			Channel c = channels[channelNumber];
			// Resets on a disabled channel are ignored and leave zones and state untouched.
			if (c.isEnabled()) {
				c.resetUpdate();
				zones.clear();

				MasterControllerState mcChangedState = new MasterControllerState();
				mcChangedState.resetDetected = true;
                // Clearing state and then setting connected again gives listeners a fresh state
                // that still reports the link as up.
                state.clear();
                state.connected = true;
				// The event carries the channel as a one-based number; for index 0 listeners
				// receive 1.
				fireMasterControllerUpdateEvent(mcChangedState, state, (Integer) (c.getNumber() + 1));
				// Only the reset channel gets -1; the other three slots report -2.
				updateChannelProgress(-1, channelNumber);
			}
		}
	}

	// =================================================================================================

	/**
	 * Mark all nodes as being/not being Snapshots.
	 */
	public void markAllNodesAsBeingSnapShot(boolean isSnapShot) {
		Vector<Node> nodes = this.getAllNodes();
		for (Node curNode : nodes) {
			curNode.isSnapshot = isSnapShot;
		}
	}

	// =================================================================================================

	private void updateChannelProgress(int value){
		// A target of -1 means all four channels are reported rather than one.
		updateChannelProgress(value, -1);
	}

	// =================================================================================================

	private void updateChannelProgress(int value, int channelProgressToUpdate){
		logger.writeInfo();
		// The list has four progress entries, one per channel index 0 to 3, followed by an empty
		// string. Example: value 100 and target 2 give [-2, -2, 100, -2, ""] when channel 2 is
		// enabled and active, 0 in its slot when enabled but inactive, and -2 when disabled or
		// absent.
		ArrayList<Object> l = new ArrayList<Object>();
		for (int i=0; i<4; i++) {
			// -2 for channels that are skipped, missing or disabled
			if (channelProgressToUpdate != -1 && channelProgressToUpdate != i) {
				l.add(-2);
				continue;
			}
			Channel curCh = this.getChannel(i);
			if (curCh != null) {
				if (curCh.isEnabled()) {
					if (curCh.isActive()){
						l.add(value);
					} else {
						l.add(0);
					}
				} else {
					l.add(-2);
				}
			} else {
				l.add(-2);
			}
		}
		l.add("");
		this.setProgressUpdate(l);
	}

	// =================================================================================================

	/**
	 * Store reported version info, or tell listeners an error has been detected and give them the exact details
	 *
	 * @param errorType indicates the kind of error or info
	 * @param args contains additional info
	 *
	 */
	private void setErrorOrInfoDetected(ErrorOrInfoType errorType, Object... args) {
		// args[0] must be an Integer here; another type throws ClassCastException.
		if (errorType == ErrorOrInfoType.FLOW_COEF_INFO) {
			mcuFlowCoefVersion = (Integer)args[0];
		} else if (errorType == ErrorOrInfoType.CONFIG_FILE_INFO) {
			// args[0] is a numeric string scaled down by 100, for example "150" becomes 1.5; a
			// non-numeric string throws NumberFormatException.
			float f = Float.parseFloat((String)args[0]);
			float mcuVersion = f/100;
			mcuConfigVersion = mcuVersion;
		} else {
			logger.writeWarning("");
			// The event data is the type followed by the arguments, for example (TOO_MANY_SDOS, 5,
			// "x") becomes [TOO_MANY_SDOS, 5, "x"]; a null args array gives just [type].
			int argsLength = 1 + ((args != null) ? args.length : 0);
			Object[] data = new Object[argsLength];
			data[0] = errorType;
			if (args != null) {
				for (int i=1; i<data.length; i++) {
					data[i] = args[i-1];
				}
			}

			MasterControllerState changedState = new MasterControllerState();
			changedState.errorDetected = true;
			fireMasterControllerUpdateEvent(changedState, state, data);
		}
	}

	// =================================================================================================

	@Override
	public void mcCommsUpdateEventError(ErrorOrInfoType errorType, Object... args){
		// The Object[] is passed on as the varargs array itself, so its elements keep their
		// positions and are not wrapped in another array.
		setErrorOrInfoDetected(errorType, args);
	}

	// =================================================================================================

	@Override
	public void mcCommsUpdateEventChannelState(int channelNumber, int channelState){
		Channel channel = getChannel(channelNumber);
		// The local String state hides the field state for the rest of this method.
		String state = McuData.getStateString(channelState);
		channel.setState(state);
		if (routingTableWasReceivedTemp && isAllChannelsInState(McuData.ChannelStateShort.DONE_OK)) {
			routingTableWasReceivedTemp = false;
			setDoneOkState();
		}
	}

	// =================================================================================================

	public boolean isAllChannelsInState(McuData.ChannelStateShort channelState) {
		// A channel array with no elements gives true; comparison is by the enum's string form
		// against each channel's state string.
		for (Channel curChannel : this.channels) {
			if (!curChannel.getState().equals(channelState.toString())) {
				return false;
			}
		}
		return true;
	}

	// =================================================================================================

	@Override
	public void mcCommsUpdateEventChannelProgress(int channelNumber, int channelProgress){
	}

	@Override
	public void mcCommsUpdateEventChannelFlashUpdateState(int channelNo, int channelFlashUpdateState) {
    }

	@Override
     public void mcCommsUpdateEventChannelFlashUpdateProgress(int channelNo, int channelProgressCount, int totalCount) {
     }

    // =================================================================================================

	private void setConnectErrorState(){
		// Only the changed marker is set; state itself is not modified.
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.connectionDropped = true;
		fireMasterControllerUpdateEvent(mcChangedState, state);
	}

	// =================================================================================================

	private void setConnectedState(boolean isConnected){
		// Runs on every call, so each connect or disconnect report first fires a
		// routingTableReceived cleared event, even when the connection status does not change.
		clearRoutingTableReceivedState();
		// Fires only on a false-to-true transition; repeated connected reports do nothing more.
		if (!state.connected && isConnected){
			setConnectingState(false);
			MasterControllerState mcChangedState = new MasterControllerState();
			mcChangedState.connected = true;
			state.connected = true;
			fireMasterControllerUpdateEvent(mcChangedState, state);
			updateChannelProgress(-1);
		} else if ((state.connected || state.connecting) && !isConnected) {
			setConnectingState(false);
			MasterControllerState mcChangedState = new MasterControllerState();
			mcChangedState.connected = true;
			state.connected = false;
			fireMasterControllerUpdateEvent(mcChangedState, state);
			updateChannelProgress(0);
			setDisposingState();
			dispose();
		}
	}

	// =================================================================================================

	private void dispose(){
		MasterController mc = this;
		// Only the first request queues a stop; the flag stays set until do_work finds the queue
		// empty.
		synchronized (LockStopRequested) {
			if (!stopRequested) {
				stopRequested = true;
				// The stop is handed to offerToFireEventQueue rather than run inline on the
				// caller's thread.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						mc.stop();
					}
				};
				offerToFireEventQueue(r);
			} else {
				logger.writeWarning("busy stopping, cannot stop again");
			}
		}
		// The connection is detached and removed outside the lock, and this runs even when a stop
		// was already pending.
		GenericCommsConnection cc = ConnectionsManager.getConnection(remoteAddress);
		if (cc != null){
			cc.removeConnectionStateListener(this);
			ConnectionsManager.removeConnection(cc);
		}
	}

	// =================================================================================================

	private void setInitDoneState(){
		// Guarded so repeated poll, sync or save reports fire initDone only once.
		if (!state.initDone) {
			MasterControllerState mcChangedState = new MasterControllerState();
			mcChangedState.initDone = true;
			state.initDone = true;
			fireMasterControllerUpdateEvent(mcChangedState, state);
			updateChannelProgress(-1);
		}
	}

	// =================================================================================================

	private void setSyncStartState(){
		// only start once while not already syncing
		if (!state.syncing) {
			resetSyncProgress();

			MasterControllerState changedState = new MasterControllerState();
			changedState.syncing = true;
			state.syncing = true;
			state.synched = false;
			fireMasterControllerUpdateEvent(changedState, state);
		}
	}

	// =================================================================================================

	private void resetSyncProgress() {
		// Calls startSync(true, false) on every channel in the array before the syncing event
		// fires.
		for (int i=0; i<channels.length; i++) {
			channels[i].startSync(true, false);
		}
	}

	// =================================================================================================

	private void setSyncDoneState(){
		// Repeated SYNC_DONE reports fire only once; syncing is the field marked as changed.
		if (!state.synched) {
			MasterControllerState mcChangedState = new MasterControllerState();
			mcChangedState.syncing = true;
			state.syncing = false;
			state.synched = true;
			fireMasterControllerUpdateEvent(mcChangedState, state);
		}
	}

	// =================================================================================================

	private void setSaveStartState(){
		// Unlike sync start, this has no guard and fires on every call.
		MasterControllerState changedState = new MasterControllerState();
		changedState.saving = true;
		state.saving = true;
		state.saved = false;
		fireMasterControllerUpdateEvent(changedState, state);
	}

	// =================================================================================================

	private void setDoneOkState(){
		// Only the changed marker is set; no field of state records this condition.
		MasterControllerState changedState = new MasterControllerState();
		changedState.doneOkOnAllChannels = true;
		fireMasterControllerUpdateEvent(changedState, state);
	}

	// =================================================================================================

	private void setSaveDoneState(boolean requestRouteTableAgain){
		// Always completes the save and fires; the route table is requested again only when asked.
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.saving = true;
		state.saving = false;
		state.saved = true;
		fireMasterControllerUpdateEvent(mcChangedState, state);
		if (requestRouteTableAgain) {
			requestSaveRouteTable();
		}
	}

	// =================================================================================================

	private void setBulkSendingDoneState() {
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.bulkSending = true;
		state.bulkSending = false;
		fireMasterControllerUpdateEvent(mcChangedState, state);
	}

	// =================================================================================================

	private void clearRoutingTableReceivedState(){
		// Fires even when routingTableReceived was already false.
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.routingTableReceived = true;
		state.routingTableReceived = false;
		fireMasterControllerUpdateEvent(mcChangedState, state);
	}

	// =================================================================================================

	private void setRoutingTableReceivedState(){
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.routingTableReceived = true;
		state.routingTableReceived = true;
		fireMasterControllerUpdateEvent(mcChangedState, state);
	}

	// =================================================================================================

	public void updateGroupAndLoopAndZones1() {
		updateGroupAndLoopAndZones();
	}

	// =================================================================================================

	private void setOneSectionActiveAnnounceState(){
		MasterControllerState mcChangedState = new MasterControllerState();
		mcChangedState.activity = true;
		// The third argument false is passed as event data alongside the activity marker.
		fireMasterControllerUpdateEvent(mcChangedState, state, false);
	}

	// =================================================================================================

	public void setNodeGroupsSaveState(boolean toSaved) {
		// Sets the flag on every node group of every channel in the array.
		for (int i=0; i<this.channels.length; i++) {
			Channel curChannel = this.channels[i];
			Vector<NodeGroupBase> nodeGroups = curChannel.getAllNodeGroups();
			for (NodeGroupBase curNg : nodeGroups) {
				curNg.saved = toSaved;
			}
		}
	}

	// =================================================================================================

	public void setNodeGroupsLiveState(boolean live) {
		for (int i=0; i<this.channels.length; i++) {
			Channel curChannel = this.channels[i];
			Vector<NodeGroupBase> nodeGroups = curChannel.getAllNodeGroups();
			for (NodeGroupBase curNg : nodeGroups) {
				curNg.live = live;
			}
		}
	}

	// =================================================================================================

	public synchronized CopyOnWriteArrayList<Zone> getZones() {
		return zones;
	}

	/**
	 * Returns a new list, which is empty when zones is null. A zone counts only if it has a master
	 * host node whose host type equals the requested one; zones without a host node are skipped.
	 */
	public synchronized CopyOnWriteArrayList<Zone> getZones(NodeType.NodeTypes hostNodeTypeToSearchFor) {
		CopyOnWriteArrayList<Zone> zonesWithType = new CopyOnWriteArrayList<Zone>();

		if (zones != null) {
			for (Zone zone : zones) {
				Node node = zone.gextMasterHostNode();
				if (node != null) {
					NodeType.NodeTypes hostNodeType = node.getHostNodeType();
					if (hostNodeType != null && hostNodeType == hostNodeTypeToSearchFor)
						zonesWithType.add(zone);
				}
			}
			return zonesWithType;
		} else {
			return zonesWithType;
		}
	}

	// =================================================================================================

	public void addSavedOnlyNodeGroupAndFixRefs(int channel, DiffuserNodeGroup nonLiveNg) {
		// The channel number is passed to getChannel as given, and the group is added with the
		// false option.
		Channel curChannel = this.getChannel(channel);
		curChannel.addNodeGroupsAndFixReferences(nonLiveNg, false);
	}

	// =================================================================================================

	public void addSavedOnlyNodeGroups(Ref<HashMap<Integer, ArrayList<DiffuserNodeGroup>>> nonLiveNodesToPassToNewSavedNetwork) {
		// Each key is a channel number whose list of diffuser node groups is handed to that
		// channel in one call.
		Set<Integer> channels = nonLiveNodesToPassToNewSavedNetwork.get().keySet();
		for (Integer curChannelNum : channels) {
			Channel curChannel = this.getChannel(curChannelNum);
			ArrayList<DiffuserNodeGroup> curChanNodeGroups = nonLiveNodesToPassToNewSavedNetwork.get().get(curChannelNum);
			curChannel.addNodeGroupAndFixReferences(curChanNodeGroups);
		}
	}

	// =================================================================================================

	public void addSaveOnlyNodeGroupAndFixReferences(Channel curLiveChannel, Vector<NodeGroupBase> curChanNodeGroups) {
		// Only saved-only groups are added, and a group is skipped when this controller already
		// has one with the same host serial and host type, so duplicates are not created.
		for (NodeGroupBase curNodeGroup : curChanNodeGroups) {
			if (curNodeGroup.isSavedOnly()) {
				if(getNodeGroup(curNodeGroup.getHostNodeSerial(), curNodeGroup.getHostNodeTypeInt()) == null){
					curLiveChannel.addNodeGroupsAndFixReferences(curNodeGroup, false);
				}
			}
		}
	}

	// =================================================================================================

	public void addSavedOnlyNodeGroups(MasterController mcWithSavedNodeGroups) {
		// A null saved controller is a no-op; channels are paired by index, and a saved channel
		// with no live counterpart is skipped.
		if (mcWithSavedNodeGroups != null) {
			// Now add NodeGroups from the saved MasterController that doesn't exist in liveMasterController
			for (int i=0; i<mcWithSavedNodeGroups.getChannelCount(); i++) {
				Channel curSavedChannel = mcWithSavedNodeGroups.getChannel(i);
				Vector<NodeGroupBase> curSavedChanNodeGroups = curSavedChannel.getAllNodeGroups();
				Channel curLiveChannel = this.getChannel(i);
				if (curLiveChannel != null) {
					this.addSaveOnlyNodeGroupAndFixReferences(curLiveChannel, curSavedChanNodeGroups);
				}
			}
		}
	}

	// =================================================================================================

	private static Node getNodeFromList(List<Node> nodes, Node node) {
		// Matches on equal serial number and equal type code and returns the first hit, or null
		// when nothing matches.
		for (Node curNode : nodes) {
			if (curNode.getSerialNumber().equals(node.getSerialNumber()) && curNode.getTypeCode() == node.getTypeCode()) {
				return curNode;
			}
		}
		return null;
	}

	// =================================================================================================

	private void verifyVentelationAirFlowZones(List<NetworkCompareMessage> msgs) {

		// Each zone checks itself and appends its findings to the shared message list.
		CopyOnWriteArrayList<Zone> zones = this.getZones();

		for (Zone zone : zones) {
			zone.verifyForGrada(msgs);
		}
	}

	// =================================================================================================

	public void verify(List<NetworkCompareMessage> msgs) {
		// Channels are checked first, then every node, then zones when ventilation air flow is
		// enabled; all findings go into msgs.
		try {
			for (int i=0; i<this.getChannelCount(); i++) {
				Channel curCh = this.getChannel(i);
				curCh.verify(msgs);
			}

            Vector<Node> allNodesOfType = getAllNodes();
            for (Node node : allNodesOfType) {
                node.verify(msgs);
                if (node instanceof WallStatNode) {
                    if (node.isWirelessDevice()) {
                        WallStatNode curWsn = (WallStatNode) node;
                        String diffuserSerial = curWsn.getWirelessDcSerialNumber();
                        // A wireless wall stat whose diffuser serial is "00" is skipped; any other
                        // serial must resolve to a diffuser in this network or an error is added.
                        if (!diffuserSerial.equals("00")) {
							DiffuserNode dn = this.getDiffuser(diffuserSerial);
							if (dn == null) {
								String msg = String.format("Not able to locate Diffuser '%s' grouped with Wallstat '%s'. Do un-group.", diffuserSerial, curWsn.getSerialNumber());
								msgs.add(new NetworkCompareMessage(curWsn, NetworkCompareMessage.Type.Error, msg));
							}
                        }
                    }
                }
            }
			if (DiffuserNode.ixsVentilationAirFlowEnabled()) {
				this.verifyVentelationAirFlowZones(msgs);
			}
		} catch (Exception e) {
			String msg = String.format("Verifier Internal Error.  Please Notify Supplier.");
			logger.writeSevere("message="+e.getMessage()+", stack="+e.getStackTrace());
			msgs.add(new NetworkCompareMessage(new NodeAddressImpl(-1, 0, 0), NetworkCompareMessage.Type.Error, msg));
		}
	}

	// =================================================================================================

	public List<NetworkCompareMessage> generateCompareList(MasterController savedMasterController) {
		List<NetworkCompareMessage> msgs = new ArrayList<NetworkCompareMessage>();

		// With no saved controller, savedNodes stays empty and every live node gets the warning.
		List<Node> liveNodes = getAllNodes();
		List<Node> savedNodes = new ArrayList<Node>();
		if (savedMasterController != null) {
			savedNodes = savedMasterController.getAllNodes();
		}

		for (Node curLiveNode : liveNodes) {
			curLiveNode.getSerialNumber();
			curLiveNode.getTypeCode();
			savedNodes.size();
			// Matching uses serial and type code. A matched saved node is removed, so the second
			// loop sees only saved nodes left over. Example: live {A, B} and saved {B, C} give a
			// warning for A, compare messages for B and an error for C.
			Node curSavedNode = getNodeFromList(savedNodes, curLiveNode);
			
			if (curSavedNode != null) {
				List<NetworkCompareMessage> nodeMsgs = curLiveNode.generateCompareListForVerify(curSavedNode);
				msgs.addAll(nodeMsgs);
				savedNodes.remove(curSavedNode);
			} else {
				msgs.add(new NetworkCompareMessage(curLiveNode, NetworkCompareMessage.Type.Warning, Messages.getString("MasterController.47")));
			}
		}

		for (Node curSavedNode : savedNodes) {
			// Checks again against live nodes, so a second saved node duplicating a live one is
			// left without a message.
			Node curLiveNode = getNodeFromList(liveNodes, curSavedNode);
			if (curLiveNode == null) {
				// A missing node of a known type is reported through a DummyNode carrying its
				// serial; an unknown type is reported by its numeric type code at an address built
				// from it.
				if (SdoHelper.doesNodeTypeDefExist(curSavedNode.getTypeCode())) {
					Node node = new DummyNode(-1, curSavedNode.getTypeCode(), 0);
					node.setSerialNo(curSavedNode.getSerialNumber());
					msgs.add(new NetworkCompareMessage(node, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.48")));
				} else {
					String msg = String.format(Messages.getString("MasterController.49") + " '%d'", curSavedNode.getTypeCode());
					msgs.add(new NetworkCompareMessage(new NodeAddressImpl(-1, curSavedNode.getTypeCode(), 1, curSavedNode.getSerialNumber()), NetworkCompareMessage.Type.Error, msg));
				}
			}
		}
		return msgs;
	}

	// =================================================================================================

	@Override
	public MasterController clone() {
		MasterController clone;
		try {
			// The copy is made by round-tripping through LharXmlSerializer, so only members the
			// XML mapping serializes carry over; on failure the stack trace is printed and null is
			// returned.
			clone = (MasterController) LharXmlSerializer.cloneUsingMemory(MasterController.class, this);
			return clone;
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// =================================================================================================

	protected void do_work() {
		Runnable r;
		try {
			// Blocks until a runnable is queued; an interrupt while waiting simply returns.
			r = fireEventQueue.take();
			r.run();
			synchronized (LockStopRequested) {
				// The worker stops only once a stop is requested and the queue is drained, so
				// runnables queued before the stop still run. Resetting the flag allows a later
				// dispose to request a stop again.
				if (stopRequested && fireEventQueue.size() == 0) {
					super.stop();
					stopRequested = false;
				}
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Reads the flag without taking LockStopRequested.
	 */
	public boolean isStopping() {
		return this.stopRequested;
	}

	public void setOwnerSdoAndNodeOnDataFields() {
		// Delegates to each node returned by getAllNodes.
		Vector<Node> allNodes = this.getAllNodes();
		for (Node node : allNodes) {
			node.setOwnerSdoAndNodeOnDataFields();
		}
	}

}
