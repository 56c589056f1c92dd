/*
 * Key made of a type code and a neck size. Both its equality and its hash come from the text
 * "typeCode_neckSize", so keys holding the same two numbers match in hash maps.
 */
package za.co.tellalix.bacs.net.data.flowCoefs;

public class UniqueDiffuser {
	
	public int typeCode = Integer.MIN_VALUE;
	public int neckSize = Integer.MIN_VALUE;
	
	public UniqueDiffuser(int typeCode, int neckSize) {
		this.typeCode = typeCode;
		this.neckSize = neckSize;
	}
	
	public String toString(){
		return typeCode + "_" + neckSize;
	}
	
	public boolean equals(Object object) {
		if (object.toString().equals(toString()))
			return true;
		else
			return false;
	}
	
	public int hashCode() {
		return toString().hashCode();
	}
}
