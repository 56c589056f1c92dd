/*
 * Base for a group of nodes built around a host node. It records whether the group is saved, live,
 * both or neither, and places it by channel, group id, loop and zone. Subclasses supply the nodes
 * at each level and the membership and grouping rules. getNodes joins the host with the level
 * nodes, and the lookup, contains and unique-node methods search that list. The host serial falls
 * back to the stored hostNodeSerial when no host node is attached, so a group read from XML can
 * still be identified.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.tools.FilterString;

public abstract class NodeGroupBase implements FilterString {
    /**
     * When attached, the host node's own serial, type code and channel take precedence over the
     * stored fields.
     */
    protected Node hostNode = null;
    protected String hostNodeSerial;

    /**
     * saved and live combine into the four states tested by isLiveOnly, isSavedOnly, isMatched and
     * isUnconfigured.
     */
    @XmlTransient
    public boolean saved;

    @XmlTransient
    public boolean live = false;

    /**
     * Stays -1, like channelNo, when the group is built with the no-argument constructor.
     */
    protected int groupId = -1;

    @XmlElement(required = true)
    protected int loopNumber = 0;

    @XmlElement(required = true)
    protected int zoneId = 0;

    @XmlElement(required = true)
    protected int channelNo = -1;

    public NodeGroupBase(int channelNo, int groupId, Node hostNode) {
        this.channelNo = channelNo;
        this.groupId = groupId;
        this.hostNode = hostNode;
    }

    public NodeGroupBase() {
    }

    public synchronized boolean isLiveOnly() {
        return !saved && live;
    }

    public synchronized boolean isSavedOnly() {
        return saved && !live;
    }

    public synchronized boolean isMatched() {
        return saved && live;
    }

    public synchronized boolean isUnconfigured() {
        return !saved && !live;
    }

    public int getChannel() {
        return this.channelNo;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public String getHostNodeSerial() {
        if (hostNode != null) {
            return hostNode.getSerialNumber();
        } else {
            return hostNodeSerial;
        }
    }

    /**
     * Private setter used by XML binding to fill hostNodeSerial, which is read only while no host
     * node is attached.
     */
    @XmlElement(required = true)
    private void setHostNodeSerial(String hostNodeSerial) {
        this.hostNodeSerial = hostNodeSerial;
    }

    /**
     * Gives -1 without a host node, and getHostNodeType passes that value to
     * getNodeTypesFromNumber unchanged.
     */
    public int getHostNodeTypeInt() {
        if (hostNode != null) {
            return hostNode.getHostTypeCode();
        } else {
            return -1;
        }
    }

    public NodeType.NodeTypes getHostNodeType() {
        return NodeType.getNodeTypesFromNumber(getHostNodeTypeInt());
    }

    public int getHostNodeChannel() {
        if (hostNode != null) {
            return hostNode.getChannelNumber();
        } else {
            return -1;
        }
    }

    public abstract void reset();

    public synchronized Node gextHostNode() {
        return hostNode;
    }

    public void sextHostNode(Node hostNode) {
        this.hostNode = hostNode;
    }

    public abstract Node getNode(int nodeType);

    /**
     * Finds the group node with the given type and serial number, or null.
     */
    public Node getNode(NodeType.NodeTypes nodeType, String serialNumber) {
        // Searches in getNodes order, so the host node is checked before the level nodes; a serial
        // match of the wrong type is skipped.
        ArrayList<Node> nodes = getNodes();

        for (Node node : nodes) {
            if (node.getSerialNumber().equals(serialNumber)) {

                if (node.getNodeType() == nodeType) {
                    return node;
                }
            }
        }

        return null;
    }

    public abstract boolean isMember(Node node);

    @Override
    public String toString() {
        return "";
    }

    /**
     * A group without a host node counts as active; otherwise it follows the host node's own flag.
     */
    public boolean isActive() {
        Node n = gextHostNode();

        if (n != null) {
            if (n.isActive() == false) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public synchronized int getLoopNumber() {
        return loopNumber;
    }

    public synchronized void setZoneLoop(int loopNumber) {
        this.loopNumber = loopNumber;
    }

    public synchronized int getZoneId() {
        return zoneId;
    }

    public void setZone(int zoneId) {
        this.zoneId = zoneId;
    }

    public abstract Node gextNodeAtLevel(int i);

    public abstract int gextNodeLevelCount();

    /**
     * Host node first, then the non-null nodes at levels 1 to gextNodeLevelCount() - 1; level 0 is
     * never queried. For a count of 3, levels 1 and 2 are read.
     */
    public ArrayList<Node> getNodes() {
        ArrayList<Node> nodes = new ArrayList<Node>();
        int level;
        Node node;
        
        if(hostNode != null){
            nodes.add(hostNode);
        }

        for (level = 1; level < gextNodeLevelCount(); level++) {
            node = gextNodeAtLevel(level);
            if (node != null) {
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * @param serial node serial number
     * @param typeCode node type code
     * @return true if the group has a node with this serial and type code
     */
    public boolean contains(String serial, int typeCode) {
        // Returns false without a host node, before any level is searched.
        if (hostNode == null) {
            return false;
        }

        ArrayList<Node> nodes = getNodes();

        for (Node node : nodes) {
            int typeCodeV = node.getTypeCode();
            if (typeCodeV == typeCode) {
                if (node.getSerialNumber().equals(serial)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Node getNodeOfType(int nodeType) {
        ArrayList<Node> nodes = getNodes();

        for (Node node : nodes) {
            if (node != null && node.getTypeCode() == nodeType) {
                return node;
            }
        }

        return null;
    }
    
    /**
     * Converts to a type code and calls the abstract getNode(int), not the getNodeOfType(int)
     * search above.
     */
    public Node getNodeOfType(NodeType.NodeTypes nsNode) {
        return getNode(NodeType.getTypeCodeNumber(nsNode));
    }

    public abstract int getSenseType();

    public abstract int getSpType();

    /**
     * Identity is the host serial plus host type code, so a group without a host node uses the
     * stored serial and -1.
     */
    public UniqueNode getUniqueNode() {
        return new UniqueNode(getHostNodeSerial(), getHostNodeTypeInt());
    }

    public String getUniqueNodeString() {
        return getUniqueNode().toString();
    }

    /**
     * False for null; otherwise the result of un.equals on this group's unique node.
     */
    public boolean isNode(UniqueNode un) {
        if (un != null) {
            UniqueNode uniqueNodeV= getUniqueNode();
            
            boolean result = un.equals(uniqueNodeV);
            if(result == true){
                return true;
            }
        }

        return false;
    }

    public abstract boolean canGroupWith(NodeGroupBase groupToCheck);

    public String getFilterString() {
        return getHostNodeSerial();
    }

    /**
     * @param ng group to compare with
     * @return true if both host nodes have the same unique node data
     */
    public boolean equals(NodeGroupBase ng) {
        // Overloads rather than overrides equals(Object), so it is chosen only when the argument's
        // static type is NodeGroupBase. Both groups must have a host node, since each is
        // dereferenced.
        UniqueNode gUid = gextHostNode().generateUniqueNodeData();
        UniqueNode configUid = ng.gextHostNode().generateUniqueNodeData();

        if (gUid.equals(configUid)) {
            return true;
        }

        return false;
    }

    public abstract MasterCapableNodeInterface getSetPointNode();

    public abstract boolean isMaster();

    public abstract void setMaster(boolean value);

    public abstract MasterCapableNodeInterface getFirstTempNode();

    public abstract MasterCapableNodeInterface getSecondTempNode();

    public abstract boolean isTempNodeInterface();

}
