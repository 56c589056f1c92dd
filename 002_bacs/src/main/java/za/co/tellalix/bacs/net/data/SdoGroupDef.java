/*
 * A data holder bound by JAXB. Its fields are filled from a name element and from sdoIndex
 * elements, one element per index.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

/**
 * A named group of SDO indexes of a node type, as read from the data description XML.
 * SdoHelper.createSdoGroupList turns it into an SdoGroup.
 */
public class SdoGroupDef {

	/**
	 * The annotations are on the fields, so JAXB sets them directly without setters.
	 */
	@XmlElement(required=true)
	private String name;
	@XmlElement(name="sdoIndex")
	private int[] sdoIndexList;

	public SdoGroupDef(String name, int[] sdoIndexList) {
		this.name = name;
		this.sdoIndexList = sdoIndexList;
	}
	/**
	 * Needed by JAXB for unmarshalling.
	 */
	public SdoGroupDef() {
	}
	public String getName() {
		return name;
	}
	public int[] getSdoIndexList() {
		return sdoIndexList;
	}
}
