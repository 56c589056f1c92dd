/*
 * Renders a table cell holding an InterfaceNode as centred text showing its zone, one-based
 * channel, loop and serial, or "NULL" for an empty cell.
 */
package za.co.tellalix.bacs.gui;

import javax.swing.table.DefaultTableCellRenderer;

import za.co.tellalix.bacs.net.InterfaceNode;

public class BacnetMappingCellRenderer extends DefaultTableCellRenderer {
	public BacnetMappingCellRenderer() {
		super();
		setHorizontalAlignment(CENTER);
	}

	@Override
	protected void setValue(Object value) {
		if (value==null) {
			setText("NULL");
		} else {
			// Any non-null cell value must be an InterfaceNode, or this cast throws
			// ClassCastException.
			InterfaceNode inode = (InterfaceNode)value;
			setText("zn: " + inode.getZone() + " ch: " + (inode.getChannelId()+ 1) + 
					" lp: " + inode.getLoopNo() + " serial: " + inode.getSerialNo()); 	
		}
	}

}
