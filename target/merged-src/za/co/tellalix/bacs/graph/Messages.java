package za.co.tellalix.bacs.graph;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up text from the graph message bundle.
 */
public class Messages {
    private static final String BUNDLE_NAME = "za.co.tellalix.bacs.graph.messages"; //$NON-NLS-1$

    /**
     * Loaded once at class initialisation; a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
	{}

    public static String getString(String key)
	{
	try
	    {
	    return RESOURCE_BUNDLE.getString(key);
	    }
						catch (MissingResourceException e)
	    {
						// A missing key yields the key between exclamation marks, e.g. "!title!",
						// instead of an exception.
						return '!' + key + '!';
	    }
	}
}
