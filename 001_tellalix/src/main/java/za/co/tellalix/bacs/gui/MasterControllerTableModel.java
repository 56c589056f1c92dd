/*
 * Table model over a list of ServerConnectionEntry rows with six columns, whose indexes are the
 * constants and whose headers come from Messages. Rows come either from entries through addRow,
 * matched on address and type, or from a MasterController through addMasterController, matched on
 * address. They are removed by project name. Only the ACTIVE column is editable, and it is typed
 * Boolean. The row-index setters near the end change entries without firing table events, so the
 * caller must refresh the view.
 */
package za.co.tellalix.bacs.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;
import za.co.tellalix.bacs.rmi.client.MasterControllerRmiConnector;

/**
 * The MasterControllerTableModel for a master Controller.
 */
public class MasterControllerTableModel extends AbstractTableModel {
	/**
	 * These indexes are used by getValueAt, getColumnClass and isCellEditable and must follow the
	 * order of the header array below.
	 */
	public static final int PROJECT=0;
	public static final int FLOOR=1;
	public static final int SECTION=2;
	public static final int IP=3;
	public static final int STATE=4;
	public static final int ACTIVE=5;
	private List<ServerConnectionEntry> conn_entries=new ArrayList<ServerConnectionEntry>();
	/**
	 * Headers are looked up once, when the class loads; a missing key shows as the key between '!'
	 * marks.
	 */
	private static final String[] columns =new String[]{
		Messages.getString("MasterControllerTableModel.0"),         //$NON-NLS-1$
		Messages.getString("MasterControllerTableModel.1"), 		//$NON-NLS-1$
		Messages.getString("MasterControllerTableModel.2"), //$NON-NLS-1$
		Messages.getString("MasterControllerTableModel.3"), //$NON-NLS-1$
		Messages.getString("MasterControllerTableModel.4"),	//$NON-NLS-1$
		Messages.getString("MasterControllerTableModel.5")		//$NON-NLS-1$
	};
	
	/*
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		
		return columns.length;
	}

	/*
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return conn_entries.size();
	}

	public void getRow() {
	}

	/*
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row index outside the list throws IndexOutOfBoundsException, and a column index
		// outside 0 to 5 returns null.
		switch (columnIndex) {
		case PROJECT:
			return conn_entries.get(rowIndex).getProject();
		case FLOOR:
			return conn_entries.get(rowIndex).getFloor();
		case SECTION:
			return conn_entries.get(rowIndex).getSection();
		case IP:
			return conn_entries.get(rowIndex).getIp_serial();
		case STATE:
			return conn_entries.get(rowIndex).getConnectState();
		case ACTIVE:
			// Returning a Boolean here matches getColumnClass, so JTable shows this column as a
			// checkbox.
			return conn_entries.get(rowIndex).isActive();
		}
		return null;
	}
	public String getProject(int rowIndex) {
		return conn_entries.get(rowIndex).getProject();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class<?> getColumnClass(int c) {
		switch (c) {
		case ACTIVE:
			return Boolean.class;
		default:
			return String.class;
		}
	}
	
	/*
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return columns[column];
	}

	public void removeAll() {
		this.conn_entries.clear();
		fireTableDataChanged();
	}
	/**
	 * Only the ACTIVE column is editable; the edited value comes back through setValueAt.
	 */
	public boolean isCellEditable(int row, int column){
		boolean nret = true;	
		switch (column) {
		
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
	 * Editing the ACTIVE column sets that row's active flag.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if(column==ACTIVE){
			// The cast relies on the editor for a Boolean column handing back a Boolean.
			conn_entries.get(row).setActive((Boolean)value);
			fireTableCellUpdated(row, column);
		}
	}
	/**
	 * Removes only the first entry with a matching project and clears its active flag first. The
	 * loop stops right after the removal, so iteration never continues over the changed list. No
	 * table event is fired here; removeProject fires one.
	 */
	public boolean existProjectAndRemove(String project) {
		Boolean bfound=false;
		for(ServerConnectionEntry centry:this.conn_entries){
			if(centry.getProject().equals(project)){
				bfound=true;
				centry.setActive(false);
				this.conn_entries.remove(centry);
				break;
			}
		}
		return bfound;
	}
	public boolean addRow(ServerConnectionEntry entry) {
		// When an entry with the same IP or serial and the same type already exists, nothing is
		// added and true is returned.
		Boolean bfound=false;
		for(ServerConnectionEntry centry:this.conn_entries){
			if( entry.getIp_serial().equals(centry.getIp_serial())&&
				entry.getType().equals(centry.getType())){
				centry=entry;
				bfound=true;
				break;
			}
		}
		if(!bfound){
			this.conn_entries.add(entry);
			// Only the new last row is reported; with three rows present, the added row gets index
			// 3.
			fireTableRowsInserted(conn_entries.size()-1, conn_entries.size()-1);
		}
		return bfound;
	}
	/**
	 * Returns the active flag of the first row matching project, floor, section and address, or
	 * false when no row matches.
	 */
	public boolean isActive(String project,String floor,String section,String ip) {
		Boolean bactive=false;
		for(ServerConnectionEntry centry:this.conn_entries){
			if( centry.getProject().equals(project)&&
				centry.getFloor().equals(floor)&&
				centry.getSection().equals(section)&&
				centry.getIp_serial().equals(ip)&&
				centry.getType().equals(centry.getType())){
								
				bactive=centry.isActive();
				break;
			}
		}
		return bactive;
	}
	/**
	 * @param mc
	 */
	public void addMasterController(MasterController mc) {
		boolean bfound=false;
		// The port is worked out only inside the loop, so with an empty list the new row gets
		// "5000" whatever the connector is.
		String port="5000";
		for(ServerConnectionEntry entry:this.conn_entries){
			
			if(mc.getConnector()instanceof MasterControllerTcpIpConnector){
				MasterControllerTcpIpConnector tcpconn=(MasterControllerTcpIpConnector)mc.getConnector();
				port=String.valueOf(tcpconn.getRemotePort());
			}else if(mc.getConnector()instanceof MasterControllerRmiConnector){
				MasterControllerRmiConnector rmiconn=(MasterControllerRmiConnector)mc.getConnector();
				// For an RMI connector the port string is the connector's own string form.
				port=String.valueOf(rmiconn);
			}
			// On a matching address the controller is attached to the existing row and no event is
			// fired.
			if( entry.getIp_serial().equals(mc.getAddress())){
								
				entry.setMcu(mc);
				bfound=true;
				break;
			}
		}
		
		if(!bfound){
			this.conn_entries.add(new ServerConnectionEntry(mc,port));
			fireTableRowsInserted(conn_entries.size()-1, conn_entries.size()-1);
		}
		
	}
	/**
	 * @param sp
	 */
	public void setSetpoint(String sp,int nrow) {
		
			// Like the setters after it, this changes the entry at nrow without firing an event; a
			// row outside the list throws IndexOutOfBoundsException.
			this.conn_entries.get(nrow).setSetpoint(sp);
		
		
	}
	/**
	 * @param bupdated
	 */
	public void setSp_Updated(Boolean bupdated,int nrow) {
		
		this.conn_entries.get(nrow).setSpUpdate(bupdated);
		
	}

	/**
	 * @param sprj
	 */
	public void removeProject(String sprj) {
		while(this.existProjectAndRemove(sprj));
		// The loop above repeats existProjectAndRemove until it returns false, so every row of the
		// project is deactivated and removed; one data-changed event then covers all the removals.
		fireTableDataChanged();
	}
	public void setActive(int nrow,boolean bactive) {
		
		conn_entries.get(nrow).setActive(bactive);
				
	}
	/**
	 * @param nrow
	 */
	public void setActiveAll(int nrow,boolean bactive) {
		conn_entries.get(nrow).setActiveAll(bactive);		
	}
	public void setState(int nrow,String state) {
		// The state string set here is the value the STATE column shows.
		conn_entries.get(nrow).setConnectState(state);
	}
}
