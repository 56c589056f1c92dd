/*
 * Represents a poll as a named data object with three read-only integer fields: loop number, type
 * code and id, each declared with a range of 0 to 15. The getters read these back by field index,
 * and the match method compares them against optional values. The exclusion check and the
 * no-response message are both built on those getters.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.bacs.net.mlm.NodeType;

public class PollDataObject extends DataObject
{
    /**
     * Creates the object with no fields; copyOf relies on this and then fills in copied fields.
     */
    public PollDataObject(String s)
    {
        super(s);
    }

    public PollDataObject(String name, Integer loopNumber, Integer pollingTypeCodeNumber, Integer pollingId)
    {
        super(name);
        // The getters read these fields with getFieldValueAtIndex(1), (2) and (3), so any change
        // to the numbering here must be matched there.
        super.addField(new IntField("Loop Number", 1, 4, true, new IntData(loopNumber, 0, 15, "")));
        super.addField(new IntField("Type Code", 2, 4, true, new IntData(pollingTypeCodeNumber, 0, 15, "")));
        super.addField(new IntField("ID", 3, 4, true, new IntData(pollingId, 0, 15, "")));
    }

    @Override
    public DataObject copyOf() {
    	// Uses the name-only constructor so that the three fields are not built twice;
    	// createCopyOfFields supplies them.
    	PollDataObject copy = new PollDataObject(getDescription());
    	copy.createCopyOfFields(fields);
    	
    	return copy;
    }

    @Override
    public String toFullDetailString() {
        return super.toFullDetailString();
    }

    public int getPollingLoopNumber()
    {
        // The value is cast to Integer and then unboxed, so a null field value throws
        // NullPointerException.
        return (Integer)getFieldValueAtIndex(1);
    }

    public int getPollingTypeCodeNumber()
    {
        return (Integer)getFieldValueAtIndex(2);
    }

    public int getPollingId()
    {
        return (Integer)getFieldValueAtIndex(3);
    }

    /**
     * A null argument matches any value.
     */
    public boolean isLoopNumberAndTypeCodeAndIdEqual(Integer loopNumber, Integer type, Integer id)
    {
        // A non-null Integer is unboxed and compared by value. For example, (null, 13, 2) matches
        // a poll with type 13 and id 2 on any loop.
        boolean b1 = (loopNumber == null || loopNumber == getPollingLoopNumber()) ? true : false;
        boolean b2 = (type == null || type == getPollingTypeCodeNumber()) ? true : false;
        boolean b3 = (id == null || id == getPollingId()) ? true : false;

        boolean result = b1 && b2 && b3;

        if (getDescription().equals("Poll type 15 id 1") && type == 15 && id == 1)
        {
            int ii = 6;
        }

        return result;
    }

    /**
     * Returns false for type code 13 with id 1 or 2, type 14 with id 1 and type 15 with id 1, on
     * any loop; returns true for every other poll.
     */
    public boolean isNotDisplayAndNotUsbAndNotMcu() {
        boolean display1 = isLoopNumberAndTypeCodeAndIdEqual(null, 13, 1);
        boolean display2 = isLoopNumberAndTypeCodeAndIdEqual(null, 13, 2);
        boolean usb = isLoopNumberAndTypeCodeAndIdEqual(null, 14, 1);
        boolean mcu = isLoopNumberAndTypeCodeAndIdEqual(null, 15, 1);

        if (display1 || display2 || usb || mcu) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The type code is turned into text by NodeType, giving a message such as "<type text> <node>
     * did not respond to poll".
     */
    public String toStringWhenNoResponse(String node) {
        int typeCode = getPollingTypeCodeNumber();
        int id = getPollingId();

        String typeString = NodeType.getTypeCodeString(typeCode);

        return String.format("%s %s did not respond to poll", typeString, node);
    }

}
