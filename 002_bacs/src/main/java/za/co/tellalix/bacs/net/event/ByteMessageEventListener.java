/*
 * A callback for raw received bytes, registered through CommsReceiver.addByteMessageListener.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

/**
 * Implementers get the bytes a connection received.
 */
public interface ByteMessageEventListener extends EventListener {
    void byteMessageReceivedEvent(ByteMessageEvent event);
}
