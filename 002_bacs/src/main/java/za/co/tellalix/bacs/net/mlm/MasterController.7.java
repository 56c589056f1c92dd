package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.WinUsb;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

/**
 * Only zones and channels carry XML element annotations, and elements are written in alphabetical
 * order. The logger, timer and lock are marked transient.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	@XmlElementWrapper(name = "zones")
	@XmlElement(name = "zone")
	private CopyOnWriteArrayList<Zone> zones;

	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel[] channels;

	@XmlTransient
	private LharTimer timerGroupDataFieldRequests = null;
	/**
	 * Guards sendData between writers and the grouping timer tick.
	 */
	@XmlTransient
	private final Object LockDataFieldsWrite = new Object();
	private SendData sendData;
	
	/**
	 * When true, isMcuAlive does not read the MCU web page after a successful ping.
	 */
	public static boolean skipPingAndWebpageReadOnConnect = false;

	/**
	 * Checks the diffusers' hardware, firmware and type before flow is enabled. Any problems are reported in errorCodeMessage,
	 * which is set to null when none were found; in that case the flow configuration is written if enable is given.
	 *
	 * @param errorMessage
	 * @param errorCodeMessage
	 * @param zones A list of zones to use instead of all the zones on the network
	 * @param flowValidWasDisabled set when a diffuser of type 0 is found
	 * @param enable
	 * @param changed set to whether any flow setup changed
	 */
	public void doFlowChecksAndEnableFlow(r<String> errorMessage, r<String> errorCodeMessage, ArrayList<Zone> zones, r<Boolean> flowValidWasDisabled, Boolean enable, r<Boolean> changed) {
		// Only UDP and MSTP connections are checked. On any other type nothing is written, and
		// errorCodeMessage and the other outputs are left as the caller passed them.
		if (getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
			// The empty string is the accumulator for the check messages. After the loop, empty
			// means every diffuser passed.
			errorCodeMessage.s("");

			boolean lowFwFound, lowHwFound, bacnetType;
			lowFwFound = bacnetType = lowHwFound = false;

			// Null means all of the controller's zones. They are copied into a new list, and that
			// list is also what gets passed to doFlowConfiguration.
			if (zones == null) {
				// The default is to use all the controller's zones
				zones = new ArrayList();
				for (Zone z : this.zones) { // All zones
					zones.add(z);
				}
			}

			for (Zone zone : zones) {
				Vector<Node> zoneDiffuserNodes = zone.getAllNodesOfType(10);
				for (Node zoneDiffuserNode : zoneDiffuserNodes) {
					DiffuserNode diffuserNode = (DiffuserNode)zoneDiffuserNode;

					// A missing hardware revision counts as too low. Each of the three checks
					// reports only the first offending diffuser it meets.
					if (diffuserNode.getHwRevisionAsDouble() == null || diffuserNode.getHwRevisionAsDouble() < 5.5) {
						if (!lowHwFound) {
							lowHwFound = true;
							errorCodeMessage.s(String.format(errorCodeMessage.g() + "\r\n" + Messages.getString("MasterController.134")
									+ " '%s' " + Messages.getString("MasterController.136") + " %d.\r\n"
									+ Messages.getString("MasterController.139"), zoneDiffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}

					// The comparison is numeric, so a revision read as 6.2 passes and 6.13 fails.
					if (diffuserNode.getFirmwareRevisionAsDouble() < 6.14) {
						if (!lowFwFound) {
							lowFwFound = true;
							errorCodeMessage.s(String.format(errorCodeMessage.g() + "\r\n" + Messages.getString("MasterController.141")
									+ " '%s' " + Messages.getString("MasterController.143") + " %d.\r\n"
									+ Messages.getString("MasterController.146"), zoneDiffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}

					if (diffuserNode.getDiffuserType() == 0) {
						if (!bacnetType) {
							bacnetType = true;
							flowValidWasDisabled.s(true);
							// Unlike the two checks above, only the new text is passed through
							// String.format here. The accumulated message is appended as it is.
							errorCodeMessage.s(errorCodeMessage.g() + String.format("\r\n" + Messages.getString("MasterController.148")
									+ " '%s' " + Messages.getString("MasterController.150") + " %d.\r\n"
									+ Messages.getString("MasterController.153"), diffuserNode.getSerialNumber(),
									zone.getZoneId()));
						}
					}
				}
			}

			if (!errorCodeMessage.g().equals("")) {
				errorCodeMessage.s(Messages.getString("MasterController.155") + errorCodeMessage.g() + "\n\r" + Messages.getString("MasterController.157") + "\r\n");
			} else {
				// Null is the success signal to the caller. The flow configuration is written only
				// when every check passed and enable is not null.
				errorCodeMessage.s(null); // There was no error

				if (enable != null) {
					boolean c = doFlowConfiguration(zones, enable);
					if (changed != null) {
						changed.s(c);
					}

				}
			}

		}
	}

	/**
	 * Returns true when any write was queued. Writes are grouped by the timer and sent later, not
	 * here.
	 */
	private boolean doFlowConfiguration(ArrayList<Zone> zones, boolean flowGlobalEnable) {
		boolean flowSetupHasChanged = false;

		if (getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
			for (Zone zone : zones) {
				Vector<Node> zoneDiffuserNodes = zone.getAllNodesOfType(10);
				for (Node zoneDiffuserNode : zoneDiffuserNodes) {
					DiffuserNode diffuserNode = (DiffuserNode)zoneDiffuserNode;

					//enable global flow
					if (diffuserNode.isPressureEnabled() != flowGlobalEnable) {
						// SDO 35 field 3 is the pressure enable field, the same one writeFlowSetup
						// fills from pressureEnabled.
						requestSdoRequestSingleWrite(zoneDiffuserNode, 35, 3, flowGlobalEnable);
						if (!flowSetupHasChanged) {
							flowSetupHasChanged = true;
						}
					}

					if (!flowGlobalEnable && diffuserNode.isFlowValidEnabled()) {
						if (!flowSetupHasChanged) {
							flowSetupHasChanged = true;
						}
						//disable flow valid enable if global enable will be disabled
						requestSdoRequestSingleWrite(zoneDiffuserNode, 30, 3, false);
					}
				}

			}
		}

		// Motor limits are reset on every diffuser of the controller, not only the zones given,
		// and even when the connection type skipped the loop above.
		boolean motorLimitChanged = resetMotorLimits();

		if (!flowSetupHasChanged && motorLimitChanged) {
			flowSetupHasChanged = true;
		}

		return flowSetupHasChanged;
	}

	public String zonesToString() {
		return Zone.zonesToString(zones);
	}

	/**
	 * Returns null when no channel gave a count, so callers can skip this host type without
	 * emitting a bare type name.
	 */
	private String buildCountStringOverChannels(NodeType.NodeTypes hostType) {
		String template = hostType.toString() + " ";

		String outputAll = template;
		for (int ch = 0; ch < channels.length; ch++) {
			String outputCh = this.getChannel(ch).getNodesCountString(hostType);

			if (outputCh != null) {
				outputAll += outputCh;
				if (ch != channels.length - 1) {
					outputAll += " ";
				}
			}
		}
		if (outputAll.equals(template)) {
			return null;
		} else {
			return outputAll;
		}
	}

	public String getNodesCountString() {
		String output = "";
		ArrayList<NodeType.NodeTypes> groupNodeHost = NodeType.getNodeGroupHostTypes();
		for (int i = 0; i < groupNodeHost.size(); i++) {
			NodeType.NodeTypes hostType = groupNodeHost.get(i);
			String s = buildCountStringOverChannels(hostType);
			if (s != null) {
				output += s;
			}
			if (s != null && i != groupNodeHost.size() - 1) {
				output += " ";
			}
		}

		return output;
	}

	public void requestSdoRequestSingleWrite(final Node node, final int sdoIndex, final int dataFieldIndex, final Object value) {
		requestSdoRequestSingleWrite(node.getTypeCode(), node.getSerialNumber(), sdoIndex, dataFieldIndex, value);
	}

	/**
	 * One-shot read after delay milliseconds. The timer cancels itself in run so its thread ends,
	 * and each SDO index becomes a separate single-address read.
	 */
	public void requestSdoRead(int delay, final Node node, final int... sdoIndex) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				for (int i=0; i<sdoIndex.length; i++) {
					SdoRequest sdoRequest = new SdoRequest(node.getSdoList().getSdoByIndex(sdoIndex[i]), false, true);
					node.requestSdoRequest(NetworkRequestType.Read, AddrType.Single, sdoRequest);
				}
			}
		}, delay);
	}

	public void requestSdoRequestSingleWrite(final int typeCode, final String serialNumber, final int sdoIndex, final int dataFieldIndex, final Object value) {
		// SDO and data field indexes are 1-based. A zero or negative index, or a null value, is
		// only logged and nothing is queued.
		if (sdoIndex < 1 || dataFieldIndex < 1 || value == null) {
			String disStr
					= String.format("Invalid request, sdoIndex=%d, dataFieldIndex=%d, data=%s",
							sdoIndex,
							dataFieldIndex,
							value);
			logger.writeSevere(disStr);
		} else {
			// The lock makes queueing and the timer tick exclusive, so a tick never drains a
			// half-built map and a write never lands in a map that is about to be cleared.
			synchronized (LockDataFieldsWrite) {
				if (sendData == null) {
					// Queue shape is serial → type code → SDO index → data field index → value. A
					// later write to the same field within the grouping window replaces the
					// earlier value, so the last write wins.
					sendData = new SendData(new HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>());
				}

				String disStr
						= String.format("Request for %s, sdoIndex=%d, dataFieldIndex=%d, data=%s",
								serialNumber,
								sdoIndex,
								dataFieldIndex,
								value);

				if (!sendData.dataFieldsToWrite.containsKey(serialNumber)) {
					sendData.dataFieldsToWrite.put(serialNumber, new HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>());
				}
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n1 = sendData.dataFieldsToWrite.get(serialNumber);
				if (!n1.containsKey(typeCode)) {
					n1.put(typeCode, new HashMap<Integer, HashMap<Integer, Object>>());
				}
				HashMap<Integer, HashMap<Integer,Object>> n2 = n1.get(typeCode);
				if (!n2.containsKey(sdoIndex)) {
					n2.put(sdoIndex, new HashMap<Integer, Object>());
				}
				HashMap<Integer, Object> n3 = n2.get(sdoIndex);
				n3.put(dataFieldIndex, value);

				// Group writes that arrive close together into one send
				timerGroupDataFieldRequests.reschedule(500L);
			}
		}
	}

	private ArrayList<Node> getNodes(HashMap<Integer, ArrayList<String>> source, int type) {
		ArrayList<Node> ret = new ArrayList();

		Set<Integer> keys = source.keySet();
		for (Integer key : keys) {
			if (key.equals(type)) {
				ArrayList<String> serials = source.get(key);
				for (String serialNumber : serials) {
					ret.add(getNode(serialNumber, key));
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the SDO indexes in ascending order so the writes for a node go out in index order.
	 * Keys outside 0..255 are dropped, e.g. {300, 4, 2} gives [2, 4].
	 */
	private static ArrayList<Integer> sortList(Set<Integer> items) {
		ArrayList<Integer> ret = new ArrayList();
		// Order the keys; only keys 0..255 are kept
		for (int i = 0; i < 256; i++) {
			if (items.contains(i)) {
				ret.add(i);
			}

		}

		return ret;
	}

	protected void timerGroupDataFieldRequestsTick() {
		// The timer is stopped before draining so it does not fire again until a new write
		// reschedules it.
		timerGroupDataFieldRequests.stop();
		try {
			synchronized (LockDataFieldsWrite) {
				final HashMap<String, ArrayList<Channel.ChannelRequestEvent>> requests = new HashMap();
				final HashMap<String, ArrayList<String>> prioritySerials = new HashMap<>();

				for (String serialNumber : sendData.dataFieldsToWrite.keySet()) { // Iterate over serials
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n1 = sendData.dataFieldsToWrite.get(serialNumber);
					Set<Integer> keys2 = n1.keySet();
					for (Integer type : keys2) {
						HashMap<Integer, HashMap<Integer, Object>> n2 = n1.get(type);
						ArrayList<Integer> sortedKeys = sortList(n2.keySet()); //keySet() is a set: unordered
						for (Integer sdoIndex : sortedKeys) {
							HashMap<Integer, Object> n3 = n2.get(sdoIndex);
							if (sendData.dataFieldsToWrite.size() > 0) {
								Node node = getNode(serialNumber, type);
								String disStr
										= String.format("serial=%s, type=%d, index=%d",
												node.getSerialNumber(),
												node.getTypeCode(),
												sdoIndex);
								Sdo currentSdo = node.getSdoList().getSdoByIndex(sdoIndex);
								if (currentSdo == null) {
									logger.writeSevere("sdo=null, " + disStr);
								}
								Sdo sdoToUse = null;
								sdoToUse = (Sdo) currentSdo.copyOf();

								for (Integer dataFieldIndex : n3.keySet()) {
									// Convert the value to int from string if possible (strings with a leading zero stay strings)
									Object value = n3.get(dataFieldIndex);
									try {
										// Examples: "5" becomes 5 and "0" becomes 0 (length 1),
										// while "05" stays "05". "abc" also stays a string because
										// parseInt throws and the catch keeps it.
										if (value instanceof String && (!((String) value).startsWith("0") || ((String) value).length() <= 1)) {
											value = (int) (Integer.parseInt((String) value));
										}
									} catch (NumberFormatException e) {
										// keep the value as it is
									}

									if (sdoIndex == 8 && dataFieldIndex == 5 && n3.get(dataFieldIndex).toString().equals("1")) {
										int a = 5;
									}

									sdoToUse.setFieldValueAtIndex(dataFieldIndex, value);
								}
								SdoRequest sdoRequest = new SdoRequest(sdoToUse, true, true);

								Channel ch = getChannel(node.getChannelNumber());
								Channel.ChannelRequestEvent r = ch.new ChannelRequestEvent(ch, node, AddrType.Single, sdoRequest, NetworkRequestType.Write);
									
								// Events are grouped by their generated unique id, and the same id
								// keys prioritySerials. Each id therefore matches exactly one key
								// below, so each event is dispatched once.
								String cls = r.generateUniqueId();

								if (!requests.containsKey(cls)) {
									requests.put(cls, new ArrayList());
								}
									
								requests.get(cls).add(r);

								if (!prioritySerials.containsKey(cls)) {
									prioritySerials.put(cls, new ArrayList());
								}
								prioritySerials.get(cls).add(serialNumber);
							}
						}
					}

				}

				Set<String> keys = requests.keySet();

				for(String cls:keys) {
				
					for (Channel.ChannelRequestEvent event:requests.get(cls)) {
						for (String serial:prioritySerials.keySet()) {
							if (cls.equals(serial)) {
								channelRequestEventChange(event);
							}
						}
					}
				}

				// Dropping the queue here means the next write starts a new SendData, and values
				// queued before the tick are sent at most once.
				sendData = null;
			}
		} catch (Exception e) {
			logger.writeWarningInSingleLine(e);
		}
	}

	public void removeAllNodeGroupsEverywhere() {
		for (int i = 0; i < channels.length; i++) {
			channels[i].removeAllNodeGroups();
		}
	}
	
	/**
	 * Returns the host node of the first group that holds this serial in the given slot. Groups
	 * are searched diffuser (10), PCD (9), access point (6), then fan coil (4); null when no group
	 * matches.
	 */
	public Node getNodeGroupMasterForNode(String serialNumber, int type) {
		
		for (DiffuserNodeGroup diffuserNodeGroup:getDiffuserNodegroups()) {
			Node n = diffuserNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (DiffuserNode)diffuserNodeGroup.getNode(10);
			}			
		}
		for (PcdNodeGroup pcdNodeGroup:getPcdNodegroups()) {
			Node n = pcdNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (PcdNode)pcdNodeGroup.getNode(9);
			}			
		}
		for (AccessPointNodeGroup accessPointNodeGroup:getAccessPointNodegroups()) {
			Node n = accessPointNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (AccessPointNode)accessPointNodeGroup.getNode(6);
			}			
		}
		for (FanCoilNodeGroup fanCoilNodeGroup:getFanCoilNodeGroups()) {
			Node n = fanCoilNodeGroup.getNode(type);
			if (n != null && n.getSerialNumber().equals(serialNumber)) {
				return (FanCoilNode)fanCoilNodeGroup.getNode(4);
			}			
		}		
		return null;
	}

	/**
	 * Queues a reset of the motor flow limits to 0 (SDO 36 field 1) and 100 (SDO 37 field 1) for
	 * diffusers whose limits differ. Returns whether any write was queued.
	 */
	private boolean resetMotorLimits() {

		boolean changed = false;

		Vector<Node> diffusers = getAllNodesOfType(10);
		for (Node n : diffusers) {
			DiffuserNode d = (DiffuserNode)n;

			Integer flowMin = d.getMotorFlowMin();
			Integer flowMax = d.getMotorFlowMax();

			if (flowMin != 0) {
				requestSdoRequestSingleWrite(d, 36, 1, 0);
				if (!changed) {
					changed = true;
				}

			}

			if (flowMax != 100) {
				requestSdoRequestSingleWrite(d, 37, 1, 100);
				if (!changed) {
					changed = true;
				}

			}

		}

		return changed;
	}

	/**
	 * Data shape is type → serial → SDO index → sub index → field → value. Fields 1 to 6 are min
	 * flow, max flow and the four enable flags of SDO 35.
	 */
	public boolean writeFlowSetup(HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> data) {

		boolean changed = false;

		Set<Integer> keys = data.keySet();

		for (Integer type : keys) {

			HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> n1 = data.get(type);
			Set<String> keys2 = n1.keySet();

			for (String serialNumber : keys2) {

				// The outer type key is not used for the lookup; serials are always resolved as
				// type 10 diffusers, and unknown serials are skipped.
				DiffuserNode node = (DiffuserNode)getNode(serialNumber, 10);
				if (node != null) { // Only proceed if node was found

					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> n2 = n1.get(serialNumber);
					Set<Integer> keys3 = n2.keySet();

					for (Integer sdoIndex : keys3) {

						HashMap<Integer, HashMap<Integer, Object>> n3 = n2.get(sdoIndex);

						for (Integer subIndex : n3.keySet()) {

							HashMap<Integer, Object> n4 = n3.get(subIndex);

							Double minFlow = (Double) n4.get(1);
							Double maxFlow = (Double) n4.get(2);
							Boolean pressureEnabled = (Boolean) n4.get(3);
							Boolean pressureDistributeEnabled = (Boolean) n4.get(4);
							Boolean minimumFlowControlEnabled = (Boolean) n4.get(5);
							Boolean maximumFlowControlEnabled = (Boolean) n4.get(6);

							// Write only if values have changed
							if (node.getMinFlow() != minFlow
								|| node.getMaxFlow() != maxFlow
								|| node.isPressureEnabled() != pressureEnabled
								|| node.isPressureDistributeEnabled() != pressureDistributeEnabled
								|| node.isMinimumFlowControlEnabled() != minimumFlowControlEnabled
								|| node.isMaximumFlowControlEnabled() != maximumFlowControlEnabled) {

								requestSdoRequestSingleWrite(node, 35, 1, minFlow);
								requestSdoRequestSingleWrite(node, 35, 2, maxFlow);
								requestSdoRequestSingleWrite(node, 35, 3, pressureEnabled);
								requestSdoRequestSingleWrite(node, 35, 4, pressureDistributeEnabled);
								requestSdoRequestSingleWrite(node, 35, 5, minimumFlowControlEnabled);
								requestSdoRequestSingleWrite(node, 35, 6, maximumFlowControlEnabled);

								if (changed == false) {
									changed = true;
								}

							}

							// Turning global pressure off also clears flow valid enable (SDO 30
							// field 3), even when the SDO 35 values were unchanged.
							if (pressureEnabled == false && node.isFlowValidEnabled()) {
								if (changed == false) {
									changed = true;
								}
								//if globalEnable=false then make sure to disable flow valid enable
								requestSdoRequestSingleWrite(node, 30, 3, Boolean.FALSE);
							}

						}

					}

				}

			}

		}

		boolean motorLimitChanged = resetMotorLimits();

		if (changed == false && motorLimitChanged) {
			changed = true;
		}

		return changed;

	}

	/**
	 * Returns null for connection types other than Ethernet, MSTP and USB. USB is reported alive
	 * without probing the device.
	 */
	public static Boolean isMcuAlive(final DeviceAddress address) {
		Boolean result = null;

		if (address.isEthernetConnection()) {

			result = LharNetwork.fping(address.getAddress(), 5, 200, 32);
			// With skipPingAndWebpageReadOnConnect set, a successful ping alone counts as alive.
			if (result && ! MasterController.skipPingAndWebpageReadOnConnect) { // Host responded to the ping
				// Check that the host serves the MCU page
				r<Boolean> isCancelled = new r(false);
				String response = LharHttpDownloader.readFile(address.getAddress(), "mcu.htm", isCancelled);

				if (response == null) {
					result = false; // Not a McController
				} else {
					result = true; // ok, it is valid McController host
				}
			}

		} else {

			if (address.connectionType == ConnectionType.MSTP) {
				// The MSTP port is only opened to test it, and it is closed again when the open
				// succeeded.
				result = WinUsb.openMstp();
				if (result) {
					WinUsb.closeMstp();
				}
			} else if (address.connectionType == ConnectionType.USB) {
				result = true;
			}
		}

		return result;
	}
	
	public ArrayList<NodeWithZone> getAllWirelessWallstatsAvailableForGrouping(boolean showOnlyWallstatsWithNoWirelessDc, int channelIndex, String diffuserMasterSerial) {
		Vector<Node> wallstats = getAllNodesOfType(7, channelIndex);
		
		ArrayList<NodeWithZone> ret = new ArrayList();
		for (Node n : wallstats) {
			WallStatNode wallStat = (WallStatNode)n;
			if (wallStat != null && wallStat.isWirelessDevice()) {
				if (showOnlyWallstatsWithNoWirelessDc) {
					// "00" is taken to mean no wireless DC is assigned to the wallstat.
					if (wallStat.getWirelessDcSerialNumber().equals("00")) {
						// Find the zone of the wallstat
						Zone z = getZoneFromNode(wallStat.generateUniqueNodeData());
						// A wallstat that is in no zone is listed with zone id 0.
						int zoneId = z != null ? z.getZoneId() : 0;
						ret.add(new NodeWithZone(wallStat, zoneId));
					}
				} else {
					Zone z = getZoneFromNode(wallStat.generateUniqueNodeData());
					int zoneId = z != null ? z.getZoneId() : 0;
					ret.add(new NodeWithZone(wallStat, zoneId));
				}
			}
		}

		for (NodeWithZone bd : (ArrayList < NodeWithZone >)ret) {
			WallStatNode wallStat = (WallStatNode)bd.node;

			DiffuserNode wirelessMaster = (DiffuserNode)getNodeGroupMasterForNode(wallStat.getSerialNumber(), 7);

			boolean isAlreadyInGroup = wirelessMaster != null && wallStat.getWirelessDcSerialNumber().equals(wirelessMaster.getSerialNumber());
			boolean masterSerialOwnsGroup = wirelessMaster != null && wirelessMaster.getSerialNumber().equals(diffuserMasterSerial);

			// Matching entries are flagged, not removed, so callers still receive them.
			if (wirelessMaster != null && masterSerialOwnsGroup == true && isAlreadyInGroup == true) {
				bd.ignore = true; // if wallstat is already in group and master serial is the same control's diffuser master serial, don't clutter the list
			}
		}

		return ret;
	}

	/**
	 * Gets a list of all diffusers that can be added to wirelessWallstat's group.
	 *
	 * @param showOnlyDiffusersNotInWirelessWallstatGroup include only diffusers that are ungrouped from a wireless wallstat
	 * @param channelIndex
	 * @param wirelessDcSerial to check for
	 * @return
	 */
	public ArrayList<NodeWithZone> getAllDiffusersAvailableForWirelessGrouping(boolean showOnlyDiffusersNotInWirelessWallstatGroup, int channelIndex, String wirelessDcSerial) {
		int DC_TYPE = 7;

		Vector<DiffuserNodeGroup> diffusers = getDiffuserNodegroups(channelIndex);

		ArrayList<NodeWithZone> ret = new ArrayList();
		for (DiffuserNodeGroup wallStatDg : diffusers) {
			WallStatNode wallStat = wallStatDg.gextWallStatNode();

			// Exclude diffusers that are already in the wireless diffuser's group
			boolean isNotInDiffusersCurrentWirelessWallstatGroup = true;
			// Groups whose wallstat is the given wireless DC are left out.
			if (wallStat != null && wallStat.getSerialNumber().equals(wirelessDcSerial)) {
				isNotInDiffusersCurrentWirelessWallstatGroup = false;
			}

			if (isNotInDiffusersCurrentWirelessWallstatGroup) {

				if (wallStat == null || wallStatDg.isUngroupedFromWirelessWallstat() || (showOnlyDiffusersNotInWirelessWallstatGroup == false && wallStat != null && wallStat.isWirelessDevice())) {
					UniqueNode uniqueNode = wallStatDg.getUniqueNode();
					Zone z = null;
					if (uniqueNode != null) {
						z = getZoneFromNode(uniqueNode);

						// Unlike the wallstat list, groups without a zone or unique node are
						// logged and left out rather than listed with zone 0.
						if (z != null) {
							int zoneId = z != null ? z.getZoneId() : 0;

							NodeWithZone n = new NodeWithZone(wallStatDg.gextDiffuserNode(), zoneId);
							if (showOnlyDiffusersNotInWirelessWallstatGroup) {
								if (wallStatDg.isUngroupedFromWirelessWallstat()) {
									ret.add(n);
								}
							} else {
								ret.add(n);
							}
						} else {
							logger.writeWarning("zone == null for node unique node??: " + uniqueNode.serial);
						}

					} else {
						logger.writeWarning("uniqueNode == null for node group??: " + wallStatDg.hostNodeSerial);
					}

				}
			}
		}
		return ret;
	}
	
	public ArrayList<NodeWithZone> getAllWirelessWallSaUnAvailableForWirelessGrouping(boolean showOnlyDiffusersNotInWirelessWallstatGroup, int channelIndex, String wirelessDcSerial) {
		int DC_TYPE = 7;

		Vector<DiffuserNodeGroup> diffusers = getDiffuserNodegroups(channelIndex);

		ArrayList<NodeWithZone> ret = new ArrayList();
		for (DiffuserNodeGroup wallStatDg : diffusers) {
			WallStatNode wallStat = wallStatDg.gextWallStatNode();

			// Exclude diffusers that are already in the wireless diffuser's group
			boolean isNotInDiffusersCurrentWirelessWallstatGroup = true;
			if (wallStat != null && wallStat.getSerialNumber().equals(wirelessDcSerial)) {
				isNotInDiffusersCurrentWirelessWallstatGroup = false;
			}

			if (isNotInDiffusersCurrentWirelessWallstatGroup) {

				if (wallStat == null || wallStatDg.isUngroupedFromWirelessWallstat() || (showOnlyDiffusersNotInWirelessWallstatGroup == false && wallStat != null && wallStat.isWirelessDevice())) {
					Zone z = getZoneFromNode(wallStatDg.getUniqueNode());
					int zoneId = z != null ? z.getZoneId() : 0;

					NodeWithZone n = new NodeWithZone(wallStatDg.gextDiffuserNode(), zoneId);
					// Entries are only added when the flag is true, so with false the list is
					// always empty.
					if (showOnlyDiffusersNotInWirelessWallstatGroup) {
						if (!wallStatDg.isUngroupedFromWirelessWallstat()) {
							ret.add(n);
						}
					}

				}
			}
		}
		return ret;
	}

	public ArrayList<WallStatNode> getAllWirelessWallstats(int channelIndex) {
		Vector<Node> wallstats = getAllNodesOfType(7, channelIndex);

		ArrayList<WallStatNode> ret = new ArrayList();
		for (Node n : wallstats) {
			// Only wireless wallstats are returned; wired ones on the channel are skipped.
			if (n.isWirelessDevice()) {
				ret.add((WallStatNode)n);
			}
		}
		return ret;
	}
}
