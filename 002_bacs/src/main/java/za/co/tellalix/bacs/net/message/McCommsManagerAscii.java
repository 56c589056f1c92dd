/*
 * Manages an ASCII-stream device connection: it makes one McCommsChannelAsciiStream per channel
 * and sends each incoming BacsMessage to a handler chosen by gMsgType. Micro messages go to their
 * channel and route-table rows build up a reported table. Feature-set replies add channels and,
 * over TCP, a software version read from the device web page, while mapping-table headers report
 * the table size. On the transmit side, do_work runs the parent work and then, when not busy, one
 * step of the serviceTx state machine, which writes a pending route table or reads one back. Waits
 * are timed from timeAtLastStateChange, which setSendingState and mcCommsConnect reset.
 */
package za.co.tellalix.bacs.net.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.bacs.net.mlm.FeatureSet;
import za.co.tellalix.bacs.net.mlm.FeatureSetMessage;
import za.co.tellalix.bacs.net.mlm.McCommsChannel;
import za.co.tellalix.bacs.net.mlm.McCommsChannelAsciiStream;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.bacs.net.routing.RouteTableMessage;
import za.co.tellalix.tools.InterruptThread;
import za.co.tellalix.tools.LharLogger;

public class McCommsManagerAscii extends McCommsManager {
	private static LharLogger logger = new LharLogger(McCommsManagerAscii.class);

	/**
	 * This field and the next three are only handed on to each channel made by createChannel.
	 */
	private long startOfBlockTimeoutMs;
	private final int sdoBatchSize;
	private long sdoResponseTimeoutMs;
	private int pollCountRequired;
	private long timeAtLastStateChange = 0;

	/**
	 * Only TCP makes feature-set handling fetch the device web page.
	 */
	public ConnectionType connectionType = ConnectionType.USB;

	public McCommsManagerAscii(String networkName,
			BacsMessageManager bacsMessageManager, DeviceAddress address,
			int commChannelDestinationId, int sdoBatchSize,
			long startOfBlockTimeoutMs, long sdoResponseTimeoutMs,
			int pollCountRequired) {
		super(networkName, bacsMessageManager, address, commChannelDestinationId);
		this.sdoBatchSize = sdoBatchSize;
		this.startOfBlockTimeoutMs = startOfBlockTimeoutMs;
		this.sdoResponseTimeoutMs = sdoResponseTimeoutMs;
		this.pollCountRequired = pollCountRequired;
		resetStateVars();
	}

	protected McCommsChannel createChannel(int destinationChannel) {
		return new McCommsChannelAsciiStream(getName(), getBacsMessageManager(), 	
				address.getFullAddress(), destinationChannel,
				this.sdoBatchSize, this.startOfBlockTimeoutMs,
				this.sdoResponseTimeoutMs, this.pollCountRequired);
	}

	/**
	 * Returns null when no channel with this id is an McCommsChannelAsciiStream.
	 */
	protected McCommsChannelAsciiStream findChannel(int channelId) {
		McCommsChannelAsciiStream mcCommsChannel = null;

		// try and find matching comms channel
		for (McCommsChannel comms : this.mcCommsChannelList) {
			if (comms.getChannelNo() == channelId
					&& comms instanceof McCommsChannelAsciiStream) {
				mcCommsChannel = (McCommsChannelAsciiStream) comms;
				break;
			}
		}
		return mcCommsChannel;
	}

	// //////////////////////////////////////////////////////////
	// Transmission Pipeline
	// //////////////////////////////////////////////////////////
	private void serviceTx() {
		switch (sendingState) {
		case IDLE: {
			// Queue next task
			if (!isBusy()) {
				// A pending save takes priority over a pending read. Both are only picked up while
				// this manager is not busy.
				if (updateRouteTable != null) {
					if (routingSupported()) {
					 // Write to MCU
						setSendingState(SendingStates.SEND_TABLE_UPDATE_START); // start
					} else {
						// With routing unsupported, a non-empty table throws
						// InvalidParameterException out of do_work, while an empty one is simply
						// dropped.
						if (updateRouteTable.size() > 0)
							throw new InvalidParameterException("invalid route table (channel size = " + mcCommsChannelList.size() +") " + updateRouteTable);
						else
							updateRouteTable = null; // empty table means nothing to save
					}
					// After a save is started, a read-back is queued to check what the unit
					// stored.
					setRequestRouteTable(true); // continue task by reading routetable to verify changes
				} else if (isRequestRouteTable) {
					// The flag is cleared before dispatch, so one request gives exactly one read.
					isRequestRouteTable = false;
					if (routingSupported()) {
						setSendingState(SendingStates.SEND_TABLE_REQUEST);
					} else {
						// Without routing support, listeners get an empty RouteTable at once
						// instead of waiting for a reply.
						fireMcCommsUpdateEventRouteTable(new RouteTable());
					}
				}
			}
		}
			break;

		//
		// Request Route Table
		//
		case SEND_TABLE_REQUEST: {
			try {
				sendRouteTableRequest();
				// Rows arriving later are collected by processRT_Entry, which returns the state to
				// IDLE once the last row has come in.
				setSendingState(SendingStates.WAIT_TABLE_RESPONSE);
			} catch (Exception e) {
				logger.writeSevere(e);
				setSendingState(SendingStates.IDLE);
			}
		}
			break;

		//
		//	Update Route Table
		//
		case SEND_TABLE_UPDATE_START: {
			try {
				sendRouteTableUpdateStart(updateRouteTable.size());
				setSendingState(SendingStates.SEND_TABLE_UPDATE);
				// Entries are sent from index 1 up to size minus 1, one per call; for example, a
				// table of 3 sends indices 1 and 2.
				routingEntryNo = 1;
			} catch (Exception e) {
				logger.writeSevere(e);
				setSendingState(SendingStates.IDLE);
			}
		}
			break;
		case SEND_TABLE_UPDATE: {
			if (routingEntryNo < updateRouteTable.size()) {
				try {
					sendRouteTableEntry(routingEntryNo,
							updateRouteTable.get(routingEntryNo));
					// advance to next routing record
					routingEntryNo++;
				} catch (Exception e) {
					logger.writeSevere(e);
					setSendingState(SendingStates.IDLE);
				}
			} else {
				// After the last entry, the pending table is dropped and a read-back is requested
				// to verify it.
				setSendingState(SendingStates.IDLE);
				updateRouteTable = null;
				requestRouteTable();
			}
		}
			break;
		case WAIT_TABLE_RESPONSE: {
			// Gives up 5 seconds after entering the wait state and discards any partly received
			// table.
			if (checkTimeout(ROUTE_TABLE_RESPONSE_TIME_MS)) {
				setSendingState(SendingStates.IDLE);
				reportedRouteTable = null;
				logger.writeWarning("Route Table update TIMEOUT!");
			}
		}
			break;
		default: {
			logger.writeWarning("Unknown substate [" + sendingState
					+ "] in SyncManager!");
			// Any other state, including WAIT_TABLE_UPDATE_RESPONSE, is reset to IDLE.
			resetStateVars();
		}
			break;
		}
	}

	private boolean routingSupported() {
		if (mcCommsChannelList.size() > 1)
			;
		// Returns false for any channel count.
		return false;
	}

	enum SendingStates {
		IDLE, SEND_TABLE_REQUEST, WAIT_TABLE_RESPONSE, SEND_TABLE_UPDATE_START, SEND_TABLE_UPDATE, WAIT_TABLE_UPDATE_RESPONSE
	}

	private SendingStates sendingState;

	private void setSendingState(SendingStates state) {
		// The timestamp moves only on a real transition, so setting the same state again does not
		// extend a timeout.
		if (sendingState != state) {
			timeAtLastStateChange = System.currentTimeMillis();
		}
		sendingState = state;

		logger.writeInfo("-------------" + sendingState);

	}

	private long getTimeInStateMillis() {
		return System.currentTimeMillis() - timeAtLastStateChange;
	}

	private boolean checkTimeout(long timeOutMillis) {
		return getTimeInStateMillis() > timeOutMillis;
	}

	private void resetStateVars() {

		setSendingState(SendingStates.IDLE);
	}

	public boolean isBusy() {
		return super.isBusy();
	}

	// //////////////////////////////////////////////////////////
	// Reception Pipeline
	// //////////////////////////////////////////////////////////

	/**
	 * parse incoming command and submit to channel for data object update
	 */
	public void processBacsMessageUpdate(BacsMessage msg) {
		
		int channelId = msg.getChannelId();
		// Shares the monitor with do_work, so incoming messages and transmit steps never
		// interleave.
		synchronized (this) {
			switch (msg.gMsgType) {
			case 0: {
				McCommsChannelAsciiStream mcCommsChannel = findChannel(channelId);
				// A message for an unknown channel id finds null here and throws
				// NullPointerException.
				mcCommsChannel.processUpdateMicroMessage((MicroMessage) msg);
			}
				break;

			case 1: {

				processRT_Entry((RouteTableMessage) msg);

			}
				break;
			case 2:
				// feature set response, assumed to arrive complete in a single message

				// Get the software version off the device web page
				if(connectionType == ConnectionType.TCP) {
					URL url = null;
					String address = this.address.getAddress();

					try {
						// Over TCP the version is read from the HTML of the device menu page, with
						// 5-second connect and read timeouts.
						url = new URL("http://" + address + "/0Menu.htm");

						try {

							URLConnection uc = url.openConnection();
							uc.setConnectTimeout(5000);
							uc.setReadTimeout(5000);
							Thread thread = new Thread(new InterruptThread(
									Thread.currentThread(), uc));
							thread.start();
							InputStream is = uc.getInputStream();
							BufferedReader br = new BufferedReader(
									new InputStreamReader(is));
							StringBuffer sb = new StringBuffer();
							String data;
							while ((data = br.readLine()) != null) {
								sb.append(data);
							}
							if (sb.length() > 0) {
								int soffwareVersionStart = sb
										.indexOf("Software Version:");
								if (soffwareVersionStart != -1) {
									// Adds 7 to skip the six characters of value= and the opening
									// quote. For value="X" the substring is X, up to the next
									// quote.
									int valueStart = sb.indexOf("value=",
											soffwareVersionStart) + 7;
									int valueEnd = sb.indexOf("\"", valueStart);
									String softwareVersion = sb.substring(
											valueStart, valueEnd);
									this.fireMcCommsUpdateEventFeatureSet(FeatureSet.Feature.VERSIONNUMBER,
											softwareVersion);
								}
							}
							br.close();

						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}

				FeatureSetMessage fsm = ((FeatureSetMessage) msg);
				
				// now find which channels are configured on the Mcu				
				int cnt = 0;
				String bacNetModuleString;
				// The third message field lists channels as two-hex-digit pairs; for example,
				// "010A" adds channels 1 and 10. A pair that is not valid hex is logged and
				// skipped.
				while (cnt < fsm.msg[2].length()) {
					try {
						bacNetModuleString = fsm.msg[2].substring(cnt, cnt + 2);
						int bachNetModule = Integer.parseInt(bacNetModuleString, 16);
						this.fireMcCommsUpdateEventFeatureSet(
								FeatureSet.Feature.ADDCHANNEL, String.valueOf(bachNetModule));
					} catch (NumberFormatException e) {
						logger
								.writeSevere(
										"",
										e);
					}
					cnt += 2;
				}
				break;
			case 4:
				MappingTableMessage mtm = (MappingTableMessage) msg;
			
				// Only the header row (counter 0) is checked, and the size is reported only when
				// it is 20 or 40.
				if (mtm.counter == 0)
				{
					if (mtm.row_count == 20 || mtm.row_count == 40)
					
						this.fireMcCommsUpdateEventFeatureSet(FeatureSet.Feature.BACNETTABLESIZE,
								String.valueOf(mtm.row_count));
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////
	// Transmission Pipeline
	// //////////////////////////////////////////////////////////
	protected void sendRouteTableRequest() throws Exception {
		logger.writeInfo("Request route Table started");

		// Each send below is flushed and followed by a 100 ms pause before the method returns.
		getBacsMessageManager().sendMessage(
				RouteTableMessage.createRouteTableRequest(address.getFullAddress()));
		getBacsMessageManager().flushTx();
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}

		logger.writeInfo("REQUEST ROUTETABLE END");

	}

	protected void sendRouteTableUpdateStart(int size) throws Exception {

		logger.writeInfo("UPDATE ROUTETABLE START");

		getBacsMessageManager().sendMessage(RouteTableMessage.createRouteTableUpdateStart(address.getFullAddress(), size));
		getBacsMessageManager().flushTx();
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}

		logger.writeInfo("UPDATE ROUTETABLE END");

	}

	protected void sendRouteTableEntry(int routingEntryNo, RouteTableEntry entry)
			throws Exception {

		logger.writeInfo("UPDATE ROUTETABLE START");

		getBacsMessageManager().sendMessage(
				RouteTableMessage.createRouteTableUpdateEntry(address.getFullAddress(),
						routingEntryNo, entry));
		getBacsMessageManager().flushTx();
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}

		logger.writeInfo("UPDATE ROUTETABLE END");

	}

	protected void sendMappingTableRequest() throws Exception {

		logger.writeInfo("REQUEST ROUTETABLE START");

		getBacsMessageManager().sendMessage(
				new MappingTableMessage(address.getFullAddress(), 0, 0));
		getBacsMessageManager().flushTx();
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}

		logger.writeInfo("REQUEST ROUTETABLE END");

	}

	protected void do_work() {

		// The whole iteration holds the monitor, and serviceTx advances only when the parent
		// reports it is not busy.
		synchronized (this) {
			super.do_work();
			if (!isBusy()) {
				serviceTx();
			}
		}
	}

	// ////////////////////////////////////////////////////////////////
	private static final long ROUTE_TABLE_RESPONSE_TIME_MS = 1000 * 5;
	/**
	 * Monitor held by requestSaveRouteTable while it replaces updateRouteTable.
	 */
	private final Object LockUpdateRouteTable = new Object();
	private RouteTable updateRouteTable = null;
	/**
	 * Rows collected during WAIT_TABLE_RESPONSE. It is set to null once delivered or after a
	 * timeout.
	 */
	private RouteTable reportedRouteTable = null;
	private final Object LockRequestRouteTable = new Object();
	private boolean isRequestRouteTable = false;
	/**
	 * Index of the next entry to send during an update; while receiving, it holds the counter of
	 * the last row.
	 */
	int routingEntryNo = 0;
	/**
	 * Row count from the header of the table being received.
	 */
	private int rtsize = 0;

	enum TableType {
		RT_UPDATE, MT_UPDATE, LON_UPDATE
	};

	private void processRT_Entry(RouteTableMessage rtm) {

		// Rows that arrive in any other state are ignored.
		switch (sendingState) {
		case WAIT_TABLE_RESPONSE: {
			routingEntryNo = rtm.counter;

			// Counter 0 is the header: it sets the expected row count and starts a new table if
			// none is being collected.
			if (routingEntryNo == 0) {
				rtsize = rtm.row_count;
				routingEntryNo = 0;
				logger.writeWarning("RX Route Table Size: " + rtsize);
				if (reportedRouteTable == null) {
					reportedRouteTable = new RouteTable();
				}
			}
			if (routingEntryNo > 0) {
				reportedRouteTable.add(new RouteTableEntry(rtm.ch_from,
						rtm.fc_from, rtm.lp_from, rtm.tc_from, rtm.ch_to,
						rtm.lp_to, rtm.zn_to));
				logger.writeWarning("RX Route Table Entry: " + routingEntryNo);
			}
			// Finishes when the counter reaches the header count. For example, with a count of 3,
			// the table is delivered after row 3, and a header count of 0 delivers an empty table
			// at once.
			if (rtm.counter == rtsize) {
				logger.writeWarning("RX Complete Route Table");
				setSendingState(SendingStates.IDLE);
				fireMcCommsUpdateEventRouteTable(reportedRouteTable);
				reportedRouteTable = null;
			}

		}
			break;
		default:
			break;
		}
	}

	public void requestSaveRouteTable(RouteTable routeTable) {
		synchronized (LockUpdateRouteTable) {
			if (updateRouteTable != null) {
				logger.writeWarning("update routing table not null");

				// Mid-send, the state is reset to IDLE, so the next IDLE step restarts the write
				// from the beginning with the new table.
				if ((sendingState == SendingStates.SEND_TABLE_UPDATE)
						|| (sendingState == SendingStates.SEND_TABLE_UPDATE_START)) {
					// cancel the conversation
					setSendingState(SendingStates.IDLE);
					updateRouteTable = routeTable;
				} else if (sendingState == SendingStates.WAIT_TABLE_UPDATE_RESPONSE) {
					setSendingState(SendingStates.IDLE);
					updateRouteTable = routeTable;
				} else {
					updateRouteTable = routeTable;
				}
			} else {
				updateRouteTable = routeTable;
			}
		}
	}

	public void requestRouteTable() {
		setRequestRouteTable(true);
		// Warns when a read is already collecting rows; the new request is still queued.
		if (reportedRouteTable != null)
			logger
					.writeWarning("reported routing table not null while requesting");

	}

	public void mcCommsConnect() {
		super.mcCommsConnect();
		// Resets the timeout base, so time spent before connecting does not count toward a wait.
		timeAtLastStateChange = System.currentTimeMillis();
	}

	private void setRequestRouteTable(boolean isRequestTable) {
		synchronized (LockRequestRouteTable) {
			isRequestRouteTable = isRequestTable;
		}
	}

	/**
	 * Fetches an image from the device web server and returns true only if its lines contain the
	 * JFIF marker. Any I/O or URL error is logged and gives false.
	 */
	private boolean checkEBlockContainsJpg() {
		boolean ret = false;
		{
			URL url = null;
			String address = this.address.getAddress();

			try {
				url = new URL("http://" + address + "/ERickardLogo.jpg");

				try {

					URLConnection uc = url.openConnection();
					uc.setConnectTimeout(5000);
					uc.setReadTimeout(5000);
					Thread thread = new Thread(new InterruptThread(
							Thread.currentThread(), uc));
					thread.start();
					InputStream is = uc.getInputStream();
					BufferedReader br = new BufferedReader(
							new InputStreamReader(is));
					StringBuffer sb = new StringBuffer();
					String data;
					while ((data = br.readLine()) != null) {
						sb.append(data);
					}
					if (sb.length() > 0) {

						int jpegPresent = sb.indexOf("JFIF");

						if (jpegPresent != -1) {
							ret = true;
						}
					}
					br.close();

				} catch (IOException ioe) {
					logger.writeSevere(ioe);
				}
			} catch (MalformedURLException e) {
				logger.writeSevere(e);
			}
		}
		return ret;
	}
	
	public boolean updateConfigFile(){
		return false;
	}

	public void updateFlowCoffFile(byte[] fileData) {
	}

	public String getFlashFilename(){

		// Connections that are not Ethernet get an empty name. Ethernet ones get "M" when the
		// image check passes and "E" otherwise.
		String flashFileName = "";
		if (address.isEthernetConnection()) {
			if (checkEBlockContainsJpg()) {
				flashFileName = "M";
			} else {
				flashFileName = "E";
			}
			logger.writeInfo("Use " + flashFileName + " as filename");
		}
		return flashFileName;
		
	}
	
}
