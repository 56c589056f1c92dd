/*
 * The send side, with a transmit queue that can be flushed or tested for emptiness, plus a switch
 * to override flow control.
 */
package za.co.tellalix.bacs.net.hw;

import za.co.tellalix.bacs.net.enums.ConnectionState;

/**
 * The sending side of a connection, as the transmit workers use it.
 */
public interface CommsSender {

    void send(byte[] data);

    void flushTxQueue();

    boolean isConnected();

    boolean isTxQueueEmpty();

    void fireConnectionEvent(ConnectionState state, String errorMsg);

    void flowControlOverride(boolean override);
}
