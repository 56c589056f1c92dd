package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

/**
 * Custom SDO Array List class.
 * 
 */
public class SdoList extends ArrayList<Sdo>{
    
    /**
     * Returns the first SDO with a matching index, or null. Later duplicates of an index are never
     * returned.
     */
    public Sdo getSdoByIndex(int sdoIndex){
        Sdo result = null;
        for ( Sdo sdo : this )
        {
            if ( sdo.getIndex() == sdoIndex )
            {
                result = sdo;
                break;
            }
        }
        return result;
    }
    
    /**
     * Sets the owner SDO on the DataFeilds in each SDO.
     *  
     * @param nodeName Label name of the and type that the SDO lists is owned by (for reference).
     */
    public void setOwnerSdoAndNodeOnDataFields(String nodeName){
        // Each SDO passes its own index along with the shared nodeName.
        for(Sdo sdo : this){
            sdo.setOwnerSdoAndNodeOnDatafields(sdo.getIndex(), nodeName );
        }
    }
}
