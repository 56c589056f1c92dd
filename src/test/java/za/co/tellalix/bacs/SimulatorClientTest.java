/*
 * End-to-end tests that start the project's simulator as a separate Java process, run the client's
 * main in this JVM and drive its Swing frames through the ClientDriver helpers and hand-built key,
 * wheel and mouse events. The setup fills the static state that every test shares: the temporary
 * home, the simulator process, its port, the client frame and the list of URIs seen by the proxy
 * selector. Tests run in name order, and each relies on the connection and state left by the one
 * before. The order is connect, sync, views, verify, node list, log, channel off, reconnect (h)
 * and reset (i). The last test starts its own simulator windows instead.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.answerInput;
import static za.co.tellalix.bacs.ClientDriver.call;
import static za.co.tellalix.bacs.ClientDriver.closeDialogs;
import static za.co.tellalix.bacs.ClientDriver.find;
import static za.co.tellalix.bacs.ClientDriver.findAll;
import static za.co.tellalix.bacs.ClientDriver.findFrame;
import static za.co.tellalix.bacs.ClientDriver.freePort;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.model;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.screenshot;
import static za.co.tellalix.bacs.ClientDriver.startJava;
import static za.co.tellalix.bacs.ClientDriver.state;
import static za.co.tellalix.bacs.ClientDriver.waitDialog;
import static za.co.tellalix.bacs.ClientDriver.waitFor;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.graph.DiffuserRenderer;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.gui.ConnectFrame;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;

/**
 * The client against the project's simulator over TCP/IP, run as a user runs them: the simulator
 * as its own program on a free port (no window), the client's main in this JVM, its frames driven
 * through their buttons and handlers. The tests run in name order on one connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimulatorClientTest
{
    /**
     * Temporary directory used as user.home for the client and the simulator, and as the place for
     * every process log the tests read back.
     */
    private static File home;
    private static Process sim;
    private static int simPort;
    private static Frame frame;
    /**
     * Synchronized because the proxy selector may be called from whichever client thread opens a
     * URL; h_C7 clears it and then checks every host in it.
     */
    private static final List<URI> httpRequests = Collections.synchronizedList(new ArrayList<URI>());

    @BeforeClass
    public static void startSimulatorAndClient() throws Exception
    {
        home = Files.createTempDirectory("bacs-sim").toFile();
        // Set before Main.main runs, so anything the client keeps under user.home goes to the
        // temporary directory and not the real home.
        System.setProperty("user.home", home.getPath());
        simPort = freePort();
        // The simulator writes its output to sim.log in home, which the wait below polls for its
        // listening port.
        sim = startJava(home, "sim.log", "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        // Every URL the client opens passes here; none is sent on.
        ProxySelector.setDefault(new ProxySelector()
        {
            public List<Proxy> select(URI uri)
            {
                // Records each URI before the connection is made, so h_C7 can check the host of
                // every request the client made.
                httpRequests.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
            {
            }
        });
        Main.main(new String[] { "sysout" });
        waitFor("client frame", 60, () -> findFrame() != null);
        frame = findFrame();
        // Re-reads the whole log on each poll until the simulator reports the port it was given.
        waitFor("simulator listening", 30, () -> new String(Files.readAllBytes(new File(home, "sim.log").toPath())).contains("port: " + simPort));
        Thread.sleep(2000);
    }

    @AfterClass
    public static void stopSimulator()
    {
        // Null when setup failed before the simulator started; destroy stops it so no process
        // outlives the test class.
        if (sim != null)
            sim.destroy();
    }

    /** C4: a port where nothing listens gives the error, "abc" falls back to 5000, the simulator's port connects. */
    @Test
    public void a_C4_connectOverTcpIp() throws Exception
    {
        ConnectFrame cf = frame.getConnectFrame();
        // A port freshly found free, so nothing listens there and the connect attempt must fail.
        int closed = freePort();
        pressConnect("127.0.0.1", String.valueOf(closed));
        String error = waitDialog(30);
        assertTrue(error, error.contains("Cannot connect") && error.contains("127.0.0.1:" + closed));
        // A failed connect must leave no master controller under that address.
        assertFalse(model().existsMasterController("127.0.0.1:" + closed));

        pressConnect("127.0.0.1", "abc");
        // A port that is not a number falls back to 5000, which is read from the connector in the
        // frame's mctc field.
        assertEquals("127.0.0.1:5000", ((za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector) get(cf, "mctc")).getAddress());
        // The Connect button is enabled again once the attempt on 5000 has finished, whatever its
        // outcome.
        waitFor("connect on 5000 done", 30, () -> onEdt(() -> ((AbstractButton) get(get(cf, "pnlTcpip"), "btnConnect")).isEnabled()));
        closeDialogs();
        // If something does listen on 5000, that controller is removed so it cannot remain in the
        // model alongside the simulator.
        if (model().existsMasterController("127.0.0.1:5000"))
            model().removeMasterController("127.0.0.1:5000", false);

        pressConnect("127.0.0.1", String.valueOf(simPort));
        // The simulator's network is 240 nodes; g_C12 relies on this count, with 60 of them on
        // channel 1.
        waitFor("nodes", 60, () -> model().getAllNodes().size() == 240);
        waitFor("network found", 60, () -> state() == MasterController.STATE_UNSYNCED);
        assertEquals("127.0.0.1:" + simPort, model().getCurrentMasterController().getAddress());
        assertFalse(onEdt(() -> cf.isVisible()));
        // A successful connect stores the port in the client's properties.
        assertEquals(String.valueOf(simPort), Main.getProperties().getPort());
    }

    /** C13: Basic sync ends in state 3; Sync brings state 4. */
    @Test
    public void b_C13_syncToSynced() throws Exception
    {
        onEdt(() -> { frame.startBasicSync(); return null; });
        // Read straight after the call returns, so starting a basic sync must switch the state
        // before the handler returns.
        assertEquals(MasterController.STATE_SYNCS_STARTED, state());
        waitFor("basic sync done", 120, () -> state() == MasterController.STATE_UNSYNCED);
        ClientDriver.waitSyncObserversDone();

        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        assertEquals(MasterController.STATE_SYNCS_STARTED, state());
        // A full sync is given up to 400 s.
        waitFor("synced", 400, () -> state() == MasterController.STATE_SYNCED);
        assertEquals(240, model().getAllNodes().size());
    }

    /** C9, C10, C11: the three tabs show the synced network; zoom, wheel, grid and fold; find by serial. */
    @Test
    public void c_C9_C10_C11_viewsZoomFind() throws Exception
    {
        NetworkViewFrame nvf = frame.getNetworkViewFrame();
        // One graph per tab: index 0 is the graph the zoom checks use, index 1 is the logical view
        // (see e_C27), index 2 is the third tab.
        JGraph[] graphs = (JGraph[]) get(nvf, "gGraphs");
        Thread.sleep(2000);
        int[] cells = new int[3];
        int[] zones = new int[3];
        // Counts per view the zone edges and the cells whose user object is a Node; other cells,
        // such as groups, are not counted.
        onEdt(() -> {
            for (int v = 0; v < 3; v++)
                for (Object cell : org.jgraph.graph.DefaultGraphModel.getAll(graphs[v].getModel()))
                {
                    if (cell instanceof ZoneEdge)
                        zones[v]++;
                    else if (cell instanceof DefaultGraphCell && ((DefaultGraphCell) cell).getUserObject() instanceof Node)
                        cells[v]++;
                }
            return null;
        });
        System.out.println("views: nodes " + java.util.Arrays.toString(cells) + " zone edges " + java.util.Arrays.toString(zones));
        for (int v = 0; v < 3; v++)
            assertTrue("view " + v, cells[v] > 0);
        // Only the logical view must hold zone edges.
        assertTrue(zones[1] > 0);
        screenshot(nvf, "synced-network-view.png");

        JGraph g = graphs[0];
        // Selects the first tab, whose graph g the zoom and scroll checks read.
        onEdt(() -> { ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(0); return null; });
        double scale = g.getScale();
        onEdt(() -> { ((JButton) get(nvf, "zoomInbutton")).doClick(); return null; });
        assertTrue(g.getScale() > scale);
        onEdt(() -> { ((JButton) get(nvf, "zoomOutbutton")).doClick(); return null; });
        // One zoom in followed by one zoom out must return exactly to the starting scale.
        assertEquals(scale, g.getScale(), 1e-9);
        // Ctrl with one wheel notch up must change the scale; the direction is not asserted.
        wheel(g, KeyEvent.VK_CONTROL, -1);
        assertNotEquals(scale, g.getScale(), 1e-9);
        int x = g.getX();
        // Shift with one notch down must move the graph 75 pixels right, for example x = 0 becomes
        // 75, and one notch up brings it back to 0.
        wheel(g, KeyEvent.VK_SHIFT, 1);
        assertEquals(x + 75, g.getX());
        wheel(g, KeyEvent.VK_SHIFT, -1);
        assertEquals(x, g.getX());
        onEdt(() -> { nvf.setGrid(true); return null; });
        assertTrue(g.isGridVisible());
        onEdt(() -> { nvf.setGrid(false); return null; });
        assertFalse(g.isGridVisible());

        // fold: a click on a group cell's handle collapses it, a second expands it
        JGraph lg = graphs[1];
        // Finds a root view with more than one child that is drawn by DiffuserRenderer, the kind
        // of group the folding manager collapses.
        CellView group = onEdt(() -> {
            for (CellView view : lg.getGraphLayoutCache().getRoots())
                if (lg.getModel().getChildCount(view.getCell()) > 1 && view.getRendererComponent(lg, false, false, false) instanceof DiffuserRenderer)
                    return view;
            return null;
        });
        assertNotNull(group);
        // Whatever the start state, the first click must flip it and the second must flip it back.
        boolean folded = group.isLeaf();
        clickHandle(lg, group);
        // The view is looked up again through the layout cache, so the check reads the cell's
        // current view rather than the one captured before the click.
        assertEquals(!folded, onEdt(() -> lg.getGraphLayoutCache().getMapping(group.getCell(), false).isLeaf()));
        clickHandle(lg, lg.getGraphLayoutCache().getMapping(group.getCell(), false));
        assertEquals(folded, onEdt(() -> lg.getGraphLayoutCache().getMapping(group.getCell(), false).isLeaf()));

        // find by serial, a flow sensor's too
        for (Node node : new Node[] { model().getAllNodes().get(0),
                model().getAllNodes().stream().filter(n -> n.getTypeCode() == 12).findFirst().get() })
        {
            // Clears the selection so the wait below can only succeed through the search's result.
            onEdt(() -> { ((javax.swing.JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(0); graphs[0].clearSelection(); return null; });
            // Search asks for the serial in an input dialog, so it is queued on the event thread
            // and this thread stays free to answer the dialog.
            SwingUtilities.invokeLater(() -> call(nvf, "search_actionPerformed", (Object) null));
            answerInput(node.getSerialNo());
            waitFor("node selected", 10, () -> onEdt(() -> {
                Object sel = graphs[0].getSelectionCell();
                if (!(sel instanceof DefaultGraphCell) || !(((DefaultGraphCell) sel).getUserObject() instanceof NodeGroup))
                    return false;
                NodeGroup ng = (NodeGroup) ((DefaultGraphCell) sel).getUserObject();
                // The selection must be the NodeGroup cell holding the searched node in any of its
                // four roles.
                return ng.getInterfaceNode() == node || ng.getWallStatNode() == node || ng.getAnalogNode() == node || ng.getFlowNode() == node;
            }));
        }
        SwingUtilities.invokeLater(() -> call(nvf, "search_actionPerformed", (Object) null));
        // A serial number that matches no node gives a dialog that names it.
        answerInput("9999c999");
        assertTrue(waitDialog(10).contains("9999c999"));
    }

    /** C15: Verify lists the simulator network's errors. */
    @Test
    public void d_C15_verifyList() throws Exception
    {
        NetworkViewFrame nvf = frame.getNetworkViewFrame();
        za.co.tellalix.bacs.gui.VerifyListFrame verify = (za.co.tellalix.bacs.gui.VerifyListFrame) get(frame, "verifyFrame");
        onEdt(() -> { verify.clearList(); return null; });
        // The list is cleared first, so any rows after Verify come from this run.
        assertEquals(0, (int) onEdt(() -> find(verify, JTable.class).getRowCount()));
        onEdt(() -> { ((JButton) get(nvf, "verifyButton")).doClick(); return null; });
        // The frame is fetched again on each poll rather than reusing verify.
        waitFor("verify list", 30, () -> onEdt(() -> find((Container) get(frame, "verifyFrame"), JTable.class).getRowCount() > 0));
        closeDialogs();
    }

    /** C27: the node list holds the 240 nodes; its popup shows a node in the logical view. */
    @Test
    public void e_C27_nodeList() throws Exception
    {
        onEdt(() -> { frame.windowNodeListMenu_actionPerformed(null); return null; });
        Container nodeFrame = frame.getNodeFrame();
        JTable table = find(nodeFrame, JTable.class);
        waitFor("240 rows", 30, () -> onEdt(() -> table.getRowCount() == 240));
        onEdt(() -> {
            table.setRowSelectionInterval(5, 5);
            // A right-button press on row 5, at x 5 and 2 pixels below the row's top, marked as a
            // popup trigger.
            MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5,
                    table.getCellRect(5, 0, true).y + 2, 1, true, MouseEvent.BUTTON3);
            // The press and release go only to listeners whose class name contains NodeFrame, so
            // the popup comes from the node list's own handler.
            for (java.awt.event.MouseListener l : table.getMouseListeners())
                if (l.getClass().getName().contains("NodeFrame"))
                {
                    l.mousePressed(press);
                    l.mouseReleased(press);
                }
            return null;
        });
        // Searches the popup menus of every window for an item whose text contains "logical",
        // ignoring case.
        JMenuItem logical = onEdt(() -> {
            for (Window w : Window.getWindows())
                for (JPopupMenu menu : findAll(w, JPopupMenu.class))
                    for (MenuElement item : menu.getSubElements())
                        if (item instanceof JMenuItem && ((JMenuItem) item).getText().toLowerCase().contains("logical"))
                            return (JMenuItem) item;
            return null;
        });
        assertNotNull(logical);
        onEdt(() -> { logical.doClick(); return null; });
        JGraph lg = ((JGraph[]) get(frame.getNetworkViewFrame(), "gGraphs"))[1];
        waitFor("node shown in logical view", 10, () -> onEdt(() -> lg.getSelectionCell() != null));
    }

    /**
     * C28: the message log fills and each filter keeps only the rows showing its value in its
     * column (fewer rows whenever the log holds other values there).
     */
    @Test
    public void f_C28_messageLog() throws Exception
    {
        Container logFrame = (Container) get(frame, "logFrame");
        JTable table = find(logFrame, JTable.class);
        // Waits for more than 50 rows, so a filter has mixed values to cut.
        waitFor("log fills", 30, () -> onEdt(() -> table.getRowCount() > 50));
        // Filter i acts on table column i, so the array's order must match the column order.
        String[] filters = { "filterChTextField", "filterFcTextField", "filterLooptextField", "filterTctextField", "filterIdtextField" };
        for (int column = 0; column < filters.length; column++)
        {
            int col = column;
            String result = onEdt(() -> {
                JTextField field = (JTextField) get(logFrame, filters[col]);
                int all = table.getRowCount();
                String value = null;
                // Takes the first numeric value in the column as the value to filter by.
                for (int row = 0; row < all && value == null; row++)
                    if (table.getValueAt(row, col) instanceof Number) // a routing table row shows text
                        value = String.valueOf(table.getValueAt(row, col));
                boolean mixed = false;
                // mixed becomes true as soon as any row shows a value other than the chosen one.
                for (int row = 0; row < all && !mixed; row++)
                    mixed = !value.equals(String.valueOf(table.getValueAt(row, col)));
                field.setText(value);
                // Firing the field's action applies the filter; the row count is read straight
                // after.
                field.postActionEvent();
                int some = table.getRowCount();
                String wrong = null;
                for (int row = 0; row < some && wrong == null; row++)
                    if (table.getValueAt(row, col) instanceof Number && !value.equals(String.valueOf(table.getValueAt(row, col))))
                        wrong = "row " + row + " shows " + table.getValueAt(row, col);
                // Each filter is cleared before the next column, so filters never stack.
                field.setText("");
                field.postActionEvent();
                // Fails on a wrong row, an empty result, or no reduction when values were mixed;
                // for example, 120 rows with mixed values that stay 120 after filtering fail.
                if (wrong != null || some == 0 || (mixed && some >= all))
                    return filters[col] + " " + value + ": " + all + " -> " + some + " " + wrong;
                return null;
            });
            // The message names the filter, its value and the row counts before and after.
            assertNull(result, result);
        }
    }

    /** C12: switching channel 1 off stops its messages: its nodes do not come back; on again they do. */
    @Test
    public void g_C12_channelOff() throws Exception
    {
        JToggleButton ch1 = (JToggleButton) get(frame.getNetworkViewFrame(), "ch1ToggleButton");
        onEdt(() -> { ch1.doClick(); return null; });
        // The first toggle button is channel index 0, which the model numbers from zero.
        assertFalse(model().getCurrentMasterController().getChannel(0).isEnabled());
        // 240 nodes less the 60 on channel 1 leaves 180 once the other channels have been found
        // again.
        waitFor("other channels back", 60, () -> model().getAllNodes().size() == 180);
        // A further 5 s pause shows that channel 1's nodes do not return while it is off.
        Thread.sleep(5000);
        assertEquals(180, model().getAllNodes().size());
        for (Node n : model().getAllNodes())
            assertNotEquals(0, n.getChannelId());
        onEdt(() -> { ch1.doClick(); return null; });
        waitFor("channel 1 back", 60, () -> model().getAllNodes().size() == 240);
        closeDialogs();
    }

    /** C14, C29: Reset sends the reset, the simulator answers, the client shows it (after h_C7's disconnect too) and the reset list holds it. */
    @Test
    public void i_C14_C29_reset() throws Exception
    {
        // By name order this test runs after h_C7, so it first waits for that reconnect to reach
        // state 3.
        waitFor("network found", 60, () -> state() == MasterController.STATE_UNSYNCED);
        closeDialogs();
        Thread.sleep(11000); // the reset notice is held off 10 s after the last one
        JTable resets = find(frame.getResetFrame(), JTable.class);
        // The row count before Reset, so the check below sees a new entry.
        int before = onEdt(() -> resets.getRowCount());
        onEdt(() -> { frame.resetButton_actionPerformed(null); return null; });
        String notice = waitDialog(30);
        assertTrue(notice, notice.contains("Reset detected"));
        waitFor("reset listed", 10, () -> onEdt(() -> resets.getRowCount() > before));
    }

    /** C7, M1, C13: Connect again disconnects (HTTP reset only to 127.0.0.1) and clears the views; a second connect works and autosync starts a basic sync. */
    @Test
    public void h_C7_reconnect() throws Exception
    {
        // The same address form the model uses as a master controller's key.
        String key = "127.0.0.1:" + simPort;
        // Cleared so that only this test's requests are checked.
        httpRequests.clear();
        // C14: disconnected once the reset notice's hold-off is over, Reset still shows its notice (i_C14)
        Thread.sleep(11000);
        // Pressing Connect while connected disconnects first.
        pressConnect("127.0.0.1", String.valueOf(simPort));
        waitFor("disconnected", 30, () -> !model().existsMasterController(key));
        JGraph[] graphs = (JGraph[]) get(frame.getNetworkViewFrame(), "gGraphs");
        // Only the first and third views are required to empty.
        waitFor("views cleared", 10, () -> onEdt(() -> graphs[0].getModel().getRootCount() == 0 && graphs[2].getModel().getRootCount() == 0));
        for (URI uri : httpRequests)
            assertEquals(uri.toString(), "127.0.0.1", uri.getHost());
        // At least one request, the HTTP reset, must have been made.
        assertFalse(httpRequests.isEmpty());

        // autosync with basic sync set starts a basic sync when the new connection reaches state 3
        Main.getProperties().setBasicSync(true);
        Main.getProperties().setAutoSync(true);
        // the simulator listens again once it has seen the client go; until then Connect reports the error
        waitFor("second connect", 60, () -> {
            pressConnect("127.0.0.1", String.valueOf(simPort));
            waitFor("connect done", 30, () -> model().existsMasterController(key) || !closeDialogs().isEmpty());
            return model().existsMasterController(key);
        });
        waitFor("nodes again", 60, () -> model().getAllNodes().size() == 240);
        // Autosync must show the dialog under message key Frame.169.
        assertEquals(Messages.getString("Frame.169"), waitDialog(60));
        // Turned off again so later syncs start only when a test asks for one.
        Main.getProperties().setAutoSync(false);
        waitFor("network found again", 120, () -> state() == MasterController.STATE_UNSYNCED);
    }

    /** M1, M7: the simulator's window opens; File > Exit ends it, and so does closing the window. */
    @Test
    public void j_M1_M7_windowExitAndClose() throws Exception
    {
        // One run ends the window through the word "exit", the other through "close".
        for (String how : new String[] { "exit", "close" })
        {
            // Each run gets its own free port and log, apart from the shared simulator.
            Process p = startJava(home, "simwin-" + how + ".log", "za.co.tellalix.bacs.SimulatorWindowRun", String.valueOf(freePort()));
            File log = new File(home, "simwin-" + how + ".log");
            // Polls the log until the program reports its window as shown.
            waitFor("window shown", 60, () -> new String(Files.readAllBytes(log.toPath())).contains("shown"));
            OutputStream in = p.getOutputStream();
            // The word and a newline go to the process's standard input.
            in.write((how + "\n").getBytes(StandardCharsets.US_ASCII));
            in.flush();
            boolean ended = p.waitFor(20, TimeUnit.SECONDS);
            // A process still running after 20 s is killed, so none outlives the test, before the
            // assertion fails.
            if (!ended)
                p.destroyForcibly();
            assertTrue(how + " ends the simulator", ended);
            // Both ways must end the process with exit code 0.
            assertEquals(0, p.exitValue());
        }
    }

    // ---- helpers

    private static void pressConnect(String ip, String port) throws Exception
    {
        ConnectFrame cf = frame.getConnectFrame();
        // Fills in the TCP/IP panel's address and port and clicks Connect, without waiting for the
        // result; callers wait on the model or a dialog.
        onEdt(() -> {
            Object pnl = get(cf, "pnlTcpip");
            ((JTextField) get(pnl, "txtIpAddress")).setText(ip);
            ((JTextField) get(pnl, "porttextField")).setText(port);
            ((AbstractButton) get(pnl, "btnConnect")).doClick();
            return null;
        });
    }

    /** Holds the key down on the graph, turns the wheel, lets the key go. */
    private static void wheel(JGraph g, int key, int rotation) throws Exception
    {
        onEdt(() -> {
            // Ctrl mask for VK_CONTROL; any other key gets the Shift mask.
            int mask = key == KeyEvent.VK_CONTROL ? InputEvent.CTRL_DOWN_MASK : InputEvent.SHIFT_DOWN_MASK;
            KeyEvent down = new KeyEvent(g, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, key, KeyEvent.CHAR_UNDEFINED);
            // The key press goes straight to the graph's key listeners, so it does not depend on
            // the graph having focus.
            for (java.awt.event.KeyListener l : g.getKeyListeners())
                l.keyPressed(down);
            // A unit-scroll wheel event at (10, 10) with a scroll amount of 3, sent through
            // dispatchEvent so the graph's wheel listeners run.
            g.dispatchEvent(new MouseWheelEvent(g, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), mask, 10, 10, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
            // The release carries no modifier, so the graph's key state goes back to neither key
            // held.
            KeyEvent up = new KeyEvent(g, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
            for (java.awt.event.KeyListener l : g.getKeyListeners())
                l.keyReleased(up);
            return null;
        });
    }

    private static void clickHandle(JGraph graph, CellView view) throws Exception
    {
        onEdt(() -> {
            // The point 3 units inside the view's top-left corner, converted by toScreen to the
            // graph's current zoom.
            java.awt.geom.Point2D p = graph.toScreen(new java.awt.geom.Point2D.Double(view.getBounds().getX() + 3, view.getBounds().getY() + 3));
            MouseEvent e = new MouseEvent(graph, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(),
                    (int) p.getY(), 1, false, MouseEvent.BUTTON1);
            // Only the JGraphFoldingManager listener gets the release, so no other mouse handler
            // changes the selection or moves the cell.
            for (java.awt.event.MouseListener l : graph.getMouseListeners())
                if (l instanceof za.co.tellalix.bacs.gui.JGraphFoldingManager)
                    l.mouseReleased(e);
            return null;
        });
    }
}
