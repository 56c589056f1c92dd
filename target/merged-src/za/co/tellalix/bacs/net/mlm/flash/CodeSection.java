package za.co.tellalix.bacs.net.mlm.flash;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class CodeSection implements Comparable<CodeSection>
{
	private final int address; 
	private final List<Byte> code;
	public CodeSection(int a,List<Byte> list)
	{
		address = a;
		code = new ArrayList<Byte>(list);
	}
	public CodeSection(int a)
	{
		address = a;
		code = new ArrayList<Byte>();
	}
	public int getAddress()
	{
		return address;
	}
	/**
	 * The end is exclusive: a section at 0x1000 with 16 bytes ends at 0x1010.
	 */
	public int getEndAddress()
	{
		return address + code.size();
	}
	/**
	 * Returns the live list, so changes to it also change the size and end address.
	 */
	public List<Byte> getCode()
	{
		return code;
	}
	@Override
	public String toString()
	{
		StringBuffer bufStr = new StringBuffer();
		Formatter formatter = new Formatter(bufStr);
		formatter.format("@%04X -> @%04X [%d] : ", address, getEndAddress(), getSize());
		for(int i = 0 ; i < code.size(); i++)
		{
			formatter.format("%02X ", code.get(i));
		}
		formatter.close();
		return bufStr.toString();		
	}
	public int getSize()
	{
		return code.size();
	}
	@Override
	public int compareTo(CodeSection o)
	{
		// Sorts sections by ascending start address.
		return getAddress() - o.getAddress();
	}
}
