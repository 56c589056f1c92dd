/*
 * Simulates an analog control node. It starts with fixed default readings, encodes its state into
 * type 2 control and type 4 occupancy PDO messages, and answers SDO requests. An SDO request whose
 * command has bit 0 set first writes the decoded value into the node's fields. The reply is then
 * encoded from the node's SDO tree entry for the same index.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.SdoTypes;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class AnalogNodeSim extends AnalogNode implements SimNode {

	/**
	 * Seeds a new node with defaults. Command 0x80 also decides the setpoint encoding used by
	 * getPdo2 and by SDO indices 11 and 25 until a later write changes the command.
	 */
	public AnalogNodeSim(Channel channel, int id, int[] data) {
		super(channel, id, data);
		this.setHId(id);
		this.setRevision("00.00");
		this.setTemp(24.5d);
		this.setTempCO(0.0d);
		this.setSetpoint1(16.0d);
		this.setSetpoint2(1.0d);
		this.setCommand(0x80);
	}

	/**
	 * Restores a node from its serialized form without applying the defaults above.
	 */
	public AnalogNodeSim(NodeSerialized nodeSerialized) {
		super(nodeSerialized);
	}
	
	@Override
	public byte[] getPdo2() {
		int[] data = new int[8];
		int cmd = this.getCommand();

		PdoTypes.Controll.setCommand(this.getCommand(), data);
		PdoTypes.Controll.setCoTemp(this.getTempCOInC(), data);
		
		// In extended mode the setpoints keep their fractions. Otherwise they are cast to int and
		// truncated, so 16.7 is sent as 16.
		if(PdoTypes.Controll.isExtMode(cmd)) {
			PdoTypes.Controll.setSetpoint1New(this.getSetpoint1InC(), data);
			PdoTypes.Controll.setSetpoint2New(this.getSetpoint2InC(), data);
		} else {
			PdoTypes.Controll.setSetpoint1Old(
					(int)this.getSetpoint1InC(), data);
			PdoTypes.Controll.setSetpoint2Old(
					(int)this.getSetpoint2InC(), data);
		}
		
		PdoTypes.Controll.setTemp(this.getTempInC(), data);
		
		// Sent as message type 2 on the node's current loop, so a loop written through SDO index 5
		// shows in the next PDO.
		MicroMessage mm = new MicroMessage(
				"", this.getChannelId(),
				2,
				this.getLoopNo(),
				this.getTypeCode(),
				this.getId(),
				data);
		
		return mm.getBytes();
	}

	@Override
	public byte[] getSdoResponse(MicroMessage mm) {
		// Bit 0 of the SDO command decides whether the request's value is written before replying.
		// Bit 1, or a command of zero, decides whether the reply bytes are returned.
		int cmd = mm.getSdoCmd();
		
		if((cmd & 0x01) > 0)
	    {
	      switch(mm.getSdoIndex())
	      {
	        case     1 :
	        	this.setSerialNo(SdoTypes.DeviceId.getSerialNo(mm));
	        	this.setRevision(SdoTypes.DeviceId.getFwRevision(mm));
	          break;
	        case     2    :
	        	this.setProductCode(SdoTypes.HardwareId.getProductCode(mm));
	        	// The hardware revision is decoded only from an 8-byte payload, and a shorter one
	        	// records N/A.
	        	if(mm.dataLen == 8) {
	        		this.setHwRevision(SdoTypes.HardwareId.getHwRevision(mm));
	        	} else {
	        		this.setHwRevision("N/A");
	        	}
	          break;
	        case     3    :
	        	this.setHId(SdoTypes.HostId.getId(mm));
	          break;
	        case     4    :
	        	this.setAddress(SdoTypes.PhysicalAddress.getString(mm));
	          break;
	        case     5    :
	        	this.setLoopNo(SdoTypes.LoopId.getLoopId(mm));
	          break;
	        case     9    :
	          this.setExtloopNo(SdoTypes.ExtLoopId.getExtLoopId(mm));
	        	break;
	        case     11  :
	        	// Decoding follows the node's current command, so a command written earlier
	        	// through index 12 or 24 can change which decoder reads these setpoints.
	        	if(PdoTypes.Controll.isExtMode(this.getCommand())) {
	        		this.setSetpoint1(SdoTypes.Setpoint.get1New(mm));
	        		this.setSetpoint2(SdoTypes.Setpoint.get2New(mm));
	        	} else {
	        		this.setSetpoint1(SdoTypes.Setpoint.get1Old(mm));
	        		this.setSetpoint2(SdoTypes.Setpoint.get2Old(mm));
	        	}
	          break;
	        case     12    :
	          // The command is read from the payload starting at data index 2.
	          this.setCommand(MicroMessage.bytesToIntR(mm.data, 2));
	        	break;
	        case     20    :
	          // The flow id is stored as the raw value at data index 2, with no decoder.
	          this.setFlowId(mm.data[2]);
	        	break;
	        case     22    :
	          this.setTempCompOffset(SdoTypes.TempComp.getComp(mm));
	        	break;
	        case     24    :
	          // Keeps the low byte of the node's stored command and puts the BMS command in the
	          // high byte. Because & binds tighter than |, a stored command 0x80 with BMS command
	          // 0x05 gives 0x0580.
	          this.setCommand(
	        		  this.getCommand() & 0x00FF |
	        		  (SdoTypes.BmsCmd.getBmsCmd(mm) << 8));
	        	break;
	        case     25    :
	        	// The same mode rule as index 11 picks the decoder for the setpoint limits.
	        	if(PdoTypes.Controll.isExtMode(this.getCommand())) {
	        		this.setSetpointMin(SdoTypes.SetpointMinMax.getMinNew(mm));
	        		this.setSetpointMax(SdoTypes.SetpointMinMax.getMaxNew(mm));
	        	} else {
	        		this.setSetpointMin(SdoTypes.SetpointMinMax.getMinOld(mm));
	        		this.setSetpointMax(SdoTypes.SetpointMinMax.getMaxOld(mm));
	        	}
	        	break;
	        case     40    :
	        	this.setTime(SdoTypes.Rtc.getTime(mm));
	        	this.setDayOfWeek(SdoTypes.Rtc.getDay(mm));
	          break;
	        case     41    :
	        	this.setTimeOff(SdoTypes.Rtc.getTime(mm));
	          break;
	        case     42    :
	        	this.setTimeOn(SdoTypes.Rtc.getTime(mm));
	        	break;
	        case     43     :
	        	this.setBackoffDN(SdoTypes.BackOff.getDayNight(mm));
	        	this.setBackoff24(SdoTypes.BackOff.getDay24(mm));
	        	break;
	        case     47     :
	        	this.setUnoccupiedDelayX(SdoTypes.UnoccupiedDelays.getUnoccupiedDelayX(mm));
	        	this.setUnoccupiedDelayY(SdoTypes.UnoccupiedDelays.getUnoccupiedDelayY(mm));
	        	break;
	        default:
	          break;
	      }
	    }
		
		// A reply is built whether or not a write happened. A known index gives status 0, the
		// index, then each field's encoded values in field order.
		int sdoidx = mm.getSdoIndex();
        SdoIndex sdoIndex = this.getSdoTreeRoot().getSdoIndex(sdoidx);
        SdoField f;
        MicroMessage m;
        
        if( sdoIndex != null ) {
          // The index length must hold the two header values plus every encoded field, or the copy
          // runs past the end of the array.
          int data[] = new int[sdoIndex.getLenght()];
          data[0] = 0;
          data[1] = sdoidx;
          
          int offset = 2;
          for(int i = 0; i < sdoIndex.getFieldCount(); i++) {
          	f = sdoIndex.getField(i);
          	int[] coded = f.encodeValue();
            for(int j = 0 ; j < coded.length; j++){
              data[offset] = coded[j];
              offset++;
            }
          }
          // Replies go out as message type 7, addressed with the request's channel, loop, type
          // code and id rather than the node's own fields.
          m = new MicroMessage(
              "", 
              mm.channel, 
              7, 
              mm.loopNo, 
              mm.typeCode, 
              mm.id,
              data);
        } else {
          // An index missing from the SDO tree gives a two-value reply: status 2 and the requested
          // index.
          int data[] = new int[2];
          data[0] = 2;
          data[1] = sdoidx;
          
          m = new MicroMessage(
              "", 
              mm.channel, 
              7, 
              mm.loopNo, 
              mm.typeCode, 
              mm.id,
              data);
        }

		
		// Example: command 0x03 writes and then replies, 0x01 writes and returns null, and 0x00
		// only replies.
		if((cmd & 0x02) > 0 || cmd == 0x00) {
			return m.getBytes();
		}
		return null;
	}

	@Override
	public byte[] getPdo1() {
		// No PDO1 payload is produced for this node.
		return null;
	}

	@Override
	public byte[] getPdo3() {
		return null;
	}

	@Override
	public byte[] getPdo4() {
		// Seven values carry the occupancy count, back-off bits and the two current unoccupied
		// delays, and are sent as message type 4.
		int[] data = new int[7];
		
		PdoTypes.Occupy.setCount(this.getOccupancyCount(), data);
		PdoTypes.Occupy.setBackoffBits(this.getPdoBackoffBits(), data);
		PdoTypes.Occupy.setCurrUnOccDelayX(this.getCurrUnoccupiedDelayX(), data);
		PdoTypes.Occupy.setCurrUnOccDelayY(this.getCurrUnoccupiedDelayY(), data);

		MicroMessage mm = new MicroMessage(
				"", this.getChannelId(),
				4,
				this.getLoopNo(),
				this.getTypeCode(),
				this.getId(),
				data);
		
		return mm.getBytes();
	}

}
