package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;

public class NetworkSerialized implements Serializable {

    private static final long serialVersionUID = 8940949768435642113L;
    /**
     * Starts empty, not null, so a fresh instance has zero nodes.
     */
    private NodeSerialized[] nodeList = new NodeSerialized[0];

    public NodeSerialized[] getNodeList() {
        return nodeList;
    }

    /**
     * Stores the given array itself, not a copy.
     */
    public void setNodeList(NodeSerialized[] nodeList) {
        this.nodeList = nodeList;
    }
}
