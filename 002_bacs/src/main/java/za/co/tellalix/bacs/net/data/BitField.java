/*
 * Places a BitData value at a bit offset inside a 1, 2 or 4 byte slot of a ByteBuffer and reads it
 * back. It uses absolute reads and writes at the field offset, so encoding and decoding leave the
 * buffer position where it was.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlElement;

public class BitField extends DataField<BitField, BitData>  {
	@XmlElement(required = true)  private int bitoffset;        // bit offset of the data

	
	public BitField(String desc, int offset, int size, boolean readOnly, BitData data, int bitoffset) {
		super(desc, offset, size, readOnly, data);
		this.bitoffset = bitoffset;
	}
	
	public BitField(String desc, int offset, int size, boolean readOnly, boolean b, int bitoffset) {
		super(desc, offset, size, readOnly, new BitData(b) );
		this.bitoffset = bitoffset;
	}
	
	public BitField() {
		super();
	}

	public int getBitoffset() {
		return bitoffset;
	}
		
	@Override
	public BitField copyOf(){
		return new BitField(getDescription(), getOffset(), getSize(), isReadOnly(), (BitData) getData().copyOf(), getBitoffset());
	}

	protected
	void encode(ByteBuffer output, final int value){
		final int offset = this.getOffset();
		// The shifted value is ORed into the bytes already there, so several bit fields can share
		// one slot, but bits already set in the buffer stay set; with bitoffset 2, value 1 sets
		// 0x04.
		final int val = value << this.bitoffset;
		
		switch(getSize()){
		case 1:
			output.put(offset, (byte) (output.get(offset) | (byte)val));
			break;
		case 2:
			output.putShort(offset, (short) (output.getShort(offset) | (short)val));
			break;
		case 4:
			output.putInt(offset, output.getInt(offset) | val);
			break;
		default:
			throw new IllegalStateException("Invalid size: " + getSize());
		}
	
	}
	
	@Override
	public
	void encode(ByteBuffer output){
		encode(output, gextValue());
	}

	@Override
	public
	void decode(ByteBuffer input){
		// Bytes and shorts are masked to unsigned before shifting; any size other than 1, 2 or 4
		// throws IllegalStateException.
		switch(getSize()){
		case 1:
			decode(input.get(this.getOffset()) & 0xFF);
			break;
		case 2:
			decode(input.getShort(this.getOffset()) & 0xFFFF);
			break;
		case 4:
			decode(input.getInt(this.getOffset()));
			break;
		default:
			throw new IllegalStateException("Invalid size: " + getSize());	
		}
	}
	

	public void decode(int value){
		// Shifting down leaves the bits of higher fields in place, and BitData.sextValue then
		// masks them off: byte 0x0C with bitoffset 2 gives 3, stored as 1 for a one-bit field.
		value >>= this.bitoffset;
		getData().sextValue(value);
	}

	public Object gextValueObj() {
		return getData().gextOptionValue();
	}
	public Integer gextValue() {
		return getData().gextValue();
	}

}
