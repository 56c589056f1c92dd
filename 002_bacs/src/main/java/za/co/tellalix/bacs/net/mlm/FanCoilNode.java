/*
 * Fan-coil node built on FanCoilWallStatNode that reads its configuration from numbered SDO fields
 * and two PDO objects: wiring flags, valve mode, change-over, occupancy override, linked zones and
 * fan details. It reports type code 4 and lists the SDO indexes to queue. During verify it checks
 * wiring combinations, and it copies a PDO's loop number when the inherited update returns false.
 * Several capability queries return fixed values instead of reading data.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.bacs.net.data.BitField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import za.co.tellalix.bacs.net.data.LookupBitField;
import za.co.tellalix.bacs.net.data.ModeTemp;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.enums.OccupancyState;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

public class FanCoilNode  extends FanCoilWallStatNode
{
	private static final long serialVersionUID = -8309294064123678059L;

	private FanCoilNode()
	{

	}
	
	public FanCoilNode(int networkNo, int type, int[] nodeData)
	{
		super(networkNo, type, nodeData);
	}
	
	
	@Override
	public int[] getSdosToQ()
	{
		// Twelve SDO indexes in pairs, returned as a new array on each call.
		return new int[]{1, 2,
						 3, 4, 
						 8, 9,
						 22, 23,
						 24, 25,
						 26, 27};
		
	}

	public boolean isHeatMode()
	{		
		return getOperationStatus() == FanCoilPdo2.OperationStatus.Heating;
	}

	public boolean isIdleMode()
	{		
		return getOperationStatus() == FanCoilPdo2.OperationStatus.Idle;
	}

	public boolean isCoolMode()
	{		
		return getOperationStatus() == FanCoilPdo2.OperationStatus.Cooling;
	}

	public boolean isHeaterOn()
	{
		// Reads field 2 of SDO 69 as a Boolean.
		return (Boolean)(getSdoList().getSdoByIndex(69).getFieldValueAtIndex(2));
	}

	/**
	 * Fixed answers: no button press, no manual modes, and the heater always reported disabled.
	 */
	public boolean isButtonPressed()
	{
		return false;
	}

	public boolean isMotorManualMode()
	{
			return false;
	}

	public boolean isHeaterManualMode()
	{
		return false;
	}

	public boolean isHeaterDisabled()
	{
		return true;
	}

	public int toInt(boolean b)
	{
		if (b)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Any non-zero value maps to true, for example 2 or -1.
	 */
	public boolean toBooleanPrimitve(int i)
	{
		if (i != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Local flag written only by setSetpoint, never read from an SDO.
	 */
	private boolean setpoint;
	
	public boolean isSetpoint()
	{
		return setpoint;
	}

	public int getGain()
	{
		// Gain and reset rate are fields 3 and 4 of SDO 8.
		return (Integer)(getSdoList().getSdoByIndex(8).getFieldValueAtIndex(3));
	}
	
	public int getResetRate()
	{
		return (Integer)(getSdoList().getSdoByIndex(8).getFieldValueAtIndex(4));
	}
	
	public int getDeadBand()
	{
		return 0;
	}
	
	public String getExtendedDeviceName()
	{
		return (String)(getSdoList().getSdoByIndex(9).getFieldValueAtIndex(1));
	}

	/**
	 * Returns a new array holding all of A followed by all of B; for example, lengths 2 and 3 give
	 * a length-5 array with B starting at index 2.
	 */
	byte[] concat(byte[] A, byte[] B)
	 {
		int aLen = A.length;
		int bLen = B.length;
		byte[] C = new byte[aLen + bLen];
		System.arraycopy(A, 0, C, 0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	 }
	
	@Override
	public synchronized boolean update(DataObject dataObject, DataObjectState dataObjectState, Ref<Boolean> changed)
	{
		// When the superclass does not report the update, a PDO still supplies the loop number;
		// the false result is returned unchanged.
		boolean up = super.update(dataObject, dataObjectState, changed);
		if (up == false)
		{
			if (dataObject instanceof Pdo) 
			{
				setLoopNo((((Pdo)dataObject).getLoopNo()));
			}	
		}
		return up;
	}
	
	public void setSetpoint(boolean b)
	{
		this.setpoint = b;
	}

	public boolean isTypeValid()
	{
		return false;
	}

	@Override
	public List<NetworkCompareMessage> generateCompareListForVerify(Node node)
	{
		return super.generateCompareListForVerify(node);
	}

	/**
	 * A non-zero cold percentage takes precedence, and both values halve with integer division:
	 * cold 45 gives 22, and cold 0 with hot 80 gives 40.
	 */
	public int getColdHotValveCombinedPerc()
	{
		int clod = getColdValvePerc();
		int hot = getHotValvePerc();
		
		if (clod != 0)
		{
			return clod / 2;
		}
		else
		{
			return hot /2;
		}
	}
	
	@Override
	public int getTypeCode()
	{
		return 4;
	}

	@Override
	public int getHostTypeCode()
	{
		return 4;
	}
	
	
	
	public boolean isWiredHeaterElement()
    {
    	// Fields 1 to 7 of SDO 77 each hold one wiring flag, read by the methods below.
    	return (Boolean)getFieldValue(77, 1);
    }

    public boolean isWiredThreeSpeedFan()
    {
    	return (Boolean)getFieldValue(77, 2);
    }

    public boolean isWiredOnOffAcCold()
    {
    	return (Boolean)getFieldValue(77, 3);
    }

    public boolean isWiredOnOffAcHot()
    {
    	return (Boolean)getFieldValue(77, 4);
    }

    public boolean isWiredEcFan()
    {
    	return (Boolean)getFieldValue(77, 5);
    }

    public boolean isWiredModulatedColdValve()
    {
    	return (Boolean)getFieldValue(77, 6);
    }

    public boolean isWiredModulatedHotValve()
    {
    	return (Boolean)getFieldValue(77, 7);
    }
    
    /**
     * Results come back through the three Refs. An EC fan takes precedence over a three-speed
     * relay fan, and with neither the speed is 0 and speed control is disabled.
     */
    public void getFanInfo(Ref<Integer> fanSpeed, Ref<String> fanString, Ref<Boolean> enableFanSpeed)
    {
    	if (isWiredEcFan())
    	{
    		enableFanSpeed.set(true);
    		fanSpeed.set(getFanSpeedPerc());
    		fanString.set("Fan " + getFanSpeedPerc() + "%");
    	}
    	else if (isWiredThreeSpeedFan())
    	{
    		enableFanSpeed.set(true);
    		fanSpeed.set(getRelayFanSpeedPerc());
    		fanString.set("Fan " + getRelayFanSpeedStr());
    	}
    	else
    	{
    		enableFanSpeed.set(false);
    		fanSpeed.set(0);
    		fanString.set("Fan Connectors Not Use");
    	}
    }
    
    @Override
    public void verify(List<NetworkCompareMessage> compareMessages)
    {
    	// Adds errors after the inherited checks: on/off AC combined with any modulated valve, and
    	// the hot output used alone for either the on/off or the modulated outputs.
    	super.verify(compareMessages);
    	
    	if (isWiredOnOffAcCold() || isWiredOnOffAcHot())
    	{
    		if (isWiredModulatedColdValve() || isWiredModulatedHotValve())
    		{
    			compareMessages.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "OnOff AC can not be used with Modulated Valves."));
    		}
    	}
    	
    	if (isWiredOnOffAcCold() == false && isWiredOnOffAcHot() == true)
    	{
    		compareMessages.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "When only using one OnOff output the Cold must be used."));
    	}
    	
    	if (isWiredModulatedColdValve() == false && isWiredModulatedHotValve() == true)
    	{
    		compareMessages.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "When only using one Modulated valve output the Cold must be used."));
    	}	
    }	
    
 // Valve Modes *******************************************************************************************************************
    public final static int indexValveModeOnOff = 0;
	public final static int indexValveModeZeroTo10vIndex = 1;
	public final static int indexValveModeTwoTo10vIndex = 2;
	public final static int indexValveModeSixWay10vHotIndex = 3;
	public final static int indexValveModeSixWay10vColdIndex = 4;
	
	public int getValveModeIndex()
    {
		// Lookup field 2 of SDO 84 gives an index compared against the constants above; -1 means
		// the field is missing and matches none of them.
		LookupBitField lookupBitField = (LookupBitField)getDataFieldFromSdos(84, 2);
		if (lookupBitField != null)
		{
			return lookupBitField.gextValue();
		}
		return -1;	
    }
	
	public boolean isValveMode6Way10VHot()
	{
		return (getValveModeIndex() == indexValveModeSixWay10vHotIndex ? true : false);
	}
	
	public boolean isValveMode6Way10VCold()
	{
		return (getValveModeIndex() == indexValveModeSixWay10vColdIndex ? true : false);
	}
	
	public boolean isValveModeOnOff()
	{
		return (getValveModeIndex() == indexValveModeOnOff? true : false);
	}
	
	public boolean isValveMode0To10V()
	{
		return (getValveModeIndex() == indexValveModeZeroTo10vIndex ? true : false);
	}
	
	public boolean isValveMode2To10V()
	{
		return (getValveModeIndex() == indexValveModeTwoTo10vIndex ? true : false);
	}
	
	public double get6WayMidPointVoltage()
	{
		// The six-way mid-point voltage is field 1 of the same SDO 84.
		return ((Double)getFieldValue(84, 1)).doubleValue();
	}
   	
// END Valve Modes ****************************************************************************************************
// CO Modes ***********************************************************************************************************
	public boolean isDualMode()
    {    	
    	return ((Boolean)getFieldValue(64, 3)).booleanValue();
    }
	
	public boolean isCoHotEnabled()
	{
		// Hot change-over needs both dual mode (field 3 of SDO 64) and the change-over input in
		// use.
		return (isDualMode() && isChangeOverInputInUse());
	}
// END CO Modes **********************************************************************************************************
	
	
	public boolean isManualControlInUse()
    {    	
    	// Manual control comes from the second fan-coil PDO, while the two fallback flags come
    	// from the first.
    	return fancoilPdo2.isManualControlInUse();
    }
	
	public boolean isFallBackNoDiffuser()
    {    	
    	return fancoilPdo1.isFallBackNoDiffuser();
    }
	
	public boolean isFallBackNoMaster()
    {    	
    	return fancoilPdo1.isFallBackNoMaster();
    }
	
	@Override
	public ModeTemp getMode()
	{
		return fancoilPdo2.getMode();
	}
	
	public boolean isOccupancyOverrideNormal()
	{
		// Field 1 of SDO 48 holds the occupancy override: 0 normal, 1 unoccupied, 2 occupied.
		if (((BitField)getSdoList().getSdoByIndex(48).getFieldByIndex(1)).gextValue().intValue() == 0) return true;
		return false;			
	}
	
	public boolean isOccupancyOverrideUnoccupied()
	{
		if (((BitField)getSdoList().getSdoByIndex(48).getFieldByIndex(1)).gextValue().intValue() == 1) return true;
		return false;			
	}
	
	public boolean isOccupancyOverrideOccupied()
	{
		if (((BitField)getSdoList().getSdoByIndex(48).getFieldByIndex(1)).gextValue().intValue() == 2) return true;
		return false;			
	}
	
	public OccupancyState getOccupancyMode()
	{
		// Occupied is tested first, and any value other than 1 or 2 maps to Normal.
		if (isOccupancyOverrideOccupied()) return OccupancyState.Occ;
		if (isOccupancyOverrideUnoccupied()) return OccupancyState.Un_Occ;
		return OccupancyState.Normal;
	}
	
	public ArrayList<Boolean> getLinkedZones()
	{
		ArrayList<Boolean> list = new ArrayList<Boolean>();
		// Reads fields 1 to 15 of SDO 89, so the list has 15 entries, with index 0 holding field
		// 1.
		for (int i = 1; i < 16; i++)
		{
			list.add((Boolean)getFieldValue(89, i));
		}
		return list;
	}
}
