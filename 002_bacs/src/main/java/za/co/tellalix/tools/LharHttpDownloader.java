package za.co.tellalix.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a file from a web server with an HTTP GET.
 */
public class LharHttpDownloader {
	private static LharLogger logger = new LharLogger(LharHttpDownloader.class);
	static final int CONNECT_TIMEOUT_MS = 5000;
	static final int READ_TIMEOUT_MS = 5000;

	/**
	 * Gets http://host/file, or fileOrUrl itself when it is a full "http://" URL. host may carry a
	 * port ("1.2.3.4:8080").
	 *
	 * @param ok set true when the file was read, false otherwise
	 * @return the bytes of the file, or null when it could not be read
	 */
	public static byte[] readFile(String host, String fileOrUrl, Ref<Boolean> ok) {
		ok.set(false);
		String url = fileOrUrl.startsWith("http://") ? fileOrUrl : "http://" + host + "/" + fileOrUrl;
		try {
			byte[] bytes = read(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, new Ref<HttpURLConnection>(null));
			ok.set(true);
			return bytes;
		} catch (IOException e) {
			logger.writeWarningInSingleLine("Cannot read " + url, e);
			return null;
		}
	}

	/**
	 * GET url and return the whole body. The connection is put into con before it connects, so
	 * another thread can disconnect it to abort the read. An answer other than 200 OK throws.
	 */
	static byte[] read(String url, int connectTimeoutMs, int readTimeoutMs, Ref<HttpURLConnection> con) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		con.set(connection);
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + url);
			try (InputStream in = connection.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			connection.disconnect();
		}
	}
}
