/*
 * Event reporting a comms connection's state and error text, plus the connection's UUID when it is
 * built through the first constructor.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventObject;
import java.util.UUID;

import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.CommsConnection;

public class ConnectionStateEvent extends EventObject {
	private ConnectionState state;
	private String errorMsg;
	private UUID uuid;

	/**
	 * Constructeur
	 *
	 */
	public ConnectionStateEvent(CommsConnection source, UUID uuid, ConnectionState state, String errorMsg) {
		super(source);
		
		// Rebuilds the UUID from its text so the event holds its own equal instance; a null uuid
		// fails here.
		this.uuid = UUID.fromString(uuid.toString());

		this.state = state;
		this.errorMsg = errorMsg;
	}

	/**
	 * For a source that has no uuid (the client's connectors); getUuid() then gives null.
	 */
	public ConnectionStateEvent(Object source, ConnectionState state, String errorMsg) {
		super(source);
		this.state = state;
		this.errorMsg = errorMsg;
	}

	public ConnectionState getState() {
		return state;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public UUID getUuid() {
		return uuid;
	}

	/**
	 * Public flag the sender may set after construction; it starts false.
	 */
	public boolean promptJavaConnectionOpen;
}
