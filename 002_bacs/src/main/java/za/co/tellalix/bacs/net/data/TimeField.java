/*
 * Encodes a time field as two packed-decimal bytes, hours then minutes, and decodes them back into
 * the "HH:MM" string held by TimeData. Encoding goes through the Time parsed from that string;
 * decoding seeks to the field offset, reads two bytes and stores the formatted result.
 */
package za.co.tellalix.bacs.net.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

@XmlRootElement
public class TimeField extends DataField<TimeField, TimeData>
{
    private static LharLogger logger = new LharLogger(TimeField.class);

	public TimeField(String description, int offset, int length, boolean readOnly, TimeData data)
	{
		super(description, offset, length, readOnly, data);
	}
	public TimeField() {}

	public TimeField copyOf()
	{
		return new TimeField(getDescription(), getOffset(), getSize(), isReadOnly(), (TimeData)getData().copyOf());
	}

	/**
	 * Writes at the buffer's current position, whereas decode seeks to the field offset itself.
	 */
	public void encode(ByteBuffer data)
	{
		byte hrb = getHoursByte();
		byte minb = getMinutesByte();
		data.put(hrb);
		data.put(minb);
	}

	/**
	 * Each byte is printed as two hex digits and read back as decimal, so 0x23 gives 23. A hex
	 * letter, as in 0x2A, makes that parse fail, and the failed value and any not yet parsed stay
	 * 0.
	 */
	public void decode(ByteBuffer data)
	{
		data.position(getOffset());
		String hrByteStr = String.format("%02x", data.get());
		String minByteStr = String.format("%02x", data.get());
		int hoursInt = 0;
		int minsInt = 0;
		try
		{
			hoursInt = Integer.parseInt(hrByteStr);
			minsInt = Integer.parseInt(minByteStr);
		}
		catch (NumberFormatException e)
		{
		}
		Time time = new Time(hoursInt, minsInt);
		if (!minByteStr.equals("00"))
		{
		}
		getData().sextValue(time.toString());
	}

	private byte getHoursByte()
	{
		// The decimal digits are read as hex, so hour 23 becomes byte 0x23 and hour 9 becomes
		// 0x09.
		String hourString = Integer.toString(getData().getTime().hours);
		byte result = Byte.parseByte(hourString, 16); // 2 digit hex
		return result;
	}

	private byte getMinutesByte()
	{
		String minString = Integer.toString(getData().getTime().minutes);
		byte result = Byte.parseByte(minString, 16); // 2 digit hex
		return result;
	}

	/**
	 * Sets only year, month, day, hour, minute and second; the rest of the current instant, such
	 * as milliseconds, is kept.
	 */
	public static Date createDate(int hours, int mins)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 0); // just initializing
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 0);
		c.set(Calendar.HOUR_OF_DAY, hours); // hours from 0~23 (24 hours)
		c.set(Calendar.MINUTE, mins);
		c.set(Calendar.SECOND, 0);
		return c.getTime();
	}

	public static Time createTime(int hours, int mins)
	{
		Time elem = new Time(hours, mins);
		return elem;
	}

	/**
	 * Deep-copies through in-memory XML serialization; on a JAXB or I/O failure it prints the
	 * stack trace and returns null.
	 */
	public TimeField clone(String timeFieldDesc)
	{
		try
		{
			return (TimeField)LharXmlSerializer.cloneUsingMemory(TimeField.class, this);
		} catch (JAXBException | IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
}
