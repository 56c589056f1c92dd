package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.chooseFile;
import static za.co.tellalix.bacs.ClientDriver.closeDialogs;
import static za.co.tellalix.bacs.ClientDriver.find;
import static za.co.tellalix.bacs.ClientDriver.findAll;
import static za.co.tellalix.bacs.ClientDriver.findFrame;
import static za.co.tellalix.bacs.ClientDriver.freePort;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.projectFrame;
import static za.co.tellalix.bacs.ClientDriver.startJava;
import static za.co.tellalix.bacs.ClientDriver.state;
import static za.co.tellalix.bacs.ClientDriver.waitDialog;
import static za.co.tellalix.bacs.ClientDriver.waitFor;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.gui.ChartFrame;
import za.co.tellalix.bacs.gui.DBLoggerSelect;
import za.co.tellalix.bacs.gui.DefaultMutableListModel;
import za.co.tellalix.bacs.gui.ExportSetupPanel;
import za.co.tellalix.bacs.gui.GraphChanges;
import za.co.tellalix.bacs.gui.JListMutable;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;

/**
 * The Derby data log against the project's simulator: a project section with the simulator's
 * address is opened through ProjectFrame, the network synced, nodes of channel 1 chosen in the DB
 * logger, then charts and exports of what was logged. The client's own home and Derby folder are
 * a temporary folder; the tests run in name order on one connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseLoggerJobsTest
{
    /**
     * Temporary folder used as user.home, Derby home parent, the simulator's working folder and
     * the place where exports are written.
     */
    private static File home;
    /**
     * Simulator process, started in setup and destroyed after the class.
     */
    private static Process sim;
    /**
     * Port taken from freePort and passed to the simulator, which prints it to sim.log once it
     * listens.
     */
    private static int simPort;
    /**
     * Client main window, read once findFrame sees it showing with its connect window.
     */
    private static Frame frame;
    /** Serials chosen for logging (channel 1), with their type codes. */
    private static final List<Node> logged = new ArrayList<>();

    /**
     * Steps run in order: set properties, start simulator and client, open the section, wait for
     * nodes and the unsynced state, set the interval, sync; a later step depends on the earlier
     * one having finished.
     */
    @BeforeClass
    public static void openProjectAndSync() throws Exception
    {
        // Each run gets a fresh folder, so an earlier bacDB or bacs.properties cannot leak into
        // the counts below.
        home = Files.createTempDirectory("db-").toFile();
        File tmp = new File(home, "tmp");
        tmp.mkdirs();
        // Set before Main.main, because the client reads these properties when it starts.
        System.setProperty("user.home", home.getPath());
        System.setProperty("derby.system.home", new File(home, "derby").getPath());
        System.setProperty("java.io.tmpdir", tmp.getPath());
        // logging starts from this setting when a sync completes
        Files.write(new File(home, "bacs.properties").toPath(), "dblogging=true\n".getBytes(StandardCharsets.ISO_8859_1));
        // freePort closes its socket before returning, so the simulator can bind the port a moment
        // later.
        simPort = freePort();
        sim = startJava(home, "sim.log", "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort));
        // The client runs in this JVM, which lets the tests read its statics such as
        // Main.getNetworkModel.
        Main.main(new String[] { "sysout" });
        waitFor("client frame", 60, () -> findFrame() != null);
        frame = findFrame();
        // The section must not connect before the simulator listens; its log line holding the port
        // is the signal.
        waitFor("simulator listening", 30, () -> new String(Files.readAllBytes(new File(home, "sim.log").toPath())).contains("port: " + simPort));

        // a project section that connects over TCP/IP to the simulator, opened as ProjectFrame opens one
        GraphChanges section = new GraphChanges();
        // Connection type and address form a two-element array, and the port is passed separately
        // as text.
        section.setMcuConnection(new String[] { "TCPIP", "127.0.0.1" });
        section.setMcuPort(String.valueOf(simPort));
        // The section file is written into the client's temp project folder, where
        // setCurrentProject looks it up by name.
        assertTrue(ProjectFrame.writeObject(section, Main.getTempProjectPath() + "Section1.bfp"));
        onEdt(() -> { projectFrame().setCurrentProject("Section1.bfp", true); return null; });
        // The simulator's network has 240 nodes; the wait allows 90 s for all of them to appear.
        waitFor("nodes", 90, () -> Main.getNetworkModel().getAllNodes().size() == 240);
        // STATE_UNSYNCED means a controller was found but not yet synced; state() gives -99 while
        // there is none.
        waitFor("network found", 90, () -> state() == MasterController.STATE_UNSYNCED);
        // Dialogs opened while connecting would block the sync that follows, so they are
        // dismissed.
        closeDialogs();
        // the logging interval is chosen before the sync starts the logger
        onEdt(() -> { ((DBLoggerSelect) get(frame, "dbLoggerSelectFrame")).setDelaySpinner(2); return null; });
        // Calls the sync button's handler directly on the event thread, and the wait below watches
        // the state instead of a dialog.
        onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
        // A full sync of 240 nodes can take minutes, hence the 400 s limit.
        waitFor("synced", 400, () -> state() == MasterController.STATE_SYNCED);
        closeDialogs();
    }

    @AfterClass
    public static void stopSimulator()
    {
        // Only the simulator is stopped; the client lives in this JVM and ends with it.
        if (sim != null)
            sim.destroy();
    }

    /**
     * C30: the sync started logging (dblogging); nodes of channel 1 are chosen and saved; rows land
     * at the 2 s interval in the bacDB under the user's home; the Logging Enabled box refuses on
     * Linux; closing the window while logging asks, and No keeps the program logging.
     */
    @Test
    public void a_C30_logSelectedNodes() throws Exception
    {
        // get reads the private field by reflection, searching the object's class and its
        // superclasses.
        DBLoggerSelect sel = (DBLoggerSelect) get(frame, "dbLoggerSelectFrame");
        // Opening the logger window through the menu handler fills its table model with one row
        // per node.
        onEdt(() -> { frame.dbloggerMenu_actionPerformed(null); return null; });
        JTable table = (JTable) get(sel, "table");
        DefaultTableModel model = (DefaultTableModel) get(sel, "model");
        waitFor("rows", 10, () -> onEdt(() -> model.getRowCount() == 240));
        // Already ticked because bacs.properties held dblogging=true when the sync finished.
        assertTrue(((JCheckBox) get(sel, "loggingEnabledCheckBox")).isSelected());
        // Channel id 0 is the first channel, and nodes without a serial number cannot be matched
        // to table rows.
        for (Node n : Main.getNetworkModel().getAllNodes())
            if (n.getChannelId() == 0 && !n.getSerialNo().equals(""))
                logged.add(n);
        // The whole pass runs in one onEdt call, so doClick on save has finished before the
        // assertions below.
        AbstractButton save = (AbstractButton) get(sel, "saveButton");
        onEdt(() -> {
            // Column 1 holds the serial and column 2 the log flag; each matching row is ticked.
            // Example: 240 rows times the logged list gives every pairing.
            for (int row = 0; row < model.getRowCount(); row++)
                for (Node n : logged)
                    if (n.getSerialNo().equals(model.getValueAt(row, 1)))
                        model.setValueAt(Boolean.TRUE, row, 2);
            // A selected row is set before saving; the save then disables the button and stores
            // the choice in the project.
            table.setRowSelectionInterval(0, 0);
            save.doClick();
            return null;
        });
        assertFalse(save.isEnabled());
        // The project's log count must equal the number of nodes ticked, so no row was lost or
        // doubled.
        assertEquals(logged.size(), Main.getProjectHandler().getProject().logcount());

        waitFor("interface rows", 40, () -> {
            try
            {
                // 15 * 4 = 60 rows; until the first tick the table may not exist yet, which throws
                // SQLException.
                return count("select count(*) from INTERFACETABLE") >= 15 * 4;
            } catch (java.sql.SQLException notYet)
            {
                return false;
            }
        });
        // The database folder lies directly under the user's home, the same path that db() opens.
        assertTrue(new File(home, "bacDB").isDirectory());
        List<Timestamp> ticks = new ArrayList<>();
        try (Connection c = db(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select distinct ENTRY_DATE from INTERFACETABLE order by ENTRY_DATE"))
        {
            // Distinct entry dates, in order, give one timestamp per logging tick.
            while (rs.next())
                ticks.add(rs.getTimestamp(1));
        }
        // At least four ticks give three gaps to check.
        assertTrue(ticks.size() >= 4);
        for (int i = 1; i < ticks.size(); i++)
        {
            long gap = ticks.get(i).getTime() - ticks.get(i - 1).getTime();
            // The interval set in setup is 2 s; the range 1.5 s to 5 s allows scheduling jitter.
            // Example: ticks 2010 ms apart give gap 2010 and pass.
            assertTrue("gap " + gap, gap >= 1500 && gap <= 5000);
        }
        // The second tick is used; the assertion above guarantees at least four exist. The
        // Timestamp text is put into the SQL as a literal.
        long perTick = count("select count(*) from INTERFACETABLE where ENTRY_DATE = '" + ticks.get(1) + "'");
        long interfaces = logged.stream().filter(Node::isTYPE_INTERFACE).count();
        // Each tick writes exactly one INTERFACETABLE row per logged interface node.
        assertEquals(interfaces, perTick);
        for (String t : new String[] { "TEMPTABLE", "FLOWTABLE", "ZONEFLOWTABLE", "OCCUPANCYTABLE" })
            assertTrue(t, count("select count(*) from " + t) > 0);
        // Only channel-0 nodes were chosen, so no temperature row may come from another channel.
        assertEquals(0, count("select count(*) from TEMPTABLE where CHANNEL <> 0"));

        // Logging Enabled answers with the code's own refusal on Linux
        SwingUtilities.invokeLater(() -> ((AbstractButton) get(sel, "loggingEnabledCheckBox")).doClick());
        assertEquals("Logging not allowed on linux", waitDialog(10));

        // closing the window asks; No keeps the program and the logging on
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        // pressInDialog presses No, and its return value is the question the dialog asked.
        assertEquals("Do you really want to exit the program?", pressInDialog(10, "No"));
        // A row count growing after No shows the logger was not stopped by the close request.
        long before = count("select count(*) from INTERFACETABLE");
        waitFor("logging goes on", 10, () -> count("select count(*) from INTERFACETABLE") > before);
        // No must also leave the main window open.
        assertTrue(frame.isShowing());
    }

    /**
     * C31: a diffuser's serials sent from the graph popup fill the chart's lists; MotorPos with a Y
     * range draws the logged values; an edited list entry is what the next Update queries;
     * auto-update runs the same update on its timer.
     */
    @Test
    public void b_C31_chart() throws Exception
    {
        // The chart window and the network view are the client's own instances, kept across tests.
        ChartFrame chart = frame.getChartFrame();
        NetworkViewFrame nvf = frame.getNetworkViewFrame();
        // Index 1 is the second graph tab; the cell search and the tab switch below both use it.
        JGraph lg = ((JGraph[]) get(nvf, "gGraphs"))[1];
        DiffuserGraphCell cell = onEdt(() -> {
            // A cell qualifies only with more than one child and with child 1 holding a logged
            // interface; interfaceOf returns null otherwise, and null is never in logged.
            for (Object c : DefaultGraphModel.getAll(lg.getModel()))
                if (c instanceof DiffuserGraphCell && ((DiffuserGraphCell) c).getChildCount() > 1
                        && logged.contains(interfaceOf((DiffuserGraphCell) c)))
                    return (DiffuserGraphCell) c;
            return null;
        });
        assertNotNull(cell);
        InterfaceNode iface = interfaceOf(cell);
        onEdt(() -> {
            ((JTabbedPane) get(nvf, "gTabPane")).setSelectedIndex(1);
            // Sends the cell's serials to the chart, which fills its lists and shows itself.
            nvf.serialstochart(cell);
            return null;
        });
        assertTrue(chart.isVisible());
        DefaultMutableListModel intrf = (DefaultMutableListModel) get(chart, "intrflistModel");
        // The interface list's first entry must be the cell's interface serial.
        assertEquals(iface.getSerialNo(), intrf.get(0));
        assertTrue(((JCheckBox) get(chart, "interfaceCheckBox")).isSelected());

        // Controller and flow boxes are cleared together with their sub-boxes, leaving MotorPos as
        // the only series.
        onEdt(() -> {
            ((JCheckBox) get(chart, "controllerCheckBox")).setSelected(false);
            chart.setcontrollercbs(false);
            ((JCheckBox) get(chart, "flowsensorCheckBox")).setSelected(false);
            chart.setflowcbs(false);
            ((JCheckBox) get(chart, "posCheckBox")).setSelected(true);
            ((JCheckBox) get(chart, "rangeCheckBox")).setSelected(true);
            ((JTextField) get(chart, "mintextField")).setText("-5");
            ((JTextField) get(chart, "maxtextField")).setText("250");
            return null;
        });
        CategoryPlot plot = update(chart);
        // With the range box ticked, the axis takes the typed bounds, -5 to 250, and not an
        // automatic range.
        assertEquals(-5, plot.getRangeAxis(0).getLowerBound(), 1e-9);
        assertEquals(250, plot.getRangeAxis(0).getUpperBound(), 1e-9);
        // Series keys are the column name, a colon and the serial.
        String key = "MOTORPOS:" + iface.getSerialNo();
        assertEquals(key, plot.getDataset(0).getRowKey(0));
        assertChartHoldsLog(plot, key, iface.getSerialNo());

        // the list is editable: a double click opens the editor, Enter writes the new serial
        InterfaceNode other = null;
        // The last interface in list order other than iface is kept; the edit below replaces the
        // first entry with its serial.
        for (Node n : logged)
            if (n.isTYPE_INTERFACE() && n != iface)
                other = (InterfaceNode) n;
        String otherSerial = other.getSerialNo();
        JListMutable list = (JListMutable) get(chart, "intrflist");
        onEdt(() -> {
            java.awt.Rectangle r = list.getCellBounds(0, 0);
            // Click count 2 at 2 px inside cell 0 starts the list's editor on that entry.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false,
                    MouseEvent.BUTTON1));
            // The editor is a text field placed inside the list while editing, so find reaches it
            // from the list.
            JTextField editor = find(list, JTextField.class);
            editor.setText(otherSerial);
            // postActionEvent acts as Enter, writing the text into the list model and ending the
            // edit.
            editor.postActionEvent();
            return null;
        });
        assertEquals(otherSerial, intrf.get(0));
        assertFalse(list.isEditing());
        // The next Update must query the edited serial, and its series must match that serial's
        // logged rows.
        plot = update(chart);
        assertChartHoldsLog(plot, "MOTORPOS:" + otherSerial, otherSerial);

        // auto-update: "1 minute" runs the timer, whose tick draws a new chart
        Timer timer = (Timer) get(chart, "autoupdatetimer");
        // Index 1 of the combo box is one minute, which starts the timer with a 60000 ms delay.
        onEdt(() -> { ((JComboBox<?>) get(chart, "autoupdate_comboBox")).setSelectedIndex(1); return null; });
        assertTrue(timer.isRunning());
        assertEquals(60000, timer.getDelay());
        JFreeChart shown = ((ChartPanel) get(chart, "chartPanel")).getChart();
        onEdt(() -> {
            // The timer's own listener is run directly instead of waiting a minute for a tick.
            timer.getActionListeners()[0].actionPerformed(new java.awt.event.ActionEvent(timer, 0, timer.getActionCommand()));
            return null;
        });
        waitWorker(chart, "worker");
        // Each update builds a new chart object, so identity shows that the tick redrew the chart.
        assertTrue(shown != ((ChartPanel) get(chart, "chartPanel")).getChart());
        // Index 0 stops auto-update, and the timer must be stopped with it.
        onEdt(() -> { ((JComboBox<?>) get(chart, "autoupdate_comboBox")).setSelectedIndex(0); return null; });
        assertFalse(timer.isRunning());
    }

    /** C31: Update runs in the chart worker, yet the query text and the end time change on the event thread. */
    @Test
    public void b_C31b_updateChangesViewOnEventThread() throws Exception
    {
        ChartFrame chart = frame.getChartFrame();
        JTextArea queries = (JTextArea) get(chart, "querytextArea");
        JSpinner end = (JSpinner) get(chart, "spinner__endtime");
        // Listeners may run on the worker thread while this thread reads the list, hence a
        // thread-safe list.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        // Each edit of the query text or change of the end time records whether it ran on the
        // event thread.
        UndoableEditListener text = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
        ChangeListener time = e -> onEventThread.add(SwingUtilities.isEventDispatchThread());
        onEdt(() -> { queries.getDocument().addUndoableEditListener(text); end.addChangeListener(time); return null; });
        update(chart);
        onEdt(() -> { queries.getDocument().removeUndoableEditListener(text); end.removeChangeListener(time); return null; });
        // At least two events, one from the query text and one from the end time, must have fired
        // during the update.
        assertTrue(onEventThread.size() >= 2);
        assertFalse(onEventThread.contains(false));
    }

    /**
     * C32: Export to a path ending in .xls writes a workbook whose cells hold the logged values;
     * another path gets text; AutoExport and FlowExport write their channel/loop blocks as text.
     */
    @Test
    public void c_C32_export() throws Exception
    {
        ChartFrame chart = frame.getChartFrame();
        // The first entry is the serial left by the edit in b_C31_chart, which ran earlier in name
        // order.
        String serial = (String) ((DefaultMutableListModel) get(chart, "intrflistModel")).get(0);
        File xls = new File(home, "log.xls");
        File txt = new File(home, "log.txt");
        JTextField path = (JTextField) get(chart, "exportfiletextField");
        onEdt(() -> {
            ((JCheckBox) get(chart, "rangeCheckBox")).setSelected(false);
            ((AbstractButton) get(chart, "exportCheckBox")).doClick();
            path.setText(xls.getPath());
            return null;
        });
        update(chart);
        assertTrue(xls.isFile());
        Workbook wb = Workbook.getWorkbook(xls);
        // The sheet name comes from the node group plus a number.
        Sheet sheet = wb.getSheet("Diffuser Controllers 1");
        assertNotNull(sheet);
        assertEquals("SERIALNR", sheet.getCell(0, 0).getContents());
        assertEquals("MOTORPOS", sheet.getCell(1, 0).getContents());
        assertEquals("ENTRY_DATE", sheet.getCell(2, 0).getContents());
        List<double[]> rows = new ArrayList<>();
        try (Connection c = db(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select MOTORPOS from INTERFACETABLE where SERIALNR='" + serial + "' order by ENTRY_DATE"))
        {
            while (rs.next())
                rows.add(new double[] { rs.getDouble(1) });
        }
        // Logging goes on during the export, so the database may hold more rows than the sheet,
        // never fewer; more than two sheet rows means at least two data rows.
        assertTrue(sheet.getRows() - 1 <= rows.size() && sheet.getRows() > 2);
        for (int r = 1; r < sheet.getRows(); r++)
        {
            Cell pos = sheet.getCell(1, r);
            // Sheet row r, after the header, must equal the r-th database row in time order.
            assertEquals(rows.get(r - 1)[0], ((jxl.NumberCell) pos).getValue(), 1e-6);
            Cell sc = sheet.getCell(0, r);
            // The serial may be written as a number or as text; either form must equal the serial.
            if (sc instanceof jxl.NumberCell)
                assertEquals(Double.parseDouble(serial), ((jxl.NumberCell) sc).getValue(), 0);
            else
                assertEquals(serial, sc.getContents());
        }
        wb.close();

        onEdt(() -> { path.setText(txt.getPath()); return null; });
        update(chart);
        List<String> lines = Files.readAllLines(txt.toPath());
        assertTrue(lines.contains("SERIALNR\tMOTORPOS\tENTRY_DATE"));
        // Text export uses tabs, one line per row beginning with the serial.
        assertTrue(lines.stream().filter(l -> l.startsWith(serial + "\t")).count() > 2);

        File auto = new File(home, "auto.txt");
        onEdt(() -> { path.setText(auto.getPath()); ((JButton) find(chart, "AutoExport")).doClick(); return null; });
        // AutoExport and FlowExport each run their own worker field, so each is waited for by its
        // name.
        waitWorker(chart, "zonesexport_worker");
        String autoText = new String(Files.readAllBytes(auto.toPath()));
        assertTrue(autoText.contains("Export Channel: 1 Loop:"));
        // Only channel 1 was logged, so no block for channel 2 may appear.
        assertFalse(autoText.contains("Export Channel: 2"));

        File flow = new File(home, "flow.txt");
        onEdt(() -> { path.setText(flow.getPath()); ((JButton) find(chart, "FlowExport")).doClick(); return null; });
        waitWorker(chart, "zoneflowexport_worker");
        String flowText = new String(Files.readAllBytes(flow.toPath()));
        assertTrue(flowText.contains("Export Channel: 1 Loop:"));
        assertTrue(flowText.contains("FLOWCALCFLOW_"));
    }

    /** A sub-zero temperature in the log is exported to .xls as a number that keeps its minus sign. */
    @Test
    public void c_C32b_negativeTempToExcel() throws Exception
    {
        ChartFrame chart = frame.getChartFrame();
        // get throws if no wall or analog node was logged.
        Node temp = logged.stream().filter(n -> n.isTYPE_WALL() || n.isTYPE_ANALOG()).findFirst().get();
        try (Connection c = db(); Statement s = c.createStatement())
        {
            // The row is dated one minute back so that it falls within the chart's time range.
            s.executeUpdate("insert into TEMPTABLE (SERIALNR,SPACETEMP,ENTRY_DATE) values ('" + temp.getSerialNo() + "',-5.5,'"
                    + new Timestamp(System.currentTimeMillis() - 60000) + "')");
        }
        File xls = new File(home, "cold.xls");
        // Deleted first so that a workbook left by an earlier run cannot pass the checks.
        xls.delete();
        onEdt(() -> {
            ((JButton) get(chart, "clearButton")).doClick();
            chart.addserials(new ArrayList<>(List.of(temp)));
            ((JCheckBox) get(chart, "spacetempCheckBox")).setSelected(true);
            ((JTextField) get(chart, "exportfiletextField")).setText(xls.getPath());
            return null;
        });
        update(chart);
        Workbook wb = Workbook.getWorkbook(xls);
        Sheet sheet = wb.getSheet("On-board Masters 1");
        assertEquals("SPACETEMP", sheet.getCell(1, 0).getContents());
        boolean cold = false;
        for (int r = 1; r < sheet.getRows(); r++)
        {
            Cell t = sheet.getCell(1, r);
            // Each temperature cell must be a number cell; a text cell would fail and show its
            // contents.
            assertTrue("'" + t.getContents() + "'", t instanceof jxl.NumberCell);
            // Passes if any cell holds exactly -5.5, the value inserted above.
            cold |= ((jxl.NumberCell) t).getValue() == -5.5;
        }
        wb.close();
        assertTrue("no -5.5 exported", cold);
    }

    /** Wall occupancy asked with TempSensor and its isTemp flag, no other type: the occupancy block is exported too. */
    @Test
    public void c_C32c_wallOccupancyWithStatusFlag() throws Exception
    {
        ChartFrame chart = frame.getChartFrame();
        File txt = new File(home, "occupancy.txt");
        txt.delete();
        onEdt(() -> {
            ((JCheckBox) get(chart, "statusCheckBox")).setSelected(true);
            chart.setctrlbitscbs(true);
            ((JCheckBox) get(chart, "istempCheckBox")).setSelected(true);
            ((JCheckBox) get(chart, "occupancyWallstatCheckBox")).setSelected(true);
            ((JTextField) get(chart, "exportfiletextField")).setText(txt.getPath());
            return null;
        });
        update(chart);
        String queries = onEdt(() -> ((JTextArea) get(chart, "querytextArea")).getText());
        // The failure message is the query text from the last OCCUPANCYTABLE on; lastIndexOf gives
        // -1 when it is absent, and Math.max turns that into 0, the whole text.
        assertTrue(queries.substring(Math.max(0, queries.lastIndexOf("OCCUPANCYTABLE"))),
                Files.readAllLines(txt.toPath()).contains("SERIALNR\tCOUNT\tENTRY_DATE"));
    }

    /**
     * C33: Export setup appends description, address and node list to the chosen file and writes
     * the view image beside it; with nothing answering HTTP on the controller's address the device
     * and BACnet ids are left out.
     */
    @Test
    public void d_C33_exportSetup() throws Exception
    {
        File out = new File(home, "setup.txt");
        // The chooser is modal, so the handler runs later and chooseFile answers it from this
        // thread.
        SwingUtilities.invokeLater(() -> frame.exportSetupMenuItem_actionPerformed(null));
        // The setup callback fills the chooser's accessory panel before the file is approved.
        chooseFile(out, 20, fc -> {
            ((ExportSetupPanel) fc.getAccessory()).textFieldInfo.setText("Level 3 east");
            ((ExportSetupPanel) fc.getAccessory()).exportOnlyMastersCheckBox.setSelected(false);
        });
        // The view image is written beside the text file with the same base name.
        waitFor("image", 30, () -> new File(home, "setup.jpg").isFile());
        String text = new String(Files.readAllBytes(out.toPath()));
        assertTrue(text.startsWith("Description: Level 3 east"));
        assertTrue(text.contains("Connection Address: 127.0.0.1:" + simPort));
        // No HTTP answer on the controller address leaves the device and BACnet ids out.
        assertFalse(text.contains("Device ID"));
        assertTrue(text.contains(logged.get(0).getSerialNo()));
        assertNotNull(ImageIO.read(new File(home, "setup.jpg")));
    }

    /**
     * C34: Export verify appends the verify list to the chosen file; with no controller both
     * exports answer "Network not synchronized."
     */
    @Test
    public void e_C34_exportVerify() throws Exception
    {
        // Verify fills the verify list that is exported below; its dialogs are then dismissed.
        onEdt(() -> { ((JButton) get(frame.getNetworkViewFrame(), "verifyButton")).doClick(); return null; });
        closeDialogs();
        File out = new File(home, "verify.txt");
        // A line already in the file shows that the export appends rather than overwrites.
        Files.write(out.toPath(), "earlier\r\n".getBytes(StandardCharsets.ISO_8859_1));
        SwingUtilities.invokeLater(() -> frame.exportVerifyMenuItem_actionPerformed(null));
        chooseFile(out, 20);
        // The expected text comes from the verify frame's own export method, read on the event
        // thread.
        String expected = onEdt(() -> ((za.co.tellalix.bacs.gui.VerifyListFrame) get(frame, "verifyFrame")).toTextVerifyExport());
        // The export writes after approval, so the test polls until the text appears.
        waitFor("verify written", 20, () -> new String(Files.readAllBytes(out.toPath())).contains(expected));
        String text = new String(Files.readAllBytes(out.toPath()));
        assertTrue(text.startsWith("earlier\r\nVerify log: "));
        assertTrue(text.contains("Connection Address: 127.0.0.1:" + simPort));
        assertFalse(text.contains("Device ID"));
        assertTrue(expected.length() > 0);

        // After disconnecting there is no current controller, so both exports must refuse.
        Main.getProjectHandler().disconnect();
        waitFor("disconnected", 30, () -> Main.getNetworkModel().getCurrentMasterController() == null);
        SwingUtilities.invokeLater(() -> frame.exportVerifyMenuItem_actionPerformed(null));
        assertEquals("Network not synchronized.", waitDialog(10));
        SwingUtilities.invokeLater(() -> frame.exportSetupMenuItem_actionPerformed(null));
        assertEquals("Network not synchronized.", waitDialog(10));
    }

    // ---- helpers

    private static InterfaceNode interfaceOf(DiffuserGraphCell c)
    {
        // Child 1 of a diffuser cell holds the interface node as its user object.
        Object child = c.getChildAt(1);
        Object user = child instanceof org.jgraph.graph.DefaultGraphCell ? ((org.jgraph.graph.DefaultGraphCell) child).getUserObject() : null;
        return user instanceof InterfaceNode ? (InterfaceNode) user : null;
    }

    /** Presses Update, waits for the chart worker and returns the plot shown. */
    private static CategoryPlot update(ChartFrame chart) throws Exception
    {
        // Clicking on the event thread starts the chart worker, which this method then waits for.
        onEdt(() -> { ((JButton) get(chart, "updateButton")).doClick(); return null; });
        waitWorker(chart, "worker");
        JFreeChart c = onEdt(() -> ((ChartPanel) get(chart, "chartPanel")).getChart());
        // Null when no chart is shown yet.
        return c == null ? null : c.getCategoryPlot();
    }

    private static void waitWorker(ChartFrame chart, String field) throws Exception
    {
        // The worker field stays null until the first update, and a null counts as not done.
        waitFor(field, 120, () -> get(chart, field) != null && ((SwingWorker<?, ?>) get(chart, field)).isDone());
        // done() is posted to the event thread once the worker is done
        Thread.sleep(500);
        onEdt(() -> null);
    }

    /** The chart's series holds the serial's logged MOTORPOS values, one per tick, in time order. */
    private static void assertChartHoldsLog(CategoryPlot plot, String key, String serial) throws Exception
    {
        org.jfree.data.category.CategoryDataset ds = plot.getDataset(0);
        // A negative row index means the series is missing.
        int row = ds.getRowIndex(key);
        assertTrue(key, row >= 0);
        List<Double> logged = new ArrayList<>();
        try (Connection c = db(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select MOTORPOS, ENTRY_DATE from INTERFACETABLE where SERIALNR='" + serial + "' order by ENTRY_DATE"))
        {
            while (rs.next())
            {
                // Chart columns are keyed by the Timestamp's text; rows logged after the chart was
                // drawn have no column and are skipped.
                int col = ds.getColumnIndex(String.valueOf(rs.getTimestamp(2)));
                if (col >= 0)
                    logged.add(ds.getValue(row, col).doubleValue() - rs.getDouble(1));
            }
        }
        // At least three matched ticks are needed for the check to mean something.
        assertTrue(logged.size() >= 3);
        for (double d : logged)
            assertEquals(0, d, 1e-6);
    }

    private static Connection db() throws Exception
    {
        // Embedded Derby URL for the database folder under the test home; each call opens a new
        // connection.
        return DriverManager.getConnection("jdbc:derby:" + new File(home, "bacDB").getPath());
    }

    private static long count(String sql) throws Exception
    {
        try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
        {
            // Aggregate queries return one row, so the first column of the first row is the count.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Waits for an option pane, presses its button with the given text, returns the message. */
    private static String pressInDialog(int seconds, String button) throws Exception
    {
        AtomicReference<String> text = new AtomicReference<>();
        // Dialog and button search run on the event thread; the first dialog with an option pane
        // and a button of that text is pressed.
        waitFor("dialog", seconds, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class) != null)
                    for (JButton b : findAll((Container) w, JButton.class))
                        if (button.equals(b.getText()))
                        {
                            // The message is read before the click, since the click closes the
                            // dialog.
                            text.set(String.valueOf(find((Container) w, JOptionPane.class).getMessage()));
                            b.doClick();
                            return true;
                        }
            return false;
        }));
        return text.get();
    }
}
