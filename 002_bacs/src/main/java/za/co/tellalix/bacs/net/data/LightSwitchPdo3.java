/*
 * Describes an eleven-field process data object: an occupancy count, eight single-bit flags and
 * two switch states, each looked up against five labels. The layout in pdoDef is fixed.
 * createAndOrMapSdoFieldsToPdo and the receive constructor build the same field list, and the
 * receive constructor then decodes rxData into it. Field order follows the fieldIndex enum, and
 * getters read at the ordinal plus one.
 */
package za.co.tellalix.bacs.net.data;

public class LightSwitchPdo3 extends Pdo{

	
	/**
	 * The eight flags share first number 2 and take second values 0 to 7; the two switch states
	 * sit at 3 and 4.
	 */
	final static PdoDef[] pdoDef = new PdoDef[]
	      {
	          new PdoDef("Occupancy Count", 0, 0, 2),
	          new PdoDef("BMS_OCCX", 2, 0),
	          new PdoDef("BMS_OCCY", 2, 1),
	          new PdoDef("BMS_OCC", 2, 2),
	          new PdoDef("BMS_DIS", 2, 3),
	          new PdoDef("BMS_PRE", 2, 4),
	          new PdoDef("BMS_POST", 2, 5),
	          new PdoDef("BMS_AH", 2, 6),
	          new PdoDef("OCC_PRESENT", 2, 7),
	          new PdoDef("SWITCH_A_STATE", 3),
	          new PdoDef("SWITCH_B_STATE", 4)
	        };



	static String pdoName = "Light Switch Status Pdo 3";

	/**
	 * Adds no fields itself; it only passes sdoList to the three-argument superclass constructor.
	 */
	public LightSwitchPdo3(SdoList sdoList){
		super(-1, pdoName, sdoList);
	}
	
	/**
	 * Clears the list and rebuilds the same eleven fields as createAndOrMapSdoFieldsToPdo. The
	 * build must come before fromByteArray at the end, which fills those fields from rxData.
	 */
	public LightSwitchPdo3(int attachedDeviceId, final int[] rxData) throws DataObjectCodingException {

		super(attachedDeviceId, pdoName);

		// Prepare Object for reception of new data
		fields.clear();

		// Occupancy Count
		addDefaultIntFieldPerc(fieldIndex.OCCUPANCY_COUNT.ordinal());
		
		// Bms Occx
		addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());		
		
		// Bms Occy
		addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
		
		// Bms Occ
		addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
		
		// Bms Dis
		addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
		
		// Bms Pre
		addDefaultBitField(fieldIndex.BMS_PRE.ordinal());	
		
		// Bms Post
		addDefaultBitField(fieldIndex.BMS_POST.ordinal());
		
		// Bms Ah
		addDefaultBitField(fieldIndex.BMS_AH.ordinal());
		
		// Occ Present
		addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
		
		// Switch B below passes an equal 0 to 4 array inline instead of reusing this one.
		final int[] switchStates = new int[]{0,1,2,3,4};
		
		// Switch A State
		final BitData switchAStateBitData = new BitData(4, 3, new String[]{"Light State Off",
																	  "Manual Off",
																	  "Manual On",
																	  "Delay 1",
																	  "Delay 2"});
		
		// The second BitData argument, 3 here and 4 for Switch B, matches the number each state
		// has in pdoDef.
		addLookUpField(fieldIndex.SWITCH_A_STATE.ordinal(), false, switchAStateBitData, switchStates);
		
		
		// Switch B State
		final BitData switchBStateBitData = new BitData(4, 4, new String[]{"Ligth State Off",
																		   "Manual Off",
																		   "Manual On",
																		   "Delay 1",
																		   "Delay 2"});
		
		addLookUpField(fieldIndex.SWITCH_B_STATE.ordinal(), false, switchBStateBitData, new int[]{0,1,2,3,4});
		
		fromByteArray(rxData);
	}

	private LightSwitchPdo3() {
		super();
	}
	
	/**
	 * Clears the list first, so repeated calls rebuild it rather than append to it. The order must
	 * match fieldIndex, because getters address fields by position.
	 */
	@Override
	public void createAndOrMapSdoFieldsToPdo(SdoList sdoList) {
		
		// Prepare Object for reception of new data
		fields.clear();

		// Occupancy Count
		addDefaultIntFieldPerc(fieldIndex.OCCUPANCY_COUNT.ordinal());
		
		// Bms Occx
		addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());		
		
		// Bms Occy
		addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
		
		// Bms Occ
		addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
		
		// Bms Dis
		addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
		
		// Bms Pre
		addDefaultBitField(fieldIndex.BMS_PRE.ordinal());	
		
		// Bms Post
		addDefaultBitField(fieldIndex.BMS_POST.ordinal());
		
		// Bms Ah
		addDefaultBitField(fieldIndex.BMS_AH.ordinal());
		
		// Occ Present
		addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
		
		final int[] switchStates = new int[]{0,1,2,3,4};
		
		// Switch A State
		final BitData switchAStateBitData = new BitData(4, 3,new String[]{"Light State Off",
																	  "Manual Off",
																	  "Manual On",
																	  "Delay 1",
																	  "Delay 2"});
		
		addLookUpField(fieldIndex.SWITCH_A_STATE.ordinal(), false, switchAStateBitData, switchStates);
		
		
		// Switch B State
		final BitData switchBStateBitData = new BitData(4, 4,new String[]{"Light State Off",
																		"Manual Off",
																		   "Manual On",
																		   "Delay 1",
																		   "Delay 2"});
		
		addLookUpField(fieldIndex.SWITCH_B_STATE.ordinal(), false, switchBStateBitData, new int[]{0,1,2,3,4});
	}
	
	public int getOccupancyCount(){
		
		// OCCUPANCY_COUNT has ordinal 0, so this reads index 1. The (int) cast unboxes the value
		// and needs a non-null Integer.
		final int occupancyCountInt = (int)getFieldValueAtIndex(fieldIndex.OCCUPANCY_COUNT.ordinal()+1);
		
		return occupancyCountInt;
	}

	public void setOccupancyCount(int occupancyCount) {
		
		// Writes index 1, the same index getOccupancyCount reads.
		setFieldValueAtIndex(fieldIndex.OCCUPANCY_COUNT.ordinal()+1, occupancyCount);
		
	}


	@Override
	protected PdoDef[] getDefinitions() {
		// The layout is final and shared unchanged by all instances.
		return pdoDef;
	}

	@Override
	public String toFullDetailString() {
		return super.toFullDetailString();
	}

	/**
	 * The ordinal order equals the order in which both build paths add fields.
	 */
	enum fieldIndex {
		OCCUPANCY_COUNT, 
		BMS_OCCX,
		BMS_OCCY,
		BMS_OCC,
		BMS_DIS,
		BMS_PRE,
		BMS_POST,
		BMS_AH,
		OCC_PRESENT,
		SWITCH_A_STATE,
		SWITCH_B_STATE
	}
	
	//<editor-fold defaultstate="expanded" desc="Getters & Setters">
	
	public int getSwitchASetup() {
		
		// SWITCH_A_STATE has ordinal 9, so this reads index 10 and casts that field to
		// LookupBitField.
		return ((LookupBitField) getFieldByIndex(fieldIndex.SWITCH_A_STATE.ordinal()+1)).gextValue();
	}
	
	public int getSwitchBSetup() {
		
		// SWITCH_B_STATE has ordinal 10, so this reads index 11.
		return ((LookupBitField) getFieldByIndex(fieldIndex.SWITCH_B_STATE.ordinal()+1)).gextValue();
	}
	
	//</editor-fold>
}
