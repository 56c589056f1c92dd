/*
 * Event that hands listeners a BacsMessage from its source, returning the same object it was given
 * at construction.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

import za.co.tellalix.bacs.net.message.BacsMessage;

public class MessageEvent extends EventObject {
    private BacsMessage msg;
    
    public MessageEvent(Object source, BacsMessage msg) {
        super(source);
        this.msg = msg;
    }
    
    public BacsMessage getMessage() {
        return msg;
    }
}
