/*
 * The constructor only creates the thread, and start runs it. The thread stores the result of
 * construct, then schedules finished on the event dispatch thread. The thread field also serves as
 * the running flag: it is cleared once construct ends, after which start does nothing and get
 * returns the stored value at once.
 */
package za.co.tellalix.flash;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread once start() is called, then finished() on the event
 * dispatch thread. get() waits for construct() and returns its value. (Not javax.swing.SwingWorker,
 * whose methods are doInBackground and execute.)
 */
public abstract class SwingWorker {
	private Object value;
	private Thread thread;

	/**
	 * The work done off the event dispatch thread; its result is what get() returns.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after construct() has returned. Does nothing unless
	 * overridden.
	 */
	public void finished() {
	}

	public SwingWorker() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};
		// If construct throws, the finally block still clears the thread, but finished is never
		// scheduled and the value stays null.
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					clearThread();
				}
				SwingUtilities.invokeLater(doFinished);
			}
		});
	}

	public void start() {
		// A second call while construct still runs throws IllegalThreadStateException, because a
		// Thread can be started only once.
		Thread t = getThread();
		if (t != null) {
			t.start();
		}
	}

	/**
	 * Waits for construct() to end and returns its value; null if the wait is interrupted or the
	 * worker was never started.
	 */
	public Object get() {
		Thread t = getThread();
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return getValue();
	}

	private synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object x) {
		value = x;
	}

	private synchronized Thread getThread() {
		return thread;
	}

	private synchronized void clearThread() {
		thread = null;
	}
}
