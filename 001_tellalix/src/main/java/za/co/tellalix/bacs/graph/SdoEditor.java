/*
 * Tree cell editor that builds a new SdoEditorPanel for the tree's current editing path each time
 * editing starts, and passes itself to that panel. getCellEditorValue returns null, so no value
 * flows back into the tree node.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

import za.co.tellalix.bacs.gui.SdoEditorPanel;

public class SdoEditor extends AbstractCellEditor implements TreeCellEditor {

	private SdoEditorPanel editorComponet;

	public SdoEditor() {
		super();
	}

	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row) {
		editorComponet = new SdoEditorPanel(tree.getEditingPath(),this);
		return editorComponet;
	}

	public Object getCellEditorValue() {
		return null;
	}

}
