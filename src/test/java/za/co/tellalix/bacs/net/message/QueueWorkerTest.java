/*
 * Checks how a QueueWorker subclass behaves when it is stopped while blocked on its queue. The
 * anonymous worker's do_work reports its running thread and then each item it takes through a
 * second queue. The test polls that queue to follow the worker step by step across a stop and a
 * restart.
 */
package za.co.tellalix.bacs.net.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class QueueWorkerTest
{
    /**
     * A queue worker waiting for data ends its thread on stop and reports itself dead to
     * addToQueue, which still queues the data for the next start.
     */
    @Test
    public void stopWakesWaitingWorker() throws Exception
    {
        LinkedBlockingQueue<Object> taken = new LinkedBlockingQueue<>();
        QueueWorker<String> worker = new QueueWorker<String>("test worker", 4) {
            @Override
            protected void do_work() {
                try {
                    // Each do_work call records the thread first, so when the thread turns up
                    // again it shows do_work has run again and is about to block in take.
                    taken.put(Thread.currentThread());
                    taken.put(queue.take());
                } catch (InterruptedException e) {
                }
            }
        };
        worker.start();
        Thread thread = (Thread) taken.poll(1, TimeUnit.SECONDS);
        assertTrue(worker.addToQueue("a"));
        assertEquals("a", taken.poll(1, TimeUnit.SECONDS));
        assertEquals(thread, taken.poll(1, TimeUnit.SECONDS)); // waiting again in take()

        worker.stop();
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertFalse(worker.addToQueue("b")); // still queued

        // After the restart the thread marker is polled away first, then the item that addToQueue
        // left on the queue while the worker was stopped must come out.
        worker.start();
        taken.poll(1, TimeUnit.SECONDS);
        assertEquals("b", taken.poll(1, TimeUnit.SECONDS));
        worker.stop();
    }
}
