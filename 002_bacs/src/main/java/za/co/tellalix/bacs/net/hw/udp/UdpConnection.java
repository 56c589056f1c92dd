/*
 * Keeps one UDP socket connected to a single remote address and runs it on a worker thread
 * inherited from GenericCommsConnection. connect() and disconnect() only post a command in
 * userCommand and wake the worker with notify(); do_work then opens or closes the socket. While
 * the connection is up and no command is pending, do_work polls receive() with a 10 ms socket
 * timeout. Each datagram is copied and passed to byte-message listeners, then to the registered
 * datagram listeners, and it restarts a timer that fires an Error event after
 * secondsReceiveTimeout seconds of silence. Sends go straight out on the caller's thread.
 */
package za.co.tellalix.bacs.net.hw.udp;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.DatagramPacketEvent;
import za.co.tellalix.bacs.net.event.DatagramPacketEventListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.UdpCommsConnection;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;

// not SocketServer
public class UdpConnection extends GenericCommsConnection implements UdpCommsConnection {

    static private LharLogger logger = new LharLogger(UdpConnection.class);

    /**
     * Set by connect()/disconnect() on caller threads and read by do_work on the worker thread.
     * The worker sets it back to CMD_IDLE after handling CMD_CONNECT or CMD_DISCONNECT, unless
     * a new command was posted meanwhile.
     */
    enum udpCommand {
        CMD_IDLE,
        CMD_CONNECT,
        CMD_DISCONNECT
    }
    /**
     * Guards writes to userCommand. It is separate from the monitor on this, so a caller can post
     * a command without first waiting for the worker to finish a receive.
     */
    private final Object LockUserCommand = new Object();
    protected udpCommand userCommand;
    private DatagramSocket clientSocket;
    /**
     * The receive buffer is this size plus 100 bytes, and any datagram of at least this length is
     * logged as OVERFLOW.
     */
    private int maxUdpMsgSize;
    private final Object LockDatagramPacketEventListeners = new Object();
    /**
     * Iteration runs on a snapshot, so dispatch takes no lock, and a listener added or removed
     * during dispatch does not change the current pass.
     */
    private final CopyOnWriteArrayList<DatagramPacketEventListener> datagramPacketEventListeners;
    private LharTimer receiveCheckTimer = null;
    /**
     * Static, so one value is shared by every connection. It is read at each reschedule, so a
     * change applies from the next bind or the next received packet.
     */
    public static int secondsReceiveTimeout = 10;

    public UdpConnection(int maxUdpMsgSize, UUID uuid, DeviceAddress remoteAddress) {

        super("UdpConnection", uuid, remoteAddress);
        clientSocket = null;
        this.maxUdpMsgSize = maxUdpMsgSize;
        this.userCommand = udpCommand.CMD_IDLE;
        this.datagramPacketEventListeners = new CopyOnWriteArrayList<DatagramPacketEventListener>();
        // Starts the worker. With CMD_IDLE and no connection it sits in wait() until connect() or
        // disconnect() calls notify().
        start();
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public void addDatagramPacketListener(DatagramPacketEventListener l) {

        synchronized (LockDatagramPacketEventListeners) {
            // Duplicates are only logged, not rejected. A listener added twice gets every event
            // twice, and one remove() call drops only its first entry.
            if (datagramPacketEventListeners.contains(l)) {
                logger.writeWarning("added again");
            }
            datagramPacketEventListeners.add(l);
            logger.writeInfo(" add datagramPacketListener");
        }
    }

    @Override
    public void removeDatagramPacketListener(DatagramPacketEventListener l) {

        synchronized (LockDatagramPacketEventListeners) {
            datagramPacketEventListeners.remove(l);
        }
    }

    @Override
    public void removeAllDatagramPacketListeners() {

        synchronized (LockDatagramPacketEventListeners) {
            datagramPacketEventListeners.clear();
        }
    }

    /**
     * All listeners share one event object. An exception from any listener is caught outside the
     * loop, so the listeners after it miss that packet.
     */
    public void fireDatagramPacketReceivedEvent(DatagramPacket datagramPacket) {
        try {
            DatagramPacketEvent evt
                    = new DatagramPacketEvent(this, datagramPacket);
            for (DatagramPacketEventListener datagramPacketEventListener : datagramPacketEventListeners) {
                datagramPacketEventListener.datagramPacketReceivedEvent(evt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as the command is posted, which replaces any pending command. The real
     * outcome arrives later as a Connected or Error connection event.
     */
    @Override
    public boolean connect() {

        synchronized (LockUserCommand) {
            this.userCommand = udpCommand.CMD_CONNECT;
        }

        // notify() needs the monitor on this. The worker holds that monitor for a whole pass, so
        // this call can wait up to about one 10 ms receive timeout.
        synchronized (this) {
            notify();
        }

        return true;
    }

    @Override
    public void disconnect() {

        synchronized (LockUserCommand) {

            // The later call wins: a disconnect() that lands before the worker reads a pending
            // CMD_CONNECT replaces it, so that connect never runs.
            this.userCommand = udpCommand.CMD_DISCONNECT;

            if ((userCommand == udpCommand.CMD_CONNECT) && !isConnected()) {
                logger.writeInfo("UpdConnection disconnect called " + getRemoteAddress().getAddress() + " while connecting");
            }
        }

        synchronized (this) {
            notify();
        }
    }
    
    /**
     * Always true here, so do_connect reaches its not-reachable branch only through a subclass
     * override.
     */
    protected boolean isReachable() {
        
        return true;
    }
    
    /**
     * An invalid address produces an Error event and opens no socket.
     */
    private void do_connect() {

        if(!getRemoteAddress().isValid()) {
            String msg = "Listen on " + getRemoteAddress() + " failed! Address "+getRemoteAddress().getAddress()+" not valid";
            fireConnectionEvent(ConnectionState.Error, msg);
            logger.writeWarning("UdpConnector "+msg);
        }
        else if(isReachable()) {
            do_bind();
        }
        else {
            String msg = "Listen on " + getRemoteAddress() + " failed! Address "+getRemoteAddress().getAddress()+" not reachable.";
            fireConnectionEvent(ConnectionState.Error, msg);
            logger.writeWarning("UdpConnector "+msg);
        }
    }
    
    /**
     * Runs under this. Any existing socket is closed first, which fires Disconnected before the
     * new Connected event.
     */
    private void do_bind() {
        
        synchronized (this) {
            
            if (isConnected()) {
                do_disconnect();
            }
            
            logger.writeInfo("UdpConnector listen starting... " + getRemoteAddress().getAddress());

            try {
                // Port 0 lets the OS choose a free local port.
                clientSocket = new DatagramSocket(0); // use ephemeral client socket
                // The short timeout makes receive() return regularly, so do_work releases this and
                // sees new commands within about 10 ms.
                clientSocket.setSoTimeout(10);

                SocketAddress clientSktAddr = clientSocket.getLocalSocketAddress();
                // This is read before connect(), so an unconnected socket reports null here, and
                // the log line shows a null remote socket.
                SocketAddress remoteSktAddr = clientSocket.getRemoteSocketAddress();

                // Connecting the UDP socket limits incoming datagrams to this remote and gives
                // send(byte[]) its destination. A failed name lookup throws and lands in the catch
                // block.
                clientSocket.connect(
                        InetAddress.getByName(getRemoteAddress().getAddress()),
                        getRemoteAddress().getPort());

                // Acts as a watchdog. With the default of 10 seconds it fires 10000 ms after the
                // bind or after the last non-empty packet, because do_receive reschedules it.
                receiveCheckTimer = new LharTimer(getClass().getName(), new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        fireConnectionEvent(ConnectionState.Error, "No incoming data "+getRemoteAddress().getAddress()+":"+getRemoteAddress().getPort(), false);
                    }
                });
                receiveCheckTimer.reschedule(secondsReceiveTimeout*1000);

                logger.writeInfo(
                        "UpdConnection listen activated on " + getRemoteAddress().getAddress() + ":" + getRemoteAddress().getPort()
                        + " client socket: " + clientSktAddr + " remote socket: " + remoteSktAddr);
                // The flag is set only after the socket and timer exist, so do_work starts
                // receiving and send() stops dropping messages.
                setConnected(true);
                fireConnectionEvent(ConnectionState.Connected, getRemoteAddress().getAddress());
            } catch (Exception e) {
                // Only a BindException is flagged as a busy port in the Error event. Other
                // failures, such as an unknown host, pass false.
                boolean busyPort = false;
                if(e instanceof BindException) {
                    busyPort = true;
                }
                e.printStackTrace();

                fireConnectionEvent(ConnectionState.Error, "Cannot listen on " + getRemoteAddress().getAddress() + ":" + getRemoteAddress().getPort(), busyPort);
                logger.writeSevere(
                        "UdpConnector listen failed (" + e.getMessage() + ") "
                        + getRemoteAddress().getAddress() + ":" + getRemoteAddress().getPort(), e);
            }
        }
    }

    /**
     * The finally block clears the socket reference even if close() throws. The flag is then
     * cleared and Disconnected is fired in every case.
     */
    private void do_disconnect() {

        synchronized (this) {

            logger.writeInfo("Udp disconnecting..." + getRemoteAddress().toString());
            try {
                clientSocket.close();
                clientSocket = null;

                if (receiveCheckTimer != null) {
                    receiveCheckTimer.cancel();
                    logger.writeInfo("receiveCheckTimer cancel");
                }
            } catch (Exception e) {
                logger.writeWarning("", e);
            } finally {
                clientSocket = null;
            }
            setConnected(false);
            logger.writeInfo("Udp disconnecting... Done " + getRemoteAddress().toString());
            fireConnectionEvent(ConnectionState.Disconnected, getRemoteAddress().toString());
        }
    }

    /**
     * While not connected the message is dropped without a log entry.
     */
    @Override
    public void send(byte[] byteMsg) {

        if (isConnected()) {

            DatagramSocket dsocket = getClientSocket();
            if (dsocket == null) {
                logger.writeWarning("clientSocket == null");
                return;
            }

            if (byteMsg == null) {
                logger.writeWarning("byteMsg == null");
                return;
            }

            // On a connected socket, getInetAddress() and getPort() return the remote address set
            // in do_bind.
            DatagramPacket packet = new DatagramPacket(byteMsg, byteMsg.length, dsocket.getInetAddress(), dsocket.getPort());
            send(packet);
        }
    }

    /**
     * Runs on the caller's thread without the monitor on this. The 10 ms pause after each send
     * spaces packets from one thread. An IOException, or an interrupt during the pause, fires
     * Error but does not disconnect.
     */
    @Override
    public void send(DatagramPacket packet) {

        if (isConnected()) {

            try {
                DatagramSocket dsocket = getClientSocket();
                dsocket.send(packet);
                Thread.sleep(10);
            } catch (IOException | InterruptedException e) {
                fireConnectionEvent(ConnectionState.Error, getRemoteAddress().toString());
                logger.writeWarningInSingleLine("Tx Connection error", e);
            }
        }
    }

    /**
     * Performs one pass while holding this throughout. A command is reset to CMD_IDLE only if it
     * is unchanged, so one posted during do_connect or do_disconnect survives to the next pass.
     */
    @Override
    protected void do_work() {

        synchronized (this) {
            switch (userCommand) {

                case CMD_CONNECT:
                    do_connect();
                    synchronized (LockUserCommand) {
                        // For example, if disconnect() runs while do_connect is binding,
                        // userCommand is now CMD_DISCONNECT, this test fails, and the next pass
                        // disconnects.
                        if (userCommand == udpCommand.CMD_CONNECT)
                            userCommand = udpCommand.CMD_IDLE;
                    }
                    break;

                case CMD_DISCONNECT:
                    do_disconnect();
                    synchronized (LockUserCommand) {
                        if (userCommand == udpCommand.CMD_DISCONNECT)
                            userCommand = udpCommand.CMD_IDLE;
                    }
                    break;

                case CMD_IDLE:

                    // When connected, each pass makes one receive attempt of at most about 10 ms.
                    // Otherwise wait() releases this until a caller posts a command, and an
                    // interrupt simply starts another pass.
                    if (isConnected()) {
                        do_receive();
                    } else {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
            }
        }
    }

    /**
     * Reentrant, because do_work already holds this when it calls it.
     */
    private synchronized void do_receive() {

        if (isConnected()) {
            try {
                // The 100 extra bytes keep oversized datagrams from being cut short. For example,
                // with a maximum of 512 the buffer is 612, and a 600-byte datagram arrives whole
                // but is logged as OVERFLOW.
                byte[] data = new byte[maxUdpMsgSize+100];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    getClientSocket().receive(packet);

                    // An empty datagram does not restart the watchdog. The loop pauses 10 ms
                    // instead.
                    if (packet.getLength() > 0) {
                        
                        receiveCheckTimer.reschedule(secondsReceiveTimeout*1000);

                        if(packet.getLength() >= maxUdpMsgSize)
                            logger.writeWarning("OVERFLOW");

                        // Copies exactly the received bytes rather than the whole 612-byte-style
                        // buffer with its unused tail.
                        byte[] inByte
                                = Arrays.copyOfRange(
                                        packet.getData(),
                                        packet.getOffset(),
                                        packet.getOffset() + packet.getLength());

                        // do before datagramPacketReceivedEvent can be fired that might change data
                        fireByteMessageReceivedEvent(inByte);

                        // Listeners get the packet itself, whose buffer is larger than the data.
                        // Only its offset and length mark the valid part.
                        fireDatagramPacketReceivedEvent(packet);

                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    
                } catch (SocketTimeoutException ste) {
                    // receive timed out, nothing arrived yet
                }
            } catch (IOException e) {
                // A non-timeout I/O error fires Error but leaves the connection flagged up, so the
                // next pass tries to receive again.
                fireConnectionEvent(ConnectionState.Error, getRemoteAddress().toString());
                logger.writeWarningInSingleLine("Rx Connection error", e);
            }
        }
    }

    /**
     * Empty because nothing is queued here: every send goes out immediately.
     */
    @Override
    public synchronized void flushTxQueue() {
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.UDP;
    }

    /**
     * Returns null when no connection is open.
     */
    public DatagramSocket getClientSocket() {

        return clientSocket;
    }

    /**
     * Reports the base class's errorHasOccurred flag. Nothing in this class sets it.
     */
    public boolean hasErrorOccurred() {

        return errorHasOccurred;
    }
}
