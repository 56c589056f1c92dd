/*
 * A single-callback listener for following connections as they come up, go down or fail.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

/**
 * Told of each connection state change of a connection or connector it is registered with.
 */
public interface ConnectionStateListener extends EventListener {
	public void connectionStateEvent(ConnectionStateEvent event);
}
