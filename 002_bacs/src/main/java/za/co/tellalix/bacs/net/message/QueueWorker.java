package za.co.tellalix.bacs.net.message;

import java.util.concurrent.ArrayBlockingQueue;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

public abstract class QueueWorker<T> extends Worker {
	private static LharLogger logger = new LharLogger(QueueWorker.class);

	public ArrayBlockingQueue<T> queue;
	


	public QueueWorker(String displayLogClassName, int queueCapacity) {
		super(displayLogClassName);
		logger.displayLogClassName = displayLogClassName;
		queue = new ArrayBlockingQueue<T>(queueCapacity);
	}


	/**
	 * The queue is cleared after the worker stops, so items still pending are dropped.
	 */
	@Override
	public synchronized void stop() {
		super.stop();
		clearQueue();
	}
	
	
	/**
	 * Clear all queued messages
	 */
	public synchronized void clearQueue() {
		queue.clear();
	}

	
	/**
	 * Adds the given data to the queue; a full queue only logs a warning.
	 * 
	 * @param data
	 * @return false if the worker is not alive, otherwise true
	 * @throws Exception if data is null
	 */
	public boolean addToQueue(T data) throws Exception {
		boolean result = true;
		// A dead worker only turns the result false. Null is still rejected and the data is still
		// offered.
		if (!isAlive()) {
			Exception ex = new Exception("QueueWorker not alive!");
			logger.writeWarningInSingleLine("QueueWorker not alive!", ex);
			result = false;
		}
		if (data == null) {
			throw new Exception("Discarded null message in QueueWorker");
		}
		// offer never blocks. When the queue is full the data is dropped and the result is not
		// changed.
		if (!queue.offer(data)) {
			logger.writeWarning("Que full, could not queue message in QueueWorker!");
		}
		return result;
	}
}
