/*
 * Backs a Swing table with a list of ServerSetpointEntry rows, one entry per row in insertion
 * order. getValueAt maps each column constant to an entry getter, and only the Active column can
 * be edited, which writes the entry's change-enabled flag. Rows are appended one at a time and
 * removed either all together or by project name, with a table event fired so the view refreshes.
 */
package za.co.tellalix.bacs.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SetpointTableModel extends AbstractTableModel {
    /**
     * Column indices used by getValueAt and getColumnClass. Only six header names exist, so
     * getColumnCount is 6 and IP (index 6) is reached only through getValueAt or getIp.
     */
    public static final int PROJECT = 0;
    public static final int FLOOR=1;
    public static final int SECTION = 2;
    public static final int SETPOINT = 3;
    public static final int LASTSPCHANGE = 4;
    public static final int ACTIVE = 5;
    public static final int IP = 6;


    private List<ServerSetpointEntry> sp_entries = new ArrayList<ServerSetpointEntry>();
    /**
     * Header names are read from the Messages keys .0 to .5, in the same order as constants 0 to
     * 5.
     */
    private static final String[] columns = {Messages.getString("SetpointTableModel.0"),Messages.getString("SetpointTableModel.1"),Messages.getString("SetpointTableModel.2"),Messages.getString("SetpointTableModel.3"),Messages.getString("SetpointTableModel.4"),Messages.getString("SetpointTableModel.5")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    
    @Override
    public int getRowCount() {
            return sp_entries.size();
    }

    @Override
    public int getColumnCount() {
            return columns.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case PROJECT:
                return sp_entries.get(rowIndex).getProject();
        case FLOOR:
                return sp_entries.get(rowIndex).getFloor();
        case SECTION:
                return sp_entries.get(rowIndex).getSection();	
        case SETPOINT:
                return sp_entries.get(rowIndex).getSetpoint();
        case LASTSPCHANGE:
                return sp_entries.get(rowIndex).getLastSpChange();
        case ACTIVE:
                // Returns a Boolean, matching getColumnClass, so a JTable shows this column as a
                // checkbox.
                return sp_entries.get(rowIndex).isSpChangeEnabled();
        case IP:
                return sp_entries.get(rowIndex).getIp();
	default:
				break;
        }
        // Any index without a case gives null.
        return null;
    }
    
    /**
     * The row is a model index, so a sorted view must convert its row index first.
     */
    public String getIp(int rowIndex) {
        return sp_entries.get(rowIndex).getIp();
    }

    @Override
    public Class<?> getColumnClass(int c) {
            switch (c) {
            case ACTIVE:
                    return Boolean.class;
            default:
                    return String.class;
            }
    }

    @Override
    public String getColumnName(int column) {
            // A column outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            return columns[column];
    }

    public boolean addRow(ServerSetpointEntry entry) {
            Boolean bfound = false;
            // Always returns false. The insert event lets the view and its sorter show the row.
            sp_entries.add(entry);
            // The new row is always last, so both ends of the insert event are size-1; for
            // example, adding to 3 rows fires an insert for row 3.
            fireTableRowsInserted(sp_entries.size()-1, sp_entries.size()-1);
            return bfound;

    }

    /**
     * Clears complete table 
     */
    public void removeAll() {
            sp_entries.clear();
            // One data-changed event after clearing makes the view drop every row.
            fireTableDataChanged();
    }

    /**
     * Only the active column is editable; the edited value comes back through setValueAt.
     */
    public boolean isCellEditable(int row, int column) {
        boolean nret=true;
        switch (column) {
        case ACTIVE:
        	nret=true;
		break;
	case SETPOINT:
		nret = false;
		break;
	default:
		nret=false;
	}
	return nret;    	
    }
    
    /**
     * Editing the active column sets that row's enabled flag.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        // Edits to any other column are ignored, and the value must be a Boolean or the cast
        // fails.
        if(column==ACTIVE){
        	sp_entries.get(row).setSpChangeEnabled((Boolean)value);
        	fireTableCellUpdated(row, column);
        }
    }
    
    public void setSetpoint(String sp,int nrow){
    	// The three setters below change the entry but fire no table event, so the caller must
    	// refresh the view.
    	sp_entries.get(nrow).setSetpoint(sp);
    }
    
    public void setSpLastUpdated(String smsg,int nrow){
    	sp_entries.get(nrow).setLastSpChange(smsg);
    }

    public void setActive(int nrow,boolean bactive){
    	sp_entries.get(nrow).setSpChangeEnabled(bactive);
    }
    
    /**
     * Removes every entry of the given project
     * @param sprj
     */
    public void removeProject(String sprj){
        while(existProjectAndRemove(sprj));
        // Removal repeats until no entry matches, then one event is fired. For example, three rows
        // of project "P" take three successful passes and one false pass.
        fireTableDataChanged();
    }
    
    /**
     * Removes the first entry of the given project
     * @param project
     * @return true if an entry was removed
     */
    public boolean existProjectAndRemove(String project){
        Boolean bfound=false;
        for(ServerSetpointEntry spentry:sp_entries){
            if(spentry.getProject().equals(project)){
                  bfound=true;
                  // The break right after remove stops the for-each loop so its iterator is not
                  // used again on the changed list.
                  sp_entries.remove(spentry);
                  break;
            }
        } 
        return bfound;
    }
}
