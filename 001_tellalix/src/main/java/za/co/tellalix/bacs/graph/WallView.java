/*
 * Gives wall stat cells a vertex view whose renderer and editor are shared statics. Every WallView
 * paints through one WallRenderer and edits through one NodeEditor. The renderer's installed state
 * therefore belongs to whichever cell was installed last.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.VertexView;

/**
 * This class represents a view of a WallStatNode
 */
public class WallView extends VertexView {

	/**
	 * The renderer for the view
	 */
	protected static WallRenderer renderer = 
		new WallRenderer();
	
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
		// One editor instance serves every wall view.
		return cellEditor;
	}
	
	/**
	 * No argument constructor
	 */
	public WallView() {
	}
	
	/**
	 * Sets the cell in the constructor
	 * @param cell
	 */
	public WallView(Object cell) {
		super(cell);
	}
	
	/**
	 * @see
	 * org.jgraph.graph.VertexView#getRenderer()
	 */
	public CellViewRenderer getRenderer() {
		// The renderer is static, so every wall view paints through the same component.
		return renderer;
	}
}
