/*
 * Table model listing NetworkCompareMessage results in eight columns: address, type, node channel,
 * type code and serial number, message, and old and new value. The contents are replaced with
 * initialize, extended with addAll and emptied with clear, and each of these fires a whole-table
 * change. Column classes follow the values in the first row. setColumnWidths sizes each column
 * from its header and a sample string.
 */
package za.co.tellalix.bacs.gui;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

/**
 * The NetworkErrorTableModel is a table models for the errors in the comming fromMestwork compare
 */
public class NetworkErrorTableModel extends AbstractTableModel {
	/**
	 * The model keeps its own list; initialize and addAll copy the given elements into it, so
	 * later changes to the caller's list are not shown.
	 */
	private List<NetworkCompareMessage> mesgs = new ArrayList<NetworkCompareMessage>();
	private static final String[] columns =new String[]{
			Messages.getString("NetworkErrorTableModel.0"),		//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.1"),		//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.2"),	//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.3"),	//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.4"),	//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.5"),	//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.6"),	//$NON-NLS-1$
			Messages.getString("NetworkErrorTableModel.7"),	//$NON-NLS-1$
	};
	
	/**
	 * @param mgs
	 */
	public void initialize(List<NetworkCompareMessage> mgs){
		mesgs.clear();
		mesgs.addAll(mgs);
		// A TableModelEvent built from the source alone tells listeners that every row may have
		// changed.
		this.fireTableChanged(new TableModelEvent(this));
	}
	/*
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return columns.length;
	}
	/*
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return columns[column];
	}
	/*
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return mesgs.size();
	}
	/*
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		switch(columnIndex){
		case 0:
			return mesgs.get(rowIndex).getIp();
		case 1:
			return mesgs.get(rowIndex).getType();
		case 2:
			// The channel is shown counting from one, so a stored channel 0 appears as 1.
			return mesgs.get(rowIndex).getNode().getChannelNumber()+1;
		case 3:
			return mesgs.get(rowIndex).getNode().getTypeCode();
		case 4:
			return mesgs.get(rowIndex).getNode().getSerialNumber();
		case 5:
			return mesgs.get(rowIndex).getMsg();
		case 6:
			return mesgs.get(rowIndex).getOldValue();
		case 7:
			return mesgs.get(rowIndex).getNewValue();
			
			
		}
		return null;
	}
	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int c) {
		// The class comes from the first row; with no rows or a null value in row 0,
		// the default column class is used.
		Object value = getRowCount() == 0 ? null : getValueAt(0, c);
		// The class of the first row's value decides the renderer, so a numeric value there gives
		// the column JTable's number renderer.
		return value == null ? super.getColumnClass(c) : value.getClass();
	}
	/**
	 * @param table
	 */
	public void setColumnWidths(JTable table) {
		FontMetrics metrics = table.getFontMetrics(table.getFont());
		// The margin is added on top of the larger of header width and sample width.
		int margin = 5;

		for (int i = 0; i<table.getColumnModel().getColumnCount(); i++){
			int valueWith = 0;
			String colomName=table.getColumnName(i);
			// Four trailing spaces widen the header measurement a little.
			final int nameWidth = metrics.stringWidth(colomName+"    ");
			switch(i){
				// A header measuring 40 pixels against a sample measuring 90 gives a preferred
				// width of 90 + 5 = 95.
				case 0:{valueWith=metrics.stringWidth("192.168.123.123");}break;
				case 1:{valueWith=metrics.stringWidth("WARNING");}break;
				// Case 2 falls through to case 3 and case 5 to case 6, so those pairs share a
				// sample string.
				case 2:
					case 3:{valueWith=metrics.stringWidth("001");}break;
				case 4:{valueWith=metrics.stringWidth("000000001");}break;
				case 5:					
				case 6:{valueWith=metrics.stringWidth("10000000000000000");}break;		
				case 7:{valueWith=metrics.stringWidth("10000000000000000");}break;
			}
			
			table.getColumnModel().getColumn(i).setPreferredWidth(Math.max(nameWidth, valueWith)+margin);
			// Every column except the message column is capped at its preferred width, so only the
			// message column grows when the table widens.
			if(i!=5)
				table.getColumnModel().getColumn(i).setMaxWidth(Math.max(nameWidth, valueWith)+margin);
		}
	}
	/**
	 * @param idx  
	 * @return NetworkCompareMessage
	 */
	public NetworkCompareMessage getRow(int idx) {
		// An index outside the list throws IndexOutOfBoundsException.
		return mesgs.get(idx);
	}
	/**
	 * @param mgs
	 */
	public void addAll(List<NetworkCompareMessage> mgs) {
		mesgs.addAll(mgs);
		// Appending fires a whole-table change rather than an insertion of the new rows only.
		fireTableChanged(new TableModelEvent(this));
	}
	public void clear() {
		// Empties the list and tells listeners the whole table changed.
		mesgs.clear();
		fireTableChanged(new TableModelEvent(this));
	}
}
