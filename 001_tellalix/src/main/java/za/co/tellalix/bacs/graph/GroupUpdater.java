/*
 * Rebuilds a node group's diffuser cell in a LogicalNetworkView. Any existing cell for the group
 * is emptied and removed. A new parent cell is then built with a child for the interface node and
 * one for each analog, wall and flow node present. Child bounds come from the view's
 * getChildBounds, while the parent gets a fixed 100 by 100 box at the origin. A
 * NullPointerException anywhere in the rebuild is caught and logged, and the view keeps whatever
 * steps had already run.
 */
package za.co.tellalix.bacs.graph;

import java.awt.geom.Rectangle2D;

import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.util.DevLog;

public class GroupUpdater {
    
    public static void update(LogicalNetworkView networkview, NodeGroup ng) {
       
        // This flag is set only when an older cell was found and removed; it decides which log
        // line is written.
        boolean insert=false;  
        
        if (ng==null)  
            return;
        
        try {
            DiffuserGraphCell dgc = networkview.getGraphCellForNodeGroup(ng);
            if (dgc != null) {     
                // Children are detached before the old cell is removed from the view.
                dgc.removeAllChildren();
                insert = true;
                networkview.remove(new Object[] {dgc});
            }
            
            dgc = new DiffuserGraphCell(ng);
            dgc.addPort(null, "Loop Connection");
            GraphConstants.setBounds(dgc.getAttributes(), new Rectangle2D.Double(0.,0.,100.,100.));
            
            // The interface child is added unconditionally, unlike the analog, wall and flow
            // children, which are added only when present.
            InterfaceGraphCell igc = new InterfaceGraphCell(ng.getInterfaceNode());
            GraphConstants.setBounds(igc.getAttributes(), networkview.getChildBounds(ng.getInterfaceNode()));
            dgc.add(igc);
            
            if (ng.getAnalogNode()!=null) {
                AnalogGraphCell agc = new AnalogGraphCell(ng.getAnalogNode());
                GraphConstants.setBounds(agc.getAttributes(), networkview.getChildBounds(ng.getAnalogNode()));
                dgc.add(agc);
            }
            
            if (ng.getWallStatNode()!=null) {
                WallGraphCell wgc = new WallGraphCell(ng.getWallStatNode());
                GraphConstants.setBounds(wgc.getAttributes(), networkview.getChildBounds(ng.getWallStatNode()));
                dgc.add(wgc);
            }
            
            if (ng.getFlowNode()!=null) {
                FlowGraphCell fgc = new FlowGraphCell(ng.getFlowNode());
                GraphConstants.setBounds(fgc.getAttributes(), networkview.getChildBounds(ng.getFlowNode()));
                dgc.add(fgc);
            }
            
            // Insert first, then move the cell to the back of the drawing order and collapse it,
            // so the group starts folded under other cells.
            networkview.insert(dgc);
            networkview.toBack(new Object[] {dgc});
            networkview.collapse(new Object[] {dgc});
            
            if (insert)
                DevLog.logNet("CREATE DIFF [" + ng.getChannel().getMastercontroller().getAddress() + "] [" +
                        ng.getChannel().getChannelid() + "] [" + ng.getGroupId() + "] ");
            else
                DevLog.logNet("UPDATED DIFF [" + ng.getChannel().getMastercontroller().getAddress() + "] [" +
                        ng.getChannel().getChannelid() + "] [" + ng.getGroupId() + "] ");
        }
        catch (NullPointerException ignore) {
            ignore.printStackTrace(); 
            DevLog.logApp("groupupdaterunner nullpointer exception");
        }
        return;
    }

}
