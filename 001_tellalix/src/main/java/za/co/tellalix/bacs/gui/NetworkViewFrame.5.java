package za.co.tellalix.bacs.gui;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jgraph.JGraph;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.AnalogView;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.DiffuserView;
import za.co.tellalix.bacs.graph.FlowView;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.InterfaceView;
import za.co.tellalix.bacs.graph.NodeEditorPanel;
import za.co.tellalix.bacs.graph.NodeGraphCell;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.WallView;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class NetworkViewFrame extends JInternalFrame
{		
	private JTabbedPane gTabPane;
	private NodeEditorPanel nodeEditorPanel;
	private DefaultGraphModel[] gGraphModels;
	private JGraph[] gGraphs;
	private boolean verifyfinishedNotShowing=true;
	private GraphChanges project;
	private boolean boffline=false;
	private Frame frame;
	private MergeOfflineDlg mergedlg;
	
	/**
	 * A new selection shows that cell's attributes and, for a diffuser, selects it in an open
	 * merge dialog; clearing the selection shows the master controller's attributes.
	 */
	protected void graph_valueChanged(GraphSelectionEvent e)
	{
				
		Object c=e.getCell();		
		if (e.isAddedCell()) // If a cell has been selected
		{
			int idx=gTabPane.getSelectedIndex();
			if (c instanceof NodeGraphCell)
			{
				NodeGraphCell nodeCell=(NodeGraphCell)c;
				
				nodeEditorPanel.installAttributes(nodeCell); // Show the cell's attributes
				
			}
			if (c instanceof DiffuserGraphCell)
			{
				DiffuserGraphCell diffCell=(DiffuserGraphCell)c;
				
				nodeEditorPanel.installAttributes(diffCell); // Show the cells attributes
				
				// The merge dialog always comes from the offline frame, so online and offline
				// frames drive the same dialog, each on its own side.
				mergedlg=frame.getOfflineNetworkViewFrame().mergedlg;
				
				if (boffline==true)
				{
					if((mergedlg!=null)&&(mergedlg.isVisible()==true))
					{
						mergedlg.selectOfflineDiffuser(diffCell);						
					}	
				}
				else
				{
					if((mergedlg!=null)&&(mergedlg.isVisible()==true))
					{
						mergedlg.selectOnlineDiffuser(diffCell);
					}
				}
			}
			gGraphs[idx].isPortsVisible();
		}
		else { // If the selection was removed
			
			nodeEditorPanel.installAttributes();//Show the master controllers attributes		
		}
	}
	


	/**
	 * Sends the serial numbers behind a graph cell to the chart; for a diffuser, the interface and
	 * any temperature or flow children go too.
	 */
	public void serialstochart(Object gcell)
	{
		int idx=gTabPane.getSelectedIndex();
		ArrayList<Node> nodes=new ArrayList<Node>();
		CellView cview=gGraphs[idx].getGraphLayoutCache().getMapping(gcell,false);
		
		if (cview instanceof DiffuserView)
		{
			DiffuserGraphCell dgc=(DiffuserGraphCell)cview.getCell();
			// Child 0 of a diffuser is its port, child 1 its interface cell, children 2 and 3
			// optional temperature or flow cells.
			InterfaceGraphCell igc=(InterfaceGraphCell)dgc.getChildAt(1);
			InterfaceNode iface=(InterfaceNode)igc.getUserObject();	
			nodes.add(iface);
		
			if (dgc.getChildCount()>2)
			{
				DefaultGraphCell wcell=(DefaultGraphCell)dgc.getChildAt(2);
				
				if (wcell.getUserObject() instanceof TempNode)
				{
					TempNode analogue1=(TempNode)wcell.getUserObject();
					nodes.add(analogue1);
				}
				else if (wcell.getUserObject() instanceof FlowNode)
				{
					FlowNode flow=(FlowNode)wcell.getUserObject();
					nodes.add(flow);
				}
			}
			if (dgc.getChildCount()>3)
			{
				DefaultGraphCell wcell=(DefaultGraphCell)dgc.getChildAt(3);
				
				if (wcell.getUserObject() instanceof TempNode)
				{
					TempNode walls=(TempNode)wcell.getUserObject();
					nodes.add(walls);
				}
				else if (wcell.getUserObject() instanceof FlowNode)
				{
					FlowNode flow=(FlowNode)wcell.getUserObject();
					nodes.add(flow);
				}
			}
		}
		else if (cview instanceof InterfaceView)
		{
			InterfaceGraphCell igc=(InterfaceGraphCell)cview.getCell();
			InterfaceNode iface=(InterfaceNode)igc.getUserObject();	
			nodes.add(iface);
		}
		else if (cview instanceof AnalogView)
		{
			AnalogGraphCell agc=(AnalogGraphCell)cview.getCell();
			AnalogNode analog=(AnalogNode)agc.getUserObject();	
			nodes.add(analog);
		}
		else if (cview instanceof WallView)
		{
			WallGraphCell wgc=(WallGraphCell)cview.getCell();
			WallStatNode wallstat=(WallStatNode)wgc.getUserObject();	
			nodes.add(wallstat);
		}
		
		// A view that is not a diffuser, interface, analog or wall view adds nothing, and the
		// chart is not opened.
		if (nodes.size()>0)
		{
			Main.getProjectHandler().addserials(nodes);
			Main.getProjectHandler().showChart();
		}
	}
	/**
	 * Finds the cell holding the node in the given tab, then selects it, scrolls to it and brings
	 * this frame to the front.
	 */
	public void zoomDiffuser(Node node, int idx)
	{
		int typenode=node.getTypeCode();
		CellView cellfound=null;
		GraphLayoutCache cache=gGraphs[idx].getGraphLayoutCache();
		CellView[] roots=cache.getRoots();
		
		if (idx!=2)
		{
			// Find node, select, and scroll to view
			for (CellView cellView: roots)
			{
				if (cellView instanceof DiffuserView)
				{
					DiffuserView dfsv=(DiffuserView)cellView;
					DefaultGraphCell dgctocheck=(DefaultGraphCell)dfsv.getCell();
					NodeGroup ngtocheck=(NodeGroup)dgctocheck.getUserObject();
					Node nodetocheck=null;
					
					// Only these type codes map to a node inside a diffuser group; any other type
					// finds nothing in these views.
					switch(typenode)
					{
					case 7:
							nodetocheck=ngtocheck.getWallStatNode();	
					break;
					case 8:
							nodetocheck=ngtocheck.getAnalogNode();	
					break;
					case 10:
							nodetocheck=ngtocheck.getInterfaceNode();
					break;
					case 12:
							nodetocheck=ngtocheck.getFlowNode();
					break;
					default:
					break;
					}
					
					if (nodetocheck!=null)
					{
						// An identity match ends the search; a serial-only match is kept but
						// scanning goes on, so the last diffuser with that serial wins unless an
						// identical node comes later.
						if (nodetocheck==node)
						{
							cellfound=cellView;
							break;
						}
						else 
						{
							if (nodetocheck.getSerialNo().equals(node.getSerialNo()))
							{
								cellfound=cellView;
							}
						}
					}
				}							
			}
		}
		else
		{
			// Find node, select, and scroll to view
			for (CellView cellView: roots)
			{
				if ((cellView instanceof WallView)||(cellView instanceof AnalogView)||(cellView instanceof InterfaceView)||(cellView instanceof FlowView))
				{
					DefaultGraphCell dgctocheck=(DefaultGraphCell)cellView.getCell();
					Node nodetocheck=(Node)dgctocheck.getUserObject();
					// An empty serial cannot tell nodes apart, so identity is used instead;
					// otherwise the last cell with the same serial is chosen.
					if (!node.getSerialNo().equals(""))
					{
						if (nodetocheck.getSerialNo().equals(node.getSerialNo()))
						{
							cellfound=cellView;
						}
					}
					else 
					{
						if (node==nodetocheck)
						{
							cellfound=cellView;
						}
					}
				}							
			}
		}
		
		if (cellfound!=null)
		{
			gTabPane.setSelectedIndex(idx);
			// Zooms in only when shown smaller than 1.0, so a larger zoom the user picked is kept.
			if (gGraphs[idx].getScale()<1.0)
				gGraphs[idx].setScale(1.5); 
			gGraphs[idx].scrollCellToVisible(cellfound.getCell());
			gGraphs[idx].setSelectionCells(new Object[]{cellfound.getCell()});
			zoombutton_actionPerformed(null);
			this.setVisible(true);
			this.toFront();
		}
	}
	
	/**
	 * Collects zone, unit, host, offline project and ID errors into the verify list and shows it,
	 * or a success dialog when it is empty.
	 */
	public void checkValidSetup()
	{
		// All checks run only in network state 4; in any other state the verify list is left
		// unchanged.
		if ( Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4)
		{
			// Zone checks always read the zone view.
			int idx=1;// The zone view
			List<NetworkCompareMessage> verifyList=new ArrayList<NetworkCompareMessage>();		
			MasterController mc=Main.getNetworkModel().getCurrentMasterController();
			if (idx<2)
			{			
				// Counts per zone number
				int [] nzoneused=new int[61];
				// Indexed by zone number, so a zone edge numbered above 60 would overflow these
				// arrays.
				int [] nsensforzone=new int[61];
				int [] nsptsforzone=new int[61];
				int [] nbmsforzone=new int[61];
				int [] ncosforzone=new int[61];
				
				
				for (Object o:gGraphs[idx].getRoots())
				{				
					if (o instanceof DiffuserGraphCell)
					{
						DiffuserGraphCell dgc=(DiffuserGraphCell)o;
						InterfaceGraphCell igc=(InterfaceGraphCell)dgc.getChildAt(1);
						InterfaceNode iface=(InterfaceNode)igc.getUserObject();		
						DefaultPort port=(DefaultPort)dgc.getChildAt(0);
						Iterator edges=port.edges();
						int nzone=-1;
						// Only the first zone edge on the diffuser port sets its zone; -1 means no
						// zone edge, and such a diffuser is neither counted nor reported.
						while(edges.hasNext())
						{
							Object edge=edges.next();
							if (edge instanceof ZoneEdge)
							{
								ZoneEdge zedge=(ZoneEdge)edge;							
								nzone=zedge.getNumber();
								break;
							}
						}
						
						if (nzone!=-1)
							nzoneused[nzone]++;
						
						if (nzone==0)
						{	
							verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error,"Diffuser not part of a zone ","",""));
						}
						else if (nzone!=-1)
						{
							boolean btemp1en=false;
							boolean btemp2en=false;
							boolean bsp1_1en=false;
							boolean bsp1_2en=false;
							boolean bsp2_1en=false;
							boolean bsp2_2en=false;
							boolean bco1=false;
							boolean bco2=false;
							boolean extMode=false;
							
							if (dgc.getChildCount()>2)
							{
								DefaultGraphCell wcell=(DefaultGraphCell)dgc.getChildAt(2);
								
								if (wcell.getUserObject() instanceof TempNode)
								{
									TempNode walls1=(TempNode)wcell.getUserObject();
									int cmd=walls1.getCommand();
									btemp1en=PdoTypes.Controll.isTemp(cmd);
									bsp1_1en=PdoTypes.Controll.isSetpoint1(cmd);
									bsp2_1en=PdoTypes.Controll.isBmsSp2Enable(cmd);
									extMode=PdoTypes.Controll.isExtMode(cmd);
									bco1=PdoTypes.Controll.isCo(cmd);
								}
								if (wcell.getUserObject() instanceof FlowNode)
								{
									FlowNode fnode=(FlowNode)wcell.getUserObject();
									
									if (iface.getNeckSize()!=fnode.getNeckSize())
									{
										verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error,"Zone: " +nzone+" Conflicting necksize setup, flow and interface","",""));
									}
								}
							}
							if (dgc.getChildCount()>3)
							{
								DefaultGraphCell wcell=(DefaultGraphCell)dgc.getChildAt(3);
								
								if (wcell.getUserObject() instanceof TempNode)
								{
									TempNode walls2=(TempNode)wcell.getUserObject();
									int cmd=walls2.getCommand();
									btemp2en=PdoTypes.Controll.isTemp(cmd);
									bsp1_2en=PdoTypes.Controll.isSetpoint1(cmd);
									bsp2_2en=PdoTypes.Controll.isBmsSp2Enable(cmd);
									// The ext mode of the second temperature cell replaces the
									// first's and then decides for both setpoint 2 flags.
									extMode=PdoTypes.Controll.isExtMode(cmd);
									bco2=PdoTypes.Controll.isCo(cmd);
								}
								if (wcell.getUserObject() instanceof FlowNode)
								{
									FlowNode fnode=(FlowNode)wcell.getUserObject();
									
									if (iface.getNeckSize()!=fnode.getNeckSize())
									{
										verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error,"Zone: " +nzone+" Conflicting necksize setup, flow and interface","",""));
									}
								}
							}
							// Two sensing cells on one diffuser may not both enable temperature,
							// setpoint 1 or change over.
							if (((btemp1en==true)&&(btemp2en==true))||((bsp1_1en==true)&&(bsp1_2en==true))||((bco1==true)&&(bco2==true)))
							{
								verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error,"Zone: " +nzone+" Conflicting sensing setup","",""));
							}
							
							if (btemp1en==true)
								nsensforzone[nzone]++;
							if (btemp2en==true)
								nsensforzone[nzone]++;
							if (bsp1_1en==true)
								nsptsforzone[nzone]++;
							if (bsp1_2en==true)
								nsptsforzone[nzone]++;
							// Setpoint 2 counts as a setpoint without ext mode and as a BMS
							// command with it, never as both.
							if ((bsp2_1en==true)&&(extMode==false))
								nsptsforzone[nzone]++;
							if ((bsp2_2en==true)&&(extMode==false))
								nsptsforzone[nzone]++;
							if ((bsp2_1en==true)&&(extMode==true))
								nbmsforzone[nzone]++;
							if ((bsp2_2en==true)&&(extMode==true))
								nbmsforzone[nzone]++;
							if (bco1==true)
								ncosforzone[nzone]++;
							if (bco2==true)
								ncosforzone[nzone]++;
						}					
					}
				}
		
				// Zone 0 holds unzoned diffusers, so it skips the "none enabled" checks but still
				// gets the "more than one" checks.
				for (int i=0;i<61;i++)
				{
					if (nzoneused[i]!=0)
					{
						if ((nsensforzone[i]==0)&&(i>0))
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" No space temperature enabled","",""));
							
						if (nsensforzone[i]>1)
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" More than one space temperature enabled","",""));
						if ((nsptsforzone[i]==0)&&(i>0))
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" No setpoint enabled","",""));
							
						if (nsptsforzone[i]>1)
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" More than one setpoint enabled","",""));
						if (ncosforzone[i]>1)
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" More than one change over enabled","",""));
						if (nbmsforzone[i]>1)
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Zone: " +i+" More than one BMS command enabled","",""));
					}
				}
			}
					
			boolean bfahr=false;
			boolean bcelsius=false;
			
			for (Object o:gGraphs[2].getRoots())
			{
				if (o instanceof NodeGraphCell)
				{
					NodeGraphCell ngc=(NodeGraphCell)o;
					Node node=(Node)ngc.getUserObject();
					if (node.isHostIdZero())
					{
						Rectangle2D nb=GenericNetworkView.getBounds(node);
						// Unresolved hosts are drawn 25 pixels left of their usual bounds, for
						// example x 100 becomes 75.
						Rectangle2D.Double newbounds=new Rectangle2D.Double(nb.getX()-25,nb.getY(),nb.getWidth(),nb.getHeight());
						GraphConstants.setBounds(ngc.getAttributes(),newbounds);
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error,"Unresolved host. Resync network.","",""));					
					}
					
					if (node.isActive()==false)
					{
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error,"Node offline","",""));						
					}
					
					if (node instanceof TempNode)
					{
						TempNode tmpnode=(TempNode)node;
						if (tmpnode.isFahrenheit())
							bfahr=true;
						else
							bcelsius=true;
					}
				}
			}
			
			// Flags an error only when the node view has both a Fahrenheit and a Celsius
			// temperature node.
			if ((bfahr==true)&&(bcelsius==true))
			{
				verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Mixed use of degrees Fahrenheit and degrees Celsius units","",""));						
			}
			
			boolean boff_on_differ=false;
			List mroots=gGraphModels[0].getRoots();
			for (Object o:mroots)
			{
				if (o instanceof ZoneEdge)
				{
					ZoneEdge edge=(ZoneEdge)o;
					// Red zone edges in the first view mark where the offline project differs from
					// the online setup.
					if (GraphConstants.getLineColor(edge.getAttributes())==Color.RED)
						boff_on_differ=true;
				}
			}
			
			if (Main.getProperties().isOfflinePrjEnabled()==true)
			{
				// Each offline diffuser must match an online diffuser in the first view by
				// interface serial number.
				for (Object offl:Main.getProjectHandler().getOfflineNetworkViewFrame().gGraphs[0].getRoots())
				{
					if (offl instanceof DiffuserGraphCell)
					{
						DiffuserGraphCell dgc_offl=(DiffuserGraphCell)offl;
						InterfaceGraphCell igc_offl=(InterfaceGraphCell)dgc_offl.getChildAt(1);
						InterfaceNode iface_offl=(InterfaceNode)igc_offl.getUserObject();
						String off_serial=iface_offl.getSerialNo();
					
						boolean nfound=false;
						
						for (Object onl:gGraphs[0].getRoots())
						{
							if (onl instanceof DiffuserGraphCell)
							{
								DiffuserGraphCell dgc_onl=(DiffuserGraphCell)onl;
								InterfaceGraphCell igc_onl=(InterfaceGraphCell)dgc_onl.getChildAt(1);
								InterfaceNode iface_onl=(InterfaceNode)igc_onl.getUserObject();
						
								if (off_serial.equals(iface_onl.getSerialNo()))
								{
									nfound=true;
									break;
								}
							}
						}
						
						if (nfound==false)
						{
							verifyList.add(new NetworkCompareMessage(iface_offl,NetworkCompareMessage.Type.Error,"Offline Project Diffuser not visible in current online view","",""));												
						}
					}
				}	
			}
			
			if (boff_on_differ==true)
				verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error,"Offline project differ from current online setup. Check red zone edges in physical view","",""));
					
			NetworkSerialized checkObj=project.getSaveObj();
			// The compare step gets an empty node list, not null, when the project has no nodes.
			if (checkObj.getNodeList()==null)
				checkObj.setNodeList(new NodeSerialized[0]);
			List<NetworkCompareMessage> errorMsgs=Main.getNetworkModel().compareSerializable(checkObj);
			
			verifyList.addAll(errorMsgs);
			
			// Checks channels 0 to 3, skipping any channel that is absent.
			for (int ch=0;ch<4;ch++)
			{
				if (mc.getChannel(ch)!=null)
				{
					List<MicroMessage> dbol=mc.getChannel(ch).getDiffBackoffList();
					for (MicroMessage bo_mm:dbol)
					{
						String bo_serial="";
						for (int j=3;j<7;j++)
						{
							// Each byte from 3 to 6 adds its high then low nibble as decimal text,
							// so bytes 0x12 0x34 0x56 0x78 give "12345678"; a nibble above 9 adds
							// two digits.
							bo_serial+=bo_mm.data[j]>>4;
							bo_serial+=bo_mm.data[j]&0x0F;
						}
						Node nd=new Node(new Channel(bo_mm.channel),bo_mm.typeCode,bo_mm.id);
						nd.setSerialNo(bo_serial);
						
						verifyList.add(new NetworkCompareMessage(nd,NetworkCompareMessage.Type.Error,"Node Id not assigned","",""));
					}
				}
			}
			
			VerifyListFrame.setList(verifyList);
		
			if (verifyList.size()>0)
			{
				Main.getProjectHandler().showVerify();
				
			}
			else 
			{
				Main.resetlogger.log("VERIFY OK");
				// The flag is false only while the dialog is open, so a nested verify does not
				// open a second one.
				if (verifyfinishedNotShowing==true)
				{
					verifyfinishedNotShowing=false;
					JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.150"), Messages.getString("NetworkViewFrame.151"),JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					verifyfinishedNotShowing=true;
				}
			}
		}
	}
}
