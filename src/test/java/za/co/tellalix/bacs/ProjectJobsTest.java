/*
 * Drives the project features end to end. The client's `main` runs in this JVM, its project window
 * is operated through its own buttons, dialogs and reflection, and a separate simulator process
 * serves the network. Setup points `user.home` and the temp directory at a fresh folder and writes
 * the client's properties there before `main` starts, so every file the client writes can be
 * inspected. The tests share static state and depend on each other in name order: sections created
 * in one are opened, divided, merged, captured and renamed in the next. Anything that opens a
 * modal dialog is started with `invokeLater`, so the test thread stays free to answer the dialog
 * through `ClientDriver`. All component reads happen through `onEdt`.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.answerConfirm;
import static za.co.tellalix.bacs.ClientDriver.answerInput;
import static za.co.tellalix.bacs.ClientDriver.call;
import static za.co.tellalix.bacs.ClientDriver.chooseFile;
import static za.co.tellalix.bacs.ClientDriver.closeDialogs;
import static za.co.tellalix.bacs.ClientDriver.findAll;
import static za.co.tellalix.bacs.ClientDriver.findFrame;
import static za.co.tellalix.bacs.ClientDriver.freePort;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.screenshot;
import static za.co.tellalix.bacs.ClientDriver.startJava;
import static za.co.tellalix.bacs.ClientDriver.state;
import static za.co.tellalix.bacs.ClientDriver.waitDialog;
import static za.co.tellalix.bacs.ClientDriver.waitFor;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jgraph.JGraph;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.gui.DiffuserDlg;
import za.co.tellalix.bacs.gui.GraphChanges;
import za.co.tellalix.bacs.gui.MergeOfflineDlg;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.gui.SectionInfoDialog;

/**
 * The project jobs as a user runs them: the client's main in this JVM with projects, split
 * projects and offline projects switched on, its project window driven through its buttons, and
 * the project's simulator as its own program on a free port. The tests run in name order on one
 * project.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectJobsTest
{
    /**
     * The temporary folder that serves as the client's home; it holds the properties, the project
     * list, the projects and the simulator logs.
     */
    private static File home;
    /**
     * The simulator process on `simPort`. It lives for the whole class and is destroyed after the
     * last test.
     */
    private static Process sim;
    private static int simPort;
    /**
     * The client's main frame, found once the client has shown its windows.
     */
    private static Frame frame;
    /**
     * The project window, obtained from `Main` under the name `projectframe`.
     */
    private static ProjectFrame pframe;
    /**
     * `site.prj`, the project every test after the first works on.
     */
    private static File prj;

    @BeforeClass
    public static void startSimulatorAndClient() throws Exception
    {
        // The system properties are set before `Main.main` runs, so the client reads and writes
        // its files here rather than in the real home folder.
        home = Files.createTempDirectory("proj-jobs").toFile();
        File tmp = new File(home, "tmp");
        tmp.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.io.tmpdir", tmp.getPath());
        // These settings switch on projects, split projects and offline projects; the client reads
        // them from `home`, which is where `props()` later reads them back.
        try (PrintWriter w = new PrintWriter(new File(home, "bacs.properties")))
        {
            w.println("useprojects=true");
            w.println("splitprj=true");
            w.println("offlineprj=true");
            w.println("ipaddr=127.0.0.1");
        }
        simPort = freePort();
        // The simulator writes to `sim.log` in `home`. The merge test later searches that log for
        // the write it receives.
        sim = startJava(home, "sim.log", "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        Main.main(new String[] { "sysout" });
        // `main` returns before its windows and project handler exist, so the test waits for both
        // before reading them.
        waitFor("client frames", 60, () -> findFrame() != null && Main.getProjectHandler() != null);
        frame = findFrame();
        pframe = (ProjectFrame) get(Main.class, null, "projectframe");
        waitFor("project window", 30, () -> onEdt(() -> pframe.isShowing()));
        prj = new File(home, "site.prj");
    }

    @AfterClass
    public static void stopSimulator()
    {
        if (sim != null)
            sim.destroy();
    }

    /** C37: Project creates a new .prj and opens an existing one; both are remembered. */
    @Test
    public void a_C37_newAndExistingProject() throws Exception
    {
        // The file chooser is modal, so `press` clicks later on the event thread and `chooseFile`
        // answers the chooser from this thread.
        press(pframe, "setProjectFileButton");
        // The name is chosen without an extension; the assertion on `prj` shows the client saves
        // it as `site.prj`.
        chooseFile(new File(home, "site"), 10);
        waitFor("project in tree", 10, () -> onEdt(() -> treeNode(prj.getPath()) != null));
        assertTrue(prj.exists());
        assertEquals(prj.getPath(), Main.getProperties().getLastProject());
        assertEquals(prj.getPath(), props().getProperty("lastproject"));
        // `projects.lst` is a serialized list of project paths, read with the client's own
        // `readObject`.
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) ProjectFrame.readObject(new File(home, "projects.lst").getPath());
        assertEquals(Collections.singletonList(prj.getPath()), list);

        File other = new File(home, "other.prj");
        // The second project is created empty beforehand, so choosing it opens an existing file
        // instead of creating one.
        other.createNewFile();
        press(pframe, "setProjectFileButton");
        chooseFile(other, 10);
        waitFor("second project in tree", 10, () -> onEdt(() -> treeNode(other.getPath()) != null));
        @SuppressWarnings("unchecked")
        List<String> list2 = (List<String>) ProjectFrame.readObject(new File(home, "projects.lst").getPath());
        // The list now holds both projects and `lastproject` moves to the second one. Later tests
        // still use `site.prj` by selecting it in the tree.
        assertEquals(2, list2.size());
        assertEquals(other.getPath(), props().getProperty("lastproject"));
    }

    /**
     * C38: a floor plan and a section with a background image and a TCP/IP connection land in the
     * .prj zip; an empty name is refused; change, rename and delete.
     */
    @Test
    public void b_C38_floorAndSection() throws Exception
    {
        // A small JPEG becomes Room1's background; the offline and network views later check that
        // it is drawn.
        File image = new File(home, "plan.jpg");
        BufferedImage bi = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().fillRect(20, 20, 100, 50);
        ImageIO.write(bi, "jpg", image);

        select(prj.getPath());
        press(pframe, "newFloorPlanButton");
        SectionInfoDialog dlg = waitSectionDialog();
        // an empty name leaves the dialog open and writes nothing
        onEdt(() -> { ((JButton) get(dlg, "okButton")).doClick(); return null; });
        assertTrue(onEdt(() -> dlg.isShowing()));
        fillSection(dlg, "Floor1", null);
        waitFor("floor in tree", 10, () -> onEdt(() -> treeNode("Floor1.bfp") != null));

        select("Floor1.bfp");
        press(pframe, "newSectionButton");
        SectionInfoDialog dlg2 = waitSectionDialog();
        fillSection(dlg2, "Room1", image);
        waitFor("section in tree", 10, () -> onEdt(() -> treeNode("Room1.bfp") != null));
        // a name already in the project is refused with a warning
        select("Floor1.bfp");
        press(pframe, "newSectionButton");
        SectionInfoDialog again = waitSectionDialog();
        onEdt(() -> { ((JTextField) get(again, "textFieldName")).setText("Room1"); return null; });
        // A duplicate name brings up a modal warning, so OK is clicked later and `waitDialog`
        // returns the warning's text for comparison with the bundle.
        SwingUtilities.invokeLater(() -> ((JButton) get(again, "okButton")).doClick());
        assertEquals(za.co.tellalix.bacs.gui.Messages.getString("SectionInfoDialog.19"), waitDialog(10));
        assertTrue(onEdt(() -> again.isShowing()));
        onEdt(() -> { ((JButton) get(again, "cancelButton")).doClick(); return null; });
        select("Floor1.bfp");
        press(pframe, "newSectionButton");
        fillSection(waitSectionDialog(), "Room2", null);
        waitFor("second section in tree", 10, () -> onEdt(() -> treeNode("Room2.bfp") != null));

        // The project file is rewritten after the tree updates, so the zip entries are polled. The
        // image is stored in the zip by its bare name.
        waitFor("sections in the project file", 10, () -> entries(prj).containsAll(java.util.Arrays.asList("Floor1.bfp", "Floor1.xml", "Room1.bfp", "Room2.bfp", "plan.jpg")));
        GraphChanges room = section("Room1.bfp");
        // The connection is stored as the pair {type, address}, and the port as a string.
        assertEquals("TCPIP", room.getMcuConnection()[0]);
        assertEquals("127.0.0.1", room.getMcuConnection()[1]);
        assertEquals(String.valueOf(simPort), room.getMcuPort());
        assertEquals("plan.jpg", room.getImagepath());
        assertEquals("Floor1.bfp", room.getParentProject());

        // change: the section's port
        select("Room2.bfp");
        press(pframe, "changeButton");
        SectionInfoDialog dlg3 = waitSectionDialog();
        onEdt(() -> {
            ((JTextField) get(dlg3, "mcuportTextField")).setText("5999");
            ((JButton) get(dlg3, "okButton")).doClick();
            return null;
        });
        waitFor("dialog closed", 10, () -> onEdt(() -> !dlg3.isShowing()));
        assertEquals("5999", section("Room2.bfp").getMcuPort());

        // rename Room2 to Room3, then delete it
        select("Room2.bfp");
        // `renameSection` asks for the new name in a modal input dialog, so it runs later and
        // `answerInput` types `Room3`.
        SwingUtilities.invokeLater(() -> call(pframe, "renameSection", "Room2.bfp"));
        answerInput("Room3");
        waitFor("renamed", 10, () -> onEdt(() -> treeNode("Room3.bfp") != null));
        // The section keeps its settings under the new name; the old entry must be gone.
        waitFor("renamed in the project file", 10, () -> entries(prj).contains("Room3.bfp") && !entries(prj).contains("Room2.bfp"));
        assertEquals("5999", section("Room3.bfp").getMcuPort());
        select("Room3.bfp");
        // The delete handler is called with a null event. Its confirmation is answered Yes, and
        // Room1 must survive for the tests that follow.
        SwingUtilities.invokeLater(() -> call(pframe, "deleteButton_ActionPerformed", (Object) null));
        answerConfirm(JOptionPane.YES_OPTION);
        waitFor("deleted", 10, () -> !entries(prj).contains("Room3.bfp") && entries(prj).contains("Room1.bfp"));
        select("Floor1.bfp");
        screenshot(pframe, "project-window.png");
    }


    /**
     * C40: the offline view of a section: Edit, Add diffuser twice, Delete diffuser, Save store the
     * graph as the section's .ofl in the project; Save offline writes an .ofl file that Load
     * offline brings back with the same cells.
     */
    @Test
    public void c_C40_offlineView() throws Exception
    {
        select("Room1.bfp");
        // The tool button is found by its tooltip text from the client bundle, and clicked later
        // since it may open dialogs.
        SwingUtilities.invokeLater(() -> toolButton(pframe, Messages.getString("ProjectFrame.19")).doClick());
        NetworkViewFrame ofv = frame.getOfflineNetworkViewFrame();
        // The offline view is one reused frame, so the wait requires both that it is visible and
        // that its title names Room1.
        waitFor("offline view of Room1", 20, () -> onEdt(() -> ofv.isShowing() && ofv.getTitle().contains("Room1")));
        assertNotNull(onEdt(() -> ofv.getGraphs()[0].getBackgroundImage()));

        // Edit must be pressed before the add and delete buttons change the graph.
        onEdt(() -> { ((JButton) get(ofv, "editButton")).doClick(); return null; });
        addDiffuser(ofv, "27113001", "ch3RadioButton");
        addDiffuser(ofv, "27113002", "ch3RadioButton");
        assertEquals(java.util.Arrays.asList("27113001", "27113002"), serials(ofv.getGraphs()[0]));
        // Selecting the `27113002` cell and pressing delete must leave only `27113001`.
        onEdt(() -> {
            JGraph g = ofv.getGraphs()[0];
            for (Object o : g.getRoots())
                if (o instanceof DiffuserGraphCell && serialOf((DiffuserGraphCell) o).equals("27113002"))
                    g.setSelectionCell(o);
            ((JButton) get(ofv, "deldiffButton")).doClick();
            return null;
        });
        assertEquals(Collections.singletonList("27113001"), serials(ofv.getGraphs()[0]));
        // Save stores the graph as `Room1.ofl` inside the project; `decode` reads it back as XML
        // to prove the content.
        onEdt(() -> { ((JButton) get(ofv, "saveButton")).doClick(); return null; });
        assertTrue(entries(prj).contains("Room1.ofl"));
        assertEquals(Collections.singletonList("27113001"), serials(decode(ProjectFrame.getFileInZip(prj.getPath(), "Room1.ofl"))));

        // Save offline to a file, empty the view, Load offline brings the cells back
        File ofl = new File(home, "plan1.ofl");
        press(ofv, "saveButtonOffline");
        chooseFile(ofl, 10);
        // The `.ofl` file is itself a zip holding the graph under the file's base name, `plan1`,
        // and its image as `plan1.jpg`.
        waitFor("ofl file", 10, () -> ofl.exists() && entries(ofl).contains("plan1"));
        assertTrue(entries(ofl).contains("plan1.jpg"));
        // With a single diffuser left, the loop selects it. Deleting and saving then empties both
        // the view and the project's `Room1.ofl`, so the later load has something to restore.
        onEdt(() -> {
            ((JButton) get(ofv, "editButton")).doClick();
            JGraph g = ofv.getGraphs()[0];
            g.setSelectionCell(g.getRoots()[g.getRoots().length - 1] instanceof DiffuserGraphCell ? g.getRoots()[g.getRoots().length - 1] : null);
            for (Object o : g.getRoots())
                if (o instanceof DiffuserGraphCell)
                    g.setSelectionCell(o);
            ((JButton) get(ofv, "deldiffButton")).doClick();
            ((JButton) get(ofv, "saveButton")).doClick();
            return null;
        });
        assertEquals(Collections.emptyList(), serials(ofv.getGraphs()[0]));
        press(ofv, "loadButton");
        // Load first asks for confirmation and then opens a file chooser; they are answered in
        // that order.
        answerConfirm(JOptionPane.YES_OPTION);
        chooseFile(ofl, 10);
        waitFor("loaded cells", 10, () -> onEdt(() -> serials(frame.getOfflineNetworkViewFrame().getGraphs()[0]).equals(Collections.singletonList("27113001"))));
        // `shown` reads the view's cells rather than the model's roots, proving that the loaded
        // diffuser is drawn and not only present in the model.
        assertEquals(Collections.singletonList("27113001"), onEdt(() -> shown(ofv.getGraphs()[0])));
        // Save again, so the project's `Room1.ofl` once more holds the diffuser that the later
        // tests expect.
        onEdt(() -> {
            ((JButton) get(ofv, "editButton")).doClick();
            ((JButton) get(ofv, "saveButton")).doClick();
            return null;
        });
        assertEquals(Collections.singletonList("27113001"), serials(decode(ProjectFrame.getFileInZip(prj.getPath(), "Room1.ofl"))));

        // opening the section again reads its stored plan into the view: the diffuser is drawn
        select("Room1.bfp");
        SwingUtilities.invokeLater(() -> toolButton(pframe, Messages.getString("ProjectFrame.19")).doClick());
        waitFor("stored plan drawn", 20, () -> onEdt(() -> shown(frame.getOfflineNetworkViewFrame().getGraphs()[0]).equals(Collections.singletonList("27113001"))));
    }

    /**
     * C8: a double click on the section opens it: the network view shows its background, the
     * offline view its stored graph, and the client connects to the simulator with the section's
     * settings.
     */
    @Test
    public void d_C8_openSectionConnects() throws Exception
    {
        // The offline graph is emptied first, so the final assertion can only pass if opening the
        // section reloads the stored plan.
        onEdt(() -> {
            NetworkViewFrame ofv = frame.getOfflineNetworkViewFrame();
            JGraph g = ofv.getGraphs()[0];
            g.getGraphLayoutCache().remove(g.getGraphLayoutCache().getCells(true, true, true, true));
            return null;
        });
        select("Room1.bfp");
        onEdt(() -> {
            JTree tree = (JTree) get(pframe, "tree");
            java.awt.Rectangle r = tree.getPathBounds(tree.getSelectionPath());
            // A synthetic double click, with click count 2 on the selected row, is handed straight
            // to the tree's listeners instead of being posted to the event queue.
            MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1);
            for (java.awt.event.MouseListener l : tree.getMouseListeners())
                l.mouseClicked(click);
            return null;
        });
        // 240 is the node count the simulator serves; the snapshot test checks the same count.
        waitFor("nodes of the simulator", 60, () -> Main.getNetworkModel().getAllNodes().size() == 240);
        // The connection uses the section's stored address and port, joined by a colon.
        assertEquals("127.0.0.1:" + simPort, Main.getNetworkModel().getCurrentMasterController().getAddress());
        NetworkViewFrame nvf = frame.getNetworkViewFrame();
        assertTrue(onEdt(() -> nvf.getTitle().contains("Room1")));
        assertNotNull(onEdt(() -> nvf.getGraphs()[0].getBackgroundImage()));
        assertEquals(Collections.singletonList("27113001"), onEdt(() -> serials(frame.getOfflineNetworkViewFrame().getGraphs()[0])));
    }


    /** C39: Divide writes site_1.prj and site_2.prj, each with its floor, sections and files. */
    @Test
    public void e_C39_divideProject() throws Exception
    {
        // A second floor with one section is added, so Divide has two floors to split into
        // `site_1.prj` and `site_2.prj`.
        select(prj.getPath());
        press(pframe, "newFloorPlanButton");
        fillSection(waitSectionDialog(), "Floor2", null);
        waitFor("floor 2 in tree", 10, () -> onEdt(() -> treeNode("Floor2.bfp") != null));
        select("Floor2.bfp");
        press(pframe, "newSectionButton");
        fillSection(waitSectionDialog(), "Hall", null);
        waitFor("hall in tree", 10, () -> onEdt(() -> treeNode("Hall.bfp") != null));

        select(prj.getPath());
        SwingUtilities.invokeLater(() -> toolButton(pframe, Messages.getString("ProjectFrame.6")).doClick());
        // The split runs on a `SwingWorker` that the window keeps in `prjsplit_worker`; the test
        // is finished when that worker is done.
        waitFor("split done", 30, () -> onEdt(() -> {
            javax.swing.SwingWorker<?, ?> w = (javax.swing.SwingWorker<?, ?>) get(pframe, "prjsplit_worker");
            return w != null && w.isDone();
        }));
        List<String> first = entries(new File(home, "site_1.prj"));
        List<String> second = entries(new File(home, "site_2.prj"));
        Collections.sort(first);
        Collections.sort(second);
        // Each part holds one floor with its sections and their files. Room1's `.ofl` and
        // `plan.jpg` go with Floor1; the deleted Room2 and Room3 appear nowhere.
        assertEquals(java.util.Arrays.asList("Floor1.bfp", "Floor1.xml", "Room1.bfp", "Room1.ofl", "plan.jpg"), first);
        assertEquals(java.util.Arrays.asList("Floor2.bfp", "Floor2.xml", "Hall.bfp"), second);
    }

    /** C39: Divide again after a change replaces site_2.prj; read from its start it holds the new section. */
    @Test
    public void e_C39_divideProjectAgain() throws Exception
    {
        select("Floor2.bfp");
        press(pframe, "newSectionButton");
        fillSection(waitSectionDialog(), "Hall2", null);
        waitFor("hall 2 in tree", 10, () -> onEdt(() -> treeNode("Hall2.bfp") != null));
        // The previous worker is kept, so the wait requires a new worker. The first split's worker
        // is already done and would otherwise pass at once.
        Object before = onEdt(() -> get(pframe, "prjsplit_worker"));
        select(prj.getPath());
        SwingUtilities.invokeLater(() -> toolButton(pframe, Messages.getString("ProjectFrame.6")).doClick());
        waitFor("second split done", 30, () -> onEdt(() -> {
            javax.swing.SwingWorker<?, ?> w = (javax.swing.SwingWorker<?, ?>) get(pframe, "prjsplit_worker");
            return w != before && w.isDone();
        }));
        // the program's own zip rewriting reads a project with ZipInputStream, from byte 0
        List<String> second = new ArrayList<>();
        // `ZipFile` reads the directory at the file's end, so the entries are read here by
        // streaming from the start, as the comment above describes.
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(new File(home, "site_2.prj"))))
        {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                second.add(e.getName());
        }
        Collections.sort(second);
        assertEquals(java.util.Arrays.asList("Floor2.bfp", "Floor2.xml", "Hall.bfp", "Hall2.bfp"), second);
    }


    /**
     * C41: on the synced network, Merge pairs the offline diffuser with the online one of the
     * same serial number and sends its loop number write to the simulator.
     */
    @Test
    public void f_C41_mergeOfflineIntoNetwork() throws Exception
    {
        // A full sync is only started once the client has found the network in the unsynced state.
        waitFor("network found", 90, () -> state() == MasterController.STATE_UNSYNCED);
        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        long t0 = System.currentTimeMillis();
        waitFor("synced", 600, () -> state() == MasterController.STATE_SYNCED);
        System.out.println("full sync took " + (System.currentTimeMillis() - t0) / 1000 + " s");
        closeDialogs();
        // Only log output written after this point is searched, so earlier simulator traffic
        // cannot satisfy the wait.
        long simLogBefore = new File(home, "sim.log").length();

        NetworkViewFrame ofv = frame.getOfflineNetworkViewFrame();
        press(ofv, "mergeButton");
        AtomicReference<MergeOfflineDlg> d = new AtomicReference<>();
        waitFor("merge dialog", 10, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof MergeOfflineDlg && w.isShowing())
                    d.set((MergeOfflineDlg) w);
            return d.get() != null;
        }));
        // The only offline diffuser is paired with the online entry whose text starts with the
        // same serial. Pair and Merge are found by their button texts.
        onEdt(() -> {
            javax.swing.JList<?> offl = (javax.swing.JList<?>) get(d.get(), "offlineList");
            javax.swing.JList<?> onl = (javax.swing.JList<?>) get(d.get(), "onlineList");
            assertEquals(1, offl.getModel().getSize());
            offl.setSelectedIndex(0);
            for (int i = 0; i < onl.getModel().getSize(); i++)
                if (String.valueOf(onl.getModel().getElementAt(i)).startsWith("27113001"))
                    onl.setSelectedIndex(i);
            assertTrue(onl.getSelectedIndex() >= 0);
            for (JButton b : findAll(d.get(), JButton.class))
                if ("Pair".equals(b.getText()))
                    b.doClick();
            for (JButton b : findAll(d.get(), JButton.class))
                if ("Merge".equals(b.getText()))
                    b.doClick();
            return null;
        });
        // the write of SDO 5 (loop number) to interface 1 on channel 4 reaches the simulator
        waitFor("merge write at the simulator", 30, () -> {
            String log = new String(Files.readAllBytes(new File(home, "sim.log").toPath()));
            // `Math.min` keeps the start offset inside the text read.
            return log.substring((int) Math.min(simLogBefore, log.length())).contains("processMessage: CH(0=1) 3 FC 6 LP 0 TC 10 ID 1 L 3");
        });
        // After the merge write, the client resyncs before the capture test reads its model.
        waitFor("synced again", 400, () -> state() == MasterController.STATE_SYNCED);
    }


    /**
     * C35 and M2: Capture writes the snapshot; the simulator loads it by File › Load and as its
     * second argument, and a client connecting to that simulator finds the snapshot's nodes (the
     * merged diffuser keeps loop 0, where a fresh simulator has loop 1).
     */
    @Test
    public void g_C35_M2_captureAndReplay() throws Exception
    {
        // This node object from the first simulator is kept; its loop number is checked against
        // the snapshot later.
        Node merged = Main.getNetworkModel().getAllNodes().stream().filter(n -> "27113001".equals(n.getSerialNo())).findFirst().get();
        File snp = new File(home, "cap.snp");
        // The menu item is found by its bundle text and clicked later, because it opens a modal
        // file chooser.
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenu(0).getItemCount(); i++)
            {
                javax.swing.JMenuItem item = frame.getJMenuBar().getMenu(0).getItem(i);
                if (item != null && Messages.getString("Frame.13").equals(item.getText()))
                    item.doClick();
            }
        });
        chooseFile(snp, 10);
        // The snapshot is a zip, and the wait ends only when all six entries are present, so the
        // later reads never see a half-written file.
        waitFor("snapshot", 30, () -> snp.exists() && entries(snp).size() == 6);
        List<String> names = entries(snp);
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("logical.jpg", "network.jpg", "nodes", "nodeslist", "offline.ofl", "physical.jpg"), names);
        NetworkSerialized nodes = (NetworkSerialized) ProjectFrame.readObject(ProjectFrame.getFileInZip(snp.getPath(), "nodes"));
        assertEquals(240, nodes.getNodeList().length);
        assertTrue(new String(Files.readAllBytes(new File(ProjectFrame.getFileInZip(snp.getPath(), "nodeslist")).toPath())).contains("27113001"));
        assertTrue(entries(new File(ProjectFrame.getFileInZip(snp.getPath(), "offline.ofl"))).contains("offline"));

        // File › Load in the simulator's window
        za.co.tellalix.bacs.gui.sim.SimulatorFrame sf = onEdt(() -> new za.co.tellalix.bacs.gui.sim.SimulatorFrame());
        try
        {
            SwingUtilities.invokeLater(() -> sf.getJMenuBar().getMenu(0).getItem(0).doClick());
            chooseFile(snp, 10);
            // Loading is complete once the interface node at `[3][0]` carries the merged
            // diffuser's loop number.
            waitFor("snapshot loaded", 10, () -> MainSimulator.getSimInterfNodes() != null && MainSimulator.getSimInterfNodes()[3][0] != null && MainSimulator.getSimInterfNodes()[3][0].getLoopNo() == merged.getLoopNo());
            // Client and simulator window share `Main`'s properties in this JVM, so the loaded
            // snapshot path is stored there.
            assertEquals(snp.getPath(), Main.getProperties().getSnapshotFile());
            // its Offline tab draws the captured offline view's diffuser
            Object offlineTab = get(za.co.tellalix.bacs.gui.sim.SimulatorFrame.class, null, "offline_internalFrame");
            assertEquals(Collections.singletonList("27113001"), onEdt(() -> shown((JGraph) get(offlineTab, "pgraph"))));
        } finally
        {
            // The window is disposed in `finally`, so a failed assertion does not leave it open
            // for the next test.
            onEdt(() -> { sf.dispose(); return null; });
        }

        // the snapshot as the simulator's second argument serves the snapshot's nodes
        int port2 = freePort();
        // This second simulator gets the snapshot path as its second argument and listens on
        // another free port.
        Process sim2 = startJava(home, "sim2.log", "za.co.tellalix.bacs.MainSimulator", String.valueOf(port2), snp.getPath());
        try
        {
            waitFor("simulator 2 listening", 30, () -> new String(Files.readAllBytes(new File(home, "sim2.log").toPath())).contains("load snapshot"));
            // The log line appears before the simulator may be ready for a client, so the test
            // waits a further two seconds before reconnecting.
            Thread.sleep(2000);
            // The client disconnects from the first simulator and reconnects by TCP/IP to `port2`,
            // so all 240 nodes in the model come from the snapshot.
            onEdt(() -> { frame.getConnectFrame().disconnect(true); return null; });
            waitFor("disconnected", 30, () -> Main.getNetworkModel().getCurrentMasterController() == null);
            frame.getConnectFrame().setConnectionType_Connection(new String[] { "TCPIP", "127.0.0.1" }, String.valueOf(port2), "", "", true);
            waitFor("snapshot nodes", 60, () -> Main.getNetworkModel().getAllNodes().size() == 240);
            assertEquals("127.0.0.1:" + port2, Main.getNetworkModel().getCurrentMasterController().getAddress());
            waitFor("network found", 60, () -> state() == MasterController.STATE_UNSYNCED);
            // the snapshot's loop of the merged diffuser, not the simulator's own loop 1
            assertEquals(0, merged.getLoopNo());
            Node replayed = Main.getNetworkModel().getAllNodes().stream()
                    .filter(n -> n.getChannelId() == 3 && n.getId() == 1 && n.getTypeCode() == 10).findFirst().get();
            // The node is found by channel, id and type code. It must carry the snapshot's loop 0,
            // not the loop a fresh simulator would give it.
            assertEquals(0, replayed.getLoopNo());
        } finally
        {
            sim2.destroy();
        }
    }

    /** Renaming a section renames its stored offline plan with it. */
    @Test
    public void h_renameSectionKeepsOfflinePlan() throws Exception
    {
        // The stored offline plan must follow the section to `Room4.ofl`, with its diffuser
        // intact.
        select("Room1.bfp");
        SwingUtilities.invokeLater(() -> call(pframe, "renameSection", "Room1.bfp"));
        answerInput("Room4");
        waitFor("renamed in the project file", 10, () -> entries(prj).contains("Room4.bfp") && !entries(prj).contains("Room1.bfp"));
        assertFalse("Room1.ofl kept its old name", entries(prj).contains("Room1.ofl"));
        assertEquals(Collections.singletonList("27113001"), serials(decode(ProjectFrame.getFileInZip(prj.getPath(), "Room4.ofl"))));
    }

    // ---- helpers


    private static void addDiffuser(NetworkViewFrame ofv, String serial, String channel) throws Exception
    {
        // The add button opens the diffuser dialog, which is found among all windows by its type
        // once it is showing.
        press(ofv, "addButton");
        AtomicReference<DiffuserDlg> d = new AtomicReference<>();
        waitFor("diffuser dialog", 10, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof DiffuserDlg && w.isShowing())
                    d.set((DiffuserDlg) w);
            return d.get() != null;
        }));
        onEdt(() -> {
            ((JTextField) get(d.get(), "interfaceSerialTF")).setText(serial);
            ((AbstractButton) get(d.get(), channel)).setSelected(true);
            ((JButton) get(d.get(), "okButton")).doClick();
            return null;
        });
        // The dialog's OK does its work later, so the test waits until the serial appears among
        // the graph's roots.
        waitFor("diffuser added", 10, () -> onEdt(() -> serials(ofv.getGraphs()[0]).contains(serial)));
    }

    private static String serialOf(DiffuserGraphCell cell)
    {
        // The serial is that of the cell's `NodeGroup` interface node.
        return ((NodeGroup) cell.getUserObject()).getInterfaceNode().getSerialNo();
    }

    private static List<String> serials(JGraph g)
    {
        return serials(g.getRoots());
    }

    /** The serials of the diffusers the graph's view shows: the cells with a cell view. */
    private static List<String> shown(JGraph g)
    {
        return serials(g.getGraphLayoutCache().getCells(false, true, false, false));
    }

    /**
     * Non-diffuser cells are skipped, and the list is sorted so that comparisons with expected
     * lists do not depend on cell order.
     */
    private static List<String> serials(Object[] cells)
    {
        List<String> s = new ArrayList<>();
        for (Object o : cells)
            if (o instanceof DiffuserGraphCell)
                s.add(serialOf((DiffuserGraphCell) o));
        Collections.sort(s);
        return s;
    }

    /** The graph of an offline view file as the program writes it (XML-encoded JGraph). */
    private static JGraph decode(String path) throws Exception
    {
        try (java.beans.XMLDecoder in = new java.beans.XMLDecoder(new java.io.FileInputStream(path)))
        {
            // The decoder builds a `JGraph`, a Swing component, so `readObject` runs on the event
            // thread.
            return onEdt(() -> (JGraph) in.readObject());
        }
    }

    private static AbstractButton toolButton(Container c, String tip)
    {
        // The first button whose tooltip equals the text wins; no match throws, naming the
        // tooltip.
        for (AbstractButton b : findAll(c, AbstractButton.class))
            if (tip.equals(b.getToolTipText()))
                return b;
        throw new RuntimeException("no button " + tip);
    }


    private static java.util.Properties props() throws IOException
    {
        // The file is read fresh on each call, so the test sees what the client last wrote to
        // disk.
        java.util.Properties p = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(home, "bacs.properties")))
        {
            p.load(in);
        }
        return p;
    }

    private static GraphChanges section(String name)
    {
        // A section entry is a serialized `GraphChanges`, read after the client extracts it from
        // the project zip.
        return (GraphChanges) ProjectFrame.readObject(ProjectFrame.getFileInZip(prj.getPath(), name));
    }

    private static List<String> entries(File zip) throws IOException
    {
        List<String> names = new ArrayList<>();
        // Names come in the zip's directory order, so callers either sort them or test membership.
        try (ZipFile zf = new ZipFile(zip))
        {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
                names.add(e.nextElement().getName());
        }
        return names;
    }

    private static SectionInfoDialog waitSectionDialog() throws Exception
    {
        AtomicReference<SectionInfoDialog> d = new AtomicReference<>();
        // If more than one section dialog is showing, the last one in the window list is returned.
        waitFor("section dialog", 10, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof SectionInfoDialog && w.isShowing())
                    d.set((SectionInfoDialog) w);
            return d.get() != null;
        }));
        return d.get();
    }

    /** Types a name, picks the image through Browse, TCP/IP 127.0.0.1 and the simulator's port, Create. */
    private static void fillSection(SectionInfoDialog dlg, String name, File image) throws Exception
    {
        // Combo index 0 is TCP/IP, as the `TCPIP` stored for Room1 shows. The port is the running
        // simulator's.
        onEdt(() -> {
            ((JTextField) get(dlg, "textFieldName")).setText(name);
            ((JComboBox<?>) get(dlg, "cbConnectionType")).setSelectedIndex(0);
            ((JTextField) get(dlg, "mcuipserialTextField")).setText("127.0.0.1");
            ((JTextField) get(dlg, "mcuportTextField")).setText(String.valueOf(simPort));
            return null;
        });
        if (image != null)
        {
            // Browse opens a modal chooser, so it is clicked later. The test then waits until the
            // path field shows the image, so OK saves it.
            SwingUtilities.invokeLater(() -> ((JButton) get(dlg, "buttonBrowse")).doClick());
            chooseFile(image, 10);
            waitFor("image path", 10, () -> onEdt(() -> ((JTextField) get(dlg, "textFieldImagePath")).getText().equals(image.getPath())));
        }
        // OK may raise a modal warning, so it is clicked later; the helper returns only after the
        // dialog has closed.
        SwingUtilities.invokeLater(() -> ((JButton) get(dlg, "okButton")).doClick());
        waitFor("dialog closed", 10, () -> onEdt(() -> !dlg.isShowing()));
    }

    private static DefaultMutableTreeNode treeNode(String name)
    {
        JTree tree = (JTree) get(pframe, "tree");
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // The search is breadth-first over every node, matching the user object's text, and
        // returns the first match or null. Callers run it on the event thread.
        for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements();)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(String.valueOf(n.getUserObject())))
                return n;
        }
        return null;
    }

    private static void select(String name) throws Exception
    {
        onEdt(() -> {
            JTree tree = (JTree) get(pframe, "tree");
            // A name not found in the tree makes `treeNode` return null, and this line then throws
            // `NullPointerException`.
            tree.setSelectionPath(new TreePath(treeNode(name).getPath()));
            return null;
        });
    }

    /** Clicks the button held in the field; the click runs later on the event thread. */
    private static void press(Object owner, String field)
    {
        // The method returns at once, so the caller must wait for whatever the click brings about.
        SwingUtilities.invokeLater(() -> ((AbstractButton) get(owner, field)).doClick());
    }
}
