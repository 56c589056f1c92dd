/*
 * A vertex view for diffuser cells. Its renderer and cell editor are held in static fields, so
 * every DiffuserView shares the same two objects.
 */
package za.co.tellalix.bacs.graph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphCellEditor;
import org.jgraph.graph.VertexView;

public class DiffuserView extends VertexView {
	protected static DiffuserRenderer renderer = new DiffuserRenderer();
	public static transient GraphCellEditor cellEditor = new DiffuserEditor();


	@Override
	public GraphCellEditor getEditor() {
		return cellEditor;	
	} 

	
	public DiffuserView(){
		super();
	}

	public DiffuserView(Object cell){
		super(cell);	
	}
	
	public CellViewRenderer getRenderer(){
		return renderer;
	}
}
