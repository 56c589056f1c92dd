/*
 * A single-callback interface whose boolean carries both plug-in and removal events.
 */
package za.co.tellalix.bacs.net.hw;

/**
 * Told by the native USB side (WinUsb) when the device is plugged in (true) or removed (false).
 */
public interface ConnectionListener {

    void connectDisconnect(boolean connected);
}
