/*
 * Describes one node type for JAXB: its name, type code, Sdo list and Sdo groups. equals and
 * hashCode use only typeCode, so definitions with the same code but different names count as the
 * same key in sets and maps.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class NodeTypeDef {
	
	/**
	 * name and typeCode are required elements; the Sdo entries are bound as "sdo" and the groups
	 * are wrapped in "sdogroups".
	 */
	@XmlElement(required=true)
	private String name;
	@XmlElement(required=true)
	private int typeCode;
	@XmlElement(name="sdo")
	private SdoList sdoList;
	@XmlElementWrapper(name="sdogroups")
	@XmlElement(name="sdogroup", required=true)
	private List<SdoGroupDef> sdoGroupDefList;
	
	/**
	 * Both lists start null until their setters are called.
	 */
	public NodeTypeDef(String name, int typeCode) {
		this.name = name;
		this.typeCode = typeCode;
		this.sdoList = null;
		this.sdoGroupDefList = null;
	}
	public NodeTypeDef() {
		
	}
	/**
	 * Marked transient so JAXB binds this property only through the annotated field, not a second
	 * time through the getter/setter pair.
	 */
	@XmlTransient
	public SdoList getSdoList() {
		return sdoList;
	}
	public void setSdoList(SdoList sdoList) {
		this.sdoList = sdoList;
	}
	public String getName() {
		return name;
	}
	public int getTypeCode() {
		return typeCode;
	}
	public String toString() {
		return name + " ["+ typeCode + "]";
	}
	@XmlTransient
	public List<SdoGroupDef> getSdoGroupDefList() {
		return sdoGroupDefList;
	}
	public void setSdoGroupDefList(List<SdoGroupDef> sdoGroupDefList) {
		this.sdoGroupDefList = sdoGroupDefList;
	}
	public boolean equals(Object obj) {
		boolean eq = false;
		if ((obj instanceof NodeTypeDef) && (((NodeTypeDef)obj).typeCode == this.typeCode)) {
			eq = true;
		}
		return eq;
	}
	public int hashCode() {
		return typeCode;
	}
	/**
	 * Builds a new list whose entries are the copyOf results, each initialised with init(true). It
	 * fails with a NullPointerException while sdoList is unset.
	 */
	public SdoList getCopyOfSdoList() {
		SdoList copyOfSdoList = new SdoList();
		for (int i=0; i < this.sdoList.size(); i++) {
			Sdo sdo = (Sdo)this.sdoList.get(i).copyOf();	
			sdo.init(true);
			copyOfSdoList.add(sdo);
		}
		return copyOfSdoList;
	}
}
