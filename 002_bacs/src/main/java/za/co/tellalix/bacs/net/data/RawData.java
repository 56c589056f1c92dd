/*
 * Holds a byte-array value together with a minimum length, a maximum length and an optional format
 * string, all serialised as JAXB elements. Values can be set only as a byte array; string input is
 * refused. copyOf builds a new instance from the current value, lengths and format.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharLogger;

/**
 * Raw data class.
 */
public class RawData extends Data<LharByteArray>
{
    private static LharLogger logger = new LharLogger(RawData.class);

    @XmlElement(required = true)
    private int minLength;
    @XmlElement(required = true)
    private int maxLength;

    public RawData(LharByteArray value, int minLength, int maxLength, String arrayFormatString)
    {
        super(value);
        this.minLength = minLength;
        this.maxLength = maxLength;
        formatString = arrayFormatString;

    }
    public RawData() {}

    public RawData(LharByteArray value, int minLength, int maxLength) {
        super(value);
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getMinLength() { return minLength; }

    public int getMaxLength() { return maxLength; }

    @Override
    public void sextValue(String value) {
        logger.writeSevere("Raw data can not be set with string!");
    }

    @Override
    public void sextValue(LharByteArray value) {
        super.sextValue(value);
    }

    @Override
    public Data<LharByteArray> copyOf() {
        // Concatenating with "" gives the copy a String even when formatString is null, in which
        // case it becomes the text "null".
        String format = formatString + "";
        LharByteArray a = gextValue();
        RawData copy = new RawData(a, getMinLength(), getMaxLength(), format);

        return copy;
    }

}
