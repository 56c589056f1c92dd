package za.co.tellalix.bacs.net.mlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.tellalix.bacs.MainSimulator;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.sim.InterfaceNodeSim;
import za.co.tellalix.bacs.net.sim.WallstatNodeSim;
import za.co.tellalix.stubs.mcu.McuStandIn;
import za.co.tellalix.tools.Ref;

/**
 * The library's jobs L1 and L2 over a TCP link (ASCII lines), against 001's own simulator
 * (MainSimulator, headless, on a free port of 127.0.0.1). The controller's pages mcu.htm and
 * DCfg.fls, which connect reads on port 80, come from the MCU stand-in's HTTP side.
 */
public class SimulatorTcpJobsTest
{
    /**
     * Type codes the tests match nodes by, through getTypeCode in diffuserIds and through
     * getChannel(..).getNode.
     */
    static final int DIFFUSER = 10, WALLSTAT = 7;
    static int port;
    static McuStandIn web;
    /**
     * Held from startDevice until stopDevice closes its channel, which releases the lock.
     */
    static FileLock port80;
    static String userHome;
    MasterController mc;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        port80 = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "bacs-mcu-stand-in-80.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        MlmDataDescription dd = MlmDataDescription.load(MasterController.class.getResource("/mlmDataDescription.xml"));
        SdoHelper.setMlmDataDescription(dd);
        Network.init();
        int udp;
        try (DatagramSocket s = new DatagramSocket(0)) {
            udp = s.getLocalPort();
        }
        web = new McuStandIn(udp, 80, McuData.getConfigBlockBytes(dd), new byte[0]);
        McuStandInJobsTest.start(web);

        // Saved here so that stopDevice can put it back.
        userHome = System.getProperty("user.home");
        File home = Files.createTempDirectory("simulator-tcp-home").toFile();
        // Set before MainSimulator.main runs, so anything read from the user.home property from
        // here on resolves into the fresh temp folder.
        System.setProperty("user.home", home.getPath());
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        MainSimulator.main(new String[] { String.valueOf(port) });
    }

    @Before
    public void simulatorNodes()
    {
        // the simulator's nodes: a wall station (its poll master) on each channel, two diffusers
        // on channel 1 (loops 1 and 2), one on channel 2
        MainSimulator.clearNodes();
        // One wall station with id 1 on each of the four channels; the channel index also goes
        // into its serial array.
        for (int ch = 0; ch < 4; ch++)
            MainSimulator.getSimWallNodes()[ch][0] = new WallstatNodeSim(new za.co.tellalix.bacs.net.Channel(ch), 1,
                    new int[] { 0x23, 0x11, ch, 1, 'B', 'T', '2', '3' });
        addDiffuser(0, 1, 1);
        addDiffuser(0, 2, 2);
        addDiffuser(1, 1, 1);
    }

    static void addDiffuser(int ch, int id, int loop)
    {
        // The serial's first four entries appear as two hex digits each in getSerialNumber:
        // channel 0, id 2 gives 0x27, 0x11, 0x10, 0x02, which is "27111002" as asserted below. Ids
        // start at 1, since the table slot is id - 1.
        InterfaceNodeSim n = new InterfaceNodeSim(new za.co.tellalix.bacs.net.Channel(ch), id,
                new int[] { 0x27, 0x11, 0x10 * (ch + 1), id, 'B', 'T', '2', '0' });
        // The loop number is what the controller later reads as field 1 of SDO 5 (see loopSdo).
        n.setLoopNo(loop);
        MainSimulator.getSimInterfNodes()[ch][id - 1] = n;
    }

    @AfterClass
    public static void stopDevice() throws Exception
    {
        web.stop();
        port80.channel().close();
        System.setProperty("user.home", userHome);
    }

    @After
    public void disconnect()
    {
        // mc stays null when a test failed before connect built it.
        if (mc != null)
            mc.disconnect();
    }

    /**
     * Connects once the simulator streams: it listens at once, but starts sending (which the TCP
     * link waits 5 s for) only 5 s after it starts listening, also again after a client left.
     */
    void connect() throws Exception
    {
        // The 6 s cover the 5 s the simulator waits after it starts listening, or after the
        // previous test's client left.
        Thread.sleep(6000);
        mc = new MasterController(UUID.randomUUID(), new DeviceAddress(ConnectionType.TCP, "127.0.0.1", port),
                new Boolean[] { true, true, true, true }, false);
        // connect runs on its own thread through McuStandInJobsTest.onOwnThread, and its result
        // must be Success; then the await polls until init is done, with a limit of 90.
        assertEquals(MasterController.ConnectResult.Success, McuStandInJobsTest.onOwnThread(() -> mc.connect(false, false,
                new Ref<String>(null), new Ref<String>(null), new Ref<Integer>(0), new Ref<Integer>(0), false)));
        McuStandInJobsTest.await(() -> mc.state.initDone, 90);
    }

    static List<Integer> diffuserIds(List<Node> nodes)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (Node n : nodes)
            if (n.getTypeCode() == DIFFUSER)
                ids.add(n.getId());
        // Sorting with null uses natural order, so the ids compare equal to the lists below
        // whatever order the nodes were found in.
        ids.sort(null);
        return ids;
    }

    static Object loopSdo(Node n)
    {
        // Field 1 of SDO 5 holds the loop number the simulator was given with setLoopNo.
        return n.getSdoList().getSdoByIndex(5).getFieldValueAtIndex(1);
    }

    /**
     * L1 over TCP: connect, sync, the nodes of each channel with the loops and serials the sync read
     * from them, and a write reaching the node it names
     */
    @Test
    public void connectsAndReadsTheNodesOfEachChannel() throws Exception
    {
        connect();
        mc.startSync(false);
        McuStandInJobsTest.await(() -> mc.state.synched, 120);
        // getAllNodes takes channels numbered from 1 while getChannel takes indexes from 0:
        // getAllNodes(1) and getChannel(0) both hold the diffusers added with ch 0.
        assertEquals(Arrays.asList(1, 2), diffuserIds(mc.getAllNodes(1)));
        assertEquals(Arrays.asList(1), diffuserIds(mc.getAllNodes(2)));
        assertEquals(Arrays.asList(), diffuserIds(mc.getAllNodes(3)));
        // Diffuser 2 on channel 0 was given loop 2 in addDiffuser, and channel 1's diffuser 1 was
        // given loop 1.
        assertEquals(2, loopSdo(mc.getChannel(0).getNode(DIFFUSER, 2)));
        assertEquals(1, loopSdo(mc.getChannel(1).getNode(DIFFUSER, 1)));
        assertEquals("27111002", mc.getChannel(0).getNode(DIFFUSER, 2).getSerialNumber());
        assertEquals("27112001", mc.getChannel(1).getNode(DIFFUSER, 1).getSerialNumber());

        // a wall stat's setpoint and dead band read as the simulator holds them (SDO 11 in ext
        // mode), and a setpoint written through the library
        TempNode wall = (TempNode) mc.getChannel(0).getNode(WALLSTAT, 1);
        WallstatNodeSim wallSim = MainSimulator.getSimWallNodes()[0][0];
        wallSim.setSetpoint1(22.5);
        wallSim.setSetpoint2(1.5);
        // The await below holds until both the setpoint and the dead band have arrived from the
        // simulator.
        mc.requestSdoRead(0, wall, 11);
        McuStandInJobsTest.await(() -> wall.getSetpoint() == 22.5 && wall.getPdoDeadBand() == 1.5, 20);
        mc.requestSdoRequestSingleWrite(wall, 11, 1, Double.valueOf(21.5));
        McuStandInJobsTest.await(() -> wallSim.getSetpoint1() == 21.5, 20);
        // The dead band is still 1.5, so writing field 1 left the simulator's second setpoint
        // alone.
        assertEquals(1.5, wallSim.getSetpoint2(), 1e-9);

        // the write finds its node by serial: it reaches channel 2 id 1 and no node of channel 1
        mc.requestSdoRequestSingleWrite(mc.getChannel(1).getNode(DIFFUSER, 1), 5, 1, Integer.valueOf(8));
        McuStandInJobsTest.await(() -> MainSimulator.getSimInterfNodes()[1][0].getLoopNo() == 8, 20);
        // Channel 0's diffusers 1 and 2 still have loops 1 and 2, so the write did not reach the
        // node with the same id on another channel.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(MainSimulator.getSimInterfNodes()[0][0].getLoopNo(),
                MainSimulator.getSimInterfNodes()[0][1].getLoopNo()));
    }

    /** L2 over TCP: an SDO written to one node, one read after the node changed it, and a channel reset */
    @Test
    public void readsAndWritesSdosAndSendsAChannelCommand() throws Exception
    {
        connect();
        // No sync is started in this test; it only waits until channel 0's diffuser 2 exists.
        McuStandInJobsTest.await(() -> mc.getChannel(0).getNode(DIFFUSER, 2) != null, 10);
        Node node = mc.getChannel(0).getNode(DIFFUSER, 2);
        InterfaceNodeSim sim = MainSimulator.getSimInterfNodes()[0][1];

        Sdo loop = (Sdo) node.getSdoList().getSdoByIndex(5).copyOf();
        loop.setFieldValueAtIndex(1, Integer.valueOf(3));
        node.requestSdoRequest(NetworkRequestType.Write, AddrType.Single, new SdoRequest(loop, true, true));
        McuStandInJobsTest.await(() -> sim.getLoopNo() == 3, 20);
        // The neighbouring diffuser 1 on channel 0 still has loop 1, so only the named node was
        // written.
        assertEquals(1, MainSimulator.getSimInterfNodes()[0][0].getLoopNo());

        // The simulator changes the loop on its own side, so only the read below can bring 7 into
        // the node's SDO 5.
        sim.setLoopNo(7);
        mc.requestSdoRead(0, node, 5);
        McuStandInJobsTest.await(() -> Integer.valueOf(7).equals(loopSdo(node)), 20);

        // the read's block ends first: the simulator pauses a channel on its end-of-block request,
        // and one that comes after the reset's pause is never resumed
        Thread.sleep(3000);
        mc.sendCommand(NetworkRequestType.ChannelReset, 2);
        // Seeing initDone turn false first proves that the reset took effect; without it, the next
        // await could pass at once on the old state.
        McuStandInJobsTest.await(() -> !mc.state.initDone, 10);
        McuStandInJobsTest.await(() -> mc.state.initDone, 90);
    }
}
