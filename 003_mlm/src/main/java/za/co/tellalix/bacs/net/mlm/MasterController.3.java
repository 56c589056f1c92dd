/*
 * Keeps the model of a master controller's channels, zones, node groups and nodes, and sits
 * between channel events and the comms manager. A channel request is first passed to the
 * registered request listeners, then sent to one node, to each node of the same type in the
 * originating node's zone, or to matching nodes under diffusers with the same type and neck size.
 * In the other direction, data objects, route tables, feature values and backoff entries from the
 * comms manager update the channels, the state and a bounded reset history. Single-result lookups
 * by serial and type code search the channels in array order and return the first hit. JAXB
 * annotations decide which fields go to XML; the logger, listeners, timer and comms manager are
 * left out.
 */
package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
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
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.mlm.flash.FileParser;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener
{
	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);
	/**
	 * Caps resetEntries: after each reset entry is added, the oldest is removed once the size
	 * exceeds this, so the history never holds more than 100 after an add.
	 */
	private final static int RESET_HISTORY_MAX = 100;

	/**
	 * Iterators of a copy-on-write list work on a snapshot, so a clear from
	 * channelUpdateEventReset during a zone lookup does not break the loop.
	 */
	@XmlElementWrapper(name="zones")
	@XmlElement(name="zone")
	private CopyOnWriteArrayList<Zone> zones;

	private FeatureSet features;

	/**
	 * Index k holds channel number k + 1, as getAllNodes(int) reads channels[channelNumber - 1].
	 */
	@XmlElementWrapper(name="channels")
	@XmlElement(name="channel")
	public Channel[] channels;

	@XmlElement(required=true)
	private DeviceAddress remoteAddress;

	private String usbSerialNumber;

	/**
	 * Overwritten whenever the comms manager reports a new maximum.
	 */
	public int routeTableMaxEntries;

	/**
	 * Replaced only when a route table passes the state checks in mcCommsUpdateEventRouteTable.
	 */
	public RouteTable reportedRouteTable;

	public MasterControllerState state = new MasterControllerState();

	/**
	 * While these lists are null, add and remove calls are silently ignored.
	 */
	@XmlTransient
	private List<MasterControllerRequestEventListener> masterControllerRequestEventListeners;
	@XmlTransient
	private List<MasterControllerUpdateEventListener> masterControllerUpdateEventListeners;

	@XmlTransient
	public McCommsManager mcCommsManager;

	@XmlTransient
	private LharTimer timerActivityTimeout; // gets reset whenever a data object has been received
	private boolean active; // overall status of ALL communications

	public ArrayList<ResetEntry> resetEntries;
	/**
	 * Set on every route table report, including ones that are ignored, unlike
	 * state.routingTableReceived.
	 */
	private boolean routingTableWasReceivedTemp;

	/**
	 * Package-private, so only same-package code can register for request events.
	 */
	interface MasterControllerRequestEventListener
	{
		public void masterControllerRequestEventChangeRequest(Object source, Channel channel, Node node, AddrType addrType, SdoRequest sdoRequest, boolean sendNow);
		public void masterControllerRequestEventChangeRequest(Object source, RouteTable routeTable);
		public void masterControllerRequestEventChangeRequest();
	}

	public interface MasterControllerUpdateEventListener
	{
		public void masterControllerUpdateEvent(MasterControllerState previousState, MasterControllerState newState, Object source, MasterController mc);
	}

	/**
	 * Gathers the access point groups of every channel, in channel order, into a new vector.
	 */
	public Vector<AccessPointNodeGroup> getAccessPointNodegroups() {
		Vector<AccessPointNodeGroup> ngs = new Vector<AccessPointNodeGroup>();
    	for(int k = 0; k < channels.length; k++){
        	ngs.addAll(channels[k].getAllAccessPointNodeGroups());
        }
		return ngs;
	}

	public Vector<FanCoilNodeGroup> getFanCoilNodeGroups() {
		Vector<FanCoilNodeGroup> ngs = new Vector<FanCoilNodeGroup>();
    	for(int k = 0; k < channels.length; k++){
        	ngs.addAll(channels[k].getAllFanCoilNodeGroups());
        }
		return ngs;
	}

	/**
	 * channelNumber is 1-based here; 0 or a number above channels.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Vector<Node> getAllNodes(int channelNumber) {
	    Vector<Node> nodes = new Vector<Node>();
	    Channel ch = channels[channelNumber - 1];
	    Vector<Node> allChNodes = ch.getAllNodes();
	    if(allChNodes.size() > 0){
			int placeholder = 6;
			placeholder++;
	    }
	    nodes.addAll(allChNodes);
	    return nodes;
	}

	public Vector<Node> getAllNodes() {
	    Vector<Node> nodes = new Vector<Node>();
	    for(int k = 0; k < channels.length; k++){
	    	nodes.addAll(getAllNodes(k + 1));
	    }
	    return nodes;
	}

	public Vector<Node> getAllNodesOfType(NodeType.NodeTypes nt) {
		int ntInt = NodeType.getTypeCodeNumber(nt);
		return getAllNodesOfType(ntInt);
	}


	/**
	 * Builds the result channel by channel, asking each in turn with its 1-based number.
	 */
	public Vector<Node> getAllNodesOfType(int nt) {
		Vector<Node> nodes = new Vector<Node>();

		for(int k = 0; k < channels.length; k++){
			nodes.addAll(getAllNodesOfType(nt, k + 1));
		}

		return nodes;
	}

	/**
	 * Filters the nodes of all channels, where node.getChannelNumber() is zero-based, so a node
	 * reporting 0 matches channelNumber 1.
	 */
	public Vector<Node> getAllNodesOfType(int nt, int channelNumber) {
	    Vector<Node> nodes = getAllNodes();
	    Vector<Node> nodesOfType = new Vector<Node>();
	    for(Node node : nodes) {
	    	if (node.getTypeCode() == nt && (node.getChannelNumber()+1 == channelNumber)) {
	    		nodesOfType.add(node);
	    	}
	    }
	    return nodesOfType;
	}

	@Override
	public void channelUpdateEventStandAloneNodeAdded(Channel.ChannelUpdateEvent e) {
	}

	public void channelUpdateEventGroupUpdated(Channel.ChannelUpdateEvent e) {
	}

	@Override
	public void channelUpdateEventNodeAdded(Channel.ChannelUpdateEvent e) {
	}

	public Zone getZoneFromNode(Node node) {
		return getZoneFromNode(node.generateUniqueNodeData());
	}

	public Zone getZoneFromNode(String serial, int typeCode)
	{
		return getZoneFromNode(new UniqueNode(serial, typeCode));
	}

	/**
	 * Walks every zone's loops, skipping null ones, and returns the first zone with a loop holding
	 * the serial and type pair; null when none does or when the search throws, the exception only
	 * being printed.
	 */
	public Zone getZoneFromNode(UniqueNode node)
	{
		int placeHolder = 8;
		try{
			for(Zone curZone : zones){
				for(Loop curLoop : curZone.getLoops()) {
					if(curLoop != null){
						Node foundNode = curLoop.getNode(node.serial, node.typeCode);
						if(foundNode != null){
							return curZone;
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fans a zone-level request out as single-address requests.
	 */
	private void sendMessageOnZone(Channel.ChannelRequestEvent cre){

		Node node = cre.node;

		Zone zone = getZoneFromNode(node.getSerialNumber(), node.getTypeCode());

		// getZoneFromNode returns null when no zone contains the node, and the request then goes to
		// that node alone.
		if (zone == null) {
			node.fireNodeRequestChange(cre.networkRequestType, AddrType.Single, cre.sdoRequest);
			return;
		}
		// Each node sharing the originating node's type code gets its own request, the originating
		// node included; nodes of other types in the zone are left alone.
		for(Loop curLoop : zone.getLoops()) {
			for(int i = 0; i < curLoop.getNumGroups(); i++) {
				NodeGroupBase curNg = curLoop.getNodeGroupByArrayIndex(i);
				ArrayList<Node> nodes = curNg.getNodes();
				for (Node curNode : nodes) {
					if (curNode.getTypeCode() == node.getTypeCode()) {
						curNode.fireNodeRequestChange(cre.networkRequestType, AddrType.Single, cre.sdoRequest);
						logger.writeInfo(curNode.getSerialNumber());
					}
				}

			}
		}
	}

	/**
	 * Takes the type from the node itself if it is a diffuser, otherwise from the diffuser of the
	 * first diffuser group containing it; -100 when neither applies.
	 */
	private int getNodesDiffuserType(Node node){
		if (node.isDiffuser()) {
			DiffuserNode dn = (DiffuserNode) node;
			return dn.getDiffuserType();
		}
		Vector<DiffuserNodeGroup> allNodeGroups = this.getDiffuserNodegroups(); //get all diff nodegroups
		for (DiffuserNodeGroup curNodeGroup : allNodeGroups) {
			if (curNodeGroup.contains(node.getSerialNumber(), node.getTypeCode())) {
				DiffuserNode dn = curNodeGroup.gextDiffuserNode();//get the single diffuser node in the diff nodegroup
				return dn.getDiffuserType();
			}
		}
		return -100;
	}

	/**
	 * Same search as getNodesDiffuserType but returning the neck size in millimetres, again -100
	 * when no diffuser is found.
	 */
	private int getSelectedDiffNeckSize(Node node){

		if (node.isDiffuser()) {
			DiffuserNode dn = (DiffuserNode) node;
			int selDiffNeckSize = dn.getNeckSizeMM();
			return selDiffNeckSize;
		}
		Vector<DiffuserNodeGroup> allNodeGroups = this.getDiffuserNodegroups();
		for (DiffuserNodeGroup curNodeGroup : allNodeGroups) {
			if (curNodeGroup.contains(node.getSerialNumber(), node.getTypeCode())) {
				DiffuserNode dn = curNodeGroup.gextDiffuserNode();//get the single diffuser node in the diff nodegroup
				int selDiffNeckSize = dn.getNeckSizeMM();
				return selDiffNeckSize;
			}
		}
		return -100;
	}

	/**
	 * Scans every diffuser group and keeps the group's node of nodeType when the group's diffuser
	 * matches both values; e.g. type 2 and neck 150 collect the nodeType node from each group
	 * whose diffuser is type 2 with a 150 neck, skipping groups without such a node.
	 */
	private ArrayList<Node> getNodesOfNodeTypeAndDiffType(int diffType, int diffNeckSize, int nodeType){
		ArrayList<Node> nodes = new ArrayList<Node>();
		Vector<DiffuserNodeGroup> allNodeGroups = getDiffuserNodegroups();
		for (DiffuserNodeGroup curNodeGroup : allNodeGroups) {
			DiffuserNode curDn = curNodeGroup.gextDiffuserNode();
			Node curNode = curNodeGroup.getNode(nodeType);
			int curDiffNeckSize = curDn.getNeckSizeMM();
			if (curDn.getDiffuserType() == diffType && diffNeckSize == curDiffNeckSize)
			{
				if (curNode == null){
					continue;
				}

				nodes.add(curNode);

			}
		}

		return nodes;
	}

	/**
	 * Sends the request to every node of the originating node's type that sits under a diffuser of
	 * the same type and neck size.
	 */
	private void sendMessageOnDiffType(Channel.ChannelRequestEvent cre ){
		int selectedDiffType = getNodesDiffuserType(cre.node); //get diff type of node we originated request from.
		int diffNeckSize = getSelectedDiffNeckSize(cre.node);//get diff neck size of node we originated request from.
		int nodeTypeCode = cre.node.getTypeCode();
		logger.writeInfo("difftype:" + selectedDiffType);
		logger.writeInfo("nodetype:" + nodeTypeCode);
		ArrayList<Node> nodesToWriteTo = getNodesOfNodeTypeAndDiffType(selectedDiffType, diffNeckSize, cre.node.getTypeCode());//get list of nodes with same difftype and nodetype
		for (Node nodeToSendTo: nodesToWriteTo//iterate over each node.
		     ) {
			logger.writeInfo(nodeToSendTo.getSerialNumber());
			int loopNo = nodeToSendTo.getLoopNo();
			nodeToSendTo.getTypeCode();
			int id = nodeToSendTo.getId();
			if (nodeToSendTo != null) {
				nodeToSendTo.getSdo(cre.sdoRequest.getIndex()); //this registers the SDO that was requested.
			}
			// Each message is single-addressed with the target's own channel, loop and id; the
			// type code is the originator's, which the targets share by selection.
			mcCommsManager.sendMessage(cre.networkRequestType, AddrType.Single, nodeToSendTo.getChannelNumber(),loopNo, nodeTypeCode, id, cre.sdoRequest);//send message to node.
		}

	}


	@Override
	public void channelRequestEventChange(Channel.ChannelRequestEvent cre) {
		fireMasterControllerRequestEvent(cre.GetChannel(), cre.node, cre.addrType, cre.sdoRequest, cre.sendNow, cre.networkRequestType);
		// These -1 values are what gets sent when the event has no node.
		int loopNo = -1;
		int typeCode = -1;
		int id = -1;
		if (cre.addrType == AddrType.Zone) { //the requested change is at ZONE level.
			sendMessageOnZone(cre);
		}
		else if (cre.addrType == AddrType.DiffType){
			sendMessageOnDiffType(cre);
		}
		else {

			if (cre.node != null) {
				loopNo = cre.node.getLoopNo();
				typeCode = cre.node.getTypeCode();
				id = cre.node.getId();
			} else {
				logger.writeWarning("creNode == null");
			}
			// A failure to register the SDO is only printed; the message is still sent.
			try {
				if (cre.node != null) {
					cre.node.getSdo(cre.sdoRequest.getIndex()); //this registers the SDO that was requested.
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The channel number comes from the event's channel, not from the node.
			mcCommsManager.sendMessage(cre.networkRequestType, cre.addrType, cre.GetChannel().getNumber(), loopNo, typeCode, id, cre.sdoRequest);
		}

	}

	@Override
	public void channelRequestStartAutoSyncEventChange(Channel channel) {
		ArrayList<Integer> channelArrayIndexes = new ArrayList<Integer>();
		channelArrayIndexes.add(channel.getNumber());
		startAutoSync(false, channelArrayIndexes);
	}

	@Override
	public void channelUpdateEventLoopUpdated(Loop pLoop) {
	}

	@Override
	public void channelUpdateEventReset(Channel channel) {
		zones.clear();
	}

	@Override
	public void channelUpdateEventStatusMessageUpdate(Channel channel, String updateStateMessage) {
	}

	public void addMasterControllerRequestEventListener(MasterControllerRequestEventListener listner) {
		if(masterControllerRequestEventListeners != null)
			masterControllerRequestEventListeners.add(listner);
	}

	/**
	 * Asks every channel in turn to remove the group for this node.
	 */
	public void removeNodeGroupEverywhere(UniqueNode node)
	{
    	for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
			int placeholder =5;
    		curChannel.removeNodeGroupEverywhere(node);
    	}
	}

	/**
	 * Adds the same group object to every channel.
	 */
	public void addNodeGroupEverywhere(NodeGroupBase ng)
	{
    	for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
    		curChannel.addNodeGroupEverywhere(ng);
    	}
	}



	public void removeMasterControllerRequestEventListener(MasterControllerRequestEventListener listner) {
		if(masterControllerRequestEventListeners != null)
			masterControllerRequestEventListeners.remove(listner);
	}

	public void addMasterControllerUpdateEventListener(MasterControllerUpdateEventListener listner) {
		if(masterControllerUpdateEventListeners != null)
			masterControllerUpdateEventListeners.add(listner);
	}

	public void removeMasterControllerUpdateEventListener(MasterControllerUpdateEventListener listner) {
		if(masterControllerUpdateEventListeners != null)
			masterControllerUpdateEventListeners.remove(listner);
	}

	/**
	 * Over USB the caller's channel selection is replaced by a single enabled entry before the
	 * comms manager builds the updater with the remote address.
	 */
	public FlashUpdater createFlashUpdater(FileParser fileParser, Boolean[] channelsToUpdate, List<Integer> nodeIdsNotToFlash, String temporaryFtpFilenameIncludingPath) {

		if(remoteAddress.connectionType == ConnectionType.USB) {
			channelsToUpdate = new Boolean[] {true};
		}

		return mcCommsManager.createFlashUpdater(fileParser, channelsToUpdate, nodeIdsNotToFlash, temporaryFtpFilenameIncludingPath, remoteAddress);
	}

	public String getUsbSerialNumber() {
		return usbSerialNumber;
	}

	/**
	 * Sums the node counts of all channels.
	 */
	private int getNodeCount()
    {
    	int totalNodes = 0;
    	for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
        	totalNodes += curChannel.getAllNodes().size();
     	}
    	return totalNodes;
    }

	public Node getNode(UniqueNode uniqueNode)
	{
		if(uniqueNode != null)
			return getNode(uniqueNode.serial, uniqueNode.typeCode);
		return null;
	}

	/**
	 * Channels are searched in array order and the first match is returned; null when none has the
	 * node.
	 */
	public Node getNode(String serialNumber, int typeCode)
	{
		for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
    		Node node = curChannel.getNode(serialNumber, typeCode);
    		if(node != null)
    			return node;
    	}
		return null;
	}

	/**
	 * Finds the node with this serial and type code 6, then takes the largest getEdCommsTimeMax
	 * among the wireless wall stats on that node's channel.
	 */
	public int getMaximumTxIntervalOnEndDeviceForApSerialInSeconds(String apSerial) {
		int maxIntervalFound = 0;
		Node node = getNode(apSerial, 6);
		if(node != null) {
			ArrayList<WallStatNode> allWirelessWallstats = getAllWirelessWallstats(node.getChannelNumber() + 1);
			for(WallStatNode wallStatNode : allWirelessWallstats) {
				int curInterval = wallStatNode.getEdCommsTimeMax();
				if(curInterval > maxIntervalFound)
					maxIntervalFound = curInterval;
			}
		}
		// A largest value of 5 gives 5 * 60 + 60 = 360; with no node found, or no wall stats, the
		// result is 60.
		return (maxIntervalFound * 60) + 60;
	}

	/**
	 * Counts the wireless wall stats on the channel of the node with this serial and type code 6
	 * that report a timeout; 0 when that node is not found.
	 */
	public int getWirelessWallstatCommsTimeOutCount(String apSerial) {
		int count = 0;
		Node node = getNode(apSerial, 6);
		if(node != null) {
			ArrayList<WallStatNode> allWirelessWallstats = getAllWirelessWallstats(node.getChannelNumber() + 1);
			for(WallStatNode wallStatNode : allWirelessWallstats) {
				if(wallStatNode.hasTimedOut())
					count++;
			}
			return count;
		}

		return count;
	}

	// collects the nodes with this serial number from all channels; null if there are none
	public ArrayList<Node> getNodes(String serialNumber)
	{
		ArrayList<Node> allNodes = new ArrayList<Node>();
		for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
    		ArrayList<Node> nodes = curChannel.getNodes(serialNumber);
    		if(nodes.size() > 0)
    			allNodes.addAll(nodes);
    	}
		if(allNodes.size() == 0)
			return null;
		return allNodes;
	}

	/**
	 * uniqueNode must not be null, as its fields are read without a check.
	 */
	public NodeGroupBase getNodeGroup(UniqueNode uniqueNode)
	{
		return getNodeGroup(uniqueNode.serial, uniqueNode.typeCode);
	}

	/**
	 * Looks the group up with the fixed type code 10.
	 */
	public NodeGroupBase getDiffuserNodeGroup(String diffSerialNumber)
	{
		return getNodeGroup(diffSerialNumber, 10);
	}

	/**
	 * Returns the first channel's group for this pair, or null when no channel has one.
	 */
	public NodeGroupBase getNodeGroup(String nodeSerialNumber, int nodeType)
	{
		for(int i = 0; i < channels.length; i++)
    	{
    		Channel curChannel = channels[i];
    		NodeGroupBase nodeGroup = curChannel.getNodeGroup(nodeSerialNumber, nodeType);
    		if(nodeGroup != null)
    			return nodeGroup;
    	}
		return null;
	}

	@Override
	public void channelRequestEventCdo(Channel.ChannelRequestEvent cre) {
		mcCommsManager.sendMessage(cre.networkRequestType, cre.addrType, 0, 0, 0, 0, cre.cdo);
	}

	@Override
	public void mcCommsUpdateEventRouteTableMaxEntries(int routeTableMaxEntries) {
		this.routeTableMaxEntries = routeTableMaxEntries;
	}

	@Override
	public void mcCommsUpdateEventRouteTable(RouteTable routeTable) {
		String msg = String.format("saving=%s, syncing=%s, routingTableReceived=%s, synched=%s", state.saving, state.syncing, state.routingTableReceived, state.synched);
		logger.writeFine(state.toString());
		routingTableWasReceivedTemp = true;
		if(state.saving || state.syncing || state.routingTableReceived || !state.synched) {
			logger.writeInfo("route table received ignored - " + msg);
			return;
		}

		logger.writeInfo();

		reportedRouteTable = routeTable;
		// The table is stored before updateGroupAndLoopAndZones runs, and the received state is
		// set only after it returns.
		updateGroupAndLoopAndZones();


		setRoutingTableReceivedState();
	}

	@Override
	public void mcCommsUpdateEventFeatureSet(FeatureSet.Feature f, String featureValue) {
		logger.writeInfo(f + featureValue);
		features.setFeature(f, featureValue);

	}


	@Override
	public void mcCommsUpdateEventDataObject(int channelNumber, int typeCode, int id, DataObject dataObject, DataObjectState dataObjectState) {
		if(dataObject instanceof SdoResponse) {
			SdoResponse sdoRes = (SdoResponse)dataObject;
			if (typeCode == 10) {
				sdoRes.getIndex();
			}
			else if (typeCode == 8)
			{
				int h = 5;
			}

		}

		boolean isPdo = (dataObject instanceof Pdo);
		// Any data object counts as activity and pushes the activity timeout 2000 ms further out.
		active = true;
		timerActivityTimeout.reschedule(2000L);
		if(dataObject instanceof Cdo) {
			Cdo cdo = (Cdo)dataObject;
			if(cdo.isReset()) {
				logger.writeInfo("reset cdo received");
				// The master serial is added to the entry only when a group master is found for
				// the CDO's target.
				Node nodeGroupMasterForNode = getNodeGroupMasterForNode(cdo.getToSerialNumber(), cdo.fromTypeCode);
				ResetEntry re = new ResetEntry(cdo.time, cdo.getCommand() + "", cdo.fromChannelNumber, cdo.fromLoopNumber, cdo.fromTypeCode, cdo.fromId, cdo.getDescription(), cdo.getToSerialNumber());
				if(nodeGroupMasterForNode != null)
					re.masterSerialNumber = nodeGroupMasterForNode.getSerialNumber();
				resetEntries.add(re);
				// Listeners hear of the new entry before the history is trimmed.
				setResetEntryAddedUpdate(re);
				if(resetEntries.size() > RESET_HISTORY_MAX)
					resetEntries.remove(0);
			}
		}
		// Objects with id 0 never update nodes.
		if(id != 0) {
			if(dataObject instanceof Udo) {
				logger.writeWarning("unused data object from channel:" + channelNumber + " type code: " + typeCode + " id: " + id + " " + ((Udo) dataObject).toFullDetailString());
			}
			Channel ch = getChannel(channelNumber);
			// Disabled channels ignore data objects; a true return from addOrUpdateNode marks a
			// new object as discovered on that channel.
			if(ch.isEnabled()) {
				boolean nodeWasAdded = ch.addOrUpdateNode(typeCode, id, dataObject, dataObjectState);
				if (nodeWasAdded) {
					mcCommsManager.setNewDataObjectDiscovered(channelNumber);
				}
			}
		}
	}

	@Override
	public void mcCommsUpdateEventBackoffListEntry(int channelNumber, int typeCode, String serial) {

		Channel ch = getChannel(channelNumber);

		ch.addToBackoffList(new NodeBackoffListEntry(channelNumber, typeCode, 0, serial));
	}

}
