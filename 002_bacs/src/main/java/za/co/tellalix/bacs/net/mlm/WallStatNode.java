/*
 * Describes a wall-mounted TempNode and turns its raw readings into a three-level Status and a
 * display color. The color helpers write the Status into a Ref holder and return the color, so one
 * call gives a caller both; Good always maps to the light grey colorControl. verify appends
 * NetworkCompareMessages for battery state, timeouts, CO2 firmware, setpoint and display settings,
 * and an unknown hardware revision.
 */
package za.co.tellalix.bacs.net.mlm;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import za.co.tellalix.bacs.net.data.BcdField;
import za.co.tellalix.bacs.net.data.enums.RfStatus;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage.Type;
import za.co.tellalix.tools.FilterString;
import za.co.tellalix.tools.Ref;

public class WallStatNode extends TempNode implements FilterString 
{
	
	private static final long serialVersionUID = 2148481987949334896L;
	
	public enum Status
	{
		Good,
		Alright,
		Problem
	}
	
	public final static Color colorControl = new Color(214, 217, 223);

	public WallStatNode ()
	{
	}
	
	public WallStatNode(int address, int hostAddress, int[] sdoValues)
	{
		super(address, hostAddress, sdoValues);
		
	}
	
	public WallStatNode(int address, int hostAddress)
	{		
		this(address, hostAddress, new int[0]);
	}

	@Override
	public int[] getSdosToQ()
	{
		// Builds a new array on each call, so callers may change it without affecting later
		// results.
		return new int[] {1,2,3,4,11,13,24,25,40,41,42,43,44,45,46,47,50};
	}

	public List<NetworkCompareMessage> compareSerializable(Serializable serializable)
	{
		return null;
	}

	public String getWirelessDcSerialNumber()
	{
		// Reads the BCD string of field 1 in SDO 61, cast to BcdField.
		return ((BcdField)getSdoList().getSdoByIndex(61).getFieldByIndex(1)).getData().getBcdStrValue();
	}

	/**
	 * Bounds are inclusive: 2.8 gives Problem, 2.9 gives Alright, 3.0 gives Alright and 3.1 gives
	 * Good.
	 */
	public static Status getBatteryStatus (double bv)
	{
		if (bv == 0)
			return Status.Good;		// 0V: no reading
		
		if (bv <= 2.8)
			return Status.Problem;					// <= 2.8V = not working
		
		if (bv <= 3.0)
			return Status.Alright;	// <= 3.0V = low
		
		// > 3.0V = OK
		return Status.Good;
	}
	
	public Status getBatteryStatus ()
	{
		return getBatteryStatus(getBatteryVoltage());
	}
	
	/**
	 * The holder is set before the color is picked; the switch covers all three values, so the
	 * trailing return is only reached if the status is null.
	 */
	public static Color getBatteryStatusColor (Ref<Status> statusHolder, double bv)
	{
		Status status = getBatteryStatus(bv);
		
		statusHolder.set(status);
		
		switch (status)
		{
		case Good:
			return colorControl;
		case Alright:
			return Color.yellow;
		case Problem:
			return Color.red;
		}
		
		return colorControl;
	}
	
	public Color getBatteryStatusColor (Ref<Status> statusHolder)
	{
		return getBatteryStatusColor(statusHolder, getBatteryVoltage());
	}

	/**
	 * Lower is worse and bounds are inclusive: 15.0 gives Problem, 30.0 gives Alright, 30.1 gives
	 * Good.
	 */
	public static Color getRssiStatusColor (Ref<Status> statusHolder, double rssi_perc)
	{
		if (rssi_perc <= 15.0)
		{
			statusHolder.set(Status.Problem);
			return Color.red;
		}
		else if (rssi_perc <= 30.0)
		{
			statusHolder.set(Status.Alright);
			return Color.yellow;
		}	
		
		statusHolder.set(Status.Good);
		return colorControl;	
	}
	
	public Color getRssiStatusColor (Ref<Status> statusHolder)
	{
		return getRssiStatusColor(statusHolder, getRssiPerc());
	}
	
	/**
	 * Higher is worse: 659.9 gives Good, 660.0 gives Alright, 1299.9 gives Alright, 1300.0 gives
	 * Problem.
	 */
	public Color getTxIntervalStatusColor (Ref<Status>  statusHolder)
	{
		double txInterval = getTxInterval();
		
		if (txInterval >= 1300.0)
		{
			statusHolder.set(Status.Problem);
			return Color.red;
		}
		else if (txInterval >= 660.0)
		{
			statusHolder.set(Status.Alright);
			return Color.yellow;
		}
		
		statusHolder.set(Status.Good);
		return colorControl;
	}

	@Override
	public int getTypeCode()
	{
		return 7;
	}

	@Override
	public int getHostTypeCode()
	{
		return 10;
	}
	
	public boolean isCO2Capable()
	{
		// The revision counts only on exact equality, so 4.6 falls through to the CO2 reading
		// test.
		if((getHwRevisionAsDouble() != null) && (getHwRevisionAsDouble().doubleValue() == 4.5))
			return true;
		else if((this.getCO2Value() != null)  && (this.getCO2Value() > 100))	//if the CO2 value is bigger than 100 then it is an indication that it is a CO2 device (most likely)
			return true;
		
		return false;
	}

	/**
	 * 
	 * @return true if the hardware revision is at least 4.5 but there is
	 *         no value in the CO2  
	 */
	public boolean isCO2SensorFaulty()
	{
		// A null CO2 reading returns false; only a reading of exactly 0 counts.
		if((getHwRevisionAsDouble() != null) && (getHwRevisionAsDouble() >= 4.5) &&		// valid hardware revision
		   (this.getCO2Value() != null) && (this.getCO2Value() == 0))					// ...and no CO2 value
		{
			return true;
		}
		
		return false;
	}

	public Boolean isCo2DisplayEnabled()
	{
		// Reads field 4 of SDO 50 cast to Boolean; verify treats null as unknown and skips the
		// display checks.
		return (Boolean)this.getFieldValue(50, 4);
	}

	public boolean wirelessContactLoss()
	{
		// A zero battery voltage rates Good, so only a timeout or a reading of 2.8V or less counts
		// as lost contact.
		return hasTimedOut() || (getBatteryStatus() == Status.Problem);
	}

	public RfStatus getRfStatus()
	{
		return wallstatPdo4.getRfStatus();
	}

	@Override
	public void verify(List<NetworkCompareMessage> networkCompareMessages)
	{		
		// Battery and timeout messages apply only to wireless devices; a Good battery adds
		// nothing.
		if(isWirelessDevice())
		{
			Status batteryStatus = getBatteryStatus();
			
			switch (batteryStatus)
			{
			case Alright:
				networkCompareMessages.add(new NetworkCompareMessage(this, Type.Info, "Low battery"));
				break;
			case Problem:
				networkCompareMessages.add(new NetworkCompareMessage(this, Type.Warning, "Flat battery"));
				break;
			default:
				break;
			}
			
			if(hasTimedOut())
				networkCompareMessages.add(new NetworkCompareMessage(this, Type.Warning, "No communication from Wallstat.  Is Wallstat on?  Check battery."));
		}
		
		double fwRev = getFirmwareRevisionAsDouble();
		
		if (isCO2Capable())
		{
			// Below 4.08 only the firmware error is reported and the setpoint checks are skipped.
			if (fwRev < 4.08)
			{
				networkCompareMessages.add(new NetworkCompareMessage(this, Type.Error, "This Wallstat does not support firware versions below 4.08."));
			}
			else
			{
				double co2SetpointHigh = getCO2SetpointHighFromPdo();
				double co2SetpointLow = getCO2SetpointLowFromPdo();
				
				// Comfort mode needs both setpoints nonzero, while ventilation mode needs the low
				// setpoint zero and the high one nonzero; comfort is tested first if both flags
				// are on.
				if (DiffuserNode.ixsComfortTemperatureEnable())
				{
					if ((co2SetpointLow == 0) || (co2SetpointHigh == 0))
						networkCompareMessages.add(new NetworkCompareMessage(this, Type.Error, "CO2 setup problem.  Please run CO2 wizard to fix."));
				}
				else if (DiffuserNode.ixsVentilationCo2Enabled())
				{				
					if ((co2SetpointLow != 0) || (co2SetpointHigh == 0))
						networkCompareMessages.add(new NetworkCompareMessage(this, Type.Error, "CO2 setup problem.  Please run CO2 wizard to fix."));
				}
			}
			
			// The display check runs whatever the firmware revision.
			Boolean curCo2DisplayEnabled = isCo2DisplayEnabled();
			
			if (curCo2DisplayEnabled != null)
			{
				if (DiffuserNode.ixsComfortTemperatureEnable())
				{
					if (curCo2DisplayEnabled)					// CO2 enabled = VENT!
					{
						networkCompareMessages.add(new NetworkCompareMessage(this, Type.Info, 
							"Wallstat LCD display set to CO2.  See \"Setup/Display Setup/Enable CO2 Display\"."));
					}
				}
				else if (DiffuserNode.ixsVentilationCo2Enabled())
				{					
					if (!curCo2DisplayEnabled)					// CO2 disabled = COMFORT!
					{
						networkCompareMessages.add(new NetworkCompareMessage(this, Type.Error, "CO2 setup problem.  Wallstat LCD display set to Comfort CO2.  Please run CO2 wizard to fix."));
					}
				}
			}	
		}
	
		// A missing revision is mapped to 0.0, so missing and zero both produce the error, shown
		// as "0.0".
		double wallstatHwRevision = (getHwRevisionAsDouble() != null) ? getHwRevisionAsDouble() : 0.0;
		
		if (wallstatHwRevision == 0.0)
		{
			networkCompareMessages.add(new NetworkCompareMessage(this, Type.Error, "Invalid hardware version \"" + wallstatHwRevision + "\""));
		}
	}

	
}
