package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.FlowNode;

/**
 * Graph cell holding a flow node
 *
 */
public class FlowGraphCell extends NodeGraphCell {

	/**
	 * Discovered creates this cell for nodes whose type code is 12.
	 */
	public FlowGraphCell(FlowNode userObject) {
		super(userObject);
	}
}
