/*
 * Holds where one Pdo field sits in the message: its name, byte offset, bit offset and size in
 * bytes.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.tools.LharLogger;

public class PdoDef  {
	
	private static LharLogger logger = new LharLogger(PdoDef.class);

	private String name;
	private int size; //in bytes
	private int offset;
	private int bitoffset;
	
	/**
	 * Argument order puts size last: ("OCC_DELAYX",3,0,2) means two bytes from byte 3, bit offset
	 * 0.
	 */
	public PdoDef(String name, int offset, int bitoff, int size) {
		this.name = name;
		this.offset = offset;
		
		this.bitoffset = bitoff;
		
		this.size = size;
	}
	
	public PdoDef(String name, int offset, int bitoffset) { //Single Byte Bit Field Pdo		
		this(name, offset, bitoffset,1);
	}
	

	/**
	 * Bit offset 0 and size one byte.
	 */
	public PdoDef(String name, int offset) { //Default and Real Field Pdo		
		this(name, offset, 0,1);
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public int getOffset() {
		return offset;
	}

	public int getBitoffset() {
		return bitoffset;
	}

}
