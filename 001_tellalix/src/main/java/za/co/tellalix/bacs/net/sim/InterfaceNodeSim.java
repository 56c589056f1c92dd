/*
 * Simulates an interface node with motor and heat values. It seeds default motor and heat limits,
 * reports status, heat and motor values as a type 3 PDO and its occupancy count as a type 4 PDO,
 * and answers SDO requests. Writing a loop number through SDO index 5 also moves the analog, wall
 * and flow simulator nodes stored at the same channel and id in MainSimulator's tables, indexed
 * [channel][id-1].
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.MainSimulator;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.SdoTypes;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class InterfaceNodeSim extends InterfaceNode implements SimNode {
	
	/**
	 * Status 0x103 sets the low bits. Its high nibble is later replaced by any command written
	 * through SDO index 12.
	 */
	public InterfaceNodeSim(Channel channel, int id, int[] data) {
		super(channel, id, data);
		this.setHId(id);
		this.setRevision("00.00");
		this.setMotorGoto(100);
		this.setMotorMax(100);
		this.setMotorMin(0);
		this.setMotorPos(100);
		this.setHeatMax(100);
		this.setStatus(0x103);
		this.setAddress("Simu");
		this.setExAddress("lator");
	}
	
	/**
	 * Restores a node from its serialized form without applying the defaults above.
	 */
	public InterfaceNodeSim(NodeSerialized ns) {
		super(ns);
	}

	public byte[] getPdo1() {
		return null;
	}

	public byte[] getPdo2() {
		return null;
	}

	public byte[] getPdo3() {
		// All seven interface values are encoded into an 8-value payload and sent as message type
		// 3 on the node's loop.
		int[] data = new int[8];
		
		PdoTypes.Interface.setStatus(this.getStatus(), data);
		PdoTypes.Interface.setHeatOut(this.getHeatOut(), data);
		PdoTypes.Interface.setHeatMax(this.getHeatMax(), data);
		PdoTypes.Interface.setMotorGoto(this.getMotorGoto(), data);
		PdoTypes.Interface.setMotorMax(this.getMotorMax(), data);
		PdoTypes.Interface.setMotorMin(this.getMotorMin(), data);
		PdoTypes.Interface.setMotorPos(this.getMotorPos(), data);
		
		MicroMessage mm = new MicroMessage(
				"", this.getChannelId(),
				3,
				this.getLoopNo(),
				this.getTypeCode(),
				this.getId(),
				data);
		
		return mm.getBytes();
	}
	
	public byte[] getPdo4() {
		// Only the occupancy count is set, so the rest of the payload stays 0 because new Java int
		// arrays are zero-filled.
		int[] data = new int[8];
		
		PdoTypes.Occupy.setCount(this.getOccupancyCount(), data);
		
		MicroMessage mm = new MicroMessage(
				"", this.getChannelId(),
				4,
				this.getLoopNo(),
				this.getTypeCode(),
				this.getId(),
				data);
		
		return mm.getBytes();
	}

	public byte[] getSdoResponse(MicroMessage mm) {
		
		//Update all the values so responses are up to date
		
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
	        	int lp = SdoTypes.LoopId.getLoopId(mm);
	        	this.setLoopNo(lp);
	        	// The node id must be 1 or more and the channel within the tables, since the
	        	// companion slot is id-1. Empty slots are skipped.
	        	if(MainSimulator.getSimAnaNodes()[this.getChannelId()][this.getId()-1] != null) {
	        		MainSimulator.getSimAnaNodes()[this.getChannelId()][this.getId()-1].setLoopNo(lp);
	        	}
	        	if(MainSimulator.getSimWallNodes()[this.getChannelId()][this.getId()-1] != null) {
	        		MainSimulator.getSimWallNodes()[this.getChannelId()][this.getId()-1].setLoopNo(lp);
	        	}
	        	if(MainSimulator.getSimFlowNodes()[this.getChannelId()][this.getId()-1] != null) {
	        		MainSimulator.getSimFlowNodes()[this.getChannelId()][this.getId()-1].setLoopNo(lp);
	        	}
	          break;
	        case     8    :
	        	this.setDiffuserType(SdoTypes.DiffuserType.getType(mm));
	        	this.setMotorTravelLimit(SdoTypes.DiffuserType.getMotorTravelLimit(mm));
	        	this.setGain(SdoTypes.DiffuserType.getGain(mm));
	        	this.setResetRate(SdoTypes.DiffuserType.getResetSate(mm));
	        	this.setNeckSize(SdoTypes.DiffuserType.getNeckSize(mm));
	        	break;
	        case     9    :
	        	// The extended address is decoded with the same physical-address decoder as index
	        	// 4.
	        	this.setExAddress(SdoTypes.PhysicalAddress.getString(mm));
	          break;
	        case     12    :
	        	int cmd_t = SdoTypes.ProcessCmd.getCmd(mm);
	        	this.setCommand(cmd_t);
	        	int status_t = this.getStatus();
	        	// Keeps the low 12 bits of the status and moves the command's low nibble into bits
	        	// 12 to 15. With status 0x103 and command 0x25, the result is 0x5103.
	        	status_t = status_t & 0x0FFF;
	        	status_t = status_t | ((cmd_t & 0x0f)<< 12);
	        	this.setStatus(status_t);
	        	break;
	        case     15    :
	          this.setMotorMin(SdoTypes.MotorMin.getMin(mm));
	        	break;
	        case     16    :
	          this.setMotorMax(SdoTypes.MotorMax.getMax(mm));
	        	break;
	        case     19    :
	          this.setHeatMax(SdoTypes.HeatMax.getMax(mm));
	        	break;
	        case     22    :
	          this.setOverCurrent(SdoTypes.OverCurrent.getOC(mm));
	        	break;
	        case     23    :
	        	this.setDeadBand(SdoTypes.DeadBand.getDeadBand(mm));
	        	break;
	        case     24    :
	          this.setHeatCutOff(SdoTypes.HeatCutOff.getHeatCutOff(mm));
	        	break;
	        case     25    :
	          this.setOccupancyPresent(SdoTypes.OccPresent.getOccPresent(mm));
	        	break;
	        default:
	          break;
	      }
	    }
		
		
		// The reply layout matches the other simulated nodes: status 0, the index and the encoded
		// fields for a known index, or status 2 and the index otherwise.
		int sdoidx = mm.getSdoIndex();
        SdoIndex sdoIndex = this.getSdoTreeRoot().getSdoIndex(sdoidx);
        SdoField f;
        MicroMessage m;
        
        if( sdoIndex != null ) {
          // The index length must leave room for the two header values plus all encoded fields.
          int data[] = new int[sdoIndex.getLenght()];
          data[0] = 0;
          data[1] = sdoidx;
          
          int offset = 2;
          for(int i = 0; i < sdoIndex.getFieldCount(); i++) {
          	f = sdoIndex.getField(i);
          	int[] coded = f.encodeValue();
            for(int j = 0 ; j < coded.length; j++){
              data[offset++] = coded[j];
            }
          }
          m = new MicroMessage(
              "", 
              mm.channel, 
              7, 
              mm.loopNo, 
              mm.typeCode, 
              mm.id,
              data);
        } else {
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

		
		// The reply is returned only when bit 1 of the SDO command is set or the command is zero;
		// otherwise a write gets no reply.
		if((cmd & 0x02) > 0 || cmd == 0x00) {
			return m.getBytes();
		}
		return null;
	}
}
