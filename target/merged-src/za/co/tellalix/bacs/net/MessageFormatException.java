package za.co.tellalix.bacs.net;

public class MessageFormatException extends Exception {
        public enum ExceptionTypes {UnDefined, Split, FCLoop, IdTc, Len, Data, CRC};
	private ExceptionTypes type;
	
	public MessageFormatException() {
		super();
		type = ExceptionTypes.UnDefined;
	}

	public MessageFormatException(String message) {
		super(message);
		type= ExceptionTypes.UnDefined;
	}
	
	/**
	 * The raw text is appended in brackets; type tells callers which field failed to parse.
	 */
	public MessageFormatException(String message, String toDecode, ExceptionTypes type) {
		super("Message format error: \r\n" + message + " [" + toDecode + "]");
		this.type = type;
	}
	
	public ExceptionTypes getType() {
		return type;
	}
}
