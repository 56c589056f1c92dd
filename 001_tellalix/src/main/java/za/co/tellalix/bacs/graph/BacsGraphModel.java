package za.co.tellalix.bacs.graph;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;

/**
 * This is the model for the graph. It controls if nodes can
 * be connected.
 */
public class BacsGraphModel extends DefaultGraphModel {

	/**
	 * Constructor
	 * @param roots
	 * @param attributes
	 */
	public BacsGraphModel(List roots, AttributeMap attributes) {
		super(roots, attributes);
	}

	/* (non-Javadoc)
	 * @see org.jgraph.graph.DefaultGraphModel#acceptsSource(java.lang.Object, java.lang.Object)
	 */
	public boolean acceptsSource(Object edge, Object port) {
		// Source and target ends follow the same rule.
		return acceptEdge(edge, port);
	}

	/**
	 * Checks to see that the connection is valid.
	 * @param edge
	 * @param port
	 * @return
	 */
	private boolean acceptEdge(Object edge, Object port) {
		boolean accept = false;
		// Every edge in this model must be a ZoneEdge, or the cast throws.
		ZoneEdge zedge = (ZoneEdge)edge;
		int znum = zedge.getNumber();
		// A zero edge is allowed on both sides
		if (znum == 0)
			return true;
		// Every port must be a DefaultPort, or the cast throws.
		DefaultPort dport = (DefaultPort)port;
		Set edges = dport.getEdges();
		// Check that the port has at most one edge
		if (edges.size() > 1)
			return false;
		// Check that it is connected to an edge of the same number
		// or a zero edge
		Iterator iter = edges.iterator();
		// With at most one edge the loop decides on that edge alone. A port with no edges leaves
		// accept false, so a nonzero edge is refused. For example, edge 3 is accepted on a port
		// holding edge 3 or 0 and refused on one holding edge 5.
		while (iter.hasNext()) {
			ZoneEdge pze = (ZoneEdge)iter.next();
			int pnum = pze.getNumber();
			if (pnum == znum || pnum == 0)
				accept = true;
			else
				accept = false;
		}
		return accept;
	}
	
	/* (non-Javadoc)
	 * @see org.jgraph.graph.DefaultGraphModel#acceptsTarget(java.lang.Object, java.lang.Object)
	 */
	public boolean acceptsTarget(Object edge, Object port) {
		// Same rule as acceptsSource.
		return acceptEdge(edge, port);
	}
}
