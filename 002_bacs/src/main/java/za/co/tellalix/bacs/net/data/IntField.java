/*
 * Integer field that writes its value into a ByteBuffer as 1, 2 or 4 bytes and reads it back from
 * its fixed offset, keeping the number in an IntData.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

import za.co.tellalix.tools.LharLogger;

public class IntField extends DataField<IntField, IntData> {
	
	private static LharLogger logger = new LharLogger(IntField.class);
	
	
	public IntField(String description, int offset, int size, boolean writable, 
			IntData data) {
		
		super(description, offset, size, writable, data);
	}

	public IntField() {
		super();
	}

	public int getIntValue() {
		return getData().gextValue().intValue();
	}

	public void setIntValue(int value) {
		getData().setValue(value);
		
	}
	
	@Override
	public IntField copyOf() {
		
		return new IntField(getDescription(), getOffset(), getSize(), isReadOnly(), (IntData) getData().copyOf());
	}

	/**
	 * Writes at the buffer's current position, not at the field offset. The narrowing casts keep
	 * only the low bytes, so 300 in a 1-byte field is written as 44.
	 */
	@Override
	public void encode(ByteBuffer dst) {
		switch (getSize()) {
		case 1:
			dst.put((byte)getIntValue());
			break;
		case 2:
			dst.putShort((short)getIntValue());
			break;
		case 4:
			dst.putInt(getIntValue());
			break;
		default:
			throw new IllegalStateException("Invalid size: "+ getSize());
		}
	}

	@Override
	public void decode(ByteBuffer src) {
		
		int xx=0;
		
		switch (getSize()) {
		case 1: 
			
			// An absolute read, which does not move the buffer position.
			xx = src.get(getOffset());
			
			// If the min is -1 then the number is signed
			if(getData().getMin() > -1){ 
				// A min of 0 or more masks the sign-extended byte, so 0xF0 reads as 240; a
				// negative min keeps it as -16.
				xx &=0xFF;}
			
			setIntValue(xx);
			break;
		case 2: 
			
			xx = src.getShort(getOffset());
			
			// If the min is -1 then the number is signed
			if(getData().getMin() > -1){ 
				xx &=0xFFFF;}
			
			setIntValue(xx);
			break; 
		case 4:
			// Four-byte values are never masked and are always read as signed.
			xx = src.getInt(getOffset());
			setIntValue(xx);
			break;
		default:
			throw new IllegalStateException("Invalid size: "+ getSize());
		}
	}

}
