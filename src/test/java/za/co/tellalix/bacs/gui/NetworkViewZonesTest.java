/*
 * Runs the zone-drawing, saving and timer code of the network views against one never-connected
 * controller and a NetworkViewFrame built once for the class. Every test body runs on the event
 * dispatch thread through onEdt, which hands any failure back to the JUnit thread. group builds
 * standalone node groups and GroupUpdater turns them into diffuser cells; edges, cellOf and
 * connect read and write the ZoneEdges between those cells. The frame is static and nothing resets
 * it between tests.
 */
package za.co.tellalix.bacs.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.junit.BeforeClass;
import org.junit.Test;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.BacsCellViewFactory;
import za.co.tellalix.bacs.graph.BacsGraphModel;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.GroupUpdater;
import za.co.tellalix.bacs.graph.LogicalNetworkView;
import za.co.tellalix.bacs.graph.SaveBuilder;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.graph.ZoneUpdater;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;

/**
 * The zone edges of the network views: drawn by ZoneUpdater, saved by SaveBuilder, and the visual
 * commands the frame's timer applies.
 */
public class NetworkViewZonesTest {

	/**
	 * Set once in setUp: the current controller whose channels the groups are built on.
	 */
	private static MasterController mc;
	/**
	 * Frame shared by all tests, built on the event dispatch thread in setUp.
	 */
	private static NetworkViewFrame nvf;

	@BeforeClass
	public static void setUp() throws Exception {
		// A fresh temporary user.home, so whatever Main keeps under the home directory starts
		// empty.
		File home = Files.createTempDirectory("bacs").toFile();
		System.setProperty("user.home", home.getPath());
		new Main();
		new Main(false);
		// a controller that is never connected
		MasterControllerTcpIpConnector connector = new MasterControllerTcpIpConnector(Main.getNetworkModel());
		connector.setup("127.0.0.1", 5000);
		Main.getNetworkModel().addMasterController("127.0.0.1:5000", connector);
		mc = Main.getNetworkModel().getCurrentMasterController();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				nvf = new NetworkViewFrame(null, Main.getNetworkModel(), Messages.getString("NetworkViewFrame.3"));
			}
		});
	}

	/**
	 * Builds a NodeGroup on channel ch with an interface node of the same id, without adding it to
	 * any loop; the tests put groups into loops or graphs themselves.
	 */
	private static NodeGroup group(int ch, int id) {
		InterfaceNode in = new InterfaceNode(mc.getChannel(ch), id, new int[8]);
		in.setSerialNo("0000000" + id);
		NodeGroup ng = new NodeGroup(mc.getChannel(ch), id);
		ng.setInterfaceNode(in);
		return ng;
	}

	/**
	 * Collects the ZoneEdges among the model's root cells in model order, which the assertions
	 * index into.
	 */
	private static List<ZoneEdge> edges(GraphLayoutCache view) {
		List<ZoneEdge> edges = new ArrayList<ZoneEdge>();
		for (Object o : DefaultGraphModel.getRoots(view.getModel()))
			if (o instanceof ZoneEdge)
				edges.add((ZoneEdge) o);
		return edges;
	}

	/**
	 * Edge ends are ports; the cell that owns a port is its parent.
	 */
	private static Object cellOf(Object port) {
		return ((DefaultPort) port).getParent();
	}

	/**
	 * Inserts a ZoneEdge named "Zone n" between the first children of the two cells, used as their
	 * ports. The changed flag marks whether SaveBuilder should send it, and src and trg may be the
	 * same cell for a self edge.
	 */
	private static ZoneEdge connect(GraphLayoutCache view, DiffuserGraphCell src, DiffuserGraphCell trg, int zone, boolean changed) {
		ZoneEdge edge = new ZoneEdge("Zone " + zone);
		edge.setChanged(changed);
		view.insertEdge(edge, src.getChildAt(0), trg.getChildAt(0));
		return edge;
	}

	/**
	 * Runs r on the event dispatch thread and rethrows on the calling thread what it threw.
	 * Errors, AssertionError among them, are rethrown as they are and other throwables are wrapped
	 * in an Exception, so JUnit reports a failed assert as a failure.
	 */
	private static void onEdt(final Runnable r) throws Exception {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new Exception(failure[0]);
	}

	/**
	 * A zone's diffusers are chained in loop order by "Zone n" edges; a redraw drops the old
	 * edges at its diffusers and at replaced group cells; each diffuser of zone 0 gets a self
	 * edge.
	 */
	@Test
	public void zoneUpdaterDrawsTheZonesEdges() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				LogicalNetworkView view = new LogicalNetworkView(new BacsGraphModel(null, null), new BacsCellViewFactory(), true);
				// a and b are on channel 0, c on channel 1 and d on channel 2; d stays out of zone
				// 3 until it is put into zone 0 below.
				NodeGroup a = group(0, 1), b = group(0, 2), c = group(1, 3), d = group(2, 4);
				for (NodeGroup ng : new NodeGroup[] { a, b, c, d })
					GroupUpdater.update(view, ng);
				Object ca = view.getGraphCellForNodeGroup(a), cb = view.getGraphCellForNodeGroup(b),
						cc = view.getGraphCellForNodeGroup(c), cd = view.getGraphCellForNodeGroup(d);

				Loop l1 = new Loop(1);
				l1.addNodeGroup(a);
				l1.addNodeGroup(b);
				Loop l2 = new Loop(2);
				l2.addNodeGroup(c);
				// Zone 3 holds loop 1 with a then b and loop 2 with c, so the chain is a-b then
				// b-c: two edges.
				Zone zone = new Zone(3);
				zone.addLoop(l1);
				zone.addLoop(l2);
				ZoneUpdater.update(view, zone, false, null);

				List<ZoneEdge> edges = edges(view);
				assertEquals(2, edges.size());
				assertSame(ca, cellOf(edges.get(0).getSource()));
				assertSame(cb, cellOf(edges.get(0).getTarget()));
				assertSame(cb, cellOf(edges.get(1).getSource()));
				assertSame(cc, cellOf(edges.get(1).getTarget()));
				for (ZoneEdge e : edges)
					assertEquals(3, e.getNumber());

				// after a sync the groups come again with new cells: the zone is drawn between the
				// new cells, no edge is left at the replaced ones
				for (NodeGroup ng : new NodeGroup[] { a, b, c })
					GroupUpdater.update(view, ng);
				// GroupUpdater gave a a new cell, so the cell references are read again before the
				// new edges are checked.
				assertTrue(ca != view.getGraphCellForNodeGroup(a));
				ca = view.getGraphCellForNodeGroup(a);
				cb = view.getGraphCellForNodeGroup(b);
				cc = view.getGraphCellForNodeGroup(c);
				ZoneUpdater.update(view, zone, false, null);
				edges = edges(view);
				assertEquals(2, edges.size());
				assertSame(ca, cellOf(edges.get(0).getSource()));
				assertSame(cb, cellOf(edges.get(0).getTarget()));
				assertSame(cc, cellOf(edges.get(1).getTarget()));

				// b leaves zone 3 for zone 0: the chain is redrawn as a-c, b gets a self edge
				l1 = new Loop(1);
				l1.addNodeGroup(a);
				zone = new Zone(3);
				zone.addLoop(l1);
				zone.addLoop(l2);
				ZoneUpdater.update(view, zone, false, null);
				// Both b and d are in zone 0, so after the a-c edge of zone 3 come their two self
				// edges, b's first.
				Loop l0 = new Loop(1);
				l0.addNodeGroup(b);
				l0.addNodeGroup(d);
				ZoneUpdater.update(view, new Zone(0, Arrays.asList(l0)), false, null);

				edges = edges(view);
				assertEquals(3, edges.size());
				assertSame(ca, cellOf(edges.get(0).getSource()));
				assertSame(cc, cellOf(edges.get(0).getTarget()));
				assertEquals(3, edges.get(0).getNumber());
				for (int i = 1; i < 3; i++) {
					assertSame(cellOf(edges.get(i).getSource()), cellOf(edges.get(i).getTarget()));
					assertEquals(0, edges.get(i).getNumber());
				}
				assertSame(cb, cellOf(edges.get(1).getSource()));
				assertSame(cd, cellOf(edges.get(2).getSource()));
			}
		});
	}

	/**
	 * Each end of a changed zone edge gets a loop number write (SDO index 5) on its channel's
	 * list: zone 4 is loop 4 on channel 1; on channel 2, where zone 19 holds loop 4, it takes the
	 * first free loop. Unchanged edges send nothing.
	 */
	@Test
	public void saveBuilderWritesTheLoopsOfChangedZoneEdges() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// The frame's editing view, the one whose edges SaveBuilder turns into messages.
				LogicalNetworkView view = (LogicalNetworkView) nvf.getGraphs()[nvf.getEditingIndex()].getGraphLayoutCache();
				NodeGroup a = group(0, 1), b = group(0, 2), c = group(1, 3), e = group(1, 5);
				for (NodeGroup ng : new NodeGroup[] { a, b, c, e })
					GroupUpdater.update(view, ng);
				DiffuserGraphCell ca = view.getGraphCellForNodeGroup(a), cb = view.getGraphCellForNodeGroup(b),
						cc = view.getGraphCellForNodeGroup(c), ce = view.getGraphCellForNodeGroup(e);
				connect(view, ca, cb, 4, true);
				connect(view, cb, cc, 4, true);
				// This unchanged self edge gives no message of its own but keeps zone 19 on
				// channel 2, where c must then take another loop.
				connect(view, ce, ce, 19, false);

				// One message list per channel; index 0 is channel 1.
				List<List<MicroMessage>> lists = new SaveBuilder(nvf).buildChanges();

				assertEquals(MasterController.MAX_CHANNEL_COUNT, lists.size());
				List<MicroMessage> ch1 = lists.get(0), ch2 = lists.get(1);
				assertEquals(3, ch1.size()); // a, b, and b again for its second edge
				assertEquals(1, ch2.size());
				assertEquals(0, lists.get(2).size());
				assertEquals(0, lists.get(3).size());
				// Ends of the two zone 4 edges on channel 1, in edge order: a-b gives ids 1 and 2,
				// and b-c gives 2 again; c's end goes to the second list.
				int[] ids = { 1, 2, 2 };
				for (int i = 0; i < 3; i++) {
					MicroMessage m = ch1.get(i);
					assertEquals(MicroMessage.FC_SDO_RQ, m.functionCode);
					assertEquals(10, m.typeCode);
					assertEquals(0, m.getChannel());
					assertEquals(ids[i], m.id);
					// Every end on channel 1 gets the same data: loop 4 written to index 5.
					assertArrayEquals(new int[] { 3, 5, 4 }, m.data);
				}
				assertEquals(1, ch2.get(0).getChannel());
				assertEquals(3, ch2.get(0).id);
				// Loop 4 is taken on this channel, so c gets loop 1, the first free one.
				assertArrayEquals(new int[] { 3, 5, 1 }, ch2.get(0).data);
			}
		});
	}

	/**
	 * A sync queues a regroup that moves a node of the network view to the row of its host id; a
	 * reset queues the clearing of the node list and the cells.
	 */
	@Test
	public void syncAndResetCommandsReachTheTimer() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// Graph 2 of the frame is a GenericNetworkView, where a node's row follows its id.
				GenericNetworkView view = (GenericNetworkView) nvf.getGraphs()[2].getGraphLayoutCache();
				AnalogNode an = new AnalogNode(mc.getChannel(0), 2, new int[8]);
				an.setHId(5);
				// The discovery only queues a visual command; the timer tick below applies it and
				// records the node in the event list.
				view.discoveredNode(an, mc);
				nvf.timerActionPerformed();
				assertEquals(1, nvf.getNodeEventList().size());
				AnalogGraphCell cell = (AnalogGraphCell) view.getCells(false, true, false, false)[0];
				// Rows are 225 high: id 2 places the cell at y 450 before the sync, and host id 5
				// places it at 1125 after it.
				assertEquals(2 * 225, GraphConstants.getBounds(cell.getAttributes()).getY(), 0);

				// syncFinished queues the regroup; it takes effect only on the next tick.
				nvf.syncFinished();
				nvf.timerActionPerformed();
				assertEquals(5 * 225, GraphConstants.getBounds(cell.getAttributes()).getY(), 0);

				// The reset is queued too; after the tick the node list, the view's cells and the
				// visual queue are all empty.
				view.networkModelReset(0);
				nvf.timerActionPerformed();
				assertEquals(0, nvf.getNodeEventList().size());
				assertEquals(0, view.getCells(true, true, true, true).length);
				assertTrue(view.getVisualQueue().isEmpty());
			}
		});
	}
}
