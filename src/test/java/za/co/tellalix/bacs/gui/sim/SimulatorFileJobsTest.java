package za.co.tellalix.bacs.gui.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.MainSimulator;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;
import za.co.tellalix.bacs.net.serializable.InterfaceNodeSerialized;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.net.serializable.WallStatNodeSerialized;
import za.co.tellalix.bacs.net.sim.AnalogNodeSim;
import za.co.tellalix.bacs.net.sim.InterfaceNodeSim;

/**
 * The simulator's File menu jobs M3-M6. Their Windows paths are relative paths on Linux: the
 * files land in the working directory (a file named c:\... and a folder named c:).
 */
public class SimulatorFileJobsTest
{
	private static final File CONFIG = new File("c:\\mcuconfigfile.txt");
	private static final File RAM = new File("c:\\mlm.ntw");
	private static final File DRIVE = new File("c:");
	/**
	 * Built once in setUp and disposed in tearDown.
	 */
	private static SimulatorFrame frame;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// A fresh temporary user.home, so whatever Main keeps under the home directory starts
		// empty.
		System.setProperty("user.home", Files.createTempDirectory("simhome").toString());
		new Main();
		frame = new SimulatorFrame();
	}

	@AfterClass
	public static void tearDown()
	{
		// Removes the files and the c: folder the tests leave in the working directory;
		// sdoindexlist.txt goes before the folder because File.delete removes only an empty
		// directory.
		frame.dispose();
		CONFIG.delete();
		RAM.delete();
		new File("c:\\0").delete();
		new File(DRIVE, "sdoindexlist.txt").delete();
		DRIVE.delete();
	}

	/** M3: after a snapshot that leaves slots empty, the defaults reach the nodes that exist. */
	@Test
	public void motorDefaultsAfterSparseSnapshot()
	{
		// A diffuser at channel 1 id 3 and a wall stat at channel 0 id 1 leave every other slot of
		// the snapshot empty.
		InterfaceNodeSerialized diffuser = new InterfaceNodeSerialized();
		diffuser.setChannel(1);
		diffuser.setId(3);
		diffuser.setTypeCode(10);
		WallStatNodeSerialized wall = new WallStatNodeSerialized();
		wall.setChannel(0);
		wall.setId(1);
		wall.setTypeCode(7);
		NetworkSerialized snapshot = new NetworkSerialized();
		snapshot.setNodeList(new NodeSerialized[] { diffuser, wall });
		// createNodes builds the simulated nodes before initNodes loads the snapshot into them.
		MainSimulator.createNodes();
		MainSimulator.initNodes(snapshot);

		MainSimulator.initMotordriveDefaults();

		// Channel 1 id 3 sits at [1][2]; the wall stat at channel 0 id 1 is at [0][0] below.
		InterfaceNodeSim sim = MainSimulator.getSimInterfNodes()[1][2];
		// The PDO3 the simulator streams carries the motor position in data byte 3.
		assertEquals(11, sim.getPdo3()[6 + 3]);
		assertEquals(14.1, MainSimulator.getSimWallNodes()[0][0].getTemp(), 0.001);
	}

	/** M3: a wall stat from a snapshot streams its stored occupancy count, not its unoccupied delay. */
	@Test
	public void occupancyCountFromSnapshot()
	{
		WallStatNodeSerialized wall = new WallStatNodeSerialized();
		wall.setChannel(0);
		wall.setId(1);
		wall.setTypeCode(7);
		// The count 4 and the delay 9 differ, so the asserted value shows which of the two the PDO
		// carries.
		wall.setOccupanceCount(4);
		wall.setUnoccupiedDelayX(9);
		NetworkSerialized snapshot = new NetworkSerialized();
		snapshot.setNodeList(new NodeSerialized[] { wall });
		MainSimulator.createNodes();
		MainSimulator.initNodes(snapshot);

		// The occupancy PDO4 carries the count in data bytes 0-1, low byte first.
		assertEquals(4, MainSimulator.getSimWallNodes()[0][0].getPdo4()[6]);
	}

	/** An analog node's SDO write to index 24 (BMS command) keeps the node's own command bits. */
	@Test
	public void bmsCommandSdoKeepsCommandBits()
	{
		AnalogNodeSim node = new AnalogNodeSim(new Channel(0), 1, new int[8]);
		// An SDO request on channel 0 whose data writes 5 to index 24.
		node.getSdoResponse(MicroMessage.createSdoRequest("", 0, 0, 8, 1, new int[] { 3, 24, 5 }));
		assertEquals(0x0580, node.getCommand());
	}

	/**
	 * New MCU: a fresh controller reads /0 and /mlm.ntw over HTTP before any feature set message.
	 * The read drops the port, so the pages are served on 127.0.0.1:80 (own network namespace).
	 */
	@Test
	public void newMcuReadBeforeFeatureSet() throws Exception
	{
		// Binds port 80, where the read ends up; a backlog of 0 leaves the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// Every path answers 200 with a 72-byte body of zeros, and each exchange is closed after
		// its response.
		http.createContext("/", ex -> { ex.sendResponseHeaders(200, 72); ex.getResponseBody().write(new byte[72]); ex.close(); });
		http.start();
		MasterControllerTcpIpConnector conn = new MasterControllerTcpIpConnector(null);
		conn.setup("127.0.0.1", 4001);
		try {
			assertTrue(new MasterController(null, conn.getAddress(), conn).readNewMcuData());
		} finally {
			// The server is stopped even when the read fails, which frees port 80.
			http.stop(0);
		}
	}

	/** M4, M5, M6: the SDO tree export, the MCU config file, and its dump with a network file. */
	@Test
	public void sdoTreeConfigFileAndDump() throws Exception
	{
		// The SDO tree export writes into c:, so the folder must exist first.
		DRIVE.mkdir();
		frame.exportSdoTree();
		String tree = new String(Files.readAllBytes(new File(DRIVE, "sdoindexlist.txt").toPath()));
		// The export starts with the InterfaceNode section and its tab-separated header, in which
		// every column is followed by a tab.
		assertTrue(tree.startsWith("InterfaceNode\nSdoName\tSdoIdx\tFieldName\tDataType\tDataLength\t\n"));
		assertTrue(tree.contains("\nFlowNode\n"));

		// createMCUconfigfile writes CONFIG, which McuData then parses into entries.
		frame.createMCUconfigfile();
		byte[] cfg = Files.readAllBytes(CONFIG.toPath());
		za.co.tellalix.bacs.net.McuData data = new za.co.tellalix.bacs.net.McuData();
		data.setCfgdata(cfg);
		assertTrue(data.getCfgEntriesSize() > 0);
		// The first entry has type code 7, which maps back to entry index 0.
		assertEquals(7, data.getCfgdata(0).getTc());
		assertEquals(0, data.getTypeIdx(7));

		// A network file as the controller keeps it: each entry's slots for 4 channels x 15 ids.
		int size = 0;
		for (int i = 0; i < data.getCfgEntriesSize(); i++)
			size += data.getCfgdata(i).getSize() * 60;
		byte[] ram = new byte[size];
		// With the first entry's size of 9, the byte lands at 9 * 15 + 1 = 136, inside slot 15,
		// which the dump reports as ch:1 id:1 with 42 in its data.
		ram[data.getCfgdata(0).getSize() * 15 + 1] = 0x42;
		try (FileOutputStream out = new FileOutputStream(RAM)) {
			out.write(ram);
		}
		// testNewMcu prints its dump to System.out. The stream is captured here and put back in
		// finally, so a failure does not leave later output redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		System.setOut(new PrintStream(dump, true));
		try {
			frame.testNewMcu();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(dump.toString().contains("entries: " + data.getCfgEntriesSize()));
		assertTrue(dump.toString().contains("idx:0 ch:1 id:1 tc:7 fc:2 sdopdoidx:0 size:9 data= 42 0"));
		assertTrue(dump.toString().contains("mm: PDO Temp 6.6"));
	}
}
