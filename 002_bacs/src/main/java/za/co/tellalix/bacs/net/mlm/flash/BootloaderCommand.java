/*
 * Runs one bootloader enter or exit on a remote device. It queues flash-update messages on a
 * BacsMessageManager, starts the replay, then polls until the connection reports completion, an
 * error or a timeout. Queueing (initFlashUpdate, the writes, the delays) must come before
 * startFlashUpdate. run is synchronized, so overlapping calls on one instance take turns on the
 * shared connection.
 */
package za.co.tellalix.bacs.net.mlm.flash;

import java.util.Arrays;

import za.co.tellalix.bacs.net.message.BacsMessageManager;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.tools.LharLogger;

/**
 * Sends bootloader enter / exit over an established {@link BacsMessageManager} connection.
 */
public class BootloaderCommand {
    private static LharLogger logger = new LharLogger(BootloaderCommand.class);

    // Time we wait after sending 'bootloader enter' before the operation is reported done.
    private static final int ENTER_SETTLE_MS = 5000;

    private final BacsMessageManager connection;
    private final Boolean[] channels;
    private final DeviceAddress remoteAddress;

    public BootloaderCommand(BacsMessageManager connection, Boolean[] channels, DeviceAddress remoteAddress) {
        this.connection = connection;
        // The array is copied so later changes to the caller's array do not alter which channels
        // this command targets.
        this.channels = channels.clone();
        this.remoteAddress = remoteAddress;
    }

    public boolean exit(long timeoutMs) {
        return run(false, timeoutMs);
    }

    public boolean enter(long timeoutMs) {
        return run(true, timeoutMs);
    }

    private synchronized boolean run(boolean enter, long timeoutMs) {
        String op = enter ? "bootloader enter" : "bootloader exit";
        logger.writeInfo(op + " on channels " + Arrays.toString(channels));

        String address = remoteAddress.getFullAddress();
        // The length is 0 because no code bytes are sent, only bootloader control messages.
        connection.initFlashUpdate(channels, 0);

        if (enter) {
            FlashUpdater.writeBootloaderEnter(connection, address, 0);
            // Give the MCU time to enter the bootloader before we return.
            connection.delayFlashUpdateMessage(ENTER_SETTLE_MS, false);
            // These match the two trailing 10 ms delays with ignoreBacsNo set that
            // writeBootloaderExit queues.
            connection.delayFlashUpdateMessage(10, true);
            connection.delayFlashUpdateMessage(10, true);
        } else {
            FlashUpdater.writeBootloaderExit(connection, address, 0);
        }

        connection.startFlashUpdate();

        // The timeout counts from startFlashUpdate; with timeoutMs 30000 the loop polls about 150
        // times at 200 ms each before giving up.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!connection.hasErrorOccured() && !connection.isFlashUpdateComplete()) {
            if (System.currentTimeMillis() >= deadline) {
                logger.writeWarning(op + ": the MCU did not report the replay done within " + timeoutMs + " ms");
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, and the operation
                // is reported as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // The loop also ends when both flags are set, and an error then wins over completion.
        if (connection.hasErrorOccured()) {
            logger.writeWarning(op + ": connection error");
            return false;
        }

        logger.writeInfo(op + " done");
        return true;
    }
}
