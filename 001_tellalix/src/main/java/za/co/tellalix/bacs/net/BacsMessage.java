/*
 * Abstract base for the messages exchanged with the interface. It holds the channel, counter,
 * header bits, addresses, timestamps and the received string split on spaces. createMessage reads
 * a channel number from the first token of a hex string and calls the matching subclass
 * constructor. The receive constructor stores the string and parses the counter from the second
 * token, while the transmit constructor takes destination, counter and channel directly.
 * Subclasses build their wire form in getBytes, using filHeaderBytes for the first three bytes.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;

/**
 * Base class for all messages to and from the Bacs POWER interface
 * @see MicroMessage
 * @see FeatureSetMessage
 * @see FlashUpdateMessage
 * @see MappingTableMessage
 * @see RouteTableMessage
 */

public abstract class BacsMessage  implements Serializable
{
	
	private static final long serialVersionUID = -6845004401187521109L;
	/**
	 * Values for gMsgType, which isType_MM and isType_RT compare against.
	 */
	public static final int TYPE_MM = 0;
	public static final int TYPE_RT = 1;
	public static final int TYPE_FS = 2;
	public static final int TYPE_FU = 3;
	public static final int TYPE_MT = 4;

	/**
	 * The only channel values that createMessage turns into MicroMessage and that setChannel
	 * accepts.
	 */
	public static final int CHANNEL_1 = 0;
	public static final int CHANNEL_2 = 1;
	public static final int CHANNEL_3 = 2;
	public static final int CHANNEL_4 = 3;

	/**
	 * Set from the diff argument of the receive constructor; kept apart from the wall-clock
	 * receive and transmit times below.
	 */
	private long gSequenceTimestamp = 0L;
	public String inputString;	
	public String[] msg;			// The received message
	public String dst;				// Destination address string
	public String src;
	/**
	 * Both start at the time the object is created; setTxTimestamp later moves the transmit time
	 * to the moment it is called.
	 */
	private long gRxTimestamp = System.currentTimeMillis();
	private long gTxTimestamp = System.currentTimeMillis();
	
	/**
	 * 2-bit channel number (0-3)
	 */
	public int channel = 0;			// Channel no. (0-3)
	public int counter = 0;			// 1-byte counter
	public int gMsgType;
	
	// Message type (0-7)
	
	// 0 = Normal	
	// 1 = Reserved
	// 2 = Start a batch After successful transmission, an acknowledgement will be returned from the destination (Bacs Meaning: message is part of a short batch, please queue it. More batched messages will follow.)
	// 3 = Ignore
	// 4 = End of batch After successful transmission, an acknowledgement will be returned from the destination (Bacs Meaning: message is part of a short batch, please proceed with queued messages.)
	// 5 = Reserved
	// 6 = Reserved
	// 7 = Unused (Bacs Meaning: command code, used internally, for relay, multicast, etc)  These messages are consumed/processed on receipt and are not put on the network

	public static final int HDR_NORMAL = 0;
	public static final int HDR_BATCH_START = 2;
	public static final int HDR_BATCH_END = 4;
	
	/**
	 * Defaults to 0xF0: the high four bits are set and the low four are clear, ready for
	 * setHeaderBit.
	 */
	public byte header_bits = (byte) ((1 << 7) | (1 << 6) | (1 << 5) | (1 << 4));  // 4 high bits set

	/**
	 * Public factory method which determines the message type from the first few characters,
	 * and returns the correct implementation.
	 * @param s Hex encoded Bacs message String
	 * @param src_addr Source address string
	 * @return a BacsMessage or subtype object
	 * @throws MessageFormatException
	 */
	public static BacsMessage createMessage(String s, String src_addr, long diff) throws MessageFormatException
	{
		BacsMessage m = null;
		int chNo;
		
		// The string must split into more than three space-separated tokens; anything shorter is
		// rejected as malformed.
		String[] sa = s.split(" ");
		if (sa.length > 3)
		{
			try
			{
				// Characters 2 and 3 of the first token are read as hex, so a first token of
				// "FF14" gives 0x14 and a MappingTableMessage. A first token shorter than four
				// characters throws StringIndexOutOfBoundsException, which is not caught here.
				chNo =  Integer.parseInt( sa[0].substring(2, 4), 16);
			}
			catch (NumberFormatException nfe)
			{
				throw new MessageFormatException("Malformed string \"" + s + "\"");
			}
			
				// Channels 0 to 3 mean a MicroMessage; 0x10, 0x14, 0x1e and 0xff each select
				// another subclass, and any other value is refused.
				switch (chNo)
				{
					case CHANNEL_1 :	// micromessage on channel 0
					case CHANNEL_2 :	// micromessage on channel 1
					case CHANNEL_3 :	// micromessage on channel 2
					case CHANNEL_4 :	// micromessage on channel 3
		
						m = new MicroMessage(s, src_addr, chNo, diff);
						break;
					case 0x10 :	// routetablemessage on channel 0x10				
		 				m = new RouteTableMessage(s, src_addr, chNo, diff);
						break;
					case 0x14 :	// Mappingtablemessage on channel 0x14
						m = new MappingTableMessage(s, src_addr, chNo, diff);
						break;
					case 0x1e :	// Flashupdatemessage on channel 0x1e
						m = new FlashUpdateMessage(s, src_addr, chNo, diff);
						break;
					case 0xff :	// Featuresetmessage on channel 0xff 
						m = new FeatureSetMessage(s, src_addr, chNo, diff);
						break;
					default:
						throw new MessageFormatException("Unknown message type. Channel no: " + chNo);
					
				}
				return m;
		}
		else
			throw new MessageFormatException("Malformed string \"" + s + "\"");
	}

	/** 
	 * Constructor for received messages
	 * @param s Hex encoded Bacs message String
	 * @param src_addr Source address string
	 */
	public BacsMessage(int type, String s, String src_addr, int chNo, long diff) throws MessageFormatException
	{
		gMsgType = type;
		inputString = s;
		msg = s.split(" ");
		src = src_addr;
		channel = chNo;
		// The diff argument becomes the sequence timestamp, not the receive time.
		setTimestamp(diff);

		try
		{
			// The second token is parsed as hex, so "2A" gives a counter of 42. createMessage
			// guarantees that this token exists.
			counter = Integer.parseInt(msg[1],16);
		}
		catch (NumberFormatException nfe)
		{
			throw new MessageFormatException("counter, counter 'format'", s, MessageFormatException.ExceptionTypes.UnDefined);
		}
	}
	
	/** 
	 * Constructor for messages to be transmitted
	 * @param dest_addr The destination address
	 * @param cnt The message counter
	 */
	public BacsMessage(int type, final String dest_addr, final int cnt, final int chNo)
	{
		// msg stays null for outgoing messages, so getStrings throws on them.
		gMsgType = type;
		dst = dest_addr;
		channel= chNo;
		counter = cnt;
	}

	/**
	 * Returns the binary representation of the message.
	 */
	public abstract byte[] getBytes();
	
	public boolean isValid()
	{
		return true;
	}
	
	public void setTimestamp(long pSequenceTimestamp)
	{
		gSequenceTimestamp = pSequenceTimestamp;
	}

	public long getTimestamp()
	{
		return gSequenceTimestamp;
	}

	public void setDest(String pDest)
	{
		dst = pDest;
	}

	public String getDest()
	{
		return dst;
	}

	public void setChannel(int pChannel)
	{
		// Only 0 to 3 are accepted, although the receive constructor may store larger channel
		// numbers such as 0x10 directly.
		if ((pChannel >= 0) && (pChannel <= 3))
			channel = pChannel;
		else
			throw new IllegalArgumentException("Invalid channel [" + pChannel + "]");
	}

	public void setSource(String pSource)
	{
		src = pSource;
	}
	
	public String getSource()
	{
		return src;
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	public void setRxTimestamp(long pRxTimestamp)
	{
		gRxTimestamp = pRxTimestamp;
	}

	public long getRxTimestamp()
	{
		return gRxTimestamp;
	}

	public long getTxTimestamp()
	{
		return gTxTimestamp;
	}
	
	public void setTxTimestamp()
	{
		gTxTimestamp = System.currentTimeMillis();
	}
	
	public int getMsgType()
	{
		return gMsgType;
	}
	
	public void setMsgType(int mcuType)
	{
		gMsgType = mcuType;
	}
	
	/** 
	 * Returns true if this is an instance of MicroMessage
	 */
	public boolean isType_MM()
	{
		if (gMsgType == TYPE_MM)
			return true;
		return false;
	}

	/** 
	 * Returns true if this is an instance of RouteTableMessage
	 */
	public boolean isType_RT()
	{
		if (gMsgType == TYPE_RT)
			return true;
		return false;
	}

	/**
	 * Set one of the 4 least significant bits of the header
	 */
	public void setHeaderBit(int pBitNum)
	{
		// Example: on the default 0xF0, setHeaderBit(2) gives 0xF4. Bits 4 to 7 cannot be set this
		// way.
		if (pBitNum >= 0 && pBitNum <= 3)
			header_bits |= (1 << pBitNum);
		else
			throw new IllegalArgumentException("Invalid bit number in header [" + pBitNum + "]");
	}

	/**
	 * Turn all header bits off
	 */
	public void clearHeaderBits()
	{
		// Clears the four high bits too, so header_bits is 0 until bits are set again.
		header_bits = 0;
	}
	
	/**
	 * Returns the String array if it was received from the interface, otherwise throws IllegalStateException
	 */
	public String[] getStrings()
	{
		// These strings contain the split original String.
		if (msg != null)
		{
			// The same array is returned each time, so changes made by a caller show up in later
			// calls.
			return msg;
		}
		else
			throw new IllegalStateException("Message not created with String constructor.");
		
	}
	
	public String toString()
	{
		// A fixed label, and deCode below returns an empty string; both carry no message content
		// unless a subclass overrides them.
		String s = "BacsMessage";
		return s;
		
	}
	
	public String deCode()
	{
		String s = "";
		return s;
	}
	
	public String getInputString()
	{
		return inputString;
	}

	public int getCounter()
	{
		return counter;
	}

	/**
	 * Utility method for subclasses
	 */
	protected void filHeaderBytes(byte[] bytes)
	{
		// Byte 0 holds the header bits, and bytes 1 and 2 hold the low eight bits of channel and
		// counter, so a counter of 300 is written as 44. The array must have at least three
		// elements.
		bytes[0] = header_bits;
		bytes[1] = (byte) channel;
		bytes[2] = (byte) counter;
	}

}
