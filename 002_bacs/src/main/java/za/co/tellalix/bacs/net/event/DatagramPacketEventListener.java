/*
 * A callback registered through UdpCommsConnection.addDatagramPacketListener.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

/**
 * Implementers get each datagram a UDP connection received.
 */
public interface DatagramPacketEventListener extends EventListener {
    void datagramPacketReceivedEvent(DatagramPacketEvent event);
}
