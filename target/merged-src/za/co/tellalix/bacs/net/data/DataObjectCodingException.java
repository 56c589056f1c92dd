package za.co.tellalix.bacs.net.data;

/**
 * Checked; callers of the decoding factory methods must handle or declare it.
 */
public class DataObjectCodingException extends Exception {

    public DataObjectCodingException(String message) {
	super(message);

    }

}
