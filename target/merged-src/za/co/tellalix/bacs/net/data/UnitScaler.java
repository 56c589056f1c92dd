package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * Named set of scaling cases, selected by case name.
 */
public class UnitScaler
{

	public String type;
	@XmlElement(name = "case")
	public ArrayList<UnitScalerCase> cases = new ArrayList<UnitScalerCase>();

	public UnitScaler()
	{
	}

	public UnitScaler(String type)
	{
		this.type = type;
	}

	/**
	 * Returns the first enabled case, or null if none is enabled.
	 */
	public UnitScalerCase getEnableCase()
	{
		for (UnitScalerCase usc : cases)
		{
			if (usc.enabled)
			{
				return usc;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match. Every case name must be non-null.
	 */
	public UnitScalerCase get(String caseName)
	{
		for (UnitScalerCase usc : cases)
		{
			if (usc.name.equals(caseName))
			{
				return usc;
			}
		}
		return null;
	}

	/**
	 * Enables every case with the given name and disables all others. Returns false when none
	 * match.
	 */
	public boolean setEnableCase(String caseName)
	{
		boolean result = false;
		for (UnitScalerCase usc : cases)
		{
			if (usc.name.equals(caseName))
			{
				usc.enabled = true;
				result = true;
			}
			else
			{
				usc.enabled = false;
			}
		}
		// With no match, the first case is enabled. An empty list leaves nothing enabled.
		if (!result) // enable the first in list
		{
			for (UnitScalerCase usc : cases)
			{
				usc.enabled = true;
				break;
			}
		}
		return result;
	}

	public boolean containsCase(UnitScalerCase usc)
	{
		for (UnitScalerCase ele : cases)
		{
			if (ele.name.equals(usc.name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Merges by name. Existing cases win, and added cases are the same objects as in us.
	 */
	public void addNewCasesIfAvailable(UnitScaler us)
	{
		for (UnitScalerCase ele : us.cases)
		{
			if (!containsCase(ele))
			{
				cases.add(ele); // copy only items not exists already.
			}
		}
	}

	@Override
	public String toString()
	{
		String enableCase = (getEnableCase() != null) ? getEnableCase().toString() : "not set";
		return String.format("Type=%s, enabledCase=%s, cases=%s", type, enableCase, cases.toString());
	}
}
