/*
 * Keeps the node groups of one loop in insertion order and records the channel of the group most
 * recently added. Every member is synchronized on the instance, so lookups, additions and reset do
 * not interleave.
 */
package za.co.tellalix.bacs.net;

import java.util.Iterator;
import java.util.Vector;

public class Loop {
	private int gLoopId = -1;
	private int gGroupCh = -1;
	private Vector<NodeGroup> gNodeGroups;

	public Loop(int pLoopId) {
		setLoopId(pLoopId);
		gNodeGroups = new Vector<NodeGroup>();
	}

	public synchronized void setLoopId(int pLoopId) {
		gLoopId = pLoopId;
	}

	public synchronized int getLoopId() {
		return gLoopId;
	}

	public synchronized void addNodeGroup(NodeGroup pNg) {
		// Group ids stay unique here: a group whose id is already present is dropped, and the
		// stored channel is left unchanged.
		if(getNodeGroup(pNg.getGroupId()) == null) {
			gNodeGroups.add(pNg);
			gGroupCh = pNg.getChannelId();
		}
	}
	
	public synchronized void addZnNodeGroup(NodeGroup pNg) {
		// No duplicate check here, so two groups may share an id; getNodeGroup then returns the
		// earlier one.
		gNodeGroups.add(pNg);
		gGroupCh = pNg.getChannelId();
	}
	
	public synchronized String toString() {
		return "Loop " + gLoopId;
	}

	public synchronized NodeGroup getNodeGroup(int pGroupId) {
		NodeGroup ng;
		for(Iterator<NodeGroup> it = gNodeGroups.iterator(); it.hasNext();) {
			ng = it.next();
			if (ng.getGroupId() == pGroupId) return ng; 
		}
		return null;
	}
        
        public synchronized NodeGroup getNodeGroupIdx(int idx) {
            NodeGroup retng = null;
            if(gNodeGroups.size() > idx)  retng = gNodeGroups.get(idx);
            return retng;
        }

	public synchronized int getNumGroups(int pGroupId) {
		return gNodeGroups.size();
	}
	
	public synchronized void reset() {
		for(NodeGroup ng : gNodeGroups) {
			ng.reset();
		}
		gNodeGroups.clear();
	}

}
