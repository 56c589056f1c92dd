/*
 * Rebuilds newline-terminated ASCII lines from the byte chunks taken off the receive queue and
 * turns each line into a BacsMessage. The partial line is kept in strBuf between do_work calls, so
 * one line can span several chunks. For each complete line the trailing carriage return is dropped
 * and a transport-specific prefix or suffix is added. The line must then be at most 38 characters,
 * pass the temperature-SDO byte swap and give a valid message before it is fired to listeners.
 * Every failure path fires a parse-error event instead, carrying the raw line and a reason.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.event.MessageParseErrorEvent;
import za.co.tellalix.bacs.net.exceptions.MessageFormatException;
import za.co.tellalix.bacs.net.hw.CommsReceiver;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

public class AsciiBacsMessageRxWorker extends BacsMessageRxWorker {
    private static LharLogger logger = new LharLogger(AsciiBacsMessageRxWorker.class);

    private String srcAddress;
    /**
     * Holds the line currently being built. It is replaced by an empty buffer of the same capacity
     * after each newline.
     */
    private StringBuffer strBuf;

    /**
     * Read and updated only by writeElapsedTime. Because it starts at 0, the first logged interval
     * is measured from the epoch.
     */
    long timeDebug = 0;

    public AsciiBacsMessageRxWorker(String srcAddress, int maxQueueSize, int bufferSize, CommsReceiver commsReceiver) {
        super(AsciiBacsMessageRxWorker.class.getSimpleName() + " (" + srcAddress + ")", maxQueueSize, commsReceiver);
        this.srcAddress = srcAddress;

        strBuf = new StringBuffer(bufferSize);
    }

    /**
     * Logs, at severe level, the milliseconds since the previous call together with the given
     * text.
     */
    private void writeElapsedTime(String str) {
        long el = System.currentTimeMillis() - timeDebug;
        timeDebug = System.currentTimeMillis();
        logger.writeSevere(str + " " + el);
    }

    protected void do_work() {
        char c;
        // oldTime is local and starts at 0 on every call, so delta is measured only between lines
        // that end in the same chunk; the first such line gets delta 0.
        long oldTime = 0;

        try {
            // take() blocks until a chunk arrives, and an interrupt while waiting just ends this
            // pass. Each byte is cast straight to a char, so bytes above 0x7F become high chars
            // through sign extension.
            for (byte b : queue.take()) {
                c = (char) b;
                if (b != '\n')
                    strBuf.append(c);
                else {
                    long newTime = System.currentTimeMillis();
                    // This delta goes to createMessage as the message's time value.
                    long delta = oldTime == 0 ? 0 : newTime - oldTime;
                    oldTime = newTime;

                    // A trailing '\r' is removed from both rawStr, which is used in error events,
                    // and strBuf, from which the parsed string comes.
                    String tmp = strBuf.toString();
                    if (tmp.endsWith("\r")) {
                        tmp = tmp.substring(0, tmp.length() - 1);
                        // strBuf is cut to the same length so that the parsed text also loses the
                        // carriage return.
                        strBuf.setLength(tmp.length());
                    }

                    String rawStr = tmp;

                    // The transport is chosen from the receiver's class simple name, ignoring
                    // case. A name containing "usb" gets "0000 01 " put in front, so "0102 03 04"
                    // becomes "0000 01 0102 03 04". A name starting with "tcp" gets " eeee"
                    // appended. Any other name is only logged, and the line is parsed as it is.
                    if (commsReceiver.getClass().getSimpleName().toLowerCase().contains("usb"))
                        strBuf.insert(0, "0000 01 ");
                    else if (commsReceiver.getClass().getSimpleName().toLowerCase().startsWith("tcp"))
                        strBuf.append(" eeee");
                    else
                        logger.writeSevere("Unknown commsSender");

                    BacsMessage bacsMsg = null;
                    try {
                        // Parsing and event firing hold this worker's monitor.
                        synchronized (this) {
                            String sOrg = strBuf.toString();
                            String s1 = null;
                            // The 38-character limit is checked after the prefix or suffix is
                            // added, so those characters count toward it.
                            if (sOrg.length() <= 38) {
                                s1 = sOrg;
                                Ref<String> s = new Ref<String>(s1);
                                // fixTempCmdSdo returns false only when it threw internally. In
                                // that case the line is reported as FIX_FAILED and is not parsed.
                                boolean fixed = fixTempCmdSdo(s);

                                s1 = s.get();

                                if (fixed) {
                                    bacsMsg = BacsMessage.createMessage(s1, srcAddress, delta);

                                    // Messages that fail isValid are logged and reported as
                                    // INVALID, and are never passed to fireMessageReceivedEvent.
                                    if (bacsMsg.isValid()) {
                                        if (bacsMsg.getInfo().contains("FC 7"))
                                            s1 = "";

                                        if (bacsMsg.isType_MM()) {
                                            MicroMessage m = (MicroMessage) bacsMsg;
                                            if (m.functionCode == 6)
                                                s1 = "";
                                            else if (m.functionCode == 7)
                                                s1 = "";
                                        }

                                        // Only valid messages reach the message-received
                                        // listeners.
                                        fireMessageReceivedEvent(bacsMsg);

                                        if (bacsMsg.isType_MM()) {
                                            @SuppressWarnings("unused")
                                            MicroMessage m = (MicroMessage) bacsMsg;
                                        }
                                    } else {
                                        logger.writeInfo("Bad crc in message" + s1);
                                        fireParseErrorEvent(rawStr, MessageParseErrorEvent.Reason.INVALID,
                                                "isValid() false (bad crc or length)", null);
                                    }
                                } else {
                                    fireParseErrorEvent(rawStr, MessageParseErrorEvent.Reason.FIX_FAILED,
                                            "temp command sdo fix failed", null);
                                }
                            } else {
                                fireParseErrorEvent(rawStr, MessageParseErrorEvent.Reason.TOO_LONG, "line length "
                                        + sOrg.length() + " > 38", null);
                            }
                        }
                    } catch (MessageFormatException mfe) {
                        // MessageFormatException comes from createMessage or the BacsMessage
                        // constructor, for example too few fields, an unknown channel code or a
                        // counter that is not hex. Such lines are reported as FORMAT.
                        logger.writeWarningInSingleLine("Could not create bacsMessage.", mfe);

                        fireParseErrorEvent(rawStr, MessageParseErrorEvent.Reason.FORMAT, describe(mfe), mfe);

                    } catch (Exception e) {
                        logger.writeSevere(e);
                        // Any other exception, for example an index error on a short first field,
                        // is reported as EXCEPTION with its full cause chain.
                        fireParseErrorEvent(rawStr, MessageParseErrorEvent.Reason.EXCEPTION, describe(e), e);
                    }

                    // A fresh buffer is made after every line, whether it succeeded or failed, so
                    // that a bad line never leaks into the next one.
                    strBuf = new StringBuffer(strBuf.capacity());
                }
            }

        } catch (InterruptedException ie) {
        }
    }

    /**
     * Walks the cause chain and joins "SimpleName: message" entries with " <- ". An
     * IllegalStateException "bad" caused by a NumberFormatException "x" gives
     * "IllegalStateException: bad <- NumberFormatException: x". The loop stops on a throwable that
     * is its own cause.
     */
    private static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Throwable cur = t;
        while (cur != null) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(cur.getClass().getSimpleName());
            if (cur.getMessage() != null) {
                sb.append(": ").append(cur.getMessage());
            }
            if (cur.getCause() == cur) {
                break;
            }
            cur = cur.getCause();
        }
        return sb.toString();
    }

    // Swaps the two data bytes after "0C" in incoming temperature command SDOs
    private boolean fixTempCmdSdo(Ref<String> s) {
        boolean result = true;
        try {

            String msg = s.get();
            StringBuffer tmpBuf;
            // Strings shorter than 24 characters are passed back unchanged with a result of true.
            if (msg.length() >= 24) {
                int msgType = Integer.parseInt(msg.substring(2, 4), 16);
                String b7 = msg.substring(18, 20);
                char type = msg.charAt(10);
                char gate = msg.charAt(8);
                char src = msg.charAt(17);

                // The swap applies only when all of these hold: the hex digits at index 2–3 give a
                // value below 4, the char at index 10 is '7' or '8', the char at index 8 is '7',
                // the char at index 17 is '1', and chars 18–19 are "0C" in either case. The
                // two-char groups at 20–21 and 22–23 are then exchanged, so "...0C1234..." becomes
                // "...0C3412...".
                if (msgType < 4 && (type == '7' || type == '8') && (gate == '7')
                        && b7.compareToIgnoreCase("0C") == 0 && src == '1') {

                    tmpBuf = new StringBuffer(msg.substring(0, 20));
                    tmpBuf.append(msg.substring(22, 24));
                    tmpBuf.append(msg.substring(20, 22));
                    tmpBuf.append(msg.substring(24));
                    msg = tmpBuf.toString();
                }
            }
            s.set(msg);
        } catch (Exception e) {
            // For example, non-hex characters at index 2–3 throw a NumberFormatException. s then
            // keeps its original value because set() was skipped.
            result = false;
            logger.writeWarningInSingleLine("Not able to fix incoming temp command", e);
        }
        return result;
    }

}
