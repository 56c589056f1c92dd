package za.co.tellalix.bacs.graph;

import ca.odell.glazedlists.CompositeList;
import ca.odell.glazedlists.EventList;

import java.awt.geom.Rectangle2D;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingUtilities;

import org.jgraph.graph.CellViewFactory;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NetworkModelObserver;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.Zone;

/**
 * Layout cache that also keeps per-type node lists and a bounded queue of visual commands.
 * Observer callbacks mostly just enqueue work.
 */
public class GenericNetworkView extends GraphLayoutCache implements NetworkModelObserver
{
	private transient EventList<Node>	analogNodes;
	private transient EventList<Node>	interfNodes;
	private transient EventList<Node>	wallNodes;
	private transient EventList<Node>	flowNodes;
	private transient CompositeList<Node>includedNodes;

	public EventList<Node> getAnalogNodes()
	{
		return analogNodes;
	}

	public EventList<Node> getInterfNodes()
	{
		return interfNodes;
	}

	public EventList<Node> getWallNodes()
	{
		return wallNodes;
	}

	public EventList<Node> getFlowNodes()
	{
		return flowNodes;
	}

	public CompositeList<Node> getAllNodes()
	{
		return includedNodes;
	}

    public GenericNetworkView(GraphModel model, CellViewFactory factory, boolean partial)
	{
		super(model, factory, partial);
		
		// one composite view over the four per-type lists, which share its publisher and lock
		includedNodes = new CompositeList<Node>();
		analogNodes = includedNodes.createMemberList();
		interfNodes = includedNodes.createMemberList();
		wallNodes = includedNodes.createMemberList();
		flowNodes = includedNodes.createMemberList();
		includedNodes.addMemberList(analogNodes);
		includedNodes.addMemberList(interfNodes);
		includedNodes.addMemberList(wallNodes);
		includedNodes.addMemberList(flowNodes);
	}

	/**
	 * Calculate the bounds of a Node.
	 * @param pNode
	 * @return the bounds, placed by channel, node id and node type
	 */
	public static Rectangle2D getBounds(Node pNode)
	{
		// Column from type code: 10→0, 8→1, 7→2, 12→3, anything else→99. Pixel x = col*200 +
		// (col+1)*50, so column 2 gives 550 and column 99 gives 24800. Each channel band is 15*200
		// + 3000/8 + 200 = 3575 high, and each node id adds 225. For example, channel 1, id 3
		// gives y = 4250.
		int h = 200;
		int w = 200;
		int x = 0, y = 0;

		switch (pNode.getTypeCode())
		{
			case 7	:
				x = 2;
				break;
			case 8	:
				x = 1;
				break;
			case 10:
				x = 0;
				break;
			case 12 :
				x = 3;
				break;
			default:
				x = 99;
				break;
		}
		y = pNode.getChannelId() * (15 * h + 15*h / 8 + 200) + pNode.getId() * h + pNode.getId() * (h / 8);
		// calc x shift
		x = x*w + (x+1) * (w/4);

		Rectangle2D bounds = new Rectangle2D.Double(x, y, w, h);
		return bounds;
	}

	/* (non-Javadoc)
	 * @see za.co.tellalix.bacs.net.NetworkModelObserver#networkModelReset(int)
	 */
	public synchronized void networkModelReset(int channel)
	{
		// queue the node list reset, and clear the cells in the Swing thread
		visualQueue.offer(new VisualCmd(VisualCmd.Command.RESET_NODELIST_CELLS));
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				remove(getCells(true,true,true,true));
			}
		});
	}

	/**
	 * Clear all node lists under the composite list's write lock.
	 */
	public void resetNodelist()
	{
		// The clear runs under the composite's write lock, so readers through the composite never
		// see a half-cleared set.
		includedNodes.getReadWriteLock().writeLock().lock();
		try {
			includedNodes.clear();
			analogNodes.clear();
			interfNodes.clear();
			wallNodes.clear();
			flowNodes.clear();
		} finally {
			includedNodes.getReadWriteLock().writeLock().unlock();
		}
	}

	/**
	 * Register an added Master Controller. Reset to make sure we have a clear screen.
	 * @param pMc
	 */
	public synchronized void registeredMasterController(MasterController pMc)
	{
		// MAX_VALUE is passed as the channel. The reset clears the whole view either way.
		networkModelReset(Integer.MAX_VALUE);
	}

	/**
	 * Reset the network model ==> clear the view. 
	 */
	public synchronized void removedMasterController(MasterController pMc)
	{
		networkModelReset(Integer.MAX_VALUE);
	}
	
	/**
	 * Given a node, find the corresponding GraphCell in the view.
	 * @param pNode Node to search
	 * @return A GraphCell coresponding to pNode, or null if there isn't one.
	 */
	protected Object getGraphCellForNode(Node pNode)
	{
		// Looks at vertices only. Each vertex must be a NodeGraphCell holding a Node, or the casts
		// throw. The first match wins.
		Object[] cells = this.getCells(false, true, false, false);
		for (int k = 0; k < cells.length; k++)
		{
			NodeGraphCell n = (NodeGraphCell) cells[k];

			Node n1 = (Node) n.getUserObject();
			if (n1.match(pNode))
			{
				return cells[k];
			}
		}
		return null;
	}
	/**
	 * Queue the discovered node for the view. 
	 * @param pNode Node to process
	 * @param mc MasterController holding pNode
	 */
	public synchronized void discoveredNode(Node pNode, MasterController mc)
	{
		visualQueue.offer(new VisualCmd(pNode));
	} //discoverNode

	/** NOOP
	 *
	 * @see za.co.tellalix.bacs.net.NetworkModelObserver#updatedGroup(za.co.tellalix.bacs.net.NodeGroup, za.co.tellalix.bacs.net.MasterController)
	 */
	public synchronized void updatedGroup(NodeGroup pNg, MasterController mc) { }
	
	/** NOOP
	 * 
	 * @see za.co.tellalix.bacs.net.NetworkModelObserver#updatedLoop(za.co.tellalix.bacs.net.Loop, za.co.tellalix.bacs.net.MasterController)
	 */
	public synchronized void updatedLoop(Loop pLoop, MasterController mc) { }
	
	/** NOOP
	 * 
	 * @see za.co.tellalix.bacs.net.NetworkModelObserver#updatedZone(za.co.tellalix.bacs.net.Zone, za.co.tellalix.bacs.net.MasterController)
	 */
	public synchronized void updatedZone(Zone pZone, MasterController mc) { }
	
	/** NOOP */
	public synchronized void StructureChange() { }

	/** @return a composite event list with nodes of all kinds.
	 * this can be used to set registed listeners*/
	public EventList<Node> getNodeEventList()
	{
		return includedNodes;
	}

	/** queues the given pass
	 *
	 * @see za.co.tellalix.bacs.net.NetworkModelObserver#syncDone(int, za.co.tellalix.bacs.net.MasterController)
	 */
	public void syncDone(int pass, MasterController mc)
	{
		// A positive pass counts as success. Zero or a negative pass counts as failure.
		visualQueue.offer(new VisualCmd(VisualCmd.Command.DONE, (pass > 0) ? true : false));
	}

	public void saveDone(boolean pass, MasterController mc)
	{
		visualQueue.offer(new VisualCmd(VisualCmd.Command.DONE, pass));
	}

	public ArrayBlockingQueue<VisualCmd> getVisualQueue()
	{
		return visualQueue;
	}

	private transient ArrayBlockingQueue<VisualCmd> visualQueue;

	{
	// The instance initializer runs during construction, so the queue exists before any observer
	// callback can use it.
	visualQueue = new ArrayBlockingQueue<VisualCmd>(255);
	}
}
