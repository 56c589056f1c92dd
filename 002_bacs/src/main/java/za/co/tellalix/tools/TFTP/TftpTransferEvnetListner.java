/*
 * The listener type for TftpTransferEvnet; it has a single callback that takes the event.
 */
package za.co.tellalix.tools.TFTP;

import java.util.EventListener;

public interface TftpTransferEvnetListner extends EventListener {
	void tftpTransferEvnet(TftpTransferEvnet tftpTransferEvnet);
}
