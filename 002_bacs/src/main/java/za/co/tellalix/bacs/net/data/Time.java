/*
 * Holds an hour and minute pair that prints as zero-padded "HH:MM"; both values start at -1.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.tools.LharLogger;

public class Time
{
    private static LharLogger logger = new LharLogger(Time.class);

	public int hours = -1;
	public int minutes = -1;
	private Time() {}

	/**
	 * Splits on the colon, so "7:5" gives 7 and 5. A parse error or a missing part is caught and
	 * logged, and any value not yet parsed stays -1: "7" yields hours 7 and minutes -1.
	 */
	public Time(String value)
	{
		String[] parts = value.split(":");
		try
		{
			hours = Integer.parseInt(parts[0]);
			minutes = Integer.parseInt(parts[1]);
		}
		catch (Exception ex)
		{
			logger.writeSevere("Not able to parse time.");
		}
	}
	public Time(int hours, int minutes)
	{
		this.hours = hours;
		this.minutes = minutes;
	}
	
	public void setTime(Time t)
	{
		this.hours = t.hours;
		this.minutes = t.minutes;
	}

	@Override
	public String toString()
	{
		// %02d pads single digits, so 7 and 5 print as "07:05".
		String hoursString = String.format("%02d", this.hours);
		String minString = String.format("%02d", this.minutes);
		String result = hoursString + ":" + minString;
		return result;
	}
}
