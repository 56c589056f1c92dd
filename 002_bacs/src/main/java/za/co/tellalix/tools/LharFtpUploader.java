package za.co.tellalix.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Stores a file on a device's FTP server (port 21, or the port after ':' in host), logged in
 * anonymously, in binary passive mode.
 */
public class LharFtpUploader {
	private static LharLogger logger = new LharLogger(LharFtpUploader.class);
	private static final int TIMEOUT_MS = 10000;

	public static boolean uploadFileFromByteArray(byte[] data, String host, String fileName) {
		return uploadFileFromInputStream(new ByteArrayInputStream(data), fileName, host);
	}

	/**
	 * The stream is read to its end and closed.
	 *
	 * @return true when the server stored the file
	 */
	public static boolean uploadFileFromInputStream(InputStream in, String fileName, String host) {
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(TIMEOUT_MS);
		ftp.setDefaultTimeout(TIMEOUT_MS);
		boolean stored = false;
		try {
			String[] hostPort = host.split(":");
			if (hostPort.length == 2)
				ftp.connect(hostPort[0], Integer.parseInt(hostPort[1]));
			else
				ftp.connect(host);
			ftp.setSoTimeout(TIMEOUT_MS);
			if (ftp.login("anonymous", "anonymous@")) {
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				ftp.enterLocalPassiveMode();
				stored = ftp.storeFile(fileName, in);
				if (!stored)
					logger.writeWarning("FTP " + host + " refused " + fileName + ": " + ftp.getReplyString());
				ftp.logout();
			} else {
				logger.writeWarning("FTP login to " + host + " refused: " + ftp.getReplyString());
			}
		} catch (IOException | NumberFormatException e) {
			logger.writeWarningInSingleLine("FTP upload of " + fileName + " to " + host + " failed", e);
		} finally {
			try {
				in.close();
				if (ftp.isConnected())
					ftp.disconnect();
			} catch (IOException e) {
				logger.writeWarningInSingleLine(e);
			}
		}
		return stored;
	}
}
