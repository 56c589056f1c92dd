/*
 * Checks two failure paths of the TCP link to the master controller. A connect to a local port
 * where nothing listens must reach the registered ConnectionStateListener as an Error event and
 * then a Disconnected event. A peer that resets an open socket must make
 * MasterControllerTcpIpRxWorker call disconnect on the connector it serves. Events are gathered on
 * a blocking queue and the disconnect on a latch, so the test waits on whatever thread delivers
 * them.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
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
        // Binding port 0 gets a free port from the system, and closing it at once leaves a local
        // port that refuses connections.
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

        // Up to 20 seconds are allowed for the Error event, and the Disconnected event must follow
        // within 5 more.
        ConnectionStateEvent error = events.poll(20, TimeUnit.SECONDS);
        ConnectionStateEvent disconnected = events.poll(5, TimeUnit.SECONDS);
        assertEquals(ConnectionState.Error, error.getState());
        assertTrue(error.getErrorMsg().startsWith("Cannot connect to mastercontroller, 127.0.0.1:" + port));
        assertEquals(ConnectionState.Disconnected, disconnected.getState());
        assertEquals("127.0.0.1:" + port, disconnected.getErrorMsg());
        assertSame(connector, disconnected.getSource());
    }

    /** A peer that resets the connection makes the receive worker disconnect its owner. */
    @Test
    public void peerResetDisconnectsOwner() throws Exception
    {
        final CountDownLatch gone = new CountDownLatch(1);
        // disconnect is overridden only to count down the latch, so the test sees the call without
        // the connector doing any real teardown.
        MasterControllerTcpIpConnector owner = new MasterControllerTcpIpConnector(null) {
            public void disconnect() { gone.countDown(); }
        };
        try (ServerSocket server = new ServerSocket(0); Socket c = new Socket("127.0.0.1", server.getLocalPort()))
        {
            owner.setup("127.0.0.1", server.getLocalPort());
            Socket s = server.accept();
            new MasterControllerTcpIpRxWorker(owner).start(c.getInputStream());
            // A linger time of zero makes close send a TCP reset instead of a normal close, so the
            // worker's read on the other end fails.
            s.setSoLinger(true, 0);
            s.close();
            assertTrue("owner not disconnected", gone.await(10, TimeUnit.SECONDS));
        }
    }
}
