package za.co.tellalix.tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timer that runs its task once, delay ms after the last reschedule. Each reschedule
 * drops the pending run and starts the delay again; stop drops the pending run; cancel also ends
 * the timer thread. A reschedule after cancel starts a new thread. An
 * exception from the task is logged.
 */
public class LharTimer {
	private static LharLogger logger = new LharLogger(LharTimer.class);
	private final String name;
	private final Runnable task;
	private Timer timer;
	private TimerTask pending;

	public LharTimer(String name, Runnable task) {
		this.name = name;
		this.task = task;
	}

	public synchronized void reschedule(long delayMs) {
		stop();
		if (timer == null)
			timer = new Timer(name, true);
		pending = new TimerTask() {
			@Override
			public void run() {
				// an exception must not end the timer thread, or later reschedules would fail
				try {
					task.run();
				} catch (RuntimeException e) {
					logger.writeSevere(name + ": task failed", e);
				}
			}
		};
		timer.schedule(pending, delayMs);
	}

	public synchronized void stop() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}

	public synchronized void cancel() {
		stop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
