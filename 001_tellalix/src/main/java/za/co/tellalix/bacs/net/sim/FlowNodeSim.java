/*
 * Simulates a flow sensor node. It reports command, flow, flow id, neck size, pressure and
 * temperature as a type 4 PDO. It answers SDO requests by writing the request's value into the
 * node when bit 0 of the SDO command is set, and returns the encoded reply when bit 1 is set or
 * the command is zero.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.SdoTypes;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class FlowNodeSim extends FlowNode implements SimNode {

	/**
	 * A new node takes its id as its host id and a fixed revision. Its other readings come from
	 * the parent constructor.
	 */
	public FlowNodeSim(Channel channel, int id, int[] data) {
		super(channel, id, data);
		this.setHId(id);
		this.setRevision("00.00");
	}

	public FlowNodeSim(NodeSerialized nodeSerialized) {
		super(nodeSerialized);
	}
	
	/**
	 * Only PDO4 carries data for this node, and PDO1 to PDO3 return null.
	 */
	@Override
	public byte[] getPdo1() {
		return null;
	}

	@Override
	public byte[] getPdo2() {
		return null;
	}

	@Override
	public byte[] getPdo3() {
		return null;
	}

	@Override
	public byte[] getPdo4() {
		int[] data = new int[8];
		
		PdoTypes.FlowSensor.setCmd(this.getCommand(), data);
		PdoTypes.FlowSensor.setFlow(this.getFlow(), data);
		PdoTypes.FlowSensor.setFlowId(this.getFlowId(), data);
		PdoTypes.FlowSensor.setNeckSize(this.getNeckSize(), data);
		PdoTypes.FlowSensor.setPressure(this.getPressure(), data);
		// The flow temperature is cast to int, which drops any fraction before encoding.
		PdoTypes.FlowSensor.setTemp((int)this.getFlowTemp(), data);
		
		MicroMessage mm = new MicroMessage(
				"", this.getChannelId(),
				4,
				this.getLoopNo(),
				this.getTypeCode(),
				this.getId(),
				data);
		
		return mm.getBytes();
	}

	@Override
	public byte[] getSdoResponse(MicroMessage mm) {
		int cmd = mm.getSdoCmd();
		
		// Only indices 1 to 5, 20 and 21 are written here. Any other index is left unchanged but
		// still gets a reply.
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
	        	this.setLoopNo(SdoTypes.LoopId.getLoopId(mm));
	        	break;
	        case     20    :
	          // Flow id and neck size are stored as the raw value at data index 2, with no
	          // decoder.
	          this.setFlowId(mm.data[2]);
	        	break;
	        case     21    :
	          this.setNeckSize(mm.data[2]);
	        	break;
	        default:
	          break;
	      }
	    }
		
		int sdoidx = mm.getSdoIndex();
        SdoIndex sdoIndex = this.getSdoTreeRoot().getSdoIndex(sdoidx);
        SdoField f;
        MicroMessage m;
        
        if( sdoIndex != null ) {
          // For a known index the reply is status 0, the index, then each field's encoded values.
          // The index length must hold all of them.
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
          // For an unknown index the reply is status 2 and the index only.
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

		
		// Example: command 0x02 replies without writing, and 0x01 writes and returns null.
		if((cmd & 0x02) > 0 || cmd == 0x00) {
			return m.getBytes();
		}
		return null;
	}

}
