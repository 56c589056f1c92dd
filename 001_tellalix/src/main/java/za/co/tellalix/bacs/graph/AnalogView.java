package za.co.tellalix.bacs.graph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.VertexView;

/**
 * This class represents a view of an AnalogNode
 */
public class AnalogView extends VertexView {

	/**
	 * The renderer for the view
	 */
	protected static AnalogRenderer renderer = 
		new AnalogRenderer();
	
	/**
	 * The cell editor for the view
	 */
	public static transient GraphCellEditor cellEditor =
		new NodeEditor();

	/**
	 * Returns the editor for the cell view that defines it as being a current
	 * cell.
	 */
	public GraphCellEditor getEditor() {
		// One editor instance serves every analog view.
		return cellEditor;
	}
	
	/**
	 * No argument constructor
	 */
	public AnalogView() {
	}
	
	/**
	 * Sets the cell in the constructor
	 * @param cell
	 */
	public AnalogView(Object cell) {
		super(cell);
	}
	
	/**
	 * @see
	 * org.jgraph.graph.VertexView#getRenderer()
	 */
	public CellViewRenderer getRenderer() {
		// The renderer is static, so every analog view paints through the same component.
		return renderer;
	}
}
