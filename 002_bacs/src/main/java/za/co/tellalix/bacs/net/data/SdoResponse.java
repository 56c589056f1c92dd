/*
 * Models an SDO response that carries an ack/nack flag alongside the field data it inherits from
 * Sdo. The flag gates two steps: field definitions are copied in, and incoming bytes are decoded,
 * only when the response is acked. SdoHelper.createSdoResponse copies the definition's fields
 * first and then calls fromByteArray, so decoding has fields to fill.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

import za.co.tellalix.tools.LharLogger;

/**
 * Represents an SDO response sent out over the net.
 * 
 *
 */
public class SdoResponse extends Sdo
{
    private static LharLogger logger = new LharLogger( SdoResponse.class );

    /**
     * The ack or nack indicator value
     */
    private boolean acked;

    public SdoResponse()
    {
    }

    public SdoResponse( String description, int index, int totalBytes, boolean acked )
    {
        super( description, index, totalBytes, false );
        this.acked = acked;
    }

    /**
     * @return the acked
     */
    public boolean isAcked()
    {
        return acked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fromByteArray( int[] redsBytes ) throws DataObjectCodingException
    {
        if (getDescription().equals( "Low Pressure Motor Position"))
        {
            int i=5;
            i++;
        }
       
        
        // A nack returns false at once, without decoding, and its fields stay as they were.
        if ( isAcked() )
        {   
            getIndex();
            
            if ( super.fromByteArray( redsBytes ) )
            {
                acked = false;
                return true;
            } 
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createCopyOfFields( List<DataField> fields )
    {
        // An unacked response gets no field list, so a later decode has nothing to fill.
        if ( isAcked() )
        {   
            super.createCopyOfFields( fields );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFullDetailString()
    {
        return getResponsePropertiesString() + " " + fields.getFieldNamesWithValues();
    }
    
    /**
     * @return A string detailing the SDO response properties.
     */
    public String getResponsePropertiesString()
    {
        String ackStr = "Acked";
        if ( !acked )
        {
            ackStr = "Not Acked";
        }

        // For an acked response this gives "Sdo-rsp:  <base text> response, Acked,", with the
        // trailing comma kept.
        return String.format( "Sdo-rsp:  %s response, %s,", super.toString(), ackStr );
    }

    @Override
    public String toString()
    {        
        return getResponsePropertiesString();
    }
}
