/*
 * Decodes a diffuser's second process data object: six whole-byte motor and heater values followed
 * by sixteen status flags that share bytes 6 and 7. Fields are built either as defaults and filled
 * from a raw frame, or rebuilt from SDOs 14 to 19 so that each PDO entry is the same DataField
 * object as the SDO entry, flagged as mapped. Typed getters read fields by enum ordinal, and
 * getMode combines the flag getters into one ModeTemp state.
 */
package za.co.tellalix.bacs.net.data;

public class DiffuserControllerPdo2 extends Pdo
{
	/**
	 * Constant order must match pdoDef and the order in which both build paths fill fields,
	 * because the getters look values up by these ordinals.
	 */
	enum fieldIndex
	{
		MOTOR_GOTO,
		MOTOR_MAX,
		MOTOR_MIN,
		MOTOR_POS,
		HEATER_OUT,
		HEATER_MAX,
		MOTOR_AT_MIN_LIMIT,
		MOTOR_AT_MAX_LIMIT,
		MOTOR_INITIALISING,
		MOTOR_STOPPED,
		MOTOR_MOVE_TO_MIN_LIMIT,
		MOTOR_MOVE_TO_MAX_LIMIT,
		MOTOR_OVER_CURRENT,
		MOTOR_FAULT,
		HEAT_MODE,
		COOL_MODE,
		HEATER_ON,
		BUTTON_PRESSED,
		MOTOR_MANUAL_MODE,
		HEATER_MANUAL_MODE,
		MOTOR_DISABLED,
		HEATER_DISABLED
	}



	/**
	 * The first six entries take bytes 0 to 5; the sixteen flag entries share byte 6 or 7 and
	 * differ only in their second argument, 0 to 7.
	 */
	static PdoDef[] pdoDef=new PdoDef[]
			{
					new PdoDef("Motor Goto", 0),
					new PdoDef("Motor Max", 1),
					new PdoDef("Motor Min", 2),
					new PdoDef("Motor Pos", 3),
					new PdoDef("Heater Out", 4),
					new PdoDef("Heater Max", 5),
					new PdoDef("MinAtLim", 6,0),
					new PdoDef("MaxAtLim", 6,1),
					new PdoDef("Initng", 6,2),
					new PdoDef("Stop", 6,3),
					new PdoDef("MoveMinLim", 6,4),
					new PdoDef("MoveMaxLim", 6,5),
					new PdoDef("OC", 6,6),
					new PdoDef("Fault", 6,7),
					new PdoDef("HeatMode", 7,0),
					new PdoDef("CoolMode", 7,1),
					new PdoDef("HeatOn", 7,2),
					new PdoDef("Btn Pres", 7,3),
					new PdoDef("ManualMode", 7,4),
					new PdoDef("ManualMode", 7,5),
					new PdoDef("MotorDis", 7,6),
					new PdoDef("HeatDis", 7,7)
			};

	static String pdoName="Diffuser Status Pdo 2";

	public DiffuserControllerPdo2(SdoList sl)
	{
		super(-1, pdoName, sl);
	}


	public DiffuserControllerPdo2 (int pdocard, int[] rawdata) throws DataObjectCodingException
	{
		super(pdocard, pdoName);
			// Emptied so the 22 defaults added in ordinal order land at their enum positions
			// before fromByteArray fills them.
			fields.clear();

			addDefaultIntFieldPerc(fieldIndex.MOTOR_GOTO.ordinal());
			addDefaultIntFieldPerc(fieldIndex.MOTOR_MAX.ordinal());
			addDefaultIntFieldPerc(fieldIndex.MOTOR_MIN.ordinal());
			// Motor position alone uses a range that allows negative values, which
			// isInChangeOverMode relies on.
			addDefaultIntFieldNegativePercAlso(fieldIndex.MOTOR_POS.ordinal());
			addDefaultIntFieldPerc(fieldIndex.HEATER_OUT.ordinal());
			addDefaultIntFieldPerc(fieldIndex.HEATER_MAX.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_AT_MIN_LIMIT.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_AT_MAX_LIMIT.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_INITIALISING.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_STOPPED.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MIN_LIMIT.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_MOVE_TO_MAX_LIMIT.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_OVER_CURRENT.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_FAULT.ordinal());
			addDefaultBitField(fieldIndex.HEAT_MODE.ordinal());
			addDefaultBitField(fieldIndex.COOL_MODE.ordinal());
			addDefaultBitField(fieldIndex.HEATER_ON.ordinal());
			addDefaultBitField(fieldIndex.BUTTON_PRESSED.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_MANUAL_MODE.ordinal());
			addDefaultBitField(fieldIndex.HEATER_MANUAL_MODE.ordinal());
			addDefaultBitField(fieldIndex.MOTOR_DISABLED.ordinal());
			addDefaultBitField(fieldIndex.HEATER_DISABLED.ordinal());

		fromByteArray(rawdata);
	}

	private DiffuserControllerPdo2()
	{
	}

	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList)
	{

		// SDOs 14 to 19 must all be in the list, because the lookups below call getFieldByIndex on
		// each of them without a null check.
		this.mappedSdos.add(sdoList.getSdoByIndex(14));
		this.mappedSdos.add(sdoList.getSdoByIndex(15));
		this.mappedSdos.add(sdoList.getSdoByIndex(16));
		this.mappedSdos.add(sdoList.getSdoByIndex(17));
		this.mappedSdos.add(sdoList.getSdoByIndex(18));
		this.mappedSdos.add(sdoList.getSdoByIndex(19));


		DataField MotorGoto=sdoList.getSdoByIndex(14).getFieldByIndex(1);
		// Max comes from SDO 16 and Min from SDO 15, the reverse of their order in the enum.
		DataField MotorMax=sdoList.getSdoByIndex(16).getFieldByIndex(1);
		DataField MotorMin=sdoList.getSdoByIndex(15).getFieldByIndex(1);
		DataField HeaterOut=sdoList.getSdoByIndex(18).getFieldByIndex(1);
		DataField HeaterMax=sdoList.getSdoByIndex(19).getFieldByIndex(1);
		// The status flags are fields 3 to 18 of SDO 17, taken in the same order as the flag
		// constants.
		DataField MotorAtMinLimit=sdoList.getSdoByIndex(17).getFieldByIndex(3);
		DataField MotorAtMaxLimit=sdoList.getSdoByIndex(17).getFieldByIndex(4);
		DataField MotorIsInitialising=sdoList.getSdoByIndex(17).getFieldByIndex(5);
		DataField MotorIsStopped=sdoList.getSdoByIndex(17).getFieldByIndex(6);
		DataField MotorIsMovingToMinLimit=sdoList.getSdoByIndex(17).getFieldByIndex(7);
		DataField MotorIsMovingToMaxLimit=sdoList.getSdoByIndex(17).getFieldByIndex(8);
		DataField MotorIsOverCurrent=sdoList.getSdoByIndex(17).getFieldByIndex(9);
		DataField MotorIsFaulted=sdoList.getSdoByIndex(17).getFieldByIndex(10);
		DataField IsHeating=sdoList.getSdoByIndex(17).getFieldByIndex(11);
		DataField IsCooling=sdoList.getSdoByIndex(17).getFieldByIndex(12);
		DataField IsHeaterOn=sdoList.getSdoByIndex(17).getFieldByIndex(13);
		DataField IsButtonPressed=sdoList.getSdoByIndex(17).getFieldByIndex(14);
		DataField IsMotorManuallyControlled=sdoList.getSdoByIndex(17).getFieldByIndex(15);
		DataField IsHeaterManuallyControlled=sdoList.getSdoByIndex(17).getFieldByIndex( 16);
		DataField MotorDisabled=sdoList.getSdoByIndex(17).getFieldByIndex( 17);
		DataField HeaterDisabled=sdoList.getSdoByIndex(17).getFieldByIndex( 18);

		// These flags are set before fields is cleared; only the DataField objects themselves
		// carry them.
		MotorGoto.isMappedToPdo=true;
		MotorMin.isMappedToPdo=true;
		MotorMax.isMappedToPdo=true;
		HeaterOut.isMappedToPdo=true;
		HeaterMax.isMappedToPdo=true;
		MotorAtMinLimit.isMappedToPdo=true;
		MotorAtMaxLimit.isMappedToPdo=true;
		MotorIsInitialising.isMappedToPdo=true;
		MotorIsStopped.isMappedToPdo=true;
		MotorIsMovingToMinLimit.isMappedToPdo=true;
		MotorIsMovingToMaxLimit.isMappedToPdo=true;
		MotorIsOverCurrent.isMappedToPdo=true;
		MotorIsFaulted.isMappedToPdo=true;
		IsHeating.isMappedToPdo=true;
		IsCooling.isMappedToPdo=true;
		IsHeaterOn.isMappedToPdo=true;
		IsButtonPressed.isMappedToPdo=true;
		IsMotorManuallyControlled.isMappedToPdo=true;
		IsHeaterManuallyControlled.isMappedToPdo=true;
		MotorDisabled.isMappedToPdo=true;
		HeaterDisabled.isMappedToPdo=true;

		fields.clear();//rebuild the fields from the sdo list passed in

		// Because fields was just cleared, each insert lands at its ordinal only while the inserts
		// stay in ascending ordinal order.
		fields.add(fieldIndex.MOTOR_GOTO.ordinal(), MotorGoto);
		fields.add(fieldIndex.MOTOR_MAX.ordinal(), MotorMax);
		fields.add(fieldIndex.MOTOR_MIN.ordinal(), MotorMin);
		// No SDO supplies motor position, so it stays a default field even on the mapped path.
		addDefaultIntFieldNegativePercAlso(fieldIndex.MOTOR_POS.ordinal());

		fields.add(fieldIndex.HEATER_OUT.ordinal(), HeaterOut);
		fields.add(fieldIndex.HEATER_MAX.ordinal(), HeaterMax);
		fields.add(fieldIndex.MOTOR_AT_MIN_LIMIT.ordinal(), MotorAtMinLimit);
		fields.add(fieldIndex.MOTOR_AT_MAX_LIMIT.ordinal(), MotorAtMaxLimit);

		fields.add(fieldIndex.MOTOR_INITIALISING.ordinal(), MotorIsInitialising);
		fields.add(fieldIndex.MOTOR_STOPPED.ordinal(), MotorIsStopped);
		fields.add(fieldIndex.MOTOR_MOVE_TO_MIN_LIMIT.ordinal(), MotorIsMovingToMinLimit);
		fields.add(fieldIndex.MOTOR_MOVE_TO_MAX_LIMIT.ordinal(), MotorIsMovingToMaxLimit);
		fields.add(fieldIndex.MOTOR_OVER_CURRENT.ordinal(), MotorIsOverCurrent);
		fields.add(fieldIndex.MOTOR_FAULT.ordinal(), MotorIsFaulted);
		fields.add(fieldIndex.HEAT_MODE.ordinal(), IsHeating);
		fields.add(fieldIndex.COOL_MODE.ordinal(), IsCooling);
		fields.add(fieldIndex.HEATER_ON.ordinal(), IsHeaterOn);
		fields.add(fieldIndex.BUTTON_PRESSED.ordinal(), IsButtonPressed);
		fields.add(fieldIndex.MOTOR_MANUAL_MODE.ordinal(), IsMotorManuallyControlled);
		fields.add(fieldIndex.HEATER_MANUAL_MODE.ordinal(), IsHeaterManuallyControlled);
		fields.add(fieldIndex.MOTOR_DISABLED.ordinal(), MotorDisabled);
		fields.add(fieldIndex.HEATER_DISABLED.ordinal(), HeaterDisabled);

	}


	public  int getMotorPosAbsolute()
	{
		// The sign is dropped, so a position of -40, which means change-over mode, reads as 40.
		return Math.abs((Integer)getFieldValueAtIndex(fieldIndex.MOTOR_POS.ordinal()+1));
	}
	public  int getMotorPos()
	{
		// Unboxing throws NullPointerException if the field holds no value yet; the flag getters
		// below unbox Boolean the same way.
		return (Integer)getFieldValueAtIndex(fieldIndex.MOTOR_POS.ordinal()+1);
	}

	//a negative motor position means change over mode
	public  boolean isInChangeOverMode()
	{
		if (getMotorPos() < 0) return true;
		else return false;
	}


	public boolean isMotorInitialising()
	{

		return  (Boolean)getFieldValueAtIndex(fieldIndex.MOTOR_INITIALISING.ordinal()+1);

	}

	public boolean isHeatMode()
	{
		return  (Boolean)getFieldValueAtIndex(fieldIndex.HEAT_MODE.ordinal()+1);
	}
	public boolean isCoolMode()
	{
		return  (Boolean)getFieldValueAtIndex(fieldIndex.COOL_MODE.ordinal()+1);
	}
	public boolean isHeaterManual()
	{
		return  (Boolean)getFieldValueAtIndex(fieldIndex.HEATER_MANUAL_MODE.ordinal()+1);
	}

	public boolean isMotorManual()
	{
		return  (Boolean)getFieldValueAtIndex(fieldIndex.MOTOR_MANUAL_MODE.ordinal()+1);
	}


	/**
	 * Checks run in priority order: initialising wins over everything, heat and cool both set give
	 * Ovrd, then Heat, then Cool, then either manual flag gives Man, otherwise Idle. For example,
	 * with heat mode on and the motor in manual it returns Heat, because the manual flags are read
	 * only when neither heat nor cool is set.
	 */
	public ModeTemp getMode()
	{

		if (isMotorInitialising())
		{
			return ModeTemp.Init;
		}
		if (isCoolMode() && isHeatMode())
		{
			return ModeTemp.Ovrd;
		}
		else
		{
			if (isHeatMode())
			{
				return ModeTemp.Heat;
			}
			else if (isCoolMode())
			{
				return ModeTemp.Cool;
			}
			else if (isHeaterManual() || isMotorManual())
			{
				return ModeTemp.Man;
			}
			else
			{
				return ModeTemp.Idle;
			}
		}
	}

	/**
	 * Supplies the layout in pdoDef to the base class, so it must stay in step with fieldIndex.
	 */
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


}
