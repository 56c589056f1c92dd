package za.co.tellalix.bacs.net.hw.usb;

/**
 * A text sink that can either grow by appending or be fully replaced.
 */
public interface Console {
	/**
	 * append a string to the end of what is already here
	 * @param pText
	 */
	void appendText(String pText);
	/**
	 * replace all content of the console with the new string
	 * @param pText
	 */
	void setText(String pText);
}
