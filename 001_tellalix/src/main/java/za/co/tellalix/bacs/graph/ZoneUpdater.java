/*
 * Redraws one zone of the logical view from the network model. It gathers the zone's diffuser
 * cells in loop order and removes every edge touching them. It also removes any zone edge that a
 * replaced cell has left hanging. It then inserts fresh ZoneEdges, drawing in red those that
 * disagree with an offline view. A NullPointerException during the redraw is logged and ends it.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.util.DevLog;

public class ZoneUpdater {

	/**
	 * Redraws a zone's edges: the old edges at the ports of the zone's diffuser cells, and those
	 * left at the ports of replaced group cells, are removed, then the cells are chained in loop
	 * order by "Zone n" edges. A zone of one diffuser, and every diffuser of zone 0 (the groups in
	 * no zone), gets a self edge on its port. Groups without a cell in the view are skipped. With an offline frame, an edge at a diffuser whose
	 * offline copy (same serial number) is in another zone is drawn red. A null zone changes
	 * nothing.
	 * @param changed the changed flag given to the new edges
	 */
	public static void update(LogicalNetworkView networkview, Zone zone, boolean changed, NetworkViewFrame offline) {

		if (zone == null)
			return;

		try {
			List<DiffuserGraphCell> cells = new ArrayList<DiffuserGraphCell>();
			for (Loop lp : zone.getGLoops()) {
				// Cells follow loop order, then group index order; a group listed in several loops
				// adds its cell only once, so the chain below visits each cell once.
				for (int j = 0; j < lp.getNumGroups(0); j++) {
					NodeGroup ng = lp.getNodeGroupIdx(j);
					if (ng != null) {
						DiffuserGraphCell dgc = networkview.getGraphCellForNodeGroup(ng);
						if (dgc != null && !cells.contains(dgc))
							cells.add(dgc);
					}
				}
			}

			List<Object> oldedges = new ArrayList<Object>();
			for (DiffuserGraphCell dgc : cells) {
				// Port 0 is the group cell's zone port; every edge at it is collected, whatever
				// zone it carries, so a diffuser moved between zones loses its old edge.
				for (Object edge : ((DefaultPort) dgc.getChildAt(0)).getEdges()) {
					if (!oldedges.contains(edge))
						oldedges.add(edge);
				}
			}
			// also the edges left at the ports of the group cells GroupUpdater has replaced
			for (Object o : DefaultGraphModel.getRoots(networkview.getModel())) {
				// An edge whose source or target port has no parent cell hangs off a removed group
				// cell.
				if (o instanceof ZoneEdge && !oldedges.contains(o)
						&& (((DefaultPort) ((ZoneEdge) o).getSource()).getParent() == null
						|| ((DefaultPort) ((ZoneEdge) o).getTarget()).getParent() == null))
					oldedges.add(o);
			}
			// All old edges go in one call before any new edge is inserted, so the removal never
			// touches a new edge.
			networkview.remove(oldedges.toArray());

			int zid = zone.getZoneId();
			for (int i = 0; i < cells.size(); i++) {
				DiffuserGraphCell src = cells.get(i);
				DiffuserGraphCell trg;
				// Chain example: cells A, B and C of zone 5 give edges A-B and B-C, and the loop
				// ends at C; zone 0, or a single cell, gives each cell a self edge.
				if (zid == 0 || cells.size() == 1)
					trg = src;
				else if (i + 1 < cells.size())
					trg = cells.get(i + 1);
				else
					break;

				ZoneEdge edge = new ZoneEdge("Zone " + zid);
				edge.setChanged(changed);
				// Each edge applies a fresh map from createEdgeAttributes to its own attributes.
				edge.getAttributes().applyMap(networkview.createEdgeAttributes());
				// Either end disagreeing with its offline copy colours the whole edge.
				if (offline != null && (offlineDiffers(offline, src, zid) || offlineDiffers(offline, trg, zid)))
					GraphConstants.setLineColor(edge.getAttributes(), Color.RED);
				networkview.insertEdge(edge, src.getChildAt(0), trg.getChildAt(0));
			}

			DevLog.logNet("UPDATED ZONE [" + zid + "] [" + cells.size() + "]");
		}
		catch (NullPointerException ignore) {
			ignore.printStackTrace();
			DevLog.logApp("zoneupdater nullpointer exception");
		}
	}

	/**
	 * @return true when the offline view has a diffuser with the same serial number whose zone
	 * (first zone edge at its port) is not zid
	 */
	private static boolean offlineDiffers(NetworkViewFrame offline, DiffuserGraphCell dgc, int zid) {
		// The match is by serial number, because the offline view holds different group objects.
		String serial = ((NodeGroup) dgc.getUserObject()).getInterfaceNode().getSerialNo();
		for (Object o : offline.getGraphs()[0].getRoots()) {
			if (o instanceof DiffuserGraphCell) {
				DiffuserGraphCell odgc = (DiffuserGraphCell) o;
				// In an offline diffuser cell, child 1 is read as its interface cell and child 0
				// as its port.
				InterfaceNode iface = (InterfaceNode) ((InterfaceGraphCell) odgc.getChildAt(1)).getUserObject();
				if (serial.equals(iface.getSerialNo())) {
					Iterator<?> edges = ((DefaultPort) odgc.getChildAt(0)).edges();
					while (edges.hasNext()) {
						Object edge = edges.next();
						// Only the first zone edge at the port decides; a port with no zone edge
						// counts as agreeing.
						if (edge instanceof ZoneEdge)
							return ((ZoneEdge) edge).getNumber() != zid;
					}
					return false;
				}
			}
		}
		// When no offline diffuser has this serial, the diffuser counts as agreeing, so the edge
		// keeps its normal colour.
		return false;
	}
}
