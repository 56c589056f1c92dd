/*
 * Implementers give a long text form, separate from toString, for detailed log output.
 */
package za.co.tellalix.bacs.net.data;

/**
 * Gives a text with every detail of an object, for logs.
 */
public interface DisplayHelper {

	String toFullDetailString();
}
