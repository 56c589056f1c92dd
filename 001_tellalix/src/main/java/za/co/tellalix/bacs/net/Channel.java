/*
 * Tracks the devices seen on one numbered channel of a master controller and arranges them into
 * groups and loops. processMessage logs selected function codes and reacts to reset and
 * reset-backoff messages. While the channel is enabled, it also creates or updates a node in one
 * of four lists keyed by type code 7, 8, 10 or 12. Each type-10 interface node owns a NodeGroup of
 * the same id. groupNodes attaches matching analog, wall stat and flow nodes to it, and
 * constructLoops files groups into loops 0 to 15. The owning MasterController must be set first,
 * since discovery and reset are reported through it.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Only the channel id and the enabled flag are serialized. Every list and the owner are transient,
 * so a deserialized instance has them null, because no constructor runs to rebuild them.
 */
public class Channel implements Serializable{
	private static final long serialVersionUID = -7843764563122970912L;
	private int gChannelId = -1;//the channel number of this channel
	
	private transient Vector<Loop> gLoops;//a list of all active loops
	private transient Vector<NodeGroup> gGroups;//a list of all active groups
	private transient Vector<Node> gInterfaceNodes;//a list of all interface nodes
	private transient Vector<Node> gAnalogNodes;//a list of all analog nodes
	private transient Vector<Node> gWallStatNodes;//a list of all wall stat nodes
	private transient Vector<Node> gFlowNodes;//a list of all flow nodes
	/**
	 * Message handling, discovery, grouping and setState dereference this without a null check, so
	 * it has to be set through setMastercontroller beforehand.
	 */
	private transient MasterController gOwner = null;
	/**
	 * Holds reset-backoff messages from the master controller, at most one per distinct deCode
	 * value; reset empties it.
	 */
	private transient List<MicroMessage> gDiffBackoffList;
	/**
	 * Serialized with the id. While false, processMessage still handles resets and backoffs but no
	 * longer creates or updates nodes.
	 */
	private boolean  enabled;
	
	public Channel(int channelid) {
		setChannelid ( channelid );
		gLoops = new Vector<Loop>();
		gGroups = new Vector<NodeGroup>();
		gInterfaceNodes = new Vector<Node>();
		gAnalogNodes = new Vector<Node>();
		gWallStatNodes = new Vector<Node>();
		gFlowNodes = new Vector<Node>();
		gDiffBackoffList = new ArrayList<MicroMessage>();
		enabled = true;
	}
	
	public void setChannelid(int pChannelId) {
		gChannelId = pChannelId;
	}

	public int getChannelid() {
		return gChannelId;
	}
	
	
	
	public void setMastercontroller(MasterController pOwner) {
		gOwner = pOwner;
	}
	
	public MasterController getMastercontroller() {
		return gOwner;
	}
	
	/**
	 * Only function codes 0 and 2 to 7 are acted on; every other code falls to the default branch
	 * and is dropped without logging.
	 */
	public void processMessage(MicroMessage pMsg) {
		MicroMessage mm = pMsg;
		boolean bdup;
		
		switch (mm.functionCode) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// This block only logs: SDO requests (6) and responses (7) are always logged, and code
			// 0 only when it is a reset command or carries type code 15.
			if (mm.functionCode == 6) {
				DevLog.logNet ( "RX SDO REQ: " + mm.getInputString() );
			}
			else if (mm.functionCode == 7) {
				DevLog.logNet ( "RX SDO RSP: " + mm.getInputString() );
			}
			else if (mm.functionCode == 0) {
				if (mm.isResetCmd() ) {
					DevLog.logNet ( "RX MC     : " + mm.getInputString() );
				}
				else if (mm.typeCode == 15) {
					DevLog.logNet ( "RX MC     : " + mm.getInputString() );
				}
			}
			//check for a reset detection from the master controller,
			//only on messages with a data len of less than 8
			
			if ( mm.isMC() && mm.dataLen < 8 ) {
				if ( mm.isResetCmd() ) {
					//reset detected
					gOwner.resetDetected(mm.getChannel());
					gOwner.getGZones().clear();
					if(Main.getProjectHandler() != null)
						Main.getProjectHandler().getResetFrame().addRow(mm);
					Main.resetlogger.log("\r\nRESET DETECTED " + mm.toString() + " " + mm.getStrings()[2] + " " + mm.getStrings()[4], true);
					DevLog.logNet ( "RESET DETECTED " + mm.toString() + " " + mm.getStrings()[2] + " " + mm.getStrings()[4] );
				}
				// A linear scan compares deCode values, so a backoff equal to a stored one is not
				// added again; two messages with the same deCode leave one list entry.
				if(mm.isResetBackoff()){
					bdup = false;
					for(MicroMessage chk_mm : getDiffBackoffList())
					{
						if(chk_mm.deCode().equals(mm.deCode()))
						{
							bdup = true;
							break;
						}
					}
					if(!bdup)
					{
						getDiffBackoffList().add(mm);
						System.out.println("add reset backoff " + mm.deCode());
					}
				}
			}
			// An SDO request whose first data byte has bit 0 set is logged as a write; for
			// example, data[0] of 0x23 is logged and 0x22 is not.
			if ((mm.isSDO_RQ()) && (mm.data[0] & 0x01) == 1) {
				Main.resetlogger.log("SDO write " + mm.toString(), true);
			}
			
			// Node bookkeeping is skipped while disabled, so a device reported only during that
			// time is not discovered.
			if ( enabled ) {
				addOrUpdateNode(mm);
			}
			
			break;
		default://ignore all other (unsupported/unknown) messages
			break;
		}
		
	}

	/**
	 * Merges an already built node into the channel by looking it up by type code and id, adding
	 * it to the matching list when it is new and its id is non-zero, then updating and reporting
	 * it. Returns the node previously stored, or null when none matched; for a non-null argument,
	 * null means discovery was signalled.
	 */
	public Node addOrUpdateNode(Node node) {
		Node n = null;
		NodeGroup ng = null;
		if (node != null) {
			n = getNode(node.getTypeCode(), node.getId());//try to get the node
		}
		if (n == null && node != null && node.getId()!=0) {//if not found add it
			switch (node.getTypeCode()) {
			case 7:
				DevLog.logNet ( "CH[" + this.getChannelid() + "] D WALL [" + node.getId() +"]" );
				gWallStatNodes.add(node);
				break;
			case 8:
				DevLog.logNet ( "CH[" + this.getChannelid() + "] D On-board Master [" + node.getId() + "]" );
				gAnalogNodes.add(node);
				break;
			case 10:
				DevLog.logNet( "CH[" + this.getChannelid() + "] D Diffuser Controller [" + node.getId() + "]" );
				gInterfaceNodes.add(node);
				
				//if there is no group yet for this node, make one
				ng = getNodeGroup( node.getId() );
					
				// A type-10 node gets its NodeGroup at once, keyed by the node id, and the group
				// is announced to the net model. An existing group with that id is left as it is.
				if ( ng == null) {
					ng = new NodeGroup ( this , node.getId() );
					ng.setInterfaceNode( (InterfaceNode)node);
					gGroups.add( ng );
					DevLog.logNet ( "GRP INIT [" + this.getMastercontroller().getAddress() + "] [" + this.getChannelid() + "] [" + node.getId() + "]" );
					getMastercontroller().getNetmodel().obsNotifyUpdatedGroup(ng);
				}
				break;
			case 12:
				DevLog.logNet ( "CH[" + this.getChannelid() + "] D FLOW [" + node.getId() + "]" );
				gFlowNodes.add( node);
				break;
			}
		}
		if ( node != null ) {
			node.setChannel(this);//make sure the parent is correctly set
			//finally add or update the node data
			node.update(node);
			if (n != null) {
				n.update(node);
			}
			else {
				// Every first sighting sets network state 2 and sends discovery notices to the
				// controller and the net model.
				getMastercontroller().setNetworkState(2);
				getMastercontroller().notifyDiscoveredNode(node);
				getMastercontroller().getNetmodel().obsNotifyDiscoveredNode(node);
			}
		}
		
		return n;
	}
	
		
	/**
	 * Message-driven counterpart: it finds the node by the message's type code and id and updates
	 * it when present; otherwise it builds the typed node for ids above 0. Returns the existing or
	 * new node, or null for an unknown type code or an id of 0 or less.
	 */
	private Node addOrUpdateNode ( MicroMessage pMsg) {
		Node n = null;
		NodeGroup ng = null;
		
		n = getNode( pMsg.typeCode , pMsg.id );//try to get the node
		
		if ( n == null) {
			//must be a new node, create it add it and update it
			if ( pMsg.id > 0 ) {//do not create a node under ID 0
				switch ( pMsg.typeCode ) {
				case 7:
					DevLog.logNet ( "CH[" + this.getChannelid() + "] D WALL [" + pMsg.id +"]" );
					// Initial data comes from the message only when it is a master controller
					// message with exactly 8 data bytes; with dataLen 4, for example, the node
					// starts from new int[0].
					if ( pMsg.isMC() && pMsg.dataLen == 8) {
						n = new WallStatNode ( this,  pMsg.id , pMsg.data  );
					}
					else {
						n = new WallStatNode ( this,  pMsg.id , new int[0]  );
					}
					doAddUpdate ( gWallStatNodes, n , pMsg );
					break;
				case 8:
					DevLog.logNet ( "CH[" + this.getChannelid() + "] D ANALOG [" + pMsg.id + "]" );
					if ( pMsg.isMC() && pMsg.dataLen == 8) {
						n = new AnalogNode ( this,  pMsg.id , pMsg.data );
					}
					else {
						n = new AnalogNode ( this,  pMsg.id , new int[0]  );
					}
					doAddUpdate ( gAnalogNodes , n , pMsg);
					break;
				case 10:
						DevLog.logNet ( "CH[" + this.getChannelid() + "] D INTERFACE [" + pMsg.id + "]" );
						if ( pMsg.isMC() && pMsg.dataLen == 8) {
							n = new InterfaceNode ( this,  pMsg.id , pMsg.data );
						}
						else {
							n = new InterfaceNode ( this,  pMsg.id , new int[0]  );
						}
						doAddUpdate ( gInterfaceNodes , n , pMsg);
					
						//if there is no group yet for this node, make one
						ng = getNodeGroup( n.getId() );
							
						if ( ng == null) {
							ng = new NodeGroup ( this , n.getId() );
							ng.setInterfaceNode( (InterfaceNode)n);
							gGroups.add( ng );
							DevLog.logNet ( "GRP INIT [" + this.getMastercontroller().getAddress() + "] [" + this.getChannelid() + "] [" + n.getId() + "]" );
							getMastercontroller().getNetmodel().obsNotifyUpdatedGroup(ng);
						}
					
					break;
				case 12:
					DevLog.logNet ( "CH[" + this.getChannelid() + "] D FLOW [" + pMsg.id + "]" );
					if ( pMsg.isMC() && pMsg.dataLen == 8) {
						n = new FlowNode ( this,  pMsg.id , pMsg.data );
					}
					else {
						n = new FlowNode ( this,  pMsg.id , new int[0]  );
					}
					doAddUpdate (  gFlowNodes , n , pMsg );
					break;
				}
			}
			// Reached only for a newly built node, so state 2 and the discovery notices fire once
			// per node, not on later updates.
			if (n != null ) {
				getMastercontroller().setNetworkState(2);
				getMastercontroller().notifyDiscoveredNode(n);
				getMastercontroller().getNetmodel().obsNotifyDiscoveredNode(n);
			}
		}
		else {
			//the node exists, update the data on it
			n.update( pMsg );
		}
		
		return n;
	}
	
	/**
	 * The message is applied before the node is added, so anyone iterating the list does not see
	 * the node without its first data.
	 */
	private void doAddUpdate ( Vector<Node> pParentList , Node pNode, MicroMessage pMsg) {
		pNode.update(pMsg);
		pParentList.add( pNode );
	}
	
	/**
	 * Builds a group for every interface node and attaches the analog, wall stat
	 * and flow nodes whose HId matches it. Every group is always re-notified.
	 */
	public synchronized void groupNodes() {
		//loop through interface nodes and build groups according to the interface node ID
		NodeGroup ng = null;
		boolean update;
		for (Node in : gInterfaceNodes) {
				update = false;
				//find or make the group
				ng = getNodeGroup ( in.getId() );
					
				if ( ng == null) {
					ng = new NodeGroup ( this , in.getId() );
					ng.setInterfaceNode( (InterfaceNode)in);
					gGroups.add( ng );
					update = true;
					DevLog.logNet ( "GRP INIT [" + this.getMastercontroller().getAddress() + "] [" + this.getChannelid() + "] [" + in.getId() + "]" );
				}
				else {
					update = true;//always notify existing groups as well
				}
					
				// Because of the break, only the first analog node whose HId equals the interface
				// id is attached; with two analog nodes of HId 5, the second stays out of group 5.
				for (Node an : gAnalogNodes) {
						if ( an.getHId() == in.getId() ) {
							TempNode tempnode = (TempNode) an;
							int cmd = tempnode.getCommand();
							// When PdoTypes.Controll.isTemp accepts the attached node's command,
							// the interface node is marked master; a rejected command never clears
							// an earlier mark.
							boolean bMaster = PdoTypes.Controll.isTemp(cmd);
							
							if ( bMaster ) {
								((InterfaceNode)in).setMaster(bMaster);
							}
							ng.setAnalogNode( (AnalogNode)an);
							update = true;
							DevLog.logNet ( "GRP ANALOG [" + this.getMastercontroller().getAddress() + "] [" + this.getChannelid() + "] [" +  in.getId() + "] [" + an.getId() + "]" );
							break;
						}
				}
					
				for (Node wn : gWallStatNodes) {
						if (wn.getHId() == in.getId() ) {
							TempNode tempnode = (TempNode) wn;
							int cmd = tempnode.getCommand();
							boolean bMaster = PdoTypes.Controll.isTemp(cmd);
							
							if ( bMaster ) {
								((InterfaceNode)in).setMaster( bMaster );
							}
							ng.setWallStatNode( (WallStatNode)wn);
							update = true;
							DevLog.logNet ( "GRP WALL [" + this.getMastercontroller().getAddress()  + "] [" + this.getChannelid() + "] [" + in.getId() + "] [" + wn.getId() + "]" );
							break;
						}
				}
					
				for(Node fn : gFlowNodes){
					if(fn.getHId() == in.getId()){
						ng.setFlowNode((FlowNode) fn);
						update = true;
						DevLog.logNet ( "Grp FLOW [" + this.getMastercontroller().getAddress()  + "] [" + this.getChannelid() + "] [" + in.getId() + "] [" + fn.getId() + "]" );
						break;
					}
				}
				
				if ( update ) {
					getMastercontroller().getNetmodel().obsNotifyUpdatedGroup(ng);
				}
		}
	}

	/**
	 * Makes sure loops 0 to 15 exist, creating any that are missing, then hands each group whose
	 * interface node reports that loop number to the loop. Groups are offered again on every call,
	 * and this method does not filter repeats.
	 */
	public synchronized void constructLoops() {
		boolean updated = false;
		for (int k = 0;k<= 15; k++) { 
		    Loop l = getLoop(k);
		    if (l == null) {
		    	l = new Loop ( k );
		    	gLoops.add( l );
		    	updated = true;
		    }
		    for (NodeGroup ng : gGroups) {
			    // Groups made in this class get their interface node at creation, which this
			    // lookup relies on; an interface node on loop 3 puts its group into loop 3 only.
			    if (ng.getInterfaceNode().getLoopNo() == l.getLoopId() ) {
			    	l.addNodeGroup(ng);
					updated = true;
					DevLog.logNet ( "LOOP ADD [" + this.getMastercontroller().getAddress() + "] [" + this.getChannelid() + "] [" + l.getLoopId() + "] [" + ng.getGroupId() + "]" );
                }
			    
		    }
		}	
	}
	
	/**
	 * Returns a new Vector, so callers can change the list without touching the channel's own
	 * lists, though the nodes are shared. The order is analog, wall stat, interface, flow.
	 */
	public synchronized Vector<Node> getAllNodes() {
		Vector<Node> nl = new Vector<Node> ();
		
		nl.addAll( gAnalogNodes );
		nl.addAll( gWallStatNodes );
		nl.addAll( gInterfaceNodes );
		nl.addAll( gFlowNodes );
		
		return nl;
	}
	
	//summing oprations for reporting purpose
	public synchronized int getNodeCount ( int pTypeCode ) {
		// Type codes other than 7, 8, 10 and 12 report 0.
		int ret = 0;
		
		switch ( pTypeCode ) {
		case 7:
			ret = gWallStatNodes.size();
			break;
		case 8:
			ret = gAnalogNodes.size();
			break;
		case 10:
			ret = gInterfaceNodes.size();
			break;
		case 12:
			ret = gFlowNodes.size();
		}
		return ret;
	}
	
	/**
	 * Unknown type codes give null; otherwise it does a linear id scan of the matching list.
	 */
	public Node getNode ( int pTypeCode , int pNodeId ) {
		if (pTypeCode == 10 ) {
			return doLookupNode(gInterfaceNodes, pNodeId);
		}
		else if (pTypeCode == 8) {
			return doLookupNode(gAnalogNodes, pNodeId);
		}
		else if (pTypeCode == 7) {
			return doLookupNode(gWallStatNodes, pNodeId);
		}
		else if(pTypeCode == 12){
			return doLookupNode(gFlowNodes,pNodeId);
		}
		else {
			return null;	
		}
	}

	public synchronized Vector<NodeGroup> getAllNodeGroups() {
		Vector<NodeGroup> ngl = new Vector<NodeGroup> ();
		ngl.addAll( gGroups );
		return ngl;
	}
	
	/**
	 * Returns the first group with the id, or null. Group ids equal the ids of the interface nodes
	 * they were created for.
	 */
	public NodeGroup getNodeGroup ( int pGroupId ) {
		for (NodeGroup ng : gGroups) {
			if (ng.getGroupId() == pGroupId) {
				return ng;
			}
		}
		return null;
	}

	public synchronized Vector<Loop> getAllLoops() {
		Vector<Loop> nl = new Vector<Loop> ();
		nl.addAll( gLoops );
		return nl;
	}
	
	/**
	 * Scans loops 1 to 15, skipping loop 0, and returns the first whose getNumGroups reports zero,
	 * or null when all are in use. Each loop must already exist, which constructLoops ensures.
	 */
	public synchronized Loop getNextFreeLoop() {
		Loop lp,retLp;
		retLp = null;
		
		for (int k = 1;k<= 15; k++) { 
			lp = getLoop(k);
			if (lp.getNumGroups(k) == 0) {
				retLp = lp;
				break;
			}
		}
		
		return retLp;
	}
	
	public synchronized Loop getLoop ( int pLoopId ) {
		
		for (Loop l : gLoops) {
			if (l.getLoopId() == pLoopId) {
				return l;
			}
		}
		return null;
	}

	private Node doLookupNode( Vector<Node> pParentList, int pNodeId) {
		for (Node n : pParentList) {
			if (n.getId() == pNodeId) {
				return n;
			}
		}
		return null;
	}
	
	public synchronized void reset() {//clears ALL nodes and groups and loops 
		// Each loop and group is reset before its list is cleared, whereas clearLoopsNGs drops
		// them without resetting them.
		for (Loop l : gLoops) {
			l.reset();
		}
		gLoops.clear();
		for (NodeGroup ng : gGroups) {
			ng.reset();
		}
		gGroups.clear();
		gInterfaceNodes.clear();
		gAnalogNodes.clear();
		gWallStatNodes.clear();
		gFlowNodes.clear();
		getDiffBackoffList().clear();
		
	}
	
	/**
	 * Leaves the node lists and the backoff list intact, so groupNodes and constructLoops can
	 * rebuild from the nodes already known.
	 */
	public synchronized void clearLoopsNGs() {
		gLoops.clear();
		gGroups.clear();
	}
	
	/**
	 * Wipes the whole channel, then sets network state 0 and sends reset notices for this channel
	 * id to the controller and the net model.
	 */
	public void resetDetected() {
		reset();
		
		getMastercontroller().setNetworkState(0);
		getMastercontroller().notifyReset();
		getMastercontroller().getNetmodel().obsNotifyReset(gChannelId);
	}
	
	public boolean isEnabled () {
		return enabled;
	}
	
	/**
	 * Any call, even with the current value, first triggers the owner's reset handling for this
	 * channel and clears its zones; the flag changes only afterwards.
	 */
	public synchronized void setState( boolean enabled ) {
		gOwner.resetDetected( gChannelId );
		gOwner.getGZones().clear();
		this.enabled = enabled;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers affect the duplicate check in
	 * processMessage.
	 */
	public List<MicroMessage> getDiffBackoffList()
	{
		return gDiffBackoffList;
	}
}
