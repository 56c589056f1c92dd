/*
 * Describes and decodes an eight-byte fan-coil data object holding a change-over value, an
 * operating status, relay and valve states, percentages, occupancy and aux inputs, three control
 * modes and eight configuration flags. The pdoDef table gives each field's byte and bit position,
 * and the fieldIndex ordinals give the same fields' positions in the inherited fields list, so
 * both must keep the same order. The fields are built either by the raw-bytes constructor, which
 * then decodes them with fromByteArray, or by createAndOrMapSdoFieldsToPdo, which reuses fields of
 * SDO 51 and 69 when they exist. Typed getters read fields back at ordinal plus one, and getMode
 * condenses the status into a ModeTemp.
 */
package za.co.tellalix.bacs.net.data;

public class FanCoilPdo2 extends Pdo {

	public enum Co2RhtOverride {
		NONE, CO2,RHT
	}
	
	public enum ControlMode {
		Off, FanOnly, AutoFanAutoTemp, ManualFanAutoTemp
	}

	public enum OperationStatus {
		Off, Idle, FanOnly, Cooling, Heating, Override, Button
	}

	public enum RelaysFanSpeed {
		Off, LowSpeed, MediumSpeed, HighSpeed
	}

	/**
	 * Entries are name, byte offset and bit offset, and their widths come from the BitData built
	 * below. Byte 2 is packed completely: status in bits 0 to 2, heater relay in bit 3, relay fan
	 * speed in bits 4 and 5, cold and hot AC in bits 6 and 7. Byte 6 holds two single bits and
	 * then three two-bit modes starting at bits 2, 4 and 6, and byte 7 holds eight single flags.
	 */
	static PdoDef[] pdoDef = new PdoDef[] { 
			  new PdoDef("CO Hot", 0, 0,2) 	
			, new PdoDef("OprStatus", 2, 0)
			, new PdoDef("HeaterRelayOn", 2, 3)
			, new PdoDef("RelaysFanSpeed", 2, 4)
			, new PdoDef("ColdAcOn", 2, 6)
			, new PdoDef("HotAcOn", 2, 7)
			, new PdoDef("ColdValve%", 3, 0)
			, new PdoDef("HotValve%", 4, 0)
			, new PdoDef("FanSpeed%", 5, 0)
			, new PdoDef("UnOccupied", 6, 0)
			, new PdoDef("Aux", 6, 1)
			, new PdoDef("Mode", 6, 2)
			, new PdoDef("Mode When Occ", 6, 4)
			, new PdoDef("Mode When AL", 6, 6)
			, new PdoDef("ChOprM",7,0)
			, new PdoDef("ChOccM",7,1)
			, new PdoDef("ChAuxM",7,2)
			, new PdoDef("ChFanSpeed",7,3)
			, new PdoDef("InvOccI",7,4)
			, new PdoDef("InvAuxI",7,5)
			, new PdoDef("ManCtrl",7,6)
			, new PdoDef("Config4Not2Pipe",7,7)
	};

	/**
	 * Each call returns a new array, so each of the three mode fields gets its own label array
	 * instead of sharing one.
	 */
	private static String[] createNewManualOptionsArray() {
		return new String[] { "Off", "FanOnly", "AutoFanAutoTemp", "ManualFanAutoTemp" };
	}

	static String pdoName = "Fan Coil Pdo 2";
	
	
	
	private static boolean controlModeErrorOccured = false;

	public FanCoilPdo2(SdoList sdoList) {
		super(-1, pdoName, sdoList);

	}

	/**
	 * Builds every field in fieldIndex order and only then decodes the bytes, because
	 * fromByteArray fills fields that must already be in the list.
	 */
	public FanCoilPdo2(int pdoIndex, int[] rawBytes) throws DataObjectCodingException {
		super(pdoIndex, pdoName);

		// Starts from an empty list so that each field added next lands at the position of its own
		// ordinal.
		fields.clear();

		addDefaultRealField(fieldIndex.CO_HOT.ordinal());

		String[] stat = new String[] { "Off", "Idle", "FanOnly", "Cooling", "Heating", "Override", "Button" };
		// Three bits allow codes 0 to 7, but only seven labels are given, matching the seven
		// OperationStatus constants.
		BitData opStatData = new BitData(3, 0, stat);
		addBitField(fieldIndex.OPERATING_STATUS.ordinal(), false, opStatData);

		addDefaultBitField(fieldIndex.HEATER_RELAY_STATE_ON.ordinal());

		String[] fans = new String[] { "Off", "LowSpeed", "MediumSpeed", "HighSpeed" };
		BitData relFanSped = new BitData(2, 0, fans);
		addBitField(fieldIndex.RELAYS_FAN_SPEED.ordinal(), false, relFanSped);

		addDefaultBitField(fieldIndex.COLD_AC_ON.ordinal());

		addDefaultBitField(fieldIndex.HOT_AC_ON.ordinal());

		addDefaultIntFieldNegativePercAlso(fieldIndex.VALVE_COLD_PERC.ordinal());

		addDefaultIntFieldNegativePercAlso(fieldIndex.VALVE_HOT_PERC.ordinal());

		addDefaultIntFieldPerc(fieldIndex.FAN_SPEED_PERC.ordinal());

		addDefaultBitField(fieldIndex.UN_OCCUPIED.ordinal());

		addDefaultBitField(fieldIndex.AUX.ordinal());

		String[] modeVals = createNewManualOptionsArray();

		BitData modeData = new BitData(2, 0, modeVals);
		addBitField(fieldIndex.MODE.ordinal(), false, modeData);

		BitData modeDataWhenOcc = new BitData(2, 0, createNewManualOptionsArray());
		addBitField(fieldIndex.MODE_WHEN_OCC.ordinal(), false, modeDataWhenOcc);

		BitData modeDataWhenAux = new BitData(2, 0, createNewManualOptionsArray());
		addBitField(fieldIndex.MODE_WHEN_AUX.ordinal(), false, modeDataWhenAux);

		addDefaultBitField(fieldIndex.CHANGE_OPR_MODE.ordinal());

		addDefaultBitField(fieldIndex.CHANGE_OCC_MODE.ordinal());

		addDefaultBitField(fieldIndex.CHANGE_AUX_MODE.ordinal());

		addDefaultBitField(fieldIndex.CHANGE_FAN_SPEED.ordinal());

		addDefaultBitField(fieldIndex.INVERT_OCC_INPUT.ordinal());

		addDefaultBitField(fieldIndex.INVERT_AUX_INPUT.ordinal());

		addDefaultBitField(fieldIndex.MANUAL_CONTROL.ordinal());

		addDefaultBitField(fieldIndex.CONFIG4NOT2PIPE.ordinal());

		// Decoding runs last. Moving it above any add would leave the fields added after it
		// without decoded values.
		fromByteArray(rawBytes);

	}

	private FanCoilPdo2() {
	}

	/**
	 * Rebuilds the field list from the SDO list. Where SDO 51 or 69 exists, its field objects are
	 * inserted directly and flagged as mapped, so this object and the SDO share those instances.
	 * Otherwise a default field of the same kind is added.
	 */
	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList) {

		fields.clear();

		try {
			// check if 51 exists: change over
			if (sdoList.getSdoByIndex(51) != null) {
				addMappedSdoIfNotAllreadyInlist(sdoList.getSdoByIndex(51));
				// Field 1 of SDO 51 takes the change-over slot at ordinal 0.
				DataField fldChOv = sdoList.getSdoByIndex(51).getFieldByIndex(1);
				fldChOv.isMappedToPdo = true;
				fields.add(fieldIndex.CO_HOT.ordinal(), fldChOv);
			} else {
				addDefaultRealField(fieldIndex.CO_HOT.ordinal());
			}

			if (sdoList.getSdoByIndex(69) != null) {
				addMappedSdoIfNotAllreadyInlist(sdoList.getSdoByIndex(69));
				// Field 1 of SDO 69 becomes the operating status. Fields 4 and 5 of the same SDO
				// are used further down for the occupancy and aux inputs.
				DataField fldOprSta = sdoList.getSdoByIndex(69).getFieldByIndex(1);
				fldOprSta.isMappedToPdo = true;
				fields.add(fieldIndex.OPERATING_STATUS.ordinal(), fldOprSta);
			} else {
				String[] stat = new String[] { "Off", "Idle", "FanOnly", "Cooling", "Heating", "Override", "Button" };
				BitData opStatData = new BitData(3, 0, stat);
				addBitField(fieldIndex.OPERATING_STATUS.ordinal(), false, opStatData);
			}

			addDefaultBitField(fieldIndex.HEATER_RELAY_STATE_ON.ordinal());

			String[] fans = new String[] { "Off", "LowSpeed", "MediumSpeed", "HighSpeed" };
			BitData relFanSped = new BitData(2, 0, fans);
			addBitField(fieldIndex.RELAYS_FAN_SPEED.ordinal(), false, relFanSped);

			addDefaultBitField(fieldIndex.COLD_AC_ON.ordinal());

			addDefaultBitField(fieldIndex.HOT_AC_ON.ordinal());
			
			// Unlike the raw-bytes constructor, the valve percentages here use
			// addDefaultIntFieldPerc.
			addDefaultIntFieldPerc(fieldIndex.VALVE_COLD_PERC.ordinal());

			addDefaultIntFieldPerc(fieldIndex.VALVE_HOT_PERC.ordinal());

			addDefaultIntFieldPerc(fieldIndex.FAN_SPEED_PERC.ordinal());

			if (sdoList.getSdoByIndex(69) != null) {
				addMappedSdoIfNotAllreadyInlist(sdoList.getSdoByIndex(69));

				DataField fldUnoc = sdoList.getSdoByIndex(69).getFieldByIndex(4);
				DataField fldAux = sdoList.getSdoByIndex(69).getFieldByIndex(5);

				fldUnoc.isMappedToPdo = true;
				fldAux.isMappedToPdo = true;

				fields.add(fieldIndex.UN_OCCUPIED.ordinal(), fldUnoc);
				fields.add(fieldIndex.AUX.ordinal(), fldAux);
			} else {
				addDefaultBitField(fieldIndex.UN_OCCUPIED.ordinal());
				addDefaultBitField(fieldIndex.AUX.ordinal());
			}

			String[] modeVals = createNewManualOptionsArray();

			BitData modeData = new BitData(2, 0, modeVals);
			addBitField(fieldIndex.MODE.ordinal(), false, modeData);

			BitData modeDataWhenOcc = new BitData(2, 0, createNewManualOptionsArray());
			addBitField(fieldIndex.MODE_WHEN_OCC.ordinal(), false, modeDataWhenOcc);

			BitData modeDataWhenAux = new BitData(2, 0, createNewManualOptionsArray());
			addBitField(fieldIndex.MODE_WHEN_AUX.ordinal(), false, modeDataWhenAux);

			addDefaultBitField(fieldIndex.CHANGE_OPR_MODE.ordinal());
			addDefaultBitField(fieldIndex.CHANGE_OCC_MODE.ordinal());
			addDefaultBitField(fieldIndex.CHANGE_AUX_MODE.ordinal());
			addDefaultBitField(fieldIndex.CHANGE_FAN_SPEED.ordinal());
			addDefaultBitField(fieldIndex.INVERT_OCC_INPUT.ordinal());
			addDefaultBitField(fieldIndex.INVERT_AUX_INPUT.ordinal());
			addDefaultBitField(fieldIndex.MANUAL_CONTROL.ordinal());
			addDefaultBitField(fieldIndex.CONFIG4NOT2PIPE.ordinal());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The 3-bit code indexes OperationStatus.values() directly. Code 4 gives Heating, and code 7
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public OperationStatus getOperationStatus() {
		int ordinal = (Integer) getFieldByIndex(fieldIndex.OPERATING_STATUS.ordinal() + 1).getData().gextValue();

		return OperationStatus.values()[ordinal];
	}
	
	/**
	 * Two bits give codes 0 to 3, and each of them has a RelaysFanSpeed constant.
	 */
	public RelaysFanSpeed getRelayFanSpeed() {
		int ordinal = (Integer) getFieldByIndex(fieldIndex.RELAYS_FAN_SPEED.ordinal() + 1).getData().gextValue();

		return RelaysFanSpeed.values()[ordinal];
	}
	
	
	public ControlMode getCurrentControlMode() {
		int ordinal = (Integer) getFieldByIndex(fieldIndex.MODE.ordinal() + 1).getData().gextValue();

		return ControlMode.values()[ordinal];

	}

	/**
	 * Reads the MODE_WHEN_OCC field, which sits at byte 6, bits 4 and 5.
	 */
	public ControlMode getModeWhenUnOccupied() {
		int ordinal = (Integer) getFieldByIndex(fieldIndex.MODE_WHEN_OCC.ordinal() + 1).getData().gextValue();

		return ControlMode.values()[ordinal];
	}



	/**
	 * Reads the MODE_WHEN_AUX field at byte 6, bits 6 and 7.
	 */
	public ControlMode getModeWhenAirAux() {
		int ordinal = (Integer) getFieldByIndex(fieldIndex.MODE_WHEN_AUX.ordinal() + 1).getData().gextValue();

		return ControlMode.values()[ordinal];	}



	/**
	 * Field lookups here are one above the ordinal. HEATER_RELAY_STATE_ON has ordinal 2 and is
	 * read as field 3.
	 */
	public boolean isHeaterRelayOn() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.HEATER_RELAY_STATE_ON.ordinal() + 1);
	}

	public int getColdValvePerc() {
		return (Integer) getFieldValueAtIndex(fieldIndex.VALVE_COLD_PERC.ordinal() + 1);
	}

	public boolean isColdAcOn() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.COLD_AC_ON.ordinal() + 1);
	}

	public int getHotValvePerc() {
		return (Integer) getFieldValueAtIndex(fieldIndex.VALVE_HOT_PERC.ordinal() + 1);
	}

	public boolean isHotAcOn() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.HOT_AC_ON.ordinal() + 1);
	}

	public int getFanSpeedPerc() {
		return (Integer) getFieldValueAtIndex(fieldIndex.FAN_SPEED_PERC.ordinal() + 1);
	}

	public boolean isUnOccupied() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.UN_OCCUPIED.ordinal() + 1);
	}

	public boolean isAux() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.AUX.ordinal() + 1);
	}

	/**
	 * Reads the ChOprM flag, bit 0 of byte 7.
	 */
	public boolean isModeInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.CHANGE_OPR_MODE.ordinal() + 1);
	}

	public boolean isOccupancyModeInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.CHANGE_OCC_MODE.ordinal() + 1);
	}

	public boolean isAuxModeInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.CHANGE_AUX_MODE.ordinal() + 1);
	}

	public boolean isFanSpeedInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.CHANGE_FAN_SPEED.ordinal() + 1);
	}

	public boolean isInvertOccInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.INVERT_OCC_INPUT.ordinal() + 1);
	}

	public boolean isInvertAuxInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.INVERT_AUX_INPUT.ordinal() + 1);
	}

	public boolean isManualControlInUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.MANUAL_CONTROL.ordinal() + 1);
	}

	/**
	 * Reads bit 7 of byte 7.
	 */
	public boolean isConfig4PipeNot2InUse() {
		return (Boolean) getFieldValueAtIndex(fieldIndex.CONFIG4NOT2PIPE.ordinal() + 1);
	}

	/**
	 * Supplies the byte and bit layout table to the base class.
	 */
	@Override
	protected PdoDef[] getDefinitions() {
		return pdoDef;
	}

	@Override
	public String toFullDetailString() {
		return super.toFullDetailString();
	}
	
	
	/**
	 * Unboxes the change-over field as a Double, which matches the real field added for ordinal 0
	 * when SDO 51 is absent.
	 */
	public double geChangeOverHot() {
		return (Double) getFieldValueAtIndex(fieldIndex.CO_HOT.ordinal() + 1);
	}
	
	
	/**
	 * FanOnly and Button both collapse to Idle, so callers cannot tell them apart from Idle.
	 * Cooling maps to Cool and Heating maps to Heat.
	 */
	public ModeTemp getMode() {
		ModeTemp pdoMode =  ModeTemp.Off;
		
		switch (getOperationStatus()) {
		case Off:
			pdoMode =ModeTemp.Off;
			break;
		case Idle:
			pdoMode =ModeTemp.Idle;
			break;
		case FanOnly:
			pdoMode = ModeTemp.Idle;
			break;
		case Cooling:
			pdoMode = ModeTemp.Cool;
			break;
		case Heating:
			pdoMode = ModeTemp.Heat;
			break;
		
		// An override counts as manual when the occupancy-mode or aux-mode change flag (byte 7,
		// bit 1 or bit 2) is set, and as Ovrd otherwise.
		case Override:
			if (isOccupancyModeInUse() || isAuxModeInUse()) {
				pdoMode = ModeTemp.Man;
			} else {
				pdoMode = ModeTemp.Ovrd;
			}
			break;
			
		
		case Button:
			pdoMode = ModeTemp.Idle;
			break;
		
		// Every OperationStatus constant has its own case, so this branch is not reached and the
		// Off set at the start only covers it.
		default:
			break;
		}
		
		
		return pdoMode;
	}

	/**
	 * Ordinals are both the pdoDef order and the insertion positions in fields, and getters add
	 * one to them for field lookup. A constant inserted here must also be added at the same place
	 * in pdoDef and in both field-building sequences.
	 */
	enum fieldIndex {
		CO_HOT
		, OPERATING_STATUS // 1
		, HEATER_RELAY_STATE_ON // 2
		, RELAYS_FAN_SPEED // 3
		, COLD_AC_ON // 4
		, HOT_AC_ON // 5
		, VALVE_COLD_PERC // 6
		, VALVE_HOT_PERC // 7
		, FAN_SPEED_PERC // 8
		, UN_OCCUPIED // 9
		, AUX // 10
		, MODE // 11
		, MODE_WHEN_OCC // 12
		, MODE_WHEN_AUX // 13
		, CHANGE_OPR_MODE // 14
		, CHANGE_OCC_MODE // 15
		, CHANGE_AUX_MODE // 16
		, CHANGE_FAN_SPEED // 17
		, INVERT_OCC_INPUT // 18
		, INVERT_AUX_INPUT // 19
		, MANUAL_CONTROL // 20
		, CONFIG4NOT2PIPE // 21

	}

}
