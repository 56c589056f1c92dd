/*
 * Updates a controller MCU's firmware from a zip file over one of three routes, picked by probing
 * the device address: Ethernet with a local TFTP server that the MCU fetches from, Ethernet with
 * the MCU restarted into its bootloader and files pushed by FTP, or an MSTP USB console link.
 * startUpdateSync asks getUpdateType for the route. Each route works on a worker thread that holds
 * LockffnMcuFirmwareUpdateFile while the caller polls a done flag every second, so the call blocks
 * until the update ends. Progress and status go out through the inherited fire methods, and
 * outcome text is appended to the caller's Ref. isValidUpdateVersion compares the zip's version
 * with the live MCU's.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.net.util.SubnetUtils;

import za.co.tellalix.bacs.net.McuUtils.Version.FirmwareUpdateZipFile;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.LharByteArray;
import za.co.tellalix.bacs.net.hw.WinUsb;
import za.co.tellalix.bacs.net.hw.mstp.McuTerminalCommunicator;
import za.co.tellalix.bacs.net.hw.mstp.MstpMcuTerminalCommunicator;
import za.co.tellalix.bacs.net.hw.mstp.WinUsbConsoleConnection;
import za.co.tellalix.tools.LharFtpUploader;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.LharSystemProperty;
import za.co.tellalix.tools.LharZipDirectory;
import za.co.tellalix.tools.ProgressViewer;
import za.co.tellalix.tools.TFTP.TFTPServer;
import za.co.tellalix.tools.TFTP.TftpStatusUpdate;
import za.co.tellalix.tools.TFTP.TftpTransferEvnet;
import za.co.tellalix.tools.TFTP.TftpTransferEvnetListner;
import za.co.tellalix.tools.Ref;

public class McuFirmwareUpgrader extends FirmwareUpgrader implements Serializable {

    String strMsgNotValidAddress = "PLEASE ENTER A VALID ADDRESS!\r\n";
    protected final String strNotAbleToUpdateMcu = "Not able to update MCU.  Please retry in a minute.\r\n";
    protected final String strSuccessfullyUpdatedMcu = "Successfully updated MCU\r\n";
    /**
     * Format string with one %d for the wait in seconds. Callers concatenate
     * strMsgExitingApplication or strMsgExitingBootloader before formatting, so 10 gives "Wait 10
     * seconds for MCU to restart.  Exiting application and going into bootloader."
     */
    String strMsgWait = "Wait %d seconds for MCU to restart.  ";
    private final String strMsgExitingApplication = "Exiting application and going into bootloader.";
    private final String strMsgExitingBootloader = "Exiting bootloader and going back to application.";
    private final String strMsgNodeAbleToUpdate = "Not able to update.";
    private final String strMsgTftpBtnClickFailed = "Not able to click button on MCU.";
    private final String strMsgTftpServerFail = "TFTP Server: FAIL";
    private static LharLogger logger = new LharLogger(McuFirmwareUpgrader.class);
    private static final long serialVersionUID = 6694485902770500538L;
    /**
     * Passed with pingIntervalMs and pingPacketSize to
     * Hardware.checkViaEtherIfFtpAvailableOnBootloader when getUpdateType probes an Ethernet
     * address. The pings in waitFor use their own fixed arguments instead.
     */
    private int pingRetry = 5;
    private int pingIntervalMs = 200;
    private int pingPacketSize = 32;
    private Vector updateEventListeners = new Vector<>();

    /**
     * Route for one update. getUpdateType returns NotKnownYet when the address is missing or
     * invalid or no route is found, and both startUpdateSync and isUpdateTypeValid treat it as
     * failure.
     */
    public enum UpdateType {

        UDP_TFTP, UDP_FTP, MSTP, NotKnownYet
    }

    public McuFirmwareUpgrader() {
    }

    public McuFirmwareUpgrader(String mcuFirmwareUpdateFile) {
        super(mcuFirmwareUpdateFile);
    }

    public McuFirmwareUpgrader(DeviceAddress deviceIpAddress, String mcuFirmwareUpdateFile) {
        super(deviceIpAddress, mcuFirmwareUpdateFile);
    }

    /**
     * Counts down secondsToWait one-second sleeps, posting a progress value that moves linearly
     * from fromPercent toward toPercent, with the seconds left in the status text. For 10 seconds
     * from 30 to 65 the step is 3.5 per second, so after 4 seconds the event carries (int)(30 + 4
     * × 3.5) = 44. When pingAfterWaiting is set it then pings address up to 40 times, one second
     * apart, and returns false only if none answers. Without pinging it always returns true.
     */
    private boolean waitFor(int secondsToWait, int fromPercent, int toPercent, boolean pingAfterWaiting, final String address, String description) {
        boolean success = true;
        logger.writeWarning(secondsToWait);
        double increamentPercentile = (double) (toPercent - fromPercent) / (double) secondsToWait;
        int secondsLeft;
        for (secondsLeft = secondsToWait; secondsLeft > 0; secondsLeft--) {
            final String statusMsg = String.format("%s, %d seconds left", description, secondsLeft);
            final int percent = (int) ((double) fromPercent + (secondsToWait - secondsLeft) * increamentPercentile);
            // percent and statusMsg are fresh final locals, so each posted lambda reports the
            // value of its own second even though it runs later on the Swing event thread while
            // this thread sleeps.
            SwingUtilities.invokeLater(() -> {
                fireProgressUpdateEvent(percent, statusMsg);
            });
            try {
                Thread.sleep(1000);//wait for mcu to restart
            } catch (InterruptedException ex) {
                // An interrupt only cuts the current sleep short. It is printed, and the countdown
                // carries on with the next second.
                ex.printStackTrace();
            }
        }
        if (pingAfterWaiting) {
            int maxRetries = 40;
            boolean isPingSuccess = false;
            int retry = maxRetries;

            // After the countdown secondsLeft is 0, so this is fromPercent plus the whole span: 30
            // + 10 × 3.5 = 65 in the example above. Every ping message uses that end value.
            final int percent = (int) ((double) fromPercent + (secondsToWait - secondsLeft) * increamentPercentile);

            SwingUtilities.invokeLater(() -> {
                String msg = "Waiting for ping";
                fireLocalStatusUpdateEvent(msg + "\r\n");
                fireProgressUpdateEvent(percent, msg);
            });

            // Each try is followed by a one-second sleep, including the one that succeeds. A reply
            // on the third try therefore returns after about three seconds plus ping time, and 40
            // misses take at least 40 seconds.
            while (!isPingSuccess && retry > 0) {
                retry--;
                isPingSuccess = LharNetwork.fping(address, 1, 1000, 32);
                if (!isPingSuccess) {
                    // Counts tries from 1, because retry was decremented before this line: after
                    // the first miss retry is 39 and the message reads count=1.
                    final String statusMsg = "ping retry count=" + (maxRetries - retry);
                    SwingUtilities.invokeLater(() -> {
                        fireLocalStatusUpdateEvent(statusMsg + "\r\n");
                        fireProgressUpdateEvent(percent, statusMsg);
                    });
                }
                try {
                    Thread.sleep(1000);//wait for mcu to restart
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // The outcome depends only on whether a ping in the loop succeeded, because the
            // countdown part cannot fail.
            success = true;
            String msg = "ping success";
            if (!isPingSuccess) {
                success = false;
                msg = "ping failed";
            }
            final String msg2 = msg;
            SwingUtilities.invokeLater(() -> {
                fireLocalStatusUpdateEvent(msg2 + "\r\n");
                fireProgressUpdateEvent(percent, msg2);
            });

        }
        return success;
    }

    /**
     * Countdown only, without pinging, so the full method would always return true and its result
     * is dropped.
     */
    private void waitFor(int secondsToWait, int fromPercent, int toPercent, String description) {
        waitFor(secondsToWait, fromPercent, toPercent, false, null, description);
    }

    /**
     * Reads the firmware version string stored in the update zip. It holds the file lock while
     * doing so, so it waits while an update worker holds that lock. The path of the version entry
     * is requested but not returned.
     */
    public String getMcuDiskVersion() {
        synchronized (LockffnMcuFirmwareUpdateFile) {
            Ref<String> refMcuVersionFileFullFilePath = new Ref(null);
            String fileVersion = FirmwareUpdateZipFile.getMcuVersionFromZipAsString(firmwareUpdateFile, refMcuVersionFileFullFilePath);
            return fileVersion;
        }
    }

    /**
     * Convenience form that drops the bootloader version. Like the overload it synchronizes on
     * this instance, which is a different lock from LockffnMcuFirmwareUpdateFile.
     */
    public synchronized String getMcuVersion() {
        return getMcuVersion(new Ref(null));
    }

    /**
     * Asks the hardware layer for the MCU version and writes the bootloader version into
     * refBootLoaderVersion. It returns null for an invalid address and the literal "unknown" when
     * no address is set, so callers must tell these apart from real versions. The public validity
     * check treats "" as a failed read, and the MSTP route treats null or "??" as an MCU still in
     * its bootloader.
     */
    public synchronized String getMcuVersion(Ref<String> refBootLoaderVersion) {
        if (deviceAddress != null) {
            if (!deviceAddress.isValid()) {
                fireLocalStatusUpdateEvent(strMsgNotValidAddress);
                return null;
            }
            String mcuVersion = Hardware.getMcuAndBootloaderVersionAsString(deviceAddress, refBootLoaderVersion);
            return mcuVersion;
        } else {
            fireLocalStatusUpdateEvent("Please specify a device address first.");
            return "unknown";
        }
    }

    /**
     * Probes the device to pick a route. An Ethernet address becomes UDP_TFTP only when the
     * bootloader FTP check answers an explicit false; true or null both give UDP_FTP. An MSTP
     * address becomes MSTP only if the MSTP USB device can be opened. Any other connection type,
     * or a failed open, leaves NotKnownYet. Each call repeats the probe, so each call costs
     * network or USB traffic.
     */
    private synchronized UpdateType getUpdateType(DeviceAddress deviceIpAddress) {
        UpdateType updateType = UpdateType.NotKnownYet;
        if (deviceIpAddress == null) {
            return updateType;
        } else {
            if (!deviceIpAddress.isValid()) {
                fireLocalStatusUpdateEvent(strMsgNotValidAddress);
                return updateType;
            }

            if (deviceIpAddress.isEthernetConnection()) {
                Boolean isFtpAvailableOnBootloader = Hardware.checkViaEtherIfFtpAvailableOnBootloader(deviceIpAddress.getAddress(), pingRetry, pingIntervalMs, pingPacketSize);
                if (isFtpAvailableOnBootloader != null && !isFtpAvailableOnBootloader) {
                    updateType = UpdateType.UDP_TFTP;

                } else {
                    updateType = UpdateType.UDP_FTP;
                }
            } else if (deviceIpAddress.connectionType == ConnectionType.MSTP) {

                // The device is closed again straight away. The probe only proves that it opens,
                // and the MSTP update later opens its own console connections.
                if (WinUsb.openMstp()) {
                    WinUsb.closeMstp();
                    updateType = UpdateType.MSTP;
                }
            }
            logger.writeWarning(updateType);
            return updateType;
        }
    }

    /**
     * Decides whether firmwareVersionToLoad may go onto an MCU that reports
     * mcuAndBootloaderVersion over the given route. Hardware.getMcuVersionInfo splits each string
     * into a hardware number, a numeric version and a type letter. The else-if chain below is then
     * tried in order, and the first matching rule decides and puts its reason in refResultMsg. A
     * null or "??" MCU version skips every rule and counts as valid. Order matters: a branch that
     * accepts also skips the hardware and downgrade rules after it.
     */
    private boolean isValidUpdateVersion(String firmwareVersionToLoad, UpdateType updateType, String mcuAndBootloaderVersion, String bootloaderVersionAsOnlyMcuVersionIs255, Ref<String> refFirmwareVersion, Ref<String> refResultMsg) {
        synchronized (LockffnMcuFirmwareUpdateFile) {
            boolean isValid = true;
            if (mcuAndBootloaderVersion != null && !mcuAndBootloaderVersion.equals("??")) {
                Ref<Integer> refHardware = new Ref(null);
                Ref<Double> refVersion = new Ref(null);
                Ref<String> refType = new Ref(null);
                Hardware.getMcuVersionInfo(firmwareVersionToLoad, refHardware, refVersion, refType);
                Ref<Integer> refHardwareMcu = new Ref(null);
                Ref<Double> refVersionMcu = new Ref(null);
                Ref<String> refTypeMcu = new Ref(null);
                Hardware.getMcuVersionInfo(mcuAndBootloaderVersion, refHardwareMcu, refVersionMcu, refTypeMcu);
                // An MCU string that yields no hardware number rejects the update before any field
                // is compared.
                if (refHardwareMcu.get() == null) {
                    refResultMsg.set(String.format("Not able to locate MCU version."));
                    isValid = false;
                } else if (!((String) refType.get()).equals(refTypeMcu.get())) {
                    // Type letters must match exactly here. The K checks below lower-case the MCU
                    // type first, so both "K" and "k" trigger them.
                    refResultMsg.set(String.format("Please select a '%s' firmware file.  Please select a different file.", refTypeMcu.get()));
                    isValid = false;
                } else if ((updateType == UpdateType.MSTP) && ((String) refTypeMcu.get()).toLowerCase().equals("k") && (Double) refVersionMcu.get() > 6.07 && (Double) refVersionMcu.get() < 6.2) {
                    refResultMsg.set(String.format("K MCU Versions lower than '6.20' does not support MSTP MCU updating. Use ethernet cable (UDP connection).", refVersion.get()));
                    isValid = false;
                } else if ((updateType == UpdateType.MSTP) && ((String) refTypeMcu.get()).toLowerCase().equals("k") && (Double) refVersionMcu.get() >= 6.2) {
                    if (bootloaderVersionAsOnlyMcuVersionIs255 != null) {
                        double bootVersion = Double.parseDouble(bootloaderVersionAsOnlyMcuVersionIs255);
                        if (bootVersion >= 3.01) {
                            isValid = true;
                        } else {
                            refResultMsg.set("This MCU does not support software updating via USB cable. Use ethernet cable (UDP connection).");
                            isValid = false;
                        }
                    } else {
                        refResultMsg.set("Could not read bootloader version. Use ethernet cable (UDP connection).");
                        isValid = false;
                    }
                } else if ((updateType == UpdateType.MSTP) && (Double) refVersionMcu.get() > 6.07 && (Double) refVersion.get() < 6.08) {
                    refResultMsg.set(String.format("Version '6.07' and lower does not support MSTP.  Please select a newer file.", refVersion.get()));
                    isValid = false;
                } else if (!refHardwareMcu.get().equals(refHardware.get())) {
                    refResultMsg.set(String.format("Version '%s' hardware not compatible with firmware version '%s'.  Please select a different file.", refHardwareMcu.get(), refHardware.get()));
                    isValid = false;
                } else if ((Double) refVersion.get() < 6.29 && (Double) refVersionMcu.get() >= 6.29) {
                    //downgrading below 6.29 is not supported
                    refResultMsg.set(String.format("Not able to downgrade to versions lower than 6.29."));
                    // Blocks crossing 6.29 downward: an MCU at 6.30 cannot load 6.25, while an MCU
                    // at 6.25 may load 6.20 as far as this rule goes.
                    isValid = false;
                } else if ((Double) refVersion.get() > 6.2) {
                    String msg = String.format("Interim MCU version 6.20 (location 'My Documents\\Mlm\\Firmware') must be loaded before loading version '%s'.", firmwareVersionToLoad);
                    if (bootloaderVersionAsOnlyMcuVersionIs255 == null || bootloaderVersionAsOnlyMcuVersionIs255.equals("??")) {
                        refResultMsg.set(msg);
                        isValid = false;
                    } else {
                        double bootVersion = Double.parseDouble(bootloaderVersionAsOnlyMcuVersionIs255);
                        if (bootVersion < 3.011) {
                            refResultMsg.set(msg);
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    }
                }
                // An accepted 6.2 file still gets a message, the do-not-interrupt warning, so
                // refResultMsg can hold text on success too. Other accepted files leave it
                // untouched.
                if (isValid) {
                    double v = (double) refVersion.get();
                    if (v == 6.2) {
                        refResultMsg.set("6.20 - PLEASE DO NOT INTERRUPT THIS UPDATE!");
                    }
                }
            }
            return isValid;
        }
    }

    /**
     * Public check run before an update, with a three-valued result. It is null when no address is
     * set, when MasterController.isMcuAlive gives null or false, or when the zip yields no
     * version. It is false for an invalid address, an empty MCU version or a failed rule, and true
     * only after the private check passes. refResultMsg receives the reason in each case except a
     * null isMcuAlive answer, which leaves it untouched.
     */
    @Override
    public Boolean isValidUpdateVersion(Ref<String> refResultMsg) {
        Boolean isValid = null;
        if (deviceAddress != null) {
            if (!deviceAddress.isValid()) {
                fireLocalStatusUpdateEvent(strMsgNotValidAddress);
                refResultMsg.set(strMsgNotValidAddress);
                return false;
            }
            Boolean isMcuAlive = MasterController.isMcuAlive(deviceAddress);
            if (isMcuAlive != null) {
                if (isMcuAlive) {
                    Ref<String> refMcuVersionFileFullFilePath = new Ref<String>(null);
                    String versionFile = FirmwareUpdateZipFile.getMcuVersionFromZipAsString(firmwareUpdateFile, refMcuVersionFileFullFilePath);
                    // The zip's version string is placed in refResultMsg as soon as a version
                    // entry is found. Every later branch overwrites it.
                    if (refMcuVersionFileFullFilePath.get() != null) {
                        refResultMsg.set(versionFile);
                    }
                    if (versionFile != null) {
                        // The route is probed first because the MSTP rules in the private check
                        // depend on it. This call and getMcuVersion both contact the device.
                        UpdateType updateType = getUpdateType(deviceAddress);
                        Ref<String> refBootLoaderVersion = new Ref(null);
                        String mcuAndBootloaderVersion = getMcuVersion(refBootLoaderVersion);
                        Ref<String> refFirmwareVersion = new Ref(null);
                        Ref<String> refResultMsg1 = new Ref(null);
                        // Only an empty string counts as a failed read here. A null version goes
                        // on to the private check, which accepts it without applying any rule.
                        if (mcuAndBootloaderVersion != null && mcuAndBootloaderVersion.equals("")) {
                            isValid = false;
                            refResultMsg1.set("IP Problem");
                            refResultMsg1.set(refResultMsg1.get() + " Not able to read MCU version.");
                            String msg = refResultMsg1.get();
                            refResultMsg.set(msg);
                            fireLocalStatusUpdateEvent(msg);
                        } else if (isValidUpdateVersion(versionFile, updateType, mcuAndBootloaderVersion, refBootLoaderVersion.get(), refFirmwareVersion, refResultMsg1)) {
                            isValid = true;
                            refResultMsg.set(refResultMsg1.get());
                        } else {
                            isValid = false;
                            refResultMsg.set(refResultMsg1.get() + "  Valid firmware file check failed.\r\n");
                        }
                    } else {
                        // With no version in the zip, the message becomes the path of the version
                        // entry, which may itself be null.
                        refResultMsg.set(refMcuVersionFileFullFilePath.get());
                    }
                } else {
                    String msg = "MCU not alive. Probably in bootloader or cable disconnected.";
                    refResultMsg.set(msg);
                }
            }
        } else {
            refResultMsg.set("Specify a device address first");
        }
        return isValid;
    }

    /**
     * @return the mcuFirmwareUpdateFile
     */
    public String getMcuFirmwareUpdateFile() {
        return firmwareUpdateFile;
    }

    /**
     * @param firmwareUpdateFile the mcuFirmwareUpdateFile to set
     */
    public void setMcuFirmwareUpdateFile(String firmwareUpdateFile) {
        this.firmwareUpdateFile = firmwareUpdateFile;
    }

    /**
     * @return the deviceAddress
     */
    public DeviceAddress getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * @param deviceAddress the deviceAddress to set
     */
    public void setDeviceAddress(DeviceAddress deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Builds a multi-line diagnostic report by running each query in turn: zip version, MCU
     * version, the full validity check and the route probe, so it contacts the device several
     * times. The file lock is taken first and the synchronized methods take the instance lock
     * inside it, the same order the update workers use. Taking the two the other way round
     * elsewhere could deadlock against this.
     */
    public String toString1() {
        synchronized (LockffnMcuFirmwareUpdateFile) {
            String s = "";
            s += "mcuDiskVersion=" + getMcuDiskVersion();
            Ref<String> refBootLoaderVersion = new Ref(null);
            s += "\r\nmcuVersion=" + getMcuVersion(refBootLoaderVersion);
            String keyOutput = "isValidUpdate=";
            Ref<String> refValidUpdateMessage = new Ref(null);
            Boolean validateMessage = isValidUpdateVersion(refValidUpdateMessage);
            keyOutput += keyOutput;
            String msg = refValidUpdateMessage.get() != null ? ",message=" + refValidUpdateMessage.get() : "";
            s += "\r\nIsValidUpdateVersion=" + validateMessage + " " + msg;
            s += "\r\nUpdateType=" + getUpdateType(deviceAddress);
            return s;
        }
    }

    /**
     * Sets logging to WARNING level and starts McuFirmwareTester.
     */
    public static void main(String[] args) {
        LharLogger.setup(Level.WARNING, null, null, false);
        McuFirmwareTester tester = new McuFirmwareTester();
        tester.start();
    }

    /**
     * Registered on each TFTP server this class starts. Its handler is empty, so transfer events
     * are received and ignored.
     */
    class MyTftpTransferEvnetListner implements TftpTransferEvnetListner {

        @Override
        public void tftpTransferEvnet(TftpTransferEvnet tftpTransferEvnet) {

        }

    }

    /**
     * Steps of the two Ethernet routes. As a non-static inner class it uses the outer instance's
     * address, zip path and event methods. It keeps the TFTP server and its temporary folder
     * between unzipAndStartTftpServer and shutdownTftpServer. Each Ethernet route creates a fresh
     * instance, so this state lasts for one update.
     */
    public class Ethernet {

        private MyTftpTransferEvnetListner myTftpTransferEvnetListner = null;
        private TFTPServer tftpServer;
        /**
         * Set to the extraction folder by unzipAndStartTftpServer and deleted when the server is
         * shut down.
         */
        private File folderToDeleteOnServerRemove;

        /**
         * Stops the server, detaches the listener and deletes the extraction folder, then clears
         * tftpServer so that a second call does nothing. startTftpUpdating relies on this by
         * calling it after the transfer and again in its finally block.
         */
        private void shutdownTftpServer() {
            logger.writeWarning();
            if (tftpServer != null) {
                tftpServer.shutdown();
                tftpServer.removeTftpTransferEvnetListner(myTftpTransferEvnetListner);
                tftpServer = null;
                if (folderToDeleteOnServerRemove != null) {
                    folderToDeleteOnServerRemove.delete();
                }
            }
        }

        /**
         * Extracts the zip into a new temporary folder with the prefix "mcuUpdate" and starts a
         * TFTP server that serves it, reporting progress at 0, 20, 25 and 30 percent. On any
         * IOException it returns false and appends strMsgTftpServerFail to refUpdateResultMsg;
         * this includes an entry that would land outside the folder.
         */
        private boolean unzipAndStartTftpServer(String firmwareUpdateFile, Ref<String> refUpdateResultMsg) {
            boolean success = true;
            logger.writeWarning();

            String msg = String.format("Unzip file '%s'", firmwareUpdateFile);
            final int percent = 0;
            Path newPath = null;
            try {

                ZipFile zipFile = new ZipFile(firmwareUpdateFile);
                Enumeration<?> entries = zipFile.entries();
                newPath = Files.createTempDirectory("mcuUpdate");
                // Both sides of the containment check below are canonical paths, so links in the
                // temporary location compare consistently.
                Path basePath = newPath.toFile().getCanonicalFile().toPath();
                String descr = "extracting files";
                fireLocalStatusUpdateEvent(descr + " \r\n");
                fireProgressUpdateEvent(0, descr);

                ZipEntry entry = null;
                while (entries.hasMoreElements()) {
                    entry = (ZipEntry) entries.nextElement();
                    InputStream in = zipFile.getInputStream(entry);
                    fireLocalStatusUpdateEvent(entry.getName() + "\r\n");
                    String path = entry.getName();
                    String ffn = newPath.toAbsolutePath() + LharSystemProperty.getSep() + path;
                    File f = new File(ffn);
                    // Every entry must resolve inside the folder. An entry named "../x.bin"
                    // canonicalises to the folder's parent, fails startsWith and aborts the whole
                    // extraction with an IOException, which the catch turns into a false result.
                    if (!f.getCanonicalFile().toPath().startsWith(basePath)) {
                        in.close();
                        zipFile.close();
                        throw new IOException("Zip entry outside target folder: " + path);
                    }
                    // Directory entries become folders. File entries create their parent folders
                    // first, so a file whose folder has no entry of its own still extracts.
                    if (entry.isDirectory()) {
                        f.mkdirs();
                    } else {
                        File dir = f.getParentFile();
                        dir.mkdirs();

                        OutputStream out = new FileOutputStream(f);
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read signals the end of the stream.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                    }
                    in.close();
                }
                zipFile.close();
                descr = "Done";
                fireLocalStatusUpdateEvent(descr + "\r\n");
                fireProgressUpdateEvent(20, descr);

                PrintStream out = new PrintStream(System.out);
                PrintStream err = new PrintStream(System.err);
                descr = "Start server";
                fireLocalStatusUpdateEvent(descr + "\r\n");
                fireProgressUpdateEvent(25, descr);
                // Any server left from an earlier call is stopped before a new one binds the same
                // port.
                shutdownTftpServer();
                // Serves the extracted folder on port 69, the standard TFTP port, in GET_ONLY
                // mode. Its status text reaches the local status stream through
                // MyTftpStatusUpdateLister, and its socket timeout is then set to two seconds.
                tftpServer = new TFTPServer(newPath.toFile(), newPath.toFile(), 69, TFTPServer.ServerMode.GET_ONLY, out, err, new MyTftpStatusUpdateLister());
                tftpServer.setSocketTimeout(2 * 1000);
                myTftpTransferEvnetListner = new MyTftpTransferEvnetListner();
                tftpServer.addTftpTransferEvnetListner(myTftpTransferEvnetListner);
                fireLocalStatusUpdateEvent("TFTP Server: Run\r\n");
                // percent is 0 here, so this reports 30.
                fireProgressUpdateEvent(percent + 30, "Server Running");
                appendToRefStr(refUpdateResultMsg, "Successfully unzipped and started TFTP Server.");
            } catch (IOException ex) {
                fireLocalStatusUpdateEvent(strMsgTftpServerFail + "\r\n");
                logger.writeSevere(strMsgTftpServerFail, ex);
                success = false;
                appendToRefStr(refUpdateResultMsg, strMsgTftpServerFail);
            } finally {
                // The folder is recorded even when extraction failed, but shutdownTftpServer
                // deletes it only while a server exists.
                if (newPath != null) {
                    folderToDeleteOnServerRemove = newPath.toFile();
                }
                int indenter = 5;
            }
            return success;
        }

        /**
         * Chooses the local address the MCU should fetch from: the first IPv4 address of this host
         * that SubnetUtils places in the MCU's subnet. InetAddress.toString yields "name/address",
         * so the part after "/" is the address, and a "." marks it as IPv4. If none matches, the
         * user picks from all local addresses in a dialog. An UnknownHostException is logged and
         * "" is returned.
         */
        private String getServerIpForMcu(String mcuAddress, String subnet) {
            String ipAddress = "";

            SubnetUtils utils = new SubnetUtils(mcuAddress, subnet);

            try {
                InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

                for (int i = 0; i < addresses.length; i++) {
                    String s = "" + addresses[i];
                    String[] stk = s.split("/");
                    if (stk[1].contains(".")) {
                        if (utils.getInfo().isInRange(stk[1])) {
                            ipAddress = stk[1];
                            fireLocalStatusUpdateEvent("Server Ip auto detected '" + addresses[i] + "'\r\n");
                            break;
                        }
                    }
                }
                if (ipAddress.equals("")) {
                    InetAddress selectedValue = (InetAddress) JOptionPane.showInputDialog(null,
                            "Could not auto detect interface", "Select interface that have a route\r\nMCU " + mcuAddress,
                            JOptionPane.ERROR_MESSAGE, null, addresses, addresses[0]);
                    ipAddress = selectedValue.toString();
                    String[] stk = ipAddress.split("/");
                    ipAddress = stk[1];
                    fireLocalStatusUpdateEvent("Server Ip selected" + selectedValue + "\r\n");
                }
            } catch (UnknownHostException ex) {
                logger.writeSevere(ex);
            }
            return ipAddress;
        }

        /**
         * Forwards each TFTP server status message to the local status stream, adding a line
         * break.
         */
        class MyTftpStatusUpdateLister implements TftpStatusUpdate {

            @Override
            public void Update(String message) {
                fireLocalStatusUpdateEvent(message + "\r\n");
            }

        }

        /**
         * Hardware.buildCryptKey returns the crypt string and, through refFileBytes, the bytes of
         * the MCU page. When those bytes exist, the subnet mask is read from the page and a server
         * address in that subnet is chosen. The MCU is told to restart and fetch from that server,
         * then the method waits 10 seconds and pings (30 to 65 percent). With no page bytes the
         * MCU is taken to be in its bootloader already and the wait is 120 seconds. The result is
         * the web page upload result; any exception gives false.
         */
        private boolean copyFilesToMcuTFTP(String mcuIp, Ref<String> refUpdateResultMsg) {
            logger.writeWarning();
            boolean isFtped = false;
            try {
                String pageUrl = "http://" + mcuIp + "/mcu.htm";
                int secondsToWaitForMcuToBeInBootloaderModeAfterRestart = 10;
                Ref<net.htmlparser.jericho.Source> refErrorMsg = new Ref(null);
                Ref<byte[]> refFileBytes = new Ref(null);
                String crypt = Hardware.buildCryptKey(mcuIp, refErrorMsg, refFileBytes);
                boolean ok = true;
                byte[] webpageBytes = refFileBytes.get();
                if (webpageBytes != null) {
                    String webPageAsString = new LharByteArray(webpageBytes).toString();

                    if (webPageAsString != null) {
                        //<input type="text" name="b" value='255.255.255.0' size=15>
                        String subnetMaskVariable = "Subnet mask:";
                        int iStart = webPageAsString.indexOf(subnetMaskVariable);
                        if (iStart == -1) {
                            logger.writeSevere("Subnet Mask not found from webpage");
                        } else {
                            // Reads the quoted value after "Subnet mask:". It skips past "value="
                            // plus one more character, the opening quote, and stops at the next
                            // single quote, so value='X' yields X. The page must use single quotes
                            // for this to work.
                            int iStart2 = webPageAsString.indexOf("value=", iStart) + "value=".length() + 1;
                            int iEnd2 = webPageAsString.indexOf("'", iStart2);
                            String subnet = webPageAsString.substring(iStart2, iEnd2);
                            String serverIp = getServerIpForMcu(mcuIp, subnet);
                            boolean restartOnly = false;
                            boolean ignoreResult = true;
                            // restartOnly false selects the request form that carries the server
                            // address, so the MCU both restarts and starts the TFTP fetch.
                            ok = clickTftpUpdateButtonOnMcuWebpageToRestartMcuIntoBootloader(mcuIp, serverIp, restartOnly, ignoreResult, crypt);
                            if (ok) {

                                String msg = String.format(strMsgWait + strMsgExitingApplication, secondsToWaitForMcuToBeInBootloaderModeAfterRestart);
                                fireLocalStatusUpdateEvent(msg + "\r\n");
                                ok = waitFor(secondsToWaitForMcuToBeInBootloaderModeAfterRestart, 30, 65, true, mcuIp, "Rebooting");
                            } else {
                                String msg = strMsgTftpBtnClickFailed + "\r\n";
                                appendToRefStr(refUpdateResultMsg, strMsgTftpBtnClickFailed);
                                fireLocalStatusUpdateEvent(msg);
                                fireGlobalStatusUpdateEvent(msg);
                                fireProgressUpdateEvent(0, null, null);
                            }
                        }
                    }
                } else {
                    fireLocalStatusUpdateEvent("MCU already in bootloader\r\n");
                    // Without a page there is no restart request to time, so a longer fixed wait
                    // of 120 seconds comes before the pings.
                    ok = waitFor(120, 30, 65, true, mcuIp, "wait for mcu bootloader restart");//wait for mcu to go into bootloader
                }
                if (ok) {
                    // Web pages are sent by FTP after the firmware transfer. firmwareUpdateFile
                    // here is the outer instance's zip path.
                    isFtped = ftpFtpFolderInZipToMcu(firmwareUpdateFile, mcuIp, refUpdateResultMsg);
                }
            } catch (Exception ex) {
                logger.writeSevere(ex);
            }
            return isFtped;
        }

        /**
         * Sends one HTTP request, carrying the crypt string, to /mcu.htm on the MCU.
         * justRestartMcu picks the form with A=U and no server address; otherwise the request has
         * A=u and Ib set to serverIp. The result is only whether LharHttpDownloader reported the
         * page as read. The response body is not inspected.
         */
        private boolean clickTftpUpdateButtonOnMcuWebpageToRestartMcuIntoBootloader(String mcuIp, String serverIp, boolean justRestartMcu, boolean ignoreSubnetMask, String crypt) {
            String msg1 = justRestartMcu ? "" : " and initiate TFTP";
            fireLocalStatusUpdateEvent("Tell MCU to restart" + msg1 + " (and stay in bootloader).\r\n");
            //url:'/mcu.htm?crypt='+crypt+'&Ib='+TFTPfwUpdateAddr.r+'&A='+TFTPfwUpdateAddr.A
            String url1 = "http://" + mcuIp + "/mcu.htm?" + crypt + "&A=" + "U" + "&" + "r" + "=" + "TFTPfwUpdate";
            String url2 = "http://" + mcuIp + "/mcu.htm?" + crypt + "&" + "Ib" + "=" + serverIp + "&" + "A" + "=" + "u" + "&" + "r" + "=" + "TFTPfwUpdate";
            String url = null;
            if (justRestartMcu) {
                url = url1;
            } else {
                url = url2;
            }
            logger.writeWarning();

            Ref<Boolean> refIsRead = new Ref(false);
            LharHttpDownloader.readFile(mcuIp, url, refIsRead);
            return refIsRead.get();
        }

        /**
         * Uploads every file under the zip's "ftp/" folder to the MCU by FTP, but only after the
         * outer device address reports alive. For each root entry that starts with "ftp/", the
         * "ftp/" listing is fetched and each file is streamed from the zip to LharFtpUploader. The
         * first failed upload stops both loops and appends its message. An exception gives false
         * with "Ftp Failed". A null or false liveness answer skips the upload and reports which
         * answer it was.
         */
        private boolean ftpFtpFolderInZipToMcu(String ffnZip, String mcuIp, Ref<String> refUpdateResultMsg) {
            Boolean isMcuAlive = MasterController.isMcuAlive(deviceAddress);
            boolean isSuccesfullyFtped = false;
            if (isMcuAlive != null) {
                if (isMcuAlive) {
                    isSuccesfullyFtped = true;
                    LharZipDirectory dir = null;
                    try {
                        dir = new LharZipDirectory(ffnZip);
                        ArrayList<Path> fileNames = dir.getFilesInPath("/");

                        for (Path filePath : fileNames) {
                            if (isSuccesfullyFtped) {
                                String fName = filePath.toString();
                                if (fName.startsWith("ftp/")) {
                                    // Reassigning fileNames does not disturb the outer loop, which
                                    // keeps iterating the list it started with.
                                    fileNames = dir.getFilesInPath("ftp/");
                                    for (Path fFnFtp : fileNames) {
                                        String fileNameFtp = fFnFtp.toString();
                                        InputStream fin = dir.getFilesInputStream("ftp/" + fileNameFtp);
                                        boolean success = LharFtpUploader.uploadFileFromInputStream(fin, fileNameFtp, mcuIp);
                                        if (success) {
                                            // fileNameFtp is a new effectively final variable on
                                            // each pass, so each posted message names its own
                                            // file.
                                            SwingUtilities.invokeLater(() -> {
                                                String msg = "Uploaded web page file " + fileNameFtp;
                                                logger.writeWarning(msg);
                                                fireLocalStatusUpdateEvent(msg + "\r\n");
                                                fireProgressUpdateEvent(null, msg);
                                            });
                                        } else {
                                            isSuccesfullyFtped = false;
                                            appendToRefStr(refUpdateResultMsg, "Not able to FTP file " + fName);
                                            // This break leaves only the inner loop. The outer
                                            // loop then sees isSuccesfullyFtped false and breaks
                                            // too.
                                            break;
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        isSuccesfullyFtped = false;
                        appendToRefStr(refUpdateResultMsg, "Ftp Failed");
                        ex.printStackTrace();
                    } finally {
                        try {
                            dir.close();
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    }
                } else {
                    appendToRefStr(refUpdateResultMsg, "Mcu Alive=false");
                }
            } else {
                appendToRefStr(refUpdateResultMsg, "Mcu Alive=null");
            }
            return isSuccesfullyFtped;
        }

        /**
         * Pushes the firmware by FTP on a worker thread and blocks the caller until that thread
         * sets refIsDone. The worker sends the restart request and waits 10 seconds with pings (65
         * to 75 percent). It then uploads each root entry whose name starts with "BW2011" and does
         * not end in ".version". Next it waits 15 seconds with pings (75 to 85), uploads the
         * "ftp/" web pages and reads the MCU version. Once the firmware stage has succeeded, the
         * result is the web page upload result.
         */
        private boolean copyFilesToMcuFTP(String ffnZip, String mcuIp, Ref<String> refUpdateResultMsg, boolean ignoreClickFailed) {
            logger.writeWarning();
            Ref<Boolean> refIsDone = new Ref(false);
            // Starts true, unlike the MSTP route, because each failing step below clears it.
            Ref<Boolean> refIsSuccesfullyUpdated = new Ref(true);
            int secondsToWaitForMcuToBeInBootloaderModeAfterRestart = 10;
            int secondsToWaitBeforeApplicationRunning = 15;
            //tell MCU to restart (and stay in bootloader)
            //wait for MCU to go into bootloader
            //FTP to mcu
            Runnable uploader = new Runnable() {
                @Override
                public void run() {
                    synchronized (LockffnMcuFirmwareUpdateFile) {
                        String msg = "Starting mcu firmware update " + mcuIp;
                        logger.writeWarning(msg);
                        fireGlobalStatusUpdateEvent(msg);
                        SwingUtilities.invokeLater(() -> {
                            fireProgressUpdateEvent(40, "Started");
                            fireLocalStatusUpdateEvent(msg + "...\r\n");
                        });

                        LharZipDirectory dir = null;
                        try {
                            dir = new LharZipDirectory(ffnZip);
                            ArrayList<Path> fileNames = dir.getFilesInPath("/");
                            int statusUpdate = 6;
                            Ref<net.htmlparser.jericho.Source> refCryptResults = new Ref(null);
                            Ref<byte[]> refFileBytes = new Ref(null);
                            String crypt = Hardware.buildCryptKey(mcuIp, refCryptResults, refFileBytes);
                            String serverIp = "";
                            boolean restartMcuIntoBootloader = true;

                            // serverIp is empty and restartMcuIntoBootloader is true, so this
                            // sends the restart-only form with no TFTP server.
                            boolean clickSuccess = clickTftpUpdateButtonOnMcuWebpageToRestartMcuIntoBootloader(mcuIp, serverIp, restartMcuIntoBootloader, false, crypt);
                            // With ignoreClickFailed set, a failed request is ignored and the
                            // update goes on as if the MCU had restarted. Otherwise the worker
                            // reports failure and skips everything else, including the final
                            // "Done" event.
                            if (!ignoreClickFailed && !clickSuccess) {
                                String msg1 = strMsgTftpBtnClickFailed + "\r\n";
                                appendToRefStr(refUpdateResultMsg, strMsgTftpBtnClickFailed);
                                refIsSuccesfullyUpdated.set(false);
                                fireLocalStatusUpdateEvent(msg1);
                                fireGlobalStatusUpdateEvent(msg1);
                                fireProgressUpdateEvent(0, null, null);
                            } else {
                                SwingUtilities.invokeLater(() -> {
                                    fireProgressUpdateEvent(65, null);

                                    String msg1 = String.format(strMsgWait + strMsgExitingApplication, secondsToWaitForMcuToBeInBootloaderModeAfterRestart) + "\r\n";
                                    fireLocalStatusUpdateEvent(msg1);
                                    fireProgressUpdateEvent(null, msg1);
                                });

                                // A failed ping after the restart marks the update failed, and no
                                // file is uploaded.
                                if (waitFor(secondsToWaitForMcuToBeInBootloaderModeAfterRestart, 65, 75, true, mcuIp, "Rebooting")) {//wait for mcu to go into bootloader
                                    SwingUtilities.invokeLater(() -> {
                                        fireProgressUpdateEvent(null, "Uploading firmware file");
                                    });
                                    for (Path fFn : fileNames) {
                                        if (refIsSuccesfullyUpdated.get()) {
                                            String fileName = fFn.toString();
                                            // Only entries with the BW2011 prefix are sent at this
                                            // stage. ".version" entries and the "ftp/" folder are
                                            // not.
                                            if (fileName.startsWith("BW2011") && !fileName.endsWith(".version")) {
                                                InputStream fin = dir.getFilesInputStream(fileName);

                                                boolean success = LharFtpUploader.uploadFileFromInputStream(fin, fileName, mcuIp);
                                                if (success) {
                                                    SwingUtilities.invokeLater(() -> {
                                                        String msg1 = "Uploaded firmware file " + fileName;
                                                        fireLocalStatusUpdateEvent(msg1 + "\r\n");
                                                        fireProgressUpdateEvent(null, msg1);
                                                    });
                                                } else {
                                                    refIsSuccesfullyUpdated.set(false);
                                                    break;
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    refIsSuccesfullyUpdated.set(false);
                                }
                                if (refIsSuccesfullyUpdated.get()) {
                                    {
                                        SwingUtilities.invokeLater(() -> {
                                            fireProgressUpdateEvent(75, null);

                                            String msg1 = String.format(strMsgWait + strMsgExitingBootloader, secondsToWaitBeforeApplicationRunning);
                                            fireLocalStatusUpdateEvent(msg1 + "\r\n");
                                            fireProgressUpdateEvent(null, msg1);
                                        });

                                        // This second wait covers the restart out of the
                                        // bootloader. Web pages are uploaded only after the MCU
                                        // answers pings again.
                                        if (waitFor(secondsToWaitBeforeApplicationRunning, 75, 85, true, mcuIp, "Rebooting")) {
                                            SwingUtilities.invokeLater(() -> {
                                                fireProgressUpdateEvent(null, "Reading Mcu version", false);
                                            });

                                            boolean isSuccesfullyFtped = ftpFtpFolderInZipToMcu(ffnZip, mcuIp, refUpdateResultMsg);//upload webpages
                                            refIsSuccesfullyUpdated.set(isSuccesfullyFtped);

                                            String mcuAndBootloaderVersion = getMcuVersion();
                                            String msg1 = "Successfully update MCU.";
                                            appendToRefStr(refUpdateResultMsg, msg1);
                                            fireLocalStatusUpdateEvent("Mcu version " + mcuAndBootloaderVersion + "\r\n");
                                        } else {
                                            refIsSuccesfullyUpdated.set(false);
                                        }
                                    }
                                } else {
                                    refIsSuccesfullyUpdated.set(false);
                                }
                                // The final message follows the flag, so a failed web page upload
                                // ends with strNotAbleToUpdateMcu.
                                String msg2 = refIsSuccesfullyUpdated.get() ? strSuccessfullyUpdatedMcu : strNotAbleToUpdateMcu;
                                appendToRefStr(refUpdateResultMsg, msg2);
                                SwingUtilities.invokeLater(() -> {
                                    fireProgressUpdateEvent(100, "Done", null);
                                    fireLocalStatusUpdateEvent(msg2);
                                    fireGlobalStatusUpdateEvent(msg2);
                                });
                            }
                        } catch (Exception ex) {
                            // Any exception inside the worker marks the update failed. The finally
                            // block below still sets refIsDone, so the waiting caller is released
                            // even then.
                            String msg1 = strMsgNodeAbleToUpdate + "\r\n";
                            appendToRefStr(refUpdateResultMsg, strMsgNodeAbleToUpdate);
                            refIsSuccesfullyUpdated.set(false);
                            fireLocalStatusUpdateEvent(strMsgNodeAbleToUpdate);
                            ex.printStackTrace();
                            fireGlobalStatusUpdateEvent(msg1);
                            fireProgressUpdateEvent(0, null, null);
                        } finally {
                            try {
                                if (dir != null) {
                                    dir.close();
                                }
                            } catch (Exception ex1) {
                                ex1.printStackTrace();
                            }
                            refIsDone.set(true);
                        }
                    }
                }
            };
            Thread thread = new Thread(uploader);
            thread.start();
            // The caller sleeps in one-second steps, so it returns up to a second after the worker
            // finishes.
            while (!refIsDone.get()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return refIsSuccesfullyUpdated.get();
        }
    }

    /**
     * MSTP route over USB. It restarts the MCU into its bootloader through a console connection,
     * then sends each firmware file with MstpMcuTerminalCommunicator, using the outer instance's
     * event methods and waitFor.
     */
    class Mstp {

        /**
         * Starts a thread that, when justRestartMcu is true, opens a console connection, sends
         * restartIntoBootloader and closes the connection. Meanwhile the caller waits a fixed 10
         * seconds with progress from fromPercent to fromPercent + 20, then reports "In
         * bootloader". The thread is not joined, so the fixed wait is all that separates the
         * restart from the file transfer. With justRestartMcu false the thread only posts a
         * progress message.
         */
        private void restartMcuIntoBootloaderViaUSB(boolean justRestartMcu, JTextArea consoleTextArea, int fromPercent) {
            Runnable myRunnable1 = new Runnable() {
                @Override
                public void run() {
                    WinUsbConsoleConnection consoleConnection = new WinUsbConsoleConnection(consoleTextArea);
                    McuTerminalCommunicator terminalCommunicator = null;
                    if (justRestartMcu) {
                        terminalCommunicator = new McuTerminalCommunicator(consoleConnection);
                        consoleConnection.openConnection();
                    }
                    SwingUtilities.invokeLater(() -> {
                        fireProgressUpdateEvent(null, "Waiting for mcu to restart");
                    });
                    if (justRestartMcu) {
                        terminalCommunicator.restartIntoBootloader();
                    }
                    if (justRestartMcu) {
                        consoleConnection.closeConnection();
                    }
                }
            };
            Thread thread1 = new Thread(myRunnable1);
            thread1.start();
            int waitOnMcuRestartInSec = 10;
            waitFor(waitOnMcuRestartInSec, fromPercent, fromPercent + 20, "Rebooting");
            String updateStatus = "In bootloader";
            fireProgressUpdateEvent(null, updateStatus);
            fireLocalStatusUpdateEvent(updateStatus + "\r\n");
        }

        /**
         * Sends each zip entry that is neither a ".version" file nor under "ftp/" to the MCU. It
         * opens a new console connection for each file and closes it after
         * initiateFlashFileSending returns. Transfer progress comes back through MyProgressViewer.
         */
        private void copyFiles(ArrayList<Path> fileNames, LharZipDirectory dir, JTextArea consoleTextArea) {
            for (Path filePath : fileNames) {
                String fileName = filePath.toString();
                if (!fileName.endsWith(".version") && !fileName.startsWith("ftp/")) {
                    InputStream fin = dir.getFilesInputStream(fileName);
                    WinUsbConsoleConnection consoleConnection2 = new WinUsbConsoleConnection(consoleTextArea);
                    MstpMcuTerminalCommunicator mstpMcuTerminalCommunicator = new MstpMcuTerminalCommunicator(consoleConnection2);
                    consoleConnection2.openConnection();

                    String msg1 = "\r\nUploaded firmware file " + fileName;
                    String msg1_1 = "Uploaded firmware file " + fileName;
                    logger.writeWarning(msg1_1);
                    mstpMcuTerminalCommunicator.initiateFlashFileSending(fin, new MyProgressViewer());

                    fireLocalStatusUpdateEvent(msg1 + "\r\n");
                    SwingUtilities.invokeLater(() -> {

                        fireProgressUpdateEvent(null, msg1);
                    });

                    consoleConnection2.closeConnection();

                }
            }
        }

        /**
         * Passes the communicator's transfer percent straight to the progress event with a fixed
         * label, without invokeLater, unlike most progress events in this class.
         */
        class MyProgressViewer extends ProgressViewer {

            public MyProgressViewer() {

            }

            @Override
            public void setProgress(int percent) {
                fireProgressUpdateEvent(percent, "current progress: ");
            }
        }

        /**
         * Runs the MSTP update on a worker thread under the file lock while the caller polls
         * refIsDone each second. The worker restarts the MCU into its bootloader (20 to 40
         * percent), sends the files, waits 10 seconds (70 to 90) and reads the MCU version. A null
         * or "??" version is taken to mean the MCU is still in its bootloader, so the files are
         * sent once more and the version is read again. mcuIp is used only in messages.
         */
        private boolean copyFilesToMcuMstp(String ffnZip, String mcuIp, Ref<String> refUpdateResultMsg) {
            logger.writeWarning();
            Ref<Boolean> refIsDone = new Ref(false);
            // Starts false; only the branch with a non-null version sets it true.
            Ref<Boolean> refIsSuccesfullyUpdated = new Ref(false);

            Runnable uploader = new Runnable() {
                @Override
                public void run() {
                    synchronized (LockffnMcuFirmwareUpdateFile) {
                        boolean justRestartMcu = true;
                        int waitOnMcuRestartInSec = 5;
                        String msg1 = String.format(strMsgWait + strMsgExitingApplication, waitOnMcuRestartInSec);
                        {
                            String msg = "Starting mcu firmware update " + mcuIp;
                            logger.writeWarning(msg);
                            fireLocalStatusUpdateEvent(msg + "...\r\n");
                            SwingUtilities.invokeLater(() -> {
                                fireGlobalStatusUpdateEvent(msg);
                                fireProgressUpdateEvent(null, "Started", true);
                            });
                        }

                        JTextArea consoleTextArea = new JTextArea();
                        restartMcuIntoBootloaderViaUSB(justRestartMcu, consoleTextArea, 20);

                        LharZipDirectory dir = null;
                        try {
                            dir = new LharZipDirectory(ffnZip);
                            ArrayList<Path> fileNames = dir.getFilesInPath("/");

                            fireLocalStatusUpdateEvent(msg1 + "\r\n");
                            SwingUtilities.invokeLater(() -> {
                                fireProgressUpdateEvent(70, msg1, false);
                            });

                            copyFiles(fileNames, dir, consoleTextArea);

                            int waitOnMcuRestartInSec2 = 10;
                            waitFor(waitOnMcuRestartInSec2, 70, 90, "Rebooting");

                            String mcuAndBootloaderVersion = getMcuVersion();

                            // There is one retry only. The second version read comes before the
                            // second wait, and that read decides the result below.
                            if (mcuAndBootloaderVersion == null || mcuAndBootloaderVersion.equals("??")) {
                                fireLocalStatusUpdateEvent("Mcu in bootloader!  Copy files again.\r\n");
                                copyFiles(fileNames, dir, consoleTextArea);
                                mcuAndBootloaderVersion = getMcuVersion();
                                waitFor(waitOnMcuRestartInSec2, 70, 90, "Rebooting");
                            }
                            fireLocalStatusUpdateEvent("Mcu version " + mcuAndBootloaderVersion + "\r\n");

                            // Only null is rejected, so even "??" counts as success here.
                            if (mcuAndBootloaderVersion != null) {
                                fireLocalStatusUpdateEvent("\r\n" + strSuccessfullyUpdatedMcu);
                                fireGlobalStatusUpdateEvent(strSuccessfullyUpdatedMcu);
                                appendToRefStr(refUpdateResultMsg, strSuccessfullyUpdatedMcu);
                                refIsSuccesfullyUpdated.set(true);
                            } else {
                                fireLocalStatusUpdateEvent(strNotAbleToUpdateMcu);
                                appendToRefStr(refUpdateResultMsg, strNotAbleToUpdateMcu);
                            }
                            SwingUtilities.invokeLater(() -> {
                                fireProgressUpdateEvent(100, "Done");
                            });
                        } catch (Exception ex) {
                            fireLocalStatusUpdateEvent(strNotAbleToUpdateMcu);
                            appendToRefStr(refUpdateResultMsg, strNotAbleToUpdateMcu);
                            ex.printStackTrace();
                            // On an exception the result stays false and progress returns to 0.
                            // The finally block still releases the caller.
                            fireProgressUpdateEvent(0, null);
                        } finally {
                            try {
                                if (dir != null) {
                                    dir.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            refIsDone.set(true);
                        }
                    }
                }
            };
            Thread thread = new Thread(uploader);
            thread.start();
            while (!refIsDone.get()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return refIsSuccesfullyUpdated.get();
        }

    }

    /**
     * TFTP route on a worker thread under the file lock, with the caller polling refIsDone each
     * second. The worker extracts the zip and starts the TFTP server, then copyFilesToMcuTFTP
     * restarts the MCU and uploads the web pages. The worker then stops the server, waits 10
     * seconds with pings (65 to 90 percent) and reads the MCU version, which is only reported.
     * Success requires every step. The finally block stops the server and sets refIsDone even when
     * an exception escapes, and the caller then returns false.
     */
    private boolean startTftpUpdating(Ref<String> refUpdateResultMsg) {

        Ref<Boolean> refIsDone = new Ref(false);
        Ref<Boolean> refIsSuccesfullyUpdated = new Ref(false);
        Runnable uploader = new Runnable() {
            @Override
            public void run() {
                synchronized (LockffnMcuFirmwareUpdateFile) {
                    logger.writeWarning();
                    Ethernet tftpEther = new Ethernet();
                    try {

                        if (tftpEther.unzipAndStartTftpServer(firmwareUpdateFile, refUpdateResultMsg)) {
                            // deviceAddress is non-null here, because startUpdateSync reaches this
                            // route only after getUpdateType accepted the address.
                            String mcuIp = deviceAddress.getAddress();
                            if (tftpEther.copyFilesToMcuTFTP(mcuIp, refUpdateResultMsg)) {

                                // Stopped before the wait. The later call in finally then does
                                // nothing, because the server field is null by then.
                                tftpEther.shutdownTftpServer();
                                int secondsToWaitBeforeGettingMcuVersion = 10;
                                if (waitFor(secondsToWaitBeforeGettingMcuVersion, 65, 90, true, mcuIp, "Waiting for MCU to restart")) {
                                    fireProgressUpdateEvent(null, "MCU Restarted");
                                    fireLocalStatusUpdateEvent("Reading MCU version\r\n");
                                    String mcuAndBootloaderVersion = getMcuVersion();
                                    fireLocalStatusUpdateEvent("Mcu version " + mcuAndBootloaderVersion + "\r\n");

                                    {
                                        fireLocalStatusUpdateEvent("Successfully updated MCU\r\n" + "\r\n");
                                        fireProgressUpdateEvent(100, "Done");
                                        appendToRefStr(refUpdateResultMsg, strSuccessfullyUpdatedMcu);
                                        refIsSuccesfullyUpdated.set(true);
                                    }
                                } else {
                                    refIsSuccesfullyUpdated.set(false);
                                }
                            }

                        } else {
                            refIsSuccesfullyUpdated.set(false);
                        }

                    } finally {
                        tftpEther.shutdownTftpServer();
                        refIsDone.set(true);
                    }
                }
            }
        };
        Thread thread = new Thread(uploader);
        thread.start();
        while (!refIsDone.get()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return refIsSuccesfullyUpdated.get();
    }

    /**
     * Runs on the calling thread. copyFilesToMcuFTP starts its own worker and blocks until it
     * finishes.
     */
    private boolean startFtpUpdating(Ref<String> refUpdateResultMsg, boolean ignoreClickFailed) {
        logger.writeWarning();
        Ethernet ethernet = new Ethernet();
        boolean res = ethernet.copyFilesToMcuFTP(firmwareUpdateFile, deviceAddress.getAddress(), refUpdateResultMsg, ignoreClickFailed);
        return res;
    }

    /**
     * The device address string is passed as mcuIp, which the MSTP route only prints.
     */
    private boolean startMstpUpdating(Ref<String> refUpdateResultMsg) {
        logger.writeWarning();
        Mstp mstp = new Mstp();
        boolean res = mstp.copyFilesToMcuMstp(firmwareUpdateFile, deviceAddress.getAddress(), refUpdateResultMsg);
        return res;
    }

    /**
     * Blocking entry point. It probes the route again and runs the matching update, returning its
     * result; NotKnownYet returns false without contacting the MCU further. ignoreClickFailed
     * affects only the FTP route. Version validation is not run here, so callers that want it call
     * isValidUpdateVersion first.
     */
    @Override
    public boolean startUpdateSync(Ref<String> refUpdateResultMsg, boolean ignoreClickFailed) {

        boolean res = true;

        UpdateType uType = getUpdateType(deviceAddress);

        if (uType == UpdateType.UDP_TFTP) {
            res = startTftpUpdating(refUpdateResultMsg);
        } else if (uType == UpdateType.UDP_FTP) {
            res = startFtpUpdating(refUpdateResultMsg, ignoreClickFailed);
        } else if (uType == UpdateType.MSTP) {
            res = startMstpUpdating(refUpdateResultMsg);
        } else if (uType == UpdateType.NotKnownYet) {
            res = false;
        }
        return res;
    }

    /**
     * Repeats the same device probe as startUpdateSync, so each call costs a network or USB check.
     * It returns true for any of the three known routes.
     */
    public boolean isUpdateTypeValid() {
        UpdateType uType = getUpdateType(deviceAddress);
        if (uType == UpdateType.UDP_TFTP) {
            return true;
        } else if (uType == UpdateType.UDP_FTP) {
            return true;
        } else if (uType == UpdateType.MSTP) {
            return true;
        }
        return false;
    }

    /**
     * Runs a full blocking update with click failures not ignored, discards its result and
     * message, then compares the MCU's reported version string with the zip's, ignoring case. It
     * returns true only if both are non-null and equal, so the answer depends on the versions
     * alone and not on the update's own result.
     */
    public boolean didMCUFirmwareUpdate() {
        int indent = 1;
        startUpdateSync(new Ref(""), false);
        String mcuVersion = getMcuVersion();
        String strMcuDiskVersion = getMcuDiskVersion();
        if (mcuVersion != null && strMcuDiskVersion != null) {

            if (mcuVersion.equalsIgnoreCase(strMcuDiskVersion)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies every file in the update zip into driveAndFolder through LharZipDirectory.copyAllTo,
     * which may clear refRes; an exception also counts as failure. A missing target folder or zip
     * is only reported, never thrown. The method returns nothing, so the outcome is known only
     * from the status text.
     */
    public void copy(String driveAndFolder) {

        if (!new File(driveAndFolder).exists()) {
            String msg = String.format("Not able to locate drive \"%s\"\r\n", driveAndFolder);
            fireLocalStatusUpdateEvent(msg);
        } else if (!new File(firmwareUpdateFile).exists()) {
            String msg = String.format("Not able to locate file \"%s\"\r\n", firmwareUpdateFile);
            fireLocalStatusUpdateEvent(msg);
        } else {
            Ref<Boolean> refRes = new Ref(true);
            try {
                LharZipDirectory dir = new LharZipDirectory(firmwareUpdateFile);
                dir.copyAllTo(driveAndFolder, refRes);//copy all files;

                dir.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                refRes.set(false);
            }
            if (refRes.get()) {
                String msg1 = "Successfully copied files " + firmwareUpdateFile + "\r\n";
                fireLocalStatusUpdateEvent(msg1);
            } else {
                String msg2 = "Not able to copy files " + firmwareUpdateFile + "\r\nMake sure card is not locked!\r\n";
                fireLocalStatusUpdateEvent(msg2);
            }
        }
    }

}
