/*
 * Both callbacks take the channel number first, so one listener can follow every channel.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

/**
 * Implementers follow a node flash update on the controller: the update state of a channel, and
 * its progress out of the total length.
 */
public interface FlashUpdateEventListener extends EventListener {
    void flashUpdateEventChannelFlashUpdateState(int chNo, int updateState);

    void flashUpdateEventChannelFlashUpdateProgress(int chNo, int progress, int lengthVal);
}
