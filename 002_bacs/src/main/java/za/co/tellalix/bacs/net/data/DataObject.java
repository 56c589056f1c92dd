/*
 * Provides the base for protocol data objects that own an ordered DataFieldList. It decodes
 * little-endian byte payloads into those fields, and reads and writes field values by 1-based
 * index through a type switch over the concrete field classes. It also copies or compares field
 * values position by position and renders text summaries. Subclasses supply copyOf. Static helpers
 * convert between signed bytes and the 0..255 int arrays used on the decoding path.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.LharLogger;

public abstract class DataObject implements DisplayHelper {

    private static LharLogger logger = new LharLogger(DataObject.class);
    @XmlElement(required = true)
    protected String description;
    @XmlElement(required = true)
    public NetworkCompareMessage.Type compareLevel = NetworkCompareMessage.Type.Ignore;
    /**
     * The protected no-arg constructor leaves this null, so it must be assigned before any field
     * method runs.
     */
    @XmlElement(required = false, name = "datafield")
    public DataFieldList fields;
    //TODO remove:

    @XmlTransient
    public Boolean wasUpdated = null;

    public int getFieldCount() {

        return fields.size();
    }

    public DataField getFieldByIndex(int index) {

        // Accepts 1 through the field count and returns null above it; with three fields, index 3
        // gives the last field and 4 gives null.
        if (fields.size() >= index) {
            // 1 based
            return fields.getFieldByIndex(index);
        }
        else {
            return null;
        }
    }

    public DataField getFieldByArrayIndex(int index) {

        return fields.getFieldByArrayIndex(index);
    }

    public String getDescription() {

        return description;
    }

    public DataObject(String description) {

        super();
        this.description = description;
        fields = new DataFieldList();
    }

    protected DataObject() {

    }

    public void addField(DataField dataField) {

        if (dataField != null) {
            fields.add(dataField);
        }
    }

    public void copyFieldValues(DataObject dataObject) {

        @SuppressWarnings("rawtypes")
        List<DataField> otherList = dataObject.fields;

        // Copies values position by position up to the shorter list, so surplus fields on either
        // side are left untouched.
        for (int i = 0; i < otherList.size(); i++) {
            if (fields.size() > i) {
                fields.get(i).updateValue(otherList.get(i));
            }
        }
    }

    /**
     * clones the original list and adds it to this one's list
     *
     * @param list
     */
    public void createCopyOfFields(List<DataField> list) {

        // Appends the copies after any existing fields rather than replacing them.
        for (DataField d : list) {

            fields.add(d.copyOf()); //clone the contents
        }
    }

    /**
     * Create copy of this instance.
     *
     * @return the copy
     */
    public abstract DataObject copyOf();

    /**
     * Decodes fields in list order from one shared buffer. Returns true when the payload is too
     * short for a field, and false when every field was decoded.
     */
    public boolean fromByteArray(int[] b) throws DataObjectCodingException {

        //convert bytes to signed if neccessary TODO!! fix this!!!
        byte[] signBytes = new byte[b.length];
        for (int c = 0; c < b.length; c++) {
            // The cast keeps the low eight bits, so 200 becomes -56 while its bit pattern is
            // preserved.
            signBytes[c] = (byte) b[c];
        }
        ByteBuffer bufferIn = ByteBuffer.wrap(signBytes);
        // Little-endian order reads multi-byte values least significant byte first, e.g. bytes
        // 0x34 0x12 give 0x1234.
        bufferIn.order(ByteOrder.LITTLE_ENDIAN); // Important!
        int index = 1;
        for (DataField field : fields) {

            // A field fits when offset plus size is within the payload. With five bytes, a field
            // at offset 4 of size 2 needs 6, so decoding stops and that field and all later ones
            // keep their old values.
            if (field.getSize() + field.getOffset() <= b.length) {
                field.decode(bufferIn);
                index++;
            }
            else {
                String message = String.format("Not enough data to decode %s '%s' - DataField '%s', Index '%s', Size '%d', Offset '%d', BufferSize '%d'", this.getClass().getSimpleName(), getDescription(), field.getDescription(), index, field.getSize(), field.getOffset(), b.length);
                logger.writeInfo(message);
                return true;
            }
        }
        // all ok
        return false;
    }

    /**
     * Get field value by 1 based index.
     *
     * @param <T>
     * @param index
     * @return the field value
     */
    @SuppressWarnings("unchecked")
    public <T> T getFieldValueAtIndex(int index) {

        return (T) getFieldValueAtArrayIndex(index - 1);
    }

    /**
     * Get field value by 0 based index.
     *
     * @param <T>
     * @param index
     * @return the field value
     */
    private <T> T getFieldValueAtArrayIndex(int index) {

        Object obj = null;
        DataField field;
        try {

            // An index at or past the end returns null; a negative index throws inside get, which
            // is caught and also gives null.
            if (fields.size() <= index) {
                return null;
            }
            field = fields.get(index);
        }
        catch (IndexOutOfBoundsException x) {
            return null;
        }
        // Each field type yields its own value form, with TimeField giving its time as text; an
        // unhandled type is logged and gives null.
        if (field != null) {
            if (field instanceof BitField) {
                obj = ((BitField) field).gextValueObj();
            }
            else if (field instanceof IntField) {
                obj = ((IntField) field).getIntValue();
            }
            else if (field instanceof RealField) {
                obj = ((RealField) field).getRealValue();
            }
            else if (field instanceof StringField) {
                obj = ((StringField) field).getStringValue();
            }
            else if (field instanceof RawField) {
                obj = ((RawField) field).gextRawValue();
            }
            else if (field instanceof BcdField) {
                obj = ((BcdField) field).getBcdStrValue();
            }
            else if (field instanceof TimeField) {
                obj = ((TimeField) field).getData().getTime().toString();
            }
            else {
                logger.writeSevere("Please implement");
            }

        }
        else {
            logger.writeSevere("Could not locate data field.  size " + fields.size() + " index " + index);
        }
        // The unchecked cast defers any type mismatch to the caller's assignment, where it
        // surfaces as a ClassCastException.
        @SuppressWarnings("unchecked")
        T object = (T) obj;

        return object;
    }

    /**
     * Set field value by 1 based index.
     *
     * @param index
     * @param val
     */
    public void setFieldValueAtIndex(int index, Object val) {

        setFieldValueAtArrayIndex(index - 1, val);
    }

    /**
     * Set field value by 0 based index.
     *
     * @param index
     * @param val
     */
    private void setFieldValueAtArrayIndex(int index, Object val) {

        // Any exception is caught and logged instead of propagating, e.g. a negative index, a null
        // for a numeric field, or an Integer given to a RealField failing the cast to double.
        try {
            String error = "Could not locate data field.  size " + fields.size() + " index " + index;
            if (index < fields.size()) {
                DataField field = fields.get(index);
                if (field != null) {
                    if (field instanceof BitField) {
                        ((BitField) field).getData().sextValueWithOptionValue(val);
                    }
                    else if (field instanceof IntField) {
                        ((IntField) field).setIntValue((int) val);
                    }
                    else if (field instanceof RealField) {
                        ((RealField) field).setDoubleValue((double) val);
                    }
                    else if (field instanceof StringField) {
                        ((StringField) field).setStringValue((String) val);
                    }
                    else if (field instanceof RawField) {
                        ((RawField) field).sextRawValue((LharByteArray) val);
                    }
                    else if (field instanceof BcdField) {
                        ((BcdField) field).getData().sextValue(val + "");
                    }
                    else if (field instanceof TimeField) {
                        ((TimeField) field).getData().sextValue((String) val);
                    }
                    else {
                        logger.writeSevere("Please implement: " + val.getClass());
                    }
                }
                else {
                    logger.writeSevere(error);
                }
            }
            else {
                logger.writeSevere(error);
            }
        }
        catch (Exception x) {
            String s = String.format("Problem setting field at index '%d' with value '%s' for sdo '%s'", index, val, this.getDescription());
            logger.writeSevere(s + ", " + x.getMessage());
        }

    }

    /**
     * True only when every field is flagged as mapped to a PDO; an empty list also gives true.
     */
    public boolean isSdoMappedToPdo() {

        for (DataField f : fields) {
            if (!f.isMappedToPdo) {
                return false;
            }
        }
        return true;
    }

    /**
     * With fieldsOnly false the description is prefixed, giving e.g. "Pump,  'a'=1", because each
     * field entry starts with a space.
     */
    public String getNameWithFields(boolean fieldsOnly) {

        String s = fields.getFieldNamesWithValues();
        if (fields.size() == 0) {
            s = description + ", " + "Fields -> none";
        }

        if (fieldsOnly == false) {
            s = String.format("%s, %s", description, s);
        }
        else {
            s = String.format("%s", s);
        }

        return s;
    }

    @Override
    public String toFullDetailString() {

        return getNameWithFields(false);
    }

    public String toFullDetailStringShort() {

        return getNameWithFields(true);
    }

    @Override
    public String toString() {

        return super.toString();
    }

    /**
     * Masks each byte to 0..255, so -1 becomes 255; null input throws NullPointerException with
     * message bytes.
     */
    public static int[] toIntArray(byte[] b) {
        if (b == null) {
            throw new NullPointerException("bytes");
        }
        int[] res = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            res[i] = b[i] & 0xFF;
        }
        return res;

    }

    /**
     * Keeps the low eight bits of each int, so 255 becomes -1 and 256 becomes 0.
     */
    public static byte[] toByteArray(int[] bytes) {
        byte[] todo = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            todo[i] = (byte) (bytes[i] & 0xFF);

        }
        return todo;
    }

    public void setOwnerSdoAndNodeOnDatafields(int ownerSdo, String node) {

        fields.setOwnerSdoAndNode(ownerSdo, node);

    }

    /**
     * Compares fields by position using their data's toString text. A DataObject with fewer fields
     * is unequal, fields past this object's count are not checked, and non-DataObject arguments
     * give false.
     */
    public boolean equals(Object obj) {

        boolean ret = true;
        if (obj instanceof DataObject) {
            DataObject d = (DataObject) obj;
            for (int i = 0; i < fields.size(); i++) {
                DataField f1 = null;
                if (fields.size() > i) {
                    f1 = fields.get(i);
                }
                DataField f2 = null;
                if (d.fields.size() > i) {
                    f2 = d.fields.get(i);
                }

                if (f1 != null && f2 != null) {
                    if (!f1.getData().toString().equals(f2.getData().toString())) {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        }
        else {
            ret = false;
        }
        return ret;

    }

    /**
     * Get index by name and is not mapped to sdo
     *
     * @return 1 based index, or -1 if not found
     */
    public int getFieldByNameAndIsNotMappedToSdo(String name) {

        // The counter starts at 1 so the returned position matches the 1-based getters; fields
        // flagged as mapped are skipped.
        int w = 1;
        for (DataField f : fields) {
            if (!f.isMappedToPdo && f.getDescription().equals(name)) {
                return w;
            }
            w++;
        }
        return -1;
    }

}
