/*
 * Turns a received frame into a DataObject by switching on the type code mzdo and, for process
 * data, on the system code. Code 0 gives a Cdo, 1 a polling request, 2 to 5 a device-specific Pdo,
 * 6 and 7 SDO requests and responses via SdoHelper, and anything else a Udo. Payload bytes are
 * converted to 0..255 ints first, and small helpers read flag bits and the loop, type and id from
 * the leading bytes.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

public class DataObjectCreator {

    private static LharLogger logger = new LharLogger(DataObjectCreator.class);

    /**
     * Static factory method to create DataObjects
     *
     * @param node
     * @param deviceAddress
     * @param mzdo
     * @param microaddr
     * @param systemId
     * @param senderId
     * @param databytes
     * @return the created data object
     * @throws DataObjectCodingException
     */

    public static DataObject toDataObject(boolean node, int deviceAddress,
	    int mzdo, int microaddr, int systemId, int senderId,
	    byte[] databytes) throws DataObjectCodingException {
	DataObject ret = null;
	switch (mzdo) {
	case 0:
	    ret = new Cdo(node, deviceAddress, mzdo, microaddr, systemId, senderId, DataObject.toIntArray(databytes));
	    break;
	case 1:
	    ret = createPollDataObject(DataObject.toIntArray(databytes));
	    break;
	case 2:
	case 3:
	case 4:
	case 5:
	    // For types 2 to 5, a zero senderId together with a zero microaddr is taken as flash
	    // update data rather than a Pdo.
	    if (senderId == 0 && microaddr == 0) {
		ret = new Udo("Flash update data");
	    }
	    else {
		// systemId selects the device class, and microaddr is passed on as opt1.
		ret = createPdo(systemId, mzdo, microaddr, DataObject.toIntArray(databytes));
	    }

	    break;
	case 6:
	    ret = createSdoRequest(mzdo, systemId, DataObject.toIntArray(databytes));
	    break;
	case 7:
	    ret = createSdoResponse(systemId, DataObject.toIntArray(databytes));
	    break;
	default:
	    ret = new Udo();
	    break;
	}
	return ret;
    }

    public static PollDataObject createPollDataObject(int[] bytes) {

	Ref<Integer> loop = new Ref<Integer>(null);
	Ref<Integer> type= new Ref<Integer>(null);
	Ref<Integer> id= new Ref<Integer>(null);
	String limit = addressToString(bytes, 0, loop, type, id);
	PollDataObject ret = new PollDataObject("Ldo-req: Polling "+ limit, loop.get(), type.get(), id.get());
	return ret;
    }

    public static DataObject createPdo(int zdo, int mzdo, int opt1, int[] data) throws DataObjectCodingException {
	DataObject ret = null;
	// Returns null when MMC.isPdo rejects mzdo or mzdo lies outside 2..5; unknown system codes in
	// the per-type builders give a Udo instead.
	if (MMC.isPdo(mzdo) == true) {
	    switch (mzdo) {
	    case 2:
		ret = createPdo1(zdo, opt1, data);
		break;
	    case 3:
		ret = createPdo2(zdo, opt1, data);
		break;
	    case 4:
		ret = createPdo3(zdo, opt1, data);
		break;
	    case 5:
		ret = createPdo4(zdo, opt1, data);
		break;
	    default:
		break;
	    }
	}
	return ret;
    }

    public static DataObject createPdo1(int zdo, int opt1, int[] data) throws DataObjectCodingException {
	switch (zdo) {
	case 4:
	case 5:
	    return new FanCoilPdo1(opt1, data);
	case 6:
	    return new AccessPointPdo1(opt1, data);
	case 7:
	case 8:
	case 9:
	    return new TemperaturePdo1(opt1, data);
	case 10:
	    return new DiffuserControllerPdo1(opt1, data);
	default:
	    return new Udo();

	}
    }

    public static DataObject createPdo2(int zdo, int opt1, int[] data) throws DataObjectCodingException {
	switch (zdo) {
	case 4:
	case 5:
	    return new FanCoilPdo2(opt1, data);
	case 7:
	case 8:
	    return new FlowAndCo2Pdo2(opt1, data);
	case 9:
	    return new PcdPdo2(opt1, data);
	case 10:
	    return new DiffuserControllerPdo2(opt1, data);
	default:
	    return new Udo();

	}
    }

    public static DataObject createPdo3(int zdo, int opt1, int[] data) throws DataObjectCodingException {
	switch (zdo) {
	case 7:
	    return new OccupancyPdo3(opt1, data);
	case 8:
	    return new OccupancyPdo3(opt1, data);
	case 10:
	    return new DiffuserControllerPdo3(opt1, data);
	case 11:
	    return new LightSwitchPdo3(opt1, data);

	default:
	    return new Udo();
	}
    }

    public static DataObject createPdo4(int zdo, int opt1, int[] data) throws DataObjectCodingException {
	switch (zdo) {
	case 7:
	    return new WallstatPdo4(opt1, data);
	case 10:
	    return new DiffuserControllerPdo4(opt1, data);

	default:
	    return new Udo();
	}
    }

    public static DataObject createSdoRequest(int mzdo, int zdo, int[] data) throws DataObjectCodingException {
	// data[1] is read here, so the payload needs at least two entries, otherwise an
	// ArrayIndexOutOfBoundsException is thrown.
	return SdoHelper.createSdoRequest(zdo, data[1], isSdoWriteRequest(mzdo,
		data), isResponseRequired(data), data);
    }

    public static DataObject createSdoResponse(int opt1, int[] data) throws DataObjectCodingException {
	return SdoHelper.createSdoResponse(opt1, data[1],
		isSdoAck(data), data);
    }

    public static boolean isSdoAck(int[] data) {
	// A first byte of 0 or 1 marks an acknowledgement; 2 or more does not.
	if (data[0] < 2) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public static boolean isSdoWriteRequest(int mzdo, int[] data) {
	// Bit 0 of the first byte marks a write and is checked only for type 6, e.g. 0x03 with type 6
	// is a write.
	if (mzdo == 6 && (data[0] & 0x1) > 0) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public static boolean isResponseRequired(int[] data) {
	boolean ret = false;
	// Bit 1 of the first byte requests a response, e.g. 0x02 or 0x03.
	if ((data[0] & 0x2) > 0) {
	    ret = true;
	}
	return ret;
    }

    public static String addressToString(int[] data, int offset, Ref<Integer> loop, Ref<Integer> type, Ref<Integer> id) {
	// Loop is the low three bits of the first byte, type the high nibble of the second and id its
	// low nibble; all three are stored in the Refs before the text is chosen.
	int l = data[0 + offset] & 0x07;
	int t = data[1 + offset] >> 4;
	int i = data[1 + offset] & 0x0f;
	loop.set(l);
	type.set(t);
	id.set(i);
	// For example, second byte 0x35 gives "type 3 id 5", 0x30 with loop 2 gives "all in loop 2",
	// and a negative type falls through to "unknown".
	if (t > 0) {
	    if (i > 0) {
		return "type " + t + " id " + i;
	    }
	    else if (i == 0) {
		if (l == 0) {
		    return "all of type " + t;
		}
		else if (l > 0) {
		    return "all in loop " + l;
		}
	    }
	}
	else if (t == 0) {
	    if (l == 0) {
		return "all";
	    }
	    else if (l > 0) {
		return "all in loop " + l;
	    }
	}
	return "unknown";
    }

    public static DataObjectState getDataObjectState(DataObject o) {
	// Tested in the order Sdo, Pdo, Cdo; any other object, including null, gives INVALID.
	DataObjectState ret = DataObjectState.INVALID;
	if (o instanceof Sdo) {
	    ret = DataObjectState.SDO_VALID;
	}
	else if (o instanceof Pdo) {
	    ret = DataObjectState.PDO_VALID;
	}
	else if (o instanceof Cdo) {
	    ret = DataObjectState.CDO_VALID;
	}
	return ret;
    }

}
