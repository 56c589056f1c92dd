/*
 * Records one node, by channel, type code, id and serial, as a JAXB element whose four fields are
 * all required.
 */
package za.co.tellalix.bacs.net.mlm;

import javax.xml.bind.annotation.XmlElement;

public class NodeBackoffListEntry {

	@XmlElement(required=true) private int chNo;
	@XmlElement(required=true) private int typeCode;
	@XmlElement(required=true) private int id;	
	@XmlElement(required=true) private String serialNo;
	
	/**
	 * No-argument constructor kept private so only JAXB unmarshalling can create an empty entry.
	 */
	private NodeBackoffListEntry(){}
	
	public NodeBackoffListEntry(int chNo, int typeCode, int id, String serialNo) {
		this.chNo = chNo;
		this.typeCode = typeCode;
		this.id = id;
		this.serialNo = serialNo;
	}

	public int getChNo() {
		return chNo;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public int getId() {
		return id;
	}

	public String getSerialNo() {
		return serialNo;
	}
	
	/**
	 * Two entries are equal only when all four fields match; the serials are compared null-safely,
	 * so two null serials count as equal.
	 */
	public boolean equals(Object o){
		if (o instanceof NodeBackoffListEntry) {
			NodeBackoffListEntry nble = (NodeBackoffListEntry) o;
			return chNo == nble.chNo && typeCode == nble.typeCode && id == nble.id
					&& (serialNo == null ? nble.serialNo == null : serialNo.equals(nble.serialNo));
		} else return false;
	}
	
}
