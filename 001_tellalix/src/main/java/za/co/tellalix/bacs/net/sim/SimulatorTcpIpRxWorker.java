/*
 * Reads the simulator's input stream one byte at a time on its own thread, splits it into lines at
 * '\n', turns each line into a BacsMessage and passes it to the registered message listeners, with
 * the owner connector as the event source. start and stop create and end the reading thread. When
 * the read loop ends for any reason, the worker asks the owner to disconnect.
 */
package za.co.tellalix.bacs.net.sim;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.util.DevLog;

public class SimulatorTcpIpRxWorker
implements Runnable
{
	private Thread gThisThread = null;
	private InputStream gIos = null;
	/**
	 * gConntrolledStop ends the read loop and is set by stop or by a SocketException. gStarted
	 * tells start whether a running thread must be stopped first.
	 */
	private boolean gConntrolledStop, gStarted;

	/**
	 * Most bytes one line may hold; reaching this count throws and ends the reader.
	 */
	private static final int MAX_MESSAGE_SIZE = 64;

	private boolean gHuntMode = true;

	private ArrayList<MessageEventListener> gMsgListeners = new ArrayList<MessageEventListener>();

	private SimulatorTcpIpConnector gOwner;

	public SimulatorTcpIpRxWorker(SimulatorTcpIpConnector simulatorTcpIpConnector) {
		super();
		gOwner = simulatorTcpIpConnector;
	}

	public void addMessageListener(MessageEventListener pMsgListener) {
		synchronized (this) {
			// Duplicates are skipped here, but addMessageListeners adds without this check.
			if (!gMsgListeners.contains(pMsgListener))
				gMsgListeners.add(pMsgListener);
		}
	}

	public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList) {
		synchronized (this) {
			while (pMsgListenerList.hasNext())
				gMsgListeners.add(pMsgListenerList.next());
		}
	}

	public void removeMessageListener(MessageEventListener pMsgListener) {
		synchronized (this) {
			gMsgListeners.remove(pMsgListener);
		}
	}

	public void removeAllMessageListeners() {
		synchronized (this) {
			gMsgListeners.clear();
		}
	}

	/**
	 * Runnable Implementation
	 *
	 */
	public void run() {

		int raw_data = -1;
		char read_char = 65535;
		int index = 0;
		// A last_rx_ms of 0 marks that no line has arrived yet.
		long last_rx_ms = 0;
		long delta_ms = 0, now_ms = 0;

		String src_addr = "";
		try {
			// The local host address is the source given to each message.
			src_addr = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		DevLog.logApp("SimulatorTcpIpRxWorker alive!");
		try {
			byte[] buffer = new byte[MAX_MESSAGE_SIZE];

			gHuntMode = false;

			while (Thread.currentThread() == gThisThread && !gConntrolledStop)
			try {
				// Blocks until the next byte arrives; -1 means the stream has ended.
				raw_data = gIos.read();

				synchronized (this) {
					if (raw_data != -1) {
						read_char = (char) raw_data;
						if (read_char == '\n') {
							if (!gHuntMode) {


								now_ms = System.currentTimeMillis();
								// delta_ms is 0 for the first line and otherwise the gap since the
								// previous line; lines at 1000 ms and 1250 ms give 250.
								if (last_rx_ms == 0) {
									delta_ms = 0;
								} else {
									delta_ms = now_ms - last_rx_ms;
								}
								last_rx_ms = now_ms;

								// Takes index - 1 bytes, leaving out the last byte stored before
								// '\n', and adds a fixed suffix: stored bytes 'A','B','\r' give
								// "AB eeee". An empty line gives a length of -1, which throws and
								// ends the reader.
								String strcap = new String(buffer, 0, index - 1);
								strcap = strcap + " eeee";

								// A line that cannot be parsed is logged and skipped, and reading
								// goes on.
								try {
									BacsMessage bm = BacsMessage.createMessage(strcap, src_addr, delta_ms);
									fireMessageEvent(bm);
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								gHuntMode = false;
							}
							// The buffer restarts at 0 after each '\n'.
							index = 0;
						} else {
							if (!gHuntMode) {
								buffer[index] = (byte) read_char;
								index++;
							}
						}

						// TODO: FIXME: LOSING byte in end!

						if (index >= buffer.length)
							throw (new Exception("SimulatorTcpIpRxWorker: Buffer overrun!"));
					} else
						throw (new Exception("SimulatorTcpIpRxWorker: Unexpected end of input stream encountered!"));
				}
			} catch (SocketException se) {
				// A socket error counts as a dropped link and ends the loop through the flag.
				gConntrolledStop = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any other exception ends here with no error event. Both paths ask the owner to
		// disconnect, which queues CMD_DISCONNECT.
		if (!gConntrolledStop) {
			gOwner.disconnect();
		} else {
			gOwner.fireConnectionEvent(ConnectionState.Error, "Connection Dropped");
			gOwner.disconnect();
		}

		DevLog.logApp("SimulatorTcpIpRxWorker dead!");
	}

	public void start(InputStream pIos) {
		synchronized (this) {
			// Restarting stops the earlier thread and closes its stream first.
			if (gStarted)
				stop();

			DevLog.logApp("Starting SimulatorTcpIpRxWorker...");
			gConntrolledStop = false;
			gIos = pIos;
			gThisThread = new Thread(this);
			gThisThread.start();
			gThisThread.setName("simulatortcpiprxworker");

			gStarted = true;

			DevLog.logApp("Starting SimulatorTcpIpRxWorker...Done.");
		}
	}

	public void stop() {
		synchronized (this) {
			DevLog.logApp("Stopping SimulatorTcpIpRxWorker...");

			if (!gStarted)
				return;

			gConntrolledStop = true;

			// An interrupt does not unblock a socket read; closing gIos below is what makes a
			// blocked read fail.
			gThisThread.interrupt();
			gThisThread = null;

			try {
				gIos.close();
			} catch (Exception e) {
			}
			gIos = null;

			gStarted = false;

			DevLog.logApp("Stopping SimulatorTcpIpRxWorker...Done.");
		}
	}

	/**
	 * Fires a MessageEvent to the Worker listeners
	 *
	 * @param pMicroMsg
	 */
	public void fireMessageEvent(BacsMessage pMicroMsg) {
		MessageEvent me = new MessageEvent(gOwner, pMicroMsg);
		try {
			// Called from run while this monitor is held; the first listener that throws stops
			// delivery to the ones after it.
			for (int i = 0; i < gMsgListeners.size(); i++)
				gMsgListeners.get(i).messageEvent(me);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
