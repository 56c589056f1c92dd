/*
 * Reads and writes fixed-layout payloads held in a MicroMessage's int data array, with six nested
 * classes that each apply their own index layout. Each field is either one array element or a
 * two-element value handled by MicroMessage.bytesToInt/intToBytes; flag methods test single bits
 * of a command, status or backoff word taken from those fields. The toString methods build a
 * one-line "PDO ..." text from the getters, and four classes offer getConfigData, which wraps the
 * caller's tc in a one-entry McuConfigEntry list. Every method is static and keeps no state, so
 * setters change the caller's array in place.
 */
package za.co.tellalix.bacs.net;

import java.util.ArrayList;
import java.util.List;

public class PdoTypes {

	/**
	 * Layout: temperature at 0 and Co temperature at 2 (two-element values in tenths), setpoint 1
	 * at 4, setpoint 2 at 5, and a two-element command word at 6 whose bits the is* methods test.
	 */
	public static class Controll {

		/**
		 * The setpoint encoding depends on bit 0x80 of the command word. With it set, both
		 * setpoints print as decimals; with it clear, they print as raw element values.
		 */
		public static String toString(MicroMessage m) {

			String ret = "PDO ";

			String sSp1;
			String sSp2;

			if (isExtMode(getCommand(m.data))) {
				sSp1 = "" + getSetpoint1New(m.data);
			} else {
				sSp1 = "" + getSetpoint1Old(m.data);
			}
			if (isExtMode(getCommand(m.data))) {
				sSp2 = "" + getSetpoint2New(m.data);
			} else {
				sSp2 = "" + getSetpoint2Old(m.data);
			}

			ret += "Temp " + getTemp(m.data) + " ";
			ret += "Co " + getCoTemp(m.data) + " ";
			ret += "Setpoint1 " + sSp1 + " ";
			ret += "Setpoint2 " + sSp2 + " ";
			ret += "Command " + Integer.toHexString(getCommand(m.data)) + " ";
			return ret;
		}

		/**
		 * A new list is built on each call, so callers may change it freely. Interface, FlowSensor
		 * and Occupy build the same shape with different constants.
		 */
		public static List<McuConfigEntry> getConfigData(int tc) {
			List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();
			retConfigList.add(new McuConfigEntry(tc, 2, 0, 9));
			return retConfigList;
		}

		/**
		 * The stored value is in tenths of a degree, so a raw 215 gives 21.5.
		 */
		public static double getTemp(int data[]) {
			return (double) MicroMessage.bytesToInt(data, 0) / (double) 10.0;
		}

		public static double getCoTemp(int data[]) {
			return (double) MicroMessage.bytesToInt(data, 2) / (double) 10.0;
		}

		/**
		 * Old-mode setpoints are whole numbers held directly in one element, with no scaling.
		 */
		public static int getSetpoint1Old(int data[]) {
			return (int) data[4];
		}

		// Extended mode stores setpoint 1 in tenths with an offset of 140
		public static double getSetpoint1New(int data[]) {
			return (double) (data[4] + 140) / (double) 10.0;
		}

		/**
		 * Although declared double, the value is the raw element widened, so it never has a
		 * fraction.
		 */
		public static double getSetpoint2Old(int data[]) {
			return (int) data[5];
		}

		/**
		 * Unlike setpoint 1, no offset is applied: raw 45 gives 4.5.
		 */
		public static double getSetpoint2New(int data[]) {
			return (double) data[5] / (double) 10.0;
		}

		public static int getCommand(int data[]) {
			return MicroMessage.bytesToInt(data, 6);
		}

		/**
		 * The cast truncates toward zero after scaling, so 21.57 is stored as 215 and reads back
		 * as 21.5.
		 */
		public static void setTemp(double value, int[] data) {
			MicroMessage.intToBytes(data, 0, (int) (value * 10.0));
		}

		public static void setCoTemp(double value, int[] data) {
			MicroMessage.intToBytes(data, 2, (int) (value * 10.0));
		}

		public static void setSetpoint1Old(int value, int[] data) {
			data[4] = (int) (value);
		}

		public static void setSetpoint1New(double value, int[] data) {
			// Inverse of getSetpoint1New: 22.0 becomes 220 - 140 = 80, and 80 reads back as (80 +
			// 140) / 10 = 22.0. Values below 14.0 produce a negative element.
			data[4] = (int) (value * 10.0 - 140.0);
		}

		public static void setSetpoint2Old(int value, int[] data) {
			data[5] = (int) value;
		}

		public static void setSetpoint2New(double value, int[] data) {
			data[5] = (int) (value * 10.0);
		}

		public static void setCommand(int value, int[] data) {
			MicroMessage.intToBytes(data, 6, value);
		}

		/**
		 * Each flag test masks one bit of the value returned by getCommand and returns true when
		 * that bit is set.
		 */
		public static boolean isTemp(int cmd) {
			if ((cmd & 0x1) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isCo(int cmd) {
			if ((cmd & 0x2) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isSetpoint1(int cmd) {
			if ((cmd & 0x4) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isBmsSp2Enable(int cmd) {
			if ((cmd & 0x8) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isReheatOff(int cmd) {
			if ((cmd & 0x10) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isFahrenheit(int cmd) {
			if ((cmd & 0x20) > 0) {
				return true;
			}
			return false;
		}

		/**
		 * This bit decides whether toString uses the New or the Old setpoint decoders.
		 */
		public static boolean isExtMode(int cmd) {
			if ((cmd & 0x80) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isDiffuserOpen(int cmd) {
			if ((cmd & 0x100) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isDiffuserClose(int cmd) {
			if ((cmd & 0x200) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isEmergency(int cmd) {
			if ((cmd & 0x400) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isBackOffActive(int cmd) {
			if ((cmd & 0x800) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMaxheat(int cmd) {
			if ((cmd & 0x1000) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isOccBackoffActive(int cmd) {
			if ((cmd & 0x2000) > 0) {
				return true;
			}
			return false;
		}

		
		
		/**
		 * Works on tenths and returns tenths, not degrees. Integer division gives the lower
		 * multiple of ten, and Math.round on an int leaves it unchanged. A remainder of 1 or 2
		 * rounds down, 3 to 7 goes to .5, and 8 or 9 rounds up; 0 and 5 fall to default and stay
		 * as they are. For example, 223 gives 225 and 228 gives 230. For negative input the
		 * division truncates toward zero, so the remainder is negative and the value is returned
		 * unchanged.
		 */
		public static double round0_5(int w_temp)
		{
		  int i;
		  i = w_temp / 10;
		  i = Math.round(i) * 10;
		  switch (w_temp - i)
		  {
		   case 2:
		   case 1:
		    w_temp = i + 0;
		    break;
		   case 3:
		   case 4:
		   case 6:
		   case 7:
		    w_temp = i + 5;
		    break;
		   case 8:
		   case 9:
		    w_temp = i + 10;
		    break;
		   default:
		    break;
		  }
		  return w_temp;
		}
		
		/**
		 * Takes degrees and returns degrees rounded to the nearest half. d1 is the value in
		 * tenths, d2 the nearest whole degree in tenths, and k their distance. Distances of 0 to 2
		 * snap to the whole degree; 3 to 7 move half a degree toward d1. For example, 71.3 gives
		 * d1 713 and d2 710, so k is 3 and the result is 715 / 10 = 71.5. Input 71.7 gives d1 717
		 * and d2 720, which also yields 71.5, while 71.2 gives 71.0.
		 */
		public static double roundFahrenheit0_5(double w_temp)
		{
			double d1 = Math.round(w_temp * 10);
			double d2 = Math.round(w_temp) * 10L;
			int k = (int)Math.abs((d1 - d2));

		    double ret;
			switch (k)
		    {
		    case 0:
		    case 1:
		    case 2:
		    	ret = d2 + 0;
		    	break;
		    case 3:
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		        ret = (d1 < d2) ? d2 - 5 : d2 + 5;
		        break;
		    case 8:
		    case 9:
		    case 10:
		        ret = d2 + 10.0D;
		        break;
		    default:
		        ret = w_temp * 10D;
		        break;
			}
			return ret / 10D;
		}
		
	}

	/**
	 * Layout: motor goto, max, min and position in elements 0 to 3, heat output at 4, heat maximum
	 * at 5, and a two-element status word at 6.
	 */
	public static class Interface {

		public static String toString(MicroMessage m) {

			String ret = "PDO ";
			ret += "Motor Goto " + getMotorGoto(m.data) + " ";
			ret += "Motor Max " + getMotorMax(m.data) + " ";
			ret += "Motor Min " + getMotorMin(m.data) + " ";
			ret += "Motor Pos " + getMotorPos(m.data) + " ";
			ret += "Heat Max " + getHeatMax(m.data) + " ";
			ret += "Heat " + getHeatOut(m.data) + " ";
			// The status prints as uppercase hex without a prefix, so 0x182 appears as "182".
			ret += "Status " + Integer.toHexString(getStatus(m.data)).toUpperCase() + " ";
			return ret;
		}




		public static List<McuConfigEntry> getConfigData(int tc) {
			List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();
			retConfigList.add(new McuConfigEntry(tc, 3, 0, 9));
			return retConfigList;
		}

		public static int getMotorGoto(int data[]) {
			return (int) data[0];
		}

		public static int getMotorMax(int data[]) {
			return (int) data[1];
		}

		public static int getMotorMin(int data[]) {
			return (int) data[2];
		}

		/**
		 * Heat maximum sits at index 5, after heat output at 4, so the getters do not follow index
		 * order.
		 */
		public static int getHeatMax(int data[]) {
			return (int) data[5];
		}

		public static int getHeatOut(int data[]) {
			return (int) data[4];
		}

		public static int getMotorPos(int data[]) {
			return (int) data[3];
		}

		public static int getStatus(int data[]) {
			return MicroMessage.bytesToInt(data, 6);
		}

		public static void setMotorGoto(int value, int[] data) {
			data[0] = (int) (value);
		}

		public static void setMotorMax(int value, int[] data) {
			data[1] = (int) (value);
		}

		public static void setMotorMin(int value, int[] data) {
			data[2] = (int) (value);
		}

		public static void setHeatMax(int value, int[] data) {
			data[5] = (int) (value);
		}

		public static void setHeatOut(int value, int[] data) {
			data[4] = (int) (value);
		}

		public static void setMotorPos(int value, int[] data) {
			data[3] = (int) (value);
		}

		public static void setStatus(int value, int[] data) {
			MicroMessage.intToBytes(data, 6, value);
		}

		/**
		 * The low byte holds the motor bits 0x01 to 0x80. Bits 0x100 to 0x8000 carry mode, heat,
		 * button, manual and disable flags, each tested by masking and checking for a nonzero
		 * result.
		 */
		public static boolean isMotorLimitUp(int status) {
			if ((status & 0x1) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorLimtDown(int status) {
			if ((status & 0x2) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorInit(int status) {
			if ((status & 0x4) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorNotMoving(int status) {
			if ((status & 0x8) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorCheck10(int status) {
			if ((status & 0x10) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorCheck20(int status) {
			if ((status & 0x20) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorOverCurrent(int status) {
			if ((status & 0x40) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorFault(int status) {
			if ((status & 0x80) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isHeatMode(int status) {
			if ((status & 0x100) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isCoolMode(int status) {
			if ((status & 0x200) > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Keeps only the low eight bits, which are the motor flags above, so a status of 0x0182
		 * gives 0x82.
		 */
		public static int getMotorMode(int status) {
			return status & 0xFF;
		}

		public static boolean isHeat(int status) {
			if ((status & 0x400) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isButton(int status) {
			if ((status & 0x800) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorMan(int status) {
			if ((status & 0x1000) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isHeaterMan(int status) {
			if ((status & 0x2000) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorDisable(int status) {
			if ((status & 0x4000) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isHeaterDisable(int status) {
			if ((status & 0x8000) > 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Read-only view: three two-element values at 0, 2 and 4, then single elements at 6 and 7. No
	 * setters or config list are defined here.
	 */
	public static class FlowAnalog {

		public static String toString(MicroMessage m) {

			String ret = "PDO ";
			ret += "Flow " + getFlow(m.data) + " ";
			ret += "Min Flow " + getMinFlow(m.data) + " ";
			ret += "Max Flow " + getMaxFlow(m.data) + " ";
			ret += "Id " + getId(m.data) + " ";
			ret += "Cmd " + getCmd(m.data) + " ";
			return ret;
		}

		public static int getFlow(int data[]) {
			return MicroMessage.bytesToInt(data, 0);
		}

		public static int getMinFlow(int data[]) {
			return MicroMessage.bytesToInt(data, 2);
		}

		public static int getMaxFlow(int data[]) {
			return MicroMessage.bytesToInt(data, 4);
		}

		public static int getId(int data[]) {
			return (int) data[6];
		}

		public static int getCmd(int data[]) {
			return (int) data[7];
		}
	}

	/**
	 * Layout: flow at 0 and temperature at 2 (two-element values), pressure at 4, neck size at 5,
	 * id at 6 and command at 7.
	 */
	public static class FlowSensor {
		public static String toString(MicroMessage m) {
			String ret = "PDO ";
			ret += "Flow " + getFlow(m.data) + " ";
			ret += "Temperature " + getTemp(m.data) + " ";
			ret += "Pressure " + getPressure(m.data) + " ";
			ret += "Neck Size " + getNeckSize(m.data) + " ";
			ret += "Id " + getFlowId(m.data) + " ";
			ret += "Cmd " + getCmd(m.data) + " ";
			return ret;

		}

		public static List<McuConfigEntry> getConfigData(int tc) {
			List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();
			retConfigList.add(new McuConfigEntry(tc, 4, 0, 9));
			return retConfigList;
		}

		public static int getFlow(int data[]) {
			return MicroMessage.bytesToInt(data, 0);
		}

		/**
		 * Temperature is read in tenths: raw 215 gives 21.5.
		 */
		public static double getTemp(int data[]) {
			return (int) MicroMessage.bytesToInt(data, 2) / 10.0D;
		}

		public static int getPressure(int data[]) {
			return (int) data[4];
		}

		public static int getNeckSize(int data[]) {
			return (int) data[5];
		}

		public static int getFlowId(int data[]) {
			return (int) data[6];
		}

		public static int getCmd(int data[]) {
			return (int) data[7];
		}

		public static void setFlow(int value, int[] data) {
			MicroMessage.intToBytes(data, 0, value);
		}

		/**
		 * Unlike getTemp, no scaling is done here, so the caller must pass tenths: 215 for 21.5.
		 */
		public static void setTemp(int value, int[] data) {
			MicroMessage.intToBytes(data, 2, value);
		}

		public static void setPressure(int value, int[] data) {
			data[4] = (int) value;
		}

		public static void setNeckSize(int value, int[] data) {
			data[5] = (int) value;
		}

		public static void setFlowId(int value, int[] data) {
			data[6] = (int) value;
		}

		public static void setCmd(int value, int[] data) {
			data[7] = (int) value;
		}
	}

	/**
	 * The getters read one element each at indices 0 to 7. The command at index 7 is a single
	 * element, so its flags only reach bit 0x80.
	 */
	public static class Display {
		public static String toString(MicroMessage m) {

			// The text is built from raw elements and a two-element value at 4, without using the
			// getters below.
			String s = "PDO ";
			s += "Setpoint " + m.data[0];
			s += "Temp Ctrl " + m.data[1];
			s += "Heat Ctrl " + m.data[2];
			s += "Flow Ctrl " + m.data[3];
			s += "Motor Goto " + MicroMessage.bytesToInt(m.data, 4);
			return s;
		}

		public static int getMotorGoto(int data[]) {
			return (int) data[0];
		}

		public static int getMotorMax(int data[]) {
			return (int) data[1];
		}

		public static int getMotorMin(int data[]) {
			return (int) data[2];
		}

		public static int getHeatMax(int data[]) {
			return (int) data[3];
		}

		public static int getHeat(int data[]) {
			return (int) data[4];
		}

		public static int getSetpoint1(int data[]) {
			return (int) data[5];
		}

		public static int getSetpoint2(int data[]) {
			return (int) data[6];
		}

		public static int getCommand(int data[]) {
			return (int) data[7];
		}

		/**
		 * Each flag reads the command element through getCommand and tests one of its eight bits.
		 */
		public static boolean isManual(int data[]) {
			if ((getCommand(data) & 0x1) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorMax(int data[]) {
			if ((getCommand(data) & 0x2) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isMotorMin(int data[]) {
			if ((getCommand(data) & 0x4) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isHeatMax(int data[]) {
			if ((getCommand(data) & 0x8) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isHeat(int data[]) {
			if ((getCommand(data) & 0x10) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isSetpoint1(int data[]) {
			if ((getCommand(data) & 0x20) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isSetpoint2(int data[]) {
			if ((getCommand(data) & 0x40) > 0) {
				return true;
			}
			return false;
		}

		public static boolean isFlow(int data[]) {
			if ((getCommand(data) & 0x80) > 0) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Layout: a two-element count at 0, the backoff bits at 2, and two-element unoccupied delays X
	 * at 3 and Y at 5. getFlow reads a signed value from index 3, the same place as delay X, so
	 * the payload length decides which reading applies.
	 */
	public static class Occupy {
		public static int getCount(int data[]) {
			return MicroMessage.bytesToInt(data, 0);
		}

		public static void setCount(int value, int[] data) {
			MicroMessage.intToBytes(data, 0, value);
		}
		
		public static int getBackoffBits(int data[]) {
			return data[2];
		}

		public static void setBackoffBits(int value, int[] data) {
			data[2] = value;
		}
		
		public static int getCurrUnOccDelayX(int data[]) {
			return MicroMessage.bytesToInt(data, 3);
		}

		public static void setCurrUnOccDelayX(int value, int[] data) {
			MicroMessage.intToBytes(data, 3, value);
		}
		
		public static int getCurrUnOccDelayY(int data[]) {
			return MicroMessage.bytesToInt(data, 5);
		}

		public static void setCurrUnOccDelayY(int value, int[] data) {
			MicroMessage.intToBytes(data, 5, value);
		}
		
		/**
		 * The signed raw value is in tenths, and integer division truncates toward zero: raw 257
		 * gives 25 and raw -25 gives -2.
		 */
		public static int getFlow(int data[]) {
			return MicroMessage.bytesToSInt(data, 3)/10;
		}

		public static String toString(MicroMessage m) {
			String s = "PDO ";
			s += "Occupancy Count " + MicroMessage.bytesToInt(m.data, 0);
			// The payload length decides which extra fields are present
			if(m.dataLen == 7)
				s += " Backoff bits=" + getBackoffBits(m.data) + " Unoccupied Delay X=" 
						+ getCurrUnOccDelayX(m.data) + " Unoccupied Delay Y="
						+ getCurrUnOccDelayY(m.data); 
			// A five-element payload is read as flow from index 3, the same index the
			// seven-element case treats as delay X. Any other length prints only the count.
			if(m.dataLen == 5)
				s += " Flow=" + getFlow(m.data);
			return s;
		}

		/**
		 * The constants differ from the other classes' lists, with 3 in place of 9 in the last
		 * position.
		 */
		public static List<McuConfigEntry> getConfigData(int tc) {
			List<McuConfigEntry> retConfigList = new ArrayList<McuConfigEntry>();
			retConfigList.add(new McuConfigEntry(tc, 4, 0, 3));
			return retConfigList;
		}
		
		/**
		 * The eight methods below each test one bit of the backoff byte, from 0x80 here down to
		 * 0x01, and together they cover the whole byte.
		 */
		public static boolean isOccInstalled(int bobits)
		{
			if((bobits & 0x80)> 0)
				return true;
			else
				return false;
		}

		public static boolean isAfterHours(int bobits)
		{
			if((bobits & 0x40)> 0)
				return true;
			else
				return false;
		}
		
		public static boolean isBmsPost(int bobits)
		{
			if((bobits & 0x20)> 0)
				return true;
			else
				return false;
		}
		
		public static boolean isBmsPre(int bobits)
		{
			if((bobits & 0x10)> 0)
				return true;
			else
				return false;
		}

		/**
		 * Bit 0x08 of the value from getBackoffBits; the value passed in must be that byte, not
		 * the whole data array.
		 */
		public static boolean isBmsDisable(int bobits)
		{
			if((bobits & 0x08)> 0)
				return true;
			else
				return false;
		}
		
		public static boolean isBmsOccupied(int bobits)
		{
			if((bobits & 0x04)> 0)
				return true;
			else
				return false;
		}
		
		public static boolean isBmsOccY(int bobits)
		{
			if((bobits & 0x02)> 0)
				return true;
			else
				return false;
		}

		/**
		 * Lowest bit of the backoff byte; together with isBmsOccY it is independent of the delay
		 * fields at indices 3 and 5.
		 */
		public static boolean isBmsOccX(int bobits)
		{
			if((bobits & 0x01)> 0)
				return true;
			else
				return false;
		}
	}

}
