/*
 * Carries one drawing instruction from the network observers to the consumer of a view's queue in
 * the Swing thread. The command is fixed at construction. The Node, NodeGroup and Zone
 * constructors each choose their command and set the one payload that goes with it. The
 * command-only constructors leave every payload null, so a consumer reads only the getter that its
 * command names.
 */
package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;

/**
 * One item of a view's visual queue. The observer callbacks of the views queue these, and the
 * refresh timer of the network view frame applies them in the Swing thread.
 */
public class VisualCmd {

	/**
	 * What the queue's consumer must do with the view.
	 */
	public enum Command {
		/** clear the node lists and the cells of the view */
		RESET_NODELIST_CELLS,
		/** clear the cells of the view only */
		RESET_VIEW,
		/** draw a node group (getNodeGroup) */
		UPDATE_ZONES,
		/** draw the edges of a zone (getZone) */
		UPDATE_ZONE,
		/** draw a single discovered node (getNode) */
		UPDATE_DISCOVERED,
		/** lay the groups out by zone */
		GROUP_ZONE,
		/** send the route table built from the zones */
		UPDATE_RT,
		/** a sync or save has finished */
		DONE
	}

	private Command command;
	private boolean pass;
	private Node node;
	private NodeGroup nodeGroup;
	private Zone zone;

	/**
	 * Used for the reset, layout, route table and done commands, which carry no payload; pass
	 * stays false.
	 */
	public VisualCmd(Command command) {
		this.command = command;
	}

	/**
	 * @param pass true when the sync or save that finished passed
	 */
	public VisualCmd(Command command, boolean pass) {
		this.command = command;
		this.pass = pass;
	}

	/**
	 * A discovered node to draw.
	 */
	public VisualCmd(Node node) {
		this.command = Command.UPDATE_DISCOVERED;
		this.node = node;
	}

	/**
	 * A node group to draw.
	 */
	public VisualCmd(NodeGroup nodeGroup) {
		this.command = Command.UPDATE_ZONES;
		this.nodeGroup = nodeGroup;
	}

	/**
	 * A zone whose edges are to be drawn.
	 */
	public VisualCmd(Zone zone) {
		this.command = Command.UPDATE_ZONE;
		this.zone = zone;
	}

	public Command getCommand() {
		return command;
	}

	public Node getNode() {
		return node;
	}

	public NodeGroup getNodeGroup() {
		return nodeGroup;
	}

	public Zone getZone() {
		return zone;
	}
}
