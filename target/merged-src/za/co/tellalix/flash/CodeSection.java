package za.co.tellalix.flash;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * A run of code bytes that starts at address. The constructor copies the given list into this one.
 */
public class CodeSection extends ArrayList<Byte>{
	
	private final int address;
	
	public CodeSection(int address, List<Byte> code) {
		super(code);
		this.address = address;
	}

	public int getAddress() {
		return address;
	}
	
	@Override
	public String toString() {
    	StringBuffer sb = new StringBuffer();
    	Formatter f = new Formatter(sb);
    	// Same layout as CodeBlock: "@ADDR : " followed by space-separated hex bytes.
    	f.format("@%04X : ",address);
    	for(int i = 0; i < size(); i++) {
			f.format("%02X ",get(i));
		}
		
		return sb.toString();
	}
	

}
