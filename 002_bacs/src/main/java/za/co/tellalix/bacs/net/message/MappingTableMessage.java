/*
 * Parses and builds mapping-table messages whose payload depends on counter. With counter 0 the
 * message carries a command and a row count; otherwise it carries a single byte packing channel
 * and row. getBytes writes the same choice into a 16-byte frame after the header.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;

public class MappingTableMessage extends BacsMessage
{
	private static final int AUTO_UPDATE = 0xFF;
	public int cmd = 0;
	public int row_count = 0;
	public int chlp = 0;

	public MappingTableMessage(String logPrefix, String m, int lastIndex, long timestamp) throws MessageFormatException
	{
		super(4, logPrefix, m, lastIndex, timestamp);
		// When counter is 0, the parsed value lands in both row_count and chlp, so either field
		// can be read.
		if(counter == 0)
		{
			try
			{
				int c = Integer.parseInt(msg[3],16);
				row_count = c;
				chlp = c;
			}
			catch (NumberFormatException e)
			{
				throw new MessageFormatException("mtbl, row_count 'format'"	, logPrefix, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e)
			{
				throw new MessageFormatException("mtbl, row_count 'length'", logPrefix, MessageFormatException.ExceptionTypes.FCLoop);
			}
		}
		else
		{
			try
			{
				chlp = Integer.parseInt(msg[3],16);
			}
			catch (NumberFormatException e)
			{
				throw new MessageFormatException("mtbl, chlp 'format'", logPrefix, MessageFormatException.ExceptionTypes.FCLoop);
			}
			catch (StringIndexOutOfBoundsException e)
			{
				throw new MessageFormatException("mtbl, chlpt 'length'", logPrefix, MessageFormatException.ExceptionTypes.FCLoop);
			}
		}

	}

	/**
	 * mapping table auto update
	 * 
	 * @param logPrefix
	 */
	public MappingTableMessage(String logPrefix)
	{
		super(4, logPrefix, 0, 20);
		cmd = 0;
		// 0xFF as a row count marks the auto-update request, and the byte cast keeps it as 0xFF.
		row_count = AUTO_UPDATE;
	}
	
	public MappingTableMessage(String logPrefix, int cmd, int row_count)
	{
		super(4, logPrefix, 0, 20);
		
		this.cmd = cmd;
		this.row_count = row_count;
	}
	/*
	 * formatting for chlp
	 * high nibble is channel + 1
	 * low nibble is row number
	 */
	public MappingTableMessage(String logPrefix, int index, int channel, int rowNumber)
	{
		super(4, logPrefix, index, 20);
		// Channel 2 with row 5 gives (3 << 4) | 5 = 0x35. rowNumber must stay below 16 and channel
		// below 15 to keep the two nibbles apart in the byte.
		chlp = (((channel + 1) << 4) | rowNumber);
	}

	@Override
	public byte[] getBytes()
	{
		byte[] b = new byte[16];
		filHeaderBytes(b);

		// The choice follows counter, not which constructor ran, so cmd and row_count are only
		// written when counter is 0.
		if(counter == 0)
		{
			b[3] = (byte)cmd;
			b[4] = (byte)row_count;
		}
		else
		{
			b[3] = (byte)chlp;
		}
		return b;
	}
	
	
}
