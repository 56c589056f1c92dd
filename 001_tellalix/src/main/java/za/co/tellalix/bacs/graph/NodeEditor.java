package za.co.tellalix.bacs.graph;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCellEditor;
import org.jgraph.graph.GraphCellEditor;

/**
 * <p>Extends JGraph's DefaultGraphCellEditor in order to plug in GraphCellEditor
 * implementation that handles view-independent editing.</p>
 *
 */
public class NodeEditor extends DefaultGraphCellEditor {

    /**
     * Factory method to create the inner GraphCellEditor
     */
    protected GraphCellEditor createGraphCellEditor() {
	// Each call creates a new editor with its own NodeEditorPanel.
	return new RealCellEditor();
    }

    /* The inner class that implements GraphCellEditor */
    private class RealCellEditor extends AbstractCellEditor implements GraphCellEditor {

	/* The node editor panel */
	private NodeEditorPanel editorComponent = new NodeEditorPanel(0,this);

	/*
	 * Returns the component that does the editing
	 */
	public Component getGraphCellEditorComponent(JGraph graph, Object value, boolean isSelected) {

	    // Only a NodeGraphCell fills the panel; any other value shows the panel with whatever it
	    // held before.
	    if (value instanceof NodeGraphCell) {
		editorComponent.installAttributes((NodeGraphCell)value);
	    }

			// The border is read from the look and feel on every call.
			Border aBorder = UIManager.getBorder("Tree.editorBorder");
      editorComponent.setBorder(aBorder);
		return editorComponent;
	}

	public Object getCellEditorValue() {

	    // Always returns null.
	    return null;
	}
	
    }
}
