/*
 * Holds the node groups found on one numbered loop, with a channel number taken from the most
 * recently added group. Nodes are found by walking the groups: getNode calls getAllNodesOfType,
 * which asks every group for its node of each type code, and then matches the serial number. Most
 * methods synchronize on the Loop instance. getNodeGroups returns the internal list itself, so
 * changes made through it change this loop.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Loop
{

    private int loopNumber;
    @XmlElement(required = true)
    private int channelNumber;

    @XmlElement(required = true)
    private List<NodeGroupBase> nodeGroups;

    /**
     * Used by XML marshalling only; keeps other code from instantiating this class without a loop number.
     */
    private Loop()
    {
        loopNumber = -1;
        channelNumber = -1;
        nodeGroups = new ArrayList<>();
    }

    /**
     * Instantiates a new loop.
     */
    public Loop(int loopNumber)
    {
        // Both numbers start at -1; the channel stays -1 until a group is added, which toString
        // prints as channel 0.
        this.loopNumber = -1;
        channelNumber = -1;
        setLoopNumber(loopNumber);
        nodeGroups = new ArrayList<>();
    }

    public synchronized void setLoopNumber(int loopNumber)
    {
        this.loopNumber = loopNumber;
    }

    public synchronized int getLoopNumber()
    {
        return loopNumber;
    }

    public synchronized void addNodeGroup(NodeGroupBase newGroup)
    {
        // Duplicates are found with equals through getNodeGroup; a duplicate is neither added nor
        // allowed to change channelNumber.
        if (getNodeGroup(newGroup) == null)
        {
            nodeGroups.add(newGroup);
            channelNumber = newGroup.getChannel();
        }
    }

    public synchronized void addZnNodeGroup(NodeGroupBase newGroup)
    {
        // Unlike addNodeGroup, there is no duplicate check: the group is always appended and its
        // channel always replaces channelNumber.
        nodeGroups.add(newGroup);
        channelNumber = newGroup.getChannel();
    }

    @Override
    public synchronized String toString()
    {
        String nodes = "[ ";
        for (NodeGroupBase nodeGroup : nodeGroups)
        {
            nodes += nodeGroup.getHostNodeSerial() + " ";
        }
        nodes += "]";
        // The channel prints one higher than stored, so channel 0 shows as Channel '1'; it is
        // followed by each group's host node serial in list order.
        return String.format("Loop '%d' Channel '%d' %s", loopNumber, this.channelNumber + 1, nodes);
    }

    /**
     * Gets the node group.
     *
     * test to see if we already have this uniqueHostNode..should add checks to see if we send in null
     * 
     * @param newGroup
     * @return the node group
     */
    public synchronized NodeGroupBase getNodeGroup(NodeGroupBase newGroup)
    {
        for (NodeGroupBase nodeGroup : nodeGroups)
        {
            if (nodeGroup.equals(newGroup))
                return nodeGroup;
        }
        return null;
    }

    public synchronized NodeGroupBase getNodeGroupByArrayIndex(int index)
    {
        NodeGroupBase group = null;
        // An index at or past the end gives null instead of an exception; with 3 groups, index 3
        // returns null.
        if (nodeGroups.size() > index)
            group = nodeGroups.get(index);
        return group;
    }

    public synchronized NodeGroupBase getNodeGroupFromDiffuserSerial(UniqueNode newNode)
    {
        if (nodeGroups == null)
            return null;
        for (NodeGroupBase nodeGroup : nodeGroups)
        {
            if (nodeGroup.isNode(newNode))
                return nodeGroup;
        }
        return null;
    }

    public synchronized int getNumGroups()
    {
        return nodeGroups.size();
    }

    public synchronized void reset()
    {
        for (NodeGroupBase nodeGroup : nodeGroups)
        {
            // Each group is reset before the list is cleared, so any reference to a group kept
            // elsewhere sees it in its reset state.
            nodeGroup.reset();
        }
        nodeGroups.clear();
    }

    public synchronized void removeNodeGroupBySerial(UniqueNode node)
    {
        NodeGroupBase group = getNodeGroupFromDiffuserSerial(node);
        if (nodeGroups != null)
            nodeGroups.remove(group);
    }

    public synchronized int getChannelNumber()
    {
        return channelNumber;
    }

    public synchronized List<NodeGroupBase> getNodeGroups()
    {
        return this.nodeGroups;
    }

    public synchronized ArrayList<TempNode> getAllTempNodes()
    {
        List<NodeGroupBase> nodeGroups = getNodeGroups();
        ArrayList<TempNode> allTempNodes = new ArrayList<>();
        for (NodeGroupBase nodeGroupBase : nodeGroups)
        {
            // Only DiffuserNodeGroup entries contribute temperature nodes; other group types are
            // skipped.
            if (nodeGroupBase instanceof DiffuserNodeGroup)
            {
                allTempNodes.addAll(((DiffuserNodeGroup) nodeGroupBase).getTempSettingsNodes());
            }
        }
        return allTempNodes;
    }

    /**
     * Gets all nodes in all nodeGroups that have one of the given type codes
     * 
     * @param typeCodes Type codes denoting the specific nodes to collect
     * @return List of nodes with the passed in type codes
     */
    public ArrayList<Node> getAllNodesOfType(int... typeCodes)
    {
        List<NodeGroupBase> nodeGroups = getNodeGroups();
        ArrayList<Node> allNodesOfTypes = new ArrayList<>();
        // Type codes form the outer loop, so results come ordered by type code first and group
        // order second. Each group adds at most one node per type, and a repeated type code adds
        // its nodes again.
        for (int i = 0; i < typeCodes.length; i++)
        {

            for (NodeGroupBase nodeGroupBase : nodeGroups)
            {
                Node nodesOfType = nodeGroupBase.getNodeOfType(typeCodes[i]);
                if (nodesOfType != null)
                    allNodesOfTypes.add(nodesOfType);
            }
        }
        return allNodesOfTypes;
    }

    public Node getNode(Node nodeSearch)
    {
        return getNode(nodeSearch.getSerialNumber(), nodeSearch.getTypeCode());
    }

    public Node getNode(UniqueNode nodeSearch)
    {
        return getNode(nodeSearch.serial, nodeSearch.typeCode);
    }

    public Node getNode(String serial, int typeCode)
    {
        ArrayList<Node> allNodesOfTypes = getAllNodesOfType(typeCode);
        for (Node node : allNodesOfTypes)
        {
            // The first node with an equal serial wins; null means no group holds a node of that
            // serial and type.
            if (node.getSerialNumber().equals(serial))
                return node;
        }
        return null;
    }

}
