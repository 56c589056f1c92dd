/*
 * Parses and builds a flash-update message carrying a file number, a channel count and the channel
 * being flashed. Parsed fields must be hexadecimal text, and getBytes packs them into a 16-byte
 * frame after the header.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;

public class FlashUpdateMessage extends BacsMessage {
	public char fileNo='0';
	public int chCount=0;
	public int flashChNo=0;

	public FlashUpdateMessage(String logPrefix, String m, int lastIndex, long timestamp) throws MessageFormatException {
		super(3,logPrefix, m, lastIndex, timestamp);
		try{
			// The field must parse as hex, but only its first character is stored, so "A1" passes
			// and fileNo becomes 'A'.
			Integer.parseInt(msg[2],16);//try to parse hex
			fileNo=msg[2].charAt(0);//char works
		} catch (NumberFormatException e) {
			throw new MessageFormatException("fu, fileNo 'format'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		} catch (StringIndexOutOfBoundsException e) {
			throw new MessageFormatException("fu, fileNo 'length'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		}
		try{
			// A failure here or below becomes a MessageFormatException of type FCLoop, with text
			// naming the bad field.
			chCount=Integer.parseInt(msg[3],16);
		} catch (NumberFormatException e) {
			throw new MessageFormatException("fu, chCount 'format'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		} catch (StringIndexOutOfBoundsException e) {
			throw new MessageFormatException("fu, chCount 'length'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		}
		try{
			flashChNo=Integer.parseInt(msg[4],16);
		} catch (NumberFormatException e) {
			throw new MessageFormatException("fu, flashchNo 'format'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		} catch (StringIndexOutOfBoundsException e) {
			throw new MessageFormatException("fu, flashchNo 'length'", logPrefix,
					MessageFormatException.ExceptionTypes.FCLoop);
		}

	}

	public FlashUpdateMessage(int type, String logPrefix, int index, int timeToLive, char fileNo, int chCount, int flashChNo) {
		super(3,logPrefix, index, timeToLive);
		this.fileNo=fileNo;
		this.chCount=chCount;
		this.flashChNo=flashChNo;
	}
	@Override
	public byte[] 	getBytes()
	{
		
		
		byte[] b = new byte[16];
		filHeaderBytes(b);
		// Each value is cut to its low 8 bits: fileNo '7' becomes 0x37, and a chCount of 0x1A3
		// becomes 0xA3.
		b[3]=(byte)fileNo;
		b[4]=(byte)chCount;
		b[5]=(byte)flashChNo;

		return b;
	}
	
}
