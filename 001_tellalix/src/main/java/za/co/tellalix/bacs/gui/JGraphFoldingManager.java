/*
 * Toggles group folding on a left mouse release. The click is mapped into graph coordinates and
 * the topmost root view under it is found. The group is expanded or collapsed, and the event
 * consumed, only when that view's renderer is a DiffuserRenderer reporting a hit on the fold
 * handle.
 */
package za.co.tellalix.bacs.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.graph.DiffuserRenderer;

/**
 * Mouse listener for a graph that folds and unfolds group cells: a click on the handle in the
 * top left corner of a group collapses an expanded group and expands a collapsed one.
 */
public class JGraphFoldingManager extends MouseAdapter {

	@Override
	public void mouseReleased(MouseEvent e) {
		// An event that another listener has already consumed is left alone.
		if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e) || !(e.getSource() instanceof JGraph))
			return;
		JGraph graph = (JGraph) e.getSource();
		GraphLayoutCache cache = graph.getGraphLayoutCache();
		// fromScreen undoes the graph's scale, so the point can be compared with the views'
		// bounds.
		Point2D pt = graph.fromScreen(new Point2D.Double(e.getX(), e.getY()));

		CellView[] views = cache.getRoots();
		// the top most view first
		for (int i = views.length - 1; i >= 0; i--) {
			CellView view = views[i];
			Rectangle2D bounds = view.getBounds();
			if (bounds == null || !bounds.contains(pt))
				continue;
			// Asking for the renderer installs this view into it, so inHitRegion tests this cell,
			// with the point made relative to the cell's top left corner.
			Component renderer = view.getRendererComponent(graph, false, false, false);
			if (renderer instanceof DiffuserRenderer
					&& ((DiffuserRenderer) renderer).inHitRegion(new Point2D.Double(pt.getX() - bounds.getX(), pt.getY() - bounds.getY()))) {
				// A leaf view is a collapsed group; once it is expanded, its children are brought
				// to the front so they draw over the group.
				if (view.isLeaf()) {
					cache.expand(new Object[] { view.getCell() });
					cache.toFront(view.getChildViews());
				} else {
					cache.collapse(new Object[] { view.getCell() });
				}
				e.consume();
				return;
			}
		}
	}
}
