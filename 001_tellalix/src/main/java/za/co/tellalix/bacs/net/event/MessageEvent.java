/*
 * Delivers one received BacsMessage to message listeners, with the connector that owns the link as
 * the event source.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

import za.co.tellalix.bacs.net.BacsMessage;

public class MessageEvent extends EventObject
{
    private BacsMessage msg;

    public MessageEvent(Object source, BacsMessage message)
    {
        super(source);
        msg = message;
    }

    public BacsMessage getMessage()
    {
        return this.msg;
    }
}
