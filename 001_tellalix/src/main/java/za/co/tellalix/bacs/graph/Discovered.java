/*
 * Places a discovered network node into a network view, replacing any cell already shown for it.
 * update removes the old cell, drops nodes with id 0, and for the four handled type codes builds
 * the matching graph cell. It then sets the cell's bounds from GenericNetworkView.getBounds,
 * inserts it, and records the node in that view's per-type list.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.WallStatNode;

public class Discovered {
	public static void update(final GenericNetworkView networkview, final Node node) {

		if (node == null) {
			return;
		}

		// Removal happens before the id check, so an id-0 node that already had a cell ends up
		// removed and not re-added.
		final Object orig = networkview.getGraphCellForNode(node);
		// if this node was already in network remove it first
		if (orig != null) {
			networkview.remove(new Object[] { orig });
		}

		// ignore nodes with id 0
		if (node.getId() == 0) {
			return;
		}

		// Type codes other than 7, 8, 10 and 12 match no case, so such a node is removed if
		// present and never re-inserted.
		switch (node.getTypeCode()) {
		case 7: { // Wall stat
			final WallGraphCell wgc = new WallGraphCell((WallStatNode) node);
			GraphConstants.setBounds(wgc.getAttributes(),
					GenericNetworkView.getBounds(node));
			networkview.insert(wgc);
			// Each per-type list is guarded by the write lock of the all-nodes collection, and the
			// finally block releases it even if add throws. The cell is inserted before the lock
			// is taken, so it appears in the graph before the node is listed.
			networkview.getAllNodes().getReadWriteLock().writeLock().lock();
			try {
				networkview.getWallNodes().add(node);
			} finally {
				networkview.getAllNodes().getReadWriteLock().writeLock()
						.unlock();
			}
			break;
		}

		case 8: {// Analog
			final AnalogGraphCell agc = new AnalogGraphCell((AnalogNode) node);
			GraphConstants.setBounds(agc.getAttributes(),
					GenericNetworkView.getBounds(node));
			networkview.insert(agc);
			networkview.getAllNodes().getReadWriteLock().writeLock().lock();
			try {
				networkview.getAnalogNodes().add(node);
			} finally {
				networkview.getAllNodes().getReadWriteLock().writeLock()
						.unlock();
			}
			break;
		}

		case 10: {// Interface
			final InterfaceGraphCell igc = new InterfaceGraphCell(
					(InterfaceNode) node);
			GraphConstants.setBounds(igc.getAttributes(),
					GenericNetworkView.getBounds(node));
			networkview.insert(igc);
			networkview.getAllNodes().getReadWriteLock().writeLock().lock();
			try {
				networkview.getInterfNodes().add(node);
			} finally {
				networkview.getAllNodes().getReadWriteLock().writeLock()
						.unlock();
			}
			break;
		}

		case 12: {// Flow
			final FlowGraphCell fgc = new FlowGraphCell((FlowNode) node);
			GraphConstants.setBounds(fgc.getAttributes(),
					GenericNetworkView.getBounds(node));
			networkview.insert(fgc);
			networkview.getAllNodes().getReadWriteLock().writeLock().lock();
			try {
				networkview.getFlowNodes().add(node);
			} finally {
				networkview.getAllNodes().getReadWriteLock().writeLock()
						.unlock();
			}
			break;
		}
		}
	}
}
