package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)

@XmlRootElement
public class MasterController extends Worker implements
Channel.ChannelUpdateEventListener,
Channel.ChannelRequestEventListener,
McCommsManager.McCommsUpdateEventListener,
ConnectionStateListener {

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	private boolean useHttpRequest = false;

	public UUID uuid;

	/**
	 * Inserting or reordering constants shifts the ordinals noted beside them.
	 */
	public enum State {
		DEFAULT, // 0
		UNCONNECTED, CONNECTED, INACTIVE, INIT, UNSYNCED, SYNC_STARTED, SYNCED, FAST_SYNC // 8
	}

	public ArrayList<Zone> getFancoilLinkedZones(ArrayList<Boolean> linkedFlags, int channelNo){
		ArrayList<Zone> zones = new ArrayList<Zone>();
		// Flags are read as loops 1, 2, 3 and so on. For example, flags [false, true, true] on
		// channel 2 give the zones for loops 2 and 3 of channel 2.
		int count = 1;
		for (Boolean flag : linkedFlags) {
			if (flag){
				zones.add(getZone(Zone.getZoneNumberFromChAndLoop(channelNo, count)));
			}
			count++;
		}
		return zones;
	}

	public ArrayList<Zone> getFancoilLinkedZones(Zone z){
		// Assumes the zone holds a fan-coil node; only the first one found is used.
		FanCoilNode fc = (FanCoilNode) z.getAllNodesOfType(NodeType.NodeTypes.FanCoil).get(0);
		return getFancoilLinkedZones(fc.getLinkedZones(), fc.getChannelNumber());
	}

	private static boolean containsLoopNumber(ArrayList<ArrayList<Boolean>> linkedLists, int loop_no){
		for (ArrayList<Boolean> list : linkedLists) {
			// Loop numbers are 1-based, so each list must hold at least loop_no entries or get
			// throws. A null entry throws on unboxing.
			if(list.get(loop_no-1)){
				return true;
			}
		}
		return false;
	}

	public ArrayList<Zone> getDiffuserZonesOnChannel(int channelNo, ArrayList<ArrayList<Boolean>> linkedLists){
		CopyOnWriteArrayList<Zone> allZones = getZones();
		ArrayList<Zone> diffuserZones = new ArrayList<Zone>();

		for (Zone z : allZones) {
			// node type 10: diffuser
			ArrayList<Node> loop_diffuser = z.getLoops().get(0).getAllNodesOfType(10);
			if(loop_diffuser.size() > 0){
				DiffuserNode d = (DiffuserNode) loop_diffuser.get(0);
				int loopNo = d.getLoopNo();
				if(d.getChannelNumber() == channelNo){
					// A diffuser whose loop is flagged in any of the linked lists is left out.
					if(!containsLoopNumber(linkedLists, loopNo)){
						diffuserZones.add(z);
					}
				}
			}
		}

		return diffuserZones;
	}

	public enum RequestType {
		Channel,
		RoutingTable,
		FeatureSet,
		FlashUpdate
	}

	/**
	 * Generic sneaky rethrow: the unchecked cast lets a checked Throwable escape without a throws
	 * clause. It never returns; the RuntimeException return type only lets callers write "throw
	 * rethrow$(t)" so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow$( Throwable t ) throws T {
		throw (T)t;
	}

	public static class FlowSetup {

		public static  void verifyAndFixDataForFlowSetup(
				HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> mcList,
				String zList, boolean mcDistributes, boolean zoneDistributes, boolean allzones_tf, boolean true_false){

			//	HashMap<mc, HashMap<zone_address, HashMap<obj_id, HashMap<field_id, HashMap<sub_field_id, Object>>>>>
			for (Integer mcKey : mcList.keySet()) {
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneHashMap = mcList.get(mcKey);
				Set<String> zoneKeySet = zoneHashMap.keySet();

				// Only MCs whose zone map holds zList are changed. With mcDistributes set, every
				// zone gets sub-field 3 equal to zoneDistributes and sub-field 4 false. Otherwise
				// nothing changes unless allzones_tf is set.
				if (zoneKeySet.contains(zList)) {
					if (mcDistributes) {
						for (String zKey : zoneKeySet) {
							FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, zoneDistributes);
							FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
						}
					} else {
						if (allzones_tf) {
							for (String zKey : zoneKeySet) {
								// With true_false set, zList alone gets both sub-fields true.
								// Without it, all zones get sub-field 3 true and sub-field 4
								// false.
								if(true_false) {
									if(zKey.equals(zList)) {
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, true_false);
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, true_false);
									} else {
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, false);
										FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
									}
								} else {
									FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 3, true);
									FieldsData.setNodeWithFieldValue(zoneHashMap, zKey, 10, 35, 4, false);
								}
							}
						}
					}
				}
			}
		}

		public static void verifyAndFixDataForFlowSetup(
				HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> mcList){
			//	HashMap<mc, HashMap<zone_address, HashMap<obj_id, HashMap<field_id, HashMap<sub_field_id, Object>>>>>

			for (Integer mcKey : mcList.keySet()) {

				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneHashMap = mcList.get(mcKey);
				Set<String> zoneKeySet = zoneHashMap.keySet();

				// The first zone found with sub-field 4 true becomes the one zone left with
				// sub-fields 3 and 4 set.
				String master = FieldsData.getFirstNodeWithField(zoneHashMap, 10, 35, 4, true);

				if(master == null) {
					// this means that no node on this MC has Distribute enabled

					logger.writeWarning(mcKey + " Distribute not enabled anywhere");

					int flowTypeThresh = 5 ;

					Integer zonesFlowCount = FieldsData.getAllNodesWithFieldValueCount(zoneHashMap, 10, 35, 3, true);

					// Sub-field 3 is made uniform across the MC: any single true turns all zones
					// true, none leaves all false.
					if (zonesFlowCount > 0){

						// We have zones with Flow on this MC
						logger.writeWarning(mcKey + " Zones flow is enabled");
						// set these to true (just in case) and their distribute field remains the same as well
						for (String zoneKey : zoneKeySet){
							FieldsData.setNodeWithFieldValue(zoneHashMap, zoneKey, 10, 35, 3, true);
						}
					} else {

						// If we end up here then we need to set zoneflow to false on all the zones
						for(String zoneKey : zoneKeySet){
							FieldsData.setNodeWithFieldValue(zoneHashMap, zoneKey, 10, 35, 3, false);
						}
					}

				} else {
					// If we have found one with Distribute Enabled then ensure that all are set properly

					logger.writeWarning(mcKey + " Distr Enabled");

					// Enforces a single master: it alone keeps sub-fields 3 and 4 true, and every
					// other zone gets both false.
					for (String subKey : zoneKeySet){
						if (subKey.equals(master)){
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 3, true);
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 4, true);
						} else{
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 3, false);
							FieldsData.setNodeWithFieldValue(zoneHashMap, subKey, 10, 35, 4, false);
						}
					}
				}
			}
		}
	}

	public static class FieldsData{


		public static String getFirstNodeWithField(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap
				,int object_id, int field_id, int sub_field_id, Object value){

			// When several zones match, which key is returned follows HashMap iteration order, not
			// insertion order.
			for (String firstKey : hashMap.keySet()) {
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> subHashMap = hashMap.get(firstKey);
				for (Integer key1 : subHashMap.keySet()) { //	obj_id

					if (key1 == object_id) {
						HashMap<Integer, HashMap<Integer, Object>> subSubHashMap = subHashMap.get(key1);
						for (Integer key2 : subSubHashMap.keySet()) { //	field_id

							if (key2 == field_id) {
								HashMap<Integer, Object> subSubSubHashMap = subSubHashMap.get(key2);
								for(Integer key3 : subSubSubHashMap.keySet()){ // sub_field_id

									if (key3 == sub_field_id) {
										// Values are matched with equals, so a Boolean true
										// matches only a Boolean true. A null stored value throws
										// NullPointerException here.
										if (subSubSubHashMap.get(key3).equals(value)) {
											return firstKey;
										}
									}
								}
							}
						}
					}
				}
			}

			return null;
		}

		public static Integer getAllNodesWithFieldValueCount(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap
				,int object_id, int field_id, int sub_field_id, Object value){

			int count = 0;
			int fieldCount = 0;
			for (String key : hashMap.keySet()) {
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> value1 = hashMap.get(key);
				for (Integer key1 : value1.keySet()) { //	obj_id

					if (key1 == object_id) {
						HashMap<Integer, HashMap<Integer, Object>> value2 = value1.get(key1);
						for (Integer key2 : value2.keySet()) { //	field_id

							if (key2 == field_id) {
								HashMap<Integer, Object> value3 = value2.get(key2);
								for(Integer key3 : value3.keySet()){ // sub_field_id

									if (key3 == sub_field_id) {
										fieldCount++;
										if (value3.get(key3).equals(value)) {
											count++;
										}
									}
								}
							}
						}
					}
				}
			}

			return count;
		}


		/**
		 * Only overwrites a sub-field that already exists; it never creates missing levels, and
		 * returns false when any key on the path is absent. Callers below ignore that result, so
		 * zones lacking the entry are silently left unchanged.
		 */
		public static boolean setNodeWithFieldValue(
				HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> hashMap,
				String zEndNdeAddr,
				int objectID,
				int fieldID,
				int subFieldID,
				Object value)
		{
			for (String zKey : hashMap.keySet()) {
				if(zKey.equals(zEndNdeAddr)){
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> value1 = hashMap.get(zKey);
					for (Integer key1 : value1.keySet()) { //	obj_id
						if (key1 == objectID) {
							HashMap<Integer, HashMap<Integer, Object>> value2 = value1.get(key1);
							for (Integer key2 : value2.keySet()) { //	field_id
								if (key2 == fieldID) {
									HashMap<Integer, Object> value3 = value2.get(key2);
									for(Integer key3 : value3.keySet()){ // sub_field_id
										if (key3 == subFieldID) {
											try {
												// Replacing the value of an existing key is not a
												// structural change, so iterating the keySet stays
												// valid; returning at once ends the scan.
												value3.put(key3, value);
												return true;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return false;
		}

	}

	/**
	 * These request classes are inner classes, so each instance needs an enclosing
	 * MasterController.
	 */
	public abstract class ConnectionRequest {
		public UUID uuid;

		ConnectionRequest(UUID id){
			// The string round trip yields a separate UUID with equal value; a null id throws.
			this.uuid = UUID.fromString(id.toString());
		}

		public String getInfo(){
			String retval;
			retval = "uuid: " + this.uuid;
			return retval;
		}

		public boolean isDisconnectRequest(){
			return (this instanceof DisconnectRequest);
		}

		public boolean isConnectRequest(){
			return (this instanceof ConnectRequest);
		}

	}

	public class ConnectRequest extends ConnectionRequest {
		DeviceAddress address;
		boolean[] enableChannels;
		boolean useHttpRequest;

		ConnectRequest(UUID id, DeviceAddress addr, boolean[] channelFlags, boolean useHttp){
			super(id);
			this.address = addr;
			this.enableChannels = channelFlags;
			this.useHttpRequest = useHttp;
		}

		@Override
		public String getInfo(){
			String retval;
			retval = "uuid: " + this.uuid + ", con type: " + this.address.connectionType + ", remote Ip: " + this.address.getAddress();
			// A port of -1 is treated as unset and left out of the text.
			if(this.address.getPort() != -1)
				retval += ", remote Port: " + this.address.getPort();
			return retval;
		}
	}

	public class DisconnectRequest extends ConnectionRequest {

		DisconnectRequest(UUID id){
			super(id);
		}
	}

	public interface MasterControllerUpdateEventListener {
		void masterControllerUpdateEvent(MasterControllerState oldState, MasterControllerState newState, Object arg, MasterController MC);
	}

	interface MasterControllerRequestEventListener {

		void masterControllerRequestEventChangeRequest(Object source, RouteTable newRoutingTable);

		void masterControllerRequestEventChangeRequest();

		void masterControllerRequestEventChangeRequest(Object source, Channel chan, Node node, AddrType aType, SdoRequest request, boolean send);
	}

	public class MasterControllerRequestEvent extends EventObject {
		public final SdoRequest sdoRequest;
		public final Node node;
		public final AddrType addrType;
		public final boolean sendNow;
		public final RequestType requestType;

		/**
		 * This form always has sendNow false; both constructors fix requestType to Channel.
		 */
		public MasterControllerRequestEvent(Object source, Node node, AddrType aType, SdoRequest request){
			super(source);
			this.node = node;
			this.addrType = aType;
			this.sdoRequest = request;
			this.sendNow = false;
			this.requestType = RequestType.Channel;
		}

		public MasterControllerRequestEvent(Object source, Node node, AddrType aType, SdoRequest request, boolean sendNow){
			super(source);
			this.node = node;
			this.addrType = aType;
			this.sdoRequest = request;
			this.sendNow = sendNow;
			this.requestType = RequestType.Channel;
		}

		public MasterController GetMasterController(){
			// Throws ClassCastException when the event source is not a MasterController.
			return (MasterController) this.getSource();
		}

		@Override
		public String toString() {
			String st = "";

			// Uses the enclosing controller, which need not be the event source.
			st = MasterController.this.uuid + " " + MasterController.this.getAddressString();

			return st;
		}
	}

	public enum ConnectResult {
		Success,
		NotPingable,
		ConfigFileCheckProblem,
		ConfiFileWrong,
		ConfigFileMissing,
		CreationFailure,
		FlowCoefFileWrong
	}

	public enum ErrorOrInfoType {
		RX_SDO_REQUEST,
		CONFIG_FILE_WRONG,
		CONFIG_FILE_INFO,
		FLOW_COEF_WRONG,
		FLOW_COEF_INFO,
		DEFAULT, TOO_MANY_SDOS, TOO_MANY_QUICK_RESETS
	}

	public enum UpdateEventType {
		UNKNOWN
	}
}
