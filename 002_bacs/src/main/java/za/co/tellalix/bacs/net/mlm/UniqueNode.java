/*
 * Identifies a node by its serial and numeric type code, with the text form "serial-typeCode".
 * equals and hashCode both use these two values and ignore nodeType.
 */
package za.co.tellalix.bacs.net.mlm;

public class UniqueNode {
	// fields
	public String serial;

	public int typeCode;

	public NodeType.NodeTypes nodeType;

	// default constructor
	public UniqueNode() {
		super();
	}

	public UniqueNode(String serial) {
		super();
		
		// "12345-7" gives serial "12345" and type code 7, and only the first two pieces are used.
		// Without a hyphen the node is a Diffuser with code 10. A non-numeric code throws
		// NumberFormatException.
		if(serial.contains("-")){
			String[] serStr = serial.split("-");
			this.serial = serStr[0];
			this.typeCode = Integer.parseInt(serStr[1]);
			this.nodeType = NodeType.getNodeTypesFromNumber(typeCode);
		}
		else{
			this.nodeType = NodeType.NodeTypes.Diffuser;
			this.typeCode = 10;
			this.serial = serial;
		}
		
	}
	
	public UniqueNode(String serial, NodeType.NodeTypes nodeType) {
		super();
		this.serial = serial;
		this.nodeType = nodeType;
		this.typeCode = NodeType.getTypeCodeNumber(nodeType);
	}

	public UniqueNode(String serialNumber, int typeCode) {
		super();
		this.serial = serialNumber;
		this.typeCode = typeCode;
		this.nodeType = NodeType.getNodeTypesFromNumber(typeCode);
	}

	// equal when serial and type code match
	@Override
	public boolean equals(Object object) {
		if (object instanceof UniqueNode) {
			UniqueNode uniqueNode = (UniqueNode) object;
			// The other node's serial must be non-null, because equals is called on it.
			if (uniqueNode.serial.equals(this.serial) && uniqueNode.typeCode == this.typeCode)
				return true;
			else
				return false;
		}
		return false;

	}

	// hash built from serial and type code, matching equals
	@Override
	public int hashCode() {
		// A null serial hashes as 0, so hashing works even where equals would not.
		int result = (this.serial == null) ? 0 : this.serial.hashCode();
		return 31 * result + this.typeCode;
	}

	// to string method
	@Override
	public String toString() {
		return this.serial + "-" + this.typeCode;
	}
	
	// to string method
	public static String toString(UniqueNode uniqueNode) {
		// Returns an empty string for a null node instead of "null-0" or an exception.
		String data = "";
		if(uniqueNode != null)
			data = uniqueNode.serial + "-" + uniqueNode.typeCode;
		
		return data;
	}

}
