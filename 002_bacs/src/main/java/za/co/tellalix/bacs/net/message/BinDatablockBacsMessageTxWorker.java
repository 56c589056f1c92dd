/*
 * Drives a single MCU link over UDP by running a polled state machine, and translates a few queued
 * micro messages into UDP frames. Each do_work1 pass forwards one queued message, then keeps the
 * connection alive, releases expired frames and advances serviceTx by one step. Every frame goes
 * through sendMessage into the UdpTxQueueWorker and waitingMcuMsgList, and data-object frames are
 * also tracked in waitingDataObjectList until a response or expiry releases them. The main state
 * and nextState sit above a block sub-state for length, read and write phases and a separate
 * flash-update sub-state. Timers, event listeners and public setters (setNextState,
 * setNextBlockState, setNextFlashUpdateState) only raise flags or return states to IDLE, and
 * serviceTx then acts on them.
 */
package za.co.tellalix.bacs.net.message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.data.MMC;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.bacs.net.hw.udp.Crypt;
import za.co.tellalix.bacs.net.hw.udp.UdpMessage;
import za.co.tellalix.bacs.net.hw.udp.UdpSenderMessage;
import za.co.tellalix.bacs.net.hw.udp.UdpTxQueueWorker;
import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.bacs.net.mlm.McuData;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.tools.LharHttpWorker;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTimer;

/**
 * Sends messages to the mcu over udp (BinDatablockBacs messages) and drives the mcu block data protocol
 * (config, flow coefficients, data, routing table and flash updates) as a state machine.
 */
public class BinDatablockBacsMessageTxWorker extends BacsMessageTxWorker
{
	private static LharLogger logger = new LharLogger(BinDatablockBacsMessageTxWorker.class);

	/**
	 * Used as the HTTP host for block downloads, as the FTP host (the part before ':') for flash
	 * uploads, and as the address in built SDO micro messages.
	 */
	private String srcAddress;

	private UdpTxQueueWorker udpTxWorker; //UDP delivery is NOT guaranteed so we use worker to implement watchdog and retry

	/**
	 * Frame ids cycle through 1..0xffff; getNextFrameId never hands out 0.
	 */
	private static int MAX_FRAME_ID = 0xffff;
	private static int MIN_FRAME_ID = 1;
	/**
	 * Starts at MIN_FRAME_ID - 1, so the first getNextFrameId call returns 1.
	 */
	private int frameId;

	/**
	 * These timestamps start at 0, so the first checkTimeout against any of them reports a timeout
	 * at once.
	 */
	private long lastIdleTimeMs = 0;
	private long lastStatusRequestTimeMs = 0;
	private long lastFlashProgressRequestTimeMs = 0;

	static final long SEC_TO_MS_FACTOR = 1000;
	/**
	 * Passed in every connect message; the connect timer re-raises the connect request every 6000
	 * ms, inside this window.
	 */
	static final int MCU_CLIENT_CONNECT_TIME_SEC = 10;
	/**
	 * Delay before serviceMcuDataRequestTimer raises requestMcuData after the idle status polls
	 * described in serviceTx.
	 */
	static final long MCU_DELAY_AFTER_ROUTINGTABLE_TO_REQUEST_SERVICE_STATUS = 500;
	static final long MCU_IDLE_TIMOUT_MS = 1 * 60 * SEC_TO_MS_FACTOR; //watch dog timeout
	static final long MCU_CHANNEL_STATUS_REQUEST_TIMOUT_MS = 1 * SEC_TO_MS_FACTOR;//check status every second
	static final long MCU_FLASH_PROGRESS_REQUEST_TIMOUT_MS = 1 * SEC_TO_MS_FACTOR;

	static final long MCU_FLASH_REPORT_COMPLETE_TIMOUT_MS = 2 * SEC_TO_MS_FACTOR; //Report compleated after 2s

	
	/**
	 * Default chunk size for block reads and writes until setEncrypt recomputes it from the frame
	 * size and cipher block size.
	 */
	private int maxBlockDataRequestSize = 100;
	private int maxMcuFrameSize;
	private Crypt crypt = null;

	public McuData mcuData;

	/**
	 * Both timers only set a flag under its lock; the work thread acts on the flag later.
	 */
	private LharTimer serviceMcuConnectRequestTimer;
	private LharTimer serviceMcuDataRequestTimer;

	private final Object LockRequestMcuData = new Object();
	private boolean requestMcuData = false;

	private final Object LockRequestMcuConnect = new Object();
	private boolean requestMcuConnect = false;

	private final Object LockFlashUpdateRequested = new Object();
	private boolean flashUpdateRequested = false;

	/**
	 * Per-channel selection copied in initFlashUpdate and sent by sendStartFlashUpdate, so
	 * initFlashUpdate must run first.
	 */
	private Boolean[] channelsToStartFlashUpdate = null;

	/**
	 * For block reads, blockDataLength holds the size reported through setNextBlockState, and
	 * blockDataOffset advances by one chunk per read request. For routing table reads,
	 * blockDataLength is used as the entry index instead.
	 */
	int blockDataLength = 0;
	int blockDataOffset = 0;

	private final Object LockRequestRoutingTable = new Object();
	/**
	 * Byte offset of the next chunk written from blockWriteDataBuffer; reset to 0 after the empty
	 * end-of-data frame.
	 */
	int blockWriteDataOffset = 0;
	private boolean requestRoutingTable = false;


	public enum BlockState {
		REQUEST_LENGTH, WAIT_LENGTH, REQUEST_BLOCK, WAIT_BLOCK, WRITE_BLOCK, WAIT_WRITE
	}

	ByteBuffer blockDataBuffer;

	/**
	 * Filled by updateConfigFile or updateFlowCoffFile and drained chunk by chunk in the
	 * WRITE_BLOCK case of sendMcuBlockRequest.
	 */
	FlashBinFile blockWriteDataBuffer;

	/**
	 * Frames that carry data-object reads or writes; a non-empty list defers routing table reads
	 * in the IDLE case.
	 */
	private List<UdpMessage> waitingDataObjectList; //<UdpMessage>

	/**
	 * Every frame passed to sendMessage, kept until setResponseComplete or expiry removes it.
	 */
	private List<UdpMessage> waitingMcuMsgList; //<UdpMessage>
	/**
	 * Routing table frames built ahead of time by sendRoutingTable and sent one per pass in
	 * WRITE_ROUTING_TABLE.
	 */
	private List<UdpMessage> routingUpdateList; //<UdpMessage>
	/**
	 * Shared with udpTxWorker, which adds frames whose retries ran out;
	 * checkAndClearExpiredTxMessages drains it.
	 */
	private List<UdpSenderMessage> expiredTxMsgList; //<UdpSenderMessage>

	/**
	 * Used only to log flash sub-state changes once.
	 */
	private FlashUpdateState previousFlashUpdateState = FlashUpdateState.IDLE;

	private final Object LockFlashUpdateState = new Object();
	private FlashUpdateState flashUpdateState;
	/**
	 * Sub-state that the flash IDLE case moves into on its next call; IDLE here means nothing is
	 * queued.
	 */
	private FlashUpdateState nextFlashUpdateState;

	private final Object LockBlockState = new Object();
	private BlockState blockState;

	private final Object LockState = new Object();
	private State state;
	/**
	 * Queued main state; serviceTx moves it into state only while state is IDLE, resetting the
	 * block sub-state as it does so.
	 */
	private State nextState;

	//get the whole block file using the http protocol
	private boolean useHttpRequest = false;
	private LharHttpWorker httpWorker = null;

	private int errorCount;

	private int lastDelay;

	/**
	 * Holds the flash image built by sendFlashUpdateMessage and delayFlashUpdateMessage; created
	 * by initFlashUpdate.
	 */
	private FlashBinFile flashbinFile;

	/**
	 * Byte offset of the next flash chunk sent in the WRITE_DATA flash sub-state.
	 */
	int flashReadOffset = 0;

	/**
	 * Volatile so other threads polling hasFlashUploadFailed see an FTP upload error set by
	 * startFlashUpdate.
	 */
	private volatile boolean flashUploadFailed = false;

	private boolean configUpdateRequested;

	private boolean flowCoffUpdateRequested;

	/**
	 * Chooses between streaming the flash image in UDP data-type 6 write frames and uploading it
	 * over FTP in startFlashUpdate.
	 */
	private boolean usingFlashBinFileWrite;
	/**
	 * File names requested over HTTP for data types 2, 7 and 1, chosen by getHttpFileName.
	 */
	private static final String HTTP_CONFIG_FILENAME = "D";
	private static final String HTTP_FLOWCOEF_FILENAME = "C";
	private static final String HTTP_DATA_FILENAME = "mlm.ntw";

	private MyMcuDataUpdateEventListener myMcuDataUpdateEventListener;

	/**
	 * Used only to log the main state once each time it changes.
	 */
	State lastState = State.IDLE;

	/**
	 * Builds all queues and timers but sends nothing; start() begins the connection.
	 */
	public BinDatablockBacsMessageTxWorker(String srcAddress, int id, int maxMcuFrameSize, CommsSender sender,
			McuData mcuData, boolean useHttpRequest, boolean usingFlashBinFileWrite)
	{
		super(BinDatablockBacsMessageTxWorker.class.getSimpleName(), id, sender);
		this.srcAddress = srcAddress;
		this.maxMcuFrameSize = maxMcuFrameSize;
		this.useHttpRequest = useHttpRequest;
		this.usingFlashBinFileWrite = usingFlashBinFileWrite;
		logger.writeInfo("Use Http: "+useHttpRequest);
		this.frameId = MIN_FRAME_ID - 1;
		this.state = State.IDLE;
		this.nextState = State.IDLE;
		this.blockState = BlockState.REQUEST_LENGTH;
		this.flashUpdateState = FlashUpdateState.IDLE;
		this.nextFlashUpdateState = FlashUpdateState.IDLE;
		this.mcuData = mcuData;

		// Copy-on-write lists let loops iterate a snapshot while other threads add and remove,
		// with no ConcurrentModificationException.
		this.waitingDataObjectList = new CopyOnWriteArrayList<UdpMessage>();
		this.waitingMcuMsgList = new CopyOnWriteArrayList<UdpMessage>();
		this.routingUpdateList = new CopyOnWriteArrayList<UdpMessage>();
		this.expiredTxMsgList = new CopyOnWriteArrayList<UdpSenderMessage>();
		// The tx worker gets expiredTxMsgList so it can report frames whose delivery failed back
		// to this class.
		this.udpTxWorker = new UdpTxQueueWorker(id, sender, expiredTxMsgList);

		this.serviceMcuConnectRequestTimer = new LharTimer("Mcu service Connection Timer", new Runnable()
		{
			@Override
			public void run()
			{
				serviceMcuConnectRequest();
			}
		});

		this.serviceMcuDataRequestTimer = new LharTimer("Mcu service Timer", new Runnable()
		{
			@Override
			public void run()
			{
				serviceMcuDataRequest();
			}
		});

		// Sets every state machine to its idle entry point, including the flash entry chosen by
		// usingFlashBinFileWrite.
		resetState();
	}

	@Override
	protected void do_work1()
	{
		try
		{
			// poll may return null; the link is still serviced on a pass with no queued message.
			BacsMessage bacsMessage = (BacsMessage) getQueue().poll();
			synchronized (this)
			{
				if (bacsMessage != null)
				{
					logger.writeInfo("bacsmessage send...");
					try
					{
						// Errors from processBacsMsg, including unsupported message types, are
						// printed here so the link servicing below still runs.
						if (!processBacsMsg(bacsMessage))
							logger.writeInfo("msg not send: " + bacsMessage.deCode(false));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				if (isConnected())
				{
					// Expired frames are cleared and serviceTx runs only once
					// checkAndServiceMcuConnection reports mcuData as connected.
					if (checkAndServiceMcuConnection())
					{
						checkAndClearExpiredTxMessages();
						serviceTx();
					}
				}
				else
				{
					// Expired frames are still released while disconnected so the waiting lists do
					// not keep stale entries.
					checkAndClearExpiredTxMessages();
				}
			}
		}
		catch (InterruptedException e)
		{

		}
	}

	@Override
	protected synchronized void start()
	{
		super.start();
		udpTxWorker.start();
		// Makes the first work pass send a connect message without waiting for the connect timer.
		requestMcuConnect = true; //connect immediately
		updateIdleTime(); //set intial idle time
		resetState(); //set initial state
		super.start();
        // The listener turns route-table requests from mcuData into the requestRoutingTable flag;
        // stop() removes it.
        myMcuDataUpdateEventListener = new MyMcuDataUpdateEventListener();
        mcuData.addMcuDataUpdateEventListener(myMcuDataUpdateEventListener);
	}

	@Override
	protected void stop()
	{
		synchronized (this)
		{
			super.stop();
			mcuData.removeMcuDataUpdateEventListener(myMcuDataUpdateEventListener);
			super.stop();
			// Cancelling both timers stops them from raising connect and data flags after
			// shutdown.
			serviceMcuConnectRequestTimer.cancel();
			serviceMcuDataRequestTimer.cancel();
			waitingMcuMsgList.clear();
			waitingDataObjectList.clear();
			udpTxWorker.stop();
			if (httpWorker != null)
			{
				httpWorker.stop();
				httpWorker = null;
			}
		}

	}

	/**
	 * Example for the size below: maxMcuFrameSize 256 and block size 16 give (256 - 23) / 16 = 14
	 * blocks, 14 * 16 = 224, minus 5 gives 219 bytes per chunk.
	 */
	protected void setEncrypt(Crypt crypt)
	{
		this.crypt = crypt;
		udpTxWorker.setEncrypt(crypt);
		int blockSize = crypt.getBlockSize();
		// largest data payload that still fits a frame in whole cipher blocks
		this.maxBlockDataRequestSize = ((maxMcuFrameSize - 18 - 5) / blockSize) * blockSize
				- 5;
	}

	private void serviceMcuConnectRequest()
	{
		synchronized (LockRequestMcuConnect)
		{
			requestMcuConnect = true;
		}
	}

	private void serviceMcuDataRequest()
	{
		synchronized (LockRequestMcuData)
		{
			if(mcuData.wesDebug)
				logger.writeWarning("|||||||||||||||||||||||||||||||||serviceMcuDataRequest");
			requestMcuData = true;
		}
	}

	/**
	 * Returns true only when strictly more than timeout ms have passed since lastTimeMs; with
	 * lastTimeMs 0 that holds immediately.
	 */
	private boolean checkTimeout(long timeout, long lastTimeMs, String text)
	{
		boolean timout = false;
		if ((System.currentTimeMillis() - lastTimeMs) > timeout)
		{
			timout = true;
			if (mcuData.wesDebug)
			{
				logger.writeWarning(text + " timed out!");
			}
		}
		return timout;
	}

	/**
	 * Consumes one connect request per call. If the idle time has not been refreshed within
	 * MCU_IDLE_TIMOUT_MS, the whole link is reset first. A connect message is then sent and the
	 * timer re-raises the flag after 6000 ms, so connect messages repeat every 6 s as a
	 * keep-alive.
	 */
	private synchronized boolean checkAndServiceMcuConnection()
	{
		if (requestMcuConnect)
		{
			this.requestMcuConnect = false;
			if (checkTimeout(MCU_IDLE_TIMOUT_MS, lastIdleTimeMs, "checkAndServiceMcuConnection"))
			{
				logger.writeWarning("connection idle timeout (" + MCU_IDLE_TIMOUT_MS + "ms) occured, " + "did not reach idle while in state: "
						+ state + ", block state: " + blockState + ", flash update state: " + flashUpdateState + ", request data: "
						+ requestMcuData + " , flash update busy: " + flashUpdateRequested + ", request route table: "
						+ requestRoutingTable + ", route table update list: " + routingUpdateList.size() + ", waiting mcu msg List: "
						+ waitingMcuMsgList.size() + ", waiting Data Object List: " + waitingDataObjectList.size());
				fireConnectionResetEvent(); //i.e. reset our connection!!
			}

			sendMcuConnectMsg(MCU_CLIENT_CONNECT_TIME_SEC);
			serviceMcuConnectRequestTimer.reschedule(6000);
		}
		return mcuData.isConnected();
	}

	/**
	 * For each expired frame, the matching waiting MCU frame is released in the tx worker, and, if
	 * the same frame id is also a data-object frame, that entry is released too. Expired ids with
	 * no waiting MCU frame are only dropped from the list.
	 */
	private void checkAndClearExpiredTxMessages()
	{

		if (expiredTxMsgList.size() > 0)
		{
			logger.writeWarning("expiredTxMsgList size " + expiredTxMsgList.size());
			for (UdpSenderMessage udpSenderMessage : expiredTxMsgList)
			{
				expiredTxMsgList.remove(udpSenderMessage);
				UdpMessage udpMcuMessage = findMcuTxMsg(udpSenderMessage.getFrameId()); //get and free waiting UDP message
				if (udpMcuMessage != null)
				{
					setResponseComplete(udpMcuMessage);

					UdpMessage udpMessage = findDataObjectMcuTxMsg(udpSenderMessage.getFrameId()); //get and free waiting transaction
					if (udpMessage == null)
					{
						logger.writeWarning("frame delivery failed " + udpMcuMessage.toDetailString());
					}
					else
					// Data object
					{
						setDataObjectResponseComplete(udpMessage);
						logger.writeWarning("data oject frame delivery failed " + udpMessage.toDetailString());
					}
				}
			}
		}
	}

	/**
	 * Performs one step per call; waiting states do nothing until another method returns state to
	 * IDLE.
	 */
	private synchronized void serviceTx() throws InterruptedException
	{
		if (mcuData.isConnected())
		{ 
			if (lastState != state)
			{
				if (mcuData.wesDebug)
				{
					logger.writeWarning("^^^^^^^^^^^^^^^^ " + state);
				}
				lastState = state;
			}
			switch (state)
			{
			case IDLE:
			{
				// A queued state always wins over new requests, so handshakes started by
				// fireConnectEvent finish their chain first.
				if (nextState != State.IDLE)
				{
					state = nextState;
					nextState = State.IDLE;
					resetBlockState();
				}
				else
				{
					// Priority: config write, flash update, flow coefficient write, routing table
					// upload, data read, routing table read, then idle polling.
					if(configUpdateRequested)
					{	
						state = State.WRITE_CONFIG;
						// Writes skip the length phase and start sending chunks from
						// blockWriteDataBuffer at once.
						blockState = BlockState.WRITE_BLOCK;
					}
					else if (flashUpdateRequested)
					{
						resetFlashUpdateState();
						state = State.UPDATE_FLASH;
					}
					else if(flowCoffUpdateRequested)
					{
						state = State.WRITE_FLOW_COFF;
						blockState = BlockState.WRITE_BLOCK;
					}
					else if (routingUpdateList.size() > 0)
					{
						// The upload is queued through nextState so it starts on the next pass
						// with a fresh block state; a table read and a data read are requested to
						// follow it.
						nextState = State.WRITE_ROUTING_TABLE;
						requestRoutingTable();
						requestMcuData = true;
					}
					else if (requestMcuData)
					{
						if(mcuData.wesDebug)
							logger.writeWarning("||||||||||||||||||||||||||||requestMcuData == true");
						nextState = State.REQUEST_DATA;
						requestMcuData = false;
					}
					else if (requestRoutingTable)
					{
						// A routing table read waits while data-object frames are still
						// outstanding, and a data read is requested in the meantime.
						if (waitingDataObjectList.size() == 0)
						{
							nextState = State.REQUEST_ROUTING_TABLE;
						}
						else
						{
							requestMcuData = true;
							logger.writeFine("wait to serve route table request, waitingDataObjectList size: " + waitingDataObjectList.size());
						}
					}
					else
					{
						// Only this branch refreshes the idle time, and it is the watchdog in
						// checkAndServiceMcuConnection that reads it.
						updateIdleTime();
						
						// periodically request channel status and progress; once the routing table is known also schedule a data request
						if(checkTimeout(MCU_CHANNEL_STATUS_REQUEST_TIMOUT_MS, lastStatusRequestTimeMs, "case IDLE: else at end" ))
						{
							this.sendChannelStatusAndProgressRequest();
							if(mcuData.routingTableReceived)
							{
								// The counter runs only once a routing table has been received.
								// Polls at 1 s and 2 s raise it to 1 and then 2; at 2 it resets
								// and the data timer raises requestMcuData 500 ms later, so data
								// is read about every second poll.
								channelProgressRequestCount++;
								if (mcuData.wesDebug)
									logger.writeWarning("channelProgresRequestCount=" + channelProgressRequestCount);
								if ( channelProgressRequestCount >1)
								{
									if (mcuData.wesDebug)
										logger.writeWarning("channelProgresRequestCount > 3");
									channelProgressRequestCount = 0;
									serviceMcuDataRequestTimer.reschedule(MCU_DELAY_AFTER_ROUTINGTABLE_TO_REQUEST_SERVICE_STATUS);
								}
								
							}
						}
						
						// Throttles the idle loop when nothing is pending.
						Thread.sleep(50);

					}
				}
			}
				break;
			case REQUEST_SUPPORTED_DATA_TYPES:
			{
				// The handshake from fireConnectEvent chains through nextState: supported types,
				// config, flow coefficients, flash file name, then routing table size. Each step
				// runs once state returns to IDLE.
				state = sendMcuRequestSupportDataTypes();
				nextState = State.READ_CONFIG;
			}
				break;
			// Left only when another method sets state back to IDLE, as setNextState does.
			case WAIT_SUPPORTED_DATA_TYPES:
				break;
			case READ_CONFIG:
			{
				// Stays in READ_CONFIG while the block sub-state runs; sendMcuBlockRequest returns
				// IDLE when an HTTP read completes or the type is unsupported.
				state = sendMcuConfigRequest();
				nextState = State.READ_FLOW_COFF;

			}
				break;
			case READ_FLOW_COFF:
			{
				state = sendMcuFlowCoefRequest();
				nextState = State.READ_FLASH_FILENAME;
			}
				break;
			case WRITE_CONFIG:
			{
				// Writes one chunk of blockWriteDataBuffer per pass until the empty end frame
				// returns IDLE.
				state = sendMcuBlockRequest(2);
			}
				break;
			case READ_FLASH_FILENAME:
			{
				state = this.sendFlashFilenameRequest();
				nextState = State.REQUEST_ROUTING_TABLE_MAX_ENTRIES;
			}
				break;
			case REQUEST_ROUTING_TABLE_MAX_ENTRIES:
			{
				sendBlockLenghtRequest(3); //ask the Mcu for the size of the routing table
				state = State.WAIT_ROUTING_TABLE_MAX_ENTRIES;
				// Requests a data read after the handshake chain ends here.
				requestMcuData = true;
			}
				break;
			case WAIT_ROUTING_TABLE_MAX_ENTRIES:
				break;
			case REQUEST_ROUTING_TABLE:
			{
				state = this.sendMcuRoutingTableRequest();
			}
				break;
			case REQUEST_DATA:
			{
				state = sendMcuDataRequest();

			}
				break;
			// Sets only nextState, so WRITE_DATA itself stays current until something else resets
			// state.
			case WRITE_DATA:
				nextState = State.IDLE;
				break;

			case WRITE_ROUTING_TABLE:
			{
				if (routingUpdateList.size() > 0)
				{
					// Sends queued entries in the order sendRoutingTable built them, entry count
					// first, one per pass.
					sendMcuMessage(routingUpdateList.remove(0));
				}
				else
				// complete!
				{
					setNextState();
				}
			}
				break;
			case UPDATE_FLASH:
			{
				// serviceFlashUpdate keeps returning UPDATE_FLASH until the flash update completes
				// or data type 6 is not supported.
				state = this.serviceFlashUpdate();
				nextState = State.IDLE;
			}
				break;
			case WAIT_WRITE_DATA_ACK:
				break;
			case WRITE_FLOW_COFF:
			{
				state = sendMcuBlockRequest(7);
			}
				break;
			
			// States without a case, such as WAIT_ROUTING_TABLE or WAIT_WRITE_FLASH, end in this
			// exception.
			default:
				throw new IllegalStateException("unhandled state" + state);
			}
		}
	}

	private void updateIdleTime()
	{
		this.lastIdleTimeMs = System.currentTimeMillis();
	}

	private void resetBlockState()
	{
		synchronized (LockBlockState)
		{
			// Reads start by asking for the block length, so a new transfer never reuses an
			// earlier length or offset.
			this.blockState = BlockState.REQUEST_LENGTH;
			blockDataOffset = 0;
			blockDataLength = 0;
		}
	}

	private boolean isReadyForSupportedDataType(int type)
	{
		// Every block request checks this first; unsupported types or a lost connection send the
		// caller back to IDLE.
		return this.mcuData.isConnected() && mcuData.isDataTypeSupported(type);
	}

	private State sendMcuRequestSupportDataTypes()
	{
		sendMcuMessage(UdpMessage.createMcuSupportedDataTypesRequest(getNextFrameId()));
		logger.writeInfo("request supported data types");
		return State.WAIT_SUPPORTED_DATA_TYPES;
	}

	private void sendMcuConnectMsg(int secs)
	{
		int nextFrame = getNextFrameId();
		// Only the first few frame ids are logged so the repeating keep-alive does not flood the
		// log.
		if (nextFrame < 10)
			logger.writeInfo("send mcu connect: " + nextFrame);
		sendMcuMessage(UdpMessage.createMcuConnectMsg(nextFrame, secs));
	}

	/**
	 * Holds LockState so state, nextState and both sub-states are reset together.
	 */
	private void resetState()
	{
		synchronized (LockState)
		{
			this.state = State.IDLE;
			this.nextState = State.IDLE;
			resetBlockState();
			resetFlashUpdateState();
		}
	}

	private void resetFlashUpdateState()
	{
		synchronized (LockFlashUpdateState)
		{
			this.flashUpdateState = FlashUpdateState.IDLE;
			// With UDP file write the image is streamed first, otherwise it was already uploaded
			// over FTP by startFlashUpdate and the update starts at once.
			if (usingFlashBinFileWrite)
			{
				nextFlashUpdateState = FlashUpdateState.WRITE_DATA;
			}
			else
			{
				nextFlashUpdateState = FlashUpdateState.REQUEST_START_UPDATE;
			}
		}
	}

	/**
	 * Returns the tx worker's retry count and zeroes it, so each call reports retries since the
	 * last call.
	 */
	protected int getRetries()
	{
		int retries = udpTxWorker.retries;
		udpTxWorker.retries = 0;
		return retries;
	}

	/**
	 * Queues REQUEST_SUPPORTED_DATA_TYPES so the next IDLE pass starts the handshake chain from a
	 * fresh state.
	 */
	public synchronized void fireConnectEvent()
	{
		resetState(); // stale udp comms can leave the state machine in an odd state, so start afresh
		nextState = State.REQUEST_SUPPORTED_DATA_TYPES;
		if (!mcuData.isConnected())
		{
			logger.writeInfo("connection occurred");
			mcuData.setConnected(true);
		}
	}

	/**
	 * Drops all waiting frames, pending data requests and the flash request. It then refreshes the
	 * idle time so the watchdog does not fire again at once, and raises requestMcuConnect so the
	 * next pass reconnects.
	 */
	public void fireConnectionResetEvent()
	{
		synchronized (state)
		{
			// state needs to be pre-initialised when reconnecting
			logger.writeInfo("connection reset occurred");
			resetState();
			waitingMcuMsgList.clear();
			waitingDataObjectList.clear();
			udpTxWorker.clearTxQueue();
			this.requestMcuData = false;
			serviceMcuDataRequestTimer.stop();

			if (mcuData.isConnected())
			{
				mcuData.setConnected(false);
			}
			mcuData.resetFlashUpdate();
			this.flashUpdateRequested = false;
			updateIdleTime();
			requestMcuConnect = true;
		}
	}

	/**
	 * Returning state to IDLE lets the next serviceTx pass promote nextState or choose a new
	 * request.
	 */
	public void setNextState()
	{
		if(mcuData.wesDebug)
			logger.writeWarning("setNextState State.IDLE");
		synchronized (this)
		{
			state = State.IDLE;

		}
	}

	/**
	 * The flash IDLE case then promotes nextFlashUpdateState on the next serviceFlashUpdate call.
	 */
	public void setNextFlashUpdateState()
	{
		synchronized (LockFlashUpdateState)
		{
			this.flashUpdateState = FlashUpdateState.IDLE;
		}
	}

	/**
	 * Records the length reported for the current block and moves to REQUEST_BLOCK. For routing
	 * table reads this value is the index of the next entry to request.
	 */
	public void setNextBlockState(int blockDataLength)
	{
		synchronized (LockBlockState)
		{

			this.blockState = BlockState.REQUEST_BLOCK;
			this.blockDataLength = blockDataLength;
		}
	}

	/**
	 * Removes the frame from the MCU waiting list and tells the tx worker to stop retrying that
	 * frame id, type and offset.
	 */
	public void setResponseComplete(UdpMessage udpMessage)
	{

		synchronized (waitingMcuMsgList)
		{
			waitingMcuMsgList.remove(udpMessage);
			udpTxWorker.setResponseComplete(udpMessage.getFrameId(), udpMessage.msgType, udpMessage.getOffset());
		}
	}

	/**
	 * Same release as setResponseComplete, for the data-object waiting list.
	 */
	public void setDataObjectResponseComplete(UdpMessage udpMessage)
	{
		synchronized (waitingDataObjectList)
		{
			waitingDataObjectList.remove(udpMessage);
			udpTxWorker.setResponseComplete(udpMessage.getFrameId(), udpMessage.msgType, udpMessage.getOffset());
		}
	}

	public void extendMsgResponseTime(int frameId, int responseTimeout)
	{
		synchronized (udpTxWorker)
		{
			udpTxWorker.extendMsgResponseTime(frameId, responseTimeout);
		}
	}

	/**
	 * Returns the first data-object frame with this id, or null.
	 */
	public UdpMessage findDataObjectMcuTxMsg(int frameId)
	{
		UdpMessage udpMsg = null;
		for (UdpMessage udpMessage : waitingDataObjectList)
		{
			if (udpMessage.getFrameId() == frameId)
			{
				udpMsg = udpMessage;
				break;
			}
		}
		return udpMsg;
	}

	/**
	 * Returns the first waiting MCU frame with this id, or null.
	 */
	public UdpMessage findMcuTxMsg(int frameId)
	{
		UdpMessage udpMsg = null;
		Iterator<UdpMessage> iterator = waitingMcuMsgList.iterator();
		while (iterator.hasNext())
		{
			UdpMessage udpMessage = iterator.next();
			if (udpMessage.getFrameId() == frameId)
			{
				udpMsg = udpMessage;
				break;
			}
		}
		if (mcuData.wesDebug && udpMsg == null)
		{
			String str = "";
			while (iterator.hasNext())
			{
				UdpMessage udpMessage = iterator.next();
				str = str + udpMessage.toDetailString() + " - ";
				logger.writeWarning(".................." + str);
			}
		}
		return udpMsg;
	}

	private State sendMcuConfigRequest()
	{
 		return sendMcuBlockRequest(2);
	}

	private State sendMcuFlowCoefRequest()
	{
		return sendMcuBlockRequest(7);
	}
	
	private State sendMcuDataRequest()
	{
		return sendMcuBlockRequest(1);
	}

	/**
	 * Returns false and sleeps 50 ms while the HTTP worker is still running. Once it is done, more
	 * than 50 bytes are stored as the config block for type 2 or as the data block for type 1.
	 * Shorter reads raise an error event for types other than 2 and 7.
	 */
	private boolean isHttpWorkerComplete(int dataType)
	{
		boolean done = false;
		if (httpWorker != null && httpWorker.isDone())
		{
			byte[] bytes = httpWorker.getBytesRead();
 
			if (bytes != null && bytes.length > 50)
			{
				if (dataType == 2)
				{
					mcuData.setCfgBlock(bytes);
				}
				else if (dataType == 1)
				{
					try
					{
						mcuData.setDataBlock(bytes);
					}	catch (Exception e)
					{
						final String MESSAGE = "Data block set failure";
						// A data block that cannot be applied is reported as a connection error
						// event instead of being thrown to serviceTx.
						getCommsSender().fireConnectionEvent(ConnectionState.Error, MESSAGE);
						logger.writeWarningInSingleLine(MESSAGE, e);
				}
				}
			}
			else
			{
				if (dataType == 2)
				{
					if(useHttpRequest)
					{
						logger.writeWarning("No config file found");
						mcuData.fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.CONFIG_FILE_WRONG,null);
					}
						
				}
				else if (dataType == 7)
				{
					if(useHttpRequest)
					{
					}
				}
				else
				{
					logger.writeWarning("Http Failure - might be connection timeout, errorCount=" + errorCount);
					if (errorCount <= -1)
					{
						errorCount++;
						blockState = BlockState.REQUEST_BLOCK;
						return done;
					}
					getCommsSender().fireConnectionEvent(ConnectionState.Error, "Http Failure");
				}
			}
			done = true;
		}
		else
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
		return done;
	}

	/**
	 * Lets sendMcuBlockRequest log the block type only when it changes.
	 */
	int lastBlockTypeRequested = 0;

	/**
	 * @param blockType
	 * @return next state
	 */
	private State sendMcuBlockRequest(int blockType)
	{

		if (lastBlockTypeRequested != blockType)
		{
			logger.writeInfo(blockType);
			lastBlockTypeRequested = blockType;
		}

		State newState = state;
		if (isReadyForSupportedDataType(blockType))
		{
			switch (blockState)
			{
			case REQUEST_LENGTH:
				logger.writeFine("*** start block request data type: " + blockType);
				sendBlockLenghtRequest(blockType);
				blockState = BlockState.WAIT_LENGTH;
				break;
			case REQUEST_BLOCK:
				if (useHttpRequest)
				{
					// Any earlier download is stopped before a new worker is created for this
					// block type.
					if (httpWorker != null)
					{
						httpWorker.stop();
						httpWorker = null;
					}
					httpWorker = new LharHttpWorker(BinDatablockBacsMessageTxWorker.class.getSimpleName() + " http thread",
							getAddress(), getHttpFileName(blockType), 5000, 5000);
				}
				else
				{
					sendBlockDataReadRequest(blockType);
				}
				blockState = BlockState.WAIT_BLOCK;

				break;
			case WAIT_LENGTH:
				break;
			case WAIT_BLOCK:
				if (useHttpRequest)
				{
					if (isHttpWorkerComplete(blockType))
					{
						httpWorker = null;
						newState = State.IDLE;
					}
				}
				break;
			case WRITE_BLOCK:
				if (!useHttpRequest)
				{

					// Example with a 250-byte buffer and a chunk size of 100: chunks go at offsets
					// 0, 100 and 200 (50 bytes). An empty frame at 250 then marks the end, resets
					// the offset, clears both update flags and returns IDLE.
					byte[] dataBuffer = new byte[maxBlockDataRequestSize];
					int read = blockWriteDataBuffer.read(dataBuffer);
					logger.writeInfo(String.format("max=%d, read=%d", maxBlockDataRequestSize, read));

					if (read > 0)
					{
						if(read != maxBlockDataRequestSize)
						{
							// A short final chunk is trimmed so only the bytes read are sent.
							dataBuffer = Arrays.copyOf(dataBuffer, read);
						}
						UdpMessage udpMessage = UdpMessage.createMcuDataBlockWriteRequest(getNextFrameId(), blockType,
								blockWriteDataOffset, dataBuffer);
						blockWriteDataOffset = blockWriteDataOffset + read;
						waitingDataObjectList.add(udpMessage);
						sendMcuMessage(udpMessage); // global udpsend
						updateIdleTime();
					}
					else //end of file
					{
						UdpMessage udpMessage = UdpMessage.createMcuDataBlockWriteRequest(getNextFrameId(), blockType,
								blockWriteDataOffset, new byte[0]);
						waitingDataObjectList.add(udpMessage);
						sendMcuMessage(udpMessage); // global udpsend
						blockState = BlockState.WAIT_WRITE;
						updateIdleTime();
						blockWriteDataOffset = 0;
						configUpdateRequested = false;
						flowCoffUpdateRequested = false;
						newState = State.IDLE;
					}
				}
				break;
			case WAIT_WRITE:
				break;
			default:
				throw new IllegalStateException("unhandled blockState");
			}
		}
		else
		{
			newState = State.IDLE;
		}
		return newState;
	}

	/**
	 * Entry 0 read first gives the table size as laid out by sendRoutingTable. The length set
	 * through setNextBlockState then becomes the index requested in REQUEST_BLOCK.
	 */
	private State sendMcuRoutingTableRequest() 
	{
		State newState = state;
		if (isReadyForSupportedDataType(3))
		{
			UdpMessage udpMessage = null;
			switch (blockState)
			{

			case REQUEST_LENGTH:
			{
				udpMessage = UdpMessage.createMcuTableEntryReadRequest(getNextFrameId(), 3, 0);
				logger.writeInfo("route table max size (length) request " + udpMessage.toDetailString());
				sendMcuMessage(udpMessage); // global udpsend
				blockDataLength = 0;
				blockDataOffset = 0;
				blockState = BlockState.WAIT_LENGTH;
				// Cleared so the IDLE case does not start another read while this one runs.
				requestRoutingTable = false;
				break;
			}
			case REQUEST_BLOCK:
			{

				udpMessage = UdpMessage.createMcuTableEntryReadRequest(getNextFrameId(), 3, blockDataLength);
				logger.writeInfo("routing entry " + blockDataLength + " request " + udpMessage.toDetailString());
				sendMcuMessage(udpMessage); // global udpsend
				blockState = BlockState.WAIT_BLOCK;
				break;
			}
			case WAIT_LENGTH:
				break;
			case WAIT_BLOCK:
				break;
			default:
				throw new IllegalStateException("unhandled blockState");
			}
		}
		else
		{
			mcuData.routingTableReceived = false; // we no longer have a valid route table
			newState = State.IDLE;
		}
		return newState;
	}

	/**
	 * Zeroes length and offset under the block lock so an earlier transfer's values are not
	 * reused.
	 */
	private void sendBlockLenghtRequest(int dataType)
	{
		sendMcuMessage(UdpMessage.createMcuBlockLengthDataTypeRequest(getNextFrameId(), dataType));
		synchronized (LockBlockState)
		{
			this.blockDataLength = 0;
			blockDataOffset = 0;
		}
	}

	/**
	 * Clamps each request to the chunk size and advances the offset. Example: reported length 250
	 * with chunk size 100 requests 100 bytes at 0 and leaves offset 100. blockDataLength is
	 * overwritten with 100.
	 */
	private void sendBlockDataReadRequest(int dataType)
	{
		try
		{
			synchronized (LockBlockState)
			{
				if (blockDataLength > maxBlockDataRequestSize)
					blockDataLength = maxBlockDataRequestSize;
				sendMcuMessage(UdpMessage.createMcuDataBlockReadRequest(getNextFrameId(), dataType, blockDataOffset, blockDataLength));
				blockDataOffset = blockDataOffset + blockDataLength;
			}
		}
		catch (Exception e)
		{
			logger.writeSevere(e.getMessage(), e);
		}
	}

	/**
	 * The data object offset comes from mcuData's description of the channel, loop and index; a
	 * non-positive offset sends nothing and returns false. A sent request sets local channel
	 * status 4 and forces a status update.
	 */
	protected boolean sendSdoRequest(int channel, int loop, int functionCode, SdoRequest sdoRequest)
	{
		boolean sent = false;
		// get data object offset from data descriptioN
		int dobOffset = mcuData.getDataObjectOffSet(channel, 7, loop, functionCode, sdoRequest.getIndex());
		if (dobOffset > 0)
		{
			UdpMessage udpMessage=null;
			if (sdoRequest.isWrite())
			{
				udpMessage = UdpMessage.createMcuSdoWriteRequest(getNextFrameId(), dobOffset, sdoRequest.getBytesNoHeader());
			}
			else
			{
				udpMessage = UdpMessage.createMcuSdoForcedReadRequest(getNextFrameId(), dobOffset); // sdo forced read
			}
			waitingDataObjectList.add(udpMessage);
			sendMcuMessage(udpMessage); // global udpsend
			mcuData.setLocalChannelStatus(channel, 4);
			mcuData.forceChannelStatusUpdate(channel);
			sent =true;
		}
		return sent;
	}
	
	/**
	 * Only write requests are accepted; they go to loop 0 as a custom micro message tracked as a
	 * data object.
	 */
	protected boolean sendGlobalTypeSdoWriteRequest(int channel, int objectIndex, SdoRequest sdoRequest)
	{
		int loop = 0;
		if (sdoRequest.isWrite())
		{
			MicroMessage microMessage = MicroMessage.createMMSdoRequest(getAddress(), channel, loop, objectIndex, 0,
					sdoRequest.toIntArray(Sdo.CMD_WRITE_NO_RESPONSE));
			UdpMessage udpMessage = UdpMessage.createMcuCustomMicroMsg(getNextFrameId(), channel, microMessage.getBytesNoHeader());
			waitingDataObjectList.add(udpMessage);
			logger.writeWarning("send global type SdoWriteRequest : " + microMessage.getInfo());
			sendMcuMessage(udpMessage); // global udpsend
			mcuData.forceChannelStatusUpdate(channel);
		}
		else
		{
			throw new IllegalArgumentException("only writeable sdo request data object supported");
		}
		return true;
	}

	/**
	 * Reads the first 8 bytes of data type 1 only once a block length has been set. The timestamp
	 * is updated even when nothing is sent, which keeps the one-second poll interval.
	 */
	private void sendChannelStatusAndProgressRequest()
	{
		if (isReadyForSupportedDataType(1))
		{
			synchronized (LockBlockState)
			{
				if (blockDataLength > 0)
				{
					UdpMessage udpMessage = UdpMessage.createMcuDataBlockReadRequest(getNextFrameId(), 1, 0, 8);
					waitingDataObjectList.add(udpMessage);
					sendMcuMessage(udpMessage);
				}
			}
		}
		else
		{
			int count = 5;
			count++;
		}
		lastStatusRequestTimeMs = System.currentTimeMillis();
	}

	/**
	 * Marks the loop with status 3 both in mcuData and in the MCU data block.
	 */
	protected synchronized boolean startSync(int loop)
	{
		mcuData.startSync(loop);
		mcuData.setLocalChannelStatus(loop, 3);
		return sendChannelStatusWriteRequest(loop, 3);
	}
	
	protected synchronized boolean startAutoSync(int loop)
	{
		mcuData.startAutoSync(loop);
		// The next IDLE pass reads the data block.
		requestMcuData =true;
		return true;
	}

	/**
	 * Each loop's 2-byte entry sits at loop * 2; for example loop 2 writes status and progress at
	 * offsets 4 and 5.
	 */
	private boolean sendChannelStatusWriteRequest(int loop, int status)
	{
		boolean sent = false;
		if (isReadyForSupportedDataType(1))
		{
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.put((byte) (status & 0xff));
			buffer.put((byte) (mcuData.getProgress(loop) & 0xff));
			// each loop has a 2 byte status/progress entry at the start of the data block
			UdpMessage udpMessage = UdpMessage.createMcuDataBlockWriteRequest(getNextFrameId(), 1, 0 + (loop * 2),
					buffer.array());
			waitingDataObjectList.add(udpMessage);
			sendMcuMessage(udpMessage); // global udpsend
			sent = true;
		}
		return sent;
	}

	protected void requestRoutingTable()
	{
		synchronized (LockRequestRoutingTable)
		{
			this.requestRoutingTable = true;
		}
	}

	/**
	 * Builds every frame now, each with its own frame id, and queues them in routingUpdateList.
	 * serviceTx sends them later in WRITE_ROUTING_TABLE. Example: 3 entries give 4 frames, at
	 * offsets 0 (count) and 1 to 3.
	 */
	protected boolean sendRoutingTable(RouteTable routeTable)
	{
		// entry 0 holds the number of entries
		int offset = 0;
		ByteBuffer entryCount = ByteBuffer.allocate(2);
		entryCount.order(ByteOrder.BIG_ENDIAN);
		entryCount.putShort((short) routeTable.size());
		routingUpdateList.add(UdpMessage.createMcuRoutingTableEntryWriteRequest(getNextFrameId(), offset, entryCount.array()));

		ByteBuffer buffer = ByteBuffer.allocate(6); // all messages are 6 bytes , just change the offset and resend

		for (int b = 0; b < routeTable.size(); b++) // zero based
		{
			RouteTableEntry entry = routeTable.get(b);
			offset = b + 1;

			buffer.position(0);

			buffer.put((byte) entry.from.channel);
			buffer.put(MMC.getFunctionCodeLoop(entry.from.functionCode, entry.from.loop));
			// The type code goes into the upper four bits of the third byte.
			buffer.put((byte) (entry.from.typeCode << 4));

			buffer.put((byte) entry.to.channel);
			buffer.put((byte) entry.to.loop);
			buffer.put((byte) entry.to.zone);

			routingUpdateList.add(UdpMessage.createMcuRoutingTableEntryWriteRequest(getNextFrameId(), offset, buffer.array()));
		}
		return true;
	}

	/**
	 * Send errors are logged and not thrown, so state machine callers continue as if queued.
	 */
	private void sendMcuMessage(UdpMessage udpMessage)
	{
		try
		{
			sendMessage(udpMessage);
		}
		catch (Exception e)
		{
			logger.writeWarningInSingleLine(e);
		}
	}

	/**
	 * Only message type 0 micro messages that are reset-sync, flash update, lock or unlock
	 * commands are forwarded, as custom micro frames on their channel. Anything else throws, and
	 * do_work1 prints it.
	 */
	private boolean processBacsMsg(BacsMessage bacsMessage) throws Exception
	{
		boolean success = false;
		switch (bacsMessage.getMsgType())
		{
		case 0:
			MicroMessage microMessage = (MicroMessage) bacsMessage;
			if (microMessage.isResetSyncCmd(false))
			{
				logger.writeInfo("RESET send on channel " + microMessage.getChannelId());
				UdpMessage udpMessage = UdpMessage.createMcuCustomMicroMsg(getNextFrameId(), microMessage.getChannelId(),
						microMessage.getBytesNoHeader());
				sendMcuMessage(udpMessage);
				success = true;
			}
			else if (microMessage.isFlashUpdateMsg())
			{
				logger.writeInfo("send flash update on channel " + microMessage.getChannelId());
				UdpMessage udpMessage = UdpMessage.createMcuCustomMicroMsg(getNextFrameId(), microMessage.getChannelId(),
						microMessage.getBytesNoHeader());
				sendMcuMessage(udpMessage);
				success = true;
			}
			else if (microMessage.isCommandLock())
			{
				logger.writeInfo("send network lock on channel " + microMessage.getChannelId());
				UdpMessage udpMessage = UdpMessage.createMcuCustomMicroMsg(getNextFrameId(), microMessage.getChannelId(),
						microMessage.getBytesNoHeader());
				sendMcuMessage(udpMessage);
				success = true;
			}
			else if (microMessage.isCommandUnLock())
			{
				logger.writeInfo("send network unlock on channel " + microMessage.getChannelId());
				UdpMessage udpMessage = UdpMessage.createMcuCustomMicroMsg(getNextFrameId(), microMessage.getChannelId(),
						microMessage.getBytesNoHeader());
				sendMcuMessage(udpMessage);
				success = true;
			}
			else
			{
				throw new Exception("command not handled via MicroMessage, should use SDO's if possible " + microMessage.getInfo());
			}

			break;

		default:
			throw new Exception("bacs message not handled " + bacsMessage.getInfo());
		}
		return success;
	}

	/**
	 * Example: after 0xffff, the increment gives 0x10000, the mask gives 0, and the id resets to
	 * 1.
	 */
	private int getNextFrameId()
	{
		this.frameId++;
		frameId = frameId & 0xffff; //ensure 2 bytes
		if (frameId > MAX_FRAME_ID || frameId <= 0)
			frameId = MIN_FRAME_ID;
		return frameId;
	}

	private Crypt getCrypt()
	{
		return crypt;
	}

	/**
	 * Every frame is both queued for retried delivery and recorded as waiting, so a response or
	 * expiry can release it.
	 */
	private synchronized void sendMessage(UdpMessage udpMessage) throws Exception
	{
		udpTxWorker.addToQueue(udpMessage);
		waitingMcuMsgList.add(udpMessage);
	}

	private int getOffsetRam(MicroMessage microMessage)
	{
		return -1;
	}

	private long getCrcErrorCount()
	{
		long crcErrorCount = 0;
		return crcErrorCount;
	}

	private void resetCrcErrorCount()
	{

	}

	private int getChanelCount()
	{
		return 4;
	}

	
	/**
	 * Options 0 through 2 of requestFlashInfo are the file name, update state and progress, going
	 * by its three callers. The request is sent from either starting block state and then waits
	 * until state returns to IDLE.
	 */
	private State sendFlashFilenameRequest()
	{
		State newState = state;
		if (isReadyForSupportedDataType(6))
		{
			switch (blockState)
			{
			case REQUEST_LENGTH:
			case REQUEST_BLOCK:
				requestFlashInfo(0);
				logger.writeInfo("request flash filename");
				blockState = BlockState.WAIT_BLOCK;
				break;

			case WAIT_BLOCK:
				break;

			default:
				throw new IllegalStateException("unhandled blockState");
			}
		}
		else
		{
			newState = State.IDLE;
		}

		return newState;
	}

	/**
	 * Sends a status poll only once the one-second status interval has passed.
	 */
	private void checkChannelStatusRequest()
	{
		if (checkTimeout(MCU_CHANNEL_STATUS_REQUEST_TIMOUT_MS, lastStatusRequestTimeMs, "checkChannelStatusRequest"))
		{
			sendChannelStatusAndProgressRequest();
		}
	}

	/**
	 * Over UDP, WRITE_DATA sends one chunk, then waits in WAIT_DATA until setNextFlashUpdateState
	 * lets IDLE promote the next step. After the empty end frame comes REQUEST_START_UPDATE, then
	 * alternating progress and state polls while mcuData reports busy. Two seconds after the last
	 * progress request, Done is fired and IDLE is returned.
	 */
	private State serviceFlashUpdate() throws InterruptedException
	{
		State newState = state;
		if (isReadyForSupportedDataType(6))
		{
			if (previousFlashUpdateState != flashUpdateState)
			{
				logger.writeInfo("flash update state: " + flashUpdateState);
				previousFlashUpdateState = flashUpdateState;
			}
			switch (flashUpdateState)
			{
			case IDLE:
				checkChannelStatusRequest();
				// Promotion happens only here, so each step waits for setNextFlashUpdateState or
				// resetFlashUpdateState.
				if (nextFlashUpdateState != FlashUpdateState.IDLE)
				{
					flashUpdateState = nextFlashUpdateState;
					nextFlashUpdateState = FlashUpdateState.IDLE;
				}
				break;
				
			case WRITE_DATA:
				
					byte[] dataBuffer = new byte[maxBlockDataRequestSize];
					int read;
					if ((read = flashbinFile.read(dataBuffer)) > 0)
					{
						if(read != maxBlockDataRequestSize)
						{
							dataBuffer = Arrays.copyOf(dataBuffer, read);
						}
						UdpMessage udpMessage = UdpMessage.createMcuDataBlockWriteRequest(getNextFrameId(), 6,
								flashReadOffset, dataBuffer);
						flashReadOffset += read;
						logger.writeWarning("Write flash data " + read + "new offset " + flashReadOffset);
						waitingDataObjectList.add(udpMessage);
						sendMcuMessage(udpMessage);
						flashUpdateState = FlashUpdateState.WAIT_DATA;
						nextFlashUpdateState = FlashUpdateState.WRITE_DATA;
						updateIdleTime();
					}
					else  //end of file
					{
						UdpMessage udpMessage = UdpMessage.createMcuDataBlockWriteRequest(getNextFrameId(), 6,
								flashReadOffset, new byte[0]);

						waitingDataObjectList.add(udpMessage);
						sendMcuMessage(udpMessage); // global udpsend
						flashUpdateState = FlashUpdateState.WAIT_DATA;
						nextFlashUpdateState = FlashUpdateState.REQUEST_START_UPDATE;
						updateIdleTime();
						logger.writeWarning("Write flash data 0");
					}
					break;

			case WAIT_DATA:
				break;

			case REQUEST_START_UPDATE:
				mcuData.startFlashUpdate();

				sendStartFlashUpdate();  
				flashUpdateState = FlashUpdateState.WAIT_START_UPDATE; 
				nextFlashUpdateState = FlashUpdateState.REQUEST_UPDATE_PROGRESS; 
				updateIdleTime();
				break;

			case REQUEST_UPDATE_PROGRESS:

				// Progress is polled at most once per second.
				if (checkTimeout(MCU_FLASH_PROGRESS_REQUEST_TIMOUT_MS, lastFlashProgressRequestTimeMs, "REQUEST_UPDATE_PROGRESS"))
				{
					this.sendFlashUpdateProgressRequest();
					flashUpdateState = FlashUpdateState.WAIT_UPDATE_PROGRESS;
					nextFlashUpdateState = FlashUpdateState.REQUEST_START_STATUS;
					updateIdleTime();
				}
				break;

			case REQUEST_START_STATUS:
				if (mcuData.isFlashUpdateBusy())
				{
					sendFlashUpdateStateRequest();
					flashUpdateState = FlashUpdateState.WAIT_START_STATUS; 
					nextFlashUpdateState = FlashUpdateState.REQUEST_UPDATE_PROGRESS;
				}
				else
				{
					// Once mcuData no longer reports busy, completion is reported after
					// MCU_FLASH_REPORT_COMPLETE_TIMOUT_MS.
					flashUpdateState = FlashUpdateState.WAIT_UPDATE_COMPLETE_TIMEOUT;
					nextFlashUpdateState = FlashUpdateState.IDLE;
				}
				updateIdleTime();
				break;

			case WAIT_UPDATE_COMPLETE_TIMEOUT:
				checkChannelStatusRequest();
				if (checkTimeout(MCU_FLASH_REPORT_COMPLETE_TIMOUT_MS, lastFlashProgressRequestTimeMs, "WAIT_UPDATE_COMPLETE_TIMEOUT"))
				{
					flashUpdateState = FlashUpdateState.IDLE;
					fireStatusUpdateEvent(UpdateEventSource.UpdateEvent.UpdateEventSubType.Done,
							FlashUpdateState.WAIT_UPDATE_COMPLETE_TIMEOUT.toString());
					// Clearing the flag stops the IDLE case of serviceTx from entering
					// UPDATE_FLASH again.
					this.flashUpdateRequested = false;
					newState = State.IDLE;
					logger.writeWarning("flash update complete");
				}
				break;

			case WAIT_START_UPDATE:
			case WAIT_START_STATUS:
			case WAIT_UPDATE_PROGRESS:
				checkChannelStatusRequest();
				break;

			default:
				throw new IllegalStateException("unhandled flashUpdateState");
			}

			Thread.sleep(200); //need to keep flooding channel status request
		}
		else
		{
			newState = State.IDLE;
		}
		return newState;
	}

	/**
	 * Its timestamp both throttles progress polls and starts the completion wait.
	 */
	private void sendFlashUpdateProgressRequest()
	{
		requestFlashInfo(2);
		lastFlashProgressRequestTimeMs = System.currentTimeMillis();
	}

	private void sendFlashUpdateStateRequest()
	{
		requestFlashInfo(1);
	}

	@Override
	protected void startFlashUpdate()
	{
		// Runs once until flashUpdateRequested is cleared by completion or a connection reset.
		// Without UDP file write, the image is streamed byte by byte to the host part of the
		// address before ':'. Upload errors are printed; after an I/O error the update is not
		// flagged as requested.
		if (!this.flashUpdateRequested)
		{
			if(!usingFlashBinFileWrite)
			{
				try
				{
					URL url = new URL("ftp://" +getAddress().split(":")[0] + "/J");
					logger.writeInfo("Use J as flash file to ftp");
					URLConnection c = url.openConnection();
					c.setConnectTimeout(5000);
					c.setReadTimeout(5000);
					OutputStream  outputStream = c.getOutputStream();
					int write;
					while(true)
					{
						if((write = flashbinFile.read()) >=0)
						{
							outputStream.write(write);
						}
						else
						{
							outputStream.close();
							break;
						}
					}
				}
				catch (MalformedURLException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					flashUploadFailed = true;
					return;
				}
			}
			// serviceTx sees this flag in its IDLE case and enters UPDATE_FLASH.
			this.flashUpdateRequested = true;
			logger.writeWarning("flash update start");
		}
	}

	public boolean hasFlashUploadFailed()
	{
		return flashUploadFailed;
	}

	/**
	 * Uses the channel selection copied by initFlashUpdate.
	 */
	private synchronized void sendStartFlashUpdate()
	{
		
		UdpMessage udpMessage = UdpMessage.createMcuFlashTableStartUpdate(getNextFrameId(), channelsToStartFlashUpdate);
		logger.writeWarning("send start flash update : " + udpMessage.toDetailString());
		try
		{
			sendMessage(udpMessage);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean requestFlashInfo(int option)
	{
		boolean sent = false;
		if (isReadyForSupportedDataType(6))
		{
			synchronized (this)
			{
				UdpMessage udpMessage = UdpMessage.createMcuTableEntryReadRequest(getNextFrameId(), 6,
						option);

				try
				{
					sendMessage(udpMessage);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return sent;
	}

	/**
	 * Only data types 1, 2 and 7 have file names; any other type throws.
	 */
	public static String getHttpFileName(int dataType)
	{
		String fileName = "";
		switch (dataType)
		{
		case 1:
			fileName = HTTP_DATA_FILENAME;
			break;
		case 2:
			fileName = HTTP_CONFIG_FILENAME;
			break;
		case 7:
			fileName = HTTP_FLOWCOEF_FILENAME;
			break;
		default:
			throw new IllegalStateException("No file name for data type " + dataType);		
		}
		return fileName;
	}

	protected void setHttp(boolean useHttp)
	{
		this.useHttpRequest = useHttp;
	}

	/**
	 * Logs the pending work on each call and reports empty in IDLE or REQUEST_DATA.
	 */
	@Override
	protected synchronized boolean isTxEmpty()
	{
		logger.writeWarning("state: " + state + ", request data: " + requestMcuData + " , flash update busy: "
				+ flashUpdateRequested + ", request route table: " + requestRoutingTable + ", route table update list: "
				+ routingUpdateList.size() + ", waiting mcu msg List: " + waitingMcuMsgList.size() + ", waiting Data Object List: "
				+ waitingDataObjectList.size());
		return state.equals(State.IDLE) || state.equals(State.REQUEST_DATA);
	}

	@Override
	protected boolean isFlashUpdateComplete()
	{
		// Complete means the main state has left UPDATE_FLASH and no flash update is flagged.
		return !state.equals(State.UPDATE_FLASH) && this.flashUpdateRequested == false;
	}

	/**
	 * @return the mcuData
	 */
	private McuData getMcudata()
	{
		return mcuData;
	}

	/**
	 * @return the srcAddress
	 */
	private String getAddress()
	{
		return srcAddress;
	}

	/**
	 * Flash update sub-states driven by serviceFlashUpdate; WAIT_ states wait for
	 * setNextFlashUpdateState.
	 */
	public enum FlashUpdateState {
		IDLE, WRITE_DATA, WAIT_DATA, REQUEST_START_UPDATE, WAIT_START_UPDATE, REQUEST_UPDATE_PROGRESS, WAIT_UPDATE_PROGRESS,
		REQUEST_START_STATUS, WAIT_START_STATUS, WAIT_UPDATE_COMPLETE_TIMEOUT
	}

	/**
	 * Main states driven by serviceTx; WAIT_ states wait for setNextState or a reset.
	 */
	public enum State {
		IDLE, REQUEST_SUPPORTED_DATA_TYPES, WAIT_SUPPORTED_DATA_TYPES, READ_CONFIG, WRITE_CONFIG, REQUEST_ROUTING_TABLE_MAX_ENTRIES, WAIT_ROUTING_TABLE_MAX_ENTRIES, 
		REQUEST_ROUTING_TABLE, WAIT_ROUTING_TABLE, REQUEST_DATA, WAIT_REQUESTED_DATA, WRITE_DATA, WAIT_WRITE_DATA_ACK, WRITE_ROUTING_TABLE, WAIT_WRITE_ROUTING_TABLE,
		READ_FLASH_FILENAME, UPDATE_FLASH, WAIT_WRITE_FLASH 
		,READ_FLOW_COFF
		,WRITE_FLOW_COFF
	}
	
	
	/**
	 * Appends the message to the flash image; nothing is sent until the image is streamed or
	 * uploaded.
	 */
	@Override
	protected boolean sendFlashUpdateMessage(BacsMessage bacsMessage)
	{
		flashbinFile.write((MicroMessage) bacsMessage);
		
		return false;
	}

	/**
	 * Example: 2000 ms gives 2000 / 8.192 = 244 ticks; 244 * 8.192 is below 2000, so it becomes
	 * 245. That is split into SDO requests of 190 and 55 ticks, each appended to the flash image.
	 */
	@Override
	protected boolean delayFlashUpdateMessage(int delayMs, boolean useTimer)
	{

		final double FLASH_TIMER_MS = 8.192;
		int delayCount = (int) (delayMs / FLASH_TIMER_MS); //1 tick = 8.192ms firmware
		if (delayCount * 8.192 < delayMs)
			delayCount++;

		while (delayCount > 0)
		{
			int countFor140 = 0;
			if (delayCount > 190)
			{
				countFor140 = 190;
				delayCount = delayCount - countFor140;
			}
			else
			{
				countFor140 = delayCount;
				delayCount = 0;
			}
			int[] sdoRequest = new int[] { 1, 200, countFor140 };
			MicroMessage microMessage = MicroMessage.createMMSdoRequest(getAddress(), 0, 0, 14, 1,
					sdoRequest);
			if (useTimer)
			{
				microMessage.setEndOfBatch();
			}
			flashbinFile.write(microMessage);
		}

		return false;
	}
	
	/**
	 * Must run before flash messages are added, because it creates the image buffer of the given
	 * size and resets the offset and failure flag.
	 */
	protected void initFlashUpdate(Boolean[] loopEnum, int size)
	{
		this.flashbinFile = new FlashBinFile(size);
		flashReadOffset = 0;
		flashUploadFailed = false;
		logger.writeWarning("flash update start requested for channels: " + Arrays.toString(loopEnum));
		channelsToStartFlashUpdate = new Boolean[loopEnum.length];
		System.arraycopy(loopEnum, 0, channelsToStartFlashUpdate, 0, loopEnum.length);
	}

	/**
	 * Synchronized like serviceTx, so the flag and the filled buffer appear together to the state
	 * machine.
	 */
	protected synchronized boolean updateConfigFile() 
	{
		configUpdateRequested = true;
		blockWriteDataBuffer = new FlashBinFile(McuData.getConfigBlockBytes(SdoHelper.getMlmDataDescription()).length);
		blockWriteDataBuffer.write(McuData.getConfigBlockBytes(SdoHelper.getMlmDataDescription()));
		logger.writeWarning("Update Config file   ---   ---  ---");
		return true;
	}

	/**
	 * Queues the bytes for a data type 7 block write on the next IDLE pass.
	 */
	protected synchronized void updateFlowCoffFile(byte[] bytes)
	{
		flowCoffUpdateRequested = true;
		blockWriteDataBuffer = new FlashBinFile(bytes.length);
		blockWriteDataBuffer.write(bytes);
	}

	public boolean isUseHttpRequest()
	{
		return useHttpRequest;
	}
	
	/**
	 * Turns route-table requests from mcuData into the requestRoutingTable flag read by serviceTx.
	 */
	class MyMcuDataUpdateEventListener implements McuDataUpdateEventListener
	{
		@Override
		public void mcuDataUpdateEventDoRequestRouteTable()
		{
			requestRoutingTable();
		}
		
	}

	/**
	 * Counts idle status polls after the routing table arrives; reset each time a data request is
	 * scheduled.
	 */
	private int channelProgressRequestCount = 0;
	
}
