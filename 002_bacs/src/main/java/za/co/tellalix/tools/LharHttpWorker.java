package za.co.tellalix.tools;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads http://host/file on its own thread, started by the constructor. isDone() turns true when
 * the read has ended, whether or not it succeeded; getBytesRead() is then the file, or null.
 */
public class LharHttpWorker {
	private static LharLogger logger = new LharLogger(LharHttpWorker.class);
	private final Thread thread;
	private final Ref<HttpURLConnection> connection = new Ref<>(null);
	private volatile boolean done = false;
	private volatile byte[] bytesRead = null;

	public LharHttpWorker(String threadName, String host, String file, int connectTimeoutMs, int readTimeoutMs) {
		String url = "http://" + host + "/" + file;
		thread = new Thread(() -> {
			try {
				bytesRead = LharHttpDownloader.read(url, connectTimeoutMs, readTimeoutMs, connection);
			} catch (IOException e) {
				logger.writeWarningInSingleLine("Cannot read " + url, e);
			} finally {
				done = true;
			}
		}, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isDone() {
		return done;
	}

	public byte[] getBytesRead() {
		return bytesRead;
	}

	/**
	 * Aborts a read still running.
	 */
	public void stop() {
		thread.interrupt();
		HttpURLConnection con = connection.get();
		if (con != null)
			con.disconnect();
	}
}
