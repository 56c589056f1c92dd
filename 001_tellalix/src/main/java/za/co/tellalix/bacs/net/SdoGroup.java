/*
 * A named inner node of the SDO tree whose children, SdoIndex entries or nested SdoGroups, are
 * kept in insertion order in a Vector. Adding or inserting a child first points the child's parent
 * link at this group. getNode follows the parent links up to the SdoTree, so a group must be
 * attached to a parent before getNode is called on it.
 */
package za.co.tellalix.bacs.net;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class SdoGroup extends MutableSdoTreeNode {

	private Vector<TreeNode> sdoChildren;
	private Object name;
	private SdoTreeNode parent;

	/**
	 * The name is stored through setUserObject, and toString later renders it.
	 */
	public SdoGroup(String name) {
		super();
		setUserObject(name);
		sdoChildren = new Vector<TreeNode>();
	}

    public void addSdoIndex(SdoIndex sdoIndex) {
		sdoIndex.setParent(this);
		sdoChildren.add(sdoIndex);
	}

	public Enumeration<TreeNode> children() {
		return sdoChildren.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int childIndex) {
		return sdoChildren.get(childIndex);
	}

	public int getChildCount() {
		return sdoChildren.size();
	}

	public int getIndex(TreeNode sdoIndex) {
		return sdoChildren.indexOf(sdoIndex);
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return false;
	}

	public void insert(MutableTreeNode child, int index) {
		child.setParent(this);
		sdoChildren.add(index, child);
	}

	public void add(SdoIndex index){
		index.setParent(this);
		sdoChildren.add(index);
	}

    public void add(SdoGroup group) {
        group.setParent(this);
        sdoChildren.add(group);
    }

	public void remove(int index) {
		sdoChildren.remove(index);
	}

	public void remove(MutableTreeNode sdoIndex) {
		sdoIndex.removeFromParent();
		sdoChildren.remove(sdoIndex);
	}

	public void removeFromParent() {
		parent = null;
	}

	public void setParent(MutableTreeNode newParent) {
		// The new parent must be an SdoTreeNode, or this cast throws ClassCastException.
		parent = (SdoTreeNode) newParent;
	}

	public void setUserObject(Object object) {
		name = object;
	}

    @Override
    public String toString() {
        return name.toString();
    }

	@Override
	public Node getNode() {
		return parent.getNode();
	}

	/**
	 * Orders groups by their displayed names.
	 */
	public int compareTo(TreeNode o) {
		return toString().compareTo(o.toString());
	}

}
