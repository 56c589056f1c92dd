/*
 * Groups a diffuser host node with up to four optional companion nodes: an onboard master, a wall
 * stat, a flow node and a light switch. It answers questions across them: membership by type code,
 * which temperature node supplies measurement, change-over, override or setpoint, whether the
 * group is active, and an override label. The serial getters prefer the attached node's serial and
 * fall back to a stored string, which the private XmlElement setters fill when JAXB reads a group
 * back. That is how clone rebuilds a group. Many accessors synchronize on the group, while others
 * read the fields directly.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

public class DiffuserNodeGroup extends NodeGroupBase
{
	private LharLogger logger = new LharLogger(DiffuserNodeGroup.class);
	private static final long serialVersionUID = 4586899527854703781L;
	/**
	 * Companion slots; each stays null until set, and every lookup below treats null as an absent
	 * node.
	 */
	private OnboardMasterNode analogNode = null;
	private WallStatNode wallStatNode = null;
	private FlowNode flowNode = null;
	private LightSwitchNode lightSwitchNode = null;
	/**
	 * Stored serials used while the matching companion node is not attached, filled through the
	 * private XmlElement setters.
	 */
	private String analogNodeSerial;
	private String wallStatNodeSerial;
	private String flowNodeSerial;
	private String lightSwitchNodeSerial;
	/**
	 * Read and written only through isMaster and setMaster; reset leaves it unchanged.
	 */
	private boolean master = false;
	
	/**
	 * Leaves every field at its default so the group can be created reflectively, as JAXB does
	 * when clone reads a copy back.
	 */
	public DiffuserNodeGroup()
	{
		
	}
	public DiffuserNodeGroup(int networkNo, int loopNo, DiffuserNode hostNode)
	{
		super(networkNo, loopNo, hostNode);
	}
	
	public synchronized DiffuserNode gextDiffuserNode()
	{
		return (DiffuserNode) hostNode;
	}

	public synchronized OnboardMasterNode gextOnboardMasterNode()
	{
		return analogNode;
	}

	public synchronized WallStatNode gextWallStatNode()
	{
		return wallStatNode;
	}
	
	public synchronized FlowNode gextFlowNode()
	{
		return flowNode;
	}
	
	public synchronized LightSwitchNode gextLightSwitchNode()
	{
		return lightSwitchNode;
	}
	
	private void setGroupId(int i)
	{
		groupId = i;
	}

	public synchronized void sextDiffuserNode(DiffuserNode diffuserNode)
	{
		hostNode = diffuserNode;
	}

	public synchronized void sextAnalogNode(OnboardMasterNode analogNode)
	{
		this.analogNode = analogNode;
	}

	public synchronized void sextWallStatNode(WallStatNode wallNode)
	{
		this.wallStatNode = wallNode;
	}

	public void sextFlowNode(FlowNode flowNode)
	{
		this.flowNode = flowNode;
	}
	
	public void sextLightSwitchNode(LightSwitchNode lightSwitchNode)
	{
		this.lightSwitchNode = lightSwitchNode;
	}
	
	/**
	 * True only when the host is on this group's channel and the member's type code selects a slot
	 * holding a node with the same id. For example, a member with code 7 and id 5 matches only if
	 * the wall stat slot holds a node with id 5. Unknown codes give false.
	 */
	public synchronized boolean isMember(Node member)
	{
		if (this.hostNode.getChannelNumber() == channelNo)
		{
			switch (member.getTypeCode())
			{
				case 7: return (wallStatNode != null ?  wallStatNode.getId() == member.getId() : false);
				case 8: return (analogNode != null ? analogNode.getId() == member.getId() : false);
				case 10: return hostNode.getId() == member.getId();
				case 11: return (lightSwitchNode != null ?  lightSwitchNode.getId() == member.getId() : false);
				case 12: return (flowNode != null ?  flowNode.getId() == member.getId() : false);
				default: return false;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same code-to-slot mapping as isMember: 7 wall stat, 8 onboard master, 10 host, 11
	 * light switch, 12 flow; any other code, or an empty slot, yields null.
	 */
	public synchronized Node getNode(int nodeType)
	{
		switch (nodeType)
		{
		case 7: return wallStatNode;
		case 8: return analogNode;
		case 10: return hostNode;
		case 11: return lightSwitchNode; 
		case 12: return flowNode; 
		default: return null;	
		}
	}
	

	/**
	 * Clears the host and all four companion slots and sets the group id to -1; stored serials and
	 * the master flag keep their values.
	 */
	public synchronized void reset()
	{
		sextDiffuserNode(null);
		sextAnalogNode(null);
		sextWallStatNode(null);
		sextFlowNode(null);
		sextLightSwitchNode(null);
		setGroupId(-1);
	}

	/**
	 * The wall stat is checked last, so when both companions measure the result is 7, not 8; the
	 * result is -1 when neither measures.
	 */
	public synchronized int getSenseType()
	{
		int senseType = -1;	//NONE
		
		OnboardMasterNode analogNode = gextOnboardMasterNode();
		if (analogNode != null)
		{
			if (analogNode.isMeasureEnabled())
			{
				senseType = 8;
			}
		}
		
		WallStatNode wallStatNode = gextWallStatNode();
		if (wallStatNode != null)
		{
			if (wallStatNode.isMeasureEnabled())
			{
				senseType = 7;
			}
		}
		return senseType;			
	}

	/**
	 * Gives the onboard master priority: it is returned when it measures, else the wall stat when
	 * it measures, else null. This is the reverse of the order getSenseType reports.
	 */
	public synchronized TempNode gextMasterTempMeasureNode()
	{
		OnboardMasterNode analogNode = gextOnboardMasterNode();
		if (analogNode != null)
		{
			if (analogNode.isMeasureEnabled())
			{
				return analogNode;
			}
		}
		
		WallStatNode wallStatNode = gextWallStatNode();
		if (wallStatNode != null)
		{
			if (wallStatNode.isMeasureEnabled())
			{
				return wallStatNode;
			}
		}
		return null;
	}

	/**
	 * Same priority as gextMasterTempMeasureNode, keyed on the change-over enable flag instead.
	 */
	public synchronized TempNode gextMasterTempChangeOverMeasureNode()
	{
		OnboardMasterNode analogNode = gextOnboardMasterNode();
		if (analogNode != null)
		{
			if (analogNode.isCoEnabled())
			{
				return analogNode;
			}
		}
		
		WallStatNode wallStatNode = gextWallStatNode();
		if (wallStatNode != null)
		{
			if (wallStatNode.isCoEnabled())
			{
				return wallStatNode;
			}
		}
		return null;
	}
	
	/**
	 * Onboard master first, then wall stat, keyed on the control-override enable flag; reads the
	 * fields without synchronizing.
	 */
	public TempNode gextMasterControlOverrideTempNode()
	{
		if (analogNode != null)
		{
			if (analogNode.isCntrlOverrideEnabled())
			{
				return analogNode;
			}
		}
		if (wallStatNode != null)
		{
			if (wallStatNode.isCntrlOverrideEnabled())
			{
				return wallStatNode;
			}
		}
		return null;
	}

	public TempNode gextMasterTempSetpointNode()
	{
		if (analogNode != null)
		{
			if (analogNode.isSpEnabled())
			{
				return analogNode;
			}
		}
		if (wallStatNode != null)
		{
			if (wallStatNode.isSpEnabled())
			{
				return wallStatNode;
			}
		}
		return null;
	}
	// Need to know which one not to test with
	public synchronized TempNode gextOtherTempNodeIfGroupHasMaster()
	{	
		// If the onboard master measures, the wall stat is returned, even when it is null, and
		// also when both measure. The onboard master is returned only when the wall stat alone
		// measures, and null when neither measures.
		boolean isAnalogMeasuring = false;
		boolean isWallstatMeasuring = false;
		OnboardMasterNode analogNode = gextOnboardMasterNode();
		if (analogNode != null && analogNode.isMeasureEnabled())
		{
			isAnalogMeasuring = true;
		}
		
		WallStatNode wallStatNode = gextWallStatNode();
		if (wallStatNode != null && wallStatNode.isMeasureEnabled())
		{
			isWallstatMeasuring = true;
		}
		
		if (isAnalogMeasuring)
		{
			return wallStatNode;
		}
		if (isWallstatMeasuring)
		{
			return analogNode;
		}
		return null;			
	}

	/**
	 * As in getSenseType, a setpoint-enabled wall stat overrides the onboard master: both enabled
	 * gives 7, only the master gives 8, and neither gives -1.
	 */
	@Override
	public synchronized int getSpType()
	{
		int spType = -1;	
		
		if (gextOnboardMasterNode() != null)
		{
			if (gextOnboardMasterNode().isSpEnabled())
			{
				spType =  8;
			}
		}		
		if (gextWallStatNode() != null)
		{
			if (gextWallStatNode().isSpEnabled())
			{
				spType =  7;
			}
		}
		return spType;	
	}
	
	/**
	 * An attached host's serial wins, and the stored hostNodeSerial is used only while no host is
	 * attached; the other serial getters follow the same rule.
	 */
	public String getDiffuserNodeSerial()
	{
		if (hostNode != null)
		{
			return hostNode.getSerialNumber();
		}
		return hostNodeSerial;
	}
	
	/**
	 * The private setter lets JAXB populate the stored serial when reading the group without
	 * giving callers a way to change it.
	 */
	@XmlElement(required = true)
	private void setDiffuserNodeSerial(String diffuserNodeSerial)
	{
		this.hostNodeSerial = diffuserNodeSerial;
	}
	
	public String getAnalogNodeSerial()
	{	
		if (analogNode != null)
		{
			return analogNode.getSerialNumber();
		}
		return analogNodeSerial;
	}
	
	@XmlElement(required = true)
	private void setAnalogNodeSerial(String analogNodeSerial)
	{
		this.analogNodeSerial = analogNodeSerial;
	}
		
	public String getWallStatNodeSerial()
	{	
		if (wallStatNode != null)
		{
			return wallStatNode.getSerialNumber();
		}
		return wallStatNodeSerial;
	}

	public WallStatNode getWallStatNode()
	{
		return wallStatNode;
	}

	public String getLightSwitchNodeSerial()
	{	
		if (lightSwitchNode != null)
		{
			return lightSwitchNode.getSerialNumber();
		}
		return lightSwitchNodeSerial;
	}
	
	@XmlElement(required = true)
	private void setWallStatNodeSerial(String wallStatNodeSerial)
	{
		this.wallStatNodeSerial = wallStatNodeSerial;
	}
	
	@XmlElement(required = true)
	private void setLightSwitchNodeSerial(String lightSwitchNodeSerial)
	{
		this.lightSwitchNodeSerial = lightSwitchNodeSerial;
	}
	
	public String getFlowNodeSerial()
	{	
		if (flowNode != null)
		{
			return flowNode.getSerialNumber();
		}
		return flowNodeSerial;
	}
		
	@XmlElement(required = true)
	private void setFlowNodeSerial(String flowNodeSerial)
	{
		this.flowNodeSerial = flowNodeSerial;
	}
	
	/**
	 * Builds a group around a new diffuser node with empty data, host id 1, loop 0 and the given
	 * serial. The node's id is passed as the constructor's second argument.
	 */
	public static DiffuserNodeGroup createUnconfiguredNodeGroup(int networkNo, String unconfiguredDeviceSerialNumber)
	{
		int[] nodeData = new int[0];
		DiffuserNode node = new DiffuserNode(networkNo, 1, nodeData);
		node.setHostId(1);
		node.setLoopNo(0);
		node.setSerialNo(unconfiguredDeviceSerialNumber);
		node.getSerialNumber();
		
		int diffuserGroupId = node.getId();
		
		DiffuserNodeGroup nodeGroup = new DiffuserNodeGroup(networkNo, diffuserGroupId, node);
		nodeGroup.sextDiffuserNode(node);

		return nodeGroup;
	}

	/**
	 * Deep copy made by serializing this group in memory through LharXmlSerializer and reading it
	 * back. Returns null after printing the stack trace if either step throws JAXBException or
	 * IOException.
	 */
	public DiffuserNodeGroup clone(String cloneSerialNo)
	{
		DiffuserNodeGroup dng;
		try
		{
			dng = (DiffuserNodeGroup) LharXmlSerializer.cloneUsingMemory(DiffuserNodeGroup.class, this);
		} 
		catch (JAXBException | IOException e)
		{
			e.printStackTrace();
			return null;
		}	
		return dng;
	}

	/**
	 * Adds the onboard master, then the wall stat, each only if present and flagged as a settings
	 * node, so the list holds zero to two entries.
	 */
	public ArrayList<TempNode> getTempSettingsNodes()
	{
		ArrayList<TempNode> temps = new ArrayList<TempNode>();
		
		if (analogNode != null)
		{
			if (analogNode.isSettingsNode())
			{
				temps.add(analogNode);
			}
		}
		
		if (wallStatNode != null)
		{
			if (wallStatNode.isSettingsNode())
			{
				temps.add(wallStatNode);
			}
		}	
		return temps;
	}
	
	/**
	 * Absent nodes are skipped: the group is active unless some attached node reports inactive, so
	 * a group with no nodes at all counts as active.
	 */
	public boolean isActive()
	{
		DiffuserNode diffuserNode = gextDiffuserNode();
		if ((diffuserNode != null) && (diffuserNode.isActive() == false))
		{
			return false;
		}
		
		OnboardMasterNode analogNode = gextOnboardMasterNode();
		if ((analogNode != null) && (analogNode.isActive() == false))
		{
			return false;
		}
		
		WallStatNode wallStatNode = gextWallStatNode();
		if ((wallStatNode != null) && (wallStatNode.isActive() == false))
		{
			return false;
		}
		
		FlowNode flowNode = gextFlowNode();
		if ((flowNode != null) && (flowNode.isActive() == false))
		{
			return false;
		}
		
		LightSwitchNode lightSwitchNode = gextLightSwitchNode();
		if ((lightSwitchNode != null) && (lightSwitchNode.isActive() == false))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * True when there is no wall stat, or when it is wireless and its wireless DC serial equals
	 * "00"; a wired wall stat gives false.
	 */
	public boolean isUngroupedFromWirelessWallstat()
	{
		WallStatNode wallStatNode = gextWallStatNode();
		if (wallStatNode == null)
		{
			return true;
		}
		if (wallStatNode != null)
		{
			if (wallStatNode.isWirelessDevice())
			{
				if (wallStatNode.getWirelessDcSerialNumber().equals("00"))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns "" when no measuring temp node exists; otherwise the first matching label wins.
	 * UnOcc needs times X and Y both elapsed, the node unoccupied and control override enabled.
	 * BMS needs heater or motor manual mode, override enabled and any override SDO flag set.
	 * Manual needs manual mode, no override SDO flag, and either time X not elapsed or time Y
	 * elapsed.
	 */
	public String getOverrideInfoString()
	{
		String overrideInfo = "";
		boolean manualModeStatus;
		boolean controlOverrideEnableStatus;
		boolean controlOverride_NoSDO_StatusWithoutAnyOccupancy;
		boolean controlOverride_NoSDO_StatusWithAnyOccupancy;
		
		DiffuserNode diffuserNode = gextDiffuserNode();
		
		TempNode tn = gextMasterTempMeasureNode();
		if (tn != null)
		{
			manualModeStatus = diffuserNode.isHeaterManualMode() || diffuserNode.isMotorManualMode();
		
			controlOverrideEnableStatus = tn.isCntrlOverrideEnabled();
			
			controlOverride_NoSDO_StatusWithoutAnyOccupancy = tn.isCntrlOverrideOpenSdo() || tn.isCntrlOverrideCloseSdo() || tn.isCntrlOverrideEmergencySdo() || tn.isCntrlOverrideBackoffActiveSdo() || tn.isCntrlOverrideMaxHeatSdo() || tn.isCntrlOverrideOccupancyModeSdo();
			controlOverride_NoSDO_StatusWithAnyOccupancy = tn.isOccupancyTimeXElapsed() && tn.isOccupancyTimeYElapsed() && tn.isOccupied();
			
			// Reduces to X elapsed, Y elapsed and not occupied, since the other operand is X, Y
			// and occupied; for example X=true, Y=true, occupied=false gives true.
			boolean occupancyOverrideElapsingStatus = tn.isOccupancyTimeXElapsed() && tn.isOccupancyTimeYElapsed() && !controlOverride_NoSDO_StatusWithAnyOccupancy;
			
			if (occupancyOverrideElapsingStatus && controlOverrideEnableStatus)
			{
				overrideInfo =  "UnOcc";
			}
			else if (manualModeStatus && controlOverrideEnableStatus && controlOverride_NoSDO_StatusWithoutAnyOccupancy)
			{
				overrideInfo =  "BMS";
			}
			else if (manualModeStatus && controlOverride_NoSDO_StatusWithoutAnyOccupancy == false && (tn.isOccupancyTimeXElapsed() == false || tn.isOccupancyTimeYElapsed()))
			{
				overrideInfo =  "Manual";
			}
		}
		return overrideInfo;
	}
	
	/**
	 * Levels 1 to 4 walk the companion slots in a fixed order that matches gextNodeLevelCount; the
	 * host is not a level, and any other level gives null.
	 */
	public Node gextNodeAtLevel(int level)
	{
		switch (level)
		{
		case 1: 
			return gextOnboardMasterNode();
		case 2: 
			return gextWallStatNode();
		case 3: 
			return gextFlowNode();
		case 4: 
			return gextLightSwitchNode();
			default: 
				return null;
		}
	}
	
	public int gextNodeLevelCount()
	{
		return 4; 
	}
	
	
	
	/**
	 * Compares exact runtime classes, so an instance of a subclass does not group with this one.
	 */
	public boolean canGroupWith(NodeGroupBase base)
	{
		if (this.getClass().equals(base.getClass()))
		{
			return true;
		}					
		return false;
	}
	
	public boolean isGradaSetpointNodeGroup()
	{
		OnboardMasterNode omn = gextOnboardMasterNode();
		if (omn != null)
		{
			return omn.isGradaSetpointNode();
		}
		return false;
	}
	
	/**
	 * Unlike gextMasterTempSetpointNode, the wall stat wins here when both are setpoint-enabled,
	 * because it is assigned last.
	 */
	public TempNode getSetPointNode()
	{
		TempNode res = null;
		if (analogNode != null)
		{
			if (analogNode.isSpEnabled())
			{
				res =  analogNode;
			}
		}
		if (wallStatNode != null)
		{
			if (wallStatNode.isSpEnabled())
			{
				res =  wallStatNode;
			}
		}	
		return res;
	}
	
	@Override
	public boolean isMaster()
	{
		return master;
	}
	
	@Override
	public void setMaster(boolean master)
	{
		this.master = master;		
	}
	
	/**
	 * The first and second temp nodes are the onboard master and wall stat slots, and either may
	 * be null.
	 */
	@Override
	public MasterCapableNodeInterface getFirstTempNode()
	{
		return gextOnboardMasterNode();
	}
	@Override
	public MasterCapableNodeInterface getSecondTempNode()
	{
		return gextWallStatNode();
	}
	@Override
	public boolean isTempNodeInterface()
	{
		return true;
	}
}
