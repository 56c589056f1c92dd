/*
 * Starts MainSimulator in a child JVM on a free port and puts McuRelayStandIn in front of it on
 * another free port. It then starts the client in this JVM with a temporary user.home, connects it
 * over TCP to the relay and syncs once in startAndSync. The three tests share that frame and
 * connection and run in name order: auto mapping, two flashes, then BACnet mapping. Each test
 * calls the client's menu handlers and sets private wizard or dialog fields, read by name through
 * get, on the EDT. It then checks what McuRelayStandIn recorded: table and flash lines, the
 * mapping table, FTP uploads and disabled ids. stop stops the relay and destroys the simulator
 * process.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.closeDialogs;
import static za.co.tellalix.bacs.ClientDriver.find;
import static za.co.tellalix.bacs.ClientDriver.findAll;
import static za.co.tellalix.bacs.ClientDriver.findFrame;
import static za.co.tellalix.bacs.ClientDriver.freePort;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.model;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.state;
import static za.co.tellalix.bacs.ClientDriver.waitDialog;
import static za.co.tellalix.bacs.ClientDriver.waitFor;
import static za.co.tellalix.bacs.ClientDriver.waitWindow;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.gui.BacnetMappingDragDropDlg;
import za.co.tellalix.bacs.gui.ConnectFrame;
import za.co.tellalix.bacs.gui.SelectFlashIdsDlg;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.flash.ProgramWizrard;
import za.co.tellalix.stubs.mcu.McuRelayStandIn;

/**
 * The client's routing jobs (C24 BACnet mapping, C25 auto mapping, C26 flash over TCP) against
 * the simulator behind the controller stand-in McuRelayStandIn, which serves HTTP on 127.0.0.1:80
 * and FTP on 127.0.0.1:21 (run the suite in its own network namespace). One synced connection for
 * the class; the tests run in name order, C24 last as its table update ends the connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class McuRelayJobsTest
{
    /**
     * Temporary directory used as user.home by both the client and the simulator process, so their
     * properties and logs stay apart from the real home.
     */
    private static File home;
    /**
     * Child JVM running MainSimulator; kept so stop can destroy it.
     */
    private static Process sim;
    private static McuRelayStandIn standIn;
    private static Frame frame;

    @BeforeClass
    public static void startAndSync() throws Exception
    {
        home = Files.createTempDirectory("extras-relay").toFile();
        // Set before Main.main so the client reads and writes its files under the temporary home.
        System.setProperty("user.home", home.getPath());
        int simPort = freePort();
        // Uses the running JVM's java binary and class path, so the simulator runs the same
        // classes. Its combined output goes to sim.log, which setup polls for the listening line.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, "sim.log"));
        sim = pb.start();
        int relayPort = freePort();
        // Arguments: the port the client connects to, the simulator's host and port, the HTTP and
        // FTP ports, and the directory that receives FTP uploads (read later through getFtpDir).
        standIn = new McuRelayStandIn(relayPort, "127.0.0.1", simPort, 80, 21, new File(home, "ftp"));
        standIn.start();

        Main.main(new String[] { "sysout" });
        // Autosync is turned off right after start, so only the test's explicit sync calls start a
        // sync.
        Main.getProperties().setAutoSync(false);
        waitFor("client frame", 60, () -> findFrame() != null);
        frame = findFrame();
        // The client can be up before the simulator listens, so connecting waits until sim.log
        // names the simulator's port.
        waitFor("simulator listening", 30, () -> new String(Files.readAllBytes(new File(home, "sim.log").toPath())).contains("port: " + simPort));

        ConnectFrame cf = frame.getConnectFrame();
        // The TCP panel's fields are private, so get reads them by name; the text is set and
        // Connect clicked on the EDT.
        onEdt(() -> {
            Object pnl = get(cf, "pnlTcpip");
            ((JTextField) get(pnl, "txtIpAddress")).setText("127.0.0.1");
            ((JTextField) get(pnl, "porttextField")).setText(String.valueOf(relayPort));
            ((AbstractButton) get(pnl, "btnConnect")).doClick();
            return null;
        });
        // 240 nodes followed by the unsynced state mark a found network; only then are routing
        // support and a BACnet table size of 20 checked.
        waitFor("nodes", 90, () -> model().getAllNodes().size() == 240);
        waitFor("network found", 90, () -> state() == MasterController.STATE_UNSYNCED);
        assertTrue("routing from the feature set and /0Menu.htm", mc().isRoutingSupported());
        assertEquals(20, mc().getFeatures().getBacnetTableSize());
        // Dialogs raised by connecting are closed, then the sync is started by calling the frame's
        // sync handler directly.
        closeDialogs();
        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        waitFor("synced", 500, () -> state() == MasterController.STATE_SYNCED);
        closeDialogs();
    }

    @AfterClass
    public static void stop()
    {
        // Null checks, since setup may fail before either was started.
        if (standIn != null)
            standIn.stop();
        if (sim != null)
            sim.destroy();
    }

    /** C25: Auto mapping sends the automatic update; the controller maps the loops of the network. */
    @Test
    public void a_C25_autoMapping() throws Exception
    {
        // The menu handler is called directly on the EDT instead of clicking a menu item.
        onEdt(() -> { frame.autoMappingMenuItem_ActionPerformed(null); return null; });
        // Waits until the relay has recorded the auto-update line: the given prefix followed by
        // nine " 00" fields.
        waitFor("auto update received", 10, () -> standIn.getTableAndFlashLines().contains("f014 00 00 ff" + " 00".repeat(9)));
        List<Integer> table = standIn.getMappingTable();
        assertFalse(table.isEmpty());
        Set<Integer> clientLoops = new HashSet<>();
        // Codes each client loop as channel index plus one in the high nibble and the loop id in
        // the low nibble, skipping loop id 0. For example, channel index 0 with loop 3 gives (1 <<
        // 4) | 3 = 0x13 = 19.
        for (int ch = 0; ch < 4; ch++)
            for (Loop lp : mc().getChannel(ch).getAllLoops())
                if (lp.getLoopId() > 0)
                    clientLoops.add(((ch + 1) << 4) | lp.getLoopId());
        // Only containment is checked: the controller's table may hold fewer loops than the client
        // knows, but none that the client does not know.
        assertTrue(table + " in " + clientLoops, clientLoops.containsAll(table));
    }

    /**
     * C26 over TCP: a file of another node type is refused; the TI-TXT file is flashed on channel 1
     * (uploaded by FTP, played by the controller) to Done; the zip form is flashed on channel 2
     * with "24V Update Selected", which disables the ids left unticked first.
     */
    @Test
    public void b_C26_flashOverTcp() throws Exception
    {
        // The first file names a type that combo index 3 does not take, so loading it must be
        // refused; the second, type 0A, matches.
        File wall = tiTxt("07");
        File iface = tiTxt("0A");
        File zip = zipForm();

        ProgramWizrard w = openWizard();
        setFile(w, wall, 3);
        // Clicked through invokeLater because the click raises a message dialog; waitDialog
        // returns that message's text.
        SwingUtilities.invokeLater(() -> ((JButton) get(w, "loadButton")).doClick());
        assertEquals("Type mismatch with selected file.\r\n", waitDialog(10));

        setFile(w, iface, 3);
        onEdt(() -> { ((JButton) get(w, "loadButton")).doClick(); return null; });
        // The wizard's version field shows 01.05, read from the loaded file.
        assertEquals("01.05", onEdt(() -> ((JTextField) get(w, "textField")).getText()));
        onEdt(() -> {
            ((AbstractButton) get(w, "ch1CheckBox")).doClick();
            ((JButton) get(w, "updateButton")).doClick();
            return null;
        });
        // A finished flash ends with the wizard disposed, so waitFor polls isDisplayable on the
        // EDT.
        waitFor("flash done", 120, () -> onEdt(() -> !w.isDisplayable()));
        File up = new File(standIn.getFtpDir(), "Mflash.fls");
        // The uploaded Mflash.fls must be non-empty and a whole number of 14-byte records.
        assertTrue(up.length() > 0 && up.length() % 14 == 0);
        assertTrue(standIn.getTableAndFlashLines().contains("f01e 00 4d 01 00" + " 00".repeat(8)));
        // 2 blocks of 64 bytes: 3 start messages and 9 per block
        assertEquals(21, standIn.getFlashMessagesPlayed());
        // Indexes to getDisabledIds start at 0: index 0 is checked after the channel 1 flash and
        // index 1 after the channel 2 flash below. A plain update disables nothing.
        assertTrue(standIn.getDisabledIds(0).isEmpty());

        ProgramWizrard w2 = openWizard();
        setFile(w2, zip, 3);
        onEdt(() -> { ((JButton) get(w2, "loadButton")).doClick(); return null; });
        assertEquals("01.05", onEdt(() -> ((JTextField) get(w2, "textField")).getText()));
        onEdt(() -> { ((AbstractButton) get(w2, "ch2CheckBox")).doClick(); return null; });
        // Clicked through invokeLater because this click opens the id selection dialog, which
        // waitWindow then finds from the test thread.
        SwingUtilities.invokeLater(() -> ((JButton) get(w2, "updateSelectedButton")).doClick());
        SelectFlashIdsDlg dlg = (SelectFlashIdsDlg) waitWindow(SelectFlashIdsDlg.class, 10);
        JList ids = find(dlg, JList.class);
        // Ticks all ids, then delivers a click on the first row (3 pixels inside its bounds)
        // straight to the list's mouse listeners to untick it. It returns that row's node id, read
        // through its getNode method by reflection.
        int firstId = onEdt(() -> {
            ((JButton) get(dlg, "allButton")).doClick();
            java.awt.Rectangle r = ids.getCellBounds(0, 0);
            MouseEvent click = new MouseEvent(ids, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + 3, r.y + 3, 1,
                    false, MouseEvent.BUTTON1);
            for (java.awt.event.MouseListener l : ids.getMouseListeners())
                l.mouseClicked(click);
            Object item = ids.getModel().getElementAt(0);
            java.lang.reflect.Method node = item.getClass().getMethod("getNode");
            node.setAccessible(true);
            return ((za.co.tellalix.bacs.net.Node) node.invoke(item)).getId();
        });
        // More than one id must be listed, so ids remain to flash after the first is unticked.
        assertTrue(onEdt(() -> ids.getModel().getSize()) > 1);
        onEdt(() -> { ((JButton) get(dlg, "okButton")).doClick(); return null; });
        waitFor("24V flash done", 120, () -> onEdt(() -> !w2.isDisplayable()));
        // Only the unticked first id ends up disabled on channel 2.
        assertEquals(new TreeSet<>(java.util.Collections.singleton(firstId)), standIn.getDisabledIds(1));
        assertTrue(standIn.getTableAndFlashLines().contains("f01e 00 4d 01 01" + " 00".repeat(8)));
    }

    /**
     * C24: the simulator's temperature nodes start without the temperature bit, so no diffuser is
     * master; the command SDO (index 12) sets it on channel 1's analog nodes and a sync regroups.
     * BACnet mapping then lists the masters; Auto and Ok send them as the mapping table.
     */
    @Test
    public void c_C24_bacnetMapping() throws Exception
    {
        // Waits again for the synced state, with a long limit, before sending commands on the
        // shared connection.
        waitFor("synced", 120, () -> state() == MasterController.STATE_SYNCED);
        closeDialogs();
        // Sends one SDO request to each analog node of channel index 0, addressed by the master
        // address, loop number, type code and node id.
        for (za.co.tellalix.bacs.net.Node n : mc().getChannel(0).getAllNodes())
            if (n instanceof za.co.tellalix.bacs.net.AnalogNode)
                model().sendMessage(za.co.tellalix.bacs.net.MicroMessage.createSdoRequest(mc().getAddress(), 0, n.getLoopNo(), n.getTypeCode(), n.getId(),
                        new int[] { 0x01, 12, 0x00, 0x81 }));
        // A fixed pause so the requests are handled before the following sync reads the nodes
        // back.
        Thread.sleep(8000);
        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        waitFor("synced again", 400, () -> state() == MasterController.STATE_SYNCED);
        closeDialogs();
        SwingUtilities.invokeLater(() -> frame.bacnetMappingMenuItem_ActionPerformed(null));
        BacnetMappingDragDropDlg dlg = (BacnetMappingDragDropDlg) waitWindow(BacnetMappingDragDropDlg.class, 10);
        JList masters = find(dlg, JList.class);
        // Takes at most the first 20 masters, matching the table size of 20 asserted in setup.
        // Each master is coded as (channel id + 1) << 4 | loop number, as in the auto mapping
        // test; for example, channel id 1 with loop 2 gives 0x22 = 34.
        List<Integer> expected = onEdt(() -> {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < masters.getModel().getSize() && i < 20; i++)
            {
                Object item = masters.getModel().getElementAt(i);
                java.lang.reflect.Method iface = item.getClass().getMethod("getInterface");
                iface.setAccessible(true);
                InterfaceNode in = (InterfaceNode) iface.invoke(item);
                rows.add(((in.getChannelId() + 1) << 4) | in.getLoopNo());
            }
            return rows;
        });
        assertFalse(expected.isEmpty());
        // Auto is pressed on the EDT; Ok goes through invokeLater because it raises a question
        // dialog.
        onEdt(() -> { ((JButton) get(dlg, "autoButton")).doClick(); return null; });
        SwingUtilities.invokeLater(() -> ((JButton) get(dlg, "okButton")).doClick());
        JDialog ask = (JDialog) waitWindow(JDialog.class, 10);
        // Answers "No" to that question; the mapping table is still expected to reach the relay.
        onEdt(() -> {
            for (JButton b : findAll(ask, JButton.class))
                if ("No".equals(b.getText()))
                    b.doClick();
            return null;
        });
        // The recorded table must equal the expected list in the same order.
        waitFor("mapping table received", 30, () -> standIn.getMappingTable().equals(expected));
    }

    // ---- helpers

    /** A TI-TXT file of 128 bytes at 0xC000 whose third line names the type, version 01.05, function code 3. */
    private static File tiTxt(String type) throws Exception
    {
        // The file is written into the class's temporary home.
        return ClientDriver.tiTxt(home, type);
    }

    /** The zip form: CHECKSUM, TCVER (type 0A, version 01.05, no boot loader), CODES, CODE and CONST following on from 0xC000. */
    private static File zipForm() throws IOException
    {
        // Each entry is ASCII: an address line, hex bytes and a closing "q". The addresses run on
        // from 0xC000: 2 checksum bytes reach 0xC002, 8 version bytes 0xC00A, 16 code bytes
        // 0xC01A, and 32 bytes 0xC03A.
        File f = new File(home, "fw.zip");
        String[][] parts = { { "CHECKSUM.txt", "@0C000\n12 34\nq\n" }, { "TCVER.txt", "@0C002\n0A 01 05 00 00 00 00 00\nq\n" },
                { "CODES.txt", "@0C00A\n01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10\nq\n" },
                { "CODE.txt", "@0C01A\n11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F 20\n21 22 23 24 25 26 27 28 29 2A 2B 2C 2D 2E 2F 30\nq\n" },
                { "CONST.txt", "@0C03A\nA1 A2 A3 A4\nq\n" } };
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f)))
        {
            for (String[] p : parts)
            {
                zos.putNextEntry(new ZipEntry(p[0]));
                zos.write(p[1].getBytes(StandardCharsets.US_ASCII));
                zos.closeEntry();
            }
        }
        return f;
    }

    private static ProgramWizrard openWizard() throws Exception
    {
        // Opens the flash wizard through its menu handler on the EDT and returns the window once
        // waitWindow finds it.
        onEdt(() -> { frame.updateFlashMenuItem_actionPerformed(null); return null; });
        return (ProgramWizrard) waitWindow(ProgramWizrard.class, 10);
    }

    private static void setFile(ProgramWizrard w, File f, int typeIndex) throws Exception
    {
        // The file path and the type combo index are set on the EDT before the load button is
        // pressed; every call here passes index 3.
        onEdt(() -> {
            ((JTextField) get(w, "fileTextField")).setText(f.getPath());
            ((JComboBox) get(w, "comboBox")).setSelectedIndex(typeIndex);
            return null;
        });
    }

    private static MasterController mc()
    {
        // The master controller of the model's current connection, read fresh on each call.
        return model().getCurrentMasterController();
    }
}
