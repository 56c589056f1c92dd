/*
 * Holds one device on a channel: its type code, id, serial and product code, firmware and hardware
 * revisions, loop, host, address and the time of its last message. The update(MicroMessage) method
 * stamps that time and copies fields out of SDO replies and loop numbers out of PDOs. The same
 * fields are exposed through a lazily built SdoTree whose fields read them live, and getSdoData
 * encodes that tree into reply data. The createSerializable method and the NodeSerialized
 * constructor convert to and from a flat form, which compareSerializable checks for loop and name
 * differences.
 */
package za.co.tellalix.bacs.net;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.mlm.NodeAddress;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkSerializable;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class Node implements NetworkSerializable, Serializable, NodeAddress{
	private static final long serialVersionUID = -8895059879718296542L;
	// values for NodeType
	public static final int TYPE_ALL 		= 0;	
	public static final int TYPE_WALL 		= 7;	
	public static final int TYPE_ANALOG 	= 8;
	public static final int TYPE_RF			= 9;
	public static final int TYPE_INTERFACE 	= 10;	
	public static final int TYPE_MTEMP 		= 11;	
	public static final int TYPE_FLOW	 	= 12;
	public static final int TYPE_DISPLAY	= 13;
	public static final int TYPE_MCU 		= 14;
	public static final int TYPE_USB 		= 15;

	
	private int typeCode;			/* Node type */
	private int id;					/* Node Id */
	private String productCode; 	/* Product Code */
	private String serialNo; 		/* Serial Number */
	private String fwRevision; 			/* Version of Software on Microcontroller */
	private int loopNo;				/* Loop Number if Node is connected on a loop */
	private int hId;				/* Id of host */
	private int hTypeCode;			/* Host Type */
	private String hwRevision;			/* Hardware revision on node*/
	private String address; 		/* Node address name */
	private String extaddress; 		/* Node address name extation*/
	private Point loc;    	/* Node position */
	private long gLastUpdate;		/* Time of last Update = last Msg from the node */
	/**
	 * May be null; getChannelId then reports -1, which getChString shows as "C0" and getZone maps
	 * to zone 0.
	 */
	private Channel gChannel = null;
	/**
	 * Not serialized, so after deserialization it is null and getSdoTreeRoot rebuilds it on first
	 * use.
	 */
	private transient SdoTree root;
	/**
	 * Raw eight-value import record passed to the array constructor. Being transient, it is not
	 * restored by Java deserialization and is then null, since field initializers do not run
	 * there.
	 */
	private transient int[] data = new int[8]; // for import

	
	/**
	 * Builds a new list on each call, pairing labels from Messages with TYPE_ALL and eight device
	 * types; TYPE_MCU has no entry.
	 */
	public static List<NodeType> getTypes() {
		List<NodeType> l = new ArrayList<NodeType>();
		
		l.add(new NodeType(Messages.getString("Node.0"), TYPE_ALL)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.1"), TYPE_WALL)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.2"), TYPE_ANALOG)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.3"), TYPE_INTERFACE)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.4"), TYPE_RF)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.5"), TYPE_MTEMP)); //$NON-NLS-1$
		l.add(new NodeType(Messages.getString("Node.6"), TYPE_FLOW)); //$NON-NLS-1$
        l.add(new NodeType(Messages.getString("Node.7"), TYPE_DISPLAY)); //$NON-NLS-1$
    l.add(new NodeType(Messages.getString("Node.8"), TYPE_USB)); //$NON-NLS-1$

		return l;

	}
	
	
	/**
	 * Strings start as "" rather than null, so getAddress can trim them and compareSerializable
	 * can compare them on a freshly created node.
	 */
	public Node(Channel pChannel, int pTypeCode, int pNodeId){
		setChannel(pChannel);		
		id = pNodeId;
		typeCode = pTypeCode;
		productCode = "";
		serialNo = "";
		fwRevision = "";
		loopNo = 0;
		hId = 0;
		hTypeCode = 0;
		hwRevision = "";
		address = "";
		extaddress = "";
		loc=new Point(0,0);
	}

	/**
	 * create node from serializable object
	 * @param ns
	 */
	public Node(NodeSerialized ns) {
		// The node gets a new Channel built from the stored channel id, not a shared one;
		// hTypeCode is not restored and stays 0.
		Channel c=new Channel(ns.getChannel());
		
		setChannel(c);		
		id = ns.getId();
		typeCode = ns.getTypeCode();
		productCode = ns.getProductCode();
		serialNo = ns.getSerialNo();
		fwRevision = ns.getFwRevision();
		loopNo = ns.getLoopNo();
		hId = ns.getHid();
		hwRevision = ns.getHwRevision();
		address = ns.getAddress();
		extaddress=ns.getExtName();
		loc=new Point(0,0);
		
	}

	
	public Node(Channel pChannel, int pTypeCode, int pNodeId, int[] pData){
		this(pChannel, pTypeCode, pNodeId);
		
		data = pData;
		// Only an array of exactly eight values is decoded; otherwise productCode and serialNo
		// stay "", though the array is still kept.
		if (data != null && data.length == 8){
			setMAC(pData);
		}
	}

	public void setChannel(Channel pChannel) {
		gChannel = pChannel;
	}

	public Channel getChannel() {
		return gChannel;
	}
	
	public int[] getData() {
		return data;
	}
	
	
	public String getMCAddress() {
		// Without a master controller the address is "", so match still compares two such nodes as
		// equal on this part.
		if(gChannel.getMastercontroller() != null){
			return gChannel.getMastercontroller().getAddress();
		}
		return "";
	}

	public int getChannelId(){
		if(gChannel == null){
			return -1;
		}
		return gChannel.getChannelid();
	}

	public int getChannelNumber() {
		return getChannelId();
	}
	
	/**
	 * Needs at least eight entries. Entries 4 to 7 become the product code, one char each. Entries
	 * 0 to 3 each give two decimal numbers, high nibble then low nibble, so 0x12,0x34,0x56,0x78
	 * gives "12345678"; a nibble above 9 adds two digits, e.g. 0xAB gives "1011".
	 */
	public void setMAC(int[] pData){
		String s = "";
		for(int j = 4; j < 8; j++){
			s += (char)pData[j];
		}
		productCode = s;
		
		s = "";
		
		for(int j = 0; j < 4; j++){
			s += (pData[j] >> 4);
			s += (pData[j] & 0x0F);
		}
		serialNo = s;
	}
	
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductCode() {
		return productCode;
	}
	
	public void setSerialNo(String pSerialNo) {
		serialNo = pSerialNo;
	}
	
	public String getSerialNo() {
		return serialNo;
	}

	public String getSerialNumber() {
		return getSerialNo();
	}
	
	/**
	 * One-based label: channel id 0 gives "C1".
	 */
	public String getChString() {
		return "C"+(this.getChannelId() + 1);
	}
	
	public String getLpString() {
		return "L"+this.getLoopNo();
	}


	public void setTypeCode(int pTypeCode) {
		typeCode = pTypeCode;
	}

	public String getRevision() {
		return fwRevision;
	}

	public void setRevision(String ver) {
		this.fwRevision = ver;
	}
	
	public String getHwRevision() {
		return hwRevision;
	}

	public void setHwRevision(String hwRevision) {
		this.hwRevision = hwRevision;
	}

	public int getTypeCode() {
		return typeCode;
	}

	/**
	 * Only interface, analog, wall and flow have labels; every other code, including RF, display
	 * and USB, gives "UNKNOWN".
	 */
	public String getTypeCodeString() {
		String sType = "UNKNOWN";
		
		switch(typeCode){	
			case Node.TYPE_INTERFACE:	sType = Messages.getString("Node.19"); break; //$NON-NLS-1$
			case Node.TYPE_ANALOG:		sType = Messages.getString("Node.20"); break; //$NON-NLS-1$
			case Node.TYPE_WALL:		sType = Messages.getString("Node.21"); break; //$NON-NLS-1$
			case Node.TYPE_FLOW:		sType = Messages.getString("Node.22"); break; //$NON-NLS-1$
			default: sType = "UNKNOWN"; //$NON-NLS-1$
		}
		
		return sType;
	}

	
	public int getLoopNo() {
		return loopNo;
	}

	public void setLoopNo(int pLoopNo) {
		this.loopNo = pLoopNo;
	}

	
	public void setId(int pId) {
		id = pId;
	}

	public int getId() {
		return id;
	}

	
	/**
	 * A new array on each call listing the SDO indexes that update(MicroMessage) decodes and
	 * initSdoTreeRoot builds.
	 */
	public int[] getSdosToQ() {
		return new int[]{1, 2, 3, 4, 5, 9};
	}


	public void setHId(int pHId) {
		hId = pHId;
	}

	public int getHId() {
		return hId;
	}
	
	public void setHTypeCode(int pHTypeCode) {
		hTypeCode = pHTypeCode;
	}

	public int getHTypeCode() {
		return hTypeCode;
	}

	public String getAddress() {
		// Joins the trimmed base name and extension with no separator, e.g. "Hall " and " A" give
		// "HallA".
		String tmpaddr=address.trim()+extaddress.trim();
		return tmpaddr;
	}

	public void setAddress(String addr) {
		this.address = addr;
	}
	
	public void setExAddress(String exaddr){
		extaddress = exaddr;
	}
	
	
	public Point getLoc() {
		return loc;
	}
	
	/**
	 * @return Returns the lastUpdate.
	 */
	public long getLastUpdate() {
		return gLastUpdate;
	}

	/**
	 * @param tnow The lastUpdate to set.
	 */
	public void setLastUpdate(long tnow) {
		gLastUpdate = tnow;
	}

	/**
	 * @return Returns true if node has been updated in the last 10 min.
	 */
	public boolean isActive() {
		// Active means a message within the last 600000 ms; a node never updated (time 0) is
		// inactive.
		if ((System.currentTimeMillis() - gLastUpdate) < 10 *60 * 1000L){
			return true;
		} else {
			return false;
		}
		}
	
	/**
	 * @return Returns true if the host id is zero
	 */	
	public boolean isHostIdZero(){
		if (hId==0) {
			return true;
		}
		else return false;
	}
	
	/**
	 * @return Returns true if node has Wall type.
	 */	
	public boolean isTYPE_WALL(){
		if (this.getTypeCode()==Node.TYPE_WALL) {
			return true;
		}
		else return false;
	}
	
	/**
	 * @return Returns true if node has analog type.
	 */	
	public boolean isTYPE_ANALOG(){
		if (this.getTypeCode()==Node.TYPE_ANALOG) {
			return true;
		}
		else return false;
	}
	
	/**
	 * @return Returns true if node has interface type.
	 */	
	public boolean isTYPE_INTERFACE(){
		if (this.getTypeCode()==Node.TYPE_INTERFACE) {
			return true;
		}
		else return false;
	}
	
	/**
	 * @return Returns true if node has flow type.
	 */	
	public boolean isTYPE_FLOW(){
		if (this.getTypeCode()==Node.TYPE_FLOW) {
			return true;
		}
		else return false;
	}
	
	/** 
	 * @return Returns true if nodes are equal.
	 */
	public boolean match(Node pNode){
		// Identity is channel id, type code, id and master controller address ignoring case;
		// serial number and address play no part.
		if((getChannelId() == pNode.getChannelId())
		&& (getTypeCode() == pNode.getTypeCode())
		&& (getId() == pNode.getId())
		&& (getMCAddress().equalsIgnoreCase(pNode.getMCAddress()))){
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return Returns true if the address or the address extension has been updated
	 */	
	public boolean update(MicroMessage m){
		// Stamped before the filter, so a message that then throws still refreshes the time.
		gLastUpdate = System.currentTimeMillis();
		boolean ret = false;
		
		// A type code or id of 0 in the message acts as a wildcard and matches any node.
		if( ((m.typeCode == typeCode) || (m.typeCode == 0)) 
		&&	((m.id == id) || (m.id == 0)) ) {
			
			// inc. loadpodo
			if (m.isPodo()) {
				// PDO messages carry the loop the node sits on.
				loopNo = m.loopNo;
			}
			
			// if SDO Reply
			if(m.functionCode == 7 
			&& m.getSdoCmd() < 2) {
				
				// Handles SDO replies only (function code 7, command below 2); the SDO index
				// selects which fields the payload fills, and any other index is ignored.
				switch (m.getSdoIndex()) {
					case 1:	serialNo = SdoTypes.DeviceId.getSerialNo(m);
							fwRevision = SdoTypes.DeviceId.getFwRevision(m); break;
					case 2:	productCode = SdoTypes.HardwareId.getProductCode(m);
							// Eight data bytes carry the hardware revision; a shorter reply gets
							// "N/A".
							if (m.dataLen==8) {
								hwRevision = SdoTypes.HardwareId.getHwRevision(m);
							} else {
								hwRevision = "N/A"; //$NON-NLS-1$
							}
							break;
					case 3:	hId = SdoTypes.HostId.getId(m); break;
                    // The properties flag picks UTF-8 or the plain decoder for the name extension.
                    case 9:
                    	if (Main.getProperties().isUTF8EncodingEnabled()) {
                            extaddress = SdoTypes.PhysicalAddress.getUtf8String(m).trim();
	                    } else {
		                    extaddress = SdoTypes.PhysicalAddress.getString(m).trim();
	                    }
						// Returns true only for indexes 9 and 4, telling the caller the value from
						// getAddress changed.
						ret = true; break;
					case 4:	if (Main.getProperties().isUTF8EncodingEnabled()) {
						    address = SdoTypes.PhysicalAddress.getUtf8String(m).trim();
	                    } else {
		                    address = SdoTypes.PhysicalAddress.getString(m).trim();
	                    }
	                    ret = true; break;
					// Index 5 sets the loop number that getZone and getLpString use.
					case 5:	loopNo = SdoTypes.LoopId.getLoopId(m); break;
				}
				
			}

		} else {
			// A message aimed at another type or id is rejected with IllegalArgumentException
			// instead of being ignored.
			throw new IllegalArgumentException("Message fc "+m.functionCode+" ln "+m.loopNo+" tc "+m.typeCode+" id "+m.id+"' not for me '"+ this.toString()+"'");
		}
		
		return ret;
	}
	
	
	/**
	 * @return Returns Node information string.
	 */	
	public String toString(){		
		return " Ch: "+(getChannelId()+1)+" Type: "+typeCode+" Id: "+id+" Serial: "+serialNo; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Built on first call and cached until sdoTreeStructureChanged or update(Node) clears it.
	 */
	public SdoTree getSdoTreeRoot(){
		if(root == null){
			root = initSdoTreeRoot();
		}
		return root;
	}

	public void sdoTreeStructureChanged(){
		root = null;
	}


	/**
	 * One group with indexes 1, 2, 3, 4, 9 and 5. Each field is an anonymous subclass whose
	 * getValue reads the node's current field, so later updates show without a rebuild. Protected,
	 * so subclasses can replace the tree.
	 */
	protected SdoTree initSdoTreeRoot(){
		SdoTree root = new SdoTree(this);
		SdoGroup group = null;
		SdoIndex index = null;
		
		// Device ID
		group = new SdoGroup(Messages.getString("Node.34")); //$NON-NLS-1$
			index = new SdoIndex(1, Messages.getString("Node.35"), 8, true, false);  //$NON-NLS-1$
				index.add(new SdoField(SdoField.DataTyps.BCD, 4, Messages.getString("Node.36")){
					public Object getValue(){
						return serialNo;
					}
				});
				index.add(new SdoField(SdoField.DataTyps.Version, 2, Messages.getString("Node.37")){
					public Object getValue(){
						return fwRevision;
					}
				});
				group.add(index);

			index = new SdoIndex(2, Messages.getString("Node.38"), 8, true, false);  //$NON-NLS-1$
				index.add(new SdoField(SdoField.DataTyps.String, 4, Messages.getString("Node.39")){
					public Object getValue(){
						return productCode;
					}
				});
				index.add(new SdoField(SdoField.DataTyps.String, 2, Messages.getString("Node.40")){
					public Object getValue(){
						return hwRevision;
					}
				});
				group.add(index);

			
			index = new SdoIndex(3, Messages.getString("Node.41"), 3, true, false);   //$NON-NLS-1$
				index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("Node.42")){ //$NON-NLS-1$
					public Object getValue(){
						return hId;
					}
				});
				group.add(index);

			index = new SdoIndex(4, Messages.getString("Node.43"), 8, false, true);   //$NON-NLS-1$
			index.add(new SdoField(SdoField.DataTyps.String, 6, Messages.getString("Node.44")){ //$NON-NLS-1$
				@Override
				public Object getValue(){
					return address;
				}
			});
			group.add(index);

		    index = new SdoIndex(9, "Device Name Ext", 8, false, true);   //$NON-NLS-1$
		    index.add(new SdoField(SdoField.DataTyps.String, 6, "String"){ //$NON-NLS-1$
			    @Override
			    public Object getValue(){
				    return extaddress;
			    }
		    });
			group.add(index);

			
			index = new SdoIndex(5, Messages.getString("Node.45"), 3, false, true);   //$NON-NLS-1$
				index.add(new SdoField(SdoField.DataTyps.Byte, Messages.getString("Node.46")){ //$NON-NLS-1$
					public Object getValue(){
						return loopNo;
					}
				});
				group.add(index);

		root.addSdoGroup(group);
		
		return root;
	}

	
	/**
	 * Throws ClassCastException unless given a NodeSerialized. Loop is compared only for interface
	 * nodes. The name is matched case-sensitively against the base address alone, without the
	 * extension. Each message lists the stored value first and this node's value second.
	 */
	public List<NetworkCompareMessage> compareSerializable(Serializable obj) {
		List<NetworkCompareMessage> msgs=new ArrayList<NetworkCompareMessage>();
		NodeSerialized nodetocheck=(NodeSerialized) obj;
		
		if(this.isTYPE_INTERFACE()){
			if(nodetocheck.getLoopNo()!=this.getLoopNo()){
				msgs.add(new NetworkCompareMessage(this,NetworkCompareMessage.Type.Error,"Loop Different",nodetocheck.getLoopNo()+"",this.getLoopNo()+""));				
			}
		}
		
		if(!nodetocheck.getName().equals(this.address)){
			msgs.add(new NetworkCompareMessage(this,NetworkCompareMessage.Type.Error,"Name Different",nodetocheck.getName()+"",this.address+""));	
		}
		
		
		return msgs;
	}

	/**
	 * Writes the base address as both name and address. hTypeCode and location are not stored, and
	 * this node's own loc is reset to (0,0) as a side effect.
	 */
	public NodeSerialized createSerializable() {
		NodeSerialized obj=new NodeSerialized();
		obj.setSerialNo(serialNo);
		obj.setLoopNo(loopNo);
		obj.setName(address);
		obj.setExtName(extaddress);
		obj.setTypeCode(typeCode);
		obj.setChannel(this.getChannelId());
		obj.setId(id);
		obj.setProductCode(productCode);
		obj.setFwRevision(fwRevision);;
		obj.setHid(hId);
		obj.setHwRevision(hwRevision);
		obj.setAddress(address);
		//location
		loc=new Point(0,0);
		return obj;
	}
	
	/**
	 * @param sdoIndex
	 * @return	data of sdoindex for node to reply  to SDO request
	 */
	public int[] getSdoData(int sdoIndex){
		// The result has the index's declared length; the first two slots stay 0, and the encoded
		// fields follow from slot 2 in field order. Fields that encode to more values than the
		// remaining slots throw ArrayIndexOutOfBoundsException.
		SdoTree tree=getSdoTreeRoot();
		SdoIndex index=tree.getSdoIndex(sdoIndex);
		int[] data=new int[index.getLenght()];
		//sdoreply,sdocmd,sdoindex
		int offset=2;
		for(int i=0;i<index.getFieldCount();i++){
			SdoField f=index.getField(i);
			int[] coded=f.encodeValue();
			for(int j=0;j<coded.length;j++){
				data[offset++]=coded[j];
			}
		}
		
		
		return data;
	}


	/**
	 * update node with newer information
	 * @param ncheck
	 */
	public void update(Node ncheck) {
		
		// Copies every field from ncheck, sharing its data array, Point and Channel rather than
		// copying them; id and type code change too, so the node's identity follows ncheck.
		address=ncheck.address;
		extaddress=ncheck.extaddress;
		data=ncheck.data;
		fwRevision=ncheck.fwRevision;
		gChannel=ncheck.gChannel;
		// The timestamp is not copied: an active source sets it to now, otherwise it becomes 0, so
		// isActive then reports false.
		if(ncheck.isActive()){
			gLastUpdate=System.currentTimeMillis();
		}else{
			gLastUpdate=0;
		}
		hId=ncheck.hId;
		hTypeCode=ncheck.hTypeCode;
		hwRevision=ncheck.hwRevision;
		id=ncheck.id;
		loc=ncheck.loc;
		loopNo=ncheck.loopNo;
		productCode=ncheck.productCode;
		// Dropping the tree makes the next getSdoTreeRoot rebuild it for the new values.
		root=null;
		serialNo=ncheck.serialNo;
		typeCode=ncheck.typeCode;
		
	}


    /**
     * Loop 0 means no zone. Channels 0 to 3 each get a block of 15 zones: channel 2, loop 4 gives
     * 34. Any other channel id, including -1 for no channel, gives 0.
     */
    public int getZone() {
        if (loopNo == 0) {
            return 0;
        }
        switch (getChannelId()) {
            case 0:
                return loopNo;
            case 1:
                return loopNo+15;
            case 2:
                return loopNo+30;
            case 3:
                return loopNo+45;
        default:
                return 0;
        }
    }


}
