/*
 * Models one device on a numbered channel as an abstract worker whose identity and settings live
 * in an SdoList built from the subclass's type code. Identity values such as serial number,
 * product code, loop, host and name are read and written through fixed sdo indexes and field ids.
 * Incoming responses pass through update(), which refreshes the activity timestamp, merges values
 * and notifies update listeners. startSync() and startSave() go the other way, emitting
 * SdoRequests to request listeners. The static display-state rules decide which sdos are synced
 * and which take part in verification comparisons.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.data.BitData;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.LharByteArray;
import za.co.tellalix.bacs.net.data.RawField;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.Sdo.Application;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoList;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.data.SdoResponse;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.mlm.NodeType.NodeTypes;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage.Type;
import za.co.tellalix.tools.FilterString;
import za.co.tellalix.tools.LharByteConverter;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class Node extends Worker implements Serializable, NodeAddress, NonMappedPdoDataFieldGetter, FilterString {
	
	static LharLogger logger = new LharLogger(Node.class);
	/**
	 * Contains lists of sdo indexes to sync, keyed by node type code
	 */
	public static HashMap<Integer, ArrayList<Integer>> syncSdos;	
	private static final long serialVersionUID = -8895059879718296542L;
    @XmlElement(required=true)
	private int id;

	
	/**
	 * Zero means no update has ever arrived, which isOffline relies on; update() stamps it with
	 * the current time.
	 */
	private volatile long lastUpdate = 0;
    @XmlElement(required=true)
	private int channelNo;
    /**
     * requesting and requested are raised by startSync and settled by update() when a response is
     * merged.
     */
    public NodeState state = new NodeState();
    @XmlElement(required=true)
    private boolean isActive = false;
    @XmlElement(required=true)
    public boolean isSnapshot = false;
	
	@XmlElementWrapper(name="sdos")
	@XmlElement(name="sdo")
    private SdoList sdoList;
	
	/**
	 * The eight raw entries given to the data constructor: the first four feed the serial number
	 * and the last four the product code, as decoded by setMAC.
	 */
	private transient int[] data = new int[8];
	/**
	 * 180000 ms is three minutes without any update before the node counts as inactive.
	 */
	private final long INACTIVETIMEOUT = 180000;

	/**
	 * Copy-on-write lists let listeners add or remove themselves while an event is being
	 * delivered; each loop iterates a snapshot.
	 */
	private List<NodeRequestEventListener> nodeRequestEventListeners = new CopyOnWriteArrayList<Node.NodeRequestEventListener>();
	private List<NodeUpdateEventListener> nodeUpdateEventListeners = new CopyOnWriteArrayList<Node.NodeUpdateEventListener>();
	
	@XmlTransient
	private ArrayBlockingQueue<Runnable> fireEventQueue;
	private final int EVENT_Q_SIZE = 180;
	@XmlTransient	
	private HashMap<Integer, HashMap<Integer, Object>> dataFieldsToWrite = new HashMap<>();
	
	@XmlTransient
	public boolean passed = true;
	
	/**
	 * getTypeCode is called here before subclass constructors run, so subclasses must return their
	 * code without relying on their own instance fields.
	 */
	public Node(int ch, int id, boolean init) {
		super("undefined");
		setThreadName(String.format("class=%s, ch=%d, tc=%d, nid=%d", NodeType.getTypeCodeString(this.getTypeCode()), ch, this.getTypeCode(), id));
		if(init)
			init(ch);
		// id is assigned after init because init only needs the channel and type code.
		this.id = id;
	}
	
	/**
	 * Always initialises; the raw data is decoded only when exactly eight entries are given,
	 * otherwise the sdo fields keep their template values.
	 */
	public Node(int ch, int id, int[] data) {
		this(ch, id, true);
		this.data = data;
		if(this.data != null && this.data.length == 8)
			setMAC(data);
	}

	/**
	 * Used for unmarshalling: no init runs, so sdoList is left for the XML binding to fill and the
	 * event queue stays null.
	 */
	public Node() {
		super("undefined");
		setThreadName(String.format("class=%s", Node.class.getSimpleName()));
	}
	
	/**
	 * Builds the sdo list from the type code template; every identity accessor below depends on
	 * this having run.
	 */
	protected void init(int ch) {
		
		fireEventQueue = new ArrayBlockingQueue<Runnable>(EVENT_Q_SIZE);
		
		channelNo = ch;
		
		sdoList = SdoHelper.createSdoList(getTypeCode());
		
	}
		
	public void addNodeUpdateEventListener(NodeUpdateEventListener l) {
		nodeUpdateEventListeners.add(l);
	}
	public void removeNodeUpdateEventListener(NodeUpdateEventListener l) {
		nodeUpdateEventListeners.remove(l);
	}
	protected void fireNodeUpdateDataObjectChanged(DataObject o, DataObjectState state, int index) {
		fireNodeUpdateDataObjectChanged(o, state, index, false);
	}
    /**
     * wasUpdated becomes false only for SDO_VOID and true otherwise; calcSdoDisplayState later
     * turns those into Void or leaves Enabled. Each listener receives its own event object on the
     * caller's thread.
     */
    protected void fireNodeUpdateDataObjectChanged(DataObject o, DataObjectState state, int index,
            boolean isSdoFireDueToPdoChange) {
		o.wasUpdated = (state != DataObjectState.SDO_VOID);
		for (NodeUpdateEventListener l : nodeUpdateEventListeners) {
			NodeUpdateEvent nue = new NodeUpdateEvent(this, o, index);
			nue.isSdoFireDueToPdoChange = isSdoFireDueToPdoChange;
			l.nodeUpdateEventDataObjectChanged(nue);
		}
	}
	public void addNodeRequestEventListener(NodeRequestEventListener l) {
		nodeRequestEventListeners.add(l);
	}
	public void removeNodeRequestEventListener(NodeRequestEventListener l) {
		nodeRequestEventListeners.remove(l);
	}
	/**
	 * Delivery is synchronous on the calling thread, one new event per listener, so a slow
	 * listener delays the sender.
	 */
	public void fireNodeRequestChange(NetworkRequestType requestType, AddrType addrType, SdoRequest req) {
		for (NodeRequestEventListener l : nodeRequestEventListeners) {
			l.nodeRequestEventChange(new NodeRequestEvent(this, addrType, req, requestType));
		}
	}
	
	public int[] getData() {
		return data;
	}

	@Override
	public int getChannelNumber() {
		return channelNo;
	}

	/**
	 * channelNo is zero-based; channel 0 reports 1 here, matching the "C1" from getChString.
	 */
	public int getExactChannelNumber() {
		return channelNo + 1;
	}
	public void setChannelId(int id){
	    channelNo = id;
	}
	
	/**
	 * Entries 4..7 are each cast to a char and stored as the product code in sdo 2 field 1.
	 * Entries 0..3 are split into high and low nibbles appended as decimal text, so
	 * 0x12,0x34,0x56,0x78 gives "12345678"; a nibble above 9 adds two digits, e.g. 0xAB gives
	 * "1011".
	 */
	public void setMAC(int[] mac) {
		String tmp = "";
		for (int i=4;i<8;i++) {
			tmp += (char) mac[i];
		}
		sdoList.getSdoByIndex(2).setFieldValueAtIndex(1, tmp);
		tmp = "";
		
		for (int i=0;i<4;i++) {
			tmp = tmp + (mac[i]>>4);
			tmp = tmp + (mac[i] & 0x0F);
		}
		this.setSerialNo(tmp);
	}
	
	public void setProductCode(String productCode){
		sdoList.getSdoByIndex(2).setFieldValueAtIndex(1, productCode);
	}
	
	public String getProductCode(){
		return (String)sdoList.getSdoByIndex(2).getFieldValueAtIndex(1);
	}

	public void setSerialNo(String serialNo) {
		sdoList.getSdoByIndex(1).setFieldValueAtIndex(1, serialNo);
	}
	
	@Override
	public String getSerialNumber() {
		return (String) sdoList.getSdoByIndex(1).getFieldValueAtIndex(1);
	}
	
	public String getChString() {
		return "C"+(getChannelNumber()+1);
	}
	
	public String getLpString() {
		return "L"+this.getLoopNo();
	}
	
	/**
	 * Left-pads the stored text with zeros to four characters, then puts a dot after the second:
	 * "301" becomes "0301" and then "03.01". Text of four or more characters is not padded. The
	 * field must hold a non-null String.
	 */
	public String getFirmwareRevision() {
		String ret = (String) sdoList.getSdoByIndex(1).getFieldValueAtIndex(2);
		String prefix = "";
		int diff = 4 - ret.length();
		
		for (int i = 0; i < diff; i++)
			prefix += "0";
		
		ret = prefix + ret;		
		return new StringBuffer(ret).insert(2, ".").toString();
	}
	
	/**
	 * Parses the dotted form, so "03.10" yields 3.1 and "03.01" yields 3.01.
	 */
	public Double getFirmwareRevisionAsDouble() {
		return Double.parseDouble(this.getFirmwareRevision());
	}
	
	/**
	 * Only a two-character value is formatted, e.g. "12" becomes "1.2"; null or any other length
	 * yields an empty string.
	 */
	public String getHwRevision() {
		String ret = (String) sdoList.getSdoByIndex(2).getFieldValueAtIndex(2);		
		
		try {			
			if(ret != null && ret.length() == 2) {
				return new StringBuffer(ret).insert(1, ".").toString();
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * The empty string from getHwRevision fails to parse, so callers receive null instead of an
	 * exception for missing or odd values.
	 */
	public Double getHwRevisionAsDouble() {
		String val = this.getHwRevision();
		Double hw;
		try {
			hw = Double.parseDouble(val);
		} catch(NumberFormatException ex) {
			hw = null;
		}
		return hw;
	}
	
	@Override
	public abstract int getTypeCode();
	
	public NodeTypes getNodeType() {
		return NodeType.getNodeTypesFromNumber(this.getTypeCode());
	}
	
	public String getNodeTypeName() {
		return NodeType.getTypeCodeString(this.getTypeCode());
	}
	
	/**
	 * Unboxes sdo 5 field 1, so that field must hold an Integer.
	 */
	public int getLoopNo() {
		return (Integer) sdoList.getSdoByIndex(5).getFieldValueAtIndex(1);
	}
	
	public void setLoopNo(int loopNo) {
		sdoList.getSdoByIndex(5).setFieldValueAtIndex(1, loopNo);
	}
	
	public void setId(int id) {
		this.id = id;
	}	
	
	@Override
	public int getId() {
		return this.id;
	}
	
	/**
	 * Returns a new array on each call, so callers may modify it.
	 */
	public int[] getSdosToQ() {
		int[] ret = {1,2,3,4,5,9};
		return ret;
	}
	
	public void setHostId(int id) {
		sdoList.getSdoByIndex(3).setFieldValueAtIndex(1, id);
	}
	
	public int getHostId() {
		return (Integer) sdoList.getSdoByIndex(3).getFieldValueAtIndex(1);
	}

	public NodeTypes getHostNodeType() {
		return NodeType.getNodeTypesFromNumber(getHostTypeCode());
	}	
	
	private String getDeviceName() {
		return (String) sdoList.getSdoByIndex(4).getFieldValueAtIndex(1);
	}	
		
	/**
	 * Host nodes join the names from sdo 4 and sdo 9 and trim them; other nodes return sdo 4 as
	 * stored.
	 */
	public String getFullDeviceName() {		
		if(NodeType.isHost(this.getNodeType())) {
			return Node.getFullDeviceNameForGroup(this.getSdoList());			
		} else {
			return this.getDeviceName();
		}
	}
	
	public String getFilterString() {
		return getSerialNumber();
	}
	
	/**
	 * @return the lastUpdate
	 */
	public synchronized long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Example: with lastUpdate 200000 ms in the past the difference exceeds 180000, so the node is
	 * inactive. Synchronised with update() so the timestamp read matches the latest write.
	 */
	public synchronized boolean isActive() {
		if(!this.isSnapshot) {
			isActive =  (System.currentTimeMillis() - this.lastUpdate) < INACTIVETIMEOUT;		
		}
		return this.isActive;
	}
	
	/**
	 * True only before the first update; a node that has gone quiet is inactive but not offline.
	 */
	public synchronized boolean isOffline() {
		return this.lastUpdate == 0;		
	}
	
	public boolean isHostIdZero() {
		return this.getHostId() == 0;		
	}
	
	public boolean isWallStat() {
		return (this.getTypeCode() == 7);
	}
	
	public boolean isOnboardMaster() {
		return (this.getTypeCode() == 8);
	}
	
	public boolean isTemperatureNode() {
		return this.isWallStat() || this.isOnboardMaster();
	}
	
	public boolean isPcd() {
		return (this.getTypeCode() == 9);
	}

	public boolean isFancoil() {
		return (this.getTypeCode() == 4);
	}

	public boolean isFancoilWallstat() {
		return (this.getTypeCode() == 5);
	}
	
	public boolean isAccessPoint() {
		return (this.getTypeCode() == 6);
	}
	
	public boolean isDiffuser() {
		return (this.getTypeCode() == 10);
	}
	
	public boolean isFlow() {
		return (this.getTypeCode() == 12);
	}	
	
	public boolean isLightSwitch() {
		return (this.getTypeCode()) == 11;
	}
	
	/**
	 * Matches by channel, type code and id, whereas equals() matches by serial number and type
	 * code.
	 */
	public boolean match(Node node) {
		return 	this.getChannelNumber() == node.getChannelNumber() &&
				this.getTypeCode() == node.getTypeCode() &&
				this.getId() == node.getId();
	}
	
	/**
	 * Applies a received Sdo response to the matching Sdo of this node.
	 * @return true if this node has an Sdo with the received index
	 */	
	public synchronized boolean update(DataObject data, DataObjectState state, Ref<Boolean> syncing) {
		lastUpdate = System.currentTimeMillis();		
		boolean handled = false;
		
		if(data instanceof Sdo) {
			Sdo snew = (Sdo) data;
			Sdo sold = sdoList.getSdoByIndex(snew.getIndex());
			if(sold!=null) {
                if (state != DataObjectState.SDO_W_RQ
                        && state != DataObjectState.SDO_W_RQ_PEN
                        && snew instanceof SdoResponse) {
					boolean valueChanged = !sold.equals(snew);
					if(valueChanged)
						sold.copyFieldValues(snew);
					fireNodeUpdateDataObjectChanged(sold, state, -1);
					this.state.requesting = false;
					this.state.requested = true;
				}
				handled = true;				
			}
		}
		
		return handled;
	}

	public String gextNodeTypeNameFromClass() {
		Class cls = this.getClass();
		// Strips a localised text from the simple class name to form a display type name.
		String name = cls.getSimpleName().replace(Messages.getString("Node.6"), ""); //$NON-NLS-1$
		return name;
	}
	@Override
	public String toString() {
		String name = gextNodeTypeNameFromClass();
		return name+" (Ch:"+(this.getChannelNumber()+1)+" Id:"+id+Messages.getString("Node.10")+":"+this.getSerialNumber()+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
	
	public void sdoTreeStructureChanged() {		 
	}
	
	/**
	 * The base returns null; callers must allow for that unless a subclass supplies a list.
	 */
	public List<SdoRequest> getSdoRequestList(boolean pdoSdos) {
		return null;
	}	
	
	/**
	 * Walks this node's sdos and compares each against the same index on the other node, field by
	 * field in array order. Sdos without a type template, absent on the other node, or hidden
	 * under this node's applications are skipped, as are fields past the other sdo's field count.
	 * Sdo 252 and RawField differences never produce messages. Each message carries the template's
	 * compare level, the other value first and this value second. Device name, channel and an
	 * onboard-master firmware check are appended afterwards.
	 */
	public List<NetworkCompareMessage> generateCompareListForVerify(Node otherNode) {
		List<NetworkCompareMessage> compares = new ArrayList<NetworkCompareMessage>();
		
		//compare the sdos field by field
		for (int i = 0; i < sdoList.size(); i++) {
			Sdo sdo = sdoList.get(i);
			Sdo otherSdo = otherNode.sdoList.getSdoByIndex(sdo.getIndex());
			Sdo refSdo = SdoHelper.getSdo(this.getTypeCode(), sdo.getIndex());
			if (refSdo == null) {
				//unconfigured sdo
				continue;
			}
			// The template's compare level decides whether every field of this sdo is skipped.
			boolean ignoreSdo = refSdo.compareLevel == Type.Ignore;
			if (otherSdo == null || calcSdoDisplayState(this, otherSdo, sdo.application) == Display.Hidden) {
				continue;				
			}
			//just test the fields.
			//we could use toString but want to be able to say what field difference to user
			for (int ii = 0; ii < sdo.getFieldCount(); ii++) {
				DataField field = sdo.getFieldByArrayIndex(ii);
				if (otherSdo.getFieldCount() <= ii)
					continue;
				DataField otherField = otherSdo.getFieldByArrayIndex(ii);
				
				/* global overrides to compareLevel */
				if (otherSdo.getIndex() == 252)
					ignoreSdo = true;
				
				if (ignoreSdo )
					continue;
				
				if (!field.equals(otherField) && !(field instanceof RawField)) {
					calcSdoDisplayState(otherNode, otherSdo);
					String desc;
				
					String sdoDesc = otherSdo.getDescription();
					// When the sdo description, lowercased, differs from the field description the
					// index is included in the text; otherwise only both descriptions are shown.
					if (!sdoDesc.toLowerCase().equals(field.getDescription()))
						desc = String.format("%s [%d] - %s", otherSdo.getDescription(), otherSdo.getIndex(), field.getDescription());
					else
						desc = String.format("%s - %s", otherSdo.getDescription(), field.getDescription());
					
					String error = String.format("'%s' " + Messages.getString("Node.0") +". Please do Edit and Save in Section View", desc); //$NON-NLS-1$ //$NON-NLS-2$
					
					compares.add(new NetworkCompareMessage(this, refSdo.compareLevel, error, otherField.getData().toString(), field.getData().toString()));
				}
			}
		}
		if (!otherNode.getFullDeviceName().equals(getFullDeviceName()))
			compares.add(new NetworkCompareMessage(this, Type.Info, 
					String.format("'%s' " + Messages.getString("Node.16"), Messages.getString("Node.17")), otherNode.getFullDeviceName(), getFullDeviceName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		
		// Channels are shown one-based, so channel 0 versus 1 is reported as "1" versus "2".
		if (otherNode.getChannelNumber() != this.getChannelNumber()) {
			String error = String.format(Messages.getString("Node.18"));
			compares.add(new NetworkCompareMessage(this, Type.Error, error, (otherNode.getChannelNumber()+1)+"", (this.getChannelNumber()+1)+""));
		}
		
		if(this.getNodeType() == NodeTypes.OnboardMaster) {
		    // A revision stored as "310" or "0310" reads as "03.10", i.e. 3.1. Fields 1 of sdos 22
		    // and 23 must hold Doubles; a non-zero value counts as enabled.
		    boolean isFirmwareVersionDated = this.getFirmwareRevisionAsDouble() == 3.1;
		    boolean comfortTempDiffuserEnabled = ((Double) this.getFieldValue(22, 1)) != 0 ? true : false;
		    boolean comforTempWallstatEnabled = ((Double) this.getFieldValue(23, 1)) != 0 ? true : false;
		    		    
		    // The firmware error is raised only when comfort temperature is enabled globally and
		    // either offset is in use.
		    if (DiffuserNode.ixsComfortTemperatureEnable()) {
		        if(isFirmwareVersionDated && (comfortTempDiffuserEnabled || comforTempWallstatEnabled)) {
		            String error = "Dated firmware detected.  Firmware not suitable for temperature offsets. Flash update required.";
                    compares.add(new NetworkCompareMessage(this, Type.Error, error));
		        }
		    }
		}
		
		return compares;
	}
	
	public void verify(List<NetworkCompareMessage> errors) {
	}	
	
	@Deprecated
	public int getZone() {
		if(this.getLoopNo() == 0) return 0;		
		switch(this.getChannelNumber()) {
			case 0:
				return this.getLoopNo();
			case 1:
				return 15+this.getLoopNo();
			case 2:
				return 30+this.getLoopNo();
			case 3:
				return 45+this.getLoopNo();
		}		
		return 0;		
	}
	
	public long getLastUpdateTimeout() {
		return INACTIVETIMEOUT;
	}	
	
	public void requestSdoRequest(NetworkRequestType requestType, AddrType addrType, SdoRequest sreq) {
		fireNodeRequestChange(requestType, addrType, sreq);
	}	
	
	/**
	 * ONLY MUST SYNC those listed in syncSdos.
	 * Also includes 1 and 2
	 */
	private static boolean mustSyncSdo(Integer nodeTypeCode, Integer sdoIndex){
		//IdentityObject always sync
		if(sdoIndex == 1 || sdoIndex == 2) return true;
		
		//Diffuser sdo 8 always sync
		if(nodeTypeCode == 10 && sdoIndex == 8) return true;
		
		if (syncSdos != null) {
		
			if (!(syncSdos.containsKey(nodeTypeCode) && syncSdos.get(nodeTypeCode).contains(sdoIndex)))
				return false;
		}
		
		return true;
		
	}
	
	/**
	 * Inactive nodes only log a warning. In identify mode only sdos 1 and 3 are requested,
	 * bypassing every filter. Otherwise an sdo is requested only if it is not mapped to a PDO,
	 * passes mustSyncSdo and passes mustSync. All requests go out as single-address ChannelSync.
	 */
	public void startSync(boolean identify, boolean sync){
		int defdelay = 5;
		int delay = defdelay;
		int index = 0;
		if(isActive()){
			this.state.requesting = true;
			this.state.requested = false;
			if(sync) {
				for (Sdo sdo : sdoList) {
					//just the identity objects
					if(identify) {
						if (!(sdo.getIndex() == 1 || sdo.getIndex() == 3)) {
							continue;
						}
						logger.writeInfo(sdo.fields + ""); //$NON-NLS-1$
						SdoRequest request = new SdoRequest(sdo, false, true);
						fireNodeRequestChange(NetworkRequestType.ChannelSync, AddrType.Single, request);
					} else {
						if (sdo.isSdoMappedToPdo())
							continue;
						if (!mustSyncSdo(this.getTypeCode(), sdo.getIndex()))
							continue;
						Display sdoDisplayState = calcSdoDisplayState(this, sdo);
						
						if (!mustSync(this, sdo))
							continue;
						SdoRequest request = new SdoRequest(sdo, false, true);
						fireNodeRequestChange(NetworkRequestType.ChannelSync, AddrType.Single, request);
						index++;
					}
				}
			}
		} else {
			logger.writeWarning(this.getSerialNumber() + " node not active"); //$NON-NLS-1$
		}
	}

	/**
	 * Pushes the current serial number to every field as owner, so it should run after the serial
	 * is known.
	 */
	public void setOwnerSdoAndNodeOnDataFields() {
		String owner = this.getSerialNumber();
		this.sdoList.setOwnerSdoAndNodeOnDataFields(owner);
	}

	public SdoList getSdoList() {
		return sdoList;
	}
	
	public Sdo getSdo(int sdoIndex) {
		return getSdoList().getSdoByIndex(sdoIndex);
	}
	
	public String getTypeCodeString() {
		return NodeType.getTypeCodeString(this.getTypeCode());
	}
	
	/*
	 * Accepts an sdo index and field id - returns the data in the field, or null if there is no such sdo.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFieldValue(int sdoIndex, int fieldId) {
		Sdo sdo = sdoList.getSdoByIndex(sdoIndex);
		if(sdo != null) {
			return sdo.getFieldValueAtIndex(fieldId);
		}
		return null;
	}
	
	/*
     * Accepts an sdo index and field id - returns the data in the field, or null if there is no such sdo.
     */
    @SuppressWarnings("unchecked")
    public <T> T getSdoFieldValue(int sdoIndex, int fieldId) {
        return getFieldValue(sdoIndex, fieldId);
    }
	
	@Override
	/*
	 * Two nodes are equal if they have the same serial number and the same node type code!
	 */
	public boolean equals(Object node) {
		Node input = (Node)node;
		
		if(input.getSerialNumber().equals(this.getSerialNumber()) && 
				input.getTypeCode() == this.getTypeCode()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Chosen only when the argument's static type is UniqueNode; compares a fresh serial-and-type
	 * pair against it.
	 */
	public boolean equals(UniqueNode node) {
		return generateUniqueNodeData().equals(node);
	}
	
	public UniqueNode generateUniqueNodeData() {
		return new UniqueNode(getSerialNumber(), getTypeCode());
	}

	public DataField getDataFieldFromSdos(int sdoId, int propertyObjectId) {
		Sdo sdo = this.getSdoList().getSdoByIndex(sdoId);
		if(sdo != null) {
			return sdo.getFieldByIndex(propertyObjectId);
		}
		return null;
	}
	
	/**
	 * Blocks until a task is queued and runs it on this worker's thread; on interrupt it returns
	 * without running anything.
	 */
	protected void do_work() {
		try {
			fireEventQueue.take().run();
		} catch (InterruptedException e) {
		}
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Sdo 4 must exist; sdo 9 is optional. String values are trimmed and joined, e.g. "Room " and
	 * "12 " give "Room12". Byte values are concatenated with zero bytes turned into spaces, so
	 * [R,o,0,0] and [A,0] decode as "Ro  A " and trim to "Ro  A"; inner padding remains.
	 */
	public static String getFullDeviceNameForGroup(SdoList sdoList) {
		byte[] word1Array;
		byte[] word0Array;
		
		Object word1 = sdoList.getSdoByIndex(4).getFieldValueAtIndex(1);
		Object word2 = sdoList.getSdoByIndex(9)!=null?sdoList.getSdoByIndex(9).getFieldValueAtIndex(1):null;
		
		
		if(word1 instanceof String) {
			String word1a = (String) word1;
			String word2a = (String) word2;
			return word1a.trim()+(word2a!=null?word2a.trim():"");
		} else {
			word1Array = ((LharByteArray)word1).bytes;
			word0Array = ((LharByteArray)word2)!=null?((LharByteArray)word2).bytes:null;
		}
		
		byte[] combined;
		
		if(word0Array != null) {
			combined = LharByteConverter.concat(word1Array, word0Array);
		} else {
			combined = word1Array;
		}
				
		for(int i=0; i < combined.length; i++) {
			if(combined[i] == 0) {
				combined[i] = ' ';
			}			
		}
		
		String deviceName;
		try {
			deviceName = new String(combined, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			deviceName = "";
		}		
		
		return deviceName.trim();
	}

	/**
	 * The product code must be non-null; any value starting with "BU" counts as wireless.
	 */
	public boolean isWirelessDevice() {
		return this.getProductCode().startsWith("BU")?true:false;
	}

	/**
	 * The new loop number is written into the local sdo first, so the Write request carries it;
	 * inactive nodes change nothing.
	 */
	public void startSave(int loopNo) {
        logger.writeInfo();
		if(isActive()){
			Sdo sdo = getSdoList().getSdoByIndex(5);
	        sdo.setFieldValueAtIndex(1, loopNo);
	        SdoRequest request = new SdoRequest(sdo, true, true);
	        fireNodeRequestChange(NetworkRequestType.Write, AddrType.Single, request);
		}
	}

	public abstract int getHostTypeCode();

	/**
	 * Returns 0 when there is no sdo list; otherwise sdo 8 field 1 must exist and hold an Integer.
	 */
	public int getMlmNodeGroupType() {
		int type = 0;
		if(this.getSdoList() != null) {
			type = (Integer) this.getSdoList().getSdoByIndex(8).getFieldValueAtIndex(1);
		} 
		return type;
	}

	/**
	 * Needs sdo 8 with more than four fields and reads field id 5 as BitData; "Unknown" and every
	 * missing case map to "-1".
	 */
	public String getMlmNodeGroupSubtype() {
		String subType = "-1"; //$NON-NLS-1$
		if (this.getSdoList().getSdoByIndex(8) != null) {
			if (this.getSdoList().getSdoByIndex(8).getFieldCount() > 4) {
				subType = (String) ((BitData) this.getSdoList().getSdoByIndex(8).getFieldByIndex(5).getData()).gextOptionValue();
				if (subType.equalsIgnoreCase("Unknown")) //$NON-NLS-1$
					subType = "-1"; //$NON-NLS-1$
			}
		}
		
		return subType;
	}	
	

	public static boolean isDisplayDisabled(Display d) {
		return d == Display.Disabled || d == Display.Void || d == Display.UnSynced;
	}
	
	/**
	 * Feature flags come from the static primary control options; when those are absent all flags
	 * stay null, which makes comfort-family sdos Enabled. An sdo is synced when Enabled, Void or
	 * UnSynced, or whenever its applications include Hide.
	 */
	public static boolean mustSync(Node node, Sdo sdo) {
		Display displayState;
		Boolean occupancyEnabled = null;
		Boolean flowEnabled = null;
		Boolean apEnabled = null;
		Boolean dualEnabled = null;
		if (DiffuserNode.primaryControlOptions != null) {
		    occupancyEnabled = DiffuserNode.primaryControlOptions.ixsOccupancyEnabled();
	        flowEnabled = DiffuserNode.primaryControlOptions.ixsFlowEnabled();
	        apEnabled = DiffuserNode.primaryControlOptions.ixsApEnabled();
	        dualEnabled = DiffuserNode.primaryControlOptions.ixsApEnabled();
		}
		displayState = calcSdoDisplayState(node, sdo, sdo.application, occupancyEnabled, flowEnabled, apEnabled, dualEnabled);
		if(displayState == Display.Disabled) {
		    int i =5; i++; //breakpoint
		}
		return displayState == Display.Enabled || displayState == Display.Void || displayState == Display.UnSynced || sdo.ApplicationContainsHide();
	}
	

	public static Display calcSdoDisplayState(Node n, Sdo sdo) {
		return calcSdoDisplayState(n, sdo, sdo.application, null, null, null, null);
	}
	
	public static Display calcSdoDisplayState(Node n, Sdo sdo, Application[] as) {
		return calcSdoDisplayState(n, sdo, as, null, null, null, null);
	}

	/**
	 * Evaluates each application and keeps the highest Display ordinal, so [Hide, Common] resolves
	 * to Enabled. A null array is evaluated once as if no application were given.
	 */
	public static Display calcSdoDisplayState(Node n, Sdo sdo, Application[] as,
											   	Boolean occupancyEnabled, Boolean flowEnabled, Boolean apEnabled, Boolean dualEnabled  
									   		 ) {
		
		int state = Display.Hidden.ordinal();
		if (as != null) {
			for (int i = 0; i < as.length; i++) {
				Display ds = calcSdoDisplayState(n, sdo, as[i], occupancyEnabled, flowEnabled, apEnabled, dualEnabled);
				//the number in the enum is a measure of the display priority
				if (ds.ordinal() > state)
					state = ds.ordinal();
			}
			return Display.values()[state];
		}
		return calcSdoDisplayState(n, sdo, (Application)null, occupancyEnabled, flowEnabled, apEnabled, dualEnabled);
	}		

	/**
	 * Starts as Enabled, which a null sdo or application leaves untouched. Comfort-family sdos are
	 * Hidden without comfort temperature; with it, unknown occupancy or plain Comfort shows, each
	 * other application shows only when its flag is set, else Disabled. Ventilation sdos stay
	 * Enabled when neither airflow nor CO2 mode is on.
	 */
	static Display calcSdoDisplayState(Node n, Sdo sdo, Application application,
										Boolean occupancyEnabled, Boolean flowEnabled, Boolean apEnabled, Boolean dualEnabled) {
		Display state = Display.Enabled;
		boolean ixsCoT = DiffuserNode.ixsComfortTemperatureEnable();
		
		if (sdo != null && application != null) {
			
			switch (application) {
				case Hide:
					state = Display.Hidden;
					break;
				case Common:
					//allways show
					state = Display.Enabled;
					break;						
				case Comfort:
				case ComfortTempWithOccupancy:
				case ComfortTempWithFlow:
				case AP:
				case Dual:
					if (ixsCoT) {
						if (null == occupancyEnabled) {
							//if we dont know, show
							state = Display.Enabled;
						} else if (application == Application.Comfort) {
						    //comfort registers always show
							state = Display.Enabled;
						} else if (occupancyEnabled && application == Application.ComfortTempWithOccupancy) {
							//show
							state = Display.Enabled;
						}  else if (flowEnabled && application == Application.ComfortTempWithFlow) {						
							//show
							state = Display.Enabled;
						}  else if (apEnabled && application == Application.AP) {						
							//show
							state = Display.Enabled;
						}  else if (dualEnabled && application == Application.Dual) {						
							//show
							state = Display.Enabled;
						} else {
							state = Display.Disabled;
						}
					} else {
						state = Display.Hidden;
					}
					break;
				case VentilationAirFlow:
					//if comfort temperature application then hide
					if (ixsCoT) { 
						state = Display.Hidden;
					} else if (DiffuserNode.ixsVentilationAirFlowEnabled()) {
						//can be disabled or enabled
						state = Display.Enabled;
					} else if (DiffuserNode.ixsVentilationCo2Enabled()) {
						state = Display.Hidden;
					}
					break;
				case VentilationCo2:
					//if comfort temperature application then hide
					if (ixsCoT) { 
						state = Display.Hidden;
					} else if (DiffuserNode.ixsVentilationAirFlowEnabled()) {
						//airflow mode enabled, so hide co2
						state = Display.Hidden;
					} else if (DiffuserNode.ixsVentilationCo2Enabled()) {
						//can be disabled or enabled
						state = Display.Enabled;
					}
					break;
				case VentilationCo2D:
					//if comfort temperature application then hide
					if (ixsCoT) { 
						state = Display.Hidden;
					} else if (DiffuserNode.ixsVentilationAirFlowEnabled()) {
						//airflow mode enabled, so hide co2d
						state = Display.Hidden;
					} else if (DiffuserNode.ixsVentilationCo2Enabled()) {
						state = Display.Disabled;
					}
					break;
				default:
					//all others show
					state = Display.Enabled;
					break;
			}
		}
		
		//override all the above if i should NOT be showing
		
		if (n == null) {
		    int i = 5; i++;//breakpoint
		}
		
		if (sdo.getIndex() == 252) {
		    int i = 5; i++;//breakpoint
		}
		
		// Only an Enabled result is downgraded: never-updated sdos become UnSynced and ones
		// answered with SDO_VOID become Void, unless disableAllowed exempts them.
		if (state == Display.Enabled && disableAllowed(n, sdo)){
			//if we havent been updated yet, disable
			if (sdo.wasUpdated == null)
				state = Display.UnSynced;
			//else if wasupdated is false, then we could not find it, so disable
			else if (!sdo.wasUpdated)
				state = Display.Void;
		}		
		
		return state;
	}

	/*
	 * Exceptions to the rule:
     * Disallowing some of the Disabled Sdos.
	 */
	private static boolean disableAllowed(Node n, Sdo sdo) {
		NodeTypes nt = NodeTypes.Diffuser;
		if (n != null)
			nt = n.getNodeType();
		
		
		boolean dif = (nt == NodeTypes.Diffuser) && (sdo.getIndex() == 30);
		boolean ap1 = (nt == NodeTypes.AccessPoint) && (sdo.getIndex() == 69);
		boolean ap2 = (nt == NodeTypes.AccessPoint) && (sdo.getIndex() == 255);
		boolean ws = (nt == NodeTypes.Wallstat) && (sdo.getIndex() == 6);
		boolean ob = (nt == NodeTypes.OnboardMaster) && (sdo.getIndex() == 6);
		
		return (sdo != null && !sdo.getDescription().equals("Flow") && !dif && !ap1 && !ap2 && !ws && !ob);	
	}	
	
	/**
	 * Returns -2 when sdo 252 is absent; otherwise field 1 must hold an Integer.
	 */
	public int gextNetworkQualityCommsSuccess() {
		Sdo sdo = sdoList.getSdoByIndex(252);
		
		if(sdo != null) {
			return (Integer) sdo.getFieldValueAtIndex(1);
		}
		return -2;
	}	
	
	public static interface NodeRequestEventListener {
		void nodeRequestEventChange(NodeRequestEvent e);
	}
	/**
	 * Declaration order is the display priority used by calcSdoDisplayState: later constants win
	 * when several applications apply.
	 */
	public static enum Display {
		Hidden, Disabled, UnSynced, Void, Enabled
	}	
	/**
	 * Non-static inner class, so each event also holds a reference to the node that created it.
	 */
	public class NodeRequestEvent extends EventObject {
		public AddrType addrType;
		public SdoRequest sdoRequest;
		public NetworkRequestType networkRequestType;
		public NodeRequestEvent(Object source, AddrType addrType, SdoRequest req, NetworkRequestType requestType) {
			super(source);
			this.addrType = addrType;
			this.sdoRequest = req;
			this.networkRequestType = requestType;
		}
		public Node getNode() { return (Node) this.getSource(); }
	}
	public static interface NodeUpdateEventListener {
		public void nodeUpdateEventDataObjectChanged(NodeUpdateEvent e);
	}
	/**
	 * dataObjectIndex is -1 for events raised by update().
	 */
	public class NodeUpdateEvent extends EventObject {
		public DataObject dataObject;
		public boolean isSdoFireDueToPdoChange;
		public int dataObjectIndex;
		public NodeUpdateEvent(Object source, DataObject dataObject, int index) {
			super(source);
			this.dataObject = dataObject;
			this.dataObjectIndex = index;
		}
	}	
}
