/*
 * Listener registration for received bytes. fireConnectionEvent has the same signature here and in
 * CommsSender, so a single implementation serves both.
 */
package za.co.tellalix.bacs.net.hw;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ByteMessageEventListener;

/**
 * The receiving side of a connection, as the receive workers use it.
 */
public interface CommsReceiver {

    void addByteMessageListener(ByteMessageEventListener listener);

    void removeByteMessageListener(ByteMessageEventListener listener);

    void fireConnectionEvent(ConnectionState state, String errorMsg);
}
