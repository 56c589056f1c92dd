package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

import za.co.tellalix.tools.LharMask;

public class BcdField extends DataField<BcdField, BcdData>   {

	public BcdField() {
	}

	public BcdField(String desc, int offset, int size, boolean readOnly, BcdData data) {
		super(desc, offset, size, readOnly, data);
	}

	
	@Override
	public BcdField copyOf(){
		return new BcdField(getDescription(), getOffset(), getSize(), isReadOnly(), (BcdData)getData().copyOf());
	}


	@Override
	public
	void encode(ByteBuffer output){
		String bcdStr = this.getBcdStrValue();
		if(getData().formatString != null)
			bcdStr = LharMask.padNumberString(bcdStr, getData().formatString, 0);
			
		if(bcdStr.length() % 2 != 0)
			bcdStr = "0" + bcdStr; // add 0 padding to the start
		int size = getSize();
		while(bcdStr.length() < size * 2)
			bcdStr = "0" + bcdStr; // restore leading zeros up to the field width
		// Each pair of characters is read as hex, so decimal digits map straight to nibbles:
		// "12345678" becomes 0x12 0x34 0x56 0x78. The string needs at least 2 * size characters or
		// substring throws.
		for(int i = 0 ; i < size ; ++i){
			output.put((byte)Integer.parseInt(bcdStr.substring(i*2, i*2 + 2), 16));
			
		}
	}

	@Override
	public
	void decode(ByteBuffer input){
		long Ivalue = 0l;
		String str = "";
		int size = getSize();
		// This moves the buffer position to the field offset and leaves it after the last byte
		// read.
		input.position(getOffset());
		for(int i = 0 ; i < size ; ++i){
			str += String.format("%02x", input.get());
		}
		try {
			// The hex text is read as decimal, so bytes 0x12 0x34 give "1234" and the value 1234.
			Ivalue = (long)Integer.parseInt(str);
		} catch (NumberFormatException e) {
			/*
			 * thrown when str is out of range for an integer or holds hex digits;
			 * each hex digit is then written as a 2 digit decimal number
			 */
			String decStr = "";
			for (int i = 0; i < str.length(); i++) {
				//  format to 2 digits with padding
				String HEXstir = str.substring(i, i+1);
				// For example "1a" becomes "01" + "10", giving 110.
				int digit = Integer.parseInt(HEXstir, 16);
				decStr += String.format("%02d", digit);
			}
			Ivalue = Long.parseLong(decStr);
		}
		getData().sextValue(Ivalue);

	}
	
	public String getBcdStrValue(){
		return getData().getBcdStrValue();
	}


}
