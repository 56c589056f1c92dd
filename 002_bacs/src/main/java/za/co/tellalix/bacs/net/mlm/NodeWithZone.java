package za.co.tellalix.bacs.net.mlm;

import za.co.tellalix.tools.FilterString;

/**
 * Contains a reference to a Node and the zone it falls within. 
 */
public class NodeWithZone implements FilterString {
	public Node node;
	public int zone;
	/**
	 * The constructor does not set this, so it starts false.
	 */
	public boolean ignore;
	public NodeWithZone(Node node, int zone) {
		this.node = node;
		this.zone = zone;
	}
	@Override
	public String getFilterString() {
		// The filter text also carries the zone and the full device name, so filters match on them
		// too.
		return node.getFilterString() + " (Zone=" + zone + ", name=\"" + node.getFullDeviceName() +"\")";
	}
}
