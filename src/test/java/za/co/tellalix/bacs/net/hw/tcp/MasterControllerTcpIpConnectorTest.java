package za.co.tellalix.bacs.net.hw.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;

public class MasterControllerTcpIpConnectorTest
{
    /**
     * A refused connect reaches the connector's listeners as Error with the reason, then
     * Disconnected with the address, both from the connector.
     */
    @Test
    public void refusedConnectReachesListener() throws Exception
    {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();

        final BlockingQueue<ConnectionStateEvent> events = new LinkedBlockingQueue<ConnectionStateEvent>();
        MasterControllerTcpIpConnector connector = new MasterControllerTcpIpConnector(null);
        connector.addConnectionStateListener(new ConnectionStateListener() {
            public void connectionStateEvent(ConnectionStateEvent e) { events.add(e); }
        });
        connector.setup("127.0.0.1", port);
        connector.connect();

        ConnectionStateEvent error = events.poll(20, TimeUnit.SECONDS);
        ConnectionStateEvent disconnected = events.poll(5, TimeUnit.SECONDS);
        assertEquals(ConnectionState.Error, error.getState());
        assertTrue(error.getErrorMsg().startsWith("Cannot connect to mastercontroller, 127.0.0.1:" + port));
        assertEquals(ConnectionState.Disconnected, disconnected.getState());
        assertEquals("127.0.0.1:" + port, disconnected.getErrorMsg());
        assertSame(connector, disconnected.getSource());
    }
}
