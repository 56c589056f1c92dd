package za.co.tellalix.bacs.net.data;

import java.io.UnsupportedEncodingException;

public class LharByteArray {
	
	
	
		/**
		 * Starts empty, so a default instance prints as an empty string.
		 */
		public byte[] bytes = new byte[0];
		
		public LharByteArray() {
			
		}
	
		public LharByteArray(byte[] bytes) {
		
			this.bytes = bytes;
		}
		
		@Override
		public String toString(){
				
			
			String str ="";
			
			try {
				// Malformed UTF-8 becomes replacement characters rather than an exception; a null
				// array throws here.
				str =  new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
			 str = "";
			}
			
			return str;
		}

}
