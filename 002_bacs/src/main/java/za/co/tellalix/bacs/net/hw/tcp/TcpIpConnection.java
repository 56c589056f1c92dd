/*
 * Runs a TCP client link to one remote device as a command-driven worker: connect() and
 * disconnect() only record a command in userCommand and notify the monitor of this object, and
 * do_work carries the command out later. While idle and connected, do_work polls do_receive, which
 * passes incoming bytes on as byte-message events. While idle and disconnected, it waits on this
 * object until a command arrives. The socket work in do_connect, do_disconnect and do_receive runs
 * under the monitor of this object. So the notify in connect() or disconnect() can block until the
 * worker lets go of it, for example during a connect attempt of up to about ten seconds.
 */
package za.co.tellalix.bacs.net.hw.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.Callable;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharThread;

public class TcpIpConnection extends GenericCommsConnection
{
    private static LharLogger logger = new LharLogger(TcpIpConnection.class);

    /**
     * Holds the pending request for the worker; CMD_IDLE means nothing is pending, so the worker
     * either receives or waits.
     */
    private enum tcpCommand
    {
        CMD_IDLE, CMD_CONNECT, CMD_DISCONNECT
    };

    /**
     * Guards posting a command and the check-and-reset in do_work, separate from the monitor of
     * this object, which carries the socket work and wait/notify.
     */
    private final Object LockUserCommand = new Object();
    private tcpCommand userCommand;
    /**
     * Set by a connect attempt and cleared to null by do_disconnect; send, do_receive and
     * flushTxQueue reach it through getClientSocket.
     */
    private Socket clientSocket = null;
    /**
     * Upper bound on the bytes taken from the stream in one do_receive pass.
     */
    private int maxTcpMsgSize;

    /**
     * The command is set to CMD_IDLE before start(), so the first do_work pass finds a defined
     * value and waits rather than acting.
     */
    public TcpIpConnection(int maxTcpMsgSize, UUID uuid, DeviceAddress remoteAddress)
    {
        super("TcpIpConnection", uuid, remoteAddress);
        this.maxTcpMsgSize = maxTcpMsgSize;
        userCommand = tcpCommand.CMD_IDLE;
        start();
    }

    /**
     * Returns true as soon as the request is posted; the real outcome arrives later as a Connected
     * or Error connection event.
     */
    @Override
    public boolean connect()
    {
        synchronized (LockUserCommand)
        {
            userCommand = tcpCommand.CMD_CONNECT;
        }
        synchronized (this)
        {
            this.notify();
        }
        return true;
    }

    /**
     * Posts CMD_DISCONNECT and wakes the worker; the socket is shut down later by do_work, and
     * only if it is connected at that point.
     */
    @Override
    public void disconnect()
    {
        synchronized (LockUserCommand)
        {
            userCommand = tcpCommand.CMD_DISCONNECT;
        }
        synchronized (this)
        {
            this.notify();
        }
    }

    /**
     * Drops any existing connection first, then opens a socket with a 5000 ms connect timeout.
     * Success needs at least one byte from the peer during the read check, and that byte is passed
     * on as a received message so nothing is lost from the stream. Every failure path ends in an
     * Error connection event rather than an exception.
     */
    private void do_connect()
    {
        synchronized (this)
        {
            if (this.isConnected())
            {
                this.do_disconnect();
            }
            if (!getRemoteAddress().isValid())
            {
                String sError = "Connect on " + getRemoteAddress() + " failed! Address " + getRemoteAddress().getAddress() + " not valid";
                fireConnectionEvent(ConnectionState.Error, sError);
                logger.writeWarning("TcpIpConnection " + sError);
            }
            else
            {
                logger.writeInfo("TcpIpConnection connecting... "+getRemoteAddress().getAddress());
                try
                {
                    clientSocket = new Socket();
                    // Binding to null picks an ephemeral local port and the wildcard address
                    // before connecting.
                    clientSocket.bind(null);
                    clientSocket.connect(new InetSocketAddress(getRemoteAddress().getAddress(), getRemoteAddress().getPort()), 5000);
                    clientSocket.getOutputStream().flush();
                    // the first byte read within 5 seconds confirms the connection
                    Integer oReturnCode = null;
                    oReturnCode = (Integer) LharThread.runAsThreadAndKillIfNotDoneInTime(5, new Callable<Integer>()
                    {

                        @Override
                        public Integer call() throws Exception
                        {
                            return (int) clientSocket.getInputStream().read();
                        }
                    }, false);
                    // A null result from the read check, or -1 for end of stream, counts as a
                    // failed connect.
                    if (oReturnCode == null || oReturnCode == -1)
                    {
                        logger.writeWarning("TcpIpConnection connecting...read check Fail : " + getRemoteAddress().getFullAddress());
                        fireConnectionEvent(ConnectionState.Error, "Cannot connect to " + getRemoteAddress().getFullAddress());
                    }
                    else
                    {
                        clientSocket.getOutputStream().flush();
                        clientSocket.setKeepAlive(true);
                        clientSocket.setSoLinger(false, 0);
                        // A 10 ms read timeout makes the single-byte read in do_receive return
                        // quickly with SocketTimeoutException, so the worker does not stall on a
                        // silent peer.
                        clientSocket.setSoTimeout(10);
                        // The connected flag is set before the first byte is fired, so listeners
                        // that react to that byte already see the link as up.
                        this.setConnected(true);
                        fireByteMessageReceivedEvent(new byte[] { (byte) oReturnCode.intValue() });
                        logger.writeInfo("TcpIpConnection connecting...Done :" + getRemoteAddress().getFullAddress());
                        fireConnectionEvent(ConnectionState.Connected, getRemoteAddress().getFullAddress());
                    }
                }
                catch (Exception e)
                {
                    logger.writeWarning("TcpIpConnection connecting...Fail("+e.getMessage()+") : "+ getRemoteAddress().getFullAddress());
                    fireConnectionEvent(ConnectionState.Error, "Cannot connect to " + getRemoteAddress().getFullAddress());
                }
            }
        }
    }

    /**
     * Shuts down both halves of the socket. The finally block then clears clientSocket and the
     * connected flag even if shutdown throws, so the state always returns to disconnected and a
     * Disconnected event follows. Nothing happens when not connected.
     */
    private void do_disconnect()
    {
        if (isConnected())
        {
            synchronized (this)
            {
                logger.writeInfo("TcpIpConnection disconnecting : " + getRemoteAddress().toString());
                try
                {
                    clientSocket.shutdownInput();
                    clientSocket.shutdownOutput();
                }
                catch (Exception e)
                {
                    logger.writeSevere("ignored tcp disconnect error : " + getRemoteAddress().getAddress(), e);
                }
                finally
                {
                    clientSocket = null;
                    setConnected(false);
                }
                logger.writeInfo("TcpIpConnection disconnecting...Done : " + getRemoteAddress().toString());
                fireConnectionEvent(ConnectionState.Disconnected, getRemoteAddress().toString());
            }
        }
    }

    /**
     * Writes the whole message straight to the socket stream when connected and drops it without
     * notice otherwise; an IOException raises an Error event but leaves the connected flag as it
     * is.
     */
    @Override
    public void send(byte[] message)
    {
        if (isConnected())
        {
            try
            {
                getClientSocket().getOutputStream().write(message);
            }
            catch (IOException e)
            {
                logger.writeSevere("Tcp Connection error", e);
                fireConnectionEvent(ConnectionState.Error, getRemoteAddress().toString());
            }
        }
    }

    /**
     * Each call handles one step: a pending connect or disconnect, one receive poll, or a wait for
     * notify.
     */
    protected void do_work()
    {
        synchronized (this)
        {
            switch (userCommand)
            {
                case CMD_CONNECT:
                    do_connect();
                    // The command is reset only if it is unchanged, so a command posted while
                    // do_connect or do_disconnect was running survives for the next pass.
                    synchronized (LockUserCommand)
                    {
                        if (userCommand == tcpCommand.CMD_CONNECT)
                        {
                            userCommand = tcpCommand.CMD_IDLE;
                        }
                    }
                    break;
                case CMD_DISCONNECT:
                    do_disconnect();
                    synchronized (LockUserCommand)
                    {
                        if (userCommand == tcpCommand.CMD_DISCONNECT)
                        {
                            userCommand = tcpCommand.CMD_IDLE;
                        }
                    }
                    break;
                case CMD_IDLE:
                    if (isConnected())
                    {
                        do_receive();
                    }
                    else
                    {
                        try
                        {
                            logger.writeWarning("Tcp Connection waiting");
                            // Releases the monitor of this object until connect() or disconnect()
                            // calls notify.
                            this.wait();
                        }
                        catch (InterruptedException e)
                        {
                            // do nothing
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads what is already available, capped at maxTcpMsgSize; for example, 300 waiting bytes
     * with a limit of 256 give one 256-byte message, and the other 44 arrive on a later pass. With
     * nothing available, it falls back to a single-byte read bounded by the 10 ms socket timeout,
     * which also detects end of stream.
     */
    private synchronized void do_receive()
    {
        if (isConnected())
        {
            try
            {
                int len = getClientSocket().getInputStream().available();
                if (len > this.maxTcpMsgSize)
                {
                    len = this.maxTcpMsgSize;
                    logger.writeWarning("OVERFLOW");
                }
                if (len > 0)
                {
                    byte[] buff = new byte[len];
                    len = getClientSocket().getInputStream().read(buff);
                    if (len > 0)
                    {
                        fireByteMessageReceivedEvent(buff);
                    }
                }
                else
                {
                    try
                    {
                        int b = getClientSocket().getInputStream().read();
                        if (b == -1)
                        {
                            // End of stream means the peer closed its side, so the link is torn
                            // down and a Disconnected event follows.
                            do_disconnect();
                        }
                        else
                        {
                            fireByteMessageReceivedEvent(new byte[] { (byte) b });
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        try
                        {
                            // Waiting here, rather than sleeping, releases the monitor for 10 ms
                            // so that a blocked connect() or disconnect() can post its notify.
                            this.wait(10);
                        }
                        catch (InterruptedException ie)
                        {
                            // do nothing
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // The error is reported but the connected flag stays set, so the next idle pass
                // polls this socket again.
                logger.writeSevere("Tcp connection error", e);
                fireConnectionEvent(ConnectionState.Error, getRemoteAddress().toString());
            }
        }
    }

    /**
     * Flushes the socket output stream; an IOException is only printed.
     */
    @Override
    public synchronized void flushTxQueue()
    {
        try
        {
            getClientSocket().getOutputStream().flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ConnectionType getType()
    {
        return ConnectionType.TCP;
    }

    private Socket getClientSocket()
    {
        return clientSocket;
    }

    @Override
    public UUID getUUID()
    {
        return uuid;
    }

    @Override
    public boolean hasErrorOccurred()
    {
        return errorHasOccurred;
    }
    public void start()
    {
        super.start();
    }
}
