/*
 * Shows the node list in a closable internal frame and writes the same nodes out as tab-separated
 * text for several exports. The constructor layers two sorted views over the shared event list, by
 * loop number and then by type code, and the table model and header sorter both work on the outer
 * view. The export methods share one row format: a header of column names, then one row per node,
 * each cell followed by a tab, each row ending in CRLF. A right-click popup on the table asks the
 * project handler to show the selected node in one of several views.
 */
package za.co.tellalix.bacs.gui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.glist.ChannelComparator;
import za.co.tellalix.bacs.gui.glist.LoopNoComparator;
import za.co.tellalix.bacs.gui.glist.TypeCodeComparator;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Node;

public class NodeFrame extends JInternalFrame  {
	private JTable table;
	private JScrollPane scrollPane;
	
	private EventTableModel<Node> nodeTM;
	private EventList<Node> nodeList;
	private SortedList<Node> loopSortedList;
	private SortedList<Node> typeSortedList;
    private TableComparatorChooser<Node> tableSorter;

	/**
	 * Orders nodes by ascending id by subtracting one id from the other.
	 */
	public class IdComparator implements Comparator<Node> {
		public IdComparator() {
			
		}
		@Override
		public int compare(Node n1, Node n2) {
			return n1.getId() - n2.getId();
		}
	}

	/**
	 * Create the frame.
	 */
	public NodeFrame(EventList<Node> eventList) {
		super();
		// Closing only hides the frame, so the same instance and its live views can be shown
		// again.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		this.setClosable(true);
		setResizable(true);
		setTitle("Node List");
		setMaximizable(true);
		setBounds(100, 100, 640, 480);

		this.nodeList = eventList;
		// The outer list re-sorts the loop-sorted list by type code, and the table shows the outer
		// list's order; both views follow changes to the shared event list.
		loopSortedList = new SortedList<Node>(nodeList, new LoopNoComparator());
		typeSortedList = new SortedList<Node>(loopSortedList, new TypeCodeComparator());
		this.nodeTM = new EventTableModel<Node>(typeSortedList, new DeviceTableFormat());

		
		setLayout(new BorderLayout());

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane);

		table = new JTable();
		table.setModel(nodeTM);
		table.getRowCount();
		table.getColumnCount();
		table.addMouseListener(new PopupListener());			

		// The chooser is bound to the outer sorted list, so clicking a header swaps that list's
		// comparator and reorders the table; the true flag allows sorting on more than one column.
		this.tableSorter = new TableComparatorChooser<Node>(table, typeSortedList, true);
		// finally craft the visual
		scrollPane.setViewportView(table);
	}

	/**
	 * Rows come from the unsorted shared list, so they follow its order and not the table's. The
	 * final trim drops the last CRLF and the tab before it; for example, two columns and one node
	 * give "A\tB\t\r\nx\ty" with no trailing whitespace.
	 */
	public String toText() {
		DeviceTableFormat tf = new DeviceTableFormat();
		StringBuffer s = new StringBuffer();
		// Create the tab-separated header
		for (int c = 0; c < tf.getColumnCount(); c++) {
			s.append(tf.getColumnName(c) + "\t");
		}
		s.append("\r\n");
		// Fill file data and append to file header
		for (Node node : nodeList) {
			for (int c = 0; c < tf.getColumnCount(); c++) {
				s.append(tf.getColumnValue(node, c) + "\t");
			}
			s.append("\r\n");
		}
		// Return as String
		return s.toString().trim();
	}
	
	/**
	 * Writes only interface nodes that are masters and have a non-zero loop number. Column 1 is
	 * replaced with "Interf".
	 */
	public String toTextMastersExport() {
		DeviceTableFormat tf = new DeviceTableFormat();
		StringBuffer s = new StringBuffer();
		// Create the tab-separated header
		for (int c = 0; c < tf.getColumnCount(); c++) {
			s.append(tf.getColumnName(c) + "\t");
		}
		s.append("\r\n");
		// Builds its own sorted chain of loop, type code and channel, so the export order does not
		// depend on how the user sorted the table.
		EventList<Node> mylpSortedList = new SortedList<Node>(nodeList, new LoopNoComparator());
		EventList<Node> mytcSortedList = new SortedList<Node>(mylpSortedList, new TypeCodeComparator());
		EventList<Node> mychSortedList = new SortedList<Node>(mytcSortedList, new ChannelComparator());
		// Fill file data and append to file header
		for (Node node : mychSortedList) {
			if (node.isTYPE_INTERFACE()) {
				// The cast assumes every node that reports the interface type is an InterfaceNode.
				InterfaceNode iface = (InterfaceNode) node;
				if (iface.isMaster()) {
					if (iface.getLoopNo() != 0) {
						for (int c = 0; c < tf.getColumnCount(); c++) {
							if (c == 1) {
								s.append("Interf\t");
							} else {
								s.append(tf.getColumnValue(node, c) + "\t");
							}
						}
						s.append("\r\n");
					}
				}
			}
		}
		// Return as String
		return s.toString().trim();
	}

	/**
	 * Writes the given interfaces in the order of the vector, with column 1 replaced by "DifCon",
	 * and does not read the shared list.
	 */
	public String toTextBACnetMappingMastersExport(Vector<InterfaceNode> inodes) {
		DeviceTableFormat tf = new DeviceTableFormat();
		StringBuffer s = new StringBuffer();
		// Create the tab-separated header
		for (int c = 0; c < tf.getColumnCount(); c++) {
			s.append(tf.getColumnName(c) + "\t");
		}
		s.append("\r\n");
		// Fill file data and append to file header
		for (InterfaceNode ichk : inodes) {
			for (int c = 0; c < tf.getColumnCount(); c++) {
				if (c == 1) {
					s.append("DifCon\t");
				} else {
					s.append(tf.getColumnValue(ichk, c) + "\t");
				}
			}
			s.append("\r\n");
		}
		// Return as String
		return s.toString().trim();
	}
	
	/**
	 * Writes the nodes from the shared list that are also in the given vector, in loop, type code
	 * and channel order, with column 1 replaced by "DifCon".
	 */
	public String toTextSelectedMastersExport(Vector<InterfaceNode> inodes) {
		DeviceTableFormat tf = new DeviceTableFormat();
		StringBuffer s = new StringBuffer();
		// Create the tab-separated header
		for (int c = 0; c < tf.getColumnCount(); c++) {
			s.append(tf.getColumnName(c) + "\t");
		}
		s.append("\r\n");
		EventList<Node> mylpSortedList = new SortedList<Node>(nodeList, new LoopNoComparator());
		EventList<Node> mytcSortedList = new SortedList<Node>(mylpSortedList, new TypeCodeComparator());
		EventList<Node> mychSortedList = new SortedList<Node>(mytcSortedList, new ChannelComparator());
		// Fill file data and append to file header
		for (Node node : mychSortedList) {
			if (node.isTYPE_INTERFACE()) {
				InterfaceNode iface = (InterfaceNode) node;
				for (InterfaceNode ichk : inodes) {
					// Matches by identity, so an equal but separate InterfaceNode object is not
					// written.
					if (iface == ichk) {
						for (int c = 0; c < tf.getColumnCount(); c++) {
							if (c == 1) {
								s.append("DifCon\t");
							} else {
								s.append(tf.getColumnValue(node, c) + "\t");
							}
						}
						s.append("\r\n");
						// Stops at the first match, so a node listed twice in the vector still
						// gives only one row.
						break;
					}
				}
			}
		}
		// Return as String
		return s.toString().trim();
	}
	
	/**
	 * Writes every node in loop, type code and channel order. The type column becomes a label
	 * where one is listed; for example, a node whose type column reads 8 is written as "Master".
	 */
	public String toTextSetupExport() {
		DeviceTableFormat tf = new DeviceTableFormat();
		StringBuffer s = new StringBuffer();
		// Create the tab-separated header
		for (int c = 0; c < tf.getColumnCount(); c++) {
			s.append(tf.getColumnName(c) + "\t");
		}
		s.append("\r\n");
		// Fill file data and append to file header
		EventList<Node> mylpSortedList = new SortedList<Node>(nodeList, new LoopNoComparator());
		EventList<Node> mytcSortedList = new SortedList<Node>(mylpSortedList, new TypeCodeComparator());
		EventList<Node> mychSortedList = new SortedList<Node>(mytcSortedList, new ChannelComparator());
		
		for (Node node : mychSortedList) {
			for (int c = 0; c < tf.getColumnCount(); c++) {
				if (c == 1) {
					Object oType = tf.getColumnValue(node, c);
					String sType = oType.toString();
					// A type code not listed here is written as is, so the row stays aligned.
					if (sType.equals("7")) {
						s.append("Wallst\t");
					} else if (sType.equals("8")) {
						s.append("Master\t");
					} else if (sType.equals("10")) {
						s.append("DifCon\t");
					} else if (sType.equals("12")) {
						s.append("Flow\t");
					} else {
						s.append(sType + "\t");
					}
				} else {
					s.append(tf.getColumnValue(node, c) + "\t");
				}
			}
			s.append("\r\n");
		}
		// Return as String
		return s.toString().trim();
	}

	/**
	 * Builds a new popup on each trigger, bound to the node in the selected row at that moment.
	 */
	class PopupListener extends MouseAdapter {
		private JMenuItem menuItem;
		/**
		 * The popup trigger arrives on press on some platforms and on release on others, so both
		 * events are checked.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private	void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				JPopupMenu popup = new JPopupMenu();
				if (e.getSource() instanceof JTable) {
					JTable table = (JTable) e.getSource();
					// Use the currently selected row
					int rowselected = table.getSelectedRow();
					if (rowselected != -1) {
						// The table's model wraps the outer sorted list directly, so a selected
						// row index is also an index into that list.
						final Node node = typeSortedList.get(rowselected);
						if (node != null) {
							// The three online views pass 0, 1 and 2 to the same zoom call.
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
							// The offline item is created every time but is only added when the
							// offline project is enabled.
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

}
