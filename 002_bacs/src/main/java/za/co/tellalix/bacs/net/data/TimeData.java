/*
 * Stores a time as its "HH:MM" string, together with minimum and maximum Time bounds that are
 * required XML elements.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

public class TimeData extends Data<String>
{
	@XmlElement(required = true)
	private Time minTime;
	@XmlElement(required = true)
	private Time maxTime;
	
	public TimeData(String value, Time minTime, Time maxTime)
	{
		super(value);
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	public TimeData() {}

	/**
	 * Parses a new Time from the stored string on every call, so changing the returned object
	 * leaves the stored value as it was.
	 */
	public Time getTime()
	{
		Time time = new Time(gextValue());
		return time;
	}

	public Time getMinTime()
	{
		return this.minTime;
	}
	
	public Time getMaxTime()
	{
		return this.maxTime;
	}
	
	@Override
	public void sextValue(String value)
	{
		this.value = value;
	}

	/**
	 * The copy gets the same string and the same min and max Time objects, not copies of them.
	 */
	@Override
	public Data<String> copyOf()
	{
		Time time = new Time(gextValue());

		Time minTime = this.getMinTime();
		Time maxTime = this.getMaxTime();
		return new TimeData(gextValue(), minTime, maxTime);
	}

}
