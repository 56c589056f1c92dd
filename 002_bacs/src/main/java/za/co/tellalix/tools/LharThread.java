package za.co.tellalix.tools;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Thread helpers.
 */
public class LharThread {
	private static LharLogger logger = new LharLogger(LharThread.class);

	/**
	 * Runs callable on a new thread and waits at most seconds for its result. When it is not
	 * done in time the task is cancelled (its thread interrupted when interrupt is set) and null
	 * is returned. A callable that throws also gives null.
	 */
	public static Object runAsThreadAndKillIfNotDoneInTime(int seconds, Callable<?> callable, boolean interrupt) {
		FutureTask<?> task = new FutureTask<>(callable);
		Thread thread = new Thread(task, "LharThread");
		thread.setDaemon(true);
		thread.start();
		try {
			return task.get(seconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			task.cancel(interrupt);
			logger.writeWarning("Not done within " + seconds + " s");
		} catch (ExecutionException e) {
			logger.writeWarningInSingleLine("Task failed", e.getCause());
		} catch (InterruptedException e) {
			task.cancel(interrupt);
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
