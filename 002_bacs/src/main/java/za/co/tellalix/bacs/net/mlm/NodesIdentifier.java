/*
 * Keeps an in-memory list of NodeIdInfo entries, each found by channel, serial and tc, with an id
 * that can change, and reports each change to registered PropertyChangeListeners. Lookups scan the
 * list in insertion order and return the first match. add and getNodeIdInfoFromSerialAndTcAndId
 * call each other. A lookup asked to add a missing entry goes through add, but add's own lookup
 * never adds, so the recursion stops after one level. Each event's source is the affected entry,
 * except the clear event, whose source is this object.
 */
package za.co.tellalix.bacs.net.mlm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import za.co.tellalix.tools.LharLogger;

public class NodesIdentifier {
	public static final String strChangeProblemCount = "problemCount";
	public static final String strAddedNodeIdInfo = "addedNodeIdInfo";
	public static final String strClear = "clear";
	public static final String strChangeId = "changeId";

	/**
	 * PropertyChangeSupport skips an event whose old and new values are equal and non-null.
	 * Setting an id or problem count to its current value therefore notifies no one.
	 */
	private PropertyChangeSupport changeEvent = new PropertyChangeSupport(this);
	private ArrayList<NodeIdInfo> nodes;
	private LharLogger logger;
	public NodesIdentifier() {
		this.nodes = new ArrayList<>();
		this.logger = new LharLogger(NodesIdentifier.class);
	}
	/**
	 * The presence check ignores id. A second add with the same channel, serial and tc but a new
	 * id updates that entry's id and fires changeId instead of adding. A new entry's index is the
	 * list size before insertion, for example 0 for the first entry.
	 */
	public NodeIdInfo add(int channel, String serialNo, int tc, int id) {
		if (contains(channel, serialNo, tc, id, true) == false) {
			NodeIdInfo nodeIdInfo = new NodeIdInfo(channel, serialNo, tc, id, nodes.size());
			logger.writeWarning("***** adding " + nodeIdInfo.toString());
			nodes.add(nodeIdInfo);
			// Old and new values are both null, so this event is always delivered.
			PropertyChangeEvent changePropertyEvent = new PropertyChangeEvent(nodeIdInfo, strAddedNodeIdInfo, null, null);
			changeEvent.firePropertyChange(changePropertyEvent);
			return nodeIdInfo;
		} else {
			NodeIdInfo nodeIdInfo = getNodeIdInfoFromSerialAndTcAndId(channel, serialNo, tc, id, true, false);
			if (nodeIdInfo != null) {
				PropertyChangeEvent changePropertyEvent = new PropertyChangeEvent(nodeIdInfo, strChangeId, nodeIdInfo.id, id);
				nodeIdInfo.id = id;
				changeEvent.firePropertyChange(changePropertyEvent);
			}
			return nodeIdInfo;
		}
	}
	/**
	 * With ignoreId true, an entry matches on channel, serial and tc alone. On a miss,
	 * addNodeIdInfo true adds the entry through add, and false returns null.
	 */
	public NodeIdInfo getNodeIdInfoFromSerialAndTcAndId(int channel, String serialNo, int tc, int id, boolean ignoreId, boolean addNodeIdInfo) {
		String strTrace = String.format("[ch=%d, serial=%s, tc=%d, id=%d]", channel, serialNo, tc, id);
		NodeIdInfo returnedNodeIdInfo = null;
		for (NodeIdInfo nodeIdInfo : nodes) {
			boolean idMatches = ignoreId || nodeIdInfo.id == id;
			if (nodeIdInfo.channel == channel && nodeIdInfo.serial.equals(serialNo) && nodeIdInfo.tc == tc && idMatches) {
				returnedNodeIdInfo = nodeIdInfo;
				break;
			}
		}
		if (returnedNodeIdInfo == null && addNodeIdInfo) {
			returnedNodeIdInfo = add(channel, serialNo, tc, id);
		}
		return returnedNodeIdInfo;
	}
	public String getSerialFromChannelAndTcAndId(int channel, int tc, int id) {
 		NodeIdInfo returnedNodeIdInfo = null;
		for (NodeIdInfo nodeIdInfo : nodes) {
			if (nodeIdInfo.channel == channel  && nodeIdInfo.tc == tc && nodeIdInfo.id == id) {
				returnedNodeIdInfo = nodeIdInfo;
				break;
			}
		}
		// Needs an exact id match, unlike the serial lookups. Returns "unknown" when nothing
		// matches.
		return (returnedNodeIdInfo == null ? "unknown" : returnedNodeIdInfo.serial);
	}

	public void clear() {
		nodes.clear();
		PropertyChangeEvent property = new PropertyChangeEvent(this, strClear, null, null);
		changeEvent.firePropertyChange(property);
	}
	public boolean contains(int channel, String serial, int tc, int id, boolean ignoreId) {
		return getNodeIdInfoFromSerialAndTcAndId(channel, serial, tc, id, ignoreId, false) != null;
	}
	/**
	 * Returns a new list holding each entry's clone(), not the stored list itself.
	 */
	public ArrayList<NodeIdInfo> getAllNodes() {
		ArrayList<NodeIdInfo> clonedNodes = new ArrayList<>();
		for (NodeIdInfo nodeIdInfo : nodes) {
			clonedNodes.add(nodeIdInfo.clone());
		}
		return clonedNodes;
	}

	public int getNodesCount() {
		return nodes.size();
	}
	/**
	 * Matches while ignoring id. With addIfMissing, a missing entry is created first, which fires
	 * its added event before the problem-count event.
	 */
	public void updateProblemCount(int channel, String serialNo, int tc, int id, int problemCount, boolean addIfMissing) {
		String strTrace = String.format("[ch=%d, serial=%s, tc=%d, id=%d]", channel, serialNo, tc, id);
		logger.writeWarning(String.format("^^Updating problem count=%d for: %s", problemCount, strTrace));
		NodeIdInfo nodeIdInfo = getNodeIdInfoFromSerialAndTcAndId(channel, serialNo, tc, id, true, addIfMissing);
		if (nodeIdInfo != null) {
			PropertyChangeEvent changePropertyEvent = new PropertyChangeEvent(nodeIdInfo, strChangeProblemCount, nodeIdInfo.problemCount, problemCount);
			nodeIdInfo.problemCount = problemCount;
			changeEvent.firePropertyChange(changePropertyEvent);
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeEvent.addPropertyChangeListener(listener);
	}
	/**
	 * Sets every id to 0 one entry at a time and fires changeId for each entry whose id was not
	 * already 0.
	 */
	public void clearAllIdsDueToReset() {
		for (NodeIdInfo nodeIdinfo : nodes) {
			PropertyChangeEvent property = new PropertyChangeEvent(nodeIdinfo, strChangeId, nodeIdinfo.id, 0);
			nodeIdinfo.id = 0;
			changeEvent.firePropertyChange(property);
		}
	}

}
