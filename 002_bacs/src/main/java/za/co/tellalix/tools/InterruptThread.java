package za.co.tellalix.tools;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Watchdog for a URL read on another thread. It waits the connection's connect plus read timeout
 * (10 s when neither is set) and then disconnects the connection, so a read still hanging on it
 * ends with an IOException on the reader thread. The reader thread itself is not interrupted:
 * when its read ended in time, it is doing other work by then.
 */
public class InterruptThread implements Runnable {
	private final URLConnection connection;

	public InterruptThread(Thread reader, URLConnection connection) {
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
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
	}
}
