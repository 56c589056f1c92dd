/*
 * Event describing a data object change, addressed by channel number, type code and id, and
 * carrying the object and its state.
 */
package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;

public class DataObjectEvent extends EventObject {
    private int channelNo;
    private int typeCode;
    private int id;
    
    private DataObject dataObject;
    private DataObjectState dataState;
    
    public DataObjectEvent(Object source, int channelNo, int typeCode, int id, DataObject dataObject, DataObjectState dataState) {
        super(source);
        
        this.channelNo = channelNo;
        this.typeCode = typeCode;
        this.id = id;
        this.dataObject = dataObject;
        this.dataState = dataState;
    }
    
    public DataObject getDataObject() {
        return dataObject;
    }
    
    public int getChannelNo() {
        return channelNo;
    }

    public int getTypeCode() {
        return typeCode;
    }
    
    public int getId() {
        return id;
    }

    public DataObjectState getDataState() {
        return dataState;
    }

    /**
     * Two events concern the same data object when channel, type code and id all match; the object
     * and its state are not compared.
     */
    public boolean isForSameDataObject(DataObjectEvent event) {
        return ((event.getChannelNo() == this.channelNo) 
                && (event.getTypeCode() == this.typeCode)
                && (event.getId() == this.id));
    }
    
    /**
     * Calls toFullDetailString on the data object, so the event must carry a non-null object
     * before it is printed.
     */
    public String toString() {
        return String.format("ch=%d, tc=%d, id=%d, state=%s, do=%s", channelNo, typeCode, id, dataState + "", dataObject.toFullDetailString());
    }
}
