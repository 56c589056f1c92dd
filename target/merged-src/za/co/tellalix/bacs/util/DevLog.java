package za.co.tellalix.bacs.util;

public class DevLog {
    public enum LogType {
        Critical, Error, Warning, Info
    }
    public static final int LOG_APPLICATION = 0x01;
    public static final int LOG_TCP_COMMS = 0x02;
    public static final int LOG_USB_COMMS = 0x04;
    public static final int LOG_NET_MODEL = 0x08;

    /**
     * Bit mask of enabled log classes. All classes start enabled.
     */
    private static int gLogFilter = 0xFF;
    public static LogType logType = LogType.Info;
    public static int verboseLevel = 3;

    public DevLog() {
        return;

    }

    public synchronized void enableLogClass(int logClass) {
        gLogFilter |= logClass;
        return;
    }

    public synchronized void disableLogClass(int logClass) {
        // Bits are subtracted only when all of them are set, since subtracting an unset bit would
        // borrow from and change other bits.
        if ((gLogFilter & logClass) == logClass)
            gLogFilter -= logClass;
        return;
    }

    /**
     * Only single class values have a name. Combined masks print "???".
     */
    private static String classToStr(int logClass) {
        switch (logClass) {
            case LOG_APPLICATION:
                return "APP";
            case LOG_TCP_COMMS:
                return "TCP";
            case LOG_USB_COMMS:
                return "USB";
            case LOG_NET_MODEL:
                return "NET";
            default:
                return "???";
        }
    }

    private static synchronized void log(int logClass, String msg) {
        // Prints only when every bit of logClass is enabled.
        if ((logClass & gLogFilter) == logClass) {
            System.out.println("[" + classToStr(logClass) + "] " + msg);
        }
        return;
    }

    private static synchronized void log(int logClass, String msg, Exception e) {
        if ((logClass & gLogFilter) == logClass) {
            System.out.println("[" + classToStr(logClass) + "] " + msg);
            if (e != null)
                e.printStackTrace(System.out);
        }
        return;
    }

    public static void logApp(String msg) {
        log(LOG_APPLICATION, msg);
    }

    public static void logNet(String msg) {
        log(LOG_NET_MODEL, msg);
    }

    public static void logNetError(Exception e) {
        // Logs when the configured logType is Error or comes after it in the enum, which includes
        // the default Info. The message goes to System.out and the stack trace to System.err.
        if (LogType.Error.ordinal() <= logType.ordinal()) {
            log(LOG_NET_MODEL, e.getMessage());
            e.printStackTrace();
        }
    }

    private static void logNet(Exception e, LogType logType) {
        if (logType.ordinal() <= DevLog.logType.ordinal()) {
            log(LOG_NET_MODEL, e.getMessage());
            e.printStackTrace();
        }
    }

    public static void logTcp(String msg) {
        log(LOG_TCP_COMMS, msg);
    }

    public static void logUsb(String msg) {
        log(LOG_USB_COMMS, msg);
    }

    public static void logUsb(String msg, Exception e) {
        log(LOG_USB_COMMS, msg, e);
    }

}
