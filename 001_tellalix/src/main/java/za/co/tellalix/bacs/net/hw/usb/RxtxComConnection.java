/*
 * Linux serial connection for a master controller. openConnection finds the USB device by the
 * configured serial number through the HAL command-line tools and opens it at 115200 baud. It then
 * attaches a ReaderEvent for incoming lines and starts the command sender thread and a monitor
 * thread. Outgoing frames pass through the sender queue to sendCommandNoQueue, which drops a
 * three-byte prefix, appends a CRC and writes the frame. The monitor thread tails the system log
 * and reports a device disconnect to the owning connector, which also gets Connected or
 * Disconnected after each open attempt.
 */
package za.co.tellalix.bacs.net.hw.usb;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Vector;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.util.DevLog;

public class RxtxComConnection extends ComConnectionGeneric {
    /**
     * True between start and stop; start uses it to stop a running monitor thread before creating
     * a new one.
     */
    private boolean gStarted = false;
    private Thread gNativeThread = null;
    private MasterControllerUsbConnector owner;

    private SerialConnection gSerialConnection;
    private SerialParameters gSerialParameters;
    private InputStream gIs;
    private ReaderEvent gReaderEvent;

    public RxtxComConnection(MasterControllerUsbConnector owner) {
        super();
        super.setSender(new MasterControllerUsbCommandSender(this));
        this.owner = owner;

    }

    /**
     * Each call builds new parameters and a new SerialConnection for the name, so later calls use
     * the connection for the most recent name.
     */
    public void setPortName(String pPortName) {
        super.setPortName(pPortName);
        // Build Model and Connection
        gSerialParameters = new SerialParameters(getPortName(), 115200, 0, 0, 8, 1, 0);
        gSerialConnection = new SerialConnection(gSerialParameters);
    }

    public boolean openConnection() throws SerialConnectionException {
        // Without an earlier setPortName or setSerialParameters there is nothing to open.
        if (gSerialParameters == null)
            return false;
        if (gSerialParameters.getPortName() == null)
            return false;

        String serial = Main.getProperties().getSerialNo();

        // find the HAL serial device whose udi contains the configured serial number
        ProcessBuilder builder = new ProcessBuilder("hal-find-by-capability", "--capability", "serial");
        builder.redirectErrorStream(true);
        Process process;
        boolean bfound = false;
        String uid = "";
        try {
            process = builder.start();
            InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(streamReader);
            try {
                // The command runs to completion before its output is read. Each output line is a
                // device udi, and the first one containing the serial number stays in uid.
                process.waitFor();
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
            while ((uid = reader.readLine()) != null) {
                if (uid.contains(serial)) {
                    bfound = true;
                    break;
                }
            }

        } catch (IOException e0) {
            e0.printStackTrace();
        }
        // When no udi matches, including when the command could not start, the connector is told
        // Disconnected and nothing is opened.
        if (!bfound) {
            owner.fireConnectionEvent(ConnectionState.Disconnected,
                                      "Cannot connect to usb device with serial " + getPortName());
            DevLog.logUsb("Cannot connect to usb device with serial " + getPortName());

            return false;
        }

        String sPortPath = "/dev/ttyUSB0";
        // resolve the device file of the found udi
        builder = new ProcessBuilder("hal-get-property", "--udi", uid, "--key", "linux.device_file");
        builder.redirectErrorStream(true);
        try {
            process = builder.start();
            InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(streamReader);
            try {
                process.waitFor();
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
            // If the property lookup prints a line, it becomes the port name, which rebuilds
            // gSerialConnection for that device file; otherwise the port name set earlier is
            // opened.
            if ((sPortPath = reader.readLine()) != null) {
                DevLog.logUsb("portname: " + sPortPath);
                setPortName(sPortPath);
            }
        } catch (IOException e0) {
            e0.printStackTrace();
        }

        // The connection is opened before its stream is read and before the listener is attached,
        // and the sender thread is started only if it is not already alive.
        gSerialConnection.openConnection();
        setDTR(false);
        gIs = gSerialConnection.getIs();
        gReaderEvent = new ReaderEvent(gIs, this);
        gSerialConnection.addEventListener(gReaderEvent);
        if (!getSender().isAlive()) {
            getSender().start();
        }
        // Starts the log monitor thread, replacing any that is still running.
        start();
        if (gSerialConnection.isOpen()) {
            owner.fireConnectionEvent(ConnectionState.Connected, getPortName());
        }
        else {
            owner.fireConnectionEvent(ConnectionState.Disconnected, getPortName());
        }
        return gSerialConnection.isOpen();
    }

    public boolean closeConnection() {
        if (!isOpen())
            return false;
        // The sender and monitor threads stop before the port closes. The result is the port state
        // afterwards, or false with no action when the port was not open.
        getSender().stop();
        stop();
        gSerialConnection.closeConnection();
        return gSerialConnection.isOpen();
    }

    public void sendCommand(byte[] msg) throws Exception {
        if (gSerialConnection.isOpen()) {
            getSender().add(msg);
        }
        else {
            throw new SerialConnectionException("Connection Closed", SerialConnectionException.Type.Closed);
        }
    }

    protected void sendCommandNoQueue(byte[] pCmd) throws SerialConnectionException {
        if (gSerialConnection.isOpen()) {
            // The first three bytes of pCmd are dropped. calc holds the remaining bytes as
            // unsigned values from 0 to 255 for the CRC, while write keeps the signed bytes to
            // send.
            int calc[] = new int[pCmd.length - 3];
            byte write[] = new byte[pCmd.length - 3];
            for (int i = 3; i < pCmd.length; i++) {
                calc[i - 3] = pCmd[i] & 0x7F;
                if ((pCmd[i] & 0x80) == 0x80) {
                    calc[i - 3] = calc[i - 3] | 0x80;
                }
                write[i - 3] = pCmd[i];
            }
            // write[2] is the payload length, so the frame is three leading bytes, the payload,
            // then two CRC bytes. With write[2] = 4, len is 9, the CRC covers write[0] to write[6]
            // and is stored in write[7] and write[8], high byte first.
            int len = 3 + write[2] + 2;
            int crc = CalculateCRC(calc, len - 2);

            if (Main.bCorruptCRC) {
                // When Main.bCorruptCRC is set, the CRC is XORed with 0x0004 before it is stored.
                crc ^= 0x0004;
            }
            write[len - 2] = (byte) (crc >> 8);
            write[len - 1] = (byte) crc;
            
            // The whole write array is sent, and its length is always pCmd's length minus three.
            gSerialConnection.sendData(write);
            StringBuffer sb = new StringBuffer();
            Formatter f = new Formatter(sb);
            // The first len bytes are logged as hex, with spaces after the first two bytes, after
            // the length byte and before the CRC. For example, 01 02 02 AA BB C1 C2 logs as "TX:
            // 0102 02 AABB C1C2".
            for (int i = 0; i < len; i++) {
                f.format("%02X", write[i]);
                if (i == 1 || i == 2 || i == len - 3) {
                    sb.append(" ");
                }
            }

            DevLog.logUsb("TX: " + sb);
        }
        else {
            throw new SerialConnectionException("Connection Closed", SerialConnectionException.Type.Closed);
        }
    }

    public void setDTR(boolean state) {
        gSerialConnection.getSPort().setDTR(state);
    }

    public boolean isDTR() {
        return gSerialConnection.getSPort().isDTR();
    }

    public void setRTS(boolean state) {
        gSerialConnection.getSPort().setRTS(state);
    }

    /**
     * The command sender reads this before each frame and spins while it returns true.
     */
    public boolean isCTS() {
        return gSerialConnection.getSPort().isCTS();
    }

    public boolean isRTS() {
        return gSerialConnection.getSPort().isRTS();
    }

    public boolean isOpen() {
        // The connection is null until setPortName has run, so the port counts as closed before
        // then.
        if (gSerialConnection == null) {
            return false;
        }
        return gSerialConnection.isOpen();
    }

    public SerialParameters getSerialParameters() {
        return gSerialParameters;
    }

    public void setSerialParameters(SerialParameters pSerialParameters) {
        gSerialParameters = pSerialParameters;
        setPortName(gSerialParameters.getPortName());
    }

    /**
     * Lists, in enumeration order, the names of all ports the comm library reports as serial.
     */
    public String[] getPortList() {
        Vector<String> portChoice = new Vector<String>();
        @SuppressWarnings("unchecked")
        Enumeration<CommPortIdentifier> en = CommPortIdentifier.getPortIdentifiers();
        String portNames[] = null;

        // Collect the names of all serial ports
        CommPortIdentifier portId;
        while (en.hasMoreElements()) {
            portId = en.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                portChoice.add(portId.getName());
            }
        }
        portNames = new String[portChoice.size()];
        for (int i = 0; i < portNames.length; i++) {
            portNames[i] = portChoice.get(i);
        }
        return portNames;
    }

    /**
     * Delegates to the ReaderEvent created by openConnection, so it blocks in the same way
     * ReaderEvent.getResponce does.
     */
    public String getResponse() {
        return gReaderEvent.getResponce();
    }

    public synchronized void clearBuffer() {
        gReaderEvent.clearBuffer();
    }

    public ReaderEvent getReaderEvent() {
        return gReaderEvent;
    }

    public void run() {
        FileInputStream fin = null;
        try {
            // Skips to the current end of the log, so only messages written after the thread
            // starts are examined.
            fin = new FileInputStream("/var/log/messages");

            try {
                fin.skip(fin.available());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedReader br = fin == null ? null : new BufferedReader(new InputStreamReader(fin));

        String line = "";
        String sdisc1 = "cp2101";
        String sdisc2 = "device disconnected";
        // The loop runs while this thread is still gNativeThread; stop clears that field, so the
        // loop ends after the current pass.
        while (Thread.currentThread() == gNativeThread) {
            try {
                // At most one log line is read per second, so a burst of log lines is worked
                // through at one line per second.
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            try {
                if (br == null) {
                    // If the log could not be opened at start, each pass retries, this time
                    // reading from the beginning of the file.
                    br = new BufferedReader(new InputStreamReader(new FileInputStream("/var/log/messages")));
                }
                line = br.readLine();
                if (line != null) {
                    // A line containing both marker strings is reported to the owner as an Error
                    // state, and every line read is copied to the USB log.
                    if (line.contains(sdisc1) && line.contains(sdisc2)) {
                        DevLog.logUsb("disconnect:");
                        owner.fireConnectionEvent(ConnectionState.Error, "USB Device Disconnected");
                    }
                    DevLog.logUsb(line);
                }
            } catch (FileNotFoundException ignore) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized with stop, so the started flag and the thread field change together.
     */
    public synchronized void start() {
        if (gStarted) {
            stop();
        }
        gNativeThread = new Thread(this);
        gNativeThread.setName("CommConn2");
        gNativeThread.start();
        gStarted = true;
    }

    public synchronized void stop() {
        if (!gStarted)
            return;
        Thread tmp = gNativeThread;
        // The field is cleared before the interrupt, so the loop sees it is no longer
        // gNativeThread when it wakes from sleep.
        gNativeThread = null;
        tmp.interrupt();
        gStarted = false;
    }

    public synchronized boolean isAlive() {
        return gNativeThread.isAlive();
    }
}
