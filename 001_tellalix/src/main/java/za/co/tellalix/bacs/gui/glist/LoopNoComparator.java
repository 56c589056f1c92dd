/*
 * Orders nodes by ascending loop number, returning the difference of their numbers.
 */
package za.co.tellalix.bacs.gui.glist;

import java.util.Comparator;

import za.co.tellalix.bacs.net.Node;

public class LoopNoComparator implements Comparator<Node>{

	@Override
	public int compare(Node n1, Node n2) {
		return n1.getLoopNo() - n2.getLoopNo();
	}

}
