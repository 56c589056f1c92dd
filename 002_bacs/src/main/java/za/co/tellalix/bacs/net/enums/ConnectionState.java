/*
 * Three connection states reported to ConnectionStateListener implementers.
 */
package za.co.tellalix.bacs.net.enums;

/**
 * State of a connection to a master controller, as carried by a ConnectionStateEvent.
 */
public enum ConnectionState {
	Connected, Disconnected, Error
}
