package za.co.tellalix.bacs.gui;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphModel;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.MarqueeHandler;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;

public class NetworkViewFrame extends JInternalFrame
{

	private JGraph[] gGraphs;
	private GraphChanges project;
	private boolean boffline = false;
	private Frame frame;
	private JFileChooser fileChooser;
	private ZonesUsed zonesdlg;
	
	public void savexmlGraphToFileOrProject(int idx) {
		File fdelete;
		int answer = -1;
		String sSerializedGraphFile = "";
		String sSerializedGraphFilePath = "";
		String sSerializedGraphFilePathTemp;
		String sImagePath="";
		
		GraphChanges prj = Main.getProjectHandler().getProject();
		
		if(boffline==false){
			answer = JOptionPane.showConfirmDialog(frame,Messages.getString("NetworkViewFrame.179"), Messages.getString("NetworkViewFrame.180"), JOptionPane.YES_NO_OPTION);
			if(answer==JOptionPane.YES_OPTION){
				 sSerializedGraphFile = prj.getSectionName().replace(".bfp", ".ofl"); //$NON-NLS-1$ //$NON-NLS-2$
				// take the name of the offline view file from the name of the project section file but change suffix
				 sSerializedGraphFilePath = System.getProperty("java.io.tmpdir")+Main.getSep()+sSerializedGraphFile;
			}
			else{
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				sSerializedGraphFilePath = selectFileName(this,Messages.getString("NetworkViewFrame.184"), true, ".ofl", ""); //$NON-NLS-1$
			
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		else{
			getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			sSerializedGraphFilePath = selectFileName(this,Messages.getString("NetworkViewFrame.185"), true, ".ofl", ""); //$NON-NLS-1$
		
			getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		}
		
		if(sSerializedGraphFilePath.equals("")==false) {
			getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			 ImageIcon BLANK_IMAGE = new ImageIcon(NetworkViewFrame.class.getResource("icon/blank.jpg")); //$NON-NLS-1$
				Container parent = gGraphs[idx].getParent();
				ImageIcon  oldbackground = gGraphs[idx].getBackgroundImage();
				gGraphs[idx].setMarqueeHandler(null); 
				gGraphs[idx].clearSelection();
				
				try {
					uninstallListeners(gGraphs[idx],idx);
					parent.remove(gGraphs[idx]);
					
					if(answer==JOptionPane.YES_OPTION){
						gGraphs[idx].setBackgroundImage(BLANK_IMAGE);
						
						XMLEncoder encoder = new XMLEncoder(
								new BufferedOutputStream(
										new FileOutputStream(sSerializedGraphFilePath)));
						
						
						configureEncoder(encoder);
						encoder.writeObject(gGraphs[idx]);
						encoder.close();
					   
					   // now add the offline view file to the current project section file
					   
						String[] filestoadd = new String[1];
						filestoadd[0] = sSerializedGraphFilePath;
					   Main.getProjectHandler().addToProject(filestoadd);
					   Main.getProjectHandler().updateProject();
					   
					   // now reload the offline view from the updated section file
					   
					   frame.getOfflineNetworkViewFrame().loadOfflineProjectGraph(project);
					   frame.getOfflineNetworkViewFrame().setProjectTitleBackground(project,oldbackground);
					   
					   // now delete the offline view file
					   
					   fdelete = new File(sSerializedGraphFilePath);
					   fdelete.delete();
					}
					else{
						
						// write the graph to a file named like the .ofl file without its suffix,
						// save the background image (if any) as a jpg file,
						// then zip both into the .ofl file and delete the intermediate files
						
						sSerializedGraphFilePathTemp = sSerializedGraphFilePath.replace(".ofl", "");
						sImagePath = sSerializedGraphFilePath.replace(".ofl", ".jpg");

						XMLEncoder encoder = new XMLEncoder(
								new BufferedOutputStream(
										new FileOutputStream(sSerializedGraphFilePathTemp)));
						
						
						configureEncoder(encoder);
						encoder.writeObject(gGraphs[idx]);
						encoder.close();
						
						if(oldbackground!=null){
						  Image img = oldbackground.getImage();
						  BufferedImage bi = new BufferedImage(img.getWidth(null),img.getHeight(null),BufferedImage.TYPE_INT_RGB);
						  Graphics2D g2 = bi.createGraphics();
					      g2.drawImage(img, 0, 0, null);
					      g2.dispose();
						  
		
						  ImageIO.write(bi, "jpg", new File(sImagePath));
						
						  fdelete = new File(sSerializedGraphFilePath);
						  if(fdelete.exists())
							   fdelete.delete();
						  
						  String[] filestoadd = new String[2];
					      filestoadd[0] = sSerializedGraphFilePathTemp;
					      filestoadd[1] = sImagePath;
					
				 	      addToZipFile(filestoadd,sSerializedGraphFilePath);
					  
						  fdelete = new File(sSerializedGraphFilePathTemp);
						  fdelete.delete();
						  fdelete = new File(sImagePath);
						  fdelete.delete();
						}
						else{
						  fdelete = new File(sSerializedGraphFilePath);
						  if(fdelete.exists())
							   fdelete.delete();
						  
						  String[] filestoadd = new String[1];
					      filestoadd[0] = sSerializedGraphFilePathTemp;
					      
					      addToZipFile(filestoadd,sSerializedGraphFilePath);

						  fdelete = new File(sSerializedGraphFilePathTemp);
						  fdelete.delete();
						}
						
					}
				} catch (FileNotFoundException fnfe) {
					SwingUtilities.invokeLater(new Runnable(){
		                public void run()
		                {
		                	JOptionPane.showMessageDialog(
	                               Main.getActiveFrame(),Messages.getString("NetworkViewFrame.193"),Messages.getString("NetworkViewFrame.194"),
	                               JOptionPane.ERROR_MESSAGE);
		                }
		            });
					
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					gGraphs[idx].setMarqueeHandler(new MarqueeHandler(gGraphs[idx]));
					if (parent instanceof JViewport) {
						JViewport viewPort = (JViewport) parent;
						
						viewPort.setView(gGraphs[idx]);
					} else {
						parent.add(gGraphs[idx]);
					}
					installListeners(gGraphs[idx],idx);
					gGraphs[idx].setBackgroundImage(oldbackground);
				}
				getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
	}
	
	public void exportOflFile(int idx, String sSerializedGraphFilePath){
		File fdelete;
		String sSerializedGraphFilePathTemp;
		String sImagePath="";
		
		Container parent = gGraphs[idx].getParent();
			ImageIcon  oldbackground = gGraphs[idx].getBackgroundImage();
			gGraphs[idx].setMarqueeHandler(null); 
			gGraphs[idx].clearSelection();
			
			try {
				uninstallListeners(gGraphs[idx],idx);
				parent.remove(gGraphs[idx]);
				
				
					
					sSerializedGraphFilePathTemp = sSerializedGraphFilePath.replace(".ofl", "");
					sImagePath = sSerializedGraphFilePath.replace(".ofl", ".jpg");

					XMLEncoder encoder = new XMLEncoder(
							new BufferedOutputStream(
									new FileOutputStream(sSerializedGraphFilePathTemp)));
					
					
					configureEncoder(encoder);
					encoder.writeObject(gGraphs[idx]);
					encoder.close();
					
					if(oldbackground!=null){
					  Image img = oldbackground.getImage();
					  BufferedImage bi = new BufferedImage(img.getWidth(null),img.getHeight(null),BufferedImage.TYPE_INT_RGB);
					  Graphics2D g2 = bi.createGraphics();
				      g2.drawImage(img, 0, 0, null);
				      g2.dispose();
					  
	
					  ImageIO.write(bi, "jpg", new File(sImagePath));
					
					  fdelete = new File(sSerializedGraphFilePath);
					  if(fdelete.exists())
						   fdelete.delete();
					  
					  String[] filestoadd = new String[2];
				      filestoadd[0] = sSerializedGraphFilePathTemp;
				      filestoadd[1] = sImagePath;
				
			 	      addToZipFile(filestoadd,sSerializedGraphFilePath);
				  
					  fdelete = new File(sSerializedGraphFilePathTemp);
					  fdelete.delete();
					  fdelete = new File(sImagePath);
					  fdelete.delete();
					}
					else{
					  fdelete = new File(sSerializedGraphFilePath);
					  if(fdelete.exists())
						   fdelete.delete();
					  
					  String[] filestoadd = new String[1];
				      filestoadd[0] = sSerializedGraphFilePathTemp;
				      
				      addToZipFile(filestoadd,sSerializedGraphFilePath);

					  fdelete = new File(sSerializedGraphFilePathTemp);
					  fdelete.delete();
					}
					
					
				
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
			finally {
				
				gGraphs[idx].setMarqueeHandler(new MarqueeHandler(gGraphs[idx]));
				if (parent instanceof JViewport) {
					JViewport viewPort = (JViewport) parent;
					
					viewPort.setView(gGraphs[idx]);
				} else {
					parent.add(gGraphs[idx]);
				}
				installListeners(gGraphs[idx],idx);
				gGraphs[idx].setBackgroundImage(oldbackground);
			}
		}
	
	
	public void saveSerializedGraphToFileOrProject(int idx){
		int answer = -1;
		String sSerializedGraphFile = "";
		String sSerializedGraphFilePath = "";
		
		GraphChanges prj = Main.getProjectHandler().getProject();
		
		if(boffline==false){
			answer = JOptionPane.showConfirmDialog(frame,Messages.getString("NetworkViewFrame.197"), Messages.getString("NetworkViewFrame.198"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
			if(answer==JOptionPane.YES_OPTION){
				 sSerializedGraphFile = prj.getSectionName().replace(".bfp", ".ofl"); //$NON-NLS-1$ //$NON-NLS-2$
				// take the name of the offline view file from the name of the project section file but change suffix
				 sSerializedGraphFilePath = System.getProperty("java.io.tmpdir")+Main.getSep()+sSerializedGraphFile;
				 
			}
			else{
				 
				sSerializedGraphFilePath = selectFileName(this,Messages.getString("NetworkViewFrame.202"), true, ".ofl", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else{
			sSerializedGraphFilePath = selectFileName(this,Messages.getString("NetworkViewFrame.203"), true, ".ofl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if(sSerializedGraphFilePath.equals("")==false) { //$NON-NLS-1$
			 ImageIcon BLANK_IMAGE = new ImageIcon(NetworkViewFrame.class.getResource("icon/blank.jpg")); //$NON-NLS-1$
				Container parent = gGraphs[idx].getParent();
				ImageIcon  oldbackground = gGraphs[idx].getBackgroundImage();
				gGraphs[idx].setMarqueeHandler(null); 
				gGraphs[idx].clearSelection();
				
				try {
					uninstallListeners(gGraphs[idx],idx);
					parent.remove(gGraphs[idx]);
					
					if(answer==JOptionPane.YES_OPTION){
						gGraphs[idx].setBackgroundImage(BLANK_IMAGE);
						
						
						writeObject(gGraphs[idx],sSerializedGraphFilePath);
						
					   
					   String[] filestoadd = new String[1];
					   filestoadd[0] = sSerializedGraphFilePath;
					   // now add the offline view file to the current project section file
					
					
					Main.getProjectHandler().addToProject(filestoadd);
					   Main.getProjectHandler().updateProject();
					   
					   // now reload the offline view from the updated section file
					frame.getOfflineNetworkViewFrame().loadOfflineProjectGraph(project);
					
					
					frame.getOfflineNetworkViewFrame().setProjectTitleBackground(project,oldbackground);
					   // now delete the offline view file
					File fdelete = new File(sSerializedGraphFilePath);
					   fdelete.delete();
					}		
					else{
						
						String sSerializedGraphFilePathTemp = sSerializedGraphFilePath.replace(".ofl", ""); //$NON-NLS-1$ //$NON-NLS-2$

						writeObject(gGraphs[idx],sSerializedGraphFilePathTemp);
						
						
						String[] filestoadd = new String[1];
						filestoadd[0] = sSerializedGraphFilePathTemp;
		 	      
						addToZipFile(filestoadd,sSerializedGraphFilePath);

						File fdelete = new File(sSerializedGraphFilePathTemp);
						fdelete.delete();
						
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(gGraphs[idx], ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				finally {
					gGraphs[idx].setMarqueeHandler(new MarqueeHandler(gGraphs[idx]));
					if (parent instanceof JViewport) {
						
						JViewport viewPort = (JViewport) parent;
						viewPort.setView(gGraphs[idx]);
					} else {
						parent.add(gGraphs[idx]);
					}
					installListeners(gGraphs[idx],idx);
					gGraphs[idx].setBackgroundImage(oldbackground);
				}
			}
	}
	
	public void addToZipFile(String[] filestoadd, String offlnzip){
		   
		   ZipOutputStream out = null;
		   FileInputStream in;
		   byte[] buf = new byte[1024];
		   
		   try{
			    out = new ZipOutputStream(new FileOutputStream(offlnzip,true));
			    for(int i=0;i<filestoadd.length;i++){
			   // Associate a file input stream for the current file
			   in = new FileInputStream(filestoadd[i]);
			   
			   File ftoadd = new File(filestoadd[i]);

		        // Add ZIP entry to output stream.
			   out.putNextEntry(new ZipEntry(ftoadd.getName()));
	
			   // Transfer bytes from the current file to the ZIP file
			   int len;
		       while ((len = in.read(buf)) > 0) {
		              out.write(buf, 0, len);
		       }
	
		       // Complete the entry
		       out.closeEntry();
		       in.close();
			  }
			// Complete the ZIP file
		   out.close();
		       
		   }catch(IOException ie){
			   ie.printStackTrace();
		   }
		
	}
	
	public void savexmlGraphToProject(int idx) {

		String sSerializedGraphFile = "";
		String sSerializedGraphFilePath = "";

		
		GraphChanges prj = Main.getProjectHandler().getProject();
		
		
			sSerializedGraphFile = prj.getSectionName().replace(".bfp", ".ofl"); //$NON-NLS-1$ //$NON-NLS-2$
			// take the name of the offline view file from the name of the project section file but change suffix
			
		
		if(sSerializedGraphFile.equals("")==false){
			 sSerializedGraphFilePath = System.getProperty("java.io.tmpdir")+Main.getSep()+sSerializedGraphFile;

			 ImageIcon BLANK_IMAGE = new ImageIcon(NetworkViewFrame.class.getResource("icon/blank.jpg")); //$NON-NLS-1$
			 Container parent = gGraphs[idx].getParent();
			 ImageIcon  oldbackground = gGraphs[idx].getBackgroundImage();
			 gGraphs[idx].setMarqueeHandler(null); 
			 gGraphs[idx].clearSelection();
			
				try {
					uninstallListeners(gGraphs[idx],idx);
					parent.remove(gGraphs[idx]);
					
						gGraphs[idx].setBackgroundImage(BLANK_IMAGE);
						
						XMLEncoder encoder = new XMLEncoder(
								new BufferedOutputStream(
										new FileOutputStream(sSerializedGraphFilePath)));
						
						
						
						configureEncoder(encoder);
						encoder.writeObject(gGraphs[idx]);
						encoder.close();
					   
					   // now add the offline view file to the current project section file
					
						String[] filestoadd = new String[1];
						filestoadd[0] = sSerializedGraphFilePath;
						Main.getProjectHandler().addToProject(filestoadd);
					   Main.getProjectHandler().updateProject();
					   
					   // now delete the offline view file
					   File fdelete = new File(sSerializedGraphFilePath);
					   fdelete.delete();
					
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(gGraphs[idx], ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
				finally {
					gGraphs[idx].setMarqueeHandler(new MarqueeHandler(gGraphs[idx]));
					if (parent instanceof JViewport) {
						JViewport viewPort = (JViewport) parent;
						
						viewPort.setView(gGraphs[idx]);
					} else {
						parent.add(gGraphs[idx]);
					}
					installListeners(gGraphs[idx],idx);
					gGraphs[idx].setBackgroundImage(oldbackground);
				}
				
			}
	}
	
	protected void deleteDiffuser(){
		
		GraphModel model = gGraphs[0].getModel();
		List<Object> toRemovedgc = new ArrayList<Object>();
		List<Object> toadd = new ArrayList<Object>();
		
		if(gGraphs[0].isSelectionEmpty()==false && gGraphs[0].isPortsVisible()){
			Object[] cells = gGraphs[0].getSelectionCells();
			for(int i=0;i<cells.length;i++){
				
				if(cells[i] instanceof DiffuserGraphCell){
					DiffuserGraphCell dgc = (DiffuserGraphCell) cells[i];
					toRemovedgc.add(dgc);
					
					List children = dgc.getChildren();
					for(Object child:children){
						if(child instanceof InterfaceGraphCell)
							toRemovedgc.add(child);
						if(child instanceof AnalogGraphCell)
							toRemovedgc.add(child);
						if(child instanceof WallGraphCell)
							toRemovedgc.add(child);
						if(child instanceof DefaultPort){
							toRemovedgc.add(child);
							DefaultPort port = (DefaultPort)child;
							Set edges = port.getEdges();
							for(Object edge:edges){
								ZoneEdge zedge = (ZoneEdge) edge;
								int znum = zedge.getNumber();
								DefaultPort sport = ((DefaultPort)zedge.getSource());
								DefaultPort tport = ((DefaultPort)zedge.getTarget());
								toRemovedgc.add(edge);
								
								// a port left with only this edge gets a self-loop edge for the same zone
								if(sport!=port)
									if(sport!=null){
										Set edges2 = sport.getEdges();
										if(edges2.size()==1){
											ZoneEdge selfedge = new ZoneEdge("Zone "+znum);
										    selfedge.setSource(sport);
										    selfedge.setTarget(sport);
										    toadd.add(selfedge);
										}
									}
								 if(tport!=port){
									 if(tport!=null){
										Set edges2 = tport.getEdges();
										if(edges2.size()==1){
											ZoneEdge selfedge = new ZoneEdge("Zone "+znum);
										    selfedge.setSource(tport);
										    selfedge.setTarget(tport);
										    toadd.add(selfedge);
										}
									 }
								 }
							}
						    
						}

					}
					break;
					
				} 
			
		}
	}
		model.remove(toRemovedgc.toArray());
		for(Object newobj : toadd){
			ZoneEdge newzedge = (ZoneEdge) newobj;
			gGraphs[0].getGraphLayoutCache().insertEdge(newzedge, newzedge.getSource(), newzedge.getTarget());
		}
}
	
	protected void loadSerializedGraph(ActionEvent e) {
		
		JGraph offlgraph;
		String sofflinepath;
		
		int answer = JOptionPane.showConfirmDialog(frame,"Replace current offline view with saved offline project file?", "Replace current Offline view", JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
		if(answer==JOptionPane.YES_OPTION){
		
			offlgraph = frame.getOfflineNetworkViewFrame().gGraphs[0]; 
			
			if(boffline==false)
				return;
				
			sofflinepath = "c:\\Test.ofl"; //$NON-NLS-1$
			sofflinepath = selectFileName(this,"Offline view file", false, ".ofl", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			if(sofflinepath.equals("")==false) { //$NON-NLS-1$
				Container parent = offlgraph.getParent();
				parent.remove(offlgraph);
				
				String sofflinepathinzip = fileChooser.getSelectedFile().getName();
				
				sofflinepathinzip = sofflinepathinzip.replace(".ofl", ""); //$NON-NLS-1$ //$NON-NLS-2$

			
				String stempofflinepath = getFileInZip(sofflinepath,sofflinepathinzip);
			
			    JGraph graph = (JGraph) readObject(stempofflinepath);
			    	
			    File fdelete = new File(stempofflinepath);
				fdelete.delete();
			    
			    graph.setMarqueeHandler(new MarqueeHandler(graph));
			    if (parent instanceof JViewport) {
				    JViewport viewPort = (JViewport) parent;
					
				    viewPort.setView(graph);
			    } 
			    else
				parent.add(graph);
			installListeners(graph,0);
				
				frame.getOfflineNetworkViewFrame().gGraphs[0] = graph;
			
			}
			zonesdlg.updateZones(getGraphs()[0]);
		}
	}
	
	
	public String getFileInZip(String sZipfile, String sFile){
		
		String outFilename="";
		ZipInputStream in;
		OutputStream out;
		byte[] buf;
		Boolean bfound = false;
		
		try{
			 in = new ZipInputStream(new FileInputStream(sZipfile));
	   
       // Get the first entry
	   ZipEntry entry = in.getNextEntry();
       while (entry != null) {
      // Get the name of the file to create
      outFilename = entry.getName();
      if(sFile.equals(outFilename)){
    	  bfound = true;
    	  break;
      }
      entry = in.getNextEntry();
       }
       if(bfound){
    	  outFilename = Main.getTempProjectPath()+outFilename;
    	  out = new FileOutputStream(outFilename);
      
    	  buf = new byte[1024];

          // Transfer bytes from the ZIP file to the output file
          int len;
          while ((len = in.read(buf)) > 0) {
                 out.write(buf, 0, len);
          }
     
    	  // Close the stream
    	  out.close();
       }
       else
    	   outFilename = "";
       // Close the ZIP file
	   in.close();
	    
       
		}
		catch(IOException ie){
			return outFilename;
		}
		return outFilename;
	}
	
}
