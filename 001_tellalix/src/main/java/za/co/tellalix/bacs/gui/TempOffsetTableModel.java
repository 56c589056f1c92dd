/*
 * Adapts a list of ServerTempOffsetEntry objects to a JTable, one row per entry in insertion
 * order. Column indices are the constants below. Only the ACTIVE column is editable, and edits
 * there go straight to the entry's offset-enabled flag. Rows are added one at a time, removed by
 * project name or cleared all at once, and each of these changes fires a table event.
 */
package za.co.tellalix.bacs.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TempOffsetTableModel extends AbstractTableModel {

	public static final int PROJECT = 0;
	public static final int FLOOR = 1;
	public static final int SECTION = 2;
	public static final int OFFSET = 3;
	public static final int LASTOFFSETCHANGE = 4;
	public static final int ACTIVE = 5;
	/**
	 * IP is index 6 while columns holds six names, so the table shows indices 0 to 5; the IP value
	 * is read through getIp or through getValueAt with 6.
	 */
	public final static int IP = 6;
	
	private List<ServerTempOffsetEntry> temp_offset_entries = new ArrayList<ServerTempOffsetEntry>();
	/**
	 * Header names indexed by the column constants; their count is what getColumnCount reports.
	 */
	private final static String[] columns = {
		Messages.getString("TempOffsetTableModel.0"), Messages.getString("TempOffsetTableModel.1"), Messages.getString("TempOffsetTableModel.2"),  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Messages.getString("TempOffsetTableModel.3"), Messages.getString("TempOffsetTableModel.4"), Messages.getString("TempOffsetTableModel.5")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				
	

	public int getRowCount() {
		return temp_offset_entries.size();
	}

	public int getColumnCount() {
		return columns.length;
	}
	
    public  Object getValueAt(int rowIndex, int columnIndex) {
    	 switch (columnIndex) {
			 case PROJECT:   return temp_offset_entries.get(rowIndex).getProject();
			 case FLOOR:  return temp_offset_entries.get(rowIndex).getFloor();
			 case SECTION:  return temp_offset_entries.get(rowIndex).getSection();
			 case OFFSET:  return temp_offset_entries.get(rowIndex).getOffset();
			 case LASTOFFSETCHANGE: return temp_offset_entries.get(rowIndex).getLastOffsetChange();
			 case ACTIVE: return temp_offset_entries.get(rowIndex).isOffsetChangeEnabled();
			 case IP:  return temp_offset_entries.get(rowIndex).getIp();
			 default:        return null;
    	 	}
    	}
    
    public String getIp(int rowIndex)
    {
    	return temp_offset_entries.get(rowIndex).getIp();
    }

	/**
	 * Returning Boolean for ACTIVE makes JTable render and edit that column as a check box, which
	 * is why setValueAt can cast the value to Boolean.
	 */
	public Class<?> getColumnClass(int c) {
		switch(c) {
			case ACTIVE:
				return Boolean.class;
				default: return String.class;
		}
		
	}

	
    public String getColumnName(int column) {
        return columns[column];
    }


	/**
	 * Appends at the end and fires an insert for just that last index, e.g. adding a fourth entry
	 * fires rows 3 to 3.
	 */
	public boolean addRow(ServerTempOffsetEntry entry) {
		Boolean bfound = false;
		temp_offset_entries.add(entry);
		fireTableRowsInserted(temp_offset_entries.size() - 1, temp_offset_entries.size() - 1);
		return bfound;
	}

	public void removeAll() {
		temp_offset_entries.clear();
		this.fireTableDataChanged();
	}

	public boolean isCellEditable(int row, int column) {
		boolean nret = true;
		switch(column) {
			case PROJECT:
				nret = false;
				break;
			case FLOOR:
				nret = false;
				break;
			case SECTION:
				nret = false;
				break;
			case OFFSET:
				nret = false;
				break;
			case ACTIVE:
				nret = true;
				break;
			default:
				nret = false;
				break;
		}
		return nret;
	}

	/**
	 * Editing the ACTIVE cell sets the entry's offset-enabled flag.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == ACTIVE) {
			temp_offset_entries.get(row).setOffsetEnabled((Boolean) value);
			fireTableCellUpdated(row, column);
		}
	}

	/**
	 * This setter and the two below change the entry but fire no table event, so the caller must
	 * fire or repaint for the view to update.
	 */
	public void setOffset(String offset, int nrow) {
		temp_offset_entries.get(nrow).setOffset(offset);		
	}

	public void setOffsetLastUpdated(String smsg, int nrow) {
		temp_offset_entries.get(nrow).setLastOffsetChange(smsg);	
	}	
	
	public void setActive(int nrow, boolean bactive) {
		temp_offset_entries.get(nrow).setOffsetEnabled(bactive);
	}	
	
	/**
	 * Each call to existProjectAndRemove drops one match, so the loop runs until none is left;
	 * with projects A, B, A it removes index 0, then the remaining A, then gets false, and fires
	 * one data-changed event at the end.
	 */
	public void removeProject(String sprj) {
		while (existProjectAndRemove(sprj));
		fireTableDataChanged();
	}
	
	public boolean existProjectAndRemove(String project) {
		Boolean bfound = false;
		// The break right after remove is needed: continuing a for-each over a list that was just
		// modified would throw ConcurrentModificationException.
		for (ServerTempOffsetEntry offset_entry : temp_offset_entries) {
			if (offset_entry.getProject().equals(project)) {
				bfound = true;
				temp_offset_entries.remove(offset_entry);
				break;
			}
		}
		return bfound;
	}

}
