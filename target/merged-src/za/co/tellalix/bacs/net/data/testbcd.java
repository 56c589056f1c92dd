package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

public class testbcd {

	public static void main(String[] args) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put((byte) 0xff); bb.put((byte) 0xff); bb.put((byte) 0xff); bb.put((byte) 0xff);
		
		long code = decode(bb);
		
		System.out.println(code);
	
	}

	public static long decode(ByteBuffer bb) {
		
		String str = "";
		bb.position(0);
		// Reads exactly four bytes from index 0, whatever the current position, so the buffer
		// needs at least four bytes. Bytes 0x12 0x34 0x56 0x78 decode to 12345678.
		for (int i = 0; i < 4; i++) {
			Byte curValue = bb.get();
			str += String.format("%02x", curValue);
		}
		
		long i = 0;
		try {
			i = Integer.parseInt(str);
			
		} catch(NumberFormatException ex) {
			// Not plain BCD: write each hex digit as two decimal digits
			String secStr = "";
			for (int k = 0; k < str.length(); k++) {
				String thisVal = "" + str.substring(k, k+1);
				Integer curValue = Integer.parseInt(thisVal, 16);
				
				secStr += String.format("%02d", curValue);
			}
			i = Long.parseLong(secStr);
			
		}
		
		return i;
	}

	static void do1() {
		Byte slaveID = (byte) 0x0f;
		
		String str = String.format("%02x", slaveID);
		
		try {
			int valueVersion = Integer.parseInt(str);
			System.out.println(valueVersion);
		} catch(Exception ex) {
			do2(slaveID + "");
		}
	}
	
	static void do2(String str) {
		int valueVersion = Integer.parseInt(str, 16);
		str = String.format("%02d", valueVersion);
		System.out.println(str);
	}
}
