/*
 * LogicalNetworkView variant that draws nothing for discovered nodes, queues a VisualCmd for each
 * updated zone, and routes edges with simple routing. The queued commands are handled wherever the
 * visual queue is consumed, not in these callbacks.
 */
package za.co.tellalix.bacs.graph;

import java.util.Hashtable;
import java.util.Map;

import org.jgraph.graph.CellViewFactory;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.Zone;

public class PhysicalNetworkView extends LogicalNetworkView {

	public PhysicalNetworkView(GraphModel model, CellViewFactory factory, boolean partial) {
		super(model,factory,partial);
	}

	/**
	 * Overridden to ignore node discovery, so single nodes are not drawn in this view.
	 */
	public synchronized void discoveredNode(Node pNode, MasterController mc) {
		// do nothing
	}

	public synchronized void updatedZone(Zone pZone, MasterController mc) {
		getVisualQueue().offer(new VisualCmd(pZone));
	}

	@Override
	public Map createEdgeAttributes() {
		Map map = new Hashtable();
		GraphConstants.setRouting(map, GraphConstants.ROUTING_SIMPLE);
		return map;
	}

}
