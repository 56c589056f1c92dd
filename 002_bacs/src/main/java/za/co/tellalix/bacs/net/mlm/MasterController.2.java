package za.co.tellalix.bacs.net.mlm;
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
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.MappingTableMessage;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.To;
import za.co.tellalix.tools.LharFtpUploader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener
{


	/**
	 * Moves every node group of the zone at array index startZone into the zone at array index
	 * targetZone, then drops the source zone. Both arguments are list positions, not zone ids. A
	 * group goes into the target loop with the same 1-based loop number, and a new loop is created
	 * when the target has none.
	 */
	public synchronized void addZoneToZone(int startZone, int targetZone, int carryZoneId)
	{

		Zone szone = zones.get(startZone);
		Zone tzone = zones.get(targetZone);

		int oldSourceZoneId = szone.getZoneId();
		int oldTargetZoneId = tzone.getZoneId();

		for (int l = 0; l < szone.getLoops().size(); l++)
		{
			for (int j = 0; j < szone.getLoops().get(l).getNumGroups(); j++)
			{
				NodeGroupBase nodeGroup = szone.getLoops().get(l).getNodeGroupByArrayIndex(j);
				if (nodeGroup != null)
				{
					int ch = nodeGroup.getChannel() + 1;
					int ln = getZoneChIdx(targetZone, ch);

					if (ln != -1)
					{

						tzone.getLoops().get(ln).addZnNodeGroup(nodeGroup);

					}
					else
					{

						Loop loopx = new Loop(ch);
						loopx.addZnNodeGroup(nodeGroup);
						tzone.getLoops().add(loopx);
					}
				}

			}
		}
		// The source zone is removed before carryZoneId is looked up, so the source's own id
		// counts as free. The target is held by reference, so the index shift after removal does
		// not affect it.
		zones.remove(startZone);
		if (oldTargetZoneId != carryZoneId)
		{
			int zoneUsed = isZoneUsed(carryZoneId);
			if (zoneUsed == -1)
			{
				tzone.setZoneId(carryZoneId);
			}
			else
			{

				// When carryZoneId is already held by another zone, that zone takes the removed
				// source's id, so zone ids stay unique after the rename.
				zones.get(zoneUsed).setZoneId(oldSourceZoneId);

				tzone.setZoneId(carryZoneId);

			}
		}
	}

	/**
	 * zoneId is a zone id. A missing zone is created first, so the index lookup below only fails
	 * if creation did not add a matching zone.
	 */
	public synchronized void addLoopToZone(int zoneId, Loop loop)
	{
		if (isZoneUsed(zoneId) == -1)
		{
			Zone zone = new Zone(zoneId);
			zones.add(zone);
		}
		int zoneArrayIndex = getZoneArrayIndex(zoneId);

		if (zoneArrayIndex != -1)
		{

			for (int i = 0; i < loop.getNumGroups(); i++)
			{
				NodeGroupBase nodeGroup = loop.getNodeGroupByArrayIndex(i);
				if (nodeGroup != null)
				{
					int ch = nodeGroup.getChannel() + 1;
					int ln = getZoneChIdx(zoneArrayIndex, ch);

					if (ln != -1)
					{

						zones.get(zoneArrayIndex).getLoops().get(ln).addZnNodeGroup(nodeGroup);
					}
					else
					{
						Loop loopx = new Loop(ch);
						loopx.addZnNodeGroup(nodeGroup);;
						zones.get(zoneArrayIndex).getLoops().add(loopx);
					}
				}
			}
		}
	}

	/**
	 * zoneIndex is a list position. Returns the index of the first loop with this loop number, or
	 * -1.
	 */
	public synchronized int getZoneChIdx(int zoneIndex, int loopNumber)
	{
		int i;
		int ch_ofz = -1;
		for (i = 0; i < zones.get(zoneIndex).getLoops().size(); i++)
		{
			if (zones.get(zoneIndex).getLoops().get(i).getLoopNumber() == loopNumber)
			{
				ch_ofz = i;
				break;
			}
		}
		return ch_ofz;
	}

	/**
	 * Global index of a group among all groups of its host type: its group id plus the count of
	 * that type on every lower channel. Example: with 3 and 4 such nodes on channels 0 and 1,
	 * group id 1 on channel 2 gives 1 + 3 + 4 = 8.
	 */
	private int getPcdOrApNodeGroupsIndex(NodeGroupBase nogri)
	{

		int idx = nogri.getHostNodeChannel();
		int typeNumber = nogri.getHostNodeTypeInt();

		int removed = 0;
		int groupIndex = 0;
		groupIndex = nogri.getGroupId();
		for (int q = 0; q < idx; q++)
		{

			groupIndex += channels[q].getNodeCount(typeNumber);
		}

		return groupIndex;

	}

	/**
	 * Returns the 1-based position of the group among groups of the same host type in its zone, or
	 * -1 when no group has the same host serial. The count restarts for each zone.
	 */
	public synchronized int getNodeGroupsIndexInNodeGroupsZone(int zone, NodeGroupBase nodeGroupsIndexToFind)
	{
		int temp = 5;
		int nodeGroupIndex = -1;
		int nodeGroupsInZone;

		NodeGroupBase curNg;
		int numZones = zones.size();

		for (int i = 0; i < numZones; i++)
		{
			Zone curZone = zones.get(i);
			// counts matching node groups across all loops of the zone (1-based)
			nodeGroupsInZone = 0;
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = loops.get(j);
				int numGroups = curLoop.getNumGroups();
				for (int k = 0; k < numGroups; k++)
				{
					curNg = curLoop.getNodeGroupByArrayIndex(k);
					if (curNg == null || curNg.getHostNodeType() != nodeGroupsIndexToFind.getHostNodeType())
					{
						logger.writeInfo("curNg == null");
						continue;
					}
					// The position is counted before the host and serial checks, so a group
					// lacking a host still takes up a slot in the numbering.
					nodeGroupsInZone++;

					if (curNg.gextHostNode() == null)
					{
						logger.writeInfo(curNg.getHostNodeSerial() + "-" + "curNg.gextDiffuserNode() == null");
						continue;
					}
					if (curNg.gextHostNode().getSerialNumber() == null)
					{
						logger.writeInfo("curNg.gextDiffuserNode().getSerialNumber() == null");
						continue;
					}
					if (nodeGroupsIndexToFind == null)
					{
						logger.writeInfo("nodeGroupsIndexToFind == null");
						continue;
					}
					if (nodeGroupsIndexToFind.gextHostNode() == null)
					{
						logger.writeInfo(nodeGroupsIndexToFind.getHostNodeSerial() + "-" + "nodeGroupsIndexToFind.gextDiffuserNode() == null");
						continue;
					}

					if (nodeGroupsIndexToFind.gextHostNode().getSerialNumber().equals(curNg.gextHostNode().getSerialNumber()))
					{
						nodeGroupIndex = nodeGroupsInZone;
						break;
					}
				}
				if (nodeGroupIndex != -1)
					break;
			}
			if (nodeGroupIndex != -1)
				break;
		}

		if (nodeGroupsIndexToFind instanceof FanCoilNodeGroup)
		{
			int stop = 5;
			stop++;
		}
		return nodeGroupIndex;
	}

	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;
	private FeatureSet features;

	@XmlTransient
	private Vector<MappingTableMessage> mcuMT;
	@XmlElement(required = true)
	private DeviceAddress remoteAddress;

	public RouteTable savedRouteTable;
	public RouteTable reportedRouteTable;

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);
	private int progress;
	@XmlTransient
	public McCommsManager mcCommsManager;

	/**
	 * The cast relies on every node with type code 12 being a FlowNode, otherwise
	 * ClassCastException. A null serial simply finds nothing.
	 */
	private FlowNode getFlowNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 12)
			{
				return ((FlowNode) n);
			}
		}
		return null;
	}

	private WallStatNode getWallstatNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 7)
			{
				return ((WallStatNode) n);
			}
		}
		return null;
	}

	private LightSwitchNode getLightSwitchNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 11)
			{
				return ((LightSwitchNode) n);
			}
		}
		return null;
	}

	private OnboardMasterNode getAnalogNode(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 8)
			{
				return ((OnboardMasterNode) n);
			}
		}
		return null;
	}

	public DiffuserNode getDiffuser(String serialNumber)
	{
		for (Node n : getAllNodes())
		{
			if (n.getSerialNumber().equals(serialNumber) && n.getTypeCode() == 10)
			{
				return ((DiffuserNode) n);
			}
		}
		return null;
	}

	/**
	 * Returns the host of the first group whose host serial matches, or null.
	 */
	private Node getHostNode(String serialNumber)
	{
		for (NodeGroupBase ng : getAllNodegroups())
		{
			if (ng.getHostNodeSerial().equals(serialNumber))
				return ng.gextHostNode();
		}
		return null;
	}

	/**
	 * Unlike isZoneUsed, this keeps scanning and returns the last zone with the id. Both agree
	 * only while zone ids are unique.
	 */
	public synchronized int getZoneArrayIndex(int zoneId)
	{
		int zoneIndex = -1;
		for (int i = 0; i < zones.size(); i++)
		{
			if (zones.get(i).getZoneId() == zoneId)
			{
				zoneIndex = i;
			}
		}
		return zoneIndex;
	}

	public synchronized Zone getZone(int zoneId)
	{
		for (Zone z : zones)
		{
			if (z.getZoneId() == zoneId)
			{
				return z;
			}
		}
		return null;
	}

	/**
	 * Despite the name, returns the list index of the zone whose id matches the channel and loop,
	 * or -1.
	 */
	public synchronized int getZoneNumberFromChannelAndLoop(int ch, int loop)
	{
		int zone = -1;
		for (int j = 0; j < zones.size(); j++)
		{
			Zone z = zones.get(j);
			Vector<Loop> loops = z.getLoops();
			if (Zone.getZoneNumberFromChAndLoop(ch, loop) == z.getZoneId())
			{
				return j;
			}
		}
		return zone;
	}

	/**
	 * Returns the list index of the first zone with this id, or -1, not a boolean.
	 */
	public synchronized int isZoneUsed(int zone)
	{
		int index = -1;
		for (int i = 0; i < zones.size(); i++)
			if (zones.get(i).getZoneId() == zone)
			{
				index = i;
				break;
			}
		return index;

	}

	/**
	 * The result depends only on the source: true when a type-10 node with that serial exists and
	 * its zone has an attached entry in the reported route table.
	 */
	private boolean isLinkRoutingTableEntry(String sourceSerial, String sinkSerial)
	{
		Node source = getNode(sourceSerial, 10);
		Node sink = getNode(sinkSerial, 10);
		if (source != null)
		{
			int zone = source.getZone();
			if (reportedRouteTable.getAttachedZoneNumber(zone) != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a zone reporting both source and sink is returned. Zones holding only one end are
	 * passed over, and null means no zone holds both.
	 */
	public synchronized Zone getZoneForDiffusers(UniqueNode sourceUniqueNode, UniqueNode sinkUniqueNode)
	{
		int sources = 0;
		int sinks = 0;
		logger.writeFine();
		int i = 0;
		for (Zone z : zones)
		{
			r foundIndicator = new r(Zone.FoundIndicator.NotFound);
			z.isDifLinkInZone(sourceUniqueNode, sinkUniqueNode, foundIndicator);
			if (foundIndicator.g() == Zone.FoundIndicator.FoundSource)
			{
				int found = 1;
			}
			else
			{
				if (foundIndicator.g() == Zone.FoundIndicator.FoundSink)
				{
					int found = 1;
				}

			}

			if (foundIndicator.g() == Zone.FoundIndicator.FoundBoth)
			{
				return z;
			}
		}
		return null;
	}

	/**
	 * Matches groups by host serial against the diffuser node of dng. Returns -1 when dng is null
	 * or no group matches.
	 */
	public synchronized int getZoneId(DiffuserNodeGroup dng)
	{
		int zoneId = -1;
		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = zones.get(i);
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = loops.get(j);
				for (int k = 0; k < curLoop.getNumGroups(); k++)
				{
					NodeGroupBase nodegroup = curLoop.getNodeGroupByArrayIndex(k);
					if (nodegroup != null && dng != null && nodegroup.gextHostNode().getSerialNumber().equals(dng.gextDiffuserNode().getSerialNumber()))
					{
						zoneId = curZone.getZoneId();
						break;
					}
				}
				if (zoneId != -1)
				{
					break;
				}
			}
			if (zoneId != -1)
			{
				return zoneId;
			}
		}
		return zoneId;
	}

	/**
	 * Sends a write-without-response SDO to every channel and loop the reported route table maps
	 * to this zone index and channel.
	 */
	private void updateZone(int index, int ch, int offset, int count, Sdo req)
	{
		for (To t : reportedRouteTable.GetZoneLoops(index, ch))
		{
			MicroMessage.createMMSdoRequest(getAddressString(), t.channel, t.loop, offset, 0, req.toIntArray(Sdo.CMD_WRITE_NO_RESPONSE));
		}
	}

	/**
	 * Returns the first zone holding a group with the same host serial, or null.
	 */
	public synchronized Zone getZone(NodeGroupBase dndn)
	{
		Zone ans = null;
		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = (Zone) zones.get(i);
			Vector<Loop> loops = curZone.getLoops();
			for (int j = 0; j < loops.size(); j++)
			{
				Loop curLoop = (Loop) loops.get(j);
				for (int k = 0; k < curLoop.getNumGroups(); k++)
				{
					NodeGroupBase nodegroup = curLoop.getNodeGroupByArrayIndex(k);
					if (nodegroup != null && dndn != null && nodegroup.gextHostNode().getSerialNumber().equals(dndn.gextHostNode().getSerialNumber()))
					{
						ans = curZone;
						break;
					}
				}
				if (ans != null)
				{
					break;
				}
			}
			if (ans != null)
			{
				return ans;
			}
		}
		return ans;
	}

	/**
	 * Per channel, groups are rebuilt from scratch and loops are then built from those groups, so
	 * the order clear, group, loops matters.
	 */
	private void constructGroupsAndLoops()
	{
		for (int i = 0; i < channels.length; i++)
		{
			channels[i].clearLoopsAndNodeGroups();
			channels[i].groupNodes();
			channels[i].constructLoops();
		}
	}

	/**
	 * Zones are derived from the channel loops, so they must be rebuilt after them.
	 */
	private void updateGroupAndLoopAndZones()
	{
		constructGroupsAndLoops();
		constructZones();

	}

	public void hwresetOverEthernet()
	{
		McuData.hwreset(remoteAddress.getAddress(), remoteAddress.connectionType);
	}

	public boolean updateConfigFile()
	{
		return mcCommsManager.updateConfigFile();
	}

	/**
	 * On UDP or TCP the file is sent by FTP as C.flc and the unit is reset even when the upload
	 * failed. On MSTP the result is not reported, so true is returned. Any other connection type
	 * does nothing and also returns true.
	 */
	public boolean updateFlowCoffFile(byte[] C_FlcData)
	{
		boolean success = true;
		if (this.remoteAddress.connectionType == ConnectionType.UDP || this.remoteAddress.connectionType == ConnectionType.TCP)
		{
			success = LharFtpUploader.uploadFileFromByteArray(C_FlcData, remoteAddress.getAddress(), "C.flc");
			hwresetOverEthernet();
		}
		else
		{
			if (this.remoteAddress.connectionType == ConnectionType.MSTP)
			{
				mcCommsManager.updateFlowCoffFile(C_FlcData);
			}
		}
		return success;
	}

	/**
	 * zone is a zone id. Within a group, an SP-enabled onboard master node is preferred over an
	 * SP-enabled wall stat. The break leaves only the group loop, so a match in a later loop
	 * replaces one found in an earlier loop.
	 */
	public synchronized NodeGroupBase findSpNg(int zone)
	{
		NodeGroupBase spNodeGroup = null;

		for (int i = 0; i < zones.size(); i++)
		{
			Zone curZone = zones.get(i);
			if (curZone.getZoneId() == zone)
			{
				for (int j = 0; j < curZone.getLoops().size(); j++)
				{
					Loop curLoop = curZone.getLoops().get(j);
					for (int k = 0; k < curLoop.getNumGroups(); k++)
					{
						if (curLoop.getNodeGroupByArrayIndex(k) instanceof DiffuserNodeGroup)
						{
							DiffuserNodeGroup diffNodeGroup = ((DiffuserNodeGroup) curLoop.getNodeGroupByArrayIndex(k));
							if (diffNodeGroup.gextOnboardMasterNode() != null && diffNodeGroup.gextOnboardMasterNode().isSpEnabled())
							{
								spNodeGroup = curLoop.getNodeGroupByArrayIndex(k);
								break;
							}
							else
							{
								if (diffNodeGroup.gextWallStatNode() != null && diffNodeGroup.gextWallStatNode().isSpEnabled())
								{
									spNodeGroup = curLoop.getNodeGroupByArrayIndex(k);
									break;
								}
							}
						}
					}
				}
			}
		}
		return spNodeGroup;

	}

	public synchronized boolean isRoutingSupported()
	{
		return features.isRouting();
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public int getProgress()
	{
		return progress;
	}

	public synchronized void requestSaveRouteTable()
	{
		logger.writeInfo("request save route table");
		logger.writeInfo("mc routTable " + savedRouteTable + "");
		mcCommsManager.requestSaveRouteTable(savedRouteTable);
	}

	public FeatureSet getFeatures()
	{
		return features;
	}

	public Vector<MappingTableMessage> getMcuMT()
	{
		return mcuMT;
	}

	/**
	 * Order is diffuser, PCD, access point, then fan coil groups.
	 */
	public Vector<NodeGroupBase> getAllNodegroups()
	{
		Vector<NodeGroupBase> nodegroups = new Vector<NodeGroupBase>();
		nodegroups.addAll(getDiffuserNodegroups());
		nodegroups.addAll(getPcdNodegroups());
		nodegroups.addAll(getAccessPointNodegroups());
		nodegroups.addAll(getFanCoilNodeGroups());
		return nodegroups;
	}

	public Vector<DiffuserNodeGroup> getDiffuserNodegroups()
	{
		Vector<DiffuserNodeGroup> nodegroups = new Vector<DiffuserNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(getDiffuserNodegroups(i + 1));
		}
		return nodegroups;
	}

	/**
	 * channel is 1-based, so 0 is out of range. A new vector is returned, but its elements are
	 * shared with the channel.
	 */
	public Vector<DiffuserNodeGroup> getDiffuserNodegroups(int channel)
	{

		Vector<DiffuserNodeGroup> nodegroups = new Vector<DiffuserNodeGroup>();

		nodegroups.addAll(this.channels[channel - 1].getAllDiffuserNodeGroups());
		return nodegroups;
	}

	public Vector<NodeGroupBase> getNodegroups(int type)
	{
		return getNodegroups(NodeType.getNodeTypesFromNumber(type));
	}

	public Vector<NodeGroupBase> getNodegroups(NodeType.NodeTypes type)
	{

		Vector<NodeGroupBase> nodegroups = new Vector<NodeGroupBase>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getNodeGroups(type));
		}
		return nodegroups;
	}

	public Vector<PcdNodeGroup> getPcdNodegroups()
	{
		Vector<PcdNodeGroup> nodegroups = new Vector<PcdNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllPcdNodeGroups());
		}
		return nodegroups;
	}

	public Vector<AccessPointNodeGroup> getAccessPointNodegroups()
	{
		Vector<AccessPointNodeGroup> nodegroups = new Vector<AccessPointNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllAccessPointNodeGroups());
		}
		return nodegroups;
	}

	public Vector<FanCoilNodeGroup> getFanCoilNodeGroups()
	{
		Vector<FanCoilNodeGroup> nodegroups = new Vector<FanCoilNodeGroup>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodegroups.addAll(channels[i].getAllFanCoilNodeGroups());
		}
		return nodegroups;
	}

	public Vector<Node> getAllNodes(int channel)
	{
		Vector<Node> nodes = new Vector<Node>();
		Vector<Node> allNodes = this.channels[channel - 1].getAllNodes();
		if (allNodes.size() > 0)
		{
			int temp = 6;
			temp++;
		}
		nodes.addAll(allNodes);
		return nodes;
	}

	public Vector<Node> getAllNodes()
	{
		Vector<Node> nodes = new Vector<Node>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodes.addAll(getAllNodes(i + 1));
		}
		return nodes;
	}

	public Vector<Node> getAllNodesOfType(NodeType.NodeTypes type)
	{
		return getAllNodesOfType(NodeType.getTypeCodeNumber(type));
	}

	public Vector<Node> getAllNodesOfType(int type)
	{
		Vector<Node> nodes = new Vector<Node>();
		for (int i = 0; i < this.channels.length; i++)
		{
			nodes.addAll(getAllNodesOfType(type, i + 1));
		}
		return nodes;
	}

	/**
	 * Node channel numbers are 0-based while channel here is 1-based, hence the +1. Every node is
	 * gathered on each call.
	 */
	public Vector<Node> getAllNodesOfType(int type, int channel)
	{
		Vector<Node> all = getAllNodes();
		Vector<Node> filteredNodes = new Vector<Node>();
		for (Node n : all)
		{
			if (n.getTypeCode() == type && n.getChannelNumber() + 1 == channel)
			{
				filteredNodes.add(n);
			}
		}
		return filteredNodes;
	}

	public Vector<Node> getAllNodesOfType(NodeType.NodeTypes type, int channel)
	{
		return getAllNodesOfType(NodeType.getTypeCodeNumber(type), channel);
	}

	@Override
	public void channelUpdateEventStandAloneNodeAdded(Channel.ChannelUpdateEvent event)
	{

	}

	public void channelUpdateEventGroupUpdated(Channel.ChannelUpdateEvent event)
	{

	}

	@Override
	public void channelUpdateEventNodeAdded(Channel.ChannelUpdateEvent event)
	{

	}

	public Zone getZoneFromNode(Node n)
	{
		return getZoneFromNode(n.generateUniqueNodeData());
	}

	public Zone getZoneFromNode(String serial, int type)
	{
		return getZoneFromNode(new UniqueNode(serial, type));
	}

	/**
	 * Iterates the CopyOnWriteArrayList snapshot, so concurrent zone edits cannot throw
	 * ConcurrentModificationException here. Returns null for a null node, no match, or any
	 * exception.
	 */
	public Zone getZoneFromNode(UniqueNode n)
	{
		int temp = 8;
		if (n != null)
		{
			try
			{
				for (Zone z : zones)
				{
					for (Loop l : z.getLoops())
					{
						if (l != null && n != null)
						{
							if (l.getNode(n.serial, n.typeCode) != null)

							{
								return z;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			logger.writeWarning("node == null");
		}
		return null;
	}

	/**
	 * The node must belong to a zone. Every node of the same type code in that zone, including the
	 * sender, gets the request.
	 */
	private void sendMessageOnZone(Channel.ChannelRequestEvent event)
	{
		Node node = event.node;
		for (Loop l : getZoneFromNode(node.getSerialNumber(), node.getTypeCode()).getLoops())
		{
			for (int i = 0; i < l.getNumGroups(); i++)
			{
				NodeGroupBase ng = l.getNodeGroupByArrayIndex(i);

				for (Node n : ng.getNodes())
				{
					if (n.getTypeCode() == node.getTypeCode())
					{
						n.fireNodeRequestChange(event.networkRequestType, AddrType.Single, event.sdoRequest);
						logger.writeInfo(n.getSerialNumber());
					}
				}
			}
		}
	}

	/**
	 * Returns the diffuser type of the node itself, else of the first diffuser group containing
	 * it, else -100.
	 */
	private int getNodesDiffuserType(Node n)
	{
		if (n.isDiffuser())
		{
			DiffuserNode dn = (DiffuserNode) n;
			return dn.getDiffuserType();
		}
		for (DiffuserNodeGroup ng : getDiffuserNodegroups())
		{
			if (ng.contains(n.getSerialNumber(), n.getTypeCode()))
			{
				return ng.gextDiffuserNode().getDiffuserType();
			}
		}
		return -100;
	}

}
