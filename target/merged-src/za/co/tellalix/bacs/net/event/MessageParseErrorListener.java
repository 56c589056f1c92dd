package za.co.tellalix.bacs.net.event;

import java.util.EventListener;

/**
 * Implementers get the failing line, the reason and the detail through the event.
 */
public interface MessageParseErrorListener extends EventListener {
    void messageParseError(MessageParseErrorEvent event);
}
