/*
 * Represents one diffuser controller as a network node whose state lives in two places: an SDO
 * list inherited from Node, read by SDO index and field position, and four PDO objects built over
 * that same list and refreshed by update. Most getters cast an SDO field straight to its boxed
 * type, while motor position, occupancy, pressure, CO2, dedicated flow and setpoint come from the
 * PDOs. Flow limits are either read from SDO 35 or, when the matching limit control is off,
 * computed by calculateFlow from a shared coefficient table and the shared control-loop mode. The
 * static mode, coefficient table, altitude and legacy flag are shared by every instance and must
 * be set before the mode checks, flow calculations or verification run. Checks are reported as
 * NetworkCompareMessage entries through verify and generateCompareListForVerify.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.BitData;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo1;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo2;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo3;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo4;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoList;
import za.co.tellalix.bacs.net.data.flowCoefs.DiffuserInfoCoefTable;
import za.co.tellalix.bacs.net.data.flowCoefs.FlowCoefs;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

public class DiffuserNode extends Node implements DiffuserDamperInterface {

	private static final long serialVersionUID = -8309294064123678058L;
	
	/**
	 * Selects the control loop for the whole system; the static ixs checks compare against it, and
	 * update logs a PDO1 arriving outside airflow mode or a PDO4 outside CO2 mode.
	 */
	public enum DiffuserPrimaryControlLoopType {
		ComfortTemperature,
		VentilationAirFlow,
		VentilationCo2}
	
	/**
	 * Shared lookup keyed by diffuser type and neck size in mm, whose entries are either FlowCoefs
	 * or an Integer neck area. The flow methods dereference it without a null check, so it must be
	 * assigned before any of them run.
	 */
	public static DiffuserInfoCoefTable diffTypeCoefTable = null;
	
	/**
	 * Plain flag that nothing in this class reads apart from isSetpoint.
	 */
	private boolean setpoint;

	/**
	 * update copies incoming values into these four instances instead of replacing them, so each
	 * field keeps the same object after construction.
	 */
	@XmlElement(required = true) private DiffuserControllerPdo1 diffuserControllerPdo1; // Dedicated | Airflow Setpoint
	@XmlElement(required = true) private DiffuserControllerPdo2 diffuserControllerPdo2; // Motor Status
	@XmlElement(required = true) private DiffuserControllerPdo3 diffuserControllerPdo3; // Heat/Occupancy/Pressure
	@XmlElement(required = true) private DiffuserControllerPdo4 diffuserControllerPdo4; // Diffuser CO2 Value
	
	/**
	 * Static, so one mode applies to every diffuser in the process; defaults to comfort
	 * temperature.
	 */
	public static DiffuserPrimaryControlLoopType diffuserPrimaryControlLoopType = DiffuserPrimaryControlLoopType.ComfortTemperature;
	
	public static PrimaryControlOptions primaryControlOptions = null;
	
	/**
	 * Used only by the legacy air-density formula; 0 gives the standard sea-level pressure of
	 * 101325 Pa.
	 */
	public static int heightAboveSeaLevelInMeters = 0;
	/**
	 * When true and the mode is CO2 ventilation, calculateFlow uses the neck-area formula instead
	 * of the polynomial coefficients.
	 */
	public static boolean ixsEltaAndsIsEltaLegacyVelocityFlowCalc = false;

	/**
	 * JAXB needs a no-argument constructor to create the node while unmarshalling; the PDO fields
	 * are then filled from XML.
	 */
	private DiffuserNode() {}
	
	public DiffuserNode(int channelNo, int id, int[] data) {
		super(channelNo, id, data);
		
		diffuserControllerPdo1 = new DiffuserControllerPdo1(getSdoList());
		diffuserControllerPdo2 = new DiffuserControllerPdo2(getSdoList());
		diffuserControllerPdo3 = new DiffuserControllerPdo3(getSdoList());
		diffuserControllerPdo4 = new DiffuserControllerPdo4(getSdoList());
	}
	
	@Override
	public int[] getSdosToQ() {
		// Builds a new array on each call, so a caller that changes it cannot affect later calls.
		return new int[] { 1,2,3,4, 8,9, 22,23, 24,25,26,27 };
	}
	
	public int getMotorGoto() {
		// The cast and unboxing require field 1 of SDO 14 to hold a non-null Integer, the same
		// rule every unboxing SDO getter here keeps.
		Integer motorGoto = (Integer)getSdoList().getSdoByIndex(14).getFieldValueAtIndex(1);
		return motorGoto;
	}

	public int getMotorMin() {
		Integer motorMin = (Integer)getSdoList().getSdoByIndex(15).getFieldValueAtIndex(1);
		return motorMin;
	}

	public int getMotorMax() {
		Integer motorMax = (Integer)getSdoList().getSdoByIndex(16).getFieldValueAtIndex(1);
		return motorMax;
	}
	
	public int getMotorPos() {
		int motorPosition = diffuserControllerPdo2.getMotorPos();
		return motorPosition;
	}

	public int getHeatOut() {
		Integer heatOut = (Integer)getSdoList().getSdoByIndex(18).getFieldValueAtIndex(1);
		return heatOut;
	}

	public int getHeatMax() {
		Integer heatMax = (Integer)getSdoList().getSdoByIndex(19).getFieldValueAtIndex(1);
		return heatMax;
	}

	public boolean isMotorAtMinLimit() {
		// SDO 17 carries the motor and heater status flags at field positions 3 through 18; each
		// of these getters reads one position and unboxes it.
		Boolean motorAtMinLimit = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(3);
		return motorAtMinLimit;
	}

	public boolean isMotorAtMaxLimit() {
		Boolean motorAtMaxLimit = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(4);
		return motorAtMaxLimit;
	}

	public boolean isMotorInitializing() {
		Boolean motorInitializing = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(5);
		return motorInitializing;
	}

	public boolean isMotorStopped() {
		Boolean motorStopped = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(6);
		return motorStopped;
	}

	public boolean isMotorMoveToMinLimit() {
		Boolean motorMoveToMinLimit = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(7);
		return motorMoveToMinLimit;
	}

	public boolean isMotorMoveToMaxLimit() {
		Boolean motorMoveToMaxLimit = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(8);
		return motorMoveToMaxLimit;
	}

	public boolean isMotorOverCurrent() {
		Boolean motorOverCurrent = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(9);
		return motorOverCurrent;
	}

	public boolean isMotorFault() {
		Boolean motorFault = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(10);
		return motorFault;
	}

	public boolean isHeatMode() {
		Boolean heatMode = (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(11);
		return heatMode;
	}

	public boolean isIdleMode() {
		// Idle means neither flag is set, while isOverrideMode needs both, so heat=true with
		// cool=false is neither idle nor override.
		return !isHeatMode() && !isCoolMode();
	}

	public boolean isOverrideMode() {
		return isHeatMode()  &&  isCoolMode();
	}

	public boolean isCoolMode() {
		Boolean coolMode = (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(12);
		return coolMode;
	}

	public boolean isHeaterOn() {
		Boolean heaterOn = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(13);
		return heaterOn;
	}

	public boolean isButtonPressed() {
		Boolean buttonPressed = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(14);
		return buttonPressed;
	}

	public boolean isMotorManualMode() {
		Boolean motorManualMode = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(15);
		return motorManualMode;
	}

	public boolean isHeaterManualMode() {
		Boolean heaterManualMode = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(16);
		return heaterManualMode;
	}

	public boolean isMotorDisabled() {
		Boolean motorDisabled = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(17);
		return motorDisabled;
	}

	public boolean isHeaterDisabled() {
		Boolean heaterDisabled = (Boolean)getSdoList().getSdoByIndex(17).getFieldValueAtIndex(18);
		return heaterDisabled;
	}

	public int toInt(boolean b) {
		if(b)
			return 1;
		return 0;
	}

	/**
	 * Any non-zero value, including negatives such as -1, maps to true.
	 */
	public boolean toBooleanPrimitve(int i) {
		if(i != 0)
			return true;
		return false;
	}

	public boolean isSetpoint() {
		return setpoint;
	}

	@Override
	public int getDiffuserType() {
		int result = 0;
		// Without an SDO list the type stays 0, which verify and generateCompareListForVerify
		// treat as an error.
		if (getSdoList() != null) {
			result = (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(1);
		}
		return result;
	}

	public String getDiffuserTypeString() {
		String str = null;
		int dti = getDiffuserType();
		// Only codes 3 and 11 get specific names; every other value, including 0, falls back to
		// the name for node type code 10.
		switch (dti) {
		case 3:
			str = "TCD Step";
			break;
		case 11:
			str = "TCD Lin";
			break;
		default:
			str = NodeType.getTypeCodeString(10);
		}
		return str;
	}

	public int getMotorTravelLimit() {
		Integer motorTravelLimit = (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(2);
		return motorTravelLimit;
	}

	public int getGain() {
		Integer gain = (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(3);
		return gain;
	}

	public int getResetRate() {
		Integer resetRate = (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(4);
		return resetRate;
	}
	
	/**
	 * Static so it can work on any SDO list; returns -1 when SDO 8 has no field at position 5,
	 * otherwise the encoded option index.
	 */
	static public int getNeckSizeEncoded(SdoList sdoList) {
		DataField df = sdoList.getSdoByIndex(8).getFieldByIndex(5);
		if(df != null) {
			int o = ((BitData)df.getData()).gextValue().intValue();
			return o;
		}
		return -1;
	}
	
	public int getNeckSizeEncoded() {
		Integer o = getNeckSizeEncoded(getSdoList());
		return o;
	}

	@Override
	public String getNeckSize() {
		// The option text Unknown becomes -1, which getNeckSizeMM then parses to the number -1.
		String o = (String)((BitData)getSdoList().getSdoByIndex(8).getFieldByIndex(5).getData()).gextOptionValue();
		if(o.equalsIgnoreCase("Unknown"))
			o = "-1";
		return o;
	}
	
	/**
	 * Maps an encoded index back to its option text. Index 0 and negative indices return Unknown
	 * without a log; an index at or past the option count, such as 7 with five options, logs a
	 * warning and also returns Unknown.
	 */
	public String getNextSizeFromEncodedValue(int i) {
		BitData bitData = (BitData)getSdoList().getSdoByIndex(8).getFieldByArrayIndex(4).getData();		
		String[] options = bitData.getOptions();
		if(i > 0) {
			if(i < options.length) {
				String o = options[i];
				return o;
			}
			logger.writeWarning("Neck size index of %d not valid for options '%s'!", i, Arrays.toString(options));
		}
		return "Unknown";
	}
	
	public int getNeckSizeMM() {
		String neckSizeWithMm = getNeckSize();
		// Strips the mm and inch-mark suffixes before parsing, so 250mm gives 250 and 10" gives
		// 10; text that still fails to parse leaves the result at 0.
		String str = neckSizeWithMm.replace("mm", "").replace("\"", "");
				
		int mm = 0;
		try {
			mm = Integer.parseInt(str);
		} catch (Exception e) {
		}		
		return mm;
	}
	
	public int getDeadBand() {
		// Fixed at 0; no SDO is read.
		return 0;
	}


	public int getHeatCutOff() {
		Integer heatCutOff = (Integer) getSdoList().getSdoByIndex(24).getFieldValueAtIndex(1);
		return heatCutOff;
	}

	public int getOccupancyCount() {
		int occCount = diffuserControllerPdo3.getOccupancyCount();
		return occCount;
	}

	public int getOccSensitivity() {
		// Reads SDO 26 field 1 through its data object's raw value rather than
		// getFieldValueAtIndex, then casts it to Integer.
		int occSens = (Integer) getSdoList().getSdoByIndex(26).getFieldByIndex(1).getData().gextValue();
		return occSens;
	}
	
	public int getOccLedOnTime() {
		int occSens = (Integer) getSdoList().getSdoByIndex(27).getFieldValueAtIndex(1);
		return occSens;
	}

	public double getPressure() {
		// Field 2 of SDO 30 as last stored, whereas getPressureFromPdo3 returns the value from the
		// most recent PDO3.
		double pressureSdo = (Double) getSdoList().getSdoByIndex(30).getFieldValueAtIndex(2);
		return pressureSdo;
	}

	public boolean isPressureEnabled() {
		// getFieldValue takes the same SDO index and field position as getSdoByIndex and
		// getFieldValueAtIndex; the primitive cast needs a non-null value.
		boolean pe = (Boolean) getFieldValue(35, 3);
		return pe;
	}
	
	public boolean isNoConstantFound() {
		boolean pe = (Boolean) getFieldValue(30, 5);
		return pe;
	}

	public boolean isPressureDistributeEnabled() {
		boolean pde = (Boolean) getFieldValue(35, 4);
		return pde;
	}

	public Boolean isFlowValidEnabled() {
		// Unlike the neighbouring flags, a missing value is returned as false instead of being
		// unboxed.
		Boolean pde = (Boolean) getFieldValue(30, 3);
		if(pde == null)
			return false;
		return pde;
	}
	
	public boolean isMinimumFlowControlEnabled() {
		boolean mfce = (Boolean) getFieldValue(35, 5);
		return mfce;
	}

	public boolean isMaximumFlowControlEnabled() {
		boolean mfce = (Boolean) getFieldValue(35, 6);
		return mfce;
	}

	public double getPressureFromPdo3() {
		double pressure = diffuserControllerPdo3.getPressure();
		return pressure;
	}

	public int getOccupancyPresent() {
		int occPresent = (Integer)getSdoList().getSdoByIndex(25).getFieldValueAtIndex(1);
		return occPresent;
	}

	public String getExtendedDeviceName() {
		return (String) getSdoList().getSdoByIndex(9).getFieldValueAtIndex(1);
	}

	byte[] concat (byte[] first, byte[] second) {
		int aLen = first.length;
		int bLen = second.length;
		// The result holds first then second, so lengths 2 and 3 give a 5-byte array with second
		// starting at position 2.
		byte [] result = new byte[aLen+bLen];
		System.arraycopy(first, 0, result, 0, aLen);
		System.arraycopy(second, 0, result, aLen, bLen);
		return result;
	}
	
	private FlowCoefs getFlowCoefs() {
		int diffuserType = getDiffuserType();
		int neckSize = getNeckSizeMM();
		// Looks up by diffuser type and neck size in mm, for example type 3 with a 250mm neck; the
		// cast assumes that entry is a FlowCoefs, and calculateFlow treats a null result as zero
		// flow.
		FlowCoefs flowCoefs = (FlowCoefs) diffTypeCoefTable.getDiffuserInfo(diffuserType, neckSize);
		return flowCoefs;
	}
	
	public Integer getLegacyEltaDiffuserNeckArea() {
		int diffuserType = getDiffuserType();
		int neckSize = getNeckSizeMM();
		
		Object intOrFlowCoefs = diffTypeCoefTable.getDiffuserInfo(diffuserType, neckSize);
		// Only entries stored as an Integer give an area, multiplied by 100, so 40 gives 4000; a
		// FlowCoefs entry or no entry gives 0.
		if(intOrFlowCoefs != null && intOrFlowCoefs instanceof Integer) {
			Integer neckArea = ((Integer)intOrFlowCoefs)*100;
			return neckArea;
		}
		return 0;
	}
	
	/**
	 * Each accessor repeats the table lookup, so calculateFlow does one lookup per coefficient it
	 * reads.
	 */
	private double coefA() { return getFlowCoefs().a; }
	private double coefB() { return getFlowCoefs().b; }
	private double coefC() { return getFlowCoefs().c; }
	private double coefD() { return getFlowCoefs().d; }
	private double coefE() { return getFlowCoefs().e; }
	private double coefF() { return getFlowCoefs().f; }
	private double coefG() { return getFlowCoefs().g; }
	
	public double getFlow() {
		return (Double)getSdoList().getSdoByIndex(30).getFieldValueAtIndex(1);
	}
	
	public double getAnMinFlow() {
		// With minimum-flow control off, the minimum is computed at disk position 0 with pressure
		// 0 in CO2 mode or 20 otherwise; position 0 reduces the polynomial to E × F × 20^G.
		boolean minFlowControlEnabled = isMinimumFlowControlEnabled();
		if(minFlowControlEnabled)
			return (Double)getSdoList().getSdoByIndex(35).getFieldValueAtIndex(1);
		else {
			 if(ixsVentilationCo2Enabled()) // Co2
				 return calculateFlow(0, 0);
			 else {                      // Velocity
				 return calculateFlow(0, 20);
			 }
		}
	}
	
	public Integer getMotorFlowMin() {
		Integer motorFlowMin = (Integer) getSdoList().getSdoByIndex(36).getFieldValueAtIndex(1);
		return motorFlowMin;
	}
	
	public Integer getMotorFlowMax() {
		Integer motorFlowMax = (Integer) getSdoList().getSdoByIndex(37).getFieldValueAtIndex(1);
		return motorFlowMax;
	}
	
	public double getMinFlow() {
		return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(1);
	}
	
	public double getAnMaxFlow() {
		// Mirrors getAnMinFlow, using field 2 of SDO 35 or a computed flow at position 1 with
		// pressure 150 in CO2 mode or 70 otherwise; position 1 makes the first factor C + D + E.
		boolean maxFlowControlEnabled = isMaximumFlowControlEnabled();
		if(maxFlowControlEnabled)
			return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(2);
		else {
			if(ixsVentilationCo2Enabled()) // Co2 type
				return calculateFlow(1, 150);
			return calculateFlow(1, 70); // Velocity type
		}
	}
	
	public double getMaxFlow() {
		return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(2);
	}
	
	/**
	 * The polynomial path evaluates (C·x² + D·x + E)·(F·p^G), where x is the disk position as a
	 * fraction and p the pressure; for x=1 and p=70 that is (C+D+E)·F·70^G, truncated toward zero
	 * to an int before scaling.
	 */
	private int calculateFlow(double condiskPosNotPercDev100, double pressure) {
		int flow = 0;
		
		// The neck-area branch ignores disk position and needs both CO2 mode and the legacy flag.
		if (ixsVentilationCo2Enabled() && ixsEltaAndsIsEltaLegacyVelocityFlowCalc == true) {
			if (getLegacyEltaDiffuserNeckArea() != null) {
				int heightAboveSeaLevel = heightAboveSeaLevelInMeters;		
				int neckArea = getLegacyEltaDiffuserNeckArea();
				
				// ElTA calculation for air density
		    	double pressureAtmosphere = 101325 * Math.pow(1.0 - 0.0000225577 * heightAboveSeaLevel, 5.25588);
		    	
		    	double tempKalvin = 290.1;
		    	double gasConstant = 287;

				// At 0 m the pressure is 101325 Pa, so density is 101325 / (290.1 × 287) ≈ 1.217
				// kg/m³; with pressure 150 and neck area 4000, sqrt(2 × 150 / 1.217) ≈ 15.70, and
				// flow = round(4000 × 15.70 / 1000) = 63.
				double airDensity = pressureAtmosphere / (tempKalvin * gasConstant);
				flow = (int) Math.round(neckArea * Math.sqrt(2 * pressure/ airDensity) / 1000);
			}
		}
		else {
			if(getFlowCoefs() != null) {
				double flowRate = (coefC() * Math.pow(condiskPosNotPercDev100, 2) + coefD() * condiskPosNotPercDev100  + coefE()  ) * (coefF() * Math.pow(pressure, coefG()));
				flow = (int)flowRate;
			}
			else
				flow = 0;
		}
		
		// A missing scale counts as 1.0; the scaled value is truncated again, so 63 with scale 0.5
		// gives 31.
		Double scale = SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseScale("Flow");
		if(scale == null)
			scale = 1.0;
		return (int) (flow * scale);
	}

	
	@Override
	public synchronized boolean update(DataObject data, DataObjectState dataObjectState, Ref<Boolean> hasNewDataRef) {		
		// The base class first tries the data as an SDO, with a null flag reference; only when it
		// declines is the data matched against the four PDO types, and then hasNewDataRef must be
		// non-null.
		boolean ret = super.update(data, dataObjectState, null);
		if(!ret) { // not sdo - try 4 pdos
			Pdo curWorkingPdo = null;
			if(data instanceof Pdo) {
				Pdo curPdo = (Pdo)data;
				// Any PDO, even one of a type not handled below, updates the node's loop number.
				setLoopNo(curPdo.getLoopNo());
			}
			
			// Makes sure PDO1 and PDO4 exist before they can be chosen as copy targets.
			createNewPdosIfTheyDontExist();

			if(data instanceof DiffuserControllerPdo1) {
				// A PDO1 outside airflow mode is logged as severe but still stored.
				if(!ixsVentilationAirFlowEnabled())
					logger.writeSevere("Got DiffuserControllerPdo1 in '"+diffuserPrimaryControlLoopType+"' system");
				curWorkingPdo = diffuserControllerPdo1;
			}

			else if(data instanceof DiffuserControllerPdo2)
				curWorkingPdo = diffuserControllerPdo2;

			else if(data instanceof DiffuserControllerPdo3)
				curWorkingPdo = diffuserControllerPdo3;
			
			else if(data instanceof DiffuserControllerPdo4) {
				if(!ixsVentilationCo2Enabled())
					logger.writeSevere("Got DiffuserControllerPdo4 in '"+diffuserPrimaryControlLoopType+"' system");
				curWorkingPdo = diffuserControllerPdo4;
			}
			
			if( curWorkingPdo != null ) {
				// The stored copy is compared with the incoming data before being overwritten; the
				// change event fires while the stored PDO still holds the previous values, and the
				// copy happens whether or not anything changed.
				boolean hasNewValue = !curWorkingPdo.equals(data);
				hasNewDataRef.set(hasNewValue);
				if(hasNewValue)
					fireNodeUpdateDataObjectChanged(data, dataObjectState, -1);
				curWorkingPdo.copyFieldValues(data);
				ret = true;
			}
		}
		// False means the data was neither an SDO the base class accepted nor one of the four PDO
		// types.
		return ret;
	}	
	
	public void setSetpoint(boolean value) {
		this.setpoint = value;
	}
		
	public boolean isTypeValid() {
		return false;
	}
	
	@Override
	public List<NetworkCompareMessage> generateCompareListForVerify(Node savedNode) {
	    // The diffuser checks append to the base list, so a node can get several messages from one
	    // call.
	    List<NetworkCompareMessage> generateCompareListForVerify = super.generateCompareListForVerify(savedNode);
		   
	    if (isMotorFault()) { 
	    	generateCompareListForVerify.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("DiffuserNode.6")));
	    }
	    if (isMotorOverCurrent()) {
	    	generateCompareListForVerify.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("DiffuserNode.7")));
	    }	    
	    if (isPressureEnabled() && getDiffuserType() == 0) {
	    	generateCompareListForVerify.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("DiffuserNode.8")));
	    }
		if (!ixsVentilationAirFlowEnabled() && isPressureEnabled() && isNoConstantFound()) {
			generateCompareListForVerify.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "No Flow constant found for this Type of Diffuser"));
		}
	    return generateCompareListForVerify;
	}


	@Override
	public <T> T getFieldValueForNonMappedPdoData(String name) {
		createNewPdosIfTheyDontExist();

		int dfPdo1=diffuserControllerPdo1.getFieldByNameAndIsNotMappedToSdo(name);
		if(dfPdo1 != -1) return diffuserControllerPdo1.getFieldValueAtIndex(dfPdo1);

		int dfPdo2=diffuserControllerPdo2.getFieldByNameAndIsNotMappedToSdo(name);
		if(dfPdo2 != -1) return diffuserControllerPdo2.getFieldValueAtIndex(dfPdo2);

		int dfPdo3=diffuserControllerPdo3.getFieldByNameAndIsNotMappedToSdo(name);
		if(dfPdo3 != -1) return diffuserControllerPdo3.getFieldValueAtIndex(dfPdo3);

		int dfPdo4=diffuserControllerPdo4.getFieldByNameAndIsNotMappedToSdo(name);
		if(dfPdo4 != -1) return diffuserControllerPdo4.getFieldValueAtIndex(dfPdo4);

		return null;
	}

	public double getDedicatedFlow() {
		createNewPdosIfTheyDontExist();
		return diffuserControllerPdo1.getFlow();
	}

	public double getDedicatedCo2() {
		createNewPdosIfTheyDontExist();
		return diffuserControllerPdo4.getCO2Value();
	}

	public double getDedicatedFlowRefMin() {
		Double val = (Double)getSdoList().getSdoByIndex(41).getFieldValueAtIndex(1);
		return val;
	}

	public double getDedicatedFlowRefMax() {
		Double val = (Double)getSdoList().getSdoByIndex(41).getFieldValueAtIndex(2);
		return val;
	}

	public double getDedicatedFlowMin() {
		Double val = (Double)getSdoList().getSdoByIndex(42).getFieldValueAtIndex(1);
		return val;
	}

	public double getDedicatedFlowMax() {
		Double val = (Double)getSdoList().getSdoByIndex(42).getFieldValueAtIndex(2);
		return val;
	}

	public double getDedicatedSetpoint() {  // get setpoint from pdo1
		createNewPdosIfTheyDontExist();
		Double val = diffuserControllerPdo1.getSetpoint();
		return val;
	}

	/**
	 * Only PDO1 and PDO4 are created here, each over the node's current SDO list.
	 */
	private void createNewPdosIfTheyDontExist() {
		if(diffuserControllerPdo1 == null)
			diffuserControllerPdo1 = new DiffuserControllerPdo1(getSdoList());
		if(diffuserControllerPdo4 == null)
			diffuserControllerPdo4 = new DiffuserControllerPdo4(getSdoList());
	}

	public String getFlowDirection() {
		createNewPdosIfTheyDontExist();
		String flowDirection = diffuserControllerPdo1.getFlowDirection();
		return flowDirection;
	}

	public String getFlowDirectionAbbrev() { // returns abbrev
		// Upper-cases the first three characters, so supply gives SUP; the direction text needs at
		// least three characters.
		return getFlowDirection().substring(0,3).toUpperCase();
	}

	/**
	 * DiffuserNode.diffuserPrimaryControlLoopType needs to be set for this to work
	 */
	public static boolean ixsComfortTemperatureEnable() {
		if(diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.ComfortTemperature)
			return true;
		return false;
	}

	/**
	 * DiffuserNode.diffuserPrimaryControlLoopType needs to be set for this to work
	 */
	public static boolean ixsVentilationEnabled() {
		// True for either ventilation mode, airflow or CO2.
		if(ixsVentilationAirFlowEnabled() || ixsVentilationCo2Enabled())
			return true;
		return false;
	}

	/**
	 * DiffuserNode.diffuserPrimaryControlLoopType needs to be set for this to work
	 */
	public static boolean ixsVentilationAirFlowEnabled() {
		if(diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.VentilationAirFlow)
			return true;
		return false;
	}

	/**
	 * DiffuserNode.diffuserPrimaryControlLoopType needs to be set for this to work
	 */
	public static boolean ixsVentilationCo2Enabled() {
		if(diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.VentilationCo2)
			return true;
		return false;
	}

	public Boolean isHeaterOff() {
		return diffuserControllerPdo3.isHeaterOff();
	}
	
	private boolean isSwitchFault() {
		// Reads SDO 61 field 1; a missing value counts as no fault.
		Boolean isFaulty = (Boolean)getFieldValue(61, 1);
		if(isFaulty != null)
			return isFaulty;
		return false;
	}	 
	
	@Override
	public int getTypeCode() {
		return 10;
	}

	@Override
	public int getHostTypeCode() {
		return 10;
	}
	
	@Override
	public void verify(List<NetworkCompareMessage> msgs) {
		DiffuserNode dn = this;
		if (dn.getDiffuserType() == 0) {
			msgs.add(new NetworkCompareMessage(dn, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.45")));
		}
		
		if(ixsComfortTemperatureEnable() && dn.getMotorMin() < dn.getHeatCutOff()) {
			msgs.add(new NetworkCompareMessage(dn, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.46")));
		}
		
		if(ixsVentilationAirFlowEnabled() && dn.getDedicatedFlowMin() >= dn.getDedicatedFlowMax()) {
			String msg = Messages.getString("MasterController.0");
			msgs.add(new NetworkCompareMessage(dn, NetworkCompareMessage.Type.Error, msg));
		}
		
		// The heater-off and ping-button cases are only warnings.
		if(isPressureEnabled() && isHeaterOff()) {
			String msg = "Heater switch off because pressure lower than Cutoff.";
			msgs.add(new NetworkCompareMessage(dn, NetworkCompareMessage.Type.Warning, msg));
		}
		
		if(isSwitchFault()) {
			String msg = "Diffuser ping button problem.";
			msgs.add(new NetworkCompareMessage(dn, NetworkCompareMessage.Type.Warning, msg));
		}
	}
	
	public boolean isAutoZoningEnabled() {
		// A missing SDO 67 means auto-zoning is off; otherwise field 1 must hold a non-null
		// Boolean.
		Sdo sdo = getSdoList().getSdoByIndex(67);
		if (sdo != null && (Boolean)sdo.getFieldValueAtIndex(1)) {
			return true;
		}
		return false;
	}
}
