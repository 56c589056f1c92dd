/*
 * Decodes an eight-byte PCD status message covering motor setpoint and position, motor and switch
 * flags, pressure and pressure setpoint. Fields are inserted in enum order, and each add helper
 * reads the definition table by that ordinal, so the enum order and the table order must match.
 * When built from an SdoList, the motor goto and pressure setpoint fields are the field objects of
 * Sdos 14 and 11 themselves. Those objects are marked as mapped and recorded in mappedSdos, so the
 * Pdo and those Sdos share them. getMode combines three flags into one mode.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.tools.LharLogger;

public class PcdPdo2 extends Pdo {
	private static LharLogger logger = new LharLogger(PcdPdo2.class);	
		
	enum fieldIndex {		
		MOTOR_GOTO,					
		MOTOR_POS,					 
		MOTOR_AT_MIN_LIMIT,			
		MOTOR_AT_MAX_LIMIT,			
		MOTOR_INITIALISING,			
		MOTOR_STOPPED,				
		MOTOR_MOVE_TO_MIN_LIMIT,	
		MOTOR_MOVE_TO_MAX_LIMIT,	
		MOTOR_OVER_CURRENT,			
		MOTOR_FAULT,				
		MOTOR_MANUAL,				
		SWITCH,						
		IDLE,						
		LOW_PRESSURE,				
		PRESSURE,					
		PRESSURE_SETPOINT,			
	}
	
	/**
	 * Motor Goto and Motor Pos are single bytes 0 and 1. Byte 2 holds eight motor flags in bits
	 * 0-7 and byte 3 holds four more in bits 0-3. The two pressures are two-byte values at bytes 4
	 * and 6.
	 */
	static PdoDef[] pdoDef = {
		
			new PdoDef("Motor Goto"			,0),		
			new PdoDef("Motor Pos"			,1),		
			new PdoDef("MinAtLim"			,2,0),	
			new PdoDef("MaxAtLim"			,2,1),
			new PdoDef("Initng"				,2,2), 
			new PdoDef("Stop"				,2,3),
			new PdoDef("MoveMinLim"			,2,4),
			new PdoDef("MoveMaxLim"			,2,5),
			new PdoDef("OC"					,2,6),	
			new PdoDef("Fault"				,2,7),
			new PdoDef("Motor Manual"		,3,0),
			new PdoDef("Switch"				,3,1),
			new PdoDef("Idle"				,3,2),
			new PdoDef("Low Pressure"		,3,3),
			new PdoDef("Pressure"			,4,0,2),	
			new PdoDef("Pressure Setpoint"	,6,0,2),	
	};
	
	static String pdoName = "PCD Status Pdo 2";
	public PcdPdo2(SdoList toBeMappedtoSdos) {		
		super(-1,pdoName,toBeMappedtoSdos);
	}


	public PcdPdo2(int loopNo, int[] data) throws DataObjectCodingException {
		super(loopNo, pdoName);
		
		// Clears any existing fields so the ascending inserts put each field at its ordinal before
		// the data is decoded.
		fields.clear();
		addDefaultIntFieldPerc(fieldIndex.MOTOR_GOTO.ordinal());
		addDefaultIntFieldPerc(fieldIndex.MOTOR_POS.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_AT_MIN_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_AT_MAX_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_INITIALISING.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_STOPPED.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MIN_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MAX_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_OVER_CURRENT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_FAULT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MANUAL.ordinal());
		addDefaultBitField(fieldIndex.SWITCH.ordinal());
		addDefaultBitField(fieldIndex.IDLE.ordinal());
		addDefaultBitField(fieldIndex.LOW_PRESSURE.ordinal());
		addPressureRealField(fieldIndex.PRESSURE.ordinal());
		addPressureRealField(fieldIndex.PRESSURE_SETPOINT.ordinal());

		fromByteArray(data);				
	}

	private PcdPdo2() {		
	}	
	
	@Override
	protected PdoDef[] getDefinitions() {
		return pdoDef;
	}
	
	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList) {				

		DataField motorGoToDataField = null;
		
		if(sdoList != null) {		
			// Field 1 of Sdo 14 is used as the object itself, so the same object sits in both that
			// Sdo and this Pdo. It is fetched before the clear below so it can go in at position
			// 0.
			motorGoToDataField = sdoList.getSdoByIndex(14).getFieldByIndex(1);
			motorGoToDataField.isMappedToPdo = true;
			mappedSdos.add(sdoList.getSdoByIndex(14));
		}
		
		// Fields are rebuilt from empty, in ordinal order, so each insert lands at its ordinal.
		fields.clear();
		if(motorGoToDataField != null) {
			fields.add(fieldIndex.MOTOR_GOTO.ordinal(), motorGoToDataField);
		} else {
			addDefaultIntFieldPerc(fieldIndex.MOTOR_GOTO.ordinal());
		}
				
		addDefaultIntFieldPerc(fieldIndex.MOTOR_POS.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_AT_MIN_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_AT_MAX_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_INITIALISING.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_STOPPED.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MIN_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MAX_LIMIT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_OVER_CURRENT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_FAULT.ordinal());
		addDefaultBitField(fieldIndex.MOTOR_MANUAL.ordinal());
		addDefaultBitField(fieldIndex.SWITCH.ordinal());
		addDefaultBitField(fieldIndex.IDLE.ordinal());
		addDefaultBitField(fieldIndex.LOW_PRESSURE.ordinal());
	
		addPressureRealField(fieldIndex.PRESSURE.ordinal());

		// The pressure setpoint is taken from Sdo 11 when an Sdo list is given
		DataField dataField = null; 
		if(sdoList != null) {		
			dataField = sdoList.getSdoByIndex(11).getFieldByIndex(1);
			dataField.isMappedToPdo = true;
			fields.add(fieldIndex.PRESSURE_SETPOINT.ordinal(),dataField);
			mappedSdos.add(sdoList.getSdoByIndex(11));
		} else {		
			// Without a list the setpoint gets the default real field: initial value 10, with
			// RealData arguments 0, -50, 50, 0.1 and unit "P".
			addDefaultRealField(fieldIndex.PRESSURE_SETPOINT.ordinal()); 
		}
	}

	
	public double getPressure() {
		double pressure = 0;
		// A field is needed at position 15 (ordinal 14 plus one), so the list must have at least
		// 16 entries; with fewer, the pressure reads as 0.
		if(fields.size() > fieldIndex.PRESSURE.ordinal()+1) {
			pressure = (double) getFieldValueAtIndex(fieldIndex.PRESSURE.ordinal()+1);
		}
		return pressure;
	}
	
	public double getPressureSetpoint() {
		Object ret = getFieldValueAtIndex(fieldIndex.PRESSURE_SETPOINT.ordinal()+1);
		if(ret != null) {
			return (double) ret;
		} else { 
			// -1 marks a missing setpoint value.
			return -1;
		}
	}
	
	public boolean getMotorAtMinLimit() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_AT_MIN_LIMIT.ordinal()+1);
	}
	
	public boolean getMotorAtMaxLimit() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_AT_MAX_LIMIT.ordinal()+1);
	}
	
	public int getMotorPos() {
		return (int) getFieldValueAtIndex(fieldIndex.MOTOR_POS.ordinal()+1);
	}
	
	public boolean getMotorInitialising() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_INITIALISING.ordinal()+1);
	}
	
	public boolean getMotorStopped() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_STOPPED.ordinal()+1);
	}
	
	public boolean getMotorMoveToMinLimit() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_MOVE_TO_MIN_LIMIT.ordinal()+1);
	}
	
	public boolean getMotorMoveToMaxLimit() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_MOVE_TO_MAX_LIMIT.ordinal()+1);
	}
	
	public boolean getMotorOverCurrent() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_OVER_CURRENT.ordinal()+1);
	}
	
	public boolean getMotorFault() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_FAULT.ordinal()+1);
	}
	
	public boolean isIdleMode() {
		return (boolean) getFieldValueAtIndex(fieldIndex.IDLE.ordinal()+1);
	}
	
	/**
	 * Per-instance count of failed low-pressure reads, used only to limit the warning.
	 */
	int countLowPressureWritten = 0;

	public boolean isLowPressure() {
		try {
			// Any exception from the read, such as a non-boolean value, is caught and the flag
			// reads as false. The warning is logged on the first two failures only, when the count
			// is 1 and then 2.
			return (boolean) getFieldValueAtIndex(fieldIndex.LOW_PRESSURE.ordinal()+1);
		} catch (Exception e) {
			countLowPressureWritten++;
			if(countLowPressureWritten < 3) { //Keep quiet after to limit logging
				logger.writeWarning("isLowPressure field returning wrong type. Expected boolean. If this is for offline project do edit/save");
			}
			return false;
		}
	}
	
	public boolean getButtonPressed() {
		return (boolean) getFieldValueAtIndex(fieldIndex.SWITCH.ordinal()+1);
	}
	
	public boolean getMotorManualMode() {
		return (boolean) getFieldValueAtIndex(fieldIndex.MOTOR_MANUAL.ordinal()+1);
	}
	
	public ModeTemp getMode() {						
		// Order sets priority: initialising wins over manual, manual wins over idle, and Control
		// is returned only when all three flags are false.
		if (getMotorInitialising()) return ModeTemp.Init;
		else if (getMotorManualMode()) return ModeTemp.Man;
		else if (isIdleMode()) return ModeTemp.Idle;		
		else return ModeTemp.Control;
	}
	
	@Override
	public String toFullDetailString() {			
		String strDesc = super.toFullDetailString();
		
		return strDesc;
	}
}
