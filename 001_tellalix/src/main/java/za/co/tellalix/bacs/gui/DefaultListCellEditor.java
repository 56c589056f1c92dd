/*
 * Adapts Swing's DefaultCellEditor to JListMutable's ListCellEditor, reusing its text field, its
 * click-count rule and its stop and cancel events.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Edits a list entry in a text field: a double click starts editing, Enter ends it.
 */
@SuppressWarnings("serial")
public class DefaultListCellEditor extends DefaultCellEditor implements ListCellEditor {

	public DefaultListCellEditor(JTextField textField) {
		super(textField);
	}

	public Component getListCellEditorComponent(JList list, Object value, boolean isSelected, int index) {
		// The one text field is refilled with the entry's value and returned for every index.
		delegate.setValue(value);
		return editorComponent;
	}
}
