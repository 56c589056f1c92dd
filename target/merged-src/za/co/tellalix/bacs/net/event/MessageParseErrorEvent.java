package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

/**
 * Immutable once built: every field is final and there are no setters.
 */
public class MessageParseErrorEvent extends EventObject {
    
    private final static long serialVersionUID = 1L;

    public enum Reason { TOO_LONG, FIX_FAILED, INVALID, FORMAT, EXCEPTION };
    
    private final String line;
    
    private final Reason reason;
    
    private final String detail;
    
    private final Throwable cause;

    /**
     * line is the raw text that failed. reason classifies the failure and detail adds free text.
     */
    public MessageParseErrorEvent(Object source, String line, Reason reason, String detail, Throwable cause) {
        super(source);
        this.line = line;
        this.reason = reason;
        this.detail = detail;
        this.cause = cause;
    }
    
    public String getLine() {
        return line;
    }
    
    public Reason getReason() {
        return reason;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public Throwable getCause() {
        return cause;
    }
}
