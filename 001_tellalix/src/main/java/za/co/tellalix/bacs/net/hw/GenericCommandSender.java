/*
 * Runs a worker thread that calls do_work() over and over and holds up to 200 queued 16-byte
 * commands for subclasses to send. start() must run before add() or flush() is used, since add()
 * checks isAlive() and the TCP subclass's flush() does too. The thread field doubles as the stop
 * signal: the loop runs only while the current thread is the one stored in gThisThread, so stop()
 * or a later start() ends the old loop.
 */
package za.co.tellalix.bacs.net.hw;

import java.util.concurrent.ArrayBlockingQueue;

import za.co.tellalix.bacs.util.DevLog;

public class GenericCommandSender implements Runnable
{
    /**
     * Fixed capacity of 200; add() uses offer(), so a full queue makes add() throw instead of
     * blocking.
     */
    protected ArrayBlockingQueue<byte[]> gQueue = new ArrayBlockingQueue<byte[]>(200);
    protected Thread gThisThread;

    /**
     * The thread is created but not started, so isAlive() stays false until start() replaces it
     * with a started one.
     */
    public GenericCommandSender()
    {
        gThisThread = new Thread(this);
        gThisThread.setName("GenericCommandsender1");
    }

    /**
     * Default body discards anything queued and sleeps a second; an interrupt from stop() during
     * the sleep throws and ends run().
     */
    protected void do_work() throws Exception
    {
        DevLog.logApp("GenericCommandSender:do_work() not overridden!");
        gQueue.clear();
        Thread.sleep(1000);
    }

    @Override
    public void run()
    {
        // Any exception from do_work, InterruptedException included, prints a trace and ends this
        // thread until start() is called again.
        while (Thread.currentThread() == gThisThread)
        {
            try
            {
                do_work();
            } catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }
    }

    public synchronized void start()
    {
        if (!isAlive())
        {
            gThisThread = new Thread(this);
            gThisThread.setName("GenericCommandsender2");
            gThisThread.start();
        }
    }

    public synchronized void stop()
    {
        // Clearing the field before the interrupt makes the loop condition false even when a
        // subclass's do_work swallows the interrupt.
        Thread tmp = gThisThread;
        gThisThread = null;
        if (tmp != null)
        {
            tmp.interrupt();
        }
        clear();
    }

    public synchronized boolean isAlive()
    {
        return gThisThread != null && gThisThread.isAlive();
    }

    public synchronized int size()
    {
        return gQueue.size();
    }

    public synchronized void add(byte[] pCmd) throws Exception
    {
        // Checks in order: thread running, exactly 16 bytes, room in the queue; each failure
        // throws and nothing is queued.
        if (!isAlive())
        {
            throw new Exception("CommandSender not alive!");
        } else
        {
            if (pCmd.length != 16)
            {
                throw new IllegalArgumentException("Command data length error : " + pCmd.length);
            } else
            {
                if (!gQueue.offer(pCmd))
                {
                    throw new Exception("Could not queue message for sending!");
                }
            }
        }
    }

    public synchronized void clear()
    {
        gQueue.clear();
    }

    public synchronized void flush() throws Exception
    {
    }
}
