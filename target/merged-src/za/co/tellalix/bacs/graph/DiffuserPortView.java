package za.co.tellalix.bacs.graph;

import org.jgraph.graph.PortView;

public class DiffuserPortView extends PortView {

	/**
	 * Constructor
	 * @param cell
	 */
	public DiffuserPortView(Object cell) {
		super(cell);
		// Applies to every port, since the factory creates this view for all ports.
		setPortSize(20);
	}
}
