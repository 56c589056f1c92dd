/*
 * Describes one process data object whose byte layout is either a flow layout or a CO2/RHT layout,
 * chosen by DiffuserNode.ixsVentilationAirFlowEnabled() each time a method checks it. The active
 * layout lives in the static pdoDef, which every constructor reassigns, so all instances share
 * whichever layout was set last. The SdoList constructor builds the field list by mapping fields
 * taken from SDOs or adding defaults. The receive constructor adds default fields in enum order
 * and then decodes rxData into them. Getters read fields at the enum ordinal plus one, and several
 * return a fallback when the value is missing.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.bacs.net.mlm.DiffuserNode;

public class FlowAndCo2Pdo2 extends Pdo{


	/**
	 * Evaluated once when the class loads; constructors overwrite it later, and getDefinitions
	 * returns whatever it holds at the time of the call.
	 */
	static PdoDef[] pdoDef = getPdoDef();
	static String pdoName = "Flow Pdo 2";

	/**
	 * Reads the flag as it stands at the time of the call. The constructors and
	 * createAndOrMapSdoFieldsToPdo test the same flag, which keeps the chosen layout and the added
	 * fields on the same branch.
	 */
	public static PdoDef[] getPdoDef() {

		// Decide on Grada or Other.
		if(DiffuserNode.ixsVentilationAirFlowEnabled()){

			return getGradaPdoDef();
		}

		// Other.
		else {

			return getComfortAndEltaPdoDef();

		}
	}

	/**
	 * Eight entries in the order of fieldIndexComfortAndElta. The four status flags share first
	 * number 6 and differ only in the second argument.
	 */
	public static PdoDef[] getComfortAndEltaPdoDef() {

		return new PdoDef[] 
				{
				new PdoDef("CO2 Value", 0,0,2),
				new PdoDef("CO2 Setpoint High", 2,0,2),
				new PdoDef("CO2 Setpoint Low", 4,0,2),
				new PdoDef("CO2 Present", 6,0,1),
				new PdoDef("RHT Present", 6,1,1),
				new PdoDef("CO2 Override", 6,2,1),
				new PdoDef("RHT Override", 6,3,1),
				new PdoDef("RHT Value", 7,0,1)
				};

	} 

	/**
	 * Seven entries in the order of fieldIndexGrada. The three entries with first number 4 differ
	 * only in the second argument, and the last two use the one-argument constructor.
	 */
	public static PdoDef[] getGradaPdoDef() {

		return new PdoDef[] 
				{
				new PdoDef("Total Flow", 0,0,2),
				new PdoDef("Flow Setpoint", 2,0,2),
				new PdoDef("Flow Direction", 4,0),
				new PdoDef("Setpoint Mode", 4,2),
				new PdoDef("Output 2-10V", 4,5),
				new PdoDef("Flow Setpoint Perc",5),
				new PdoDef("Flow Offset Perc",6)
				};

	}



	/**
	 * Appends fields without clearing the list first. Their positions must follow the enum order,
	 * because the getters address fields by position. Which fields are added depends on three
	 * DiffuserNode flags and on which SDOs sdoList holds.
	 */
	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList){


		// Add Fields and Sdo's

		// Ventilation Air Flow Enabled true
		if(DiffuserNode.ixsVentilationAirFlowEnabled()){

			// Flow Total
			addDefaultRealField(fieldIndexGrada.FLOW_TOTAL.ordinal(), 10.0, "Flow", null,  0, 0, 6553.5, 0.1, "l/s");

			// Flow Setpoint
			addDefaultRealField(fieldIndexGrada.FLOW_SETPOINT.ordinal(), 10.0, "Flow", null,  0, 0, 6553.5, 0.1, "l/s");

			// Flow Direction.
			final BitData flowDirectionBitData = new BitData(2, 0, new String[]{"Undefined", "Supply", "Exhaust"});
			addBitField(fieldIndexGrada.FLOW_DIRECTION.ordinal(), false, flowDirectionBitData);

			//Ventilation Air Flow Sdo's
			final Sdo ventilationAirFlowState = sdoList.getSdoByIndex(53);
			final Sdo ventilationAirFlowSetpointPerc = sdoList.getSdoByIndex(52);
			final Sdo ventilationAirFlowOffsetPerc = sdoList.getSdoByIndex(54);

			// Map
			if(ventilationAirFlowState != null){

				// Air flow state
				mappedSdos.add(ventilationAirFlowState);
				// Field 1 of SDO 53 is flagged as mapped and added after Flow Direction and before
				// Output 2-10V. That is the position the receive constructor gives to Setpoint
				// Mode.
				DataField field = ventilationAirFlowState.getFieldByIndex(1);
				field.isMappedToPdo = true; 
				fields.add(field);

				// Output 2-10V is added only when SDO 53 exists. Without it, the field list for
				// this layout stops at Flow Direction.
				addDefaultBitField(fieldIndexGrada.OUTPUT_2_10V.ordinal());

				// Flow Setpoint Percentage & Flow Offset Percentage.
				// Both handles and the two percentage fields are added only when SDOs 52 and 54
				// are found.
				if(ventilationAirFlowSetpointPerc != null && ventilationAirFlowOffsetPerc != null){

					mappedSdos.add(ventilationAirFlowSetpointPerc);
					mappedSdos.add(ventilationAirFlowOffsetPerc);

					final DataField flowSetpointPercField = ventilationAirFlowSetpointPerc.getFieldByIndex(1);
					final DataField flowOffsetPercField = ventilationAirFlowOffsetPerc.getFieldByIndex(1);

					flowSetpointPercField.isMappedToPdo = true;
					flowOffsetPercField.isMappedToPdo = true;

					// These two fields take positions five and six, matching the ordinals of
					// FLOW_SETPOINT_PERC and FLOW_OFFSET_PERC.
					fields.add(flowSetpointPercField);
					fields.add(flowOffsetPercField);

				}
			}
		}

		// Other.
		else {

			// Add Fields and Sdo's

			// CO2 Value
			String description = null;
			String unit = null;

			// CO2 Value is added first on every path of this branch, before any setpoint fields.
			addDefaultRealField(fieldIndexComfortAndElta.CO2_VALUE.ordinal(), 1.0, description, unit);

			// The comfort temperature flag wins: the ventilation CO2 flag is tested only when this
			// one is false. If neither flag is set, no setpoint fields are added, and the bit
			// fields follow CO2 Value directly.
			if(DiffuserNode.ixsComfortTemperatureEnable()){

				Sdo comfortTempSdo = sdoList.getSdoByIndex(57);

				if(comfortTempSdo != null){

					mappedSdos.add(comfortTempSdo);

					// SDO 57 supplies both setpoints, field 1 in the high slot and field 2 in the
					// low slot, in place of the two defaults below.
					final DataField field1 = comfortTempSdo.getFieldByIndex(1);
					field1.isMappedToPdo = true; 
					fields.add(field1);

					final DataField field2 = comfortTempSdo.getFieldByIndex(2);
					field2.isMappedToPdo = true; 
					fields.add(field2);

				}  

				else {

					// Without SDO 57, defaults fill both setpoint slots, so the fields after them
					// keep the same positions.
					addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_HIGH.ordinal(), 1.0, description, unit);
					addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_LOW.ordinal(), 1.0, description, unit);

				}
			}

			else if(DiffuserNode.ixsVentilationCo2Enabled()){

				final Sdo co2MaxPpmSdo = sdoList.getSdoByIndex(56);

				if(co2MaxPpmSdo != null){
					mappedSdos.add(co2MaxPpmSdo);

					// Only the high setpoint comes from SDO 56; the low setpoint is still a
					// default field.
					final DataField field2 = co2MaxPpmSdo.getFieldByIndex(1);
					fields.add(field2);
					addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_LOW.ordinal(), 1.0, description, unit);

				}

				else {	

					addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_HIGH.ordinal(), 1.0, description, unit);
					addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_LOW.ordinal(), 1.0, description, unit);

				}
			}

			// Co2 Present
			addDefaultBitField(fieldIndexComfortAndElta.CO2_PRESENT.ordinal());

			// Rht Present
			addDefaultBitField(fieldIndexComfortAndElta.RHT_PRESENT.ordinal());

			// Co2 Override
			addDefaultBitField(fieldIndexComfortAndElta.CO2_OVERRIDE.ordinal());

			// Rht Override
			addDefaultBitField(fieldIndexComfortAndElta.RHT_OVERRIDE.ordinal());

			// Rht Value
			addDefaultIntFieldPerc(fieldIndexComfortAndElta.RHT_VALUE.ordinal());


		}
	}

	/**
	 * Uses device id -1. The layout is fixed from the flag before any fields are built from
	 * sdoList.
	 */
	public FlowAndCo2Pdo2(SdoList sdoList){
		super(-1, pdoName);
		pdoDef = getPdoDef();
		createAndOrMapSdoFieldsToPdo(sdoList);
	}

	/**
	 * Ignores SDOs and rebuilds every field from defaults. The fields must exist before
	 * fromByteArray runs at the end, because it fills the list that is already built.
	 */
	public FlowAndCo2Pdo2(int attachedDeviceId, final int[] rxData) throws DataObjectCodingException {

		super(attachedDeviceId, pdoName);

		// Prepare Object for reception of new data
		fields.clear();

		// Grada VAC Pdo.
		if(DiffuserNode.ixsVentilationAirFlowEnabled()){

			// Unlike the mapping path, every field of this layout is present here, including
			// Setpoint Mode and both percentage fields.
			pdoDef = getGradaPdoDef();

			// Flow Total - 2 bytes
			addDefaultRealField(fieldIndexGrada.FLOW_TOTAL.ordinal(), 10.0, "Flow", null,  0, 0, 6553.5, 0.1, "l/s");

			// Flow Setpoint - 2 bytes
			addDefaultRealField(fieldIndexGrada.FLOW_SETPOINT.ordinal(), 10.0, "Flow", null,  0, 0, 6553.5, 0.1, "l/s");

			// Flow Direction
			BitData flowDirectionBitData = new BitData(2, 0, new String[]{"Undefined", "Supply", "Exhaust"});
			addBitField(fieldIndexGrada.FLOW_DIRECTION.ordinal(), false, flowDirectionBitData);

			// Setpoint Mode
			BitData ventilationSetpointModeBitData = new BitData(3, 0, new String[]{"Off", "0-10V", "2-10V", "Local", "Remote"});
			addBitField(fieldIndexGrada.SETPOINT_MODE.ordinal(), false, ventilationSetpointModeBitData);

			// Output 2-Ten Volt
			addDefaultBitField(fieldIndexGrada.OUTPUT_2_10V.ordinal());

			// Flow Setpoint Percentage
			addDefaultRealField(fieldIndexGrada.FLOW_SETPOINT_PERC.ordinal(), 2.0, null, null,  0, 0, 100, 0.5, "%");

			// Flow Offset Percentage
			addDefaultRealField(fieldIndexGrada.FLOW_OFFSET_PERC.ordinal(), 10.0, null, null);
		}

		// Other.
		else {

			// Elta Pdo & Comfort Pdo
			pdoDef = getComfortAndEltaPdoDef();

			// CO2 Value - 2 bytes
			String description = null;
			String unit = null;
			// All three CO2 values are default fields here, whatever the comfort temperature and
			// ventilation CO2 flags say.
			addDefaultRealField(fieldIndexComfortAndElta.CO2_VALUE.ordinal(), 1.0, description, unit);

			// Co2 Setpoint High - 2 bytes
			addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_HIGH.ordinal(), 1.0, description, unit);

			// Co2 Setpoint Low - 2 bytes
			addDefaultRealField(fieldIndexComfortAndElta.CO2_SETPOINT_LOW.ordinal(), 1.0, description, unit);

			// Co2 Present - 1 byte
			addDefaultBitField(fieldIndexComfortAndElta.CO2_PRESENT.ordinal());

			// Rht Present - 1 byte
			addDefaultBitField(fieldIndexComfortAndElta.RHT_PRESENT.ordinal());

			// Co2 Override - 1 byte
			addDefaultBitField(fieldIndexComfortAndElta.CO2_OVERRIDE.ordinal());

			// Rht Override - 1 byte
			addDefaultBitField(fieldIndexComfortAndElta.RHT_OVERRIDE.ordinal());

			// Rht Value - 1 byte
			addDefaultIntFieldPerc(fieldIndexComfortAndElta.RHT_VALUE.ordinal());
		}

		// Fill in the fields with the data
		fromByteArray(rxData);

	}

	/**
	 * Sets only the layout from the current flag and adds no fields.
	 */
	private FlowAndCo2Pdo2() {
		super();
		pdoDef = getPdoDef();
	}

	/**
	 * Each ordinal gives a field's position in the CO2/RHT field list; the getters add one to it.
	 */
	enum fieldIndexComfortAndElta {
		CO2_VALUE,
		CO2_SETPOINT_HIGH,
		CO2_SETPOINT_LOW,
		CO2_PRESENT,
		RHT_PRESENT,
		CO2_OVERRIDE,
		RHT_OVERRIDE,
		RHT_VALUE
	}

	/**
	 * Each ordinal gives a field's position in the flow field list; the getters add one to it.
	 */
	enum fieldIndexGrada {

		FLOW_TOTAL,
		FLOW_SETPOINT,
		FLOW_DIRECTION,
		SETPOINT_MODE,
		OUTPUT_2_10V,
		FLOW_SETPOINT_PERC,
		FLOW_OFFSET_PERC
	}



	/**
	 * Returns the shared static layout, which reflects the most recent constructor call and not
	 * necessarily the one that built this instance.
	 */
	@Override
	protected PdoDef[] getDefinitions() {
		return pdoDef;
	}

	@Override
	public String toFullDetailString() {
		return super.toFullDetailString();
	}


	//<editor-fold defaultstate="collapsed" desc="Public Zone - Getters">


	public Double getTotalFlow() {
		// FLOW_TOTAL has ordinal 0, so this reads index 1.
		return (Double)getFieldValueAtIndex(fieldIndexGrada.FLOW_TOTAL.ordinal()+1);
	}

	public Double getSetpoint() {
		// FLOW_SETPOINT has ordinal 1, so this reads index 2.
		return (Double)getFieldValueAtIndex(fieldIndexGrada.FLOW_SETPOINT.ordinal()+1);
	}

	/**
	 * Returns an empty string whenever the ventilation air flow flag is not set, without reading the field.
	 */
	public String getFlowDirection() {

		// Grada
		if(DiffuserNode.ixsVentilationAirFlowEnabled()){

			return (String)getFieldValueAtIndex(fieldIndexGrada.FLOW_DIRECTION.ordinal()+1);
		}

		// Other
		else {

			return "";
		}
	}

	public String getSetpointMode() {
		// SETPOINT_MODE has ordinal 3, so this reads index 4.
		return (String)getFieldValueAtIndex(fieldIndexGrada.SETPOINT_MODE.ordinal()+1);
	}

	public Double getCO2Value() {
		// Reads index 1, the same index as getTotalFlow; which value sits there depends on the
		// layout that was built.
		return (Double)getFieldValueAtIndex(fieldIndexComfortAndElta.CO2_VALUE.ordinal()+1);
	}

	public Double getCO2SetpointHigh() {
		return (Double)getFieldValueAtIndex(fieldIndexComfortAndElta.CO2_SETPOINT_HIGH.ordinal()+1);
	}

	public Double getCO2SetpointLow() {

		final Object val = getFieldValueAtIndex(fieldIndexComfortAndElta.CO2_SETPOINT_LOW.ordinal()+1);

		// Any value that is not a Double, null included, gives -1.0 instead of a cast failure.
		if(val instanceof Double){

			return (Double) val;
		}

		// Default
		return -1.0;
	}

	public boolean isCO2Present() {
		final Object val = getFieldValueAtIndex(fieldIndexComfortAndElta.CO2_PRESENT.ordinal()+1);

		// instanceof is false for null, so a missing value reads as false.
		if(val instanceof Boolean){

			return (boolean) val;
		}

		// Default
		return false;
	}

	public boolean isRHTPresent() {

		// A null value reads as false, as in the two override checks below.
		final Boolean isRhtPresent = (Boolean)getFieldValueAtIndex(fieldIndexComfortAndElta.RHT_PRESENT.ordinal()+1);

		if(isRhtPresent != null){
			return isRhtPresent;
		}

		// Default
		else {
			return false;
		}
	}

	public boolean isCO2Override() {

		final Boolean isCo2Override = (Boolean)getFieldValueAtIndex(fieldIndexComfortAndElta.CO2_OVERRIDE.ordinal()+1);

		if(isCo2Override != null){
			return isCo2Override;
		}

		// Default
		else {
			return false;
		}
	}

	public boolean isRhtOverride() {

		final Boolean isRhtOverride = (Boolean)getFieldValueAtIndex(fieldIndexComfortAndElta.RHT_OVERRIDE.ordinal()+1);

		if(isRhtOverride != null){
			return isRhtOverride;
		}

		// Default
		else {
			return false;
		}
	}


	public int getRhtValue() {

		// A null value gives 0. Otherwise the (int) cast unboxes the value, which must be an
		// Integer.
		final Object val = getFieldValueAtIndex(fieldIndexComfortAndElta.RHT_VALUE.ordinal()+1);

		if(val != null){
			return (int) val;
		}

		// Default
		else {
			return 0;
		}
	}

	//</editor-fold>
}
