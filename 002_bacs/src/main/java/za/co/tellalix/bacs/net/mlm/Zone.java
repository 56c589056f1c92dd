/*
 * Models one zone as an ordered list of loops, each holding node groups, and answers questions
 * about the zone by walking the loops in order and then each loop's groups in order. Static
 * helpers convert between zone numbers and a channel plus a loop position within it, with fifteen
 * zones to a channel. The finder methods return the first matching node for a role, or null, so
 * list order decides which node wins. verifyForGrada sorts diffuser groups by flow direction,
 * checks each side for an onboard master and a single active setpoint, and appends error messages
 * to the caller's list. Changes to the loop list and several reads lock on the zone, while the
 * finders and checks do not.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

public class Zone
{
    private static LharLogger logger = new LharLogger(Zone.class);
    
    /**
     * Holds -1 until a public constructor or setZoneId assigns it.
     */
    private int zoneId = -1;
    
    /**
     * Loop order sets which loop every search method looks at first; only the public constructors
     * create this list.
     */
    @XmlElement(required=true)
    private Vector<Loop> loops;
    
    /**
     * Gives XML binding a no-argument constructor; it leaves loops null and zoneId at -1.
     */
    private Zone()
    {
    }
    
    public Zone(int zoneId)
    {
        this.setZoneId(zoneId);
        loops = new Vector<Loop>();
    }
    
    public Zone(int zoneId, Collection<Loop> loops)
    {
        this(zoneId);
        
        // Copies the given loops in order without the duplicate check that addLoop applies, so
        // repeated loops are kept; a null collection throws NullPointerException.
        this.loops.addAll(loops);
    }

    public synchronized void setZoneId(int zoneId)
    {
        this.zoneId = zoneId;
    }

    public synchronized int getZoneId()
    {
        return zoneId;   
    }
    
    public synchronized void addLoop(Loop loop)
    {
        // Duplicates by equals are ignored, so adding the same loop twice leaves one entry.
        if(!loops.contains(loop))
            loops.add(loop);
    }
    
    public synchronized void removeNodeLoop(Loop loop)
    {
        // Removes only the first equal entry; an absent loop leaves the list unchanged.
        if(loops.contains(loop))
            loops.remove(loop);
    }
 
    public synchronized String toString()
    {
        String loopSt = "";
        // Each loop's text is followed by a space, so zone 3 with loops printing A and B gives
        // "Zone 3 [A B ]", and an empty zone gives "Zone 3 []".
        for(Loop loop : loops)
            loopSt += loop.toString() + " ";
        
        return "Zone " + zoneId + " [" + loopSt + "]";
    }
    
    /**
     * Short label without loops, used by getFullName.
     */
    public static String toString(int  zoneNumber)
    {
        return "Zone " + zoneNumber;
    }
    
    /**
     * Returns the live Vector rather than a copy, so callers' changes alter this zone; Vector's
     * own methods lock the Vector, not the zone.
     */
    public synchronized Vector<Loop> getLoops()
    {
        return loops;
    }

    public synchronized boolean ngInZoneLoop(NodeGroupBase ng)
    {
        boolean contains = false;
        
        // Channels count from 0 and loop numbers from 1, so channel 0 maps to loop 1 and channel 2
        // maps to loop 3.
        int loopNo = ng.getChannel() + 1;
        for(int i=0;i < loops.size();i++)
        {
            Loop loop = loops.get(i);
            if(loop.getLoopNumber() == loopNo)
            {
                // Matches when a group's host node has the same serial number as the given group's
                // host node; the scan continues past a match, null slots are skipped, and a zone
                // without that loop returns false.
                for(int lp = 0;lp < loop.getNumGroups();lp++)
                {
                    NodeGroupBase ngItem = loop.getNodeGroupByArrayIndex(lp);
                    if((ngItem != null) && (ngItem.gextHostNode().getSerialNumber().equals(ng.gextHostNode().getSerialNumber())))
                        contains = true;
                }
            }
        }

        return contains;
    }
    
    public String getFullName()
    {
        return Zone.toString(this.getZoneId());
    }

    public synchronized int getLoopOnCh(int ch)
    {
        // Stays -1 when no loop is numbered ch+1 or every such loop is empty; for example, ch 1
        // looks for loop 2.
        int foundLoopNo = -1;
        for(int i=0;i < loops.size();i++)
            if(loops.get(i).getLoopNumber() == ch+1)
                if(loops.get(i).getNumGroups() > 0)
                {
                    // The result is the loop number reported by the first group's host node, not
                    // the Loop object's own number.
                    foundLoopNo = loops.get(i).getNodeGroupByArrayIndex(0).gextHostNode().getLoopNo();
                    break;
                }
        
        return foundLoopNo;
    }
    
    /**
     * Reports which end of a link isDifLinkInZone located.
     */
    public enum FoundIndicator {NotFound, FoundSource, FoundSink, FoundBoth};
    public boolean isDifLinkInZone(UniqueNode source, UniqueNode sink, Ref<FoundIndicator> foundInd)
    {
        // These flags carry across loops, so a source in one loop and a sink in another still
        // count as both found.
        boolean foundSource = false;
        boolean foundSink = false;
        // foundInd is written only on a hit and keeps the latest value: if only the source is ever
        // found it ends as FoundSource with a false result, and if neither is found the caller's
        // value is left as it was.
        for(Loop loop: loops)
        {
           NodeGroupBase ngSource = loop.getNodeGroupFromDiffuserSerial(source);
           if(ngSource != null)
           {
               foundSource = true;
               foundInd.set(FoundIndicator.FoundSource);
           }
           
           NodeGroupBase ngSink = loop.getNodeGroupFromDiffuserSerial(sink);
           if(ngSink != null)
           {
               foundSink = true;
               foundInd.set(FoundIndicator.FoundSink);
           }
           
           if(foundSource && foundSink)
           {
               foundInd.set(FoundIndicator.FoundBoth);
               return true;
           }
        }
            
        return false;
    }    

    /**
     * Plain integer division, so any zone in a block of fifteen shares a channel, for example zone
     * 37 gives channel 2. Zones that map to loop 15 stay on the channel below, so zone 15 gives 0.
     */
    public static int getChannelNumber(int zoneNumber)
    {
        // Example: zone 30 maps to loop 15, so this returns 30/15 - 1 = 1 instead of 2.
        if(getLoopNumber(zoneNumber) == 15)
            return zoneNumber/15 - 1;
        // zoneNumber/15 is already integer division, so floor leaves the result unchanged; zone 44
        // gives 2.
        return (int)Math.floor(zoneNumber/15);
    }
    
    public static boolean isZoneNumberValidForChannel(int zoneNumber, int channelNo)
    {
        // The number is valid when rebuilding it from the channel and the zone's loop gives it
        // back: zone 37 with channel 2 gives 30+7 = 37 and true, but with channel 1 it gives 22
        // and false.
        if(getZoneNumberFromChAndLoop(channelNo, Zone.getLoopNumber(zoneNumber)) == zoneNumber)
            return true;
        else
            return false;
    }
    
    //Get loop number in port
    public static int getLoopNumber(int zoneNumber)
    {
        int loop = -1;
        // Only 15, 30, 45 and 60 map to loop 15; other numbers take the remainder, so zone 22
        // gives 7 and zone 75 gives 0.
        if(zoneNumber == 15 || zoneNumber == 30 || zoneNumber == 45 || zoneNumber == 60)
            loop = 15;
        else
            loop = zoneNumber % 15;
        
        return loop;
    }
    
    public static int getZoneNumberFromChAndLoop(int channel, int loop)
    {
        int zoneNo = -1;
        
        // Inverse of the mappings above: channel 2 with loop 7 gives 37, and channel 0 with loop
        // 15 gives 15, which matches zone 15 mapping to channel 0.
        zoneNo = (15*channel)+loop;
        
        return zoneNo;
    }
    
    public static String zonesToString(CopyOnWriteArrayList<Zone> zones)
    {
        String zoneListStr = "";
        
        // Iterates a CopyOnWriteArrayList snapshot, so zones added during the loop are left out;
        // every line, the last included, ends in CRLF, and an empty list gives an empty string.
        for(Zone zone : zones)
            zoneListStr += zone.toString() + "\r\n";
        
        return zoneListStr;
    }
    
    /**
     * Returns the first master temperature setpoint node held by a diffuser group, walking loops
     * and groups in order; other group types are skipped, and null means none was found.
     */
    public MasterCapableNodeInterface gextMasterTempSepointNode()
    {
        MasterCapableNodeInterface retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup ngd = (DiffuserNodeGroup)ng;
                    TempNode masterSetpointNode = ngd.gextMasterTempSetpointNode();
                    if(masterSetpointNode != null)
                        return masterSetpointNode;
                }
            }
        }
        
        return retNode;
    }
    /**
     * Returns the first wallstat held by a diffuser group; fan coil groups are searched only by
     * gextFancoilWallstat.
     */
    public WallStatNode gextWallsatNode()
    {
        WallStatNode retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup ngd = (DiffuserNodeGroup)ng;
                    WallStatNode wallstatNode = ngd.gextWallStatNode();
                    if(wallstatNode != null)
                        return wallstatNode;
                }
            }
        }
        
        return retNode;
    }

    /**
     * Returns the first master control override node from a diffuser group, or null.
     */
    public TempNode gextMasterOverrideNode()
    {
        TempNode retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup ngd = (DiffuserNodeGroup)ng;
                    TempNode masterOverrideNode = ngd.gextMasterControlOverrideTempNode();
                    if(masterOverrideNode != null)
                        return masterOverrideNode;
                }
            }
        }
        
        return retNode;
    }

    /**
     * Unlike the finders above, fan coil groups also qualify, and whichever qualifying group comes
     * first in loop and group order supplies the result.
     */
    public MasterCapableNodeInterface gextMasterTempMeasureNode()
    {
        MasterCapableNodeInterface retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup ngd = (DiffuserNodeGroup)ng;
                    TempNode masterMeasureNode = ngd.gextMasterTempMeasureNode();
                    if(masterMeasureNode != null)
                        return masterMeasureNode;
                }
                else if(ng instanceof FanCoilNodeGroup)
                {
                    FanCoilNodeGroup ngfc = (FanCoilNodeGroup)ng;
                    // Precondition: a fan coil group's master temperature node must be a
                    // FanCoilWallStatNode, because any other type makes this cast throw
                    // ClassCastException.
                    FanCoilWallStatNode retFancoilNode = (FanCoilWallStatNode) ngfc.gextMasterTempNode();
                    if(retFancoilNode != null)
                        return retFancoilNode;
                }
            }
        }
        
        return retNode;
    }

    /**
     * Runs the same search as gextMasterTempMeasureNode over diffuser and fan coil groups, so it
     * returns the same node.
     */
    public MasterCapableNodeInterface gextMasterTempChangeOverMeasureNode()
    {
        MasterCapableNodeInterface retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup ngd = (DiffuserNodeGroup)ng;
                    TempNode masterMeasureNode = ngd.gextMasterTempMeasureNode();
                    if(masterMeasureNode != null)
                    {
                        return masterMeasureNode;
                    }
                }
                else if(ng instanceof FanCoilNodeGroup)
                {
                    FanCoilNodeGroup ngfc = (FanCoilNodeGroup)ng;
                    FanCoilWallStatNode retFancoilNode = (FanCoilWallStatNode) ngfc.gextMasterTempNode();
                    if(retFancoilNode != null)
                        return retFancoilNode;
                }
            }
        }
        
        return retNode;
    }
 
    /**
     * Searches only fan coil groups and returns the first fan coil wallstat found, or null.
     */
    public FanCoilWallStatNode gextFancoilWallstat()
    {
        FanCoilWallStatNode retNode = null;
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof FanCoilNodeGroup)
                {
                    FanCoilNodeGroup ngfc = (FanCoilNodeGroup) ng;
                    FanCoilWallStatNode extractedNode = ngfc.gextFanCoilWallStatNode();
                    if(extractedNode != null)
                        return extractedNode;
                }
            }
        }
        return retNode;
    }

    public WallStatNode gextFirstWallstat()
    {
        WallStatNode wallNode = null;
        // 7 is the wallstat node type code
        ArrayList<Node> wallstats = this.getAllNodesOfType(7);
        // getAllNodesOfType adds only non-null nodes, so this returns the first element cast to
        // WallStatNode; an empty list leaves null.
        for(Node node : wallstats)
        {
            wallNode = (WallStatNode) node;
            if(node != null)
                return wallNode;
        }
        
        return  wallNode;
    }
    
    public OnboardMasterNode gextOnboardMasterNodeFromCO2WallstatNodeGroup()
    {
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup dng = (DiffuserNodeGroup)ng;
                    WallStatNode wallstatNode =  dng.gextWallStatNode();
                    // The search stops at the first diffuser group whose wallstat reports CO2 and
                    // returns that group's onboard master even when it is null; later groups are
                    // not tried.
                    if(wallstatNode != null && wallstatNode.isCO2Present())
                        return dng.gextOnboardMasterNode();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first non-null result of a diffuser group's own
     * gextOtherTempNodeIfGroupHasMaster, in loop and group order.
     */
    public TempNode gextOtherTempNodeIfGroupHasMaster()
    {
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup dng = (DiffuserNodeGroup) ng;
                    TempNode tmpNode = dng.gextOtherTempNodeIfGroupHasMaster();
                    if(tmpNode != null)
                        return tmpNode;
                }
            }
        }
        
        return null;
    }
    
    public NodeGroupBase gextNodeGroupContainingNode(Node node)
    {
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                for(Node gNode : ng.getNodes())
                {
                    // Each group node is compared with the unique data generated from the given
                    // node rather than with the node itself; the first group holding a match is
                    // returned, or null if none does.
                    if(gNode.equals(node.generateUniqueNodeData()))
                        return ng;
                }
            }
        }
        
        return null;
    }

    /* Returns the diffuser of the first diffuser group that has a master temperature
       node, or the host node of the first non-diffuser group, whichever comes first.
    */
    public Node gextMasterHostNode()
    {
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                // Example: a loop holding a diffuser group without a master, then a fan coil
                // group, then a diffuser group with a master returns the fan coil group's host
                // node.
                if(ng instanceof DiffuserNodeGroup)
                {
                    DiffuserNodeGroup dng = (DiffuserNodeGroup) ng;
                    MasterCapableNodeInterface tminNode = dng.gextMasterTempMeasureNode();
                    if(tminNode != null)
                        return dng.gextDiffuserNode();
                }
                else
                    return ng.gextHostNode();
            }
        }
        
        return null;
    }
    
    public ArrayList<Node> getAllNodesOfType(NodeType.NodeTypes type)
    {
        // Converts the enum to its numeric code and delegates to the int overload.
        return getAllNodesOfType(NodeType.getTypeCodeNumber(type));
    }
    
    public ArrayList<Node> getAllNodesOfType(int type)
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                // Each group adds at most the one node that getNodeOfType returns; the result
                // follows loop then group order and is empty, never null, when nothing matches.
                Node retNode = ng.getNodeOfType(type);
                if(retNode != null)
                    nodes.add(retNode);
            }
        }
        
        return nodes;
    }
    
    public boolean containsDiffuserWithEnabledFlow()
    {
        // 10 is the diffuser node type code
        ArrayList<Node> nodes = getAllNodesOfType(10);

        for(Node node : nodes)
        {
            // Each node is cast to DiffuserNode; returns true on the first one with flow
            // validation enabled, and false when there are none.
            if(((DiffuserNode)node).isFlowValidEnabled())
                return true;
        }
        
        return false;
    }
    
    public boolean isDiffuserInZone(String serial)
    {
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                // Matching is left to each group's contains with the same type code that
                // containsDiffuserWithEnabledFlow uses; the first hit returns true.
                if(ng.contains(serial, 10))
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * Collects diffuser groups whose host node's flow direction, lowercased, equals "supply" when
     * supPluFlow is true or "exhaust" otherwise; groups with any other direction land in neither
     * list, and non-diffuser groups are ignored.
     */
    private ArrayList<DiffuserNodeGroup> getGradaDiffuserGroup(boolean supPluFlow)
    {
        ArrayList<DiffuserNodeGroup> retNgs = new ArrayList<DiffuserNodeGroup>();
        
        for(Loop loop : loops)
        {
            for(NodeGroupBase ng : loop.getNodeGroups())
            {
                if(ng instanceof DiffuserNodeGroup)
                {
                    // A diffuser group's host node must be a DiffuserNode, or this cast throws.
                    DiffuserNode diffNode = (DiffuserNode) ng.gextHostNode();
                    String checkFlow = "exhaust";
                    if(supPluFlow)
                        checkFlow = "supply";
                    if(diffNode.getFlowDirection().toLowerCase().equals(checkFlow))
                        retNgs.add((DiffuserNodeGroup) ng);
                }
                else
                {
                    int irrellevant = 5;
                }
            }
        }
        
        return retNgs;
    }
    
    private DiffuserNodeGroup verifyGradaSupplyOrExhaustDiffusers(List<NetworkCompareMessage> results, ArrayList<DiffuserNodeGroup> diffNgs, boolean supPlus)
    {
        // Counts the groups that have a Grada setpoint and those that have an onboard master, then
        // reports no master, no setpoint, or more than one setpoint as errors.
        Boolean activeSetpoint = false;
        DiffuserNodeGroup activeDiffNg = null;
        int activeSetpointCount = 0;
        int onboardMasterCount = 0;
        
        for(DiffuserNodeGroup diffNg : diffNgs)
        {
            if(Boolean.valueOf(diffNg.isGradaSetpointNodeGroup()))
            {
                activeSetpoint = true;
                activeDiffNg = diffNg;
                activeSetpointCount++;
            }
            
            OnboardMasterNode masterNode = diffNg.gextOnboardMasterNode();
            if(masterNode != null)
                onboardMasterCount++;
        }
        
        // The name starts with a space because it follows the zone id directly: zone 4 gives
        // "Zone4 Supply Group: No setpoint enabled".
        String suplluExhaustName = " Supply Group";
        if(!supPlus)
            suplluExhaustName = " Exhaust Group";
        
        //  Check is onboard master present
        if(onboardMasterCount == 0)
        {
            String msgText = "Zone" + this.getZoneId() + suplluExhaustName + ": No onboard master found";
            // Zone-level messages all use the same address built from fixed values rather than a
            // node's address.
            NetworkCompareMessage message = new NetworkCompareMessage(new NodeAddressImpl(-1, 0,  0), NetworkCompareMessage.Type.Error, msgText, "", "");
            results.add(message);
        }
        
        // Check is setpoint enabled
        if(!activeSetpoint)
        {
            String msgText = "Zone" + this.getZoneId() + suplluExhaustName + ": No setpoint enabled";
            NetworkCompareMessage message = new NetworkCompareMessage(new NodeAddressImpl(-1, 0,  0), NetworkCompareMessage.Type.Error, msgText, "", "");
            results.add(message);
        }
        else if(activeSetpointCount > 1)// Check only 1 setpoint enabled
        {
            String msgText = "Zone" + this.getZoneId() + suplluExhaustName + ": More than one setpoint enabled";
            NetworkCompareMessage message = new NetworkCompareMessage(new NodeAddressImpl(-1, 0,  0), NetworkCompareMessage.Type.Error, msgText, "", "");
            results.add(message);
            // With two or more setpoint groups none is chosen; for example, three supply groups
            // with two setpoints give one error and a null result.
            activeDiffNg = null;
        }

        // Returns the setpoint group only when exactly one exists; the onboard master check above
        // does not change this result.
        return activeDiffNg;
    }
    
    public void verifyForGrada(List<NetworkCompareMessage> results)
    {
        // Appends to the caller's list and never clears it, so messages from several zones can
        // collect in one list.
        DiffuserNodeGroup activeSuplyDiffNg = null;
        DiffuserNodeGroup activeExhaustDiffNg = null;
        
        ArrayList<DiffuserNodeGroup> suplyDiffNgs = this.getGradaDiffuserGroup(true);
        ArrayList<DiffuserNodeGroup> exhaustDiffNgs = this.getGradaDiffuserGroup(false);

        // Each direction is checked only when it has diffuser groups, so a zone without exhaust
        // diffusers gets no exhaust errors.
        if(suplyDiffNgs.size() > 0)
        {
            activeSuplyDiffNg = this.verifyGradaSupplyOrExhaustDiffusers(results, suplyDiffNgs, true);
        }
        if(exhaustDiffNgs.size() > 0)
        {
            activeExhaustDiffNg = this.verifyGradaSupplyOrExhaustDiffusers(results, exhaustDiffNgs, false);
        }
        
        // The cross-check needs one chosen group on each side, and adds an error when both chosen
        // groups' onboard masters are in Remote setpoint mode.
        if(activeSuplyDiffNg != null && activeExhaustDiffNg != null)
        {
            if(activeSuplyDiffNg.gextOnboardMasterNode().getGradaSetpointMode() == TempNode.GradaSetpointMode.Remote &&
               activeExhaustDiffNg.gextOnboardMasterNode().getGradaSetpointMode() == TempNode.GradaSetpointMode.Remote)
            {
                String msgText = "Zone" + this.getZoneId() + ": Both Supply and Exhaust Groups Master Diffuser is set to Remote";
                NetworkCompareMessage message = new NetworkCompareMessage(new NodeAddressImpl(-1, 0,  0), NetworkCompareMessage.Type.Error, msgText, "", "");
                results.add(message);
            }
        }
    
    }
}
