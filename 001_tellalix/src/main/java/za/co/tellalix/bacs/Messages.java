/*
 * Looks up user-visible texts by key in one resource bundle, loaded when the class is first used;
 * a missing key returns the key between exclamation marks instead of throwing.
 */
package za.co.tellalix.bacs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the main and project windows, from the bundle za.co.tellalix.bacs.messages.
 */
public class Messages {

	private static final String BUNDLE_NAME = "za.co.tellalix.bacs.messages"; //$NON-NLS-1$

	/**
	 * getBundle throws MissingResourceException here, at class initialisation, if the bundle
	 * itself cannot be found.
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
			return '!' + key + '!';
		}
	}
}
