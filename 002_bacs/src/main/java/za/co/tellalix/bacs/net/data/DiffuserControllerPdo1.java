/*
 * Decodes and exposes a diffuser controller's first process data object: airflow, flow setpoint,
 * flow direction, setpoint mode and an analogue input percentage. Fields are either built as
 * defaults and filled from a raw frame by fromByteArray, or built by createAndOrMapSdoFieldsToPdo,
 * which reuses matching SDO fields and flags them as mapped so the SDO and the PDO share one
 * DataField. The getters read values back by enum ordinal, so the order of fields must follow
 * fieldIndex.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

public class DiffuserControllerPdo1 extends Pdo
{
	/**
	 * Each constant's ordinal is its position in fields and in pdoDef, so reordering constants
	 * misaligns both.
	 */
	enum fieldIndex {FLOW, FLOW_SETPOINT, FLOW_DIRECTION, SETPOINT_MODE, ANALOG_IN_PERC}
	static final PdoDef[] pdoDef=new PdoDef[]
			{
					new PdoDef("Flow", 0,0,2),//sensor
					new PdoDef("Flow Setpoint", 2,0,2),
					new PdoDef("Flow Direction", 4,0),
					new PdoDef("Setpoint Mode", 4,2),
					new PdoDef("Analog In Perc", 5,0,1)
			};

	static String pdoName="Diffuser Controller Pdo 1";

	public DiffuserControllerPdo1(SdoList sdoList)
	{
		super(-1, pdoName, sdoList);
	}


	public DiffuserControllerPdo1 (int pdocard, int[] rawdata) throws DataObjectCodingException
	{
		super(pdocard, pdoName);

		// Emptied first so the fields added next sit at their enum ordinals.
		fields.clear();

		addDefaultRealField(fieldIndex.FLOW.ordinal(), "Flow", null);
		addDefaultRealField(fieldIndex.FLOW_SETPOINT.ordinal(), "Flow", null);
		BitData bd;
		bd=new BitData(2,0, new String[] {"Undefined", "Supply", "Exhaust"});
		addBitField(fieldIndex.FLOW_DIRECTION.ordinal(), false, bd);

		bd=new BitData(2,0, new String[] {"Off", "0-10V", "2-10V", "Local", "Remote"});
		addBitField(fieldIndex.SETPOINT_MODE.ordinal(), false, bd);

		addDefaultRealField(fieldIndex.ANALOG_IN_PERC.ordinal(), 2.0, null, null, 0.0, 0.0, 100.0, 0.5, "%");

		// Decoding runs last, once every field exists to receive its part of rawdata.
		fromByteArray(rawdata);
	}

	private DiffuserControllerPdo1()
	{
	}

	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList)
	{


		// Flow has no SDO source here and is always a default field, added first so it takes
		// position 0.
		addDefaultRealField(fieldIndex.FLOW.ordinal(), "Flow", null);
		List<DataField> fields=this.fields;

		// Any of these lookups may return null; mapping needs all three, otherwise the else branch
		// builds defaults instead.
		Sdo setpoint=sdoList.getSdoByIndex(39);
		Sdo setpointMode=sdoList.getSdoByIndex(40);
		Sdo flowDir=sdoList.getSdoByIndex(49);

		//map the sdo fields into the pdo when the sdos are present, otherwise create default fields
		if (setpoint != null && setpointMode != null && flowDir != null)
		{
			mappedSdos.add(setpoint);
			// Field 1 of each SDO is the one reused, and flagging it isMappedToPdo marks it as
			// shared with this PDO.
			DataField field = setpoint.getFieldByIndex(1);
			field.isMappedToPdo = true;
			fields.add(fieldIndex.FLOW_SETPOINT.ordinal(), field);
			if (flowDir != null)
			{
				mappedSdos.add(flowDir);
				mappedSdos.add(setpointMode);

				field = flowDir.getFieldByIndex(1);
				DataField modeField = setpointMode.getFieldByIndex(1);
				field.isMappedToPdo = true;
				modeField.isMappedToPdo = true;
				fields.add(fieldIndex.FLOW_DIRECTION.ordinal(), field);
				fields.add(fieldIndex.SETPOINT_MODE.ordinal(), modeField);
			}


		}
		else
		{
			// With any of these SDOs absent, default fields stand in for setpoint, direction and mode.
			addDefaultRealField(fieldIndex.FLOW_SETPOINT.ordinal(), "Flow", null);
			BitData bd;
			bd=new BitData(2,0, new String[] {"Undefined", "Supply", "Exhaust"});
			addBitField(fieldIndex.FLOW_DIRECTION.ordinal(), false, bd);

			// This mode list has three options, unlike the five in the raw-data constructor, so
			// the mode text depends on which path built the field.
			bd=new BitData(2,0, new String[] {"0-10V", "2-10V", "Fixed"});
			addBitField(fieldIndex.SETPOINT_MODE.ordinal(), false, bd);
		}

		addDefaultRealField(fieldIndex.ANALOG_IN_PERC.ordinal(), 2.0, null, null, 0.0, 0.0, 100.0, 0.5, "%");

		return;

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


	/**
	 * Every getter passes the ordinal plus one; keep that offset in any new getter, and note the
	 * cast fails if the field holds another type.
	 */
	public Double getFlow()
	{
		return (Double)getFieldValueAtIndex(fieldIndex.FLOW.ordinal()+1);
	}

	public Double getSetpoint()
	{
		return (Double)getFieldValueAtIndex(fieldIndex.FLOW_SETPOINT.ordinal()+1);
	}

	public String getFlowDirection()
	{
		return (String)getFieldValueAtIndex(fieldIndex.FLOW_DIRECTION.ordinal()+1);
	}

	public String getSetpointMode()
	{
		return (String)getFieldValueAtIndex(fieldIndex.SETPOINT_MODE.ordinal()+1);
	}


	public Integer getAnalogIn()
	{
		Object value = getFieldValueAtIndex(fieldIndex.ANALOG_IN_PERC.ordinal()+1);
		// A null value stays null; any other number is truncated, so 47.5 becomes 47.
		return value == null ? null : ((Number)value).intValue();
	}

}
