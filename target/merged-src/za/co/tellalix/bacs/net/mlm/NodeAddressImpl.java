package za.co.tellalix.bacs.net.mlm;

public class NodeAddressImpl implements NodeAddress {
	
	private static final String strNotAvailable = "N/A";
	
	private int channelNumber;
	private int typeCode;
	private int id;
	
	private String serialNumber;
	
	/**
	 * Without a serial number the address carries "N/A".
	 */
	public NodeAddressImpl(int channelNumber, int typeCode, int id){
		this(channelNumber, typeCode, id, strNotAvailable);
	}
	
	public NodeAddressImpl(int channelNumber, int typeCode, int id, String serialNumber){
		this.channelNumber = channelNumber;
		this.typeCode = typeCode;
		this.id = id;
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Channel -1 marks an address that refers to no real node, with type code and id both 0.
	 */
	public static NodeAddressImpl CreateDummyNodeAddressImpl(){
		return new NodeAddressImpl(-1, 0, 0, strNotAvailable);
	} // CreateDummyNodeAddressImpl

	@Override
	public int getChannelNumber() {
		return channelNumber;
	}

	@Override
	public int getTypeCode() {
		return typeCode;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}
	
}
