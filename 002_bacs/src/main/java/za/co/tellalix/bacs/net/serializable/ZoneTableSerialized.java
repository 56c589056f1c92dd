/*
 * Flattens zone definitions into a list of ZoneSerialized entries, one for each non-null node
 * group on each loop of each zone, and looks up a zone id by channel and loop number. setZoneTable
 * must fill the table before getZone can match anything. Until then, or when nothing matches,
 * getZone returns -1.
 */
package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import za.co.tellalix.bacs.net.mlm.Loop;
import za.co.tellalix.bacs.net.mlm.NodeGroupBase;
import za.co.tellalix.bacs.net.mlm.Zone;

/**
 * Serializable form of the complete zone definition
 *
 */
public class ZoneTableSerialized implements Serializable {
	private static final long serialVersionUID = -5200661119725165646L;
	private Vector<ZoneSerialized> zoneTable = new Vector<ZoneSerialized>();
	
	public ZoneTableSerialized () {
		
	}

	/**
	 * @return the zoneTable
	 */
	public Vector<ZoneSerialized> getZoneTable() {
		return zoneTable;
	}

	public void setZoneTable(Iterator<Zone> iterator) {
		// Clearing first makes each call replace the table rather than append to it.
		zoneTable.clear();
		while (iterator.hasNext()) {
			Zone zone = iterator.next();
			for (Loop l : zone.getLoops()) {
				// The channel is the 1-based loop number minus one, and it is used as an index
				// into the four-entry array of ZoneSerialized. A loop number of 0 or below gives a
				// negative channel, and that loop is skipped.
				int ch = l.getLoopNumber() - 1;
				if (ch >= 0) {
					for (int i=0; i < l.getNumGroups(); i++) {
						NodeGroupBase nodeGroupBase = l.getNodeGroupByArrayIndex(i);
						if (nodeGroupBase != null) {
							int lp = nodeGroupBase.gextHostNode().getLoopNo();
							// Each group gets its own entry with only this channel set. The other
							// channels keep the value 0.
							ZoneSerialized zs = new ZoneSerialized(zone.getZoneId());
							zs.setChLp(ch, lp);
							zoneTable.add(zs);
						}
					}
				}
			}
			
		}
	}
	
	public int getZone(int ch, int lp) {
		int ret = -1;
		for (ZoneSerialized zs : zoneTable) {
			// The first matching entry wins. Channels that were never set hold 0, so an entry
			// created for channel 1 with loop 3 also matches getZone(0, 0).
			if (zs.getLoop(ch) == lp) {
				ret = zs.getZone();
				break;
			}
		}
		return ret;
	}
	
}
