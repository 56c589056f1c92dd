package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.Cdo;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.data.SdoResponse;
import za.co.tellalix.bacs.net.data.Udo;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.mlm.flash.BootloaderCommand;
import za.co.tellalix.bacs.net.mlm.flash.FileParser;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

/**
 * Worker between the channels and McCommsManager. It turns channel requests into messages and
 * incoming data into channel and state updates. XML output is alphabetical and skips transient
 * fields.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener
{

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);


	public static enum ErrorOrInfoType
	{
		RX_SDO_REQUEST, CONFIG_FILE_WRONG, CONFIG_FILE_INFO, FLOW_COEF_WRONG, FLOW_COEF_INFO, DEFAULT, TOO_MANY_SDOS, TOO_MANY_QUICK_RESETS
	}

	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;
	private FeatureSet features;
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel channels[];
	@XmlElement(required = true)
	private DeviceAddress remoteAddress;
	private String usbSerialNumber;
	public int routeTableMaxEntries;
	public RouteTable reportedRouteTable;
	public MasterControllerState state = new MasterControllerState();
	@XmlTransient
	private List<MasterControllerRequestEventListener> masterControllerRequestEventListeners;
	@XmlTransient
	private List<MasterControllerUpdateEventListener> masterControllerUpdateEventListeners;
	@XmlTransient
	public McCommsManager mcCommsManager; // lower layer

	@XmlTransient
	private LharTimer timerActivityTimeout;
	private boolean active;
	private ArrayList<ResetEntry> resetEntries;

	public Float mcuConfigVersion = null;
	public Integer mcuFlowCoefVersion = null;

	/**
	 * Set on every route table, even an ignored one.
	 */
	private boolean routingTableWasReceivedTemp; // true when route table
													// received until channel
													// goes into done_ok state

	public static interface MasterControllerUpdateEventListener
	{
		/**
		 * changeState flags only the fields that changed, and newState is the full current state.
		 */
		void masterControllerUpdateEvent(MasterControllerState changeState, MasterControllerState newState, Object o, MasterController source);
	}

	interface MasterControllerRequestEventListener
	{
		void masterControllerRequestEventChangeRequest(Object source, Channel channel, Node node, AddrType addrType, SdoRequest sdoRequest, boolean sendNow);

		void masterControllerRequestEventChangeRequest(Object source, RouteTable rt);

		void masterControllerRequestEventChangeRequest();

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
			// The first group containing the node decides the neck size.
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
	 * Keeps groups whose diffuser matches both type and neck size and that hold a node of
	 * nodeType. Each group's diffuser node is cast to DiffuserNode.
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

	private void sendMessageOnDiffType(Channel.ChannelRequestEvent evt)
	{
		int diffType = getNodesDiffuserType(evt.node);
		int neckSize = getSelectedDiffNeckSize(evt.node);
		int nodeType = evt.node.getTypeCode();
		logger.writeInfo("difftype:" + diffType);
		logger.writeInfo("nodetype:" + nodeType);
		ArrayList<Node> nodes = getNodesOfNodeTypeAndDiffType(diffType, neckSize, evt.node.getTypeCode());
		// One single-addressed message is sent per matching node, all with the requesting node's
		// type code.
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

	@Override
	public void channelRequestEventChange(Channel.ChannelRequestEvent evt)
	{
		// Listeners are told about every request before any message is sent, whatever the address
		// type.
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
			// A failing SDO lookup is printed and swallowed, so the message below is still sent.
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

			if (evt.networkRequestType == NetworkRequestType.ChannelLock)
			{
				Channel ch = getChannel(evt.GetChannel().getNumber());
				r type = new r(null);
				r serialNumber = new r(null);
				ch.getPollMaster(type, serialNumber);

				// the lock is only sent when the channel has a poll master
				if (type.g() != null)
				{
					mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, evt.GetChannel().getNumber(), loopNo, typeCode, id, evt.sdoRequest, (NodeType.NodeTypes) type.g(), (String) serialNumber.g());
				}

			} else
			{
				mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, evt.GetChannel().getNumber(), loopNo, typeCode, id, evt.sdoRequest);
			}
		}
	}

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

	@Override
	public void channelUpdateEventReset(Channel c)
	{
		// A reset on one channel clears the zones of the whole controller.
		zones.clear();

	}

	public void addMasterControllerRequestEventListener(MasterControllerRequestEventListener l)
	{
		// Listeners are dropped silently while the list is null.
		if (masterControllerRequestEventListeners != null)
		{
			masterControllerRequestEventListeners.add(l);
		}
	}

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

	public FlashUpdater createFlashUpdater(FileParser fileParser, Boolean[] slotsToUpdate, List<Integer> chToUpdate, String mcuType)
	{
		// A USB link replaces the caller's slots with a single true slot.
		if (remoteAddress.connectionType == ConnectionType.USB)
		{
			slotsToUpdate = new Boolean[] { true };
		}

		return mcCommsManager.createFlashUpdater(fileParser, slotsToUpdate, chToUpdate, mcuType, remoteAddress);
	}

	public BootloaderCommand createBootloaderCommand(Boolean[] slotsToUpdate)
	{
		// As in createFlashUpdater, a USB link always uses one slot.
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
	 * The first channel holding a match wins. Null is returned if none does.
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

		// The result is in seconds: 60 plus 60 per unit of the largest edCommsTimeMax found. For
		// example, a largest value of 3 gives 60 + 180 = 240. With no matching node or no wall
		// stats it is 60.
		return 60 + 60 * result;
	}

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
			// An empty search gives null, never an empty list, so callers must check for null
			// rather than isEmpty.
			result = null;
		}

		return result;
	}

	public NodeGroupBase getNodeGroup(UniqueNode node)
	{
		return getNodeGroup(node.serial, node.typeCode);
	}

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

	@Override
	public void channelRequestEventCdo(Channel.ChannelRequestEvent evt)
	{

		// A CDO goes out with channel, loop, type and id all set to 0.
		mcCommsManager.sendMessage((getConnectionType() == ConnectionType.USB), evt.networkRequestType, evt.addrType, 0, 0, 0, 0, evt.cdo);

	}

	@Override
	public void mcCommsUpdateEventRouteTableMaxEntries(int entries)
	{
		routeTableMaxEntries = entries;
	}

	@Override
	public void mcCommsUpdateEventRouteTable(RouteTable rt)
	{

		String msg = String.format("saving=%s, syncing=%s, routingTableReceived=%s, synched=%s", state.saving, state.syncing, state.routingTableReceived, state.synched);

		logger.writeFine(state.toString());

		// This flag is set even when the table below is ignored. It is cleared only once every
		// channel reports DONE_OK.
		routingTableWasReceivedTemp = true;

		// A table is taken only when synched, not saving or syncing, and none was received yet. A
		// second table is ignored until the received state is cleared.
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

		// Every incoming data object of any type, including id 0, marks the controller active and
		// pushes the 2000 timeout back.
		timerActivityTimeout.reschedule(2000);

		if (dataObject instanceof Cdo)
		{

			Node nodeGroupMaster;

			Cdo cdo = (Cdo) dataObject;

			if (cdo.isReset())
			{
				logger.writeInfo("reset cdo received");

				nodeGroupMaster = getNodeGroupMasterForNode(cdo.getToSerialNumber(), cdo.fromTypeCode);

				ResetEntry re = new ResetEntry((MasterController) null, cdo.time, cdo.getCommand(), cdo.fromChannelNumber, cdo.fromLoopNumber, cdo.fromTypeCode, cdo.fromId, cdo.getDescription(), cdo.getToSerialNumber());

				if (nodeGroupMaster != null)
				{
					re.masterSerialNumber = nodeGroupMaster.getSerialNumber();
				}

				resetEntries.add(re);
				setResetEntryAddedUpdate(re);
				// The entry is added and announced before the oldest is dropped. Listeners always
				// see it, and the list holds at most 100 entries once this block ends.
				if (resetEntries.size() > 100)
				{
					resetEntries.remove(0);
				}
			}

		}
		
		// Id 0 objects only refresh activity and reset handling. They never reach a channel, and
		// disabled channels drop the data too.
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

	@Override
	public void mcCommsUpdateEventBackoffListEntry(int chNo, int typeCode, String serialNumber)
	{
		Channel ch = getChannel(chNo);
		NodeBackoffListEntry n = new NodeBackoffListEntry(chNo, typeCode, 0, serialNumber);
		ch.addToBackoffList(n);
	}

	@Override
	public synchronized void mcCommsUpdateEventState(McCommsState changedState, McCommsState newState, Object additionalData)
	{
		logger.writeInfo(String.format("Changed: '%s'  New State: '%s' Current MC state: '%s'", changedState, newState.toString(), state.toString()));

		// Only the first flag set in this chain is handled. A state with several flags set acts on
		// the earliest one here.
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

			// A finished block send while saving ends the save and sets progress to 100.
			if (state.saving)
			{
				setSaveDoneState(true);
				updateChannelProgress(100);
			}
		} else if (changedState.BLOCK_SENDING_FAILED || changedState.SYNC_FAILED)
		{
			// The change state flags which field changed, and the live state carries the new
			// values. A failed sync also drops synched.
			if (state.syncing)
			{
				MasterControllerState changeState = new MasterControllerState();
				changeState.syncing = true;
				state.synched = false;
				state.syncing = false;
				fireMasterControllerUpdateEvent(changeState, state);
				// Only a failed sync on a USB box connection raises a connection error. A failed
				// block send does not.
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
			// additionalData must be an Integer that indexes channels directly. The event below
			// reports that channel's number plus one.
			int chNo = (Integer) additionalData;
			Channel channel = channels[chNo];
			if (channel.isEnabled())
			{
				channel.resetUpdate();
				zones.clear();
				MasterControllerState changeState = new MasterControllerState();
				changeState.resetDetected = true;
				// Clearing wipes every flag, so connected is set back to keep the link state.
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

	private void setErrorOrInfoDetected(ErrorOrInfoType errorOrInfoType, Object... args)
	{
		// The two INFO types only store a version and fire no event. args[0] must be an Integer
		// for FLOW_COEF_INFO.
		if (errorOrInfoType == ErrorOrInfoType.FLOW_COEF_INFO)
		{
			mcuFlowCoefVersion = (Integer) args[0];
		} else if (errorOrInfoType == ErrorOrInfoType.CONFIG_FILE_INFO)
		{
			// args[0] must be a numeric String, or parseFloat throws. For example, "150" becomes
			// 1.5f.
			mcuConfigVersion = Float.parseFloat((String) args[0]) / 100.0f;
		} else
		{

			logger.writeWarning(String.format("ErrorOrInfoType=%s, args=%s", errorOrInfoType + "", args != null ? Arrays.toString(args) : ""));

			// The type comes first and the args follow in order. For example, args ["a", 3] gives
			// [type, "a", 3]. Null args give just [type].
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

	@Override
	public void mcCommsUpdateEventChannelState(int chNo, int channelState)
	{
		Channel c = getChannel(chNo);
		c.setState(McuData.getStateString(channelState));

		// Clearing the flag first makes the done-ok state fire once per received table, not on
		// every later channel update.
		if (routingTableWasReceivedTemp && isAllChannelsInState(McuData.ChannelStateShort.DONE_OK))
		{
			routingTableWasReceivedTemp = false;
			setDoneOkState();
		}
	}

	/**
	 * Compares state strings, so every channel's state must be non-null. With no channels it
	 * returns true.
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

	private void setConnectErrorState()
	{
		MasterControllerState changes = new MasterControllerState();
		changes.connectionDropped = true;
		fireMasterControllerUpdateEvent(changes, state);

	}

	private void setConnectedState(boolean connected)
	{
		// The route table received state is always cleared, even when the connection does not
		// change.
		clearRoutingTableReceivedState();

		// Only a change from disconnected to connected fires. Repeated calls with the same value
		// do nothing.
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
			changes.connected = true;
			state.connected = false;
			fireMasterControllerUpdateEvent(changes, state);
			updateChannelProgress(0);
			setDisposingState();
			dispose();
		}
	}

}
