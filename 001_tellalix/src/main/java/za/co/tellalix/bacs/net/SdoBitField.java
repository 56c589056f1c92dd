/*
 * Extends an SDO field whose data type is a Bit type, pairing each bit index with a name and a
 * mask so the stored integer can be queried, printed and re-encoded bit by bit. Both constructors
 * reject any type whose name does not start with "Bit". The per-bit methods accept only Bit8,
 * Bit16 and Bit16r. Names and masks are read with the same index, so bitMasks needs at least as
 * many entries as bitNames.
 */
package za.co.tellalix.bacs.net;

public abstract class SdoBitField extends SdoField {

	private String[] bitNames;
	private int[] bitMasks;

	public SdoBitField(DataTyps dataType, int dataLen, String name, String[] bitNames, int bitMasks[]) {
		super(dataType, dataLen, name);

		if (!dataType.name().startsWith("Bit")) {
			throw new IllegalStateException("Data Type \"" + this.getDataType() + "\" is not a bit field");
		}
		this.bitMasks = bitMasks;
		this.bitNames = bitNames;
	}

	public SdoBitField(DataTyps dataType, String name, String[] bitNames, int bitMasks[]) {
		super(dataType, name);

		if (!dataType.name().startsWith("Bit")) {
			throw new IllegalStateException("Data Type \"" + this.getDataType() + "\" is not a bit field");
		}
		this.bitMasks = bitMasks;
		this.bitNames = bitNames;
	}
	
	public int getBitCount(){
		return bitNames.length;
	}
	
	public boolean isBitSet(int index) {
		// Fails with a ClassCastException unless getValue holds an Integer.
		int i = (Integer) this.getValue();
		return (i & bitMasks[index]) > 0;
	}

	
	public String getBitName(int index){
		return bitNames[index];
	}
	
	public String toString(int index) {
		Object value = this.getValue();
		String ret = "";

		switch (this.getDataType()) {
		case Bit8:
		case Bit16:
		case Bit16r:
			int v;
			v = (Integer) value;
			ret = bitNames[index] + ":";
			// Each bit prints as name, a colon and 1 or 0, with no separator, so two bits print as
			// "A:1B:0".
			ret += (v & bitMasks[index]) > 0 ? 1 : 0;
			break;
		default:
			throw new IllegalStateException("Data Type \"" + this.getDataType() + "\" is not a bit field");
		}
		return ret;
	}

	private Object valueAsObject(boolean[] bits) {
		Object value = null;

		switch (this.getDataType()) {
		case Bit8:
		case Bit16:
		case Bit16r:
			int i = 0;
			for (int j = 0; j < bits.length; j++) {
				if (bits[j]) {
					// Bit j contributes 2 to the power j, so {true, false, true} gives 1 + 4 = 5.
					// The masks are not used here.
					i += Math.pow(2, j);
				}
			}
			value = Integer.valueOf(i);
			break;
		default:
			throw new IllegalStateException("Data Type \"" + this.getDataType() + "\" is not a bit field");
		}

		return value;
	}

	/**
	 * Bit8 stores the whole value in one element without trimming it to 8 bits. Bit16 and Bit16r
	 * differ only in which MicroMessage helper fills the two elements.
	 */
	public int[] encodeValue(boolean[] bits) {
		Object value = valueAsObject(bits);
		int data[];
		switch (this.getDataType()) {
		case Bit8:
			data = new int[1];
			data[0] = (Integer) value;
			break;
		case Bit16:
			data = new int[2];
			int i = (Integer) value;
			MicroMessage.intToBytes(data, 0, i);
			break;
		case Bit16r:
			data = new int[2];
			i = (Integer) value;
			MicroMessage.intToBytesR(data, 0, i);
			break;
		default:
			throw new IllegalStateException("Data Type \"" + this.getDataType() + "\" is not a bit field");
		}
		return data;
	}

	public String toString() {
		String ret = "";

		switch (this.getDataType()) {
		case Bit8:
		case Bit16:
		case Bit16r:
			for (int i = 0; i < this.getBitCount(); i++) {
				ret += toString(i);
			}
			break;
		default:
			// Any other Bit-named type falls back to the parent's text.
			ret = super.toString();
		}
		return ret;
	}
}
