/*
 * Orders nodes by ascending zone and prints both zones to standard output on every comparison.
 */
package za.co.tellalix.bacs.gui.glist;

import java.util.Comparator;

import za.co.tellalix.bacs.net.Node;

public class ZoneComparator implements Comparator<Node> {

	@Override
	public int compare(Node n1, Node n2) {
		System.out.println("n1 zone: " + n1.getZone() + " n2 zone: " + n2.getZone());
		return n1.getZone() - n2.getZone();
	}

}
