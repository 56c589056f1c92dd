/*
 * Simulated temperature node that sends no PDO data and answers every SDO request with a reply
 * built from its own SDO tree; values in write requests are not applied.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.TempNode;

public class TempNodeSim extends TempNode implements SimNode {

	public TempNodeSim(Channel pChannel, int pNodeType, int pNodeId, int[] pData) {
		super(pChannel, pNodeType, pNodeId, pData);
	}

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
		return null;
	}

	@Override
	public byte[] getSdoResponse(MicroMessage mm) {
		// For a known index, data[0] is 1, data[1] is the index, and each field's encoding follows
		// in order from offset 2. The array length comes from the index definition, so the
		// encodings must fit in length - 2 slots. An unknown index gets a two-slot reply with
		// status 2.
		int sdoidx = mm.getSdoIndex();
		SdoIndex sdoIndex = getSdoTreeRoot().getSdoIndex(sdoidx);
		MicroMessage m;
		if (sdoIndex != null) {
			int[] data = new int[sdoIndex.getLenght()];

			data[0] = 1;
			data[1] = sdoidx;
			int offset = 2;
			for (int i = 0; i < sdoIndex.getFieldCount(); i++) {
				SdoField f = sdoIndex.getField(i);
				int[] coded = f.encodeValue();
				for (int j = 0; j < coded.length; j++)
					data[offset++] = coded[j];
			}

			m = new MicroMessage("", mm.channel, 7, mm.loopNo, mm.typeCode, mm.id, data);
		} else {
			int[] data = new int[2];

			// unknown SDO index
			data[0] = 2;
			data[1] = sdoidx;

			m = new MicroMessage("", mm.channel, 7, mm.loopNo, mm.typeCode, mm.id, data);
		}

		return m.getBytes();
	}

}
