/*
 * Decodes SDO reply payloads into Java values. Each nested class holds static readers for one
 * message layout, and each reader takes a MicroMessage and reads its value from fixed offsets of
 * m.data, starting at offset 2. Callers such as WallStatNode.update choose the class that matches
 * the SDO index they received, so the offsets here must match that index's payload layout. The
 * readers keep no state, and only ExtLoopId checks the payload length; a direct index past the end
 * of the array throws. Scaled values are raw integers divided by ten, and some have 140 added
 * first.
 */
package za.co.tellalix.bacs.net;

public class SdoTypes {

	public static class DeviceId {
		public static String toString(MicroMessage m) {
			return "SDO";
		}

		public static String getSerialNo(MicroMessage m) {
			// The serial number is the four BCD bytes from offset 2, turned into text by
			// bcdToString.
			return MicroMessage.bcdToString(m.data, 2, 4);
		}

		/**
		 * The revision is the BCD byte at offset 6 and the BCD byte at offset 7, joined with a
		 * dot.
		 */
		public static String getFwRevision(MicroMessage m) {
			String s = MicroMessage.bcdToString(m.data, 6, 1);
			s += ".";
			s += MicroMessage.bcdToString(m.data, 7, 1);
			return s;
		}
	}

	public static class HardwareId {
		public String toString(MicroMessage m) {
			return "SDO";
		}

		/**
		 * The product code is the four bytes from offset 2, and the hardware revision is the two
		 * bytes that follow it at offset 6.
		 */
		public static String getProductCode(MicroMessage m) {
			return MicroMessage.bytesToString(m.data, 2, 4);
		}

		public static String getHwRevision(MicroMessage m) {
			return MicroMessage.bytesToString(m.data, 6, 2);
		}
	}

	public static class HostId {
		public static String toString(MicroMessage m) {
			return "SDO";
		}

		public static int getId(MicroMessage m) {
			return (m.data[2]);
		}
	}

	public static class PhysicalAddress {
		public static String toString(MicroMessage m) {
			return "SDO";
		}

		/**
		 * Both readers take the same six bytes from offset 2; getString decodes them with
		 * bytesToString and getUtf8String with bytesUtf8ToString.
		 */
		public static String getString(MicroMessage m) {
			return MicroMessage.bytesToString(m.data, 2, 6);
		}
		public static String getUtf8String(MicroMessage m) {
			return MicroMessage.bytesUtf8ToString(m.data, 2, 6);
		}
	}

	public static class LoopId {
		public static int getLoopId(MicroMessage m) {
			return (m.data[2]);
		}
	}

	public static class ExtLoopId {
		public static int getExtLoopId(MicroMessage m) {
			// A message with fewer than three data bytes has no byte at offset 2, so 0 is returned
			// instead of reading past the payload.
			if (m.dataLen >= 3)
				return (m.data[2]);
			else
				return (0);
		}
	}

	public static class Temperature {
		public static double getSpaceTemp(MicroMessage m) {
			// Both temperatures are bytesToInt values in tenths, so a raw 235 reads as 23.5; the
			// space temperature starts at offset 2 and the CO temperature at offset 4.
			double f = MicroMessage.bytesToInt(m.data, 2);
			return f / 10;
		}

		public static double getCoTemp(MicroMessage m) {
			double f = MicroMessage.bytesToInt(m.data, 4);
			return f / 10;
		}
	}
	public static class Editmode {
		public static int getEditmode(MicroMessage m) {
			int f = MicroMessage.bytesToInt(m.data, 2);
			return f;
		}
	}

	public static class AfterHoursDeadband {
		public static double getAfterHoursDeadBand(MicroMessage m) {
			// This is a single byte in tenths, so a raw 15 gives 1.5.
			double f = m.data[2];
			return f / 10;
		}
	}

	public static class Setpoint {
		/**
		 * The Old readers return the raw byte, and the New readers scale it. Setpoint 1 adds 140
		 * before dividing by ten, so a raw 80 gives (80+140)/10 = 22.0. Setpoint 2, at offset 3,
		 * is divided by ten with no offset.
		 */
		public static int get1Old(MicroMessage m) {
			return m.data[2];
		}

		public static double get1New(MicroMessage m) {
			double f = m.data[2];
			f += 140;
			return f / 10;
		}

		public static int get2Old(MicroMessage m) {
			return m.data[3];
		}

		public static double get2New(MicroMessage m) {
			double f = m.data[3];
			return f / 10;
		}
	}

	public static class SetpointMinMax {
		public static int getMinOld(MicroMessage m) {
			return m.data[2];
		}

		public static int getMaxOld(MicroMessage m) {
			return m.data[3];
		}

		/**
		 * Min and max use the same rule as Setpoint.get1New, adding 140 and then dividing by ten,
		 * so a raw 60 gives 20.0.
		 */
		public static double getMinNew(MicroMessage m) {
			double f = m.data[2];
			f += 140;
			return f / 10;
		}

		public static double getMaxNew(MicroMessage m) {
			double f = m.data[3];
			f += 140;
			return f / 10;
		}
	}

	public static class TempComp {
		public static double getComp(MicroMessage m) {
			double f = m.data[2];
			return f / 10;
		}
	}

	public static class SensorComp {
		public static double getComp(MicroMessage m) {
			int i;
			// sign-extend the 8-bit value
			if ((m.data[2] & 0x80) > 0) {
				// When the top bit is set, the upper 24 bits are filled with ones, so a raw 0xF6
				// becomes -10 and the result is -1.0. A byte without the top bit set is used as it
				// is.
				i = 0xffffffff;
				i &= ~0xff;
				i |= m.data[2];
			} else {
				i = (int) m.data[2];
			}
			double f = i;
			return f / 10;
		}
	}

	public static class ProcessCmd {
		public static int getCmd(MicroMessage m) {
			return (m.data[2]);
		}
	}

	public static class TempCmd {
		public static int getTempCmd(MicroMessage m) {
			// The byte at offset 0 selects the reader: zero uses bytesToIntR, and any other value
			// uses bytesToInt, both starting at offset 2.
			if (m.data[0] == 0x00)
				return (MicroMessage.bytesToIntR(m.data, 2));
			else {
				return (MicroMessage.bytesToInt(m.data, 2));
			}
		}
	}

	public static class BmsCmd {
		public static int getBmsCmd(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class Occupancy1_2_backoff_bmscmds {
		/**
		 * The payload holds four single bytes at offsets 2 to 5, in this order: occupancy 1
		 * command, occupancy 1 backoff, occupancy 2 command, occupancy 2 backoff.
		 */
		public static int getOcc1BmsCmd(MicroMessage m) {
			return m.data[2];
		}

		public static int getOcc1_backoff_bmscmds(MicroMessage m) {
			return m.data[3];
		}

		public static int getOcc2BmsCmd(MicroMessage m) {
			return m.data[4];
		}

		public static int getOcc2_backoff_bmscmds(MicroMessage m) {
			return m.data[5];
		}
	}

	public static class UnoccupiedDelays {
		/**
		 * The X delay is a bytesToInt value from offset 2, and the Y delay is one from offset 4.
		 */
		public static int getUnoccupiedDelayX(MicroMessage m) {
			return MicroMessage.bytesToInt(m.data, 2);
		}

		public static int getUnoccupiedDelayY(MicroMessage m) {
			return MicroMessage.bytesToInt(m.data, 4);
		}
	}

	public static class BackOnPrePostBmsCmds {
		public static int getBackOnPreBmsCmd(MicroMessage m) {
			return m.data[2];
		}

		public static int getBackOnPostBmsCmd(MicroMessage m) {
			return m.data[3];
		}
	}

	public static class BackOnPrePostTimer {
		public static int getBackOnPreTimer(MicroMessage m) {
			return m.data[2];
		}

		public static int getBackOnPostTimer(MicroMessage m) {
			return m.data[3];
		}
	}

	public static class BackOffBmsCmd {
		public static int getBackOffBmsCmd(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class MotorGoto {
		public static int getGoto(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class MotorMin {
		public static int getMin(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class MotorMax {
		public static int getMax(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class HeatOut {
		public static int getHeat(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class HeatMax {
		public static int getMax(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class OccPresent {
		public static int getOccPresent(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class OverCurrent {
		public static int getOC(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class DeadBand {
		public static int getDeadBand(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class HeatCutOff {
		public static int getHeatCutOff(MicroMessage m) {
			return m.data[2];
		}
	}

	public static class Rtc {
		public static String getTime(MicroMessage m) {
			// The time is the BCD byte at offset 2 and the BCD byte at offset 3, joined with a
			// colon; the day is the raw byte at offset 4.
			String s = MicroMessage.bcdToString(m.data, 2, 1);
			s += ":";
			s += MicroMessage.bcdToString(m.data, 3, 1);
			return s;
		}

		public static int getDay(MicroMessage m) {
			return m.data[4];
		}
	}

	public static class BackOff {
		public static int getDayNight(MicroMessage m) {
			return m.data[2];
		}

		public static int getDay24(MicroMessage m) {
			return m.data[3];
		}
	}

	public static class DiffuserType{
		/**
		 * Type, gain and reset state are read with byteToSInt at offsets 2, 5 and 6. The motor
		 * travel limit is a bytesToInt read starting at offset 3, before the gain at offset 5. The
		 * neck size is the raw byte at offset 7.
		 */
		public static int getType(MicroMessage pMsg){
			return (MicroMessage.byteToSInt(pMsg.data, 2));

		}

		public static int getMotorTravelLimit(MicroMessage pMsg){
			return (MicroMessage.bytesToInt(pMsg.data, 3));

		}

		public static int getGain(MicroMessage pMsg){
			return (MicroMessage.byteToSInt(pMsg.data, 5));

		}

		public static int getResetSate(MicroMessage pMsg){
			return (MicroMessage.byteToSInt(pMsg.data, 6));

		}
		public static int getNeckSize(MicroMessage pMsg){
			return (pMsg.data[7]);

		}
	}
}
