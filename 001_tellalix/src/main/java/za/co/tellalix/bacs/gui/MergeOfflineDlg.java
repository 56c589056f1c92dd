/*
 * Three lists drive the merge: diffuser cells from the offline graph, diffuser cells from the
 * online graph, and the pairs made between them. setOfflineGraph and setOnlineGraph fill the first
 * two lists, and the select methods preselect entries in them. Pair and Unpair move entries
 * between those lists and the pairs. Merge turns every pair into one SDO write request, hands all
 * requests to the network view frame grouped by channel, then empties the pairs and hides the
 * dialog. The pairs list and the pairs model are kept in step, index for index.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultPort;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NodeGroup;

/**
 * Pairs the diffusers of the offline project with the diffusers found online. Merging writes the
 * zone each offline diffuser is drawn in as the loop number of its online partner, and gives the
 * offline diffuser the serial number of its partner.
 */
@SuppressWarnings("serial")
public class MergeOfflineDlg extends JDialog {

	/** list entry for a diffuser cell */
	private static class Diffuser {
		/**
		 * The graph cell this entry shows; select compares it by identity, not by equality.
		 */
		private DiffuserGraphCell cell;

		Diffuser(DiffuserGraphCell cell) {
			this.cell = cell;
		}

		/**
		 * Reads the serial number, channel and zone from the cell each time the list renders the
		 * entry, so the text follows later changes. The channel is shown counted from 1, so
		 * channel id 0 appears as "Ch 1", and a cell without a zone edge shows "Zone -1".
		 */
		public String toString() {
			InterfaceNode iface = getInterfaceNode(cell);
			return iface.getSerialNo() + " Ch " + (iface.getChannelId() + 1) + " Zone " + getZone(cell);
		}
	}

	private Frame frame;
	/**
	 * The offline and online models hold Diffuser objects; pairsModel holds only display strings.
	 */
	private DefaultListModel offlineModel = new DefaultListModel();
	private DefaultListModel onlineModel = new DefaultListModel();
	private DefaultListModel pairsModel = new DefaultListModel();
	private JList offlineList = new JList(offlineModel);
	private JList onlineList = new JList(onlineModel);
	private JList pairsList = new JList(pairsModel);
	/**
	 * Each element is {offline, online}. Element i belongs to row i of pairsModel, and unpair
	 * relies on that.
	 */
	private List<Diffuser[]> pairs = new ArrayList<Diffuser[]>();

	public MergeOfflineDlg(Frame frame, boolean modal) {
		super(frame, modal);
		this.frame = frame;
		setTitle("Merge offline project");
		setBounds(100, 100, 600, 400);
		getContentPane().setLayout(new BorderLayout());

		// Single selection, because pair takes exactly one diffuser from each list.
		offlineList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		onlineList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel lists = new JPanel(new GridLayout(1, 3, 5, 5));
		lists.add(new JScrollPane(offlineList));
		lists.add(new JScrollPane(onlineList));
		lists.add(new JScrollPane(pairsList));
		getContentPane().add(lists, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton pairButton = new JButton("Pair");
		pairButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pair();
			}
		});
		buttons.add(pairButton);
		JButton unpairButton = new JButton("Unpair");
		unpairButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unpair();
			}
		});
		buttons.add(unpairButton);
		JButton mergeButton = new JButton("Merge");
		mergeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				merge();
			}
		});
		buttons.add(mergeButton);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; the lists and pairs keep their contents for the
				// next showing.
				setVisible(false);
			}
		});
		buttons.add(closeButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	public void setOfflineGraph(JGraph graph) {
		fill(offlineModel, graph);
	}

	public void setOnlineGraph(JGraph graph) {
		fill(onlineModel, graph);
	}

	public void selectOfflineDiffuser(DiffuserGraphCell cell) {
		select(offlineList, offlineModel, cell);
	}

	public void selectOnlineDiffuser(DiffuserGraphCell cell) {
		select(onlineList, onlineModel, cell);
	}

	private void fill(DefaultListModel model, JGraph graph) {
		// Refilling drops every entry in this model, but pairs already made are left untouched.
		model.clear();
		// Only root cells are read, so a diffuser nested inside a group cell is not listed.
		for (Object o : graph.getRoots()) {
			if (o instanceof DiffuserGraphCell)
				model.addElement(new Diffuser((DiffuserGraphCell) o));
		}
	}

	private void select(JList list, DefaultListModel model, DiffuserGraphCell cell) {
		for (int i = 0; i < model.size(); i++) {
			// Matches by identity. If the cell is not in the list, for example because it is
			// already paired, the selection is left unchanged.
			if (((Diffuser) model.get(i)).cell == cell) {
				list.setSelectedIndex(i);
				list.ensureIndexIsVisible(i);
				return;
			}
		}
	}

	/**
	 * Moves the selected offline and online diffusers from their lists into a pair.
	 */
	private void pair() {
		Diffuser offl = (Diffuser) offlineList.getSelectedValue();
		Diffuser onl = (Diffuser) onlineList.getSelectedValue();
		// Nothing happens unless one entry is selected in each list.
		if (offl == null || onl == null)
			return;
		// removeElement finds the entry with equals, which Diffuser does not override, so exactly
		// this object is removed.
		offlineModel.removeElement(offl);
		onlineModel.removeElement(onl);
		pairs.add(new Diffuser[] { offl, onl });
		// The row text is fixed at pairing time, e.g. "1234 Ch 1 Zone 18 -> 5678", and is never
		// refreshed.
		pairsModel.addElement(offl + " -> " + getInterfaceNode(onl.cell).getSerialNo());
	}

	/**
	 * Puts the selected pair's diffusers back in their lists.
	 */
	private void unpair() {
		int idx = pairsList.getSelectedIndex();
		if (idx < 0)
			return;
		// The pair is removed from pairs and pairsModel at the same index so they stay aligned.
		// The two diffusers go to the ends of their lists, not back to their old places.
		Diffuser[] p = pairs.remove(idx);
		pairsModel.remove(idx);
		offlineModel.addElement(p[0]);
		onlineModel.addElement(p[1]);
	}

	/**
	 * One list per channel of loop number writes (SDO index 5) to the online interface nodes,
	 * sent through the network view frame; the offline diffusers take their partners' serial
	 * numbers.
	 */
	private void merge() {
		// There is one list per channel index, 0 to MAX_CHANNEL_COUNT - 1. The online node's
		// channel id must fall in that range because it indexes this list.
		List<List<MicroMessage>> mergelist = new ArrayList<List<MicroMessage>>();
		for (int ch = 0; ch < MasterController.MAX_CHANNEL_COUNT; ch++)
			mergelist.add(new ArrayList<MicroMessage>());
		for (Diffuser[] p : pairs) {
			InterfaceNode offl = getInterfaceNode(p[0].cell);
			InterfaceNode onl = getInterfaceNode(p[1].cell);
			int ch = onl.getChannelId();
			// The zone is read from the offline cell, where it is drawn, and is sent to the online
			// node.
			int zone = getZone(p[0].cell);
			int data[] = new int[3];
			data[0] = 3; // local write
			data[1] = 5; // loop number
			// zone n is loop (n - 1) % 15 + 1, its loop on its own channel, e.g. loop 3 for zone 18
			data[2] = (zone <= 0) ? 0 : (zone - 1) % 15 + 1;
			// Addressed to the online node by its controller address, channel, type code and id.
			mergelist.get(ch).add(MicroMessage.createSdoRequest(onl.getMCAddress(), ch, 0, onl.getTypeCode(), onl.getId(), data));
			// The serial number is copied as each pair is read, before any request is handed on.
			offl.setSerialNo(onl.getSerialNo());
		}
		// All channel lists are handed on in one call, empty ones included.
		frame.getNetworkViewFrame().sendMergeSdoList(mergelist);
		// Pairs are cleared only after the hand-off. Paired diffusers are not put back into the
		// offline or online lists.
		pairs.clear();
		pairsModel.clear();
		setVisible(false);
	}

	/**
	 * The interface node of the cell's group; a cell the view has since rebuilt (its children
	 * removed) still holds its group.
	 */
	private static InterfaceNode getInterfaceNode(DiffuserGraphCell cell) {
		// Assumes the user object is a NodeGroup; any other user object throws ClassCastException.
		return ((NodeGroup) cell.getUserObject()).getInterfaceNode();
	}

	/**
	 * @return the number of the first zone edge at the diffuser's port, or -1 when none
	 */
	private static int getZone(DiffuserGraphCell cell) {
		// A cell without children has no port and so no edges.
		if (cell.getChildCount() == 0)
			return -1;
		// Only the first child is read, as the diffuser's port; edges of other kinds at that port
		// are skipped.
		Iterator<?> edges = ((DefaultPort) cell.getChildAt(0)).edges();
		while (edges.hasNext()) {
			Object edge = edges.next();
			if (edge instanceof ZoneEdge)
				return ((ZoneEdge) edge).getNumber();
		}
		return -1;
	}
}
