/*
 * Pairs a display name with a type code; both fields are public and can be changed directly, and
 * toString follows the name.
 */
package za.co.tellalix.bacs.net;

/**
 * A node type as offered in the type combo boxes: its display name and its type code (one of the
 * Node.TYPE_ values).
 */
public class NodeType {
	public String name;
	public int code;

	public NodeType(String name, int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * The name, as the combo boxes show it.
	 */
	public String toString() {
		return name;
	}
}
