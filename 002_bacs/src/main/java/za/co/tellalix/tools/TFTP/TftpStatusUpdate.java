/*
 * Callback with one method; each status message arrives as a string.
 */
package za.co.tellalix.tools.TFTP;

/**
 * Receives each line the TFTP server reports.
 */
public interface TftpStatusUpdate {
	void Update(String message);
}
