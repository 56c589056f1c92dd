/*
 * Carries a file number, a channel count and a channel number for a flash update, with the
 * constant 3 passed to BacsMessage. It is either parsed from a received string by reading three
 * hex fields of the inherited msg array, or built from values to send. getBytes places the three
 * values into a 16-byte frame after the common header.
 */
package za.co.tellalix.bacs.net;

public class FlashUpdateMessage  extends BacsMessage{   
    
    public char fileNo = '0';
    public int chCount = 0;
    public int flashchNo = 0;
    
    
    public FlashUpdateMessage(String s,String src_addr,int chNo,long diff) 
    throws MessageFormatException {
    	super(3,s,src_addr,chNo,diff);
        try {
            // Integer.parseInt will throw a NumberFormatException
            // before we set anything.
            Integer.parseInt(msg[2],16);
            // The whole field must parse as hex, but only its first character is kept; for
            // example, "1F" passes and yields fileNo '1'.
            fileNo = msg[2].charAt(0);
        }catch(NumberFormatException nfe) {
            throw new MessageFormatException("fu, fileNo 'format'", s , MessageFormatException.ExceptionTypes.FCLoop);
        } catch (StringIndexOutOfBoundsException e) {
        	throw new MessageFormatException("fu, fileNo 'length'", s , MessageFormatException.ExceptionTypes.FCLoop);
		}
        try {
            // Integer.parseInt will throw a NumberFormatException
            // before we set anything.
            int i =  Integer.parseInt(msg[3],16);
            chCount = i;
        }catch(NumberFormatException nfe) {
            throw new MessageFormatException("fu, chCount 'format'", s , MessageFormatException.ExceptionTypes.FCLoop);
        } catch (StringIndexOutOfBoundsException e) {
        	throw new MessageFormatException("fu, chCount 'length'", s , MessageFormatException.ExceptionTypes.FCLoop);
		}
        try {
            // Integer.parseInt will throw a NumberFormatException
            // before we set anything.
            int i =  Integer.parseInt(msg[4],16);
            flashchNo = i;
        }catch(NumberFormatException nfe) {
            throw new MessageFormatException("fu, flashchNo 'format'", s , MessageFormatException.ExceptionTypes.FCLoop);
        } catch (StringIndexOutOfBoundsException e) {
        	throw new MessageFormatException("fu, flashchNo 'length'", s , MessageFormatException.ExceptionTypes.FCLoop);
		}
        
    }
    
    
    public FlashUpdateMessage(int type, String dest_addr,int cnt,int chNo, 
    char fileNo , int chCount , int flashchNo) {
    	super(3,dest_addr,cnt,chNo);
    	this.fileNo = fileNo;
    	this.chCount = chCount;
    	this.flashchNo = flashchNo;
    }
    
    
    public byte[] getBytes() {
        byte[] bytes = new byte[16];
        this.filHeaderBytes(bytes);
		// Each value is cast to a single byte, so values above 255 wrap: chCount 260 becomes 4.
		// These writes come after filHeaderBytes and override whatever it put at indexes 3 to 5.
		bytes[3] = (byte)fileNo;
		bytes[4] = (byte)chCount;
		bytes[5] = (byte)flashchNo;
        return bytes;
    }   
    
 }
