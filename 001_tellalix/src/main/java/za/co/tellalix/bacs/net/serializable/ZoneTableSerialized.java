/*
 * Flattens a vector of zones into one entry per node group, each pairing a zone id with a channel
 * index and the loop number of that group's interface node. getZone then searches the entries
 * built by the last setZoneTable call.
 */
package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;
import java.util.Vector;

import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;

public class ZoneTableSerialized implements Serializable {
	private static final long serialVersionUID = -5200661119725165646L;
	
	private Vector<ZoneSerialized> zoneTable =
		new Vector<ZoneSerialized>();

	public Vector<ZoneSerialized> getZoneTable() {
		return zoneTable;
	}

	public void setZoneTable(Vector<Zone> zoneTable) {
		this.zoneTable.clear();
		for (Zone zn : zoneTable) {
			for(Loop lp : zn.getGLoops()) {
				// Loop id 1 maps to channel index 0, and loops with an id of 0 or less are
				// skipped, so one zone can yield several entries.
				int chset = lp.getLoopId()-1;
				if(chset >= 0) {
					for (int i = 0; i < lp.getNumGroups(0); i++) {
						NodeGroup ng = lp.getNodeGroupIdx(i);
						if (ng != null) {
							int lpset = ng.getInterfaceNode().getLoopNo();
							ZoneSerialized zns = new ZoneSerialized(zn.getZoneId());
							zns.setChLp(chset, lpset);
							this.zoneTable.add(zns);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the zone of the first matching entry in insertion order, or -1 when nothing matches
	 * or the table is empty.
	 */
	public int getZone(int ch, int lp) {
		int retzn = -1;
		
		for (ZoneSerialized zn : this.zoneTable) {
			int lpchk = zn.getLoop(ch);
			if(lpchk == lp) {
				retzn = zn.getZone();
				break;
			}
			
		}
		
		return retzn;
	}
}
