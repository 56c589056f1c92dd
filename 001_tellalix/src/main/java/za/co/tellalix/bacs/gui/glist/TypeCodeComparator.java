/*
 * Orders nodes by ascending type code, returning the difference of their codes.
 */
package za.co.tellalix.bacs.gui.glist;

import java.util.Comparator;

import za.co.tellalix.bacs.net.Node;

public class TypeCodeComparator implements Comparator<Node>{

	@Override
	public int compare(Node n1, Node n2) {
		return n1.getTypeCode() - n2.getTypeCode();
	}

}
