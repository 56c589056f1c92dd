/*
 * JGraph cell that carries a Node as its user object. It starts with children selectable, opaque,
 * and 2 by 2 bounds at the origin, and it exposes its first child as the connection port.
 */
package za.co.tellalix.bacs.graph;

import java.awt.geom.Rectangle2D;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.net.Node;

public abstract class NodeGraphCell extends DefaultGraphCell {

	public NodeGraphCell(Node n) {
		super(n);

		// set the default bounds of each node on canvas
		GraphConstants.setChildrenSelectable(getAttributes(), true);
		GraphConstants.setOpaque(getAttributes(), true);

		GraphConstants.setBounds(getAttributes(), new Rectangle2D.Double(0d, 0d, 2d, 2d));

	}

	/**
	 * Checks only the first child. It returns null when there are no children or when the first
	 * child is not a DefaultPort.
	 */
	public DefaultPort getPort() {
		Object child;
		if (children != null && children.size() > 0) {
			child = children.get(0);
			if (child instanceof DefaultPort) {
				return (DefaultPort) child;
			}
		}
		return null;
	}
}
