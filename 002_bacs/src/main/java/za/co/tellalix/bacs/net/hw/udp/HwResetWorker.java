/*
 * Asks a device to reset by sending one HTTP GET to a page on its web server, run off the calling
 * thread through SwingWorker. The query carries a key from Hardware.buildCryptKey plus the reset
 * parameters, and the page depends on the connection type. The result is always true, because URL
 * and connection errors are only logged.
 */
package za.co.tellalix.bacs.net.hw.udp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingWorker;

import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.tools.InterruptThread;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

public class HwResetWorker extends SwingWorker
{
    private LharLogger logger = new LharLogger(HwResetWorker.class);
    private String mcuIp = null;
    private ConnectionType ct = null;

    public HwResetWorker(String mcuIp, ConnectionType ct)
    {
        this.mcuIp = mcuIp;
        this.ct = ct;
    }

    @Override
    protected Object doInBackground() throws Exception
    {
        return hwresetworker(mcuIp, ct);

    }

    /**
     * UDP devices use /mcu.htm and all other types use /0Menu.htm; the log line leaves the key out
     * of the query.
     */
    public boolean hwresetworker(String mcuIp, ConnectionType type)
    {
        boolean bReturn = false;

        try
        {
            logger.writeInfo("Start mcu reset " + mcuIp);

            String ip_address = mcuIp;
            String page = "/0Menu.htm";
            if(type == ConnectionType.UDP)
            {
                page = "/mcu.htm";
            }
            String key = Hardware.buildCryptKey(mcuIp, new Ref(null), new Ref(null));
            URL url = new URL("http://" + ip_address + page + "?" + key + "&A=4&r=Reset");
            logger.writeInfo("http://" + ip_address + page + "?&A=4&r=Reset");
            URLConnection con;
            try
            {
                con = url.openConnection();
                // The connect may take up to 1000 ms and each read up to 5000 ms before an
                // IOException.
                con.setConnectTimeout(1000);
                con.setReadTimeout(5000);

                new Thread(new InterruptThread(Thread.currentThread(), con)).start();

                // Opening the input stream sends the request; the response body is not read.
                con.getInputStream();
                try
                {
                    // Pauses 2000 ms after the request before reporting completion.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
            catch (IOException e)
            {
                logger.writeSevere(e);
            }
        }
        catch (MalformedURLException e)
        {
            logger.writeSevere(e);
        }
        logger.writeInfo("End mcu reset " + mcuIp);
        bReturn = true;
        return bReturn;
    }
}
