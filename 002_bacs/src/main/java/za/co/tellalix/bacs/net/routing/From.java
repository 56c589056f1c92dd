/*
 * A plain value holder. The no-argument constructor leaves all four fields at -1, and the other
 * constructor sets all four.
 */
package za.co.tellalix.bacs.net.routing;

/**
 * The source end of a route: channel, loop, function code and type code. Values not given are -1.
 */
public class From
{
	public int channel = -1;
	public int loop = -1;
	public int functionCode = -1;
	public int typeCode = -1;

	public From()
	{
	}

	public From(int channel, int loop, int functionCode, int typeCode)
	{
		this.channel = channel;
		this.loop = loop;
		this.functionCode = functionCode;
		this.typeCode = typeCode;
	}
}
