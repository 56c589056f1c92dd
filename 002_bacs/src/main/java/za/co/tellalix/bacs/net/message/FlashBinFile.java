/*
 * Collects flash image bytes in memory and then reads them back. The first read of any kind
 * freezes the written bytes into an input stream, and after that every write throws
 * IllegalStateException.
 */
package za.co.tellalix.bacs.net.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.tools.LharLogger;

public class FlashBinFile
{
	private ByteArrayOutputStream outputStream;
	private ByteArrayInputStream inputStream;
	private static LharLogger logger = new LharLogger(FlashBinFile.class);
	
	public FlashBinFile(int capacity)
	{
		outputStream = new ByteArrayOutputStream(capacity);
	}
	
	public void write(MicroMessage msg)
	{
		if(inputStream == null)
		{
			byte[] b = msg.getBytes();
			// Only the first 14 bytes of the message are kept. A shorter byte array makes the
			// stream throw IndexOutOfBoundsException.
			outputStream.write(b, 0, 0 + 14);
		}
		else
		{
			throw new IllegalStateException("Cannot write after read has stared");
		}
	}
	
	public void write(byte[] b)
	{
		if(inputStream == null)
		{
			outputStream.write(b, 0, b.length);
		}
		else
		{
			throw new IllegalStateException("Cannot write after read has stared");
		}
	}
	
	public int read(byte[] b)
	{
		if(inputStream == null)
		{
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		}
		
		try
		{
			return inputStream.read(b);
		}
		catch (IOException e)
		{
			return 0;
		}
	}
	
	public int read()
	{
		if(inputStream == null)
		{
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		}
		
		return inputStream.read();
	}
	
	/**
	 * Returns only what is left unread: after 10 of 30 bytes were read, the array holds the last
	 * 20.
	 */
	public byte[] readAll()
	{
		if(inputStream == null)
		{
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());
		}
		
		byte[] b = new byte[inputStream.available()];
		try
		{
			inputStream.read(b);
		}
		catch (IOException e)
		{
			b = null;
		}
		return b;
	}

}
