/*
 * Runs the server end to end against the simulator process and drives its frame as a user would,
 * with each test building on the state the earlier ones leave. Setup points user.home at a temp
 * directory, writes the server's properties there, zips a floor and a section into a project file,
 * starts the simulator on a free port and the server's main on a free RMI port, then waits for the
 * logon dialog. The tests then log on, add the project, connect and sync the controller, run batch
 * jobs, call the server over RMI beside a separate client process, reconnect, change settings,
 * export files and finally close the window. Since name order fixes the sequence, d0 to d3 run
 * before d_S4 because digits sort before the underscore, and the y tests build their own models or
 * frame so the shared frame is untouched until z closes it.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.answerInput;
import static za.co.tellalix.bacs.ClientDriver.chooseFile;
import static za.co.tellalix.bacs.ClientDriver.find;
import static za.co.tellalix.bacs.ClientDriver.findAll;
import static za.co.tellalix.bacs.ClientDriver.freePort;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.startJava;
import static za.co.tellalix.bacs.ClientDriver.waitDialog;
import static za.co.tellalix.bacs.ClientDriver.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.gui.GraphChanges;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.gui.ServerSetpointEntry;
import za.co.tellalix.bacs.gui.ServerTempOffsetEntry;
import za.co.tellalix.bacs.gui.SetpointTableModel;
import za.co.tellalix.bacs.gui.TempOffsetTableModel;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;

/**
 * The server against the project's simulator, run as a user runs them: the simulator as its own
 * program on a free port (no window), a project whose section names TCPIP 127.0.0.1 and that port
 * (written by the project's own zip code), the server's main in this JVM on a free RMI port, its
 * frame driven through its buttons, menus and handlers. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest
{
    /**
     * Temp directory used as user.home by the server in this JVM and by the simulator and client
     * processes, so every properties file, project list and log lands here.
     */
    private static File home;
    private static File prj;
    /**
     * Replaced by a new process when g_S3 restarts the simulator, so stopSimulator destroys
     * whichever one is current.
     */
    private static Process sim;
    private static int simPort;
    private static int rmiPort;
    private static String mcIp;
    /**
     * Taken from MainServer's liveConnectionsFrame once the logon dialog shows; every helper reads
     * the frame's private fields through it.
     */
    private static ServerConnectionsFrame frame;
    private static Process client;

    /**
     * Writes the properties before the server starts, since the server reads its RMI port from
     * them and binds there, which a_S1 then looks up.
     */
    @BeforeClass
    public static void startSimulatorAndServer() throws Exception
    {
        home = Files.createTempDirectory("server-jobs").toFile();
        System.setProperty("user.home", home.getPath());
        simPort = freePort();
        rmiPort = freePort();
        // Key of the simulated controller, host and port joined by a colon; the network model, the
        // controller row's column 3 and the client log all use this form.
        mcIp = "127.0.0.1:" + simPort;
        try (Writer w = new FileWriter(new File(home, "bacs.properties")))
        {
            w.write("rmiserveraddress=127.0.0.1\nglobalserveraddress=127.0.0.1\nserverhostaddress=127.0.0.1\nrmiserverport=" + rmiPort + "\n");
        }
        // the project: floor Floor1 holding section Section1 (which names it by its path), both
        // TCPIP 127.0.0.1 and the simulator's port
        Main.setProperties();
        prj = new File(home, "Building.prj");
        // Created empty first so that addFilesToExistingZip is given an existing file to add the
        // two entries to.
        prj.createNewFile();
        String tmp = System.getProperty("java.io.tmpdir") + Main.getSep();
        // Each pair is a file name and the parent it records: the floor has no parent, and the
        // section names the floor by its full temp path, which is how the tree later puts Section1
        // under Floor1.
        for (String[] s : new String[][] { { "Floor1.bfp", "" }, { "Section1.bfp", tmp + "Floor1.bfp" } })
        {
            GraphChanges section = new GraphChanges();
            section.setParentProject(s[1]);
            section.setMcuConnection(new String[] { "TCPIP", "127.0.0.1" });
            section.setMcuPort(String.valueOf(simPort));
            assertTrue(ProjectFrame.writeObject(section, tmp + s[0]));
        }
        // Both entries come from the temp directory, so the project's zip holds exactly the floor
        // and the section.
        ProjectFrame.addFilesToExistingZip(prj, new String[] { tmp + "Floor1.bfp", tmp + "Section1.bfp" });
        sim = startSimulator();
        // Started on its own thread because main shows a logon dialog and keeps running; waitFor
        // then polls on the event thread for up to 60 seconds until that dialog's OK button can be
        // found.
        new Thread(() -> MainServer.main(new String[] { "sysout" })).start();
        waitFor("logon", 60, () -> onEdt(() -> logonButton() != null));
        frame = (ServerConnectionsFrame) get(MainServer.class, "liveConnectionsFrame");
    }

    @AfterClass
    public static void stopSimulator()
    {
        if (sim != null)
            sim.destroy();
        if (client != null)
            client.destroy();
    }

    /** S1: the RMI object is bound on rmiserverport, the frame is up, a blank password logs on. */
    @Test
    public void a_S1_start() throws Exception
    {
        // The RMI object is looked up under the name rmiServer on the port written to
        // bacs.properties, which shows the server read that file.
        Object bound = LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("rmiServer");
        assertTrue(bound instanceof ReceiveMessageInterface);
        assertTrue(onEdt(() -> frame.isShowing()));
        // OK is clicked with the password field left as it is, i.e. blank; logon succeeds only if
        // the dialog is gone and the frame is enabled afterwards.
        onEdt(() -> { logonButton().doClick(); return null; });
        assertTrue(onEdt(() -> logonButton() == null && frame.isEnabled()));
    }

    /** S2: adding the project shows project, floor and section and keeps it in projectsserver.lst; deleting drops it. */
    @Test
    public void b_S2_addDeleteProject() throws Exception
    {
        addProject();
        JTree tree = (JTree) get(frame, "tree");
        TreeModel tm = tree.getModel();
        // Tree shape is root, then one node per project named by its path, then floors, then their
        // sections.
        Object project = tm.getChild(tm.getRoot(), 0);
        assertEquals(prj.getPath(), project.toString());
        Object floor = tm.getChild(project, 0);
        assertEquals("Floor1.bfp", floor.toString());
        assertEquals("Section1.bfp", tm.getChild(floor, 0).toString());
        // The project list file holds a list of project paths; after the add it must hold only
        // this project.
        assertEquals(java.util.Collections.singletonList(prj.getPath()), ProjectFrame.readObject(new File(home, "projectsserver.lst").getPath()));

        onEdt(() -> {
            // Selecting the project node itself, not a floor, is what lets toolbar button 2 delete
            // the whole project.
            tree.setSelectionPath(new TreePath(new Object[] { tm.getRoot(), project }));
            toolbarButton(2).doClick();
            return null;
        });
        assertEquals(0, tm.getChildCount(tm.getRoot()));
        assertEquals(new ArrayList<String>(), ProjectFrame.readObject(new File(home, "projectsserver.lst").getPath()));
        // Added back because every later test expects the project in the tree.
        addProject();
    }

    /**
     * S3: Connect links the section's controller; its row goes unsynced, then synced. C6: a client
     * connects through Connect > RMI while the server syncs (f_S8_S9 sees it follow to Synced).
     */
    @Test
    public void c_S3_connectToSynced() throws Exception
    {
        // Copy-on-write list, since the listener may be called from any thread while the test
        // reads it.
        java.util.List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((TableModel) get(frame, "spTableModel")).addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        // Toolbar button 3 connects the section's controller, giving one row in the controller
        // table.
        onEdt(() -> { toolbarButton(3).doClick(); return null; });
        waitFor("row", 30, () -> mcRows().getRowCount() == 1);
        assertEquals(mcIp, mcRows().getValueAt(0, 3));
        // the model's sync thread starts a sync on its next ten-second round, so the unsynced row may pass unseen
        waitFor("unsynced", 60, () -> java.util.Arrays.asList("Unsynced", "Syncing").contains(mcRows().getValueAt(0, 4)));
        // Any setpoint table change fired off the event thread leaves a false in the list.
        assertFalse("setpoint rows changed off the event thread", onEventThread.contains(false));
        // Waits for Syncing before starting the client, so the client connects while the server is
        // still syncing.
        waitFor("syncing", 60, () -> "Syncing".equals(mcRows().getValueAt(0, 4)));
        // The client runs as a separate Java process with its own home directory, given the RMI
        // port, the server host and the simulator port as arguments.
        client = startJava(clientHome(), "client.log", "za.co.tellalix.bacs.ClientRmiRun", String.valueOf(rmiPort), "127.0.0.1",
                String.valueOf(simPort));
        waitFor("client connected", 60, () -> new String(Files.readAllBytes(clientLog().toPath())).contains("Added MC [" + mcIp));
        // Still Syncing when the client log shows the controller added, which proves the client
        // joined mid-sync.
        assertEquals("Syncing", mcRows().getValueAt(0, 4));
        // A full sync can take minutes, hence the 400-second limit; afterwards the controller must
        // hold all 240 nodes.
        waitFor("synced", 400, () -> "Synced".equals(mcRows().getValueAt(0, 4)));
        assertEquals(240, Main.getNetworkModel().getMasterController(mcIp).getAllNodes().size());
    }

    /** Selecting the floor in the tree shows its section's row. */
    @Test
    public void d0_floorShowsItsRows() throws Exception
    {
        JTree tree = (JTree) get(frame, "tree");
        TreeModel tm = tree.getModel();
        Object project = tm.getChild(tm.getRoot(), 0);
        try
        {
            // Selection and the forced table refresh run in one event-thread task, so the row
            // count read is the one the floor's filter produced.
            assertEquals(1, (int) onEdt(() -> {
                tree.setSelectionPath(new TreePath(new Object[] { tm.getRoot(), project, tm.getChild(project, 0) }));
                fireTimer("timerUpdateTable");
                return ((JTable) get(frame, "connectionsTable")).getRowCount();
            }));
        } finally
        {
            // Restores the root selection and refreshes, so the following tests see the
            // controller's rows unfiltered.
            onEdt(() -> { tree.setSelectionPath(new TreePath(tm.getRoot())); fireTimer("timerUpdateTable"); return null; });
        }
    }

    /** The Active boxes of S5, S6 and S7: an edit begun and cancelled leaves Active as it was; each click turns it over. */
    @Test
    public void d1_setpointActive() throws Exception
    {
        activeCell("setpointTable");
    }

    /**
     * Same check as d1_setpointActive, on the offset table.
     */
    @Test
    public void d2_offsetActive() throws Exception
    {
        activeCell("offsetTable");
    }

    /**
     * Same check as d1_setpointActive, on the BMS command table.
     */
    @Test
    public void d3_bmsCmdActive() throws Exception
    {
        activeCell("bmscmdTable");
    }

    /** S4: Verify lists the network's errors against the project. */
    @Test
    public void d_S4_verify() throws Exception
    {
        // Toolbar button 1 runs Verify, which creates verifyFrame; its table must list at least
        // one error.
        onEdt(() -> { toolbarButton(1).doClick(); return null; });
        assertTrue(onEdt(() -> find((Container) get(frame, "verifyFrame"), JTable.class).getRowCount() > 0));
    }

    /** S5, S6, S7: setpoint 21.5 C reaches the nodes, 70 F and 40 C (refused); offset 3 and 12 (refused); BMS Open. */
    @Test
    public void e_S5_S6_S7_batchJobs() throws Exception
    {
        TableModel sp = (TableModel) get(frame, "spTableModel");
        // Column 3 holds the value sent and column 4 a time stamp of digits, dashes, a space and a
        // time.
        runBatch("sp_textField", "21.5", "batchSetpointChange");
        assertEquals("21.5", sp.getValueAt(0, 3));
        assertTrue(String.valueOf(sp.getValueAt(0, 4)).matches("\\d+-\\d+-\\d+ [\\d:]+"));
        MasterController mc = Main.getNetworkModel().getMasterController(mcIp);
        // Passes when any temperature node reports 21.5; an exact double comparison is enough
        // because 21.5 is exactly representable.
        waitFor("nodes at 21.5", 60, () -> {
            for (Node n : mc.getAllNodes())
                if (n instanceof za.co.tellalix.bacs.net.TempNode && ((za.co.tellalix.bacs.net.TempNode) n).getSetpoint1() == 21.5)
                    return true;
            return false;
        });
        onEdt(() -> { ((AbstractButton) get(frame, "sp_fahrenheitRadioButton")).setSelected(true); return null; });
        // With Fahrenheit selected the row keeps the text as typed, 70, not a converted value.
        runBatch("sp_textField", "70", "batchSetpointChange");
        assertEquals("70", sp.getValueAt(0, 3));
        onEdt(() -> { ((AbstractButton) get(frame, "sp_fahrenheitRadioButton")).setSelected(false); return null; });
        ((javax.swing.ButtonGroup) get(frame, "sp_unit_buttonGroup")).getElements().nextElement().setSelected(true);
        onEdt(() -> { ((JTextField) get(frame, "sp_textField")).setText("40"); return null; });
        // Sent with invokeLater, not onEdt, because the handler opens a modal message; waitDialog
        // then reads its text and closes it within 10 seconds.
        SwingUtilities.invokeLater(() -> call(frame, "batchSetpointChange"));
        assertEquals("The setpoint must be from 16 to 30 C.", waitDialog(10));

        TableModel offset = (TableModel) get(frame, "offsetTableModel");
        runBatch("offset_textField", "3", "batchOffsetChange");
        assertTrue(String.valueOf(offset.getValueAt(0, 4)).matches("\\d+-\\d+-\\d+ [\\d:]+"));
        onEdt(() -> { ((JTextField) get(frame, "offset_textField")).setText("12"); return null; });
        // Offset 12 lies above the allowed 0 to 10, so the handler refuses it with a modal message
        // read by waitDialog.
        SwingUtilities.invokeLater(() -> call(frame, "batchOffsetChange"));
        assertEquals("The offset must be from 0 to 10.", waitDialog(10));

        TableModel bms = (TableModel) get(frame, "bmscmdTableModel");
        // Open is ticked before the handler runs, so the batch command sent is Open.
        onEdt(() -> { ((AbstractButton) get(frame, "openCheckBox")).setSelected(true); call(frame, "batchBmsCmdChange"); return null; });
        // Prints every column of the first BMS row to the test output; only the time stamp in
        // column 4 is asserted.
        for (int c = 0; c < bms.getColumnCount(); c++)
            System.out.println("bms " + bms.getColumnName(c) + " = " + bms.getValueAt(0, c));
        assertTrue(String.valueOf(bms.getValueAt(0, 4)).matches("\\d+-\\d+-\\d+ [\\d:]+"));
    }

    /** S8, S9: an outside caller over RMI, by serial number, against a node of the simulator. */
    @Test
    public void f_S8_S9_remoteCalls() throws Exception
    {
        ReceiveMessageInterface rmi = (ReceiveMessageInterface) LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("rmiServer");
        assertTrue(rmi.isConnected(mcIp));
        assertNotNull(rmi.getChannels(mcIp));
        java.util.Vector<za.co.tellalix.bacs.net.NodeGroup> groups = rmi.getAllNodeGroups(mcIp);
        assertTrue(groups.size() > 0);
        // Takes the serial of the first group's interface node, so the calls below address a node
        // the simulator really has.
        String serial = groups.get(0).getInterfaceNode().getSerialNo();
        System.out.println(serial + ": temperature " + rmi.getTemperature(serial) + ", setpoint " + rmi.getSetpoint(serial) + ", state "
                + rmi.getDiffuserState(serial));
        // Each RMI answer must equal what the server's own network model returns for the same
        // serial.
        assertEquals(Main.getNetworkModel().getTemperature(serial), rmi.getTemperature(serial), 0);
        assertEquals(Main.getNetworkModel().getSetpoint(serial), rmi.getSetpoint(serial), 0);
        assertTrue(rmi.getDiffuserState(serial) != -1);
        // An unknown serial gives -1, the same value the line above excludes for a known node.
        assertEquals(-1, rmi.getDiffuserState("9999c999"));
        assertEquals(Main.getNetworkModel().setSetpoint(serial, 24), rmi.setSetpoint(serial, 24));

        // C6: the client that connected through Connect > RMI while the server synced follows it to
        // Synced, and its write reaches the controller
        File log = clientLog();
        try
        {
            // The client logs synced 240 once it has every node; its log also names a serial,
            // which the server must recognise.
            waitFor("client synced", 180, () -> new String(Files.readAllBytes(log.toPath())).contains("synced 240"));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("serial (\\S+)").matcher(new String(Files.readAllBytes(log.toPath())));
            assertTrue(m.find());
            assertTrue(rmi.getDiffuserState(m.group(1)) != -1);
            // Commands go to the client through its standard input; setpoint 26 must show on a
            // node of the controller within 60 seconds.
            client.getOutputStream().write("setpoint 26\n".getBytes());
            client.getOutputStream().flush();
            MasterController mc = Main.getNetworkModel().getMasterController(mcIp);
            waitFor("client's setpoint at the controller", 60, () -> {
                for (Node n : mc.getAllNodes())
                    if (n instanceof za.co.tellalix.bacs.net.TempNode && ((za.co.tellalix.bacs.net.TempNode) n).getSetpoint1() == 26)
                        return true;
                return false;
            });
        } finally
        {
            // Destroyed here even when an assertion fails, so the client does not outlive the
            // test; stopSimulator destroys it again harmlessly.
            client.destroy();
        }

        // S9: disconnectIp drops the controller from the server; connectIp connects it again (the
        // server's reconnect timer is held meanwhile, so that only connectIp connects it)
        Timer retry = (Timer) get(frame, "timerReconnect");
        retry.stop();
        // Each of disconnectIp and connectIp returns 1 here when the call is accepted.
        assertEquals(1, rmi.disconnectIp(mcIp));
        waitFor("disconnected", 30, () -> !Main.getNetworkModel().existsMasterController(mcIp));
        assertFalse(rmi.isConnected(mcIp));
        Thread.sleep(2000); // the simulator listens again about a second after its client leaves
        assertEquals(1, rmi.connectIp(mcIp));
        waitFor("connected again", 30, () -> rmi.isConnected(mcIp));
        // Restarted so the later tests get automatic reconnects again.
        retry.start();
    }

    /**
     * Path startJava is given the file name client.log for, inside the client's home; c_S3 and
     * f_S8_S9 poll it.
     */
    private static File clientLog()
    {
        return new File(new File(home, "client"), "client.log");
    }

    /**
     * The client's properties carry only addresses; its RMI port is passed as an argument in c_S3
     * instead.
     */
    private static File clientHome() throws IOException
    {
        File dir = new File(home, "client");
        dir.mkdirs();
        try (Writer w = new FileWriter(new File(dir, "bacs.properties")))
        {
            w.write("rmiserveraddress=127.0.0.1\nglobalserveraddress=127.0.0.1\nserverhostaddress=127.0.0.1\n");
        }
        return dir;
    }

    /** S3: when the simulator stops and comes back, the reconnect brings the row back; Active off and on. */
    @Test
    public void g_S3_reconnectAndActive() throws Exception
    {
        sim.destroy();
        // Waiting for the process to exit ensures its port is closed before the server is expected
        // to report Unconnected.
        sim.waitFor();
        waitFor("unconnected", 60, () -> "Unconnected".equals(mcRows().getValueAt(0, 4)));
        sim = startSimulator();
        Thread.sleep(2000);
        // The reconnect timer's handler is run at once instead of waiting for its next tick.
        fireTimer("timerReconnect");
        // Any of the three connected states counts, since a fresh connection starts syncing again.
        waitFor("reconnected", 60, () -> Main.getNetworkModel().existsMasterController(mcIp)
                && java.util.Arrays.asList("Unsynced", "Syncing", "Synced").contains(mcRows().getValueAt(0, 4)));

        // Turning Active off disconnects on the spot: the controller is gone from the model right
        // after the click, not after a wait.
        clickActive("connectionsTable");
        assertFalse(Main.getNetworkModel().existsMasterController(mcIp));
        assertEquals(Boolean.FALSE, mcRows().getValueAt(0, 5));
        assertEquals("Unconnected", mcRows().getValueAt(0, 4));
        Thread.sleep(5000); // the simulator listens again about a second after its client leaves
        // Turning Active on again must bring the controller back and move its row out of
        // Unconnected.
        clickActive("connectionsTable");
        waitFor("active again", 60, () -> Main.getNetworkModel().existsMasterController(mcIp) && !"Unconnected".equals(mcRows().getValueAt(0, 4)));
        assertEquals(Boolean.TRUE, mcRows().getValueAt(0, 5));
    }

    /** S10: Server setup stores the port and the host name in bacs.properties for the next start. */
    @Test
    public void h_S10_serverSetup() throws Exception
    {
        // Sent with invokeLater because the menu item opens a modal input dialog, which
        // answerInput fills in and confirms.
        SwingUtilities.invokeLater(() -> menuItem("Server port...").doClick());
        answerInput("5123");
        SwingUtilities.invokeLater(() -> menuItem("Server Hostname").doClick());
        answerInput("127.0.0.1");
        // After the host name the server asks about a restart; No is clicked in the first showing
        // option dialog offering it, so the server in this JVM keeps running.
        waitFor("restart question", 10, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
                    for (JButton b : findAll(w, JButton.class))
                        if ("No".equals(b.getText()))
                        {
                            b.doClick();
                            return true;
                        }
            return false;
        }));
        java.util.Properties stored = new java.util.Properties();
        // Reads the file back from disk, so the values must have been stored, not only held in
        // memory.
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(home, "bacs.properties")))
        {
            stored.load(in);
        }
        assertEquals("5123", stored.getProperty("rmiserverport"));
        assertEquals("127.0.0.1", stored.getProperty("serverhostaddress"));
    }

    /** S11: Export verify writes its file, Save logs its zip; Help and About open. */
    @Test
    public void i_S11_exportLogsHelpAbout() throws Exception
    {
        File verify = new File(home, "verify.txt");
        SwingUtilities.invokeLater(() -> menuItem("Export verify list...").doClick());
        // chooseFile answers the modal file chooser with the given file within 20 seconds.
        chooseFile(verify, 20);
        waitFor("verify file", 10, () -> verify.length() > 0);
        File logs = new File(home, "logs.zip");
        SwingUtilities.invokeLater(() -> menuItem("Save log file...").doClick());
        chooseFile(logs, 20);
        waitFor("logs zip", 10, () -> logs.length() > 0);
        // The log zip must hold the server log and the properties file.
        try (ZipFile zip = new ZipFile(logs))
        {
            assertNotNull(zip.getEntry("serverlog.0"));
            assertNotNull(zip.getEntry("bacs.properties"));
        }
        // Counted before Help opens, so a help window shows as one more visible window.
        int windows = onEdt(() -> visibleWindows());
        onEdt(() -> { menuItem("Help contents").doClick(); return null; });
        waitFor("help window", 10, () -> onEdt(() -> visibleWindows() > windows));
        // About is opened with invokeLater since it may be modal; the wait finds the showing About
        // window and disposes it.
        SwingUtilities.invokeLater(() -> menuItem("About").doClick());
        waitFor("about", 10, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof za.co.tellalix.bacs.gui.About && w.isShowing())
                {
                    w.dispose();
                    return true;
                }
            return false;
        }));
    }

    /** A setpoint row added while its table is filtered shows at once. */
    @Test
    public void y1_setpointRowAdded() throws Exception
    {
        SetpointTableModel m = new SetpointTableModel();
        JTable t = filtered(m);
        // Adds and counts in one event-thread task, so the table must show the row without any
        // later refresh.
        assertEquals(1, (int) onEdt(() -> { m.addRow(new ServerSetpointEntry("P", "F", "S", "ip", "", "")); return t.getRowCount(); }));
    }

    /** An offset row added while its table is filtered shows at once. */
    @Test
    public void y2_offsetRowAdded() throws Exception
    {
        TempOffsetTableModel m = new TempOffsetTableModel();
        JTable t = filtered(m);
        assertEquals(1, (int) onEdt(() -> { m.addRow(new ServerTempOffsetEntry("P", "F", "S", "ip", "", "")); return t.getRowCount(); }));
    }

    /** A deleted project's setpoint and offset rows leave their filtered tables at once. */
    @Test
    public void y3_projectRemoved() throws Exception
    {
        SetpointTableModel sp = new SetpointTableModel();
        TempOffsetTableModel offsets = new TempOffsetTableModel();
        JTable spTable = filtered(sp);
        JTable offsetTable = filtered(offsets);
        // Both tables must be empty straight after removeProject, in the same event-thread task as
        // the adds.
        assertEquals(java.util.Arrays.asList(0, 0), onEdt(() -> {
            sp.addRow(new ServerSetpointEntry("P", "F", "S", "ip", "", ""));
            offsets.addRow(new ServerTempOffsetEntry("P", "F", "S", "ip", "", ""));
            sp.removeProject("P");
            offsets.removeProject("P");
            return java.util.Arrays.asList(spTable.getRowCount(), offsetTable.getRowCount());
        }));
    }

    /** Without its help set the server still builds its frame. */
    @Test
    public void y4_frameWithoutHelpSet() throws Exception
    {
        // Builds a loader over the same class path, so the frame class is loaded afresh by it
        // rather than by the application loader.
        ArrayList<java.net.URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(p).toURI().toURL());
        // Its parent is the platform loader, so the project's classes do not come from the
        // application loader and every resource lookup reaches findResource below.
        ClassLoader cl = new java.net.URLClassLoader(urls.toArray(new java.net.URL[0]), ClassLoader.getPlatformClassLoader())
        {
            @Override
            public java.net.URL findResource(String name)
            {
                // Any resource whose name starts with bacsserverhelpset is reported missing, which
                // is how the help set is taken away.
                return name.startsWith("bacsserverhelpset") ? null : super.findResource(name);
            }
        };
        // The frame is built through the new loader on the event thread, with a null parent frame
        // and true as its arguments.
        javax.swing.JFrame f = onEdt(() -> (javax.swing.JFrame) cl.loadClass(ServerConnectionsFrame.class.getName())
                .getConstructor(cl.loadClass(Frame.class.getName()), boolean.class).newInstance(null, true));
        // The second frame's two timers are stopped so they do not keep running after the test.
        assertNotNull(find(f.getContentPane(), JTree.class));
        ((Timer) get(f, "timerUpdateTable")).stop();
        ((Timer) get(f, "timerReconnect")).stop();
    }

    /** S12: closing the window disconnects every controller and ends the server. */
    @Test
    public void z_S12_close() throws Exception
    {
        // Receives the exit status from checkExit, or stays null until the server calls
        // System.exit.
        AtomicReference<Integer> exit = new AtomicReference<>();
        // The manager allows every permission except exit: it records the status and throws, so
        // the JVM running the tests survives the server's shutdown.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission perm)
            {
            }

            public void checkExit(int status)
            {
                exit.set(status);
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            // The closing event is dispatched on the event thread, as a click on the window's
            // close box would be.
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            waitFor("exit", 30, () -> exit.get() != null);
        } finally
        {
            // Removed in finally so the remaining code and the test runner run without the
            // manager.
            System.setSecurityManager(null);
        }
        // Status 0, and closing has also dropped the controller and cleared its Active box.
        assertEquals(Integer.valueOf(0), exit.get());
        assertFalse(Main.getNetworkModel().existsMasterController(mcIp));
        assertEquals(Boolean.FALSE, mcRows().getValueAt(0, 5));
    }

    // ---- helpers

    /** Clicks the Active check box of the table's first row. */
    private static void clickActive(String table) throws Exception
    {
        JTable t = (JTable) get(frame, table);
        onEdt(() -> {
            // Starting an edit puts the Active column's check box editor in place, and clicking it
            // commits the toggle.
            t.editCellAt(0, 5);
            ((AbstractButton) t.getEditorComponent()).doClick();
            return null;
        });
    }

    /**
     * Checks the Active column 5 of the table's first row: starting and cancelling an edit keeps
     * the value, then two clicks flip it and flip it back, e.g. true to false to true.
     */
    private static void activeCell(String table) throws Exception
    {
        JTable t = (JTable) get(frame, table);
        Object before = onEdt(() -> t.getModel().getValueAt(0, 5));
        assertEquals(before, onEdt(() -> {
            t.editCellAt(0, 5);
            t.getCellEditor().cancelCellEditing();
            return t.getModel().getValueAt(0, 5);
        }));
        for (Object expected : new Object[] { !(Boolean) before, before })
        {
            clickActive(table);
            assertEquals(expected, onEdt(() -> t.getModel().getValueAt(0, 5)));
        }
    }

    /** A table over the model with a row filter, as the server's tables have. */
    private static JTable filtered(TableModel m) throws Exception
    {
        return onEdt(() -> {
            JTable t = new JTable(m);
            javax.swing.table.TableRowSorter<TableModel> sorter = new javax.swing.table.TableRowSorter<TableModel>(m);
            // An empty pattern matches every row, so the filter hides nothing; the row count still
            // follows the model only if the model's change events reach the sorter.
            sorter.setRowFilter(javax.swing.RowFilter.regexFilter(""));
            t.setRowSorter(sorter);
            return t;
        });
    }

    /**
     * Sets the field's text and runs the named handler in the same event-thread task, so the
     * handler reads the new text.
     */
    private static void runBatch(String field, String value, String method) throws Exception
    {
        onEdt(() -> {
            ((JTextField) get(frame, field)).setText(value);
            call(frame, method);
            return null;
        });
    }

    /**
     * Calls a private handler that takes an ActionEvent, declared on the object's own class, with
     * a null event; checked exceptions are wrapped so lambdas can call it.
     */
    private static void call(Object o, String name)
    {
        try
        {
            Method m = o.getClass().getDeclaredMethod(name, java.awt.event.ActionEvent.class);
            m.setAccessible(true);
            m.invoke(o, (Object) null);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds a menu item by its text; if the bar's component tree does not yield it, each menu's
     * items and one level of submenu items are searched, and a missing item fails the test.
     */
    private static JMenuItem menuItem(String text)
    {
        for (JMenuItem item : findAll(frame.getJMenuBar(), JMenuItem.class))
            if (text.equals(item.getText()))
                return item;
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
            for (Component c : frame.getJMenuBar().getMenu(m).getMenuComponents())
            {
                if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
                    return (JMenuItem) c;
                if (c instanceof javax.swing.JMenu)
                    for (Component d : ((javax.swing.JMenu) c).getMenuComponents())
                        if (d instanceof JMenuItem && text.equals(((JMenuItem) d).getText()))
                            return (JMenuItem) d;
            }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Counts the windows now showing; the caller runs it on the event thread.
     */
    private static int visibleWindows()
    {
        int n = 0;
        for (Window w : Window.getWindows())
            if (w.isShowing())
                n++;
        return n;
    }

    /** How often the simulator's log says it started listening. */
    private static int simListens() throws IOException
    {
        // Counts occurrences of the listening line for this port: two occurrences split the text
        // into three parts, giving 3 - 1 = 2; a missing log counts 0.
        File log = new File(home, "sim.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())).split("port: " + simPort, -1).length - 1 : 0;
    }

    /**
     * Runs the simulator in a new JVM on the same class path with the temp home and the simulator
     * port; output is appended to sim.log across restarts, so readiness is one more listening line
     * than before the start.
     */
    private static Process startSimulator() throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home.getPath(), "-cp",
                System.getProperty("java.class.path"), "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "sim.log")));
        int before = simListens();
        Process p = pb.start();
        waitFor("simulator listening", 30, () -> simListens() > before);
        return p;
    }

    private static void addProject() throws Exception
    {
        // invokeLater because toolbar button 0 opens a modal file chooser, which chooseFile
        // answers with the project file.
        SwingUtilities.invokeLater(() -> toolbarButton(0).doClick());
        chooseFile(prj, 20);
        // The project counts as added once the root has exactly one child.
        waitFor("project in tree", 20, () -> onEdt(() -> {
            TreeModel tm = ((JTree) get(frame, "tree")).getModel();
            return tm.getChildCount(tm.getRoot()) == 1;
        }));
    }

    private static TableModel mcRows()
    {
        return (TableModel) get(frame, "mcTableModel");
    }

    /**
     * Runs each of the named timer's listeners once now, with a null event, instead of waiting for
     * its delay.
     */
    private static void fireTimer(String name)
    {
        Timer t = (Timer) get(frame, name);
        for (ActionListener l : t.getActionListeners())
            l.actionPerformed(null);
    }

    /**
     * Returns the i-th component of the frame's first toolbar; the tests use 0 to add a project, 1
     * to verify, 2 to delete the selected project and 3 to connect.
     */
    private static AbstractButton toolbarButton(int i)
    {
        javax.swing.JToolBar bar = find(frame.getContentPane(), javax.swing.JToolBar.class);
        return (AbstractButton) bar.getComponent(i);
    }

    /**
     * Returns the OK button of a showing logon dialog, or null once none is showing, which is how
     * setup and a_S1 tell whether logon is pending.
     */
    private static JButton logonButton()
    {
        for (Window w : Window.getWindows())
            if (w instanceof za.co.tellalix.bacs.gui.LogonDialog && w.isShowing())
                for (JButton b : findAll((Container) w, JButton.class))
                    if ("OK".equals(b.getText()))
                        return b;
        return null;
    }
}
