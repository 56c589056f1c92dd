/*
 * Builds and parses mapping-table messages of type 4. An incoming frame's fourth field is read as
 * hex, and outgoing frames are written as 16 bytes. When counter is 0, that field is a row count;
 * otherwise it is a packed channel/loop byte.
 */
package za.co.tellalix.bacs.net;

public class MappingTableMessage extends BacsMessage {
	public int cmd = 0;
	public int row_count = 0;
	public int chlp = 0;
	private static final int AUTO_UPDATE = 0xff;

	public MappingTableMessage(String rawMsg, String src_addr, int chNo, long diff) throws MessageFormatException {
		super(4, rawMsg, src_addr, chNo, diff);
		if(counter == 0) try {
			// The hex field is stored in both row_count and chlp, so "1a" gives 26 in each.
			chlp = row_count = Integer.parseInt(msg[3], 16);;
		} catch(NumberFormatException nfe) {
			throw new MessageFormatException("mtbl, row_count 'format'", rawMsg, MessageFormatException.ExceptionTypes.FCLoop);
		} catch(StringIndexOutOfBoundsException e) {
			throw new MessageFormatException("mtbl, row_count 'length'", rawMsg, MessageFormatException.ExceptionTypes.FCLoop);				
		} else try {
			chlp = Integer.parseInt(msg[3], 16);
		} catch(NumberFormatException nfe) {
			throw new MessageFormatException("mtbl, chlp 'format'", rawMsg, MessageFormatException.ExceptionTypes.FCLoop);
		} catch(StringIndexOutOfBoundsException e) {
			throw new MessageFormatException("mtbl, chlpt 'length'", rawMsg, MessageFormatException.ExceptionTypes.FCLoop);				
		}
	}
	
	public MappingTableMessage(String dst_addr) {
		super(4, dst_addr, 0, 20);
		cmd = 0;
		row_count = AUTO_UPDATE;
	}
	
	public MappingTableMessage(String dst_addr, int cmd, int row_count) {
		super(4, dst_addr, 0, 20);
		this.cmd = cmd;
		this.row_count = row_count;
	}
	
	public MappingTableMessage(String dst_addr, int entryNo, int ch, int loop) {
		super(4, dst_addr, entryNo, 20);
		// The channel plus one goes in the high nibble and the loop in the low nibble, so ch 0
		// with loop 3 gives 0x13. A loop above 15 spills into the channel bits.
		chlp = ((ch+1) << 4) | loop;
	}

	@Override
	public byte[] getBytes() {
		byte[] bytes = new byte[16];
		
		filHeaderBytes(bytes);
		
		// The casts keep only the low 8 bits of each field. Buffer bytes not written here or by
		// the header keep Java's default zero.
		if(counter == 0) {
			bytes[3] = (byte)cmd;
			bytes[4] = (byte)row_count;
		} else {
			bytes[3] = (byte)chlp;
		}
		
		return bytes;
	}	

}
