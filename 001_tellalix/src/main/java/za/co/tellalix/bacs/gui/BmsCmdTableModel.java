/*
 * Table model over a list of ServerBmsCmdEntry, one entry per row, with each column read from a
 * getter of that entry. addRow appends, and removeAll and removeProject drop rows, each firing its
 * table event. A checkbox edit of Active arrives in setValueAt and sets the entry's enabled flag.
 */
package za.co.tellalix.bacs.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class BmsCmdTableModel extends AbstractTableModel
{
	public static final int PROJECT=0;
	public static final int FLOOR=1;
	public static final int SECTION=2;
	public static final int BMSCMD=3;
	public static final int LASTBMSCMDCHANGE=4;
	public static final int ACTIVE=5;
	/**
	 * IP is one past the last name in columns, so getColumnCount leaves it out and a JTable never
	 * asks for it; its value is read through getIp.
	 */
	public static final int IP=6;
	private List<ServerBmsCmdEntry> bmscmd_entries=new ArrayList<ServerBmsCmdEntry>();
	private static final String[] columns={"Project","Floor","Section", "BmsCmd","Last BmsCmd change", "Active" }; 
	
	
	@Override
	public int getRowCount() {
		return bmscmd_entries.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex){
		case PROJECT:
			return bmscmd_entries.get(rowIndex).getProject();
		case FLOOR:
			return bmscmd_entries.get(rowIndex).getFloor();
		case SECTION:
			return bmscmd_entries.get(rowIndex).getSection();
		case BMSCMD:
			return bmscmd_entries.get(rowIndex).getBmsCmd();
		case LASTBMSCMDCHANGE:
			return bmscmd_entries.get(rowIndex).getLastBmsCmdChange();
		case ACTIVE:
			return bmscmd_entries.get(rowIndex).isBmsCmdChangeEnabled();
		case IP:
			return bmscmd_entries.get(rowIndex).getIp();
		}
		return null;
	}

	public String getIp(int rowIndex)
	{
		return bmscmd_entries.get(rowIndex).getIp();
	}
	
	/**
	 * Boolean makes a JTable draw Active as a checkbox; every other column is shown as text.
	 */
	public Class<?> getColumnClass(int c) {
		switch(c){
		case ACTIVE:
			return Boolean.class;
		default: return String.class;
		}
	}
	
	@Override
	public String getColumnName(int column){
		return columns [column];
	}
	
	/**
	 * Always returns false. Fires the insert event that lets the view and its sorter show the row.
	 */
	public boolean addRow(ServerBmsCmdEntry entry){
		Boolean bfound=false;
		bmscmd_entries.add(entry);
		fireTableRowsInserted(bmscmd_entries.size()-1, bmscmd_entries.size()-1);
		return bfound;
	}
	
	public void removeAll()
	{
		bmscmd_entries.clear();
		fireTableDataChanged();
	}
	
	/**
	 * Only Active reports editable. The edited value comes back through setValueAt.
	 */
	public boolean isCellEditable(int row, int column) {
	      boolean nret=true;
	      switch(column){
	      case BMSCMD:
	    	  nret=false;
	    	  break;
	      case ACTIVE:
	    	  nret=true;
	    	  break;
	      default:
	    	  nret=false;
	    	  break;
	      }
	      return nret;
	}
	
	/**
	 * Editing the Active cell sets the entry's enabled state.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if(column==ACTIVE){
			bmscmd_entries.get(row).setBmsCmdEnabled((Boolean)value);
			fireTableCellUpdated(row, column);
		}
	}
	
	/**
	 * Like the setters below, this changes the entry in place and fires no table event.
	 */
	public void setBmsCmd(String bmscmd, int nrow)
	{
		bmscmd_entries.get(nrow).setBmsCmd(bmscmd); 
	}
	
	public void setBmsCmdLastUpdated(String smsg, int nrow)
	{
		bmscmd_entries.get(nrow).setLastBmsCmdChange(smsg);
	}
	
	public void setActive(int nrow, boolean bactive) 
	{
		bmscmd_entries.get(nrow).setBmsCmdEnabled(bactive);
	}
	/**
	 * Each call of existProjectAndRemove removes at most one match, so the loop repeats until none
	 * is left; three rows of project A take four calls, the last returning false, then one
	 * data-changed event.
	 */
	public void removeProject(String sprj)
	{
		while(existProjectAndRemove(sprj))
		{
			
		}
		fireTableDataChanged();
	}
	
	public boolean existProjectAndRemove(String project)
	{
		Boolean bfound=false;
		for (ServerBmsCmdEntry bmscmd_entry:bmscmd_entries){
			if(bmscmd_entry.getProject().equals(project)){
				bfound=true;
				// Breaking right after the remove stops the for-each before it steps over the
				// changed list, which would otherwise throw ConcurrentModificationException.
				bmscmd_entries.remove(bmscmd_entry);
				break;
			}
		}
		return bfound;
	}

}
