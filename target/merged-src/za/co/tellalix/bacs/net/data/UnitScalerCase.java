package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * One scaling option. subCases stays null when there are none.
 */
public class UnitScalerCase
{
	public String name;
	public boolean enabled;
	public double scale;
	public int offset;
	public double resolution;
	public String unit;
	@XmlElement(name = "subCase")
	public ArrayList<UnitScalerSubCase> subCases;

	public UnitScalerCase()
	{
	}

	/**
	 * Leaves resolution at 0, enabled false and subCases null.
	 */
	public UnitScalerCase(String name, double scale, int offset, String unit)
	{
		this.name = name;
		this.scale = scale;
		this.offset = offset;
		this.unit = unit;
	}

	public UnitScalerSubCase getSubCase(String subCaseName)
	{
		if (subCases != null)
		{
			for (UnitScalerSubCase subCase : subCases)
			{
				if (subCase.name.equals(subCaseName))
				{
					return subCase;
				}
			}
		}
		return null;
	}

	/**
	 * The subcase suffix is added whenever subCases is non-null, so an empty list shows
	 * "subcase=[]".
	 */
	@Override
	public String toString()
	{
		String subCase = (subCases != null) ? subCases.toString() : "";
		String result = String.format("[name=%s, enabled=%s, scale=%s, offset=%s, resolution=%s, unit=%s]", name, enabled + "", scale + "", offset + "", resolution + "", unit);
		if (!subCase.equals(""))
			result += ", subcase=" + subCase;
		return result;
	}
}
