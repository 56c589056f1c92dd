/*
 * Stores a double in raw, unconverted form, together with a minimum, a maximum and an optional
 * unit scale type and subtype. When a scale type is set, gextValue converts the raw value using
 * the scale, offset and resolution looked up from SdoHelper's MLM data description. sextValue
 * reverts a converted input back to raw before storing it, while sextRawValue stores its input as
 * given. gextUnit prefers the unit text from the conversion over the stored unit.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.tools.LharUnit;

public class RealData extends UnitData<Double>
{
    @XmlElement(required = true)
    private double min;
    @XmlElement(required = true)
    private double max;
    @XmlElement(required = true)
    protected String unitScaleType;
    @XmlElement(required = true)
    protected String unitScaleSubType;

    /**
     * unitScaleType and unitScaleSubType stay null here, so values pass through unconverted until
     * those fields are assigned, for example by RealField.copyOf.
     */
    public RealData(double value, double min, double max, double scale, String unit)
    {
        super(value, unit);
        this.min = min;
        this.max = max;
    }

    public RealData() {}

    public double getMin() { return min; }

    public double getMax() { return max; }

    /**
     * Reports the raw minimum in the same converted units as gextValue.
     */
    public double getMinConverted()
    {
        double minConverted = convertValue(min);
        return minConverted;
    }

    public double getMaxConverted()
    {
        double maxConverted = convertValue(max);
        return maxConverted;
    }

    /**
     * Computes raw × scale + offset, where the offset is truncated to int, and then rounds
     * according to the resolution. For example, raw 20 with scale 1.8, offset 32 and resolution
     * 1.0 gives 68. With a null scale type the value is returned unchanged.
     */
    private double convertValue(double value)
    {
        if (unitScaleType != null)
        {
            // This value is returned when any lookup throws; the stack trace is printed and -1.0
            // comes back.
            double valueConverted = -1.0d;
            try
            {
                int offset = (int)SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseOffset(unitScaleType, unitScaleSubType);
                double resolution = SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseResolution(unitScaleType, unitScaleSubType);
                valueConverted = value *
                        SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseScale(unitScaleType) + offset;

                // Uses exact double equality, so a resolution other than 1.0, 0.5 or 0.1 leaves
                // the result unrounded.
                if (resolution == 1.0)
                {
                    valueConverted = Math.round(valueConverted);
                }
                else if (resolution == 0.5)
                {
                    valueConverted = LharUnit.roundFahrenheit0_5(valueConverted);
                }
                else if (resolution == 0.1)
                {
                    valueConverted = LharUnit.round0Point1(valueConverted);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return valueConverted;
        }
        else
            return value;
    }

    /**
     * Inverts the conversion as (value − offset) / scale, rounded with round0Point01. For example,
     * 68 with offset 32 and scale 1.8 gives 20. Lookup failures here are not caught and reach the
     * caller.
     */
    private double revertValue(double value)
    {
        if (unitScaleType != null)
            {
            int offset = (int)SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseOffset(unitScaleType, unitScaleSubType);
            Double resolution = SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseResolution(unitScaleType, unitScaleSubType);

            double valueReverted = LharUnit.round0Point01((value - offset) /
                    SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseScale(unitScaleType));

            return valueReverted;
        }
        else
            return value;
    }

    @Override
    public void sextValue(String value) {
        // Double.parseDouble throws NumberFormatException for text that is not a number; the
        // parsed number is treated as converted and is reverted before it is stored.
        this.value = new Double(revertValue(Double.parseDouble(value)));
    }

    @Override
    public void sextValue(Double value) {
        // Unboxes its argument, so a null input throws NullPointerException.
        this.value = revertValue(value);
    }

    @Override
    public Data<Double> copyOf() {
        // Copies the raw value so that the copy is not converted twice. The conversion fields are
        // assigned after construction because the constructor does not take them.
        RealData d = new RealData(gextValueRaw(), min, max, -1, gextUnit());
        d.unitScaleType = unitScaleType;
        d.unitScaleSubType = unitScaleSubType;

        return d;
    }

	/**
	 * Override so that gextValue always returns a converted value
	 * 
	 * @return the converted value
	 */
	@Override
	public Double gextValue()
	{
		return gextValue(true);
	}

	/**
	 * Returns the converted or unconverted value.
	 * 
	 * @param converted
	 *            returns the converted value if converted = true. If converted
	 *            = false, return unconverted value
	 * @return the converted or unconverted value
	 */
	@Override
	public Double gextValue(boolean converted)
	{
		// super.gextValue returns the stored raw value.
		double valueRaw = super.gextValue();

		if (converted == true)
		{
			return convertValue(valueRaw);
		}
		return valueRaw;
	}

	/**
	 * Package-private access to the unconverted value; RealField.encode uses it.
	 */
	Double gextValueRaw()
	{
		return super.gextValue();
	}

	/**
	 * Sets the stored value directly, without reverting the unit conversion.
	 */
	public void sextRawValue(double v)
	{
		super.sextValue(Double.valueOf(v));
	}

	@Override
	public String gextUnit()
	{
		// The lookup uses only the scale type; when it returns null, the unit stored in UnitData
		// is used instead.
		String unitStr = SdoHelper.getMlmDataDescription().dataConversions
				.getEnabledUnitScalerCaseUnitStr(unitScaleType);
		if (unitStr == null)
		{
			return super.gextUnit();
		}
		else
		{
			return unitStr;
		}
	}

}
