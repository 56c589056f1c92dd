/*
 * Joins the send and receive sides and adds identity: a UUID, the link kind, the remote address
 * and an error flag.
 */
package za.co.tellalix.bacs.net.hw;

import java.util.UUID;

import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;

/**
 * A link to a master controller that both sends and receives.
 */
public interface CommsConnection extends CommsSender, CommsReceiver {

    UUID getUUID();

    ConnectionType getType();

    boolean hasErrorOccurred();

    DeviceAddress getRemoteAddress();
}
