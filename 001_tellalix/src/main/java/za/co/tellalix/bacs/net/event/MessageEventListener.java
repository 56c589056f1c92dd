/*
 * Callback that receives each message read from a controller link.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

public interface MessageEventListener extends EventListener
{
    public void messageEvent(MessageEvent e);
}
