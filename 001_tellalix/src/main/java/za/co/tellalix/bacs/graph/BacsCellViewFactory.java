/*
 * Picks a view class for each vertex by its runtime type. The instanceof checks run in order, and
 * the first one that matches decides the view. Every edge gets a ZoneEdgeView and every port a
 * DiffuserPortView.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.PortView;
import org.jgraph.graph.VertexView;

/**
 * This class creates views for the BACS visual elements.
 */
public class BacsCellViewFactory extends DefaultCellViewFactory {

	/**
	 * @see
	 * org.jgraph.graph.DefaultCellViewFactory#createVertexView(java.lang.Object)
	 */
	protected VertexView createVertexView(Object cell) {
//		 Returns a CellView depending on the cell's type
		if (cell instanceof InterfaceGraphCell)
			return new InterfaceView(cell);
		if (cell instanceof AnalogGraphCell)
			return new AnalogView(cell);
		if (cell instanceof WallGraphCell)
			return new WallView(cell);
		if (cell instanceof FlowGraphCell)
			return new FlowView(cell);
		if (cell instanceof DiffuserGraphCell)
			return new DiffuserView(cell);
	    // A cell of any other type, or a null cell, falls through to the plain VertexView.
	    return new VertexView(cell);
	}

	/**
	 * @see
	 * org.jgraph.graph.DefaultCellViewFactory#createEdgeView(java.lang.Object)
	 */
	protected EdgeView createEdgeView(Object cell) {
		// The edge view does not depend on the cell's type.
		return new ZoneEdgeView(cell);
	}

	/**
	 * @see
	 * org.jgraph.graph.DefaultCellViewFactory#createPortView(java.lang.Object)
	 */
	protected PortView createPortView(Object cell) {
		return new DiffuserPortView(cell);
	}

}
