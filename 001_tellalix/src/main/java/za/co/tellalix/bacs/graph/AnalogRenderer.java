/*
 * Renders graph cells whose model value is an AnalogNode and reuses the layout and attribute
 * handling of TempRenderer. The constructor puts an empty panel that stretches into the second
 * grid row of the panel from getExpanPanel. getRendererComponent installs attributes only for
 * AnalogNode values, then returns this one shared component.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;

import za.co.tellalix.bacs.net.AnalogNode;

public class AnalogRenderer extends TempRenderer {

	private JPanel panel = null;
	/**
	 * Constructor
	 */
	public AnalogRenderer() {
        setPreferredSize(new Dimension(200, 200));
        
        // The panel must use a grid-bag layout before the constraints below can place the spacer.
        this.getExpanPanel().setLayout(new GridBagLayout());
        this.getNameLabel().setText(Messages.getString("AnalogRenderer.0")); //$NON-NLS-1$

        // Add some space
        panel = new JPanel();

        // The spacer sits in row 1, spans four columns and has weights of 1 in both directions, so
        // it takes up all the spare space in the panel.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridx = 0;
        this.getExpanPanel().add(panel, gridBagConstraints);
	}
	
	/**
	 * Sets the component to the new value
	 */
	public Component getRendererComponent(JGraph graph, CellView view, boolean sel, boolean focus, boolean preview) {
		Object value = graph.getModel().getValue(view.getCell());
		// Any other value installs nothing, so the shared component keeps whatever state the last
		// AnalogNode drawn left on it.
		if (value instanceof AnalogNode) {
			// Install the attributes
			installAttributes(value, graph, view, sel, focus, preview);			
		}
		return this;
	}

	/**
	 * @see
	 * za.co.tellalix.bacs.graph.TempRenderer#installAttributes(java.lang.Object,
	 * org.jgraph.JGraph, org.jgraph.graph.CellView, boolean, boolean, boolean)
	 */
	@Override
	public void installAttributes(Object value, JGraph graph, CellView view,
			boolean sel, boolean focus, boolean preview) {
		super.installAttributes(value, graph, view, sel, focus, preview);
	}
}
