package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharLogger;

/**
 * Holds a {@link String} in the data field of a data field within an SDO.
 * 
 *
 */
public class StringData extends Data<String>
{
	private static LharLogger logger = new LharLogger(StringData.class);
	
	/**
	 * Both length bounds are marked required for XML binding.
	 */
	@XmlElement(required=true)
    private int minLength;

	@XmlElement(required=true)
	private int maxLength;

	/**
	 * Creates a StringData object.
	 * 
	 * @param initialValue The {@link String} to hold.
	 * @param minLength The minimum length of value the string can be.
	 * @param maxLength The maximum length of value the string can be.
	 * @param formatString The format string to use when formatting the data as a string.
	 */
	public StringData(String initialValue, int minLength, int maxLength, String formatString)
	{
		super(initialValue);
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.formatString = formatString;
	}
	
	/**
	 * Instantiation required for XML Binding.
	 */
	public StringData()
	{
	}

	/**
	 * Constructs a new StringData wrapping the given String.
	 * @param value The value to encapsulate.
	 * 
     * @param minLength The minimum length of value the string can be.
	 * @param maxLength The maximum length of value the string can be.
	 */
	public StringData(String value, int minLength, int maxLength)
	{
		// This constructor does not set formatString.
		super(value);
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

    public int getMinLength()
    {
        return minLength;
    }
	
	public int getMaxLength()
    {
        return maxLength;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sextValue(String value) 
	{
		// Stores the value directly, with no check against minLength or maxLength.
		this.value = value;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Data<String> copyOf()
    {
        String fromatStringCopy = formatString + "";
        StringData cpy = new StringData( gextValue(), getMinLength(), getMaxLength(), fromatStringCopy );

        return cpy;
    }

}
