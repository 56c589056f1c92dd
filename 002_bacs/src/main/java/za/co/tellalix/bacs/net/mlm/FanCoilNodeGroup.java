/*
 * Groups a fan coil controller node (type code 4, held as the base class host node) with an
 * optional wall thermostat node (type code 5) on one channel, and answers group-level questions by
 * combining the two. Sensing, setpoint and settings queries check the fan coil first and then let
 * an enabled wall stat take over. The master temperature lookup is the exception and prefers the
 * fan coil. Serial getters read the attached nodes and fall back to serial strings filled by XML
 * unmarshalling.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

public class FanCoilNodeGroup extends NodeGroupBase {
	private LharLogger logger = new LharLogger( FanCoilNodeGroup.class );
	private static final long	serialVersionUID		= 4586899527854703781L;
	/**
	 * Optional wall stat; when null the group is the fan coil alone, and the queries below check
	 * for null before using it.
	 */
	private FanCoilWallStatNode fanCoilWallStatNode = null;
	private boolean master;
	public FanCoilNodeGroup() {
		super();
	}

	public FanCoilNodeGroup( int channelNo, int groupId, FanCoilNode fanNode ) {
		super( channelNo, groupId, fanNode );
	}
	
	public synchronized FanCoilWallStatNode gextFanCoilWallStatNode() {
		return fanCoilWallStatNode;
	}

	private void setGroupId( int groupId ) {
		this.groupId = groupId;
	}
	public synchronized void sextFanCoilNode( FanCoilNode fanCoilNode ) {
		this.hostNode = fanCoilNode;
	}

	public synchronized void sextFanCoilWallStatNode( FanCoilWallStatNode fanCoilWallStatNode ) {
		this.fanCoilWallStatNode = fanCoilWallStatNode;
	}

	/**
	 * Matches only when the host node's channel equals the group's channel. A type 4 node then
	 * matches by id against the fan coil, and a type 5 node against the wall stat. With no wall
	 * stat, case 5 falls through to default and the result is false, as for any other type code.
	 */
	@Override
	public synchronized boolean isMember( Node node ) {
		// FIXME: check channel device address etc
		if( this.hostNode.getChannelNumber() == this.channelNo ){
		switch( node.getTypeCode() ){
		case 4:// fan coil node
			return this.hostNode.getId() == node.getId();
		case 5:// fan coil wall stat node
			if( this.fanCoilWallStatNode != null ){
			return  this.fanCoilWallStatNode.getId() == node.getId();
			}
		default:
			break;
		}
		}

		return false;
	}

	@Override
	public synchronized Node getNode( int typeCode ) {
		switch( typeCode ){
		case 4:// fan coil node
			return this.hostNode;
		case 5:// fan coil wall stat node
			return this.fanCoilWallStatNode;
		default:
			break;
		}
		return null;
	}

	/**
	 * Detaches both nodes and sets the group id to -1 through the private setter; the master flag
	 * and stored serial strings are left unchanged.
	 */
	@Override
	public synchronized void reset() {
		this.sextFanCoilNode( null );
		this.sextFanCoilWallStatNode( null );
		this.setGroupId( -1 );
	}

	/**
	 * Starts at -1, becomes 4 when the fan coil is a temperature node, then 5 when a measuring
	 * wall stat is attached, so the wall stat wins when both qualify. A temperature fan coil with
	 * a measuring wall stat gives 5; the same fan coil alone gives 4.
	 */
	@Override
	 public synchronized int getSenseType() {
	  int senseType = -1;
	  if(((FanCoilNode) this.gextHostNode()).isTemperatureNode()){
	   senseType = 4; // is measure enabled
	  }
	  FanCoilWallStatNode fanCoilWallStatNode =  this.gextFanCoilWallStatNode();
	    if(fanCoilWallStatNode!=null &&  (fanCoilWallStatNode).isMeasureEnabled()){
	    senseType = 5; // is measure enabled
	  }
	  return senseType;
	 }

	/**
	 * Same precedence as getSenseType but with code 4 for the fan coil and 7 for the wall stat; -1
	 * when neither has setpoint input enabled.
	 */
	@Override
	  public synchronized int getSpType() {
	   int spType = -1;
	   
	   if(gextFanCoilNode().isSpEnabled()){
	    spType = 4; // is setpoint enabled
	   }
	   
	   if(gextFanCoilWallStatNode()!=null && gextFanCoilWallStatNode().isSpEnabled()){
	    spType = 7; // is setpoint enabled
	   }
	   return spType;
	  }
	
	public FanCoilNode gextFanCoilNode() {
		return (FanCoilNode)this.hostNode ;
	}

	/**
	 * Opposite precedence to getSenseType: returns the fan coil as soon as it is a temperature
	 * node, otherwise the measuring wall stat, or null when neither measures.
	 */
	public synchronized MasterCapableNodeInterface gextMasterTempNode() {
		 FanCoilNode fanCoilNode = (FanCoilNode) this.gextHostNode();
			if(fanCoilNode.isTemperatureNode()){
			  return fanCoilNode;
			 }
			FanCoilWallStatNode fanCoilWallStatNode =  this.gextFanCoilWallStatNode();
			   if(fanCoilWallStatNode!=null &&  (fanCoilWallStatNode).isMeasureEnabled()){
			   return fanCoilWallStatNode;
			 }
			return null;
	}

	/**
	 * Prefers the attached node's serial and falls back to the stored string set by the private
	 * XML setter.
	 */
	public String getFanCoilNodeSerial() {
		if( this.hostNode != null ){
			return this.hostNode.getSerialNumber();
		}
		return this.hostNodeSerial;
	}
	
	/**
	 * Private setter annotated for JAXB so unmarshalling can put the serial into the base class
	 * field.
	 */
	@XmlElement(required = true)
	private void setFanCoilNodeSerial( String fanCoilNodeSerial ) {
		this.hostNodeSerial = fanCoilNodeSerial;
	}

	public String getFanCoilWallStatNodeSerial() {
		if( this.fanCoilWallStatNode != null ){
			return this.fanCoilWallStatNode.getSerialNumber();
		}
		return this.fanCoilWallStatNodeSerial;
	}
	
	@XmlElement(required = true)
	private void setFanCoilWallStatNodeSerial( String fanCoilWallStatNodeSerial ) {
		this.fanCoilWallStatNodeSerial = fanCoilWallStatNodeSerial;
	}


	private String fanCoilWallStatNodeSerial;

	/**
	 * Builds a group around a new fan coil node with node id 1, host id 1, loop 0 and the given
	 * serial, and no wall stat; the group id is taken from the node's id.
	 */
	public static FanCoilNodeGroup createUnconfiguredNodeGroup( int channelNo, String serialNumber ) {
		FanCoilNode node =  new FanCoilNode( channelNo, 1, new int[0] );
		node.setHostId( 1 );
		node.setLoopNo( 0 );
		node.setSerialNo( serialNumber );
		serialNumber = node.getSerialNumber();
		FanCoilNodeGroup group = new FanCoilNodeGroup( channelNo, node.getId(), node );
		group.sextFanCoilNode( node );
		return group;
	}

	/**
	 * Copies through LharXmlSerializer.cloneUsingMemory with this class as the type; a
	 * JAXBException or IOException is printed and null is returned.
	 */
	public FanCoilNodeGroup clone( String newName ){
		try {
			return (FanCoilNodeGroup) LharXmlSerializer.cloneUsingMemory( FanCoilNodeGroup.class, this );
		} catch( JAXBException | IOException  e ) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * Collects the nodes that report being settings nodes, fan coil first then wall stat, giving
	 * zero, one or two entries.
	 */
	public ArrayList<Node> getTempSettingsNodes() {
		ArrayList<Node> list = new ArrayList<>();
		if( this.gextFanCoilNode().isSettingsNode() ) {
			list.add( gextFanCoilNode() );
		}

		if( this.fanCoilWallStatNode != null ) {
			if( this.fanCoilWallStatNode.isSettingsNode() ) {
				list.add( this.fanCoilWallStatNode );
			}
		}
		return list;
	}

	/**
	 * Active unless an attached node reports inactive; with neither node attached the group counts
	 * as active.
	 */
	@Override
	public boolean isActive() {
		FanCoilNode thisFanNode = this.gextFanCoilNode();
		if( thisFanNode != null ){
			if( !thisFanNode.isActive() ){
				return false;
			}
		}
		
		FanCoilWallStatNode thisFanWallStat = this.gextFanCoilWallStatNode();
		if( thisFanWallStat != null ){
			if( !thisFanWallStat.isActive() ){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Gives "BMS" when a master temperature node exists and the fan coil heater or motor is in
	 * manual mode, otherwise the empty string.
	 */
	public String getOverrideInfoString() {
		String ret = "";
		
		/*
		 * Show BMS if the controller heater or motor is in manual mode.
		 * Wallstat override is ignored.
		 */
		FanCoilNode fanNode = this.gextFanCoilNode();
		if( this.gextMasterTempNode() != null ){
			boolean heaterNotAuto = fanNode.isHeaterManualMode() || fanNode.isMotorManualMode();
			boolean notCommandedByBacnet = true;
			boolean notControledByOverride = true;
			
			if( heaterNotAuto && notCommandedByBacnet && notControledByOverride ){
				ret = "BMS"; // Show the white override icon only (can be clicked to release)
			}else if( heaterNotAuto && !notControledByOverride ){
				ret = "Manual"; // Show the manual letter 
			}
		}
		return ret;
	}

	/**
	 * Only level 1 is mapped, to the wall stat; every other level gives null.
	 */
	@Override
	public Node gextNodeAtLevel( int level ) {
		switch( level ){
		case 1:
			return this.gextFanCoilWallStatNode();
		}
		return null;
	}

	@Override
	public int gextNodeLevelCount() {
		return 4;
	}

	/**
	 * Grouping needs the exact same runtime class; a subclass instance does not match.
	 */
	@Override
	public boolean canGroupWith( NodeGroupBase group ) {
		if( ((Object)this).getClass().equals( ((Object)group).getClass() ) ){
			return true;
		}
		return false;
	}

	public boolean isGradaSetpointNodeGroup() {
		return false;
	}

	/**
	 * Follows getSpType's precedence: a setpoint-enabled wall stat replaces the fan coil; null
	 * when neither has setpoint input enabled.
	 */
	@Override
	public MasterCapableNodeInterface getSetPointNode() {
		MasterCapableNodeInterface setPointNode = null;
		if( this.gextFanCoilNode().isSpEnabled() ){
			setPointNode = this.gextFanCoilNode();
		}
		if( this.fanCoilWallStatNode != null ){
			if( this.fanCoilWallStatNode.isSpEnabled() ){
				setPointNode = this.fanCoilWallStatNode;
			}
		}
		return setPointNode;
	}

	@Override
	public void setMaster( boolean isMaster ) {
		this.master = isMaster;
	}

	@Override
	public boolean isMaster() {
		return this.master;
	}

	/**
	 * First and second temp nodes are the fan coil and the wall stat in that order; the host node
	 * is cast to the interface.
	 */
	@Override
	public MasterCapableNodeInterface getFirstTempNode() {
		return (MasterCapableNodeInterface) this.hostNode;
	}

	@Override
	public MasterCapableNodeInterface getSecondTempNode() {
		return this.fanCoilWallStatNode;
	}

	@Override
	public boolean isTempNodeInterface() {
		return true;
	}

}
