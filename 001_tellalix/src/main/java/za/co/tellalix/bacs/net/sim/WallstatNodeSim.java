/*
 * Simulated wall-thermostat node that builds PDO 2 (control) and PDO 4 (occupancy) frames from its
 * current state. For SDO requests it applies written values to that state, then replies with the
 * index's current field values. getSdoResponse reads bit 0 of the request's SDO command as a write
 * flag and bit 1 as a read flag, so a write updates the fields before the reply is encoded. The
 * ext-mode test on the command picks between the fractional and the whole-number setpoint coding,
 * in PDO 2 and in SDO writes alike.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.SdoTypes;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class WallstatNodeSim extends WallStatNode implements SimNode {

	/**
	 * Sets default state so PDO 2 can be built at once; the command starts at 128, and
	 * PdoTypes.Controll.isExtMode decides which setpoint coding that value selects.
	 */
	public WallstatNodeSim(Channel channel, int id, int[] data) {
		super(channel, id, data);
		setHId(id);
		setRevision("00.00");
		setTimeOn("00:00");
		setTimeOff("00:00");
		setTime("00:00");
		setTemp(24.5);
		setTempCO(0.0);
		setSetpoint1(16.0);
		setSetpoint2(1.8);
		setCommand(128);
	}

	/**
	 * All state comes from the serialized node; none of the defaults above are applied.
	 */
	public WallstatNodeSim(NodeSerialized nodeSerialized) {
		super(nodeSerialized);
	}

	@Override
	public byte[] getPdo1() {
		return null;
	}

	@Override
	public byte[] getPdo2() {
		int[] data = new int[8];

		PdoTypes.Controll.setCommand(getCommand(), data);

		int cmd = getCommand();

		PdoTypes.Controll.setCoTemp(getTempCOInC(), data);
		if (PdoTypes.Controll.isExtMode(cmd)) {
			PdoTypes.Controll.setSetpoint1New(getSetpoint1InC(), data);
			PdoTypes.Controll.setSetpoint2New(getSetpoint2InC(), data);
		} else {
			// The old form takes whole numbers: the cast truncates a setpoint of 21.7 to 21.
			PdoTypes.Controll.setSetpoint1Old((int) getSetpoint1InC(), data);
			PdoTypes.Controll.setSetpoint2Old((int) getSetpoint2InC(), data);
		}
		PdoTypes.Controll.setTemp(getTempInC(), data);

		MicroMessage mm = new MicroMessage("", getChannelId(), 2, getLoopNo(), getTypeCode(), getId(), data);
		return mm.getBytes();
	}

	@Override
	public byte[] getPdo3() {
		return null;
	}

	@Override
	public byte[] getPdo4() {
		int[] data = new int[7];

		PdoTypes.Occupy.setCount(getOccupancyCount(), data);
		PdoTypes.Occupy.setBackoffBits(getPdoBackoffBits(), data);
		PdoTypes.Occupy.setCurrUnOccDelayX(getCurrUnoccupiedDelayX(), data);
		PdoTypes.Occupy.setCurrUnOccDelayY(getCurrUnoccupiedDelayY(), data);

		MicroMessage mm = new MicroMessage("", getChannelId(), 4, getLoopNo(), getTypeCode(), getId(), data);
		return mm.getBytes();
	}

	@Override
	public byte[] getSdoResponse(MicroMessage mm) {
		int cmd = mm.getSdoCmd();
		// Bit 0 marks a write. The value is applied before the reply is built, so the reply
		// carries the new value.
		if ((cmd & 1) > 0) {

			// SDO (Write)

			switch (mm.getSdoIndex()) {
			case 1: // deviceId
				setSerialNo(SdoTypes.DeviceId.getSerialNo(mm));
				setRevision(SdoTypes.DeviceId.getFwRevision(mm));
				break;
			case 2:
				setProductCode(SdoTypes.HardwareId.getProductCode(mm));
				// The hardware revision is read only from an 8-byte payload; any other length sets
				// "N/A".
				if (mm.dataLen == 8)
					setHwRevision(SdoTypes.HardwareId.getHwRevision(mm));
				else
					setHwRevision("N/A");
				break;
			case 3: // HostId
				setHId(SdoTypes.HostId.getId(mm));
				break;
			case 4: // physical address
				setAddress(SdoTypes.PhysicalAddress.getString(mm));
				break;
			case 5:
				setLoopNo(SdoTypes.LoopId.getLoopId(mm));
				break;
			case 11:
				// The setpoint coding follows the current command, so a write to index 12 or 24
				// changes how later setpoint writes are read.
				if (PdoTypes.Controll.isExtMode(getCommand())) {
					setSetpoint1(SdoTypes.Setpoint.get1New(mm));
					setSetpoint2(SdoTypes.Setpoint.get2New(mm));
				} else {
					setSetpoint1(SdoTypes.Setpoint.get1Old(mm));
					setSetpoint2(SdoTypes.Setpoint.get2Old(mm));
				}
				break;
			case 12:
				// Replaces the whole command with the value read from offset 2 of the message
				// data.
				setCommand(MicroMessage.bytesToIntR(mm.data, 2));
				break;
			case 13:
				setAfterHoursDeadBand(SdoTypes.AfterHoursDeadband.getAfterHoursDeadBand(mm));
				break;
			case 23:
				setSensorOffset(SdoTypes.SensorComp.getComp(mm));
				break;
			case 24:
				// Keeps the low byte and puts the BMS command above it: a command of 128 (0x80)
				// with BMS command 3 gives 0x0380, which is 896.
				setCommand(((getCommand() & 0xff) | (SdoTypes.BmsCmd.getBmsCmd(mm) << 8)));
				break;
			case 25:
				if (PdoTypes.Controll.isExtMode(getCommand())) {
					setSetpointMin(SdoTypes.SetpointMinMax.getMinNew(mm));
					setSetpointMax(SdoTypes.SetpointMinMax.getMaxNew(mm));
				} else {
					setSetpointMin(SdoTypes.SetpointMinMax.getMinOld(mm));
					setSetpointMax(SdoTypes.SetpointMinMax.getMaxOld(mm));
				}
				break;
			case 40:
				setTime(SdoTypes.Rtc.getTime(mm));
				setDayOfWeek(SdoTypes.Rtc.getDay(mm));
				break;
			case 41:
				setTimeOff(SdoTypes.Rtc.getTime(mm));
				break;
			case 42:
				setTimeOn(SdoTypes.Rtc.getTime(mm));
				break;
			case 43:
				setBackoffDN(SdoTypes.BackOff.getDayNight(mm));
				setBackoff24(SdoTypes.BackOff.getDay24(mm));
				break;
			case 44:
				setBackoff_bmscmd(SdoTypes.BackOffBmsCmd.getBackOffBmsCmd(mm));
				break;
			case 45:
				setBackOnPreTimer(SdoTypes.BackOnPrePostTimer.getBackOnPreTimer(mm));
				setBackOnPostTimer(SdoTypes.BackOnPrePostTimer.getBackOnPostTimer(mm));
				break;
			case 46:
				setBackOnPreBmsCmd(SdoTypes.BackOnPrePostBmsCmds.getBackOnPreBmsCmd(mm));
				setBackOnPostBmsCmd(SdoTypes.BackOnPrePostBmsCmds.getBackOnPostBmsCmd(mm));
				break;
			case 47:
				setUnoccupiedDelayX(SdoTypes.UnoccupiedDelays.getUnoccupiedDelayX(mm));
				setUnoccupiedDelayY(SdoTypes.UnoccupiedDelays.getUnoccupiedDelayY(mm));
				// Index 47 also sets the edit mode from the same message, as index 50 does.
				setEditmode(SdoTypes.Editmode.getEditmode(mm));
				break;
			case 50:
				setEditmode(SdoTypes.Editmode.getEditmode(mm));
				break;
			}
		}

		// The reply is built for every request but returned only when bit 1 (read) is set or the
		// command is 0, so a pure write returns null.
		int sdoidx = mm.getSdoIndex();
		SdoIndex sdoIndex = getSdoTreeRoot().getSdoIndex(sdoidx);
		MicroMessage m;
		if (sdoIndex != null) {
			// The length comes from the index definition, so the field encodings from offset 2 on
			// must fit in the remaining slots or the array write throws.
			int[] data = new int[sdoIndex.getLenght()];

			// A known index gets status 0 here, where TempNodeSim sends 1; both use 2 for an
			// unknown index.
			data[0] = 0;
			data[1] = sdoidx;
			int offset = 2;
			for (int i = 0; i < sdoIndex.getFieldCount(); i++) {
				SdoField f = sdoIndex.getField(i);
				int[] coded = f.encodeValue();
				for (int j = 0; j < coded.length; j++) {
					data[offset] = coded[j];
					offset++;
				}
			}

			m = new MicroMessage("", mm.channel, 7, mm.loopNo, mm.typeCode, mm.id, data);
		} else {
			int[] data = new int[2];

			// unknown SDO index
			data[0] = 2;
			data[1] = sdoidx;

			m = new MicroMessage("", mm.channel, 7, mm.loopNo, mm.typeCode, mm.id, data);
		}

		// reply only to read requests or an empty command
		if (((cmd & 2) > 0) || (cmd == 0))
			return m.getBytes();
		else
			return null;
	}
}
