package za.co.tellalix.bacs.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.tools.LharLogger;

/**
 * Service data object. Represents some data that can be retrieved to or set in
 * a node.
 */
public class Sdo extends DataObject
{
	private static LharLogger logger = new LharLogger(Sdo.class);

	@XmlElement(required = true)
	private int index;

	@XmlElement(required = true)
	private int totalbytes;

	@XmlElement(required = true)
	public Application application[] = null;

	/**
	 * These command bytes become byte 0 of every frame built by toByteArray(byte).
	 */
	public static byte CMD_WRITE_WITH_RESPONSE = 0x03;
	public static byte CMD_WRITE_NO_RESPONSE = 0x01;
	public static byte CMD_READ_WITH_RESPONSE = 0x02;

    public static final String UNKNOWN = "Unknown";

    public static final String prefixSdo = "Sdo";

	/**
	 * Joins the names with ", ". The trailing "*" lets replace drop the final separator, so
	 * [Comfort, AP] gives "Comfort, AP". An empty array gives "*", and a null array throws.
	 */
	public static String ApplicationToString(Application[] applications)
	{
		String result = "";

		for (Application application : applications)
		{
			result += application + ", ";
		}
		result += "*";
		result = result.replace(", *", "");

		return result;
	}

	public Sdo()
	{
		init(false);
	}

	/**
	 * init runs after index and totalbytes are set.
	 */
	public Sdo(final String name, final int index, final int totalLenInBytes, final boolean readOnly)
	{
		super(name);


        this.index = index;
		this.totalbytes = totalLenInBytes;
        init(readOnly);
	}

	public void init(boolean readOnly)
	{
	}

	public boolean isIndexEqual(Sdo other)
	{
		return (other.index == index);
	}

	/**
	 * Checks to see if the given object is an instance of {@link Sdo} and equal to this object.
	 *
	 * This overriden method takes the {@link Sdo#index} into account, allowing 
	 * it to distinguish between {@link DataObject}s even if they have the same data.
	 *
	 * @param {@link Object} with which to compare
	 */
	@Override
	public boolean equals(final Object o)
	{
		boolean result = false;

		// The indexes must match before DataObject.equals is consulted. SDOs with equal data but
		// different indexes are never equal.
		if ((o instanceof Sdo) && (isIndexEqual((Sdo) o)))
		{
			result = super.equals(o);
		}

		return result;
	}

	/**
	 * Combine multiple fields of this Sdo to one boolean. The Sdo object is
	 * read-only if all its fields are read-only.
	 * 
	 * @return true if read-only, false if one or more fields is not read-only.
	 */
	@XmlTransient
	public boolean isReadOnly()
	{
		// An SDO with no fields counts as read-only.
		boolean result = true;
		for (DataField<?, ?> field : fields)
		{
			result &= field.isReadOnly();
		}
		return result;
	}

	public int getIndex()
	{
		return index;
	}

	@Override
	public DataObject copyOf() {
		// Only init receives the read-only flag, and the copied fields carry their own. The
		// application array is shared with the copy, not duplicated.
		Sdo copy = new Sdo(getDescription(), getIndex(), getTotalBytes(), false);
		copy.createCopyOfFields(fields);
		copy.compareLevel = compareLevel;
        copy.application = application;


		return copy;
	}

	public int getTotalBytes()
	{
		return totalbytes;
	}

	public byte[] toByteArray()
	{
		return null;
	}

	/**
	 * Byte 0 is cmd and byte 1 is the low 8 bits of the index, so index 300 is sent as 44. A read
	 * is exactly these 2 bytes. A write allocates totalbytes, zero-filled, and appends the fields
	 * in list order. The list order must therefore match the wire layout, and totalbytes must
	 * cover 2 plus every field's size. Multi-byte fields are little-endian.
	 */
	public byte[] toByteArray(byte cmd)
	{
        ByteBuffer result;

		if (cmd == CMD_READ_WITH_RESPONSE)
		{
			result = ByteBuffer.allocate(2);
			result.order(ByteOrder.LITTLE_ENDIAN);
			result.put(cmd);
			result.put((byte) (index & 0xff));
		}
		else
		{
			result = ByteBuffer.allocate(totalbytes);
            result.order(ByteOrder.LITTLE_ENDIAN);
			result.put(cmd);
			result.put((byte) (index & 0xff));
			for (DataField<?, ?> field : fields)
			{
				field.encode(result);
			}
		}
		return result.array();
	}

    public int[] toIntArray(byte cmd) {
        return DataObject.toIntArray(toByteArray(cmd));
    }
    public int[] toIntArray() {
        return DataObject.toIntArray(toByteArray());
    }

	@Override
	public String toFullDetailString()
	{
		return getNameWithIndex() + super.getNameWithFields(false); 
	}

	public String getNameWithIndex()
	{
		return getDescription() + " [" + getIndex() + "] ";
	}

	@Override
	public String toString()
	{
		return getNameWithIndex();
	}

	public boolean ixsCommonSdo()
	{
		// A null application list marks an SDO common to all applications.
		if (application == null)
			return true;
		return false;
	}

	private boolean isApplication(Application compare)
	{
		// Requires a non-null application array. The public callers check for null first.
		for (int i=0; i<application.length; i++)
		{
			if (application[i] == compare)
				return true;
		}
		return false;
	}

	public boolean ixsComfortTempSdo()
	{
		if (application == null)
			return false;

		return (   	isApplication(Application.Comfort) || 
					isApplication(Application.ComfortTempWithOccupancy) || 
					isApplication(Application.ComfortTempWithFlow) ||
					isApplication(Application.AP) ||
					isApplication(Application.Dual));
	}
	
	public boolean ixsComfortTempWithOccupancySdo()
	{
		if (application == null)
			return false;

		return isApplication(Application.ComfortTempWithOccupancy);
	}

	public boolean ixsComfortTempWithFlowSdo()
	{
		if (application == null)
			return false;

		return isApplication(Application.ComfortTempWithFlow);
	}

	public boolean ixsComfortTempWithApSdo()
	{
		if (application == null)
			return false;

		return isApplication(Application.AP);
	}

	public boolean ixsVentilationCo2Sdo()
	{
		if (application == null)
			return false;

		return isApplication(Application.VentilationCo2);
	}

	public boolean ApplicationContainsHide() {
		if (application != null) {
			for (Application a : application) {
				if (a == Application.Hide)
					return true;
			}
		}
		return false;
	}

	public enum Application
	{
		Hide,
		Common,
		Comfort,
		ComfortTempWithOccupancy,
		ComfortTempWithFlow,
		AP,
		Dual,
		VentilationCo2,
		VentilationCo2D,
		VentilationAirFlow
	}
}
