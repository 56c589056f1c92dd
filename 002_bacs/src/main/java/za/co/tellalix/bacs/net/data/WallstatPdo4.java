/*
 * Describes a wallstat status PDO holding RSSI, battery voltage, ED type, firmware version,
 * transmit interval and three status flags. The decoding constructor and
 * createAndOrMapSdoFieldsToPdo both build the same eight local fields in fieldIndex order and map
 * no SDO fields; the decoding constructor then fills them with fromByteArray. Getters read values
 * at ordinal plus one, and getRfStatus combines the three flag getters into one RfStatus.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.bacs.net.data.enums.RfStatus;

public class WallstatPdo4 extends Pdo
{
	/**
	 * Eight entries, one per fieldIndex constant and in the same order; the three flags share a
	 * first argument of 7 and differ in the second.
	 */
	static final PdoDef[] pdoDef =
	{
		new PdoDef("RSSI DB",			0),
		new PdoDef("Battery Voltage",	1),
		new PdoDef("ED Type",			2),
		new PdoDef("ED Firmw Ver", 		3, 0, 2),
		new PdoDef("TX Comms Interval",	5, 0, 2),
		new PdoDef("RSSI LOW",                           	7, 0),
		new PdoDef("VCC LOW",                      		7, 1),
		new PdoDef("Timeout",                          	7, 2)
	};

	enum fieldIndex
	{
		RSSI_DB, BATTERY_VOLTAGE, ED_TYPE, ED_FW_VER, TX_INTERV, 
		ED_STATUS_RSSI, ED_STATUS_VCC, ED_STATUS_TIMEOUT
	};

	static String pdoName = "Wallstat Pdo 4";

	public WallstatPdo4(SdoList model)
	{
		super(-1, pdoName, model);
	}

	/**
	 * Clears the list so the adds start at index 0, builds the fields in ordinal order and then
	 * decodes data into them, so fromByteArray must come last.
	 */
	public WallstatPdo4(int address, int[] data) throws DataObjectCodingException
	{
		super(address, pdoName);

		fields.clear();

		addDefaultIntFieldWithNegativeMin(fieldIndex.RSSI_DB.ordinal());
		addVoltageRealField(fieldIndex.BATTERY_VOLTAGE.ordinal(), 10, 0);
		BitData bd = new BitData(2, 1, new String[] { "RF Wallstat", "RF Pod Sensor" });
		// The lookup field maps the raw values 0 and 1 to the two labels, in order.
		addLookUpField(fieldIndex.ED_TYPE.ordinal(), false, bd, new int[] {0, 1});

		addDefaultBcdField(fieldIndex.ED_FW_VER.ordinal());
		addDefaultIntFieldPerc(fieldIndex.TX_INTERV.ordinal());

		addDefaultBitField(fieldIndex.ED_STATUS_RSSI.ordinal());
		addDefaultBitField(fieldIndex.ED_STATUS_VCC.ordinal());
		addDefaultBitField(fieldIndex.ED_STATUS_TIMEOUT.ordinal());
		
		fromByteArray(data);
	}

	private WallstatPdo4()
	{
	}

	/**
	 * Ignores model and creates the same eight local fields as the decoding constructor.
	 */
	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList model)
	{
		addDefaultIntFieldWithNegativeMin(fieldIndex.RSSI_DB.ordinal());
		addVoltageRealField(fieldIndex.BATTERY_VOLTAGE.ordinal(), 10, 0);
		BitData bd = new BitData(2, 1, new String[] { "RF Wallstat", "RF Pod Sensor" });
		addLookUpField(fieldIndex.ED_TYPE.ordinal(), false, bd, new int[] {0, 1});
		addDefaultBcdField(fieldIndex.ED_FW_VER.ordinal());
		addDefaultIntFieldPerc(fieldIndex.TX_INTERV.ordinal());
		addDefaultBitField(fieldIndex.ED_STATUS_RSSI.ordinal());
		addDefaultBitField(fieldIndex.ED_STATUS_VCC.ordinal());
		addDefaultBitField(fieldIndex.ED_STATUS_TIMEOUT.ordinal());
	}

	@Override
	protected PdoDef[] getDefinitions()
	{
		return pdoDef;
	}

	@Override
	public String toFullDetailString()
	{
		return super.toFullDetailString();
	}

	public int getRssiDb()
	{
		// The cast expects an Integer at ordinal plus one, so RSSI_DB reads index 1.
		return (Integer)getFieldValueAtIndex(1 + fieldIndex.RSSI_DB.ordinal());
	}

	public double getBatteryVoltage()
	{
		return (Double)getFieldValueAtIndex(1 + fieldIndex.BATTERY_VOLTAGE.ordinal());
	}

	public String getEDType()
	{
		return (String)getFieldValueAtIndex(1 + fieldIndex.ED_TYPE.ordinal());
	}

	public int getEDfirmwareVer()
	{
		return (Integer)getFieldValueAtIndex(1 + fieldIndex.ED_FW_VER.ordinal());
	}

	public int getTxInterval()
	{
		return (Integer)getFieldValueAtIndex(1 + fieldIndex.TX_INTERV.ordinal());
	}

	public boolean hasStatusRssi()
	{
		// Returns false when the list holds too few fields: ED_STATUS_RSSI, with ordinal 5, needs
		// at least 6.
		if (getFieldCount() < (1 + fieldIndex.ED_STATUS_RSSI.ordinal())) return false;
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.ED_STATUS_RSSI.ordinal());
	}

	public boolean hasStatusVCC()
	{
		if (getFieldCount() < (1 + fieldIndex.ED_STATUS_VCC.ordinal())) return false;
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.ED_STATUS_VCC.ordinal());
	}

	public boolean hasStatusTimedOut()
	{
		if (getFieldCount() < (1 + fieldIndex.ED_STATUS_TIMEOUT.ordinal())) return false;
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.ED_STATUS_TIMEOUT.ordinal());
	}

	/**
	 * Through the has-getters, a missing status field counts as a clear bit. All eight
	 * combinations have a case, so default is reached only with 0 and the result is never null;
	 * timeout with low RSSI gives 4 + 1 = 5, which is TimeoutAndLowRSSI.
	 */
	public RfStatus getRfStatus()
	{
		// bit 2 = timeout, bit 1 = low battery, bit 0 = low RSSI
		boolean[] controlOverrideBits = new boolean[]
		{
			hasStatusTimedOut(),
			hasStatusVCC(),
			hasStatusRssi()
		};

		int val = 0;
		for (int j = 0; j < controlOverrideBits.length; j++)
		{
			val = ((val << 1) + (controlOverrideBits[j] ? 1 : 0));
		}
		RfStatus rfStatus = null;
		switch (val)
		{
			case 0:
			default:
				{
					rfStatus = RfStatus.Normal;
				}
				break;

				case 1:
				{
					rfStatus = RfStatus.LowRSSI;
				}
				break;

				case 2:
				{
					rfStatus = RfStatus.LowBat;
				}
				break;

				case 3:
				{
					rfStatus = RfStatus.LowBatAndRSSI;
				}
				break;

				case 4:
				{
					rfStatus = RfStatus.Timeout;
				}
				break;

				case 5:
				{
					rfStatus = RfStatus.TimeoutAndLowRSSI;
				}
				break;

				case 6:
				{
					rfStatus = RfStatus.TimeoutAndLowBat;
				}
				break;

				case 7:
				{
					rfStatus = RfStatus.TimeoutAndLowBatAndRSSI;
				}
				break;
		}
		return rfStatus;
	}
}
