package za.co.tellalix.bacs.net.data;

/**
 * Variant within a case with its own offset and resolution, found by name through getSubCase.
 */
public class UnitScalerSubCase
{
	public String name;
	public int offset;
	public double resolution;

	@Override
	public String toString()
	{
		return String.format("name=%s, offset=%s, resolution=%s", name, offset + "", resolution + "");
	}
}
