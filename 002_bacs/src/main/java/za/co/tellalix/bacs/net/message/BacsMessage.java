/*
 * Forms the base of every BACS message, both received and sent. createMessage splits a received
 * text line on single spaces and uses the hex digits at index 2–3 of the first field to choose a
 * subclass. The receive constructor keeps the split fields and reads the second field as a hex
 * counter, while the transmit constructor stores the destination, counter and channel. Subclasses
 * build the wire bytes in getBytes, and filHeaderBytes writes the header bits, channel and counter
 * into the first three bytes. Two static strings keep the information of the last two
 * MicroMessages seen, to detect repeats.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.mlm.FeatureSetMessage;
import za.co.tellalix.bacs.net.routing.RouteTableMessage;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTime;

public abstract class BacsMessage {

    private static LharLogger logger = new LharLogger(BacsMessage.class);

    // Message types
    public static final int TYPE_MM = 0x0000;
    public static final int TYPE_RT = 0x0001;
    public static final int TYPE_FS = 0x0002;
    public static final int TYPE_FU = 0x0003;
    public static final int TYPE_MT = 0x0004;

    /**
     * CHANNEL_RT is 0x10, the same code that createMessage maps to RouteTableMessage.
     */
    public static final int CHANNEL_1 = 0x0000;
    public static final int CHANNEL_2 = 0x0001;
    public static final int CHANNEL_3 = 0x0002;
    public static final int CHANNEL_4 = 0x0003;
    public static final int CHANNEL_RT = 0x0010;

    /**
     * The receive constructor stores its rxTime argument here, not in gRxTimestamp.
     */
    private long gSequenceTimestamp = 0;
    public String curTime = "";

    public String inputString;
    public String[] msg;
    public String dst;
    public String src;

    /**
     * Both timestamps start at construction time. Only gTxTimestamp has a no-argument refresh,
     * setTxTimestamp.
     */
    private long gRxTimestamp = System.currentTimeMillis();
    private long gTxTimestamp = System.currentTimeMillis();

    public int channel = CHANNEL_1;
    public int counter = 0;
    public int gMsgType;

    // batch bits
    public static final int HDR_NORMAL = 0x0000;
    public static final int HDR_BATCH_START = 0x0002;
    public static final int HDR_BATCH_END = 0x0004;
    /**
     * The value starts at 0xF0. The upper nibble is set, but isHeaderBitsSet stays false until a
     * low bit is set, and clearHeaderBits zeroes all eight bits.
     */
    private byte header_bits = (byte) 0xF0;

    /**
     * These static fields are shared by every instance and thread, and updated without locking.
     */
    private static String lastPacketSent = "";
    private static String twoPacketsBack = "";

    public BacsMessage() {
    }

    public static BacsMessage createMessage(String msg, String src, long delta) throws MessageFormatException {
        // A line needs at least four fields after splitting on single spaces; doubled spaces
        // create empty fields that still count. Example: "0000 01 0102 03" has four fields.
        String[] strArr = msg.split(" ");
        BacsMessage result = null;

        if (strArr.length > 3) {
            int channelNum = -1;
            try {
                // The first field must be at least four characters long, or substring throws an
                // index exception that is not caught here. The first field "001e" gives 0x1E,
                // which selects FlashUpdateMessage.
                channelNum = Integer.parseInt(strArr[0].substring(2, 4), 16);
            } catch (NumberFormatException nfe) {
                throw new MessageFormatException("Could not extract channel number (message type) from bacs message",
                        msg);
            }
            // TODO Magic numbers below
            switch (channelNum) {
            case 0x0000:
            case 0x0001:
            case 0x0002:
            case 0x0003:
                result = new MicroMessage(msg, src, channelNum, delta);
                break;
            case 0x0010:
                result = new RouteTableMessage(msg, src, channelNum, delta);
                break;
            case 0x0014:
                result = new MappingTableMessage(msg, src, channelNum, delta);
                break;
            case 0x001E:
                result = new FlashUpdateMessage(msg, src, channelNum, delta);
                break;
            case 0x00FF:
                result = new FeatureSetMessage(msg, src, channelNum, delta);
                break;
            default:
                throw new MessageFormatException(String.format("Unknown channel number '%s' (message type) '%s'",
                        channelNum, msg));
            }

            return result;
        } else
            throw new MessageFormatException("There must at least 4 space seperated strings in bacs message", msg);
    }

    // Receive constructor
    public BacsMessage(int msgType, String msg, String src, int channel, long rxTime) throws MessageFormatException {
        this.gMsgType = msgType;
        this.inputString = msg;
        this.msg = msg.split(" ");
        this.src = src;
        this.channel = channel;
        setTimestamp(rxTime);

        try {
            // The second field is parsed as hex, so "1f" gives a counter of 31. A string with no
            // second field throws an index exception instead of MessageFormatException.
            this.counter = Integer.parseInt(this.msg[1], 16);
        } catch (NumberFormatException nfe) {
            throw new MessageFormatException("counter, counter 'format'", msg,
                    MessageFormatException.ExceptionTypes.UnDefinedButChecked);
        }

        curTime = LharTime.getCurrentTimeOnlyAsString();
    }

    // Transmit constructor
    public BacsMessage(int msgType, String dst, int counter, int channel) {
        this.gMsgType = msgType;
        this.dst = dst;
        this.channel = channel;
        this.counter = counter;

        curTime = LharTime.getCurrentTimeOnlyAsString();
    }

    public abstract byte[] getBytes();

    public boolean isValid() {
        return true;
    }

    public void setTimestamp(long rxTime) {
        gSequenceTimestamp = rxTime;
    }

    public long getTimestamp() {
        return gSequenceTimestamp;
    }

    public void setDest(String dest) {
        this.dst = dest;
    }

    public String getDest() {
        return this.dst;
    }

    /**
     * Only 0–3 are accepted, so CHANNEL_RT can be set only through a constructor.
     */
    public void setChannel(int channel) {
        if (channel < 0 || channel > 3)
            throw new IllegalArgumentException("Invalid channel [" + channel + "]");
        this.channel = channel;
    }

    public void setSource(String src) {
        this.src = src;
    }

    public String getSource() {
        return this.src;
    }

    public int getChannelId() {
        return this.channel;
    }

    public void setRxTimestamp(long rxTime) {
        gRxTimestamp = rxTime;
    }

    public long getRxTimestamp() {
        return gRxTimestamp;
    }

    public long getTxTimestamp() {
        return gTxTimestamp;
    }

    public void setTxTimestamp() {
        gTxTimestamp = System.currentTimeMillis();
    }

    public int getMsgType() {
        return gMsgType;
    }

    public void setMsgType(int msgType) {
        gMsgType = msgType;
    }

    public boolean isType_MM() {
        return gMsgType == TYPE_MM;
    }

    public boolean isType_RT() {
        return gMsgType == TYPE_RT;
    }

    public void setStartOfBatch() {
        setHeaderBit(0x1);
    }

    public void setEndOfBatch() {
        setHeaderBit(0x2);
    }

    public void setFlashMsg() {
        setHeaderBit(0x0);
    }

    /**
     * The bit index must be 0–3. setFlashMsg sets 0x01, setStartOfBatch sets 0x02
     * (HDR_BATCH_START) and setEndOfBatch sets 0x04 (HDR_BATCH_END). Starting from 0xF0,
     * setStartOfBatch gives 0xF2.
     */
    private void setHeaderBit(int bit) {
        if (bit < 0 || bit > 3)
            throw new IllegalArgumentException("Invalid bit number in header [" + bit + "]");
        int i = 1 << bit;
        header_bits |= (byte) i;
    }

    public void clearHeaderBits() {
        header_bits = (byte) 0;
    }

    public boolean isHeaderBitsSet() {
        // Only the low nibble is tested.
        return (header_bits & (byte) 0xF) != 0;
    }

    public int getHeaderBits() {
        // The byte is sign-extended, so the initial 0xF0 comes back as -16.
        return header_bits;
    }

    /**
     * Only messages built with the receive constructor have split fields.
     */
    public String[] getStrings() {
        if (msg != null)
            return msg;
        else
            throw new IllegalStateException("Message not created with String constructor.");
    }

    @Override
    public String toString() {
        return "BacsMessage";
    }

    public String deCode(boolean b) {
        return "";
    }

    public String getInputString() {
        return inputString;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * msgBytes must hold at least three bytes. Each value is cut to its low 8 bits, so a counter
     * of 300 is stored as 44.
     */
    protected void filHeaderBytes(byte[] msgBytes) {
        // header byte
        msgBytes[0] = (byte) header_bits;

        // channel byte
        msgBytes[1] = (byte) channel;

        // counter byte
        msgBytes[2] = (byte) counter;
    }

    /**
     * Other message types are ignored. For MicroMessages, a warning is logged when the info string
     * equals either of the previous two, and then the history shifts; the sequence A, B, A warns
     * on the third message.
     */
    public static void hasPacketBeenReceived(BacsMessage sourceMsg) {
        if (sourceMsg instanceof MicroMessage) {
            MicroMessage msg = (MicroMessage) sourceMsg;
            String packet = msg.getInfo();

            if (twoPacketsBack.equals(packet) || lastPacketSent.equals(packet)) {
                logger.writeWarning("Packet already received!! " + packet);
            }

            twoPacketsBack = lastPacketSent;
            lastPacketSent = packet;
        }
    }

    public String getInfo() {
        if (this instanceof MicroMessage) {
            MicroMessage msg = (MicroMessage) this;
            String packetInfo = msg.getInfo();
            return "MM Info " + packetInfo;
        } else {
            return "Bacs Info " + " - msg: " + getMsgType() + " ch: " + this.channel + " counter: " + this.counter;

        }
    }

}
