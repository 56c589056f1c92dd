/*
 * Draws a graph cell through a Swing panel. installAttributes copies the cell's opacity and
 * background into the panel and records whether the cell is selected and the graph's highlight
 * colour. paint then draws the panel and, for a selected cell, a two-pixel outline. The fields
 * hold the state of the last cell installed, so a renderer must be installed again for each cell
 * before it paints.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;

/**
 * Base of the node renderers that draw a cell with a Swing panel. A subclass returns itself from
 * getRendererComponent and fills its fields from the cell's value in installAttributes, after
 * calling this one, which applies the generic cell attributes and remembers the selection, so
 * that paint outlines a selected cell.
 */
public abstract class JPanelRenderer extends JPanel implements CellViewRenderer {

	/**
	 * Background used when the cell sets none
	 */
	protected transient Color defaultBackground = UIManager.getColor("Panel.background"); //$NON-NLS-1$

	/**
	 * Colour of the outline of a selected cell, taken from the graph
	 */
	protected transient Color highlightColor;

	/**
	 * Whether the cell last installed is selected
	 */
	protected transient boolean selected;

	/**
	 * Installs the attributes of the cell's view that every panel renderer shares: opacity,
	 * background and the selection state.
	 *
	 * @param value the value of the cell to be rendered.
	 * @param graph the graph that defines the rendering hints.
	 * @param view the cell view contain the renderer.
	 * @param sel whether or not the cell is selected.
	 * @param focus whether or not the cell has the focus.
	 * @param preview wether or not the cell is being previewed.
	 */
	public void installAttributes(Object value, JGraph graph, CellView view,
			boolean sel, boolean focus, boolean preview) {
		// This is the view's full attribute map, read again for every cell so that nothing carries
		// over from the previous one.
		Map attributes = view.getAllAttributes();
		setOpaque(GraphConstants.isOpaque(attributes));
		Color background = GraphConstants.getBackground(attributes);
		// When neither map sets a background, the Look and Feel's panel colour is used, so a
		// reused renderer never keeps the last cell's colour.
		setBackground((background != null) ? background : defaultBackground);
		// One renderer paints every cell of its view, so the selection is set again for each.
		selected = sel;
		// The colour is read from the graph for every cell; if it is null, paint draws no outline
		// even for a selected cell.
		highlightColor = graph.getHighlightColor();
	}

	/**
	 * Paints the panel and, when the cell is selected, an outline in the graph's highlight colour.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (selected && highlightColor != null) {
			g.setColor(highlightColor);
			// Two nested rectangles make an outline two pixels wide inside the panel; a 100 by 40
			// panel gets (0,0,99,39) and (1,1,97,37).
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
		}
	}
}
