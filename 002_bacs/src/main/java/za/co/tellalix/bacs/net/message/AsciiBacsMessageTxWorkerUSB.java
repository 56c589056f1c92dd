/*
 * Passes message bytes unchanged to the comms sender and paces flash updates. Flash messages are
 * sent directly rather than through the queue, with a 25 ms pause after each one. A delay first
 * waits for the transmit queue to empty and then sleeps for the requested time.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.tools.LharLogger;

public class AsciiBacsMessageTxWorkerUSB extends AsciiBacsMessageTxWorker {

    private static LharLogger logger = new LharLogger(AsciiBacsMessageTxWorkerUSB.class);

    public AsciiBacsMessageTxWorkerUSB(int maxQueueSize, CommsSender commsSender) {
        super(maxQueueSize, commsSender);
    }

    @Override
    public boolean sendFlashUpdateMessage(BacsMessage bacsMessage) {
        // The message is sent directly on the caller's thread, without going through the queue or
        // taking the worker lock. The method always returns true.
        sendMessage(bacsMessage.getBytes());
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean delayFlashUpdateMessage(int delayMS, boolean waitForTx) {
        try {
            // The queue is polled every 5 ms until it is empty, and only then does the delayMS
            // sleep begin. waitForTx is ignored, and an interrupt cuts the wait short but still
            // returns true.
            while (!isTxEmpty())
                Thread.sleep(5);
            Thread.sleep(delayMS);
        } catch (InterruptedException e) {
        }
        return true;
    }

    @Override
    protected void sendMessage(byte[] data) {
        getCommsSender().send(data);
    }

    @Override
    public void startFlashUpdate() {
    }

    @Override
    public boolean isFlashUpdateComplete() {
        // The comms sender's queue is flushed before this worker's own queue is checked for
        // emptiness.
        getCommsSender().flushTxQueue();
        boolean isEmpty = isTxEmpty();
        return isEmpty;
    }

}
