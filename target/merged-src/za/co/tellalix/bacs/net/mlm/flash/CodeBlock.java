package za.co.tellalix.bacs.net.mlm.flash;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class CodeBlock extends ArrayList<Byte>
{
	private final int address; 
	public CodeBlock(int a,@SuppressWarnings("hiding") List<Byte> list)
	{
		super(list);
		address = a;
	}
	/**
	 * Creates s bytes filled with 0xFF. The parser overwrites only the leading bytes, so a short
	 * final block keeps 0xFF padding.
	 */
	public CodeBlock(int a, int s)
	{
		super(s);
		while(s > 0)
		{
			add((byte) 0xff);
			s--;
		}
		address = a;
	}
	public int getAddress()
	{
		return address;
	}
	@Override
	public String toString()
	{
		StringBuffer bufStr = new StringBuffer();
		Formatter formatter = new Formatter(bufStr);
		// The address is printed with at least four hex digits.
		formatter.format("@%04X : ", address);
		for(int i = 0 ; i < this.size(); i++)
		{
			formatter.format("%02X ", this.get(i));
		}
		return bufStr.toString();		
	}
}
