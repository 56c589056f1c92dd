/*
 * Runs a background command thread that, on request, listens on a server socket for one simulator,
 * opens its streams and hands them to a receive worker and a send worker. Callers post CMD_CONNECT
 * or CMD_DISCONNECT through connect and disconnect, and the thread in run picks the command up
 * under this object's monitor and carries it out in do_connect or do_disconnect. Connection
 * changes go to the registered ConnectionStateListeners, and incoming messages go to the listeners
 * held by the receive worker. Sending is accepted only once a connection is flagged.
 */
package za.co.tellalix.bacs.net.sim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpCommandSender;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Accepts a single simulator connection on a server socket and relays
 * messages through its own receiver and sender workers.
 */
public class SimulatorTcpIpConnector implements Runnable {

	/**
	 * Values for gUserCommand; CMD_NOP means no request is pending, so the command thread waits.
	 */
	public static final int CMD_NOP = 0;
	public static final int CMD_CONNECT = 1;
	public static final int CMD_DISCONNECT = 2;

	private ArrayList<ConnectionStateListener> connectionStateListeners;

	private SimulatorTcpIpRxWorker simRxWorker;
	private MasterControllerTcpIpCommandSender simTxWorker;

	private Thread gThisThread;
	/**
	 * Written by the command thread and read without locking by isConnected and sendMessage.
	 */
	private boolean gIsConnected = false;
	private boolean gConnecting = false;
	private int gUserCommand = CMD_NOP;

	private ServerSocket simSocket;
	private Socket simconnection;

	private OutputStream simout;
	private DataInputStream simin;
	private int simPort;

	public SimulatorTcpIpConnector(int port) {
		simPort = port;

		// incoming messages from Sim
		simRxWorker = new SimulatorTcpIpRxWorker(this);

		// outgoing messages sent to Sim
		simTxWorker = new MasterControllerTcpIpCommandSender();

		connectionStateListeners = new ArrayList<ConnectionStateListener>();

		// The command thread starts during construction and keeps looping until do_disconnect
		// clears gThisThread.
		gThisThread = new Thread(this);
		gThisThread.setName("simulatorconnector");
		gThisThread.start();
	}

	/*
	 * Returns true if a simulator is currently connected
	 */
	public boolean isConnected() {
		return gIsConnected;
	}

	/**
	 * Only posts the request and wakes the command thread, so true comes back before any client
	 * has connected; a second call made before the thread acts overwrites the first.
	 */
	public boolean connect() {
		synchronized (this) {
			gUserCommand = CMD_CONNECT;
			this.notify();
		}
		return true;
	}

	/**
	 * Clears the message listeners at once, then posts the disconnect. do_connect holds this
	 * monitor while blocked in accept, so this call waits until a client connects.
	 */
	public void disconnect() {
		synchronized (this) {
			removeAllMessageListeners();
			gUserCommand = CMD_DISCONNECT;
			this.notify();
		}
	}

	public void addMessageListener(MessageEventListener pMsgListener) {
		simRxWorker.addMessageListener(pMsgListener);
	}

	public void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList) {
		simRxWorker.addMessageListeners(pMsgListenerList);
	}

	public void removeMessageListener(MessageEventListener pMsgListener) {
		simRxWorker.removeMessageListener(pMsgListener);
	}

	public void removeAllMessageListeners() {
		simRxWorker.removeAllMessageListeners();
	}

	/**
	 * Send a message to the Simulator
	 *
	 * @param pMsg
	 *            message to send
	 */
	public void sendMessage(BacsMessage pMsg) throws Exception {
		sendMessage(pMsg.getBytes());
	}

	/**
	 * Queues the bytes with the sender, and throws when no connection is flagged.
	 */
	public void sendMessage(byte[] pCmd) throws Exception {
		if (isConnected()) {
			simTxWorker.add(pCmd);
		} else
			throw (new Exception("Tcp/Ip not connected!"));
	}

	public MasterControllerTcpIpCommandSender getSender() {
		return simTxWorker;
	}

	public SimulatorTcpIpRxWorker getReceiver() {
		return simRxWorker;
	}

	public void run() {
		try {

			// The loop ends once gThisThread no longer names this thread, which do_disconnect
			// causes, so connect requests made after a disconnect are not carried out by this
			// connector.
			while (Thread.currentThread() == gThisThread) {
				try {
					synchronized (this) {
						// Waits only when nothing is pending, so a command posted before the wait
						// is still handled. An interrupt during the wait is swallowed and the loop
						// condition is checked again.
						if (gUserCommand == CMD_NOP) {
							this.wait();
						}

						do_modal_processing();
					}
				} catch (InterruptedException ie) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void do_modal_processing() {
		synchronized (this) {
			switch (gUserCommand) {
			case CMD_CONNECT:
				do_connect();
				break;
			case CMD_DISCONNECT:
				do_disconnect();
				break;
			}
			// Resetting to CMD_NOP after each command makes the next pass wait again.
			gUserCommand = CMD_NOP;
		}
	}

	private void do_connect() {
		synchronized (this) {

			// A connect on a live link first tears it down; because do_disconnect clears
			// gThisThread, the command loop stops after this connect finishes.
			if (gIsConnected)
				do_disconnect();

			try {
				gConnecting = true;

				// accept blocks until a simulator connects and holds this monitor the whole time.
				// A failure, such as the port already being in use, lands in the catch and leaves
				// both flags false.
				simSocket = new ServerSocket(simPort, 10); // server listens on simPort
				simconnection = simSocket.accept();

				simout = simconnection.getOutputStream(); // open output stream
				simout.flush(); // flush output buffer
				simin = new DataInputStream(simconnection.getInputStream()); // open input stream

				System.out.println("Connection successful");

				// Both workers start before gIsConnected is set, so sendMessage cannot queue bytes
				// for a sender that has no stream.
				simTxWorker.start(simout);
				simRxWorker.start(simin);

				gConnecting = false; // we're done

				gIsConnected = true;

				fireConnectionEvent(ConnectionState.Connected, getAddress());
			} catch (Exception e) {
				gConnecting = false;
				gIsConnected = false;
			}
		}
	}

	private void do_disconnect() {
		synchronized (this) {
			DevLog.logApp("MasterControllerTcpIpConnector disconnecting...");
			try {

				// The workers are stopped before the streams close, so the receiver treats the
				// closed stream as a controlled stop.
				simRxWorker.stop();
				simTxWorker.stop();

				simin.close();
				simout.close();
				simSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			gIsConnected = false;

			// Clearing gThisThread before the interrupt makes the loop in run end.
			Thread tmp = gThisThread;
			gThisThread = null;
			tmp.interrupt();

			DevLog.logApp("SimulatorTcpIpConnector disconnecting...Done.");

			fireConnectionEvent(ConnectionState.Disconnected, getAddress());
		}
	}

	/**
	 * Reports the server socket's bound local address, not the peer's; simSocket must already
	 * exist.
	 */
	public String getAddress() {
		return simSocket.getInetAddress().toString();
	}

	public void addConnectionStateListener(ConnectionStateListener listener) {
		synchronized (connectionStateListeners) {
			connectionStateListeners.add(listener);
		}
	}

	/**
	 * Listeners run on the firing thread while the list is locked. A listener that changes this
	 * list during the call makes the for-each throw ConcurrentModificationException.
	 */
	public void fireConnectionEvent(ConnectionState state, String message) {
		synchronized (connectionStateListeners) {
			ConnectionStateEvent e = new ConnectionStateEvent(this, state, message);
			for (ConnectionStateListener l : connectionStateListeners)
				l.connectionStateEvent(e);
		}
	}

	public void removeAllConnectionStateListener() {
		synchronized (connectionStateListeners) {
			connectionStateListeners.clear();
		}
	}

	public void removeConnectionStateListener(ConnectionStateListener listener) {
		synchronized (connectionStateListeners) {
			connectionStateListeners.remove(listener);
		}
	}

	public boolean isConnecting() {
		return gConnecting;
	}

}
