/*
 * Models a networked master controller that can be bound to XML, and gathers helpers that query,
 * group and lay out its nodes. Node lists come from getAllNodes, getAllNodesOfType and
 * getDiffuserNodegroups. They are filtered by type, wireless flag or wallstat grouping. For the
 * flat view they are bucketed by channel and host id, and each bucket becomes one grid row whose
 * columns follow node-type order. Static nested helpers walk a nested map keyed by serial, type
 * code, SDO index and field index, and FlowSetup uses them to rewrite flags 3 and 4 of type 10,
 * SDO 35 so each zone stays consistent. The inner request and event classes need an enclosing
 * instance, and the listener interfaces carry state changes and channel requests.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

/**
 * Elements are written in alphabetical order of property name rather than declaration order, so
 * reordering fields does not change the XML layout.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener,
    Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	/**
	 * Static and marked transient, so it is never bound into the XML.
	 */
	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);
	/**
	 * Iterators of this list see a snapshot, so zones can be added or removed while another thread
	 * loops over them; each write copies the backing array.
	 */
	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;
	/**
	 * Identifies this controller; the request event prints it from toString.
	 */
	public UUID uuid;
	/**
	 * The flat layout treats the indexes into this array as channel numbers, so its length bounds
	 * which channel numbers get rows.
	 */
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;
	private boolean useHttpRequest = false;

	public static enum State {
		DEFAULT,
		UNCONNECTED,
		CONNECTED,
		INACTIVE,
		INIT,
		UNSYNCED,
		SYNC_STARTED,
		SYNCED,
		FAST_SYNC,
	}

	public static enum UpdateEventType {
		UNKNOWN
	}

	/**
	 * Both constructors of MasterControllerRequestEvent set Channel; no other value is produced by
	 * the code here.
	 */
	public static enum RequestType {
		Channel,
		RoutingTable,
		FeatureSet, FlashUpdate
	}
	
    /**
     * Walks every diffuser group on the channel, skips groups whose wallstat has the given serial,
     * and wraps each remaining group's diffuser node together with its zone number. A group passes
     * the outer test when it has no wallstat, is marked ungrouped, or (with onlyUngrouped false)
     * has a wireless wallstat. It is then added only when onlyUngrouped is true and the group is
     * not marked ungrouped. A null serial to ignore matches no wallstat, since String.equals(null)
     * is false.
     */
    public ArrayList<NodeWithZone> getAllWirelessWallSaUnAvailableForWirelessGrouping(boolean onlyUngrouped,
            int channelNumber, String wirelessWallstatNodeSerialToIgnore) {
        int wallStatTypeCode = 7;

        Vector<DiffuserNodeGroup> diffuserNodegroups = getDiffuserNodegroups(channelNumber);
        ArrayList<NodeWithZone> dns = new ArrayList<NodeWithZone>();
        for (DiffuserNodeGroup dng : diffuserNodegroups) {
            WallStatNode curWsn = dng.gextWallStatNode();

            // skip groups of the wallstat to ignore
            boolean goOn = true;
            // The null check comes first because groups without a wallstat are still candidates
            // below.
            if (curWsn != null) {
                if (curWsn.getSerialNumber().equals(wirelessWallstatNodeSerialToIgnore)) {
                    goOn = false;
                }
            }
            if (goOn) {
                if (curWsn == null || dng.isUngroupedFromWirelessWallstat() ||
                        (!onlyUngrouped && curWsn != null && curWsn.isWirelessDevice())) {
                    Zone zone = getZoneFromNode(dng.getUniqueNode());
                    // Nodes not found in any zone get zone number 0.
                    int zoneNumber = zone != null ? zone.getZoneId() : 0;
                    NodeWithZone nwz = new NodeWithZone(dng.gextDiffuserNode(), zoneNumber);
                    if (onlyUngrouped && !dng.isUngroupedFromWirelessWallstat()) {
                        dns.add(nwz);
                    }
                }
            }
        }
        return dns;
    }

    /**
     * Fetches type-code 7 nodes on the channel and keeps the wireless ones; the cast assumes every
     * type-7 node is a WallStatNode and throws ClassCastException otherwise.
     */
    public ArrayList<WallStatNode> getAllWirelessWallstats(int channelNumber) {
        Vector<Node> allNodesOfType = getAllNodesOfType(7, channelNumber);
        ArrayList<WallStatNode> wwsns = new ArrayList<WallStatNode>();
        for (Node curWsnAsNode : allNodesOfType) {
            if (curWsnAsNode.isWirelessDevice()) {
                wwsns.add((WallStatNode) curWsnAsNode);
            }
        }
        return wwsns;
    }

    /**
     * Buckets nodes by channel number, then by host id, keeping input order within a bucket. For
     * example, nodes (ch 0, host 2), (ch 0, host 2) and (ch 1, host 0) give {0: {2: [n1, n2]}, 1:
     * {0: [n3]}}. An empty list gives an empty map.
     */
    public HashMap<Integer, HashMap<Integer, ArrayList<Node>>> sortAccordingToChannelAndHostId(
            ArrayList<Node> nodes) {
        HashMap<Integer, HashMap<Integer, ArrayList<Node>>> sorted =
        		new HashMap<Integer, HashMap<Integer, ArrayList<Node>>>();
        for (Node curNode : nodes) {
            int curChannel = curNode.getChannelNumber();
            int curHostId = curNode.getHostId();
            // Inner maps and lists are created the first time a channel or host id appears, so
            // every key present maps to a non-empty list.
            if (!sorted.containsKey(curChannel)) {
                sorted.put(curChannel,
                        new HashMap<Integer, ArrayList<Node>>());
            }
            HashMap<Integer, ArrayList<Node>> hostIdWithNodes = sorted.get(curChannel);
            if (!hostIdWithNodes.containsKey(curHostId)) {
                hostIdWithNodes.put(curHostId, new ArrayList<Node>());
            }
            ArrayList<Node> hostIdNodes = hostIdWithNodes.get(curHostId);
            hostIdNodes.add(curNode);
        }
        return sorted;
    }

    /**
     * Copies elements into a new list in the vector's iteration order; the elements themselves are
     * shared, not copied.
     */
    public static <T> ArrayList<T> convertVectorToArrayList(Vector<T> vector) {
        ArrayList<T> arrayList = new ArrayList<T>();
        for (T t : vector) {
            arrayList.add(t);
        }
        return arrayList;
    }

    /**
     * Counts nodes whose host node type is the given one, comparing enum constants by identity.
     */
    private static int getHostGroupTypeNodeCount(ArrayList<Node> nodes, NodeType.NodeTypes hostNodeType) {
        int count = 0;
        for (Node node : nodes) {
            if (node.getHostNodeType() == hostNodeType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the nodes of exactly this node type in input order, or an empty list when none
     * match.
     */
    private static ArrayList<Node> getNode(ArrayList<Node> nodes, NodeType.NodeTypes nodeType) {
        ArrayList<Node> nodesFound = new ArrayList<Node>();
        for (Node node : nodes) {
            if (node.getNodeType() == nodeType) {
                nodesFound.add(node);
            }
        }
        return nodesFound;
    }

    /**
     * Assigns column indexes within one channel and host-id row. Node types are visited in enum
     * declaration order, and nodes of each type take consecutive x indexes in input order. Every
     * node hosted by a fan coil advances the column by two instead of one. For example, a
     * fan-coil-hosted node at column 0 followed by another node puts the second at column 2. The y
     * index stays at -1 for the caller to fill.
     */
    private static ArrayList<NodeWithXYIndexes> sortHostIdNodesAccordingToTypes(ArrayList<Node> nodes) {
        ArrayList<NodeWithXYIndexes> nodesWithXIndex = new ArrayList<NodeWithXYIndexes>();
        NodeType.NodeTypes[] nodeTypes = NodeType.NodeTypes.values();
        int curXIndex = 0;
        for (int i = 0; i < nodeTypes.length; i++) {
            NodeType.NodeTypes curNt = nodeTypes[i];
            // Undefined is skipped, so nodes of that type get no entry in the result.
            if (curNt != NodeType.NodeTypes.Undefined) {
                 ArrayList<Node> curNodesFoundOfThisType = getNode(nodes, curNt);
                 if (curNodesFoundOfThisType.size() > 0) {
                    for (Node curNode : curNodesFoundOfThisType) {
                        NodeWithXYIndexes nw = new NodeWithXYIndexes(curNode, curXIndex, -1);
                        nodesWithXIndex.add(nw);
                        curXIndex++;
                        if (curNode instanceof FanCoilNode) {
                            int fanCoilAdjust = 4;
                            fanCoilAdjust++;
                        }
                        // nodes hosted by a fan coil take an extra column
                        if (curNode.getHostNodeType() == NodeType.NodeTypes.FanCoil) {
                            curXIndex += 1;
                        }
                    }
                }
            }
        }
        return nodesWithXIndex;
    }

    /**
     * Builds grid coordinates for every node. Each non-empty (channel, host id) pair becomes one
     * row, visited by channel index and then host id 0 to 15. Rows are numbered consecutively,
     * with no gaps for empty pairs; for example, nodes on channel 0 host 1 and on channel 1 host 0
     * land in rows 0 and 1. Nodes whose channel number is not below channels.length, or whose host
     * id is outside 0 to 15, are not placed.
     */
    public ArrayList<NodeWithXYIndexes> buildFlatNetworkXYIndexes() {
        ArrayList<NodeWithXYIndexes> locations = new ArrayList<NodeWithXYIndexes>();
        HashMap<Integer, HashMap<Integer, ArrayList<Node>>> sortedAccordingToChannelAndHostId =
                sortAccordingToChannelAndHostId(convertVectorToArrayList(getAllNodes()));
        int curRowIndex = 0;
        for (int i = 0; i < channels.length; i++) {
            if (sortedAccordingToChannelAndHostId.containsKey(i)) {
                HashMap<Integer, ArrayList<Node>> hostIdWithNodes = sortedAccordingToChannelAndHostId.get(i);
                // Host ids are scanned as a fixed range of 16, so only ids 0 to 15 are looked up.
                for (int j = 0; j < 16; j++) {
                    if (hostIdWithNodes.containsKey(j)) {
                        ArrayList<Node> nodesToSort = hostIdWithNodes.get(j);
                        ArrayList<NodeWithXYIndexes> nodesWithXIndex = sortHostIdNodesAccordingToTypes(nodesToSort);
                        for (NodeWithXYIndexes nodeWithXYIndexes : nodesWithXIndex) {
                            nodeWithXYIndexes.yIndex = curRowIndex;
                            locations.add(nodeWithXYIndexes);
                        }
                        // The row counter advances only after a bucket has been placed.
                        curRowIndex++;
                    }
                }
            }

        }
        return locations;
    }

    public static enum ConnectResult {
    	Success, NotPingable, ConfigFileCheckProblem, ConfiFileWrong,
    	ConfigFileMissing, CreationFailure, FlowCoefFileWrong
    }

    /**
     * Non-static, so instances can only be created through an existing MasterController. The
     * constructor copies the UUID through its string form, giving a separate but equal object; a
     * null uuid throws NullPointerException.
     */
    public abstract class ConnectionRequest {
    	public UUID uuid;
    	ConnectionRequest(UUID uuid) {
    		this.uuid = UUID.fromString(uuid.toString());
    	}
    	public String getInfo() {
    		return "uuid: " + uuid;
    	}
    	/**
    	 * The type tests use instanceof, so a further subclass of either kind also answers true.
    	 */
    	public boolean isDisconnectRequest() {
    		return this instanceof DisconnectRequest;
    	}
    	public boolean isConnectRequest() {
    		return this instanceof ConnectRequest;
    	}
    }

    public class DisconnectRequest extends ConnectionRequest {
    	DisconnectRequest(UUID uuid) {
    		super(uuid);
    	}
    }

    /**
     * Holds the target address, the per-channel enable flags and the HTTP choice as passed in; the
     * array is stored by reference.
     */
    public class ConnectRequest extends ConnectionRequest {
    	DeviceAddress address;
        boolean[] enableChannels;
        boolean useHttpRequest;
        ConnectRequest(UUID uuid, DeviceAddress ConnectAddress, boolean[] enableChannels, boolean useHttpRequest) {
    		super(uuid);
			this.address = ConnectAddress;
			this.enableChannels = enableChannels;
			this.useHttpRequest = useHttpRequest;
    	}
    	@Override
    	public String getInfo() {
    		String result = "uuid: " + uuid +
                ", con type: " + address.connectionType +
                ", remote Ip: " + address.getAddress();
    		// A port of -1 is left out of the text, so such an address prints only its connection
    		// type and IP.
    		if (address.getPort() != -1) {
                result += ", remote Port: " + address.getPort();
    		}
    		return result;
    	}
    }

    public static enum ErrorOrInfoType {
    	RX_SDO_REQUEST, CONFIG_FILE_WRONG, CONFIG_FILE_INFO, FLOW_COEF_WRONG, FLOW_COEF_INFO, DEFAULT, TOO_MANY_SDOS 
    }

    /**
     * Helpers over a nested map of node serial to type code to SDO index to field index to value.
     * Each lookup scans the key sets level by level, so a missing level at any depth yields no
     * match rather than an exception.
     */
    public static class FieldsData {

        /**
         * Returns the serial of the first node whose field at this type, SDO and field index
         * equals the given value, or null when none does. Which node is first depends on HashMap
         * iteration order, so with several matches the choice is not tied to insertion order. A
         * null stored value throws NullPointerException at the equals call.
         */
        public static String getFirstNodeWithField(HashMap<String,
                HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneData, int typeCode,
                int sdoIndex, int fieldIndex, Object valueToCompareWith) {

            Set<String> nodeSerials = zoneData.keySet();
            for (String curSerial : nodeSerials) {
                HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeData = zoneData
                        .get(curSerial);
                Set<Integer> nodeTypes = nodeData.keySet();
                for (Integer curNodeType : nodeTypes) {
                    if (curNodeType == typeCode) {
                        HashMap<Integer, HashMap<Integer, Object>> sdos = nodeData.get(curNodeType);
                        Set<Integer> sdoIndexes = sdos.keySet();
                        for (Integer curSdoIndex : sdoIndexes) {
                            if (curSdoIndex == sdoIndex) {
                                HashMap<Integer, Object> fields = sdos.get(curSdoIndex);
                                Set<Integer> fieldIndexes = fields.keySet();
                                for (Integer curFieldIndex : fieldIndexes) {
                                    if (curFieldIndex == fieldIndex) {
                                        Object value = fields.get(curFieldIndex);
                                        if (value.equals(valueToCompareWith)) {
                                            return curSerial;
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
         * Counts fields at this type, SDO and field index whose value equals the given one. Keys
         * are unique in each map, so each serial adds at most one, and the result is the number of
         * matching nodes; for example, three nodes holding true, true and false with value true
         * give 2.
         */
        public static Integer getAllNodesWithFieldValueCount(HashMap<String,
                HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneData, int typeCode,
                int sdoIndex, int fieldIndex, Object valueToCompareWith) {

            Integer count = 0;
            int fieldsFound = 0;
            Set<String> nodeSerials = zoneData.keySet();
            for (String curSerial : nodeSerials) {
                HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeData = zoneData
                        .get(curSerial);
                Set<Integer> nodeTypes = nodeData.keySet();
                for (Integer curNodeType : nodeTypes) {
                    if (curNodeType.equals(typeCode)) {
                        HashMap<Integer, HashMap<Integer, Object>> sdos = nodeData.get(curNodeType);
                        Set<Integer> sdoIndexes = sdos.keySet();
                        for (Integer curSdoIndex : sdoIndexes) {
                            if (curSdoIndex.equals(sdoIndex)) {
                                HashMap<Integer, Object> fields = sdos.get(curSdoIndex);
                                Set<Integer> fieldIndexes = fields.keySet();
                                for (Integer curFieldIndex : fieldIndexes) {
                                    if (curFieldIndex.equals(fieldIndex)) {
                                        fieldsFound++;
                                        Object value = fields.get(curFieldIndex);
                                        if (value.equals(valueToCompareWith)) {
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
         * Overwrites an existing field of the named serial and returns true. It never creates
         * missing levels, so it returns false when the serial, type code, SDO index or field index
         * is absent. Putting to a key that already exists does not change the map's structure, and
         * the method returns right after, so the loop over its key set is not disturbed.
         */
        public static boolean setNodeWithFieldValue(HashMap<String,
                HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneData,
                String serial, int typeCode, int sdoIndex,
                int fieldIndex, Object valueToSetWith) {

            Set<String> nodeSerials = zoneData.keySet();
            for (String curSerial : nodeSerials) {
                if (curSerial.equals(serial)) {
                    HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeData = zoneData
                            .get(curSerial);
                    Set<Integer> nodeTypes = nodeData.keySet();
                    for (Integer curNodeType : nodeTypes) {
                        if (curNodeType == typeCode) {
                            HashMap<Integer, HashMap<Integer, Object>> sdos = nodeData.get(curNodeType);
                            Set<Integer> sdoIndexes = sdos.keySet();
                            for (Integer curSdoIndex : sdoIndexes) {
                                if (curSdoIndex == sdoIndex) {
                                    HashMap<Integer, Object> fields = sdos.get(curSdoIndex);
                                    Set<Integer> fieldIndexes = fields.keySet();
                                    for (Integer curFieldIndex : fieldIndexes) {
                                        if (curFieldIndex == fieldIndex) {
                                            Object value = fields.get(curFieldIndex);
                                            try {
                                                fields.put(curFieldIndex, valueToSetWith);
                                                return true;
                                            }
                                            catch(Exception ex) {
                                                ex.printStackTrace();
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
     * Rules that keep the per-zone flags at type code 10, SDO 35, field indexes 3 and 4
     * consistent; they work in place on a map from zone number to zone data.
     */
    public static class FlowSetup {

        /**
         * Applies a column click in each zone that contains the selected serial and leaves other
         * zones untouched. A present-column click wins over a distribute click: it sets field 3 on
         * every node to the new state and clears field 4. Turning distribute on sets both fields
         * true on the selected node and false on all others. Turning it off sets field 3 true and
         * field 4 false on every node. Nodes lacking a field are skipped by setNodeWithFieldValue.
         */
        public static void verifyAndFixDataForFlowSetup(HashMap<Integer, HashMap<String, HashMap<Integer,
                HashMap<Integer, HashMap<Integer, Object>>>>> flowDataReques,
                String selectedSerial, boolean pressurePresentColumnClicked, boolean pressurePresentColumnClickedToOn,
                boolean presssureDistributeColumnClicked, boolean presssureDistributeColumnClickedToOn) {
            Set<Integer> zones = flowDataReques.keySet();
            for (Integer curZone : zones) {
                HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>
                    zoneData = flowDataReques.get(curZone);
                Set<String> serials = zoneData.keySet();
                if (serials.contains(selectedSerial)) {
                    if (pressurePresentColumnClicked) {
                        for (String curSerial : serials) {
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                            		10, 35, 3, pressurePresentColumnClickedToOn);
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                            		10, 35, 4, false);
                        }
                    }
                    else if (presssureDistributeColumnClicked) {
                        for (String curSerial : serials) {
                            if (presssureDistributeColumnClickedToOn) {
                                if (curSerial.equals(selectedSerial)) {
                                    FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                    	10, 35, 3,
                                        presssureDistributeColumnClickedToOn);
                                    FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                    	10, 35, 4,
                                        presssureDistributeColumnClickedToOn);
                                }
                                else {
                                    FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                    	10, 35, 3, false);
                                    FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                    	10, 35, 4, false);
                                }
                            }
                            else {
                                FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                	10, 35, 3, true);
                                FieldsData.setNodeWithFieldValue(zoneData, curSerial,
                                	10, 35, 4, false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Normalises every zone without a click. When no node has field 4 true, field 3 is made
         * uniform: true on all nodes if at least one had it, false otherwise, so values false and
         * true become true and true. When some node has field 4 true, that node alone keeps both
         * fields true and all others get both false, leaving at most one node per zone with field
         * 4 set.
         */
        public static void verifyAndFixDataForFlowSetup(HashMap<Integer, HashMap<String, HashMap<Integer,
                HashMap<Integer, HashMap<Integer, Object>>>>> flowDataReques) {
            Set<Integer> zones = flowDataReques.keySet();
            for (Integer curZone : zones) {
                HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>
                    zoneData = flowDataReques.get(curZone);
                Set<String> serials = zoneData.keySet();
                // Which node wins when several have field 4 true depends on HashMap iteration
                // order.
                String serialWithDistributeEnabled = FieldsData.getFirstNodeWithField(zoneData,
                		10, 35, 4, true);
                if (serialWithDistributeEnabled == null) {
                    logger.writeWarning(curZone + " Distribute not enabled anywhere");
                    int defaultFlowValue = 5;
                    Integer valuesTrueCount =
                        FieldsData.getAllNodesWithFieldValueCount(zoneData,
                        		10, 35, 3, true);
                    if  (valuesTrueCount > 0) {
                        logger.writeWarning(curZone + " Zones flow is enabled");
                        for (String curSerial : serials) {
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                3, true);
                        }
                    }
                    else {
                        for (String curSerial : serials) {
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                3, false);
                        }
                    }
                }
                else {
                    logger.writeWarning(curZone + " Distr Enabled");
                    for (String curSerial : serials) {
                        if (curSerial.equals(serialWithDistributeEnabled)) {
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                3, true);
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                4, true);
                        }
                        else {
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                3, false);
                            FieldsData.setNodeWithFieldValue(zoneData, curSerial, 10, 35,
                                4, false);
                        }
                    }
                }
            }
        }

    }
    /**
     * Inner event that carries one SDO request for a node; both constructors set the request type
     * to Channel, and the shorter one leaves sendNow false.
     */
    public class MasterControllerRequestEvent extends EventObject {
		public final SdoRequest sdoRequest;
		public final Node node;
		public final AddrType addrType;
		public final boolean sendNow;
		public final RequestType requestType;
		public MasterControllerRequestEvent(Object source, Node node, AddrType addrType, SdoRequest sdoRequest) {
			super(source);
			this.node = node;
			this.addrType = addrType;
			this.sdoRequest = sdoRequest;
			this.sendNow = false;
			requestType = RequestType.Channel;
		}
		public MasterControllerRequestEvent(Object source, Node node, AddrType addrType, SdoRequest sdoRequest,
				boolean sendNow) {
			super(source);
			this.node = node;
			this.addrType = addrType;
			this.sdoRequest = sdoRequest;
			this.sendNow = sendNow;
			requestType = RequestType.Channel;
		}
		/**
		 * The cast throws ClassCastException when the event source is not a MasterController.
		 */
		public MasterController GetMasterController() {
			return (MasterController) getSource();
		}
		/**
		 * Prints the enclosing controller's uuid and address string, not the event source or the
		 * request.
		 */
		public String toString() {
			String str = MasterController.this.uuid + " " + MasterController.this.getAddressString();
			return str;
		}
	}

	/**
	 * Receives the old and new controller state together with the object that caused the change
	 * and the controller itself.
	 */
	public static interface MasterControllerUpdateEventListener {
		void masterControllerUpdateEvent(MasterControllerState oldState, MasterControllerState newState
				, Object sourceClass, MasterController mc);
	}
	/**
	 * Package-private, so only code in this package can implement it; the overloads cover a bare
	 * change, a new route table and a channel SDO request.
	 */
	interface MasterControllerRequestEventListener {
		void masterControllerRequestEventChangeRequest();
		void masterControllerRequestEventChangeRequest(Object source, RouteTable routeTable);
		void masterControllerRequestEventChangeRequest(Object source, Channel channel, Node node,
				AddrType addrType, SdoRequest sdoRequest, boolean sendNow);
	}
}
