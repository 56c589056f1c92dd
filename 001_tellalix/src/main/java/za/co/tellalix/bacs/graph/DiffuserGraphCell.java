package za.co.tellalix.bacs.graph;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.net.NodeGroup;

/**
 * Class that represents the graph element for a physical device.
 */
public class DiffuserGraphCell extends DefaultGraphCell {

	/**
	 * Constructor
	 */
	public DiffuserGraphCell(NodeGroup ng) {
		// The NodeGroup becomes the cell's user object.
		super(ng);
		// Set the attributes 
		setDefaults();
	}

	/**
	 * Sets the default attributes of the cell
	 */
	private void setDefaults() {
		// This leaves 10 pixels of inset inside the cell.
		GraphConstants.setInset(this.getAttributes(), 10);
		// The label sits at the top, leaving the space below free.
		GraphConstants.setVerticalTextPosition(this.getAttributes(), SwingConstants.TOP);
		// Add a border
		GraphConstants.setBorder(this.getAttributes(), BorderFactory.createLineBorder(Color.BLACK, 1));
	}
}
