package za.co.tellalix.bacs.net;

import java.io.Serializable;

/**
 * Holds at most one interface, analog, wall and flow node of one channel, plus its zone settings.
 */
public class NodeGroup implements Serializable{
	private static final long serialVersionUID = 4586899527854703781L;
	private InterfaceNode gInterfaceNode = null;
	private AnalogNode gAnalogNode = null;
	private WallStatNode gWallStatNode = null;
	private FlowNode gFlowNode = null;
	private int gGroupId = -1;
	private Channel gChannel = null;
    private int zoneLoop = 0;
	private int zone = 0;
	
	public NodeGroup(Channel pChannel, int pGroupId) {
		setChannel(pChannel);
		setGroupId(pGroupId);
	}
	
	@Override
	public synchronized String toString() {
		if(gInterfaceNode != null){
			return gInterfaceNode.getAddress();
		}
		if(gChannel != null){
			if(gChannel.getMastercontroller() != null){
				return gChannel.getMastercontroller().getAddress();
			}
			return "";
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * @return Returns the channel.
	 */
	public Channel getChannel() {
		return gChannel;
	}

	/**
	 * @return Returns the groupId.
	 */
	public int getGroupId() {
		return gGroupId;
	}

	/**
	 * @return Returns the channelId.
	 */
	public int getChannelId() {
		// Requires a channel; a null channel throws.
		return gChannel.getChannelid();
	}

	/**
	 * @return Returns the pInterfaceNode.
	 */
	synchronized public InterfaceNode getInterfaceNode() {
		return gInterfaceNode;
	}
	
	/**
	 * @return Returns the pAnalogNode.
	 */
	synchronized public AnalogNode getAnalogNode() {
		return gAnalogNode;
	}
	
	/**
	 * @return Returns the pWallStatNode.
	 */
	synchronized public WallStatNode getWallStatNode() {
		return gWallStatNode;
	}
	
	/**
	 * @return Returns the FlowNode.
	 */
	public FlowNode getFlowNode() {
		return gFlowNode;
	}

	
	/**
	 * @param pChannel The channel to set.
	 */
	private void setChannel(Channel pChannel) {
		gChannel = pChannel;
	}

	/**
	 * @param pGroupId The pGroupId to set.
	 */
	private void setGroupId(int pGroupId) {
		gGroupId = pGroupId;
	}

	/**
	 * @param pInterfaceNode The interfaceNode to set.
	 */
	synchronized public void setInterfaceNode(InterfaceNode pInterfaceNode) {
		gInterfaceNode = pInterfaceNode;
	}

	/**
	 * @param pAnalogNode The analogNode to set.
	 */
	synchronized public void setAnalogNode(AnalogNode pAnalogNode) {
		gAnalogNode = pAnalogNode;
	}
	
	/**
	 * @param pWallStatNode The wallStatNode to set.
	 */
	synchronized public void setWallStatNode(WallStatNode pWallStatNode) {
		gWallStatNode = pWallStatNode;
	}
	/**
	 * @param pFlowNode The flowNode to set.
	 */
	public void setFlowNode(FlowNode pFlowNode) {
		gFlowNode = pFlowNode;
	}
	
	/**
	 * Requires an interface node to be set, and a channel on pNode. Membership is decided by type
	 * code, then by id against the slot for that type. Types without a slot are never members.
	 */
	public synchronized boolean isMember(Node pNode){
																						
		if (gInterfaceNode.getChannelId() == pNode.getChannel().getChannelid()){
			switch(pNode.getTypeCode()){
				case Node.TYPE_ANALOG:
					if(gAnalogNode != null){	
							if(gAnalogNode.getId() == pNode.getId()){
							return true;
						} else {
							return false;
						}
					}
					return false;
				case Node.TYPE_WALL:
					if(gWallStatNode != null){	
							if(gWallStatNode.getId() == pNode.getId()){
							return true;
						} else {
							return false;
						}
					}
					return false;
				case Node.TYPE_INTERFACE:
					if(gInterfaceNode.getId() == pNode.getId()){
						return true;
					} else {
						return false;
					}
				case Node.TYPE_FLOW:
					if(gFlowNode != null){	
						if(gFlowNode.getId() == pNode.getId()){
						return true;
					} else {
						return false;
					}
				}
				return false;
				default: 
					return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Resets the complete group
	 */
	synchronized public void reset(){
		setInterfaceNode(null);
		setAnalogNode(null);
		setWallStatNode(null);
		setFlowNode(null);
		setGroupId(-1);
	}

    /**
     * 
     * @return the used loop number
     */
	synchronized public int getZoneLoop() {
		return zoneLoop;
	}
	
    /**
     * Sets the loop number used by this group
     * @param zoneLoop
     */
	synchronized public void setZoneLoop(int zoneLoop) {
		this.zoneLoop = zoneLoop;
	}

    /**
     * 
     * @return the building zone number
     */
	synchronized public int getZone() {
		return zone;
	}

	/**
	 * @param zn - set zone number by this loop
	 */
	public void setZone(int zn) {
		this.zone = zn;
	}

	/**
	 * @return the senstype
	 */
	synchronized public int getSenseType() {
		int ret_sensetype=-1;
		
		if(getAnalogNode()!=null){
			int cmd=getAnalogNode().getCommand();
			if(PdoTypes.Controll.isTemp(cmd)){
				ret_sensetype=Node.TYPE_ANALOG;
			}
		}
		if(getWallStatNode()!=null){
			int cmd=getWallStatNode().getCommand();
			if(PdoTypes.Controll.isTemp(cmd)){
				ret_sensetype=Node.TYPE_WALL;
			}
		}
		
		return ret_sensetype;
	}

	/**
	 * Same precedence as getSenseType(): -1 for none, wall over analog.
	 */
	synchronized public int getSpType() {
		int ret_sptype=-1;
		
		if(getAnalogNode()!=null){
			int cmd=getAnalogNode().getCommand();
			if(PdoTypes.Controll.isSetpoint1(cmd)){
				ret_sptype=Node.TYPE_ANALOG;
			}
		}
		if(getWallStatNode()!=null){
			int cmd=getWallStatNode().getCommand();
			if(PdoTypes.Controll.isSetpoint1(cmd)){
				ret_sptype=Node.TYPE_WALL;
			}
		}
		
		return ret_sptype;
	}
	
	
	
}
