/*
 * A BacnetMappingDlg whose master list is filled in its constructor, so it opens ready to use
 * without a graph or a later call to fill it.
 */
package za.co.tellalix.bacs.gui;

import za.co.tellalix.bacs.Frame;

/**
 * The BACnet mapping dialog that Frame opens: the BacnetMappingDlg, with its list filled at once
 * with the master of each loop of the current master controller, so that the user can tick
 * them (or press Auto) and send them as the mapping table on Ok.
 */
public class BacnetMappingDragDropDlg extends BacnetMappingDlg {

	/**
	 * @param frame the main frame
	 * @param modal whether the dialog is modal
	 * @param tablesize the BACnet table size the master controller reports
	 */
	public BacnetMappingDragDropDlg(Frame frame, boolean modal, int tablesize) {
		super(frame, modal, tablesize);
		// setMasterList reads the loops of the current master controller; it does not use the
		// graph.
		setMasterList(null);
	}
}
