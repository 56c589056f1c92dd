/*
 * Groups a single access point node, held as the base class's host node, with channel, group id,
 * loop and zone values kept in NodeGroupBase fields. Membership, lookup by type code, contains and
 * getNodes all resolve to that one host and type code 6. The set-point, master and temperature
 * hooks return null or false, and canGroupWith always refuses, so this group never joins another.
 * createUnconfiguredNodeGroup builds a fresh host and wraps it, and clone deep-copies through an
 * in-memory XML round trip. Several accessors synchronize on the group, while setZone, contains,
 * getNodes and isActive do not.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

public class AccessPointNodeGroup extends NodeGroupBase {
    private LharLogger logger = new LharLogger(AccessPointNodeGroup.class);

    private static final long serialVersionUID = 4586899527854703781L;

    public AccessPointNodeGroup() {
        super();
    }

    public AccessPointNodeGroup(int channel, int groupId, AccessPointNode hostNode) {
        super(channel, groupId, hostNode);
    }

    @Override
    public int getChannel() {
        return channelNo;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    /**
     * The cast throws ClassCastException if the base host node is not an AccessPointNode; after
     * reset this returns null.
     */
    public synchronized AccessPointNode gextAccessPointNode() {
        return (AccessPointNode) hostNode;
    }


    private void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public synchronized boolean isMember(Node node) {
        if (hostNode != null && hostNode.getChannelNumber() == this.channelNo) {
            switch (node.getTypeCode()) {
                case 6:
                    return (hostNode.getId() == node.getId());

            }
        }
        return false;
    }

    @Override
    public synchronized Node getNode(int nodeTypeCode) {
        // Only type code 6 maps to a node; every other code gives null.
        switch (nodeTypeCode) {
            case 6:
                return hostNode;
            default:
                return null;
        }
    }


    @Override
    public synchronized int getLoopNumber() {
        return this.loopNumber;
    }

    @Override
    public synchronized void setZoneLoop(int loopNo) {
        this.loopNumber = loopNo;
    }

    @Override
    public synchronized int getZoneId() {
        return zoneId;
    }

    @Override
    public void setZone(int zoneId) {
        this.zoneId = zoneId;
    }

    public static AccessPointNodeGroup createUnconfiguredNodeGroup(int id, String ref) {

        // The node gets channel 1, host id 1, loop 0 and ref as its serial number; the group is
        // then created with id as its channel and the node's id as its group id.
        AccessPointNode apNode = new AccessPointNode(id, 1, new int[0]);
        apNode.setHostId(1);
        apNode.setLoopNo(0);
        apNode.setSerialNo(ref);
        // ref must parse as a long, otherwise NumberFormatException is thrown and no group is
        // built.
        long nextSerialNum = Long.parseLong(apNode.getSerialNumber()) + 1;

        AccessPointNodeGroup isg = new AccessPointNodeGroup(id, apNode.getId(), apNode);
        return isg;
    }

    public AccessPointNodeGroup clone(String key) {

        try {
            // Deep copy made by serializing and deserializing through XML in memory; on a JAXB or
            // I/O failure the stack trace is printed and null is returned, so callers must check
            // for null.
            return (AccessPointNodeGroup) LharXmlSerializer.cloneUsingMemory(AccessPointNodeGroup.class, this);
        } catch (JAXBException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ArrayList<Node> getNodes() {
        // A new list on each call; with no host it holds a single null element.
        ArrayList<Node> nodeList = new ArrayList<>();
        nodeList.add(hostNode);
        return nodeList;
    }

    @Override
    public boolean contains(String serialNo, int nodeType) {
        if (hostNode == null) return false;
        // Only type 6 can match; the serial comparison is exact and case-sensitive.
        if (nodeType == 6) {
            if (hostNode.getSerialNumber().equals(serialNo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isActive() {
        // The group counts as active unless a host exists and reports itself inactive, so a group
        // with no host is active.
        AccessPointNode aploop = gextAccessPointNode();

        if (aploop != null) {
            if (!aploop.isActive()) {
                return false;
            }
        }
        return true;
    }


    @Override
    public synchronized void reset() {
        // After this, isMember and contains return false and getNodes holds a null entry until a
        // new host is set.
        hostNode = null;
        setGroupId(-1);
    }


    @Override
    public Node gextNodeAtLevel(int nodeLevel) {
        // Only level 0 exists, and it resolves through the base gextHostNode.
        if (nodeLevel == 0) {
            return gextHostNode();
        }
        return null;
    }


    @Override
    public int gextNodeLevelCount() {
        return 0;
    }

    @Override
    public int getSenseType() {
        return 6;
    }


    @Override
    public int getSpType() {
        return 6;
    }

    @Override
    public boolean canGroupWith(NodeGroupBase ng) {
        return false;
    }

    @Override
    public MasterCapableNodeInterface getSetPointNode() {
        return null;
    }

    @Override
    public boolean isMaster() {
        return false;
    }

    @Override
    public void setMaster(boolean master) {

    }

    @Override
    public MasterCapableNodeInterface getFirstTempNode() {
        return null;
    }

    @Override
    public MasterCapableNodeInterface getSecondTempNode() {
        return null;
    }

    @Override
    public boolean isTempNodeInterface() {
        return false;
    }

    public int getNumberOfEndDevices() {
        // Gives 0 when no host is set.
        AccessPointNode apNode = gextAccessPointNode();
        String transmCountText = "";
        if (apNode != null) {
            return apNode.getNumberOfEndDevices();
        }
        return 0;

    }

    /**
     * Example: an access point reporting 5 end devices gives "#E 5".
     */
    public String getConnectionCountString() {
        return "#E " + getNumberOfEndDevices();
    }

}
