/*
 * Keeps the desktop-side model of one master controller: its channels, zones, route and mapping
 * tables, feature set, and a network state taken from the STATE_ constants. Incoming bus messages
 * go to processMessage, which passes them to the SyncManager and then to the channel or table that
 * the message type selects. Sync and save requests go through startSync and startSave, and their
 * results come back through notifySyncDone and notifySaveDone, which rebuild node groups, loops
 * and zones and tell the NewNetworkModel observers. A background thread built by
 * buildTimeCheckThread ends the init phase, marks inactivity and polls the RMI server or the
 * controller's web pages. Every method that reads or changes the zone list is synchronized on this
 * instance, the same lock the check thread takes through them.
 */
package za.co.tellalix.bacs.net;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingWorker;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.sim.SimulatorFrame;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.rmi.client.MasterControllerRmiConnector;
import za.co.tellalix.bacs.util.DevLog;

/* BACS MasterController with C0,C1,C2,C3 */
public class MasterController {

  private String gAddress;

  private FeatureSet gFeatures;

  /**
   * Route table as the controller reports it: processMessage appends one RouteTableMessage at a
   * time, or a non-empty table from the RMI server replaces it whole. constructZonesAfterSync
   * reads it to merge zones.
   */
  private Vector<RouteTableMessage> gMcuRT;

  /**
   * Mapping table messages in arrival order; nothing in this class removes entries.
   */
  private Vector<MappingTableMessage> gMcuMT;

  /**
   * Route entries supplied through setSaveRT, read by constructZonesAfterSave after a save
   * completes.
   */
  private Vector<SaveRouteTable> gSaveRT;

  /**
   * Rebuilt from scratch after each sync or save; the zone helpers take and return indexes into
   * this vector, and those indexes shift whenever a zone is removed.
   */
  private Vector<Zone> gZones;

  /**
   * One Channel per connector channel; a channel id is its index here.
   */
  private Channel[] gChannels;

  private SyncManager gSyncManager;

  private MasterControllerHWConnector gConnector;

  private NewNetworkModel gNetModel;

  /**
   * Size of the poll bookkeeping arrays; pollscheck needs all four entries to pass, whatever the
   * connector's channel count.
   */
  public static final int MAX_CHANNEL_COUNT = 4;

  /**
   * Ten minutes without any processed message marks a non-RMI controller inactive.
   */
  private static final long INACTIVITY_TIMEOUT = 600000L;

  /**
   * Ten seconds between full node refreshes from the RMI server.
   */
  private static final long NODELIST_TIMEOUT = 10000L;

  /**
   * Ten minutes between re-downloads of node data when bNewMcu is set.
   */
  private static final long NEWMCU_TIMEOUT = 600000L;

  private int progress;

  /**
   * Milliseconds the INIT state may last after the last reset or discovered node; 0 makes the
   * check thread leave INIT on its first pass.
   */
  private int gInitTimeOut;

  /**
   * The check thread runs only while this field refers to it, so setting the field to null stops
   * the thread after its current cycle; volatile so the running thread sees that write.
   */
  private volatile Thread timecheck;

  /**
   * Time of the last processed message, compared against INACTIVITY_TIMEOUT. It starts at 0, so a
   * non-RMI controller with no message by the first check is marked inactive.
   */
  private long activityTime;

  /**
   * Time of the last RMI node refresh; starting at 0 makes the first check cycle refresh at once.
   */
  private long rmiactivityTime;

  /**
   * Starts at 0, so the first check cycle with bNewMcu downloads node data at once.
   */
  private long newmcuactivityTime;

  /**
   * Time of the last reset or discovered node, from which the INIT timeout is measured.
   */
  private long timestampinit = 0;

  private long startSyncTime = 0;

  /**
   * Per-channel init progress: -1 before any reset, 0 after a reset, 1 once a node is discovered,
   * then one more for each poll message (function code 1).
   */
  private int[] chpolls;

  /**
   * Per-channel flags set by pollscheck; init ends early only when all four are true.
   */
  private boolean[] chpass;

  private int networkState = -1;

  // Rmi unconnected
  public static final int STATE_RMI_UNCONNECTED = -2;

  // TCP/USB unconnected
  public static final int STATE_UNCONNECTED = -1;

  // connected, doing resets
  public static final int STATE_CONNECTED = 0;

  // mcu inactive
  public static final int STATE_INACTIVE = 1;

  // init, wait for resets and polls ack + more discovered nodes
  public static final int STATE_INIT = 2;

  // unsynced, syncs can be started, only reset allowed
  public static final int STATE_UNSYNCED = 3;

  // synced, no changes possible
  public static final int STATE_SYNCED = 4;

  // sync start/in progress
  public static final int STATE_SYNCS_STARTED = 5;

  // Live-editing, changes possible
  public static final int STATE_EDITING = 6;

  // save start/in progress
  public static final int STATE_SAVE_STARTED = 7;

  // Fastsynced - fast update after save, no changes possible
  public static final int STATE_FAST_SYNCED = 8;

  /**
   * Read once from the properties. startSync clears it when the HTTP download fails, and from then
   * on this controller follows the SyncManager path.
   */
  boolean bNewMcu = Main.getProperties().isTestMcu();

  /**
   * Chooses the HTTP download (true) over the simulator's saved files (false) when loading node
   * data for bNewMcu.
   */
  boolean bhttp = true;

  /**
   * Created by readNewMcuData, or replaced by a fresh instance on each feature set message when
   * bNewMcu is set; updateNewMcuNodes2 reads it.
   */
  private McuData mcudata;

  public MasterController(NewNetworkModel netmodel, String address,
      MasterControllerHWConnector connector) {
    // Connector type 3 is the one cast to MasterControllerRmiConnector. Other connectors get a
    // 15-second init timeout and start their check thread in notifyDiscoveredNode; type 3 and
    // bNewMcu controllers get timeout 0 and start the thread here.
    if ((connector.getType() != 3) && !bNewMcu)
      gInitTimeOut = 15000;
    else {
      gInitTimeOut = 0;
      if (timecheck == null) {
        timecheck = buildTimeCheckThread();
        timecheck.setName("buildtimecheck");
        timecheck.start();
      }
    }
    chpolls = new int[4];
    chpass = new boolean[4];
    // Every channel starts at -1, so no channel counts as reset until setNetworkState enters
    // CONNECTED or INIT.
    resetpoll(-1);
    setAddress(address);
    setNetModel(netmodel);
    gConnector = connector;
    gFeatures = new FeatureSet();
    gMcuRT = new Vector<RouteTableMessage>();
    gMcuMT = new Vector<MappingTableMessage>();
    gZones = new Vector<Zone>();
    // The channel count comes from the connector, while chpolls and chpass always have
    // MAX_CHANNEL_COUNT entries.
    gChannels = new Channel[connector.getChanelCount()];
    for (int k = 0; k < gChannels.length; k++) {
      gChannels[k] = new Channel(k);
      gChannels[k].setMastercontroller(this);
    }
    gSyncManager = new SyncManager(this);
    gSaveRT = new Vector<SaveRouteTable>();
  }

  private void setNetModel(NewNetworkModel pNetModel) {
    gNetModel = pNetModel;
  }

  public NewNetworkModel getNetmodel() {
    return gNetModel;
  }

  public MasterControllerHWConnector getConnector() {
    return gConnector;
  }

  /**
   * Mirrors the state the RMI server reports for this address, and changes nothing while the local
   * state is EDITING. When the server reports SYNCED and the local state is not yet SYNCED, loops
   * are cleared, nodes and the route table are pulled, and the sync or save is completed. Any
   * other server state is copied as is.
   */
  public synchronized void updateRmiState() {
    if (getConnector().getType() == 3) {
      MasterControllerRmiConnector rmiconnector = (MasterControllerRmiConnector) getConnector();
      if (rmiconnector.isConnected()) {
        ReceiveMessageInterface rmiserverint = rmiconnector.getRmiServerInt();
        if (rmiserverint != null) {
          try {
            int nstate = rmiserverint.getMcuStatus(getAddress());
            if (getNetworkState() != STATE_EDITING) {
              if (nstate == STATE_SYNCED) {
                if ((getNetworkState() != nstate)
                    && (getNetworkState() != STATE_SYNCED)) {
                  // notifySyncDone and notifySaveDone rebuild loops and node groups from scratch,
                  // so the old ones are dropped before nodes are re-added.
                  for (int i = 0; i < getConnector().getChanelCount(); i++)
                    gChannels[i].clearLoopsNGs();
                  Vector<Node> allnodes = rmiserverint.getSyncedNodes(getAddress());
                  Vector<RouteTableMessage> rmirt = rmiserverint.getRoutingTable(getAddress());
                  // An empty table from the server keeps the current route table instead of wiping
                  // it.
                  if (rmirt.size() != 0)
                    gMcuRT = rmirt;
                  // Nodes on channels that the network view marks inactive are skipped.
                  for (Node ncheck : allnodes)
                    if (Main.getProjectHandler().getNetworkViewFrame().isChActive(
                        ncheck.getChannelId()))
                      getChannel(ncheck.getChannelId()).addOrUpdateNode(ncheck);
                  // A save in progress completes through notifySaveDone, which sets SYNCED itself.
                  // Otherwise the state is set first, so that notifySyncDone, which acts only in
                  // SYNCS_STARTED or SYNCED, keeps it SYNCED and notifies observers.
                  if (getNetworkState() == STATE_SAVE_STARTED)
                    notifySaveDone(true);
                  else {
                    setNetworkState(STATE_SYNCED);
                    notifySyncDone(1);
                  }
                }
                if (nstate != STATE_SYNCED)
                  setNetworkState(nstate);
              } else
                setNetworkState(nstate);
            }
          } catch (ConnectException e) {
          } catch (RemoteException e) {
            // ConnectException is caught first and ignored, so an unreachable server leaves the
            // state unchanged with nothing logged; other remote failures are printed.
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Creates mcudata if no feature set message has created it yet.
   * Returns true only if both downloads return data.
   */
  public synchronized boolean readNewMcuData() {
    if (mcudata == null)
      mcudata = new McuData();
    URL mcwebpage = null;
    // The connector address is host and port joined by a colon; everything from the first colon on
    // is dropped, and an address without a colon is used whole.
    String saddr = gConnector.getAddress();
    String[] split = saddr.split(":");
    saddr = split[0];
    Boolean bcfgread = false;
    Boolean bramread = false;
    System.out.println("read mcudata");
    System.out.println("smcu addr: " + saddr);
    try {
      // GET /0 HTTP/1.1
      mcwebpage = new URL("http://" + saddr + "/0");
      try {
        URLConnection hwebpage = mcwebpage.openConnection();
        InputStream stream = hwebpage.getInputStream();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads one byte at a time until the stream returns -1 at its end.
        int next = stream.read();
        while (next > -1) {
          bos.write(next);
          next = stream.read();
        }
        bos.flush();
        byte[] cfgbuffer = bos.toByteArray();

        String theFile = mcwebpage.getFile();
        theFile = theFile.substring(theFile.lastIndexOf('/') + 1);
        if (cfgbuffer.length > 0) {
          mcudata.setCfgdata(cfgbuffer);
          bcfgread = true;
        }

        // Each download, even an empty one, is also written to a file in the root of drive C,
        // named after the URL's last path segment.
        FileOutputStream fout = new FileOutputStream("c:\\" + theFile);
        fout.write(cfgbuffer);
        fout.close();

      } catch (IOException e1) {
        // A failed request leaves its flag false, but the second download is still attempted.
        e1.printStackTrace();
      }
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    try {
      // GET /mlm.ntw HTTP/1.1
      mcwebpage = new URL("http://" + saddr + "/mlm.ntw");
      try {
        URLConnection hwebpage = mcwebpage.openConnection();
        InputStream stream = hwebpage.getInputStream();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int next = stream.read();
        while (next > -1) {
          bos.write(next);
          next = stream.read();
        }
        bos.flush();
        byte[] rambuffer = bos.toByteArray();

        String theFile = mcwebpage.getFile();
        theFile = theFile.substring(theFile.lastIndexOf('/') + 1);
        if (rambuffer.length > 0) {
          mcudata.setRamdata(rambuffer);
          bramread = true;
        }

        FileOutputStream fout = new FileOutputStream("c:\\" + theFile);
        fout.write(rambuffer);
        fout.close();

      } catch (IOException e1) {
        e1.printStackTrace();
      }
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    if (bcfgread && bramread)
      return true;
    else
      return false;
  }

  /**
   * Adds the nodes held in mcudata to their channels. mcudata must be non-null here, which
   * readNewMcuData or a feature set message with bNewMcu set ensures.
   */
  public synchronized void updateNewMcuNodes2() {
    // construct all nodes on channel
    Vector<Node> allnodes = mcudata.getAllNodes();
    System.out.println("all nodes: " + allnodes.size());
    for (Node ncheck : allnodes)
      if (Main.getProjectHandler().getNetworkViewFrame().isChActive(ncheck.getChannelId()))
        getChannel(ncheck.getChannelId()).addOrUpdateNode(ncheck);
  }

  /**
   * Builds a local McuData from the simulator's saved config and RAM files and adds its nodes to
   * their channels; the mcudata field is left untouched.
   */
  public synchronized void updateNewMcuNodes() {
    byte[] cfgdata = (byte[]) null;
    byte[] ramdata = (byte[]) null;

    McuData mcudata = new McuData();
    cfgdata = SimulatorFrame.loadMcuConfigfile();
    mcudata.setCfgdata(cfgdata);
    ramdata = SimulatorFrame.loadMcuSyncRamfile();
    mcudata.setRamdata(ramdata);
    // construct all nodes on channel
    Vector<Node> allnodes = mcudata.getAllNodes();
    System.out.println("all nodes: " + allnodes.size());
    for (Node ncheck : allnodes)
      if (Main.getProjectHandler().getNetworkViewFrame().isChActive(ncheck.getChannelId()))
        getChannel(ncheck.getChannelId()).addOrUpdateNode(ncheck);
  }

  /**
   * Refreshes nodes and the route table from the RMI server without touching the network state;
   * the check thread calls it every NODELIST_TIMEOUT. Unlike updateRmiState, it does not clear
   * loops first, so nodes are added or updated in place.
   */
  public synchronized void updateRmiNodes() {
    if (getConnector().getType() == 3) {
      MasterControllerRmiConnector rmiconnector = (MasterControllerRmiConnector) getConnector();
      if (rmiconnector.isConnected()) {
        ReceiveMessageInterface rmiserverint = rmiconnector.getRmiServerInt();
        if (rmiserverint != null) {
          try {
            Vector<Node> allnodes = rmiserverint.getSyncedNodes(getAddress());
            Vector<RouteTableMessage> rmirt = rmiserverint.getRoutingTable(getAddress());

            if (rmirt.size() != 0)
              gMcuRT = rmirt;
            for (Node ncheck : allnodes)
              if (Main.getProjectHandler().getNetworkViewFrame().isChActive(ncheck.getChannelId()))
                getChannel(ncheck.getChannelId()).addOrUpdateNode(ncheck);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Precondition: the state is UNSYNCED or SYNCED; any other state throws IllegalStateException.
   */
  public synchronized void startSync(boolean bfast) {
    if (networkState != STATE_UNSYNCED && networkState != STATE_SYNCED)
      throw new IllegalStateException("Try to start sync at " + networkState);
    setStartSyncTime(System.currentTimeMillis());
    // For RMI the server does the syncing. If it already reports SYNCED, the state goes to
    // SYNCS_STARTED and notifySyncDone(1) completes it to SYNCED at once; otherwise it drops to
    // UNSYNCED. A RemoteException leaves the state as it was.
    if (getConnector().getType() == 3) {
      MasterControllerRmiConnector rmiconnector = (MasterControllerRmiConnector) getConnector();
      ReceiveMessageInterface rmiserverint = rmiconnector.getRmiServerInt();
      if (rmiserverint != null) {
        try {
          int mcustatus = rmiserverint.getMcuStatus(getAddress());
          if (mcustatus == STATE_SYNCED) {
            networkState = STATE_SYNCS_STARTED;
            Main.resetlogger.log("RMI SYNC STARTED ", true);
            notifySyncDone(1);
          } else
            networkState = STATE_UNSYNCED;
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    } else {
      if (!bNewMcu) {
        networkState = STATE_SYNCS_STARTED;
        Main.resetlogger.log("SYNC STARTED ", true);
        // Clear all loops and ngs if any
        for (int k = 0; k < gChannels.length; k++)
          gChannels[k].clearLoopsNGs();
        // A routing controller gets an emptied route table, so the incoming RouteTableMessages
        // rebuild it, and request_rt is called; other controllers start the SyncManager directly.
        if (gFeatures.isRouting()) {
          gMcuRT.clear();
          gSyncManager.request_rt(bfast);
        } else
          gSyncManager.start(bfast);
      } else {
        // update all nodes
        if (!bhttp)
          updateNewMcuNodes();
        else {
          // A failed download clears bNewMcu, so later syncs take the SyncManager path, while this
          // sync still reports done with whatever nodes the channels already hold.
          boolean bSuccess = readNewMcuData();
          if (bSuccess)
            updateNewMcuNodes2();
          else
            bNewMcu = false;
        }
        // The node data is loaded synchronously above. SYNCS_STARTED is set before
        // notifySyncDone(1) because that method changes the state only from SYNCS_STARTED or
        // SYNCED.
        networkState = STATE_SYNCS_STARTED;
        Main.resetlogger.log("NEW MCU SYNC STARTED ", true);
        notifySyncDone(1);
      }
    }
  }

  /**
   * Precondition: the state is EDITING. listtosave goes to SyncManager.startSave, and completion
   * arrives through notifySaveDone, which rebuilds zones from gSaveRT.
   */
  public synchronized void startSave(List<List<MicroMessage>> listtosave) {
    if (networkState != STATE_EDITING)
      throw new IllegalStateException("Try to start save at " + networkState);
    networkState = STATE_SAVE_STARTED;
    // Clear all loops and ngs if any
    for (int k = 0; k < gChannels.length; k++)
      gChannels[k].clearLoopsNGs();
    // Only routing controllers get an emptied route table; startSaveRmi leaves it in place.
    if (gFeatures.isRouting())
      gMcuRT.clear();

    gSyncManager.startSave(listtosave);
  }

  /**
   * Same as startSave except the route table is kept; for RMI, updateRmiState refreshes it from
   * the server once the server reports SYNCED.
   */
  public synchronized void startSaveRmi(List<List<MicroMessage>> listtosave) {
    if (networkState != STATE_EDITING)
      throw new IllegalStateException("Try to start save at " + networkState);
    networkState = STATE_SAVE_STARTED;
    // Clear all loops and ngs if any
    for (int k = 0; k < gChannels.length; k++)
      gChannels[k].clearLoopsNGs();
    gSyncManager.startSave(listtosave);
  }

  /**
   * Forces UNSYNCED whatever the current state, then stops the SyncManager's sync.
   */
  public synchronized void stopSync() {
    networkState = STATE_UNSYNCED;
    gSyncManager.stopsync();
  }

  public synchronized void stop() {
    gSyncManager.stop();
  }

  private void setAddress(String pAddress) {
    gAddress = pAddress;
  }

  public String getAddress() {
    return gAddress;
  }

  /**
   * Only the upper bound is checked: ids at or above the connector's channel count give null.
   */
  public Channel getChannel(int pChannelId) {
    Channel retch = null;
    if (pChannelId < gConnector.getChanelCount())
      retch = gChannels[pChannelId];
    return retch;
  }

  /**
   * Sends the global reset command on every channel. The state is set to CONNECTED, then stopSync
   * sets it to UNSYNCED, and that is the state while the reset messages go out.
   */
  public void sendReset() {
    if ((networkState > STATE_SYNCED) && (networkState < STATE_CONNECTED))
      throw new IllegalStateException("Try to reset at state " + networkState);
    networkState = STATE_CONNECTED;
    DevLog.logNet("RESET [" + getAddress() + "]");
    stopSync();
    MicroMessage m = MicroMessage.createGlobalMasterCommand(getAddress(), 0, 130);
    // One message object is reused, with its channel changed before each send; a failed send is
    // logged and the remaining channels are still tried.
    for (int k = 0; k < gChannels.length; k++) {
      m.setChannel(k);
      try {
        getConnector().sendMessage(m);
      } catch (Exception ignore) {
        DevLog.logApp("Cannot send reset");
      }
    }
  }

  /**
   * Each message first refreshes activityTime. The SyncManager sees the message when its channel
   * is enabled, or when the channel id has no Channel (sync stays true then). The lock is released
   * while the SyncManager runs, then taken again to route the message by gMsgType.
   */
  public void processMessage(BacsMessage pMsg) {
    activityTime = System.currentTimeMillis();
    Channel mcc = null;
    boolean sync = true;
    synchronized (this) {
      mcc = getChannel(pMsg.getChannel());
      if (mcc != null)
        sync = mcc.isEnabled();
    }
    try {
      if (sync)
        try {
          gSyncManager.processMessage(pMsg);
        } catch (Exception ex1) {
          ex1.printStackTrace();
        }
    } catch (Exception ex2) {
      ex2.printStackTrace();
    }

    synchronized (this) {
      switch (pMsg.gMsgType) {
      case 0:
        if (mcc != null) {
          if (getChannel(pMsg.getChannel()).isEnabled()) {
            MicroMessage mm = (MicroMessage) pMsg;
            switch (mm.functionCode) {
            // Poll messages advance the channel's init counter only once a node has been
            // discovered there (counter at least 1). Example: a counter of 1 plus three polls
            // gives 4, which passes pollscheck for connectors other than type 1.
            case 0x1:
              int ch = mm.getChannel();
              if (chpolls[ch] >= 1)
                chpolls[ch]++;
              break;
            default:
              break;
            }
            mcc.processMessage(mm);
          }
        }
        break;
      case 1:
        // Route table rows arrive one per message and are appended in order.
        RouteTableMessage rm = (RouteTableMessage) pMsg;
        gMcuRT.add(rm);
        break;
      case 2:
        // For connector type 2, a feature set message triggers a mapping table request and a read
        // of the controller's menu page to get its software version.
        if (gConnector.getType() == 2) {
          gNetModel.sendMessage(new MappingTableMessage(gAddress, 0, 0));
          String saddr = gConnector.getAddress();
          String[] split = saddr.split(":");
          saddr = split[0];
          URL mcwebpage = null;
          try {
            mcwebpage = new URL("http://" + saddr + "/0Menu.htm");
            try {
              URLConnection hwebpage = mcwebpage.openConnection();
              InputStream inputstream = hwebpage.getInputStream();
              BufferedReader dis = new BufferedReader(new InputStreamReader(inputstream));
              StringBuffer sbinput = new StringBuffer();
              String inputLine;
              while ((inputLine = dis.readLine()) != null) {
                sbinput.append(inputLine);
              }

              // Parse software version from the menu page
              if (sbinput.length() > 0) {
                int nstartDeviceIdx = sbinput.indexOf("Software Version:");
                if (nstartDeviceIdx != -1) {
                  int nValueIdx = sbinput.indexOf("value=", nstartDeviceIdx);
                  // Adding 7 skips past value= and the opening quote, and the version runs to the
                  // next quote; for example, value="ABC" after the label gives ABC.
                  int nstart = nValueIdx + 7;
                  int nend = sbinput.indexOf("\"", nstart);
                  String sversion = sbinput.substring(nstart, nend);
                  gFeatures.setVersionNumber(sversion);
                }
              }
              dis.close();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          } catch (MalformedURLException e1) {
            e1.printStackTrace();
          }
        }
        System.out.println("sFeatures version: " + gFeatures.getVersionNumber());
        // A feature set message gives readNewMcuData a fresh mcudata.
        if (bNewMcu)
          mcudata = new McuData();
        FeatureSetMessage fm = (FeatureSetMessage) pMsg;
        // Address field contains channel bitmap values
        int i = 0;
        // msg[2] is read as a run of two-character hex values, each added to the feature set as a
        // channel; for example, "0103" adds channels 1 and 3. Pairs that are not hex are skipped.
        for (int j = 0; j < fm.msg[2].length(); j += 2) {
          try {
            i = Integer.parseInt(fm.msg[2].substring(j, j + 2), 16);
            gFeatures.addChannel(i);
          } catch (NumberFormatException e) {
          }
        }
        for (i = 0; i < gFeatures.getChanelSetSize(); i++) {
          DevLog.logApp("gFeatures channel: " + gFeatures.getChannel(i));
        }
        break;
      case 4:
        MappingTableMessage mt = (MappingTableMessage) pMsg;
        // Only the first mapping table message (counter 0) can set the BACnet table size, and only
        // to 20 or 40; other row counts leave the size unchanged.
        if (mt.counter == 0)
          if ((mt.row_count == 20) || (mt.row_count == 40))
            gFeatures.setBacnetTableSize(mt.row_count);
        gMcuMT.add(mt);
        break;
      }
    }
  }

  /**
   * Tells every channel, whatever ch is.
   */
  public void resetDetected(int ch) {
    for (int k = 0; k < gChannels.length; k++)
      gChannels[k].resetDetected();
  }

  /**
   * The address comparison ignores case.
   */
  public boolean match(String pAddress) {
    if (getAddress().equalsIgnoreCase(pAddress))
      return true;
    return false;
  }

  /**
   * A positive syncDone rebuilds node groups, loops and zones; a failure in one channel's rebuild
   * is swallowed so the other channels are still built. The state changes, and observers hear of
   * the result, only in SYNCS_STARTED or SYNCED: 1 gives SYNCED and any other value gives
   * UNSYNCED.
   */
  public void notifySyncDone(int syncDone) {
    if (syncDone > 0) {
      gNetModel.obsNotifyStructureChange(this);
      for (int k = 0; k < gChannels.length; k++)
        try {
          gChannels[k].groupNodes();
          gChannels[k].constructLoops();
        } catch (Exception e) {
        }
      constructZonesAfterSync();
    }

    DevLog.logApp("Networkstate notifysyncdone: " + networkState);

    if ((networkState == STATE_SYNCS_STARTED) || (networkState == STATE_SYNCED)) {
      // succesfull sync, networkstate become SYNCED, after resync
      // and during RMI BACS operation
      if (syncDone == 1)
        networkState = STATE_SYNCED;
      else if (syncDone == 2) { // change networkstate to UNSYNCED
        networkState = STATE_UNSYNCED;
      } else
        networkState = STATE_UNSYNCED;
      gNetModel.obsNotifySyncDone(syncDone, this);
    }
  }

  /**
   * Builds a zone for each numbered loop and one zone 0 for local groups. Groups in loops with id
   * 0 are tagged zone 0 and collected in a per-channel loop; loops with id -1 or no groups are
   * skipped. A numbered loop gets its zone id from lookupZone, its groups are tagged with the loop
   * id and zone, and addLoopToZone files them.
   */
  private synchronized void autoZones() {
    int zid = 1;
    Vector<Loop> zonelps = new Vector<Loop>();
    Vector<Loop> zerolps = new Vector<Loop>();
    for (int k = 0; k < gChannels.length; k++) {
      Loop zerolp = new Loop(0);
      int lpid = 0, ch = 0;
      ch = k;
      Vector<Loop> chlps = gChannels[k].getAllLoops();
      for (int i = 0; i < chlps.size(); i++) {
        Loop currentlp = chlps.get(i);
        lpid = currentlp.getLoopId();
        if ((lpid != -1) && (ch != -1)) {
          if (currentlp.getNumGroups(i) > 0) {
            if (lpid == 0) {
              // local, add to zerolp
              for (int j = 0; j < currentlp.getNumGroups(i); j++) {
                NodeGroup zng = currentlp.getNodeGroupIdx(j);
                zng.setZoneLoop(0);
                zng.setZone(0);
                zerolp.addZnNodeGroup(zng);
              }
            } else {
              // indicate first member in zone as id
              zid = lookupZone(ch, lpid);
              for (int j = 0; j < currentlp.getNumGroups(i); j++) {
                // use lpid instead to use all loops in zone
                currentlp.getNodeGroupIdx(j).setZoneLoop(lpid);
                currentlp.getNodeGroupIdx(j).setZone(zid);
              }
              addLoopToZone(zid, currentlp);
              // add one zone for each loop
              zonelps.clear();
              zid = zid + 1;
            }
          }
        }
      }
      if (zerolp.getNumGroups(0) > 0) {
        // The collected local loop takes the channel index plus 1 as its id, the same channel
        // numbering addLoopToZone uses for loops inside a zone.
        zerolp.setLoopId(k + 1);
        zerolps.add(zerolp);
      }
    }
    // add one zone for local nodes (zone 0)
    if (zerolps.size() > 0) {
      // The local loops of all channels go into a single zone with id 0.
      Zone z = new Zone(0, zerolps);
      gZones.add(z);
    }
  }

  /**
   * Maps a channel index and loop id to a zone id, with fifteen zone numbers per channel: channel
   * 0 starts at 1, channel 1 at 16, channel 2 at 31 and channel 3 at 46. Loop 0 and any other
   * channel give 0.
   */
  private int lookupZone(int ch, int lpid) {
    if (lpid == 0)
      return 0;
    switch (ch) {
    // channel 1 - first zone 1; channel 2 - first zone 16; channel 3 - first
    // zone 31; channel 4 - first zone 46
    case 0:
      return lpid;
    case 1:
      return 0x0f + lpid;
    case 2:
      return 0x1e + lpid;
    case 3:
      return 0x2d + lpid;
    }
    return 0;
  }

  /**
   * autoZones first creates one zone per loop. Each route table entry whose two ends sit in
   * different zones then merges those zones, and every resulting zone is reported to observers.
   */
  public synchronized void constructZonesAfterSync() {
    gZones.clear();
    // zone id is same as first loop id in zone for mcu zones
    autoZones();
    // for mcu sync, analyse routing table from mcu
    // construct zone(s)
    for (int i = 0; i < gMcuRT.size(); i++) {
      RouteTableMessage todecode = gMcuRT.get(i);
      int fromch = todecode.ch_from;
      int fromlp = todecode.lp_from;
      int toch = todecode.ch_to;
      int tolp = todecode.lp_to;
      // The zn_to read here is replaced below by a zone id computed from the source end, as
      // lookupZone does but without its loop-0 rule; a channel outside 0 to 3 keeps zn_to.
      int tozn = todecode.zn_to;

      // These are indexes, not ids; each is -1 when the loop on that channel is in no numbered
      // zone, and such an entry is ignored.
      int fromznidx = isLoopChInZones(fromlp, fromch);
      int toznidx = isLoopChInZones(tolp, toch);
      switch (fromch) {
      case 0:
        tozn = fromlp;
        break;
      case 1:
        tozn = 0x0f + fromlp;
        break;
      case 2:
        tozn = 0x1e + fromlp;
        break;
      case 3:
        tozn = 0x2d + fromlp;
        break;
      }

      // The zone at toznidx is dissolved into the one at fromznidx, which then takes the number
      // tozn. gZones shrinks by one, and both indexes are looked up afresh for each entry.
      if ((fromznidx != -1) && (toznidx != -1)) {
        if (fromznidx != toznidx) {
          // merge two zones, fromzone to tozone
          addZoneToZone(toznidx, fromznidx, tozn);
        }
      }
    }

    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      DevLog.logNet("Zone ADD [" + getAddress() + "] " + "[" + z.getZoneId() + "]");
      getNetmodel().obsNotifyUpdatedZone(z, this);
    }
  }

  /**
   * Same merge as constructZonesAfterSync, but driven by gSaveRT, the route entries supplied
   * through setSaveRT.
   */
  public synchronized void constructZonesAfterSave() {
    gZones.clear();
    // zone id is same as first loop id in zone for mcu zones
    autoZones();
    // construct zone(s)
    for (int i = 0; i < gSaveRT.size(); i++) {
      SaveRouteTable todecode = gSaveRT.get(i);
      int fromch = todecode.ch_from;
      int fromlp = todecode.lp_from;
      int toch = todecode.ch_to;
      int tolp = todecode.lp_to;
      int tozn = todecode.zn_to;

      int fromznidx = isLoopChInZones(fromlp, fromch);
      int toznidx = isLoopChInZones(tolp, toch);
      switch (fromch) {
      case 0:
        tozn = fromlp;
        break;
      case 1:
        tozn = 0x0f + fromlp;
        break;
      case 2:
        tozn = 0x1e + fromlp;
        break;
      case 3:
        tozn = 0x2d + fromlp;
        break;
      }

      if ((fromznidx != -1) && (toznidx != -1)) {
        if (fromznidx != toznidx)
          // merge two zones, fromznidx to toznidx
          addZoneToZone(toznidx, fromznidx, tozn);
      }
    }

    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      DevLog.logNet("Zone ADD [" + getAddress() + "] " + "[" + z.getZoneId() + "]");
      getNetmodel().obsNotifyUpdatedZone(z, this);
    }
  }

  // Move loops from one zone to another
  public synchronized void addZoneToZone(int addZoneIdx, int toZoneIdx, int newzonenr) {
    // Moves every node group of the zone at addZoneIdx into the zone at toZoneIdx, into loops
    // whose id is the channel index plus 1, then removes the emptied zone. Both zones are fetched
    // before the removal, so tozone is still the right object even if toZoneIdx has shifted.
    Zone addzone = gZones.get(addZoneIdx);
    Zone tozone = gZones.get(toZoneIdx);
    int addznnr = addzone.getZoneId();
    int toznnr = tozone.getZoneId();
    // In the add zone, look for all gInterfaceNodes connected and add to tozone
    // loop channel
    for (int i = 0; i < addzone.getGLoops().size(); i++) {
      for (int j = 0; j < addzone.getGLoops().get(i).getNumGroups(0); j++) {
        NodeGroup ng = addzone.getGLoops().get(i).getNodeGroupIdx(j);
        if (ng != null) {
          // newloopch is loop+1 or E-node
          int ngch = ng.getChannelId() + 1;
          // check if channel exists for group to add to
          int znchidx = getZoneChIdx(toZoneIdx, ngch);
          if (znchidx != -1)
            tozone.getGLoops().get(znchidx).addZnNodeGroup(ng);
          else {
            Loop lpch = new Loop(ngch);
            lpch.addZnNodeGroup(ng);
            tozone.getGLoops().add(lpch);
          }
        }
      }
    }
    // remove add zone
    gZones.remove(addZoneIdx);
    // Renumbering keeps zone ids unique: a zone already holding newzonenr takes the removed zone's
    // old number. Example: merging zone 5 into zone 2 with newzonenr 16 while zone 16 exists turns
    // zone 16 into 5 and the merged zone into 16.
    if (toznnr != newzonenr) {
      // swap zone numbers with a zone already using the new zone nr to
      // maintain unique mcu zone numbering
      int findZoneIdx = isZoneUsed(newzonenr);
      if (findZoneIdx == -1)
        tozone.setZoneId(newzonenr);
      else {
        gZones.get(findZoneIdx).setZoneId(addznnr);
        tozone.setZoneId(newzonenr);
      }
    }
  }

  // Move loop to zone, create if not exist
  public synchronized void addLoopToZone(int zoneid, Loop pLoop) {
    // Creates the zone on first use, so zone ids need not be contiguous. Each non-null group of
    // pLoop then goes into the zone's loop for its channel (channel index plus 1), and that loop
    // is created when absent.
    if (isZoneUsed(zoneid) == -1) {
      Zone z = new Zone(zoneid);
      gZones.add(z);
      // Note, zone id 0 for local nodes
    }

    int zidx = getZoneIdx(zoneid);
    if (zidx != -1) {
      // Add loop to zone
      for (int j = 0; j < pLoop.getNumGroups(0); j++) {
        NodeGroup ng = pLoop.getNodeGroupIdx(j);
        if (ng != null) {
          // newloopch is loop+1 or E-node
          int ngch = ng.getChannelId() + 1;
          // check if channel exists for group to add to
          int znchidx = getZoneChIdx(zidx, ngch);
          if (znchidx != -1)
            gZones.get(zidx).getGLoops().get(znchidx).addZnNodeGroup(ng);
          else {
            Loop lpch = new Loop(ngch);
            lpch.addZnNodeGroup(ng);
            gZones.get(zidx).getGLoops().add(lpch);
          }
        }
      }
    }
  }

  /**
   * Returns the position of the loop with id ch inside the zone at index zidx, or -1; ch here is a
   * channel index plus 1, not a loop id.
   */
  public synchronized int getZoneChIdx(int zidx, int ch) {
    int retidx = -1;
    for (int i = 0; i < gZones.get(zidx).getGLoops().size(); i++) {
      Loop lp = gZones.get(zidx).getGLoops().get(i);
      if (lp.getLoopId() == ch) {
        retidx = i;
        break;
      }
    }
    return retidx;
  }

  /**
   * Counts the non-null groups across the zone's loops in order and returns the 1-based position
   * of the group whose interface node has ng's serial number, or -1; for example, a match on the
   * second non-null group found gives 2.
   */
  public synchronized int getZoneNgIdx(int zoneid, NodeGroup ng) {
    int retidx = -1;
    loop: for (int i = 0; i < gZones.size(); i++) {
      if (gZones.get(i).getZoneId() == zoneid) {
        int idx = 0;
        for (int j = 0; j < gZones.get(i).getGLoops().size(); j++) {
          Zone zone = gZones.get(i);
          for (int k = 0; k < zone.getGLoops().get(j).getNumGroups(0); k++) {
            NodeGroup ngtst = zone.getGLoops().get(j).getNodeGroupIdx(k);
            if (ngtst == null)
              continue;
            idx++;
            if (ng.getInterfaceNode().getSerialNo().equals(ngtst.getInterfaceNode().getSerialNo())) {
              retidx = idx;
              break loop;
            }
          }
        }
      }
    }
    return retidx;
  }

  /**
   * Unlike isZoneUsed, this returns the last matching index; the two agree while zone ids are
   * unique.
   */
  public synchronized int getZoneIdx(int zoneid) {
    int retidx = -1;
    for (int i = 0; i < gZones.size(); i++)
      if (gZones.get(i).getZoneId() == zoneid)
        retidx = i;
    return retidx;
  }

  /**
   * Finds the numbered zone holding loop lp of channel ch by checking the zone loop with id ch
   * plus 1 and the zone-loop id that autoZones stored on each group. Zone 0 is skipped, so local
   * loops are never found. Returns an index into gZones, or -1.
   */
  public synchronized int isLoopChInZones(int lp, int ch) {
    int zoneidx = -1;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      Vector<Loop> lps = z.getGLoops();
      for (int j = 0; j < lps.size(); j++) {
        Loop lpcheck = lps.get(j);
        if (lpcheck.getLoopId() == ch + 1)
          // Exclude zone 0 that contains the local nodes
          if (z.getZoneId() != 0)
            for (int k = 0; k < lpcheck.getNumGroups(0); k++) {
              NodeGroup tstng = lpcheck.getNodeGroupIdx(k);
              if (tstng != null) {
                int tstnglp = tstng.getZoneLoop();
                if (tstnglp == lp) {
                  zoneidx = i;
                  break;
                }
              }
            }
        if (zoneidx != -1)
          break;
      }
      if (zoneidx != -1)
        break;
    }
    return zoneidx;
  }

  /**
   * Index of the first zone with this id, or -1; callers use it both as a presence test and as an
   * index.
   */
  public synchronized int isZoneUsed(int zoneid) {
    int zoneusedidx = -1;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      if (z.getZoneId() == zoneid) {
        zoneusedidx = i;
        break;
      }
    }
    return zoneusedidx;
  }

  /**
   * Zone id of the zone holding a group with ng's serial number, or -1 when there is none or ng is
   * null; getZone runs the same search and returns the Zone itself.
   */
  public synchronized int getZoneId(NodeGroup ng) {
    int zoneid = -1;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      Vector<Loop> lps = z.getGLoops();
      for (int j = 0; j < lps.size(); j++) {
        Loop checklp = lps.get(j);
        for (int k = 0; k < checklp.getNumGroups(j); k++) {
          NodeGroup tstng = checklp.getNodeGroupIdx(k);
          if (tstng != null) {
            if (ng != null) {
              if (tstng.getInterfaceNode().getSerialNo().equals(
                  ng.getInterfaceNode().getSerialNo())) {
                zoneid = z.getZoneId();
                break;
              }
            }
          }
        }
        if (zoneid != -1)
          break;
      }
      if (zoneid != -1)
        break;
    }
    return zoneid;
  }

  public synchronized Zone getZone(NodeGroup ng) {
    Zone zone = null;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      Vector<Loop> lps = z.getGLoops();
      for (int j = 0; j < lps.size(); j++) {
        Loop checklp = lps.get(j);
        for (int k = 0; k < checklp.getNumGroups(j); k++) {
          NodeGroup tstng = checklp.getNodeGroupIdx(k);
          if (tstng != null) {
            if (ng != null) {
              if (tstng.getInterfaceNode().getSerialNo().equals(
                  ng.getInterfaceNode().getSerialNo())) {
                zone = z;
                break;
              }
            }
          }
        }
        if (zone != null)
          break;
      }
      if (zone != null)
        break;
    }
    return zone;
  }

  /**
   * Counterpart of notifySyncDone for saves, except that it always sets the state (SYNCED on pass,
   * UNSYNCED otherwise), always notifies observers, and rebuilds zones from gSaveRT.
   */
  public void notifySaveDone(boolean pass) {
    if (pass) {
      gNetModel.obsNotifyStructureChange(this);
      for (int k = 0; k < gChannels.length; k++)
        try {
          gChannels[k].groupNodes();
          gChannels[k].constructLoops();
        } catch (Exception e) {
        }
      constructZonesAfterSave();
    }

    if (pass) {
      // succesfull save, networkstate become SYNCED
      networkState = STATE_SYNCED;
    }

    else
      networkState = STATE_UNSYNCED;
    gNetModel.obsNotifySaveDone(pass, this);
  }

  /**
   * Runs hwresetworker on a SwingWorker background thread, so the caller of hwreset does not wait
   * for the HTTP request and the sleep.
   */
  @SuppressWarnings("rawtypes")
  private class HwResetWorker extends SwingWorker {
    @Override
    protected Object doInBackground() throws Exception {
      return hwresetworker();
    }
  }

  /**
   * For connector types 2 and 3, requests the controller's menu page with the reset query and
   * waits at most one second to connect; opening the input stream is what sends the request. It
   * then sleeps two seconds, and it returns true even when the request fails.
   */
  public boolean hwresetworker() {
    if ((getConnector().getType() == 2) || (getConnector().getType() == 3)) {
      URL reset = null;
      try {
        DevLog.logApp("Start mcu reset " + gAddress);
        String[] tmpip_port = gAddress.split(":");
        reset = new URL("http://" + tmpip_port[0] + "/0Menu.htm?A=4&r=Reset");
        try {
          URLConnection hwreset = reset.openConnection();
          hwreset.setConnectTimeout(1000);
          hwreset.getInputStream();
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      } catch (MalformedURLException e1) {
        e1.printStackTrace();
      }
      DevLog.logApp("End mcu reset " + gAddress);
    }
    return true;
  }

  public void hwreset() {
    HwResetWorker resetworker = new HwResetWorker();
    resetworker.execute();
  }

  /**
   * For connector types 2 and 3, resolves a fixed host and prints its name, address and whether it
   * answers within three seconds; failures go to standard error.
   */
  public void ping() {
    if ((getConnector().getType() == 2) || (getConnector().getType() == 3)) {
      try {
        InetAddress address = InetAddress.getByName("192.168.0.251");
        System.out.println("Name: " + address.getHostName());
        System.out.println("Addr: " + address.getHostAddress());
        System.out.println("Reach: " + address.isReachable(3000));
      } catch (UnknownHostException e) {
        System.err.println("Unable to lookup 192.168.0.251");
      } catch (IOException e) {
        System.err.println("Unable to reach 192.168.0.251");
      }
    }
  }

  /**
   * Returns the live vector held in gZones, which the next sync or save clears and refills.
   */
  public synchronized Vector<Zone> getGZones() {
    return gZones;
  }

  /**
   * Returns the group whose interface node is master in the zone with this id. A second master in
   * the same loop clears the result and stops that loop's scan, but a master in a later loop can
   * set it again.
   */
  public synchronized NodeGroup findMasterNg(int zone) {
    NodeGroup retng = null;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      if (z.getZoneId() == zone) {
        for (int j = 0; j < z.getGLoops().size(); j++) {
          Loop lp = z.getGLoops().get(j);
          for (int k = 0; k < lp.getNumGroups(0); k++)
            if (lp.getNodeGroupIdx(k).getInterfaceNode().isMaster()) {
              if (retng != null) {
                DevLog.logApp("More than one master, don't include in routing table, zone="
                    + z.getZoneId());
                retng = null;
                break;
              }
              retng = lp.getNodeGroupIdx(k);
            }
        }
      }
    }
    return retng;
  }

  /**
   * Returns a group in the zone whose analog or wall-stat node command is a setpoint-1 command
   * according to PdoTypes. The break leaves only the current loop, so a match in a later loop
   * replaces an earlier one.
   */
  public synchronized NodeGroup findSpNg(int zone) {
    NodeGroup retng = null;
    for (int i = 0; i < gZones.size(); i++) {
      Zone z = gZones.get(i);
      if (z.getZoneId() == zone) {
        for (int j = 0; j < z.getGLoops().size(); j++) {
          Loop lp = z.getGLoops().get(j);
          for (int k = 0; k < lp.getNumGroups(0); k++) {
            if (lp.getNodeGroupIdx(k).getAnalogNode() != null) {
              AnalogNode analog_node = lp.getNodeGroupIdx(k).getAnalogNode();
              int cmd = analog_node.getCommand();
              if (PdoTypes.Controll.isSetpoint1(cmd)) {
                retng = lp.getNodeGroupIdx(k);
                break;
              }
            }
            if (lp.getNodeGroupIdx(k).getWallStatNode() != null) {
              WallStatNode wall_node = lp.getNodeGroupIdx(k).getWallStatNode();
              int cmd = wall_node.getCommand();
              if (PdoTypes.Controll.isSetpoint1(cmd)) {
                retng = lp.getNodeGroupIdx(k);
                break;
              }
            }
          }
        }
      }
    }
    return retng;
  }

  public SyncManager getGSyncManager() {
    return gSyncManager;
  }

  // isRoutingSupported counts for BACS routing support
  public synchronized boolean isRoutingSupported() {
    return gFeatures.isRouting();
  }

  // validRtSize considers only nodegroups connected in specific downloaded area
  public synchronized int validRtSize() {
    // For each zone with a master group, counts the zone's loops on other channels whose first
    // group has a non-zero zone loop; if a distinct setpoint group exists, the loops are counted
    // again relative to its channel.
    Vector<Zone> zoneTable = gZones;
    int nsize;
    // Example: a route table size of 20 allows up to 17 entries, and a count of 18 or more returns
    // -1 to signal that the entries would not fit.
    byte count = 0;

    for (int i = 0; i < zoneTable.size(); i++) {
      Zone zone = zoneTable.get(i);
      NodeGroup masterng = findMasterNg(zone.getZoneId());
      NodeGroup spng = findSpNg(zone.getZoneId());
      boolean btemp_sp_differ;
      if (masterng != null) {
        int fromch = masterng.getChannelId();
        int tolp = 0, j = 0, j1 = 0;
        btemp_sp_differ = false;
        if (spng != null)
          if (spng != masterng)
            btemp_sp_differ = true;
        for (j = 0; j < zone.getGLoops().size(); j++) {
          if (zone.getGLoops().get(j).getLoopId() != (fromch + 1))
            if (zone.getGLoops().get(j).getNumGroups(0) > 0) {
              NodeGroup ng = zone.getGLoops().get(j).getNodeGroupIdx(0);
              if (ng != null) {
                tolp = ng.getZoneLoop();
                if (tolp != 0) {
                  count++;
                }
              }
            }
        }
        if (btemp_sp_differ) { // Check counts also for setpoint controller
          fromch = spng.getChannelId();
          for (j1 = 0; j1 < zone.getGLoops().size(); j1++) {
            if (zone.getGLoops().get(j1).getLoopId() != (fromch + 1))
              if (zone.getGLoops().get(j1).getNumGroups(0) > 0) {
                NodeGroup ng = zone.getGLoops().get(j1).getNodeGroupIdx(0);
                if (ng != null) {
                  tolp = ng.getZoneLoop();
                  if (tolp != 0) {
                    count++;
                  }
                }
              }
          }
        }
      }
    }

    // Keep two entries of the route table size in reserve
    if (count < (gFeatures.getRouteTableSize() - 2))
      nsize = count;
    else
      nsize = -1;
    return nsize;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public int getProgress() {
    return progress;
  }

  public synchronized void setSaveRT(Vector<SaveRouteTable> gSaveRT) {
    this.gSaveRT = gSaveRT;
  }

  public Vector<RouteTableMessage> getMcuRT() {
    return gMcuRT;
  }

  public FeatureSet getFeatures() {
    return gFeatures;
  }

  public Vector<MappingTableMessage> getMcuMT() {
    return gMcuMT;
  }

  public int getNetworkState() {
    return networkState;
  }

  /**
   * Entering CONNECTED or INIT zeroes every channel's poll counter, which lets discoveries and
   * polls count toward leaving INIT.
   */
  public void setNetworkState(int state) {
    if ((state == STATE_CONNECTED) || (state == STATE_INIT))
      resetpoll(0);
    networkState = state;
  }

  /**
   * Returns a localized state name; a value outside the STATE_ constants throws
   * IllegalStateException.
   */
  public String getNetworkStateName() {
    String retstate = "";
    switch (networkState) {
    case STATE_RMI_UNCONNECTED:
      retstate = Messages.getString("MasterController.35"); //$NON-NLS-1$
      break;
    case STATE_UNCONNECTED:
      retstate = Messages.getString("MasterController.36"); //$NON-NLS-1$
      break;
    case STATE_CONNECTED:
      retstate = Messages.getString("MasterController.37"); //$NON-NLS-1$
      break;
    case STATE_INACTIVE:
      retstate = Messages.getString("MasterController.38"); //$NON-NLS-1$
      break;
    case STATE_INIT:
      retstate = Messages.getString("MasterController.39"); //$NON-NLS-1$
      break;
    case STATE_UNSYNCED:
      retstate = Messages.getString("MasterController.40"); //$NON-NLS-1$
      break;
    case STATE_SYNCED:
      retstate = Messages.getString("MasterController.41"); //$NON-NLS-1$
      break;
    case STATE_SYNCS_STARTED:
      retstate = Messages.getString("MasterController.42"); //$NON-NLS-1$
      break;
    case STATE_EDITING:
      retstate = Messages.getString("MasterController.43"); //$NON-NLS-1$
      break;
    case STATE_SAVE_STARTED:
      retstate = Messages.getString("MasterController.44"); //$NON-NLS-1$
      break;
    case STATE_FAST_SYNCED:
      retstate = Messages.getString("MasterController.45"); //$NON-NLS-1$
      break;
    default:
      throw new IllegalStateException("State " + networkState + " invalid");
    }
    return retstate;
  }

  public void setGInitTimeOut(int gInitTimeOut) {
    this.gInitTimeOut = gInitTimeOut;
  }

  public int getGInitTimeOut() {
    return gInitTimeOut;
  }

  /**
   * Each cycle sleeps one second, then ends INIT when gInitTimeOut has passed since timestampinit
   * or pollscheck passes. For non-RMI connectors it refreshes bNewMcu node data every
   * NEWMCU_TIMEOUT and toggles INACTIVE by message activity; for RMI it mirrors the server state
   * every cycle and refreshes nodes every NODELIST_TIMEOUT. It finally sleeps 10 s with bNewMcu,
   * or 1 s otherwise.
   */
  private Thread buildTimeCheckThread() {
    Thread th = new Thread() {
      @Override
      public void run() {
        Thread thisThread = Thread.currentThread();
        // The loop stops once timecheck is set to null or refers to another thread.
        while (timecheck == thisThread) {
          try {
            if (bNewMcu)
              sleep(1000);
            else
              sleep(1000);
            if (getNetworkState() == STATE_INIT) {
              // Example: with the 15-second timeout and a last discovery at time t, the first
              // check at or after t + 15000 ms moves INIT to UNSYNCED; with timeout 0 the first
              // check leaves INIT.
              if (System.currentTimeMillis() - timestampinit >= gInitTimeOut) {
                setNetworkState(STATE_UNSYNCED);
              } else if (pollscheck()) {
                setNetworkState(STATE_UNSYNCED);
              }
            }
            if (getConnector().getType() != 3) {
              if (bNewMcu) {
                getFeatures().getVersionNumber();
                long curr = System.currentTimeMillis();
                if (curr - newmcuactivityTime > NEWMCU_TIMEOUT) {
                  newmcuactivityTime = curr;
                  System.out.println("update nodes...");
                  if (!bhttp)
                    updateNewMcuNodes();
                  else {
                    Boolean bSuccess = readNewMcuData();
                    if (bSuccess) {
                      updateNewMcuNodes2();
                      // A successful download counts as activity, which keeps the controller from
                      // going INACTIVE.
                      activityTime = System.currentTimeMillis();
                    }
                  }
                }
              }
              if (System.currentTimeMillis() - activityTime > INACTIVITY_TIMEOUT) {
                setNetworkState(STATE_INACTIVE);
              } else {
                // A message after inactivity brings the state back to UNSYNCED, not to the state
                // held before.
                if (getNetworkState() == STATE_INACTIVE)
                  setNetworkState(STATE_UNSYNCED);
              }
            } else {
              updateRmiState();
              long curr = System.currentTimeMillis();
              if (curr - rmiactivityTime > NODELIST_TIMEOUT) {
                rmiactivityTime = System.currentTimeMillis();
                updateRmiNodes();
              }
            }
            if (bNewMcu)
              sleep(10000);
            else
              sleep(1000);
          } catch (InterruptedException e) {
            // An interrupt only skips the rest of this cycle; the loop continues while timecheck
            // still refers to this thread.
            e.printStackTrace();
          }
        }
      }
    };
    return th;
  }

  /**
   * Sets every channel's poll counter to the given value and clears all pass flags.
   */
  private void resetpoll(int to) {
    for (int i = 0; i < MAX_CHANNEL_COUNT; i++) {
      chpolls[i] = to;
      chpass[i] = false;
    }
  }

  /**
   * Returns true only when all four pass flags are true. A counter of 3 or more passes (5 or more
   * for connector type 1). A counter of 0 passes once any channel exceeds 2 (5 for type 1);
   * counters -1, 1 and 2 clear the flag, and other cases keep the previous flag. Example, type 2:
   * counters 4, 3, 0, 0 pass, while 4, 3, 1, 0 fail.
   */
  private boolean pollscheck() {
    boolean retpass = false;
    boolean busb = false;
    busb = getConnector().getType() == 1;
    for (int i = 0; i < MAX_CHANNEL_COUNT; i++) {
      if (chpolls[i] == -1)
        chpass[i] = false;
      // reset
      if (chpolls[i] == 0) {
        if (busb == true) {
          if ((chpolls[0] > 5) || (chpolls[1] > 5) || (chpolls[2] > 5) || (chpolls[3] > 5)) {
            DevLog.logNet("now more than 5 polls on another channel");
            chpass[i] = true;
          }
        } else {
          if ((chpolls[0] > 2) || (chpolls[1] > 2) || (chpolls[2] > 2) || (chpolls[3] > 2)) {
            DevLog.logNet("now more than 2 polls on another channel");
            chpass[i] = true;
          }
        }
      }
      if (chpolls[i] == 1)
        chpass[i] = false;
      // discovered
      if (chpolls[i] == 2)
        chpass[i] = false;
      if (chpolls[i] >= 3)
        if (busb == false)
          chpass[i] = true; // reset detected and poll(s) detected
      if (chpolls[i] >= 5)
        if (busb == true) {
          DevLog.logNet(i + "  ch chpass >=5 true " + chpolls[i]);
          chpass[i] = true; // reset detected and poll(s) detected
        }
    }
    if ((chpass[0] == true) && (chpass[1] == true) && (chpass[2] == true) && (chpass[3] == true)) {
      DevLog.logNet("all check true");
      retpass = true;
    }
    return retpass;
  }

  /**
   * The first node discovered on a channel moves its counter from 0 to 1, so later polls count;
   * counters at -1 or above 0 are left alone. Every discovery restarts the INIT timeout and starts
   * the check thread if none is running.
   */
  public void notifyDiscoveredNode(Node pNode) {
    int ch = pNode.getChannelId();
    if (chpolls[ch] == 0) {
      chpolls[ch]++;
    }
    timestampinit = System.currentTimeMillis();
    if (timecheck == null) {
      timecheck = buildTimeCheckThread();
      timecheck.setName("buildtimecheck");
      timecheck.start();
    }
  }

  /**
   * Zeroes the counters, restarts the INIT timeout and sets timecheck to null, which ends a
   * running check thread at its next cycle; notifyDiscoveredNode then starts a new one.
   */
  public void notifyReset() {
    resetpoll(0);
    timestampinit = System.currentTimeMillis();
    timecheck = null;
  }

  /**
   * Returns a new vector on each call, concatenating the channels in index order.
   */
  public Vector<NodeGroup> getAllNodegroups() {
    Vector<NodeGroup> ngs = new Vector<NodeGroup>();
    for (int k = 0; k < gChannels.length; k++)
      ngs.addAll(gChannels[k].getAllNodeGroups());
    return ngs;
  }

  public Vector<Node> getAllNodes() {
    Vector<Node> nodes = new Vector<Node>();
    for (int k = 0; k < gChannels.length; k++)
      nodes.addAll(gChannels[k].getAllNodes());
    return nodes;
  }

  /**
   * Ends the check thread after its current cycle; notifyDiscoveredNode can start another.
   */
  public void stopTimer() {
    timecheck = null;
  }

  public long getStartSyncTime() {
    return startSyncTime;
  }

  public synchronized void setStartSyncTime(long startSyncTime) {
    this.startSyncTime = startSyncTime;
  }
}
