/*
 * Implementers give the text that a list filter matches against.
 */
package za.co.tellalix.tools;

/**
 * Text by which an object is found in filtered lists.
 */
public interface FilterString {
	String getFilterString();
}
