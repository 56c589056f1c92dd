/*
 * Builds and parses the routing table message, which has two layouts chosen by the message
 * counter. Counter 0 is a header carrying a command and row count; any other counter is one table
 * row. Parsing reads hex text fields from msg, and getBytes writes the same fields into a 16-byte
 * frame after the header bytes supplied by BacsMessage. The factories give a request header, an
 * update-start header carrying the row count, and row messages whose counter is the caller's uc.
 */
package za.co.tellalix.bacs.net.routing;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.message.BacsMessage;

public class RouteTableMessage extends BacsMessage
{

	public static int ROUTING_TABLE_CMD_REQUEST = 0;
	public static int ROUTING_TABLE_CMD_UPDATE = 1;
	public static int ZONE_NOT_USED = -1;
	
	/**
	 * Only read from an incoming header; getBytes does not send it.
	 */
	public int version = 0;
	
	public int row_count = 0;
	public int row_countMax = 0;

	public int cmd = 0;
	public int ch_from = 0;
	/**
	 * ff when row binding to zone.
	 */
	public int fc_from = 0;
	public int lp_from = 0;
	public int tc_from = 0;
	public int id_from = 0;
	public int ch_to = 0;
	public int lp_to = 0;
	/**
	 * ff when row binding to device id.
	 */
	public int zn_to = 0;

	public RouteTableMessage(String message, String targetHex, int msgCounter, long eoh) throws MessageFormatException
	{
		super(1, message, targetHex, msgCounter, eoh);
		
		// counter, as set by the base constructor, picks the layout: 0 reads the row count from
		// msg[3] and the version from msg[4].
		if (counter == 0)
		{
			try
			{
				row_count = Integer.parseInt( msg[3], 16);
			}
			catch (NumberFormatException e) 
			{
				// Each field failure is rethrown as MessageFormatException naming the field and
				// whether its format or its length was bad.
				throw new MessageFormatException("rtbl, row_count 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, row_count 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				version = Integer.parseInt( msg[4], 16);
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, version 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, version 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
		}
		else
		{
			try
			{
				ch_from = Integer.parseInt( msg[2], 16);
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, ch_from 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, ch_from 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				// One hex byte holds two fields: the high nibble is fc_from and the low nibble is
				// lp_from, so "A3" gives fc_from 10 and lp_from 3.
				int temp = Integer.parseInt( msg[3], 16);
				fc_from = temp >> 4;
				lp_from = temp & 0x0f;
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, fclp_from 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, fclp_from 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				// Same split as above, with the type code in the high nibble and the id in the low
				// nibble.
				int temp = Integer.parseInt( msg[4], 16);
				tc_from = temp >> 4;
				id_from = temp & 0x0f;
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, tcid_from 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, tcid_from 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				ch_to = Integer.parseInt( msg[5], 16);
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, ch_to 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, ch_to 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				lp_to = Integer.parseInt( msg[6], 16);
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, lp_to 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, lp_to 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			
			try
			{
				zn_to = Integer.parseInt( msg[7], 16);
			}
			catch (NumberFormatException e) 
			{
				throw new MessageFormatException("rtbl, zn_to 'format'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e) 
			{
				throw new MessageFormatException("rtbl, zn_to 'length'", message, MessageFormatException.ExceptionTypes.FCLoop);
			}
		}

	}
	
	public RouteTableMessage(String target, int count, int ch_from, int fc_from, int lp_from, int tc_from, int id_from, int ch_to, int lp_to, int zn_to)
	{
		// count becomes the counter that getBytes uses to choose the row layout.
		super(1, target, count, 0x10);
		
		this.ch_from = ch_from;
		this.fc_from = fc_from;
		this.lp_from = lp_from;
		this.tc_from = tc_from;
		this.id_from = id_from;
		this.ch_to = ch_to;
		this.lp_to = lp_to;
		this.zn_to = zn_to;
	}
	
	public RouteTableMessage(String target, int cmd, int rowCount)
	{
		// Header messages always use counter 0.
		super(1, target, 0, 0x10);
		
		this.row_count = rowCount;
		this.cmd = cmd;
	}
	
	public static RouteTableMessage createRouteTableRequest(String target)
	{
		// A request is a header with command 0 and a row count of 0.
		return new RouteTableMessage(target, ROUTING_TABLE_CMD_REQUEST, 0); 
	}
	
	public static RouteTableMessage createRouteTableUpdateStart(String target, int rowCount)
	{
		return new RouteTableMessage(target, ROUTING_TABLE_CMD_UPDATE, rowCount); 
	}
	
	/**
	 * id_from is always sent as 0.
	 */
	public static RouteTableMessage createRouteTableUpdateEntry(String target, int uc, RouteTableEntry row)
	{
		// uc must not be 0, or the row would be encoded as a header. A row's zone of ZONE_NOT_USED
		// (-1) is sent as 0xFF, the value for rows bound to a device id.
		return new RouteTableMessage(target, uc, row.from.channel, row.from.functionCode, row.from.loop, row.from.typeCode, 0, row.to.channel, row.to.loop, row.to.zone); 
	}
	
	@Override
	public byte[] getBytes()
	{
		// Bytes that are not written below stay 0.
		byte[] result = new byte[0x10];
		// The base class fills the header part first; the fields below are written from offset 3
		// on.
		filHeaderBytes(result);

		if (counter == 0)
		{
			result[0x03] = (byte) cmd;
			// Only the low 8 bits of the row count are kept, so 300 is sent as 44.
			result[0x04] = (byte) row_count;
		}
		else
		{
			result[0x03] = (byte) ch_from;
			// Reverses the nibble split done in parsing: fc_from 10 and lp_from 3 give 0xA3. Each
			// part must stay within 0 to 15, or bits spill into the other field or are lost.
			result[0x04] = (byte) ((fc_from << 4) | lp_from);
			result[0x05] = (byte) ((tc_from << 4) | id_from);
			result[0x06] = (byte) ch_to;
			result[0x07] = (byte) lp_to;
			result[0x08] = (byte) zn_to;
		}
		return result;
	}
	
}
