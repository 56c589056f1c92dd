/*
 * Translates between a field's raw bit pattern and a table index. decode shifts the packed word by
 * the bit offset, masks it, and stores the matching table position in the data object. gextValue
 * returns the table entry at that stored position.
 */
package za.co.tellalix.bacs.net.data;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;

public class LookupBitField extends BitField
{
    @XmlElement(required=true)
    private int[] encodedValues;

    public LookupBitField(String description, int offset, int size, boolean readOnly, BitData data, int bitoffset,
                          int[] encodedValues)
    {
        super(description, offset, size, readOnly, data, bitoffset);
        this.encodedValues = encodedValues;
    }

    @SuppressWarnings("unused")
    private LookupBitField()
    {
    }

    @Override
    public Integer gextValue()
    {
        // Throws if the stored index falls outside the table, for example 3 with a three-entry
        // table.
        return this.encodedValues[super.getData().gextValue().intValue()];
    }

    @Override
    public void decode(int multiBitValue)
    {
        int shifted = multiBitValue >> getBitoffset();
        int maskedValue = getData().maskValue(shifted);
        // The stored value stays unchanged when nothing matches. With duplicate entries, the last
        // matching index wins.
        for (int i = 0; i < encodedValues.length; i++)
        {
            if (encodedValues[i] == maskedValue)
            {
                ((BitData) getData()).value = i;
            }
        }
    }

    @Override
    public LookupBitField copyOf()
    {
        // The table is copied so the copy and the original never share one array.
        LookupBitField lookupBitField = new LookupBitField(getDescription(), getOffset(), getSize(), isReadOnly(),
                                                           (BitData) getData().copyOf(), getBitoffset(),
                                                           Arrays.copyOf(encodedValues, encodedValues.length));
        return lookupBitField;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

}
