/*
 * Describes a six-field data object: two integer counts followed by four flag bits. It is built
 * either against an SdoList or decoded from an int array. The fieldIndex ordinals are passed to
 * the addDefault helpers in the same order as the pdoDef rows, so the table, the enum and both
 * field-building sequences must stay aligned. Getters read fields back by ordinal plus one, and
 * the flag getters turn the stored integer into a Boolean.
 */
package za.co.tellalix.bacs.net.data;

public class AccessPointPdo1 extends Pdo {
	/**
	 * Rows are in fieldIndex order; the four flag rows share the second value 2 and differ only in
	 * the third value (0 to 3).
	 */
	final static PdoDef[] pdoDef = {
			new PdoDef("Number Of End Devices", 0  , 0  , 1), 
			new PdoDef("Number of unsaved end devices", 1, 0, 1),
			new PdoDef("Battery Low", 2, 0),
			new PdoDef("RSSI Low", 2, 1),
			new PdoDef("Access Point Link Mode", 2, 2),
			new PdoDef("Comms Timeout", 2, 3)
		};
	static String pdoName = "Access Point Pdo 1";
	
	
	enum fieldIndex {
		NUM_OF_END_DEVICES, NUM_OF_UNSAVED_END_DEVICES, BAT_LOW, RSSI_LOW, LINK_MODE, COMMS_TIMEOUT
	}
	
	/**
	 * Uses -1 as the write mapping index and hands the SdoList to the base constructor.
	 */
	public AccessPointPdo1(SdoList sdoList) {
		super(-1, pdoName, sdoList);
	}
	
	/**
	 * Clears any existing fields first, so exactly the six fields below exist, in enum order,
	 * before fromByteArray is given the data.
	 */
	public AccessPointPdo1(int writePdoMappingIndex, int[] data) throws DataObjectCodingException {
		super(writePdoMappingIndex, pdoName);
		fields.clear();
		addDefaultIntFieldPerc(fieldIndex.NUM_OF_END_DEVICES.ordinal());
		addDefaultIntFieldPerc(fieldIndex.NUM_OF_UNSAVED_END_DEVICES.ordinal());
		addDefaultBitField(fieldIndex.BAT_LOW.ordinal());
		addDefaultBitField(fieldIndex.RSSI_LOW.ordinal());
		addDefaultBitField(fieldIndex.LINK_MODE.ordinal());
		addDefaultBitField(fieldIndex.COMMS_TIMEOUT.ordinal());
		fromByteArray(data);
	}
	

	
	
	private AccessPointPdo1() {
		
	}

	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList list) {
		addDefaultIntFieldPerc(fieldIndex.NUM_OF_END_DEVICES.ordinal());
		addDefaultIntFieldPerc(fieldIndex.NUM_OF_UNSAVED_END_DEVICES.ordinal());
		addDefaultBitField(fieldIndex.BAT_LOW.ordinal());
		addDefaultBitField(fieldIndex.RSSI_LOW.ordinal());
		addDefaultBitField(fieldIndex.LINK_MODE.ordinal());
		addDefaultBitField(fieldIndex.COMMS_TIMEOUT.ordinal());
	}
	
	@Override
	protected PdoDef[] getDefinitions() {
		return pdoDef;
	}

	@Override
	public String toFullDetailString() {
		return super.toFullDetailString();
	}
	
	public Integer getNumberOfEndDevices() {
		// Field positions are one higher than the enum ordinal, so the end device count is read at
		// index 1 and the unsaved count at index 2.
		return ((Integer)getFieldValueAtIndex(fieldIndex.NUM_OF_END_DEVICES.ordinal() + 1)).intValue();
	}
	public Integer getNumberOfUnsavedEndDevices() {
		return ((Integer)getFieldValueAtIndex(fieldIndex.NUM_OF_UNSAVED_END_DEVICES.ordinal() + 1)).intValue();
	}
	public Boolean isBatteryHigh() {
		// Returns true when the battery-low flag holds 0, so a stored 1 gives false; the RSSI and
		// link mode getters follow the same rule.
		return ((Integer)getFieldByIndex(fieldIndex.BAT_LOW.ordinal() + 1).getData().gextValue()) == 0;
	}
	public Boolean isRssiHigh() {
		return ((Integer)getFieldByIndex(fieldIndex.RSSI_LOW.ordinal() + 1).getData().gextValue()) == 0;
	}
	public Boolean isNotInLinkMode() {
		return ((Integer)getFieldByIndex(fieldIndex.LINK_MODE.ordinal() + 1).getData().gextValue()) == 0;
	}
	public Boolean isCommsTimeout() {
		// COMMS_TIMEOUT has ordinal 5, so an object holding fewer than 6 fields reports false
		// instead of reading that field; unlike the other flags, a stored 1 means true.
		if(getFieldCount() < fieldIndex.COMMS_TIMEOUT.ordinal() + 1)
			return false;
		return ((Integer)getFieldByIndex(fieldIndex.COMMS_TIMEOUT.ordinal() + 1).getData().gextValue()) == 1;
	}
}
