package za.co.tellalix.bacs.gui;

import ca.odell.glazedlists.EventList;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.VisualCmd;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.ZoneTableSerialized;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Internal frame showing the network as three graph tabs. It keeps the edit, save, verify and
 * search buttons in step with the master controller's network state.
 */
@SuppressWarnings("serial")
public class NetworkViewFrame extends JInternalFrame
{
	// graphs
	private DefaultGraphModel[] gGraphModels;

	/**
	 * Indexed 0 to 2; the methods below assume all three views exist.
	 */
	private GenericNetworkView[] gGraphViews;

	private JGraph[] gGraphs;  

	private JTabbedPane gTabPane;
	private GraphChanges project; 

	// zone dialog
	private ZonesUsed zonesdlg;

	/**
	 * Must be a valid index into gGraphModels, or getEditingModel throws.
	 */
	private int editingIndex;

	private JButton editButton;
	private JButton saveButton;
	private JButton verifyButton;

	private JButton searchButton;

	// zone/channel toggle buttons
	private JToggleButton ztToggleButton;
	private JToggleButton ch1ToggleButton;
	private JToggleButton ch2ToggleButton;
	private JToggleButton ch3ToggleButton;
	private JToggleButton ch4ToggleButton;

	public void syncFinished()
	{
		DevLog.logApp("zonetable after sync finished");
		DevLog.logApp("__________________________________");
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();

		Vector<Zone> zoneTable = mc.getGZones();
		for(int i=0; i<zoneTable.size(); i++)
		{
			Zone zone = zoneTable.get(i);                    // take each zone in turn
			DevLog.logApp(zoneTable.get(i).toString());
			for(int j=0; j<zone.getGLoops().size(); j++)
			{
				DevLog.logApp("Channel: "+((Loop)zone.getGLoops().get(j)).getLoopId());
				DevLog.logApp("Loop ng size "+((Loop)zone.getGLoops().get(j)).getNumGroups(j));
				for(int k=0; k<((Loop)zone.getGLoops().get(j)).getNumGroups(0);k++)
				{
					NodeGroup ng = ((Loop)zone.getGLoops().get(j)).getNodeGroupIdx(k);  // take each nodegroup in each loop in the zone
					if(ng != null)
					{
						DevLog.logApp("ng serial: "+ng.getInterfaceNode().getSerialNo());
						DevLog.logApp("ng lpid"+ng.getZoneLoop());
					}
				}
			}
		}
		DevLog.logApp("---------------------------------");
		// Each of the three views regroups its cells by zone from its own queue.
		gGraphViews[0].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));
		gGraphViews[1].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));
		gGraphViews[2].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));

		setButtons(Main.getNetworkModel().getCurrentMasterController().getNetworkState());

		zonesdlg.updateZones(getGraphs()[0]);
	}

	/** 
     * Refreshes the views and stores the network and zone table in the project after a save.
     */
    public void saveFinished(MasterController mc)
    {
    	DevLog.logApp("zonetable after save finished");
    	DevLog.logApp("__________________________________");
        
        Vector<Zone> zoneTable = mc.getGZones();           // The table of zones
    	for(int i=0; i<zoneTable.size(); i++)
		{
			Zone zone = zoneTable.get(i);                    // take each zone in turn
			DevLog.logApp(zoneTable.get(i).toString());
			for(int j=0; j<zone.getGLoops().size(); j++)
			{
				DevLog.logApp("Channel: "+((Loop)zone.getGLoops().get(j)).getLoopId());
				DevLog.logApp("Loop ng size "+((Loop)zone.getGLoops().get(j)).getNumGroups(j));
				for(int k=0; k<((Loop)zone.getGLoops().get(j)).getNumGroups(0);k++)
				{
					NodeGroup ng = ((Loop)zone.getGLoops().get(j)).getNodeGroupIdx(k);  // take each nodegroup in each loop in the zone
					if(ng != null)
					{
						DevLog.logApp("ng serial: "+ng.getInterfaceNode().getSerialNo());
						DevLog.logApp("ng lpid"+ng.getZoneLoop());
					}
				}
			}
		}
		DevLog.logApp("---------------------------------");
		gGraphViews[0].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));
		gGraphViews[1].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));
		gGraphViews[2].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.GROUP_ZONE));

		if(mc.isRoutingSupported())                            // also update the routing when supported
		{
			// Only the second view shows routing, so only it gets the routing update.
			gGraphViews[1].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.UPDATE_RT));
		}

		project.setSaveObj((NetworkSerialized)Main.getNetworkModel().createSerializable());  // save the network to the current project

		// An empty zone table is not stored, so the zones already held by the project stay as they
		// were.
		if(zoneTable.size() > 0)
		{
			ZoneTableSerialized zts = new ZoneTableSerialized();
			zts.setZoneTable(zoneTable);
			project.setSerializedZones(zts);
		}

		// Runs after both setSaveObj and setSerializedZones, so the project update sees the
		// network and zones just stored.
		Main.getProjectHandler().updateProject();

		setButtons(Main.getNetworkModel().getCurrentMasterController().getNetworkState());  // after a save need to set the buttons to reflect this change
		zonesdlg.updateZones(getGraphs()[0]);

    }

    /**
     * When set, state 2 leaves the second graph editable.
     */
    private boolean boffline = false;
    private JToggleButton offlrtgToggleButton;
    
    /**
     * State -2 to 1, 3, 5 and 7 disable all four buttons; 4 enables edit, verify and search; 6
     * enables only save.
     */
    protected void setButtons(int networkState)
    {
    	switch (networkState)
    	{
    		case -2:
    		case -1:
    		case 0:
    		case 1:
    		{
    			editButton.setEnabled(false);
    			saveButton.setEnabled(false);
    			verifyButton.setEnabled(false);

    			searchButton.setEnabled(false);
    			break;
    		}
    		case 2:
    		{
    			editButton.setEnabled(false);
    			saveButton.setEnabled(false);
    			verifyButton.setEnabled(false);

    			searchButton.setEnabled(false);
  
                // In state 2 the first graph is also locked against editing and moving, not just
                // the buttons.
                gGraphs[0].setEditable(false);
                gGraphs[0].setMoveable(false);
                gGraphs[0].setPortsVisible(false);

                if(!boffline)         // the second graph is locked as well unless offline
                {
	                gGraphs[1].setEditable(false);
	                gGraphs[1].setMoveable(false);
	                gGraphs[1].setPortsVisible(false);                	
                }
                break;
    		}
    		case 3:
    		case 5:
    		{
    			editButton.setEnabled(false);
    			saveButton.setEnabled(false);
    			verifyButton.setEnabled(false);
    			searchButton.setEnabled(false);
    			break;
    		}
    		case 4:
    		{
    			editButton.setEnabled(true);
    			saveButton.setEnabled(false);
    			verifyButton.setEnabled(true);

    			searchButton.setEnabled(true);

    			// Only enabled when offline projects are on and the button is on screen.
    			if(Main.getProperties().isOfflinePrjEnabled())
    			{
    				if(offlrtgToggleButton.isShowing())
    				{
    					offlrtgToggleButton.setEnabled(true);
    				}	
    			}

    			break;
    		}
			// Only edit and save are set here; verify, search and the offline routing button keep
			// whatever state they had before.
			case 6:
			{
				editButton.setEnabled(false);
				saveButton.setEnabled(true);
    			if(Main.getProperties().isOfflinePrjEnabled() && offlrtgToggleButton.isShowing())
    			{
    				offlrtgToggleButton.setEnabled(false);
    			}				
				break; 
			}
    		case 7:
    		{
    			editButton.setEnabled(false);
    			saveButton.setEnabled(false);
    			verifyButton.setEnabled(false);

    			searchButton.setEnabled(false);
    			break;
    		}
    		// Any state outside -2 to 7 is treated as a programming error and throws instead of
    		// leaving the buttons as they were.
    		default:
    		{
    			throw new IllegalStateException("setButtons illegalstate " + networkState);
    		}
    	}
    }

	public int getEditingIndex()
	{
		return editingIndex;
	}

	public void setGrid(boolean bEnable)
	{
		gGraphs[0].setGridVisible(bEnable);
	}

	/**
     * @return Returns the editingModel.
     */
	public DefaultGraphModel getEditingModel()
	{
		return gGraphModels[editingIndex];
	}
	
	public EventList<Node> getNodeEventList()
	{
		return gGraphViews[2].getNodeEventList();
	}
	
	public void resetNodelist()
	{
		gGraphViews[2].resetNodelist();
	}

	/**
     * Allows export of the graph as an image.
     * 
     * @param sfilename
     * @param idx
     */
    public void saveviewjpg(String sfilename, int idx)
    {
		OutputStream out = null;
		try
		{
			// The tab is selected and zoomed first so the image reflects the current view of that
			// graph.
			gTabPane.setSelectedIndex(idx);                // select the requested tab
			zoombutton_actionPerformed(null);
			Color bg = null;
			bg = gGraphs[idx].getBackground();   
			
			// The 50 is passed to JGraph as the inset around the graph. A null image writes
			// nothing and creates no file.
			BufferedImage img = gGraphs[idx].getImage(bg, 50 );  // generate the grid image

			if(img != null)
			{
				// The file is opened only after an image exists.
				out = new FileOutputStream(sfilename);
				try
				{
					ImageIO.write(img, "jpg", out); //$NON-NLS-1$
					out.flush();
					out.close();
				}
				catch (IOException e){}
			}
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
    }

    protected void offlrtgToggleButton_ActionPerformed(ActionEvent e) 
    {
        if(Main.getNetworkModel().getCurrentMasterController().getNetworkState() == 4)
        {
			// Stays disabled until setButtons sees state 4 again, so a second press cannot queue
			// another edit and save.
			offlrtgToggleButton.setEnabled(false);        // prevent repeat pushes
			Main.getProperties().setOfflineRtg(offlrtgToggleButton.isSelected());  // update the properties
			Main.saveProperties();

			// Both runnables are queued on the event thread and run in the order posted, so edit
			// mode is always entered before the save starts.
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					editButton_actionPerformed(null);   // put into edit mode
				}
			});

			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					saveButton_actionPerformed(null);  // perform a save
				}
			});       
        }
        else
        {
        	// Swing has already flipped the selection when this runs, so outside state 4 it is
        	// flipped back to match the stored setting.
        	offlrtgToggleButton.setSelected(!offlrtgToggleButton.isSelected());  // revert toggle
        }
    }
    
    /**
     * Same edit then save sequence as the offline routing toggle, without changing the properties;
     * outside state 4 it does nothing.
     */
    public void updateZoneRouting()
    {
        MasterController mc = Main.getNetworkModel().getCurrentMasterController();
        int netstate = mc.getNetworkState();

        if(netstate == 4)
        {
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					editButton_actionPerformed(null);   // put into edit mode
				}
			});

			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					saveButton_actionPerformed(null);  // perform a save 
				}
			}); 
        }
    }

	protected void ztToggleButton_ActionPerformed(ActionEvent e)
	{
		Point loc = (Point)Main.getActiveFrame().getLocation();

		// Centres the dialog on this frame, offset by the active frame's location; for example a
		// 600 wide frame and a 200 wide dialog give x = 200 + loc.x.
		zonesdlg.setLocation( (int)(getWidth() / 2) - (int)(zonesdlg.getWidth() / 2) + (int)loc.x, (int)(getHeight() / 2) - (int)(zonesdlg.getHeight() / 2) +(int)loc.y);

		zonesdlg.updateZones(getGraphs()[0]);
		// Dialog visibility follows the toggle, so unselecting it hides the dialog.
		zonesdlg.setVisible(ztToggleButton.isSelected());
	}

	protected void chToggleButton_ActionPerformed(ActionEvent e)
	{
		boolean bset = false;
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if(mc != null)
		{
			// Channel toggles are ignored entirely in network state 5.
			if(mc.getNetmodel().getCurrentMasterController().getNetworkState() != 5)
			{
				// Only channels 0 to 3 have a toggle button; a connector reporting more channels
				// leaves the extra ones unchanged.
				for(int k=0; k< mc.getConnector().getChanelCount();k++)
				{
					switch(k)
					{
						case 0:
						{		
							bset = ch1ToggleButton.isSelected();
							if(Main.getProperties().isProjectChannelsActive())
							{
								Main.getProjectHandler().getProject().setActiveChannelState(0, bset);
							}
							mc.getChannel(k).setState(bset);
							break;
						}
						case 1:
						{
							bset = ch2ToggleButton.isSelected();
							if(Main.getProperties().isProjectChannelsActive())
							{
								Main.getProjectHandler().getProject().setActiveChannelState(1, bset);
							}
							mc.getChannel(k).setState(bset);
							break;
						}
						case 2:
						{
							bset = ch3ToggleButton.isSelected();
							if(Main.getProperties().isProjectChannelsActive())
							{
								Main.getProjectHandler().getProject().setActiveChannelState(2, bset);
							}
							mc.getChannel(k).setState(bset);
							break;
						}
						case 3:
						{
							bset = ch4ToggleButton.isSelected();
							if(Main.getProperties().isProjectChannelsActive())
							{
								Main.getProjectHandler().getProject().setActiveChannelState(3, bset);
							}
							mc.getChannel(k).setState(bset);
							break;
						}

					}
				}	
				// The project is updated once after all channels are set, not once per channel.
				if(Main.getProperties().isProjectChannelsActive())
				{
					Main.getProjectHandler().updateProject();
				}
			}
		}
	}

	/**
	 * Ids outside 0 to 3 are ignored.
	 */
	public void setChButton(int chId, boolean btogglestate)
	{
		if(chId == 0)
		{
			ch1ToggleButton.setSelected(btogglestate);
		}	
		else if(chId == 1)
		{
			ch2ToggleButton.setSelected(btogglestate);
		}
		else if(chId == 2)
		{
			ch3ToggleButton.setSelected(btogglestate);
		}
		else if(chId == 3)
		{
			ch4ToggleButton.setSelected(btogglestate);
		}
	}

	/**
	 * Ids outside 0 to 3 report false.
	 */
	public boolean isChActive(int chId)         // queries the state of the buttons in the GUI
	{
		if(chId == 0)
		{
			return ch1ToggleButton.isSelected();
		}
		else
		{
			if(chId == 1)
			{
				return ch2ToggleButton.isSelected();
			}
			else if(chId == 2)
			{
				return ch3ToggleButton.isSelected();
			}
			else
			{
				if(chId == 3)
				{
					return ch4ToggleButton.isSelected();
				}
				else 
					return false;
			}
		}
	}

	/**
	 * True only if a selected channel exists on the connector and holds at least one node; with no
	 * master controller it is false.
	 */
	public boolean isAnyChActive()
	{
		Vector<Node> nodes = null;
		boolean bselected = false;
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if(mc != null)
		{
			if(ch1ToggleButton.isSelected())
			{  // only count channels the connector actually has
				if(mc.getConnector().getChanelCount() >=1)
				{
					nodes = mc.getChannel(0).getAllNodes();
					if(nodes.size()>0) 
						bselected = true;
				}	
			}
			if(ch2ToggleButton.isSelected())
			{
				if(mc.getConnector().getChanelCount() >=2)
				{
					nodes = mc.getChannel(1).getAllNodes();
					if(nodes.size()>0)
						bselected = true;
				}	
			}
			if(ch3ToggleButton.isSelected())
			{
				if(mc.getConnector().getChanelCount() >= 3)
				{
					nodes = mc.getChannel(2).getAllNodes();
					if(nodes.size()>0)
						bselected = true;
				}		
			}
			if(ch4ToggleButton.isSelected())
			{
				if(mc.getConnector().getChanelCount() >= 4)
				{
					nodes = mc.getChannel(3).getAllNodes();
					if(nodes.size()>0) bselected = true;
				}		
			}	
		}
		return bselected;
	}

	public void setSelectedDiffuserType(Frame frame)
	{
		int idx = gTabPane.getSelectedIndex();
		// Only the first two tabs hold diffuser cells, and nothing happens while the frame is
		// hidden.
		if(isShowing() && (idx < 2))
		{
			Object cell = gGraphs[idx].getSelectionCell();
			// Needs exactly one selected cell and it must be a diffuser; anything else shows a
			// warning.
			if((gGraphs[idx].getSelectionCount() == 1) && (cell instanceof DiffuserGraphCell))
			{
				DiffuserGraphCell dgc = (DiffuserGraphCell) cell;
				NodeGroup ng = (NodeGroup) dgc.getUserObject();

				int nans1 = JOptionPane.showConfirmDialog(this, Messages.getString("NetworkViewFrame.168"), Messages.getString("NetworkViewFrame.169"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$

				if(nans1 == JOptionPane.YES_OPTION)
				{
					ChangeDiffuserType setDiffType = new ChangeDiffuserType(frame, true, ng.getInterfaceNode(), ng.getFlowNode());
					Point loc = (Point)getLocation();

					setDiffType.setLocation( (int)(getWidth() / 2) - (int)(setDiffType.getWidth() / 2) + (int)loc.x, (int)(getHeight() / 2) - (int)(setDiffType.getHeight() / 2) +(int)loc.y);
					setDiffType.pack();
					setDiffType.setVisible(true);	
				}
			}
			else
			{
				JOptionPane.showMessageDialog(this, Messages.getString("NetworkViewFrame.170"), Messages.getString("NetworkViewFrame.171"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	
	protected void addDiffuser_ActionPerformed2(ActionEvent e)
	{
				// Channel -1 and an empty serial number are used for this test pair of cells.
				Channel ch = new Channel(-1);
				InterfaceNode in = new InterfaceNode(ch,(byte)1,new int[8]);
				in.setHId(1);
				in.setChannel(ch);
				in.setLoopNo(0);
				in.setSerialNo(""); //$NON-NLS-1$
				NodeGroup ng = new NodeGroup(ch, in.getId());
				ng.setInterfaceNode(in);
				DefaultGraphCell[] cells = new DefaultGraphCell[3];
				// Create Vertices and Ports
				cells[0] = new DiffuserGraphCell(ng);
				GraphConstants.setBounds(cells[0].getAttributes(), new Rectangle2D.Double(20,20,40,20));
				GraphConstants.setGradientColor(cells[0].getAttributes(), Color.orange);
				GraphConstants.setOpaque(cells[0].getAttributes(), true);
				DefaultPort port0 = new DefaultPort();
				cells[0].add(port0);

				cells[1] = new DiffuserGraphCell(ng);
				GraphConstants.setBounds(cells[1].getAttributes(), new Rectangle2D.Double(140,140,40,20));
				GraphConstants.setGradientColor(cells[1].getAttributes(), Color.red);
				GraphConstants.setOpaque(cells[1].getAttributes(), true);
				DefaultPort port1 = new DefaultPort();
				cells[1].add(port1);
				// Create Edge
				ZoneEdge edge = new ZoneEdge("Zone 0");
				  // Child 0 of each cell is the port added just above.
				  edge.setSource(cells[0].getChildAt(0));
				  edge.setTarget(cells[1].getChildAt(0));
				  cells[2] = edge;
				  int arrow = GraphConstants.ARROW_CLASSIC;
				  GraphConstants.setLineEnd(edge.getAttributes(), arrow);
				  GraphConstants.setEndFill(edge.getAttributes(), true);
				// Insert all three cells in one call, so we need an array
				  gGraphs[0].getGraphLayoutCache().insert(cells);
	}
	
	protected void addDiffuser_ActionPerformed(ActionEvent e)
	{
		DiffuserDlg diffdlg = new DiffuserDlg(Main.getActiveFrame(), true);
		Point loc = (Point) Main.getActiveFrame().getLocation();
		diffdlg.setLocation( (int)(Main.getActiveFrame().getWidth() / 2) - (int)(diffdlg.getWidth() / 2) + (int)loc.x, (int)(Main.getActiveFrame().getHeight() / 2) - (int)(diffdlg.getHeight() / 2) +(int)loc.y);

		diffdlg.pack();
		diffdlg.setVisible(true);

		// The result is read right after setVisible, so nothing is added unless the dialog set
		// addDiffuser.
		if(diffdlg.addDiffuser)
		{
			String serial = diffdlg.getSerial();
			Channel ch = new Channel(diffdlg.getChannel());
			InterfaceNode in = new InterfaceNode(ch,(byte)1, new int[8]);
			in.setHId(1);
			in.setChannel(ch);
			in.setLoopNo(0);
			in.setSerialNo(serial);
			NodeGroup ng = new NodeGroup(ch, in.getId());
			if(diffdlg.addAnalog())
			{
				AnalogNode an = new AnalogNode(ch, (byte)1, new int[8]);
				an.setHId(1);
				an.setChannel(ch);
				an.setLoopNo(0);
				ng.setAnalogNode(an);
				// The interface node becomes master whenever an analog or wall stat node joins the
				// group.
				in.setMaster(true);
			}
			if(diffdlg.addWallstat())
			{
				WallStatNode wn = new WallStatNode(ch, (byte)1, new int[8]);
				wn.setHId(1);
				wn.setChannel(ch);
				wn.setLoopNo(0);
				ng.setWallStatNode(wn);
				in.setMaster(true);
			}
			ng.setInterfaceNode(in);
			DiffuserGraphCell dgc = new DiffuserGraphCell(ng);
			// The port must be added before the interface cell so that child 0 is the port the
			// self-loop edge uses below.
			dgc.addPort(null, "Loop Connection"); //$NON-NLS-1$
			
			GraphConstants.setBounds(dgc.getAttributes(), new Rectangle2D.Double(100.0,100.0,100.0,100.0));
			
			InterfaceGraphCell igc = new InterfaceGraphCell(ng.getInterfaceNode());
			// Placed 5 pixels inside the diffuser cell's 100 by 100 bounds at (100,100).
			GraphConstants.setBounds(igc.getAttributes(), new Rectangle2D.Double(105.0,105.0,200.0,200.0));
			
			dgc.add(igc);		

			gGraphs[0].setConnectable(true);
			// New edges can be drawn but existing ones cannot be pulled off or broken by moving
			// cells.
			gGraphs[0].setDisconnectable(false);
			gGraphs[0].setDisconnectOnMove(false);

			// self-loop edge on the cell's first child
			ZoneEdge edge = new ZoneEdge("Zone 0"); //$NON-NLS-1$
			edge.setSource(dgc.getChildAt(0));
			edge.setTarget(dgc.getChildAt(0));

			// The edge goes in before the cell; both are then sent to the back and the cell is
			// collapsed so only the diffuser shows.
			gGraphs[0].getGraphLayoutCache().insert(edge);
			gGraphs[0].getGraphLayoutCache().insert(dgc);
			
			gGraphs[0].getGraphLayoutCache().toBack(new Object[]{dgc, edge});
			gGraphs[0].getGraphLayoutCache().collapse(new Object[]{dgc});

			
			gGraphs[0].setPortsVisible(true);
			gGraphs[0].setEditable(true);
			gGraphs[0].setMoveable(true);
			gGraphs[0].clearOffscreen();
			gGraphs[0].repaint();
			}
	}		
}
