/*
 * Two public flags, both false in a new instance.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * Request flags of a node: a request is out (requesting) or its answer came (requested).
 */
public class NodeState {

	public boolean requesting;
	public boolean requested;
}
