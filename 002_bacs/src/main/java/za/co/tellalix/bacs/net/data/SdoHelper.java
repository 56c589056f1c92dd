package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import za.co.tellalix.bacs.net.mlm.NodeType;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

/**
 * Static lookups over the shared data description. Every method reads mlmDataDescription, so
 * results follow whatever setMlmDataDescription last installed.
 */
public class SdoHelper
{
    static LharLogger logger = new LharLogger(SdoHelper.class);
    
    public static MlmDataDescription mlmDataDescription = new MlmDataDescription();
    
    /**
     * Read only by setMlmDataDescription. It must be true before that call for the setpoint
     * relabelling to run.
     */
    public static boolean isInMlm12Mode = false;


    /**
     * Reads the text of the first child of the first element named sTag. An element with no child
     * node yields an empty string.
     */
    private static String getTagValue(String sTag, Element eElement)
    {
        Node nlNode = eElement.getElementsByTagName(sTag).item(0).getChildNodes().item(0);
        String result;
        if ( nlNode == null )
        {
            result = "";
        } else
        {
            result = nlNode.getNodeValue();
        }
        return result;
    }

    /**
     * Returns the SDO definition for given index.
     * 
     * @param typeCode
     *            The type code for SDO
     * @param sdoIndex
     *            The index for the SDO desired
     * @return The SDO definition
     */
    public static Sdo getSdo( int typeCode, int sdoIndex )
    {
        // Returns null when the type has no SDO with sdoIndex.
        return getValidSdo(getNodeTypeDef( typeCode ).getSdoList(), sdoIndex);
    }
    
    public static DataField getDataField(int typeCode, int sdoIndex, int fieldIndex)
    {
        return getValidSdo(getNodeTypeDef( typeCode ).getSdoList(), sdoIndex).fields.getFieldByIndex( fieldIndex );
    }

    /**
     * Creates a SDO request object. The fields within the SDO is populated
     * according to the given sdoIndex from the SdoList. 
     * 
     * @param typeCode
     *            The type code for the SDO desired.
     * @param sdoIndex
     *            The index for the SDO desired
     * @param write
     *            A write attribute true or false
     * @param responseRequired
     *            A responce required attribute, true or false
     * @param bytes
     *            The bytes as received from serial line.
     * @return A fully populated SdoRequest.
     * @throws DataObjectCodingException If cannot unmarhal from bytes. 
     */
    public static Sdo createSdoRequest(int typeCode, int sdoIndex, boolean write, boolean responseRequired, int[] bytes) throws DataObjectCodingException
    {
        Sdo sdoResult;
        // An index missing from the type's SDO list still yields a request: a placeholder named
        // Unknown, sized to the received bytes, with the bytes left undecoded.
        NodeTypeDef nodeTypeDef = getNodeTypeDef(typeCode);
        Sdo dataDscrItem = nodeTypeDef == null ? null : getValidSdo(nodeTypeDef.getSdoList(), sdoIndex);
        if ( dataDscrItem == null )
        {
            logger.writeWarning(String.format("Could not locate Sdo (Request) index [%d] for type-%d: write->%b rspnReqrd->%b in XML", sdoIndex, typeCode, write, responseRequired));
            sdoResult = new SdoRequest("Unknown", sdoIndex, bytes.length, write, responseRequired);
        } else
        {
            // The SdoRequest constructor copies field definitions only for writes, so a read
            // request has no fields for fromByteArray to fill.
            SdoRequest sdoRequest = new SdoRequest(dataDscrItem, write, responseRequired);
            sdoRequest.fromByteArray(bytes);
            sdoResult = sdoRequest;
        }
        return sdoResult;
    }

    /**
     * Creates a SDO response object. The fields within the SDO is populated according
     * to the given sdoIndex from the SdoList.
     * 
     * @param typeCode
     *            The type code for SDO
     * @param sdoIndex
     *            The index of the SDO
     * @param acked
     *            Whether it is an ack or a nack ?
     * @param bytes
     *            The bytes as received from serial line.
     * @return Populated SdoResponse object.
     * @throws DataObjectCodingException 
     *             If cannot unMarhal from given bytes. 
     */
    public static Sdo createSdoResponse( int typeCode, int sdoIndex, boolean acked, int[] bytes ) throws DataObjectCodingException
    {
        Sdo result;

        // An unknown typeCode is handled here the same way as an unknown index.
        NodeTypeDef nodeTypeDef = getNodeTypeDef( typeCode );
        Sdo dataDscrItem = null;

        if ( nodeTypeDef != null )
        {
            dataDscrItem = getValidSdo( nodeTypeDef.getSdoList(), sdoIndex );
            
        }

        if ( dataDscrItem == null )
        {
            // The placeholder keeps the received length but decodes nothing.
            result = new SdoResponse( "Unknown", sdoIndex, bytes.length, acked );
        } else
        {
        	if (typeCode==10 && sdoIndex==8)
        	{
        		int a = 5;
        	}
        	if (typeCode==11)
        	{
        		int b = 6;
        	}
        	
        	
            SdoResponse sdoResponse = new SdoResponse( dataDscrItem.getDescription(), sdoIndex, bytes.length, acked );
            // Fields must be copied before fromByteArray fills them. For a nack, the SdoResponse
            // override copies nothing.
            sdoResponse.createCopyOfFields(dataDscrItem.fields);
            sdoResponse.fromByteArray( bytes );
            result = sdoResponse;
        }

        return result;
    }

    /**
     * Returns null for an unknown typeCode. Each group holds SDOs in the order of its index list.
     * An index absent from sdoList adds a null entry rather than being skipped.
     */
    public static List<SdoGroup> createSdoGroupList(int typeCode, List<Sdo> sdoList)
    {
    	List<SdoGroup> groupList = null;
    	
    	NodeTypeDef nodeTypeDef = getNodeTypeDef( typeCode );
    	
    	if (nodeTypeDef != null)
    	{
    		groupList = new ArrayList<SdoGroup>();
    		for (SdoGroupDef sdoGroupDef : nodeTypeDef.getSdoGroupDefList())
    		{
    			SdoGroup sdoGroup = new SdoGroup(sdoGroupDef.getName());
    			int[] indexes = sdoGroupDef.getSdoIndexList();
    			for (int i=0; i< indexes.length; i++)
    			{
    				Sdo sdo = getValidSdo(sdoList, indexes[i]);
    				sdoGroup.addSdo(sdo);
    			}
    			groupList.add(sdoGroup);
    		}
    	}
    	return groupList;
    }

    /**
     * Linear scan returning the first definition with this type code, or null if there is none.
     */
    public static NodeTypeDef getNodeTypeDef( int typeCode )
    {
        NodeTypeDef result = null;
        for(NodeTypeDef nodeTypeDef: mlmDataDescription.nodeTypeDefList)
        {
            if ( nodeTypeDef.getTypeCode() == typeCode)
            {
                result = nodeTypeDef;
                break;
            }
        }
        
        return result;
    }

    /**
     * Copy the SDO list.
     * 
     * @param fromSdoList
     *            List to copy from.
     * @param toSdoList
     *            List to copy to.
     */
    public static void copySdoList( List<Sdo> fromSdoList, List<Sdo> toSdoList )
    {
        // Existing contents of toSdoList are discarded. Each source SDO is added as its copyOf
        // result, not by reference.
        if ( toSdoList == null )
        {
            toSdoList = new ArrayList<Sdo>();
        } else
        {
            toSdoList.clear();
        }

        for ( Sdo dataDscrItem : fromSdoList )
        {
            toSdoList.add( (Sdo) dataDscrItem.copyOf() );
        }
    }

    /**
     * Creates a new SdoList
     * 
     * @param typeCode
     *            The type code for the SDOs
     * @return The created SdoList
     */
    public static SdoList createSdoList( int typeCode )
    {
        // Stays null when typeCode has no definition.
        SdoList sdoList = null;

        NodeTypeDef dataDscrList = getNodeTypeDef( typeCode );
        if ( dataDscrList != null )
        {
            sdoList = dataDscrList.getCopyOfSdoList();
        }

        return sdoList;
    }

    /**
     * Check if the SDO exists in the SDO list.
     * 
     * @param dataDscrList
     *            List to search.
     * @param sdoIndex
     *            The index of the SDO
     * @return The SDO, or null if not found in list.
     */
    public static Sdo getValidSdo( List<Sdo> dataDscrList, int sdoIndex )
    {
        // Returns the first SDO whose index matches. Returns null for no match or an empty list.
        Sdo result = null;
        for ( Sdo dataDscrItem : dataDscrList )
        {
            if ( dataDscrItem.getIndex() == sdoIndex )
            {
                result = dataDscrItem;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the data field in the SDO list for an SDO and data field index.
     * 
     * @param sdolist
     *            The SDO list to search.
     * @param sdoIndex
     *            Index of the SDO.
     * @param fieldIndex
     *            Index of the field within the SDO.
     * @return The data field within the SDO.
     */
    public static DataField getSdoListField( List<Sdo> sdolist, int sdoIndex, int fieldIndex )
    {
        DataField result = null;
        Sdo dataDscrItem = getValidSdo( sdolist, sdoIndex );
        // fieldIndex counts from 1: fieldIndex 1 reads fields.get(0). A value past the field count
        // throws IllegalStateException.
        if ( fieldIndex - 1 < dataDscrItem.fields.size() )
        {
            return dataDscrItem.fields.get( fieldIndex - 1 );
        } else
        {
            throw new IllegalStateException( "Sdo Field index [" + fieldIndex + "] not found" );
        }
    }

    
    
    /**
     * Checks if the node object for the given typeCode exists within the data
     * description xml.
     * 
     * @param typeCode
     *            The typeCode to check for
     * @return True if exists, false otherwise.
     */
    public static boolean doesNodeTypeDefExist( int typeCode )
    {
        // Uses the same match rule as getNodeTypeDef, answering only whether a definition exists.
        for ( int nodeIndex = 0; nodeIndex < mlmDataDescription.nodeTypeDefList.size(); nodeIndex++ )
        {
            if ( mlmDataDescription.nodeTypeDefList.get(nodeIndex).getTypeCode() == typeCode )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the node object for the given nodeType enum value exists within
     * the data description xml.
     * 
     * @param nodeType
     *            The node type enum value to use for checking.
     * @return True if exists, false otherwise.
     */
    public static boolean doesNodeTypeDefExist( NodeType.NodeTypes nodeType )
    {
        // Converts the enum to its numeric type code and delegates.
        return doesNodeTypeDefExist( NodeType.getTypeCodeNumber( nodeType ) );
    }

    public static void saveSdoList( String filename )
    {
        // Writes only the node type definitions, not the whole description.
        LharXmlSerializer.save( filename, mlmDataDescription.nodeTypeDefList );
    }

    /**
     * @return the mlmDataDescription
     */
    public static MlmDataDescription getMlmDataDescription()
    {
        return mlmDataDescription;
    }

    /**
     * @param mlmDataDescription
     *            the mlmDataDescription to set
     */
    public static void setMlmDataDescription( MlmDataDescription mlmDataDescription )
    {
        SdoHelper.mlmDataDescription = mlmDataDescription;
        
        // Edits field definitions inside the newly installed description in place, so every later
        // lookup and copy sees the new labels. It runs once per installed description.
        if (isInMlm12Mode)
        {        
            // Relabel the first two fields of SDO 11 for node types 8 and 7 and reset their coding
            int typeCode = 5;
            Sdo  dataDscrItem = SdoHelper.mlmDataDescription.nodeTypeDefList.getFromNodeType( 8 ).getSdoList().getSdoByIndex( 11 );
            // The casts assume the first two fields of this SDO are RealFields. Any other field
            // type throws ClassCastException.
            RealField field1 = ((RealField)dataDscrItem.getFieldByArrayIndex( 0 ));
            field1.sextDescription( "Setpoint1" );
            field1.sextCodingScale( 1.0 );
            field1.sextCodingOffset( 0 );
            
            RealField field2 = ((RealField)dataDscrItem.getFieldByArrayIndex( 1 ));
            field2.sextDescription( "Setpoint2" );
            field2.sextCodingScale( 1.0 );
            field2.sextCodingOffset( 0 );
            
            dataDscrItem = SdoHelper.mlmDataDescription.nodeTypeDefList.getFromNodeType( 7 ).getSdoList().getSdoByIndex( 11 );
            field1 = ((RealField)dataDscrItem.getFieldByArrayIndex( 0 ));
            field1.sextDescription( "Setpoint1" );
            field1.sextCodingScale( 1.0 );
            field1.sextCodingOffset( 0 );
            
            field2 = ((RealField)dataDscrItem.getFieldByArrayIndex( 1 ));
            field2.sextDescription( "Setpoint2" );
            field2.sextCodingScale( 1.0 );
            field2.sextCodingOffset( 0 );
        }
    }


    /**
     * The list of neck sizes available according to the data description xml.
     * These sizes are encoded in properties of a BitData object used in the definition
     * of a field within a given SDO of a node type def.
     * @return The neck sizes found in the xml.
     */
    public static String[] getNeckSizes()
    {
        // Only getFanCoilValveModes checks for a missing SDO. Here a missing SDO ends in a
        // NullPointerException.
        return ((BitData)getMlmDataDescription().nodeTypeDefList.getFromNodeType( 10 ).getSdoList().getSdoByIndex( 8 ).getFieldByIndex( 5 ).getData()).getOptions();
    }

    public static String[] getInlineBypassModes()
    {
        return ((BitData)getMlmDataDescription().nodeTypeDefList.getFromNodeType( 9 ).getSdoList().getSdoByIndex( 25 ).getFieldByIndex( 1 ).getData()).getOptions();
    }

    public static String[] getFanCoilValveModes()
    {
        Sdo sdo =  getMlmDataDescription().nodeTypeDefList.getFromNodeType( 4 ).getSdoList().getSdoByIndex( 84 );
        // An absent SDO yields a single "empty" option instead of failing.
        if(sdo != null){
            return ((BitData)sdo.getFieldByIndex( 2 ).getData()).getOptions();
        }else{
            return new String[]{"empty"};
        }
    }
    
    /**
     * Gets the SDO description for the specific SDO type and index.
     * 
     * @param typeCode
     *            The type
     * @param sdoIndex
     *            The index
     * @return The description of the SDO.
     */
    public static String getSdoDescription( int typeCode, int sdoIndex )
    {
        // Returned when either the type or the index is not in the description.
        String result = "SDO Not Found";
        NodeTypeDef nodeTypeDef = getMlmDataDescription().nodeTypeDefList.getFromNodeType(typeCode);
        if ( nodeTypeDef != null )
        {
            Sdo sdo = nodeTypeDef.getSdoList().getSdoByIndex( sdoIndex );
            if ( sdo != null )
            {
                result = sdo.description;
            }
        }
        return result;
    }

}
