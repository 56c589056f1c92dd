package za.co.tellalix.bacs.graph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.PortView;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.ChangeSP;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Handles mouse gestures on the graph: a double-click on a selected zone edge or diffuser,
 * connecting two ports with a ZoneEdge by dragging or by clicking each in turn, and a full-size
 * preview in the glass pane while zoomed out.
 */
public class MarqueeHandler extends BasicMarqueeHandler {
	
	/**
	 * Holds the Start and the Current Point
	 */
	protected Point2D start, current;

	/**
	 * Holds the First and the Current Port
	 */
	protected PortView nextPort, firstPort, clicked1stPort;

	/**
	 * the overlay pane for hints
	 */
	private MyGlassPane myglasspane;

	private JGraph graph;

	private boolean bdrag;

	/**
	 * @param graph
	 */
	public MarqueeHandler(JGraph graph) {
		this.graph = graph;
		// create glass pane for overlays and hints
		myglasspane = new MyGlassPane();
	}

	@Override
	public boolean isForceMarqueeEvent(MouseEvent e) {
		
		// Showing ports makes the graph editable as a side effect of every marquee check, so edges
		// can be inserted on release.
		if (graph.isPortsVisible()) {
			graph.setEditable(true);
		}
		
		boolean dbclick=false;
		if(e.getClickCount()==2){
		dbclick=true;
		}
		
		// The double-click actions run before the shift and right-button checks, and the method
		// then goes on to decide the marquee as usual.
		if(dbclick){
		boolean bdemand=false;
		boolean brun=false;
		Object gcell = graph.getSelectionCell();
		CellView cview = graph.getGraphLayoutCache().getMapping(gcell, false);
		if(cview!=null){
		DefaultGraphCell cell = (DefaultGraphCell)cview.getCell();
		
		// Marks the zone edge as changed and recolours it blue; a NullPointerException from
		// editCell is only logged.
		if (cview instanceof ZoneEdgeView) {
			ZoneEdge ze=(ZoneEdge)cview.getCell();
			ze.setChanged(true);
			Map map = new Hashtable();
			GraphConstants.setLineColor(map, Color.BLUE);
			try{graph.getGraphLayoutCache().editCell(ze, map);}
			catch(NullPointerException ignore){
				DevLog.logApp("zero loop colour change null exception");
			}
		}
		
		if (cview instanceof DiffuserView) {
		boolean bupdate=graph.isEditable();
			TempNode Walls1 = null,Walls2=null;
			// Children at index 2 and 3 are read as TempNodes; the child count checks keep both
			// indexes in range.
			if(cell.getChildCount()>2){
			  DefaultGraphCell wcell = (DefaultGraphCell)cell.getChildAt(2);
			  if(wcell.getUserObject() instanceof TempNode){
			   Walls1 = (TempNode)wcell.getUserObject();
			   int cmd=Walls1.getCommand();  
			   brun= PdoTypes.Controll.isTemp(cmd);
			  }  
			}
			if(cell.getChildCount()>3){
			   DefaultGraphCell wcell = (DefaultGraphCell)cell.getChildAt(3);
			   if(wcell.getUserObject() instanceof TempNode){
			    Walls2 = (TempNode)wcell.getUserObject();
				int cmd=Walls2.getCommand();   
				bdemand= PdoTypes.Controll.isTemp(cmd);
			  }  
			}
			// The setpoint dialog is reached only when exactly one of the two nodes reports
			// temperature control.
			if(brun&&bdemand){
			
			}else if(!brun&&!bdemand){
			//no change
			}else{//1 false  1 true get the TempNode
			TempNode wtouse=null;
			// Walls1 is tried first; when it enables neither setpoint and Walls2 exists, Walls2 is
			// used, and cmd then belongs to Walls2.
			wtouse=Walls1;
			int cmd=wtouse.getCommand();	
			boolean bsp1en = PdoTypes.Controll.isSetpoint1(cmd);
			boolean bsp2en = PdoTypes.Controll.isBmsSp2Enable(cmd);	
				if(!bsp1en&&!bsp2en&&Walls2!=null){
				wtouse=Walls2;
				  cmd=wtouse.getCommand();
				  bsp1en = PdoTypes.Controll.isSetpoint1(cmd);
			      bsp2en = PdoTypes.Controll.isBmsSp2Enable(cmd);
				
				}
			boolean bext= PdoTypes.Controll.isExtMode(cmd);
			// With both setpoints enabled and not in external mode, nothing is sent.
			if(bsp1en&&bsp2en&&!bext){
			 //no change
			}else{
			//send sdo to set the temp control setpoint
			SdoIndex spSdoIndex = wtouse.getSdoTreeRoot().getSdoIndex(11);
			SdoField sp1Field = spSdoIndex.getField(0);
			String scurrentsp=" ";
				// The dialog opens only when a setpoint is enabled and the access check for action
				// 5 passes.
				if((bsp1en||bsp2en)&&Main.validateAccess.userAction(5)){
				scurrentsp= sp1Field.toString();
				boolean isExtF = PdoTypes.Controll.isExtMode(cmd)&&PdoTypes.Controll.isFahrenheit(cmd);
				ChangeSP spdlg=new ChangeSP(Main.getActiveFrame(),true,scurrentsp,isExtF);
				Point loc=Main.getActiveFrame().getLocation();
				// Centres the dialog on the active frame, e.g. a frame 800 wide at x=100 with a
				// dialog 200 wide gives x = 400 - 100 + 100 = 400.
				spdlg.setLocation((Main.getActiveFrame().getWidth()/2)-spdlg.getWidth()/2+loc.x,(Main.getActiveFrame().getHeight()/2)-(spdlg.getHeight()/2)+loc.y);
				spdlg.pack();
				spdlg.setVisible(true);
					if(spdlg.changed()){
						// The dialog reports a setpoint outside the limits as "Invalid SP"; that
						// text is never sent, and a setpoint that is not a number is logged.
							try {
						if(!spdlg.getSP().equals("Invalid SP")){
						scurrentsp=spdlg.getSP();
						// The SDO length must be at least 4: data[0]=3, data[1]=index, data[2]=new
						// setpoint, data[3]=field 1, and data[4]=1 only when the length exceeds 4.
						int data[] = new int[spSdoIndex.getLenght()];
						data[0] = 3;
						data[1] = spSdoIndex.getIndex();
						data[2] = spSdoIndex.getField(0).encodeValue(scurrentsp)[0];
						data[3] = spSdoIndex.getField(1).encodeValue()[0];
						if(spSdoIndex.getLenght() > 4){ data[4] = 1;}

						MicroMessage m = MicroMessage.createSdoRequest(
						wtouse.getMCAddress(), wtouse.getChannelId(), 0,
						wtouse.getTypeCode(), wtouse.getId(), data);

						Main.getNetworkModel().sendMessage(m);	
						}//not invalid sp
							}
							catch(NumberFormatException ex){
							DevLog.logApp("Invalid setpoint 1 value entered");
							}
					}//dlg changed true			
				}//setpoint enabled && allowed
				 if(bsp2en){
				 scurrentsp="2";
				 }
			}
			}			
		}//DiffuserView	



		
		}//cview null

	}//dbclick

			
		
		// Shift returns false so the graph's own handling applies.
		if (e.isShiftDown()) {
			return false;
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			return true;
		} else {
			
					// The port under the press is cached here for mousePressed.
					nextPort = getSourcePortAt(e.getPoint());
					if (nextPort != null && graph.isPortsVisible()) {					
					return true;
					}
		}
	return super.isForceMarqueeEvent(e);
	}

	/**
	 * Remembers the start port when a port is pressed.
	 */
	public void mousePressed(MouseEvent e) {
		// Reset on every press; mouseReleased uses it to tell a click from a drag.
		bdrag=false;
		
		if (!SwingUtilities.isRightMouseButton(e)) {
			if (nextPort != null && graph.isPortsVisible()) {
				// Only the first press on a port fixes the connector start.
				if (start == null) {
					// Socket was Clicked First
					start = graph.toScreen(nextPort.getLocation());
					firstPort = nextPort;
				} else { 
					// Check if Port at Current Mouse Location
					PortView newPort = getTargetPortAt(e.getPoint());
					if (newPort == null || newPort != nextPort) {
						nextPort = newPort;
					}
				}
			} else {
			super.mousePressed(e);
			}
		}
	}

	/**
	 * Draws the connector while dragging from a port
	 */
	public void mouseDragged(MouseEvent e) {
		bdrag=true;
		// If Start Figure is Selected (Connect)
		if (start != null) {
			Graphics g = graph.getGraphics();
			// Check if Over non-selected Port
			PortView newPort = getTargetPortAt(e.getPoint());
			
			// Repaints only when the port under the pointer changes, or on every move while over
			// no port, so the line follows the snapped point.
			if (newPort == null || newPort != nextPort) {
				// Erase Old Connector
				paintConnector(Color.black, graph.getBackground(), g);
				
				nextPort = newPort; //over something
				// Use Cached Port (or Point if No Port)
				if (nextPort != null) {
					current = graph.toScreen(nextPort.getLocation());				
				} else {
					current = graph.snap(e.getPoint());
				}
				// Draw New Connector
				paintConnector(graph.getBackground(), Color.black, g);
			}
		}
		super.mouseDragged(e);
	}

	/**
	 * Jump-to-default-port is off so only a port actually under the point matches; finally
	 * restores it even if the lookup throws.
	 */
	public PortView getSourcePortAt(Point2D point) {
		
		graph.setJumpToDefaultPort(false);
		PortView result;
		try {
			result = graph.getPortViewAt(point.getX(), point.getY());
		} finally {
			graph.setJumpToDefaultPort(true);
		}
		return result;
	}

	protected PortView getTargetPortAt(Point2D point) {
		
		return graph.getPortViewAt(point.getX(), point.getY());
	}

	/**
	 * Connect the Ports and Repaint the Graph.
	 */
	public void mouseReleased(MouseEvent e) {
		if(e!=null){
		// If Over A Port in Graph
		PortView clickedPort = getTargetPortAt(e.getPoint());
		// A drag, or a release away from any port, cancels a pending click-to-click connection.
		if(clickedPort==null||bdrag){
		clicked1stPort=null;
		}
		// A release on a different port completes a click-to-click connection; otherwise the
		// released port becomes the first one.
		if ((clicked1stPort!= null )&&(clickedPort != clicked1stPort)) {
			int nsrcNum=findEdgeNumber(clicked1stPort);
			int ntrgNum=findEdgeNumber(clickedPort);
			int useNum=0;
			// The source's zone number wins when positive; otherwise the target's is used, e.g.
			// source edges all "Zone 3" and target with none gives "Zone 3".
			if(nsrcNum>0){useNum=nsrcNum;}else{useNum=ntrgNum;}
			if (graph.isEditable()) {
				// construct an edge
				ZoneEdge edge = new ZoneEdge("Zone "+useNum);
				// Check if Resulting Connection is Valid
				if (graph.getModel().acceptsSource(edge, clicked1stPort.getCell())
						&& graph.getModel().acceptsTarget(edge, clickedPort.getCell())) {
					edge.setChanged(true);
					// Execute Connect in Model
					graph.getGraphLayoutCache().insertEdge(edge, clicked1stPort.getCell(),
							clickedPort.getCell());
					// Also drops the new edge if both its ports belong to the same vertex.
					removeSelfEdges(clicked1stPort, graph.getModel());
					removeSelfEdges(clickedPort, graph.getModel());	
				}
				// Reset Ports
				clicked1stPort = null;
				firstPort = nextPort = null;
				start = current = null;
			}
			} else {
				clicked1stPort=clickedPort;
				}
		// Drag path: connects the port where the drag started to the port under the release.
		if (nextPort != null && firstPort != null
				&& firstPort != nextPort) {					
				int nsrcNum=findEdgeNumber(firstPort);
				int ntrgNum=findEdgeNumber(nextPort);
				//have one non zero
				int useNum=0;
				if(nsrcNum>0){useNum=nsrcNum;}else{useNum=ntrgNum;}
					if (graph.isEditable()) {
					// construct an edge
					ZoneEdge edge = new ZoneEdge("Zone "+useNum);				
					edge.setSource(firstPort.getCell());
					edge.setTarget(nextPort.getCell());
					
					// Check if Resulting Connection is Valid
					if (graph.getModel().acceptsSource(edge, firstPort.getCell())
							&& graph.getModel().acceptsTarget(edge, nextPort.getCell())) {
						edge.setChanged(true);
						// Execute Connect in Model
						graph.getGraphLayoutCache().insertEdge(edge, firstPort.getCell(),
								nextPort.getCell());
						removeSelfEdges(firstPort, graph.getModel());
						removeSelfEdges(nextPort, graph.getModel());	
					}
					// Reset Ports
					clicked1stPort = null;
					firstPort = nextPort = null;
					start = current = null;
				}
			}
		// Drag state is always cleared, while clicked1stPort survives for the next click.
		nextPort = null;
		firstPort = null;
		current = null;
		start = null;
		super.mouseReleased(e);
		}else{
		bdrag=false;
		}
	}
	
	/**
	 * Returns 0 for a port with no edges, the shared number when all its edges agree, and -1 when
	 * they differ, e.g. 2,2 gives 2 and 2,4 gives -1. A 0 before another number is not treated as
	 * a conflict. Every edge must be a ZoneEdge.
	 */
	public int findEdgeNumber(PortView pv) {
		int edgenum = 0;
		GraphModel model = graph.getModel();
		Iterator edges = model.edges(pv.getCell());
		int nedges = 0;
		while (edges.hasNext()) {
			nedges++;
			ZoneEdge edge = (ZoneEdge) edges.next();
			if (edgenum != 0 && edgenum != edge.getNumber()) {
				return -1;
			}
			edgenum = edge.getNumber();
		}
		return edgenum;
	}
	/**
	 * Removes edges whose source and target ports share one parent vertex. Edges are collected
	 * first so the model is not changed while iterating.
	 */
	public void removeSelfEdges(PortView pv, GraphModel model) {
		List<Object> toremove = new ArrayList();
		Iterator edges = model.edges(pv.getCell());
		
		while (edges.hasNext()) {
			ZoneEdge edge = (ZoneEdge) edges.next();
			Object sourceVertex = model.getParent(model.getSource(edge));
			Object targetVertex = model.getParent(model.getTarget(edge));
			if (sourceVertex == targetVertex) {
				toremove.add(edge);
			}
		}
		model.remove(toremove.toArray());
	}
	
	/**
	 * Show Special Cursor if Over Port
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		Double dscale=graph.getScale();
	        
			try{
			// Find Cell at Point
				CellView cellView = graph.getNextViewAt(null, e.getX(), e.getY(),true); 
				// when zoomed out show a full size renderer of the cell in the glass pane
				if (cellView != null && dscale < 1&&(!graph.isEditing())) { 				 
			
				graph.getRootPane().setGlassPane(myglasspane);
				myglasspane.setVisible(true);			
				Object value = graph.getModel().getValue(
									cellView.getCell());
				JPanelRenderer pren = null;
				DiffuserRenderer pdiffren = null;
				
				// A DiffuserView gets its own renderer type; the other views share JPanelRenderer.
				if (cellView instanceof InterfaceView) {
				pren = new InterfaceRenderer();
				}
				if (cellView instanceof AnalogView) {
				pren = new AnalogRenderer();
				}
				if (cellView instanceof WallView) {
				pren = new WallRenderer();
				}
				if (cellView instanceof FlowView){
				pren = new FlowRenderer();
				}
				if (cellView instanceof DiffuserView){
				pdiffren = new DiffuserRenderer();
				}
					
				if(pren!=null){
				pren.setBounds(10,200,200,200);
				pren.installAttributes(value,graph,cellView,false,false,false);
				// removeAll keeps at most one preview in the glass pane.
				if(myglasspane.getComponentCount()>0){
				myglasspane.removeAll();
				myglasspane.add(pren);
				myglasspane.validate();//update
				}else{
				myglasspane.add(pren);
				myglasspane.validate();
				}
				
				}else if(pdiffren!=null){
				pdiffren.setBounds(10,200,100,100);
				pdiffren.installAttributes(cellView);
				if(myglasspane.getComponentCount()>0){
				myglasspane.removeAll();
				myglasspane.add(pdiffren);
				myglasspane.validate();//update
				}else{
				myglasspane.add(pdiffren);
				myglasspane.validate();
				}
				}
				
				}
				else{
				if(myglasspane.getComponentCount()>0){
				myglasspane.removeAll();	
				myglasspane.validate();
				}
				graph.getRootPane().setGlassPane (myglasspane);
				myglasspane.setVisible(false);
				}
				
				}catch(NullPointerException ignore){
				DevLog.logApp("marqueehandler nullpointer exception");
				}
	        
	        
	        
		
		if (e != null && getSourcePortAt(e.getPoint()) != null
				&& graph.isPortsVisible()) {
			// Set Cusor On Graph (Automatically Reverts Again)
			graph.setCursor(new Cursor(Cursor.HAND_CURSOR));

			// Find and Remember Port or Vertex Under Mousepointer
			nextPort = getSourcePortAt(e.getPoint());

			// Consume Event
			// Note: This is to signal the BasicGraphUI's
			// MouseHandle to stop further event processing.
			e.consume();
		} else {
			super.mouseMoved(e);
		}
	}
	
	/**
	 * Null layout keeps each preview at the bounds set with setBounds.
	 */
	class MyGlassPane extends JComponent {
	    public MyGlassPane () {
	        setLayout (null); // Used to place your GUI
	    }
	}
	
	
	
	

	/**
	 * Paints the Connector.
	 * 
	 * @param fg
	 *            Foreground color of the Connector.
	 * @param bg
	 *            Background color of the Connector.
	 */
	protected void paintConnector(Color fg, Color bg, Graphics g) {
		// Set Foreground
		g.setColor(fg);
		// Set Opaque (for Ports)
		g.setXORMode(bg);
		// Highlight the Current Port
		paintPort(graph.getGraphics());
		// If Valid First Point
		if (firstPort != null && start != null && current != null) {
			// Then Draw A Line From Start to Current Point
			g.drawLine((int) start.getX(), (int) start.getY(), (int) current
					.getX(), (int) current.getY());
		}
	}

	/**
	 * Use the Preview Flag to Draw a Highlighted Port
	 * 
	 * @param g
	 *            the Graphics to use.
	 */
	protected void paintPort(Graphics g) {
		if (nextPort != null) {
			
			// With an offset attribute the port's own bounds are highlighted, otherwise the whole
			// parent vertex.
			boolean o = (GraphConstants.getOffset(nextPort.getAllAttributes()) != null);
			// Take the Port's Bounds
			Rectangle2D r = (o) ? nextPort.getBounds() : nextPort.getParentView()
					.getBounds();
			// For Preview: Transform Cell to Screen Coordinates
			
			r = graph.toScreen((Rectangle2D) r.clone());
			// Add A Border
			
			r.setFrame(r.getX() - 3, r.getY() - 3, r.getWidth() + 6, r
					.getHeight() + 6);
			graph.getUI().paintCell(g, nextPort, r, true);
		}

	}
}
