/*
 * Orders nodes by ascending channel id, returning the difference of their ids.
 */
package za.co.tellalix.bacs.gui.glist;

import java.util.Comparator;

import za.co.tellalix.bacs.net.Node;

public class ChannelComparator implements Comparator<Node> {

	@Override
	public int compare(Node n1, Node n2) {
		return n1.getChannelId() - n2.getChannelId();
	}

}
