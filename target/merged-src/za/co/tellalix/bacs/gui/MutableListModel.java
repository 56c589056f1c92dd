package za.co.tellalix.bacs.gui;

import javax.swing.ListModel;

/**
 * The ListModel interface is supplemented with methods which updates the list.
 * The classes implementing this interface is able to receive cell editing 
 * actions from gui.
 */
public interface MutableListModel extends ListModel {
	/**
	 * @param rowIndex index of the cell
	 * @return returns true if the cell may be edited.
	 */
	public abstract boolean isCellEditable(int rowIndex);
	
	/**
	 * @param aValue new value of the cell
	 * @param rowIndex index where the cell is located on X
	 */
	public abstract void setValueAt(Object aValue, int rowIndex);
}
