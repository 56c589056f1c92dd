package za.co.tellalix.bacs.net.mlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.net.mlm.McuStandInJobsTest.await;
import static za.co.tellalix.bacs.net.mlm.McuStandInJobsTest.onOwnThread;
import static za.co.tellalix.bacs.net.mlm.McuStandInJobsTest.sdoBytes;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.util.SubnetUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource.UpdateEvent;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource.UpdateEvent.UpdateEventSubType;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource.UpdateEvent.UpdateEventType;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import za.co.tellalix.bacs.net.mlm.flash.TiTextParser;
import za.co.tellalix.stubs.mcu.McuStandIn;
import za.co.tellalix.tools.Ref;

/**
 * The library's jobs L6-L9 as a caller runs them, against the MCU stand-in on 127.0.0.1 (UDP on a
 * free port; HTTP on 80, FTP on 21 and the host's TFTP server on 69, as the library's URLs name no
 * port). The firmware files are made here in a temporary folder.
 */
public class McuFirmwareJobsTest
{
    static MlmDataDescription dd;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    McuStandIn mcu;
    MasterController mc;
    final List<UpdateEvent> events = new CopyOnWriteArrayList<UpdateEvent>();

    /** loads the data description and takes port 80 in turn, as McuStandInJobsTest does */
    @BeforeClass
    public static void init() throws Exception
    {
        McuStandInJobsTest.init();
        dd = McuStandInJobsTest.dd;
    }

    @AfterClass
    public static void release() throws Exception
    {
        McuStandInJobsTest.release();
    }

    @After
    public void stop()
    {
        if (mc != null)
            mc.disconnect();
        if (mcu != null)
            mcu.stop();
    }

    /** starts a stand-in with the given config file and versions, its disk in a temporary folder */
    McuStandIn mcu(byte[] config, String software, String bootloader) throws Exception
    {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        if (mcu != null)
            mcu.stop();
        mcu = new McuStandIn(port, 80, 21, tmp.newFolder(), config, new byte[] { 0, 0, 0, 0, 1 });
        mcu.setVersions(software, bootloader);
        mcu.addNode(0, McuStandInJobsTest.DIFFUSER, 1, 1);
        mcu.setSdo(0, McuStandInJobsTest.DIFFUSER, 1, 1, sdoBytes(1, 1, "11000001"));
        McuStandInJobsTest.start(mcu);
        return mcu;
    }

    DeviceAddress address()
    {
        return new DeviceAddress(ConnectionType.UDP, "127.0.0.1",
                ((java.net.InetSocketAddress) mcu.getUdpAddress()).getPort());
    }

    MasterController.ConnectResult connect() throws Exception
    {
        mc = new MasterController(UUID.randomUUID(), address(), new Boolean[] { true, true, true, true }, false);
        return onOwnThread(() -> mc.connect(false, false, new Ref<String>(null), new Ref<String>(null), new Ref<Integer>(0),
                new Ref<Integer>(0), false));
    }

    static File zip(File file, Object... namesAndContents) throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                zip.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.US_ASCII) : (byte[]) content);
            }
        }
        return file;
    }

    boolean sawProgress(int progress, String msg)
    {
        for (UpdateEvent e : events)
            if (e.getUpdateEventType() == UpdateEventType.Progress && Integer.valueOf(progress).equals(e.getProgress())
                    && msg.equals(e.getMsg()))
                return true;
        return false;
    }

    /** L6: a controller whose config file is not the app's is refused; the upload and reset make it connect */
    @Test
    public void uploadsTheConfigFileAndResetsTheController() throws Exception
    {
        byte[] config = McuData.getConfigBlockBytes(dd);
        byte[] older = config.clone();
        older[3]--;
        mcu(older, "6.10K", "3.05");
        assertEquals(MasterController.ConnectResult.ConfiFileWrong, connect());

        assertTrue(onOwnThread(() -> mc.uploadConfigFileUpdate(dd)));
        await(() -> mcu.getResets() == 1, 30);
        assertArrayEquals(config, mcu.getConfigFile());
        assertEquals(MasterController.ConnectResult.Success, connect());
        await(() -> mc.state.initDone, 30);
    }

    /** L7: the check reports the controller's older flow coefficients; the upload replaces them */
    @Test
    public void checksAndUploadsTheFlowCoefficientFile() throws Exception
    {
        byte[] appFile = { 0, 0, 0, 0, 2, 7, 7 };
        byte[] appCopy = McuData.baFlowCoefBinary;
        Network.init(appFile, DiffuserNode.diffTypeCoefTable);
        try {
            mcu(McuData.getConfigBlockBytes(dd), "6.10K", "3.05");
            mc = new MasterController(UUID.randomUUID(), address(), new Boolean[] { true, true, true, true }, false);
            Ref<Integer> onMcu = new Ref<Integer>(null), inApp = new Ref<Integer>(null);
            assertFalse(mc.checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(onMcu, inApp));
            assertEquals(Arrays.asList(1, 2), Arrays.asList(onMcu.get(), inApp.get()));
            Ref<String> version = new Ref<String>(null), error = new Ref<String>(null);
            Ref<Boolean> ok = new Ref<Boolean>(null);
            onOwnThread(() -> {
                mc.doFlowMcuChecks(version, ok, error);
                return null;
            });
            assertEquals("6.1", version.get());
            assertFalse(ok.get());
            assertTrue(error.get(), error.get().contains(Messages.getString("MasterController.127")));

            assertTrue(mc.updateFlowCoffFile(appFile));
            await(() -> mcu.getResets() == 1, 30);
            assertArrayEquals(appFile, mcu.getFlowCoefFile());
            assertTrue(mc.checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(onMcu, inApp));
            assertEquals(Arrays.asList(2, 2), Arrays.asList(onMcu.get(), inApp.get()));
        } finally {
            Network.init(appCopy, DiffuserNode.diffTypeCoefTable);
        }
    }

    /** a controller whose version cannot be read gets a check message from both checks, not an exception */
    @Test
    public void checksReportAnUnreadableVersion() throws Exception
    {
        mcu(McuData.getConfigBlockBytes(dd), "6.10K", "3.05");
        mc = new MasterController(UUID.randomUUID(), address(), new Boolean[] { true, true, true, true }, false);
        mcu.stop();
        Ref<String> version = new Ref<String>(null), flowError = new Ref<String>(null), wirelessError = new Ref<String>(null);
        onOwnThread(() -> {
            mc.doFlowMcuChecks(version, new Ref<Boolean>(null), flowError);
            mc.doWirelessMcuChecks(version, wirelessError);
            return null;
        });
        assertTrue(flowError.get(), flowError.get().endsWith("Not able to read MCU version."));
        assertTrue(wirelessError.get(), wirelessError.get().endsWith("Not able to read MCU version."));
        assertNull(version.get());
    }

    /** a .mcu file: its version file, a firmware image carrying the same revision, and the web pages */
    File mcuFile(String version) throws Exception
    {
        byte[] image = ("BW2011 K image\r\nMCU Firmware Revision[     0] " + version + "\r\n\u0001\u0002\u00ff")
                .getBytes(StandardCharsets.ISO_8859_1);
        return zip(tmp.newFile("BW2011-V" + version + ".mcu"), "BW2011_K.version",
                "BW2011 K\r\nMCU Firmware Revision[     0] " + version + "\r\n", "BW2011_K.bin", image,
                "ftp/index.htm", "<html>" + version + "</html>");
    }

    McuFirmwareUpgrader upgrader(File file)
    {
        McuFirmwareUpgrader upgrader = new McuFirmwareUpgrader(address(), file.getPath());
        upgrader.addUpdateListener(events::add);
        return upgrader;
    }

    /**
     * L8: a newer file passes the check and goes in by FTP (bootloader 3.05), or by TFTP from the
     * host (bootloader 2.05), with progress to Done; an older file is refused.
     */
    @Test
    public void upgradesTheControllerFirmwareByFtpAndByTftp() throws Exception
    {
        mcu(McuData.getConfigBlockBytes(dd), "6.29K", "3.05");
        McuFirmwareUpgrader upgrader = upgrader(mcuFile("6.30K"));
        Ref<String> msg = new Ref<String>(null);
        assertTrue(msg.get(), onOwnThread(() -> upgrader.isValidUpdateVersion(msg)));
        assertTrue(onOwnThread(() -> upgrader.startUpdateSync(new Ref<String>(""), false)));
        await(() -> sawProgress(100, "Done"), 30);
        assertEquals("6.30K", mcu.getSoftwareVersion());
        assertEquals("6.30K", onOwnThread(() -> upgrader.getMcuVersion()));
        assertEquals("<html>6.30K</html>", new String(Files.readAllBytes(new File(mcu.getDisk(), "index.htm").toPath())));

        McuFirmwareUpgrader older = upgrader(mcuFile("6.10K"));
        assertFalse(onOwnThread(() -> older.isValidUpdateVersion(msg)));
        assertEquals("Not able to downgrade to versions lower than 6.29.  Valid firmware file check failed.\r\n", msg.get());

        // the host offers its TFTP server at its address in the controller's subnet (255.0.0.0)
        SubnetUtils.SubnetInfo subnet = new SubnetUtils("127.0.0.1", "255.0.0.0").getInfo();
        Assume.assumeTrue("this host's name resolves into 127.0.0.0/8",
                Arrays.stream(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()))
                        .anyMatch(a -> subnet.isInRange(a.getHostAddress())));
        events.clear();
        mcu(McuData.getConfigBlockBytes(dd), "6.10K", "2.05");
        McuFirmwareUpgrader tftp = upgrader(mcuFile("6.15K"));
        assertTrue(msg.get(), onOwnThread(() -> tftp.isValidUpdateVersion(msg)));
        assertTrue(onOwnThread(() -> tftp.startUpdateSync(new Ref<String>(""), false)));
        await(() -> sawProgress(100, "Done"), 30);
        assertEquals("6.15K", mcu.getSoftwareVersion());
        assertTrue(new File(mcu.getDisk(), "BW2011_K.bin").isFile());
        assertTrue(new File(mcu.getDisk(), "index.htm").isFile());
    }

    /** L8 by the tester's main: a file that the version check refuses is not flashed */
    @Test
    public void testerFlashesNoRefusedFile() throws Exception
    {
        mcu(McuData.getConfigBlockBytes(dd), "6.29K", "3.05");
        System.setProperty("mcuAddress", "127.0.0.1");
        System.setProperty("firmwareFile", mcuFile("6.10K").getPath());
        try {
            new McuFirmwareTester().start();
        } finally {
            System.clearProperty("mcuAddress");
            System.clearProperty("firmwareFile");
        }
        assertEquals("6.29K", mcu.getSoftwareVersion());
    }

    /** hardware codes above 127 (outside the Integer cache) match when equal */
    @Test
    public void acceptsEqualHardwareAbove127() throws Exception
    {
        mcu(McuData.getConfigBlockBytes(dd), "130.10K", "3.05");
        McuFirmwareUpgrader upgrader = upgrader(mcuFile("130.10K"));
        Ref<String> msg = new Ref<String>(null);
        boolean valid = onOwnThread(() -> upgrader.isValidUpdateVersion(msg));
        assertTrue(msg.get(), valid);
    }

    /** TI-TXT sections: code of 100 bytes at F000, interrupt vectors at FFE0-FFFF, the version line of a node type */
    File nodeFile(String name, String typeCode) throws Exception
    {
        StringBuilder code = new StringBuilder("@F000\n");
        for (int i = 0; i < 100; i++)
            code.append(String.format("%02X", i)).append(i % 16 == 15 || i == 99 ? "\n" : " ");
        String vectors = "00 F0 00 F0 00 F0 00 F0 00 F0 00 F0 00 F0 00 F0\n";
        return zip(tmp.newFile(name), "INTVEC.txt", "@FFE0\n" + vectors + vectors + "q\n", "TCVER.txt",
                "@E000\n" + typeCode + " 06 14 02 03 01\nq\n", "CODE.txt", code + "q\n");
    }

    /**
     * L9: a diffuser file is parsed and flashed into the nodes of the chosen channels, with
     * progress to Done; a file for another node type is refused.
     */
    @Test
    public void flashesNodeFirmwareToTheChosenChannels() throws Exception
    {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        try {
            mcu(McuData.getConfigBlockBytes(dd), "6.10K", "3.05");
            NodeFirmwareUpgrader upgrader = new NodeFirmwareUpgrader();
            upgrader.addUpdateListener(events::add);
            upgrader.nodeType = NodeType.NodeTypes.Diffuser;
            upgrader.deviceAddress = address();
            upgrader.firmwareUpdateFile = nodeFile("onboardmaster.zip", "08").getPath();
            assertFalse(onOwnThread(() -> upgrader.isValidUpdateVersion(new Ref<String>(null))));
            assertTrue(events.stream().anyMatch(e -> String.valueOf(e.getMsg()).startsWith("Type mismatch")));

            File diffuser = nodeFile("diffuser.zip", "0A");
            upgrader.firmwareUpdateFile = diffuser.getPath();
            assertTrue(onOwnThread(() -> upgrader.isValidUpdateVersion(new Ref<String>(null))));
            assertEquals("06.14", upgrader.getNodeDiskVersion());

            assertEquals(MasterController.ConnectResult.Success, connect());
            await(() -> mc.state.initDone, 30);
            events.clear();
            FlashUpdater flash = mc.createFlashUpdater(new TiTextParser(diffuser), new Boolean[] { true, false, true, false },
                    null, new File(System.getProperty("user.home"), "ftpload.fls").getPath());
            flash.addUpdateListener(events::add);
            flash.startUpdate();
            await(() -> events.stream().anyMatch(e -> e.getUpdateEventSubType() == UpdateEventSubType.Done), 60);
            assertFalse(flash.hasErrorOccurred());
            assertTrue(events.stream().anyMatch(e -> e.getUpdateEventType() == UpdateEventType.Progress && e.getProgress() > 0));

            byte[] code = new byte[100];
            for (int i = 0; i < code.length; i++)
                code[i] = (byte) i;
            assertArrayEquals(code, mcu.getFlashMemory(0, 0xF000, 100));
            assertArrayEquals(code, mcu.getFlashMemory(2, 0xF000, 100));
            assertArrayEquals(new byte[] { 0, (byte) 0xF0 }, mcu.getFlashMemory(2, 0xFFFE, 2));
            assertArrayEquals(new byte[] { (byte) 0xFF }, mcu.getFlashMemory(1, 0xF000, 1));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
