/*
 * Prints tagged console log lines, filtered by one bit mask that every caller shares. Each log
 * class is a single bit. log and its shortcuts print only when all bits of the given class are set
 * in the mask, and enableLogClass and disableLogClass set or clear bits in it.
 */
package za.co.tellalix.bacs.util;

public class DevLog {

    public static final int LOG_APPLICATION = 0x0001;
    public static final int LOG_TCP_COMMS = 0x0002;
    public static final int LOG_USB_COMMS = 0x0004;
    public static final int LOG_NET_MODEL = 0x0008;

    /**
     * Starts with the low eight bits set, so all four classes print until one is disabled.
     */
    private static int gLogFilter = 0xFF;

    public synchronized void enableLogClass(int pClass)
    {
        gLogFilter |= pClass;
    }

    public synchronized void disableLogClass(int pClass)
    {
        // Subtracts only when every bit of pClass is set, so disabling 0x0003 while the mask is
        // 0x0009 leaves the mask unchanged.
        if((gLogFilter & pClass) == pClass) gLogFilter -= pClass;
    }

    private static String classToStr(int pClass)
    {
        switch(pClass) {
        case LOG_APPLICATION:
            return "APP";
        case LOG_TCP_COMMS:
            return "TCP";
        case LOG_USB_COMMS:
            return "USB";
        case LOG_NET_MODEL:
            return "NET";
        default:
            // A combined class such as 0x0003 lands here, because only single-bit values match a
            // case.
            return "???";
        }
    }

    public static synchronized void log(int pClass, String pMsg)
    {
        if((pClass & gLogFilter) == pClass) {
            System.out.println("[" + classToStr(pClass) + "] " + pMsg);
        }
    }

    public static synchronized void log(int pClass, String pMsg, Exception e)
    {
        if((pClass & gLogFilter) == pClass) {
            System.out.println("[" + classToStr(pClass) + "] " + pMsg);
            if(e != null) e.printStackTrace(System.out);
        }
    }


    // Some Convenient static methods for each comm device type

    public static void logApp(String pMsg)
    {
        log(LOG_APPLICATION, pMsg);
    }

    public static void logNet(String pMsg)
    {
        log(LOG_NET_MODEL, pMsg);
    }
    public static void logTcp(String pMsg)
    {
        log(LOG_TCP_COMMS, pMsg);
    }

    public static void logUsb(String pMsg)
    {
        log(LOG_USB_COMMS, pMsg);
    }

    public static void logUsb(String pMsg, Exception e)
    {
        log(LOG_USB_COMMS, pMsg, e);
    }

}
