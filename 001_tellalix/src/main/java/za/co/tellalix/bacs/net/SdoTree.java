/*
 * Root of the SDO tree for one Node, holding its SdoGroups in insertion order. Each group added or
 * inserted gets this tree as its parent. getNode here returns the stored Node, which ends the
 * parent-link walk that groups and indexes use to find their Node.
 */
package za.co.tellalix.bacs.net;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class SdoTree extends MutableSdoTreeNode {

	private Node node;
	private Vector<SdoGroup> sdoGroups;
	private MutableTreeNode parent;

	public SdoTree(Node node) {
		this.node = node;
		sdoGroups = new Vector<SdoGroup>(2);
	}

	public void addSdoGroup(SdoGroup sdoGroup) {
		add(sdoGroup);
	}

	public Enumeration children() {
		return sdoGroups.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int childIndex) {
		return sdoGroups.get(childIndex);
	}

	public int getChildCount() {
		return sdoGroups.size();
	}

	public int getIndex(TreeNode node) {
		return sdoGroups.indexOf(node);
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return false;
	}

	public void insert(MutableTreeNode child, int index) {
		child.setParent(this);
		// Only SdoGroup children are accepted; any other node makes this cast throw
		// ClassCastException.
		sdoGroups.add(index, (SdoGroup)child);
	}

	public void add(MutableTreeNode child) {
		child.setParent(this);
		sdoGroups.add((SdoGroup)child);
	}

	public void remove(int index) {
		sdoGroups.get(index).removeFromParent();
		sdoGroups.remove(index);
	}

	public void remove(MutableTreeNode node) {
		node.removeFromParent();
		sdoGroups.remove(node);
	}

	public void removeFromParent() {
		parent = null;
	}

	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}

	public void setUserObject(Object object) {
		// The user object must be a Node; it replaces the node that toString and getNode report.
		node = (Node)object;
	}

	@Override
	public String toString() {
		return node.toString();
	}

	@Override
	public Node getNode() {
		return node;
	}

	/** Searches the groups and their direct subgroups for the index with the given number. */
	public SdoIndex getSdoIndex(int no) {
		// Returns the first match in group-then-child order, looks no deeper than a group's nested
		// groups, and gives null when nothing matches.
		for(SdoGroup sdoGroup : sdoGroups) {
			Enumeration<TreeNode> e = sdoGroup.children();
			while (e.hasMoreElements()) {
				TreeNode i = e.nextElement();
				if(i instanceof SdoIndex) {
					SdoIndex sdoidx = (SdoIndex) i;
					if (sdoidx.getIndex() == no) return sdoidx;
				} else if(i instanceof SdoGroup) {
					SdoGroup sdogrp2 = (SdoGroup) i;
					Enumeration<TreeNode> e2 = sdogrp2.children();
					while (e2.hasMoreElements()) {
						TreeNode i2 = e2.nextElement();
						if (i2 instanceof SdoIndex) {
							SdoIndex sdoidx = (SdoIndex) i2;
							if (sdoidx.getIndex() == no) return sdoidx;
						}
					}
				}
			}
		}
		return null;
	}

}
