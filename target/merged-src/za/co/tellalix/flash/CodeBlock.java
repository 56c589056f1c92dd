package za.co.tellalix.flash;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class CodeBlock extends ArrayList<Byte>{
	
	private final int address;
	
	public CodeBlock(int address, List<Byte> data) {
		super(data);
		this.address = address;
	}	
	
	/**
	 * Every slot starts as 0xFF, so positions the caller never overwrites keep that value.
	 */
	public CodeBlock(int address, int size) {
		super(size);
		while(size > 0){
			add((byte)0xFF);
			size--;
		}
		this.address = address;
	}	
	
	public int getAddress() {
		return address;
	}
	
	@Override
	public String toString() {
    	StringBuffer sb = new StringBuffer();
    	Formatter f = new Formatter(sb);
    	// The address is printed with at least four hex digits, e.g. 0x1A0 gives "@01A0 : ".
    	f.format("@%04X : ",address);
    	for(int i = 0; i < size(); i++) {
			f.format("%02X ",get(i));
		}
		
		return sb.toString();
	}
}
