/*
 * Adds a reachability check to a UDP device link: before the link counts as reachable, the web
 * page named by webpageFileName is fetched from the device over HTTP. The fetch is abandoned as
 * soon as userCommand stops being CMD_CONNECT, so a withdrawn connect does not wait out the HTTP
 * timeouts. A MasterController flag can skip the check entirely.
 */
package za.co.tellalix.bacs.net.hw.udp;

import java.util.UUID;

import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.tools.LharHttpWorker;

public class McuUdpConnection extends UdpConnection
{
    /**
     * Both HTTP timeouts for the page fetch are 5000 ms.
     */
    public static final int HTTP_CONNECTION_TIMEOUT_MS = 5000;
    public static final int HTTP_READ_TIMEOUT_MS = 5000;
    private String webpageFileName;
    private byte[] webpageData;
    private LharHttpWorker httpWorker;

    public McuUdpConnection(int maxMsgSize, UUID uuid, DeviceAddress mcuAddress, String webpageFileName)
    {
        super(maxMsgSize, uuid, mcuAddress);
        this.webpageFileName = webpageFileName;
    }

    private void init()
    {
    }

    @Override
    protected boolean isReachable()
    {
        // With the flag set, the device counts as reachable with no page fetch, and webpageData
        // keeps its previous value.
        if (MasterController.skipPingAndWebpageReadOnConnect)
        {
            return true;
        }
        else
        {
            boolean isReach = false;
            int killFlag = 0;
            httpWorker = new LharHttpWorker(McuUdpConnection.class.getSimpleName() + " thread", getRemoteAddress().getAddress(), webpageFileName, HTTP_CONNECTION_TIMEOUT_MS,
                    HTTP_READ_TIMEOUT_MS);
            // wait for the page read; stop it if the connect command is withdrawn
            while (!httpWorker.isDone())
            {
                try
                {
                    // Polls every 10 ms for as long as the connect command stands.
                    if (userCommand == udpCommand.CMD_CONNECT)
                    {
                        Thread.sleep(10);
                    }
                    else
                    {
                        // Stops the worker under its own lock and drops the reference; killFlag
                        // then makes the code skip reading a result.
                        synchronized (httpWorker)
                        {
                            httpWorker.stop();
                            httpWorker = null;
                            killFlag = 1;
                            break;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // keep waiting; the user command is checked again
                }
            }
            // The device is reachable only when the fetch finished and returned non-null bytes,
            // which are kept in webpageData.
            if (killFlag == 0)
            {
                webpageData = httpWorker.getBytesRead();
                if (this.webpageData != null)
                {
                    isReach = true;
                }
            }

            return isReach;
        }
    }
}
