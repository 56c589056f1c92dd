/*
 * The two-value constructor leaves zone at -1; the three-value one chains to it and then sets
 * zone.
 */
package za.co.tellalix.bacs.net.routing;

/**
 * The target end of a route: channel, loop and zone. Values not given are -1.
 */
public class To
{
	public int channel = -1;
	public int loop = -1;
	public int zone = -1;

	public To()
	{
	}

	public To(int channel, int loop)
	{
		this.channel = channel;
		this.loop = loop;
	}

	public To(int channel, int loop, int zone)
	{
		this(channel, loop);
		this.zone = zone;
	}
}
