/*
 * Maps a RealData value to a 1-, 2- or 4-byte integer in a ByteBuffer using a linear coding.
 * Encoding computes round((raw − codingOffset) × codingScale), and decoding divides by codingScale
 * and adds codingOffset. Encoding and decoding both work on the data's raw value, never its
 * unit-converted one. The field's unit scale type and subtype are pushed into the data on copy so
 * that the data's converted getters work.
 */
package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharUnit;

/**
 * Real number data field.
 */
public class RealField extends DataField<RealField, RealData>
{
    private static LharLogger logger = new LharLogger(RealField.class);

    @XmlElement(required = true)
    private double codingScale;
    @XmlElement(required = true)
    private int codingOffset;
    @XmlElement(required = true)
    protected String unitScaleType;
    @XmlElement(required = true)
    protected String unitScaleSubType;

    /**
     * codingScale multiplies on encode and divides on decode, so a zero scale makes decoded values
     * infinite or NaN.
     */
    public RealField(String name, int offset, int size, boolean readOnly, double codingScaleFactor, int codingOffset,
            String unitScaleType, String unitScaleSubType, RealData data)
    {
        super(name, offset, size, readOnly, data);
        this.codingScale = codingScaleFactor;
        this.codingOffset = codingOffset;
        this.unitScaleType = unitScaleType;
        this.unitScaleSubType = unitScaleSubType;
    }

    private RealField() {}

    public int getCodingOffset() { return codingOffset; }
	
	/**
	 * Writes this field's unit scale type and subtype into the copied data, so the copy converts
	 * even if the original data never had them set.
	 */
	@Override
	public RealField copyOf() {
		RealData d = (RealData) getData().copyOf();
		d.unitScaleType = getUnitScaleType();
		d.unitScaleSubType = getUnitScaleSubType();
		
		return new RealField(getDescription(), getOffset(), getSize(), isReadOnly(), getCodingScale(), getCodingOffset(), getUnitScaleType(), getUnitScaleSubType(), d);
	}

    /**
     * Same scale, offset and rounding steps as RealData.convertValue, but it takes the type and
     * subtype as parameters and does not catch exceptions.
     */
    private double convertValue(String unitScaleType, String unitScaleSubType, double value)
    {
        if (unitScaleType != null)
        {
            int offset = (int) SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseOffset(unitScaleType,
                    unitScaleSubType);
            double resolution = SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseResolution(unitScaleType,
                    unitScaleSubType);
            value = value * SdoHelper.getMlmDataDescription().dataConversions.
                    getEnabledUnitScalerCaseScale(unitScaleType) + offset;

            if (resolution == 1.0)
            {
                value = Math.round(value);
            }
            else if (resolution == 0.5)
            {
                value = LharUnit.roundFahrenheit0_5(value);
            }
            else if (resolution == 0.1)
            {
                value = LharUnit.round0Point1(value);
            }
        }
        return value;
    }

    public void encode(ByteBuffer buf) {
        // Example: raw 21.5 with offset 0 and scale 10 gives 215. At size 1 this is written as the
        // byte 0xD7. The write is relative, at the buffer's current position, so Sdo.toByteArray
        // lays fields out in list order.
        double codingValue = Math.round(
                (getData().gextValueRaw() - getCodingOffset()) * getCodingScale());

        // Any size other than 1, 2 or 4 throws IllegalStateException.
        switch (getSize()) {
            case 1:
                buf.put((byte) codingValue);
                break;

            case 2:
                buf.putShort((short) codingValue);
                break;

            case 4:
                buf.putInt((int) codingValue);
                break;

            default:
                throw new IllegalStateException("Invalid size: " + getSize());
        }
    }

	public void decode(ByteBuffer data)
	{
		switch (getSize())
		{
		case 1:
			// Reads at an absolute offset without moving the buffer position. A negative data
			// minimum keeps the sign-extended value; otherwise the masked value is used. Example:
			// 0xD7 gives −41 signed or 215 unsigned.
			int value8Signed = data.get(getOffset());
			int value8Unsigned = value8Signed & 0x0FF;
            value8Signed = (getData().getMin() < 0.0) ? value8Signed : value8Unsigned;
            decodeFromInt(value8Signed);
			break;

        case 2:
            int value16Signed = data.getShort(getOffset());
            int value16Unsigned = value16Signed & 0x0FFFF;
            value16Signed = (getData().getMin() < 0.0) ? value16Signed : value16Unsigned;
            decodeFromInt(value16Signed);
            break;

        case 4:
            // A 4-byte value is always read as signed.
            int value32 = data.getInt(getOffset());
            decodeFromInt(value32);
            break;

		default:
			throw new IllegalStateException("Invalid size: " + getSize());
		}
	}

	public double getRealValue()
	{
		return getData().gextValue();
	}

	/**
	 * Example: 215 with scale 10 and offset 0 gives 21.5. It is stored through sextRawValue, so no
	 * reversion is applied.
	 */
	private void decodeFromInt(int rawValue)
	{
        double r = (rawValue / codingScale) + codingOffset;
        getData().sextRawValue(r);
	}

    /**
     * The cast truncates toward zero, unlike encode, which rounds. For example, 21.57 with scale
     * 10 gives 215.
     */
    public int encodeFromDouble(double d)
    {
        return (int) ((d - codingOffset) * codingScale);
    }

    public double getCodingScale()
    {
        return codingScale;
    }

    /**
     * Goes through RealData.sextValue, so d is taken as a converted value and reverted before it
     * is stored.
     */
    public void setDoubleValue(double d) { getData().sextValue(new Double(d)); }

    public String getUnitScaleType() {
        return unitScaleType;
    }

    public String getUnitScaleSubType() {
        return unitScaleSubType;
    }

    /**
     * These setters change how every later encode and decode maps between raw values and integers.
     */
    public void sextCodingScale(double scale) { codingScale = scale; }
    public void sextCodingOffset(int offset) { codingOffset = offset; }
}
