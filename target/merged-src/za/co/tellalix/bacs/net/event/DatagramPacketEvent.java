package za.co.tellalix.bacs.net.event;

import java.net.DatagramPacket;
import java.util.EventObject;

public class DatagramPacketEvent extends EventObject {
    /**
     * Keeps the packet reference as given, so later reuse of that packet shows through.
     */
    DatagramPacket datagramPacket;
    
    public DatagramPacketEvent(Object source, DatagramPacket datagramPacket) {
        super(source);
        this.datagramPacket = datagramPacket;
    }
    
    public DatagramPacket getDatagramPacket() {
        return datagramPacket;
    }
}
