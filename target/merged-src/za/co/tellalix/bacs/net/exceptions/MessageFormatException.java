package za.co.tellalix.bacs.net.exceptions;

public class MessageFormatException extends Exception {
	
    public enum ExceptionTypes { UnDefinedButChecked, Split, FCLoop, IdTc, Len, Data, CRC, UnChecked }
        ;
    /**
     * The first three constructors leave this as UnDefinedButChecked.
     */
    private ExceptionTypes type = ExceptionTypes.UnDefinedButChecked;
    
    public MessageFormatException() {
    }
    
    public MessageFormatException(String msg) {
        super(msg);
    }
    
    public MessageFormatException(String typeName, String msg) {
        this(typeName, msg, ExceptionTypes.UnDefinedButChecked);
    }
    
    /**
     * The message reads "Message format error: <typeName> [<msg>]".
     */
    public MessageFormatException(String typeName, String msg, ExceptionTypes type) {
        super("Message format error: " + typeName + " [" + msg + "]");
        this.type = type;
    }
    
    public ExceptionTypes getType() {
        return type;
    }
}
