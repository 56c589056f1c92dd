/*
 * Describes one temperature PDO as seventeen named fields: four temperature values followed by
 * thirteen single-bit flags. Fields come either from an SDO model, where
 * createAndOrMapSdoFieldsToPdo reuses the model's DataField objects for the first eleven and
 * creates the six override flags locally, or from the address-and-data constructor, which creates
 * all fields locally and then decodes them with fromByteArray. The fieldIndex ordinals are the key
 * shared by pdoDef, the field list and the getters, and getControlOverrideMode combines five flag
 * getters into one ModeOverride.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

import za.co.tellalix.bacs.net.data.enums.ModeOverride;

public class TemperaturePdo1 extends Pdo
{
	/**
	 * Entry i describes the field at fieldIndex ordinal i, so these 17 entries must stay in enum
	 * order; the flag entries share a first argument of 6 or 7 and differ in the second.
	 */
	static final PdoDef[] pdoDef =
	{
		new PdoDef("Temperature",	0, 0, 2),
		new PdoDef("Change Over",	2, 0, 2),
		new PdoDef("Setpoint",		4),
		new PdoDef("Backoff Band",	5),
		new PdoDef("Sense",		6, 0),
		new PdoDef("Change Over",	6, 1),
		new PdoDef("Setpoint",		6, 2),
		new PdoDef("Control Override",	6, 3),
		new PdoDef("Reheat Off",	6, 4),
		new PdoDef("Fahrenheit",	6, 5),
		new PdoDef("New Format",	6, 7),
		new PdoDef("Open",		7, 0),	// temperatureCntrlOverride
		new PdoDef("Close",		7, 1),
		new PdoDef("Emergency",		7, 2),
		new PdoDef("Backoff Active",	7, 3),
		new PdoDef("Max Heat",		7, 4),
		new PdoDef("Occupancy Mode",	7, 5)
	};

	/**
	 * Each ordinal is a position in both pdoDef and the fields list, so reordering or inserting a
	 * constant shifts every mapping and getter.
	 */
	enum fieldIndex
	{
		TEMP, CO, SETPOINT1, DEADBAND, 
		TEMP_ENABLED, CO_ENABLED, SP1_ENABLED, BMS_CMD_ENABLED, REHEAT_OFF, IS_FAHRENHEIT, NEW_FORMAT, 
		OPEN, CLOSE, EMERGENCY, BACKOFF_ACTIVE, MAX_HEAT, OCCUPANCY_MODE
	};

	static String pdoName = "Temperature Pdo 1";

	public TemperaturePdo1(SdoList model)
	{
		super(-1, pdoName, model);
	}

	/**
	 * Rebuilds the field list in ordinal order and only then decodes data into it, so
	 * fromByteArray must stay last; a coding failure propagates as DataObjectCodingException.
	 */
	public TemperaturePdo1(int address, int[] data) throws DataObjectCodingException
	{
		super(address, pdoName);

		fields.clear();

		addTempratureRealField(fieldIndex.TEMP.ordinal(), 10, 0);
		addTempratureRealField(fieldIndex.CO.ordinal(), 10, 0);
		// The static mode flag is read once here, so the scaling arguments of an existing PDO do
		// not follow later changes; in this mode the setpoint and backoff band get 1, 0 instead of
		// 10, 14 and 10, 0.
		if (SdoHelper.isInMlm12Mode == true)
		{
			addTempratureRealField(fieldIndex.SETPOINT1.ordinal(), 1, 0);
			addTempratureRealField(fieldIndex.DEADBAND.ordinal(), 1, 0);
		}
		else
		{
			addTempratureRealField(fieldIndex.SETPOINT1.ordinal(), 10, 14);
			addTempratureRealField(fieldIndex.DEADBAND.ordinal(), 10, 0);
		}
		addDefaultBitField(fieldIndex.TEMP_ENABLED.ordinal());
		addDefaultBitField(fieldIndex.CO_ENABLED.ordinal());
		addDefaultBitField(fieldIndex.SP1_ENABLED.ordinal());
		addDefaultBitField(fieldIndex.BMS_CMD_ENABLED.ordinal());
		addDefaultBitField(fieldIndex.REHEAT_OFF.ordinal());
		addDefaultBitField(fieldIndex.IS_FAHRENHEIT.ordinal());
		addDefaultBitField(fieldIndex.NEW_FORMAT.ordinal());
		addDefaultBitField(fieldIndex.OPEN.ordinal());			// temperatureCntrlOverride
		addDefaultBitField(fieldIndex.CLOSE.ordinal());
		addDefaultBitField(fieldIndex.EMERGENCY.ordinal());
		addDefaultBitField(fieldIndex.BACKOFF_ACTIVE.ordinal());
		addDefaultBitField(fieldIndex.MAX_HEAT.ordinal());
		addDefaultBitField(fieldIndex.OCCUPANCY_MODE.ordinal());
		fromByteArray(data);
	}

	private TemperaturePdo1()
	{
	}

	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList model)
	{
		List fields = this.fields;

		// Fields 1 and 2 of SDO 0x0A become TEMP and CO, fields 1 and 2 of 0x0B become SETPOINT1
		// and DEADBAND, and fields 1 to 7 of 0x0C become TEMP_ENABLED through NEW_FORMAT.
		DataField field0 = model.getSdoByIndex(0x0A).getFieldByIndex(1);
		DataField field1 = model.getSdoByIndex(0x0A).getFieldByIndex(2);

		DataField field2 = model.getSdoByIndex(0x0B).getFieldByIndex(1);
		DataField field3 = model.getSdoByIndex(0x0B).getFieldByIndex(2);

		DataField field4 = model.getSdoByIndex(0x0C).getFieldByIndex(1);
		DataField field5 = model.getSdoByIndex(0x0C).getFieldByIndex(2);
		DataField field6 = model.getSdoByIndex(0x0C).getFieldByIndex(3);
		DataField field7 = model.getSdoByIndex(0x0C).getFieldByIndex(4);
		DataField field8 = model.getSdoByIndex(0x0C).getFieldByIndex(5);
		DataField field9 = model.getSdoByIndex(0x0C).getFieldByIndex(6);
		DataField field10 = model.getSdoByIndex(0x0C).getFieldByIndex(7);

		field0.isMappedToPdo = true;
		field1.isMappedToPdo = true;
		field2.isMappedToPdo = true;
		field3.isMappedToPdo = true;
		field4.isMappedToPdo = true;
		field5.isMappedToPdo = true;
		field6.isMappedToPdo = true;
		field7.isMappedToPdo = true;
		field8.isMappedToPdo = true;
		field9.isMappedToPdo = true;
		field10.isMappedToPdo = true;
		
		// The adds must stay in ascending ordinal order, because List.add(index, e) throws when
		// the index is greater than the current size.
		fields.clear();
		fields.add(fieldIndex.TEMP.ordinal(), field0);
		fields.add(fieldIndex.CO.ordinal(), field1);
		fields.add(fieldIndex.SETPOINT1.ordinal(), field2);
		fields.add(fieldIndex.DEADBAND.ordinal(), field3);

		fields.add(fieldIndex.TEMP_ENABLED.ordinal(), field4);
		fields.add(fieldIndex.CO_ENABLED.ordinal(), field5);
		fields.add(fieldIndex.SP1_ENABLED.ordinal(), field6);
		fields.add(fieldIndex.BMS_CMD_ENABLED.ordinal(), field7);
		fields.add(fieldIndex.REHEAT_OFF.ordinal(), field8);
		fields.add(fieldIndex.IS_FAHRENHEIT.ordinal(), field9);
		fields.add(fieldIndex.NEW_FORMAT.ordinal(), field10);
		
		this.mappedSdos.add(model.getSdoByIndex(0x0A));
		this.mappedSdos.add(model.getSdoByIndex(0x0B));
		this.mappedSdos.add(model.getSdoByIndex(0x0C));

		// These six flags have no SDO counterpart, and appended after the eleven mapped fields
		// they land at ordinals 11 to 16.
		addDefaultBitField(fieldIndex.OPEN.ordinal());
		addDefaultBitField(fieldIndex.CLOSE.ordinal());
		addDefaultBitField(fieldIndex.EMERGENCY.ordinal());
		addDefaultBitField(fieldIndex.BACKOFF_ACTIVE.ordinal());
		addDefaultBitField(fieldIndex.MAX_HEAT.ordinal());
		addDefaultBitField(fieldIndex.OCCUPANCY_MODE.ordinal());
	}

	@Override
	protected PdoDef[] getDefinitions()
	{
		return pdoDef;
	}

	/**
	 * Reads the value at ordinal plus one, so OPEN, with ordinal 11, reads index 12; the cast
	 * expects a Boolean there.
	 */
	public boolean isCntrlOverrideOpen()
	{
		// Control Override bits
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.OPEN.ordinal());
	}

	public boolean isCntrlOverrideClose()
	{
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.CLOSE.ordinal());
	}

	public boolean isCntrlOverrideEmergency()
	{
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.EMERGENCY.ordinal());
	}

	public boolean isCntrlOverrideBackoffActive()
	{
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.BACKOFF_ACTIVE.ordinal());
	}

	public boolean isCntrlOverrideMaxHeat()
	{
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.MAX_HEAT.ordinal());
	}

	public boolean isCntrlOverrideOccupancyMode()
	{
		return (Boolean)getFieldValueAtIndex(1 + fieldIndex.OCCUPANCY_MODE.ordinal());
	}
	
	@Override
	public String toFullDetailString()
	{
		return super.toFullDetailString();
	}

	/**
	 * Packs five flags, most significant first: MaxHeat 16, BackoffActive 8, Emergency 4, Close 2,
	 * Open 1. Emergency with Open gives 4 + 1 = 5, which is Emerg_O. Unlisted sums, such as 3 for
	 * Open with Close, fall to default and return Normal, so the result is never null; the
	 * occupancy flag takes no part.
	 */
	public ModeOverride getControlOverrideMode()
	{
		boolean[] controlOverrideBits = new boolean[]
		{
			isCntrlOverrideMaxHeat(), 
			isCntrlOverrideBackoffActive(), 
			isCntrlOverrideEmergency(), 
			isCntrlOverrideClose(), 
			isCntrlOverrideOpen()
		};

		int val = 0;
		for (int j = 0; j < controlOverrideBits.length; j++)
		{
			// Shift-and-add leaves the first array element at bit 4 and the last at bit 0.
			val = (val << 1) + (controlOverrideBits[j] ? 1 : 0);
		}
		ModeOverride mode = null;
		switch (val)
		{
			case 0:
			default:
				{
					mode = ModeOverride.Normal;
				}
				break;

			case 1:
				{
					mode = ModeOverride.Open;
				}
				break;

			case 2:
				{
					mode = ModeOverride.Close;
				}
				break;

			case 4:
				{
					mode = ModeOverride.Emerg;
				}
				break;

			case 5:
				{
					mode = ModeOverride.Emerg_O;
				}
				break;

			case 6:
				{
					mode = ModeOverride.Emerg_C;
				}
				break;

			case 8:
				{
					mode = ModeOverride.BO_Act;
				}
				break;

			case 16:
				{
					mode = ModeOverride.MaxHeat;
				}
				break;

		}
		return mode;
	}

}
