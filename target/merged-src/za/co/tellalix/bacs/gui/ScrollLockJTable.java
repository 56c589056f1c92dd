package za.co.tellalix.bacs.gui;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

/**
 * Table that scrolls to its newest row on every model change unless scroll lock is set.
 */
public class ScrollLockJTable extends JTable {

	private boolean scrollLock = false;
	
	public ScrollLockJTable() {
		super();
	}

	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (isShowing()) {
			// Scroll to the last row unless scrolling is locked
			Runnable updateAComponent = new Runnable() {
				public void run() {
					// A row index equal to getRowCount() gives a rectangle at the table's bottom
					// edge.
					scrollRectToVisible(getCellRect(getRowCount(),0, true));
				}
			};
			if (!scrollLock) {
				// Deferred so the new row's size is known before scrolling.
				SwingUtilities.invokeLater(updateAComponent);
			}
		}
	}

	public boolean isScrollLock() {
		return scrollLock;
	}

	public void setScrollLock(boolean scrollLock) {
		this.scrollLock = scrollLock;
	}

}
