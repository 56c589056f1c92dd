/*
 * Turns the zone edges of the edited graph into per-channel SDO writes that set each interface
 * node's loop number, plus a route table for zones that span channels. buildChanges works in
 * passes over the editing model's roots. It collects each zone's channels, then assigns loops,
 * giving home loops first so they always get their slot. It then builds routes from one channel of
 * a zone to its others, and finally emits writes for changed edges only. Channel ids serve as list
 * and array indexes from 0 to MAX_CHANNEL_COUNT-1 throughout.
 */
package za.co.tellalix.bacs.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.jgraph.graph.DefaultPort;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.SaveRouteTable;

/**
 * Builds the SDO writes that store the zones drawn in edit mode in the nodes. A zone n is loop
 * n on its own channel (zones 1-15 channel 1, 16-30 channel 2, 31-45 channel 3, 46-60 channel
 * 4, as the master controller numbers them); on any other channel the zone takes a loop that no
 * other zone uses there, and a save route table entry joins that loop to the zone.
 */
public class SaveBuilder {

	/** SDO index of the loop number */
	private static final int SDO_LOOP = 5;
	/** SDO command of a local write */
	private static final int SDO_WRITE = 3;
	private static final int LOOPS_PER_CHANNEL = 15;

	private NetworkViewFrame frame;

	public SaveBuilder(NetworkViewFrame frame) {
		this.frame = frame;
	}

	/**
	 * One list per channel, each holding a loop number write to the interface node at either end
	 * of each changed zone edge of the graph being edited. The route table that joins the loops
	 * of zones spanning channels goes to the current master controller (setSaveRT).
	 */
	public List<List<MicroMessage>> buildChanges() {
		List<?> roots = frame.getEditingModel().getRoots();

		// the channels each zone has diffusers on
		Map<Integer, TreeSet<Integer>> zonechannels = new TreeMap<Integer, TreeSet<Integer>>();
		for (Object o : roots) {
			if (o instanceof ZoneEdge) {
				ZoneEdge ze = (ZoneEdge) o;
				// Zone 0 edges are left out of the loop plan; their writes send loop 0 directly,
				// below.
				if (ze.getNumber() == 0)
					continue;
				TreeSet<Integer> chs = zonechannels.get(ze.getNumber());
				if (chs == null) {
					chs = new TreeSet<Integer>();
					zonechannels.put(ze.getNumber(), chs);
				}
				// A self edge adds the same channel twice, which the set ignores.
				chs.add(getInterfaceNode(ze.getSource()).getChannelId());
				chs.add(getInterfaceNode(ze.getTarget()).getChannelId());
			}
		}

		// loops[channel][zone]: first each zone's own loop on its own channel, then a free loop on
		// the other channels, the zone's own loop number when it is free there
		boolean[][] used = new boolean[MasterController.MAX_CHANNEL_COUNT][LOOPS_PER_CHANNEL + 1];
		List<Map<Integer, Integer>> loops = new ArrayList<Map<Integer, Integer>>();
		for (int ch = 0; ch < MasterController.MAX_CHANNEL_COUNT; ch++)
			loops.add(new TreeMap<Integer, Integer>());
		for (int zone : zonechannels.keySet()) {
			// Channels count from 0 here: zone 18 has home channel (18-1)/15 = 1, the second
			// channel, and home loop 3.
			int homech = (zone - 1) / LOOPS_PER_CHANNEL;
			// A zone gets its home loop only when it has diffusers on its home channel; otherwise
			// that slot stays free for other zones.
			if (zonechannels.get(zone).contains(homech)) {
				loops.get(homech).put(zone, homeLoop(zone));
				used[homech][homeLoop(zone)] = true;
			}
		}
		for (int zone : zonechannels.keySet()) {
			for (int ch : zonechannels.get(zone)) {
				if (loops.get(ch).containsKey(zone))
					continue;
				// On every other channel the zone's home loop number is tried first, then loops 1
				// to 15 in order; e.g. zone 18 also on channel 0, where zone 3 holds loop 3, takes
				// loop 1 if it is free.
				int lp = homeLoop(zone);
				for (int l = 1; used[ch][lp] && l <= LOOPS_PER_CHANNEL; l++)
					lp = l;
				if (used[ch][lp])
					lp = 0; // no loop left on this channel
				// Loop 0 is never marked used, so any number of zones without a loop share it
				// without blocking a real loop.
				used[ch][lp] = lp != 0;
				loops.get(ch).put(zone, lp);
			}
		}

		// routes from the zone's own channel (or its first channel) to its other channels
		Vector<SaveRouteTable> routes = new Vector<SaveRouteTable>();
		for (int zone : zonechannels.keySet()) {
			TreeSet<Integer> chs = zonechannels.get(zone);
			int homech = (zone - 1) / LOOPS_PER_CHANNEL;
			// Routes fan out from the home channel, or from the lowest channel when the zone has
			// no diffuser there; e.g. zone 18 on channels 0 and 2 routes from channel 0 to channel
			// 2.
			int fromch = chs.contains(homech) ? homech : chs.first();
			for (int ch : chs) {
				if (ch != fromch)
					routes.add(new SaveRouteTable(fromch, loops.get(fromch).get(zone), ch, loops.get(ch).get(zone), zone));
			}
		}

		List<List<MicroMessage>> changes = new ArrayList<List<MicroMessage>>();
		for (int ch = 0; ch < MasterController.MAX_CHANNEL_COUNT; ch++)
			changes.add(new ArrayList<MicroMessage>());
		for (Object o : roots) {
			// Only edges marked changed produce writes; unchanged zones still shape the loop plan
			// and the routes above.
			if (o instanceof ZoneEdge && ((ZoneEdge) o).isChanged()) {
				ZoneEdge ze = (ZoneEdge) o;
				// Both ends are written, so a self edge writes the same node twice.
				for (Object port : new Object[] { ze.getSource(), ze.getTarget() }) {
					InterfaceNode iface = getInterfaceNode(port);
					int ch = iface.getChannelId();
					int data[] = new int[3];
					data[0] = SDO_WRITE;
					data[1] = SDO_LOOP;
					// Zone 0 has no entry in loops, so it is written as loop 0 rather than looked
					// up.
					data[2] = (ze.getNumber() == 0) ? 0 : loops.get(ch).get(ze.getNumber());
					changes.get(ch).add(MicroMessage.createSdoRequest(iface.getMCAddress(), ch, 0,
							iface.getTypeCode(), iface.getId(), data));
				}
			}
		}

		// The routes reach the master controller as a side effect of building the writes; with no
		// current controller they are dropped, but the writes are still returned.
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if (mc != null)
			mc.setSaveRT(routes);
		return changes;
	}

	/**
	 * @return the loop of a zone on its own channel, e.g. 3 for zone 18
	 */
	private static int homeLoop(int zone) {
		// Loops run from 1 to 15: zone 15 gives 15 and zone 16 gives 1.
		return (zone - 1) % LOOPS_PER_CHANNEL + 1;
	}

	/**
	 * @return the interface node of the diffuser cell that holds the port
	 */
	private static InterfaceNode getInterfaceNode(Object port) {
		// The port's parent must be a DiffuserGraphCell holding a NodeGroup; any other parent
		// throws ClassCastException.
		DiffuserGraphCell dgc = (DiffuserGraphCell) ((DefaultPort) port).getParent();
		return ((NodeGroup) dgc.getUserObject()).getInterfaceNode();
	}
}
