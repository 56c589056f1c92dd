/*
 * Internal frame that lists network comparison messages in a table and, when built with mouse
 * support, offers a right-click menu that jumps to the selected row's node in a project view. The
 * table, scroll pane and NetworkErrorTableModel fields are static, so each construction replaces
 * them and setList, addList and clearList act on the model of the frame built last. toText and
 * toTextVerifyExport read the rows back as tab-separated text.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

public class VerifyListFrame extends JInternalFrame {
	/**
	 * Static, so it is shared by every instance and reassigned by each constructor; toText reads
	 * whichever table was built last.
	 */
	private static JTable table;
	private static JScrollPane scrollPane;
	private static NetworkErrorTableModel tabModel;

	/**
	 * bMouseList decides whether the row popup menu is attached; it is unboxed, so a null argument
	 * throws.
	 */
	public VerifyListFrame(Boolean bMouseList) {
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setTitle("Reset and synchronize network to do final verify");
		setMaximizable(true);
		setBounds(100, 100, 800, 640);
		setLayout(new BorderLayout());
		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane);
		tabModel = new NetworkErrorTableModel();
		table = new JTable(tabModel);
		tabModel.setColumnWidths(table);
		// The same renderer class is registered for the Type, String and Integer column classes,
		// so those cells are all drawn by ErrorTableCellRenderer.
		table.setDefaultRenderer(NetworkCompareMessage.Type.class, new ErrorTableCellRenderer());
		table.setDefaultRenderer(String.class, new ErrorTableCellRenderer());
		table.setDefaultRenderer(Integer.class, new ErrorTableCellRenderer());
		if (bMouseList)
			table.addMouseListener(new PopupListener());
		table.setEnabled(true);
		scrollPane.setViewportView(table);
	}

	public static void setList(List<NetworkCompareMessage> lerrors) {
		tabModel.initialize(lerrors);
	}

	/**
	 * Walks every model row and column through the table, joining cells with tabs and rows with
	 * CRLF; trim drops the trailing tab and line break, so an empty table gives an empty string.
	 */
	public String toText() {
		StringBuffer s = new StringBuffer();
		for (int r = 0; r < tabModel.getRowCount(); r++) {
			for (int c = 0; c < tabModel.getColumnCount(); c++)
				s.append(table.getValueAt(r, c) + "\t");
			s.append("\r\n");
		}
		return s.toString().trim();
	}
	public String toTextVerifyExport() {
		StringBuffer s = new StringBuffer();
		for (int r = 0; r < tabModel.getRowCount(); r++) {
			for (int c = 0; c < tabModel.getColumnCount(); c++)
				s.append(table.getValueAt(r, c) + "\t");
			s.append("\r\n");
		}
		return s.toString().trim();
	}

	class PopupListener extends MouseAdapter {
		private JMenuItem menuItem;

		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			// isPopupTrigger is checked on both press and release because platforms differ on
			// which event carries the trigger.
			if (e.isPopupTrigger()) {
				JPopupMenu popup = new JPopupMenu();
				if (e.getSource() instanceof JTable) {
					JTable table = ((JTable) e.getSource());
					// The menu targets the selected row, not the row under the pointer; with no
					// selection no items are added.
					final int rowselected = table.getSelectedRow();
					if (rowselected != -1) {
						final Node node = (Node) tabModel.getRow(rowselected).getNode();
						if (node != null) {
							// The second argument 0, 1 or 2 pairs with the physical, logical and
							// network labels.
							menuItem = new JMenuItem("Show in physical view");
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									Main.getProjectHandler().zoomOnlineDiffuser(node, 0);
								}
							});
							popup.add(menuItem);
							menuItem = new JMenuItem("Show in logical view");
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									Main.getProjectHandler().zoomOnlineDiffuser(node, 1);
								}
							});
							popup.add(menuItem);
							menuItem = new JMenuItem("Show in network view");
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									Main.getProjectHandler().zoomOnlineDiffuser(node, 2);
								}
							});
							popup.add(menuItem);
							menuItem = new JMenuItem("Show in Offline Project");
							menuItem.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
								}
							});
							// The offline item is built every time but added only when the offline
							// project is enabled in the properties.
							if (Main.getProperties().isOfflinePrjEnabled()) {
								popup.add(menuItem);
							}
						}

					}
				}
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	public void addList(List<NetworkCompareMessage> mgs) {
		tabModel.addAll(mgs);
	}

	public void clearList() {
		tabModel.clear();
	}
}
