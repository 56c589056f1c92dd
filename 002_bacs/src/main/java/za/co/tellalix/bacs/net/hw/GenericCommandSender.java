/*
 * Base for a worker thread that calls do_work repeatedly while it remains the registered thread,
 * alongside a bounded queue of byte arrays. The add method fills the queue, and subclasses read it
 * through getQueue. start, stop, add and the queue accessors share this object's lock. stop
 * detaches the thread, interrupts it and empties the queue.
 */
package za.co.tellalix.bacs.net.hw;

import java.util.concurrent.ArrayBlockingQueue;

public abstract class GenericCommandSender implements Runnable {

    private ArrayBlockingQueue<byte[]> gQueue;

    protected Thread gThisThread;

    public GenericCommandSender() {
        gQueue = new ArrayBlockingQueue<byte[]>(200);
    }

    protected abstract void do_work();

    public void run() {
        // Loops only while this thread is still the registered one, so stop, which clears the
        // field, ends the loop at the next check.
        while (Thread.currentThread() == gThisThread) {
            try {
                do_work();
                
            } catch (Exception e1) {
                e1.printStackTrace();
                
                // After an exception the thread ends but stays referenced, so isAlive turns false
                // and start may launch a fresh thread.
                break; // Exit loop on exception
            }
        }
    }

    /**
     * Démarre l'exécution du thread
     */
    public synchronized void start() {
        if (!isAlive()) {
            gThisThread = new Thread(this);
            gThisThread.setName("GenericCommandsender");
            gThisThread.start();
        }
    }

    
    public synchronized void stop() {
        Thread t = gThisThread;
        gThisThread = null;
        
        if (t != null)
            t.interrupt();
                
        clear();
    }
    
    public synchronized boolean isAlive() {
        return (gThisThread != null) && gThisThread.isAlive();
    }

    public synchronized int size() {
        return gQueue.size();
    }

    /**
     * Ajoute un message à la queue d'envoi
     * 
     * @param data Le message sous forme d'un byte[]
     * 
     */
    public synchronized void add(byte[] data) throws Exception {
        if (!isAlive())
            throw new Exception("CommandSender not alive!");
        
        if (data == null)
            throw new Exception("Discarded null message in CommandSender");
        
        // add to the packet queue
        if (!gQueue.offer(data))
            throw new Exception("Could not queue message for sending!");
    }

    public synchronized void clear() {
        gQueue.clear();
    }

    public synchronized void flush() throws Exception {
    }
    
    public synchronized ArrayBlockingQueue<byte[]> getQueue() {
		return gQueue;
	}
}
