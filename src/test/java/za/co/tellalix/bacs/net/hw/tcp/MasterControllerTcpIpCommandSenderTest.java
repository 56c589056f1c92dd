/*
 * Drives MasterControllerTcpIpCommandSender against an in-memory stream. start gives it the
 * stream, add or sendMessage hand it 16-byte messages, and stop ends the session, after which the
 * written text is read back as CRLF-terminated hex lines.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MasterControllerTcpIpCommandSenderTest
{
    /** An SDO request to type 7 id 1 on channel 0 goes out as one hex line of 14 bytes. */
    @Test
    public void writesOneMicroMessageAsHexLine() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MasterControllerTcpIpCommandSender sender = new MasterControllerTcpIpCommandSender();
        sender.start(out);
        byte[] msg = new byte[16];
        msg[0] = (byte) 0xf0;
        msg[3] = 0x60;
        msg[4] = 0x71;
        msg[5] = 0x02;
        sender.add(msg);
        // The buffer is read only after stop, so whatever the sender wrote during the session is
        // in it.
        sender.stop();
        assertEquals("f000 00 6071 02 0000000000000000\r\n", out.toString("US-ASCII"));
    }

    /** Messages are held until the sixth, then written together. */
    @Test
    public void holdsLinesUntilTheSixth() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MasterControllerTcpIpCommandSender sender = new MasterControllerTcpIpCommandSender();
        sender.start(out);
        byte[] msg = new byte[16];
        msg[1] = 0x10;
        for (int i = 0; i < 5; i++)
            sender.sendMessage(msg);
        // After five messages the stream is still empty, which shows the sender holds them instead
        // of writing each one at once.
        assertEquals(0, out.size());
        sender.sendMessage(msg);
        sender.stop();
        // Splitting on CRLF gives six pieces, one line per message sent.
        assertEquals(6, out.toString("US-ASCII").split("\r\n").length);
        assertEquals("0010 00 00 00 00 00 00 00 00 00 00 00 00 ", out.toString("US-ASCII").split("\r\n")[0]);
    }
}
