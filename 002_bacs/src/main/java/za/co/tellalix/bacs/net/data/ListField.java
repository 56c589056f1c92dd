/*
 * Integer field whose value is an index into the option labels of a ListIntData, encoded as 1, 2
 * or 4 bytes.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

public class ListField extends DataField<ListField, ListIntData> {
	
	public ListField(String description, int offset, int size, boolean writable, 
			ListIntData data) {
		
		super(description, offset, size, writable, data);
	}

	public ListField() {
		super();
	}

	public int getIntValue() {
		return getData().gextValue().intValue();
	}

	public void setIntValue(int value) {
		getData().setValue(value);
		
	}
	
	@Override
	public ListField copyOf() {
		
		return new ListField(getDescription(), getOffset(), getSize(), isReadOnly(), (ListIntData) getData().copyOf());
	}

	@Override
	public void encode(ByteBuffer dst) {
		// Writes at the buffer's current position; 1- and 2-byte values keep only their low bytes.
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
		// Reads at the absolute field offset. Unlike IntField, 1- and 2-byte values are always
		// masked to unsigned, so 0xFF reads as 255 and never as -1.
		switch (getSize()) {
		case 1: 
			setIntValue(src.get(getOffset()) & 0xFF);
			break;
		case 2: 
			setIntValue(src.getShort(getOffset()) & 0xFFFF);
			break;
		case 4:
			setIntValue(src.getInt(getOffset()));
			break;
		default:
			throw new IllegalStateException("Invalid size: "+ getSize());
		}
	}

}
