package za.co.tellalix.tools;

/**
 * Shows a message to the user.
 */
public interface MessageViewer {
	void setMessage(String message);
}
