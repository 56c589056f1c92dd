package za.co.tellalix.bacs.net.hw.usb;

public class SerialConnectionException extends Exception{

	public enum Type{
		InUse,
		NoSuchPort,
		Io,
		Closed
	}
	private Type type;

	public SerialConnectionException(String text, Type ptype){
		super(text);
		type = ptype;		
	}
	public SerialConnectionException(String text) {
		super(text);
	}
	public SerialConnectionException() {
		super();
	}
	/**
	 * Returns null when the exception was built with the one-argument or no-argument constructor.
	 */
	public Type getType() {
		return type;
	}

}
