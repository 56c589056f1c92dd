package za.co.tellalix.bacs.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.FlowGraphCell;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.graph.ZoneEdgeView;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.RouteTableMessage;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.util.DevLog;

public class NetworkViewFrame extends JInternalFrame
{
	private JTabbedPane gTabPane;
	
	private GenericNetworkView[] gGraphViews;
	private JGraph[] gGraphs;
	/**
	 * One scale per tab, in tenths, so 10 means 1.0.
	 */
	private int[] gScales = new int[] {10,10,10};	
	
	private MouseWheelListener ctrlmousewheelListener;
	private MouseWheelListener shiftmousewheelListener;
	private JScrollPane s;
	
	
	private GraphChanges project;
	
	private boolean boffline = false;

	public void update_routetable(){
	
		Vector str_rt=new Vector();
		MasterController mc= Main.getNetworkModel().getCurrentMasterController();
		
		Vector zoneTable = mc.getGZones();
		// One sequence number is shared across all zones, and it is a byte, so it wraps to -128
		// after 127 routes.
		byte count=0;
		
		String dst_addr=mc.getAddress();
				
		for (int i=0;i<zoneTable.size();i++){
			Zone zone=(Zone)zoneTable.get(i);
			NodeGroup masterng=mc.findMasterNg(zone.getZoneId());
			NodeGroup spng=mc.findSpNg( zone.getZoneId());

			if (masterng!=null){
				int fromch = masterng.getChannelId();
				int fromlp = masterng.getZoneLoop();
				int tozn = zone.getZoneId();
				int fc = 2;
				int fromtc = masterng.getSenseType();
	
				
				boolean btemp_sp_differ = false;
				// A second set of routes is built when a setpoint group exists and is either a
				// different group or uses a setpoint type that differs from the master's sense
				// type.
				if (spng != null && (spng != masterng || masterng.getSenseType() != spng.getSpType())){
					btemp_sp_differ = true;
				}
				
				for (int j=0; j< zone.getGLoops().size();j++){					
					// Loop ids start at 1 and channels at 0, so loop 1 maps to channel 0. The
					// master's own channel gets no route.
					int toch = ((Loop)zone.getGLoops().get(j)).getLoopId() - 1;
					
					if (toch!=fromch){
						if(((Loop)zone.getGLoops().get(j)).getNumGroups(0)>0){
						  NodeGroup ng = ((Loop)zone.getGLoops().get(j)).getNodeGroupIdx(0);
						  if (ng != null){
							  int tolp = ng.getZoneLoop();
							  if(tolp!=0){
								 count++;
								 RouteTableMessage rtm = new RouteTableMessage(dst_addr, count, fromch, fc, fromlp, fromtc, 0, toch, tolp, tozn);
								 str_rt.addElement(rtm);
							  }
						  }
						}
					}					
				}
				
				if (btemp_sp_differ){
					fromch = spng.getChannelId();
					fromlp = spng.getZoneLoop();
					fc = 2;
					fromtc = spng.getSpType();
					
					for (int j=0; j< zone.getGLoops().size();j++){					
						int toch = ((Loop)zone.getGLoops().get(j)).getLoopId() - 1;
						
						if (toch!=fromch){
							if(((Loop)zone.getGLoops().get(j)).getNumGroups(0)>0){
							  NodeGroup ng = ((Loop)zone.getGLoops().get(j)).getNodeGroupIdx(0);
							  if (ng != null){
								  int tolp = ng.getZoneLoop();
								  if(tolp!=0){
									 count++;
									 RouteTableMessage rtm = new RouteTableMessage(dst_addr, count, fromch, fc, fromlp, fromtc, 0, toch, tolp, tozn);
									 str_rt.addElement(rtm);
								  }
							  }
							}
						}					
					}
				}
			}
		}

		// Both branches send the table, so an empty table still reaches the sync manager. Failures
		// are only printed.
		if (str_rt.size()>0) 
			try {
				mc.getGSyncManager().update_rt(str_rt);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		else
			try {
				mc.getGSyncManager().update_rt(str_rt);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	}

	public void group_zones(int k)
	{
		try{
			MasterController mc = Main.getNetworkModel().getCurrentMasterController();
			// Indexed by zone number, so zones must lie in 0..60. A larger number throws, which
			// the outer catch logs, and the rest of the pass is skipped.
			int[] nzoneused = new int[61];
			int[] nmastersforzone = new int[61];
			
			Object[] roots = gGraphs[k].getRoots();
			
			for(Object o : roots){
				if(o instanceof DiffuserGraphCell){
					if(k==0){
						DiffuserGraphCell dgc = (DiffuserGraphCell)o;
						InterfaceGraphCell igc = (InterfaceGraphCell)dgc.getChildAt(1);
						InterfaceNode iface = (InterfaceNode)igc.getUserObject();
						if(project != null){
							String sserial = iface.getSerialNo();
							int nindex = -1;
							int nserial;
							try{
								// A serial that is not numeric leaves nindex at -1, and the cell
								// stays where it is.
								nserial = Integer.parseInt(sserial);
								nindex = project.getDiffuser(nserial);
							}	catch (NumberFormatException e)	{
								
							}
							
							Map map = new Hashtable();
							if(nindex != -1){
								Point2D ptpos = project.getPosition(nindex);
								Rectangle2D bounds=new Rectangle2D.Double(	ptpos.getX(),  ptpos.getY(),100,100);
								GraphConstants.setBounds(map, bounds);
								try
								{
									gGraphViews[k].editCell(dgc, map);
								}catch (NullPointerException npe){
									DevLog.logApp("group null exception");
								}
							}							
						}
					}
					else if(k==1){					
						DiffuserGraphCell dgc = (DiffuserGraphCell)o;
						InterfaceGraphCell igc = (InterfaceGraphCell)dgc.getChildAt(1);
						InterfaceNode iface = (InterfaceNode)igc.getUserObject();

						

						DefaultPort port= (DefaultPort)dgc.getChildAt(0);
						Iterator edges = port.edges();

						int nzone = -1;
						while(edges.hasNext()){
							Object edge = edges.next();
							if (edge instanceof ZoneEdge){
								ZoneEdge zedge = (ZoneEdge)edge;
								nzone = zedge.getNumber();
								break;
							}
						}
						
						if(nzone !=-1)
							nzoneused[nzone]++;
						
						// Zone 0 is counted as used before being skipped, so it still takes a row
						// in the layout below.
						if(nzone == 0 || nzone == -1){
							continue;
						}
						
						
							
						boolean btemp1en = false;
						boolean btemp2en = false;
						
						// Children 2 and 3 are optional, and only a TempNode in them counts.
						// Children 0 and 1 are always taken as the port and the interface cell.
						if(dgc.getChildCount() > 2){
							DefaultGraphCell wcell =(DefaultGraphCell)dgc.getChildAt(2);
							if(wcell.getUserObject() instanceof TempNode){
								TempNode walls1 = (TempNode)wcell.getUserObject();
								
								int cmd = walls1.getCommand();
								btemp1en = PdoTypes.Controll.isTemp(cmd);
							}
						}
						
						if(dgc.getChildCount() > 3){
							DefaultGraphCell wcell =(DefaultGraphCell)dgc.getChildAt(3);
							if(wcell.getUserObject() instanceof TempNode){
								TempNode walls2 = (TempNode)wcell.getUserObject();
								
								int cmd = walls2.getCommand();
								btemp2en = PdoTypes.Controll.isTemp(cmd);
							}
						}
						
						if(!(btemp1en || btemp2en)){
							iface.setMaster(false);
							continue;
						}
						
						
						// Every diffuser in a zone with a temperature command becomes master, but
						// only the first one found is moved to x = 50.
						if(nmastersforzone[nzone]==0){
							nmastersforzone[nzone]++;

							Map map = new Hashtable();
							Rectangle2D boundsold = GraphConstants.getBounds(dgc.getAttributes());
							Rectangle2D boundsnew =new Rectangle2D.Double(	50,  boundsold.getY(),100,100);
							GraphConstants.setBounds(map, boundsnew);
							
							gGraphViews[k].editCell(dgc, map);
	
						}
						iface.setMaster(true);
					}
					}
					else if(o instanceof AnalogGraphCell){
						if(k==2){
							AnalogGraphCell agc = (AnalogGraphCell)o;
							
							Node node=(Node)agc.getUserObject();
							int nid = node.getHId();
							if(nid != 0){
								
								Map map = new Hashtable();
								Rectangle2D agcb = GraphConstants.getBounds(agc.getAttributes());
								// Rows are 225 apart per id and 3575 apart per channel, so channel
								// 1, id 2 lands at y = 3575 + 450 = 4025; an id of 15 ends at 3375
								// + 200 = 3575, where the next channel's band starts.
								int agcy = (node.getChannelId() * 3575) + (nid * 200) + (nid * 25);
								Rectangle2D bounds=new Rectangle2D.Double(	agcb.getX(),  agcy,200,200);
								GraphConstants.setBounds(map, bounds);
								
								gGraphViews[k].editCell(agc, map);
							}
						}
					}
					else if(o instanceof WallGraphCell){
						if(k==2){
							WallGraphCell wgc = (WallGraphCell)o;
							
							Node node=(Node)wgc.getUserObject();
							int nid = node.getHId();
							if(nid != 0){
								
								Map map = new Hashtable();
								Rectangle2D wgcb = GraphConstants.getBounds(wgc.getAttributes());
								int wgcy = (node.getChannelId() * 3575) + (nid * 200) + (nid * 25);
								Rectangle2D bounds=new Rectangle2D.Double(	wgcb.getX(),  wgcy,200,200);
								GraphConstants.setBounds(map, bounds);
								
								gGraphViews[k].editCell(wgc, map);
							}
						}
					}
					else if(o instanceof FlowGraphCell){
						if(k==2){
							FlowGraphCell fgc = (FlowGraphCell)o;
							
							Node node=(Node)fgc.getUserObject();
							int nid = node.getHId();
							if(nid != 0){
								
								Map map = new Hashtable();
								Rectangle2D wgcb = GraphConstants.getBounds(fgc.getAttributes());
								int wgcy = (node.getChannelId() * 3575) + (nid * 200) + (nid * 25);
								Rectangle2D bounds=new Rectangle2D.Double(	wgcb.getX(),  wgcy,200,200);
								GraphConstants.setBounds(map, bounds);
								
								gGraphViews[k].editCell(fgc, map);
							}
						}						
					}
			}
			if(k == 1){
				int nzones = 0;
				for(int i = 0; i< 61;i++){
					if(nzoneused[i] > 0){
						nzones++;
					}
				}				
				for(Object o : roots){
					if(o instanceof DiffuserGraphCell){
						DiffuserGraphCell dgc = (DiffuserGraphCell)o;
						
						DefaultPort port = (DefaultPort)dgc.getChildAt(0);
						Iterator edges = port.edges();
						int nzone = -1;
						while(edges.hasNext()){
							Object edge = edges.next();
							if (edge instanceof ZoneEdge){
								ZoneEdge zedge = (ZoneEdge)edge;
								nzone = zedge.getNumber();
								break;
							}
						}
						
						NodeGroup ng = (NodeGroup)dgc.getUserObject();
						
						int nyinc = 0;
						int nxinc = 0;
						
												
						int h =100; //height
						int y_offset = 175; 
						int npos = 0;
						for (int m=0;m<nzone;m++){
							if (nzoneused[m] > 0)
								npos++;							
						}
						// y is 175 plus 150 for each used zone numbered below this one; with zones
						// 0, 3 and 5 in use, a diffuser in zone 5 gets npos 2 and y = 475.
						nyinc = nyinc+ y_offset + npos*(h+50);

						int x_offset =0; 
						int w= 100; // width  
						int x_margin=w + 50;
						int nposx = 0;
						
						int zonengidx = mc.getZoneNgIdx(nzone, ng);
						if(zonengidx != -1)
							nposx = zonengidx;
						
						x_offset = nposx * w;
						// x is nposx * 250, so index 2 gives x = 500.
						nxinc = nposx * x_margin + x_offset;

						Map map = new Hashtable();
						Rectangle2D dgcb = GraphConstants.getBounds(dgc.getAttributes());
						// x = 50 marks a zone master placed by the first pass, and it keeps that
						// column. Index-based x values are multiples of 250, so they never hit 50.
						if(dgcb.getX() == 50){
							nxinc = 50;
						}
						
						
						Rectangle2D bounds2=new Rectangle2D.Double(	nxinc,  nyinc,100,100);
						GraphConstants.setBounds(map, bounds2);
						
						try
						{
							gGraphViews[k].editCell(dgc, map);
						}catch (NullPointerException npe){
							DevLog.logApp("Group nullexception2");
						}
					}
				}
				checkValidSetup();
			}
						
			if(k == 0){
				              
	            
				for(Object o : roots){
					if(o instanceof DiffuserGraphCell){
						GraphLayoutCache cache = gGraphs[k].getGraphLayoutCache();
						DiffuserGraphCell dgc = (DiffuserGraphCell)o;
						Rectangle2D bounds = GraphConstants.getBounds(dgc.getAttributes());	 
	                    // Zone edges whose views lie under this diffuser's bounds are compared
	                    // with the diffuser's own zone. The first edge on its port gives that
	                    // zone, or -1 when the port has no edges.
	                    CellView[] nfound = cache.getRoots(bounds);
	                    	                    
	                    for (int i1 = 0; i1 < nfound.length; i1++){	                    
	                    	if(nfound[i1] instanceof ZoneEdgeView){	                    		
	                    		ZoneEdge zedge = (ZoneEdge)nfound[i1].getCell();
	                    		int nedgezn = zedge.getNumber();
	                    				                    		
	                    		DefaultPort port = (DefaultPort)dgc.getChildAt(0);
        			    		Iterator edges = port.edges();
        			    		int nzone = -1;
        			    		
        			    		
        			    		if(edges.hasNext()){
        			    			Object edge = edges.next();
        			    			ZoneEdge zedge2 = (ZoneEdge)edge;
        			    			nzone = zedge2.getNumber();
        			    			
        			    		}
        			    		
        			    		int tstzn = 0;
        					    tstzn = nzone;	        					    
	                    		
	                    		if(nfound[i1].intersects(gGraphs[k], bounds))
	                    		{
	                    			if(tstzn != nedgezn){
	                    				
	                    				CellView cview = cache.getMapping(dgc,false);
	                    				if(cview!=null){
	                    					
	                    					Border blackline=BorderFactory.createLineBorder(Color.black,1);
	                    					Border empty = BorderFactory.createEmptyBorder(5,5,5,5);
	                    					Border compound = BorderFactory.createCompoundBorder(empty,blackline);
	                    					// The border is set on the view's attributes, which
	                    					// marks a diffuser that overlaps another zone's edge.
	                    					GraphConstants.setBorder(cview.getAttributes(),compound);
	                    					
	                    				}
	                    			}
	                    		}
	                    	}
	                    }

					}
				}
			}
		} catch(Exception e)
		{
			DevLog.logApp("group_zones exception");
			e.printStackTrace();
		}
		
		// Runs even after a logged exception, so a grouped graph always ends read-only, with ports
		// hidden and cells fixed in place.
		gGraphs[k].setEditable(false);
		gGraphs[k].setPortsVisible(false);
		gGraphs[k].setMoveable(false);
	}


	
	protected void zoomInbutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		// The scale is kept between 1 and 20 tenths, that is 0.1 to 2.0.
		if (gScales[idx] < 20) gScales[idx]++;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}

	protected void zoomOutbutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		if (gScales[idx] > 1) gScales[idx]--;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}
	
	protected void zoombutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		gScales[idx] = 10;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}
	
	protected void zoomScrollToCenterCell(){
		int idx = gTabPane.getSelectedIndex();
		
        CellView cellfound = null;
        int cnt = 0;
        
        GraphLayoutCache cache = gGraphs[idx].getGraphLayoutCache();
        CellView[] roots = cache.getRoots();
         
        for(CellView cellView:roots) {
            cellfound = cellView;
            // Scrolls to the middle root view: with 5 roots it is index 2. An empty graph scrolls
            // nowhere.
            if(cnt>=(roots.length/2)){
                gGraphs[idx].scrollCellToVisible(cellfound.getCell());
                break;                	
            }        
            cnt++;
        }
	}
	
	protected void search_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		// Search is available only on the first two tabs.
		if (idx < 2)
		{
			Node node= null;
			String sserial = (String)JOptionPane.showInputDialog(Main.getActiveFrame(),Messages.getString("NetworkViewFrame.70"),Messages.getString("NetworkViewFrame.71"),JOptionPane.QUESTION_MESSAGE,null,null,"");
			// A cancelled dialog returns null, and nothing happens. An empty entry shows no "not
			// found" message.
			if(sserial != null)
			{
				node = findNode(sserial,idx);
			}
			if(node != null)
			{
		
				if(boffline){
					Main.getProjectHandler().zoomOfflineDiffuser(node,idx);
				}else{
					Main.getProjectHandler().zoomOnlineDiffuser(node,idx);
				}
			}else if(sserial != null && !sserial.equals(""))
			{
				JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.74") + sserial, Messages.getString("NetworkViewFrame.75"), JOptionPane.INFORMATION_MESSAGE);
			}

		}
		else
		{
			JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.76"), Messages.getString("NetworkViewFrame.77"), JOptionPane.INFORMATION_MESSAGE);
		}
		
	}

	protected void verify_actionPerformed(ActionEvent e)
	{
		// The setup check is skipped while offline.
		if(!boffline) checkValidSetup();
	}
	
	protected void graph_keyPressed(KeyEvent e){
		int idx = gTabPane.getSelectedIndex();
		
		switch(e.getKeyCode()){
			case KeyEvent.VK_CONTROL:{
				MouseWheelListener [] count = gGraphs[idx].getMouseWheelListeners();
				// The listener is added only when the graph has none, so key auto-repeat cannot
				// stack copies. Pressing Control also slows scrolling to 4 per unit.
				if(count.length==0){
					s.getVerticalScrollBar().setUnitIncrement(4);
					gGraphs[idx].addMouseWheelListener(ctrlmousewheelListener);
				}
			} break;
			case KeyEvent.VK_SHIFT:{
				MouseWheelListener [] count = gGraphs[idx].getMouseWheelListeners();
				if(count.length==0){
					gGraphs[idx].addMouseWheelListener(shiftmousewheelListener);
				}
			} break;
			case KeyEvent.VK_DELETE:{
				deleteedge(gGraphs[idx]);
			}break;
		}
	}
	
	protected void graph_keyReleased(KeyEvent e){
		int idx = gTabPane.getSelectedIndex();
		
		switch(e.getKeyCode()){
			case KeyEvent.VK_CONTROL:{
				// Restores the scroll unit to 16 for the single shared scroll pane, whichever tab
				// is selected.
				s.getVerticalScrollBar().setUnitIncrement(16);
				gGraphs[idx].removeMouseWheelListener(ctrlmousewheelListener);
			} break;
			case KeyEvent.VK_SHIFT:{
				gGraphs[idx].removeMouseWheelListener(shiftmousewheelListener);
			} break;
		}
	}
	public	void deleteedge(JGraph graph){
		GraphModel model = graph.getModel();
		List<ZoneEdge> toRemoveZnEdges = new ArrayList<ZoneEdge>();

		// Deletion only works while ports are visible. After group_zones hides them, the Delete
		// key does nothing.
		if (!graph.isSelectionEmpty() && graph.isPortsVisible())
		{
			Object[] cells = graph.getSelectionCells();
			for(int i = 0; i < cells.length; i++)
			{				
				if(cells[i] instanceof ZoneEdge)
				{
					ZoneEdge ze=(ZoneEdge)cells[i];
					toRemoveZnEdges.add(ze);	
				}
			}
		}

		for (ZoneEdge zoneEdge : toRemoveZnEdges)
		{
			DefaultPort port= (DefaultPort) zoneEdge.getSource();
			checkSelfedge(graph, model, port,zoneEdge, toRemoveZnEdges);
			port= (DefaultPort) zoneEdge.getTarget();
			checkSelfedge(graph, model, port,zoneEdge, toRemoveZnEdges);
		}

		// Replacement "Zone 0" edges are inserted before this removal and are not in the list, so
		// they survive it.
		model.remove(toRemoveZnEdges.toArray());
	}
	
	/**
	 * Counts the port's edges that are not being deleted. Acceptance is checked against the
	 * interface cell (child 1), but the new edge loops on the port (child 0) of the port's parent.
	 */
	private void checkSelfedge(JGraph graph, GraphModel model, DefaultPort port, ZoneEdge deleteEdge, List<ZoneEdge> toremove)
	{
		DefaultGraphCell sourceVertex = (DefaultGraphCell) model.getParent(port);
		Set edges = port.getEdges();
		int remove = 0;
		for (Object zEdge : edges)
		{
			if(!toremove.contains(zEdge))
			{
				remove++;
			}
		}
		// A vertex left without edges gets a "Zone 0" self edge
		if(remove == 0)
		{
			DefaultGraphCell icell = (DefaultGraphCell)sourceVertex.getChildAt(1);
			ZoneEdge ze = new ZoneEdge("Zone 0");
			if (model.acceptsSource(ze, icell)&& model.acceptsTarget(ze, icell))
			{										
				Object source = icell.getParent().getChildAt(0);					
				ze.setChanged(true);
				graph.getGraphLayoutCache().insertEdge(ze, source, source);
			}
		}
	}
	
	
	
}
