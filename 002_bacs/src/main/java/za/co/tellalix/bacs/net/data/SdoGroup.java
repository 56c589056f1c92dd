/*
 * Keeps a name and an ordered list of Sdo entries; toString returns the name.
 */
package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of SDO objects.
 */
public class SdoGroup
{
	private String name;
	private List<Sdo> sdoList;

	public SdoGroup(String name)
	{
		this.name = name;
		sdoList = new ArrayList<Sdo>();
	}

	/**
	 * Returns the internal list itself, so callers' changes alter the group.
	 */
	public List<Sdo> getSdoList()
	{
		return sdoList;
	}

	public void addSdo(Sdo sdo)
	{
		sdoList.add(sdo);
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Example: name "A" with entries index 5 and null gives "\"A\" 5, null", because replaceFirst
	 * drops the first comma. An empty list leaves just the quoted name.
	 */
	public String buildNullIndicationString()
	{
		String result = "\"" + name + "\"";

        for (Sdo s : sdoList) {
            if (s != null) {
				result += ", " + s.getIndex();
            } else {
	            result += ", null";
            }
        }

		result = result.replaceFirst(",", "");
		return result;
	}
}
