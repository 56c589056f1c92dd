/*
 * Decodes an eight-byte occupancy status message into typed fields and exposes them through
 * getters. The enum gives each field's position, and the definition table at the same position
 * gives its byte offset, bit and size. The add helpers read the table by ordinal, so the enum and
 * the table must stay in the same order. The loop constructor builds the fields and then decodes
 * the data, while the SdoList constructor only builds default fields and ignores the list.
 */
package za.co.tellalix.bacs.net.data;

public class OccupancyPdo3 extends Pdo {

	enum fieldIndex {
		COUNT,
		BMS_OCCX,
		BMS_OCCY,
		BMS_OCC,
		BMS_DIS,
		BMS_PRE,
		BMS_POST,
		BMS_AH,
		OCC_PRESENT,
		OCC_DELAYX,
		OCC_DELAYY,
		BMS_CO2,
		CO2_BUTTON
	}
	
	/**
	 * Arguments are name, byte offset, bit offset and size in bytes: Count fills bytes 0-1, the
	 * eight flags share byte 2 bits 0-7, the two delays take bytes 3-4 and 5-6, and the CO2 flags
	 * sit in byte 7 bits 0 and 1.
	 */
	static final PdoDef[] pdoDef = {
		
		new PdoDef("Count"				,0,0,2),
		new PdoDef("BMS_OCCX"			,2,0),
		new PdoDef("BMS_OCCY"			,2,1),
		new PdoDef("BMS_OCC"			,2,2),
		new PdoDef("BMS_DIS"			,2,3),
		new PdoDef("BMS_PRE"			,2,4),
		new PdoDef("BMS_POST"			,2,5),
		new PdoDef("BMS_AH"				,2,6),
		new PdoDef("OCC_PRESENT"		,2,7),
		new PdoDef("OCC_DELAYX"			,3,0,2),
		new PdoDef("OCC_DELAYY"			,5,0,2),
		new PdoDef("BMS_CO2"			,7,0),
		new PdoDef("CO2_BUTTON"			,7,1),
	};
	
	static String pdoName = "Occupancy Pdo 3";
	public OccupancyPdo3(SdoList toBeMappedtoSdos) {		
		super(-1,pdoName,toBeMappedtoSdos);
	}

	public OccupancyPdo3(int loopNo, int[] data) throws DataObjectCodingException {
		super(loopNo, pdoName);
		
		// Empties the field list so the ascending inserts below start at position 0 and each field
		// lands at its enum ordinal.
		fields.clear();  
			
		addDefaultIntFieldPerc(fieldIndex.COUNT.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
		addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
		addDefaultBitField(fieldIndex.BMS_PRE.ordinal());
		addDefaultBitField(fieldIndex.BMS_POST.ordinal());
		addDefaultBitField(fieldIndex.BMS_AH.ordinal());
		addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
		addDefaultIntFieldPerc(fieldIndex.OCC_DELAYX.ordinal());
		addDefaultIntFieldPerc(fieldIndex.OCC_DELAYY.ordinal());
		addDefaultBitField(fieldIndex.BMS_CO2.ordinal());
		addDefaultBitField(fieldIndex.CO2_BUTTON.ordinal());
	
		// Decoding comes last because the base rejects a Pdo that has no fields.
		fromByteArray(data);
	}

	private OccupancyPdo3() {
	}

	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList) {
    			
		addDefaultIntFieldPerc(fieldIndex.COUNT.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
		addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
		addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
		addDefaultBitField(fieldIndex.BMS_PRE.ordinal());
		addDefaultBitField(fieldIndex.BMS_POST.ordinal());
		addDefaultBitField(fieldIndex.BMS_AH.ordinal());
		addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
		addDefaultIntFieldPerc(fieldIndex.OCC_DELAYX.ordinal());
		addDefaultIntFieldPerc(fieldIndex.OCC_DELAYY.ordinal());
		addDefaultBitField(fieldIndex.BMS_CO2.ordinal());
		addDefaultBitField(fieldIndex.CO2_BUTTON.ordinal());
	}
	@Override
	protected PdoDef[] getDefinitions() {
		return pdoDef;
	}
	
	public int getCount() {
		// Every getter passes the ordinal plus one, so Count at ordinal 0 is read with 1; a new
		// getter must keep this offset.
		return (int) getFieldValueAtIndex(fieldIndex.COUNT.ordinal()+1);
	}
	
	public boolean isOccupancyTimeXElapsed() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_OCCX.ordinal()+1);
	}

	public boolean isOccupancyTimeYElapsed() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_OCCY.ordinal()+1);
	}

	public boolean isOccupied() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_OCC.ordinal()+1);
	}

	public boolean isOccupancyOverided() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_DIS.ordinal()+1);
	}

	public boolean isPrePeriodEnabled() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_PRE.ordinal()+1);
	}

	public boolean isPostPeriodEnabled() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_POST.ordinal()+1);
	}

	public boolean isAfterHours() {
		return (boolean) getFieldValueAtIndex(fieldIndex.BMS_AH.ordinal()+1);
	}
	
	public boolean isOccupancyHardwareConnected() {
		return (boolean) getFieldValueAtIndex(fieldIndex.OCC_PRESENT.ordinal()+1);
	}
	
	public int getTimerXCurCount() {
		return (int) getFieldValueAtIndex(fieldIndex.OCC_DELAYX.ordinal()+1);
	}
	
	public int getTimerYCurCount() {
		return (int) getFieldValueAtIndex(fieldIndex.OCC_DELAYY.ordinal()+1);
	}
	
	@Override
	public String toFullDetailString() {
		String strDesc = super.toFullDetailString();
		
		return strDesc;
	}
	
	public boolean isBmsCO2() {
		// Unlike the casting getters above, which throw NullPointerException when unboxing a null
		// value, a missing value here reads as false.
		Object temp = getFieldValueAtIndex(fieldIndex.BMS_CO2.ordinal() + 1);
		return temp != null ? (Boolean)temp : false;
	}

	public boolean isCO2_Button() {
		Object temp = getFieldValueAtIndex(fieldIndex.CO2_BUTTON.ordinal() + 1);
		return temp != null ? (Boolean)temp : false;
	}
}
