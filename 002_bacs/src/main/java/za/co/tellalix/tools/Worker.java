/*
 * Runs a subclass's unit of work again and again on one named background thread. start, stop and
 * isAlive share the object's lock. The running thread is kept in a volatile field that the loop
 * compares with itself before each pass, so a loop that has been stopped or replaced ends on its
 * own.
 */
package za.co.tellalix.tools;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A named thread that calls do_work() over and over until stop(). stop() interrupts the thread,
 * so a do_work that waits (wait(), sleep(), a blocking take()) returns at once; the loop then ends
 * even if do_work swallowed the interrupt. An exception from do_work is logged and the loop goes
 * on. Not mapped to XML.
 */
@XmlTransient
public abstract class Worker {
	private static LharLogger logger = new LharLogger(Worker.class);

	private String name;
	/**
	 * Null while stopped. The loop reads this field without the lock, which is why it is volatile.
	 */
	private volatile Thread thread;

	public Worker(String name) {
		this.name = name;
	}

	protected abstract void do_work();

	public synchronized void start() {
		if (!isAlive()) {
			Thread t = new Thread(this::loop, name);
			thread = t;
			t.start();
		}
	}

	/**
	 * May be called from do_work itself; the current pass then ends normally.
	 */
	public synchronized void stop() {
		Thread t = thread;
		thread = null;
		// The current thread is not interrupted, so a stop from inside do_work lets that pass
		// finish before the identity check ends the loop.
		if (t != null && t != Thread.currentThread())
			t.interrupt();
	}

	public synchronized boolean isAlive() {
		Thread t = thread;
		return t != null && t.isAlive();
	}

	public String getName() {
		return name;
	}

	public void setThreadName(String name) {
		this.name = name;
		Thread t = thread;
		if (t != null)
			t.setName(name);
	}

	private void loop() {
		Thread me = Thread.currentThread();
		// A start after stop may launch a new thread while the old pass is still running; this
		// check then ends the old loop.
		while (thread == me) {
			try {
				do_work();
			} catch (Exception e) {
				logger.writeSevere(name + ": do_work failed", e);
			}
		}
	}
}
