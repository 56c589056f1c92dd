/*
 * Keeps a host-side copy of an MCU's state and turns it into listener events: the config block
 * that lays out its data block, the data block itself, per-channel sync status and progress, flash
 * update state and the route table. setCfgBlock must run first, because it fills configEntryList
 * and typeCodeStartIndexList, which every offset calculation uses. setDataBlock then stores a full
 * data block and setDataBlockObject patches single objects in it. Each object is found by config
 * index, channel (0 to 3) and id (1 to 15, or only 1 for type code 0), and createDataObjectEvent
 * decodes it into a PDO, SDO or custom object for the McCommsManager listeners. SDO events are
 * remembered so unchanged SDOs are not reported twice, and a requested channel sync holds back
 * that channel's reports until the status bytes at the front of the data block show the sync has
 * begun.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.McuUtils.Configuration;
import za.co.tellalix.bacs.net.data.Cdo;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectCodingException;
import za.co.tellalix.bacs.net.data.DataObjectCreator;
import za.co.tellalix.bacs.net.data.DataObjectList;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.MMC;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.NodeTypeDef;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.Udo;
import za.co.tellalix.bacs.net.event.DataObjectEvent;
import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.hw.udp.HwResetWorker;
import za.co.tellalix.bacs.net.hw.udp.UdpMessage;
import za.co.tellalix.bacs.net.message.BacsMessage;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.message.McuConfigEntry;
import za.co.tellalix.bacs.net.message.McuDataUpdateEventListener;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.tools.LharByteConverter;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

/**
 * Many methods are synchronized on the instance, while the channel, block-state and flash arrays
 * also serve as their own locks, so a change that touches one of those arrays should take the same
 * lock its neighbouring code takes.
 */
public class McuData {

    /**
     * Names are in the same order as the SYNC_* numbers 0 to 16, with INVALID_STATE at position
     * 17; getStateString picks them by position, so inserting or reordering a name changes every
     * state string after it.
     */
    public enum ChannelStateShort {

        CLEAR_DATA, INIT, CAPTUREPOLLS, MARK_SDOS, MASTERSTOP, SEND_SDOS, WAIT_SDOS, MSTRSTART, COMPLETE, U_MSTRSTOP, U_SEND_SDOS, U_WAIT_SDOS, U_MSTRSTART, DONE_FAIL, DONE_OK, WAIT_MSTR_STOP, U_WAIT_MSTR_STOP, INVALID_STATE
    }

    private static LharLogger logger = new LharLogger(McuData.class);

    /**
     * All four listener lists are CopyOnWriteArrayList, so the fire methods iterate over a
     * snapshot and a listener may add or remove listeners from inside a callback without a
     * ConcurrentModificationException.
     */
    private final List<McCommsManager.McCommsUpdateEventListener> mcCommsEventListeners = new CopyOnWriteArrayList<>();

    private final List<McCommsChannel.McCommsChannelUpdateEventListener> mcCommsChannelEventListeners = new CopyOnWriteArrayList<>();

    private final List<FlashUpdateEventListener> flashUpdateEventListeners = new CopyOnWriteArrayList<>();

    private final List<McuDataUpdateEventListener> mcuDataUpdateEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Count of config entries parsed by setCfgBlock, computed as (block length - 68) / 4; the
     * scanning loops use getNumberOfConfigEntries instead.
     */
    private int configEntries = 0;

    /**
     * Null until setCfgBlock parses a block longer than 68 bytes; each parse replaces it with a
     * new list, and getConfigEntry locks on whichever list object is current.
     */
    private List<McuConfigEntry> configEntryList = null;

    /**
     * For each of the 16 type codes, the config entry number where its entries begin, copied from
     * bytes 4 to 67 of the config block; getDataObjectOffSet starts its search here.
     */
    private int[] typeCodeStartIndexList = null;

    /**
     * Private copy of the last full block given to setDataBlock; setDataBlockObject writes single
     * objects into it in place, so setDataBlock has to have run first, and every offset computed
     * from the config entries must lie inside it.
     */
    private byte[] dataBlock = null;

    /**
     * SDO events remembered across data block updates, so addOrUpdateSdoEvent can tell new or
     * changed SDOs from repeats; events with state SDO_VOID are never stored.
     */
    private List<DataObjectEvent> sdoDataObjectEventList = null;

    /**
     * 61 zone slots, indexed 0 to 60, each rebuilt by initData with its own index and an empty
     * serial.
     */
    private ZoneData[] zonetable = null;

    private final Object LockConnecting = new Object();

    private boolean connecting = false;

    private final Object LockConnected = new Object();

    private boolean connected = false;

    public static final int TYPE_CODE_NOT_FOUND = -1;

    /**
     * Config index 1 holds the custom micro message entry (type code 0, SDO index 2) that
     * buildConfigBlockBytes writes second; setDataBlock starts scanning at
     * CONFIG_INDEX_DATA_START, past both type code 0 entries.
     */
    public static final int CONFIG_INDEX_CUSTOM_MICRO_MSG_SDO_INDEX = 1;

    public static final int CONFIG_INDEX_DATA_START = CONFIG_INDEX_CUSTOM_MICRO_MSG_SDO_INDEX + 1;

    public static final int CUSTOM_MICRO_MSG_SDO_INDEX = 2;

    public static final int TYPE_CUSTOM_CHANNEL_DATA = 0;

    // values to be used in get/setSupportedDataTypes
    public static final int DATA_NOT_AVAILABLE = -1;

    /**
     * Block states kept in supported_blocks, one per MCU_BLOCK_TYPES entry: DATA_NOT_AVAILABLE
     * (-1) means unsupported, REQUEST_REQUIRED (0) is set by setSupportedDataTypes, and DATA_VALID
     * (2) is set once the config or data block has been stored; isActiveData treats any value of 0
     * or more as supported.
     */
    public static final int REQUEST_REQUIRED = 0;

    public static final int RESPONSE_PENDING = 1;

    public static final int DATA_VALID = 2;

    public static final int TIMED_OUT = 3;

    static final long MCU_CONFIG_FILE_TIMOUT_MS = 10000;

    /**
     * Per type code flag for SDO types seen in setDataBlock: a type code is entered as false the
     * first time one of its SDOs is decoded, and getNextSetDataBlockActiveType flips entries to
     * true one at a time.
     */
    HashMap<Integer, Boolean> typeActive = new HashMap<Integer, Boolean>();

    /**
     * Indexed by the raw SDO status byte, 0 to 10; translateSdoStateToDataObjectState gives
     * INVALID for any other value, including negative bytes.
     */
    private static DataObjectState[] sdoStateToDataObjectState = {DataObjectState.SDO_VOID, // this has no equivalent, makes sure array doesn't overflow
    DataObjectState.SDO_TIMEOUT, DataObjectState.SDO_R_RQ, DataObjectState.SDO_R_RQ_PEN, DataObjectState.SDO_VALID, DataObjectState.SDO_W_RQ, DataObjectState.SDO_W_RQ_PEN, DataObjectState.SDO_W_RQ_GL, DataObjectState.SDO_W_RQ_GL_PEN, DataObjectState.SDO_W_RQ_GT, DataObjectState.SDO_W_RQ_GT_PEN};

    public static final int ISSYNC_INACTIVE = 0;

    public static final int ISSYNC_UNSYNCED = 1;

    public static final int ISSYNC_BUSY_UPDATE = 2;

    public static final int ISSYNC_SYNCED = 3;

    public static final int MIN_SYNC_STATE = 0;

    public static final int SYNC_CLEAR_DATA = 0;

    public static final int SYNC_INIT = 1;

    public static final int SYNC_CAPTURE_POLLS = 2;

    public static final int SYNC_MARK_SDOS = 3;

    public static final int SYNC_MASTERSTOP = 4;

    public static final int SYNC_SEND_SDOS = 5;

    public static final int SYNC_WAIT_SDOS = 6;

    public static final int SYNC_MASTERSTART = 7;

    public static final int SYNC_COMPLETE = 8;

    public static final int SYNC_U_MASTERSTOP = 9;

    public static final int SYNC_U_SEND_SDOS = 10;

    public static final int SYNC_U_WAIT_SDOS = 11;

    public static final int SYNC_U_MASTERSTART = 12;

    public static final int SYNC_DONE_FAIL = 13;

    public static final int SYNC_DONE_OK = 14;

    public static final int SYNC_WAIT_MASTER_STOP = 15;

    public static final int SYNC_U_WAIT_MASTER_STOP = 16;

    public static final int MAX_SYNC_STATE = 16;

    /**
     * Indexed by SYNC_* state number, 0 to MAX_SYNC_STATE, so its 17 entries must stay in the same
     * order as the constants above.
     */
    private static DataObjectState[] syncStateToDataObjectState = {DataObjectState.SYNC_CLEAR_DATA, DataObjectState.SYNC_INIT, DataObjectState.SYNC_CAPTURE_POLLS, DataObjectState.SYNC_MARK_SDOS, DataObjectState.SYNC_MASTERSTOP, DataObjectState.SYNC_SEND_SDOS, DataObjectState.SYNC_WAIT_SDOS, DataObjectState.SYNC_MASTERSTART, DataObjectState.SYNC_COMPLETE, DataObjectState.SYNC_REPEATED_MASTERSTOP, DataObjectState.SYNC_REPEATED_SEND_SDOS, DataObjectState.SYNC_REPEATED_WAIT_SDOS, DataObjectState.SYNC_REPEATED_MASTERSTART, DataObjectState.SYNC_DONE_FAIL, DataObjectState.SYNC_DONE_OK, DataObjectState.SYNC_WAIT_MASTER_STOP, DataObjectState.SYNC_REPEATED_WAIT_MASTER_STOP};

    // @formatter:off
    // direct mapping between ChannelState and its index in the table
    public static int[] syncStateUniqueLookupFilter = {0, // SYNC_CLEAR_DATA; 0
            1, // SYNC_INIT; 1
            2, // SYNC_CAPTURE_POLLS; 2
            3, // SYNC_MARK_SDOS; 3
            4, // SYNC_MASTERSTOP; 4
            5, // SYNC_SEND_SDOS; 5
            6, // SYNC_WAIT_SDOS; 6
            7, // SYNC_MASTERSTART; 7
            8, // SYNC_COMPLETE; 8
            4, // SYNC_U_MASTERSTOP; 9
            5, // SYNC_U_SEND_SDOS; 10
            6, // SYNC_U_WAIT_SDOS; 11
            7, // SYNC_U_MASTERSTART; 12
            13, // SYNC_DONE_FAIL; 13
            14, // SYNC_DONE_OK; 14
            4, // SYNC_WAIT_MASTER_STOP; 15
            4}; // SYNC_U_WAIT_MASTER_STOP; 16
    // @formatter:on

    public static final int STATUS_TIMEOUT = 30000;

    /**
     * Positions in this array are the block indices used by supported_blocks, query_offset and
     * setSupportedDataTypes; the code here uses 1 for the data block, 2 for the config block and 3
     * for the route table.
     */
    public static final String[] MCU_BLOCK_TYPES = {"BLOCK_ALL", "BLOCK_DATA", "BLOCK_CFG", "BLOCK_RT", "BLOCK_BACNET", "BLOCK_ZT", "BLOCK_FLASH", "BLOCK_FLOW"};

    // state of each block type, indexed as MCU_BLOCK_TYPES
    private int[] supported_blocks;

    private int[] query_offset;

    /**
     * Channel status as the host last set or accepted it; hasChannelSyncStarted reads this rather
     * than ch_status, so a locally set state holds until the ignore countdown in
     * updateChannelStatus runs out.
     */
    private int[] local_ch_status;

    /**
     * Countdown of device status reports still to be ignored for local_ch_status after
     * setLocalChannelStatus; zero means local_ch_status follows every report.
     */
    private int[] local_ch_update_count;

    /**
     * With a count of 7, the first six status reports after setLocalChannelStatus leave the local
     * status untouched and the seventh overwrites it with the device value.
     */
    public static final int LOCAL_CHANNEL_STATUS_UPDATE_IGNORE_COUNT = 7;

    /**
     * Latest status byte per channel as decoded from the first eight bytes of the data block;
     * getChannelStateString, isSynched and areChannelsInState read it.
     */
    private int[] ch_status;

    private int[] ch_progress;

    /**
     * Set by forceChannelStatusUpdate so the next status report fires a channel state event even
     * when the value is unchanged; updateChannelStatus clears it.
     */
    private boolean[] ch_status_update;

    /*
     * set when a sync is requested for a channel, cleared once
     * the sync on that channel has started
     */
    private boolean[] channelSyncRequested;

    /**
     * True from initData until the first channel state change; while true, setDataBlock reports
     * the channel's PDOs regardless of isChannelSyncDone.
     */
    private boolean[] ignoreChannelSync;

    /**
     * Time of the last status and progress block, from System.currentTimeMillis in
     * updateChannelStatusAndProgress.
     */
    private long lastStatusTimeMs;

    private final Object LockFlashFileName = new Object();

    private String flashFilename = "";

    private boolean mcuWontRespondZeroSizeConfigWhileReset;

    private boolean ignoreConfigFileChecking;

    /**
     * Per channel flash progress counts, replaced by setFlashUpdateProgressCount and zeroed with
     * the total by clearFlashUpdateProgress when an update starts.
     */
    private int[] flashUpdateProgressCount = new int[4];

    /**
     * Per channel flash update state from the device; any non-zero value marks the flash update
     * busy in setFlashUpdateState.
     */
    private int[] flashUpdateState = new int[4];

    private int flashUpdateTotalCount;

    private final Object LockFlashUpdateBusy = new Object();

    private boolean flashUpdateBusy = false;

    /**
     * Number of flash state reports since startFlashUpdate, logged when the busy flag changes.
     */
    private int flashUpdateCount = 0;

    private boolean ignoreChannelUpdate;

    private int routeTableMaxEntries;

    public boolean wesDebug = false;

    public boolean routingTableReceived = false;

    public static final String configFileNameFallback = "D";
    public static final String webSummaryHtmlPageName = "mcu.htm";
    public static final String configFileName = "Cfg.fls";

    /**
     * Both flags only steer setCfgBlock: the version mismatch warning and CONFIG_FILE_WRONG event
     * are raised only when mcuWontRespondZeroSizeConfigWhileReset is true and
     * ignoreConfigFileChecking is false. The arrays are sized for four channels and eight block
     * types before initData fills them.
     */
    public McuData(boolean mcuWontRespondZeroSizeConfigWhileReset, boolean ignoreConfigFileChecking) {
        this.mcuWontRespondZeroSizeConfigWhileReset = mcuWontRespondZeroSizeConfigWhileReset;
        this.ignoreConfigFileChecking = ignoreConfigFileChecking;
        supported_blocks = new int[MCU_BLOCK_TYPES.length];
        query_offset = new int[MCU_BLOCK_TYPES.length];
        local_ch_status = new int[4];
        local_ch_update_count = new int[4];
        ch_status = new int[4];
        ch_status_update = new boolean[4];
        ch_progress = new int[4];
        channelSyncRequested = new boolean[4];
        ignoreChannelSync = new boolean[4];
        zonetable = new ZoneData[61];
        sdoDataObjectEventList = new ArrayList<DataObjectEvent>();
        initData();
    }

    /**
     * Puts every block type back to DATA_NOT_AVAILABLE, every channel to SYNC_CLEAR_DATA with no
     * pending sync request and ignoreChannelSync set, and replaces all 61 zone objects;
     * configEntryList, dataBlock and the remembered SDO events are left as they are.
     */
    private synchronized void initData() {
        for (int i = 0; i < MCU_BLOCK_TYPES.length; i++) {
            supported_blocks[i] = DATA_NOT_AVAILABLE;
            query_offset[i] = 0;
        }
        // Start with all channels in SYNC_CLEAR_DATA state
        for (int i = 0; i < 4; i++) {
            local_ch_status[i] = SYNC_CLEAR_DATA;
            local_ch_update_count[i] = 0;
            ch_status[i] = SYNC_CLEAR_DATA;
            ch_status_update[i] = false;
            ch_progress[i] = 0;
            channelSyncRequested[i] = false;
            ignoreChannelSync[i] = true;
        }
        for (int i = 0; i < 61; i++) {
            zonetable[i] = new ZoneData(i);
            zonetable[i].setSerial("");
        }
    }

    /**
     * Dropping the channel's remembered SDO events means the next data block reports each non-void
     * SDO on that channel as new again, as long as its state is SDO_VALID or SDO_W_RQ.
     */
    public void startAutoSync(int channelNo) {
        // remove all sdo events on that channel
        removeChannelSdoEvents(channelNo);
    }

    /**
     * While the flag is set, reportChannelDataObjects returns false and setDataBlock skips the
     * channel; updateChannelStatus clears the flag and the channel's SDO events once the local
     * status has moved past SYNC_MARK_SDOS.
     */
    public void startSync(int channelNo) {
        synchronized (channelSyncRequested) {
            channelSyncRequested[channelNo] = true;
        }
    }

    /**
     * Refusing SDO_VOID here means a remembered SDO that turns void is removed by
     * addOrUpdateSdoEvent and not replaced, so the list holds no entry for it.
     */
    private boolean addSdoEvent(DataObjectEvent dataObjectEvent) {
        boolean sdoAdded = false;
        if (dataObjectEvent.getDataState() != DataObjectState.SDO_VOID) {
            sdoDataObjectEventList.add(dataObjectEvent);
            sdoAdded = true;
        }
        return sdoAdded;
    }

    private void removeChannelSdoEvents(int channelNo) {
        synchronized (sdoDataObjectEventList) {
            // Matches are gathered first and removed afterwards, because removing from an
            // ArrayList while a for-each loop iterates it throws ConcurrentModificationException.
            List<DataObjectEvent> eventsToRemove = new ArrayList<DataObjectEvent>();
            for (DataObjectEvent event : sdoDataObjectEventList) {
                if (event.getChannelNo() == channelNo) {
                    eventsToRemove.add(event);
                }
            }
            for (DataObjectEvent eventToRemove : eventsToRemove) {
                sdoDataObjectEventList.remove(eventToRemove);
            }
        }
    }

    /**
     * Looks up the remembered event for the same data object and SDO index and returns true only
     * when the new event was stored and its state is SDO_VALID or SDO_W_RQ. An unchanged SDO
     * returns false, so repeated data blocks do not report it again; a changed SDO replaces the
     * old event, and a change to SDO_VOID just removes it.
     */
    private boolean addOrUpdateSdoEvent(DataObjectEvent event) {
        boolean sdoUpdatedOrAdded = false;
        boolean sdoHasChanged = false;
        DataObjectEvent existingEvent = null;
        for (DataObjectEvent event2 : sdoDataObjectEventList) {
            if (event2.isForSameDataObject(event) == false) {
                continue;
            }
            Sdo sdo = null;
            if (event.getDataObject() instanceof Sdo) {
                sdo = (Sdo) event.getDataObject();
            } else {
                // Reached only after a remembered event for the same data object was found, so a
                // non-SDO event with no match is simply added by addSdoEvent.
                throw new InvalidParameterException("DataObjectEvent does not contain Sdo");
            }
            Sdo existingSdo = (Sdo) event2.getDataObject();
            if (existingSdo.isIndexEqual(sdo)) {
                existingEvent = event2;
                boolean sdoDifferent = (existingSdo.equals(sdo) == false);
                boolean sdoStateDifferent = (event2.getDataState().equals(event.getDataState()) == false);
                if (sdoDifferent || sdoStateDifferent) {
                    // sdo changed
                    sdoHasChanged = true;
                }
                break;
            }
        }
        if (existingEvent != null) {
            // sdo exists
            if (sdoHasChanged) {
                // remove existing sdo
                sdoDataObjectEventList.remove(existingEvent);
                sdoUpdatedOrAdded = addSdoEvent(event);
            }
        } else {
            // sdo does not exist, add it
            sdoUpdatedOrAdded = addSdoEvent(event);
        }
        // only valid sdos or write request sdos are reported
        if (sdoUpdatedOrAdded) {
            // Storing and reporting differ: a changed SDO in a read request or timeout state is
            // still remembered, so a later return to SDO_VALID counts as a change and is reported.
            if ((event.getDataState() != DataObjectState.SDO_VALID) && (event.getDataState() != DataObjectState.SDO_W_RQ)) {
                sdoUpdatedOrAdded = false;
            }
        }
        return sdoUpdatedOrAdded;
    }

    public void addMcCommsEventListener(McCommsManager.McCommsUpdateEventListener l) {
        mcCommsEventListeners.add(l);
    }

    public void addMcuDataUpdateEventListener(McuDataUpdateEventListener l) {
        mcuDataUpdateEventListeners.add(l);
    }

    public void removeMcuDataUpdateEventListener(McuDataUpdateEventListener l) {
        mcuDataUpdateEventListeners.remove(l);
    }

    public void removeMcCommsEventListener(McCommsManager.McCommsUpdateEventListener l) {
        mcCommsEventListeners.remove(l);
    }

    public void removeAllMcCommsEventListeners() {
        mcCommsEventListeners.clear();
    }

    public void addMcCommsChannelEventListener(McCommsChannel.McCommsChannelUpdateEventListener l) {
        mcCommsChannelEventListeners.add(l);
    }

    public void removeMcCommsChannelEventListener(McCommsChannel.McCommsChannelUpdateEventListener l) {
        mcCommsChannelEventListeners.remove(l);
    }

    public void addFlashUpdateListener(FlashUpdateEventListener l) {
        flashUpdateEventListeners.add(l);
    }

    public void removeFlashUpdateListener(FlashUpdateEventListener l) {
        flashUpdateEventListeners.remove(l);
    }

    private void fireMcCommsUpdateEventRouteTableMaxEntries(int maxNumberOfEntries) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventRouteTableMaxEntries(maxNumberOfEntries);
        }
    }

    private void fireMcCommsUpdateEventRouteTable(RouteTable routeTable) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventRouteTable(routeTable);
        }
    }

    private void fireMcCommsUpdateEventFeatureSet(FeatureSet.Feature feature, String featureSettingValue) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventFeatureSet(feature, featureSettingValue);
        }
    }

    /**
     * Fires to McCommsManager listeners and then pauses 1 ms, so a data block with N events takes
     * at least about N ms to deliver; an interrupt ends the pause early and is otherwise ignored.
     */
    private void fireMcCommsUpdateEventDataObject(DataObjectEvent event) {
        fireMcCommsUpdateEventDataObject(event.getChannelNo(), event.getTypeCode(), event.getId(), event.getDataObject(), event.getDataState());
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
    }

    private void fireMcCommsUpdateEventDataObject(int channelNo, int typeCode, int id, DataObject dataObject, DataObjectState dataObjectState) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventDataObject(channelNo, typeCode, id, dataObject, dataObjectState);
        }
    }

    private void fireMcCommsChannelUpdateEventDataObject(int channelNo, int typeCode, int id, DataObject dataObject, DataObjectState dataObjectState) {
        for (McCommsChannel.McCommsChannelUpdateEventListener l : mcCommsChannelEventListeners) {
            l.mcCommsChannelUpdateEventDataObject(channelNo, typeCode, id, dataObject, dataObjectState);
        }
    }

    private void fireMcCommsUpdateEventBackoffListEntry(int uniqueIndex, int busyScore, String pointString) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventBackoffListEntry(uniqueIndex, busyScore, pointString);
        }
    }

    private void fireMcCommsUpdateEventState(McCommsState previousState, McCommsState newState) {
        fireMcCommsUpdateEventState(previousState, newState, null);
    }

    /**
     * Logs the transition, then gives listeners a copy made by McCommsState.clone instead of the
     * caller's instance. Any Throwable, including a checked one such as a failed clone, is
     * rethrown unchanged through sneakyThrow.
     */
    private void fireMcCommsUpdateEventState(McCommsState previousState, McCommsState newState, Object mcCommsUpdateEventSource) {
        try {
            logger.writeInfo(String.format("Changed: '%s'  New State: '%s'", previousState, newState.toString()));
            newState = (McCommsState) newState.clone();
            for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
                l.mcCommsUpdateEventState(previousState, newState, mcCommsUpdateEventSource);
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path ends
            // here.
            throw sneakyThrow(t);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs; T is inferred as
        // RuntimeException at the call site, which lets a checked exception leave a method that
        // does not declare it.
        throw (T) thrown;
    }

    /**
     * Public so other classes can send error or info events through the same listener list;
     * setCfgBlock uses it for CONFIG_FILE_INFO and CONFIG_FILE_WRONG.
     */
    public void fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType errorOrInfoType, Object... errorOrInfoData) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventError(errorOrInfoType, errorOrInfoData);
        }
    }

    private void fireMcCommsUpdateEventChannelState(int channelNo, int channelState) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventChannelState(channelNo, channelState);
        }
    }

    private void fireMcCommsUpdateEventChannelProgress(int channelNo, int channelProgress) {
        for (McCommsManager.McCommsUpdateEventListener l : mcCommsEventListeners) {
            l.mcCommsUpdateEventChannelProgress(channelNo, channelProgress);
        }
    }

    private void fireFlashUpdateEventChannelFlashUpdateState(int channelNo, int flashUpdateState) {
        for (FlashUpdateEventListener l : flashUpdateEventListeners) {
            l.flashUpdateEventChannelFlashUpdateState(channelNo, flashUpdateState);
        }
    }

    private void fireFlashUpdateEventChannelFlashUpdateProgress(int channelNo, int flashUpdateProgress, int flashUpdateTotal) {
        for (FlashUpdateEventListener l : flashUpdateEventListeners) {
            l.flashUpdateEventChannelFlashUpdateProgress(channelNo, flashUpdateProgress, flashUpdateTotal);
        }
    }

    private void fireMcuDataUpdateEventDoRouteTableRequest() {
        for (McuDataUpdateEventListener l : mcuDataUpdateEventListeners) {
            l.mcuDataUpdateEventDoRequestRouteTable();
        }
    }

    public int getRouteTableMaxEntries() {
        return routeTableMaxEntries;
    }

    public void setRoutingTableMaxEntries(int routeTableMaxEntries) {

        this.routeTableMaxEntries = routeTableMaxEntries;
        fireMcCommsUpdateEventRouteTableMaxEntries(routeTableMaxEntries);
    }

    /**
     * Returns 0 before any config block has been parsed, so the scanning loops in setDataBlock,
     * createBacsMessage and lookupConfigEntry do nothing until then.
     */
    private int getNumberOfConfigEntries() {
        int numberOfConfigEntries = 0;
        if (configEntryList != null) {
            numberOfConfigEntries = configEntryList.size();
        }
        return numberOfConfigEntries;
    }

    /**
     * Must not run before setCfgBlock has filled typeCodeStartIndexList, because synchronizing on
     * a null reference throws NullPointerException; type codes outside 0 to 15 throw
     * InvalidParameterException.
     */
    private int getTypeCodeStartIndex(int typeCode) {
        synchronized (typeCodeStartIndexList) {
            if (typeCode >= 0 && typeCode < typeCodeStartIndexList.length) {
                return typeCodeStartIndexList[typeCode];
            } else {
                throw new InvalidParameterException("typecode " + typeCode + " invalid");
            }
        }
    }

    /**
     * Writes a fixed 76-byte file: the four bytes 1, 2, 3 and 4, sixteen zero ints of 4 bytes,
     * then two 4-byte config entries for type code 0 with SDO indices 1 and 2. Write errors inside
     * are only printed, so the result is true whenever the file could be opened and closed; a
     * FileNotFoundException or a close failure gives false.
     */
    public static boolean createMCUconfigfile(String fileName) {
        boolean success = false;
        try {
            FileOutputStream fout = new FileOutputStream(fileName, false);
            DataOutputStream dos = new DataOutputStream(fout);
            List<McuConfigEntry> configEntries = new ArrayList<McuConfigEntry>();
            int[] entries = {1, 2, 3, 4};
            int[] sizes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,};
            sizes[0] = 0;
            configEntries.add(new McuConfigEntry(0, 0, 1, 2, 0, 0));
            configEntries.add(new McuConfigEntry(0, 0, 2, 12, 0, 0));
            try {
                for (int i = 0; i < entries.length; i++) {
                    dos.write((byte) entries[i]);
                }
                for (int i = 0; i < sizes.length; i++) {
                    dos.writeInt(sizes[i]);
                }
                addConfigData(configEntries, dos);
            } catch (IOException u) {
                u.printStackTrace();
            }
            dos.close();
            fout.close();
            success = true;
        } catch (FileNotFoundException e1) {
            logger.writeSevere(e1);
        } catch (IOException e1) {
            logger.writeSevere(e1);
        }
        return success;
    }

    /**
     * Adds the PDO entries for one type code, with fixed function codes and sizes per type code
     * and no start offset; type codes without a case, such as 0 to 3, add none. The function codes
     * used are 2 to 5, the same range createDataObjectEvent decodes as PDOs.
     */
    private static void addPdosToConfigEntries(List<McuConfigEntry> configEntries, NodeTypeDef ntd) {
        switch (ntd.getTypeCode()) {
            case 4:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 2, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                break;
            case 5:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 2, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                break;
            case 6:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 2, 0, 9));
                break;
            case 7:
            case 8:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 2, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 4, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 5, 0, 9));
                break;
            case 9:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                break;
            case 10:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 2, 0, 8));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 4, 0, 8));
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 5, 0, 6));
                break;
            case 11:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 4, 0, 9));
                break;
            case 12:
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 3, 0, 9));
                break;
            default:
                break;
        }
    }

    /**
     * Builds entries for every node type except the one named MCU: first its PDO entries, then one
     * entry per SDO with function code 7, the SDO index and a size of the SDO's total bytes minus
     * one. The order of nodeTypeDefList therefore fixes the entry order, and with it the type code
     * start indices written in the header.
     */
    private static void addRestOfConfigEntries(MlmDataDescription mddc, List<McuConfigEntry> configEntries) {
        DataObjectList nodeTypeDefList = mddc.nodeTypeDefList;
        for (NodeTypeDef ntd : nodeTypeDefList) {
            if (ntd.getName().equals("MCU"))
                continue;
            addPdosToConfigEntries(configEntries, ntd);
            for (Sdo sdo : ntd.getSdoList()) {
                configEntries.add(new McuConfigEntry(ntd.getTypeCode(), 7, sdo.getIndex(), sdo.getTotalBytes() - 1));
            }
        }
    }

    /**
     * Returns the position of the first entry with the type code, or 0 when none has it, which is
     * also where the first type code 0 entry sits, so the header cannot tell a missing type code
     * from type code 0.
     */
    private static int getConfigEntryNoFromListUsingTypeCode(List<McuConfigEntry> entryList, int searchedTypeCode) {
        int i = 0;
        for (McuConfigEntry e : entryList) {
            if (e.getTc() == searchedTypeCode)
                return i;
            i++;
        }
        return 0; // error
    }

    /**
     * Header layout: the data description version parsed from its hex string with radix 16, so
     * "0102" becomes 258, followed by one int per type code 0 to 15. ByteBuffer's default
     * big-endian order applies, matching how setCfgBlock reads the header back.
     */
    private static void addHeaderBytesToCELB(MlmDataDescription mddc, List<McuConfigEntry> entryList, ByteBuffer buffer) {
        buffer.putInt(Integer.parseInt(MlmDataDescription.gextVersionAsHexStr(mddc.version), 16));
        // start entry number of each type code
        for (int tc = 0; tc < 16; tc++) {
            buffer.putInt(
                    getConfigEntryNoFromListUsingTypeCode(entryList, tc));
        }
    }

    /**
     * Both this and buildConfigBlockBytes are static synchronized, so they share the McuData class
     * lock and only one config block is built at a time.
     */
    public static synchronized byte[] getConfigBlockBytes(MlmDataDescription mddc) {
        return buildConfigBlockBytes(mddc);
    }

    private static synchronized byte[] buildConfigBlockBytes(MlmDataDescription mddc) {
        List<McuConfigEntry> configEntries = new ArrayList<McuConfigEntry>();
        configEntries.add(new McuConfigEntry(0, 0, 1, 2));
        configEntries.add(new McuConfigEntry(0, 0, 2, 12));
        // add cfg entries for all node types except the MCU
        addRestOfConfigEntries(mddc, configEntries);
        // header: version (4 bytes) and 16 type code start entries (4 bytes each)
        ByteBuffer buffer = ByteBuffer.allocate(68 + configEntries.size() * 4);
        addHeaderBytesToCELB(mddc, configEntries, buffer);
        // Each entry goes out as four single bytes, tc, fc, index and size, so values above 255
        // lose their high bits; the buffer holds exactly 68 header bytes plus 4 per entry, for
        // example 108 bytes for 10 entries.
        for (McuConfigEntry cEntry : configEntries) {
            buffer.put((byte) cEntry.getTc());
            buffer.put((byte) cEntry.getFc());
            buffer.put((byte) cEntry.getPdo_sdoidx());
            buffer.put((byte) cEntry.getSize());
        }
        byte[] bytes = buffer.array();
        return bytes;
    }

    /**
     * Parses only a block longer than the 68-byte header; a shorter block leaves the previous
     * entries in place, and BLOCK_CFG is still marked DATA_VALID at the end.
     */
    public synchronized void setCfgBlock(byte[] bytes) {
        if (68 < bytes.length) {
            Ref<String> mcuVersionStringOut = new Ref<String>(null);
            Ref<String> appVersionStringOut = new Ref<String>(null);
            // The comparison also fills both version strings through the Ref arguments, used in
            // the warning and in the CONFIG_FILE_INFO event raised for every parsed block.
            boolean mcuVersionAndFlowCoefVersionInFilesUpToDate = Configuration.doesMcuAndAppConfigFileMatch(bytes, mcuVersionStringOut, appVersionStringOut);
            if (mcuWontRespondZeroSizeConfigWhileReset) {
                if (ignoreConfigFileChecking == false) {
                    logger.writeInfo("MCU config file version: " + mcuVersionStringOut.get());
                    if (mcuVersionAndFlowCoefVersionInFilesUpToDate == false) {
                        logger.writeWarning(String.format("MlmDataDescriptor not up to date. MCUDataDesciptorVersion=%s, AppDataDescriptorVersion=%s", mcuVersionStringOut.get(), appVersionStringOut.get()));
                        fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.CONFIG_FILE_WRONG, mcuVersionStringOut.get());
                    }
                }
            }
            fireMcCommsUpdateEventError(MasterController.ErrorOrInfoType.CONFIG_FILE_INFO, mcuVersionStringOut.get());
            // Four bytes per entry after the header, so a 188-byte block holds (188 - 68) / 4 = 30
            // entries; trailing bytes short of a whole entry are dropped by the integer division.
            configEntries = (bytes.length - 68) / 4; // 4 bytes per config entry
            configEntryList = new ArrayList<McuConfigEntry>();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            typeCodeStartIndexList = new int[16];
            // Skips the 4-byte version and reads the 16 start indices; the buffer then sits at
            // byte 68, where the entries begin.
            buffer.position(4); // start of typeCodeStartIndexList
            for (int i = 0; i < 16; i++) {
                typeCodeStartIndexList[i] = buffer.getInt();
            }
            int dbb_index = 0;
            for (int i = 0; i < configEntries; i++) {
                byte tc = buffer.get();
                byte fc = buffer.get();
                byte pdo_sdoidx = buffer.get();
                byte size = buffer.get();
                // Use the index to calculate the start
                // offset.
                int startOffset = dbb_index;
                // Fields are read as signed bytes, so an SDO index above 127 is stored negative,
                // which is why getDataObjectOffSet maps route table indices 128 to 256 down by
                // 256. The last argument is the object count over all four channels: 4 for type
                // code 0, 60 otherwise.
                McuConfigEntry ce = new McuConfigEntry(tc, fc, pdo_sdoidx, size, startOffset, getDataEntriesPerChannel(tc) * 4);
                if ((ce.getTc() == 8) && (ce.getFc() == 7) && (ce.getPdo_sdoidx() == 41)) {
                    configEntryList.add(ce);
                } else {
                    configEntryList.add(ce);
                }
                // Each start offset depends on the previous entry's end offset plus its size, so
                // entries occupy the data block in config order and changing one entry's size
                // moves every later entry.
                dbb_index = ce.getEndOffset() + size;
            }
        }
        setSupported_data(2, DATA_VALID); // BLOCK_CFG
    }

    /**
     * Returns null for an index outside the list instead of throwing; the lock is taken on
     * configEntryList, so it must not be null, which holds only after setCfgBlock has parsed a
     * block.
     */
    private McuConfigEntry getConfigEntry(int configIndex) {
        synchronized (configEntryList) {
            if (configIndex >= 0 && configIndex < configEntryList.size()) {
                return configEntryList.get(configIndex);
            }
        }
        return null;
    }

    /**
     * Walks the fixed order 10, 7, 8, 9, 4, 5, 6, 1, 2, 3, 11, 12 and returns the first type code
     * present in typeActive and still false, after marking it true. Returns null when every listed
     * type code seen so far is true or none has been seen; type codes outside this list are never
     * returned.
     */
    private Integer getNextSetDataBlockActiveType() {
        ArrayList<Integer> typeCodes = new ArrayList<Integer>();
        typeCodes.add(10);
        typeCodes.add(7);
        typeCodes.add(8);
        typeCodes.add(9);
        typeCodes.add(4);
        typeCodes.add(5);
        typeCodes.add(6);
        typeCodes.add(1);
        typeCodes.add(2);
        typeCodes.add(3);
        typeCodes.add(11);
        typeCodes.add(12);
        for (Integer typeCode : typeCodes) {
            if (typeActive.containsKey(typeCode)) {
                if (!typeActive.get(typeCode)) {
                    typeActive.put(typeCode, true);
                    return typeCode;
                }
            }
        }
        return null;
    }

    /**
     * True only for an SDO_VOID event whose type code equals the given one; a null type code gives
     * false.
     */
    private boolean isCurrentVoidSdoAllowed(Integer typeCode, DataObjectEvent dOE) {
        boolean isVoidSdoAllowed = false;
        if (dOE.getDataState() == DataObjectState.SDO_VOID) {
            if (typeCode != null) {
                if (dOE.getTypeCode() == typeCode.intValue()) {
                    isVoidSdoAllowed = true;
                }
            }
        }
        return isVoidSdoAllowed;
    }

    /**
     * Copies the block, marks BLOCK_DATA valid, then decodes every object from config index
     * CONFIG_INDEX_DATA_START onward for each channel without a pending sync request and each id 1
     * to 15. PDO and custom objects are fired first, SDOs after; only SDOs that
     * addOrUpdateSdoEvent reports as new or changed and SDO_VALID or SDO_W_RQ are fired, so an
     * unchanged block fires no SDO events.
     */
    public synchronized void setDataBlock(byte[] bytes) {
        logger.writeFine();
        dataBlock = new byte[bytes.length];
        System.arraycopy(bytes, 0, dataBlock, 0, dataBlock.length);
        setSupported_data(1, DATA_VALID); // BLOCK_DATA
        List<DataObjectEvent> dataObjectEventList = new ArrayList<DataObjectEvent>(getNumberOfConfigEntries() * 4 * 15);
        // Both capacities are an upper bound: entries times four channels times 15 ids. This local
        // list shadows the field of the same name and only collects this call's SDOs to fire; the
        // field keeps the remembered SDO states.
        List<DataObjectEvent> sdoDataObjectEventList = new ArrayList<DataObjectEvent>(getNumberOfConfigEntries() * 4 * 15);
        for (int configIndex = CONFIG_INDEX_DATA_START; configIndex < getNumberOfConfigEntries(); configIndex++) { // per typeCode
            // channels can complete sync individually
            for (int channelNo = 0; channelNo < 4; channelNo++) {
                // A channel with a pending sync request is skipped entirely: none of its objects
                // is decoded or fired and its remembered SDOs stay as they were until
                // updateChannelStatus clears the request.
                if (reportChannelDataObjects(channelNo) == true) {
                    for (int id = 1; id <= 15; id++) {
                        try {
                            DataObjectEvent dataObjectEvent = createDataObjectEvent(configIndex, channelNo, id);
                            if (dataObjectEvent != null) {
                                if (dataObjectEvent.getDataObject() instanceof Sdo) {
                                    // SDO
                                    if (typeActive.containsKey(dataObjectEvent.getTypeCode()) == false) {
                                        // Registers the SDO's type code in typeActive as false the
                                        // first time it is seen.
                                        typeActive.put(dataObjectEvent.getTypeCode(), false);
                                    }
                                    if (addOrUpdateSdoEvent(dataObjectEvent) == true) {
                                        sdoDataObjectEventList.add(dataObjectEvent);
                                    }
                                } else if (dataObjectEvent.getDataObject() instanceof Pdo) {
                                    // isChannelSyncDone returns true for every channel, so PDOs
                                    // are added whenever this point is reached.
                                    if (isChannelSyncDone(dataObjectEvent.getChannelNo()) || ignoreChannelSync[channelNo]) {
                                        dataObjectEventList.add(dataObjectEvent);
                                    }
                                } else {
                                    // CDO
                                    dataObjectEventList.add(dataObjectEvent);
                                }
                            }
                        } catch (DataObjectCodingException e) {
                            logger.writeSevere(e.getMessage(), e);
                        } catch (NumberFormatException e2) {
                            logger.writeSevere(e2.getMessage(), e2);
                        }
                    }
                }
            }
        }
        logger.writeInfo("Set Data block fireDataObjectUpdateEvent for " + dataObjectEventList.size() + " pdo's and cdo's");
        for (DataObjectEvent dOE : dataObjectEventList) {
            fireMcCommsUpdateEventDataObject(dOE);
        }
        logger.writeInfo("Set Data block fireDataObjectUpdateEvent for " + sdoDataObjectEventList.size() + " sdo's");
        for (DataObjectEvent dOE : sdoDataObjectEventList) {
            fireMcCommsUpdateEventDataObject(dOE);
        }
        if (sdoDataObjectEventList != null) {
            if (sdoDataObjectEventList.size() > 0) {
                logger.writeFine("sdo's changed");
            }
        }
    }

    /**
     * True for an 8-byte write starting at offset 0 to 7, which setDataBlockObject treats as the
     * combined status and progress bytes of all four channels.
     */
    private boolean isAllChannelStatusProgressData(int dataBlockOffset, int dataSize) {
        return dataBlockOffset >= 0 && dataBlockOffset < 8 && dataSize == 8;
    }

    /**
     * True for a 2-byte write at channel number times 2, e.g. offset 6 for channel 3, holding that
     * channel's status and progress bytes.
     */
    private boolean isChannelStatusProgressData(int chNo, int dataBlockOffset, int dataSize) {
        return dataSize == 2 && dataBlockOffset == 0 + (chNo * 2);
    }

    /**
     * Patches one object into the stored data block and fires its event. lookupConfigEntry maps
     * the offset back to config index, channel and id, and getDataBlockOffset checks it; a
     * mismatch is logged and returns false, but the bytes are still copied. Status and progress
     * writes at the front of the block update channel state instead of firing a data object event.
     * Returns false for an offset mismatch, a size mismatch or an offset no entry covers.
     */
    public synchronized boolean setDataBlockObject(int dataIndex, byte[] bytes) throws DataObjectCodingException {
        boolean noErrors = true;
        Ref<Integer> channelNoOut = new Ref<Integer>(0);
        Ref<Integer> configIndexOut = new Ref<Integer>(0);
        Ref<Integer> idOut = new Ref<Integer>(0);
        if (lookupConfigEntry(dataIndex, configIndexOut, channelNoOut, idOut)) {
            int channelNo = channelNoOut.get();
            int tableId = idOut.get();
            int configIndex = configIndexOut.get();
            boolean channelDataObjectUpdateDone = false;
            McuConfigEntry entry = getConfigEntry(configIndex);
            if (wesDebug) {
                logger.writeWarning(entry.toDetailString());
            }
            int entrySize = entry.getSize();
            int offset = getDataBlockOffset(configIndex, channelNo, tableId);
            if (offset != dataIndex) {
                DataObjectCodingException e = new DataObjectCodingException("data offset (" + dataIndex + ") not equal to calculated offset (" + offset + ") ch: " + channelNo + " id: " + tableId);
                noErrors = false;
                logger.writeSevere(e.getMessage(), e);
            }
            // A size different from the entry's is accepted only as the 8-byte all-channel status
            // write; anything else is rejected without copying.
            if (bytes.length != entrySize) {
                if (isAllChannelStatusProgressData(dataIndex, bytes.length)) {
                    channelDataObjectUpdateDone = true;
                    System.arraycopy(bytes, 0, dataBlock, dataIndex, bytes.length);
                    updateChannelStatusAndProgress(dataBlock);
                } else {
                    noErrors = false;
                    DataObjectCodingException e = new DataObjectCodingException("data size (" + entrySize + ") mismatch with data Object bytes (" + bytes.length + ")");
                    logger.writeSevere(e.getMessage(), e);
                }
            } else {
                System.arraycopy(bytes, 0, dataBlock, dataIndex, entrySize);
            }
            if (channelDataObjectUpdateDone == false) {
                // A write of exactly the entry size may still be one channel's 2-byte status and
                // progress pair; the bytes were already copied above and are copied again before
                // the status is decoded.
                if (isChannelStatusProgressData(channelNo, dataIndex, entrySize) == true) {
                    channelDataObjectUpdateDone = true;
                    System.arraycopy(bytes, 0, dataBlock, dataIndex, bytes.length);
                    updateChannelStatusAndProgress(dataBlock);
                }
            }
            if (channelDataObjectUpdateDone == false) {
                DataObjectEvent dataObjectEvent = createDataObjectEvent(configIndex, channelNo, tableId);
                if (dataObjectEvent != null) {
                    if (dataObjectEvent.getDataObject() instanceof Sdo) {
                        // The remembered list is updated whatever the result and the event fires
                        // for any non-void state, so a single object write reports SDOs that
                        // setDataBlock would hold back, such as read request states.
                        addOrUpdateSdoEvent(dataObjectEvent);
                        if (dataObjectEvent.getDataState() != DataObjectState.SDO_VOID) {
                            fireMcCommsUpdateEventDataObject(dataObjectEvent);
                        }
                    } else {
                        fireMcCommsUpdateEventDataObject(dataObjectEvent);
                    }
                }
            }
        } else {
            noErrors = false;
            Exception e = new DataObjectCodingException("unknown data object (at offset " + dataIndex + ") , could not be saved");
            logger.writeWarning(e.getMessage(), e);
        }
        return noErrors;
    }

    /**
     * Reads the first eight bytes of the whole block as status then progress for channels 0 to 3,
     * e.g. bytes 0 and 1 for channel 0 and bytes 6 and 7 for channel 3. Bytes are signed, so
     * values above 127 arrive negative.
     */
    private synchronized void updateChannelStatusAndProgress(byte[] chStatusBlock) {
        ByteBuffer chStatusBlockBuff = ByteBuffer.wrap(chStatusBlock);
        if (chStatusBlockBuff.limit() >= 8) { // status and progress byte for each of the 4 channels
            updateLastStatusTime();
            String chStateString = new String();
            for (int chNo = 0; chNo < 4; chNo++) {
                updateChannelStatus(chNo, chStatusBlockBuff.get());
                updateChannelProgress(chNo, chStatusBlockBuff.get());
                chStateString += getChannelStateString(chNo);
            }
            logger.writeFine("update channel status/progress : " + chStateString);
        } else {
            logger.writeWarning("data block length error");
        }
    }

    /**
     * Makes the next status report fire a channel state event for this channel even if its status
     * byte is unchanged.
     */
    public void forceChannelStatusUpdate(int channelNo) {
        synchronized (ch_status_update) {
            ch_status_update[channelNo] = true;
        }
    }

    private boolean isChannelSyncDone(int channelNo) {
        synchronized (ch_status) {
            return true;
        }
    }

    /**
     * A sync counts as started only when it was requested and the local status is past
     * SYNC_MARK_SDOS, that is SYNC_MASTERSTOP (4) or any higher number, including the U_ and DONE
     * states.
     */
    private boolean hasChannelSyncStarted(int chNo) {
        synchronized (ch_status) {
            return channelSyncRequested[chNo] && (local_ch_status[chNo] > SYNC_MARK_SDOS);
        }
    }

    private boolean reportChannelDataObjects(int chNo) {
        synchronized (ch_status) {
            return !channelSyncRequested[chNo];
        }
    }

    /**
     * A change is marked when the status differs from ch_status, when a forced update is pending,
     * or when the local ignore countdown runs out. On a change the forced flag is cleared, a
     * started sync is ended by dropping the channel's remembered SDOs and its request,
     * ignoreChannelSync is cleared, and a channel state event fires.
     */
    private void updateChannelStatus(int chNo, int chStatus) {
        synchronized (ch_status_update) {
            boolean changed = ch_status_update[chNo];
            if (ch_status[chNo] != chStatus) {
                ch_status[chNo] = chStatus;
                changed = true;
            }
            // While the countdown from setLocalChannelStatus is above zero, local_ch_status keeps
            // the locally set value; the report that brings it to zero overwrites it and counts as
            // a change even if ch_status did not change.
            if (local_ch_update_count[chNo] > 0) {
                local_ch_update_count[chNo]--;
                if (local_ch_update_count[chNo] <= 0) {
                    local_ch_status[chNo] = chStatus;
                    changed = true;
                }
            } else {
                local_ch_status[chNo] = chStatus;
            }
            if (changed) {
                ch_status_update[chNo] = false;
                // Dropping the SDOs here means the next setDataBlock, which resumes reporting this
                // channel now that the request is cleared, reports each of its valid SDOs again.
                if (hasChannelSyncStarted(chNo)) {
                    // remove all sdo events on that
                    // channel
                    removeChannelSdoEvents(chNo);
                    channelSyncRequested[chNo] = false;
                }
                if (ignoreChannelSync[chNo]) {
                    if (isChannelSyncDone(chNo)) {
                        ignoreChannelSync[chNo] = false;
                    }
                }
                fireMcCommsUpdateEventChannelState(chNo, chStatus);
            }
        }
    }

    /**
     * Fires a progress event only when the value differs from the last one stored.
     */
    private void updateChannelProgress(int chNo, int chProgress) {
        if (ch_progress[chNo] != chProgress) {
            ch_progress[chNo] = chProgress;
            fireMcCommsUpdateEventChannelProgress(chNo, chProgress);
        }
    }

    public synchronized int getDataBlockOffsetTableEntry(int configIndex) {
        return getConfigEntry(configIndex).getStartOffset();
    }

    /**
     * Reads the status byte at the start of the PDO, from which createDataObjectEvent takes the
     * destination loop via MMC.getLoopNo. Returns -1 when the offset lies past the data block and
     * throws InvalidParameterException if the entry's function code is not a PDO one.
     */
    private byte getDataBlockPdoFunctioncodeLoop(int configIndex, int channelNo, int id) {
        byte fcLoop = -1;
        int offset = getDataBlockOffset(configIndex, channelNo, id);
        McuConfigEntry mcuConfigEntry = getConfigEntry(configIndex);
        if (MMC.isPdo(mcuConfigEntry.getFc())) {
            if (offset < dataBlock.length) {
                fcLoop = dataBlock[offset];
            } else {
                logger.writeWarning("dataBlock[offset] error");
            }
        } else {
            throw new InvalidParameterException("invalid pdo at config index: " + configIndex + ", channel: " + channelNo + ", id: " + id + ", detail: " + mcuConfigEntry.toDetailString());
        }
        return fcLoop;
    }

    /**
     * Returns the first byte of the object's slot, or -1 if the slot starts past the end of the
     * data block; -1 translates to INVALID as an SDO state.
     */
    private byte getDataObjectStatusFlag(int configIndex, int channelNo, int id) {
        byte ObjectStatusFlag = -1;
        int dataOffset = getDataBlockOffset(configIndex, channelNo, id);
        if (dataOffset < dataBlock.length) {
            ObjectStatusFlag = dataBlock[dataOffset];
        } else {
            logger.writeWarning("dataBlock[dataOffset] error");
        }
        return ObjectStatusFlag;
    }

    /**
     * Finds the offset of the object a route table entry addresses: starting at the type code's
     * first config entry, it walks forward while entries keep that type code, looking for the same
     * function code and SDO index. Returns -1 and logs a warning when nothing matches.
     */
    public synchronized int getDataObjectOffSet(int channelNo, int fc, int tc, int id, int routeEntrySdoIndex) {
        // map an unsigned sdo index to its signed byte value
        if (routeEntrySdoIndex > 127 && routeEntrySdoIndex < 257) {
            // Example: 200 becomes -56, the value the same index has after setCfgBlock read it as
            // a signed byte; 256 becomes 0.
            routeEntrySdoIndex -= 256;
        }
        int dataObjectOffset = -1;
        int configIndex = getTypeCodeStartIndex(tc);
        McuConfigEntry entry = getConfigEntry(configIndex);
        while (entry != null && tc == entry.getTc()) {
            int pdo_sdo_idx = entry.getPdo_sdoidx();
            int functionCode = entry.getFc();
            if (routeEntrySdoIndex == pdo_sdo_idx) {
                if (fc == functionCode) {
                    dataObjectOffset = getDataBlockOffset(configIndex, channelNo, id);
                    break;
                }
            }
            configIndex++;
            entry = getConfigEntry(configIndex);
        }
        if (dataObjectOffset == -1) {
            logger.writeWarning("getDataObjectOffSet invalid offset for: channel: " + channelNo + ", id: " + id + ", typecode: " + tc + ", sdo index: " + (routeEntrySdoIndex));
        }
        return dataObjectOffset;
    }

    /**
     * Offset = entry start offset + channel * size * entries per channel + (id - 1) * size; with
     * start 100, size 10, channel 2 and id 3 that is 100 + 300 + 20 = 420. Config index, channel 0
     * to 3 and id 1 to 15 (only 1 for type code 0) are checked; anything else throws
     * IllegalArgumentException.
     */
    private synchronized int getDataBlockOffset(int configIndex, int channelNo, int id) {
        if (configIndex >= 0 && configIndex < configEntryList.size()) {
            if (channelNo >= 0 && channelNo < 4) {
                McuConfigEntry entry = getConfigEntry(configIndex);
                int typeCode = entry.getTc();
                int MAX_DATA_ENTRIES_PER_CHANNEL = getDataEntriesPerChannel(typeCode);
                if (id >= 1 && id <= MAX_DATA_ENTRIES_PER_CHANNEL) {
                    int dataObjectSize = entry.getSize();
                    return getDataBlockOffsetTableEntry(configIndex) + (channelNo * dataObjectSize * MAX_DATA_ENTRIES_PER_CHANNEL) + (id - 1) * dataObjectSize;
                }
            }
        }
        throw new IllegalArgumentException("getDataBlockOffSet invalid config Index:" + configIndex + ", channel: " + channelNo + ", id: " + id);
    }

    /**
     * The result is one byte shorter than the input: 4 input bytes give 5 followed by input bytes
     * 2 and 3. 5 is the number sdoStateToDataObjectState maps to SDO_W_RQ.
     */
    public byte[] getSdoWriteRequestBytesFromSdoBytes(byte[] sdoBytes) {
        // the two leading sdo bytes are replaced by the write request code
        byte[] writeSdoBytes = new byte[sdoBytes.length - 2 + 1];
        System.arraycopy(sdoBytes, 2, writeSdoBytes, 1, writeSdoBytes.length - 1);
        writeSdoBytes[0] = 5;
        return writeSdoBytes;
    }

    /**
     * A single byte 2, the number sdoStateToDataObjectState maps to SDO_R_RQ.
     */
    private byte[] getSdoReadRequestBytes() {
        byte[] readSdoBytes = new byte[1];
        readSdoBytes[0] = 2;
        return readSdoBytes;
    }

    /**
     * @param configIndex
     * @param channelNo
     * @param id
     * @return the data object bytes without the status byte; for sdo data prefixed with a tec byte and the sdo index, null if copying failed
     */
    private synchronized byte[] getDataObjectBytes(int configIndex, int channelNo, int id) {
        byte[] dataObjectBytes = null;
        int dataOffset = 0;
        McuConfigEntry mcuConfigEntry = getConfigEntry(configIndex);
        int dataObjectSize = mcuConfigEntry.getSize();
        dataOffset = getDataBlockOffset(configIndex, channelNo, id);
        // Type code 0 objects are copied whole, status byte included.
        if (mcuConfigEntry.getTc() == 0) {
            dataObjectBytes = new byte[dataObjectSize];
            System.arraycopy(dataBlock, dataOffset, dataObjectBytes, 0, dataObjectBytes.length);
        } else {
            if (MMC.isPdo(mcuConfigEntry.getFc())) {
                dataObjectBytes = new byte[dataObjectSize - 1]; // strip status byte
                try {
                    System.arraycopy(dataBlock, dataOffset + 1, dataObjectBytes, 0, dataObjectBytes.length);
                } catch (Exception e) {
                    System.out.println("dataBlock " + (dataBlock != null ? dataBlock.length + "" : "null") + " offset " + dataOffset + " data size " + dataObjectSize);
                }
            } else {
                // For an SDO entry of size 10 the result is 11 bytes: tec 0, the SDO index, then
                // the 9 bytes after the status byte. A failed copy here returns null, while the
                // PDO branch above only prints and returns the zero-filled array.
                dataObjectBytes = new byte[dataObjectSize - 1 + 1 + 1]; // strip status byte, add tec byte and sdo index
                dataObjectBytes[0] = 0x00; // tec byte = 0 for SDO data
                dataObjectBytes[1] = (byte) mcuConfigEntry.getPdo_sdoidx();
                try {
                    System.arraycopy(dataBlock, dataOffset + 1, dataObjectBytes, 2, dataObjectBytes.length - 2);
                } catch (Exception e) {
                    logger.writeWarningInSingleLine("System.arraycopy error", e);
                    dataObjectBytes = null;
                }
            }
        }
        return dataObjectBytes;
    }

    /**
     * @param configIndex
     * @param channelNo
     * @param id
     * @return the data object bytes; pdo data without the status byte, sdo data with the status byte, a tec byte and the sdo index in front
     */
    private synchronized byte[] getDataBlockBytes(int configIndex, int channelNo, int id) {
        byte[] dataObjectBytes = null;
        int dataOffset = 0;
        McuConfigEntry mcuConfigEntry = getConfigEntry(configIndex);
        int dataObjectSize = mcuConfigEntry.getSize();
        dataOffset = getDataBlockOffset(configIndex, channelNo, id);
        if (mcuConfigEntry.getTc() == 0) {
            dataObjectBytes = new byte[dataObjectSize];
            System.arraycopy(dataBlock, dataOffset, dataObjectBytes, 0, dataObjectBytes.length);
        } else {
            if (MMC.isPdo(mcuConfigEntry.getFc())) {
                dataObjectBytes = new byte[dataObjectSize - 1]; // strip status byte
                System.arraycopy(dataBlock, dataOffset + 1, dataObjectBytes, 0, dataObjectBytes.length);
            } else {
                // This SDO form keeps the status byte: size 10 gives 12 bytes, status, tec 0, SDO
                // index, then the 9 data bytes. Unlike getDataObjectBytes, copy failures are not
                // caught.
                dataObjectBytes = new byte[dataObjectSize + 2];
                dataObjectBytes[0] = dataBlock[dataOffset]; // sdo status byte
                dataObjectBytes[1] = 0x00; // tec byte = 0 for SDO data
                dataObjectBytes[2] = (byte) mcuConfigEntry.getPdo_sdoidx();
                System.arraycopy(dataBlock, dataOffset + 1, dataObjectBytes, 3, dataObjectBytes.length - 3);
            }
        }
        return dataObjectBytes;
    }

    // searches the data block for the offset matching the menu index; no message is built
    public synchronized BacsMessage createBacsMessage(int macarea_menu_index, long macarea_unique_index) {
        BacsMessage bacsMessage = null;
        int offset = 0;
        boolean targetFound = false;
        // Walks offsets from 0 in config order, adding the entry size once per id, 15 per channel,
        // for type codes other than 0 and once per channel for type code 0, and stops at the first
        // offset equal to the menu index.
        for (int configIndex = 0; configIndex < getNumberOfConfigEntries(); configIndex++) {
            for (int channelNo = 0; channelNo < 4; channelNo++) {
                if (getConfigEntry(configIndex).getTc() != 0) {
                    for (int id = 1; id <= 15; id++) {
                        if (offset == macarea_menu_index) {
                            targetFound = true;
                            break;
                        }
                        offset += getConfigEntry(configIndex).getSize();
                    }
                } else {
                    if (offset == macarea_menu_index) {
                        targetFound = true;
                        break;
                    }
                    offset += getConfigEntry(configIndex).getSize();
                }
                if (targetFound) {
                    break;
                }
            }
            if (targetFound) {
                return bacsMessage;
            }
        }
        return bacsMessage;
    }

    /**
     * Type code 0 entries hold one object per channel, every other type code 15, matching ids 1 to
     * 15.
     */
    private int getDataEntriesPerChannel(int typeCode) {
        int dataEntriesPerChannel;
        if (typeCode == 0) {
            dataEntriesPerChannel = 1;
        } else {
            dataEntriesPerChannel = 15;
        }
        return dataEntriesPerChannel;
    }

    /**
     * Finds the config entry, channel and table id for a data block offset.
     *
     * @param offset location of the data in the data block.
     * @param configIndexOut (output argument) index of entry in configEntryList.
     * @param channelNoOut (output argument) mcu channel number.
     * @param tableIdOut (output argument) mcu pdo config table index.
     * @return true if a config entry contains data for the offset.
     */
    private synchronized boolean lookupConfigEntry(int offset, Ref<Integer> configIndexOut, Ref<Integer> channelNoOut, Ref<Integer> tableIdOut) {
        boolean isIndexForOffset = false;
        int channelNo = 0;
        int tableId = 0;
        int configIndex = 0;
        for (; configIndex < getNumberOfConfigEntries(); configIndex++) {
            McuConfigEntry entry = getConfigEntry(configIndex);
            int typeCode = entry.getTc();
            if (entry.containsDataForOffset(offset)) {
                int dataEntryNoForOffset = entry.calcDataEntryNoForOffset(offset);
                int dataEntriesPerChannel = getDataEntriesPerChannel(typeCode);
                // Example: with 15 entries per channel, data entry 17 is channel 17 / 15 = 1 and
                // table id 17 - 15 + 1 = 3; for type code 0 the entry number is the channel and
                // the id is 1.
                channelNo = dataEntryNoForOffset / dataEntriesPerChannel;
                tableId = dataEntryNoForOffset - (channelNo * dataEntriesPerChannel) + 1;
                isIndexForOffset = true;
                break;
            }
        }
        // The output Refs are left unchanged when no entry covers the offset.
        if (isIndexForOffset == true) {
            configIndexOut.set(configIndex);
            channelNoOut.set(channelNo);
            tableIdOut.set(tableId);
        }
        return isIndexForOffset;
    }

    /**
     * @param configIndex
     * @param channelNo
     * @param id
     * @return null if no data object could be created, else the created data object event.
     * @throws DataObjectCodingException
     */
    private synchronized DataObjectEvent createDataObjectEvent(int configIndex, int channelNo, int id) throws DataObjectCodingException {
        McuConfigEntry configEntry = getConfigEntry(configIndex);
        int functionCode = configEntry.getFc();
        int typeCode = configEntry.getTc();
        // A start index of 0 is logged as severe together with the full list, but decoding
        // continues.
        if (getTypeCodeStartIndex(typeCode) == 0) {
            logger.writeSevere("tc=" + typeCode + ", configIndex=" + configIndex);
            logger.writeSevere("typeCodeStartIndexList=" + Arrays.toString(typeCodeStartIndexList));
        }
        // Both reads find the same slot; the status flag is its first byte, which the PDO and SDO
        // forms of the data bytes leave out.
        byte[] dataObjectBytes = getDataObjectBytes(configIndex, channelNo, id);
        byte dataObjectStatusFlag = getDataObjectStatusFlag(configIndex, channelNo, id);
        DataObject dataObject = null;
        DataObjectState dataObjectState = DataObjectState.INVALID;
        switch (functionCode) {
            case 0:
                // Only the custom micro message entry (type code 0, SDO index 2) is decoded here:
                // its first byte is dropped, MicroMessage parses the rest, and the state comes
                // from the resulting object. Any other function code 0 entry becomes a Cdo whose
                // state is read from the status byte as a sync state.
                if (typeCode == 0 && configEntry.getPdo_sdoidx() == CUSTOM_MICRO_MSG_SDO_INDEX) {
                    byte[] tempBytes = new byte[dataObjectBytes.length - 1]; // strip tec byte
                    System.arraycopy(dataObjectBytes, 1, tempBytes, 0, tempBytes.length);
                    dataObject = MicroMessage.microMsgToDataObject(tempBytes);
                    dataObjectState = DataObjectCreator.getDataObjectState(dataObject);
                    break;
                }
                logger.writeSevere("This should never happen!!!!!!!!!!!!!!!!!!!!!!!");
                dataObject = new Cdo(false, channelNo, functionCode, 0, typeCode, id, DataObject.toIntArray(dataObjectBytes));
                dataObjectState = translateSyncStateToDataObjectState(dataObjectStatusFlag);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // The PDO is created only when the function code held in the status byte matches
                // the config entry's; otherwise dataObject stays null and no event is returned.
                // The destination loop comes from the same status byte.
                byte cooked_data_destLoop_status_typecode = getDataBlockPdoFunctioncodeLoop(configIndex, channelNo, id);
                int destinationLoop = MMC.getLoopNo(cooked_data_destLoop_status_typecode);
                if (MMC.getFunctionCode(dataObjectStatusFlag) == functionCode) {
                    dataObject = DataObjectCreator.createPdo(typeCode, functionCode, destinationLoop, DataObject.toIntArray(dataObjectBytes));
                    dataObjectState = DataObjectState.PDO_VALID;
                }
                break;
            case 7:
                // The SDO object is built even for SDO_VOID or INVALID states, so callers filter
                // on the state.
                dataObjectState = translateSdoStateToDataObjectState(dataObjectStatusFlag);
                dataObject = DataObjectCreator.createSdoResponse(typeCode, DataObject.toIntArray(dataObjectBytes));
                break;
            default:
                dataObject = new Udo("unknown function code " + functionCode);
                dataObjectState = DataObjectState.INVALID;
                break;
        }
        if (dataObject != null)
            return new DataObjectEvent(this, channelNo, typeCode, id, dataObject, dataObjectState);
        else
            return null;
    }

    /**
     * States 0 to MAX_SYNC_STATE map by index into syncStateToDataObjectState; anything else, such
     * as a negative status byte, gives INVALID.
     */
    private DataObjectState translateSyncStateToDataObjectState(int syncState) {
        DataObjectState dOS = DataObjectState.INVALID;
        if (syncState >= SYNC_CLEAR_DATA && syncState <= MAX_SYNC_STATE) {
            dOS = syncStateToDataObjectState[syncState];
        }
        return dOS;
    }

    private DataObjectState translateSdoStateToDataObjectState(int sdoState) {
        DataObjectState dOS = DataObjectState.INVALID;
        if (sdoState >= 0 && sdoState <= 10) {
            dOS = sdoStateToDataObjectState[sdoState];
        }
        return dOS;
    }

    /**
     * A block counts as active for any state of 0 or more, that is anything but
     * DATA_NOT_AVAILABLE.
     */
    private boolean isActiveData(int block) {
        synchronized (supported_blocks) {
            return supported_blocks[block] >= 0;
        }
    }

    private void setValidData(int block, int value) {
        synchronized (supported_blocks) {
            supported_blocks[block] = value;
        }
    }

    private boolean isValidData(int block) {
        synchronized (supported_blocks) {
            return supported_blocks[block] == DATA_VALID;
        }
    }

    /**
     * @param block type of data, corresponding to the indices of MCU_BLOCK_TYPES.
     * @return true if the data of this type must be requested
     */
    public boolean isRequestRequired(int block) {
        synchronized (supported_blocks) {
            return supported_blocks[block] == REQUEST_REQUIRED;
        }
    }

    public boolean isDataTypeSupported(int block) {
        synchronized (supported_blocks) {
            return supported_blocks[block] != DATA_NOT_AVAILABLE;
        }
    }

    private void setSupported_data(int block, int value) {
        synchronized (supported_blocks) {
            supported_blocks[block] = value;
        }
    }

    /**
     * marks all data types as not available.
     */
    private void resetSupportedDataTypes() {
        synchronized (supported_blocks) {
            for (int i = 0; i < supported_blocks.length; i++) {
                supported_blocks[i] = DATA_NOT_AVAILABLE;
            }
        }
    }

    /**
     * @param ba indices of the supported block types
     */
    public void setSupportedDataTypes(byte[] ba) {
        synchronized (supported_blocks) {
            // resetSupportedDataTypes takes the same lock again, which Java allows because
            // monitors are reentrant, so other threads see the reset and the new marks as one
            // step.
            resetSupportedDataTypes();
            // Each byte is a block index into MCU_BLOCK_TYPES: {1, 2, 3} marks the data, config
            // and route table blocks REQUEST_REQUIRED and leaves all others DATA_NOT_AVAILABLE;
            // out-of-range and negative bytes are only logged.
            for (int i = 0; i < ba.length; i++) {
                int block = ba[i];
                if (block >= 0 && block < supported_blocks.length) {
                    supported_blocks[block] = REQUEST_REQUIRED;
                } else {
                    logger.writeWarning("unknown block type: " + block);
                }
            }
        }
    }

    private int getStatus(int channel) {
        return ch_status[channel];
    }

    public int getProgress(int chNo) {
        synchronized (ch_progress) {
            return ch_progress[chNo];
        }
    }

    /**
     * Formats ch_status for logs as " ch ", the 1-based channel number and the state name, e.g. "
     * ch 2 SYNC_INIT" for channel 1; unknown values give INVALID STATE with the number.
     */
    public String getChannelStateString(int chNo) {
        String logChState = " ch " + (chNo + 1) + " ";
        switch (ch_status[chNo]) {
            case SYNC_INIT:
                logChState += "SYNC_INIT";
                break;
            case SYNC_CAPTURE_POLLS:
                logChState += "SYNC_CAPTURE_POLLS";
                break;
            case SYNC_MARK_SDOS:
                logChState += "SYNC_MARK_SDOS";
                break;
            case SYNC_MASTERSTOP:
                logChState += "SYNC_MASTERSTOP";
                break;
            case SYNC_SEND_SDOS:
                logChState += "SYNC_SEND_SDOS";
                break;
            case SYNC_WAIT_SDOS:
                logChState += "SYNC_WAIT_SDOS";
                break;
            case SYNC_MASTERSTART:
                logChState += "SYNC_MASTERSTART";
                break;
            case SYNC_COMPLETE:
                logChState += "SYNC_COMPLETE";
                break;
            case SYNC_U_MASTERSTOP:
                logChState += "SYNC_U_MASTERSTOP";
                break;
            case SYNC_U_SEND_SDOS:
                logChState += "SYNC_U_SEND_SDOS";
                break;
            case SYNC_U_WAIT_SDOS:
                logChState += "SYNC_U_WAIT_SDOS";
                break;
            case SYNC_U_MASTERSTART:
                logChState += "SYNC_U_MASTERSTART";
                break;
            case SYNC_DONE_FAIL:
                logChState += "SYNC_DONE_FAIL";
                break;
            case SYNC_DONE_OK:
                logChState += "SYNC_DONE_OK";
                break;
            case SYNC_WAIT_MASTER_STOP:
                logChState += "SYNC_WAIT_MASTER_STOP";
                break;
            case SYNC_U_WAIT_MASTER_STOP:
                logChState += "SYNC_U_WAIT_MASTER_STOP";
                break;
            case SYNC_CLEAR_DATA:
                logChState += "SYNC_CLEAR_DATA";
                break;
            default:
                logChState += "INVALID STATE " + ch_status[chNo];
                break;
        }
        return logChState;
    }

    /**
     * Maps a SYNC_* number to the ChannelStateShort name at the same position, e.g. 9 gives
     * U_MSTRSTOP; values outside 0 to 16 give INVALID_STATE followed by the number.
     */
    public static String getStateString(int tc) {
        String stateString = "";
        switch (tc) {
            case SYNC_INIT:
                stateString += ChannelStateShort.values()[1];
                break;
            case SYNC_CAPTURE_POLLS:
                stateString += ChannelStateShort.values()[2];
                break;
            case SYNC_MARK_SDOS:
                stateString += ChannelStateShort.values()[3];
                break;
            case SYNC_MASTERSTOP:
                stateString += ChannelStateShort.values()[4];
                break;
            case SYNC_SEND_SDOS:
                stateString += ChannelStateShort.values()[5];
                break;
            case SYNC_WAIT_SDOS:
                stateString += ChannelStateShort.values()[6];
                break;
            case SYNC_MASTERSTART:
                stateString += ChannelStateShort.values()[7];
                break;
            case SYNC_COMPLETE:
                stateString += ChannelStateShort.values()[8];
                break;
            case SYNC_U_MASTERSTOP:
                stateString += ChannelStateShort.values()[9];
                break;
            case SYNC_U_SEND_SDOS:
                stateString += ChannelStateShort.values()[10];
                break;
            case SYNC_U_WAIT_SDOS:
                stateString += ChannelStateShort.values()[11];
                break;
            case SYNC_U_MASTERSTART:
                stateString += ChannelStateShort.values()[12];
                break;
            case SYNC_DONE_FAIL:
                stateString += ChannelStateShort.values()[13];
                break;
            case SYNC_DONE_OK:
                stateString += ChannelStateShort.values()[14];
                break;
            case SYNC_WAIT_MASTER_STOP:
                stateString += ChannelStateShort.values()[15];
                break;
            case SYNC_U_WAIT_MASTER_STOP:
                stateString += ChannelStateShort.values()[16];
                break;
            case SYNC_CLEAR_DATA:
                stateString += ChannelStateShort.values()[0];
                break;
            default:
                stateString += ChannelStateShort.values()[17] + " " + tc;
                break;
        }
        return stateString;
    }

    /**
     * ISSYNC_SYNCED needs the data, config and route table blocks all DATA_VALID and every channel
     * status at SYNC_COMPLETE or above, which by number also covers the U_ states, SYNC_DONE_FAIL
     * and the master-stop wait states 15 and 16. If they are not all valid, BUSY_UPDATE is
     * returned when the data block needs requesting or both config and route table do; any
     * unsupported block gives INACTIVE.
     */
    private synchronized int isSynched() {
        int isSync = ISSYNC_INACTIVE;
        // blocks: 1 = data, 2 = config, 3 = route table
        System.out.println("adb: " + isActiveData(1) + " acb: " + isActiveData(2) + " arb: " + isActiveData(3));
        System.out.println("vdb: " + isValidData(1) + " vcb: " + isValidData(2) + " vrb: " + isValidData(3));
        System.out.println("rdb: " + isRequestRequired(1) + " rcb: " + isRequestRequired(2) + " rrb: " + isRequestRequired(3));
        if (isActiveData(1) && isActiveData(2) && isActiveData(3)) {
            if (isValidData(1) && isValidData(2) && isValidData(3)) {
                if (getStatus(0) >= SYNC_COMPLETE && getStatus(1) >= SYNC_COMPLETE && getStatus(2) >= SYNC_COMPLETE && getStatus(3) >= SYNC_COMPLETE) {
                    isSync = ISSYNC_SYNCED;
                } else {
                    isSync = ISSYNC_UNSYNCED;
                }
            } else if (isRequestRequired(1) || (isRequestRequired(2) && isRequestRequired(3))) {
                isSync = ISSYNC_BUSY_UPDATE;
            } else {
                isSync = ISSYNC_UNSYNCED;
            }
        } else {
            isSync = ISSYNC_INACTIVE;
        }
        return isSync;
    }

    /**
     * writes the config entries to the mcu file.
     *
     * @param configEntries
     * @param mcuFile
     */
    public static void addConfigData(List<McuConfigEntry> configEntries, DataOutputStream mcuFile) {
        // Same four-byte entry layout as buildConfigBlockBytes; an IOException on one entry is
        // printed and the loop goes on with the next.
        for (McuConfigEntry ce : configEntries) {
            try {
                mcuFile.write((byte) ce.getTc());
                mcuFile.write((byte) ce.getFc());
                mcuFile.write((byte) ce.getPdo_sdoidx());
                mcuFile.write((byte) ce.getSize());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void resetDataBlock(int channelNo) {
    }

    public void getCustomMsgResponse(int channelNo, UdpMessage udpMessage) {
        System.out.println("custom message on ch: " + (channelNo + 1));
        byte[] data = udpMessage.getData();
        if (data != null) {
            for (byte hNo : data) {
                System.out.print(" " + Integer.toHexString(hNo));
            }
            System.out.println("");
        }
        System.out.println("reset? or maybe global...");
        // The check needs more than four data bytes, a zero high nibble in byte 1, byte 3 below 8,
        // and byte 4, read unsigned, equal to one of four fixed values. setValidData marks
        // BLOCK_DATA REQUEST_REQUIRED, and initData then resets every block to DATA_NOT_AVAILABLE
        // and every channel to SYNC_CLEAR_DATA.
        if (data != null && data.length > 4 && ((data[1] & 0xf0) == 0) && (data[3] < 8) && (((0xff & data[4]) == 128) || ((0xff & data[4]) == 129) || ((0xff & data[4]) == 130) || ((0xff & data[4]) == 140))) {
            resetDataBlock(channelNo);
            setValidData(1, 0);
            initData();
        }
    }

    /**
     * Sets the channel's local status and starts the ignore countdown that updateChannelStatus
     * runs down; a status outside 0 to 16 or a channel number of 4 or more throws
     * InvalidParameterException.
     */
    public void setLocalChannelStatus(int chNo, int value) {
        synchronized (local_ch_status) {
            if (chNo < 4 && value >= SYNC_CLEAR_DATA && value <= MAX_SYNC_STATE) {
                local_ch_status[chNo] = value & 0xff;
                local_ch_update_count[chNo] = LOCAL_CHANNEL_STATUS_UPDATE_IGNORE_COUNT;
            } else {
                throw new InvalidParameterException("channel no: " + chNo + " status: " + value);
            }
        }
    }

    private synchronized void updateLastStatusTime() {
        lastStatusTimeMs = System.currentTimeMillis();
    }

    /**
     * Decodes 6-byte entries, splitting the source function code and loop and the type code
     * through MMC, and fires the whole table to listeners before setting routingTableReceived. 18
     * bytes give 3 entries; 20 bytes or a null array throw IllegalArgumentException, and an empty
     * array fires an empty table. Returns true whenever it does not throw.
     */
    public boolean setRouteTableData(byte[] routingTableBytes) {
        boolean noRoutingTableErrors = true;
        RouteTable routeTable = new RouteTable();
        if (routingTableBytes != null) {
            int srcCh, srcFcLp, trgCh, trgLp, trgZn, tcId;
            int rtDataSizeBytes = routingTableBytes.length;
            // each route table entry is 6 bytes
            logger.writeInfo("route Table data size divided by entry size: " + rtDataSizeBytes % 6);
            if ((rtDataSizeBytes % 6) == 0) {
                int noOfRTEntries = rtDataSizeBytes / 6;
                logger.writeInfo("route Table data size: " + rtDataSizeBytes + " entries: " + noOfRTEntries);
                ByteBuffer routeTableBuffer = ByteBuffer.wrap(routingTableBytes);
                routeTableBuffer.order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < noOfRTEntries; i++) {
                    // Each byte is read unsigned with & 0xff, so values 128 to 255 stay positive.
                    srcCh = routeTableBuffer.get() & 0xff; // source channel
                    srcFcLp = routeTableBuffer.get() & 0xff; // source FC/LP
                    tcId = routeTableBuffer.get() & 0xff; // TC/ID
                    trgCh = routeTableBuffer.get() & 0xff; // target channel
                    trgLp = routeTableBuffer.get() & 0xff; // target LP
                    trgZn = routeTableBuffer.get() & 0xff; // target ZN
                    int typeCode = MMC.getTypeCode(tcId);
                    int fc = MMC.getFunctionCode(srcFcLp);
                    int loopNo = MMC.getLoopNo(srcFcLp);
                    logger.writeInfo("new rt entry: " + (i + 1) + " srcch: " + srcCh + " srcfclp: " + srcFcLp + " tcid: " + tcId + " trgch: " + trgCh + " trglp: " + trgLp + " trgzn: " + trgZn);
                    routeTable.add(new RouteTableEntry(srcCh, fc, loopNo, typeCode, trgCh, trgLp, trgZn));
                }
                this.fireMcCommsUpdateEventRouteTable(routeTable);
                routingTableReceived = true;
            } else {
                throw new IllegalArgumentException("route table size (" + rtDataSizeBytes + ") not a mutliplier of entry size " + 6);
            }
        } else {
            throw new IllegalArgumentException("routing table data null");
        }
        return noRoutingTableErrors;
    }

    public void setFlashFilename(String filename) {
        synchronized (LockFlashFileName) {
            this.flashFilename = filename;
        }
    }

    public String getFlashFilename() {
        synchronized (LockFlashFileName) {
            return flashFilename;
        }
    }

    /**
     * Needs at least 16 bytes, one big-endian int per channel, or getInt throws
     * BufferUnderflowException. A state event fires for each channel whose value changed, and the
     * busy flag becomes true if any channel is non-zero, with a log line only when the flag flips.
     */
    public void setFlashUpdateState(byte[] flashUpdateStateData) {
        synchronized (flashUpdateState) {
            boolean flashUpdateBusy = false;
            ByteBuffer buffer = ByteBuffer.wrap(flashUpdateStateData);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.position(0);
            for (int i = 0; i < flashUpdateState.length; i++) {
                int currentChannelFlashUpdateState = buffer.getInt();
                if (flashUpdateState[i] != currentChannelFlashUpdateState) {
                    flashUpdateState[i] = currentChannelFlashUpdateState;
                    fireFlashUpdateEventChannelFlashUpdateState(i, currentChannelFlashUpdateState);
                }
                if (currentChannelFlashUpdateState != 0) {
                    flashUpdateBusy = true;
                }
            }
            flashUpdateCount++;
            synchronized (LockFlashUpdateBusy) {
                if (this.flashUpdateBusy != flashUpdateBusy) {
                    this.flashUpdateBusy = flashUpdateBusy;
                    if (this.flashUpdateBusy == false) {
                        logger.writeWarning("flash update complete , update count: " + flashUpdateCount);
                    } else {
                        logger.writeWarning("flash update busy, update count: " + flashUpdateCount);
                    }
                }
            }
        }
    }

    public void setFlashUpdateProgressCount(byte[] flashUpdateProgressData) {
        synchronized (flashUpdateProgressCount) {
            ByteBuffer buffer = ByteBuffer.wrap(flashUpdateProgressData);
            buffer.order(ByteOrder.BIG_ENDIAN);
            // total count follows the 4 channel progress counts
            flashUpdateTotalCount = buffer.getInt(16);
            // The total is read at absolute byte 16, after the four per-channel ints, so the array
            // needs at least 20 bytes; an absolute get does not move the position, so the
            // per-channel reads start at 0. Progress events carry the new total only for channels
            // whose count changed.
            buffer.position(0);
            for (int i = 0; i < flashUpdateProgressCount.length; i++) {
                int currentChannelProgressCount = buffer.getInt();
                if (flashUpdateProgressCount[i] != currentChannelProgressCount) {
                    flashUpdateProgressCount[i] = currentChannelProgressCount;
                    fireFlashUpdateEventChannelFlashUpdateProgress(i, flashUpdateProgressCount[i], flashUpdateTotalCount);
                }
            }
        }
    }

    /**
     * Starting a flash update zeroes the progress counts and total without firing progress events;
     * clearing the flag leaves the counts as they were.
     */
    private void setFlashUpdateBusy(boolean busy) {
        synchronized (LockFlashUpdateBusy) {
            flashUpdateBusy = busy;
            if (flashUpdateBusy) {
                clearFlashUpdateProgress();
            }
        }
    }

    public void startFlashUpdate() {
        if (isFlashUpdateBusy() == false) {
            setFlashUpdateBusy(true);
            flashUpdateCount = 0;
        } else {
            logger.writeSevere("flash update already busy");
        }
    }

    public void resetFlashUpdate() {
        if (isFlashUpdateBusy()) {
            logger.writeWarning("flash update reset");
            setFlashUpdateBusy(false);
        }
    }

    public boolean isFlashUpdateBusy() {
        synchronized (LockFlashUpdateBusy) {
            return flashUpdateBusy;
        }
    }

    private void clearFlashUpdateProgress() {
        flashUpdateTotalCount = 0;
        for (int i = 0; i < flashUpdateProgressCount.length; i++) {
            flashUpdateProgressCount[i] = 0;
        }
    }

    public synchronized void setConnecting(boolean connecting) {
        synchronized (LockConnecting) {
            this.connecting = connecting;
        }
    }

    public void setConnected(boolean connected) {
        synchronized (LockConnected) {
            this.connected = connected;
        }
    }

    public boolean isConnecting() {
        synchronized (LockConnecting) {
            return this.connecting;
        }
    }

    public boolean isConnected() {
        synchronized (LockConnected) {
            return connected;
        }
    }

    /**
     * Converts the state to a sync number by subtracting 14 from its ordinal, which requires the
     * sync states in DataObjectState to start at ordinal 14 in SYNC_* order. Returns true only
     * when all four channels hold exactly that number; ordinals below 14 give false.
     */
    public boolean areChannelsInState(DataObjectState dos) {
        int chSt = dos.ordinal() - 14;
        boolean areChannelsInState = true;
        if (chSt > -1) {
            for (int i = 0; i < ch_status.length; i++) {
                if (chSt != (ch_status[i])) {
                    areChannelsInState = false;
                    break;
                }
            }
        } else {
            areChannelsInState = false;
        }
        if (areChannelsInState)
            logger.writeInfo("yes");
        else
            logger.writeInfo("no");
        return areChannelsInState;
    }

    /**
     * Creates a new HwResetWorker for each call and calls execute on it; nothing is kept in
     * McuData.
     */
    public static void hwreset(String deviceAddressString, ConnectionType connectionType) {
        new HwResetWorker(deviceAddressString, connectionType).execute();
    }

    public void initFlashUpdate(boolean[] flashChannelList) {
    }

    public boolean getMcuWontRespondZeroSizeConfigWhileReset() {
        return mcuWontRespondZeroSizeConfigWhileReset;
    }

    /**
     * Maps a point type and 1-based point number to an index: types 1 to 8 take blocks of 60 (type
     * 3, point 5 gives 124), type 9 starts at 0, type 10 at 120, and types 11 to 13, 14 to 15 and
     * 16 to 17 each restart at 0 in blocks of 60 (type 12, point 2 gives 61). Other types give -1;
     * the point is not range-checked.
     */
    public static int getBacnetPointIndex(int FT, int point) {
        int BacnetPointIndex = -1;
        if ((1 <= FT) && (FT <= 8)) {
            BacnetPointIndex = 60 * (FT - 1) + (point - 1);
        } else if (FT == 9) {
            BacnetPointIndex = point - 1;
        } else if (FT == 10) {
            BacnetPointIndex = 120 + point - 1;
        } else if (11 <= FT && FT <= 13) {
            BacnetPointIndex = 60 * (FT - 11) + point - 1;
        } else if (14 <= FT && FT <= 15) {
            BacnetPointIndex = 60 * (FT - 14) + point - 1;
        } else if (16 <= FT && FT <= 17) {
            BacnetPointIndex = 60 * (FT - 16) + point - 1;
        }
        return BacnetPointIndex;
    }

    public static final String flowCoefFileName = "C.flc";

    /**
     * Static and shared by all instances; getFlowCoefVersionForApp returns -1 while it is null,
     * and checkIsMCUFlowCoefFileUpToDateViaEthernet reads its version directly.
     */
    @XmlTransient
    public static byte[] baFlowCoefBinary; // for app

    public static int getFlowCoefVersionForApp() {
        if (baFlowCoefBinary != null) {
            return getFlowCoefVersionFromBytesArray(baFlowCoefBinary);
        }
        return -1;
    }

    /**
     * Reads the version from the four bytes starting at index 1 through
     * LharByteConverter.hexByteArrayToDecInt.
     */
    public static Integer getFlowCoefVersionFromBytesArray(byte[] baFlowCoefBinary2) {
        return LharByteConverter.hexByteArrayToDecInt(baFlowCoefBinary2, 1, 4);
    }

    /**
     * Downloads the flow coefficient file via ethernet and compares its version with the app's.
     *
     * @param mcuVersionStringOut (output argument) flow coefficient version on the mcu
     * @param appVersionStringOut (output argument) flow coefficient version of the app
     *
     * @return false if the mcu file is older than the app's, null if the file could not be read, else true
     */
    static Boolean checkIsMCUFlowCoefFileUpToDateViaEthernet(Ref<Integer> mcuVersionStringOut, Ref<Integer> appVersionStringOut, DeviceAddress deviceAddress) {
        // Only UDP connections are checked; any other connection type reports the file as up to
        // date.
        if (deviceAddress.connectionType == ConnectionType.UDP) {
            Ref<Boolean> checkDone = new Ref<Boolean>(false);
            byte[] baFlowCoefMCU = LharHttpDownloader.readFile(deviceAddress.getAddress(), flowCoefFileName, checkDone);
            // checkDone false means the file could not be read and gives null; a completed read
            // that returned no data counts as up to date.
            if (checkDone.get()) {
                Integer mcuFlowCoefVersion = null;
                if (baFlowCoefMCU != null) {
                    mcuFlowCoefVersion = getFlowCoefVersionFromBytesArray(baFlowCoefMCU);
                    mcuVersionStringOut.set(mcuFlowCoefVersion);
                }
                Integer appFlowCoefVersion = getFlowCoefVersionFromBytesArray(baFlowCoefBinary);
                appVersionStringOut.set(appFlowCoefVersion);
                logger.writeInfo(String.format("appFlowCoefVersion=%d, serverFlowCoefVersion=%d", appFlowCoefVersion, mcuFlowCoefVersion));
                if (baFlowCoefMCU != null) {
                    // Only an app version greater than the MCU's makes the file out of date; an
                    // equal or higher MCU version returns true.
                    if (appFlowCoefVersion.intValue() > mcuFlowCoefVersion.intValue()) {
                        logger.writeWarning(String.format("appFlowCoefVersion=%d, serverFlowCoefVersion=%d", appFlowCoefVersion, mcuFlowCoefVersion));
                        return false;
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                return null; // flow coefficients not supported on this mcu
                             // device
            }
        } else {
            return true;
        }
    }
}
