package za.co.tellalix.bacs.net;

import javax.swing.tree.TreeNode;

/**
 * Tree node that can report the Node its branch belongs to.
 */
public abstract class SdoTreeNode implements TreeNode {

	/** Get the node for this branch.
	 * @return the node for this branch */
	public abstract Node getNode();

}
