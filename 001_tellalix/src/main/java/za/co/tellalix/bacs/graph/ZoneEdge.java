/*
 * Keeps an edge's label and its zone number in step. A label set through setUserObject or
 * setNumber is rewritten as "Zone n", and the changed flag tells SaveBuilder which edges to send.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.DefaultEdge;

/**
 * An edge between the ports of two diffusers (or a self edge on one port) that puts them in one
 * zone. The label is "Zone n"; the number n is read from the label, so an edge renamed in the
 * graph editor takes the number typed. Zone 0 means the diffuser is in no zone.
 */
public class ZoneEdge extends DefaultEdge {

	private int number;

	/** set when the edge is drawn or renamed in edit mode; the save sends only changed edges */
	private boolean changed;

	/**
	 * No argument constructor for the XML decoder
	 */
	public ZoneEdge() {
		this("Zone 0");
	}

	/**
	 * @param userObject the label, e.g. "Zone 3"
	 */
	public ZoneEdge(Object userObject) {
		super(userObject);
		number = parseNumber(userObject);
	}

	/**
	 * The digits of the label give the number; a label without digits gives 0.
	 */
	private static int parseNumber(Object label) {
		if (label == null)
			return 0;
		// All non-digits are dropped, so "Zone 3" gives 3 and "Zone 3b7" gives 37.
		String digits = label.toString().replaceAll("[^0-9]", "");
		if (digits.length() == 0)
			return 0;
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			// Too many digits for an int, e.g. "Zone 99999999999", fall back to 0.
			return 0;
		}
	}

	/**
	 * Takes the zone number from the new label, as the graph editor sets it.
	 */
	@Override
	public void setUserObject(Object userObject) {
		number = parseNumber(userObject);
		// The label is rebuilt from the number, so typing "12" shows "Zone 12" and typing "none"
		// shows "Zone 0".
		super.setUserObject("Zone " + number);
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
		super.setUserObject("Zone " + number);
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
