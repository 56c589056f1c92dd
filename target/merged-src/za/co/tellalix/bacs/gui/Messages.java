package za.co.tellalix.bacs.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Use this class to manage resource bundle
 */
public class Messages {

	private static final String BUNDLE_NAME = "za.co.tellalix.bacs.gui.messages";

	/**
	 * Loaded once when the class is first used; a missing bundle makes class initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}
	/**
	 * @param key String
	 * @return the localized text, or the key between '!' when it is missing
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Example: a missing key "X.0" is shown as "!X.0!".
			return '!' + key + '!';
		}
	}
}
