/*
 * Small dialog that lists zone numbers 1 to 60 and marks, by selection, those used by zone edges
 * in a graph, for either the offline project or the live network. initZones fills the list once in
 * the constructor, updateZones maps each ZoneEdge number to its list entry, and a right-click
 * prompts for a zone number and zooms the project view to that zone's master node. Closing the
 * window hides it and clears the toggle button on the owning NetworkViewFrame so the two stay in
 * step.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

import org.jgraph.JGraph;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.net.Node;

public class ZonesUsed extends JDialog {
	private JList zoneslist;
	private DefaultListModel zonesListModel;
	private NetworkViewFrame nvframe;
	/**
	 * True for the offline project: it picks the title and decides whether zooming uses the
	 * offline or online diffuser.
	 */
	private boolean boffline;


	public ZonesUsed(Frame frame, NetworkViewFrame nview, boolean b, boolean boff) {
		super(frame,b);
		boffline = boff;
		nvframe = nview;
		this.setName(Messages.getString("ZonesUsed.0"));//$NON-NLS-1$
		if (boff)
			setTitle(Messages.getString("ZonesUsed.1"));//$NON-NLS-1$
		else
			setTitle(Messages.getString("ZonesUsed.2"));//$NON-NLS-1$

		setBounds(100, 100, 139, 229);
		setResizable(false);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		
		zonesListModel = new DefaultListModel();
		zoneslist = new JList();
		zoneslist.setVisibleRowCount(10);
		zoneslist.setLayoutOrientation(JList.VERTICAL_WRAP);
		zoneslist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The list is disabled so it acts as a display; its selection is set by updateZones.
		zoneslist.setEnabled(false);
		zoneslist.setModel(zonesListModel);
		zoneslist.addMouseListener(new PopupListener());
		panel.add(zoneslist,BorderLayout.CENTER);
		
		
		initZones();
		pack();
	}
	public void initZones()
	{
		String svalue;
		for (int i = 1;i< 61;i++)
		{
			// Single-digit numbers get an extra space so the entries line up, e.g. zone 5 becomes
			// "  5 " and zone 12 " 12 "; list index i-1 holds zone i.
			if (i < 10)
				svalue = " "; //$NON-NLS-1$
			else
				svalue = ""; //$NON-NLS-1$
			zonesListModel.addElement(" " + svalue + i +" "); //$NON-NLS-1$ //$NON-NLS-2$

		}

	}
	public void updateZones(JGraph graph)
	{
		// Selection is rebuilt from scratch on each call; zone n selects index n-1, so zone 3
		// marks the third entry, and numbers of 0 or below are skipped.
		zoneslist.clearSelection();
		int zn;
		for (Object gcell:graph.getRoots() )
		{
			if (gcell instanceof ZoneEdge)
			{
				ZoneEdge edge = (ZoneEdge) gcell;
				zn = edge.getNumber();
				if (zn > 0)
					zoneslist.addSelectionInterval(zn-1,zn-1);
			}
		}
	}	
	@Override
	protected void processWindowEvent(WindowEvent e) 
	{
	    if (e.getID() == WindowEvent.WINDOW_CLOSING) 
	    {
	    	// Only WINDOW_CLOSING is acted on; the dialog is hidden instead of disposed so it can
	    	// be shown again.
	    	nvframe.setZtToggleButton(false);          
	    	setVisible(false);
	    }
	    
	}
	class PopupListener extends MouseAdapter {

        @Override
		public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }
        @Override
		public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }
        private void maybeShowPopup(MouseEvent e) {
            // network state 4: zone lookup is only offered in this state or for the offline project
            if (e.isPopupTrigger() && (boffline || (Main.getNetworkModel().getCurrentMasterController().getNetworkState() == 4))) {
                JPopupMenu popup = new JPopupMenu();

               
    			if (e.getSource() instanceof JList)
    			{
    				
        				// Each popup trigger opens a modal input prompt; cancelling returns null
        				// and nothing else happens.
        				String szone = JOptionPane.showInputDialog(nvframe, Messages.getString("ZonesUsed.7"), Messages.getString("ZonesUsed.8"), JOptionPane.PLAIN_MESSAGE);//$NON-NLS-1$ //$NON-NLS-2$
        				if (szone != null)
        				{
        					try{
        						// parseInt does not trim, so " 7" goes to the format warning while
        						// "7" passes; "0" or "61" fall outside 1 to 60 and get the range
        						// warning.
        						int nzone = Integer.parseInt(szone);
        						if (nzone > 0 && nzone < 61)
        						{
        							// When findZoneMaster returns null a separate warning is shown
        							// instead of zooming.
        							Node node = nvframe.findZoneMaster(nzone, 0);
        							if (node != null)
        							{
        								if (boffline)
        									Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
        								else
        									Main.getProjectHandler().zoomOnlineDiffuser(node, 0);
        							}
        							else
        								JOptionPane.showMessageDialog(nvframe, Messages.getString("ZonesUsed.9"), Messages.getString("ZonesUsed.10"), JOptionPane.WARNING_MESSAGE);					//$NON-NLS-1$ //$NON-NLS-2$
        						}
        						else
        								JOptionPane.showMessageDialog(nvframe, Messages.getString("ZonesUsed.11"), Messages.getString("ZonesUsed.12"), JOptionPane.WARNING_MESSAGE);					//$NON-NLS-1$ //$NON-NLS-2$
        					}catch(NumberFormatException e2) {
        						JOptionPane.showMessageDialog(nvframe, Messages.getString("ZonesUsed.13"), Messages.getString("ZonesUsed.14"), JOptionPane.WARNING_MESSAGE);					//$NON-NLS-1$ //$NON-NLS-2$
        					}
        				}
    			}
                popup.show(e.getComponent(),
                           e.getX(), e.getY());
            }
        }
    }
}
