/*
 * Leaf of the SDO tree describing one numbered object entry: its name, length, read/write flags
 * and an ordered list of SdoField values, each with an optional hide flag. It reports no children
 * and finds its Node through the parent SdoGroup, which sets itself as parent when the index is
 * added. Indexes sort by index number.
 */
package za.co.tellalix.bacs.net;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class SdoIndex extends SdoTreeNode implements Comparable<SdoIndex> {
	
	private String name;
	private int index;
	private int lenght;
	private boolean read;
	private boolean write;
	private Vector<SdoField> fields;
	/**
	 * Eight hide flags by field position; only add(boolean, SdoField) sets them, and it throws
	 * ArrayIndexOutOfBoundsException from the ninth field on.
	 */
	private boolean[] hidefields;
	private boolean duplicateidx;
	
	private SdoGroup parent;

	public SdoIndex(int index, String name, int lenght, boolean read, boolean write) {
		super();
		this.name = name;
		this.index = index;
		this.lenght = lenght;
		this.read = read;
		this.write = write;
		this.fields = new Vector<SdoField>(4);
		this.hidefields = new boolean[8];
		for(int i=0;i<hidefields.length; i++) hidefields[i] = false;
		this.duplicateidx = false;
	}

	public SdoIndex(int index, String name, int lenght, boolean read, boolean write, boolean dupidx) {
		super();
		this.name = name;
		this.index = index;
		this.lenght = lenght;
		this.read = read;
		this.write = write;
		this.fields = new Vector<SdoField>(4);
		this.duplicateidx = dupidx;
		this.hidefields = new boolean[8];
		for(int i=0;i<hidefields.length; i++) hidefields[i] = false;
	}

	public boolean isDuplicateIdx() {
		return duplicateidx;
	}

	public boolean isHidden(int idx) {
		return hidefields[idx];
	}

	public boolean isRead() {
		return read;
	}

	public boolean isWrite() {
		return write;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " [" + index + "]";
	}

	public int getLenght() {
		return lenght;
	}
	
	public void add(SdoField sdoField) {
		fields.add(sdoField);
	}

	public void add(boolean bhide, SdoField sdoField) {
		fields.add(sdoField);
		// The flag goes into the slot of the field just appended, so its position matches
		// getField.
		hidefields[fields.size()-1] = bhide;
	}

	public SdoField getField(int index) {
		return fields.get(index);
	}
	
	public int getFieldCount() {
		return fields.size();
	}

	public int getFieldNumber(SdoField sdoField) {
		return fields.indexOf(sdoField);
	}

	public Enumeration children() {
		return null;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public TreeNode getChildAt(int childIndex) {
		throw new ArrayIndexOutOfBoundsException(this + " Don't allow children");
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode sdoField) {
		return -1;
	}

	public TreeNode getParent() {
		return parent;
	}
	
	public void setParent(SdoGroup parent) {
		this.parent = parent;
	}

	public boolean isLeaf() {
		return true;
	}

	@Override
	public Node getNode() {
		return parent.getNode();
	}

	public boolean isBits(){
		// Only the first field is checked, and an index with no fields throws here.
		if(fields.get(0).getBitCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public int compareTo(SdoIndex o) {
		// Subtraction gives ascending index order; index 5 compared with 8 returns -3.
		return index - o.index;
	}

}
