/*
 * Table model with a fixed 60 rows in two columns: a row label and the InterfaceNode mapped to
 * that row. The constructor sets the labels, and editCell puts a node into a row and tells
 * listeners that its Mapped cell changed.
 */
package za.co.tellalix.bacs.gui;

import javax.swing.table.AbstractTableModel;

import za.co.tellalix.bacs.net.InterfaceNode;

public class BacnetMappingTableDragDropModel extends AbstractTableModel
{
	public static final int INDEX=0;
	public static final int MAPPED=1;
	private static final String[] columns={ "Index", "Mapped" }; 
	private String[] index_entries;
	private InterfaceNode[] mapped_entries;
	private int maxMapping;
	
	/**
	 * Rows below tbsize get their 1-based number and the rest read Unmapped; with tbsize 3, rows 0
	 * to 2 show 1, 2, 3 and rows 3 to 59 show Unmapped. Mapped cells start as null.
	 */
	public BacnetMappingTableDragDropModel(int tbsize)
	{
		maxMapping=tbsize;
		index_entries=new String[60];
		mapped_entries=new InterfaceNode[60];
		for (int i=0; i<60;i++)
		{
			if (i<maxMapping)
			{
				index_entries[i]=""+(i+1);
			}
			else
			{
				index_entries[i]="Unmapped";
			}
		}
	}
	
	/**
	 * index must be 0 to 59, the fixed size of both arrays.
	 */
	public void editCell(int index,InterfaceNode map)
	{
		mapped_entries[index]=map;
		fireTableCellUpdated(index, MAPPED);
	}
	
	@Override
	public int getRowCount() {
		return 60;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch(columnIndex){
		case INDEX:
			return index_entries[rowIndex];
		case MAPPED:
			return mapped_entries[rowIndex];
		}
		return "";
	}
	
	public String getColumnName(int column){
		return columns [column];
	}
	
	@Override
	public Class<?> getColumnClass(int c) {
		switch(c){
			case INDEX:
				return String.class;
			case MAPPED:
				return InterfaceNode.class;
			default: return String.class;
		}
	}


	public int getMaxMapping() {
		return maxMapping;
	}

}
