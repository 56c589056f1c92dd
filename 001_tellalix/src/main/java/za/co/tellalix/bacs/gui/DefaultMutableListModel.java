/*
 * Lets JListMutable write edited values straight back into a DefaultListModel.
 */
package za.co.tellalix.bacs.gui;

import javax.swing.DefaultListModel;

/**
 * A DefaultListModel whose entries may all be edited in a JListMutable.
 */
@SuppressWarnings("serial")
public class DefaultMutableListModel extends DefaultListModel implements MutableListModel {

	public boolean isCellEditable(int rowIndex) {
		return true;
	}

	/**
	 * set replaces the entry and notifies the list; an index outside the list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	public void setValueAt(Object aValue, int rowIndex) {
		set(rowIndex, aValue);
	}
}
