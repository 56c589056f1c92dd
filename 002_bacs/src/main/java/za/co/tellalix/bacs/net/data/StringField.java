package za.co.tellalix.bacs.net.data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import za.co.tellalix.tools.LharLogger;

/**
 * Represents a field of {@link StringData} within a data object.
 * 
 *
 */
public class StringField extends DataField<StringField, StringData>
{
    private static LharLogger logger = new LharLogger( StringField.class );

    public StringField( String description, int offset, int size, boolean readOnly, StringData stringData )
    {
        super( description, offset, size, readOnly, stringData );
    }

    /**
     * Instantiation required for XML Binding.
     */
    public StringField()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringField copyOf()
    {
        // The copy gets its own StringData through StringData.copyOf rather than sharing the data
        // object.
        StringField copy = new StringField( getDescription(), getOffset(), getSize(), isReadOnly(), (StringData) getData().copyOf());

        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode( ByteBuffer bb )
    {
        // Writes at the buffer's current position, not at getOffset, and writes exactly the UTF-8
        // length with no padding. For example, "AB" puts 2 bytes even if getSize is 8.
        String strVal = getStringValue();
        
        try
        {
            bb.put(strVal.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void decode( ByteBuffer bb )
    {
        // Reads exactly getSize bytes starting at getOffset, leaving the position at offset plus
        // size. A buffer shorter than that throws.
        byte[] buf = new byte[getSize()];
        
        bb.position( getOffset() );
        bb.get(buf, 0, getSize());
        
        String resultStr;
        try
        {
            resultStr = new String(buf, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            resultStr = "";
        }

        // trim strips leading and trailing characters up to space, including zero padding. For
        // example, "AB" followed by six zero bytes becomes "AB".
        setStringValue(  resultStr.trim() );
    }

    /**
     * Gets the string value from the StringData
     * 
     * @return string value from StringData
     */
    public String getStringValue()
    {
        return getData().gextValue();
    }
    
    /**
     * Sets the string value held by field.
     * 
     * @param strValue The value to set.
     */
    public void setStringValue(String strValue)
    {        
        getData().sextValue( strValue );
    }
}
