/*
 * Represents one controller-bus frame as a function code, loop, type, id, up to eight data bytes
 * and a 16-bit CRC. Incoming frames are parsed from msg, which the BacsMessage superclass
 * constructor fills from the raw line. Outgoing frames are built from values through the factories
 * and buildSdoReqs, and getBytes packs a frame into a 16-byte buffer. Predicates sort frames by
 * function code, match and matchToSdoRsp pair frames, and deCode renders readable text that hands
 * most process data to PdoTypes. Static helpers convert temperatures and pack or unpack
 * little-endian, big-endian, BCD and text fields inside int data arrays.
 */
package za.co.tellalix.bacs.net;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.MessageFormatException.ExceptionTypes;

public class MicroMessage extends BacsMessage {
    private static final long serialVersionUID = 724271812309706791L;
    /**
     * High nibble of the first header byte, normally one of the FC_ constants below; a parsed
     * value from 8 to 15 is reported as unknown by deCode.
     */
    public int functionCode;
    public int loopNo;
    /**
     * High nibble of the second header byte, with id as its low nibble, so a parsed value of
     * either lies from 0 to 15.
     */
    public int typeCode;
    public int id;
    public int dataLen;
    /**
     * Unsigned byte values from 0 to 255, one per element; parsing makes its length equal dataLen,
     * and isValid checks that the two still agree.
     */
    public int data[];
    /**
     * Assembled high byte first from the last field; isValid only checks its range.
     */
    public int crc;

    /**
     * Codes as carried in the high nibble; isPodo treats the contiguous block FC_PDO1 to FC_PDO4
     * (2 to 5) as process data.
     */
    public static final int FC_MC = 0;
    public static final int FC_POLL = 1;
    public static final int FC_PDO1 = 2;
    public static final int FC_PDO2 = 3;
    public static final int FC_PDO3 = 4;
    public static final int FC_PDO4 = 5;
    public static final int FC_SDO_RQ = 6;
    public static final int FC_SDO_RS = 7;

    /**
     * Parses msg after the superclass has split the line: msg[2] holds the two header bytes,
     * msg[3] the length, msg[4] the data and msg[5] the CRC, all in hex. Each field failure is
     * rethrown as MessageFormatException tagged with that field's ExceptionTypes value, which
     * tells which part was malformed.
     */
    public MicroMessage(String s, String mcaddress, int chNo, long msgtime) throws MessageFormatException
    {
        super(0, s, mcaddress, chNo, msgtime);
        try
        {
            // Example: header "63" gives 0x63, so functionCode 6 (FC_SDO_RQ) and loopNo 3.
            int t_int = Integer.parseInt(msg[2].substring(0, 2), 16);
            functionCode = t_int >> 4;
            loopNo = t_int & 0xF;
        } catch (NumberFormatException nfe)
        {
            throw new MessageFormatException("functionCode, loopNo 'format'", s, ExceptionTypes.FCLoop);
        } catch (StringIndexOutOfBoundsException nfe)
        {
            throw new MessageFormatException("functionCode, loopNo 'length'", s, ExceptionTypes.FCLoop);
        }
        try
        {
            // Same split for the next byte: "A5" gives typeCode 10 and id 5.
            int t_int = Integer.parseInt(msg[2].substring(2, 4), 16);
            typeCode = t_int >> 4;
            id = t_int & 0xF;
        } catch (NumberFormatException nfe)
        {
            throw new MessageFormatException("id, typeCode 'format'", s, ExceptionTypes.IdTc);
        } catch (StringIndexOutOfBoundsException nfe)
        {
            throw new MessageFormatException("id, typeCode 'length'", s, ExceptionTypes.IdTc);
        }

        try
        {
            dataLen = Integer.parseInt(msg[3], 16);
        } catch (NumberFormatException nfe)
        {
            throw new MessageFormatException("dataLen 'format'", s, ExceptionTypes.Len);
        }
        // parseInt accepts a leading minus sign, so a negative length is rejected here instead of
        // failing at the array allocation.
        if (dataLen < 0)
        {
            throw new MessageFormatException("dataLen 'length'", s, ExceptionTypes.Len);
        }
        // Two hex characters per byte, so "0102AB" holds three bytes and a dataLen of 4 is
        // rejected; with dataLen 0, msg[4] is never read and data stays empty.
        if ((dataLen > 0) && (dataLen > msg[4].length() / 2))
        {
            throw new MessageFormatException("data["+(msg[4].length() / 2)+"] 'length'", s, ExceptionTypes.Data);
        }
        data = new int[dataLen];
        int i = 0;
        for (i = 0; i < dataLen; i++)
        {
            try
            {
                // Byte i sits at characters 2i and 2i+1; characters beyond dataLen bytes are
                // ignored.
                data[i] = Integer.parseInt(msg[4].substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException nfe)
            {
                throw new MessageFormatException("data["+i+"] 'format'", s, ExceptionTypes.Data);
            }
            catch (StringIndexOutOfBoundsException nfe)
            {
                throw new MessageFormatException("data["+i+"] 'length'", s, ExceptionTypes.Data);
            }
        }

        try
        {
            // Four hex characters, high byte first: "1A2B" becomes 0x1A2B.
            int t2_int = Integer.parseInt(msg[5].substring(0, 2), 16);
            crc = t2_int << 8;
            t2_int = Integer.parseInt(msg[5].substring(2, 4), 16);
            crc |= t2_int;
        } catch (NumberFormatException nfe)
        {
            throw new MessageFormatException("crc format", s, ExceptionTypes.CRC);
        }
        catch (StringIndexOutOfBoundsException nfe)
        {
            throw new MessageFormatException("crc length", s, ExceptionTypes.CRC);
        }

    }

    /**
     * Builds an outgoing frame from values; data_in is stored as the same array, not copied, so
     * the caller's later changes show in the message. The crc field is not set here.
     */
    public MicroMessage (String dest_addr, int chNo, int fc, int loop, int tc, int id_in, int[] data_in)
    {
        super (0, dest_addr, 0, chNo);
        functionCode = fc;
        loopNo = loop;
        typeCode = tc;
        id = id_in;
        data = data_in ;
        dataLen = data_in.length;
    }

    // bit of factory stuff to create a few standard messages
    public static MicroMessage createGlobalMasterCommand (String dest_addr, int channel_in, int cmd)
    {
        // The command goes to data[0] with zero address bytes after it, so deCode shows the target
        // as "all"; the sender's type and id are both 15.
        return new MicroMessage(dest_addr, channel_in, FC_MC, 0, 15, 15, buildcmd(cmd, 0, 0, 0));
    }

    public static MicroMessage createSdoRequest (String dest_addr, int channel_in, int toLoop, int toType, int toId, int[] sdoData)
    {
        // sdoData is stored as given; getSdoCmd and getSdoIndex read the command from data[0] and
        // the index from data[1].
        return new MicroMessage(dest_addr, channel_in, FC_SDO_RQ, toLoop, toType, toId, sdoData);
    }

    public MicroMessage ()
    // blank message
    {
        // Needs a current master controller in the network model, or the chained call fails; its
        // address goes to the superclass.
        super (0, Main.getNetworkModel().getCurrentMasterController().getAddress(), 0, 0);
        channel = 0;

        functionCode = FC_MC;
        loopNo = 0;
        typeCode = 0;
        id = 0;
        dataLen = 8;
        data = new int[8];
        crc = 0;

        src = "";
        dst = "";
        // msg gets only four entries, enough for the reads of msg[2] and msg[3] in
        // toDelimitedString; with eight zero data bytes deCode takes the long master-command
        // branch.
        msg = new String[4];
        msg[0] = "0000";
        msg[1] = "08";
        msg[2] = "0000000000000000";
        msg[3] = "0000";
        
    }

    private static int [] buildcmd (int cmd, int loop, int tc, int id)
    {
        int [] d = new int[3];
        d[0] = cmd;
        d[1] = loop;
        // Type goes in the high nibble and id in the low: tc 3 and id 5 give 0x35; only id is
        // masked to four bits.
        d[2] =  tc << 4;
        d[2] |= id & 0xf;
        return d;
    }

    public boolean isPodo()
    {
        // True only for function codes 2 to 5.
        boolean ret = functionCode >= FC_PDO1;
        ret &= functionCode <= FC_PDO4;
        return ret;
    }

    /**
     * Makes one SDO request per index the node returns from getSdosToQ, addressed with its
     * channel's master controller address, loop 0 and the node's type and id; an empty index list
     * gives an empty vector.
     */
    public static Vector <MicroMessage> buildSdoReqs (Node pNode)
    {
        Vector <MicroMessage> ml = new Vector <MicroMessage> ();
        int[] sdos = pNode.getSdosToQ();

        for (int i = 0; i < sdos.length; i++)
        {
            // Command 0 stays in data[0] and the queued index goes in data[1], where matchToSdoRsp
            // later compares it.
            int[] data = new int[2];
            data[1] = sdos[i];
            MicroMessage mm = MicroMessage.createSdoRequest(pNode.getChannel().getMastercontroller().getAddress(), pNode.getChannelId(), 0, pNode.getTypeCode(), pNode.getId(), data);
            ml.add(mm);
        }
        return ml;
        
    }

    /**
     * Treats this as the request and pRsp as the reply: they must agree on channel, type, id and
     * the SDO index in data[1], while function code, loop and command byte are not compared. The
     * reply must pass isValid and carry at least two bytes, and this request needs at least two
     * data bytes.
     */
    public boolean matchToSdoRsp (MicroMessage pRsp)
    {
        boolean ret = false;
        MicroMessage pReq = this;
        // match channel
        if (pRsp.getChannel() == pReq.getChannel())
            if (pRsp.id == pReq.id)
                if (pRsp.typeCode == pReq.typeCode)
                    if (pRsp.isValid() && (pRsp.data.length > 1))
                        if (pRsp.data[1] == pReq.data[1])
                            ret = true;
        return ret;
    }

    public boolean match (MicroMessage m)
    {
        // Requires equal channel, every header field and equal data contents through
        // Arrays.equals, which also compares lengths; crc and the raw msg strings take no part.
        boolean ret = false;
        // check channel
        // check FC
        // check loop
        // check type
        // check id
        // check Data

        if (channel == m.channel)
            if (functionCode == m.functionCode)
                if (loopNo == m.loopNo)
                    if (typeCode == m.typeCode)
                        if (id == m.id)
                            if (Arrays.equals(data, m.data))
                                ret = true;
        return ret;
    }

    public boolean isValid()
    {
        // crc must lie strictly between 0 and 0xffff, so both 0 and 0xffff fail, and the length
        // must be 1 to 8 and agree with data.
        if ((crc > 0) && (crc < 0xffff) &&
            (dataLen == data.length) &&
            (dataLen <= 8) &&
            (dataLen > 0))
            return true;
        else
            return false;
    }

    public boolean isMC()
    {
        if (this.functionCode == FC_MC)
            return true;
        else
            return false;
    }

    public boolean isResetBackoff()
    {
        // A master command shorter than eight bytes carries a command in data[0]; eight-byte ones
        // are the acceptance reports handled in deCode. At least one data byte is needed here.
        if (isMC() && (dataLen < 8))
        {
            if (data[0] == 0x7e)
                return true;
            else
                return false;
        }
        return false;
    }

    public boolean isResetCmd ()
    {
        // Matches 0x80, 0x81, 0x82 and 0x8c; deCode labels the last three Master resolve, Reset
        // and Start flash update.
        if (isMC() && (dataLen < 8))
        {
            if ((data[0] == 0x80)
                || (data[0] == 0x81)
                || (data[0] == 0x82)
                || (data[0] == 0x8c)
                ) // reset or application reset
                return true;
            else
                return false;
        }
        return false;
    }

    public boolean isPOLL()
    {
        if (this.functionCode == FC_POLL)
            return true;
        else
            return false;
    }

    public boolean isPDO1()
    {
        if (this.functionCode == FC_PDO1)
            return true;
        else
            return false;
    }

    public boolean isPDO2()
    {
        if (this.functionCode == FC_PDO2)
            return true;
        else
            return false;
    }
    
    public boolean isPDO3()
    {
        if (this.functionCode == FC_PDO3)
            return true;
        else
            return false;
    }
        
    public boolean isPDO4()
    {
        if (this.functionCode == FC_PDO4)
            return true;
        else
            return false;
    }
    
    public boolean isSDO_RQ()
    {
        if (this.functionCode == FC_SDO_RQ)
            return true;
        else
            return false;
    }

    public boolean isSDO_RS()
    {
        if (this.functionCode == FC_SDO_RS)
            return true;
        else
            return false;
    }

    public int getSdoIndex()
    {
        // SDO frames keep the index in data[1] and the command in data[0]; any other function code
        // throws IllegalStateException.
        if ((isSDO_RQ())||(isSDO_RS()))
        {
            return data[1];
        }
        else
            throw new IllegalStateException("MicroMessage not a Sdo");
    }

    public int getSdoCmd()
    {
        if ((isSDO_RQ())||(isSDO_RS()))
        {
            return data[0];
        }
        else
            throw new IllegalStateException("MicroMessage not a Sdo");
    }
    public byte[] getBytes ()
    {
        // Byte 0 is 0xf0 ORed with the superclass header bits, byte 1 the channel's low nibble,
        // byte 2 zero, bytes 3 and 4 the packed header nibbles, byte 5 the length and bytes 6
        // onward the data. Up to ten data bytes fit and more throw ArrayIndexOutOfBoundsException;
        // the CRC is not written and unused tail bytes stay zero.
        byte[] bytes = new byte[0x10];

        bytes[0] = (byte)(0xf0 | header_bits);
        bytes[1] = (byte)(channel & 0xf);

        bytes[2] = (byte)0;
        // Example: functionCode 6 and loopNo 3 give 0x63.
        bytes[3] = (byte)((functionCode  << 4)
                          | loopNo);
        bytes[4] = (byte)((typeCode << 4) | id);
        bytes[5] = (byte)dataLen;

        for (int j = 0; j < data.length; j++)
            bytes[6+j] = (byte)data[j];
        return bytes;
    }

    public String toString ()
    {
        String s = "CH(0=1) " + channel + " ";
        s = s + "FC " + functionCode + " ";
        s = s + "LP " + loopNo + " ";
        s = s + "TC " + typeCode + " ";
        s = s + "ID " + id + " ";
        s = s + "L " + dataLen + " ";
        s = s + this.deCode();
        return s;
    }

    /**
     * converts Celsius into Fahrenheit
     */
    public static double CtoF(double temp)
    {
        // Rounds to the nearest whole degree: 21.5 C gives 70.7, returned as 71.0.
        return Math.round((9.0*temp)/5.0 + 32.0);
    }
    /**
     * converts Celsius into half degree Fahrenheit
     */
    public static double CtoF_halfdegree_res(double temp)
    {
        // Rounding to the half-degree step is done by PdoTypes.Controll.roundFahrenheit0_5.
        return PdoTypes.Controll.roundFahrenheit0_5((9.0*temp)/5.0 + 32.0);
    }

    /**
     * converts Fahrenheit into Celsius
     */
    public static double FtoC(double temp)
    {
        // No rounding: 70 F gives 21.111.
        return ((temp- 32.0)*5.0)/9.0;
    }

    /**
     * scaleCtoScaleF
     */
    public static double scaleCtoScaleF(double temp)
    {
        // Converts a temperature difference, so there is no 32-degree offset: 5 C becomes 9 F,
        // rounded.
        return Math.round((9.0*temp)/5.0);
    }

    /**
     * scaleFtoScaleC
     */
    public static double scaleFtoScaleC(double temp)
    {
        // Inverse difference conversion, unrounded: 9 F becomes 5.0 C.
        return (5.0*temp)/9.0;
    }

    /**
     * helper routine converts a 2 byte array to an integer
     */
    public static int bytesToInt(int[] data, int ofset)
    {
        // Little-endian, data[ofset] being the low byte: {0x34, 0x12} gives 0x1234. Elements are
        // expected to be 0 to 255, as nothing masks them.
        int i = 0;
        i = data[1+ofset] << 8;
        i |= data[0+ofset];
        return i;
    }
     public static int bytesToIntR(int[] data, int ofset)
    {
        int i = 0;
        // Big-endian counterpart: {0x12, 0x34} gives 0x1234.
        i = data[1+ofset];
        i |= data[0+ofset]<<8;
        return i;
    }

    
    /**
     * helper routine converts a 2 byte signed integer array to an integer
     */
    public static int bytesToSInt(int[] data, int ofset)
    {
        int i = 0;
        // Big-endian, then bit 15 is sign-extended: {0xFF, 0xFE} gives 0xFFFE, which becomes -2.
        i = data[0+ofset] << 8;
        i |= data[1+ofset];
        if ((i & 0x8000) > 0)
            i = 0xffff0000 | i;
        return i;
    }

    public static int byteToSInt(int[] data, int ofset)
    {
        int i = 0;
        i = data[0+ofset];
        // Sign-extends bit 7: 0xF6 becomes -10.
        if ((i & 0x80) > 0)
            i = 0xffffff00 | i;
        return i;
    }

    public static void stringToBytes(int[] data, int ofset, String s)
    {
        // Stores each char code in consecutive slots with no terminator; the array needs
        // s.length() slots from ofset.
        for (int i = 0; i < s.length(); i++)
            data[i+ofset] = (int)s.charAt(i);
    }

    public static void stringToBCD(int[] data, int ofset, String s)
    {
        // Each pair of hex characters becomes one element: "1234" gives {0x12, 0x34}; an odd
        // trailing character is ignored and a non-hex pair throws NumberFormatException.
        for (int i = 0; i < s.length()/2; i++)
        {
            data[i+ofset] = Integer.parseInt(s.substring(i*2, i*2+2), 16);
        }
    }

    /**
     * helper routine converts a 16 bit integer to a 2 byte array
     */
    public static void intToBytesR(int[] data, int ofset, int i)
    {
        // Big-endian: 0x1234 gives {0x12, 0x34}; the high part is not masked, so only values up to
        // 0xFFFF fit two bytes.
        data[0+ofset] = (i >> 8);
        data[1+ofset] = (i & 0xff);
    }

    public static void intToBytes (int[] data, int ofset, int i)
    {
        // Little-endian: 0x1234 gives {0x34, 0x12}.
        data[0+ofset] = (i & 0xff);
        data[1+ofset] = (i >> 8);
    }
    /**
     * helper routine converts a byte array to a string
     */
    public static String bytesToString(int[] data, int ofset, int len)
    {
        String s = "";

        // Reads at most len elements and stops at the first zero, which acts as a terminator.
        for (int i = 0; i < len; i++)
        {
            if (data[i+ofset] != 0)
                s = s + (char)data[i+ofset];
            else
                break;
        }
        return s;
    }

    public static String bytesUtf8ToString(int[] data, int ofset, int len)
    {
        String s = "";
        

		byte[] utf8Bytes = new byte[len];

        // Copying stops at the first zero; the rest of the len-byte buffer stays zero and is still
        // handed to the decoder.
        for (int i = 0; i < len; i++)
        {
            if (data[i+ofset] != 0)
                utf8Bytes[i] = (byte)data[i+ofset];
            else
                break;
        }
		try {
			 // UTF-8 is a standard charset on every Java platform; if decoding setup failed, the
			 // trace is printed and the empty string returned.
			 s = new String(utf8Bytes,"UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return s;
    }


    /**
     * helper routine converts a BCD array to a string
     */
    public static String bcdToString(int[] data, int ofset, int len)
    {
        String s = "";

        for (int i = 0; i < len; i++)
        {
            // Each nibble is written as a decimal number: 0x12 gives "12", while 0x1A gives "110".
            s = s + (data[i+ofset] >> 4);
            s = s + (data[i+ofset] & 0x0F);
        }
        return s;
    }

    public String header (String d)
    {
        // Column titles joined by d, with an empty column after Id.
        String s = "Function Code" + d +
            "Loop No" + d +
            "Type Code" + d +
            "Id" + d +
            d +
            "Data Lenght" + d +
            "Data" + d +
            "CRC" + d +
            "Message";
        return s;
    }

    public String toDelimitedString (String d)
    {
        // Writes msg[2] and msg[3] as raw strings, so msg needs at least four entries.
        String s = functionCode + d +
            loopNo + d +
            typeCode + d +
            id + d +
            dataLen + d +
            msg[2] + d +
            msg[3] + d +
            this.deCode();
        return s;

    }

    private String addressToString (int[] data, int offset)
    {
        String s = "unknown";

        // Loop is the low three bits of data[offset]; type and id are the nibbles of
        // data[offset+1]. Example: {0x02, 0x00} gives "all in loop 2" and {0x00, 0x35} gives "type
        // 3 id 5".
        int loop = data[0+offset] & 0x7;
        int type = data[1+offset] >> 0x4;
        int id =data[1+offset] & 0xf;
        // A type with id 0 addresses a group, all of that type when loop is 0, otherwise all in
        // the loop; type 0 ignores id.
        if (type > 0)
        {
            if (id > 0)
            {
                s = "type " + type + " id " + id;
            }
            else if (id == 0)
            {
                if (loop == 0)
                    s = "all of type " + type;
                else if (loop > 0)
                {
                    s = "all in loop" + loop;
                }
            }
        }
        else if (type == 0)
        {
            if (loop == 0)
                s = "all";
            else if (loop > 0)
                s = "all in loop " + loop;
        }
        return s;
    }

    public String deCode()
    {
        String s = "";

        // A read past the end of data is caught below and becomes error text naming the index, so
        // short frames give text rather than that exception.
        try
        {
            switch (functionCode)
            {
                case FC_MC:
                {
                    // Eight-byte master commands decode as an acceptance report: data[0] to
                    // data[3] as the BCD serial, data[4] to data[7] as device name characters.
                    if (this.dataLen >= 8)
                    {
                        s = "ID " + id + " Accepted by ";
                        s = s + "device ";
                        for (int j = 4; j < 8;j++)
                            s = s + (char)data[j];
                        s = s + " with serial no ";
                        for (int j = 0; j < 4;j++)
                        {
                            s = s + (data[j] >> 4);
                            s = s + (data[j] & 0x0F);
                        }
                    }
                    else
                    {

                        // Shorter ones carry the command in data[0] and the target address in
                        // data[1] and data[2].
                        s = "Control message from type:" + this.typeCode + " id:" + id;
                        s = s + " to " + addressToString(data, 1) + " ";

                        switch (data[0])
                        {
                            case 0x7f:
                                // The assigned id is the low nibble of data[3].
                                s = s + "Assign id:" + (data[3] & 0x0F);
                                break;
                            case 0x81:
                                s = s + "Master resolve";
                                break;
                            case 0x7e:
                                s = s + "Diffuser Controller with serial ";
                                // The serial is four BCD bytes, data[3] to data[6].
                                for (int j = 3; j < 7; j++)
                                {
                                    s = s + (data[j] >> 4);
                                    s = s + (data[j] & 0x0F);
                                }
                                s = s + " in backoff mode ";
                                break;
                            case 0x82:
                                s = s + "Reset";
                                break;
                            case 0x8c:
                                s = s + "Start flash update";
                                break;
                            default:
                                s = s + "Cmd: " + data[0];
                                break;
                        }

                    }
                    break;
                }
                case FC_POLL:
                {
                    s = "Poll " + addressToString(data, 0);
                    break;
                }
                case FC_PDO1:
                    // For PDO1 to PDO3, id 0 with loop 0 marks flash update data whatever the
                    // type; unlisted type codes leave s empty.
                    if ((id == 0) && (loopNo==0))
                    {
                        s = "Flash update data";
                    }
                    else
                    {

                        switch (typeCode)
                        {
                            case 8:
                                s = PdoTypes.Controll.toString(this);
                                break;
                            case 7:
                                s = PdoTypes.Controll.toString(this);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case FC_PDO2:
                    if ((id == 0) && (loopNo==0))
                    {
                        s = "Flash update data";
                    }
                    else
                    {

                        switch (typeCode)
                        {
                            case 0x0A: // interface
                                s = PdoTypes.Interface.toString(this);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case FC_PDO3:
                    if ((id == 0) && (loopNo==0))
                    {
                        s = "Flash update data";
                    }
                    else
                    {

                        switch (typeCode)
                        {
                            case 8:
                                // Type 8 on PDO3 is split by length: seven bytes decode as
                                // occupancy, any other length as analog flow.
                                if (this.dataLen == 7)
                                {
                                    s = PdoTypes.Occupy.toString(this);
                                }
                                else
                                    s = PdoTypes.FlowAnalog.toString(this);
                                break;
                            case 7:
                                s = PdoTypes.Occupy.toString(this);
                                break;
                            case 0x0c:
                                s = PdoTypes.FlowSensor.toString(this);
                                break;
                            case 0x0a:
                                s = PdoTypes.Occupy.toString(this);
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                case FC_PDO4:
                    // PDO4 has no flash-update check, so every frame is decoded by type.
                    switch (typeCode)
                    {
                        case 0x0A: // interface
                            s = PdoTypes.Interface.toString(this);
                            break;
                        case 0x0c:
                            s = PdoTypes.FlowAnalog.toString(this);
                            // falls through to the display decode
                        case 0x0D: // header display
                            s = PdoTypes.Display.toString(this);
                            break;
                        case 7:
                            s = PdoTypes.Controll.toString(this);
                            break;
                        case 8:
                            s = PdoTypes.Controll.toString(this);
                            break;
                        default:
                            break;
                    }
                    break;
                case FC_SDO_RQ:
                case FC_SDO_RS:
                    // Bytes after the index print as two nibble digits each, followed by a space.
                    s = "SDO - index " + data[1] + " cmd " + data[0] + " data ";
                    for (int i = 2; i < data.length; i++)
                    {
                        s = s + (data[i] >> 4);
                        s = s + (data[i] & 0x0F);
                        s = s + " ";
                    }
                    break;
                default:
                    // Reached for function codes 8 to 15.
                    s = "Unkown";
                    break;
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            s = "DECODE ERROR - dataLen TO SHORT, ACCESS AT ";
            s = s + e.getMessage();
        }
        return s;
    }

}
