/*
 * As an RMI socket factory, it makes plain client and server sockets and moves every
 * anonymous-port export onto one port read from the application properties.
 */
package za.co.tellalix.bacs.rmi.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import za.co.tellalix.bacs.Main;

/**
 * RMI sockets on a fixed port: an object exported on an anonymous port (0) listens on the
 * configured RMI server port instead, so the server needs only that one port open.
 */
public class FixedPortRMISocketFactory extends RMISocketFactory {

	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		// An explicit port is used as given; only 0 is replaced. The property must parse as an
		// integer, or NumberFormatException is thrown.
		if (port == 0) {
			port = Integer.parseInt(Main.getProperties().getRmiServerPort());
		}
		return new ServerSocket(port);
	}
}
