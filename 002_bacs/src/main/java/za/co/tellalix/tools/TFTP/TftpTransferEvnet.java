/*
 * An event with no data beyond its source, so listeners learn only which object raised it.
 */
package za.co.tellalix.tools.TFTP;

import java.util.EventObject;

/**
 * The TFTP server (the source) reported a problem with a transfer.
 */
public class TftpTransferEvnet extends EventObject {
	private static final long serialVersionUID = 1L;

	public TftpTransferEvnet(Object source) {
		super(source);
	}
}
