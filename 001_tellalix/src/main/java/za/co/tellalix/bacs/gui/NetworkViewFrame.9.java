package za.co.tellalix.bacs.gui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.DiffuserView;
import za.co.tellalix.bacs.graph.NodeGraphCell;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.util.DevLog;

public class NetworkViewFrame extends JInternalFrame {

    private JTabbedPane gTabPane;
    /**
     * The index of each graph matches the index of its tab in gTabPane. Code here selects a graph
     * with the tab index, and a tab with the graph index.
     */
    private JGraph[] gGraphs;
    private GraphChanges project;
    /**
     * When set, navigation to other views and to the offline view is suppressed.
     */
    private boolean boffline = false;
    private Frame frame;


    /**
     * Saves the three graph views, the serialized network model, the node list and the offline
     * file into one snapshot archive chosen by the user. Every part is first written under the
     * temp project path and then added to the archive. Nothing is written when the file dialog
     * returns an empty path.
     */
    public void snapshot() {
        String sFileSnpPath;
        String sSectionName = "";

        if (project != null) {
            sSectionName = project.getSectionName();
            // This removes every ".bfp" in the name, not only a trailing one. For example
            // "site.bfp" becomes "site".
            sSectionName = sSectionName.replace(".bfp", "");
        }

        // Without a project, or when the name was only ".bfp", the suggested file name falls back
        // to "nodes".
        if (sSectionName.equals("")) {
            sSectionName = "nodes";
        }

        sFileSnpPath = "c:/" + sSectionName;

        sFileSnpPath = selectFileName(this, "Save snapshot", true, //$NON-NLS-1$
                ".snp", sFileSnpPath); //$NON-NLS-1$

        if (!sFileSnpPath.equals("")) { //$NON-NLS-1$
            getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            NetworkSerialized nodes_serialized =
                    (NetworkSerialized) Main.getNetworkModel().createSerializable();

            String sTempPath = Main.getTempProjectPath();

            // delete old snapshot files
            File fdelete = new File(sTempPath + "logical.jpg");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "physical.jpg");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "network.jpg");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "nodes");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "nodeslist");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "offline.ofl");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            // The index is the tab position in gGraphs: 0 gives physical.jpg, 1 logical.jpg and 2
            // network.jpg.
            saveviewjpg(sTempPath + "physical.jpg", 0);
            saveviewjpg(sTempPath + "logical.jpg", 1);
            saveviewjpg(sTempPath + "network.jpg", 2);

            writeObject(nodes_serialized, sTempPath + "nodes");
            frame.exportNodeList(false, sTempPath + "nodeslist", "Export all nodes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            frame.getOfflineNetworkViewFrame().exportOflFile(0, sTempPath + "offline.ofl"); //$NON-NLS-1$
            // delete file if it exists
            fdelete = new File(sFileSnpPath);
            if (fdelete.exists()) {
                fdelete.delete();
            }

            String[] filestoadd = {sTempPath + "logical.jpg", sTempPath + "physical.jpg",
                    sTempPath + "network.jpg", sTempPath + "nodes",
                    sTempPath + "nodeslist", sTempPath + "offline.ofl"};

            addToZipFile(filestoadd, sFileSnpPath);
        }

        // This also runs after a cancelled dialog, where the wait cursor was never set.
        getContentPane().setCursor(Cursor.getDefaultCursor());
    }

    //  Handle popups for nodes
    class PopupListener extends MouseAdapter {

        private JMenuItem menuItem;
        private HelpBroker hb;
        private HelpSet hs = null;

        /**
         * When the HelpSet cannot be found, the error is only logged and hs stays null, so no help
         * broker is ever created.
         */
        PopupListener() {
            /* Create the HelpSet used for showing the Help viewer
               from the popup. Use the default ClassLoader and specify
               the name of the HelpSet file.
             */
            String helpHS = "bacshelpset.hs";
            ClassLoader cl = Main.class.getClassLoader();
            try {
                URL hsURL = HelpSet.findHelpSet(cl, helpHS);
                hs = new HelpSet(null, hsURL);
            } catch (Exception ee) {
                DevLog.logApp("HelpSet " + ee.getMessage());//$NON-NLS-1$
                DevLog.logApp("HelpSet " + helpHS + " not found");//$NON-NLS-1$//$NON-NLS-2$

            }
        }

        /**
         * The popup trigger is checked on both press and release, because platforms differ in
         * which of the two reports it.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Toggles a group cell in the graph of the selected tab. A leaf view is shown expanded,
         * its children are brought to the front, and the group is scrolled into view. A cell with
         * no view in that graph is ignored, because getMapping is called with create set to false.
         */
        public void expandcollapse(Object gcell) {
            int idx = gTabPane.getSelectedIndex();

            GraphLayoutCache cache = gGraphs[idx].getGraphLayoutCache();
            CellView cview = cache.getMapping(gcell, false);
            if (cview != null) {
                if (cview.isLeaf()) {
                    cache.expand(new Object[]{cview.getCell()});
                    cache.toFront(cview.getChildViews());
                    // now scroll to it
                    gGraphs[idx].scrollCellToVisible(cview.getCell());
                } else {
                    cache.collapse(new Object[]{cview.getCell()});
                }
            }
        }

        /**
         * Opens the node in the offline view through the project handler. A group is shown through
         * its interface node, and a group without one does nothing. The call is skipped while
         * boffline is set.
         */
        public void showInOfflineView(Object gcell, int idx) {
            DiffuserGraphCell dgc;
            NodeGraphCell ngc;
            NodeGroup ng = null;

            if (!boffline) {
                if (gcell instanceof DiffuserGraphCell) {
                    dgc = (DiffuserGraphCell) gcell;
                    ng = (NodeGroup) dgc.getUserObject();
                    if (ng != null) {
                        InterfaceNode node = ng.getInterfaceNode();
                        if (node != null) {
                            Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
                        }
                    }
                } else if (gcell instanceof NodeGraphCell) {
                    ngc = (NodeGraphCell) gcell;
                    Node node = (Node) ngc.getUserObject();
                    if (node != null) {
                        Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
                    }
                }
            }
        }

        /**
         * Finds the group that holds gcell in the graph at tab idx, then switches to that tab and
         * selects it there. Only root views are searched and the first match wins. When no match
         * is found, the tab and the view stay as they are. Does nothing while boffline is set.
         */
        public void showInView(Object gcell, int idx) {
            DiffuserGraphCell dgc;
            NodeGraphCell ngc;
            NodeGroup ng = null;
            GraphLayoutCache cache;
            CellView cellfound = null;
            CellView[] roots;
            DiffuserView dfsv;
            DefaultGraphCell dgctocheck;
            NodeGroup ngtocheck;
            Node nodetocheck;
            Node node;

            if (!boffline) {
                if (gcell instanceof DiffuserGraphCell) {
                    dgc = (DiffuserGraphCell) gcell;
                    ng = (NodeGroup) dgc.getUserObject();
                    if (ng != null) {
                        cache = gGraphs[idx].getGraphLayoutCache();
                        roots = cache.getRoots();
                        for (CellView cellView : roots) {
                            if (cellView instanceof DiffuserView) {
                                dfsv = (DiffuserView) cellView;
                                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                                // Groups are matched by equals, not by identity, because the
                                // target graph holds its own cells.
                                if (ng.equals(ngtocheck)) {
                                    cellfound = cellView;
                                    break;
                                }
                            }
                        }
                    }
                } else if (gcell instanceof NodeGraphCell) {
                    ngc = (NodeGraphCell) gcell;
                    node = (Node) ngc.getUserObject();
                    if (node != null) {
                        String serialnode = node.getSerialNo();
                        int typenode = node.getTypeCode();

                        cache = gGraphs[idx].getGraphLayoutCache();
                        roots = cache.getRoots();
                        for (CellView cellView : roots) {
                            if (cellView instanceof DiffuserView) {
                                dfsv = (DiffuserView) cellView;
                                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                                nodetocheck = null;
                                // A single node is matched by serial number against the member of
                                // the same type in each group. The codes map as 10 interface, 12
                                // flow, 8 analog and 7 wall stat. Any other type code never
                                // matches.
                                switch (typenode) {
                                    case 10:
                                        nodetocheck = ngtocheck.getInterfaceNode();
                                        break;
                                    case 12:
                                        nodetocheck = ngtocheck.getFlowNode();
                                        break;
                                    case 8:
                                        nodetocheck = ngtocheck.getAnalogNode();
                                        break;
                                    case 7:
                                        nodetocheck = ngtocheck.getWallStatNode();
                                        break;
                                }
                                if (nodetocheck != null) {
                                    if (nodetocheck.getSerialNo().equals(serialnode)) {
                                        cellfound = cellView;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
                if (cellfound != null) {
                    gTabPane.setSelectedIndex(idx);
                    // A view zoomed out below 1.0 is raised to 1.5, so the found cell is readable
                    // once scrolled into view. A scale of 1.0 or more is kept.
                    if (gGraphs[idx].getScale() < 1.0) {
                        gGraphs[idx].setScale(1.5);
                    }
                    gGraphs[idx].scrollCellToVisible(cellfound.getCell());
                    gGraphs[idx].setSelectionCells(new Object[]{cellfound.getCell()});
                    zoombutton_actionPerformed(null);
                }
            }
        }

        /**
         * The menu is built again on every popup trigger. Cell entries appear only when the click
         * is on a cell, and the zoom and help entries always appear.
         */
        private void maybeShowPopup(MouseEvent e) {
            final JGraph graph;

            if (e.isPopupTrigger()) {
                final JPopupMenu popup = new JPopupMenu();
                if (hs != null) {
                    hb = hs.createHelpBroker();
                }

                if (e.getSource() instanceof JGraph) {
                    try {
                        graph = (JGraph) e.getSource();
                        final Object selectedCell =
                                graph.getSelectionCellAt(new Point2D.Double(e.getX(), e.getY()));
                        if (selectedCell != null) {
                            if (selectedCell instanceof NodeGraphCell) {
                                NodeGraphCell ngc = (NodeGraphCell) selectedCell;
                                final DiffuserGraphCell dgc = (DiffuserGraphCell) ngc.getParent();
                                if (dgc != null) {
                                    menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.83")); //$NON-NLS-1$
                                    menuItem.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            expandcollapse(dgc);
                                        }
                                    });
                                    popup.add(menuItem);
                                }
                            }
                            if (selectedCell instanceof DiffuserGraphCell) {

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.84")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        expandcollapse(selectedCell);
                                    }
                                });
                                popup.add(menuItem);

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.85")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        serialstochart(selectedCell);
                                    }
                                });
                                popup.add(menuItem);

                            }
                            int idx = gTabPane.getSelectedIndex();
                            // Entries that would jump to the tab already shown are left out. Tab 1
                            // is also left out while boffline is set.
                            if (idx != 0) {
                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.86")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        showInView(selectedCell, 0);
                                    }
                                });
                                popup.add(menuItem);
                            }
                            if (idx != 1 && !boffline) {

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.87")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        showInView(selectedCell, 1);
                                    }
                                });
                                popup.add(menuItem);

                            }
                            menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.88")); //$NON-NLS-1$
                            menuItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    showInOfflineView(selectedCell, 0);
                                }
                            });
                            // The offline entry is created every time but added only when offline
                            // projects are enabled and this frame is not offline.
                            if (Main.getProperties().isOfflinePrjEnabled() && !boffline) {
                                popup.add(menuItem);
                            }
                            popup.addSeparator();
                        }
                    } catch (NullPointerException ignore) {
                        DevLog.logApp("maybe show popup nullexception");
                    }
                }

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.90")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e1) {
                        // This reads the cell under the original click point when the menu item is
                        // chosen, not when the popup opened. It uses the popup's event e, not e1.
                        final JGraph graph1 = (JGraph) e.getSource();
                        final Object selectedCell1 =
                                graph1.getSelectionCellAt(new Point2D.Double(e.getX(), e.getY()));
                        // On a cell this zooms to it; on empty space it falls back to a plain zoom
                        // in.
                        if (selectedCell1 != null) {
                            if (graph1.getScale() < 1.0) {
                                graph1.setScale(1.5);
                            }
                            graph1.scrollCellToVisible(selectedCell1);
                            zoombutton_actionPerformed(e1);
                        } else {
                            zoomInbutton_actionPerformed(e1);
                        }
                    }
                });
                popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.91")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        zoomOutbutton_actionPerformed(e);
                    }
                });
                popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.92")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        zoombutton_actionPerformed(e);
                    }
                });
                popup.add(menuItem);
                popup.addSeparator();

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.93")); //$NON-NLS-1$
                // the help entry needs a help broker, which is missing when the HelpSet was not found
                if (hb != null) {
                    menuItem.addActionListener(new CSH.DisplayHelpFromSource(hb));
                    popup.add(menuItem);
                }

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

}
