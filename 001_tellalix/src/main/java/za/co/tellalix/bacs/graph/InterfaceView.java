/*
 * Gives JGraph the vertex view for interface nodes, returning one InterfaceRenderer to paint them
 * and one MotorEditor to edit them.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.VertexView;

/**
 * The InterfaceView class defines the view object for interface nodes.
 */
public class InterfaceView extends VertexView {
	/**
	 * Static, so every InterfaceView paints through this one panel, which installAttributes
	 * refills for each cell.
	 */
	protected static InterfaceRenderer renderer = new InterfaceRenderer();

	public transient static GraphCellEditor cellEditor = new MotorEditor();
	@Override
	public GraphCellEditor getEditor() {
		return cellEditor;
	}
	public InterfaceView() {
		super();
	}

	public InterfaceView(Object cell) {
		super(cell);
	}

	public CellViewRenderer getRenderer() {
		return renderer;
	}

}
