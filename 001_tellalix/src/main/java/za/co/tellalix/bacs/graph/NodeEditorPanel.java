/*
 * Shows the SDO tree of one network node, or of all the nodes in a node group, above an
 * SdoEditorPanel, and sends read or write messages for the selected SDO entry. Each tree selection
 * or focus change runs setupSdoPanel, which loads the selected SdoIndex into the editor, makes
 * that index's node the target and sets the buttons. Send writes to one node, to channels 0 to 3,
 * or to one matching node per channel across the node's zone. Update sends a read, and matching
 * replies refresh the editor and set the OK indicator on the event dispatch thread.
 */
package za.co.tellalix.bacs.graph;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.SdoEditorPanel;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.util.DevLog;

public class NodeEditorPanel extends JPanel implements MessageEventListener {

	private JButton updateButton;

	private SdoEditorPanel sdoEditorPanel;

	private JSplitPane splitPane;

	/**
	 * Set only by the two-argument constructor. If it is not null, any edit in progress is
	 * cancelled before a send. It is separate from the SdoEditor that the tree itself uses.
	 */
	private CellEditor cellEditor;

	private JButton sendButton;

	/**
	 * Used only as a disabled indicator: Send and Update clear it, and a matching reply accepted
	 * by the editor sets it.
	 */
	private JRadioButton okInd;

	private JPanel panel;

	private JTree tree;

	private JScrollPane scrollPane;

	private DefaultTreeModel treeModel;

	/**
	 * Node whose MC address, channel, type, id and loop fill every outgoing message. It is
	 * replaced whenever an SdoIndex is selected, and it is null after installAttributes() or a
	 * diffuser cell until such a selection.
	 */
	private Node gSelectedNode;

	public NodeEditorPanel() {
		super();
		setLayout(new BorderLayout());

		// Starts with an empty root, so the tree has a model before any installAttributes call.
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());

		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		add(panel, BorderLayout.SOUTH);
		sendButton = new JButton();
		sendButton
				.setToolTipText(Messages.getString("NodeEditorPanel.0")); //$NON-NLS-1$
		panel.add(sendButton);

		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendButton_actionPerformed(e);
			}
		});

		sendButton.setText(Messages.getString("NodeEditorPanel.1")); //$NON-NLS-1$
		// Both buttons stay disabled until setupSdoPanel finds an SdoIndex selected.
		sendButton.setEnabled(false);

		okInd = new JRadioButton();
		okInd.setEnabled(false);
		panel.add(okInd);

		updateButton = new JButton();
		updateButton
				.setToolTipText(Messages.getString("NodeEditorPanel.2")); //$NON-NLS-1$
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateButton_actionPerformed(e);
			}
		});
		updateButton.setText(Messages.getString("NodeEditorPanel.3")); //$NON-NLS-1$
		updateButton.setEnabled(false);
		panel.add(updateButton);

		splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Gives the tree 70% of any extra height.
		splitPane.setResizeWeight(.7);
		splitPane.setDividerSize(5);
		add(splitPane);

		scrollPane = new JScrollPane();
		splitPane.setLeftComponent(scrollPane);
		scrollPane.setPreferredSize(new Dimension(200, 200));

		tree = new JTree(treeModel);
		tree.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				tree_focusGained(e);
			}

			public void focusLost(FocusEvent e) {
				tree_focusLost(e);
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				tree_valueChanged(e);
			}
		});
		tree.setCellEditor(new SdoEditor());
		scrollPane.setViewportView(tree);

		sdoEditorPanel = new SdoEditorPanel();
		splitPane.setRightComponent(sdoEditorPanel);

	}

	/**
	 * Stores the editor so that sending cancels an edit in progress.
	 */
	public NodeEditorPanel(int pChannel, CellEditor editor) {
		this();
		cellEditor = editor;
	}

	protected void sendButton_actionPerformed(ActionEvent e) {
		MicroMessage m;

		okInd.setSelected(false);

		// Users below the level checked here get an information dialog naming their level, and
		// nothing is sent.
		if (Main.validateAccess.userAction(3)) {

			if (cellEditor != null)
				cellEditor.cancelCellEditing();
			try {
				// For a zone-wide change, network state 4 hands the writes to globalZoneChange.
				// Any other state shows a warning and sends a single write with id 0 to the
				// selected node's loop.
				if (sdoEditorPanel.isGlobalChange() && sdoEditorPanel.isZoneChange()) {
					// propagate zone change to entire zone....
					if (gSelectedNode.getChannel().getMastercontroller()
							.getNetworkState() == 4) {
						m = sdoEditorPanel.getWriteMessage(gSelectedNode
								.getMCAddress(), gSelectedNode.getChannelId(),
								gSelectedNode.getTypeCode(), 0, gSelectedNode.getLoopNo());
						this.globalZoneChange();
					} else {
						m = sdoEditorPanel.getWriteMessage(gSelectedNode
								.getMCAddress(), gSelectedNode.getChannelId(),
								gSelectedNode.getTypeCode(), 0, gSelectedNode.getLoopNo());
						JOptionPane
								.showMessageDialog(
										Main.getActiveFrame(),
										Messages
												.getString("NodeEditorPanel.4"), //$NON-NLS-1$
										Messages
												.getString("NodeEditorPanel.5"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
						Main.getNetworkModel().sendMessage(m);
					}

				} else if (sdoEditorPanel.isGlobalChange()
						&& sdoEditorPanel.isTypeChange()) {
					// propagate type change to all channels

					m = sdoEditorPanel.getWriteMessage(gSelectedNode
							.getMCAddress(), gSelectedNode.getChannelId(),
							gSelectedNode.getTypeCode(), 0, 0);

					// The same message object is reused, with its channel changed before each
					// send, so channels 0 to 3 each get a write with id 0 and loop 0.
					for (int i = 0; i < 4; i++) {
						m.setChannel(i);
						Main.getNetworkModel().sendMessage(m);
					}
				} else {
					// The plain case: a write addressed to the selected node's own id and loop.
					m = sdoEditorPanel.getWriteMessage(gSelectedNode
							.getMCAddress(), gSelectedNode.getChannelId(),
							gSelectedNode.getTypeCode(), gSelectedNode.getId(),
							gSelectedNode.getLoopNo());
					Main.getNetworkModel().sendMessage(m);
				}
			} catch (java.lang.NumberFormatException e2) {
				// A NumberFormatException raised while building or sending shows an error dialog.
				// Other exceptions are only printed.
				JOptionPane.showMessageDialog(this, Messages
						.getString("NodeEditorPanel.6"), //$NON-NLS-1$
						Messages.getString("NodeEditorPanel.7"), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			} catch (Exception e1) {
				// an error of some kind
				e1.printStackTrace();
			}
		} else {

			JOptionPane.showMessageDialog(Main.getActiveFrame(),
					"Changing settings not allowed for "
							+ Main.validateAccess.getLevelString() + " user",
					"Warning", JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Finds the zone of the group that holds gSelectedNode in any of its four node roles, then
	 * walks the zone's loops and groups. On each channel it writes to the first group that has a
	 * node of the selected type code (10 interface, 8 analog, 7 wall stat, 12 flow). For example,
	 * if two groups on channel 1 both have analog nodes, only the first one is written.
	 */
	private void globalZoneChange() {

		MasterController mc = Main.getNetworkModel()
				.getCurrentMasterController();
		List<NodeGroup> ngs = Main.getNetworkModel().getGroupNodes();
		Zone zone = null;
		MicroMessage m = null;

		for (NodeGroup ng : ngs) {
			if (ng.getInterfaceNode() == gSelectedNode
					|| ng.getAnalogNode() == gSelectedNode
					|| ng.getWallStatNode() == gSelectedNode
					|| ng.getFlowNode() == gSelectedNode) {
				// The first matching group decides the zone. If no group matches, zone stays null
				// and nothing is sent.
				zone = mc.getZone(ng);
				break;
			}
		}

		if (zone != null) {
			NodeGroup tstng;
			Loop checklp;
			// Indexed by channel id, so ids must be 0 to 3. A nonzero entry marks that channel as
			// done.
			int[] nchused = new int[4];

			// find each node in the zone on each channel...
			// as soon as we find a matching node, we are done on that channel
			Vector<Loop> loops = zone.getGLoops();
			for (int j = 0; j < loops.size(); j++) {
				// for each loop
				checklp = (Loop) loops.get(j);
				for (int k = 0; k < checklp.getNumGroups(j); k++) {
					// check each group on that loop
					tstng = checklp.getNodeGroupIdx(k);
					if (nchused[tstng.getChannelId()] == 0) {
						if (gSelectedNode.getTypeCode() == 10) {
							InterfaceNode in = tstng.getInterfaceNode();
							if (in != null) {
								// The MC address comes from the selected node, while channel, type
								// and loop come from the target node. The id is 0.
								m = sdoEditorPanel.getWriteMessage(
										gSelectedNode.getMCAddress(),
										in.getChannelId(), in.getTypeCode(), 0, in.getLoopNo());
								Main.getNetworkModel().sendMessage(m);
								// Incremented only when the group actually has a node of that
								// type, so groups without one leave the channel open.
								nchused[tstng.getChannelId()]++;
							}
						} else if (gSelectedNode.getTypeCode() == 8) {
							AnalogNode an = tstng.getAnalogNode();
							if (an != null) {
								m = sdoEditorPanel.getWriteMessage(
										gSelectedNode.getMCAddress(),
										an.getChannelId(), an.getTypeCode(), 0, an.getLoopNo());
								Main.getNetworkModel().sendMessage(m);
								nchused[tstng.getChannelId()]++;
							}
						} else if (gSelectedNode.getTypeCode() == 7) {
							WallStatNode wn = tstng.getWallStatNode();
							if (wn != null) {
								m = sdoEditorPanel.getWriteMessage(
										gSelectedNode.getMCAddress(),
										wn.getChannelId(), wn.getTypeCode(), 0, wn.getLoopNo());
								Main.getNetworkModel().sendMessage(m);
								nchused[tstng.getChannelId()]++;
							}
						} else if (gSelectedNode.getTypeCode() == 12) {
							FlowNode fn = tstng.getFlowNode();
							if (fn != null) {
								m = sdoEditorPanel.getWriteMessage(
										gSelectedNode.getMCAddress(),
										fn.getChannelId(), fn.getTypeCode(), 0, fn.getLoopNo());
								Main.getNetworkModel().sendMessage(m);
								nchused[tstng.getChannelId()]++;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * If the cell does not hold a Node, the previous node and tree are kept, and only the buttons
	 * and editor are refreshed.
	 */
	public void installAttributes(NodeGraphCell cell) {
		if (cell.getUserObject() instanceof Node) {
			this.gSelectedNode = (Node) cell.getUserObject();
			treeModel.setRoot(gSelectedNode.getSdoTreeRoot());
		}
		setupSdoPanel();
	}

	public void installAttributes() {
		this.gSelectedNode = null;
		treeModel.setRoot(null);
		setupSdoPanel();
	}

	/**
	 * Builds a combined root holding the SDO trees of the group's nodes, with the interface node
	 * first and the others only when present. The root is labelled with the cell text or, if that
	 * is empty, with a 1-based channel: channel id 0 and group 5 give "Ch: 1 Id: 5". A
	 * NullPointerException, such as from a missing interface node, is logged and leaves the tree
	 * unchanged.
	 */
	public void installAttributes(DiffuserGraphCell pDgc) {
		try {
			// must install tree
			this.gSelectedNode = null;
			NodeGroup ng = (NodeGroup) pDgc.getUserObject();
			DefaultMutableTreeNode root;
			if (pDgc.toString().length() > 0)
				root = new DefaultMutableTreeNode(pDgc.toString());
			else
				root = new DefaultMutableTreeNode("Ch: "
						+ (1 + ng.getChannelId()) + " Id: " + ng.getGroupId());

			MutableTreeNode dmtn = ng.getInterfaceNode()
					.getSdoTreeRoot();
			dmtn.setUserObject(ng.getInterfaceNode());
			// DefaultMutableTreeNode.add detaches the node's own SDO root from any previous parent
			// before attaching it here.
			root.add(dmtn);
			if ((ng.getAnalogNode()) != null) {
				dmtn = ng.getAnalogNode().getSdoTreeRoot();
				root.add(dmtn);
			}

			if ((ng.getWallStatNode()) != null) {
				dmtn = ng.getWallStatNode().getSdoTreeRoot();
				root.add(dmtn);
			}

			if ((ng.getFlowNode()) != null) {
				dmtn = ng.getFlowNode().getSdoTreeRoot();
				root.add(dmtn);
			}
			treeModel.setRoot(root);
			setupSdoPanel();
		} catch (NullPointerException ignore) {
			DevLog.logApp("NodeEditorPanel installattributes nullexception");
		}
	}

	/**
	 * Shows the given tree as it is. gSelectedNode stays unchanged until an SdoIndex is selected.
	 */
	public void installAttributes(DefaultMutableTreeNode treeNode) {
		treeModel.setRoot(treeNode);
		setupSdoPanel();
	}

	protected void tree_valueChanged(TreeSelectionEvent e) {
		setupSdoPanel();
	}

	/**
	 * An SdoIndex as the last selected component becomes the editing target: its node is taken as
	 * gSelectedNode, Send is enabled only if the index is writable, and Update is always enabled.
	 * Any other component, or no selection, clears the editor and disables both buttons.
	 */
	private void setupSdoPanel() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			TreeNode indexNode = (TreeNode) path.getLastPathComponent();
			if (indexNode instanceof SdoIndex) {
				SdoIndex sdoIndex = (SdoIndex) indexNode;
				gSelectedNode = sdoIndex.getNode();
				sdoEditorPanel.installAttributes(sdoIndex);
				sendButton.setEnabled(sdoIndex.isWrite());
				updateButton.setEnabled(true);
			} else {
				sdoEditorPanel.installAttributes(null);
				sendButton.setEnabled(false);
				updateButton.setEnabled(false);
			}
		} else {
			sdoEditorPanel.installAttributes(null);
			sendButton.setEnabled(false);
			updateButton.setEnabled(false);
		}
	}

	protected void tree_focusLost(FocusEvent e) {
		setupSdoPanel();
	}

	protected void tree_focusGained(FocusEvent e) {
		setupSdoPanel();
	}

	/**
	 * Requests the selected node's own id and loop. The reply arrives through messageEvent.
	 */
	protected void updateButton_actionPerformed(ActionEvent e) {
		okInd.setSelected(false);
		if (gSelectedNode == null)
			return;
		MicroMessage m = sdoEditorPanel.getReadMessage(gSelectedNode
				.getMCAddress(), gSelectedNode.getChannelId(), gSelectedNode
				.getTypeCode(), gSelectedNode.getId(),gSelectedNode.getLoopNo());
		try {
			Main.getNetworkModel().sendMessage(m);
		} catch (Exception e1) {
			// an error of some kind
			e1.printStackTrace();
		}

	}

	/**
	 * Accepts only valid MicroMessages with function code 7 whose source matches, ignoring case,
	 * the address of the selected node's master controller, and whose type, id and channel equal
	 * the node's.
	 */
	public void messageEvent(MessageEvent e) {

		if (gSelectedNode != null) {
			BacsMessage m = e.getMessage();
			if (m.isType_MM()) {
				MicroMessage mm = (MicroMessage) m;

				if (mm.isValid() && mm.functionCode == 7
						&& mm.src.equalsIgnoreCase(gSelectedNode.getChannel()
								.getMastercontroller().getAddress())
						&& mm.typeCode == gSelectedNode.getTypeCode()
						&& mm.id == gSelectedNode.getId()
						&& mm.getChannel() == gSelectedNode.getChannelId()) {
					if (sdoEditorPanel.update(mm)) {
						// must run on AWT event dispatch thread, as we
						// are updating the GUI
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								NodeEditorPanel.this.setupSdoPanel();
								okInd.setSelected(true);
							}
						});
					}
				}
			}
		}
	}

	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Builds the same single-node write as Send, so gSelectedNode must not be null.
	 */
	protected MicroMessage getWriteMessage() {
		return sdoEditorPanel.getWriteMessage(
				gSelectedNode.getMCAddress(),
				gSelectedNode.getChannelId(), gSelectedNode
						.getTypeCode(), gSelectedNode.getId(),gSelectedNode.getLoopNo());
	}

}
