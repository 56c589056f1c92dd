package za.co.tellalix.tools;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Watchdog for a URL read on another thread. It waits the connection's connect plus read timeout
 * (10 s when neither is set); if the reader thread is then still in network code, it
 * disconnects the connection and interrupts the thread, so the read ends.
 */
public class InterruptThread implements Runnable {
	private final Thread reader;
	private final URLConnection connection;

	public InterruptThread(Thread reader, URLConnection connection) {
		this.reader = reader;
		this.connection = connection;
	}

	@Override
	public void run() {
		long waitMs = connection.getConnectTimeout() + connection.getReadTimeout();
		try {
			Thread.sleep(waitMs > 0 ? waitMs : 10000);
		} catch (InterruptedException e) {
			return;
		}
		if (isInNetworkCode()) {
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
			reader.interrupt();
		}
	}

	private boolean isInNetworkCode() {
		if (!reader.isAlive())
			return false;
		for (StackTraceElement frame : reader.getStackTrace()) {
			String cls = frame.getClassName();
			if (cls.startsWith("java.net.") || cls.startsWith("sun.net.") || cls.startsWith("sun.nio.ch."))
				return true;
		}
		return false;
	}
}
