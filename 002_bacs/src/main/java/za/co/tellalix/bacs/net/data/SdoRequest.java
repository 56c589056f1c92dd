package za.co.tellalix.bacs.net.data;

import java.util.List;

/**
 * The write and responseRequired flags pick the command code used for encoding. The write flag
 * also decides whether field values are carried at all.
 */
public class SdoRequest extends Sdo
{
    private boolean write;
    private boolean responseRequired;
    
    public SdoRequest()
    {
    }

    public SdoRequest( String description, int index, int totalBytes, boolean write, boolean responseRequired )
    {
        super( description, index, totalBytes, false );
        this.write = write;
        this.responseRequired = responseRequired;
    }
    
    public SdoRequest( Sdo sdo, boolean write, boolean responseRequired )
    {
        // Delegation must come first, because createCopyOfFields checks write, which this(...) has
        // just set.
        this(sdo.getDescription(), sdo.getIndex(), sdo.getTotalBytes(), write, responseRequired);
        createCopyOfFields( sdo.fields );
    }

    /**
     * @return the write
     */
    public boolean isWrite()
    {
        return write;
    }

    /**
     * @return the responseRequired
     */
    public boolean isResponseRequired()
    {
        return responseRequired;
    }

    /**
     * @param write the write to set
     */
    public void setWrite( boolean write )
    {
        this.write = write;
    }

    /**
     * @param responseRequired the responseRequired to set
     */
    public void setResponseRequired( boolean responseRequired )
    {
        this.responseRequired = responseRequired;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createCopyOfFields( List<DataField> fields )
    {
        // Only copy the fields of the request if it is a write request.
        // A read request only has the SDO header in its SDO section, no valid field values.
        if ( isWrite() )
        {
            super.createCopyOfFields( fields );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFieldValues( DataObject fromDataObject )
    {
        // Only copy the fields of the request if it is a write request.
        // A read request only has the SDO header in its SDO section, no valid field values to copy.
        if ( isWrite() )
        {
            super.copyFieldValues( fromDataObject );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataObject copyOf()
    {
        // Flags go in through the constructor before createCopyOfFields, so a copy of a read
        // request again gets no fields.
        SdoRequest sdoRequest = new SdoRequest( getDescription(), getIndex(), getTotalBytes(), write, responseRequired );
        sdoRequest.createCopyOfFields(fields);
        sdoRequest.compareLevel = compareLevel;
        sdoRequest.application = application;
        return sdoRequest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toByteArray()
    {
        byte[] result;
        
        // Three of the four flag combinations map to a command. A read without response has none
        // and throws.
        if (responseRequired && write )
        {
            result = super.toByteArray( CMD_WRITE_WITH_RESPONSE );
        }
        else if (responseRequired && !write )
        {
            result = super.toByteArray( CMD_READ_WITH_RESPONSE );
        }
        else if (!responseRequired && write )
        {
            result = super.toByteArray( CMD_WRITE_NO_RESPONSE );
        }
        else
        {
            throw  new IllegalStateException("Cannot convert to byte array for read with no responce");
        }
        
        return result;
    }
    
    /**
     * @return The SDO contents without the header.
     */
    public byte[] getBytesNoHeader()
    {
        byte[] data = toByteArray();

        // Drops the first two bytes of the encoding, e.g. 10 encoded bytes give 8. Like
        // toByteArray, this throws for a read request without response.
        byte[] result = new byte[data.length - 2];
        System.arraycopy( data, 2, result, 0, result.length );

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFullDetailString()
    {
        return getRequestPropertiesString() + " " + fields.getFieldNamesWithValues();
    }
    
    /**
     * @return A string detailing the SDO request properties.
     */
    public String getRequestPropertiesString() 
    {
        String wrte = "write";
        if (!write)
        {
            wrte = "read";
        }

        String resp = "response required";
        if (!responseRequired)
        {
            resp = "response not required";
        }

        return String.format( "Sdo-req:  %s %s request, %s", super.getNameWithIndex(), wrte, resp );
    }

    @Override
    public String toString()
    {
        return getRequestPropertiesString();
    }
}
