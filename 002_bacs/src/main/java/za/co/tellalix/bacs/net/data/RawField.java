package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import za.co.tellalix.tools.LharLogger;

/**
 * Raw data field.
 */
public class RawField extends DataField<RawField, RawData> {
	
	private static LharLogger logger = new LharLogger(RawField.class);

	public RawField() {}
	
	public RawField(String name, int offset, int size, boolean readOnly,
			RawData data) {
		super(name, offset, size, readOnly, data);
	}

	@Override
	public RawField copyOf() {
		return new RawField(getDescription(), getOffset(), getSize(), isReadOnly(), (RawData) getData().copyOf());
	}

	/**
	 * Writes the whole stored array at the buffer's current position, whatever getSize() says. On
	 * overflow ByteBuffer transfers none of the bytes and the failure is passed on to the caller.
	 */
	public void encode(ByteBuffer buf) {
		try {
			buf.put(gextRawValue().bytes);
		} catch (Exception e) {
			byte[] valueBytes = gextRawValue().bytes;
			throw new IllegalStateException("Raw field " + getDescription() + " of " + valueBytes.length
					+ " bytes does not fit in the remaining buffer space", e);
		}
	}

	/**
	 * Reads getSize() bytes starting at the field's absolute offset. This leaves the buffer
	 * position at offset + size.
	 */
	public void decode(ByteBuffer data) {

		byte[] bytes = new byte[getSize()];

		data.position(getOffset());
		data.get(bytes, 0, getSize());

		sextRawValue(new LharByteArray(bytes));
	}

	public LharByteArray gextRawValue() { return getData().gextValue(); }

	public void sextRawValue(LharByteArray v) {
		new ArrayList<>();
		getData().sextValue(v);
	}
}
