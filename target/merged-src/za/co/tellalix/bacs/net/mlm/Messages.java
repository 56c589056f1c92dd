package za.co.tellalix.bacs.net.mlm;

import java.io.UnsupportedEncodingException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages 
{
	private static final String BUNDLE_NAME = "za.co.tellalix.bacs.net.mlm.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() 
	{
	}

	public static String getString(String key) 
	{
		try 
		{
			String stringKey = RESOURCE_BUNDLE.getString(key);
			
			try	
			{
				// Re-decodes the value as UTF-8, for a bundle whose UTF-8 text was read as
				// ISO-8859-1.
				String utf8 = new String(stringKey.getBytes("ISO-8859-1"), "UTF-8");
				return utf8;
			} catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
				return '!' + key + '!';
			} 
		} 
		catch (MissingResourceException e) 
		{
			// A missing key yields the key wrapped in '!', e.g. "!title!", instead of an
			// exception.
			return '!' + key + '!';
		}
	}
}
