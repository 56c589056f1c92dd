package za.co.tellalix.tools;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Network checks.
 */
public class LharNetwork {
	private static LharLogger logger = new LharLogger(LharNetwork.class);

	/**
	 * Tries up to count times to reach host (a ":port" suffix is ignored), each try waiting
	 * timeoutMs for an answer. It uses InetAddress.isReachable: an ICMP echo where the process
	 * may send one, otherwise a TCP connection to the echo port, where a refused connection also
	 * counts as an answer. packetSize is not used, as isReachable sends no payload.
	 *
	 * @return true on the first answer, false when no try is answered or the host is unknown
	 */
	public static boolean fping(String host, int count, int timeoutMs, int packetSize) {
		String name = host.indexOf(':') == host.lastIndexOf(':') ? host.split(":")[0] : host;
		try {
			InetAddress address = InetAddress.getByName(name);
			for (int i = 0; i < count; i++) {
				if (address.isReachable(timeoutMs))
					return true;
			}
		} catch (IOException e) {
			logger.writeWarningInSingleLine("Ping " + host + " failed", e);
		}
		return false;
	}
}
