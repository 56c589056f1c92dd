/*
 * Models a temperature or wallstat node as a Node whose four process data objects (temperature,
 * flow and CO2, occupancy, wallstat) are built over the node's own SDO list. Most readings and
 * flags come straight from fixed SDO indexes and field positions, or are passed through from one
 * of the PDOs. update lets the base Node handle an incoming data object first; only when it does
 * not, the stored PDO of the same class is compared with it, listeners are told of a change, and
 * its values are copied in. The no-argument constructor leaves the PDO fields unset. Only the
 * flow/CO2 and wallstat PDOs are then created on demand, by createNewPdosIfTheyDontExist.
 */
package za.co.tellalix.bacs.net.mlm;

import java.awt.Color;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.BitField;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.FlowAndCo2Pdo2;
import za.co.tellalix.bacs.net.data.OccupancyPdo3;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.RealField;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.TemperaturePdo1;
import za.co.tellalix.bacs.net.data.WallstatPdo4;
import za.co.tellalix.bacs.net.data.enums.ModeCo2RhtOverride;
import za.co.tellalix.bacs.net.data.enums.ModeOverride;
import za.co.tellalix.bacs.net.data.enums.OccupancyState;
import za.co.tellalix.tools.Ref;

public class TempNode extends Node implements MasterCapableNodeInterface {
	private static final long serialVersionUID = -1078335153998627307L;

	// ###########################################################
	// fields
	@XmlElement(required = true)
	private TemperaturePdo1 temperaturePDO1;
	
	/**
	 * May be null on a node made by the no-argument constructor; readers either check for null and
	 * return a default, or call createNewPdosIfTheyDontExist first.
	 */
	@XmlElement(required = true)
	protected FlowAndCo2Pdo2 flowAndCo2PDO2;
	
	@XmlElement(required = true)
	private OccupancyPdo3 occupancyPdo3;
	
	@XmlElement(required = true)
	protected WallstatPdo4 wallstatPdo4;
	
	// ###########################################################
	// constructors
	public TempNode() {
		super();
	}

	/**
	 * Each PDO is built over the SDO list from getSdoList, so they can only be created after the
	 * super constructor has run.
	 */
	public TempNode(int nodeId, int typeCode, int[] sdoOrderArray) {
		super(nodeId, typeCode, sdoOrderArray);
		temperaturePDO1 = new TemperaturePdo1(this.getSdoList());
		flowAndCo2PDO2 = new FlowAndCo2Pdo2(this.getSdoList());
		occupancyPdo3 = new OccupancyPdo3(this.getSdoList());
		wallstatPdo4 = new WallstatPdo4(this.getSdoList());
	}

	public TempNode(int nodeId, int typeCode) {
		// Same as the three-argument constructor with an empty SDO order array.
		this(nodeId, typeCode, new int[] {});
	}

	// ###########################################################
	// methods implemented from the abstract class
	@Override
	public int getTypeCode() { return 0; }	

	@Override
	public int getHostTypeCode() {return 0; }

	/**
	 * For a wireless device the name depends on the wallstat ED type: "Wireless Pod Sensor" when
	 * isRemoteStat is true, otherwise "Wireless Wallstat". Other nodes fall back to NodeType's
	 * string for getTypeCode(), which is 0 here. isRemoteStat may create the wallstat PDO as a
	 * side effect.
	 */
	@Override
	public String getNodeTypeName() {
		boolean wireless = isWirelessDevice();
		
		String wirelessNodeName = "Wireless " + "Wallstat"; 
		if(isRemoteStat()) wirelessNodeName = "Wireless Pod Sensor";
		
		boolean debug = isRemoteStat();
		int aa = 5;
		if(debug){
			aa++;
		}
		
		if(wireless) return wirelessNodeName;
		
		return NodeType.getTypeCodeString(this.getTypeCode());
	}
	
	// ###########################################################
	// getter setters

	// ###########################################################
	// SDO object arrays
	@Override
	public int[] getSdosToQ() {
		// Returns a new array on each call, so a caller may change it without affecting later
		// calls.
		return new int[] { 1, 2, 3, 4, 24, 25, 40, 41, 42, 43 };
	}

	// ###########################################################
	// get setPoint
	@Override
	public double getSetpoint() {
		// The setpoint is the Double at field position 1 of SDO 11. A missing SDO 11 throws
		// NullPointerException, and a non-Double value throws ClassCastException.
		Sdo sdo = this.getSdoList().getSdoByIndex(11);
		
		DataField field = sdo.getFieldByArrayIndex(0); 
		double value = (Double)sdo.getFieldValueAtIndex(1);
		return value;
	}
	
	public double getSetpoint2() {
		double value = 0;
		logger.writeInfo("Setpoint2 not implemented");
		return value;
	}
	
	// ###########################################################
	// get unit as String eg. 'degC'
	@Override
	public String getMeasurementUnit() {
		// The unit text is taken from the RealField at field index 1 of SDO 10, the same field
		// getMeasurement reads.
		return ((RealField) this.getSdoList().getSdoByIndex(10).getFieldByIndex(1)).getData().gextUnit();
	}

	// ###########################################################
	// get measurement with unit as String eg. '24.8degC'
	public String getMeasurementWithUnit() {
		// Plain string concatenation, e.g. 24.8 and "degC" give "24.8degC"; the double is
		// formatted by Java's default conversion.
		return this.getMeasurement() + this.getMeasurementUnit();
	}

	// ###########################################################
	// get measurement
	@Override
	public double getMeasurement() {
		// The measured value is the Double at position 1 of SDO 10; the control-from temperature
		// sits beside it at position 2.
		Sdo sdo = this.getSdoList().getSdoByIndex(10);		
		double value = (Double)sdo.getFieldValueAtIndex(1);
		
		return value;
	}

	// ###########################################################
	// get temperature to control from
	public double getTempCO() {
		Sdo sdo = this.getSdoList().getSdoByIndex(10);
		double value = (Double) sdo.getFieldValueAtIndex(2);
		RealField field = (RealField) sdo.getFieldByIndex(2);
		return value;
	}

	// ###########################################################
	// get temperature to control from with unit eg. '24.8degC'
	public String getTempCOWithUnit() {
		return this.getTempCO() + this.getMeasurementUnit();
	}

	// ###########################################################
	// get Dead Band
	public double getPdoDeadBand() {
		// SDO 11 holds the setpoint at position 1 and the dead band at position 2.
		Sdo sdo = this.getSdoList().getSdoByIndex(11);
		return (Double) sdo.getFieldValueAtIndex(2);
	}

	// ###########################################################
	// get measureEnabled
	
	@Override
	public boolean isMeasureEnabled() {
		// DiffuserNode's switch is a static call, so it does not depend on this node. While it is
		// on, the SDO 12 measure flag is ignored and grada setpoint mode decides instead.
		if(DiffuserNode.ixsVentilationAirFlowEnabled()){
			//measure is enabled when this is the setpoint node
			return this.isGradaSetpointNode();
		}
		else {
			return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(1);
		}
	}
	
	// ###########################################################
	// get COEnabled
	@Override
	public boolean isCoEnabled() {
		// SDO 12 packs the enable flags by position: 1 measure, 2 CO, 3 SP, 4 control override, 5
		// reheat off, 6 Fahrenheit, 7 ext mode. Each getter unboxes a Boolean, so a missing SDO or
		// a null value throws.
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(2);
	}
	
	// ###########################################################
	// get SPEnabled
	@Override
	public boolean isSpEnabled() {
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(3);
	}

	// ###########################################################
	// get CNTRL Override Enabled
	@Override
	public boolean isCntrlOverrideEnabled() {
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(4);
	}

	// ###########################################################
	// get Re-Heat Off Enabled
	public boolean isReheatOff() {
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(5);
	}

	// ###########################################################
	// get Fahrenheit Enabled
	public boolean isFahrenheitEnabled() {
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(6);
	}

	// ###########################################################
	// get Occupancy Normal Mode
	public boolean isOccupancyOverrideNormal() {
		// The occupancy override bit field at index 1 of SDO 48 encodes 0 as normal, 1 as force
		// unoccupied and 2 as force occupied. Any other value makes all three of these checks
		// return false.
		BitField bit = (BitField) this.getSdoList().getSdoByIndex(48).getFieldByIndex(1);
		int value = bit.gextValue().intValue();
		if (value == 0)
			return true;
		return false;
	}

	// ###########################################################
	// get Occupancy Force Unoccupied Mode
	public boolean isOccupancyOverrideUnoccupied() {
		BitField bit = (BitField) this.getSdoList().getSdoByIndex(48).getFieldByIndex(1);
		int value = bit.gextValue().intValue();
		if (value == 1)
			return true;
		return false;
	}

	// ###########################################################
	// get Occupancy Force Occupied Mode
	public boolean isOccupancyOverrideOccupied() {
		BitField bit = (BitField) this.getSdoList().getSdoByIndex(48).getFieldByIndex(1);
		int value = bit.gextValue().intValue();
		if (value == 2)
			return true;
		return false;
	}

	// ###########################################################
	// get Ext Mode
	public boolean isExtMode() {
		return (Boolean) this.getSdoList().getSdoByIndex(12).getFieldValueAtIndex(7);
	}

	// ###########################################################
	// get reassembled SDO12 from PDO1 data object as tempCmd
	private static ArrayList<DataField> getSdo12orTempCmdFromTempPDO1(TemperaturePdo1 pdo1) {
		// Collects PDO1 fields at array positions 4 to 10, in order, into a seven-element list.
		// This matches the seven SDO 12 flag positions read above.
		ArrayList<DataField> newTSdoCmdArray = new ArrayList<DataField>();
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(4));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(5));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(6));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(7));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(8));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(9));
		newTSdoCmdArray.add(pdo1.getFieldByArrayIndex(10));
		return newTSdoCmdArray;
	}
	

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from PDO1
	public boolean isCntrlOverrideOpen() {
		// These read override bits from the PDO1 data held in this node. The ...Sdo variants below
		// read the same six bits from SDO 24, positions 1 to 6.
		return this.temperaturePDO1.isCntrlOverrideOpen();
	}

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from PDO1
	public boolean isCntrlOverrideClose() {
		return this.temperaturePDO1.isCntrlOverrideClose();
	}
	
	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from PDO1
	public boolean isCntrlOverrideEmergency() {
		return this.temperaturePDO1.isCntrlOverrideEmergency();
	}

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from PDO1
	public boolean isCntrlOverrideBackoffActive() {
		return this.temperaturePDO1.isCntrlOverrideBackoffActive();
	}
	
	// ###########################################################
	// get override of MaxHeat from PDO1
	public boolean isCntrlOverrideMaxHeat() {
		return this.temperaturePDO1.isCntrlOverrideMaxHeat();
	}
	
	// ###########################################################
	// get override of Occupancy of UnOcc/Occ  from PDO1
	public boolean isCntrlOverrideOccupancyMode() {
		return this.temperaturePDO1.isCntrlOverrideOccupancyMode();
	}
	
	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from SDO24
	public boolean isCntrlOverrideOpenSdo() {
		return (Boolean) this.getFieldValue(24,1);
	}

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from SDO24
	public boolean isCntrlOverrideCloseSdo() {
		return (Boolean) this.getFieldValue(24,2);
	}

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from SDO24
	public boolean isCntrlOverrideEmergencySdo() {
		return (Boolean)this.getFieldValue(24,3);
	}

	// ###########################################################
	// get overrideCommandBit of type BitFieldEnum from SDO24
	public boolean isCntrlOverrideBackoffActiveSdo() {
		return (Boolean)this.getFieldValue(24,4);
	}
	
	// ###########################################################
	// get override of MaxHeat from SDO24
	public boolean isCntrlOverrideMaxHeatSdo() {
		return (Boolean) this.getFieldValue(24,5);
	}
	
	// ###########################################################
	// get override of Occupancy of UnOcc/Occ  from SDO24
	public boolean isCntrlOverrideOccupancyModeSdo() {
		return (Boolean) this.getFieldValue(24,6);
	}

	// ###########################################################
	// is some bit from the SDO24 set
	public boolean isBmsOverride(){
		// The check short-circuits at the first set bit of SDO 24, so later fields are not read.
		// overridePresent is only returned when none of the six bits is set.
		boolean overridePresent = false;
		
		if(isCntrlOverrideOpenSdo() || isCntrlOverrideCloseSdo() || 
				isCntrlOverrideEmergencySdo() || isCntrlOverrideBackoffActiveSdo() ||
				isCntrlOverrideMaxHeatSdo() || isCntrlOverrideOccupancyModeSdo() )
		{	
			return true;
		}
		
		return overridePresent;
	}

	@Override
	public boolean update(DataObject dataObject, DataObjectState dataObjectParser, Ref<Boolean> fireListener) {
		// The base class is passed null for the listener flag, so it handles its own fields
		// without setting the caller's flag.
		boolean hasUpdated = super.update(dataObject, dataObjectParser, null);
		// this code only executes if the above code (and its subclass code) did not
		// process the fields that were sent
		if (!hasUpdated) {
			// The loop number is recorded for any Pdo not handled by the base class, even one
			// whose type matches none of the four PDOs below.
			if (dataObject instanceof Pdo)
				setLoopNo(((Pdo) dataObject).getLoopNo());
			
			// This must run before the type dispatch, so that a flow/CO2 or wallstat object has a
			// stored target. The temperature and occupancy fields are not created here; if one is
			// null, its data object leaves hasUpdated false.
			createNewPdosIfTheyDontExist();
			
			Pdo pdo = null;
			if (dataObject instanceof TemperaturePdo1)
				pdo = temperaturePDO1;
			else if (dataObject instanceof FlowAndCo2Pdo2)
				pdo = this.flowAndCo2PDO2;
			else if (dataObject instanceof OccupancyPdo3)
				pdo = occupancyPdo3;
			else if (dataObject instanceof WallstatPdo4) 
				pdo = wallstatPdo4;
			
			if (pdo != null) {
				// The comparison must come before copyFieldValues; after copying, the two objects
				// would compare equal and no change would be reported. fireListener is set only on
				// this path, and it must then be non-null.
				boolean isChanged = !pdo.equals(dataObject);
				fireListener.set(isChanged);
				if (isChanged)
					fireNodeUpdateDataObjectChanged(dataObject, dataObjectParser, -1);
				pdo.copyFieldValues(dataObject);
				hasUpdated = true;
			}
		}
		return hasUpdated;
	}
	
	
	// ###########################################################
	// Flow only Temp Nodes
	// <editor-fold defaultstate="collapsed" desc="Flow Only Temp Nodes">

		private void createNewPdosIfTheyDontExist(){
			// Only the flow/CO2 and wallstat PDOs are created lazily. Methods reading
			// temperaturePDO1 or occupancyPdo3 throw NullPointerException if those are unset.
			if (flowAndCo2PDO2 == null) 
				flowAndCo2PDO2 = new FlowAndCo2Pdo2(this.getSdoList());
			
			if (wallstatPdo4 == null)
				wallstatPdo4 = new WallstatPdo4(this.getSdoList());
		}
		
		public int getRssiDb(){
			createNewPdosIfTheyDontExist();
			return wallstatPdo4.getRssiDb();
		}
		
		/**
		 * Maps dBm to 0..99. For example 5 gives 99, -40 gives 99 + (-40) = 59, and -99 or -120
		 * give 0. The three branches cover every int.
		 */
		public int getRssiPerc(){
			int rssi = getRssiDb();
			int rssiPerc = -1;
			if(rssi > 0){
				rssiPerc = 99;
			}
			else if (rssi <= 0 && rssi > -99){
				rssiPerc = 99 + rssi;
			}
			else if(rssi <= -99){
				rssiPerc = 0;
			}
					
			return rssiPerc;
		}
		
		public double getBatteryVoltage(){
			createNewPdosIfTheyDontExist();
			return wallstatPdo4.getBatteryVoltage();
		}
				
		public String getEDType(){
			createNewPdosIfTheyDontExist();
			return wallstatPdo4.getEDType();
		}
		
		public boolean isRemoteStat(){
			// Case-insensitive substring test, so an ED type such as "POD-T" or "Pod Sensor"
			// counts as a remote stat.
			if(getEDType().toLowerCase().contains("pod"))
				return true;
			
			return false;
		}
		public int getEDfirmwareVer(){
			createNewPdosIfTheyDontExist();
			return wallstatPdo4.getEDfirmwareVer();
		}
		
		public int getTxInterval(){
			createNewPdosIfTheyDontExist();
			return wallstatPdo4.getTxInterval();
		}
		
				
		public int occupancyCount (){
			return occupancyPdo3.getCount();
		}
		public boolean isOccupancyTimeXElapsed(){
			return occupancyPdo3.isOccupancyTimeXElapsed();
		}
		public boolean isOccupancyTimeYElapsed(){
			return occupancyPdo3.isOccupancyTimeYElapsed();
		}
		
		//flow only
		public Integer getCO2Value(){
			// Returns 0 when there is no flow/CO2 PDO, and this method does not create one. The
			// reading is truncated toward zero, e.g. 812.7 becomes 812, then boxed as an Integer.
			return (int) ((flowAndCo2PDO2 != null) ? flowAndCo2PDO2.getCO2Value().doubleValue() : 0.0);
		}
		
		public int getRhtValue(){
			return (flowAndCo2PDO2 != null) ? flowAndCo2PDO2.getRhtValue() : 0;
		}
		
		public int getCO2SetpointHighFromPdo(){
			// The high PDO setpoint is truncated to int, while the low one is returned as a
			// Double. Both fall back to 0 without a PDO.
			return (int) ((flowAndCo2PDO2 != null) ? flowAndCo2PDO2.getCO2SetpointHigh().doubleValue() : 0.0);
		}
		public Double getCO2SetpointLowFromPdo(){
			return (flowAndCo2PDO2 != null) ? flowAndCo2PDO2.getCO2SetpointLow().doubleValue() : 0.0;
		}
		public Double getCO2SetpointHighFromSdo(){
			// SDO 57 holds the CO2 setpoints: high at position 1, low at position 2.
			Sdo co2Sdo = this.getSdoList().getSdoByIndex(57);
			return (Double) co2Sdo.getFieldValueAtIndex(1);
		}
		public Double getCO2SetpointLowFromSdo(){
			Sdo co2Sdo = this.getSdoList().getSdoByIndex(57);
			return (Double) co2Sdo.getFieldValueAtIndex(2);
		}
		
		//rht Sdo
		public int getRhtSetpointHighFromSdo(){
			// SDO 73 holds the RHT setpoints as Doubles, high at position 1 and low at position 2.
			// They are truncated to int, e.g. 65.9 gives 65.
			Sdo rhtSdo = this.getSdoList().getSdoByIndex(73);
			return ((Double) rhtSdo.getFieldValueAtIndex(1)).intValue();
		}
		public int getRhtSetpointLowFromSdo(){
			Sdo rhtSdo = this.getSdoList().getSdoByIndex(73);
			return ((Double) rhtSdo.getFieldValueAtIndex(2)).intValue();
		}
		
		
		public boolean isCO2Present(){
			// Reports false when the flow/CO2 PDO is absent rather than creating it.
			if(flowAndCo2PDO2 != null)
				return flowAndCo2PDO2.isCO2Present();
			
			return false;
		}

		public boolean isRhtPresent(){
			if(flowAndCo2PDO2 != null)
				return flowAndCo2PDO2.isRHTPresent();
			
			return false;
		}
	
		public boolean isBmsCO2(){
			return occupancyPdo3.isBmsCO2();
		}
		
		public boolean isCO2Button(){
			return occupancyPdo3.isCO2_Button();
		}
		
		public boolean isOccupied(){
			return occupancyPdo3.isOccupied();
		}
		public boolean isOccupancyOveriden(){
			return occupancyPdo3.isOccupancyOverided();
		}
		public boolean isOccupancyPrePeriodEnabled(){
			return occupancyPdo3.isPrePeriodEnabled();
		}
		public boolean isOccupancyPostPeriodEnabled(){
			return occupancyPdo3.isPostPeriodEnabled();
		}
		public boolean isOccupancyAfterHoursEnabled(){
			return occupancyPdo3.isAfterHours();
		}
		public boolean isOccupancyHardwareConnected(){
			return occupancyPdo3.isOccupancyHardwareConnected();
		}
		public int getTimerXCurCount(){
			return occupancyPdo3.getTimerXCurCount();
		}
		public double occupancyDelay1(){
			// Both occupancy delays are Integers in SDO 47, at positions 1 and 2. They are
			// returned widened to double.
			Sdo sdo48Measure = this.getSdoList().getSdoByIndex(47);
			return ((Integer) sdo48Measure.getFieldValueAtIndex(1)).intValue();
		}
		public int getTimerYCurCount(){
			return occupancyPdo3.getTimerYCurCount();
		}
		public double occupancyDelay2(){
			Sdo sdo48Measure = this.getSdoList().getSdoByIndex(47);
			return ((Integer) sdo48Measure.getFieldValueAtIndex(2)).intValue();
		}
		
		//SDO49 total flow value
		public double getTotalFlow(){
			// SDO 49 position 1 holds the total flow as a Double.
			Sdo sdoTotalFlow = this.getSdoList().getSdoByIndex(49);
			return (Double) sdoTotalFlow.getFieldValueAtIndex(1);
		}
		
		//Occupancy
		public int getOccupancyCount(){
			return occupancyPdo3.getCount();
		}
		
		public boolean hasConfSettings(){
			// isMeasureEnabled may follow the grada setpoint mode rather than SDO 12 here, as
			// explained there.
			if(isMeasureEnabled() || isSpEnabled() || isCntrlOverrideEnabled())
				return true;
				
			return false;
		}

		public boolean isBackoffBandNode(){
			// Requires both the SDO 12 control override flag and the occupancy-mode override bit
			// in PDO1.
			if( isCntrlOverrideEnabled() && isCntrlOverrideOccupancyMode())
				return true;
			
			return false;
		}
		
		@Override
		public boolean isSettingsNode(){
			// Every call logs the serial and all flags. The occupancy override bit is only logged;
			// it affects the result only through isBackoffBandNode.
			String serial = getSerialNumber();
			boolean measureEnabled = isMeasureEnabled();
			boolean isSpEnabled = isSpEnabled();
			boolean isCoEnabled = isCoEnabled();
			boolean isBackoffBand = isBackoffBandNode();
			boolean isCntrlOverride = isCntrlOverrideEnabled();
			boolean occOverrided = isCntrlOverrideOccupancyMode();
			
			//show all setting
			logger.writeInfo(serial + " " + measureEnabled + " " + isSpEnabled + " " + isCoEnabled + " " + isBackoffBand + " " + isCntrlOverride + "||" + occOverrided);
			
			if(measureEnabled || isSpEnabled || isCoEnabled || isBackoffBand || isCntrlOverride )
			{
				return true;
			}
			
			return false;
		}
		
		//###############################################################
		//go through all the data objects for Temperature, Occupancy, Flow and Wallstat
		//and return the value of the named field that is not mapped to an SDO
		//if not found return null
		@Override
		@SuppressWarnings("unchecked")
		public <T> T getFieldValueForNonMappedPdoData(String fieldName){
			// The PDOs are searched in the order temperature, occupancy, flow/CO2, wallstat. The
			// first PDO with an unmapped field of that name supplies the value, and -1 means no
			// match. The cast to T is unchecked, so a wrong type shows up as a ClassCastException
			// where the caller assigns the result.
			createNewPdosIfTheyDontExist();
			//get field index from temp pdo
			int index = -1;
			//###### Temp PDO1
			index = temperaturePDO1.getFieldByNameAndIsNotMappedToSdo(fieldName);
			
			if(index != -1){
				return (T) temperaturePDO1.getFieldValueAtIndex(index);
			}
				
			else{
				//###### Occupancy PDO3
				index = occupancyPdo3.getFieldByNameAndIsNotMappedToSdo(fieldName);
				if(index != -1)
					return (T) occupancyPdo3.getFieldValueAtIndex(index);
				
				else{
					//###### Flow and Co2
					index = flowAndCo2PDO2.getFieldByNameAndIsNotMappedToSdo(fieldName);
					if(index != -1){
						return (T) flowAndCo2PDO2.getFieldValueAtIndex(index);	
					}
					else{
						//####### Wallstat PDO4
						index = wallstatPdo4.getFieldByNameAndIsNotMappedToSdo(fieldName);
						if(index != -1){
							return (T) wallstatPdo4.getFieldValueAtIndex(index);
						}
						else{
							return null;
						}
					}
				}
			}
		}
		
		public double getDedicatedFlowOrCo2Value(){
			//get it from the FlowPDO2
			createNewPdosIfTheyDontExist();
			
			// Reads the total flow from the flow/CO2 PDO; the setpoint below comes from the same
			// PDO.
			double value = flowAndCo2PDO2.getTotalFlow();
			
			return value;
		}
		
		public double getDedicatedFlowOrCo2Setpoint(){
			//get it from the FlowPDO2
			createNewPdosIfTheyDontExist();
			
			double value = flowAndCo2PDO2.getSetpoint();
			
			return value;
		}
		
		
		public String getFlowDirection(){
			// Unlike the two methods above, this does not create the flow/CO2 PDO first.
			return flowAndCo2PDO2.getFlowDirection();
		}
		//sdo53
		//returns "wrong mode" if the sdo is missing
		public String getGradaSetpointModeStr(){			
			// When SDO 53 is missing, "wrong mode" matches no case in
			// getGradaSetpointModeFromString, so the mode becomes Error.
			String modeStr = "wrong mode";
			Sdo sdo = this.getSdoList().getSdoByIndex(53);
			if(sdo != null){
				modeStr = sdo.getFieldValueAtIndex(1).toString();
			}		
			return modeStr;
		}
		
		//gradap
		public double getGradaSetpointPerc(){
			// SDO 52 position 1 holds the grada setpoint percentage; SDO 54 position 1 holds the
			// offset.
			Sdo sdo = this.getSdoList().getSdoByIndex(52);
			double value = (Double) sdo.getFieldValueAtIndex(1);
			return value;
		}
		//gradoffset
		public double getGradaOffsetPerc(){
			Sdo sdo = this.getSdoList().getSdoByIndex(54);
			double value = (Double) sdo.getFieldValueAtIndex(1);
			return value;
		}
		
		public ModeCo2RhtOverride getCo2RhtOverrideMode(){
			Sdo sdo75 = this.getSdoList().getSdoByIndex(75);
			// Only the exact strings "CO2" and "RHT" select those modes; any other text, including
			// "NONE", gives NONE. A null string makes the switch throw NullPointerException.
			String str = (String)sdo75.getFieldValueAtIndex(1);
			ModeCo2RhtOverride mode = null;
			switch (str){
			case "CO2":
				mode = ModeCo2RhtOverride.CO2;
				break;
			case "RHT":
				mode = ModeCo2RhtOverride.RHT;
				break;
			case "NONE":
			default:
				mode = ModeCo2RhtOverride.NONE;
				break;
			}
			
			return mode;
		}
		
		public GradaSetpointMode getGradaSetpointMode(){
			return getGradaSetpointModeFromString(getGradaSetpointModeStr());
		}
		public static GradaSetpointMode getGradaSetpointModeFromString(String modStr){
			//check the mode type
			GradaSetpointMode mode = GradaSetpointMode.Error;
			// Matching is exact and case-sensitive. Any unlisted string leaves Error, and a null
			// string throws NullPointerException.
			switch(modStr) {
			case "Off":
				mode = GradaSetpointMode.Off;
				break;
			case "0-10V":
				mode = GradaSetpointMode.ZeroToTenVolt;
				break;
			case "2-10V":
				mode = GradaSetpointMode.TwoToTenVolt;
				break;
			case "Local":
				mode = GradaSetpointMode.Local;
				break;
			case "Remote":
				mode = GradaSetpointMode.Remote;
				break;
		  }
			return mode;
		}
		
		public enum GradaSetpointMode {
			/**
			 * Error marks a mode string that matched no known value.
			 */
			Off, ZeroToTenVolt, TwoToTenVolt, Local, Remote, Error;	
		}
		
		public Boolean isGradaSetpointNode(){
			// Any mode other than Off counts, including Error. For example, a node with no SDO 53
			// reads "wrong mode", maps to Error, and is treated as a setpoint node.
			if( getGradaSetpointMode() !=  GradaSetpointMode.Off)
				return true;
			
			return false;
		}
		
		
		//Communications
		public int getEdCommsTimeMax(){
			// SDO 64 position 1 holds the ED comms timeout as an Integer.
			Sdo sdo = this.getSdoList().getSdoByIndex(64);
			int edTimeout = (Integer) sdo.getFieldValueAtIndex(1);
			return edTimeout;
		}
		
		public boolean hasTimedOut(){
			// Non-wireless nodes never report a timeout here. For wireless ones, the wallstat
			// PDO's status decides.
			if(isWirelessDevice())
				return wallstatPdo4.hasStatusTimedOut();
			
			return false;
		}

		//Show timeout backcolors:
		//	- red if timed out
		//	- white otherwise, with the status set to good
		public Color getCommsTimeoutColor(Ref<WallStatNode.Status> caption){
		  if(this.getSerialNumber().equals("17090011")){
				int stop = 5;
			}
		  
		  // The caption is set to Good only when not timed out. On timeout it keeps whatever value
		  // the caller put in it.
		  if(hasTimedOut())
			return Color.red;
		  else{
			caption.set(WallStatNode.Status.Good);
			return Color.white;
		  }
		}
		//</editor-fold>
		//###############################################################
		

		public ModeOverride getControlOverrideMode() {
			// With control override disabled the result is Normal, whatever PDO1 holds.
			if(isCntrlOverrideEnabled())
				return this.temperaturePDO1.getControlOverrideMode();
			else
				return ModeOverride.Normal;
		}

		public OccupancyState getOccupancyState() {
			// Gives Disabled unless occupancy hardware is connected and control override is
			// enabled. Otherwise the occupied flag from the occupancy PDO picks Occ or Un_Occ.
			if(!isOccupancyHardwareConnected() || !isCntrlOverrideEnabled())
				return OccupancyState.Disabled;
			else{
				if(this.isOccupied())
					return OccupancyState.Occ;
				else
					return OccupancyState.Un_Occ;
			}
		}
		
		public OccupancyState getOccupancyMode() {
			// Under the same conditions that make getOccupancyState return Disabled, this returns
			// Normal. Otherwise the SDO 48 bit decides: 2 gives Occ, 1 gives Un_Occ, anything else
			// gives Normal.
			if(!isOccupancyHardwareConnected() || !isCntrlOverrideEnabled())
				return OccupancyState.Normal;
			else{
				if(isOccupancyOverrideOccupied())
					return OccupancyState.Occ;
				
				else if(isOccupancyOverrideUnoccupied())
					return OccupancyState.Un_Occ;
				else
					return OccupancyState.Normal;
			}
		}

}
