/*
 * Receives raw MCU frames from a queue, decrypts the fixed 16-byte header and the padded payload
 * with the shared Crypt, rebuilds a plaintext UdpMessage and dispatches it by data type and
 * message type. Each reply is matched by frame ID against a request still pending in the paired
 * transmit worker. Matched replies update McuData and tell the transmit worker to advance its
 * state or fetch the next chunk; unmatched ones are treated as unsolicited notices such as channel
 * resets. Multi-chunk reads share one ByteBuffer sized by an earlier length reply. setDecrypt and
 * setTxProcess must be called before frames arrive, because do_work and every handler dereference
 * both.
 */
package za.co.tellalix.bacs.net.message.rx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;

import za.co.tellalix.bacs.net.data.DataObjectCodingException;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.hw.CommsReceiver;
import za.co.tellalix.bacs.net.hw.udp.Crypt;
import za.co.tellalix.bacs.net.hw.udp.UdpMessage;
import za.co.tellalix.bacs.net.message.BacsMessageRxWorker;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageTxWorker;
import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.bacs.net.mlm.McCommsChannel;
import za.co.tellalix.bacs.net.mlm.McuData;
import za.co.tellalix.tools.HexFormatter;
import za.co.tellalix.tools.LharLogger;

/**
 * Receive side of a request/response pair: the transmit worker owns pending requests and state,
 * and this class only reports what came back.
 */
public class BinDatablockBacsMessageRxWorker extends BacsMessageRxWorker {


    private static LharLogger logger = new LharLogger(BinDatablockBacsMessageRxWorker.class);

    /**
     * Passed to UdpMessage.createMessage as the source of every rebuilt message.
     */
    private String srcAddress;
    /**
     * Target of all decoded content and of error events; its connected flag decides in serviceRx
     * whether a matched reply is fully processed.
     */
    public McuData mcuData;

    /**
     * Holds the pending requests looked up by frame ID and the state machine that each handler
     * advances.
     */
    private BinDatablockBacsMessageTxWorker txProcess;

    /**
     * Decrypts headers and payloads, and receives its data key from the info block write ack in
     * processInfoBlock.
     */
    private Crypt crypt;
    /**
     * Shared across the data, config, flow and routing handlers: allocated at the announced total
     * size, then filled chunk by chunk in arrival order, so its position is the byte count
     * received so far.
     */
    ByteBuffer blockDataBuffer;

    /**
     * When true, a flow coefficient version mismatch does not raise FLOW_COEF_WRONG; the
     * FLOW_COEF_INFO event still fires.
     */
    private boolean ignoreFlowCoefFileCheckingOnce;

    public BinDatablockBacsMessageRxWorker(String srcAddress, int id, CommsReceiver commsReceiver, McuData mcuData, boolean ignoreFlowCoefFileCheckingOnce) {
        super(BinDatablockBacsMessageRxWorker.class.getSimpleName(), id, commsReceiver);
        this.ignoreFlowCoefFileCheckingOnce = ignoreFlowCoefFileCheckingOnce;
        this.srcAddress = srcAddress;
        this.mcuData = mcuData;
    }

    public void setDecrypt(Crypt crypt) {
        this.crypt = crypt;
    }

    public void setTxProcess(BinDatablockBacsMessageTxWorker txProcess) {
        this.txProcess = txProcess;
    }

    @Override
    protected void do_work() {
        UdpMessage message;
        byte[] byteMsg;

        try {
            // Blocks until a frame is queued; each call handles exactly one frame.
            byteMsg = queue.take();

            // The same monitor guards the synchronized serviceRx and checkIfTooManyResets, so
            // those calls re-enter it from here without blocking.
            synchronized (BinDatablockBacsMessageRxWorker.this) // synchronise
                                                                // reading of
                                                                // packets and
                                                                // responses
                                                                // from MCU
            {

                try // some recover from random MCU errors
                {
                    if (byteMsg.length > 0) {

                        // try to decode
                        // make sure byte message long enough (2 byte prefix + 16 byte header)
                        if (18 > byteMsg.length) {
                            // Frame layout is a 2-byte prefix, a 16-byte encrypted header, then
                            // the padded encrypted payload; a 17-byte frame is rejected here.
                            throw new MessageFormatException("mcu frame (length = " + byteMsg.length + ") error: shorter than expected frame header (length = " + 18 + ") rx bytes: "
                                    + HexFormatter.getHexByteStr(byteMsg));
                        }

                        byte[] header = new byte[16];
                        System.arraycopy(byteMsg, 2, header, 0, header.length);

                        // The header is always decrypted with the header key, independent of
                        // whether the data key is ready yet.
                        byte[] decryptedHeader = crypt.deCryptHdr(header);
                        ByteBuffer headerbytes = ByteBuffer.wrap(decryptedHeader);
                        headerbytes.order(ByteOrder.BIG_ENDIAN);
                        // Bytes 9 and 10 of the plaintext header give the unpadded payload length
                        // as a signed big-endian short.
                        short length = headerbytes.getShort(9);

                        // make sure byte message long enough
                        if (2 + header.length + length > byteMsg.length) {
                            throw new MessageFormatException("mcu frame (length = " + byteMsg.length + ") error: data (length = " + (byteMsg.length - (2 + 16))
                                    + ") shorter than expected (length = " + length + ") rx bytes: " + HexFormatter.getHexByteStr(byteMsg));
                        }
                        // The whole tail after the header is decrypted, since encryption works on
                        // padded blocks; it is trimmed to length only when the message is rebuilt.
                        int paddedLength = byteMsg.length - (2 + 16);
                        byte[] data = new byte[paddedLength];
                        System.arraycopy(byteMsg, 2 + 16, data, 0, data.length);

                        // For example, a 66-byte frame with length 40 gives paddedLength 48 and
                        // padding 8; with a block size of 16 that passes silently, while padding
                        // of 16 or more is logged but still processed.
                        int padding = paddedLength - length;

                        if (padding >= crypt.getBlockSize()) {
                            logger.writeWarning("mcu frame truncated more than block size (" + crypt.getBlockSize() + ") - frame length: " + byteMsg.length + ", unpadded data length: " + length
                                    + ", padded data length:" + paddedLength);
                        }

                        byte[] decryptedData = null;
                        // A positive header byte 2 marks a payload under the data key, decrypted
                        // only once the key is ready, otherwise the frame is dropped below; a zero
                        // or negative byte means the header key covers the payload too.
                        if (decryptedHeader[2] > 0) {
                            if (crypt.isCryptDataReady()) {
                                decryptedData = crypt.deCryptData(data);
                            }
                        } else {
                            decryptedData = crypt.deCryptHdr(data);
                        }
                        if (decryptedData != null) {

                            // Rebuilt message is the raw prefix, the plaintext header and the
                            // first length bytes of plaintext payload, so the padding is
                            // discarded.
                            byte[] msgBytes = new byte[18 + length];
                            System.arraycopy(byteMsg, 0, msgBytes, 0, 2);
                            System.arraycopy(decryptedHeader, 0, msgBytes, 2, 16);
                            try {
                                // If decryption returned fewer than length bytes this copy throws;
                                // the error is logged and the message is still built, with the
                                // rest of the payload left as zero bytes.
                                System.arraycopy(decryptedData, 0, msgBytes, 18, length);
                            } catch (Exception e) {
                                logger.writeSevere(e.getMessage() + ": " + UdpMessage.toDetailString(byteMsg), e);
                            }

                            message = UdpMessage.createMessage(msgBytes, this.srcAddress);
                            // The transmit worker's McuData debug flag raises the Rx trace from
                            // fine to info level.
                            if (txProcess.mcuData.wesDebug)
                                logger.writeInfo("Rx: " + message.toDetailString());
                            else
                                logger.writeFine("Rx: " + message.toDetailString());
                            serviceRx(message);
                        } else {
                            logger.writeWarning(BinDatablockBacsMessageRxWorker.class.getSimpleName() + ": Rx Data ingnored when Decrypt is not ready for data");
                        }
                    } else {
                        logger.writeWarning(BinDatablockBacsMessageRxWorker.class.getSimpleName() + " byteMsg.length == 0.  Received empty frame.");

                    }
                } catch (Exception e) {
                    // Any failure while decoding or handling one frame is logged here and the
                    // worker continues with the next queued frame.
                    logger.writeSevere(e);
                }
            }
        } catch (InterruptedException e) {
        }
    }

    //
    // resets counter, counter will track how many resets happens in a period;
    // if too many resets within preset time then fire event.
    //
    private HashMap<Integer, ArrayList<Long>> resetCounter = new HashMap<>();

    /**
     * Sliding window per channel: timestamps in seconds are appended, and the error fires when the
     * list holds more than tooManyConsecutiveResetsResetCount entries whose oldest is within
     * tooManyConsecutiveResetsTimeInSeconds of now. With a count of 3 and a window of 60, a fourth
     * reset inside 60 seconds fires, and so does every later one while the condition holds. At
     * most one old entry is dropped per call, so with count 3 the list peaks at 9 entries.
     */
    private synchronized void checkIfTooManyResets(int id) {
        // serviceRx passes ids 1 to 4 for the logged channels 0 to 3.
        if (!resetCounter.containsKey(id))
            resetCounter.put(id, new ArrayList<>());

        ArrayList<Long> resetList = resetCounter.get(id);

        if (resetList.size() > McCommsChannel.tooManyConsecutiveResetsResetCount + 5) {
            resetList.remove(0);
        }

        // Whole-second resolution, so resets within the same second count as zero seconds apart.
        long now = Instant.now().getEpochSecond();
        resetList.add(now);
        long secondsDif = now - resetList.get(0);
        logger.writeInfo(String.format("secondsDif=%s, resetSize=%d", secondsDif, resetList.size()));
        if (secondsDif <= McCommsChannel.tooManyConsecutiveResetsTimeInSeconds &&
                resetList.size() > McCommsChannel.tooManyConsecutiveResetsResetCount) {
            //too many quick resets noted, fire event error
            mcuData.fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.TOO_MANY_QUICK_RESETS, null);
            // Both the McuData error event and a connection Error event are raised for the same
            // condition.
            commsReceiver.fireConnectionEvent(ConnectionState.Error, "TOO_MANY_QUICK_RESETS");
        }


    }

    /**
     * Routing order: no pending request for the frame ID means an unsolicited frame; a match that
     * fails validation is only logged; while disconnected only info blocks are processed and the
     * request is always completed; when connected the request is completed only if the type
     * handler returns true.
     */
    private synchronized void serviceRx(UdpMessage message) {

        UdpMessage txMessage;

        // validate response
        txMessage = findMcuTxMsg(message.getFrameId());
        // Nothing pending with this frame ID, so the frame is examined as an unsolicited notice.
        if (txMessage == null) {

            switch (message.dataType) {
                case 1:
                    switch (message.msgType) {
                        case 2: // custom micro message

                            // Reset notices arrive at offsets 8 + 12 * i for channel i (8, 20, 32,
                            // 44), and the counter key is i + 1; offset 0 is only logged.
                            switch (message.offset) {
                                case 8:
                                    logger.writeInfo("channel 0 reset detected");
                                    checkIfTooManyResets(1);
                                    break;
                                case 20:
                                    logger.writeInfo("channel 1 reset detected");
                                    checkIfTooManyResets(2);
                                    break;
                                case 32:
                                    logger.writeInfo("channel 2 reset detected");
                                    checkIfTooManyResets(3);
                                    break;
                                case 44:
                                    logger.writeInfo("channel 3 reset detected");
                                    checkIfTooManyResets(4);
                                    break;
                                case 0:
                                    logger.writeInfo("channel 0 custom micro message offset=" + message.offset);
                                    break;

                                default:
                                    logger.writeInfo("unhandled custom micro message :" + UdpMessage.toDetailString(message.getBytes()));
                                    break;
                            }
                            break;

                        default:
                            logger.writeInfo("no Tx frame ID to match Rx msg: " + UdpMessage.toDetailString(message.getBytes()));
                            break;
                    }
                    break;

                default:

                    logger.writeWarning("unhandled data type (" + message.dataType + "), no Tx frame ID to match Rx msg: " + message.toDetailString());
                    break;

            }
        } else if (!UdpMessage.isValidResponse(message, txMessage)) {

            // The matched request is not completed here, so it stays pending in the transmit
            // worker.
            logger.writeWarning("invalid response for Tx msg: " + UdpMessage.toDetailString(txMessage.getBytes()) + " Rx msg: " + UdpMessage.toDetailString(message.getBytes()));

        } else if (!mcuData.isConnected()) {

            boolean handled = false;

            // only info blocks are handled while not connected
            if (message.dataType == 0) {
                // Info blocks still need handling before connection because they carry the
                // supported data types, the data key and the connect acknowledgement.
                handled = processInfoBlock(message);
            }

            if (!handled) {
                logger.writeWarning("not connceted, discarded rx msg: " + UdpMessage.toDetailString(message.getBytes()));
            }
            // Completed whether or not the reply was handled, so a discarded reply still clears
            // its request.
            setResponseComplete(txMessage);

        } else {
            switch (message.dataType) {
                case 0: // info block
                    if (processInfoBlock(message)) {
                        setResponseComplete(txMessage);
                    }
                    break;
                case 1: // data block
                    if (processDataBlock(message)) {
                        setResponseComplete(txMessage);
                    }
                    break;
                case 2: // config block
                    if (processConfigBlock(message, BlockType.Config)) {
                        setResponseComplete(txMessage);
                    }
                    break;
                case 3: // routing table
                    if (processRoutingTable(message)) {
                        setResponseComplete(txMessage);
                    }
                    break;

                // Data types 4 and 5 are accepted silently and their requests are left pending.
                case 4:
                case 5:
                    break;

                case 6: // flash table
                    if (processFlashTable(message)) {
                        setResponseComplete(txMessage);
                    }
                    break;
                case 7: // flow coefficient block
                    // Flow coefficient blocks use the config handler; BlockType only changes what
                    // is done with the finished buffer.
                    if (processConfigBlock(message, BlockType.Flow)) {
                        setResponseComplete(txMessage);
                    }
                    break;

                default:

                    logger.writeSevere("unhandled data type (" + message.dataType + "), discarded rx msg: " + message.toDetailString());
                    break;

            }
        }
    }

    private void setNextState() {
        // Delegates so the transmit worker alone decides which request comes next.
        txProcess.setNextState();
    }

    private void setNextFlashUpdateState() {
        txProcess.setNextFlashUpdateState();
    }

    private void setNextBlockState(int length) {
        txProcess.setNextBlockState(length);
    }

    private void fireConnectEvent() {
        txProcess.fireConnectEvent();
    }

    private void fireConnectionResetEvent() {
        // Connected is cleared locally first, so later replies take the disconnected path in
        // serviceRx until a new connect ack arrives.
        mcuData.setConnected(false);
        txProcess.fireConnectionResetEvent();
    }

    private void setResponseComplete(UdpMessage txMessage) {
        txProcess.setResponseComplete(txMessage);

    }

    private UdpMessage findMcuTxMsg(int frameId) {
        return txProcess.findMcuTxMsg(frameId);
    }

    /**
     * Returns true for every read or write-ack reply, even an unrecognised entry, so serviceRx
     * completes the request; any other message type returns false.
     */
    public boolean processInfoBlock(UdpMessage message) {

        boolean handled = false;
        switch (message.msgType) {
            case -63: // READ_RS_MSG

                // Entry 0 of the info block carries the MCU's supported data types, and storing
                // them lets the connect sequence move on.
                if (message.offsetContainsEntryNumber(0)) {

                    byte[] mcuSupportedDataTypes = message.getMcuSupportedDataTypes();
                    mcuData.setSupportedDataTypes(mcuSupportedDataTypes);
                    setNextState();

                } else {
                    logger.writeWarning("unhandled READ_RS_MSG, INFO_BLOCK Entry " + UdpMessage.toDetailString(message.getBytes()));
                }

                handled = true;
                break;
            case -62: // WRITE_ACK_RS_MSG

                if (message.offsetContainsEntryNumber(1)) {

                    logger.writeFine("Info Block Ack received INFO_BLOCK Entry " + UdpMessage.toDetailString(message.getBytes()));

                    // Only the first ack sets the data key; until then do_work drops every payload
                    // marked for data-key decryption.
                    if (!crypt.isCryptDataReady()) {
                        crypt.setKeySpecData(message.getData());
                    }

                    mcuData.setConnecting(false);

                    // An ack flagged as a new client triggers a reset event; otherwise the first
                    // ack while disconnected triggers a connect event, and an ack while already
                    // connected changes nothing more.
                    if (UdpMessage.isConnectedAsNewClient(message.getBytes())) {
                        fireConnectionResetEvent();
                    } else if (!mcuData.isConnected()) {
                        fireConnectEvent();
                    }

                } else {
                    logger.writeWarning("unhandled Rx WRITE_ACK_RS_MSG, INFO_BLOCK Entry " + UdpMessage.toDetailString(message.getBytes()));
                }

                handled = true;
                break;
            default:
                logger.writeSevere("unhandled msg type (" + message.dataType + ") : " + message.toDetailString());
                break;
        }

        return handled;

    }

    /**
     * Handles single data-object replies, chunked whole-block reads and write acknowledgements of
     * the data block.
     */
    public boolean processDataBlock(UdpMessage message) {

        boolean handled = false;
        UdpMessage txMessage;

        switch (message.msgType) {

            case -126:
            case -62:

                // These two reply types are matched against pending data-object requests rather
                // than the block-level request found in serviceRx.
                txMessage = txProcess.findDataObjectMcuTxMsg(message.getFrameId());
                if (txMessage != null) {

                    try {

                        // Completed before the store, so a coding failure in setDataBlockObject
                        // still leaves the data-object request complete.
                        txProcess.setDataObjectResponseComplete(txMessage);

                        mcuData.setDataBlockObject(message.offset, message.getDataFromDataBlock());

                        for (int i = 0; i < 4; i++) {
                            if (message.offset == 8 + 12 * i) { // part of
                                // custom
                                // micro
                                // devel
                                logger.writeWarning("custom msg Write Ack for channel " + i);
                            }
                        }

                    } catch (DataObjectCodingException e) {
                        logger.writeSevere(e.getMessage() + ":" + UdpMessage.toDetailString(message.getBytes()), e);

                    }

                } else {
                    // No pending data-object request matched; this is logged only and the reply
                    // still counts as handled.
                    Exception e = new Exception(" write response not handled :" + UdpMessage.toDetailString(message.getBytes()));
                    logger.writeSevere(e.getMessage(), e);
                }

                handled = true;
                break;

            // Only acks at a channel offset are handled; any other offset extends that request's
            // response time and returns false, so serviceRx leaves the outer request pending.
            case 66:

                for (int i = 0; i < 4; i++) {
                    if (message.offset == 8 + 12 * i) { // part of custom micro
                        // devel
                        logger.writeWarning("custom msg Write Ack for channel " + i);
                        txMessage = txProcess.findDataObjectMcuTxMsg(message.getFrameId());
                        if (txMessage != null) {
                            txProcess.setDataObjectResponseComplete(txMessage);
                        }
                        handled = true;
                    }
                }

                if (!handled) {
                    txProcess.extendMsgResponseTime(message.getFrameId(), message.getOffset());
                }

                break;

            case -61: // LENGTH_ACK_RS_MSG
                // A length reply replaces any earlier partial buffer with one of the announced
                // size, then asks for the first chunk with the full size still outstanding.
                blockDataBuffer = ByteBuffer.allocate(message.getDataBlockLengthReadResponse());

                // read first data block
                setNextBlockState(blockDataBuffer.limit());
                handled = true;
                break;

            // Accepted without action and returns false, so the request stays pending.
            case 2:
                break;

            case -63: // READ_RS_MSG

                // data rx - put in correct index position

                txMessage = txProcess.findDataObjectMcuTxMsg(message.getFrameId());
                // A match means a single data-object read; otherwise the payload is treated as the
                // next chunk of a whole-block read.
                if (txMessage != null) {

                    txProcess.setDataObjectResponseComplete(txMessage);

                    try {
                        if (!mcuData.setDataBlockObject(message.offset, message.getDataFromDataBlock())) {
                            // A store that returns false or throws is raised as a connection
                            // Error, but the data-object request is already complete.
                            commsReceiver.fireConnectionEvent(ConnectionState.Error, "Datablock not setting");
                        }
                    } catch (DataObjectCodingException e) {
                        commsReceiver.fireConnectionEvent(ConnectionState.Error, "Datablock not setting");
                        logger.writeSevere(e.getMessage(), e);
                    }
                } else {
                    byte[] blockData = message.getDataFromDataBlock();

                    // For example, with limit 100 and position 60 a 40-byte chunk fills the buffer
                    // and the whole block is stored, while a 30-byte chunk leaves position 90 and
                    // asks for the remaining 10.
                    if (blockData.length + blockDataBuffer.position() <= blockDataBuffer.limit()) {
                        blockDataBuffer.put(blockData);

                        // request next data block
                        if (blockDataBuffer.position() == blockDataBuffer.limit()) {
                            mcuData.setDataBlock(blockDataBuffer.array());
                            setNextState();
                        } else {
                            setNextBlockState(blockDataBuffer.limit() - blockDataBuffer.position());
                        }
                    } else {
                        // A chunk that would overflow is dropped whole, the partial buffer is left
                        // as it is, and the state machine moves on.
                        logger.writeWarning("zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
                        setNextState(); // data does not fit the buffer - skip to next state
                    }
                }

                handled = true;
                break;

            default:
                logger.writeSevere("unhandled msg type (" + message.dataType + ") : " + message.toDetailString());
                break;
        }

        return handled;

    }

    /**
     * Selects whether processConfigBlock stores a finished buffer as the config block or checks it
     * as flow coefficients.
     */
    enum BlockType {
        Config,
        Flow
    }

    /**
     * Reads follow the same pattern as chunked data-block reads: a length reply allocates
     * blockDataBuffer, read replies append to it, and the full buffer is passed on once position
     * reaches limit.
     */
    public boolean processConfigBlock(UdpMessage message, BlockType type) {
        logger.writeInfo(type);
        boolean handled = false;
        byte[] configData;

        switch (message.msgType) {

            case -63: // READ_RS_MSG

                byte[] configBlockData = message.getDataFromDataBlock();
                // Checked beforehand because ByteBuffer.put would throw BufferOverflowException on
                // a chunk larger than the remaining space.
                if (configBlockData.length > blockDataBuffer.remaining()) {
                    logger.writeWarning("UdpMessage.READ_RS_MSG: Rx Config (length = " + configBlockData.length + ") does not fit remaining " + blockDataBuffer.remaining() + " of total " + blockDataBuffer.limit() + " at offset " + message.getOffset());
                    setNextState(); // data does not fit the buffer - skip to next state
                    handled = true;
                    break;
                }

                // These two positions feed only the log line below.
                int posBefore = blockDataBuffer.position(); // just for display
                blockDataBuffer.put(configBlockData);
                int posAfter = blockDataBuffer.position(); // just for display
                int lengthRx = posAfter - posBefore;

                logger.writeInfo("UdpMessage.READ_RS_MSG: Rx Config (length = " + lengthRx + " of " + blockDataBuffer.position() + " of total " + blockDataBuffer.limit() + ") at offset " + message.getOffset());

                // request next data block
                if (blockDataBuffer.position() == blockDataBuffer.limit()) {
                    // The backing array is exactly the announced length, since the buffer was
                    // allocated at that size and is now full.
                    configData = blockDataBuffer.array();
                    logger.writeInfo(configData.length);

                    if (type == BlockType.Config)
                        mcuData.setCfgBlock(configData);
                    else if (type == BlockType.Flow) {
                        // For example, MCU version 5 against app version 6 raises FLOW_COEF_WRONG
                        // and FLOW_COEF_INFO; matching versions or an unknown MCU version raise
                        // only FLOW_COEF_INFO, which always fires, even with a null version.
                        Integer mcuFlowCoefVersion = McuData.getFlowCoefVersionFromBytesArray(configData);
                        Integer appflowCoefVersion = McuData.getFlowCoefVersionForApp();
                        if (mcuFlowCoefVersion!=null)
                            logger.writeWarning(String.format("mcuFlowCoefVersion=%d, appflowCoefVersion=%d", mcuFlowCoefVersion,appflowCoefVersion));

                        if (!ignoreFlowCoefFileCheckingOnce &&
                                mcuFlowCoefVersion!=null && mcuFlowCoefVersion.intValue()!=appflowCoefVersion.intValue()) {
                            mcuData.fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.FLOW_COEF_WRONG, mcuFlowCoefVersion, appflowCoefVersion);
                        }
                        mcuData.fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.FLOW_COEF_INFO, mcuFlowCoefVersion, appflowCoefVersion);
                    }

                    setNextState();
                } else {
                    // For example, with limit 256 and position 128 the next request asks for the
                    // remaining 128 bytes.
                    setNextBlockState(blockDataBuffer.limit() - blockDataBuffer.position());
                }

                handled = true;
                break;

            case -61: // LENGTH_ACK_RS_MSG

                int dataBlockLengthReadResponse = message.getDataBlockLengthReadResponse();
                logger.writeInfo("UdpMessage.LENGTH_ACK_RS_MSG: dataBlockLengthReadResponse=" + dataBlockLengthReadResponse);
                // A zero-length config is reported only when McuData sets this flag, only for
                // Config rather than Flow, and only once, because configWrong is never cleared.
                if (mcuData.getMcuWontRespondZeroSizeConfigWhileReset()) {
                    if (dataBlockLengthReadResponse == 0 && type == BlockType.Config && !configWrong) {
                        configWrong = true;
                        logger.writeWarning("No config file found");
                        mcuData.fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.CONFIG_FILE_WRONG, null);
                    }
                }
                try {
                    // ByteBuffer.allocate throws IllegalArgumentException for a negative length;
                    // the catch then raises a connection Error and returns false, so the request
                    // stays pending.
                    blockDataBuffer = ByteBuffer.allocate(dataBlockLengthReadResponse);
                    // read first data block
                    setNextBlockState(blockDataBuffer.limit());
                    handled = true;
                    break;
                } catch (Exception e) {
                    handled = false;
                    logger.writeWarning(dataBlockLengthReadResponse);
                    commsReceiver.fireConnectionEvent(ConnectionState.Error, "Process Config Block LENGTH_ACK_RS_MSG");
                    logger.writeWarningInSingleLine(e);
                }
                break;


            case -62:
            case 66:

                // Write acks return false either way, so serviceRx does not complete the request;
                // a byte-offset ack also requests the next block with 0 outstanding.
                if (message.offsetIsByteOffset()) {
                    setNextBlockState(0);
                    logger.writeWarning("write update block msg " + message);
                }

                break;

            default:
                logger.writeSevere("unhandled msg type (" + message.dataType + ") : " + message.toDetailString());
                break;

        }

        return handled;

    }

    /**
     * Latches after the first missing-config report so the CONFIG_FILE_WRONG event is not
     * repeated.
     */
    boolean configWrong = false;

    /**
     * Reading entry 0 gives the entry count and sizes the buffer at 6 bytes per entry; each later
     * entry is appended, and the next request is the entry number (position / 6) + 1. For 3
     * entries the buffer is 18 bytes: entries 1, 2 and 3 are requested in turn, and at position 18
     * the table is stored. A count of 0 gives an empty buffer that is stored at once.
     */
    public boolean processRoutingTable(UdpMessage message) {

        boolean handled = false;

        switch (message.msgType) {

            case -63: // READ_RS_MSG

                // rx route entry (6 bytes per entry)

                if (message.offsetContainsEntryNumber(0)) {
                    blockDataBuffer = ByteBuffer.allocate(message.getDataNumberOfRoutingEntries() * 6);
                } else {
                    byte[] entryData = message.getData();
                    // An entry that would overflow is dropped and reading stops early, leaving the
                    // partial table unstored.
                    if (entryData.length > blockDataBuffer.remaining()) {
                        logger.writeWarning("rx route table entry " + message.getOffset() + " (length = " + entryData.length + ") does not fit remaining " + blockDataBuffer.remaining() + " of total " + blockDataBuffer.limit());
                        setNextState(); // data does not fit the buffer - skip to next state
                        handled = true;
                        break;
                    }
                    blockDataBuffer.put(entryData);
                }

                // request next data block
                if (blockDataBuffer.position() == blockDataBuffer.limit()) {
                    logger.writeInfo("rx route table complete - rx entry " + message.getOffset() + " of " + (blockDataBuffer.limit() / 6));
                    mcuData.setRouteTableData(blockDataBuffer.array());
                    setNextState();
                } else {
                    setNextBlockState((blockDataBuffer.position() / 6) + 1);
                }
                // Logged after both the entry-0 sizing path and the append path.
                logger.writeInfo("rx Route table entry " + message.getOffset() + " of " + (blockDataBuffer.limit() / 6) + " : " + message.toDetailString());

                handled = true;
                break;

            // Write acks for the routing table need no action and are simply completed.
            case 66:

                handled = true;
                break;

            case -61: // LENGTH_ACK_RS_MSG

                // Here a length reply gives the maximum number of table entries, not a byte count,
                // so no buffer is allocated.
                int size = message.getDataBlockLengthReadResponse();
                logger.writeInfo("rx route table max entries " + size + ": " + message.toDetailString());

                mcuData.setRoutingTableMaxEntries(size);

                setNextState();

                handled = true;
                break;

            default:
                logger.writeSevere("unhandled msg type (" + message.dataType + ") : " + message.toDetailString());
                break;

        }

        return handled;

    }

    /**
     * Entry 0 holds the flash filename and advances the main state, while entries 1 and 2 and
     * write acks drive the separate flash update state; every branch counts as handled apart from
     * unknown message types.
     */
    public boolean processFlashTable(UdpMessage message) {

        boolean handled = false;

        switch (message.msgType) {

            case -63: // READ_RS_MSG

                if (message.offsetContainsEntryNumber(0)) {
                    String filename = "";

                    byte[] data = message.getData();

                    for (int i = 0; i < data.length; i++) {
                        // Each byte is cast directly to a char with no terminator handling, so any
                        // zero bytes become part of the name and negative bytes become characters
                        // above U+FF00.
                        filename += (char) data[i];
                    }
                    mcuData.setFlashFilename(filename);
                    setNextState();
                } else if (message.offsetContainsEntryNumber(1)) {

                    // Update state and progress count feed the flash update state machine rather
                    // than the main connect sequence.
                    mcuData.setFlashUpdateState(message.getData());
                    setNextFlashUpdateState();

                } else if (message.offsetContainsEntryNumber(2)) {

                    mcuData.setFlashUpdateProgressCount(message.getData());
                    setNextFlashUpdateState();

                } else {
                    logger.writeWarning("unhandled READ_RS_MSG, FLASH_BLOCK Entry " + UdpMessage.toDetailString(message.getBytes()));
                }

                handled = true;
                break;

            case 66:
            case -62:

                // Write acks at a byte offset or at entry 1 advance the flash update; other
                // entries are only logged.
                if (message.offsetIsByteOffset()) {
                    setNextFlashUpdateState();
                    logger.writeWarning("Flash update block msg " + message);
                } else if (message.offsetContainsEntryNumber(1)) {

                    setNextFlashUpdateState();

                } else {
                    logger.writeWarning("unhandled FLASH_BLOCK Entry " + UdpMessage.toDetailString(message.getBytes()));
                }

                handled = true;
                break;

            default:
                logger.writeSevere("unhandled msg type (" + message.dataType + ") : " + message.toDetailString());
                break;

        }

        return handled;

    }
}
