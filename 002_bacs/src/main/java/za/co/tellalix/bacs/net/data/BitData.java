/*
 * Stores a small unsigned integer limited to a given number of bits, optionally paired with a list
 * of option labels. Every Integer set goes through maskValue, so bits above the width are dropped.
 * The option helpers translate between labels and indexes, and one-bit values are exposed as
 * Boolean.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

public class BitData extends Data<Integer>  {
	@XmlElement(required = true) private int numofbits;     // Number of bits for the data
	@XmlElement(required = true)  private String[] options;   // options for values
	@XmlElement(required = true)  private int defaultSelection;
	private static final String[] defaultOptions = {"0", "1"}; // options used for single bit data
	private static final int IS_SINGLE_FIELD_BIT = 1;
	@XmlElement(required = true)  private int mask;
	

	/**
	 * The loop builds a mask of numberOfBits ones: 4 bits gives 0b1111 = 15, and 1 bit gives 1.
	 */
	public BitData(final int numberOfBits, int defaultValue, String[] options) {
		super(defaultValue);
		this.numofbits = numberOfBits;
		this.options = options; 
		this.defaultSelection = defaultValue;
		mask = 0;
		for (int i = 0; i < numberOfBits; i++) {
			mask <<= 1;
			mask |= 1;
		}
		
	}
	/**
	 * Only the width and mask are set here; value and options stay null until assigned.
	 */
	public BitData(final byte numberOfBits) {
		this.numofbits = numberOfBits;
		mask = 0;
		for (int i = 0; i < numberOfBits; i++) {
			mask <<= 1;
			mask |= 1;
		}
	}
	
    public BitData() {
		super();
	}
	
	public BitData(int i) {
		this(IS_SINGLE_FIELD_BIT,i, defaultOptions);
	}
	
	public BitData(boolean b) {
		this(IS_SINGLE_FIELD_BIT, booleanToInt(b), defaultOptions);
	}
	
	public static int booleanToInt(boolean b) {
		return b ? 1 : 0;
	}
	
	public static boolean intToBoolean(int i) {
		return i != 0;
	}
	public void setValue(Boolean b) {
		sextValue(b?1:0);
	}

	public int getNumofbits() {
		return numofbits;
	}
		
	/**
	 * Booleans map to 1 or 0; anything else is matched as text against the option labels.
	 */
	public void sextValueWithOptionValue(Object value) {
		if (value instanceof Boolean) {
			setValue((Boolean)value);
		} else {
			sextValueWithOptionStr(value + ""); // to cover numbers up to boolean values
		}
	}
	public Object gextOptionValue() {
		// One-bit values come back as Boolean, and wider values as their option label.
		if (getNumofbits() == 1) {
			return gextValue() == 1; // boolean
		} else {
			return gextOptionValueStr();
		}
	}
	@Override
	public void sextValue(String value) {
		sextValue(Integer.parseInt(value));
	}
    
	/**
	 * The value becomes the index of the first matching label; with no match the value is left
	 * unchanged.
	 */
	private void sextValueWithOptionStr(String valueStr) { // String
    	String[] tmp = getOptions();
    	for (int i = 0; i < tmp.length; i++) {
    		if (tmp[i].equals(valueStr)) {
    			sextValue(i);
    			break;
    		}
    	}

    }
	
	
	private String gextOptionValueStr() {
		// With no options, or an index past the end of the list, the number itself is returned as
		// text.
		if(options == null || gextValue() >= options.length) {
			int testIndex = 5;
			if(testIndex != 0) // to help run to this code for debugging
				return gextValue() + "";
		}
		return options[gextValue()]; // String
	}

	public String[] getOptions() {
		return options;
	}

	public int getDefaultSelection() {
		return defaultSelection;
	}

	@Override
	public Data copyOf() {
		return new BitData(getNumofbits(), gextValue(), getOptions());
	}
	
	
	public int maskValue(int i) {
		return i&mask;
	}
	
	@Override
	public void sextValue(Integer value) {
		// Masking keeps only the low numofbits bits: with a 1-bit mask, 3 is stored as 1.
		super.sextValue(maskValue(value));
	}
	
	@Override
	public String toString() {
		return this.gextOptionValue() + "";
	}
}
