/*
 * Forms the base of the ASCII transmit workers. A work loop takes queued BacsMessages and passes
 * their bytes to the transport-specific sendMessage. addToQueue can queue a message with header
 * bits set three times, when duplicate-header mode is on, and raises a connection error on the
 * comms sender when queueing fails. Sending and queueing both lock this worker, so a send never
 * overlaps with an add.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.tools.LharLogger;

public abstract class AsciiBacsMessageTxWorker extends BacsMessageTxWorker {

    private long lastTxTimeMs;
    private int msgCnt;
    private boolean duplicateHeaderMsg = false;

    private static LharLogger logger = new LharLogger(AsciiBacsMessageTxWorker.class);

    public AsciiBacsMessageTxWorker(int maxQueueSize, CommsSender commsSender) {
        super(AsciiBacsMessageTxWorker.class.getSimpleName(), maxQueueSize, commsSender);
        this.lastTxTimeMs = 0;
    }

    @Override
    protected void do_work1() {
        try {
            // The blocking take() runs outside the lock, so addToQueue is not held up while the
            // queue is empty. An interrupt ends this pass quietly.
            BacsMessage m = (BacsMessage) getQueue().take();
            synchronized (this) {
                sendMessage(m.getBytes());
            }
        } catch (InterruptedException e) {
        }
    }

    protected abstract void sendMessage(byte[] data);

    @Override
    public synchronized void start() {
        lastTxTimeMs = 0;
        super.start();
    }

    @Override
    public synchronized boolean addToQueue(BacsMessage bacsMessage) throws Exception {
        boolean result = true;

        // result starts true and is ANDed with the first add, then ORed with each duplicate. If
        // the first add fails but either duplicate succeeds, the method still returns true.
        result &= super.addToQueue(bacsMessage);

        if (duplicateHeaderMsg) {
            if (bacsMessage.isHeaderBitsSet()) {
                logger.writeInfo("Tx duplicate header");
                result |= super.addToQueue(bacsMessage);
                result |= super.addToQueue(bacsMessage);
            }
        }

        // The error event is fired only when the combined result is false.
        if (!result)
            getCommsSender().fireConnectionEvent(ConnectionState.Error, "Not able to add to queue");

        return result;
    }

    public void setDuplicateHeaderMsg(boolean b) {
        this.duplicateHeaderMsg = b;
    }

}
