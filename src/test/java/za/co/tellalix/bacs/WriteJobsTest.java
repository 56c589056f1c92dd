/*
 * Runs the client in this JVM against MainSimulator, started in a child JVM on a free TCP port.
 * startSyncedSimulatorAndClient writes bacs.properties with five flags into a temp home, starts
 * the simulator and Main.main, and connects through the TCP panel. It syncs once before any test
 * runs. Two hooks feed the tests: a message listener keeps every SDO response in replies, and a
 * proxy observer counts successful saves in saves. Each test drives a frame or dialog, then checks
 * the outcome with simSdo, which sends an SDO read and waits for a matching reply newer than its
 * snapshot. The tests run in name order on shared state: b_ waits for the command a_ wrote, and f_
 * expects the first save of the run.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.answerConfirm;
import static za.co.tellalix.bacs.ClientDriver.answerInput;
import static za.co.tellalix.bacs.ClientDriver.closeDialogs;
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

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.PortView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.gui.ChangeDiffuserType;
import za.co.tellalix.bacs.gui.ChangeSP;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;

/**
 * The client's writing jobs against the project's simulator over TCP/IP: the simulator runs as its
 * own program on a free port, the client's main in this JVM with diffsetup, custommessage,
 * heatertoggle, offlineprj and showflownecksize set, connected and fully synced once. Each job is driven through its
 * frame's buttons and handlers; its result is read back from the simulator with SDO reads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WriteJobsTest
{
    /**
     * The temp directory set as user.home, where bacs.properties, sim.log and the client's files
     * live.
     */
    private static File home;
    private static Process sim;
    private static int simPort;
    private static Frame frame;
    /**
     * The network view frame, source of the graphs, the node editor panel and the zone buttons.
     */
    private static NetworkViewFrame nvf;
    /** every SDO response (function code 7) the client receives */
    private static final List<MicroMessage> replies = new ArrayList<MicroMessage>();
    /** the saves the model reports passed */
    private static final java.util.concurrent.atomic.AtomicInteger saves = new java.util.concurrent.atomic.AtomicInteger();

    @BeforeClass
    public static void startSyncedSimulatorAndClient() throws Exception
    {
        home = Files.createTempDirectory("write-bacs").toFile();
        // Set before Main.main so the client reads the bacs.properties written below; the
        // simulator gets the same home through -D.
        System.setProperty("user.home", home.getPath());
        Properties p = new Properties();
        // Each key is stored as "true"; the tests then use the frames, menu items and toggles
        // these keys name.
        for (String key : new String[] { "diffsetup", "custommessage", "heatertoggle", "offlineprj", "showflownecksize" })
            p.setProperty(key, "true");
        try (OutputStream out = new FileOutputStream(new File(home, "bacs.properties")))
        {
            p.store(out, null);
        }
        simPort = freePort();
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home.getPath(),
                "-cp", System.getProperty("java.class.path"), "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(home, "sim.log"));
        sim = pb.start();
        // The client starts in this JVM with "sysout", and its frame is found by polling rather
        // than returned.
        Main.main(new String[] { "sysout" });
        waitFor("client frame", 60, () -> findFrame() != null);
        frame = findFrame();
        nvf = frame.getNetworkViewFrame();
        // The simulator's readiness is checked only after the client frame exists, and before any
        // connect.
        waitFor("simulator listening", 30, () -> new String(Files.readAllBytes(new File(home, "sim.log").toPath())).contains("port: " + simPort));
        // Keeps only MM messages with function code 7. The list is synchronized because replyCount
        // and replyAfter read it from the test thread.
        model().addMessageListener(new MessageEventListener()
        {
            public void messageEvent(MessageEvent e)
            {
                if (e.getMessage().isType_MM() && ((MicroMessage) e.getMessage()).functionCode == 7)
                    synchronized (replies)
                    {
                        replies.add((MicroMessage) e.getMessage());
                    }
            }
        });
        // A dynamic proxy implements NetworkModelObserver, so only saveDone needs handling and
        // every other method returns null. equals and hashCode answer by identity, so the model
        // can hold and compare the observer.
        model().addNetworkObserver((za.co.tellalix.bacs.net.NetworkModelObserver) java.lang.reflect.Proxy.newProxyInstance(
                WriteJobsTest.class.getClassLoader(), new Class<?>[] { za.co.tellalix.bacs.net.NetworkModelObserver.class }, (proxy, m, args) -> {
                    if (m.getName().equals("equals"))
                        return proxy == args[0];
                    if (m.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    // Only saveDone(true) is counted; a failed save leaves saves unchanged.
                    if (m.getName().equals("saveDone") && (Boolean) args[0])
                        saves.incrementAndGet();
                    return null;
                }));
        // Fills the connect frame's TCP panel with the loopback address and simPort, then presses
        // Connect.
        onEdt(() -> {
            Object pnl = get(frame.getConnectFrame(), "pnlTcpip");
            ((JTextField) get(pnl, "txtIpAddress")).setText("127.0.0.1");
            ((JTextField) get(pnl, "porttextField")).setText(String.valueOf(simPort));
            ((AbstractButton) get(pnl, "btnConnect")).doClick();
            return null;
        });
        // The network counts as found once 240 nodes are known and the state is unsynced.
        waitFor("network found", 120, () -> state() == MasterController.STATE_UNSYNCED && model().getAllNodes().size() == 240);
        // Dismisses any dialogs the connect or sync left open so they cannot intercept the tests'
        // input.
        closeDialogs();
        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        waitFor("synced", 500, () -> state() == MasterController.STATE_SYNCED);
        closeDialogs();
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stopSimulatorAndClient() throws Exception
    {
        // Drops the current controller by its address before the simulator process is destroyed.
        if (model().getCurrentMasterController() != null)
            model().removeMasterController(model().getCurrentMasterController().getAddress(), false);
        if (sim != null)
            sim.destroy();
        // the client's windows are hidden, so a later test in this JVM finds only its own
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.setVisible(false);
            return null;
        });
    }

    /** C22: a raw message typed in the custom message frame reaches the simulator; a malformed one is refused. */
    @Test
    public void a_C22_customMessage() throws Exception
    {
        // The custom message frame is reached by field name and must already be added to a parent.
        Container cmf = (Container) get(frame, "customMessageFrame");
        assertTrue(onEdt(() -> cmf.getParent() != null));
        // SDO write of wall stat 1 on channel 1: index 12 (command) = 0x0085 (temperature
        // control, setpoint 1, ext mode)
        onEdt(() -> {
            ((JTextField) get(cmf, "hdrchTextField")).setText("f000");
            ((JTextField) get(cmf, "cntTextField")).setText("00");
            ((JTextField) get(cmf, "fclpTextField")).setText("6071");
            ((JTextField) get(cmf, "lenTextField")).setText("04");
            ((JTextField) get(cmf, "dataTextField")).setText("030c0085");
            ((JButton) get(cmf, "sendButton")).doClick();
            return null;
        });
        // Reads index 12 of type 7 id 1 on channel 0 (the UI's channel 1); the two bytes at data
        // offset 2 must be 0x85.
        MicroMessage r = simSdo(0, 7, 1, 12);
        assertEquals(0x85, MicroMessage.bytesToIntR(r.data, 2));

        onEdt(() -> {
            ((JTextField) get(cmf, "fclpTextField")).setText("6x");
            // invokeLater lets onEdt return before the modal error dialog opens, so waitDialog can
            // read and close it.
            SwingUtilities.invokeLater(() -> ((JButton) get(cmf, "sendButton")).doClick());
            return null;
        });
        String error = waitDialog(10);
        assertTrue(error, error.contains("functionCode"));
        // A valid function code is put back so the frame is not left holding bad input.
        onEdt(() -> { ((JTextField) get(cmf, "fclpTextField")).setText("0000"); return null; });
    }

    /** C19: double-click a diffuser, a setpoint in range is written (index 11) and read back; out of range or not a number is not sent. */
    @Test
    public void b_C19_changeSetpoint() throws Exception
    {
        // The client must show command 0x85 on wall stat 1, which a_C22 wrote, before setpoints
        // are changed.
        waitFor("wall stat command in the client", 30, () -> model().getCurrentMasterController().getChannel(0).getAllNodes().stream()
                .anyMatch(n -> n.getTypeCode() == 7 && n.getId() == 1 && ((za.co.tellalix.bacs.net.TempNode) n).getCommand() == 0x85));
        // The earlier setpoint, checked at the end to prove that 22 was really a change.
        double before = setpoint(simSdo(0, 7, 1, 11));
        assertEquals("22", changeSp("22", null));
        assertEquals(22.0, setpoint(simSdo(0, 7, 1, 11)), 0.01);
        changeSp("35", null); // above the maximum 30
        changeSp("abc", null);
        // Neither the 35 nor the "abc" attempt was written; the simulator still holds 22.
        assertEquals(22.0, setpoint(simSdo(0, 7, 1, 11)), 0.01);
        assertTrue(before != 22.0);

        // min/max editable at Installer level only
        Main.validateAccess.setLevel(AccessControl.BAdministrator);
        // With a check string, changeSp asserts minSP is read-only and cancels, sending nothing.
        changeSp(null, "read-only");
        // Installer level is restored for the later tests.
        Main.validateAccess.setLevel(AccessControl.Installer);
    }

    /** C20: Update reads an SDO of the selected node, Send writes it; zone-wide and type-wide Send. */
    @Test
    public void c_C20_nodeEditorPanel() throws Exception
    {
        Object nep = get(nvf, "nodeEditorPanel");
        JTree tree = (JTree) get(nep, "tree");
        Object sep = get(nep, "sdoEditorPanel");
        // The client's interface node 3 on channel index 1, whose SDO tree supplies index 4.
        InterfaceNode in = interfaceNode(1, 3);
        // select diffuser 3 of channel 2, then the physical address (index 4) of its interface node
        JGraph g = graph(1);
        DiffuserGraphCell cell = diffuser(g, 1, 3);
        // Tab 1 shows graph 1; selecting the diffuser cell makes its node the editor's current
        // node.
        onEdt(() -> { ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(1); g.setSelectionCell(cell); return null; });
        onEdt(() -> { tree.setSelectionPath(pathTo(in.getSdoTreeRoot().getSdoIndex(4))); return null; });
        // Snapshot of the reply count, so only an answer to this Update can satisfy the wait.
        int n = replyCount();
        onEdt(() -> { ((JButton) get(nep, "updateButton")).doClick(); return null; });
        waitFor("update reply", 20, () -> replyAfter(n, 1, 10, 3, 4) != null);
        // The okInd indicator is selected once the reply is shown in the editor.
        waitFor("reply shown", 10, () -> onEdt(() -> ((AbstractButton) get(nep, "okInd")).isSelected()));

        // fields[0] is the value field of the selected SDO index.
        JTextField[] fields = (JTextField[]) get(sep, "fieldToTextField");
        onEdt(() -> {
            fields[0].setText("Room9");
            ((JButton) get(nep, "sendButton")).doClick();
            return null;
        });
        // The physical address is compared after trimming, read straight from the simulator.
        assertEquals("Room9", za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(1, 10, 3, 4)).trim());

        // type-wide: every interface node on all channels
        onEdt(() -> {
            ((JCheckBox) get(sep, "globalCheckBox")).doClick();
            ((JRadioButton) get(sep, "typeRadioButton")).doClick();
            fields[0].setText("Hall7");
            ((JButton) get(nep, "sendButton")).doClick();
            return null;
        });
        // One interface node per channel is checked, with id = 5 + ch, for example id 8 on channel
        // 3.
        for (int ch = 0; ch < 4; ch++)
            assertEquals("Hall7", za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(ch, 10, 5 + ch, 4)).trim());

        // zone-wide: the nodes of the selected node's zone
        onEdt(() -> {
            ((JRadioButton) get(sep, "zoneRadioButton")).doClick();
            fields[0].setText("Zone5");
            ((JButton) get(nep, "sendButton")).doClick();
            return null;
        });
        // Zone-wide Send changed node 3 and left node 4 of the same channel at Hall7, so node 4 is
        // outside node 3's zone.
        assertEquals("Zone5", za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(1, 10, 3, 4)).trim());
        assertEquals("Hall7", za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(1, 10, 4, 4)).trim());
        // The global option is switched off again so later sends stay node-only.
        onEdt(() -> { ((JCheckBox) get(sep, "globalCheckBox")).doClick(); return null; });
    }

    /** C47: File > SDO read/write opens the SDO window on the desktop; it reads and writes an SDO of a chosen type, id and loop. */
    @Test
    public void d_C47_sdoWindow() throws Exception
    {
        JInternalFrame sdoFrame = (JInternalFrame) get(frame, "sdoFrame");
        JMenuItem item = (JMenuItem) get(frame, "sdoReadItemMenuItem");
        // The SDO read/write item must be one of fileMenu's components.
        assertTrue(onEdt(() -> {
            for (Component c : ((JMenu) get(frame, "fileMenu")).getMenuComponents())
                if (c == item)
                    return true;
            return false;
        }));
        onEdt(() -> { item.doClick(); return null; });
        assertTrue(onEdt(() -> sdoFrame.isShowing()));

        // interface node (type 10) id 2, loop 0: read the physical address (index 4)
        onEdt(() -> {
            // The type is chosen by a label containing "10" or a NodeType code of 10, and the
            // first match wins.
            JComboBox<?> types = (JComboBox<?>) get(sdoFrame, "typeComboBox");
            for (int i = 0; i < types.getItemCount(); i++)
                if (types.getItemAt(i).toString().contains("10") || ((za.co.tellalix.bacs.net.NodeType) types.getItemAt(i)).code == 10)
                {
                    types.setSelectedIndex(i);
                    break;
                }
            // selectIndex searches every group until index 4 turns up.
            selectIndex(sdoFrame, 4);
            ((JTextField) get(sdoFrame, "idToTextField")).setText("2");
            ((JTextField) get(sdoFrame, "looptoTextField")).setText("0");
            ((JCheckBox) get(sdoFrame, "writeCheckBox")).setSelected(false);
            ((JCheckBox) get(sdoFrame, "ackCheckBox")).setSelected(true);
            ((JButton) get(sdoFrame, "sendButton")).doClick();
            return null;
        });
        // The reply fields show id 2 and type 10 only after the simulator's answer has arrived.
        waitFor("reply shown", 20, () -> onEdt(() -> "2".equals(((JTextField) get(sdoFrame, "idfromTextField")).getText())
                && "10".equals(((JTextField) get(sdoFrame, "typefromTextField")).getText())));
        // the value row shows the name the node holds
        assertEquals(za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(0, 10, 2, 4)).trim(),
                onEdt(() -> ((JTextField[]) get(sdoFrame, "fieldFromTextField"))[0].getText()));

        // The same frame with write enabled sends Lab2 to index 4 of the same node.
        onEdt(() -> {
            ((JCheckBox) get(sdoFrame, "writeCheckBox")).setSelected(true);
            ((JTextField[]) get(sdoFrame, "fieldToTextField"))[0].setText("Lab2");
            ((JButton) get(sdoFrame, "sendButton")).doClick();
            return null;
        });
        // sent on channel 1 (channel 0), as its code says
        assertEquals("Lab2", za.co.tellalix.bacs.net.SdoTypes.PhysicalAddress.getString(simSdo(0, 10, 2, 4)).trim());
    }

    /** C21: File > set type writes the diffuser type to the interface node and the neck size to the flow node of the selected diffuser. */
    @Test
    public void e_C21_setDiffuserType() throws Exception
    {
        // The set-type item is found by its localized text, Messages key Frame.21.
        JMenuItem item = onEdt(() -> {
            for (Component c : ((JMenu) get(frame, "fileMenu")).getMenuComponents())
                if (c instanceof JMenuItem && Messages.getString("Frame.21").equals(((JMenuItem) c).getText()))
                    return (JMenuItem) c;
            return null;
        });
        assertNotNull(item);
        JGraph g = graph(1);
        // Diffuser 4 on channel index 2 of graph 1.
        DiffuserGraphCell cell = diffuser(g, 2, 4);
        onEdt(() -> {
            ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(1);
            g.setSelectionCell(cell);
            return null;
        });
        // The click runs later on the event thread so the test thread can answer the modal confirm
        // with YES.
        SwingUtilities.invokeLater(() -> item.doClick());
        answerConfirm(JOptionPane.YES_OPTION);
        ChangeDiffuserType dlg = waitWindow(ChangeDiffuserType.class, 10);
        onEdt(() -> {
            ((JRadioButton) get(dlg, "vcdRadioButton")).doClick(); // VCD: type 1, travel 38600
            ((JComboBox<?>) get(dlg, "diffNecksizeCB")).setSelectedIndex(2); // 200
            // Every button labelled Update in the dialog is clicked.
            for (JButton b : findAll(dlg.getContentPane(), JButton.class))
                if ("Update".equals(b.getText()))
                    b.doClick();
            return null;
        });
        // Index 8 of interface node 4 holds the diffuser type and the motor travel limit.
        MicroMessage r = simSdo(2, 10, 4, 8);
        assertEquals(1, za.co.tellalix.bacs.net.SdoTypes.DiffuserType.getType(r));
        assertEquals(38600, za.co.tellalix.bacs.net.SdoTypes.DiffuserType.getMotorTravelLimit(r));
        // data[2] of the flow node's index 21 holds 2, the combo index chosen above.
        assertEquals(2, simSdo(2, 12, 4, 21).data[2]);
    }

    /** C16, C18: draw a zone edge in edit mode and Save: the node's loop changes in the simulator, the views and Zones show it. */
    @Test
    public void f_C16_C18_editAndSaveZones() throws Exception
    {
        JGraph g = graph(1);
        onEdt(() -> { ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(1); g.setScale(1); return null; });
        // Edit puts the controller in STATE_EDITING and makes the graph editable.
        onEdt(() -> { ((JButton) get(nvf, "editButton")).doClick(); return null; });
        assertEquals(MasterController.STATE_EDITING, state());
        assertTrue(g.isEditable());
        DiffuserGraphCell a = diffuser(g, 0, 2);
        DiffuserGraphCell b = diffuser(g, 0, 3);
        // a's loop in the client matches the simulator, and b's differs, so joining b to a must
        // change b's loop.
        int loopA = ((NodeGroup) a.getUserObject()).getInterfaceNode().getLoopNo();
        assertEquals(loopA, loop(simSdo(0, 10, 2, 5)));
        assertTrue(loopA != loop(simSdo(0, 10, 3, 5)));
        // select b's own zone edge and press Delete: b is left in zone 0; then click a's port and b's port
        onEdt(() -> {
            // Selects the first edge of b's first child port and sends a Delete key press to the
            // graph.
            g.setSelectionCell(((DefaultPort) b.getChildAt(0)).getEdges().iterator().next());
            g.dispatchEvent(new java.awt.event.KeyEvent(g, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    java.awt.event.KeyEvent.VK_DELETE, java.awt.event.KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        // After the delete, b's remaining edge has number 0.
        assertEquals(0, onEdt(() -> ((ZoneEdge) ((DefaultPort) b.getChildAt(0)).getEdges().iterator().next()).getNumber()).intValue());
        // Pressing a's port and then b's draws a new zone edge between them.
        clickPort(g, a);
        clickPort(g, b);
        // At least one ZoneEdge must be flagged as changed before saving.
        assertTrue(onEdt(() -> {
            for (Object o : DefaultGraphModel.getAll(g.getModel()))
                if (o instanceof ZoneEdge && ((ZoneEdge) o).isChanged())
                    return true;
            return false;
        }));
        // drawn but not saved: nothing reaches the nodes
        assertTrue(loopA != loop(simSdo(0, 10, 3, 5)));
        onEdt(() -> { ((JButton) get(nvf, "saveButton")).doClick(); return null; });
        // The first successful save of the run sets saves to 1; any earlier saveDone(true) would
        // break this wait.
        waitFor("saved", 120, () -> saves.get() == 1);
        assertEquals(MasterController.STATE_SYNCED, state());
        // After the save, b's loop in the simulator equals a's.
        assertEquals(loopA, loop(simSdo(0, 10, 3, 5)));
        // The view is rebuilt with a ZoneEdge joining interface ids 2 and 3 on channel 0.
        waitFor("view joins the two", 30, () -> onEdt(() -> {
            for (Object o : DefaultGraphModel.getAll(g.getModel()))
                if (o instanceof ZoneEdge && ends((ZoneEdge) o).containsAll(java.util.Arrays.asList(2, 3)))
                    return true;
            return false;
        }));

        // C18: Zones lists the zones in use, the emptied one no longer
        JToggleButton zt = (JToggleButton) get(nvf, "ztToggleButton");
        // The zone toggle opens zonesdlg; the list is reached through two nested field lookups.
        onEdt(() -> { zt.doClick(); return null; });
        JList<?> list = (JList<?>) get(get(nvf, "zonesdlg"), "zoneslist");
        // the dialog shows the whole list, zones 51-60 included
        assertTrue(onEdt(() -> list.getWidth() >= list.getPreferredSize().width));
        // The selected indices are the zones in use, and index i is zone i + 1, so index 1 is zone
        // 2.
        int[] used = onEdt(() -> list.getSelectedIndices());
        List<Integer> zones = new ArrayList<Integer>();
        for (int i : used)
            zones.add(i + 1);
        // Zone 2 is used, zone 3 emptied by the move, and 59 zones remain selected.
        assertTrue(zones.toString(), zones.contains(2) && !zones.contains(3) && zones.size() == 59);
        // The toggle is clicked again to close the zones dialog.
        onEdt(() -> { zt.doClick(); return null; });
    }

    /** C17: the offline routing toggle stores offlinertg and runs an edit and save back to state 4. */
    @Test
    public void g_C17_offlineRouting() throws Exception
    {
        JToggleButton rtg = (JToggleButton) get(nvf, "offlrtgToggleButton");
        // The toggle may be disabled for a while after the previous save, so the test waits until
        // it is enabled.
        waitFor("routing toggle enabled", 10, () -> onEdt(() -> rtg.isEnabled()));
        // Snapshot of the save count; the toggle must cause exactly one more successful save.
        int n = saves.get();
        onEdt(() -> { rtg.doClick(); return null; });
        // The flag is set in memory and also written to bacs.properties as offlinertg=true.
        assertTrue(Main.getProperties().isOfflineRoutingEnabled());
        Properties saved = new Properties();
        saved.load(new java.io.FileInputStream(new File(home, "bacs.properties")));
        assertEquals("true", saved.getProperty("offlinertg"));
        waitFor("edit and save ran", 60, () -> saves.get() == n + 1);
        assertEquals(MasterController.STATE_SYNCED, state());
    }

    /** C23: Heater Toggle sets the heaters to manual, then writes the heater output on each interval. */
    @Test
    public void h_C23_heaterToggle() throws Exception
    {
        JToggleButton heater = (JToggleButton) get(frame, "heaterToggleButton");
        // Counts occurrences of this text in sim.log before the toggle, so only new writes are
        // counted.
        int before = count(simLog(), "TC 10 ID 0 L 3");
        // Run later so the test thread can answer the modal input dialog with an interval of 1.
        SwingUtilities.invokeLater(() -> heater.doClick());
        answerInput("1");
        // Four new occurrences, one per channel, show manual mode was set everywhere.
        waitFor("manual set on 4 channels", 10, () -> count(simLog(), "TC 10 ID 0 L 3") >= before + 4);
        assertEquals(2, za.co.tellalix.bacs.net.SdoTypes.ProcessCmd.getCmd(simSdo(3, 10, 7, 12)));
        // A further four occurrences come from the first timer tick; the limit of 80 exceeds the
        // one-minute interval.
        waitFor("first interval", 80, () -> count(simLog(), "TC 10 ID 0 L 3") >= before + 8);
        onEdt(() -> { heater.doClick(); return null; });
        // restarted with 2 minutes: the first tick waits 2 minutes too, not the 1 of the run before
        SwingUtilities.invokeLater(() -> heater.doClick());
        answerInput("2");
        waitFor("restarted", 10, () -> onEdt(() -> frame.heaterTimer.isRunning()));
        // 2 minutes × 60000 ms = 120000 ms as the initial delay, not the 60000 of the run before.
        assertEquals(120000, (int) onEdt(() -> frame.heaterTimer.getInitialDelay()));
        // Turns the heater timer off so it stops writing after the test.
        onEdt(() -> { heater.doClick(); return null; });
    }

    // ---- helpers

    private static String changeSp(String sp, String check) throws Exception
    {
        JGraph g = graph(1);
        // Always works on diffuser 1 of channel index 0 in graph 1, wall stat 1's diffuser.
        DiffuserGraphCell cell = diffuser(g, 0, 1);
        onEdt(() -> { ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(1); g.setSelectionCell(cell); return null; });
        // The double-click press runs later because it opens the modal ChangeSP, which waitWindow
        // then picks up.
        SwingUtilities.invokeLater(() -> {
            CellView v = g.getGraphLayoutCache().getMapping(cell, false);
            // The cell view's centre in graph coordinates is turned into screen coordinates, so
            // scale does not matter.
            Point2D p = g.toScreen(new Point2D.Double(v.getBounds().getCenterX(), v.getBounds().getCenterY()));
            MouseEvent e = new MouseEvent(g, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(),
                    (int) p.getY(), 2, false, MouseEvent.BUTTON1);
            g.getMarqueeHandler().isForceMarqueeEvent(e);
        });
        ChangeSP dlg = waitWindow(ChangeSP.class, 10);
        AtomicReference<String> result = new AtomicReference<>();
        onEdt(() -> {
            JTextField minSP = (JTextField) get(dlg, "minSP");
            if (check != null)
            {
                assertFalse(minSP.isEditable());
                ((JButton) get(dlg, "cancelButton")).doClick();
                return null;
            }
            assertTrue(minSP.isEditable());
            ((JTextField) get(dlg, "changeSP")).setText(sp);
            try
            {
                // getSP is read before OK is clicked; a NumberFormatException makes the helper
                // return null.
                result.set(dlg.getSP());
            } catch (NumberFormatException e)
            {
                result.set(null);
            }
            for (JButton b : findAll(dlg.getContentPane(), JButton.class))
                if ("OK".equals(b.getText()))
                    b.doClick();
            return null;
        });
        // A fixed one-second pause after OK before the caller reads the setpoint back.
        Thread.sleep(1000);
        return result.get();
    }

    private static double setpoint(MicroMessage r)
    {
        // Decodes the first new setpoint from an SDO index 11 reply.
        return za.co.tellalix.bacs.net.SdoTypes.Setpoint.get1New(r);
    }

    private static int loop(MicroMessage r)
    {
        // Decodes the loop id from an SDO index 5 reply.
        return za.co.tellalix.bacs.net.SdoTypes.LoopId.getLoopId(r);
    }

    private static List<Integer> ends(ZoneEdge e)
    {
        List<Integer> ids = new ArrayList<Integer>();
        // Only ends that are ports of diffuser cells on channel 0 are counted, so an edge may
        // yield fewer than two ids.
        for (Object port : new Object[] { e.getSource(), e.getTarget() })
            if (port instanceof DefaultPort && ((DefaultPort) port).getParent() instanceof DiffuserGraphCell)
            {
                NodeGroup ng = (NodeGroup) ((DiffuserGraphCell) ((DefaultPort) port).getParent()).getUserObject();
                if (ng.getChannelId() == 0)
                    ids.add(ng.getInterfaceNode().getId());
            }
        return ids;
    }

    /** Clicks the diffuser's port with the graph's marquee handler (press and release). */
    private static void clickPort(JGraph g, DiffuserGraphCell cell) throws Exception
    {
        onEdt(() -> {
            Object port = null;
            // If a cell has several DefaultPort children, the last one is used.
            for (int i = 0; i < cell.getChildCount(); i++)
                if (cell.getChildAt(i) instanceof DefaultPort)
                    port = cell.getChildAt(i);
            PortView pv = (PortView) g.getGraphLayoutCache().getMapping(port, false);
            Point2D p = g.toScreen(pv.getLocation());
            // Scrolls a 40-pixel square around the port into view before the synthetic clicks.
            g.scrollRectToVisible(new java.awt.Rectangle((int) p.getX() - 20, (int) p.getY() - 20, 40, 40));
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            {
                MouseEvent e = new MouseEvent(g, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1,
                        false, MouseEvent.BUTTON1);
                // mouseMoved comes before each press and release so the handler knows the port
                // under the point.
                g.getMarqueeHandler().mouseMoved(e);
                if (id == MouseEvent.MOUSE_PRESSED)
                    g.getMarqueeHandler().mousePressed(e);
                else
                    g.getMarqueeHandler().mouseReleased(e);
            }
            return null;
        });
    }

    private static DiffuserGraphCell diffuser(JGraph g, int ch, int id) throws Exception
    {
        return onEdt(() -> {
            // Returns null when no diffuser cell on that channel has an interface node with that
            // id.
            for (Object o : DefaultGraphModel.getAll(g.getModel()))
                if (o instanceof DiffuserGraphCell)
                {
                    NodeGroup ng = (NodeGroup) ((DiffuserGraphCell) o).getUserObject();
                    if (ng.getChannelId() == ch && ng.getInterfaceNode() != null && ng.getInterfaceNode().getId() == id)
                        return (DiffuserGraphCell) o;
                }
            return null;
        });
    }

    private static InterfaceNode interfaceNode(int ch, int id)
    {
        // Reads the model directly on the calling thread, not through onEdt.
        for (za.co.tellalix.bacs.net.Node n : model().getCurrentMasterController().getChannel(ch).getAllNodes())
            if (n instanceof InterfaceNode && n.getId() == id)
                return (InterfaceNode) n;
        return null;
    }

    private static JGraph graph(int idx)
    {
        // gGraphs holds one graph per tab; index 1 is the one the tests select with
        // setSelectedIndex(1).
        return ((JGraph[]) get(nvf, "gGraphs"))[idx];
    }

    private static TreePath pathTo(javax.swing.tree.TreeNode node)
    {
        List<Object> path = new ArrayList<Object>();
        // Each ancestor is inserted at the front, so the path runs from the root down to the node.
        for (javax.swing.tree.TreeNode n = node; n != null; n = n.getParent())
            path.add(0, n);
        return new TreePath(path.toArray());
    }

    private static void selectIndex(JInternalFrame sdoFrame, int index)
    {
        JComboBox<?> groups = (JComboBox<?>) get(sdoFrame, "groupComboBox");
        JComboBox<?> indexes = (JComboBox<?>) get(sdoFrame, "indexComboBox");
        for (int gi = 0; gi < groups.getItemCount(); gi++)
        {
            // Choosing a group refills indexComboBox, so the index list is searched again after
            // each group.
            groups.setSelectedIndex(gi);
            for (int i = 0; i < indexes.getItemCount(); i++)
                if (indexes.getItemAt(i) instanceof SdoIndex && ((SdoIndex) indexes.getItemAt(i)).getIndex() == index)
                {
                    indexes.setSelectedIndex(i);
                    return;
                }
        }
        // No group offers the index, so the test fails here.
        throw new AssertionError("no index " + index);
    }

    /** Asks the simulator for an SDO and returns its answer. */
    private static MicroMessage simSdo(int ch, int type, int id, int index) throws Exception
    {
        // Each read first pauses 1500 ms, giving a write sent just before time to reach the
        // simulator.
        Thread.sleep(1500);
        // Replies already in the list are ignored, so a stale answer to the same SDO cannot match.
        int n = replyCount();
        MasterController mc = model().getCurrentMasterController();
        model().sendMessage(MicroMessage.createSdoRequest(mc.getAddress(), ch, 0, type, id, new int[] { 2, index }));
        // The wait's label names channel, type, id and index so a timeout shows which read went
        // unanswered.
        waitFor("simulator answers " + ch + "/" + type + "/" + id + "/" + index, 30, () -> replyAfter(n, ch, type, id, index) != null);
        return replyAfter(n, ch, type, id, index);
    }

    private static int replyCount()
    {
        synchronized (replies)
        {
            return replies.size();
        }
    }

    private static MicroMessage replyAfter(int from, int ch, int type, int id, int index)
    {
        synchronized (replies)
        {
            // Searches newest first, down to index from, and accepts only replies whose data[0] is
            // 0.
            for (int i = replies.size() - 1; i >= from; i--)
            {
                MicroMessage m = replies.get(i);
                if (m.getChannel() == ch && m.typeCode == type && m.id == id && m.getSdoIndex() == index && m.data[0] == 0)
                    return m;
            }
        }
        return null;
    }

    private static MicroMessage replyTo(int ch, int type, int id, int index)
    {
        // Same search over the whole reply list, with no snapshot.
        return replyAfter(0, ch, type, id, index);
    }

    private static String simLog() throws IOException
    {
        // Reads the whole of sim.log on every call, so counts include everything since start.
        return new String(Files.readAllBytes(new File(home, "sim.log").toPath()));
    }

    private static int count(String s, String what)
    {
        int n = 0;
        // The search restarts at i + 1, so overlaps count: "aa" in "aaa" gives 2.
        for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1))
            n++;
        return n;
    }
}
