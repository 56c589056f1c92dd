/*
 * Combines an ASCII receive worker and a TCP transmit worker into one message manager, and reports
 * flash-update progress to registered listeners. initFlashUpdate sets the byte total and resets
 * progress to zero, so it has to be called before the first sendFlashUpdateMessage. Each
 * sendFlashUpdateMessage call hands the message to the superclass, adds to the progress count and
 * then tells every listener the new progress against the total.
 */
package za.co.tellalix.bacs.net.message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.hw.CommsReceiver;
import za.co.tellalix.bacs.net.hw.CommsSender;

public class AsciiBacsMessageManagerTCP extends BacsMessageManager {
    public static final int QUEUE_SIZE = 200;
    private List<FlashUpdateEventListener> eventListeners = null;
    private int flashUpdateTotal;
    private int flashUpdateProgress;

    public AsciiBacsMessageManagerTCP(String name, String src, int bufferSize, CommsReceiver receiver,
            CommsSender sender, boolean duplicateHeaderMsg) {
        // Both workers use the same QUEUE_SIZE, and the receive worker is given src so that every
        // message it parses carries that source address.
        super(name, src, new AsciiBacsMessageRxWorker(src, QUEUE_SIZE, bufferSize, receiver),
                new AsciiBacsMessageTxWorkerTCP(QUEUE_SIZE, sender));

        ((AsciiBacsMessageTxWorker) getTxWorker()).setDuplicateHeaderMsg(duplicateHeaderMsg);

        // A copy-on-write list lets listeners be added or removed while sendFlashUpdateMessage is
        // iterating over them, without a ConcurrentModificationException.
        eventListeners = new CopyOnWriteArrayList<FlashUpdateEventListener>();
    }

    @Override
    public void addFlashUpdateListener(FlashUpdateEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    @Override
    public void removeFlashUpdateListener(FlashUpdateEventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    @Override
    public boolean hasErrorOccured() {
        return false;
    }

    @Override
    public boolean delayFlashUpdateMessage(int delayMS, boolean waitNextMessage) {
        // The TCP transmit worker's delayFlashUpdateMessage always returns false.
        return getTxWorker().delayFlashUpdateMessage(delayMS, waitNextMessage);
    }

    @Override
    public void initFlashUpdate(Boolean[] channelsToUpdate, int totalFlashUpdateBytes) {
        // channelsToUpdate is not used here, and progress is always reported as channel 0.
        flashUpdateTotal = totalFlashUpdateBytes;
        flashUpdateProgress = 0;
    }

    @Override
    public void startFlashUpdate() {
        getTxWorker().startFlashUpdate();
    }

    @Override
    public boolean sendFlashUpdateMessage(BacsMessage bacsMessage) {
        boolean result = super.sendFlashUpdateMessage(bacsMessage);

        if (bacsMessage instanceof MicroMessage) {
            MicroMessage microMessage = (MicroMessage) bacsMessage;
            // Only MicroMessages with exactly eight data bytes add to progress, so the final count
            // can stay below the total; with a 1000-byte total, 125 eight-byte frames reach
            // 1000/1000.
            if (microMessage.dataLen == 8)
                flashUpdateProgress += 8;
        }

        // Listeners are notified after every call, even when the superclass returned false or the
        // message was not a MicroMessage.
        for (FlashUpdateEventListener flashUpdateEventListener : eventListeners) {
            flashUpdateEventListener.flashUpdateEventChannelFlashUpdateProgress(0, flashUpdateProgress,
                    flashUpdateTotal);
        }

        return result;
    }

    @Override
    public boolean updateConfigFile() {
        return false;
    }

    @Override
    public void updateFlowCoffFile(byte[] flowCoffFileContents) {
    }
}
