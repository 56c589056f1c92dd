/*
 * Holds route entries that link a from channel and loop to a to channel and loop. Given a loop, it
 * answers which loops or which zone it is linked to, treating each link as usable in both
 * directions. It also gives deep copies, a duplicate check and a multi-line text dump.
 */
package za.co.tellalix.bacs.net.routing;

import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.bacs.net.mlm.Zone;

public class RouteTable extends ArrayList<RouteTableEntry>
{
	public List<To> GetZoneLoops(int chNo, int loopNo)
	{
		List<To> result = new ArrayList<To>();
		
		for (RouteTableEntry rte : this)
		{
			// Both ends are checked, so an entry whose two ends are the same loop adds that loop
			// twice.
			if (rte.from.channel == chNo && rte.from.loop == loopNo)
				result.add(new To(rte.to.channel, rte.to.loop));
			if (rte.to.channel == chNo && rte.to.loop == loopNo)
				result.add(new To(rte.from.channel, rte.from.loop));
		}
		
		return result;
	}
	
	public int getAttachedZoneNumber(int addr)
	{
		// Zone first reduces the address to its channel and loop. The first entry touching that
		// loop wins, and -1 means no entry does.
		int chNo = Zone.getChannelNumber(addr);
		int loop = Zone.getLoopNumber(addr);
		
		for (RouteTableEntry rte : this)
		{
			if (rte.from.channel == chNo && rte.from.loop == loop)
				return Zone.getZoneNumberFromChAndLoop(rte.to.channel, rte.to.loop);
			else
			if (rte.to.channel == chNo && rte.to.loop == loop)
				return Zone.getZoneNumberFromChAndLoop(rte.from.channel, rte.from.loop);
		}
		return -1;
	}
	
	@Override
	public Object clone()
	{
		RouteTable result = new RouteTable();
		
		for (RouteTableEntry rte : this)
			result.add((RouteTableEntry) rte.clone());
		return result;
	}
	
	public boolean isDuplicate(RouteTableEntry rte)
	{
		// Loops and the from function code are not compared; only the two channels, the from type
		// code and the to zone decide.
		for (RouteTableEntry r : this)
			if (r.from.channel == rte.from.channel
					&& r.to.channel == rte.to.channel
					&& r.from.typeCode == rte.from.typeCode
					&& r.to.zone == rte.to.zone)
				return true;
		return false;
	}
	
	@Override
	public String toString()
	{
		String result = "rt size = " + size() + "\r\n"; 
		for (RouteTableEntry rte : this)
			result += rte.toString() + "\r\n";
		// Drops the trailing CRLF; with no entries this removes the header's own CRLF.
		return result.substring(0, result.length()-2);
	}

}
