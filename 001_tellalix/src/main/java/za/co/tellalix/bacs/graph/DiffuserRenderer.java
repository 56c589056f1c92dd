/*
 * Draws a diffuser-style vertex in a JGraph network view. The vertex is a status-tinted icon with
 * text for the serial, zone, channel and loop strings, temperature and setpoint readings, and
 * pressure. Before painting, getRendererComponent or installAttributes unpacks the cell's
 * NodeGroup and copies the interface, analog, wall-stat and flow node values into plain fields,
 * and paint reads only those fields. The fields belong to the renderer instance, not the cell, so
 * the install step must run for a cell before its paint; otherwise paint shows the values of
 * whichever cell was installed last. Icons are loaded once per class and chosen by device type and
 * colour name.
 */
package za.co.tellalix.bacs.graph;

import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.util.DevLog;

public class DiffuserRenderer extends VertexRenderer {
	
	/**
	 * Square 9 px box at the renderer's top-left corner, drawn only for group cells and used as
	 * the hit area by inHitRegion; being public, static and mutable, it is shared by every
	 * renderer instance.
	 */
	public static Rectangle handle = new Rectangle(0, 0, 9, 9);
	/**
	 * These three are refreshed from the graph and model on each getRendererComponent call.
	 */
	protected boolean isGroup =false;
	protected Color handleColor=Color.white;
	protected Color graphForeground = Color.black;
	/**
	 * Status flags decoded from the interface node's status word in installChildAttributes and
	 * read by paint to pick icon overlays and fault text.
	 */
	private boolean motoroc;
	private boolean motorf;
	private boolean heat;
	private boolean cool;
	private boolean init;
	/**
	 * True only when the group has an analog node; the fields ending in _2 mirror this set for the
	 * wall-stat node and drive a second reading row.
	 */
	private boolean haveTemp;
	private double temp;
	private double sp1;
	private boolean tempEn;
	private boolean sp1En;
	private String serialtxt;
	private String chtxt;
	private String lptxt;
	private String zntxt;
	private boolean wink;
	private boolean man;
	private boolean active;
	private boolean haveFlow;
	private boolean haveTemp_2;
	private boolean tempEn_2;
	private boolean sp1En_2;
	private double temp_2;
	private double sp1_2;
	private double sp2;
	private boolean sp2En;
	private boolean sp2En_2;
	private double sp2_2;
	

	/**
	 * Loaded once when the class initialises and shared by all instances; the diff set also serves
	 * every type code that getImage does not map elsewhere.
	 */
	final private static Image diffWhite = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_white-sml.png").getImage();
	final private static Image diffBlack = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_black-sml.png").getImage();
	final private static Image diffRed = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_red-sml.png").getImage();
	final private static Image diffBlue = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_blue-sml.png").getImage();
	final private static Image diffGreen = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_green-sml.png").getImage();
	final private static Image diffYellow = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/diff_yellow-sml.png").getImage();
	
	
	final private static Image vlnWhite = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_white-sml.png").getImage();
	final private static Image vlnBlack = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_black-sml.png").getImage();
	final private static Image vlnRed = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_red-sml.png").getImage();
	final private static Image vlnBlue = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_blue-sml.png").getImage();
	final private static Image vlnGreen = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_green-sml.png").getImage();
	final private static Image vlnYellow = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/vln_yellow-sml.png").getImage();
	
	
	final private static Image wbdWhite = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_white-sml.png").getImage();
	final private static Image wbdBlack = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_black-sml.png").getImage();
	final private static Image wbdRed = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_red-sml.png").getImage();
	final private static Image wbdBlue = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_blue-sml.png").getImage();
	final private static Image wbdGreen = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_green-sml.png").getImage();
	final private static Image wbdYellow = SwingResourceManager.getIcon(DiffuserRenderer.class, "icon/wbd_yellow-sml.png").getImage();
	
	private JGraph graph;
	/**
	 * One unit flag serves both reading rows; when both analog and wall-stat nodes exist, the
	 * wall-stat command sets it last and so wins.
	 */
	private boolean fahrEn;
	private int flow;
	private double necksize;
	private double flowtemp;
	private int pressure;
	/**
	 * Device type from the interface node; getImage maps -1 and 4 to their own icon families and
	 * everything else to the diff icons.
	 */
	private int type;
	
	public DiffuserRenderer() {
		super();
	}
	
	@Override
	public Component getRendererComponent(JGraph graph, CellView view,
			boolean sel, boolean focus, boolean preview) {
		// The graph is kept so paint can pass it to drawImage as the image observer.
		handleColor = graph.getHandleColor();
		graphForeground = graph.getForeground();
		isGroup = DefaultGraphModel.isGroup(graph.getModel(), view.getCell());
		this.graph = graph;

        // Any exception while copying is printed and rendering goes on with whatever values the
        // fields already held.
        try
        {
            installChildAttributes(view);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		return super.getRendererComponent(graph, view, sel, focus, preview);
	}
	
	/**
	 * Copies the NodeGroup's state into fields for paint. Only ClassCastException is caught here.
	 * If there is no interface node, the fields are reset to their initial values.
	 */
	protected void installChildAttributes(CellView view) {
		InterfaceNode in = null;
		AnalogNode an = null;
		WallStatNode wn = null;
		try{
			DefaultGraphCell dgc = (DefaultGraphCell)view.getCell();
			NodeGroup ng = (NodeGroup)dgc.getUserObject();
			in = ng.getInterfaceNode();
			an = ng.getAnalogNode();
			wn = ng.getWallStatNode();
			FlowNode fn = ng.getFlowNode();
			
			if(in != null) {			
				type = in.getDiffuserType();
				serialtxt = in.getSerialNo();
				chtxt = in.getChString();
				lptxt = in.getLpString();

				// The zone label comes from the first ZoneEdge on the cell's first child port. For
				// example, an edge numbered 3 gives "Z3". With no ZoneEdge, nzone stays -1, zntxt
				// becomes null and no zone text is drawn.
				final DefaultPort port = (DefaultPort)dgc.getChildAt(0);

				final Iterator edges = port.edges();
				
				int nzone = -1;
				while(edges.hasNext()){
					final Object edge = edges.next();
					if(edge instanceof ZoneEdge){
						final ZoneEdge zedge = (ZoneEdge)edge;
						nzone = zedge.getNumber();
						break;
					}
				}	

				
				if(nzone != -1){
					zntxt = "Z"+nzone;
				}else{
					zntxt=null;
				}

				active = in.isActive();
				int status = in.getStatus();
				motoroc = PdoTypes.Interface.isMotorOverCurrent(status);
				motorf = PdoTypes.Interface.isMotorFault(status);
				heat = PdoTypes.Interface.isHeatMode(status);
				cool = PdoTypes.Interface.isCoolMode(status);
				// Manual mode is shown if either the heater or the motor manual bit is set.
				man = PdoTypes.Interface.isHeaterMan(status) || PdoTypes.Interface.isMotorMan(status);	
				wink = PdoTypes.Interface.isButton(status);
				init = PdoTypes.Interface.isMotorInit(status);
				if(an!=null){
					haveTemp = true;
					int cmd = an.getCommand();
					tempEn = PdoTypes.Controll.isTemp(cmd);
					sp1En = PdoTypes.Controll.isSetpoint1(cmd);
					sp2En = PdoTypes.Controll.isBmsSp2Enable(cmd);
					boolean extMode = PdoTypes.Controll.isExtMode(cmd);
					// External mode suppresses the second setpoint even when the BMS setpoint-2
					// bit is on, so paint falls back to setpoint 1 if that is enabled.
					if(extMode){
						sp2En = false;
					}
					fahrEn = PdoTypes.Controll.isFahrenheit(cmd);
					
					temp = an.getTemp();
					sp1 = an.getSetpoint1();
					sp2 = an.getSetpoint2();
				}else{
					haveTemp = false;
				}
				
				if(wn!=null){
					haveTemp_2 = true;
					int cmd = wn.getCommand();
					tempEn_2 = PdoTypes.Controll.isTemp(cmd);
					sp1En_2 = PdoTypes.Controll.isSetpoint1(cmd);
					sp2En_2 = PdoTypes.Controll.isBmsSp2Enable(cmd);
					boolean extMode = PdoTypes.Controll.isExtMode(cmd);
					if(extMode){
						sp2En_2 = false;
					}
					fahrEn = PdoTypes.Controll.isFahrenheit(cmd);
					
					temp_2 = wn.getTemp();
					sp1_2 = wn.getSetpoint1();
					sp2_2 = wn.getSetpoint2();
				}else{
					haveTemp_2 = false;
				}
				if(fn!=null){
					haveFlow = true;
					fn.getCommand();
					flow = fn.getFlow();
					necksize = fn.getNeckSize();
					flowtemp = fn.getFlowTemp();
					pressure = fn.getPressure();
				}else{
					haveFlow = false;
				}
			}else{
				// Without an interface node, paint draws a plain white icon marked Offline. The
				// reading values are left as they were but stay hidden because the have flags are
				// false.
				type = 0; serialtxt = null; chtxt = null; lptxt = null; zntxt = null; active = false;
				motoroc = false; motorf = false; heat = false; cool = false; man = false; wink = false; init = false;
				haveTemp = false; haveTemp_2 = false; haveFlow = false; fahrEn = false;
			}
		}catch (ClassCastException ignore)
		{
			DevLog.logApp("diffuser renderer");
		}
		

	}
	
	@Override
	public void paint(Graphics g) {
		
		// Only leaf cells get the icon and text; group cells get just the handle below.
		if (view.isLeaf()) {
			Rectangle2D b = view.getBounds();
			int h = (int) b.getHeight();
			int w = (int) b.getWidth();
			// Text positions are offsets from a tenth of the bounds. For example, 100x80 bounds
			// give w10=10 and h10=8, so the serial goes at (10,14), the zone at (74,13), the
			// channel at (3,63) and the loop at (77,63).
			int h10 = h / 10;
			int w10 = w / 10;
			
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(Color.black);
			
			// The white icon is the base, and the colour icons are drawn over it. Wink shows only
			// green. Otherwise init black, cool blue, heat red and manual yellow are drawn in that
			// order, so later ones lie on top.
			g2.drawImage(getImage(type, "white"), 0, 0,graph);
			
			if (wink) {
				g2.drawImage(getImage(type, "green"), 0, 0,graph);
			}else{
				if(init){
					g2.drawImage(getImage(type, "black"), 0, 0,graph);
				}
				if(cool){
					g.drawImage(getImage(type, "blue"), 0, 0,graph);
				}
				if(heat){
					g2.drawImage(getImage(type, "red"), 0, 0,graph);
				}

				if(man){
					g2.drawImage(getImage(type, "yellow"), 0, 0,graph);
				}
			}
			// Draw label
			String faultstring =null;
			boolean bshowMFOC = Main.getProperties().isShowMfOc();
			// Motor fault is tested after over-current, so "MF" replaces "OC" when both bits are
			// set. These two show only when the MfOc property is on, while "Offline" below always
			// replaces either.
			if(bshowMFOC){
				if(motoroc){
					faultstring = "OC";
				}
				if(motorf){
					faultstring = "MF";
				}
			}

			if(!active){
				faultstring = "Offline";
				g2.setColor(Color.orange);
				// The orange block is a fixed 100x100 from the origin, whatever the bounds, and
				// covers the icon. The text drawn after it stays visible.
				g2.fillRect(0, 0, 100, 100);
				g2.setColor(Color.black);
			}

			// The x position is h/2 less half the text width, and y is 15 px above h/2. For
			// example, h=80 and a 30 px string give (25,25).
			if (faultstring != null) {
				g2.drawString(faultstring, h / 2
						- (g2.getFontMetrics().stringWidth(faultstring) / 2),
						h / 2 - 15);
			}
			
			if(serialtxt!=null){
				g2.drawString(serialtxt.trim(),w10, h10+6);
			}
			if(zntxt!=null){
				g2.drawString(zntxt.trim(),w10+64, h10+5);
			}

			if(chtxt!=null){
				g2.drawString(chtxt.trim(),w10-7, h10+55);
			}
			if(lptxt!=null){
				g2.drawString(lptxt.trim(),w10+67, h10+55);
			}

			// The first reading row sits one font height below h10. The temperature is grey when
			// the sensor is disabled, and a disabled value is drawn only if the ShowDisabledSensor
			// property is set.
			if(haveTemp){
				if(tempEn){
					g2.setColor(Color.black);
				}else{
					g2.setColor(Color.gray);
				}
				
				if(tempEn){
					if (fahrEn) {
						g2.drawString(temp+"\u00b0F",w10, h10 + g2.getFontMetrics().getHeight());
					}else{
						g2.drawString(temp+"\u00b0C",w10, h10 + g2.getFontMetrics().getHeight());
					}
				}else{
					if(Main.getProperties().isShowDisabledSensor()){
						if (fahrEn) {
							g2.drawString(temp+"\u00b0F",w10, h10 + g2.getFontMetrics().getHeight());
						}else{
							g2.drawString(temp+"\u00b0C",w10, h10 + g2.getFontMetrics().getHeight());
						}
					}
				}
				
				String s=null;
				g2.setColor(Color.black);
				if(sp1En){
					s = ""+sp1;
				}
				// Setpoint 2 is tested after setpoint 1, so it replaces it when both are enabled.
				// The text is right-aligned to end at nine tenths of the width, for example x=90
				// when w=100.
				if(sp2En){
					s = ""+sp2;
				}
				if(s!=null){
					if (fahrEn) {
						s = s+"\u00b0F";
					}else{
						s = s+"\u00b0C";
					}
					g2.drawString(s, (w10 * 9)
							- g2.getFontMetrics().stringWidth(s), h10 + g2.getFontMetrics().getHeight());
				}
			}
			// The wall-stat readings use the same rules as the analog row, one font height lower,
			// and share the same unit flag.
			if(haveTemp_2){
				if(tempEn_2){
					g2.setColor(Color.black);
				}else{
					g2.setColor(Color.gray);
				}
				
				if(tempEn_2){
					if (fahrEn) {
						g2.drawString(temp_2+"\u00b0F",w10, h10 + g2.getFontMetrics().getHeight()*2);
					}else{
						g2.drawString(temp_2+"\u00b0C",w10, h10 + g2.getFontMetrics().getHeight()*2);
					}
				}else{
					if(Main.getProperties().isShowDisabledSensor()){
						if (fahrEn) {
							g2.drawString(temp_2+"\u00b0F",w10, h10 + g2.getFontMetrics().getHeight()*2);
						}else{
							g2.drawString(temp_2+"\u00b0C",w10, h10 + g2.getFontMetrics().getHeight()*2);
						}
					}
				}
				
				String s=null;
				g2.setColor(Color.black);
				if(sp1En_2){
					s = ""+sp1_2;
				}
				if(sp2En_2){
					s = ""+sp2_2;
				}
				if(s!=null){
					if (fahrEn) {
						s = s+"\u00b0F";
					}else{
						s = s+"\u00b0C";
					}
					g2.drawString(s, (w10 * 9)
							- g2.getFontMetrics().stringWidth(s), h10 + g2.getFontMetrics().getHeight()*2);
				}
			}
			if(haveFlow){
				// Pressure is drawn 12 px below the second row's baseline, whether or not the
				// second row was drawn.
				g2.drawString(pressure+"Pa", w10, h10 + g2.getFontMetrics().getHeight()*2+12);
			}
		}

		// The group handle is a raised box with a horizontal bar, plus a vertical bar when the
		// view is also a leaf, forming a plus sign.
		if (isGroup) {
			g.setColor(handleColor);
			g.fill3DRect(handle.x, handle.y, handle.width, handle.height, true);
			g.setColor(graphForeground);
			g.drawRect(handle.x, handle.y, handle.width, handle.height);
			g.drawLine(handle.x + 1, handle.y + handle.height / 2,
					handle.x + handle.width - 2, handle.y + handle.height / 2);
			if (view.isLeaf())
				g.drawLine(handle.x + handle.width / 2, handle.y + 1, handle.x
						+ handle.width / 2, handle.y + handle.height - 2);
		}
		// The base renderer paints after the custom drawing, so its output lies on top.
		super.paint(g);
		return;
	}
	
	/**
	 * Returns null for any colour name outside the six used by paint.
	 */
	private Image getImage(int type,String col){
		if(type == 0 || type == 1 || type == 2 || type==3){
			if(col.equals("white")){
				return diffWhite;
			}
			if(col.equals("black")){
				return diffBlack;
			}
			if(col.equals("blue")){
				return diffBlue;
			}
			if(col.equals("red")){
				return diffRed;
			}
			if(col.equals("yellow")){
				return diffYellow;
			}
			if(col.equals("green")){
				return diffGreen;
			}
		}else
		if(type == -1){
			if(col.equals("white")){
				return vlnWhite;
			}
			if(col.equals("black")){
				return vlnBlack;
			}
			if(col.equals("blue")){
				return vlnBlue;
			}
			if(col.equals("red")){
				return vlnRed;
			}
			if(col.equals("yellow")){
				return vlnYellow;
			}
			if(col.equals("green")){
				return vlnGreen;
			}
		}else
		if(type == 4){
			if(col.equals("white")){
				return wbdWhite;
			}
			if(col.equals("black")){
				return wbdBlack;
			}
			if(col.equals("blue")){
				return wbdBlue;
			}
			if(col.equals("red")){
				return wbdRed;
			}
			if(col.equals("yellow")){
				return wbdYellow;
			}
			if(col.equals("green")){
				return wbdGreen;
			}
		}else
		{
			if(col.equals("white")){
				return diffWhite;
			}
			if(col.equals("black")){
				return diffBlack;
			}
			if(col.equals("blue")){
				return diffBlue;
			}
			if(col.equals("red")){
				return diffRed;
			}
			if(col.equals("yellow")){
				return diffYellow;
			}
			if(col.equals("green")){
				return diffGreen;
			}
		}
		return null;
	}
	
    @Override
    protected void installAttributes(CellView view)
    {
        // The view is stored before the child attributes are copied, so paint reads the view of
        // the cell just installed. Child attributes are copied before the base attributes.
        this.view = (VertexView) view;

     // Get Child Attributes
        installChildAttributes(view);
        
        super.installAttributes(view);
    }
    
    /**
     * The point is tested against the handle box in renderer-local coordinates, so only the 9x9
     * corner counts, whether or not the cell is a group.
     */
    public boolean inHitRegion(Point2D pt) {
		return handle.contains(pt.getX(), pt.getY());
	}
}
