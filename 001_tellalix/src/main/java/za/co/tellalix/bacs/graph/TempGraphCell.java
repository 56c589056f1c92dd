/*
 * Graph cell for a TempNode that takes all attributes and port lookup from NodeGraphCell.
 */
package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.TempNode;

public class TempGraphCell extends NodeGraphCell {

	public TempGraphCell(TempNode w) {
		super(w);

	}

}
