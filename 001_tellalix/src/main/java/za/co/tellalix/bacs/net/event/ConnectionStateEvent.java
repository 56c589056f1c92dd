/*
 * Carries the source, a connection state and a text message from a connection link to its
 * listeners.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

public class ConnectionStateEvent extends EventObject
{
    public enum State
    {
        Connected, Disconnected, Error
    };

    /**
     * Free text with the event; the TCP connector passes the address for Connected and
     * Disconnected, and the failure text for Error.
     */
    private String errorMsg;

    private State state;

    public ConnectionStateEvent(Object source, State state, String errorMsg)
    {
        super(source);
        this.state = state;
        this.errorMsg = errorMsg;
    }

    /**
     * @return the state
     */
    public State getState()
    {
        return state;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg()
    {
        return errorMsg;
    }
}
