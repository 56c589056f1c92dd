package za.co.tellalix.bacs.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.PortView;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.DiffuserView;
import za.co.tellalix.bacs.graph.Discovered;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.GroupUpdater;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.LogicalNetworkView;
import za.co.tellalix.bacs.graph.PhysicalNetworkView;
import za.co.tellalix.bacs.graph.SaveBuilder;
import za.co.tellalix.bacs.graph.VisualCmd;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.graph.ZoneEdgeView;
import za.co.tellalix.bacs.graph.ZoneUpdater;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.rmi.client.MasterControllerRmiConnector;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Internal frame showing the physical and logical network graphs.
 */
public class NetworkViewFrame extends JInternalFrame {
    private JButton addButton;
    private JButton deldiffButton;
    private JTabbedPane gTabPane;
    private NewNetworkModel gNetModel;
    private JButton saveButton;
    private JButton verifyButton;
    private JButton editButton;
    private DefaultGraphModel[] gGraphModels;
    private GenericNetworkView[] gGraphViews;
    private JGraph[] gGraphs;
    private int editingIndex;
    private JButton searchButton;
    private GraphChanges project;
    private boolean boffline = false;
    private Frame frame;
    private ZonesUsed zonesdlg;

    /** Refreshes the graphs and processes the queued visual commands */
    protected void timerActionPerformed() {
        for (int idx = 0; idx < gGraphs.length; idx++) {
            // Graphs open for editing are not refreshed, so a timer tick never disturbs the user's
            // edit.
            if (gGraphs[idx] != null && !gGraphs[idx].isEditable()) {
                GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
                view.refresh(view.getAllViews(), true);
                gGraphs[idx].clearOffscreen();
                gGraphs[idx].repaint();
            }
        }
        // Button state follows the master controller's network state only when online and a
        // controller is selected.
        if (!boffline && Main.getNetworkModel().getCurrentMasterController() != null)
            setButtons(Main.getNetworkModel().getCurrentMasterController().getNetworkState());

        for (int i = 0; i < gGraphViews.length; i++) {
            if (gGraphViews[i] != null) {
                // Every queued command for a view is drained in one tick; commands are applied in
                // the order they were queued.
                ArrayBlockingQueue<VisualCmd> Vcmds = gGraphViews[i].getVisualQueue();
                while (!Vcmds.isEmpty()) {
                    VisualCmd vcmd = Vcmds.poll();

                    switch (vcmd.getCommand()) {
                    // The node list is reset before the cells so the view is cleared after the
                    // list it is drawn from.
                    case RESET_NODELIST:
                        resetNodelist();
                        resetCells(i);
                        break;
                    case RESET_VIEW:
                        resetCells(i);
                        break;
                    case UPDATE_ZONES:
                        if (gGraphViews[i] instanceof LogicalNetworkView) {
                            NodeGroup ng = vcmd.getNodeGroup();
                            // A group id of -1 is skipped and not drawn as a group.
                            if (ng != null && ng.getGroupId() != -1)
                                GroupUpdater.update(((LogicalNetworkView) gGraphViews[i]), vcmd.getNodeGroup());
                        }
                        break;
                    case UPDATE_ZONE:
                        // Only views 0 and 1 handle zone updates; the physical view also passes
                        // the offline frame, the logical view passes null.
                        switch (i) {
                        case 0: // Physical
                            ZoneUpdater.update(((PhysicalNetworkView) gGraphViews[i]), vcmd.getZone(), false,
                                    frame.getOfflineNetworkViewFrame());
                            break;
                        case 1: // Logical
                            ZoneUpdater.update(((LogicalNetworkView) gGraphViews[i]), vcmd.getZone(), false, null);
                            break;
                        }
                        break;
                    case UPDATE_DISCOVERED:
                        Discovered.update(gGraphViews[i], vcmd.getNode());
                        break;
                    case DISPLAY_GROUPS:
                        group_zones(i);
                        break;
                    case DISPLAY_ROUTES:
                        update_routetable();
                        break;
                    default:
                        // Ignore unknown commands
                    }
                }
            }
        }
    }

    /**
     * Check, fix and validate network changes - called when the graph is altered
     */
    protected void model_changed(GraphModelEvent e) {
        // The selected tab is taken to be the graph that raised this event; index 0 is the
        // physical view and 1 the logical view.
        int idx = gTabPane.getSelectedIndex();
        GraphModelEvent.GraphModelChange modelchange = e.getChange();
        GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
        Object[] ochanged = modelchange.getChanged();
        Object[] inserted = modelchange.getInserted();
        boolean bstackof = false;
        CellView cview;
        // Be careful with 'changes' if there is more than one part then it is a big change
        if (ochanged.length > 1) {
            return;
        }
        // Propagate a changed zone number along the connected edges
        for (int i = 0; i < ochanged.length; i++) {
            cview = view.getMapping(ochanged[i], false);
            if (cview instanceof ZoneEdgeView) {
                ZoneEdge ze = (ZoneEdge) cview.getCell();
                PortView sp = (PortView) ((ZoneEdgeView) cview).getSource();
                PortView tp = (PortView) ((ZoneEdgeView) cview).getTarget();
                // Zone number 0 means no zone has been assigned yet, so it is never propagated.
                if (ze.getNumber() != 0) {
                    if (ze.isChanged()) {
                        // renameedge recurses once per edge along a chain, so a long chain can
                        // overflow the stack; catching Throwable also catches StackOverflowError,
                        // which sets bstackof.
                        try {
                            // The start port is passed as both the current port and the stop port,
                            // so the walk ends if it comes back round to where it began.
                            renameedge((DefaultPort) sp.getCell(), ze, (DefaultPort) sp.getCell());
                            renameedge((DefaultPort) tp.getCell(), ze, (DefaultPort) tp.getCell());
                        } catch (Throwable th) {
                            bstackof = true;
                        }
                    }
                }
            }
        }
        if (bstackof) {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.49"),
        				Messages.getString("NetworkViewFrame.50"), JOptionPane.ERROR_MESSAGE);
    	            	}});
        }
        // Start editing an inserted zone edge immediately if it has no zone number yet
        if (inserted != null) {
        	// Editing is started later on the event thread so that the insert this event reports
        	// has finished first.
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			for (int i = 0; i < inserted.length; i++) {
        				if (inserted[i] instanceof ZoneEdge) {
        					ZoneEdge ze = (ZoneEdge) inserted[i];
        					DefaultPort sp = (DefaultPort) ze.getSource();
        					DefaultPort tp = (DefaultPort) ze.getTarget();
        					// A self-loop edge, whose source and target are the same port, is
        					// never opened for editing.
        					if (sp != tp) {
        						if (ze.getNumber() == 0) {
        							CellView[] views = gGraphs[idx].getGraphLayoutCache().getCellViews();
        							for (CellView cellView : views) {
        								if (cellView.getCell() == inserted[i]) {
        									gGraphs[idx].startEditingAtCell(cellView.getCell());
        									break;
        								}
        							}
        						}
        					}
        				}
        			}
        		}
        	});
        }
        if (idx == 0) { // Physical
        	zonesdlg.updateZones(getGraphs()[idx]);
        } else if (idx == 1) { // Logical
        	zonesdlg.updateZones(getGraphs()[idx]);
        }
    }

    /**
     * Walks a chain of zone edges and gives each one ze's number. At each port it renames edges in
     * iteration order up to and including the first edge other than ze, then recurses from that
     * edge's far port. Every edge at the port must be a ZoneEdge or the cast fails.
     */
    public void renameedge(DefaultPort dp, ZoneEdge ze, DefaultPort startPort) {
        ZoneEdge edge;
        int idx = gTabPane.getSelectedIndex();
        GraphModel model = gGraphs[idx].getModel();
        Iterator<?> edges = model.edges(dp);
        ZoneEdge newedge = null;
        DefaultPort newport = null;
        while (edges.hasNext()) {
            edge = (ZoneEdge) edges.next();
            edge.setChanged(true);
            edge.setNumber(ze.getNumber());
            if (ze != edge) { // Does not rename the current edge
                newedge = edge;
                // newport is the far end of the next edge; if both ends are dp, it stays null and
                // the walk stops.
                if (newedge.getSource() != dp)
                    newport = (DefaultPort) newedge.getSource();
                else if (newedge.getTarget() != dp)
                    newport = (DefaultPort) newedge.getTarget();
                break; // Rename one edge each time
            }
        }
        // Stops when there is no further edge or when the next port is the start port, which
        // closes a loop.
        if (newedge != null && newport != null && startPort != newport) {
            renameedge(newport, newedge, startPort);
        }
    }

    /**
     * Unlike renameedge, this renames every edge at dp and follows each one from both of its ends.
     */
    public void renameedgeMoreThan2Edges(DefaultPort dp, ZoneEdge ze, DefaultPort startPort) {
        ZoneEdge edge;
        int idx = gTabPane.getSelectedIndex();
        GraphModel model = gGraphs[idx].getModel();
        Iterator<?> edges = model.edges(dp);
        int ncnt = 0;
        ZoneEdge newedge = null;
        DefaultPort newport_src = null;
        DefaultPort newport_trg = null;
        while (edges.hasNext()) {
            ncnt++;
            edge = (ZoneEdge) edges.next();
            edge.setChanged(true);
            edge.setNumber(ze.getNumber());
            if (ze != edge) { // Does not rename the current edge
                newedge = edge;
                if (newedge.getSource() != dp)
                    newport_src = (DefaultPort) newedge.getSource();
                if (newedge.getTarget() != dp)
                    newport_trg = (DefaultPort) newedge.getTarget();
            }
            if (newedge != null && newport_src != null && startPort != newport_src)
                renameedge(newport_src, newedge, startPort);
            if (newedge != null && newport_trg != null && startPort != newport_trg)
                if (newport_src != newport_trg)
                    renameedge(newport_trg, newedge, startPort);
        }
    }

    private void resetCells(int index) {
        Object[] cells;
        // With no graph models there is nothing to clear. Otherwise the cells leave the layout
        // cache before the model roots are cleared. Edit and save stay disabled until they are
        // enabled again.
        if (gGraphModels != null) {
            cells = gGraphViews[index].getCells(true, true, true, true);
            gGraphs[index].getGraphLayoutCache().remove(cells);
            gGraphModels[index].getRoots().clear();
            editButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }

    public void setProjectTitleBackground(GraphChanges project, ImageIcon background) {
        this.project = project;
        // Set title
        String sName = project.getSectionName();
        // An empty section name leaves the current title in place. The background image is applied
        // only to the physical graph.
        if (!sName.equals("")) {
        	if (boffline)
                this.setTitle(Messages.getString("NetworkViewFrame.52") + project.getSectionName() + ")");
        	else
                this.setTitle(Messages.getString("NetworkViewFrame.54") + project.getSectionName() + ")");
        }
        gGraphs[0].setBackgroundScaled(true);
        gGraphs[0].setBackgroundImage(background);
    }

    protected void editTurnZeroZonesBlue() {
    	SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          int LP;
          ZoneEdge edge;
          DefaultPort sp;
          Map<Object, Object> map;
          CellView[] oroots;
          int index = gTabPane.getSelectedIndex();
          // Offline, only the physical graph (index 0) is ever edited, so it is used whatever tab
          // is selected.
          if (boffline)
            index = 0;
          oroots = gGraphs[index].getGraphLayoutCache().getRoots();
          for (Object object : oroots) {
            if (object instanceof ZoneEdgeView) {
              ZoneEdgeView lev = (ZoneEdgeView) object;
              edge = (ZoneEdge) lev.getCell();
              LP = edge.getNumber();
              if (LP == 0) {
                sp = (DefaultPort) edge.getSource();
                // Only unnumbered edges whose source port has a single edge are coloured blue.
                if (sp.getEdges().size() == 1) {
                  map = new Hashtable<Object, Object>();
                  GraphConstants.setLineColor(map, Color.BLUE);
                  try {
                    gGraphs[index].getGraphLayoutCache().editCell(edge, map);
                  } catch (final java.lang.NullPointerException ignore) {
                    DevLog.logApp("zero loop colour change null exception");
                  }
                }
              }
            }
          }
        }});
      }

    protected void editButton_actionPerformed(java.awt.event.ActionEvent e) {
        if (!boffline) {
            // Editing needs access for user action 3; saving needs user action 4.
            if (Main.validateAccess.userAction(3)) {
                int idx = gTabPane.getSelectedIndex();
                editingIndex = idx;
                if (idx == 0 || idx == 1) { // Physical or Logical view?
                    // startEdit may refuse; the buttons are updated from the network state either
                    // way, and the graph is only made editable when it succeeds.
                    boolean edit = gNetModel.startEdit();
                    setButtons(gNetModel.getCurrentMasterController().getNetworkState());
                    if (edit) {
                        gGraphs[idx].setEditable(true);
                        gGraphs[idx].setPortsVisible(true);
                        gGraphs[idx].setSizeable(false);
                        gGraphs[idx].setInvokesStopCellEditing(true);
                        gGraphs[idx].setMoveable(true);
                        editTurnZeroZonesBlue();
                    }
                }
            } else {
                JOptionPane
                        .showMessageDialog(Main.getActiveFrame(),
                                "Edit not allowed for "
                                        + Main.validateAccess.getLevelString() + " user", "Warning",
                                JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Offline editing works on the physical graph alone and enables save, add and delete
            // directly, with no access check.
            gGraphs[0].setEditable(true);
            gGraphs[0].setPortsVisible(true);
            gGraphs[0].setSizeable(false);
            gGraphs[0].setMoveable(true);
            editButton.setEnabled(false);
            saveButton.setEnabled(true);
            addButton.setEnabled(true);
            deldiffButton.setEnabled(true);
            editTurnZeroZonesBlue();
        }
    }

    protected void saveButton_actionPerformed(java.awt.event.ActionEvent e) {
        getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (!boffline) { // Save to the connected master controller
            if (Main.validateAccess.userAction(4)) {
                MasterController currMcu = Main.getNetworkModel().getCurrentMasterController();
                // Saving online is only allowed in network state 6; any other state resets the
                // cursor and throws IllegalStateException.
                if (currMcu.getNetworkState() != 6) {
                    getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    throw new IllegalStateException("savethreadcreation failed "
                            + Main.getNetworkModel().getCurrentMasterController().getNetworkState());
                }

                // buildChanges must return at least four lists, because all four are read below.
                List<List<MicroMessage>> list = new SaveBuilder(this).buildChanges();
                // RMI connection saving
                if (currMcu.getConnector().getType() == 3) {
                    DevLog.logApp("RMI SAVE STARTED ");
                    // Over RMI the save list is sent only when all four change lists are empty;
                    // any pending change shows a warning instead.
                    if (list.get(0).size() <= 0 && list.get(1).size() <= 0 && list.get(2).size() <= 0
                            && list.get(3).size() <= 0) {
                        MasterControllerRmiConnector rmiconnector = (MasterControllerRmiConnector) currMcu
                                .getConnector();
                        ReceiveMessageInterface rmiserverint = rmiconnector.getRmiServerInt();
                        if (rmiserverint != null)
                            try {
                                rmiserverint.sendSaveList(list, currMcu.getAddress());
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        // The state becomes 7 whether or not the send happened or raised a
                        // RemoteException.
                        currMcu.setNetworkState(7);
                        setButtons(currMcu.getNetworkState());
                    } else {
                        JOptionPane.showMessageDialog(Main.getActiveFrame(),
                                "Disconnect server and use TCP/IP connection \nto make changes to network",
                                "Do not commission with server connection", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    // TCP/IP Connected direct to a master controller unit
                    gNetModel.startSave(list);
                    setButtons(gNetModel.getCurrentMasterController().getNetworkState());
                }
            } else {
                JOptionPane.showMessageDialog(Main.getActiveFrame(),
                        "Save not allowed for " + Main.validateAccess.getLevelString() + " user", "Warning",
                        JOptionPane.INFORMATION_MESSAGE);
                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        } else {
            // Offline save locks the physical graph, restores the browse buttons and writes graph
            // 0 to the project.
            gGraphs[0].setEditable(false);
            gGraphs[0].setPortsVisible(false);
            gGraphs[0].setSizeable(false);
            gGraphs[0].setMoveable(false);
            editButton.setEnabled(true);
            saveButton.setEnabled(false);
            verifyButton.setEnabled(true);
            searchButton.setEnabled(true);
            addButton.setEnabled(false);
            deldiffButton.setEnabled(false);
            savexmlGraphToProject(0);
        }
        getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Searches the diffuser views in the given graph. For each group the interface, then the
     * analog, then the wall node is checked; the first match ends the search and null means none
     * matched.
     */
    public Node findAnyNode(String serialtochk, int idx) {
        Node retNode = null;
        GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
        CellView[] roots = view.getRoots();
        DiffuserView dfsv;
        DefaultGraphCell dgctocheck;
        NodeGroup ngtocheck;
        Node nodetocheck;
        String sserial;
        for (CellView cellView : roots) {
            if (cellView instanceof DiffuserView) {
                dfsv = (DiffuserView) cellView;
                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                nodetocheck = null;
                // check diffuser
                nodetocheck = ngtocheck.getInterfaceNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
                // check AI
                nodetocheck = ngtocheck.getAnalogNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
                // check wall
                nodetocheck = ngtocheck.getWallStatNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
            }
        }
        return retNode;
    }

    /**
     * Returns the first master interface whose diffuser lies in zone nzone, or null.
     */
    public Node findZoneMaster(int nzone, int idx) {
        Node retnode = null;
        DiffuserGraphCell dgc;
        Object[] roots = gGraphs[idx].getRoots();
        InterfaceGraphCell igc;
        InterfaceNode iface;
        DefaultPort port;
        Iterator<?> edges;
        int nzonetocheck;
        for (Object o : roots) {
            if (o instanceof DiffuserGraphCell) {
                dgc = (DiffuserGraphCell) o;
                // Child 0 of a diffuser cell is its port and child 1 its interface cell.
                igc = (InterfaceGraphCell) dgc.getChildAt(1);
                iface = (InterfaceNode) igc.getUserObject();
                port = (DefaultPort) dgc.getChildAt(0);
                edges = port.edges();
                nzonetocheck = -1;
                // A diffuser's zone is the number on the first zone edge at its port; -1 means it
                // has no zone edge and cannot match.
                while (edges.hasNext()) { // Take first zone nr found
                    Object edge = edges.next();
                    if (edge instanceof ZoneEdge) {
                        ZoneEdge zedge = (ZoneEdge) edge;
                        nzonetocheck = zedge.getNumber();
                        break;
                    }
                }
                if (nzonetocheck != -1)
                    if (iface.isMaster())
                        if (nzone == nzonetocheck) {
                            // Found the master with the same zone number
                            retnode = iface;
                            break;
                        }
            }
        }
        return retnode;
    }

    /**
     * An interface match ends the whole search. An analog or wall match ends only the child scan
     * of that diffuser, so a match under a later diffuser replaces it.
     */
    public Node findNode(String serialtochk, int idx) {
        Node retNode = null;
        // see if its in diffuser
        DiffuserGraphCell dgc;
        Object[] roots = gGraphs[idx].getRoots();
        InterfaceGraphCell igc;
        InterfaceNode iface;
        String sserial;
        AnalogNode an;
        WallStatNode wn;
        AnalogGraphCell agc;
        WallGraphCell wgc;
        for (Object o : roots) {
            if (o instanceof DiffuserGraphCell) {
                dgc = (DiffuserGraphCell) o;
                igc = (InterfaceGraphCell) dgc.getChildAt(1);
                iface = (InterfaceNode) igc.getUserObject();
                sserial = iface.getSerialNo();
                if (serialtochk.equals(sserial)) {
                    retNode = iface;
                    break;
                }
                if (dgc.getChildCount() > 2) {// it has other children
                    // Children from index 2 onward are analog or wall cells.
                    for (int i = 2; i < dgc.getChildCount(); i++) {
                        if (dgc.getChildAt(i) instanceof AnalogGraphCell) {
                            agc = (AnalogGraphCell) dgc.getChildAt(i);
                            an = (AnalogNode) agc.getUserObject();
                            sserial = an.getSerialNo();
                            if (serialtochk.equals(sserial)) {
                                retNode = an;
                                break;
                            }
                        }
                        if (dgc.getChildAt(i) instanceof WallGraphCell) {
                            wgc = (WallGraphCell) dgc.getChildAt(i);
                            wn = (WallStatNode) wgc.getUserObject();
                            sserial = wn.getSerialNo();
                            if (serialtochk.equals(sserial)) {
                                retNode = wn;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return retNode;
    }
}
