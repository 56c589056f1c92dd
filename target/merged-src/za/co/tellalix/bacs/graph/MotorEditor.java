package za.co.tellalix.bacs.graph;

import java.awt.Component;

import javax.swing.AbstractCellEditor;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCellEditor;
import org.jgraph.graph.GraphCellEditor;

/**
 * <p>Extends JGraph's DefaultGraphCellEditor in order to plug in GraphCellEditor
 * implementation that handles view-independent editing.</p>
 *
 */
public class MotorEditor extends DefaultGraphCellEditor {

    /**
     * Factory method to create the inner GraphCellEditor
     */
    protected GraphCellEditor createGraphCellEditor() {
	// Each call creates a new editor with its own MotorEditorPanel.
	return new RealCellEditor();
    }

    /* The inner class that implements GraphCellEditor */
    private class RealCellEditor extends AbstractCellEditor implements GraphCellEditor {

	/* The motor editor panel */
	private MotorEditorPanel editorComponent = new MotorEditorPanel();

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
