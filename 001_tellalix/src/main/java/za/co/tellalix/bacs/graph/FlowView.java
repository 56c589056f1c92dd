/*
 * Vertex view for flow cells: every instance returns the one static FlowRenderer, so all flow
 * cells paint through the same panel, and getEditor returns a shared static editor that is null
 * unless assigned elsewhere.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.VertexView;

public class FlowView extends VertexView {

    protected static FlowRenderer renderer = new FlowRenderer();
    
    /** get the editor for this @see VertexView
     */
    public transient static GraphCellEditor cellEditor = null;
    public GraphCellEditor getEditor() 
    {
	return cellEditor;
    }

    
    public FlowView () 
    {    }

    /** constructor @see VertexView
     */
    public FlowView (Object cell)       
    { 
	super(cell);        
    }
    
    /** get the renderer
     */
    public CellViewRenderer getRenderer() 
    {        
	return renderer;            
    }
    
}
