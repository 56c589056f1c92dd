/*
 * Keeps a controller's channels, zones and route tables, and rebuilds zones by merging them along
 * the reported route table. Channels group their nodes into node groups and loops. constructZones
 * then starts from the automatic zones and, for each route entry, merges the zone found for the
 * entry's "to" channel and loop into the zone found for its "from" channel and loop, renumbering
 * as it goes. The other methods search those zones and channels by serial number, type code, zone
 * id or channel. Most methods that touch zones are synchronized on this controller, so rebuilds
 * and lookups do not interleave.
 */
package za.co.tellalix.bacs.net.mlm;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.MappingTableMessage;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.bacs.net.routing.To;
import za.co.tellalix.tools.LharFtpUploader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 *
 * MasterController class.
 *
 * Here we manage the MC's zones, channels and node groups.
 *
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener,
        McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

    /**
     * Shared by all controllers and left out of XML output, so it never appears in a serialized
     * controller.
     */
    @XmlTransient
    private static LharLogger logger = new LharLogger(MasterController.class);
    /**
     * The zone list is written to XML as a "zones" wrapper holding one "zone" element per entry;
     * list position is the "zone index" that many methods here take and return.
     */
    @XmlElementWrapper(name = "zones")
    @XmlElement(name = "zone")
    private CopyOnWriteArrayList<Zone> zones;
    private FeatureSet features;
    /**
     * Left out of XML output; only getMcuMT exposes it.
     */
    @XmlTransient
    private Vector<MappingTableMessage> mcuMT;
    /**
     * Channels are reached both by channel number minus one (getDiffuserNodegroups) and by plain
     * array index (getPcdOrApNodeGroupsIndex, constructGroupsAndLoops).
     */
    @XmlElementWrapper(name = "channels")
    @XmlElement(name = "channel")
    public Channel[] channels;
    /**
     * Marked required, so XML output always carries an element for it; its address and connection
     * type choose how files and resets reach the microcontroller.
     */
    @XmlElement(required = true)
    private DeviceAddress remoteAddress;
    /**
     * Sent to the comms manager by requestSaveRouteTable.
     */
    public RouteTable savedRouteTable;
    /**
     * Drives constructZones and the zone-loop lookups in isLinkRoutingTableEntry and updateZone.
     */
    public RouteTable reportedRouteTable;
    private int progress;
    @XmlTransient
    public McCommsManager mcCommsManager;



        /**
     * Method that rebuilds the zones: it starts from the automatic zones and then, for each entry of the reported
     * route table, merges the zone of the entry's "to" channel and loop with the zone of its "from" channel and loop.
     * The resulting zone number is worked out from the "from" channel and loop.
     *
     */

    public synchronized void constructZones() {
        // Zones are rebuilt from scratch, so a merge result from an earlier call can't linger or
        // be counted twice.
        zones.clear();

        autoZones();





        // Zone indices are looked up again for every entry, because each merge removes a zone and
        // shifts the positions of those after it.
        int routeTableLength = reportedRouteTable.size();
        for (int i = 0; i < routeTableLength; i++) {
            //Current route table entry.
            RouteTableEntry curRte = reportedRouteTable.get(i);
            //Get from
            int fromch = curRte.from.channel;
            int fromlp = curRte.from.loop;
            //Get to
            int toch = curRte.to.channel;
            int tolp = curRte.to.loop;
            //Get the to's zone
            int tozn = curRte.to.zone;

            int j = 7;

            // Both values are list positions of zones, not zone ids, and -1 when no zone carries
            // the id that Zone computes for that channel and loop.
            int fromZoneNumberIndex = getZoneNumberFromChannelAndLoop(fromch, fromlp);
            int toZoneNumberIndex = getZoneNumberFromChannelAndLoop(toch, tolp);




            // The merged zone's number comes from the "from" side: channel 0 keeps the loop
            // number, and channels 1, 2 and 3 add 15, 30 and 45; for example channel 2 loop 4
            // gives 34. Any other channel keeps the "to" entry's zone number.
            switch (fromch) {
                case 0:

                    tozn = fromlp;

                    break;
                case 1:
                    tozn = 15 + fromlp;

                    break;
                case 2:

                    tozn = (30 + fromlp);
                    break;
                case 3:

                    tozn = (45 + fromlp);

                    break;
                default:

                //other channels keep the to's zone
            }

            // Merging happens only when both ends map to existing zones that are different; an
            // entry whose two ends already share a zone changes nothing.
            if (fromZoneNumberIndex != -1 && toZoneNumberIndex != -1) {
                if (fromZoneNumberIndex != toZoneNumberIndex) {

                    // The zone at the "to" index is folded into the zone at the "from" index,
                    // which survives with number tozn.
                    addZoneToZone(toZoneNumberIndex, fromZoneNumberIndex, tozn);



                }

            }





        }

        // Logs every surviving zone once the merges are done, tagged with this controller's
        // address.
        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);

            logger.writeInfo("Zone ADD [" + getAddressString() + "] [" + z.getZoneId() + "]");

        }

    }

    /**
     * Method that adds the node groups of the zone at addZoneIdx to the zone at toZoneIdx, removes the added zone and
     * gives the target zone the new zone number. If the new zone number is already used by another zone, that zone
     * gets the added zone's old number.
     *
     * @param addZoneIdx The index of the zone to add
     * @param toZoneIdx The index of the zone to add to
     * @param newzonenr The new zone number of the target zone
     *
     */
    public synchronized void addZoneToZone(int addZoneIdx, int toZoneIdx, int newzonenr) {
        // References to both zones are taken before the removal below, so the target stays correct
        // even if its list position shifts.
        Zone addzone = zones.get(addZoneIdx);
        Zone tozone = zones.get(toZoneIdx);
        int addznnr = addzone.getZoneId();
        int toznnr = tozone.getZoneId();

        //Let's add the zone to the other
        for (int i = 0; i < addzone.getLoops().size(); i++) {
            for (int j = 0; j < addzone.getLoops().get(i).getNumGroups(); j++) {
                NodeGroupBase curNodeGroup = addzone.getLoops().get(i).getNodeGroupByArrayIndex(j);

                if (curNodeGroup != null) {
                    // Node group channels are zero-based while zone loops are numbered from one,
                    // so a group on channel 0 goes into the zone's loop numbered 1.
                    int nodeGroupChannel = curNodeGroup.getChannel() + 1;

                    int znchidx = getZoneChIdx(toZoneIdx, nodeGroupChannel);

                    if (znchidx != -1) {
                        tozone.getLoops().get(znchidx).addZnNodeGroup(curNodeGroup);

                    } else {
                        // A zone holds at most one loop per channel; when the target has none for
                        // this channel yet, a new one is created and appended.
                        Loop lpch = new Loop(nodeGroupChannel);
                        lpch.addZnNodeGroup(curNodeGroup);
                        tozone.getLoops().add(lpch);
                    }
                }
            }
        }

        //Now remove the from zone
        this.zones.remove(addZoneIdx);

        //If the new zone number is already used, that zone takes over the added zone's number.

        //Lets check if the new zone number to add already exists
        if (toznnr != newzonenr) {
            // The search runs after the removal, so it can't find the removed zone; it can't find
            // the target either, since the target's number differs from newzonenr.
            int findZoneIdx = isZoneUsed(newzonenr);

            if (findZoneIdx == -1) {
                //The zone number is free - use it
                tozone.setZoneId(newzonenr);


            } else {
                // Swap example: the added zone was 5, the target 3 and the new number 7. If 7 is
                // held by another zone, that zone becomes 5 and the target becomes 7, so no two
                // zones share a number.
                zones.get(findZoneIdx).setZoneId(addznnr);
                tozone.setZoneId(newzonenr);

            }
        }

    }

    /**
     * Method that adds the node groups of a loop to a zone with number zoneid, creating the zone if needed.
     *
     * @param zoneid The zone to add to
     * @param pLoop The loop to add
     *
     */
    public synchronized void addLoopToZone(int zoneid, Loop pLoop) {
        Loop lp = pLoop;
        // The zone is created on first use, so any zone id may be passed in.
        if (this.isZoneUsed(zoneid) == -1) {
            Zone z = new Zone(zoneid);
            zones.add(z);
        }

        // Looked up again because the zone may have just been appended.
        int zidx = getZoneArrayIndex(zoneid);

        if (zidx != -1) {
            for (int j = 0; j < lp.getNumGroups(); j++) {
                NodeGroupBase ng = lp.getNodeGroupByArrayIndex(j);

                if (ng != null) {
                    // Same one-based channel-to-loop mapping as addZoneToZone: groups on channel 0
                    // land in loop 1 of the zone.
                    int ngch = ng.getChannel() + 1;

                    int znchidx = getZoneChIdx(zidx, ngch);

                    if (znchidx != -1) {
                        zones.get(zidx).getLoops().get(znchidx).addZnNodeGroup(ng);

                    } else {
                        Loop lpch = new Loop(ngch);
                        lpch.addZnNodeGroup(ng);
                        zones.get(zidx).getLoops().add(lpch);
                    }
                }
            }
        }

    }

    /**
     * Returns the position of the first loop in the zone at index zidx whose loop number equals
     * ch, or -1; zidx must be a valid zone index.
     */
    public synchronized int getZoneChIdx(int zidx, int ch) {
        int retidx = -1;

        for (int i = 0; i < zones.get(zidx).getLoops().size(); i++) {
            Loop lp = zones.get(zidx).getLoops().get(i);

            if (lp.getLoopNumber() == ch) {
                retidx = i;

                break;
            }
        }

        return retidx;

    }

    /**
     * Builds a controller-wide index for a node group: its group id plus, for every channel before
     * its host channel, that channel's count of nodes of the same type. For example, group id 2 on
     * channel 2, with 3 and 4 such nodes on channels 0 and 1, gives 9. The host channel must not
     * exceed the number of channels.
     */
    private int getPcdOrApNodeGroupsIndex(NodeGroupBase nodeGroupsIndexToFind) {
        int curChanNum = nodeGroupsIndexToFind.getHostNodeChannel();
        int typeCode = nodeGroupsIndexToFind.getHostNodeTypeInt();

        int index = 0;

        NodeGroupBase nodeGroup = (NodeGroupBase) nodeGroupsIndexToFind;
        index = nodeGroup.getGroupId();

        for (int i = 0; i < curChanNum; i++) {
            //Each channel before the one on which this node lives
            Channel curChannel = channels[i];

            //Then get node count for this node type
            int nodeCount = curChannel.getNodeCount(typeCode);

            //Add the number onto the index
            index += nodeCount;
        }


        return index;
    }

    /**
     * Scans every zone, loop and group in order and returns the one-based position, within its own
     * zone, of the first group whose host serial equals the target's; the count restarts at each
     * zone, and -1 means no match.
     */
    public synchronized int getNodeGroupsIndexInNodeGroupsZone(int zoneid, NodeGroupBase nodeGroupsIndexToFind) {
        int unusedFive = 5;

        //first iterate through the zones
        int returnIndex = -1;
        int zonesLength = this.zones.size();

        for (int i = 0; i < zonesLength; i++) {
            //Current zone
            Zone curZone = this.zones.get(i);
            int idx = 0;
            Vector<Loop> curLoops = curZone.getLoops();

            for (int j = 0; j < curLoops.size(); j++) {
                Loop curLoop = curLoops.get(j);
                int groupsLength = curLoop.getNumGroups();

                for (int k = 0; k < groupsLength; k++) {
                    NodeGroupBase curNg = curLoop.getNodeGroupByArrayIndex(k);

                    // Only groups whose host node type matches the target's are counted; empty
                    // slots and other types are skipped before counting.
                    if (curNg == null || curNg.getHostNodeType() != nodeGroupsIndexToFind.getHostNodeType()) {
                        logger.writeInfo("curNg == null");

                        continue;
                    }

                    // The count goes up before the host checks below, so a matching-type group
                    // with no host or no serial still takes up a position.
                    idx++;

                    if (curNg.gextHostNode() == null) {
                        logger.writeInfo(curNg.getHostNodeSerial() + "-curNg.gextDiffuserNode() == null");

                        continue;
                    } else if (curNg.gextHostNode().getSerialNumber() == null) {
                        logger.writeInfo("curNg.gextDiffuserNode().getSerialNumber() == null");

                        continue;
                    }

                    if (nodeGroupsIndexToFind == null) {
                        logger.writeInfo("nodeGroupsIndexToFind == null");

                        continue;
                    } else if (nodeGroupsIndexToFind.gextHostNode() == null) {
                        logger.writeInfo(nodeGroupsIndexToFind.getHostNodeSerial() + "-nodeGroupsIndexToFind.gextDiffuserNode() == null");

                        continue;
                    }

                    //Now we must find the node group's index number in zone
                    if (nodeGroupsIndexToFind.gextHostNode().getSerialNumber().equals(curNg.gextHostNode().getSerialNumber())) {
                        returnIndex = idx;

                        break;
                    }
                }

                // These breaks carry the first match out of all three loops, so an earlier zone
                // wins over a later one.
                if (returnIndex != -1) {
                    break;
                }
            }

            if (returnIndex != -1) {
                break;
            }
        }

        if (nodeGroupsIndexToFind instanceof FanCoilNodeGroup) {
            int counter = 5;
            counter++;
        }



        return returnIndex;
    }

    /**
     * Returns the first node from getAllNodes with this serial and type code 12, cast to FlowNode,
     * or null; the node with a matching serial must have a non-null serial.
     */
    private FlowNode getFlowNode(String flowSerial) {
        Vector<Node> nodes = getAllNodes();

        for (Node curNode : nodes) {
            if (curNode.getSerialNumber().equals(flowSerial)) {
                if (curNode.getTypeCode() == 12) {
                    return (FlowNode) curNode;
                }
            }
        }

        return null;
    }

    /**
     * Same serial search as getFlowNode, but for type code 0x7, cast to WallStatNode.
     */
    private WallStatNode getWallstatNode(String wallSerial) {
        Vector<Node> nodes = getAllNodes();

        for (Node curNode : nodes) {
            if (curNode.getSerialNumber().equals(wallSerial)) {
                if (curNode.getTypeCode() == 0x7) {
                    return (WallStatNode) curNode;
                }
            }
        }

        return null;
    }

    /**
     * Same serial search, for type code 0xb, cast to LightSwitchNode.
     */
    private LightSwitchNode getLightSwitchNode(String lsnSerial) {
        Vector<Node> nodes = this.getAllNodes();

        for (Node curNode : nodes) {
            if (curNode.getSerialNumber().equals(lsnSerial)) {
                if (curNode.getTypeCode() == 0xb) {
                    return (LightSwitchNode) curNode;
                }
            }
        }

        return null;
    }

    /**
     * Same serial search, for type code 0x8, cast to OnboardMasterNode.
     */
    private OnboardMasterNode getAnalogNode(String analogSerial) {
        Vector<Node> nodes = this.getAllNodes();

        for (Node curNode : nodes) {
            if (curNode.getSerialNumber().equals(analogSerial)) {
                if (curNode.getTypeCode() == 0x8) {
                    return (OnboardMasterNode) curNode;
                }
            }
        }

        return null;
    }

    /**
     * Same serial search, for type code 0xA, cast to DiffuserNode; public, unlike the other
     * lookups.
     */
    public DiffuserNode getDiffuser(String diffSerial) {
        Vector<Node> nodes = getAllNodes();

        for (Node curNode : nodes) {
            if (curNode.getSerialNumber().equals(diffSerial)) {
                if (curNode.getTypeCode() == 0xA) {
                    return (DiffuserNode) curNode;
                }
            }
        }

        return null;
    }

    /**
     * Searches node groups in getAllNodegroups order (diffuser, PCD, access point, fan coil) and
     * returns the host node of the first group whose host serial matches, or null.
     */
    private Node getHostNode(String serial) {
        Vector<NodeGroupBase> allNodegroups = getAllNodegroups();

        for (NodeGroupBase nodeGroupBase : allNodegroups) {
            if (nodeGroupBase.getHostNodeSerial().equals(serial)) {
                return nodeGroupBase.gextHostNode();
            }
        }

        return null;
    }

    /**
     * With no break, this returns the last zone with the id; while zone ids are unique it gives
     * the same result as isZoneUsed.
     */
    public synchronized int getZoneArrayIndex(int zoneid) {
        int retidx = -1;

        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).getZoneId() == zoneid) {
                retidx = i;
            }
        }

        return retidx;
    }

    public synchronized Zone getZone(int zoneId) {

        for (Zone curZone : zones) {
            if (curZone.getZoneId() == zoneId) {
                return curZone;
            }

        }

        return null;
    }

    /**
     * The zone id expected for the channel and loop comes from Zone's static mapping; the result
     * is the list position of the first zone with that id, or -1.
     */
    public synchronized int getZoneNumberFromChannelAndLoop(int ch, int lp) {
        int zoneidx = -1;

        for (int i = 0; i < zones.size(); i++) {
            Zone curZone = zones.get(i);
            Vector<Loop> loops = curZone.getLoops();
            int curZoneToGet = Zone.getZoneNumberFromChAndLoop(ch, lp);

            if (curZoneToGet == curZone.getZoneId()) {
                return i;
            }
        }

        return zoneidx;
    }

    /**
     * Returns the position of the first zone with this id, or -1; callers use -1 to mean the id is
     * free.
     */
    public synchronized int isZoneUsed(int zoneid) {
        int zoneusedidx = -1;

        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);

            if (z.getZoneId() == zoneid) {
                zoneusedidx = i;

                break;
            }
        }

        return zoneusedidx;
    }

    /**
     * True when a diffuser (type 0xA) with the source serial exists and the reported route table
     * links its zone to another zone, meaning the table returns something other than -1.
     */
    private boolean isLinkRoutingTableEntry(String linkSrcSerial, String linkTrgSerial) {
        Node srcNode = getNode(linkSrcSerial, 0xA);
        Node trgNode = getNode(linkTrgSerial, 0xA);

        if (srcNode != null) {
            int srcZoneNumber = srcNode.getZone();
            int trgZoneNumber = reportedRouteTable.getAttachedZoneNumber(srcZoneNumber);

            if (trgZoneNumber != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each zone reports through a fresh Ref whether it holds the source, the sink or both; the
     * first zone holding both is returned, and null if none does.
     */
    public synchronized Zone getZoneForDiffusers(UniqueNode srcNode, UniqueNode trgNode) {
        boolean foundSource = false;
        boolean foundSink = false;
        logger.writeFine();

        Zone retZone = null;
        boolean foundBoth = false;

        for (Zone curZone : zones) {
            Ref<Zone.FoundIndicator> foundIndicator = new Ref<Zone.FoundIndicator>(Zone.FoundIndicator.NotFound);

            curZone.isDifLinkInZone(srcNode, trgNode, foundIndicator);

            if (foundIndicator.get() == Zone.FoundIndicator.FoundSource) {
                foundSource = true;
            } else if (foundIndicator.get() == Zone.FoundIndicator.FoundSink) {
                foundSink = true;
            }

            if (foundIndicator.get() == Zone.FoundIndicator.FoundBoth) {
                retZone = curZone;
                break;
            }
        }

        return retZone;
    }

    /**
     * Returns the id of the first zone holding a group whose host serial equals the diffuser
     * serial of ng, or -1 when none does or ng is null.
     */
    public synchronized int getZoneId(DiffuserNodeGroup ng) {
        Loop checklp;
        int zoneid = -1;

        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);
            Vector<Loop> lps = z.getLoops();

            for (int j = 0; j < lps.size(); j++) {
                checklp = lps.get(j);

                for (int k = 0; k < checklp.getNumGroups(); k++) {
                    NodeGroupBase tstng = checklp.getNodeGroupByArrayIndex(k);

                    if ((tstng != null) && (ng != null)) {
                        if (tstng.gextHostNode().getSerialNumber().equals(ng.gextDiffuserNode().getSerialNumber())) {
                            zoneid = z.getZoneId();

                            break;
                        }
                    }
                }

                if (zoneid != -1) {
                    break;
                }
            }

            if (zoneid != -1) {
                break;
            }
        }

        return zoneid;
    }

    /**
     * For each loop the reported route table links to this channel and loop, a micro message is
     * built from the SDO as a write with no response, addressed through this controller's address
     * to that loop's channel and loop.
     */
    private void updateZone(int channelNo, int loopNo, int typeCode, int id,
            Sdo sdo) {
        List<To> toLoops = reportedRouteTable.GetZoneLoops(channelNo, loopNo);

        for (To to : toLoops) {
            String address = getAddressString();
            MicroMessage microMessage = MicroMessage.createMMSdoRequest(address, to.channel, to.loop, typeCode, 0, sdo
                    .toIntArray(Sdo.CMD_WRITE_NO_RESPONSE));
        }

    }

    /**
     * Same search as getZoneId, but it matches on ng's host node serial and returns the zone
     * itself, or null.
     */
    public synchronized Zone getZone(NodeGroupBase ng) {
        Loop checklp;
        Zone zone = null;

        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);
            Vector<Loop> lps = z.getLoops();

            for (int j = 0; j < lps.size(); j++) {
                checklp = lps.get(j);

                for (int k = 0; k < checklp.getNumGroups(); k++) {
                    NodeGroupBase tstng = checklp.getNodeGroupByArrayIndex(k);

                    if ((tstng != null) && (ng != null)) {
                        if (tstng.gextHostNode().getSerialNumber().equals(ng.gextHostNode().getSerialNumber())) {
                            zone = z;

                            break;
                        }
                    }
                }

                if (zone != null) {
                    break;
                }
            }

            if (zone != null) {
                break;
            }
        }

        return zone;
    }

    /**
     * For each channel the order matters: old loops and groups are cleared first so regrouping
     * does not add duplicates, and loops are built only once the groups exist.
     */
    private void constructGroupsAndLoops() {
        for (int k = 0; k < channels.length; k++) {
            channels[k].clearLoopsAndNodeGroups();
            channels[k].groupNodes();
            channels[k].constructLoops();
        }
    }

    /**
     * Channels are regrouped before zones are rebuilt, so constructZones works from the current
     * groups and loops.
     */
    private void updateGroupAndLoopAndZones() {
        constructGroupsAndLoops();
        constructZones();
    }

    /**
     * Method to perform a hardware reset of the microcontroller at the remote address.
     *
     */
    public void hwresetOverEthernet() {


        // Sends the reset to the remote address through the connection type configured for it.
        McuData.hwreset(remoteAddress.getAddress(), remoteAddress.connectionType);
    }

    /**
     * Delegates to the comms manager and returns its success flag.
     */
    public boolean updateConfigFile() {
        boolean success = mcCommsManager.updateConfigFile();

        return success;
    }

    public boolean updateFlowCoffFile(byte[] flowCoff) {
        boolean bsucc = true;

        // Over UDP or TCP the data is sent by FTP as the file "C.flc" and the controller is then
        // reset, whatever the upload returned. Over MSTP the comms manager sends it and the result
        // stays true. Any other connection type sends nothing and also returns true.
        if (remoteAddress.connectionType == ConnectionType.UDP || remoteAddress.connectionType == ConnectionType.TCP) {
            bsucc = LharFtpUploader.uploadFileFromByteArray(flowCoff, remoteAddress.getAddress(), "C.flc");

            hwresetOverEthernet();


        } else if (remoteAddress.connectionType == ConnectionType.MSTP) {
            mcCommsManager.updateFlowCoffFile(flowCoff);
        }

        return bsucc;
    }

    /**
     * Only diffuser node groups in the zone with the given id are checked; for each one the
     * onboard master node is tested before the wall stat node, and the group is returned when
     * either has its sp flag enabled. Null means no such group.
     */
    public synchronized NodeGroupBase findSpNg(int zone) {
        NodeGroupBase retng = null;

        for (int i = 0; i < zones.size(); i++) {
            Zone z = zones.get(i);

            if (z.getZoneId() == zone) {
                for (int j = 0; j < z.getLoops().size(); j++) {
                    Loop lp = z.getLoops().get(j);

                    for (int k = 0; k < lp.getNumGroups(); k++) {
                        if (lp.getNodeGroupByArrayIndex(k) instanceof DiffuserNodeGroup) {
                            DiffuserNodeGroup dng = (DiffuserNodeGroup) lp.getNodeGroupByArrayIndex(k);

                            if (dng.gextOnboardMasterNode() != null) {
                                OnboardMasterNode analog_node = dng.gextOnboardMasterNode();

                                if (analog_node.isSpEnabled()) {
                                    retng = lp.getNodeGroupByArrayIndex(k);

                                    break;
                                }
                            }

                            if (dng.gextWallStatNode() != null) {
                                WallStatNode wall_node = dng.gextWallStatNode();

                                if (wall_node.isSpEnabled()) {
                                    retng = lp.getNodeGroupByArrayIndex(k);

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return retng;
    }

    /**
     * Answers from the feature set, which must have been set before this is called.
     */
    public synchronized boolean isRoutingSupported() {
        return features.isRouting();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public synchronized void requestSaveRouteTable() {
        logger.writeInfo("request save route table");
        logger.writeInfo("mc routTable " + savedRouteTable);

        mcCommsManager.requestSaveRouteTable(this.savedRouteTable);
    }

    public FeatureSet getFeatures() {
        return features;
    }

    public Vector<MappingTableMessage> getMcuMT() {
        return mcuMT;
    }

    /**
     * Joins four lists in a fixed order: diffuser, PCD, access point, then fan coil groups;
     * getHostNode relies on this order when serials repeat.
     */
    public Vector<NodeGroupBase> getAllNodegroups() {
        Vector<NodeGroupBase> allNodes = new Vector<NodeGroupBase>();

        allNodes.addAll(getDiffuserNodegroups());
        allNodes.addAll(getPcdNodegroups());
        allNodes.addAll(getAccessPointNodegroups());
        allNodes.addAll(getFanCoilNodeGroups());

        return allNodes;
    }

    public Vector<DiffuserNodeGroup> getDiffuserNodegroups() {
        Vector<DiffuserNodeGroup> ngs = new Vector<DiffuserNodeGroup>();

        // Channel numbers passed on are one-based, matching the channels[channelNumber - 1] lookup
        // below.
        for (int k = 0; k < channels.length; k++) {
            ngs.addAll(getDiffuserNodegroups(k + 1));
        }

        return ngs;
    }

    public Vector<DiffuserNodeGroup> getDiffuserNodegroups(int channelNumber) {
        Vector<DiffuserNodeGroup> ngs = new Vector<DiffuserNodeGroup>();

        // channelNumber must be between 1 and channels.length.
        ngs.addAll(channels[channelNumber - 1].getAllDiffuserNodeGroups());

        return ngs;
    }

    /**
     * Converts the numeric type through NodeType and then gathers the matching groups from every
     * channel in array order.
     */
    public Vector<NodeGroupBase> getNodegroups(int nodeType) {
        NodeType.NodeTypes nt = NodeType.getNodeTypesFromNumber(nodeType);


        return getNodegroups(nt);
    }

    public Vector<NodeGroupBase> getNodegroups(NodeType.NodeTypes nodeType) {
        Vector<NodeGroupBase> ngs = new Vector<NodeGroupBase>();

        for (int k = 0; k < channels.length; k++) {
            ngs.addAll(channels[k].getNodeGroups(nodeType));
        }

        return ngs;
    }

    /**
     * Collects each channel's PCD groups in channel array order into a new list, so changes to the
     * result do not touch the channels' own lists.
     */
    public Vector<PcdNodeGroup> getPcdNodegroups() {
        Vector<PcdNodeGroup> ngs = new Vector<PcdNodeGroup>();

        for (int k = 0; k < channels.length; k++) {
            ngs.addAll(channels[k].getAllPcdNodeGroups());
        }

        return ngs;
    }
}
