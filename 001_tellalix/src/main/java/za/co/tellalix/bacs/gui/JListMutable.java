/*
 * Adds in-place editing to a JList. A click asks editCellAt to lay the editor component over the
 * entry, and the list then listens to the editor. editingStopped writes the editor's value to the
 * MutableListModel before removeEditor takes the overlay down. editorComp and editingIndex
 * describe the one edit in progress and are set and cleared together.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JList;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * A JList whose entries can be edited in place when its model is a MutableListModel. The editor
 * (a ListCellEditor) is laid over the entry; when editing stops its value is written back to the
 * model with setValueAt, when it is cancelled the entry stays as it was.
 */
@SuppressWarnings("serial")
public class JListMutable extends JList implements CellEditorListener {
	private ListCellEditor editor;
	private Component editorComp;
	/**
	 * -1 while no entry is being edited.
	 */
	private int editingIndex = -1;

	public JListMutable(MutableListModel dataModel) {
		super(dataModel);
		// With no layout manager, the editor keeps the cell bounds that editCellAt gives it.
		setLayout(null);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex returns the nearest entry even for a click below the last one,
				// so the bounds check limits edits to clicks on an entry.
				if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
					editCellAt(index, e);
				}
			}
		});
	}

	public void setListCellEditor(ListCellEditor editor) {
		this.editor = editor;
	}

	public ListCellEditor getListCellEditor() {
		return editor;
	}

	public boolean isEditing() {
		return editorComp != null;
	}

	public int getEditingIndex() {
		return editingIndex;
	}

	/**
	 * Starts editing the entry at index if the model allows it and the editor accepts the event
	 * (the text editor wants a double click). An edit in progress is stopped first.
	 */
	public boolean editCellAt(int index, EventObject e) {
		if (editor == null) {
			return false;
		}
		// Stopping an edit in progress fires editingStopped, which saves and removes it; if the
		// editor refuses to stop, the new edit is not started.
		if (isEditing() && !editor.stopCellEditing()) {
			return false;
		}
		if (index < 0 || index >= getModel().getSize()) {
			return false;
		}
		if (!((MutableListModel) getModel()).isCellEditable(index) || !editor.isCellEditable(e)) {
			return false;
		}
		editorComp = editor.getListCellEditorComponent(this, getModel().getElementAt(index),
				isSelectedIndex(index), index);
		editingIndex = index;
		Rectangle r = getCellBounds(index, index);
		editorComp.setBounds(r);
		add(editorComp);
		editorComp.validate();
		// The listener is added for each edit and removed in removeEditor, so the list is
		// registered only once at a time.
		editor.addCellEditorListener(this);
		editorComp.requestFocusInWindow();
		repaint(r);
		return true;
	}

	public void removeEditor() {
		if (editorComp == null) {
			return;
		}
		editor.removeCellEditorListener(this);
		remove(editorComp);
		// The bounds are read before editingIndex is reset; getCellBounds gives null if the index
		// no longer exists.
		Rectangle r = getCellBounds(editingIndex, editingIndex);
		editorComp = null;
		editingIndex = -1;
		if (r != null) {
			repaint(r);
		}
		// Focus goes back to the list once the editor component is gone.
		requestFocusInWindow();
	}

	public void editingStopped(ChangeEvent e) {
		// The value is written before removeEditor clears editingIndex, which the write needs.
		if (editorComp != null) {
			((MutableListModel) getModel()).setValueAt(editor.getCellEditorValue(), editingIndex);
			removeEditor();
		}
	}

	public void editingCanceled(ChangeEvent e) {
		removeEditor();
	}
}
