package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

/**
 * Holds the caller's array itself, so every listener sees the same bytes.
 */
public class ByteMessageEvent extends EventObject {
    byte[] msg;
    
    public ByteMessageEvent(Object source, byte[] msg) {
        super(source);
        this.msg = msg;
    }
    
    public byte[] getMessage() {
        return msg;
    }
}
