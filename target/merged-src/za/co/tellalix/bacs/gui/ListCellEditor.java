package za.co.tellalix.bacs.gui;

import java.awt.Component;

import javax.swing.CellEditor;
import javax.swing.JList;

public interface ListCellEditor extends CellEditor {

	/**
	 * Returns the component that edits the list entry at index.
	 */
	Component getListCellEditorComponent(JList list, Object value,
			boolean isSelected, int index);

}
