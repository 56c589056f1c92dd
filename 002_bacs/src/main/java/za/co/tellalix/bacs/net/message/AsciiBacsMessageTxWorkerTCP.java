/*
 * Turns each outgoing message's bytes into a hex text line and sends it through the comms sender.
 * All bytes except the last two are written as two hex digits each. Spaces go after the positions
 * marked in a spacing table chosen by the channel byte. The text is then lower-cased, ends in CRLF
 * and is sent as US-ASCII. Flash-update queries return false here.
 */
package za.co.tellalix.bacs.net.message;

import java.io.UnsupportedEncodingException;
import java.util.Formatter;

import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.tools.LharLogger;

public class AsciiBacsMessageTxWorkerTCP extends AsciiBacsMessageTxWorker {

    /**
     * Each table is indexed by byte position, and true means a space follows that byte. MM_SPACE
     * spaces after bytes 1, 2, 4 and 5, while DEFAULT_SPACE spaces after every byte from index 1
     * on. Both tables have 16 entries, so data can be at most 18 bytes long.
     */
    private static final boolean MM_SPACE[] = new boolean[] { false, true, true, false, true, true, false, false,
            false, false, false, false, false, false, false, false };
    private static final boolean DEFAULT_SPACE[] = new boolean[] { false, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true };

    private static LharLogger logger = new LharLogger(AsciiBacsMessageTxWorkerTCP.class);

    private boolean[] channelsToUpdate;

    public AsciiBacsMessageTxWorkerTCP(int maxQueueSize, CommsSender commsSender) {
        super(maxQueueSize, commsSender);
    }

    @Override
    protected void sendMessage(byte[] data) {
        StringBuffer sb = new StringBuffer(32);
        Formatter f = new Formatter(sb);

        boolean[] SPACE;
        // data[1] is the channel byte written by filHeaderBytes. Values below 4 are the channel
        // codes that createMessage maps to MicroMessage.
        if (data[1] < 4)
            SPACE = MM_SPACE;
        else
            SPACE = DEFAULT_SPACE;

        // For bytes F0 01 05 0A 0B 0C 0D 0E 00 00 on channel 1, the loop writes "F001 05 0A0B 0C
        // 0D0E", which is sent as "f001 05 0a0b 0c 0d0e\r\n". %02X prints negative bytes as their
        // unsigned two-digit value.
        for (int i = 0; i < data.length - 2; i++) {
            f.format("%02X", data[i]);
            if (SPACE[i])
                sb.append(' ');
        }

        f.close();
        sb.append("\r\n");
        String ss = sb.toString().toLowerCase();
        try {
            getCommsSender().send(ss.getBytes("US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            logger.writeSevere(e);
            data = new byte[0];
        }

    }

    @Override
    public void startFlashUpdate() {
        int channelIndex = -1;
        for (int index = 0; index < channelsToUpdate.length; index++) {
            if (channelsToUpdate[index]) {
                channelIndex = index;
                break;
            }
        }

        if (channelIndex >= 0)
            logger.writeInfo("tcp start flash update");

        throw new RuntimeException("FIX this for tcp");
    }

    @Override
    public boolean sendFlashUpdateMessage(BacsMessage bacsMessage) {
        return false;
    }

    @Override
    public boolean isFlashUpdateComplete() {
        return false;
    }

    @Override
    public boolean delayFlashUpdateMessage(int delayMS, boolean waitForTx) {
        return false;
    }

}
