/*
 * Runs the library's MasterController jobs end to end against McuStandIn, which answers UDP on a
 * free port and serves HTTP on port 80. Each test builds a McuStandIn with nodes and SDO data
 * coded by the library's own SDO definitions, starts it, connects a MasterController and then
 * checks both sides: what the library reports and what McuStandIn holds. A file lock keeps port 80
 * to one JVM for the class's whole run, and start retries while another process holds the port.
 * Calls that read the controller's page go through onOwnThread, and await polls a condition until
 * a deadline.
 */
package za.co.tellalix.bacs.net.mlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.net.BindException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.htmlparser.jericho.Source;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo1;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.stubs.mcu.McuStandIn;
import za.co.tellalix.tools.Ref;

/**
 * The library's jobs L1-L5 and L10-L13 as a caller runs them, against the MCU stand-in on
 * 127.0.0.1 (UDP on a free port, HTTP on port 80, where the library reads mcu.htm and DCfg.fls).
 */
public class McuStandInJobsTest
{
    /**
     * Type codes passed to addNode and sdoBytes; McuFirmwareJobsTest uses DIFFUSER from here too.
     */
    static final int DIFFUSER = 10, ONBOARD_MASTER = 8, WALLSTAT = 7, FANCOIL = 4, LIGHTSWITCH = 11;
    /**
     * Loaded once in init and also read by McuFirmwareJobsTest, whose own init calls this one.
     */
    static MlmDataDescription dd;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test sets these, and stop tears them down after it.
     */
    McuStandIn mcu;
    MasterController mc;

    /** HTTP port 80 is one per machine: runs of this class in other JVMs here take turns */
    static FileLock port80;

    @BeforeClass
    public static void init() throws Exception
    {
        // The lock file lies in the shared temporary directory so every JVM on the machine locks
        // the same file; lock blocks until the holder releases it.
        port80 = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "bacs-mcu-stand-in-80.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        // SdoHelper is given the description here because sdoBytes looks SDO definitions up
        // through it.
        dd = MlmDataDescription.load(MasterController.class.getResource("/mlmDataDescription.xml"));
        SdoHelper.setMlmDataDescription(dd);
        Network.init();
    }

    @AfterClass
    public static void release() throws Exception
    {
        // Closing the channel releases the lock, so the next JVM waiting in init can take port 80.
        port80.channel().close();
    }

    @After
    public void stop()
    {
        // Either may still be null when a test fails before creating it.
        if (mc != null)
            mc.disconnect();
        if (mcu != null)
            mcu.stop();
    }

    /** a stand-in, not yet started, with two diffusers on loop 1 of channel 1 and one on loop 2 of channel 2 */
    McuStandIn mcu() throws Exception
    {
        int port;
        // Binding port 0 and closing the socket yields a UDP port that was free a moment ago,
        // which McuStandIn then uses.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        // The config file is built from the same description the library loads, so connect accepts
        // it; McuFirmwareJobsTest shows an altered one gives ConfiFileWrong.
        mcu = new McuStandIn(port, 80, McuData.getConfigBlockBytes(dd), new byte[0]);
        // Channel index 0 is the library's channel 1, so these three nodes give getAllNodes(1) two
        // serials and getAllNodes(2) one.
        addNode(0, DIFFUSER, 1, 1, "11000001");
        addNode(0, DIFFUSER, 2, 1, "11000002");
        addNode(1, DIFFUSER, 1, 2, "12000001");
        return mcu;
    }

    void addNode(int ch, int type, int id, int loop, String serial)
    {
        // Every node gets SDO 1 holding its serial and SDO 5 holding its loop, which the library
        // reads back as getSerialNumber and getLoopNo.
        mcu.addNode(ch, type, id, loop);
        mcu.setSdo(ch, type, id, 1, sdoBytes(type, 1, 1, serial));
        mcu.setSdo(ch, type, id, 5, sdoBytes(type, 5, 1, loop));
    }

    static byte[] sdoBytes(int index, int field, Object value)
    {
        return sdoBytes(DIFFUSER, index, field, value);
    }

    /** the SDO's data as a node holds it, coded by the library's own SDO definition */
    static byte[] sdoBytes(int typeCode, int index, int field, Object value)
    {
        // The SDO definition for the type and index comes from SdoHelper, one field is set, and
        // the result is coded as request bytes without a header, the form McuStandIn stores and
        // the tests compare against.
        Sdo sdo = (Sdo) SdoHelper.getSdo(typeCode, index).copyOf();
        sdo.setFieldValueAtIndex(field, value);
        return new SdoRequest(sdo, true, true).getBytesNoHeader();
    }

    /** starts the stand-in, waiting while another process on this machine serves port 80 */
    static void start(McuStandIn mcu) throws Exception
    {
        // Retries once a second and fails the test after 300000 ms, five minutes, of a busy port.
        long end = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                mcu.start();
                return;
            } catch (BindException e) {
                // The failed start is stopped first, so the next attempt begins from a stopped
                // McuStandIn.
                mcu.stop();
                assertTrue("port 80 busy", System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
        }
    }

    /** starts the stand-in and connects a controller to it, up to the first route table read */
    MasterController connect(McuStandIn mcu) throws Exception
    {
        start(mcu);
        // as a controller that is up: its power-on sync has read its nodes' SDOs before the caller
        // reads its data block
        await(() -> IntStream.range(0, 4).allMatch(ch -> mcu.getChannelState(ch) == McuData.SYNC_DONE_OK), 10);
        // The controller is pointed at the UDP port McuStandIn actually listens on.
        int port = ((java.net.InetSocketAddress) mcu.getUdpAddress()).getPort();
        mc = new MasterController(UUID.randomUUID(), new DeviceAddress(ConnectionType.UDP, "127.0.0.1", port),
                new Boolean[] { true, true, true, true }, false);
        Ref<String> error = new Ref<String>(null);
        // connect runs through onOwnThread because it reads the controller page, and it must
        // return Success.
        assertEquals(MasterController.ConnectResult.Success,
                onOwnThread(() -> mc.connect(false, false, error, new Ref<String>(null), new Ref<Integer>(0), new Ref<Integer>(0), false)));
        // Success alone does not mean the data has arrived; the wait lasts until the controller
        // has synched and has received the route table, the state every test relies on.
        await(() -> mc.state.synched && mc.state.routingTableReceived, 30);
        return mc;
    }

    /**
     * Runs a call that reads mcu.htm through Hardware on a thread of its own: the read's watchdog
     * (InterruptThread) may interrupt the reading thread seconds later, which must not be the test's.
     */
    static <T> T onOwnThread(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // get blocks until the call ends and rethrows a failure inside it wrapped in
        // ExecutionException, so such a failure still fails the test.
        return task.get();
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // seconds is widened to long before multiplying, so the millisecond deadline cannot
        // overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that already holds passes at
            // once; otherwise it is polled every 100 ms until the deadline fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static List<String> serials(Vector<Node> nodes)
    {
        List<String> s = new ArrayList<String>();
        for (Node n : nodes)
            s.add(n.getSerialNumber());
        // Sorting by natural order keeps comparisons independent of the order in which the library
        // holds its nodes.
        s.sort(null);
        return s;
    }

    /** L1: connect, sync, and the nodes of each channel; nothing answering gives NotPingable */
    @Test
    public void connectsAndReadsTheNodesOfEachChannel() throws Exception
    {
        mcu();
        addNode(0, WALLSTAT, 1, 1, "17000001");
        // SDO 10 of the WALLSTAT node is coded from 24.5, which the library must show back as
        // 24.5C.
        mcu.setSdo(0, WALLSTAT, 1, 10, sdoBytes(WALLSTAT, 10, 1, 24.5));
        addNode(0, LIGHTSWITCH, 1, 1, "21000001");
        // The light switch SDOs 14 and 15 are given as single raw bytes 2 and 3 instead of through
        // sdoBytes, and must come back as the switch A and B setups.
        mcu.setSdo(0, LIGHTSWITCH, 1, 14, new byte[] { 2 });
        mcu.setSdo(0, LIGHTSWITCH, 1, 15, new byte[] { 3 });
        // Channel index 3 is channel 4, so this FANCOIL node shows up in getAllNodes(4).
        addNode(3, FANCOIL, 1, 4, "14000001");
        connect(mcu);
        assertTrue(mc.isConnected());
        // The test waits for syncing before synched because synched is already true from connect;
        // without that step the old state would pass for the end of this sync.
        mc.startSync(false);
        await(() -> mc.state.syncing, 10);
        await(() -> mc.state.synched, 30);
        assertEquals(Arrays.asList("11000001", "11000002", "17000001", "21000001"), serials(mc.getAllNodes(1)));
        // the measurement in tenths with its unit; the switch setups as lookup fields
        assertEquals("24.5C", ((TempNode) mc.getChannel(0).getNode(WALLSTAT, 1)).getMeasurementWithUnit());
        LightSwitchNode lights = (LightSwitchNode) mc.getChannel(0).getNode(LIGHTSWITCH, 1);
        assertEquals(Arrays.asList(2, true, 3, true), Arrays.asList(lights.getSwitchASetup(), lights.isSwitchAManualOn(),
                lights.getSwitchBSetup(), lights.isSwitchBDelay1On()));
        assertEquals(Arrays.asList("12000001"), serials(mc.getAllNodes(2)));
        // Channel 3 has no nodes, and getAllNodes returns an empty list for it rather than null.
        assertEquals(0, mc.getAllNodes(3).size());
        assertEquals(Arrays.asList("14000001"), serials(mc.getAllNodes(4)));

        mc.disconnect();
        await(() -> !mc.isConnected(), 10);
        mcu.stop();
        // This controller is given a port that McuStandIn, now stopped, never served, so connect
        // must return NotPingable and leave it unconnected.
        MasterController none = new MasterController(UUID.randomUUID(), new DeviceAddress(ConnectionType.UDP, "127.0.0.1", 5999),
                new Boolean[] { true, true, true, true }, false);
        assertEquals(MasterController.ConnectResult.NotPingable, onOwnThread(() -> none.connect(false, false,
                new Ref<String>(null), new Ref<String>(null), new Ref<Integer>(0), new Ref<Integer>(0), false)));
        assertFalse(none.isConnected());
    }

    /**
     * L2: SDOs written (the loop and the motor minimum, which the node sends in its PDOs too) stay
     * through the PDO updates; one read again after the node changed it, and a channel reset command
     */
    @Test
    public void readsAndWritesSdosAndSendsAChannelCommand() throws Exception
    {
        connect(mcu());
        Node node = mc.getChannel(0).getNode(DIFFUSER, 2);
        mc.requestSdoRequestSingleWrite(node, 200, 1, Integer.valueOf(1)); // an SDO the diffuser lacks
        // SDO 5 is the loop and SDO 15 the motor minimum; both writes must reach node 2 in
        // McuStandIn as the bytes sdoBytes codes.
        mc.requestSdoRequestSingleWrite(node, 5, 1, Integer.valueOf(3));
        mc.requestSdoRequestSingleWrite(node, 15, 1, Integer.valueOf(30));
        await(() -> Arrays.equals(sdoBytes(5, 1, 3), mcu.getSdo(0, DIFFUSER, 2, 5))
                && Arrays.equals(sdoBytes(15, 1, 30), mcu.getSdo(0, DIFFUSER, 2, 15)), 10);
        // The library's own copy of SDO 5 must show 3 as well.
        await(() -> Integer.valueOf(3).equals(node.getSdoList().getSdoByIndex(5).getFieldValueAtIndex(1)), 10);
        // The five-second pause lets PDO updates from the node arrive; the loop and motor minimum
        // must still hold the written values afterwards.
        Thread.sleep(5000);
        assertEquals(3, node.getLoopNo());
        assertEquals(Integer.valueOf(30), node.getSdoList().getSdoByIndex(15).getFieldValueAtIndex(1));

        // The value is changed inside McuStandIn only, so 7 reaches the library only through the
        // explicit requestSdoRead.
        mcu.setSdo(0, DIFFUSER, 2, 5, sdoBytes(5, 1, 7));
        mc.requestSdoRead(0, node, 5);
        await(() -> Integer.valueOf(7).equals(node.getSdoList().getSdoByIndex(5).getFieldValueAtIndex(1)), 10);

        // getSyncCount(1) counts channel index 1, the channel that sendCommand names as 2.
        int syncs = mcu.getSyncCount(1);
        mc.sendCommand(NetworkRequestType.ChannelReset, 2);
        await(() -> mcu.getSyncCount(1) == syncs + 1 && mcu.getChannelState(1) == McuData.SYNC_DONE_OK, 10);
    }

    /** L3: a flow value changed in a diffuser reaches the node's listeners */
    @Test
    public void livePdoValuesReachNodeListeners() throws Exception
    {
        connect(mcu());
        Node node = mc.getChannel(0).getNode(DIFFUSER, 1);
        List<DataObject> seen = new CopyOnWriteArrayList<DataObject>();
        node.addNodeUpdateEventListener(e -> seen.add(e.dataObject));
        byte[] pdo = { 0x2c, 0x01, 0, 0, 0, 0, 0, 0 };
        Object flow = new DiffuserControllerPdo1(1, DataObject.toIntArray(pdo)).getFieldValueAtIndex(1);
        // The flow decoded from these bytes must differ from the one decoded from all zeros, so
        // the listener check cannot pass on a default value.
        assertFalse(flow.equals(new DiffuserControllerPdo1(1, new int[8]).getFieldValueAtIndex(1)));
        // Written as PDO 2 of diffuser 1 on channel index 0; a listener must then see a
        // DiffuserControllerPdo1 carrying the same flow.
        mcu.setPdo(0, DIFFUSER, 1, 2, pdo);
        await(() -> seen.stream().anyMatch(o -> o instanceof DiffuserControllerPdo1 && flow.equals(o.getFieldValueAtIndex(1))), 15);
    }

    /**
     * L4: zones from the loops, an auto-zone configuration written to the auto-zoned diffuser only,
     * and the occupancy, CO2 ventilation and fan coil configurations read back as written
     */
    @Test
    public void buildsZonesAndWritesAutoZoneConfiguration() throws Exception
    {
        // Diffuser 2 has SDO 67 set true, making it the auto-zoned diffuser that the configuration
        // must change.
        mcu().setSdo(0, DIFFUSER, 2, 67, sdoBytes(67, 1, Boolean.TRUE));
        addNode(0, WALLSTAT, 1, 1, "17000001");
        mcu.setSdo(0, WALLSTAT, 1, 12, sdoBytes(WALLSTAT, 12, 1, Boolean.TRUE));
        mcu.setSdo(0, WALLSTAT, 1, 3, sdoBytes(WALLSTAT, 3, 1, 1)); // grouped with diffuser 1
        addNode(3, FANCOIL, 1, 4, "14000001");
        connect(mcu);
        mc.constructZones();
        List<Integer> zones = new ArrayList<Integer>();
        for (Zone z : mc.getZones())
            zones.add(z.getZoneId());
        zones.sort(null);
        assertEquals(Arrays.asList(1, 17, 49), zones);

        mc.doAutoZoneConfiguration(false);
        // After the auto-zone run diffuser 2 has SDO 67 false and loop 0, while diffuser 1 must
        // keep loop 1.
        await(() -> Arrays.equals(sdoBytes(67, 1, Boolean.FALSE), mcu.getSdo(0, DIFFUSER, 2, 67))
                && Arrays.equals(sdoBytes(5, 1, 0), mcu.getSdo(0, DIFFUSER, 2, 5)), 10);
        assertArrayEquals(sdoBytes(5, 1, 1), mcu.getSdo(0, DIFFUSER, 1, 5));

        ArrayList<Zone> all = new ArrayList<Zone>(mc.getZones());
        assertTrue(mc.doOccupancyConfiguration(all, 5, 10, true));
        assertTrue(mc.doCO2VentCo2Configuration(all, 900));
        assertTrue(mc.doFanCoilConfiguration(false, all, true, true, false, false, false, false, false, true, true,
                FanCoilPdo2.ControlMode.AutoFanAutoTemp, FanCoilPdo2.ControlMode.FanOnly, FanCoilPdo2.ControlMode.ManualFanAutoTemp,
                22, 16, 28, 30, 90, 10, 80, 15, 120, 60, 2.5, "2-10V", false, false, 0, 0, false, false, 0, 1.0, 1.0,
                1, 3, "fail", FanCoilPdo2.ControlMode.AutoFanAutoTemp, 20));
        Node wall = mc.getChannel(0).getNode(WALLSTAT, 1), fc = mc.getChannel(3).getNode(FANCOIL, 1),
                diffuser = mc.getChannel(0).getNode(DIFFUSER, 1);
        mc.requestSdoRequestSingleWrite(wall, 11, 1, Double.valueOf(21.5));
        mc.requestSdoRead(0, wall, 47, 56, 75, 11);
        mc.requestSdoRead(0, fc, 60, 61, 73, 84, 86, 87, 88);
        mc.requestSdoRead(0, diffuser, 25);
        // Reads and writes land in any order, so all fields are polled together until every one
        // matches; the occupancy values 5 and 10 come back in SDO 47 as 300 and 600, sixty times
        // larger, and the CO2 value 900 in SDO 56 as 900.0.
        await(() -> Arrays.asList(300, 600, 900.0, "CO2", 21.5).equals(fields(wall, 47, 1, 47, 2, 56, 1, 75, 1, 11, 1))
                && Arrays.asList(30, 90, 10, 80, "FanOnly", 2.5, "2-10V", 120, 60, "AutoFanAutoTemp", 22)
                        .equals(fields(fc, 60, 1, 60, 2, 61, 1, 61, 2, 73, 1, 84, 1, 84, 2, 86, 1, 86, 2, 87, 1, 88, 1))
                && Arrays.asList(true).equals(fields(diffuser, 25, 1)), 10);
        // the setpoint byte as 001 codes it: (raw + 140) / 10
        assertEquals(75, mcu.getSdo(0, WALLSTAT, 1, 11)[0]);
        // The "2-10V" value passed to doFanCoilConfiguration is what makes this true.
        assertTrue(((FanCoilNode) fc).isValveMode2To10V());
    }

    /** the values of a node's SDO fields, given as pairs of SDO index and field index */
    static List<Object> fields(Node n, int... sdoAndField)
    {
        List<Object> v = new ArrayList<Object>();
        // sdoAndField must hold pairs; an odd length makes the last lookup run past the end of the
        // array.
        for (int i = 0; i < sdoAndField.length; i += 2)
            v.add(n.getSdoList().getSdoByIndex(sdoAndField[i]).getFieldValueAtIndex(sdoAndField[i + 1]));
        return v;
    }

    /** L5: the controller's route table is read after the sync; a saved table is written and read back */
    @Test
    public void readsAndWritesTheRouteTable() throws Exception
    {
        // One route table entry is loaded in McuStandIn before connect, which reads it after the
        // sync.
        mcu().setRouteTable(Arrays.asList(new byte[] { 0, 0x21, (byte) 0xa0, 1, 2, 17 }));
        connect(mcu);
        assertEquals(1, mc.reportedRouteTable.size());
        assertEquals("From: ch 1,  fc 2, lp 1, tc 10   To: ch 2, lp 2, zn 17", mc.reportedRouteTable.get(0).toString());

        RouteTable saved = new RouteTable();
        saved.add(new RouteTableEntry(1, 2, 2, 10, 0, 1, 1));
        saved.add(new RouteTableEntry(0, 3, 1, 10, 1, 2, 17));
        // startSave gets an empty map and the route table only; the wait covers McuStandIn storing
        // both entries and the library reading the table back.
        mc.startSave(new HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>>(), saved);
        await(() -> mcu.getRouteTable().size() == 2 && mc.state.routingTableReceived && mc.reportedRouteTable.size() == 2, 20);
        // The first saved entry must come back from McuStandIn as these six bytes.
        assertTrue(Arrays.equals(new byte[] { 1, 0x22, (byte) 0xa0, 0, 1, 1 }, mcu.getRouteTable().get(0)));
        assertEquals(saved.toString(), mc.reportedRouteTable.toString());
    }

    /** L10: the live network saved to XML loads back equal; L11: the compare list against it names a node added since */
    @Test
    public void savesLoadsAndComparesTheNetwork() throws Exception
    {
        connect(mcu());
        Network live = new Network();
        live.addMasterController(mc, false, false);
        File xml = tmp.newFile("network.xml"), again = tmp.newFile("again.xml");
        live.save(xml.getPath());
        Network loaded = Network.load(xml.getPath());
        // The controller is found in the loaded network by the same uuid it was saved with.
        MasterController saved = loaded.getMasterController(mc.uuid);
        assertEquals(serials(mc.getAllNodes()), serials(saved.getAllNodes()));
        loaded.save(again.getPath());
        // Saving the loaded network again must give an identical file, so load and save keep every
        // field that is written.
        assertEquals(new String(Files.readAllBytes(xml.toPath()), "UTF-8"), new String(Files.readAllBytes(again.toPath()), "UTF-8"));

        // Right after loading, the compare list against the live controller is empty.
        assertEquals(0, mc.generateCompareList(saved).size());
        // A node added in McuStandIn on channel index 2 appears only after a fresh startSync, as a
        // node of channel 3.
        addNode(2, DIFFUSER, 1, 3, "13000001");
        mc.startSync(false);
        await(() -> serials(mc.getAllNodes(3)).equals(Arrays.asList("13000001")), 30);
        List<NetworkCompareMessage> compare = mc.generateCompareList(saved);
        assertEquals(1, compare.size());
        assertEquals("13000001", compare.get(0).getNode().getSerialNumber());
        assertEquals("Node not found in the compared network", compare.get(0).getMsg());
    }

    /** L12: isMcuAlive and the version helpers read the controller's page */
    @Test
    public void checksTheControllerIsAliveAndReadsItsVersions() throws Exception
    {
        start(mcu());
        DeviceAddress address = new DeviceAddress(ConnectionType.UDP, "127.0.0.1", 5000);
        // The same address must answer true while McuStandIn runs and false once it is stopped.
        assertTrue(MasterController.isMcuAlive(address));
        Ref<String> bootloader = new Ref<String>(null);
        // Reads the software version and fills the bootloader version through the Ref, on its own
        // thread since it reads mcu.htm.
        assertEquals("6.10K", onOwnThread(() -> Hardware.getMcuAndBootloaderVersionAsString(address, bootloader)));
        assertEquals("3.05", bootloader.get());
        assertEquals(6.1, onOwnThread(() -> Hardware.getMcuVersionAsDouble(address)), 1e-9);
        Ref<Integer> major = new Ref<Integer>(null);
        Ref<Double> version = new Ref<Double>(null);
        Ref<String> letter = new Ref<String>(null);
        // getMcuVersionInfo works on the string alone and splits "6.10K" into major 6, version 6.1
        // and letter K.
        Hardware.getMcuVersionInfo("6.10K", major, version, letter);
        assertEquals("6 6.1 K", major.get() + " " + version.get() + " " + letter.get());
        assertEquals(3.05, Hardware.getBootloaderVersion("127.0.0.1", new Ref<String>(null)), 1e-9);
        assertEquals("K10203040=00-1E-C0-10-20-30", Hardware.buildCryptKey("127.0.0.1", new Ref<Source>(null), new Ref<byte[]>(null)));
        mcu.stop();
        assertFalse(MasterController.isMcuAlive(address));
    }

    /** L13: the BACnet point table of the synced network: a row per zone, with the master diffuser where one is set */
    @Test
    public void buildsTheBacnetPointTable() throws Exception
    {
        mcu().addNode(0, ONBOARD_MASTER, 1, 1);
        mcu.setSdo(0, ONBOARD_MASTER, 1, 1, sdoBytes(ONBOARD_MASTER, 1, 1, "18000001"));
        mcu.setSdo(0, ONBOARD_MASTER, 1, 3, sdoBytes(ONBOARD_MASTER, 3, 1, 1));
        mcu.setSdo(0, ONBOARD_MASTER, 1, 5, sdoBytes(ONBOARD_MASTER, 5, 1, 1));
        mcu.setSdo(0, ONBOARD_MASTER, 1, 12, sdoBytes(ONBOARD_MASTER, 12, 1, Boolean.TRUE));
        connect(mcu);
        // Only columns 4 and 5 of rows 0, 1, 2 and 4 are checked against the zones and the master
        // diffuser set up above.
        ArrayList<ArrayList<Object>> table = mc.buildBacnetData(true, false, "l/s");
        assertEquals(Arrays.asList(1, 17), table.get(0).subList(4, 6));
        assertEquals("[Diffuser, -]", table.get(1).subList(4, 6).toString());
        assertEquals(Arrays.asList("11000001", "-"), table.get(2).subList(4, 6));
        assertEquals(Arrays.asList(0, 16), table.get(4).subList(4, 6));
    }
}
