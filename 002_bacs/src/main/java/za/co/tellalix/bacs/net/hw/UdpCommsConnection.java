/*
 * Adds whole datagrams to the byte-level link, so listeners keep packet boundaries and sender
 * addresses.
 */
package za.co.tellalix.bacs.net.hw;

import java.net.DatagramPacket;

import za.co.tellalix.bacs.net.event.DatagramPacketEventListener;

/**
 * A UDP link: it also hands out whole datagrams and sends them.
 */
public interface UdpCommsConnection extends CommsConnection {

    void addDatagramPacketListener(DatagramPacketEventListener l);

    void removeDatagramPacketListener(DatagramPacketEventListener l);

    void removeAllDatagramPacketListeners();

    void send(DatagramPacket packet);
}
