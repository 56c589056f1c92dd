/*
 * One callback with no arguments; the listener makes the request itself.
 */
package za.co.tellalix.bacs.net.message;

/**
 * Told by McuData when the route table must be requested from the controller.
 */
public interface McuDataUpdateEventListener {

	void mcuDataUpdateEventDoRequestRouteTable();
}
