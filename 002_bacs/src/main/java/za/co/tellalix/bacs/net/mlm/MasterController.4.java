package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataFieldList;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.mstp.McuMstpConnection;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageManager;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.message.McCommsManagerBinDatablock;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharFtpUploader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharWebPageParser;
import za.co.tellalix.tools.LharXmlSerializer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

@XmlAccessorOrder(value = XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener,
		Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	public enum ConnectResult {
		Success, NotPingable, ConfigFileCheckProblem, ConfiFileWrong, ConfigFileMissing, CreationFailure, FlowCoefFileWrong
	}

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	public UUID uuid;
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;
	public MasterControllerState state = new MasterControllerState();
	@XmlTransient
	public McCommsManager mcCommsManager;

	@XmlElement(required = true)
	private DeviceAddress remoteAddress;

	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;
	private final Object LockStopRequested = new Object();
	@XmlTransient
	boolean stopRequested = false;

	/**
	 * Only the first call queues the stop; later calls while stopping only warn. The connection is
	 * removed from ConnectionsManager on every call, outside the lock.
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

	private void setInitDoneState() {
		if (!state.initDone) {
			// The first state passed marks only the flag this event is about, set to true, rather
			// than the previous values; all setters below follow this pattern.
			MasterControllerState oldState = new MasterControllerState();
			oldState.initDone = true;
			state.initDone = true;

			fireMasterControllerUpdateEvent(oldState, state);

			updateChannelProgress(-1);
		}
	}

	private void setSyncStartState() {
		// The guard keeps a repeated sync start from resetting channel progress a second time
		// while a sync is running.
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

	private void setSyncDoneState() {
		if (!state.synched) {
			MasterControllerState oldState = new MasterControllerState();
			oldState.syncing = true;

			state.syncing = false;
			state.synched = true;

			fireMasterControllerUpdateEvent(oldState, state);
		}
	}

	private void setSaveStartState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.saving = true;

		state.saving = true;
		state.saved = false;

		fireMasterControllerUpdateEvent(oldState, state);
	}

	private void setDoneOkState() {
		MasterControllerState newState = new MasterControllerState();
		newState.doneOkOnAllChannels = true;
		fireMasterControllerUpdateEvent(newState, state);
	}

	private void setSaveDoneState(boolean saveLiveNodeGroupsOnly) {
		MasterControllerState oldState = new MasterControllerState();
		oldState.saving = true;

		state.saving = false;
		state.saved = true;

		fireMasterControllerUpdateEvent(oldState, state);

		// The route table is only requested when just the live node groups were saved.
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

	private void setOneSectionActiveAnnounceState() {
		MasterControllerState oldState = new MasterControllerState();
		oldState.activity = true;

		// Announces activity without changing any stored flag.
		fireMasterControllerUpdateEvent(oldState, state, false);
	}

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

	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;

	public void updateGroupAndLoopAndZones1() {
		updateGroupAndLoopAndZones();
	}

	public synchronized CopyOnWriteArrayList<Zone> getZones() {
		return zones;
	}

	public synchronized CopyOnWriteArrayList<Zone> getZones(NodeType.NodeTypes hostNodeType) {

		// Always returns a new list; it is empty when zones is null. Zones without a master host
		// node or whose host type is null never match.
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

	public void addSavedOnlyNodeGroups(r<HashMap<Integer, ArrayList<DiffuserNodeGroup>>> saveOnlyNodeGroupsHM) {
		for (Integer channelNumber : saveOnlyNodeGroupsHM.g().keySet()) {
			Channel channel = getChannel(channelNumber);
			ArrayList<DiffuserNodeGroup> nodegroupsAL = saveOnlyNodeGroupsHM.g().get(channelNumber);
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

	public void addSavedOnlyNodeGroups(MasterController m) {
		if (m != null) {
			for (int i = 0; i < m.getChannelCount(); i++) {
				Vector<NodeGroupBase> groups = m.getChannel(i).getAllNodeGroups();
				Channel channel = getChannel(i);
				// A channel of m with no counterpart here (null) is skipped.
				if (channel != null) {
					addSaveOnlyNodeGroupAndFixReferences(channel, groups);
				}
			}
		}
	}

	/**
	 * Returns the first node matching both serial number and type code, or null.
	 */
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
					// A wireless serial of "00" means the WallStat is not grouped with a diffuser
					// and is not checked.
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

		List<NetworkCompareMessage> messageList = new ArrayList<>();

		List<Node> nodesA = getAllNodes();
		List<Node> nodesB = new ArrayList<Node>();
		// With no other controller nodesB stays empty, so every node here is reported as a
		// warning.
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
				// Matched nodes are removed so that after this loop nodesB holds only nodes
				// missing from this controller. A node that appears twice here with the same
				// serial and type matches once; the second copy gets the warning.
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
					// The node type definition is gone, so no node can be built; the error is
					// attached to an address holding the type code and serial instead.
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
	 * Runs one queued event per call, blocking on take() until one arrives. Once a stop was
	 * requested, the worker stops only after an event leaves the queue empty, so events queued
	 * before or after the request still run first.
	 */
	protected void do_work() {
		try {
			fireEventQueue.take().run();
			synchronized (LockStopRequested) {
				// stop the worker once the queue is drained after a stop request
				if (stopRequested && fireEventQueue.size() == 0) {
					super.stop();
					// Clearing the flag here lets a later dispose() queue a new stop; until then a
					// second dispose() only logs a warning.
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
					// The index is 1-based and restarts for each SDO; an SDO with three fields
					// gives 1, 2, 3.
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
	 * Groups are matched by host serial; every diffuser group here needs a group with the same
	 * serial in m.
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

	public boolean uploadConfigFileUpdate(MlmDataDescription mlmDD) {
		boolean result = false;
		// MSTP controllers update the config file over their own connection; all others upload it
		// by FTP.
		if (remoteAddress.connectionType == ConnectionType.MSTP) {
			result = updateConfigFile();

		} else {
			String address = remoteAddress.getAddress();
			ConnectionType type = remoteAddress.connectionType;

			String fileName = "D";
			String xmlParam = LharWebPageParser.getAttributesValue(address, "mcu.htm", "name", "O", "value", new r<>(null));
			if ((xmlParam == null) || (xmlParam.equals(""))) {
				logger.writeInfo("using default config file name: " + fileName);
			} else {
				fileName = xmlParam;
				logger.writeInfo("config file name used: " + fileName);
			}

			// With the default name this gives "DCfg.fls"; a page value of "X" gives "XCfg.fls".
			fileName += "Cfg.fls";

			byte[] buf = McuData.getConfigBlockBytes(mlmDD);
			result = LharFtpUploader.uploadFileFromByteArray(buf, address, fileName);

			// The reset follows the upload whether or not it succeeded.
			hwresetOverEthernet();
		}
		return result;
	}

	public synchronized ConnectResult connect(boolean stopIfConfigFileProblem, boolean stop, r<String> configFileName, r<String> webserverPath, r<Integer> countryCodeR,
			r<Integer> productCodeR, boolean canCreateExternalFile) {
		ConnectResult result = ConnectResult.Success;
		int maxRetryCount = 5;

		// Delegates with up to five retries.
		result = connect(maxRetryCount, 200, 1000, stopIfConfigFileProblem, stop, configFileName, webserverPath, canCreateExternalFile);

		return result;
	}

}
