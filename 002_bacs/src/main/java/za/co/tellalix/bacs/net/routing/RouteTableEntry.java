/*
 * Holds one route as a fixed From end and To end built in the constructors, and can copy itself
 * and print itself with channels shown one-based.
 */
package za.co.tellalix.bacs.net.routing;

public class RouteTableEntry implements Cloneable
{
	public final To to;
	public final From from;

	public RouteTableEntry()
	{
		to = new To();
		from = new From();
	}
	public RouteTableEntry(int fromCh, int fromFc, int fromLp, int fromTc, int toCh, int toLp, int toZn)
	{
		// Arguments come in ch, fc, lp, tc order but From takes ch, lp, fc, tc, so they are
		// reordered here; clone relies on this argument order.
		from = new From(fromCh,fromLp,fromFc,fromTc);
		to = new To(toCh,toLp,toZn);
	}
	public RouteTableEntry(int fromCh, int fromLp, int toCh, int toLp, int toZn)
	{
		// The function code and type code are set to -1.
		from = new From(fromCh,fromLp,-1,-1);
		to = new To(toCh,toLp,toZn);
	}

	@Override
	public Object clone()
	{
		return new RouteTableEntry(from.channel, from.functionCode, from.loop, from.typeCode, to.channel, to.loop, to.zone);
	}	
	
	@Override
	public String toString()
	{
		return String.format("From: ch %s,  fc %s, lp %s, tc %s   To: ch %s, lp %s, zn %s"
				, from.channel + 1
				, from.functionCode
				, from.loop
				, from.typeCode
				, to.channel + 1
				, to.loop
				, to.zone);
	}
}
