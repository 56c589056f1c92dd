/*
 * Builds and parses the frames exchanged over UDP with an MCU: an 18-byte header (two start bytes,
 * 16-bit frame id, data type, message type, offset type, 32-bit offset, 16-bit unpadded payload
 * length, five reserved bytes) followed by a payload. Static factories set the header fields
 * through a constructor and then call one init method. That method sizes the buffer via
 * initMcuHeaderMsgBytes and lays out the payload for that kind of request. Incoming datagrams pass
 * through createMessage, which checks the declared length and trims padding before the byte-array
 * constructor decodes the header. isValidResponse pairs a parsed response with the request it
 * answers, and getters read typed values out of the payload. The message buffer and the length
 * reader both use the byte order chosen by bSim.
 */
package za.co.tellalix.bacs.net.hw.udp;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.tools.LharLogger;

/**
 * Each instance holds either an outgoing frame built from the public header fields or an incoming
 * frame decoded from raw bytes. The payload accessors all read from HEADER_LENGTH onward.
 */
public class UdpMessage implements Serializable {

    private static LharLogger logger = new LharLogger(UdpMessage.class);

    /**
     * When true, selects little-endian order for the message buffer and for getUnPaddedDataLength.
     * It starts false and nothing here sets it, so frames are big-endian.
     */
    private static boolean bSim = false;
    /**
     * Start-of-frame bytes written as bytes 0 and 1 of every frame built by initMcuHeaderMsgBytes;
     * received frames are not checked against them.
     */
    public static byte header1 = (byte) 0x01;
    public static byte header2 = (byte) 0x50;

    /**
     * Holds the frame id as given, or as read signed from a frame; getFrameId masks it to
     * 0..65535. So a received id of 40000, stored as -25536, still compares equal to a request
     * built with 40000.
     */
    private int frameid = 1;

    public int dataType;
    /**
     * Header byte positions are: 0-1 start bytes, 2-3 frame id, 4 data type, 5 message type, 6
     * offset type, 7-10 offset, 11-12 unpadded length, 13-17 reserved; together they make the 18
     * bytes of HEADER_LENGTH.
     */
    public final static int DATA_TYPE_INDEX = 4;

    public int msgType;
    public final static int MSG_TYPE_INDEX = 5;

    public int offsetType;
    public final static int OFFSET_TYPE_INDEX = 6;

    public int offset;
    public final static int OFFSET_INDEX = 7;

    /**
     * createMessage trims an incoming frame to HEADER_LENGTH plus the 16-bit value at this index,
     * and isValidReadResponse compares against that same value.
     */
    public final static int UNPADDED_DATA_LENGTH_INDEX = 11;

    public final static int HEADER_LENGTH = 18;

    /**
     * In the connect exchange the request carries a 2-byte keep-alive time, and the
     * acknowledgement's first payload byte equals 1 when the MCU treats the sender as a new
     * client.
     */
    public final static int CONNECT_FLAG_INDEX = 0;
    public final static int CONNECT_FLAG_NEW_CLIENT = 1;
    public final static int CONNECT_KEEP_ALIVE_TIME_SIZE = 2;

    public final static int CONFIG_HEADER_CRC_SIZE = 4;
    public final static int CONFIG_MAX_TYPE_CODES = 16;
    public final static int CONFIG_ENTRY_SIZE = 4;
    /**
     * Evaluates to 4 + 16 * 4 = 68 bytes.
     */
    public final static int CONFIG_HEADER_SIZE = CONFIG_HEADER_CRC_SIZE
            + (CONFIG_MAX_TYPE_CODES * CONFIG_ENTRY_SIZE);

    public final static int DATA_ENTRY_SIZE_TYPE_CODE_0 = 4;
    public final static int STATUS_ENTRIES_PER_CHANNEL = 1;
    public final static int DATA_ENTRIES_PER_CHANNEL = 15;
    public final static int DATA_ENTRIES_PER_CHANNEL_MIN = 1;
    public final static int DATA_PDO_SDO_FLAG_INDEX = 0;
    public final static int MAX_CHANNELS = 4;

    /**
     * Custom micro messages sit in the data block at byte 8 + id * 12; on write, a one-byte 0x01
     * flag precedes the data.
     */
    public static final byte CUSTOM_MICRO_MSG_FLAG_SIZE = 1;
    public static final byte CUSTOM_MICRO_MSG_WRITE_FLAG = 0x01;
    public static final byte CUSTOM_MICRO_MSG_START_OFFSET = 8;
    public static final byte CUSTOM_MICRO_MSG_SIZE = 12;

    public final static int DATA_ENTRY_SIZE_DEFAULT = 60;

    public static final int CHANNEL_STATUS_INFO_OFFSET = 0;
    public static final int CHANNEL_STATUS_INFO_SIZE = 2;
    public static final int STATUS_INFO_SIZE = 8;

    public static final int CHANNEL_CUSTOM_MSG_FLAG_SIZE = 1;
    public static final int CHANNEL_CUSTOM_MICRO_MSG_SIZE = 11;
    public static final int CHANNEL_CUSTOM_MICRO_MSG_TOTAL_SIZE = 12;
    /**
     * Evaluates to 12 * 4 = 48 bytes.
     */
    public static final int CUSTOM_MICRO_MSG_TOTAL_SIZE = CHANNEL_CUSTOM_MICRO_MSG_TOTAL_SIZE
            * MAX_CHANNELS;

    public final static int DATA_BLOCK_LENGTH_RESPONSE_SIZE = 4;
    public final static int ROUTING_TABLE_LENGTH_RESPONSE_SIZE = 2;
    public final static int ROUTING_TABLE_ACTUAL_ENTRIES_INDEX = 0;
    public final static int ROUTING_TABLE_ENTRY_READ_SIZE = 2;
    public final static int DATA_BLOCK_LENGTH_IN_REQUEST_SIZE = 2;
    public final static int DATA_BLOCK_HEADER_SERIAL_SIZE = 4;
    public final static int DATA_BLOCK_HEADER_ZONE_SIZE = 1;
    /**
     * Every data-block payload built or read here begins with a 4-byte serial and a 1-byte zone, 5
     * bytes in all; the builders write both as zero.
     */
    public final static int DATA_BLOCK_HEADER_SIZE = DATA_BLOCK_HEADER_SERIAL_SIZE
            + DATA_BLOCK_HEADER_ZONE_SIZE;

    public final static int MIN_CONFIG_BLOCK_SIZE = 0;
    public final static int MIN_DATA_BLOCK_SIZE = DATA_BLOCK_HEADER_SIZE;


    /**
     * The PDO/SDO state byte follows the 5-byte data-block header directly, so it lands at frame
     * byte 23 in SDO requests.
     */
    public final static int PDO_SDO_FLAG_INDEX = 0;
    public final static int PDO_SDO_FLAG_SIZE = 1;

    public final static int MIN_SDO_STATE = 0;
    public final static int SDO_STATE_VOID = 0; // 0x00 -> no SDO (read or write)
    // transfer at this PDO
    // position
    public final static int SDO_STATE_TIMEOUT = 1; // 0x01 -> SDO read without
    // response (timeout)
    public final static int SDO_STATE_READ_RQ = 2; // 0x02 -> SDO read request
    // for this index
    public final static int SDO_STATE_READ_RQ_PEN = 3; // 0x03 -> SDO read request
    // for this index is
    // pending
    public final static int SDO_STATE_VALID = 4; // 0x04 -> valid SDO read
    // response
    public final static int SDO_STATE_WRITE_RQ = 5; // 0x05 -> SDO write request
    // for this index
    public final static int SDO_STATE_WRITE_RQ_PEN = 6; // 0x06 -> SDO write request
    // for this index is
    // pending
    public final static int SDO_STATE_WRITE_RQ_GL = 7; // 0x07 -> SDO write request
    // for this index to
    // group link (same as
    // std write state)
    public final static int SDO_STATE_WRITE_RQ_GL_PEN = 8; // 0x08 -> SDO write request
    // for this index to
    // group link is
    // pending(same as std
    // write state pending)
    public final static int SDO_STATE_WRITE_RQ_GT = 9; // 0x09 -> SDO write request
    // for this index to
    // group (server) is
    // pending, repeat to all
    // members of a group
    public final static int SDO_STATE_WRITE_RQ_GT_PEN = 10; // 0x0A -> SDO write request
    // for this index to group
    // (server) is pending,
    // repeat to all members
    // of a group
    public final static int MAX_SDO_STATE = 10;

    /**
     * Routing-table entries other than entry 0 are 6 bytes long; entry 0 carries the 2-byte entry
     * count instead.
     */
    public final static int ROUTING_TABLE_ENTRY_SIZE = 6;

    /**
     * Flash-table entry numbers: 0 is validated against a 1-byte payload, 1 carries four 4-byte
     * update flags, and 2 returns four 4-byte progress counts plus a 4-byte total.
     */
    public final static int FLASH_FILENAME_INDEX = 0;
    public final static int FLASH_START_UPDATE_INDEX = 1;
    public final static int FLASH_PROGRESS_INDEX = 2;

    public final static int FLASH_FILENAME_MAX_SIZE = 1;

    public final static int FLASH_START_DATA_ENTRIES = 4;
    public final static int FLASH_START_DATA_ENTRY_SIZE = 4;
    public final static int FLASH_START_DATA_SIZE = FLASH_START_DATA_ENTRY_SIZE
            * FLASH_START_DATA_ENTRIES;
    public final static int FLASH_UPDATE_IDLE_RESPONSE = 0;
    public final static int FLASH_UPDATE_START_CMD = 1;
    public final static int FLASH_UPDATE_BUSY_RESPONSE = 2;
    public final static int FLASH_UPDATE_COMPLETE_RESPONSE = 3;

    public final static int FLASH_PROGRESS_COUNT_ENTRIES = 4;
    public final static int FLASH_PROGRESS_COUNT_ENTRY_SIZE = 4;
    public final static int FLASH_PROGRESS_COUNT_LENGTH = FLASH_PROGRESS_COUNT_ENTRY_SIZE
            * FLASH_PROGRESS_COUNT_ENTRIES;
    public final static int FLASH_TOTAL_LENGTH_ENTRY_LENGTH = 4;
    /**
     * Evaluates to 16 + 4 = 20 bytes.
     */
    public final static int FLASH_PROGRESS_DATA_LENGTH = FLASH_PROGRESS_COUNT_LENGTH
            + FLASH_TOTAL_LENGTH_ENTRY_LENGTH;

    /* Offset of DataBlock CMD data */
    public final static int LIST_ALL_DATA_IDX = 0;
    public final static int CONNECT_MSG_IDX = 1;
    /**
     * Data-type codes carried at header byte 4.
     */
    public static final int INFO_BLOCK = 0x00;
    public static final int DATA_BLOCK = 0x01;
    public static final int CONFIG_BLOCK = 0x02;
    public static final int RT_BLOCK = 0x03;
    public static final int BACNET_BLOCK = 0x04;
    public static final int ZT_BLOCK = 0x05;
    public static final int FLASH_BLOCK = 0x06;
    public static final int FLOW_COFF_BLOCK = 0x07;

    public static final int MSG_TYPES_RQ_MSG = 0x00;
    /**
     * Codes with the top bit set are cast to byte, which makes them negative ints (0xC1 becomes
     * -63). That matches msgType values read with ByteBuffer.get(), which sign-extends, and lets
     * mcuMsgTypeStr switch on a byte.
     */
    public static final int MSG_TYPES_RS_MSG = (byte) 0x80;
    public static final int READ_RQ_MSG = 0x01;
    public static final int READ_RS_MSG = (byte) 0xC1;
    public static final int WRITE_RQ_MSG = 0x02;
    public static final int WRITE_ACK_RS_MSG = (byte) 0xC2;
    public static final int WRITE_ACK_PENDING_MSG = 0x42;
    public static final int WRITE_RS_MSG = (byte) 0x82;
    public static final int LENGTH_RQ_MSG = 0x03;
    public static final int LENGTH_ACK_RS_MSG = (byte) 0xC3;
    public static final int INFO_RQ_MSG = 0x04;
    public static final int INFO_RS_MSG = (byte) 0xC4;
    public static final int ERROR_RS_MSG = (byte) 0xFF;

    /**
     * Offset-type codes at header byte 6; they tell whether the 32-bit offset is unused, a byte
     * offset or a table entry number.
     */
    public static final int OFFSET_NOT_USED = 0;
    public static final int OFFSET_BYTE = 1;
    public static final int OFFSET_ENTRY = 2;
    public static final int OFFSET_ZONE = 4;
    public static final int OFFSET_SERIAL = 8;

    public int serial;
    public int zone;
    public int rqlength;

    /**
     * The backing array and its wrapper share storage; both stay null until an init method or the
     * frame constructor builds them.
     */
    protected byte[] bytes = null;
    protected ByteBuffer byteBuffer = null;

    /**
     * Validates the declared payload length against the datagram and returns a message over a
     * trimmed copy. A 30-byte frame declaring 10 payload bytes prints a warning and keeps 28
     * bytes. One declaring 20 throws MessageFormatException.
     */
    public static UdpMessage createMessage(byte[] frame, String string) throws MessageFormatException {

        if (frame.length < HEADER_LENGTH) {
            throw new MessageFormatException("mcu frame (length = " + frame.length
                    + ") error: shorter than expected frame header");
        }
        int unPadDataLength = getUnPaddedDataLength(frame);
        if (HEADER_LENGTH + unPadDataLength < frame.length) {
            System.out.println("mcu frame (length = " + frame.length + ") warning: data (length = "
                    + (frame.length - HEADER_LENGTH) + ") longer than expected (length = " + unPadDataLength + ") "
                    + toDetailString(frame));
        }
        else if (HEADER_LENGTH + unPadDataLength > frame.length) {
            throw new MessageFormatException("mcu frame (length = " + frame.length + ") error: data (length = "
                    + (frame.length - HEADER_LENGTH) + ") shorter than expected (length = " + unPadDataLength + ") "
                    + toDetailString(frame));
        }

        // Any exception from copying or decoding is printed and null is returned, so callers must
        // handle a null result.
        UdpMessage msg = null;
        try {
            // Padding past the declared length is dropped here, so getDataLength on the result
            // equals the declared length.
            byte[] frame2 = new byte[HEADER_LENGTH + unPadDataLength];
            System.arraycopy(frame, 0, frame2, 0, frame2.length);
            msg = new UdpMessage(frame2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reads entry 0 of the info block with a header-only frame; getMcuSupportedDataTypes later
     * extracts the answer's payload.
     */
    public static UdpMessage createMcuSupportedDataTypesRequest(int frameId) {

        UdpMessage msg = new UdpMessage(READ_RQ_MSG, frameId, INFO_BLOCK, OFFSET_ENTRY, LIST_ALL_DATA_IDX);
        msg.initBasicMcuMsgBytes();
        return msg;
    }

    /**
     * Writes info-block entry 1 with the keep-alive time as its payload; the value is cut to 16
     * bits.
     */
    public static UdpMessage createMcuConnectMsg(int frameId, int keepAliveTime) {

        UdpMessage msg = new UdpMessage(WRITE_RQ_MSG, frameId, INFO_BLOCK, OFFSET_ENTRY, CONNECT_MSG_IDX);
        msg.initConnectMsgBytes(keepAliveTime);
        return msg;
    }

    /**
     * Allocates a zeroed array of exactly size bytes, so the reserved header bytes 13-17 and any
     * payload bytes left unwritten stay zero.
     */
    protected void initByteBuffer(int size) {
        bytes = new byte[size];
        byteBuffer = ByteBuffer.wrap(bytes);
        if (bSim) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
    }

    /**
     * Leaves position at 13, after the length field, so payload writers reposition to
     * HEADER_LENGTH before writing. dataLength sets both the payload room and the value in bytes
     * 11-12. Writing more than that throws BufferOverflowException, and writing less leaves zeros.
     * The frame id and dataLength are cut to 16 bits.
     */
    public void initMcuHeaderMsgBytes(int dataLength) {

        initByteBuffer(HEADER_LENGTH + dataLength);

        byteBuffer.position(0);
        byteBuffer.put(header1);
        byteBuffer.put(header2);
        byteBuffer.putShort((short) getFrameId());
        byteBuffer.put((byte) dataType);
        byteBuffer.put((byte) msgType);
        byteBuffer.put((byte) offsetType);
        byteBuffer.putInt(offset);
        byteBuffer.putShort((short) dataLength);
    }

    public void initBasicMcuMsgBytes() {
        initMcuHeaderMsgBytes(0);
    }

    /**
     * The payload is the 16-bit keep-alive at bytes 18-19, for a 20-byte frame.
     */
    public void initConnectMsgBytes(int keepAliveTime) {
        initMcuHeaderMsgBytes(CONNECT_KEEP_ALIVE_TIME_SIZE);
        byteBuffer.position(HEADER_LENGTH);
        byteBuffer.putShort((short) keepAliveTime);
    }

    /**
     * Writes the zero serial (bytes 18-21) and zone (byte 22) and leaves position at 23, where the
     * block content follows; the buffer must already have at least 5 payload bytes.
     */
    private void initDataBlockFixedHeader() {
        byteBuffer.position(HEADER_LENGTH);
        byteBuffer.putInt(0);
        byteBuffer.put((byte) 0);
    }

    /**
     * The payload is the 5-byte header, the write flag at byte 23 and the data from byte 24. For
     * 11 data bytes the frame is 18 + 5 + 1 + 11 = 35 bytes.
     */
    public void initCustomMircoMsgBytes(byte[] data) {
        initMcuHeaderMsgBytes(DATA_BLOCK_HEADER_SIZE + data.length + CUSTOM_MICRO_MSG_FLAG_SIZE);
        initDataBlockFixedHeader();
        byteBuffer.put((byte) CUSTOM_MICRO_MSG_WRITE_FLAG);
        byteBuffer.put(data);
    }

    /**
     * DATA_BLOCK writes gain the zero serial/zone prefix, while config, flash and flow blocks send
     * the data as the whole payload. Any other data type builds no buffer, so bytes stays null.
     */
    public void initDataBlockWriteRequestMsgBytes(byte[] data) {

        switch (dataType) {
            case DATA_BLOCK: {
                initMcuHeaderMsgBytes(DATA_BLOCK_HEADER_SIZE + data.length);
                initDataBlockFixedHeader();
                byteBuffer.put(data);
                break;
            }

            case CONFIG_BLOCK:
            case FLASH_BLOCK:
            case FLOW_COFF_BLOCK: {
                initMcuHeaderMsgBytes(data.length);
                byteBuffer.position(HEADER_LENGTH);
                byteBuffer.put(data);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds a 24-byte frame: the header, the zero serial/zone and SDO_STATE_READ_RQ at byte 23.
     * The byte offset set by the factory selects the position.
     */
    public void initSdoReadRequestData() {
        initMcuHeaderMsgBytes(DATA_BLOCK_HEADER_SIZE + PDO_SDO_FLAG_SIZE);
        initDataBlockFixedHeader();
        byteBuffer.position(HEADER_LENGTH + DATA_BLOCK_HEADER_SIZE + PDO_SDO_FLAG_INDEX);
        byteBuffer.put((byte) SDO_STATE_READ_RQ);
    }

    /**
     * Uses the same layout as the read request, with SDO_STATE_WRITE_RQ at byte 23 and the value
     * from byte 24; 4 value bytes make a 28-byte frame.
     */
    public void initSdoWriteRequestData(byte[] data) {
        initMcuHeaderMsgBytes(DATA_BLOCK_HEADER_SIZE + PDO_SDO_FLAG_SIZE + data.length);
        initDataBlockFixedHeader();
        byteBuffer.position(HEADER_LENGTH + DATA_BLOCK_HEADER_SIZE + PDO_SDO_FLAG_INDEX);
        byteBuffer.put((byte) SDO_STATE_WRITE_RQ);
        byteBuffer.put(data);
    }

    /**
     * Entry 0 asks for the table's entry count with a header-only frame; any other entry sends
     * readSize as a 16-bit payload.
     */
    public void initRoutingTableReadMsgBytes(int offset, int readSize) {
        if (offset == 0) {
            initBasicMcuMsgBytes();
        }
        else {
            initMcuHeaderMsgBytes(ROUTING_TABLE_ENTRY_READ_SIZE);
            byteBuffer.position(HEADER_LENGTH);
            byteBuffer.putShort((short) readSize);
        }
    }

    /**
     * Entry 0 takes a 2-byte payload and other entries a 6-byte one. Longer data makes the put
     * throw BufferOverflowException, and shorter data leaves trailing zeros.
     */
    public void initRoutingTableWriteMsgBytes(int offset, byte[] data) {
        if (offset == 0) {
            initMcuHeaderMsgBytes(ROUTING_TABLE_ENTRY_READ_SIZE);
        }
        else {
            initMcuHeaderMsgBytes(ROUTING_TABLE_ENTRY_SIZE);
        }
        byteBuffer.position(HEADER_LENGTH);
        byteBuffer.put(data);
    }

    /**
     * Only the start-update entry sizes a 16-byte payload. For any other entry a warning is logged
     * and the data is put into whatever buffer this message already has.
     */
    public void initFlashTableWriteMsgBytes(int offset, byte[] data) {
        switch (offset) {
            case FLASH_START_UPDATE_INDEX:
                initMcuHeaderMsgBytes(FLASH_START_DATA_SIZE);
                break;
            default:
                logger.writeWarning("table entry (" + offset + ") write not implemented");
                break;
        }
        byteBuffer.position(HEADER_LENGTH);
        byteBuffer.put(data);

    }

    /**
     * Writes each flag in order as a 4-byte 1 or 0. The payload holds four of them, so the array
     * is expected to have FLASH_START_DATA_ENTRIES elements, and a null element throws on
     * unboxing.
     */
    public void initFlashTableStartWriteMsgBytes(Boolean[] needUpdates) {

        initMcuHeaderMsgBytes(FLASH_START_DATA_SIZE);
        byteBuffer.position(HEADER_LENGTH);
        for (int i = 0; i < needUpdates.length; i++) {
            if (needUpdates[i]) {
                byteBuffer.putInt(1);
            }
            else {
                byteBuffer.putInt(0);
            }
        }

    }

    /**
     * Sends a header-only frame with an unused offset; getDataBlockLengthReadResponse reads the
     * LENGTH_ACK answer.
     */
    public static UdpMessage createMcuBlockLengthDataTypeRequest(int frameId, int dataType) {
        UdpMessage msg = new UdpMessage(LENGTH_RQ_MSG, frameId, dataType, OFFSET_NOT_USED, 0);
        msg.initBasicMcuMsgBytes();
        return msg;
    }

    /**
     * Config, data and flow blocks get a byte-offset read asking for length bytes. Any other type,
     * FLASH_BLOCK included, returns null.
     */
    public static UdpMessage createMcuDataBlockReadRequest(int frameId, int dataType, int byteOffset, int length) {
        UdpMessage msg = null;

        switch (dataType) {

            case CONFIG_BLOCK:
            case DATA_BLOCK:
            case FLOW_COFF_BLOCK:
                msg = new UdpMessage(READ_RQ_MSG, frameId, dataType, OFFSET_BYTE, byteOffset);
                msg.initDataBlockRequestMsgBytes(length);
                break;
            case FLASH_BLOCK:
                break;
        }
        return msg;
    }

    /**
     * Routing-table reads send readSize 1, or only the header for entry 0, and flash-table reads
     * are header only. Other data types return null.
     */
    public static UdpMessage createMcuTableEntryReadRequest(int frameId, int dataType, int mcuTableEntry) {
        UdpMessage msg = null;

        switch (dataType) {

            case RT_BLOCK:
                msg = new UdpMessage(READ_RQ_MSG, frameId, dataType, OFFSET_ENTRY, mcuTableEntry);
                msg.initRoutingTableReadMsgBytes(mcuTableEntry, 1);
                break;
            case FLASH_BLOCK:
                msg = new UdpMessage(READ_RQ_MSG, frameId, dataType, OFFSET_ENTRY, mcuTableEntry);
                msg.initBasicMcuMsgBytes();
                break;
        }
        return msg;
    }

    /**
     * serialByte must fit the size chosen by initRoutingTableWriteMsgBytes: 2 bytes for entry 0, 6
     * bytes otherwise.
     */
    public static UdpMessage createMcuRoutingTableEntryWriteRequest(int frameId, int mcuTableEntry, byte[] serialByte) {
        UdpMessage msg = null;
        msg = new UdpMessage(WRITE_RQ_MSG, frameId, RT_BLOCK, OFFSET_ENTRY, mcuTableEntry);
        msg.initRoutingTableWriteMsgBytes(mcuTableEntry, serialByte);
        return msg;
    }

    /**
     * In initFlashTableWriteMsgBytes, only entry FLASH_START_UPDATE_INDEX gets a sized buffer.
     */
    public static UdpMessage createMcuFlashTableEntryWriteRequest(int frameId, int mcuTableEntry, byte[] address) {
        UdpMessage msg = null;
        msg = new UdpMessage(WRITE_RQ_MSG, frameId, FLASH_BLOCK, OFFSET_ENTRY, mcuTableEntry);
        msg.initFlashTableWriteMsgBytes(mcuTableEntry, address);
        return msg;
    }

    public static UdpMessage createMcuFlashTableStartUpdate(int frameId, Boolean[] needUpdate) {
        UdpMessage msg = null;
        msg = new UdpMessage(WRITE_RQ_MSG, frameId, FLASH_BLOCK, OFFSET_ENTRY, FLASH_START_UPDATE_INDEX);
        msg.initFlashTableStartWriteMsgBytes(needUpdate);
        return msg;
    }

    /**
     * Lays out the payload that requestLength later decodes. Config and flow blocks carry only the
     * 16-bit length at byte 18. Data and zone-table blocks put the zero serial/zone first and the
     * length at byte 23. BACnet and routing-table types build no buffer.
     */
    public void initDataBlockRequestMsgBytes(int length) {

        switch (dataType) {
            case FLOW_COFF_BLOCK:
            case CONFIG_BLOCK: {
                initMcuHeaderMsgBytes(DATA_BLOCK_LENGTH_IN_REQUEST_SIZE);
                byteBuffer.position(HEADER_LENGTH);
                byteBuffer.putShort((short) length);
                break;
            }

            case DATA_BLOCK:
            case ZT_BLOCK: {
                initMcuHeaderMsgBytes(DATA_BLOCK_LENGTH_IN_REQUEST_SIZE + DATA_BLOCK_HEADER_SIZE);
                byteBuffer.position(HEADER_LENGTH);
                initDataBlockFixedHeader();
                byteBuffer.putShort((short) length);
                break;
            }
            case BACNET_BLOCK:
                break;

            case RT_BLOCK:
                break;
            default:
                break;
        }
    }

    /**
     * A buffer is built only if dataType is one that initDataBlockWriteRequestMsgBytes handles.
     */
    public static UdpMessage createMcuDataBlockWriteRequest(int frameId, int dataType, int byteOffset, byte[] data) {
        UdpMessage msg = new UdpMessage(WRITE_RQ_MSG, frameId, dataType, OFFSET_BYTE, byteOffset);
        msg.initDataBlockWriteRequestMsgBytes(data);
        return msg;
    }

    /**
     * The offset addresses the micro-message slot: id 2 gives 8 + 2 * 12 = 32.
     */
    public static UdpMessage createMcuCustomMicroMsg(int frameId, int microMsgId, byte[] data) {
        UdpMessage msg = new UdpMessage(WRITE_RQ_MSG, frameId, DATA_BLOCK, OFFSET_BYTE, CUSTOM_MICRO_MSG_START_OFFSET
                + (microMsgId * CUSTOM_MICRO_MSG_SIZE));
        msg.initCustomMircoMsgBytes(data);
        return msg;
    }

    /**
     * Sent as a WRITE_RQ that sets the state byte at byteOffset to SDO_STATE_READ_RQ.
     */
    public static UdpMessage createMcuSdoForcedReadRequest(int frameId, int byteOffset) {
        UdpMessage msg = new UdpMessage(WRITE_RQ_MSG, frameId, DATA_BLOCK, OFFSET_BYTE, byteOffset);
        msg.initSdoReadRequestData();
        return msg;
    }

    public static UdpMessage createMcuSdoWriteRequest(int frameId, int byteOffset, byte[] data) {
        UdpMessage msg = new UdpMessage(WRITE_RQ_MSG, frameId, DATA_BLOCK, OFFSET_BYTE, byteOffset);
        msg.initSdoWriteRequestData(data);
        return msg;
    }

    /**
     * strip headers and return data payload
     *
     * @param frame
     * @return
     */
    private static byte[] getFrameData(byte[] frame) throws Exception {
        // Copies the declared payload only when the frame is strictly longer than the header plus
        // that length. A frame of exactly that size throws.
        byte[] dataBuff = null;
        int unPadding = getUnPaddedDataLength(frame);

        if (HEADER_LENGTH + unPadding < frame.length) {
            dataBuff = new byte[unPadding];
            System.arraycopy(frame, HEADER_LENGTH, dataBuff, 0, dataBuff.length);
        }
        else {
            throw new Exception("mcu frame too short " + frame.length);
        }
        return dataBuff;
    }

    /**
     *
     * @param frame
     * @return unpadded data length
     */
    private static int getUnPaddedDataLength(byte[] frame) {
        // Returns 0 for frames of 12 bytes or fewer, which cannot hold the field. The field is
        // read as a signed short, so values from 0x8000 up come back negative.
        short realLength = 0;
        if (UNPADDED_DATA_LENGTH_INDEX + 1 < frame.length) {
            ByteBuffer bb = ByteBuffer.wrap(frame);
            if (bSim) {
                bb.order(ByteOrder.LITTLE_ENDIAN);
            }
            else {
                bb.order(ByteOrder.BIG_ENDIAN);
            }
            realLength = bb.getShort(UNPADDED_DATA_LENGTH_INDEX);
        }
        return realLength;
    }

    private void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Leaves offsetType and offset at 0 (OFFSET_NOT_USED) and builds no buffer.
     */
    public UdpMessage(int msgType, int frameId, int dataType) {
        this.dataType = dataType;
        this.msgType = msgType;
        this.frameid = frameId;
    }

    /**
     * Only sets the header fields; a factory must then call an init method before getBytes returns
     * anything.
     */
    public UdpMessage(int msgType, int frameId, int dataType, int offsetType, int offset) {
        this.msgType = msgType;
        this.frameid = frameId;
        this.dataType = dataType;
        this.offsetType = offsetType;
        this.offset = offset;
    }

    /**
     * Copies the frame into a fresh buffer and decodes the header. Byte fields are read signed, so
     * 0xC1 becomes -63 and matches READ_RS_MSG. The length and reserved bytes are not decoded
     * here; getUnPaddedDataLength reads the length from bytes later.
     */
    public UdpMessage(byte[] frame) {
        if (HEADER_LENGTH <= frame.length) {
            this.initByteBuffer(frame.length);
            byteBuffer.put(frame);
            byteBuffer.position(0);
            byteBuffer.position(2); // the start bytes of a received frame do not change those of sent frames
            frameid = byteBuffer.getShort();
            dataType = byteBuffer.get();
            msgType = byteBuffer.get();
            offsetType = byteBuffer.get();
            offset = byteBuffer.getInt();
        }
        else {
            // A frame under 18 bytes only prints a stack trace; the object is still created, with
            // no buffer and all header fields at zero.
            try {
                throw new Exception("mcu frame (length = " + frame.length
                        + ") error: shorter than expected frame header");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getFrameId() {
        return ((frameid) & 0xffff);
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Renders a frame of at least 18 bytes as labelled header fields and a hex payload, such as
     * SOF[01,50],FID[00042]. Shorter frames throw BufferUnderflowException. The freshly allocated
     * buffer is big-endian whatever bSim holds.
     */
    static public String toDetailString(byte[] frame) {

        ByteBuffer bb = ByteBuffer.allocate(frame.length);
        bb.put(frame);
        bb.position(0);

        StringBuilder sb = new StringBuilder();

        // header
        sb.append("MCU Frame: ");
        sb.append("SOF[").append(String.format("%1$02X", bb.get())).append(",");
        sb.append(String.format("%1$02X", bb.get())).append("]");

        int frameId = (bb.getShort() & 0xffff);
        sb.append(",FID[").append(String.format("%1$05d", frameId)).append("]");
        byte bdt = bb.get();
        sb.append(",DT[").append(mcuDataTypeStr(bdt)).append("(").append(String.format("%1$02X", bdt)).append(")]");
        byte bmt = bb.get();
        sb.append(",MT[").append(mcuMsgTypeStr(bmt)).append("(").append(String.format("%1$02X", bmt)).append(")]");
        byte bot = bb.get();
        sb.append(",OFT[").append(mcuOffsetTypeStr(bot)).append("(").append(String.format("%1$02X", bot)).append(")]");
        sb.append(",OFS[").append(String.format("%1$08d", bb.getInt())).append("]");

        short realLength = bb.getShort();
        sb.append(",Unpad LEN[").append(realLength).append("]");

        // reserve
        sb.append(",Resrv[").append(String.format("%1$02X", bb.get())).append(String.format("%1$02X", bb.get()))
                .append(String.format("%1$02X", bb.get())).append(String.format("%1$02X", bb.get()))
                .append(String.format("%1$02X", bb.get())).append("]");

        // Flags frames whose declared payload exceeds the bytes present, yet still prints every
        // remaining byte, padding included.
        if (realLength > bb.remaining()) {
            sb.append("-DATA LENGTH ERROR-");
        }

        // Data
        sb.append(",DATA[");
        while (bb.remaining() > 0) {
            sb.append(String.format("%1$02X", bb.get()));
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Masking to 0..255 lets a sign-extended byte still match the codes.
     */
    public static String mcuDataTypeStr(int dataType) {
        switch (dataType & 0xFF) {
            case INFO_BLOCK:
                return "INFO_BLOCK";
            case DATA_BLOCK:
                return "DATA_BLOCK";
            case CONFIG_BLOCK:
                return "CONFIG_BLOCK";
            case RT_BLOCK:
                return "RT_BLOCK";
            case BACNET_BLOCK:
                return "BACNET_BLOCK";
            case ZT_BLOCK:
                return "ZT_BLOCK";
            case FLASH_BLOCK:
                return "FLASH_BLOCK";
            case FLOW_COFF_BLOCK:
                return "FLOW_COFF_BLOCK";

            default:
                return "UNKNOWN mcuDataType(" + dataType + ")";
        }
    }

    /**
     * Takes a signed byte, so top-bit codes match through their byte-cast constants.
     */
    public static String mcuMsgTypeStr(byte msgType) {
        switch (msgType) {
            case MSG_TYPES_RQ_MSG:
                return "MSG_TYPES_RQ_MSG";
            case MSG_TYPES_RS_MSG:
                return "MSG_TYPES_RS_MSG";
            case READ_RQ_MSG:
                return "READ_RQ_MSG";
            case READ_RS_MSG:
                return "READ_RS_MSG";
            case WRITE_RQ_MSG:
                return "WRITE_RQ_MSG";
            case WRITE_ACK_RS_MSG:
                return "WRITE_ACK_RS_MSG";
            case WRITE_ACK_PENDING_MSG:
                return "WRITE_ACK_PENDING_MSG";
            case LENGTH_RQ_MSG:
                return "LENGTH_RQ_MSG";
            case LENGTH_ACK_RS_MSG:
                return "LENGTH_ACK_RS_MSG";
            case INFO_RQ_MSG:
                return "INFO_RQ_MSG";
            case INFO_RS_MSG:
                return "INFO_RS_MSG";
            case WRITE_RS_MSG:
                return "WRITE_RS_MSG";
            case ERROR_RS_MSG:
                return "ERROR_RS_MSG";
            default:
                return "UNKNOWN mcuMsgType(" + msgType + ")";
        }
    }

    public static String mcuOffsetTypeStr(int offsetType) {
        switch (offsetType & 0xFF) {
            case OFFSET_NOT_USED:
                return "OFFSET_NOT_USED";
            case OFFSET_BYTE:
                return "OFFSET_BYTE";
            case OFFSET_ENTRY:
                return "OFFSET_ENTRY";
            case OFFSET_ZONE:
                return "OFFSET_ZONE";
            case OFFSET_SERIAL:
                return "OFFSET_SERIAL";
            default:
                return "UNKNOWN OffsetType(" + offsetType + ")";
        }
    }

    /**
     * @return this payload data
     */
    public byte[] getData() {
        // Returns a copy of everything after the header, which includes padding unless
        // createMessage trimmed it. The buffer position ends at the limit afterwards.
        byte[] buff = new byte[byteBuffer.limit() - UdpMessage.HEADER_LENGTH];
        byteBuffer.position(UdpMessage.HEADER_LENGTH);
        byteBuffer.get(buff);
        return buff;
    }

    /**
     * The buffer limit equals the array length, so this is the array length minus 18.
     */
    protected int getDataLength() {
        return byteBuffer.limit() - UdpMessage.HEADER_LENGTH;
    }

    /**
     * Works on raw bytes before parsing: byte 5 must be the signed 0xC2 acknowledgement, byte 4
     * the info block, and payload byte 0 must be 1. A response under 6 bytes throws
     * ArrayIndexOutOfBoundsException, while a missing flag byte just yields false.
     */
    public static boolean isConnectedAsNewClient(byte[] response) {
        boolean isConnected = false;
        int connectFlagIdx = UdpMessage.HEADER_LENGTH + UdpMessage.CONNECT_FLAG_INDEX;
        if ((response[UdpMessage.MSG_TYPE_INDEX] == (byte) UdpMessage.WRITE_ACK_RS_MSG)
                && (response[UdpMessage.DATA_TYPE_INDEX] == INFO_BLOCK)) {
            if ((connectFlagIdx < response.length) && (response[connectFlagIdx] == CONNECT_FLAG_NEW_CLIENT)) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * Returns the payload only for a READ_RS answer to info entry 0; otherwise null.
     */
    public byte[] getMcuSupportedDataTypes() {
        byte[] data = null;
        if ((dataType == INFO_BLOCK) && (msgType == READ_RS_MSG) && offsetContainsEntryNumber(LIST_ALL_DATA_IDX)) {
            data = getData();
        }
        return data;
    }

    /**
     * Returns the payload only for a WRITE_RS answer to info entry 1, the connect entry; otherwise
     * null.
     */
    public byte[] getMcuIdInformation() {
        byte[] data = null;
        if ((dataType == INFO_BLOCK) && (msgType == WRITE_RS_MSG) && offsetContainsEntryNumber(CONNECT_MSG_IDX)) {
            data = getData();
        }
        return data;
    }

    public boolean offsetNotUsed() {
        return offsetType == OFFSET_NOT_USED;
    }

    public boolean offsetIsByteOffset() {
        return offsetType == OFFSET_BYTE;
    }

    public boolean offsetIsEntryNumber() {
        return offsetType == OFFSET_ENTRY;
    }

    public boolean offsetContainsEntryNumber(int num) {
        return offsetIsEntryNumber() && (offset == num);
    }

    /**
     * Data, config and flow blocks need at least 4 payload bytes (the 32-bit length), and the
     * routing table at least 2 (the 16-bit count). All other types return false.
     */
    public boolean isValidLengthResponse() {
        boolean isValid = false;
        int length = getDataLength();

        switch (dataType) {
            case DATA_BLOCK:
            case CONFIG_BLOCK:
            case FLOW_COFF_BLOCK:
                isValid = isValidDataLength(DATA_BLOCK_LENGTH_RESPONSE_SIZE);
                break;
            case RT_BLOCK:
                isValid = isValidDataLength(ROUTING_TABLE_LENGTH_RESPONSE_SIZE);
                break;
            case BACNET_BLOCK:
                break;
            case ZT_BLOCK:
                break;
            case FLASH_BLOCK:
                break;
        }
        return isValid;
    }

    /**
     * Needs a byte offset equal to byteOffset and, for the listed block types, at least dataLength
     * payload bytes. BACnet and zone-table responses always return false.
     */
    public boolean isValidDataBlockResponse(int byteOffset, int dataLength) {
        boolean isValid = false;
        if (offsetIsByteOffset() && (offset == byteOffset)) {

            switch (dataType) {
                case DATA_BLOCK:
                case CONFIG_BLOCK:
                case FLOW_COFF_BLOCK:
                    isValid = isValidDataLength(dataLength);
                    break;
                case RT_BLOCK:
                    isValid = isValidDataLength(dataLength);
                    break;
                case BACNET_BLOCK:
                    break;
                case ZT_BLOCK:
                    break;
                case FLASH_BLOCK:
                    isValid = isValidDataLength(dataLength);
                    break;
            }
        }
        return isValid;
    }

    /**
     * Entry 0 must carry at least the 2-byte count, and other entries at least 6 bytes.
     */
    public boolean isValidRoutingTableResponse(int routingTableIndex) {
        boolean isValid = false;
        if ((dataType == RT_BLOCK) && offsetIsEntryNumber() && (offset == routingTableIndex)) {
            if (routingTableIndex == 0) {
                isValid = isValidDataLength(ROUTING_TABLE_LENGTH_RESPONSE_SIZE);
            }
            else {
                isValid = isValidDataLength(ROUTING_TABLE_ENTRY_SIZE);
            }
        }
        return isValid;
    }

    /**
     * This method is called by isValidReadResponse(..), which does the msgType test for READ_RS 0xc1
     *
     * @param flashIndex
     * @return
     */
    public boolean isValidFlashTableResponse(int flashIndex) {
        // Entry 0 needs at least 1 byte, entry 1 at least 16 and entry 2 at least 20. A matching
        // entry above 2 throws InvalidParameterException, while a wrong type or offset logs a
        // warning and returns false.
        boolean isValid = false;

        if ((dataType == FLASH_BLOCK) && offsetIsEntryNumber() && offset == flashIndex) {

            switch (flashIndex) {
                case 0: {
                    isValid = isValidDataLength(FLASH_FILENAME_MAX_SIZE);
                    break;
                }

                case 1: {
                    isValid = isValidDataLength(FLASH_START_DATA_SIZE);
                    break;
                }

                case 2: {
                    isValid = isValidDataLength(FLASH_PROGRESS_DATA_LENGTH);
                    break;
                }
                default:
                    throw new InvalidParameterException("unhandled flash table entry");

            }

        }
        else {
            logger.writeWarning("unhandled flash entry");
        }
        return isValid;
    }

    /**
     * Recovers the requested length from where initDataBlockRequestMsgBytes wrote it: byte 23 for
     * data blocks, byte 18 for config and flow blocks. Other requests give 0. The read is a signed
     * 16-bit one, so lengths above 32767 come back negative.
     */
    public int requestLength() {
        int length = 0;
        if ((msgType == READ_RQ_MSG) && offsetIsByteOffset()) {

            switch (dataType) {

                case DATA_BLOCK: {
                    if (isValidDataLength(DATA_BLOCK_HEADER_SIZE)) {
                        byteBuffer.position(HEADER_LENGTH + DATA_BLOCK_HEADER_SIZE);
                        length = byteBuffer.getShort();
                    }
                    break;
                }
                case FLOW_COFF_BLOCK:
                case CONFIG_BLOCK: {
                    if (isValidDataLength(MIN_CONFIG_BLOCK_SIZE)) {
                        byteBuffer.position(HEADER_LENGTH);
                        length = byteBuffer.getShort();
                    }
                    break;
                }
                case BACNET_BLOCK:
                    break;

                case RT_BLOCK:
                case ZT_BLOCK:
                    break;
            }
        }
        return length;
    }

    public boolean isValidReadResponse(int offsetType, int offset, int length) {
        boolean isValid = false;
        // Checks the message type and offset; the payload size comes from the header length field,
        // not from the buffer. A data-block answer to a 10-byte request must declare 15 bytes, the
        // 5-byte serial/zone prefix plus 10. Config and flow answers must declare exactly length.
        if ((msgType == READ_RS_MSG) && (this.offset == offset)) {

            int dataLength = getUnPaddedDataLength(bytes);

            switch (dataType) {

                case INFO_BLOCK:
                    isValid = true;
                    break;
                case FLOW_COFF_BLOCK:
                case CONFIG_BLOCK: {
                    if (dataLength == length) {
                        isValid = true;
                    }
                    break;
                }
                case DATA_BLOCK: {
                    if (dataLength == (DATA_BLOCK_HEADER_SIZE + length)) {
                        isValid = true;
                    }
                    break;
                }
                case BACNET_BLOCK:
                    break;

                case RT_BLOCK:
                    isValid = isValidRoutingTableResponse(offset);
                    break;
                case ZT_BLOCK:
                    break;
                case FLASH_BLOCK:
                    isValid = isValidFlashTableResponse(offset);
                    break;

            }
        }

        return isValid;
    }

    /**
     * Accepts any payload at least dataLength long, so padding or extra fields do not fail it;
     * only a shorter payload fails, and that case is logged as severe.
     */
    private boolean isValidDataLength(int dataLength) {
        boolean ret = false;
        int len = getDataLength();
        if (len == dataLength) {
            ret = true;
        }
        else if (len > dataLength) {
            ret = true;
        }
        else {
            logger.writeSevere("Data length validation error! Expexted length = " + dataLength + ", actual length = "
                    + len);
        }
        return ret;
    }

    /**
     * Validate the mcu response to request.
     *
     * @param response
     * @param request
     * @return
     */
    public static boolean isValidResponse(UdpMessage response, UdpMessage request) {
        // Frame id and data type must match, and then one type pairing must hold. These are a
        // length request with a valid LENGTH_ACK, a read with a READ_RS that passes
        // isValidReadResponse, or a write answered by WRITE_RS, WRITE_ACK or WRITE_ACK_PENDING.
        // The read check calls request.requestLength(), so the request must still hold its built
        // buffer.
        boolean isValid = false;
        if (isFrameIdMatch(response, request)
                && isDataTypeMatch(response, request)
                && (isLenghtRequestMatch(response, request) || isReadRequestMatch(response, request)
                || isWriteRequestMatch(response, request)
                || isWriteRequestPendeingMatch(response, request)
                || isWiteRequestAckMatch(response, request))) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Each pairing compares a request built with plain codes against a response read
     * sign-extended. Casting the constants to byte keeps them equal, for example WRITE_ACK_RS_MSG
     * as -62.
     */
    private static boolean isWiteRequestAckMatch(UdpMessage response, UdpMessage request) {
        return ((request.msgType == (byte) UdpMessage.WRITE_RQ_MSG))
                && (response.msgType == (byte) UdpMessage.WRITE_ACK_RS_MSG);
    }

    private static boolean isWriteRequestPendeingMatch(UdpMessage response, UdpMessage request) {
        return ((request.msgType == (byte) UdpMessage.WRITE_RQ_MSG))
                && (response.msgType == (byte) UdpMessage.WRITE_ACK_PENDING_MSG);
    }

    private static boolean isWriteRequestMatch(UdpMessage response, UdpMessage request) {
        return ((request.msgType == (byte) UdpMessage.WRITE_RQ_MSG))
                && (response.msgType == (byte) UdpMessage.WRITE_RS_MSG);
    }

    /**
     * Because && short-circuits, the payload check runs only after the type pairing holds.
     */
    private static boolean isReadRequestMatch(UdpMessage response, UdpMessage request) {
        return ((request.msgType == (byte) UdpMessage.READ_RQ_MSG))
                && (response.msgType == (byte) UdpMessage.READ_RS_MSG)
                && response.isValidReadResponse(request.offsetType, request.offset, request.requestLength());
    }

    /**
     * A length mismatch is logged and returns false, so isValidResponse goes on to try the other
     * pairings.
     */
    private static boolean isLenghtRequestMatch(UdpMessage response, UdpMessage request) {
        if ((request.msgType == (byte) UdpMessage.LENGTH_RQ_MSG) && response.msgType == (byte) UdpMessage.LENGTH_ACK_RS_MSG) {
            if (response.isValidLengthResponse()) {
                return true;
            }
            else {
                logger.writeWarning("LENGTH_RQ_MSG Lenght mismatch");
            }
        }
        return false;
    }

    private static boolean isDataTypeMatch(UdpMessage response, UdpMessage request) {
        return request.dataType == response.dataType;
    }

    private static boolean isFrameIdMatch(UdpMessage response, UdpMessage request) {
        return request.getFrameId() == response.getFrameId();
    }

    /**
     * Reads absolutely at byte 18, leaving position unchanged: a 32-bit length for data, config
     * and flow blocks, a 16-bit one for the routing table. Other types or message types give 0.
     */
    public int getDataBlockLengthReadResponse() {
        int length = 0;
        if (msgType == LENGTH_ACK_RS_MSG) {
            switch (dataType) {

                case CONFIG_BLOCK:
                case FLOW_COFF_BLOCK:
                case DATA_BLOCK:
                    length = byteBuffer.getInt(HEADER_LENGTH);
                    break;
                case RT_BLOCK:
                    length = byteBuffer.getShort(HEADER_LENGTH);
            }
        }
        return length;
    }

    /**
     * Gives the 16-bit entry count from a READ_RS on the routing table; otherwise 0.
     */
    public int getDataNumberOfRoutingEntries() {
        int entryCount = 0;
        if ((msgType == READ_RS_MSG) && (dataType == RT_BLOCK)) {
            entryCount = byteBuffer.getShort(HEADER_LENGTH);
        }
        return entryCount;
    }

    /**
     * For data blocks the 5-byte serial/zone prefix is dropped, so a 15-byte payload gives 10
     * bytes. Config, flow and routing-table blocks return the whole payload of a READ_RS. Other
     * cases give null.
     */
    public byte[] getDataFromDataBlock() {
        byte[] buffer = null;

        switch (dataType) {
            case INFO_BLOCK:
                break;
            case DATA_BLOCK:

                if ((msgType == READ_RS_MSG) || (msgType == WRITE_ACK_RS_MSG) || (msgType == WRITE_RS_MSG)
                        || (msgType == WRITE_RQ_MSG)) {

                    buffer = new byte[getDataLength() - DATA_BLOCK_HEADER_SIZE];
                    System.arraycopy(getData(), DATA_BLOCK_HEADER_SIZE, buffer, 0, buffer.length);

                }
                break;

            case CONFIG_BLOCK:
            case FLOW_COFF_BLOCK:
                if (msgType == READ_RS_MSG) {
                    buffer = getData();
                }
                break;
            case RT_BLOCK:
                if (msgType == READ_RS_MSG) {
                    buffer = getData();
                }
                break;
            case BACNET_BLOCK:
            case ZT_BLOCK:
            case FLASH_BLOCK:
                break;
        }

        return buffer;
    }

    public int getRTCurrentLengthResponse() {
        // A relative read that leaves position at 20; it does not check the message or data type.
        byteBuffer.position(HEADER_LENGTH);
        return byteBuffer.getShort();
    }

    public int getFlashLengthReadResponse() {
        // The 32-bit total follows the four progress counts, at byte 18 + 16 = 34.
        return byteBuffer.getInt(HEADER_LENGTH + FLASH_PROGRESS_COUNT_LENGTH);
    }

    public int[] getFlashProgressResponse() {
        // Reads four 32-bit counts from byte 18, in payload order.
        int[] counts = new int[FLASH_PROGRESS_COUNT_ENTRIES];
        byteBuffer.position(HEADER_LENGTH);
        for (int idx = 0; idx < counts.length; idx++) {
            counts[idx] = byteBuffer.getInt();
        }
        return counts;
    }

    public int[] getFlashStartResponse() {
        // Reads four 32-bit values from byte 18, matching the flags written by
        // initFlashTableStartWriteMsgBytes.
        int[] counts = new int[FLASH_START_DATA_ENTRIES];
        byteBuffer.position(HEADER_LENGTH);
        for (int idx = 0; idx < counts.length; idx++) {
            counts[idx] = byteBuffer.getInt();
        }
        return counts;
    }

    public String toDetailString() {
        // Formats this message's own array, so the buffer must already have been built.
        return toDetailString(getBytes());
    }

    @Override
    public String toString() {
        return toDetailString();
    }
}
