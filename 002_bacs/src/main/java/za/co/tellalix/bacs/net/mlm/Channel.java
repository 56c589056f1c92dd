/*
 * Tracks every node found on one numbered channel of a master controller, keeping one list per
 * node type, and binds related nodes into node groups and groups into numbered loops. Incoming
 * data objects enter through addOrUpdateNode, which creates a node the first time its type and id
 * are seen, registers the channel as its request listener, starts it and hands it the data.
 * groupNodes then links nodes to groups through their host ids, and constructLoops sorts groups
 * into loops by the loop number of their host node. Requests raised by nodes are passed straight
 * on to the channel request listeners in the calling thread, while update events are wrapped in
 * runnables, put on a bounded queue and run one at a time by do_work. When the channel is read
 * from XML, afterUnmarshal rebuilds the group-to-node links from the serial numbers the groups
 * store.
 */
package za.co.tellalix.bacs.net.mlm;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.data.Cdo;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.data.SdoResponse;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 *    This Class represents a Channel on a Master and all the nodes that may be present on this channel. This class
 *will keep a map of all the nodes and units present.
 *
 *The class also maintains a state of enabled or not.
 *
 */
public class Channel extends Worker implements Serializable, Node.NodeRequestEventListener {

	@XmlTransient
	static LharLogger logger = new LharLogger( Channel.class );

	private static final long serialVersionUID = -7843764563122970912L;
	private int number = -1;  //This is the channel number of this Channel

	/**
	 * Filled by constructLoops with loops numbered 0 to 15; getLoop and getNextFreeLoop only
	 * search this list and never add to it.
	 */
	private Vector<Loop> loops;
	
	/**
	 * Group lists hold one group per host node: groupNodes and addOrUpdateNode look a group up by
	 * the host node id before creating one, and afterUnmarshal relinks each group to its nodes by
	 * serial number after reading.
	 */
	@XmlElementWrapper(name = "nodeGroups")
	@XmlElement(name = "nodeGroup")
	private Vector<DiffuserNodeGroup> diffuserNodeGroups;
	
	@XmlElementWrapper(name = "pcdNodeGroups")
	@XmlElement(name = "pcdNodeGroup")
	private Vector<PcdNodeGroup> pcdNodeGroups;
	
	@XmlElementWrapper(name = "accessPointNodeGroups")
	@XmlElement(name = "accessPointNodeGroup")
	private Vector<AccessPointNodeGroup> accessPointNodeGroups;
	
	@XmlElementWrapper(name = "fanCoilNodeGroups")
	@XmlElement(name = "fanCoilNodeGroup")
	private Vector<FanCoilNodeGroup> fanCoilNodeGroups;
	
	/**
	 * The type code picks the list in addOrUpdateNode, both getNode methods, getNodeCount,
	 * getNodes, getAllNodes and removeNodeBySerial, so a new node type needs a case in each of
	 * them to be stored, found and removed consistently.
	 */
	@XmlElementWrapper(name = "diffusers")
	@XmlElement(name = "node")
	private Vector<DiffuserNode> diffuserNodes;
	

	@XmlElementWrapper(name = "pdcs")
	@XmlElement(name = "node")
	private Vector<PcdNode> pcdNodes;

	
	@XmlElementWrapper(name = "accessPoints")
	@XmlElement(name = "node")
	private Vector<AccessPointNode> accessPointNodes;

	
	@XmlElementWrapper(name = "fanCoils")
	@XmlElement(name = "node")
	private Vector<FanCoilNode> fanCoilNodes;
	
	@XmlElementWrapper(name = "analogs")
	@XmlElement(name = "node")
	private Vector<OnboardMasterNode> analogNodes;
	
	@XmlElementWrapper(name = "wallstats")
	@XmlElement(name = "node")
	private Vector<WallStatNode> wallStatNodes;
	
	@XmlElementWrapper(name = "fancoilwallstats")
	@XmlElement(name = "node")
	private Vector<FanCoilWallStatNode> fanCoilWallStatNodes;

	@XmlElementWrapper(name = "flows")
	@XmlElement(name = "node")
	private Vector<FlowNode> flowNodes;
	
	/**
	 * The inline value is replaced by setup; addNodeGroupsAndFixReferences still recreates this
	 * list when it is null, as happens when a channel is read from a file without light switches.
	 */
	@XmlElementWrapper(name = "lights")
	@XmlElement(name = "node")
	private Vector<LightSwitchNode> lightSwitchNodes= new Vector<>();
	
	/**
	 * Returned by getNodeBackoffList and emptied by resetUpdate; addToBackoffList writes to this
	 * field directly, so it must not be null when that method is called.
	 */
	@XmlElement(required=true)
	private List<NodeBackoffListEntry> gDiffBackoffList;
	
	/**
	 * Read by isEnabled, startSync and setState(String); after construction only setState(boolean)
	 * changes it.
	 */
	@XmlElement(required=true)
	private boolean enabled=true;
	
	/**
	 * Identifies the master in the worker name, in getNodeAddressString and in every group and
	 * loop log line written by this class.
	 */
	private String masterContrlAddr;
	
	/**
	 * Copy-on-write lists let listeners be added or removed while a fire method is iterating,
	 * because each iteration walks the snapshot taken when it began and never sees the change
	 * mid-loop.
	 */
	private CopyOnWriteArrayList<ChannelRequestEventListener> channelRequestEventListeners;
	private CopyOnWriteArrayList<ChannelUpdateEventListener> channelUpdateEventListeners;
	
	/**
	 * Holds at most EVENT_Q_SIZE pending update-event runnables; offerToFireEventQueue adds to it
	 * without blocking, and do_work takes them out one at a time in arrival order.
	 */
	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;
	private final int EVENT_Q_SIZE = 180;


	/**
	 * Replaces every list with a new empty one and resets the progress marker, so calling it on a
	 * channel that already holds nodes drops them without stopping them. Only the public
	 * constructor calls it; an instance made through the no-argument constructor has no event
	 * queue or listener lists until setup runs.
	 */
	public void setup()
	{
		fireEventQueue = new ArrayBlockingQueue(EVENT_Q_SIZE);
		loops = new Vector<>();
		diffuserNodeGroups = new Vector();
		pcdNodeGroups=new Vector();
		accessPointNodeGroups=new Vector();
		diffuserNodes = new Vector<>();
		pcdNodes=new Vector<>();		
		fanCoilNodes=new Vector<>();
		fanCoilNodeGroups = new Vector<>();
		accessPointNodes=new Vector<>();
		analogNodes = new Vector<>();
		wallStatNodes = new Vector<>();
		fanCoilWallStatNodes = new Vector<>();
		flowNodes = new Vector<>();
		lightSwitchNodes = new Vector<>();
		gDiffBackoffList =new ArrayList<>();
		channelRequestEventListeners = new CopyOnWriteArrayList<>();
		channelUpdateEventListeners = new CopyOnWriteArrayList<>();
		resetSyncProgress();
	}


	/**
	 * JAXB builds instances through this no-argument constructor while reading XML; it leaves the
	 * number at -1 and does not call setup, so the lists come only from the XML data.
	 */
	private Channel() {
		super( Channel.class.getSimpleName() );
	}


	/**
	 * The worker name combines both values: rapierID "M1" with chanNum 2 gives "Channel (M1) [2]".
	 * The number and address are set before setup so they are in place for the setup call and all
	 * later log lines.
	 */
	public Channel( int chanNum , String rapierID ) {
		super( Channel.class.getSimpleName()+ " (" + rapierID +") [" + chanNum +"]" );
		setNumber( chanNum );
		masterContrlAddr = rapierID;
		enabled = true;
		setup();
	}


	/**
	 *  By default the number value will be -1 which is invalid for Channel Numbers.
	 */
	public int getNumber() {
		return number;
	}


	public void setNumber( int number ) {
		this.number = number;
	}

	/**
	 * JAXB calls this after the channel and its child elements have been read, so every node list
	 * is already filled when the groups are relinked here. A serial with no matching node yields
	 * null, and that null is stored in the group.
	 */
	public void afterUnmarshal(Unmarshaller unmrshl, Object parent) {
		// Node references of the groups are resolved here, once all nodes of this channel have been read.
		for( DiffuserNodeGroup groupItem : diffuserNodeGroups )
		{
			String DiffSerial = groupItem.getHostNodeSerial();
			String AnalogSerial = groupItem.getAnalogNodeSerial();
			String WallStatSerial = groupItem.getWallStatNodeSerial();
			String FlowSerial = groupItem.getFlowNodeSerial();
			String LightSwitchSerial = groupItem.getLightSwitchNodeSerial();
			
			DiffuserNode dn = getDiffuser( DiffSerial );
			OnboardMasterNode mn = getAnalogNode( AnalogSerial );
			WallStatNode ws = getWallstatNode( WallStatSerial );
			FlowNode fn = getFlowNode( FlowSerial );
			LightSwitchNode lsn = getLightSwitchNode( LightSwitchSerial ) ;
			groupItem.sextDiffuserNode(dn);
			groupItem.sextAnalogNode( mn );
			groupItem.sextWallStatNode( ws );
			groupItem.sextFlowNode(fn);
			groupItem.sextLightSwitchNode(lsn);
		}
		
		// A null group list is left null here; getAllPcdNodeGroups and the matching access point
		// and fan coil getters create an empty list the first time they are asked.
		if(pcdNodeGroups==null){
			//this is to deal with files saved before there were any Pcd
		}
		else{
			for(PcdNodeGroup groupItem:pcdNodeGroups)
			{
				String PcdSerial=groupItem.getHostNodeSerial();
				PcdNode pcdItem=getPcdNode(PcdSerial);
				groupItem.sextPcdNode(pcdItem);
			}
		}
		
		if(accessPointNodeGroups==null){
			//this is to deal with files saved before there were any Wireless Access Points
		}
		else{
			for(AccessPointNodeGroup groupItem:accessPointNodeGroups)
			{
				String apSerial=groupItem.getHostNodeSerial();
				groupItem.sextHostNode(getAccessPointNode(apSerial));
			}
		}
		
		if( fanCoilNodeGroups == null ){
			//this is to deal with files saved before there were any Fan Coils
		} else {
			for( FanCoilNodeGroup groupItem : fanCoilNodeGroups )
			{
				String FancoilSerial=groupItem.getHostNodeSerial();
				groupItem.sextHostNode(getFanCoilNode(FancoilSerial));
				String FanCoilWallstatSerial=groupItem.getFanCoilWallStatNodeSerial();
				groupItem.sextFanCoilWallStatNode(getFanCoilWallstatNode(FanCoilWallstatSerial));
			}
		}
	}


	/**
	 * Builds the log prefix "[master] [channel] [node] "; for master M1, channel 2 and node 5 it
	 * gives "[M1] [2] [5] ".
	 */
	private String getNodeAddressString( int nodeNum )
	{
		return "[" + masterContrlAddr + "] [" + number + "] [" + nodeNum +"] ";
	}
	
	
	/**
	 *  This method will add a sdo object sent to it to a node. If the node does not exist then it will be created and added.
	 * @return true if a new node was created
	 */
	synchronized public boolean addOrUpdateNode( int nodeTypeCode , int nodeId , DataObject data , DataObjectState cdoState ){
		if( data instanceof SdoResponse )
		{
			SdoResponse sdor = (SdoResponse) data;
			
			if( nodeTypeCode == 0x07 ){
  				//lets break here
			} else if ( nodeTypeCode==0x0A  ){
				if( sdor.getIndex() ==1 ){
					//lets break here
					String infoFields = sdor.fields.toString();
				}
			}
		}


		// A known node skips the creation switch and only receives the data, and false is
		// returned. For an unknown node with a non-void state the type code picks the list: code
		// 0x0A with id 5 creates a DiffuserNode and a DiffuserNodeGroup, queues a group-added then
		// a node-added event, starts the node and returns true.
		boolean isNewNode = false;
		Node newNode = getNode( nodeTypeCode, nodeId );
		NodeGroupBase nodeGroup = null;

		// An SDO_VOID state never creates a node, so void data for a node not yet seen is dropped
		// with no log line at all.
		if ( cdoState != DataObjectState.SDO_VOID && newNode == null ) {
			switch( nodeTypeCode )
			{
				// Types 0x04, 0x06 and 0x09 are created only when SdoHelper reports a type
				// definition for that code; otherwise newNode stays null and the data is reported
				// as unknown further down.
				case 0x04:
				{
					if (SdoHelper.doesNodeTypeDefExist(0x04)) {
						//The Fan Coil Node itself.
						logger.writeInfo( "Adding Fancoil node " + getNodeAddressString( nodeId ) );
						newNode = new FanCoilNode(  number , nodeId , new int[0] );
						fanCoilNodes.add( (FanCoilNode) newNode );
						nodeGroup = new FanCoilNodeGroup( number, newNode.getId(), (FanCoilNode) newNode );
						fanCoilNodeGroups.add( (FanCoilNodeGroup) nodeGroup );
						logger.writeInfo( "Adding a NodeGroup for FanCoil node " + getNodeAddressString( newNode.getId() ) );
						fireChannelUpdateEventNodeGroupAdded( nodeGroup );
					}
					break;
				}
				// Fan coil wallstat, wallstat, analog, light switch and flow nodes get no group of
				// their own here; groupNodes attaches them later to the group whose host id they
				// carry.
				case 0x05:{
					//The Fan Coil Wall Stat server / Communication Node
					logger.writeInfo( "Adding Fan Coil Wallstat node " + getNodeAddressString( nodeId ) );
					newNode=new FanCoilWallStatNode(number, nodeId,new int[0]);
					fanCoilWallStatNodes.add((FanCoilWallStatNode)newNode);
					break;
				}
				case 0x06:{
					if( SdoHelper.doesNodeTypeDefExist( 0x06 ) ) {

						//Wireless stuff for the 500.
						logger.writeInfo( "Adding Access Point node " + getNodeAddressString( nodeId ) );
						newNode=new AccessPointNode(number, nodeId,new int[0]);
						accessPointNodes.add((AccessPointNode)newNode);
						nodeGroup = new AccessPointNodeGroup( number, newNode.getId(), (AccessPointNode) newNode );
						logger.writeInfo( "Adding a NodeGroup for Access Point node " + getNodeAddressString( newNode.getId() ) );
						fireChannelUpdateEventNodeGroupAdded( nodeGroup );
					}
					break;
				}
				case 0x07:{
					logger.writeInfo( "Adding Wallstat node " + getNodeAddressString( nodeId ) );
					newNode=new WallStatNode(number, nodeId,new int[0]);
					wallStatNodes.add((WallStatNode)newNode);
					break;
				}
				case 0x08:{
					logger.writeInfo( "Adding Analog node " + getNodeAddressString( nodeId ) );
					newNode=new OnboardMasterNode(number, nodeId,new int[0]);
					analogNodes.add((OnboardMasterNode) newNode);
					break;
				}
				case 0x09:{
					//Wireless stuff for the 500.
					if( SdoHelper.doesNodeTypeDefExist( 0x09 ) ) {
						logger.writeInfo( "Adding PCD node " + getNodeAddressString( nodeId ) );
						newNode=new PcdNode(number, nodeId,new int[0]);
						pcdNodes.add((PcdNode)newNode);
						nodeGroup = new PcdNodeGroup( number, newNode.getId(), (PcdNode) newNode );
						logger.writeInfo( "Adding a NodeGroup for PCD node " + getNodeAddressString( newNode.getId() ) );
						fireChannelUpdateEventNodeGroupAdded( nodeGroup );
					}
					break;
				}
				case 0x0a:{
					logger.writeInfo( "Adding Diffuser node " + getNodeAddressString( nodeId ) );
					newNode=new DiffuserNode(number, nodeId,new int[0]);
					diffuserNodes.add( (DiffuserNode) newNode );
					nodeGroup = new DiffuserNodeGroup( number, newNode.getId(), (DiffuserNode) newNode );
					diffuserNodeGroups.add( (DiffuserNodeGroup) nodeGroup );
					logger.writeInfo( "Adding a NodeGroup for Diffuser node " + getNodeAddressString( newNode.getId() ) );
					fireChannelUpdateEventNodeGroupAdded( nodeGroup );
					break;
				}
				case 0x0b:{
					logger.writeInfo( "Adding Light Switch node " + getNodeAddressString( nodeId ) );
					newNode = new LightSwitchNode(number, nodeId,new int[0]);
					lightSwitchNodes.add( (LightSwitchNode) newNode);
					break;
				}
				case 0x0c:{
					logger.writeInfo( "Adding Flow node " + getNodeAddressString( nodeId ) );
					newNode = new FlowNode(number, nodeId,new int[0]);
					flowNodes.add( (FlowNode) newNode);
					break;
				}
				// An unmatched type code creates nothing even though the log calls it unknown;
				// newNode stays null, so the warning below also follows for codes below 0x0d.
				default:{
					logger.writeInfo( "Adding UNKNOWN node " + getNodeAddressString( nodeId ) );
					break;
				}
			}

			// The channel registers as request listener before the node is started, so requests
			// the node raises as soon as it runs already reach the channel request listeners.
			if( newNode != null )
			{
				isNewNode = true;
				// call a method to let the GUI know
				fireChannelUpdateEventNodeAdded( newNode );
				
				newNode.addNodeRequestEventListener( this );
				newNode.start();
				// Only a group created in this call is marked live; existing groups are left as
				// they are.
				if( nodeGroup != null )
					nodeGroup.live = true;
			}
		}
		
		// Runs for new and existing nodes alike: the node applies the data and reports through
		// hasChanges whether any value differed from what it held.
		if( newNode != null )
		{
			if( newNode instanceof WallStatNode )
			{
			}
			
			Ref<Boolean> hasChanges = new Ref<Boolean>(false);
			newNode.update( data , cdoState , hasChanges );
			// On a change the data is cast to Pdo and each non-null mapped SDO is fired by the
			// node under its own index, so listeners receive only the changed entries rather than
			// the whole data object.
			if( hasChanges.get() )
			{
				for( Sdo indexedChangedSdo : ((Pdo) data).mappedSdos )
				{
					if ( indexedChangedSdo != null ) {
						newNode.fireNodeUpdateDataObjectChanged( indexedChangedSdo, cdoState, indexedChangedSdo.getIndex(), true ); //Fires the changed data only.
					}
				}
			}
		} else if ( cdoState != DataObjectState.SDO_VOID ) {
			// Reached only when no node exists or could be made for a non-void state. Codes 0x0d
			// and above are not logged: code 0x03 writes the warning, code 0x10 is dropped
			// silently.
			String unknownNodeMsg = String.format("Could not create node. Unknown! Type Code='%s' Id='%s' data object=%s",nodeTypeCode, nodeId, data.toFullDetailString());
			if( nodeTypeCode < 0x0d ){
				logger.writeWarning( unknownNodeMsg );
			}
		}
		return isNewNode;
	}


	/**
	 * Sends a channel-wide request with address type Unknown and no node or SDO request; the
	 * listeners run in the calling thread before this method returns.
	 */
	public void requestCommand( NetworkRequestType requestType )
	{
		fireChannelRequestEventChange( requestType, AddrType.Unknown, null, null );
	}


	/**
	 *     Allows for the node types that have a common address in their SDO data to be linked together into one object for
	 * easier management.
	 *
	 */
	synchronized public void groupNodes(){

		// Matching is by host id: each diffuser id is looked up as a group, and analog, wallstat,
		// flow and light switch nodes whose host id equals that id are attached. Within each type
		// only the first match is used, so a second analog node with the same host id is ignored.
		// Existing groups are rebound the same way, so the method can be rerun after more nodes
		// arrive.
		String message;
		//Loop over the diffuser nodes and add them to the relevant diffuserNodeGroup:
		for( Node diffuserItem: diffuserNodes){
			int hostNodeAddr=diffuserItem.getId();
			//Check if a group exists for this node.
			DiffuserNodeGroup diffGrp = getDiffuserNodeGroup( hostNodeAddr );

			//If no group exists for this node, add one:
			if( diffGrp == null ){
				// The new group is built from the diffuser id, the same value used for the lookup
				// above, so the next call finds it instead of making another.
				diffGrp = new DiffuserNodeGroup( number, diffuserItem.getId(), (DiffuserNode) diffuserItem );
				diffuserNodeGroups.add( diffGrp );
				message = "GRP INIT [" + masterContrlAddr + "] [" + getNumber() + "] [" + diffuserItem.getId() + "]";
				logger.writeInfo( message );
			}


			//Set the analogNode host:
			for(Node analogItem:this.analogNodes){
				// A measuring analog node makes the diffuser group a master: an analog node with
				// host id 3 and measurement enabled sets master on group 3. This method only ever
				// sets master to true.
				if( analogItem.getHostId()==hostNodeAddr){
					TempNode tempItem =(TempNode)analogItem;
					if ( tempItem.isMeasureEnabled() ) {
						diffGrp.setMaster( true );
					}
					diffGrp.sextAnalogNode( (OnboardMasterNode) analogItem );
					message = "GRP ANALOG [" + masterContrlAddr + "] [" + getNumber() + "] [" + diffuserItem.getId() + "] [" + analogItem.getId() + "]";
					logger.writeInfo( message );
					break;
				}
			}


			//Set the wallstatNode host:
			for(Node wallstatItem:wallStatNodes){
				// Same rule as for the analog node; a measuring wallstat also makes the group a
				// master, and either one alone is enough.
				if(wallstatItem.getHostId()==hostNodeAddr){
					TempNode tempItem =(TempNode) wallstatItem;
					if ( tempItem.isMeasureEnabled() ){
						diffGrp.setMaster( true );
					}
					diffGrp.sextWallStatNode( (WallStatNode) wallstatItem );
					message = "GRP WALL [" + masterContrlAddr + "] [" + getNumber() + "] [" + diffuserItem.getId() + "] [" + wallstatItem.getId() + "]";
					logger.writeInfo( message );
					break;
				}
			}

			// Flow and light switch nodes are attached without affecting the master flag.
			for(Node flowItem:flowNodes){
				if(flowItem.getHostId() == hostNodeAddr){
					diffGrp.sextFlowNode((FlowNode) flowItem );
					message = "Grp FLOW [" + masterContrlAddr + "] [" + getNumber() + "] [" + diffuserItem.getId() + "] [" + flowItem.getId() + "]";
					logger.writeInfo( message );
					break;
				}
			}
			
			for(Node lightSwitchItem:lightSwitchNodes)
			{
				if(lightSwitchItem.getHostId() == hostNodeAddr){
					diffGrp.sextLightSwitchNode((LightSwitchNode) lightSwitchItem );
					message = "Grp Light [" + masterContrlAddr + "] [" + getNumber() + "] [" + diffuserItem.getId() + "] [" + lightSwitchItem.getId() + "]";
					logger.writeInfo( message );
					break;
				}
			}

		}

		//Loop over the pcd nodes and add them to a pcdNodeGroup:
		for(Node pcdNodeItem:pcdNodes){
			// PCD groups hold only their host node, so creating a missing group is the whole job
			// here.
			int hostNodeAddr=pcdNodeItem.getId();
			//Check if a group exists for this address:
			PcdNodeGroup pcdNodeGroup =getPcdNodeGroup(hostNodeAddr);
			//If not make one and encapsulate the pcd.
			if(pcdNodeGroup==null){
				pcdNodeGroup=new PcdNodeGroup(number, pcdNodeItem.getId(), (PcdNode) pcdNodeItem);
				pcdNodeGroups.add(pcdNodeGroup);
				message="GRP INIT [" + masterContrlAddr + "] [" + getNumber() + "] [" + pcdNodeItem.getId() + "]";
				logger.writeInfo( message );
			}
		}

		//Loop over the AccessPointNodes and add them to an AccessPointNodeGroup
		for(Node apNodeItem:accessPointNodes){
			// Access point groups likewise hold only their host node and are created when missing.
			int hostNodeAddress=apNodeItem.getId();
			AccessPointNodeGroup apNodeGroup=getAccessPointNodeGroup(hostNodeAddress);
			if(apNodeGroup==null){
				apNodeGroup=new AccessPointNodeGroup(number,apNodeItem.getId(),(AccessPointNode)apNodeItem);
					accessPointNodeGroups.add(apNodeGroup);
					message="GRP AP ["+masterContrlAddr + "] [" + getNumber() + "] [" + apNodeItem.getId() + "]";
				logger.writeInfo( message );
			}
		}

		//Loop over the Fan Coil Nodes and add them to a Fan Coil Node Group
		for( Node frNodeItem:fanCoilNodes ){
			// Fan coil wallstats are attached only while the fan coil group is being created, so a
			// wallstat whose group already exists is not attached by later calls.
			int hostNodeAddr=frNodeItem.getId();
			FanCoilNodeGroup frNodeGroup =getFanCoilNodeGroup(hostNodeAddr);
			if( frNodeGroup==null){
				frNodeGroup=new FanCoilNodeGroup(number, frNodeItem.getId(), (FanCoilNode) frNodeItem);
				fanCoilNodeGroups.add(frNodeGroup);
				message="GRP INIT [" + masterContrlAddr + "] [" + getNumber() + "] [" + frNodeItem.getId() + "]";
				logger.writeInfo( message );
				//Populate the fanCoil Nodes Thermostat
				for(Node fcwsItem:fanCoilWallStatNodes){
					// The first fan coil wallstat with a matching host id is attached; if it
					// measures, the fan coil group becomes a master.
					if(fcwsItem.getHostId()== hostNodeAddr) {
						FanCoilWallStatNode tempItem=(FanCoilWallStatNode)fcwsItem;
						if(tempItem.isMeasureEnabled()){
							frNodeGroup.setMaster(true);
						}
						frNodeGroup.sextFanCoilWallStatNode((FanCoilWallStatNode) fcwsItem);
						message = "GRP FCWALL [" + masterContrlAddr + "] [" + getNumber() + "] [" + frNodeItem.getId() + "] [" + fcwsItem.getId() + "]";
						logger.writeInfo( message );
						break;
					}
				}
			}
		}
	}


	/**
	 * Filters getAllNodes by type code, so matches keep the getAllNodes order; an unused code
	 * returns an empty vector.
	 */
	public Vector<Node> getAllNodesOfType( int nodeTypeCode )
	{
		Vector<Node> allNodes = getAllNodes();
		Vector<Node> onlyNodesOfType = new Vector<>();
		
		for (Node nodeItem : allNodes )
		{
			if( nodeItem.getTypeCode() == nodeTypeCode )
			{
				onlyNodesOfType.add( nodeItem );
			}
		}
		
		return onlyNodesOfType;
	}

	/**
	 *      Traverses all nodes looking for the lowest type code. If such a type is found, the type and the serial of its
	 * node with id 1 are reported.
	 * @param nodeTypeDetails	Node Details for the poller node. This gets updated.
	 * @param nodeSerial	Node Details for the poller node.  This gets updated.
	 */
	public void getPollMaster(Ref<NodeType.NodeTypes> nodeTypeDetails, Ref<String> nodeSerial ){
		// Finds the smallest type code below 20 among all nodes, then reports that type and the
		// serial of the node of that type with id 1. With wallstats (0x07) and diffusers (0x0A)
		// present, 0x07 is chosen. With no nodes both refs are left unchanged.
		Vector<Node> allNodes=getAllNodes();
		int minTypecode=20;
		String lowestAddress=null;
		Node pollerNode=null;
		//Traverse the list and compare typeCode of each node
		for(Node nodeItem:allNodes){
			int nodeTypeCode=nodeItem.getTypeCode();
			if(nodeTypeCode<minTypecode){
				minTypecode=nodeTypeCode;
				lowestAddress=nodeItem.getSerialNumber();
			}
		}
		// If a master was found set pollerDetails
		if(minTypecode!=20){
			Vector<Node> typeList=getAllNodesOfType(minTypecode);
			// Expects a node with id 1 of that type to exist; the serial reported is taken from
			// it, not from the first lowest-code node seen in the scan.
			pollerNode=getNode(minTypecode,1);
			nodeTypeDetails.set( NodeType.getNodeTypesFromNumber( minTypecode ));
			nodeSerial.set( pollerNode.getSerialNumber());
		}
	}
	
	
	/**
	 * Adds each group whose host node reports the same loop number as this loop; groups on other
	 * loops are skipped, so every loop collects only its own groups.
	 */
	synchronized private void addNodeGroupsToLoop( Loop loop, Vector<? extends NodeGroupBase> nodeGroups )
	{
		for (  Object nodeGroupItem : nodeGroups )
		{
        	if(( (NodeGroupBase) nodeGroupItem).gextHostNode().getLoopNo() == loop.getLoopNumber() ){
        		loop.addNodeGroup( (NodeGroupBase) nodeGroupItem );
				String msg = String.format( "LOOP ADD [%s] [%s] [%s] [%s]" ,
										masterContrlAddr,
										getNumber(),
										loop.getLoopNumber(),
										((NodeGroupBase) nodeGroupItem).getGroupId() );
					logger.writeInfo( msg  );
        	}
		}
	}

	
	/**
	 * Walks loop numbers 0 to 15 inclusive, creating any loop that is missing, and offers it the
	 * diffuser, access point, PCD and fan coil groups in that order. Existing loops are kept, so a
	 * second call offers the same groups to Loop.addNodeGroup again.
	 */
	synchronized public void constructLoops(){
		int ln = 0;
	    int maxLoops=15;
		Loop tempLoop = null;
		
	    while(ln<=maxLoops){
		    boolean allocAvail = false;
			tempLoop=getLoop(ln);
		    if(tempLoop == null){
		    	tempLoop=new Loop(ln);
		    	loops.add(tempLoop);
		    	allocAvail = true;
		    }
		    addNodeGroupsToLoop( tempLoop, diffuserNodeGroups );
			addNodeGroupsToLoop( tempLoop, accessPointNodeGroups );
			addNodeGroupsToLoop( tempLoop, pcdNodeGroups );
			addNodeGroupsToLoop( tempLoop, fanCoilNodeGroups );
			
	    	ln++;
	    }
	}


	/**
	 * Builds a new vector on each call so callers can iterate it without holding the lock; the
	 * nodes themselves are shared. Order is analog, wallstat, diffuser, PCD, access point, flow,
	 * light switch, fan coil, fan coil wallstat; null lists are skipped for the types that older
	 * files may lack.
	 */
	synchronized public Vector<Node> getAllNodes(){
		Vector<Node> allNodes=new Vector<>();
		allNodes.addAll( analogNodes ); 
		allNodes.addAll( wallStatNodes );
		allNodes.addAll( diffuserNodes );
		if(pcdNodes!=null){
			allNodes.addAll(pcdNodes);
		}
		if(accessPointNodes!=null){
			allNodes.addAll(accessPointNodes);
		}
		allNodes.addAll(flowNodes);
		allNodes.addAll( lightSwitchNodes );
		if(fanCoilNodes!=null){
			allNodes.addAll(fanCoilNodes);
		}
		if(fanCoilWallStatNodes !=null){
			allNodes.addAll(fanCoilWallStatNodes);
		}
		return allNodes;
	}


	/**
	 * A type code without a list returns 0.
	 */
	synchronized public int getNodeCount( int nodeType ){
		int nodeCount=0;
		
		switch( nodeType ){
			case 0x07: {
				nodeCount = wallStatNodes.size();
				break;
			}
			case 0x08: {
				nodeCount = analogNodes.size();
				break;
			}
			case 0x0A: {
				nodeCount = diffuserNodes.size();
				break;
			}
			case 0x09: {
				nodeCount = pcdNodes.size();
				break;
			}
			case 0x06: {
				nodeCount = accessPointNodes.size();
				break;
			}
			case 0x0C: {
				nodeCount = flowNodes.size();
				break;
			}

			case 0x0B: {
				nodeCount = lightSwitchNodes.size();
				break;
			}
			case 0x04: {
				nodeCount = fanCoilNodes.size();
				break;
			}
			case 0x05: {
				nodeCount = fanCoilWallStatNodes.size();
				break;
			}
		}
		
		return nodeCount;
	}
	
	/**
	 * Not synchronized, unlike the serial lookup below; dispatches on the type code to the id
	 * lookups and returns null for codes that have no list.
	 */
	public Node getNode( int nodeType, int id ){
		if( nodeType == 0x04 ){
			//The Fan Coil Node itself.
			return getFanCoil( id );
		}else
		if(nodeType==0x0A){
			return getDiffuser(id);
		}
		if( nodeType == 0x09 ){
			return getPcdNode( id );
		}
		if( nodeType == 0x06 ){
			return getAccessPointNode( id );
		}
		if(nodeType==0x08){
			return getAnalogNode(id);
		}
		if( nodeType == 0x07 ){
			return getWallstatNode( id );
		}
		if( nodeType == 0x05 ) {
			//The Fan Coil Wall Stat server / Communication Node 
			return getFanCoilWallstatNode( id );
		}
		if( nodeType == 0x0C ) {
			return getFlowNode( id );
		}
		if( nodeType==0x0B) {
			return getLightSwitchNode( id );
		}
		return null;
	}

	/**
	 * Picks the list by type code and returns the first node whose serial equals addr, or null
	 * when the code has no list or nothing matches.
	 */
	synchronized public Node getNode( String addr, int nodeType ){
		Vector nodeList=null;
		switch( nodeType ){
			case 0x0A: {
				nodeList=diffuserNodes;
				break;
			}
			case 0x09: {
				nodeList=pcdNodes;
				break;
			}
			case 0x06: {
				//Wireless stuff for the 500.
				nodeList=accessPointNodes;
				break;
			}
			case 0x04:{
				//The Fan Coil Node itself.
				nodeList = fanCoilNodes;
				break;
			}
			case 0x08: {
				nodeList=analogNodes;
				break;
			}
			case 0x07: {
				nodeList=wallStatNodes;
				break;
			}
			case 0x05: {
				nodeList = fanCoilWallStatNodes;
				break;
			}
			case 0x0C: {
				nodeList = flowNodes;
				break;
			}
			case 0x0B: {
				nodeList = lightSwitchNodes;
				break;
			}
		}
		if( nodeList != null){
			for( Object tmp : nodeList ){
				String tmrs = ((Node)tmp).getSerialNumber();
				if( tmrs.equals( addr )){
					return (Node) tmp;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike getNode(String, int) this searches every type list and can return several nodes; an
	 * unmatched serial gives an empty list, not null.
	 */
	synchronized public ArrayList<Node> getNodes( String addr ){
		ArrayList<Node> list = new ArrayList<>();
		for( DiffuserNode diff : diffuserNodes ){
			if( diff.getSerialNumber().equals( addr )){
				list.add( diff );
			}
		}
		for( PcdNode pcd : pcdNodes ){
			if( pcd.getSerialNumber().equals(addr)){
				list.add( pcd );
			}
		}
		for( AccessPointNode ap: accessPointNodes ){
			if( ap.getSerialNumber().equals(addr)){
				list.add( ap );
			}
		}
		for( FanCoilNode fc: fanCoilNodes ){
			if( fc.getSerialNumber().equals(addr)){
				list.add( fc );
			}
		}
		for( OnboardMasterNode mn : analogNodes ){
			if( mn.getSerialNumber().equals( addr )){
				list.add( mn );
			}
		}
		for( WallStatNode ws: wallStatNodes ){
			if( ws.getSerialNumber().equals( addr )){
				list.add( ws );
			}
		}
		for( FanCoilWallStatNode fcw : fanCoilWallStatNodes ){
			if( fcw.getSerialNumber().equals( addr )){
				list.add( fcw );
			}
		}
		for( FlowNode fn: flowNodes ){
			if( fn.getSerialNumber().equals( addr )){
				list.add( fn );
			}
		}
		for( LightSwitchNode ln: lightSwitchNodes ){
			if( ln.getSerialNumber().equals( addr )){
				list.add( ln );
			}
		}
		return list;
	}

	/**
	 * A group qualifies when its getNodeOfType returns non-null for the requested type; results
	 * keep the getAllNodeGroups order.
	 */
	synchronized public Vector<NodeGroupBase> getNodeGroups(NodeType.NodeTypes nodeType)
	{
		Vector<NodeGroupBase> data = new Vector<>();
		Vector<NodeGroupBase> groups = getAllNodeGroups();
		for( NodeGroupBase groupItem : groups ){
			if( groupItem.getNodeOfType(nodeType) != null ){
				data.add( groupItem );
			}
		}
		return data;
	}


	/**
	 * Returns a new vector ordered diffuser, PCD, access point, fan coil; null lists from older
	 * files are skipped.
	 */
	synchronized public Vector<NodeGroupBase> getAllNodeGroups(){

		Vector<NodeGroupBase> tempList = new Vector<>();

		for(NodeGroupBase nodeGrp : diffuserNodeGroups )
		{
			if( nodeGrp instanceof DiffuserNodeGroup )
			{
				tempList.add( (DiffuserNodeGroup) nodeGrp );
			}
		}

		if(pcdNodeGroups!=null){
			for(NodeGroupBase nodeGrp:pcdNodeGroups){
				if(nodeGrp instanceof PcdNodeGroup){
					tempList.add((PcdNodeGroup) nodeGrp);
				}
			}
		}
		
		if(accessPointNodeGroups!=null){
			for(NodeGroupBase nodeGrp: accessPointNodeGroups){
				if(nodeGrp instanceof AccessPointNodeGroup){
					tempList.add( (AccessPointNodeGroup) nodeGrp);
				}
			}
		}
		
		if( fanCoilNodeGroups!=null) {
			for(NodeGroupBase nodeGrp: fanCoilNodeGroups){
				if(nodeGrp instanceof FanCoilNodeGroup){
					tempList.add( (FanCoilNodeGroup) nodeGrp);
				}
			}
		}
		
		return tempList;
	}


	/**
	 * Returns a copy, so adding to or removing from the result does not change the channel.
	 */
	synchronized public Vector<DiffuserNodeGroup> getAllDiffuserNodeGroups(){
		Vector<DiffuserNodeGroup> tempList=new Vector<DiffuserNodeGroup>();

		for(NodeGroupBase nodeGrp:diffuserNodeGroups){
			if(nodeGrp instanceof DiffuserNodeGroup){
				tempList.add((DiffuserNodeGroup) nodeGrp);
			}
		}

		return tempList;
	}


	/**
	 * Unlike the diffuser getter this returns the live list, creating an empty one when null, so a
	 * caller that changes it changes the channel; the access point and fan coil getters below
	 * behave the same way.
	 */
	synchronized public Vector<PcdNodeGroup> getAllPcdNodeGroups(){
		if(pcdNodeGroups==null){
			pcdNodeGroups=new Vector<PcdNodeGroup>();
		}

		return pcdNodeGroups;
	}

	synchronized public Vector<AccessPointNodeGroup> getAllAccessPointNodeGroups(){
		if(accessPointNodeGroups==null){
			accessPointNodeGroups=new Vector<AccessPointNodeGroup>();
		}

		return accessPointNodeGroups;
	}

	synchronized public Vector<FanCoilNodeGroup> getAllFanCoilNodeGroups(){
		if(fanCoilNodeGroups==null){
			fanCoilNodeGroups=new Vector<FanCoilNodeGroup>();
		}

		return fanCoilNodeGroups;
	}


	/**
	 * Scans a clone, so a group added or removed through the Vector by another thread cannot
	 * disturb the loop; returns the first group whose id matches, or null.
	 */
	synchronized public DiffuserNodeGroup getDiffuserNodeGroup(int groupId){
		NodeGroupBase tempItem=null;

		@SuppressWarnings("unchecked")
		Vector<NodeGroupBase> tempClone=(Vector<NodeGroupBase>)diffuserNodeGroups.clone();
		for(NodeGroupBase nodeGrp: tempClone){
			if( nodeGrp.getGroupId() == groupId){
				tempItem=nodeGrp;
				return (DiffuserNodeGroup)tempItem;
			}
		}

		return null;
	}

	synchronized public PcdNodeGroup getPcdNodeGroup(int groupId){
		NodeGroupBase tempItem=null;

		@SuppressWarnings("unchecked")
		Vector<NodeGroupBase> tempClone=(Vector<NodeGroupBase>)pcdNodeGroups.clone();
		for(NodeGroupBase nodeGrp: tempClone){
			if( nodeGrp.getGroupId()==groupId){
				tempItem=nodeGrp;
				return (PcdNodeGroup)tempItem;
			}
		}

		return null;
	}

	public synchronized AccessPointNodeGroup getAccessPointNodeGroup(int groupId){

		@SuppressWarnings("unchecked")
		Vector<NodeGroupBase> tempClone=(Vector<NodeGroupBase>)accessPointNodeGroups.clone();
		for(NodeGroupBase nodeGrp: tempClone){
			if( nodeGrp.getGroupId()==groupId){
				return (AccessPointNodeGroup) nodeGrp;
			}
		}

		return null;
	}
	
	public synchronized FanCoilNodeGroup getFanCoilNodeGroup(int groupId){

		@SuppressWarnings("unchecked")
		Vector<NodeGroupBase> tempClone=(Vector<NodeGroupBase>)fanCoilNodeGroups.clone();
		for(NodeGroupBase nodeGrp: tempClone){
			if( nodeGrp.getGroupId()==groupId){
				return (FanCoilNodeGroup) nodeGrp;		
			}
		}

		return null;
	}


	/**
	 * Matches on the host node serial among the groups getNodeGroups returns for the node's type;
	 * returns the first match or null.
	 */
	synchronized public NodeGroupBase getNodeGroup( UniqueNode node ){

		Vector<NodeGroupBase> nodes = getNodeGroups( node.nodeType );
		@SuppressWarnings("unchecked")
		Vector<NodeGroupBase> tempClone = (Vector<NodeGroupBase>) nodes.clone();
		for( NodeGroupBase groupItem : tempClone ){
			if( groupItem.getHostNodeSerial().equals( node.serial )){
				return groupItem;
			}
		}
		return null;
	}


	/**
	 * Converts the code to a NodeTypes value, then asks each candidate group for a node of that
	 * type with this serial; the first group that has one is returned, otherwise null.
	 */
	synchronized public  NodeGroupBase getNodeGroup(String addr,int nodeType){

		NodeGroupBase nodeGrp = null;
		NodeType.NodeTypes nodeTpType;

		nodeTpType = NodeType.getNodeTypesFromNumber( nodeType );
		Vector<NodeGroupBase> nodes = getNodeGroups( nodeTpType );
		for( NodeGroupBase groupItem : nodes )
		{

			Node tmp = groupItem.getNode( nodeTpType, addr );
			if( tmp != null ){
				nodeGrp = groupItem;
				break;
			}


		}
		return nodeGrp;
	}


	/**
	 * Returns a copy so callers can iterate loops while the channel changes its own list.
	 */
	synchronized public Vector<Loop> getAllLoops(){

		Vector<Loop> returnList = new Vector<Loop>();
		for(Loop loopItem:loops){
			returnList.add(loopItem);
		}
		return returnList;
	}


	/**
	 *     Returns the first loop numbered 1 to 15 that has no node groups.
	 * @return the free loop, or null if none was found
	 */
	synchronized public Loop getNextFreeLoop(){

		// Loop 0 is never returned; loops 1 to 15 are checked in order, so with loops 1 and 2
		// holding groups the result is loop 3. Expects all fifteen loops to exist, as
		// constructLoops creates them.
		Loop loopItem=null;
		int startPos=1;
		int endPos=15;
		for( int lpn=startPos; lpn<=endPos ; lpn++ ){
			Loop tempLoop = getLoop( lpn );
			if( tempLoop.getNumGroups() == 0 ){
				loopItem = tempLoop;
				break;
			}
		}
		return loopItem;
	}


	/**
	 * Linear scan for the loop number; null when constructLoops has not created it.
	 */
	synchronized public Loop getLoop( int loopNumber ){

		Loop temp = null;
		for( Loop loop : loops ){
			if( loop.getLoopNumber() == loopNumber ){
				temp = loop;
				break;
			}
		}

		return temp;
	}

	// Node Getters - Write/Read access is not thread safe
	private FanCoilNode getFanCoil( int id ){
		// Each getter below scans its list in order and returns the first node whose id or serial
		// matches, or null; they take no lock and rely on the calling method's.
		for( FanCoilNode item : fanCoilNodes){
   			if(item.getId() == id ){
   				return item;
   			}
   		}
   		return null;
	}


	private FanCoilNode getFanCoil( String serialNumber ){

		for(FanCoilNode nodeItem:fanCoilNodes){
			String rs=nodeItem.getSerialNumber();
			if( rs.equals( serialNumber )){
	        	return nodeItem;
			}
		}
		return null;
	}

	private DiffuserNode getDiffuser( int id ){
		DiffuserNode item;
		for(DiffuserNode nodeItem:diffuserNodes){
			item=nodeItem;
   			if(item.getId()==id){
   				return item;
   			}
   		}
   		return null;
	}


	private DiffuserNode getDiffuser( String serialNumber )
	{
		DiffuserNode item;
		for(DiffuserNode nodeItem:diffuserNodes){
			item=nodeItem;
			String rs=item.getSerialNumber();
			if(rs.equals(serialNumber)){
				return item;
			}
		}
		return null;
	}


	//Pcd stuff
	private PcdNode getPcdNode(String serialNumber){
		PcdNode item;
		for(PcdNode nodeItem:pcdNodes){
			item=nodeItem;
			if(item.getSerialNumber().equals(serialNumber)){
				return item;
			}
		}
		return null;
	}

	private PcdNode getPcdNode( int id )
	{
		PcdNode item;
		for(PcdNode nodeItem:pcdNodes)
		{
			item=nodeItem;
			if(item.getId()==id)
			{
				return item;
			}
		}
		return null;
	}

	//Wireless AP stuff

	private AccessPointNode getAccessPointNode(String serialNumber){
		AccessPointNode item;
			for(AccessPointNode tempNode: accessPointNodes){
				item=tempNode;
				if(item.getSerialNumber().equals(serialNumber)){
					return item;
				}
			}

		return null;
	}

	private FanCoilNode getFanCoilNode(String serialNumber){
		FanCoilNode item;
			for(FanCoilNode tempNode:fanCoilNodes){
				item=tempNode;
				if(item.getSerialNumber().equals(serialNumber)){
					return item;
				}
			}

		return null;
	}
	
	private AccessPointNode getAccessPointNode(int id){
		AccessPointNode item;
		for(AccessPointNode nodeItem:accessPointNodes){
			item=nodeItem;
			if(item.getId()==id){
				return item;
			}
		}
		
		return null;
	}
	
	private OnboardMasterNode getAnalogNode( int id ){
		OnboardMasterNode item;
		for(OnboardMasterNode nodeItem:analogNodes){
   			item=nodeItem;
   			if(item.getId()==id) {       				
   				return item;
   			}
   		}

		return null;
	}
	
	private OnboardMasterNode getAnalogNode(String serialNumber){

		OnboardMasterNode item;
		for(OnboardMasterNode nodeItem:analogNodes){
   			item=(OnboardMasterNode)nodeItem;
   			if(item.getSerialNumber().equals(serialNumber)){    				
   				return item;
   			}
   		}

		return null;
	}


	private WallStatNode getWallstatNode( int id ){
		WallStatNode item;
		for(WallStatNode nodeItem:wallStatNodes){
   			item=nodeItem;
			if(item.getId() == id){
				return item;
			}
   		}
   		return null;
	}
	
	private FanCoilWallStatNode getFanCoilWallstatNode( int id ){
		FanCoilWallStatNode item;
		for(FanCoilWallStatNode nodeItem:fanCoilWallStatNodes){
   			item=nodeItem;
			if(item.getId() == id){
				return item;
			}
   		}
   		return null;
	}

	private WallStatNode getWallstatNode( String serialNumber ){
		WallStatNode item;
		for(WallStatNode nodeItem:wallStatNodes){
   			item=nodeItem;
   			if(item.getSerialNumber().equals(serialNumber)){
   				return item;
   			}
   		}

		return null;
	}
	
	private FanCoilWallStatNode getFanCoilWallstatNode( String serialNumber ){
		FanCoilWallStatNode item;
		for(FanCoilWallStatNode nodeItem:fanCoilWallStatNodes){
   			item=nodeItem;
   			if(item.getSerialNumber().equals(serialNumber)){
   				return item;
   			}
   		}
   		return null;
	}

	private FlowNode getFlowNode( int id ){
		FlowNode item;
		for(FlowNode nodeItem:flowNodes){
			item=nodeItem;
			if(item.getId()==id){
				return item;
			}
		}
		return null;
	}
	
	private LightSwitchNode getLightSwitchNode( int id ){
		LightSwitchNode item;
		for(LightSwitchNode nodeItem:lightSwitchNodes){
			item=nodeItem;
			if(item.getId() ==id){
				return item;
			}
		}
		return null;
	}

	private FlowNode getFlowNode( String serialNumber ){

		FlowNode item;
			for(FlowNode tempNode:flowNodes){
				item=tempNode;
				if(item.getSerialNumber().equals(serialNumber)){
					return item;
				}
			}
		return null;
	}
	
	private LightSwitchNode getLightSwitchNode( String serialNumber ){
		LightSwitchNode item;
			for(LightSwitchNode tempNode:lightSwitchNodes){
				item=tempNode;
				if(item.getSerialNumber().equals(serialNumber)){
					return item;
				}
			}
		return null;
	}

	private Node doLookupNode( Vector<Node> nodes, int id ){

		for( Node nodeLooper : nodes ){
       		if( nodeLooper.getId()==id ){
       			return  nodeLooper;
       		}
       	}
   		return null;
	}


		/**
		 *  This will clear out all nodes and all nodeGroups.
		 */
		synchronized public void resetUpdate() {
			// Loops and groups are reset before the lists are cleared, and nodes are stopped and
			// unsubscribed while getAllNodes can still find them; clearing the lists first would
			// leave those nodes running. The reset event is queued last, after all lists are
			// empty.
			for( Loop loopItem : loops ){
				loopItem.reset();
			}
			loops.clear();
			
			for( NodeGroupBase groupItem : getAllNodeGroups() ){
				groupItem.reset();
			}
			removeAllNodeListenersAndStopThem();
			diffuserNodeGroups.clear();
			diffuserNodes.clear();
			pcdNodes.clear();
			analogNodes.clear();
			wallStatNodes.clear();
			flowNodes.clear();
			lightSwitchNodes.clear();
			accessPointNodes.clear();
			fanCoilNodes.clear();
			fanCoilWallStatNodes.clear();
			// Goes through getNodeBackoffList, so a null backoff list clears a throwaway list
			// instead of failing.
			getNodeBackoffList().clear();
			fireChannelUpdateEventReset( this );
		}
	
	/**
	 * Leaves every node in place, so groupNodes and constructLoops can rebuild groups and loops
	 * from the same nodes afterwards.
	 */
	synchronized public void clearLoopsAndNodeGroups() {
		loops.clear();
		diffuserNodeGroups.clear();
		if( pcdNodeGroups != null )
			pcdNodeGroups.clear();
		if( accessPointNodeGroups != null )
			accessPointNodeGroups.clear();
		if( fanCoilNodeGroups != null )
			fanCoilNodeGroups.clear();
	}

	
	/**
	 * Shares the channel lock with the synchronized node and group methods, so the flag is read
	 * consistently with them.
	 */
	public synchronized boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Changes only the enabled flag; setState(String) reports a status text and does not touch
	 * this flag.
	 */
	public synchronized void setState( boolean state ){
		this.enabled = state;
	}
	
	
	/**
	 * When the list is null a new empty list is returned on each call, so entries added to that
	 * result are not kept.
	 */
	public List<NodeBackoffListEntry> getNodeBackoffList()
	{
		if( gDiffBackoffList == null )
		{
			return new ArrayList();
		}
		
		return gDiffBackoffList;
	}
	
	public boolean addToBackoffList( NodeBackoffListEntry aBackoffEntry )
	{
		return gDiffBackoffList.add( aBackoffEntry );
	}
	
	/**
	 * Of these methods the class itself invokes channelRequestEventChange and
	 * channelRequestStartAutoSyncEventChange, both directly in the calling thread.
	 */
	public interface ChannelRequestEventListener {
		public void channelRequestEventChange( ChannelRequestEvent event );
		public void channelRequestEventCdo( ChannelRequestEvent event );
		public void channelRequestStartAutoSyncEventChange( Channel aChannel );
	}

	public void addChannelRequestEventListener( ChannelRequestEventListener listener )
	{
		channelRequestEventListeners.add( listener );
	}
	
	public void removeChannelRequestEventListener( ChannelRequestEventListener listener )
	{
		channelRequestEventListeners.remove( listener );
	}


	/**
	 * The class calls channelUpdateEventStandAloneNodeAdded for new groups,
	 * channelUpdateEventNodeAdded for new nodes, channelUpdateEventReset and
	 * channelUpdateEventStatusMessageUpdate, each from a queued runnable run by do_work.
	 */
	public interface ChannelUpdateEventListener extends EventListener {
		public void channelUpdateEventStandAloneNodeAdded( ChannelUpdateEvent event );
		public void channelUpdateEventNodeAdded( ChannelUpdateEvent event );
		public void channelUpdateEventLoopUpdated( Loop loop );
		public void channelUpdateEventReset( Channel channel );
		public void channelUpdateEventStatusMessageUpdate( Channel channel, String status );
	}


	public void addChannelUpdateEventListener( ChannelUpdateEventListener listener ) {
		channelUpdateEventListeners.add( listener );
	}


	public void removeChannelUpdateEventListener( ChannelUpdateEventListener listener ) {
		channelUpdateEventListeners.remove( listener );
	}


	/**
	 * An inner class, so each event also holds the Channel that created it; GetChannel casts the
	 * source given to the constructor back to Channel.
	 */
	public class ChannelRequestEvent extends EventObject
	{
		public final SdoRequest sdoRequest;
		public final Node node;
		public final AddrType addrType;
		public final boolean sendNow;
		public final Cdo cdo;
		public final NetworkRequestType networkRequestType;

		public ChannelRequestEvent( Object source, Node aNode, AddrType addrType, SdoRequest sdoRequest, NetworkRequestType requestTyp )
		{
			super( source );
			this.node = aNode;
			this.addrType = addrType;
			this.sdoRequest = sdoRequest;
			// This constructor never asks for an immediate send; the next one takes sendNow
			// explicitly.
			this.sendNow = false;
			this.cdo=null;
			networkRequestType = requestTyp;
		}

		public ChannelRequestEvent( Object source, Node aNode, AddrType addrType, SdoRequest sdoRequest, boolean sendNow, NetworkRequestType requestTyp )
		{
			super( source );
			this.node = aNode;
			this.addrType = addrType;
			this.sdoRequest = sdoRequest;
			this.sendNow = sendNow;
			cdo=null;
			networkRequestType = requestTyp;
		}


		public ChannelRequestEvent( Object source, Cdo cdo, NetworkRequestType requestTyp )
		{
			super( source );
			node=null;
			addrType=null;
			sdoRequest=null;
			// A Cdo event always asks for an immediate send and leaves node, address type and SDO
			// request null.
			this.sendNow=true;
			this.cdo=cdo;
			networkRequestType = requestTyp;
		}


		public Channel GetChannel()
		{
			return (Channel) getSource();
		}

		/**
		 * Joins type code and SDO index: type 10 with index 3 gives "10,3". Needs both node and
		 * sdoRequest, so it does not apply to Cdo events.
		 */
		public String generateUniqueId()
		{
			return node.getTypeCode() + "," + sdoRequest.getIndex();
		}
	}


	/**
	 * nodeGroup is set only by the group constructor and sdo only by the node-and-SDO constructor;
	 * the other fields stay null.
	 */
	public class ChannelUpdateEvent extends EventObject
	{
		private NodeGroupBase nodeGroup;
		private Node node;
		private Sdo sdo;

		public ChannelUpdateEvent( Object source, NodeGroupBase nodeGroup )
		{
			super( source );
			this.nodeGroup = nodeGroup;
			node = null;
		}

		public ChannelUpdateEvent( Object source, Node node, Sdo sdo )
		{
			super(source);
			this.node=node;
			this.sdo=sdo;
		}
		
		public ChannelUpdateEvent(Object source, Node node) {
			super(source);
			this.node=node;
		}

		public NodeGroupBase getNodeGroup(){
			return nodeGroup;
		}
		
		public Node getNode(){
			return node;
		}
		
		public Sdo getSdo(){
			return sdo;
		}
	}


	/**
	 * Never blocks: once 180 runnables are pending, the event is dropped and only logged, so the
	 * firing method never waits for listeners.
	 */
	private void offerToFireEventQueue( Runnable eventFiringRunner )
	{
		if( !fireEventQueue.offer( eventFiringRunner )) {
			logger.writeSevere( getClass().getSimpleName() + " fire event queue full!!!" );
		}

	}

	/**
	 * Removes the node from its type list only: it is not stopped, the channel stays its request
	 * listener and any group still refers to it. An unlisted type code does nothing.
	 */
	public synchronized void removeNodeBySerial(String serial,int typeCode){
		if(typeCode==0x0A){
			Node node=getDiffuser(serial);

			diffuserNodes.remove(node);
		}
		if(typeCode==0x09){
			Node node=getPcdNode(serial);

			pcdNodes.remove(node);
		}
		if(typeCode==0x06){
			Node node=getAccessPointNode(serial);

			accessPointNodes.remove(node);
		}
		if(typeCode==0x04){
			Node node=getFanCoilNode(serial);

			fanCoilNodes.remove(node);
		}
		if(typeCode==0x05){
			Node node=getFanCoilWallstatNode(serial);

			fanCoilWallStatNodes.remove(node);
		}
		if(typeCode==0x08){
			Node node=getAnalogNode(serial);

			analogNodes.remove(node);
		}
		if(typeCode==0x07){
			Node node=getWallstatNode(serial);

			wallStatNodes.remove(node);
		}
		if( typeCode == 0x0C ){
			Node node = getFlowNode( serial );
			flowNodes.remove( node );
		}
		if ( typeCode == 0x0B ){
			Node node = getLightSwitchNode(serial);
			lightSwitchNodes.remove(node);
		}
	}

	/**
	 * Looks the group up again by type and serial and removes it from the list of its type; other
	 * group types are left alone.
	 */
	private void removeNodeGroup( UniqueNode n ){
		NodeGroupBase nodeGroup = getNodeGroup( n );
		if(n.nodeType==NodeType.NodeTypes.Diffuser){
			diffuserNodeGroups.remove(nodeGroup);
		}else if(n.nodeType==NodeType.NodeTypes.PCD){
			pcdNodeGroups.remove(nodeGroup);
		}else if(n.nodeType==NodeType.NodeTypes.AccessPoint){
			accessPointNodeGroups.remove(nodeGroup);
		}else if(n.nodeType==NodeType.NodeTypes.FanCoil){
			fanCoilNodeGroups.remove(nodeGroup);
		}
	}

	/**
	 * This method is used to remove a NodeGroup and all it's nodes from everywhere that it is stored in the data.
	 *
	 * This does not handle "standAlone Nodes" because those are not part of a nodeGroup.
	 * @param n  Is a uniquely identifying recipe for a nodeGroup (Type / serial number/addr combo)
	 */
	public void removeNodeGroupEverywhere( UniqueNode n  )
	{
		// Removes the group's nodes by serial, then the group. A diffuser group loses its
		// diffuser, analog, wallstat, flow and light switch nodes; PCD and access point groups
		// lose their host; a fan coil group matches no branch, so only the group is removed. Nodes
		// are not stopped, and each called method takes the lock on its own.
		NodeGroupBase tmp = getNodeGroup( n );

		if( tmp != null )
		{
			if( tmp instanceof DiffuserNodeGroup )
			{
				DiffuserNodeGroup diffNodeGroup = (DiffuserNodeGroup) tmp;
				DiffuserNode diffNode = diffNodeGroup.gextDiffuserNode();
				OnboardMasterNode analogNodeItem = diffNodeGroup.gextOnboardMasterNode();
				WallStatNode wallNodeItem = diffNodeGroup.gextWallStatNode();
				FlowNode flowNodeItem=diffNodeGroup.gextFlowNode();
				LightSwitchNode lightSwitchItem=diffNodeGroup.gextLightSwitchNode();


				if(diffNode!=null){
					removeNodeBySerial(diffNode.getSerialNumber(),0x0A);
				}
				if(analogNodeItem!=null){
					removeNodeBySerial(analogNodeItem.getSerialNumber(),0x08);
				}
				if(wallNodeItem!=null){
					removeNodeBySerial(wallNodeItem.getSerialNumber(),0x07);
				}if(flowNodeItem!=null){
					removeNodeBySerial(flowNodeItem.getSerialNumber(),0x0C);
				}if(lightSwitchItem!=null){
					removeNodeBySerial(lightSwitchItem.getSerialNumber(),0x0B);
				}
					
				
			}else
				if(tmp instanceof PcdNodeGroup){
					PcdNodeGroup pcdGroup=(PcdNodeGroup)tmp;
					PcdNode pcdItem=pcdGroup.gextPcdNode();
					if(pcdItem!=null){
						removeNodeBySerial(pcdItem.getSerialNumber(),0x09);
					}
				}else
					if(tmp instanceof AccessPointNodeGroup){
						AccessPointNodeGroup apNodeGroup=(AccessPointNodeGroup)tmp;

						AccessPointNode apNode =apNodeGroup.gextAccessPointNode();
						if(apNode!=null){
							removeNodeBySerial(apNode.getSerialNumber(),0x06);
						}
					}

			removeNodeGroup(n);
		}
	}


	public void addNodeGroupEverywhere(NodeGroupBase nbg){
	}


	synchronized public void addNodeGroupsAndFixReferences(NodeGroupBase ng,boolean logIfDuplicate){
		// The duplicate check uses host serial and host type, so two groups clash only when both
		// match.
		NodeGroupBase tmpNg=getNodeGroup(ng.getHostNodeSerial(),ng.getHostNodeTypeInt());

		if(tmpNg==null){

			// Adds the group and every node it carries to the matching lists; nodes are added as
			// given, without looking for them in the lists first.
			if(ng instanceof DiffuserNodeGroup){
				diffuserNodeGroups.add((DiffuserNodeGroup)ng);


				DiffuserNodeGroup dng=(DiffuserNodeGroup)ng;
				DiffuserNode dn=dng.gextDiffuserNode();
				diffuserNodes.add(dn);

				OnboardMasterNode an=dng.gextOnboardMasterNode();
				WallStatNode wsn=dng.gextWallStatNode();
				FlowNode fn=dng.gextFlowNode();
				LightSwitchNode lsn=dng.gextLightSwitchNode();
					
				if(an!=null){
					analogNodes.add(an);
				}
				if(wsn!=null){
					wallStatNodes.add(wsn);
				}
				if(fn!=null){
					flowNodes.add(fn);
				}
				if( lsn != null ){
					if( lightSwitchNodes == null ){
						lightSwitchNodes = new Vector<>();
					}
					lightSwitchNodes.add( lsn );
				}

			}else
			if(ng instanceof PcdNodeGroup){
				ng=(PcdNodeGroup)ng;
				pcdNodeGroups.add((PcdNodeGroup)ng);

				PcdNode pn=((PcdNodeGroup) ng).gextPcdNode();
				pcdNodes.add(pn);

			}else
			if(ng instanceof AccessPointNodeGroup){
				ng=(AccessPointNodeGroup)ng;
				accessPointNodeGroups.add((AccessPointNodeGroup)ng);

				AccessPointNode apn=((AccessPointNodeGroup)ng).gextAccessPointNode();
				accessPointNodes.add(apn);

			}else
			if( ng instanceof FanCoilNodeGroup ){
				ng=(FanCoilNodeGroup)ng;
				fanCoilNodeGroups.add((FanCoilNodeGroup)ng);

				FanCoilNode fcn=((FanCoilNodeGroup)ng).gextFanCoilNode();
				fanCoilNodes.add(fcn);


				FanCoilWallStatNode fcws=((FanCoilNodeGroup)ng).gextFanCoilWallStatNode();
				if(fcws!=null){
					fanCoilWallStatNodes.add(fcws);
				}
			}
		} else {
			//Error: Creating more than one group with the same host node =>not correct.
			if( logIfDuplicate ){
				// Logged with a new exception so the log records the caller's stack; the duplicate
				// group is not added.
				String msg = String.format( "You are trying to add a diffuser (serial %s) that is already in the list!!!  NBNB Please don't do this." , ng.getHostNodeSerial());
				logger.writeSevere( msg, new Exception( "message" ) );
			}
		}

	}


	synchronized public void addNodeGroupAndFixReferences(ArrayList<DiffuserNodeGroup> fromFile){


		// Each imported diffuser group passes the duplicate check with logging on, so a repeated
		// serial in the file is reported rather than added.
		for(DiffuserNodeGroup importNodeGroupItem: fromFile){addNodeGroupsAndFixReferences(importNodeGroupItem,true);}
	}


	/**
	 * Inside the anonymous Runnable, this refers to the Runnable, which is therefore the event
	 * source listeners receive.
	 */
	private void fireChannelUpdateEventNodeGroupAdded( final NodeGroupBase ng )
	{
		offerToFireEventQueue( new Runnable() {
			@Override
			public void run() {
				for( ChannelUpdateEventListener lisChanUpEvtList : channelUpdateEventListeners )
				{
					lisChanUpEvtList.channelUpdateEventStandAloneNodeAdded( new ChannelUpdateEvent( this, ng ) );
				}
			}
		} );
	}


	private void fireChannelUpdateEventNodeAdded( final Node n )
	{
		offerToFireEventQueue( new Runnable() {
			@Override
			public void run() {
				for( ChannelUpdateEventListener listener : channelUpdateEventListeners )
				{
					listener.channelUpdateEventNodeAdded( new ChannelUpdateEvent( this, n ) );
				}
			}
		} );
	}


	@Transient
	private void fireChannelUpdateEventReset( final Channel c )
	{
		offerToFireEventQueue( new Runnable() {
			@Override
			public void run() {
				for( ChannelUpdateEventListener listener : channelUpdateEventListeners )
				{
					listener.channelUpdateEventReset( c );
				}
			}
		});
	}
	
	
	private void fireChannelUpdateEvent( final Channel c, String config )
	{
		offerToFireEventQueue( new Runnable() {
			@Override
			public void run() {
				for( ChannelUpdateEventListener listener : channelUpdateEventListeners )
				{
					listener.channelUpdateEventStatusMessageUpdate( c, config );
				}
			}
		});
	}

	
	/**
	 * Unlike update events, request events are delivered at once in the caller's thread, so a slow
	 * listener holds up the node that raised the request.
	 */
	private void fireChannelRequestEventChange( NetworkRequestType reqType, AddrType addrType, Node n, SdoRequest sdoRequest )
	{
		for( ChannelRequestEventListener channelRequestListener : channelRequestEventListeners )
		{
			channelRequestListener.channelRequestEventChange( new ChannelRequestEvent( this, n, addrType, sdoRequest, reqType ) );
		}
	}
	
	
	private void fireChannelStartAutoSyncRequestEventChange() {
		for( ChannelRequestEventListener channelRequestListener : channelRequestEventListeners )
		{
			channelRequestListener.channelRequestStartAutoSyncEventChange( this );
		}
	}


	/**
	 * Takes one runnable, waiting until one is queued, and runs it in the calling thread, so
	 * update listeners run one at a time in queue order. An interrupt while waiting ends the call
	 * with nothing run.
	 */
	protected void do_work() {
		Runnable r;

		try
		{
			r=fireEventQueue.take();
			r.run();
		} catch( InterruptedException e )
		{
		}

	}


	/**
	 * True when at least one node reports itself active; with no nodes the result is false.
	 */
	public boolean isActive() {

		boolean active = false;

		for ( Node node : getAllNodes() )
		{
			if( node.isActive())
			{
				active = true;
			}

		}

		return active;
	}


	/**
	 * Does nothing while disabled. Otherwise it resets the progress marker, so the next
	 * getBlockSendingProgressAsPerc call reports a change, then starts every node with the same
	 * two flags.
	 */
	public void startSync( boolean syncFromStart, boolean fullLoadOnly ){
		
		if( isEnabled() )
		{
			logger.writeInfo( );
			resetSyncProgress();
			for( Node node : getAllNodes() ) {
				node.startSync(syncFromStart, fullLoadOnly );
			}
		}
	}

	/**
	 * The map goes serial to (type code to value for startSave); each pair must name an existing
	 * node. A null map does nothing.
	 */
	public void startSave( HashMap<String,HashMap<Integer,Integer>> map ) {
		if( map != null )
		{
			for( String serial : map.keySet() )
			{
				HashMap<Integer,Integer> indexMap = map.get( serial );
				for( Integer nodeTypeCode : indexMap.keySet() )
				{

					getNode( serial, nodeTypeCode ).startSave( indexMap.get( nodeTypeCode ) );

				}
			}
		}
		
	}
	
	
	/**
	 * -1 is never a computed percentage, so the first progress check after a reset always reports
	 * a change.
	 */
	private int lastPercProgress = -1;
	
	
	public void resetSyncProgress() {
		lastPercProgress = -1;
	}
	
	
	/**
	 * Counts nodes that have been requested and are no longer requesting: 3 of 8 gives 300 / 8 =
	 * 37 by integer division. hasChanged is only ever set to true here, so callers pass it in as
	 * false. With no nodes the result is 0.
	 */
	public int getBlockSendingProgressAsPerc( Ref<Boolean> hasChanged ) {
		Vector<Node> allNodes = getAllNodes();
		int numNodes =0;
		int numCompleteNodes = 0;
		for( Node nodeItem : allNodes )
		{
			if( nodeItem.state.requesting ) 
			{
			}
			else if( nodeItem.state.requested )
			{
				numCompleteNodes++; 
			}
			numNodes++;
		}
		
		int percProgress = 0;
		if( allNodes.size() != 0 ) 
			percProgress = (numCompleteNodes * 100) / allNodes.size();
		
		if( percProgress != lastPercProgress )
		{
			hasChanged.set( true );
		}
		
		lastPercProgress = percProgress;
		return percProgress;
	}

	/*
	 * External entry points into this class
	 */


	@Override
	public void nodeRequestEventChange( Node.NodeRequestEvent requestEvent ) {
		// Each node request is forwarded unchanged to the channel request listeners, with the
		// channel as the event source.
		fireChannelRequestEventChange( requestEvent.networkRequestType, requestEvent.addrType, requestEvent.getNode(), requestEvent.sdoRequest );
	}

	/**
	 * Free-text status reported to update listeners; it is separate from the enabled flag.
	 */
	private String state;


	public String getState()
	{
		return state;
	}


	/**
	 * Stores the given text, but listeners receive "disabled" while the channel is disabled;
	 * getState still returns the stored text.
	 */
	public void setState( String state )
	{
		this.state = state;
		String stateToSend=state;
		if(!enabled)
		{
			stateToSend="disabled";
		}
		fireChannelUpdateEvent(this, stateToSend);
	}

	/**
	 *
	 * @param nodeTypes The node type you want to know of
	 * @return The channel and the number of node groups holding that type, or null if none
	 */
	public String getNodesCountString( NodeType.NodeTypes nodeTypes )
	{
		// Channel numbers are shown from 1: channel 0 with 3 matching groups gives "Ch:1-(3)";
		// null when no group holds the type.
		String count = null;
		Vector nodeGroups = getNodeGroups( nodeTypes );
		
		if( nodeGroups.size() > 0 )
		{
			count = "Ch:" + (number + 1) + "-(" + nodeGroups.size() + ")";
		} 

		return count;
	}


	@Override
	public void start() {
		super.start();
	}
	
	
	/**
	 * Called by stop and resetUpdate; afterwards the nodes no longer forward requests to this
	 * channel.
	 */
	private void removeAllNodeListenersAndStopThem() {
		for( Node node : getAllNodes() )
		{
			node.removeNodeRequestEventListener( this );
			node.stop();
		}
	}	
	
	/**
	 * Stops the channel and all its nodes, and removes this channel as listener of the nodes.
	 */
	@Override
	public void stop(){
		// Stops the channel worker first, then unsubscribes and stops each node.
		super.stop();
		removeAllNodeListenersAndStopThem();
	}
	
	
	public String generateId() {
		return "";
	}

    /**
     * Clears the group lists only; loops and nodes are kept, and no lock is taken.
     */
    public void removeAllNodeGroups()
    {
   	 	if( diffuserNodeGroups != null )
    	{
    		diffuserNodeGroups.clear();
    	}
    	if( pcdNodeGroups != null )
    	{
    		pcdNodeGroups.clear();
    	}
    	if( accessPointNodeGroups != null )
    	{
    		accessPointNodeGroups.clear();
    	}
    	if( fanCoilNodeGroups != null )
    	{
    		fanCoilNodeGroups.clear();
    	}
    }
    
    /**
     * @return All Wireless Wallstats on this Channel.
     */
    public ArrayList<WallStatNode> getAllWirelessWallstats()
    {
		// Splits the wallstat list by isWirelessDevice; it reads the live list without taking the
		// lock.
		Vector<WallStatNode> wallstats = wallStatNodes;
		
		ArrayList<WallStatNode> wirelessNodes = new ArrayList<>();
		
		for( Node node : wallstats )
		{
			if( node.isWirelessDevice() )
			{
				wirelessNodes.add( (WallStatNode) node );
			}
		}
		
		return wirelessNodes;
    }
    /**
     * @return All Wired Wallstats on this Channel.
     */
    public ArrayList<WallStatNode> getAllNoneWirelessWallstats()
    {
		Vector<WallStatNode> wallstats = wallStatNodes;
		
		ArrayList<WallStatNode> wiredNodes = new ArrayList<>();
		
		for( Node node : wallstats )
		{
			if( !node.isWirelessDevice() )
			{
				wiredNodes.add( (WallStatNode) node );
			}
		}
		
		return wiredNodes;
    }
    
    public void verify( List<NetworkCompareMessage> messages ) {
    	// A null access point list counts as no access points.
    	boolean accessPointsExist = accessPointNodes != null ? (accessPointNodes.size() > 0): false;
    	// Wired wallstats together with any access point on the same channel add one Error message
    	// at address (channel, 0, 0); otherwise nothing is added, and messages already in the list
    	// are kept.
    	if ( getAllNoneWirelessWallstats().size() > 0 && accessPointsExist )
    	{
    		messages.add( new NetworkCompareMessage( new NodeAddressImpl( getNumber(), 0, 0 ), 
    												 NetworkCompareMessage.Type.Error, "Wireless Wallstats/Access Points can not be wired with normal Wallstats on the same Channel!" ) );
    	}
    	
    	
    }

}
