/*
 * Holds a zone number and the loops assigned to it. Every method is synchronized on the zone. Both
 * lookups match a channel to the loop whose id equals the channel id plus one.
 */
package za.co.tellalix.bacs.net;

import java.util.Collection;
import java.util.Vector;

public class Zone {

	private int gZoneId;
	private Vector<Loop> gLoops;

	public Zone(int pZoneId) {
		gZoneId = -1;
		setZoneId(pZoneId);
		gLoops = new Vector<Loop>();
	}

	public Zone(int pZoneId, Collection<Loop> pLoops) {
		this(pZoneId);
		gLoops.addAll(pLoops);
	}

	public synchronized void setZoneId(int pZoneId) {
		this.gZoneId = pZoneId;
	}

	public synchronized int getZoneId() {
		return gZoneId;
	}

	public synchronized void addLoop(Loop pLoop) {
		// Duplicates are skipped through contains, which compares loops with Loop.equals.
		if (!gLoops.contains(pLoop)) {
			gLoops.add(pLoop);
		}
	}

	public synchronized void removeNodeLoop(Loop pLoop) {
		if (gLoops.contains(pLoop)) {
			gLoops.remove(pLoop);
		}
	}

	@Override
	public synchronized String toString() {
		return "Zone " + gZoneId;
	}

	/**
	 * Returns the live vector rather than a copy, so changes made through it do not take the
	 * zone's lock.
	 */
	public synchronized Vector<Loop> getGLoops() {
		return gLoops;
	}
	public synchronized boolean ngInZoneLoop( NodeGroup ng){
		// Returns true when a loop on the group's channel holds a node group whose interface node
		// has the same serial number as the given group's; the scan continues after a match.
		boolean bret = false;
		int lpid = ng.getChannelId()+1;
		for(int i = 0 ; i < gLoops.size() ; i++){
			Loop lp = gLoops.get(i);
			if( lp.getLoopId() ==lpid){
				for(int j = 0 ; j < lp.getNumGroups(i) ; j++){
					NodeGroup tstng = lp.getNodeGroupIdx(j);
					if(tstng != null){
						if(tstng.getInterfaceNode().getSerialNo().equals(ng.getInterfaceNode().getSerialNo())) {
							bret = true;
						}
					}
				}
			}
		}
		return bret;
	}
	public synchronized int getLoopOnCh(int ch){
		// Returns the loop number of the first group's interface node on the first loop for
		// channel ch that has groups, or -1 when no such loop exists.
		int lp = -1;
		for(int i = 0 ; i < gLoops.size() ; i++){
			Loop tlp = gLoops.get(i);
			if( tlp.getLoopId() == ch+1){
				if( gLoops.get(i).getNumGroups(0) > 0){
					lp = gLoops.get(i).getNodeGroupIdx(0).getInterfaceNode().getLoopNo();
					break;
				}
			}
		}
		return lp;
	}
}
