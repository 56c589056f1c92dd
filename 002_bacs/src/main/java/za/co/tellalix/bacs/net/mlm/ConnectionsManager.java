/*
 * Keeps one process-wide static list of comms connections that callers add to, search and remove
 * from. A CopyOnWriteArrayList lets lookups iterate while other threads add or remove entries.
 * Each lookup returns the first match in insertion order, or null when none matches.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.hw.GenericCommsConnection;

public class ConnectionsManager {
    private static CopyOnWriteArrayList<GenericCommsConnection> connections = new CopyOnWriteArrayList<>();

    private ConnectionsManager() {
    }

    public static GenericCommsConnection getConnection(DeviceAddress deviceAddress) {

        GenericCommsConnection connectionToUse = null;
        for (GenericCommsConnection connection : connections) {
            // Matching uses DeviceAddress.equals, so USB and MSTP addresses match regardless of
            // port.
            if (connection.getRemoteAddress().equals(deviceAddress)) {
                connectionToUse = connection;
                break;
            }
        }

        return connectionToUse;
    }

    public static GenericCommsConnection getConnectionOnPort(ConnectionType connType, int channelLocalAddrPort) {

        GenericCommsConnection connectionToUse = null;
        for (GenericCommsConnection connection : connections) {
            // Compares only connection type and port, not the address, so the first connection
            // added on that port wins.
            if ((connection.getRemoteAddress().connectionType == connType) && (connection.getRemoteAddress().getPort() == channelLocalAddrPort)) {
                connectionToUse = connection;
                break;
            }
        }

        return connectionToUse;
    }

    public static GenericCommsConnection getConnection(ConnectionType connType, String ip, int port) {
        return getConnection(new DeviceAddress(connType, ip, port));
    }

    public static void removeConnection(GenericCommsConnection genericCommsConnectionBase) {
        // The connection is stopped before it leaves the list, so it may still be found by a
        // lookup while it is stopping.
        genericCommsConnectionBase.stop();
        connections.remove(genericCommsConnectionBase);
    }

    public static void addConnection(GenericCommsConnection newConnection) {
        connections.add(newConnection);
    }
}
