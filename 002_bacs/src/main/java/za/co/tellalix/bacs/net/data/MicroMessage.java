/*
 * Parses and builds messages made of a function-code/loop byte, a type-code/id byte, a length
 * byte, the data bytes and a 16-bit CRC, and turns them back into byte frames. The text
 * constructor reads hex fields from the inherited msg array. It turns each parse failure into a
 * MessageFormatException tagged with the failing part, then decodes the data into a DataObject
 * that deCode reuses. The field constructor and the static factories build outgoing commands from
 * plain ints and leave crc at 0 and dataObject null, so isValid is false and deCode returns "null"
 * for them. The predicates classify a message by functionCode and the first data byte, and the
 * static helpers convert between int arrays, integers, strings and BCD.
 */
package za.co.tellalix.bacs.net.data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Vector;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.message.BacsMessage;
import za.co.tellalix.bacs.net.mlm.Node;
import za.co.tellalix.tools.LharLogger;

public class MicroMessage extends BacsMessage {
	
    /**
     * Used only by toDataObject to record a data block that could not be decoded.
     */
    private static LharLogger logger = new LharLogger(MicroMessage.class);
    
	private static final long serialVersionUID = 724271812309706791L;
	/**
	 * getBytes packs functionCode with loopNo and typeCode with id as high and low nibbles of one
	 * byte each, so each value must fit in four bits to survive serialization.
	 */
	public int functionCode, loopNo, typeCode, id, dataLen;
	/**
	 * Parsed entries hold unsigned byte values 0 to 255; the field constructor keeps the caller's
	 * array as given.
	 */
	public int data[]; // 0 -> dataLen      
	/**
	 * High byte first: text "12AB" gives 0x12 << 8 | 0xAB = 4779.
	 */
	public int crc;     
	/**
	 * Filled only by the text constructor; deCode falls back to "null" while it is unset.
	 */
	private DataObject dataObject = null;
	
	public MicroMessage() {
	}
	
	/**
	 * Field 2 of msg holds two hex bytes for the header nibbles, field 3 the data length in hex,
	 * field 4 the data as hex pairs and field 5 the CRC as four hex digits.
	 */
	public MicroMessage(String msg, String timestamp, int channel, long inid) throws MessageFormatException {
		super(0, msg, timestamp, channel, inid);
		int bytes;
		
		try { 
			// Only the first two characters are read; anything after the fourth is ignored by the
			// next block.
			bytes = Integer.parseInt(this.msg[2].substring( 0 , 2 ), 16);			
			functionCode = MMC.getFunctionCode(bytes);
			loopNo = MMC.getLoopNo(bytes);
		} 
		catch (NumberFormatException nfe) {
			throw new MessageFormatException("functionCode, loopNo 'format'", msg, MessageFormatException.ExceptionTypes.FCLoop);
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			throw new MessageFormatException("functionCode, loopNo 'length'", msg, MessageFormatException.ExceptionTypes.FCLoop);
		}
		
		
		try { 
			bytes = Integer.parseInt(this.msg[2].substring( 2 , 4 ), 16);
			typeCode = MMC.getTypeCode(bytes);
			id = MMC.getIdNo(bytes);
		} 
		catch (NumberFormatException nfe) {
			throw new MessageFormatException("id, typeCode 'format'", msg, MessageFormatException.ExceptionTypes.IdTc);
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			throw new MessageFormatException("id, typeCode 'length'", msg, MessageFormatException.ExceptionTypes.IdTc);
		}

		
		try { 
			// The whole field is parsed, so an empty field fails here as a format error rather
			// than a length error.
			dataLen = Integer.parseInt( this.msg[3] , 16);
		} 
		catch (NumberFormatException nfe) {
			throw new MessageFormatException("dataLen 'format'", msg, MessageFormatException.ExceptionTypes.Len);
		} 
		// Each byte takes two hex characters, so field 4 can hold at most (length + 1) / 2 bytes.
		// For example, "0A1B2" allows 3 bytes, but the third substring then runs past the end and
		// is reported as a Data 'length' error. When dataLen is 0, field 4 is never read.
		if (dataLen < 0 || (dataLen > 0 && dataLen > (this.msg[4].length() + 1) / 2)) {
			throw new MessageFormatException("dataLen 'length'", msg, MessageFormatException.ExceptionTypes.Len);
		}
		data = new int[dataLen];
		
		// Declared outside the loop so the error message can name the index that failed.
		int i = 0;
		try { 
			for (i=0; i < dataLen ; i++) {
				data[i] = Integer.parseInt( this.msg[4].substring(i*2 , i*2+2 ), 16);
			}
		} 
		catch (NumberFormatException nfe) {
			throw new MessageFormatException("data["+i+"] 'format'", msg, MessageFormatException.ExceptionTypes.Data);
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			throw new MessageFormatException("data["+i+"] 'length'", msg, MessageFormatException.ExceptionTypes.Data);
		}
		
		
		try { 
			crc = Integer.parseInt(this.msg[5].substring( 0 , 2 ), 16) << 8;
			int tempInt = Integer.parseInt(this.msg[5].substring( 2 , 4), 16);
			crc =  crc | tempInt;
			if (crc == 0) {
			}
		} 
		catch (NumberFormatException nfe) {
			throw new MessageFormatException("crc format", msg, MessageFormatException.ExceptionTypes.CRC);
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			throw new MessageFormatException("crc length", msg, MessageFormatException.ExceptionTypes.CRC);
		} 

		
		// Only DataObjectCodingException is absorbed inside toDataObject; any other exception is
		// rethrown here as an UnChecked MessageFormatException with the original as its cause.
		if (dataObject == null ) {
			try {
				dataObject = toDataObject();
			} catch (Exception e) {			
				 MessageFormatException mfe = new MessageFormatException("Data object creation failed", msg, MessageFormatException.ExceptionTypes.UnChecked);
				 mfe.initCause(e);
				 throw mfe;
			}
		} // endif == null

	}

	/**
	 * dataLen follows the array's length, and a null array fails at that read.
	 */
	public MicroMessage(String msg, int channel, int functionCode, int loopNo, int typeCode, int id, int[] ldata) {
		super(0, msg, 0, channel);
		this.functionCode = functionCode;
		this.loopNo = loopNo;
		this.typeCode = typeCode;
		this.id = id;			
		this.data=ldata;
		this.dataLen = ldata.length;
		return;			
	}

	/**
	 * The payload is three bytes, [command, 0, 0], built by buildcmd.
	 */
	public static MicroMessage createGlobalMasterCommand(String msg, int channel, int command) {
		return new MicroMessage(msg, channel, 0, 0, 15, 15, buildcmd(command, 0, 0, 0));
	}
	/**
	 * The payload is seven bytes: the command in byte 0 and a four-byte big-endian int in bytes 3
	 * to 6. That int is the minutes count of Long.MAX_VALUE minus the current time, narrowed to
	 * int, which keeps only its low 32 bits.
	 */
	public static MicroMessage createGlobalMasterCommand(String msg, int channel, int command, int loopno, int typeCode, String serial) {
		int[] ad = MicroMessage.buildCmdWithInt (command, 0, 0, 0, (int)((Long.MAX_VALUE-System.currentTimeMillis())/(60 * 1000L)));
		return new MicroMessage(msg, channel, 0, 0, typeCode, loopno, ad);
	}

	
	/**
	 * Function code 6 is the value isSDO_RQ tests for.
	 */
	public static MicroMessage createMMSdoRequest(String msg, int channel, int loopNo, int typeCode, int id, int[] ladata) {
		return new MicroMessage(msg, channel, 6, loopNo, typeCode, id, ladata);
	}

	/**
	 * b1 and b2 are stored as given, and byte 2 packs b3 high and b4 low: b3 = 2, b4 = 5 gives
	 * 0x25 = 37.
	 */
	private static int[] buildcmd(int b1, int b2, int b3, int b4){ 
		int[] r = new int[3];
		r[0] = b1;
		r[1] = b2;
		r[2] = b3 << 4;
		r[2] = r[2] | (b4 & 0xF) ;
		return r;
	}
	
	/**
	 * Same first three bytes as buildcmd, but the array has seven slots, so slots 3 to 6 stay zero
	 * for the caller to fill.
	 */
	private static int[] buildStart(int b1, int b2, int b3, int b4){
		int[] r = new int[7];
		r[0] = b1;
		r[1] = b2;
		r[2] = b3 << 4;
		r[2] = r[2] | (b4 & 0xF) ;
		return r;
	}	
	/**
	 * Each pair of serial characters fills one slot from 3 onward; eight characters fill slots 3
	 * to 6, and more run past the array.
	 */
	private static int[] buildCmdWithSerial(int b1, int b2, int b3, int b4,  String serial){
		int[] r = buildStart(b1, b2, b3, b4);
		stringToBCD(r, 3, serial);
		return r;
	}
	private static int[] buildCmdWithInt(int b, int zero, int zero2, int zero3,  int value){
		int[] r = buildStart(b, zero, zero2, zero3);
		intToBytes(r, 3, value, true);
		return r;
	}	

	
	public boolean isPdo() {
		return (functionCode >= 2) & (functionCode <= 5);
	}

	public boolean isCdo() {
		return functionCode == 0;
	}
	
	/**
	 * Builds one request per index returned by the node, each with payload [0, index] on loop 0,
	 * so an empty list yields an empty vector. A command byte of 0 has bit 0 clear, so
	 * isSDO_WriteRQ reads these as read requests.
	 */
	public static Vector<MicroMessage> buildSdoReqs(String inputString, Node n ) {
		Vector<MicroMessage> v = new Vector<MicroMessage>();
		int sl[] = n.getSdosToQ();
		for (int i=0; i < sl.length; i++) {		
			int dp[] = new int[2];
			dp[1] = sl[i];
			MicroMessage mm = createMMSdoRequest(inputString, n.getChannelNumber(), 0, n.getTypeCode(), n.getId(), dp); 
			v.add(mm);
		} 
		return v;
	}
	
	
	/**
	 * Bytes 3 to 6 give two characters each, high nibble then low, each printed in decimal: 0x12
	 * becomes "12". The result is empty unless the message passes isTypeCMessageWithSerial.
	 */
	public String getSerialNo() {
		String s = "";
		if (isTypeCMessageWithSerial()) {
			for (int i=3; i< 7; i++) {
				s = s + (data[i] >> 4);
				s = s + (data[i] & 0xF);
			}
		}
		return s;
	}
	
	/**
	 * Call this on the request. It matches channel, id, typeCode and the index in data[1], and
	 * needs both data arrays to have at least two entries; function code and loop are not
	 * compared.
	 */
	public boolean matchToSdoRsp(MicroMessage sdoRsp) {
		boolean match = false;
		MicroMessage sdoReq = this;
		if ( (sdoRsp.getChannelId() == sdoReq.getChannelId()) &&
			 (sdoRsp.id == sdoReq.id) &&
			 (sdoRsp.typeCode == sdoReq.typeCode) &&
			 (sdoRsp.isValid()) &&
			 (sdoRsp.data[1] == sdoReq.data[1])
				) {
				match = true;
		}
		return match;
	}
	
	/**
	 * Compares header fields and data contents; crc and any base-class fields other than channel
	 * are ignored.
	 */
	public boolean match(MicroMessage mm) {
		boolean match = false;
		MicroMessage m1 = this;
		if ( (m1.channel == mm.channel) &&
			 (m1.functionCode == mm.functionCode) &&
			 (m1.loopNo == mm.loopNo) &&
			 (m1.typeCode == mm.typeCode) &&
			 (m1.id == mm.id) &&
			 (Arrays.equals(m1.data, mm.data)) 
				) {
				match = true;
		}
		return match;	
	}
	
	
	@Override
	public boolean isValid() {
		boolean result = false;
		// Requires crc strictly between 0 and 0xFFFF, a data array whose length matches dataLen,
		// and 1 to 8 data bytes.
		if ( ( (crc > 0 ) && (crc < 0xFFFF) ) && (dataLen == data.length ) && (dataLen <= 8) && (dataLen > 0) ) {
			result = true;
		}
		return result;
	}

	public boolean isMC() {
		return functionCode == 0;
	}

	public boolean isResetBackoff() {
		if (isMC() && dataLen < 8) {
			if (data.length > 0  && data[0] == 126) {
				return true;
			} else {
				return false;
			}
		} else{
			return false;
		}
	}

	/**
	 * The exact seven-byte length is what lets getSerialNo read bytes 3 to 6 safely.
	 */
	public boolean isTypeCMessageWithSerial() {
		if (isMC() && dataLen == 7) {
			if (data.length > 0  &&
					(data[0] == 126 | 
					 data[0] == 129 |
					 (data[0] >= 142 & data[0] <= 154) )
				) {
				return true;
			} else {
				return false;
			}
		} else{
			return false;
		}
	}	
	
	/**
	 * Same guard as its siblings: a master command with non-empty data shorter than eight bytes;
	 * the byte test itself is left to MMC.
	 */
	public boolean isResetLogCmd() {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (MMC.isResetLogCmd(data[0])) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isResetSyncCmd(boolean tagged) {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (MMC.isResetSyncCmd(data[0], tagged)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * This method and the next three use the same guard and compare the first data byte with one
	 * fixed value.
	 */
	public boolean isReusedLockedCmd() {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (data[0] == 152) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean isStatusLocked() {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (data[0] == 157) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isCommandLock() {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (data[0] == 154 ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	

	public boolean isCommandUnLock() {
		if (isMC() && data.length > 0 && dataLen < 8) {
			if (data[0] == 155 ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	
	
	public boolean isPoll() {
		return functionCode ==  1;
	}
	
	public boolean isPDO1() {
		return functionCode == 2;
	}
	public boolean isPDO2() {
		return functionCode == 3;
	}
	public boolean isPDO3() {
		return functionCode == 4;
	}
	public boolean isPDO4() {
		return functionCode == 5;
	}	
	public boolean isSDO_RQ() {
		return functionCode == 6;
	}
	/**
	 * Bit 0 of the command byte marks a write; data[0] is read only once functionCode is 6.
	 */
	public boolean isSDO_WriteRQ() {
		if (functionCode == 6 && (data[0] & 1) > 0  ) {
			return true;
		} else {
			return false;
		}
	}
	public boolean isSDO_RS() {
		return functionCode == 7;
	}	
	
	/**
	 * Both request and response keep the index in data[1] and the command in data[0]; other
	 * message types throw IllegalStateException.
	 */
	public int getSdoIndex() {
		if (isSDO_RQ() | isSDO_RS()) {
			return data[1];
		} else {
			throw new IllegalStateException("MicroMessage not a Sdo");
		}
	}

	public int getSdoCmd() {
		if (isSDO_RQ() | isSDO_RS()) {
			return data[0];
		} else {
			throw new IllegalStateException("MicroMessage not a Sdo");
		}
	}

	
	/**
	 * The poll's second data byte packs the target's typeCode and id, split with the same MMC
	 * functions used for the header.
	 */
	public boolean isPollFor(int typeCode, int id) {
		boolean isPollFor = false;
		if (isPoll()) {
			if ( (MMC.getTypeCode( data[1] ) == typeCode) && (MMC.getIdNo( data[1] ) == id) ) {
				isPollFor = true;
			}
		} 
		return isPollFor;
	}
		

	@Override
	public byte[] getBytes() {
		// Lays out a 16-byte frame: preamble in byte 0, channel nibble in byte 1, header in bytes
		// 3 to 5 and data from byte 6, zero-filled. No CRC is written. For example, functionCode 6
		// and loopNo 0 give byte 3 = 0x60.
		byte[] buf = new byte[16];
		//Preamble
		buf[0] = (byte)(0xF0 | this.getHeaderBits());      
		buf[1] = (byte)(channel & 0xF);
		//Length
		buf[2] = 0;        
		buf[3] = (byte) ((functionCode << 4) |  loopNo);
		buf[4] = (byte) ((typeCode << 4) |  id) ;
		buf[5] = (byte)dataLen;
		for (int i = 0; i < data.length; i++) {
			buf[6 + (i )] = (byte)data[i];
		}
		return buf;
	}
	
	/**
	 * The same layout without the first three bytes, so data starts at byte 3 and at most eight
	 * bytes fit.
	 */
	public byte[] getBytesNoHeader() {
		byte[] buf = new byte[11];         
		buf[0] = (byte) ((functionCode << 4) | loopNo);
		buf[1] = (byte) ((typeCode << 4) | id) ;
		buf[2] = (byte)dataLen;
		for (int i = 0; i < data.length; i++) {
			buf[3 + (i )] = (byte)data[i];
		}
		return buf;
	}

	public String toString() {
		String s = "";
		s += "CH " + channel + " ";
		s += "FC " + functionCode + " ";
		s += "LP " + loopNo + " ";
		s += "TC " + typeCode + " ";
		s += "ID " + id + " ";
		s += "L " + dataLen + " ";
		s += deCode(false);
		return s;	
	}
	
	/**
	 * CtoF rounds to whole degrees but FtoC does not: 21.5 C gives 70.7, rounded to 71.
	 */
	public static double CtoF(double c) {
		return Math.round((c * 9 / 5 + 32)) ;
	}
	public static double FtoC(double f) {
		return ((f - 32) * 5 / 9);
	}
	/**
	 * Converts a temperature difference without the 32 offset, so 10 C gives 18.
	 */
	public static double scaleCtoScaleF(double c) {
		return Math.round((c * 9 / 5)) ;
	}
	public static double scaleFtoScaleC(double f) {
		return (f  * 5 / 9) ;
	}

	
	
	
	/**
	 * Little-endian: [0x34, 0x12] gives 0x1234. bytesToIntR reads the same pair big-endian.
	 */
	public static int bytesToInt(int b[], int off) {		
		return b[off+1] << 8 | b[off];
	}
	public static int bytesToIntR(int b[], int off) {		
		return b[off+1] | b[off] << 8;
	}
	/**
	 * Big-endian signed 16-bit: [0xFF, 0xFE] gives 0xFFFE, whose sign bit extends it to -2.
	 * Entries are assumed to be 0 to 255.
	 */
	public static int bytesToSInt(int b[], int off) {
		int i = (b[off] << 8) | (b[off + 1]);
		if ((i & 0x8000) > 0) {
			i = 0xFFFF0000 | i;
		}
		return i;		
	}
	/**
	 * One signed byte: 0xFF becomes -1.
	 */
	public static int byteToSInt(int b[], int off) {
		int i = b[off];
		if ((i & 0x80) > 0) {
			i = 0xFFFFFF00 | i;
		}
		return i;		
	}
	/**
	 * Stores each character's code with no bounds check against the array.
	 */
	public static void stringToBytes(int b[], int off, String s) {
		for (int i=0; i<s.length();  i++) {
			b[i+off] = s.charAt(0+i);
		}
	}
	
	/**
	 * Each pair of hex digits becomes one entry, and an odd trailing character is ignored: "1234"
	 * gives [0x12, 0x34].
	 */
	public static void stringToBCD(int b[], int off, String s) {
		for (int i=0; i<s.length() / 2;  i++) {
			b[i+off] = Integer.parseInt( s.substring(2 * i , (2 * i + 2) ), 16);
		}
	}

	/**
	 * Big-endian two bytes; the high entry is not masked, so values above 0xFFFF leave extra bits
	 * in b[off].
	 */
	public static void intToBytesR(int b[], int off, int i) {
		b[off]   = i >> 8;
		b[off+1] = 0xFF & i;
	}

	public static void intToBytes(int b[], int off, int i) {
		b[off]   = 0xFF & i;
		b[off+1] = i >> 8;
	}

	//This is 'reverse' byte array i.e. little endian
	public static void swapIntBytes(byte[] bytes)
	{
	    assert(bytes.length % 4 == 0);
	    // Reverses each 4-byte group in place: 01 02 03 04 becomes 04 03 02 01. The assert is only
	    // checked when assertions are enabled.
	    for (int x = 0; x < bytes.length; x+=4)
	    {
	        byte b = bytes[x+0];
	        bytes[x+0] = bytes[x+3];
	        bytes[x+3] = b;
	        b = bytes[x+1];
	        bytes[x+1] = bytes[x+2];
	        bytes[x+2] = b;
	    }
	}
	
	public static void swapIntBytes2(byte[] bytes) {
		  assert(bytes.length % 4 == 0);		 
		  // Reads the array through a little-endian int view and writes it back through a
		  // big-endian view of the same bytes; trailing bytes short of a full int are outside both
		  // views.
		  ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());		  
		}

	
	/**
	 * Writes i big-endian into four entries. The bytes are signed, so a 0xFF byte is stored as -1;
	 * 300 gives [0, 0, 1, 44].
	 */
	public static void intToBytes(int b[], int off, int i, boolean reversed) {
		byte[] bs = ByteBuffer.allocate(4).putInt(i).array();
		for (int x= 0; x < 4; x++) {
			b[off + x] = bs[x];
		}
	}
	
	/**
	 * Stops at length or at the first zero entry, whichever comes first.
	 */
	public static String bytesToString(int b[], int off, int length) {
		String s = "";
		for (int i=0; i<length && b[i+off] != 0;  i++) {
			s += (char)b[i+off];
		}
		return s;
	}
	/**
	 * Decodes only the bytes before the first zero; if the charset lookup fails, the result is an
	 * empty string.
	 */
	public static String bytesUtf8ToString(int b[], int off, int length) {
		String s = "";
		byte[] bi = new byte[length];
		int i;
		for (i=0; i<length && b[i+off] != 0;  i++) {
			bi[i] = (byte)b[i+off];
		}
		try {
			s = new String(bi, 0, i, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Two decimal digits per entry, high nibble first, as in getSerialNo.
	 */
	public static String bcdToString(int b[], int off, int length) {
		String s = "";
		for (int i=0; i<length ;  i++) {
			s += (b[i+off] >> 4) ;
			s += (b[i+off] & 0xF);
		}
		return s;
	}
	
	public String header(String prefix) {
		return "Function Code" + prefix + "Loop No"  + prefix + "Type Code"  + prefix + "Id"  + prefix  + prefix + "Data Lenght"  + prefix + "Data"  + prefix + "CRC"  + prefix + "Message";		
	}


	/**
	 * Joins the header fields, the raw text of fields 2 and 3, and the decoded data.
	 */
	public String toDelimitedString(String prefix) {		
		String hr = functionCode + prefix + loopNo + prefix  + typeCode + prefix   + id + prefix + dataLen + prefix + msg[2] +  prefix + msg[3] +  prefix + deCode(false);
		return hr;
	}

	public String getInfo() {
		String s = "";
		s += "[" + inputString + "] ";
		s += "CH " + channel + " ";
		s += "FC " + functionCode + " ";
		s += "LP " + loopNo + " ";
		s += "TC " + typeCode + " ";
		s += "ID " + id + " ";
		s += "L " + dataLen + " ";
		s += Arrays.toString(data);
		return s;	
	}
	
	
	
	/**
	 * Reads preamble, channel, function/loop byte, type/id byte and length byte, then passes every
	 * remaining byte as data. Frames of five bytes or fewer return null.
	 */
	public static DataObject microMsgToDataObject(byte[] msg) throws DataObjectCodingException {
		DataObject ndo = null;
		//pre, ch, fc|lp, tc|id, len, data
		if (msg.length > 5) {
			ByteBuffer ln = ByteBuffer.wrap(msg);
			ln.order(ByteOrder.LITTLE_ENDIAN);
			byte pre= ln.get();
			byte channel = ln.get();
			byte fc = ln.get();
			byte tc = ln.get();
			byte dl = ln.get();
			int functionCode = MMC.getFunctionCode(fc); 
			int loopNo = MMC.getLoopNo(fc);
			int typeCode = MMC.getTypeCode(tc);
			int id = MMC.getIdNo(tc);
			byte[] b = new byte[ln.limit() - ln.position()];
			ln.get(b);	
			ndo = DataObjectCreator.toDataObject(
					false, channel, functionCode, loopNo, typeCode, id, b);
		}
		return ndo;
	}

	

	/**
	 * Copies the first dataLen entries before turning them into bytes. A coding failure is logged
	 * and replaced by an empty Udo, so parsing still succeeds.
	 */
	private  DataObject toDataObject() {
		DataObject ndo = null;
		int [] data2 = new int[dataLen];

		System.arraycopy(data, 0, data2, 0, data2.length);
		
		
		try {		
			ndo = DataObjectCreator.toDataObject(
				true, channel, functionCode, loopNo, typeCode, id, DataObject.toByteArray(data2));
		} catch (DataObjectCodingException e) {
			ndo = new Udo();
			logger.writeSevere(getInfo(), e);
		}
		return ndo;
	}

	private boolean  isSdoAck(){
		if (data[0] < 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Bit 1 of the command byte: 3 sets both this and the write bit.
	 */
	private boolean isResponseRequired() {
		boolean resreq = false;
		if ((data[0] & 2) >  0) {
			resreq = true;
		}
		return resreq;
		
	}

	@Override
	public String deCode(boolean Short) {
		// Short selects the shorter detail string.
		if (dataObject == null) {
			return "null";
		}
		if (Short) {
			return dataObject.toFullDetailStringShort();
		} else {
			return dataObject.toFullDetailString();
		}
	}
	
	
	/**
	 * Start and end of block both send global command 4 and differ only in the batch flag set on
	 * the base class.
	 */
	public static MicroMessage createStartOfBlockCommand(String inputString, int channel) {
		MicroMessage mm = createGlobalMasterCommand(inputString, channel, 4);
		mm.setStartOfBatch();
		return mm;	
	}
	
	public static MicroMessage createEndOfBlockCommand(String inputString, int channel) {
		MicroMessage mm = createGlobalMasterCommand(inputString, channel, 4);	
		mm.setEndOfBatch();
		return mm;	
	}
	
	public DataObject getDataObject() {
		return this.dataObject;
	}

	/**
	 * A PDO whose loop and id are both 0.
	 */
	public boolean isFlashUpdateMsg() {
		return this.isPdo() && this.loopNo == 0 && this.id == 0;
	}
	

}
