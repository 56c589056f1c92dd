/*
 * A plain JGraph edge view for ZoneEdge cells that adds nothing to how EdgeView draws or edits.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.EdgeView;

/**
 * This class represents a view of a ZoneEdge.
 */
public class ZoneEdgeView extends EdgeView {

	/**
	 * No argument constructor
	 */
	public ZoneEdgeView() {
	}

	/**
	 * Sets the cell in the constructor
	 * @param cell
	 */
	public ZoneEdgeView(Object cell) {
		super(cell);
	}
}
