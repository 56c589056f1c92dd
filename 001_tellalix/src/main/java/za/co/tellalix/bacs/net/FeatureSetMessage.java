/*
 * A receive-only message built through BacsMessage with the constant 2; getBytes throws
 * IllegalStateException, so it cannot be sent.
 */
package za.co.tellalix.bacs.net;

public class FeatureSetMessage extends BacsMessage{


	public FeatureSetMessage(String s, String src_addr, int chNo, long diff) throws MessageFormatException{
		super(2,s,src_addr,chNo,diff);
	}
	
	@Override
	public byte[] getBytes() {
		throw new IllegalStateException("This message is a receve message only. It can not be sent");
	}

}
