/*
 * Wraps a single PcdNode as both host and only member of a node group, so lookups, membership,
 * serial matching and node lists all resolve to that host and to type code 9. The group reports
 * itself as master, uses the host as its setpoint node, never groups with another group and has no
 * temperature nodes. reset() clears the host and sets the group id to -1; afterwards contains()
 * and isActive() tolerate the missing host, but isMember() dereferences it.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

/**
 * Represents a pcd node group
 */
public class PcdNodeGroup extends NodeGroupBase {
  private LharLogger       logger = new LharLogger(PcdNodeGroup.class);
  private static final long   serialVersionUID = 4586899527854703781L;


  /** Default Constructor */
  public PcdNodeGroup() {

  }

  /**
   * Constructor
   * 
   * @param channelNo
   *          Channel for the group
   * @param id
   *          host (master) node id
   * @param pcdNode
   *          host node
   */
  public PcdNodeGroup(int channelNo, int id, PcdNode pcdNode) {

    super(channelNo, id, pcdNode);
  }

  @Override
  public synchronized String toString() {
    return "";
  }

  
  public synchronized PcdNode gextPcdNode() {
    // Returns whatever hostNode holds, set by the constructor or sextPcdNode(); this is null after
    // reset().
    return (PcdNode)hostNode;
  }


  
  private void setGroupId(int newId) {

    groupId = newId;
  }

  @Override
  public synchronized boolean isMember(Node node) {
    boolean res = false;
    // Needs a non-null hostNode. A node is a member only if the host is on this group's channel,
    // the node has type code 9 and its id equals the host's id.
    if (hostNode.getChannelNumber() == channelNo) {
      switch (node.getTypeCode()) {
      case 9:
        res = hostNode.getId() == node.getId();

      default:

      }
    }
    return res;
  }

  @Override
  public synchronized Node getNode(int typeCode) {
    switch (typeCode) {
     
    case 9:
      // Any type code other than 9 yields null.
      return hostNode;
    default:
      return null; // no other node types

    }
  }

  @Override
  public synchronized int getLoopNumber() {
    return loopNumber;
  }

  @Override
  public synchronized void setZoneLoop(int newLoop) {
    loopNumber = newLoop;
  }

  @Override
  public synchronized int getZoneId() {
    return zoneId;
  }

  @Override
  public void setZone(int zoneId) {
    this.zoneId = zoneId;

  }

  
  /**
   * Builds a placeholder node with id 1, host id 1 and loop 0, then a group keyed by that node's
   * id.
   */
  public static PcdNodeGroup createUnconfiguredNodeGroup(int channel, String serial) {
    PcdNode node = new PcdNode(channel, 1, new int[] {});
    node.setHostId(1);
    node.setLoopNo(0);
    node.setSerialNo(serial);
    // Integer.parseInt throws NumberFormatException when the serial read back from the node is not
    // a decimal integer.
    int serialNo = Integer.parseInt(node.getSerialNumber());
    serialNo++;
    PcdNodeGroup group = new PcdNodeGroup(channel, node.getId(), node);

    group.sextPcdNode(node);
    
    return group;

  }

  

  public PcdNodeGroup clone(String loadPath) {
    try {
      // Deep copy through in-memory XML serialization; on a JAXB or IO failure it prints the stack
      // trace and returns null, so callers must check for null.
      return (PcdNodeGroup) LharXmlSerializer.cloneUsingMemory(PcdNodeGroup.class, this);
    } catch (JAXBException | IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public ArrayList<Node> getNodes() {
    ArrayList<Node> list = new ArrayList<Node>();
    // Always a single element, which is null after reset().
    list.add(hostNode);
    return list;
  }
  
  @Override
  public boolean contains(String serialNumber, int typeCode)
  {
    if (hostNode == null)
      return false;
    
    if (typeCode == 9)
      if (hostNode.getSerialNumber().equals(serialNumber))
	return true;
    
    return false;
  }

  @Override
  public boolean isActive(){
    // Reports active when there is no host; it reports inactive only when a host exists and is
    // itself inactive.
    PcdNode pcdNode = gextPcdNode();
    if (pcdNode != null) {
      if (!pcdNode.isActive())
	return false;
    }
    return true;
  }

  public synchronized void sextPcdNode(PcdNode pcdNode) {
    this.hostNode = pcdNode;
  }

  @Override
  public synchronized void reset() {
    sextPcdNode(null);
    setGroupId(-1);
  }

  @Override
  public Node gextNodeAtLevel(int level) {
    Node node = null;
    // Only level 0 maps to a node (the host); any other level returns null.
    if (level == 0)
    {
      node = gextHostNode();
    }
    return node;
  }

  @Override
  public int gextNodeLevelCount() {
    return 0;
  }
  
  
  @Override
  public int getSenseType()
  {
    return 9;
  }
  @Override
  public int getSpType()
  {
    return 9;
  }

  @Override
  public boolean canGroupWith(NodeGroupBase group) {
    // A PCD group never merges with another group.
    return false;
  }
  
  @Override
  public MasterCapableNodeInterface getSetPointNode() {
    return gextPcdNode();
  }

  @Override
  public boolean isMaster() {
    // Master status is fixed at true, and setMaster() ignores its argument.
    return true;
  }

  @Override
  public void setMaster(boolean isMaster) {
    
  }

  @Override
  public MasterCapableNodeInterface getFirstTempNode() {
    return null;
  }

  @Override
  public MasterCapableNodeInterface getSecondTempNode() {
    return null;
  }

  @Override
  public boolean isTempNodeInterface() {
    return false;
  }

}
