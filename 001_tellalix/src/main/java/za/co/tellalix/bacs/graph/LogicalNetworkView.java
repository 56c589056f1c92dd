/*
 * Turns network events into queued drawing work for the graph of groups and zones. The observer
 * methods only offer VisualCmd items to the view's visual queue, and the queue's consumer later
 * does the drawing. That consumer finds a group's cell with getGraphCellForNodeGroup, places nodes
 * inside the cell with getChildBounds and styles new zone edges with createEdgeAttributes.
 * Discovered single nodes produce no work in this view.
 */
package za.co.tellalix.bacs.graph;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Map;

import org.jgraph.graph.CellViewFactory;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;

/**
 * Layout cache that shows the network as node groups (one diffuser cell per group) joined by zone
 * edges. Group and zone updates are queued; single discovered nodes are not drawn here.
 */
public class LogicalNetworkView extends GenericNetworkView {

	public LogicalNetworkView(GraphModel model, CellViewFactory factory, boolean partial) {
		super(model, factory, partial);
	}

	/**
	 * Single nodes are drawn only as children of their group's cell.
	 */
	@Override
	public synchronized void discoveredNode(Node pNode, MasterController mc) {
		// do nothing
	}

	/**
	 * Queue the group for GroupUpdater.
	 */
	@Override
	public synchronized void updatedGroup(NodeGroup pNg, MasterController mc) {
		// Only the command is queued here; no cell is created or changed until the queue is
		// drained, and the view's lock is held just for the offer.
		getVisualQueue().offer(new VisualCmd(pNg));
	}

	/**
	 * Queue the zone for ZoneUpdater.
	 */
	@Override
	public synchronized void updatedZone(Zone pZone, MasterController mc) {
		getVisualQueue().offer(new VisualCmd(pZone));
	}

	/**
	 * Given a node group, find its diffuser cell in the view. Groups match on channel and group
	 * id, as a save or sync may build new group objects for the same group. The model's roots are
	 * searched, as the cache keeps the views of removed cells.
	 * @return the diffuser cell, or null if there isn't one
	 */
	public DiffuserGraphCell getGraphCellForNodeGroup(NodeGroup pNg) {
		// getRoots lists only the model's top-level cells, so the scan is linear in their number
		// and skips any cell nested inside another.
		Object[] cells = DefaultGraphModel.getRoots(getModel());
		for (int k = 0; k < cells.length; k++) {
			if (cells[k] instanceof DiffuserGraphCell) {
				DiffuserGraphCell dgc = (DiffuserGraphCell) cells[k];
				NodeGroup ng = (NodeGroup) dgc.getUserObject();
				// Identity is tried first; otherwise equal ids count as a match, so a synced group
				// 2 on channel 1 finds the cell drawn for the saved group 2 on channel 1.
				if (ng == pNg || (ng.getChannelId() == pNg.getChannelId() && ng.getGroupId() == pNg.getGroupId())) {
					return dgc;
				}
			}
		}
		return null;
	}

	/**
	 * Bounds of a node inside its group cell: the node's column by type (as in getBounds) on one
	 * row, so the expanded group shows its nodes side by side.
	 */
	public Rectangle2D getChildBounds(Node pNode) {
		// Only x and the size are kept from getBounds; y is reset to 0, so every node lands on the
		// top row of the group whatever row its type would get.
		Rectangle2D bounds = getBounds(pNode);
		return new Rectangle2D.Double(bounds.getX(), 0, bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * Attributes of the zone edges drawn in this view.
	 */
	public Map createEdgeAttributes() {
		// A new map is built on each call because each edge applies it to its own attributes, so
		// no two edges share one mutable map.
		Map map = new Hashtable();
		// Edges here are straight lines with the zone label along them.
		GraphConstants.setLabelAlongEdge(map, true);
		return map;
	}
}
