/*
 * Supplies JGraph with the in-place editor for diffuser cells. DefaultGraphCellEditor calls
 * createGraphCellEditor to get its inner editor. The RealCellEditor made there hands JGraph a
 * DiffuserEditorPanel that is bound to that same editor, so the panel can end the edit. Every cell
 * shares that one panel.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Component;

import javax.swing.AbstractCellEditor;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCellEditor;
import org.jgraph.graph.GraphCellEditor;

/**
 * <p>Extends JGraph's DefaultGraphCellEditor in order to plug in GraphCellEditor
 * implementation that edits a diffuser through the DiffuserEditorPanel.</p>
 *
 */
public class DiffuserEditor extends DefaultGraphCellEditor {

    /**
     * Factory method to create the inner GraphCellEditor
     */
    protected GraphCellEditor createGraphCellEditor() {
	// Each call creates a new editor with its own DiffuserEditorPanel.
	return new RealCellEditor();
    }

    /* The inner class that implements GraphCellEditor */
    private class RealCellEditor extends AbstractCellEditor implements GraphCellEditor {

	/* The diffuser editor panel; its Cancel button ends editing through this editor */
	private DiffuserEditorPanel editorComponent = new DiffuserEditorPanel(this);

	/*
	 * Returns the component that does the editing
	 */
	public Component getGraphCellEditorComponent(JGraph graph,
 Object value, boolean isSelected) {

	    // The same panel is returned for every cell; graph, value and selection are not used.
	    return editorComponent;
	}


	public Object getCellEditorValue() {

	    // Always returns null.
	    return null;
	}

    }
}
