package za.co.tellalix.bacs.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.ExceptionListener;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.filechooser.FileFilter;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelListener;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.AbstractCellView;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.BacsGraphModel;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.FlowGraphCell;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.LogicalNetworkView;
import za.co.tellalix.bacs.graph.MarqueeHandler;
import za.co.tellalix.bacs.graph.PhysicalNetworkView;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Internal frame showing the network graphs. Handles file selection and
 * chooser setup, graph listener wiring, loading and saving of offline and XML
 * project graphs, and persistence configuration for the graph classes.
 */
@SuppressWarnings("serial")
public class NetworkViewFrame extends JInternalFrame {

	private NewNetworkModel gNetModel;

	/** The jgraph for network graph data */
	private JGraph[] gGraphs;

	private boolean boffline = false;
	private GraphModelListener gGraphModelList;
	private GraphSelectionListener[] gsl;
	private KeyAdapter ka;
	private JGraphFoldingManager fm;
	private PopupListener[] pu;
	private MouseListener eml;
	private int gState = 0;
	private Object gSyncObj = new Object();
	// the main frame
	private Frame frame;

	private JFileChooser fileChooser;

	private ZonesUsed zonesdlg;

	public String selectFileName(Component callingframe, String sTitle, boolean bsave, String sext, String sSelectedFile) {
		String sdefaultdir = "";
		// start in the folder of the last project
		File fileExist = new File(Main.getProperties().getLastProject());
		String sName = fileExist.getName();
		sdefaultdir = fileExist.getAbsolutePath();
		if (!sName.equals("My Documents")) {
			sdefaultdir = sdefaultdir.replace(sName, "");
		}
		if (sdefaultdir.equals("")) {
			sdefaultdir = System.getProperty("user.home");
		}
		String sFilePath = "";
	    initFileChooser(sext);
		fileChooser.setDialogTitle(sTitle);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);		
		fileChooser.setCurrentDirectory(new File(sdefaultdir));
		fileChooser.setSelectedFile(new File(sSelectedFile));
		if (bsave) { 
			// show a save dialog or open
			if (fileChooser.showSaveDialog(callingframe) == JFileChooser.APPROVE_OPTION) {
				sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
				if (!sFilePath.contains(sext)){
					sFilePath = sFilePath + sext;
				}
			} else {
				// no save
				return "";
			}

		} else { // open
			if (fileChooser.showOpenDialog(callingframe) == JFileChooser.APPROVE_OPTION) {
				sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
				if (!sFilePath.contains(sext)){
					sFilePath = sFilePath + sext;
				}
			} else {
				return "";
			}
		}	
		return sFilePath;
	}
	//**************************************************************
	//   File Choosers
	//**************************************************************
	private void initFileChooser(final String sExt) {
		fileChooser = new JFileChooser();
		FileFilter fileFilter = null;
		fileFilter = new FileFilter() {

			public boolean accept(File f) {
				if (f == null) {
					return false;
				}

				if (f.getName() == null) {
					return false;
				}

				if (f.getName().endsWith(sExt)) {
					return true;
				}

				if (f.isDirectory()) {
					return true;
				}

				return false;
			}

			public String getDescription() {
				return "Project file (" + sExt + ")";
			}
		};
		fileChooser.setFileFilter(fileFilter);
	}	

	protected void uninstallListeners(JGraph graph, int idx) {
		// Remove Listeners from ProjectGraphs
		EventListener[] els = graph.getMouseWheelListeners();
		for (EventListener el : els) {
			graph.removeMouseWheelListener((MouseWheelListener) el);
		}
		graph.removeMouseListener(fm);
		graph.removeMouseListener(pu[idx]);
		graph.removeKeyListener(ka);
		graph.removeGraphSelectionListener(gsl[idx]);
		graph.removeMouseListener(eml);
		graph.getModel().removeGraphModelListener(gGraphModelList);
	}

	protected void installListeners(JGraph graph, int idx) {
		// Add Listeners to ProjectGraphs
		graph.getModel().addGraphModelListener(gGraphModelList);
		graph.addMouseListener(fm);

		graph.addMouseListener(pu[idx]);
		graph.addKeyListener(ka);
		graph.addGraphSelectionListener(gsl[idx]);
		graph.addMouseListener(eml);

	}

	public static void writeObject(Object object, String filename) {
		try {
			final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
			out.writeObject(object);
			out.flush();
			out.close();
			final File file = new File(filename);
			DevLog.logApp("File size is " + file.length() + " byte(s)");
		} catch (final FileNotFoundException e) {
			DevLog.logApp("No project file");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Object readObject(String filename) {
		Object object = null;
		ObjectInputStream in;
		try {
			try {
				in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)));
				object = in.readObject();
				in.close();
			} catch (final FileNotFoundException e) {
				DevLog.logApp("No project file");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The current index of the project graphs for online view - this can be
	 * fetched using the accessor
	 * 
	 */
	public JGraph[] getGraphs() {
		return gGraphs;
	}

	public synchronized void setGState(int state) {
		synchronized (gSyncObj) {
			gState = state;
		}
	}

	public synchronized int getGState() {
		int gState;
		synchronized (gSyncObj) {
			gState = this.gState;
		}
		return gState;
	}

	public void sendMergeSdoList(List<List<MicroMessage>> mergelist) {
		gNetModel.startEdit();
		gNetModel.startSave(mergelist);
		setButtons(gNetModel.getCurrentMasterController().getNetworkState());
	}

	/**
	 * <b>Description:</b><br>
	 * Load an offline project Graph from the project's ".ofl" file
	 * 
	 * 
	 * @param project
	 *            The offline project to load
	 */
	public void loadOfflineProjectGraph(GraphChanges project) {
		// the index for the offline view
		int idx = 0;

		final Container parent = gGraphs[idx].getParent();
		
		uninstallListeners(gGraphs[idx], idx);
		

		final String sSerializedGraphFile = project.getSectionName().replace(".bfp", ".ofl");
		boolean bReplaced = false;

		try {
			final XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(Main.getTempProjectPath() + sSerializedGraphFile)));
			decoder.setExceptionListener(
					new ExceptionListener() {
						public void exceptionThrown(Exception exception) {
							exception.printStackTrace();
						}
					});
			final JGraph offlineGraph = (JGraph) decoder.readObject();
			decoder.close();
			
			if (offlineGraph != null) {
				// Delete old graph
				parent.remove(gGraphs[idx]);
				gGraphs[idx] = offlineGraph;
				bReplaced = true;
				
			}

		} catch (final FileNotFoundException e) {
			DevLog.logApp("No offline file in project " + Main.getTempProjectPath() + sSerializedGraphFile);
			return;

		} finally {
			// The serialized Grapgs must always be initialised,
			// on replaced or not
			if (!bReplaced) {
				// If it hasn't been replaced - i.e. not deserialized from an
				// XML file, then clear the cells of the current graph

				// Delete nested Graphs

				final Object[] cells = gGraphs[idx].getGraphLayoutCache().getCells(true, true, true, true);
				for (final Object cell : cells) {
					final DefaultGraphCell dgc = (DefaultGraphCell) cell;
					dgc.removeAllChildren();
					gGraphs[idx].getGraphLayoutCache().remove(new Object[] { cell });
				}
			}

			// if parent is viewport it will have viewport scrollpane as parent
			if (parent instanceof JViewport) {
				final JViewport viewPort = (JViewport) parent;
				viewPort.setView(gGraphs[idx]);
			} else {
				parent.add(gGraphs[idx]);
			}

			// reinstall listeners after changes
			installListeners(gGraphs[idx], idx);
			gGraphs[idx].setMarqueeHandler(new MarqueeHandler(gGraphs[idx]));

			gGraphs[idx].getGraphLayoutCache().setVisible(gGraphs[idx].getRoots(), true);
			gGraphs[idx].getGraphLayoutCache().collapse(gGraphs[idx].getRoots());
			zonesdlg.updateZones(getGraphs()[0]);

		}
	}

	private JToggleButton ztToggleButton;

	private MergeOfflineDlg mergedlg;

	public void openMergedlg() {
		mergedlg = new MergeOfflineDlg(frame, false);
		mergedlg.setOfflineGraph(frame.getOfflineNetworkViewFrame().getGraphs()[0]);
		mergedlg.setOnlineGraph(frame.getNetworkViewFrame().getGraphs()[0]);
		// center the dialog on the active frame
		final Point loc = Main.getActiveFrame().getLocation();
		mergedlg.setLocation(Main.getActiveFrame().getWidth() / 2 - mergedlg.getWidth() / 2 + loc.x,
				Main.getActiveFrame().getHeight() / 2 - mergedlg.getHeight() / 2 + loc.y);
		mergedlg.setVisible(true);
	}

	public void setZtToggleButton(boolean bset) {
		
		ztToggleButton.setSelected(bset);
		
	}

	/**
	 * <b>Description:</b><br>
	 * Load an xml graph from a file selected in a file chooser
	 * 
	 */
	public void xmlLoadFileOld() {
		int returnValue = JFileChooser.CANCEL_OPTION;

		initFileChooserXmlser();

		// Show it.
		returnValue = fileChooser.showOpenDialog(gGraphs[0]);

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			final Container parent = gGraphs[0].getParent();
			try {
				uninstallListeners(gGraphs[0], 0);

				parent.remove(gGraphs[0]);

				XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileChooser.getSelectedFile())));
				decoder.setExceptionListener(
						new ExceptionListener() {
							public void exceptionThrown(Exception exception) {
								exception.printStackTrace();
							}
						});
				decoder.close();
				final JGraph graph = (JGraph) decoder.readObject();
				gGraphs[0] = graph;
				gGraphs[0].setMarqueeHandler(new MarqueeHandler(gGraphs[0]));

				// if parent is viewport it will have viewport scrollpane as
				// parent
				if (parent instanceof JViewport) {
					final JViewport viewPort = (JViewport) parent;
					viewPort.setView(gGraphs[0]);
				} else {
					parent.add(gGraphs[0]);
				}

				// reinstall listeners after changes
				installListeners(gGraphs[0], 0);
				gGraphs[0].getGraphLayoutCache().setVisible(gGraphs[0].getRoots(), true);
				gGraphs[0].getGraphLayoutCache().collapse(gGraphs[0].getRoots());
			}
			catch (final FileNotFoundException e) {
				JOptionPane.showMessageDialog(gGraphs[0], e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	/**
	 * <b>Description:</b><br>
	 * Loads the offline graph and its background image from an ".ofl"
	 * archive selected in a file chooser
	 * 
	 */
	public void xmlLoadFile() {

		int answer = JOptionPane.showConfirmDialog(frame,
				Messages.getString("NetworkViewFrame.250"),
				Messages.getString("NetworkViewFrame.251"),
				JOptionPane.YES_NO_OPTION);

		if (answer == JOptionPane.YES_OPTION) {
			JGraph offlgraph = frame.getOfflineNetworkViewFrame().gGraphs[0];

			if (!boffline) {
				return;
			}

			String sofflinepath = "c:\\Test.ofl";
			sofflinepath = this.selectFileName(this, Messages.getString("NetworkViewFrame.5"), false,
					".ofl", "");

			if (!sofflinepath.equals("")) {

				final Container parent = offlgraph.getParent();
				parent.remove(offlgraph);

				String szipname = fileChooser.getSelectedFile().getName();

				if (!szipname.contains(".ofl")) {
					szipname = szipname + ".ofl"; 
				}

				String sofflinepathinzip = szipname.replace(".ofl", "");
				String stempofflinepath = getFileInZip(sofflinepath, sofflinepathinzip);

				if (stempofflinepath != "") {

					try {
						XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(stempofflinepath)));
						decoder.setExceptionListener(new ExceptionListener() {
							public void exceptionThrown(Exception exception) {
								exception.printStackTrace();
							}
						});
						JGraph graph = (JGraph) decoder.readObject();
						decoder.close();
						File fdelete = new File(stempofflinepath);
						fdelete.delete();	

						graph.setMarqueeHandler(new MarqueeHandler(graph));
						// if parent is viewport it will have viewport scrollpane as
						// parent
						
						if (parent instanceof JViewport) {
							final JViewport viewPort = (JViewport) parent;
							viewPort.setView(graph);
						} else {
							parent.add(graph);
						}
						// reinstall listeners after changes
						installListeners(graph, 0);
						graph.getGraphLayoutCache().setVisible(graph.getRoots(), true);
						graph.getGraphLayoutCache().collapse(graph.getRoots());
						
						frame.getOfflineNetworkViewFrame().gGraphs[0] = graph;

					}
					catch (final FileNotFoundException e) {
						JOptionPane.showMessageDialog(gGraphs[0], e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}

				sofflinepathinzip = szipname.replace(".ofl", ".jpg");
				stempofflinepath = getFileInZip(sofflinepath, sofflinepathinzip);

				if (stempofflinepath != "") {

					try {

						File fImage = new File(stempofflinepath);
						
						ImageIcon bg = new ImageIcon(ImageIO.read(fImage));
						frame.getOfflineNetworkViewFrame().gGraphs[0].setBackgroundImage(bg);
			
						fImage.delete();
						

					} catch (IOException ioe) {
						// no background image
					}

				}

			}
			zonesdlg.updateZones(getGraphs()[0]);
		}
	}
	

	protected void initFileChooserXmlser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			FileFilter fileFilter = null;
			fileFilter = new FileFilter() {

				public boolean accept(File f) {
					if (f == null) {
						return false;
					}

					if (f.getName() == null) {
						return false;
					}

					if (f.getName().endsWith(".xml")) {
						return true;
					}
					if (f.getName().endsWith(".ser")) {
						return true;
					}

					if (f.isDirectory()) {
						return true;
					}

					return false;
				}

				public String getDescription() {
					return "GraphEd file (.xml, .ser)";
				}
			};
			fileChooser.setFileFilter(fileFilter);
		}
	}

	protected void configureEncoder(XMLEncoder enc) {

		// Transient Setup, stops recursion problems, as cells are
		// marked as backrefs
		// from ports and nested children.

		// Marquee is not serializable
		makeTransient(JGraph.class, "marqueeHandler");
		// Image icon cannot be serialized directly by xmlser
		makeTransient(JGraph.class, "backgroundImage");

		makeTransient(NodeGroup.class, "channel");

		makeTransient(Channel.class, "loop");

		makeTransient(Channel.class, "nodeGroup");

		makeTransient(Channel.class, "mastercontroller");

		makeTransient(ZoneEdge.class, "");
		
		enc.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				e.printStackTrace();
			}
		});

		enc.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				e.printStackTrace();
			}
		});

		enc.setPersistenceDelegate(DefaultGraphModel.class, new DefaultPersistenceDelegate(new String[] { "roots", "attributes" }));
		enc.setPersistenceDelegate(BacsGraphModel.class, new DefaultPersistenceDelegate(new String[] { "roots", "attributes" }));

		enc.setPersistenceDelegate(JGraph.class, new DefaultPersistenceDelegate(new String[] { "model", "graphLayoutCache" }));

		enc.setPersistenceDelegate(GraphLayoutCache.class, new DefaultPersistenceDelegate(new String[] { "model", "factory", "partial" }));
		enc.setPersistenceDelegate(GenericNetworkView.class, new DefaultPersistenceDelegate(new String[] { "model", "factory", "partial" }));
		enc.setPersistenceDelegate(LogicalNetworkView.class, new DefaultPersistenceDelegate(new String[] { "model", "factory", "partial" }));
		enc.setPersistenceDelegate(PhysicalNetworkView.class, new DefaultPersistenceDelegate(new String[] { "model", "factory", "partial" }));

		// Cells and nodes
		enc.setPersistenceDelegate(DiffuserGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(NodeGroup.class, new DefaultPersistenceDelegate(new String[] { "channel", "groupId" }));
		enc.setPersistenceDelegate(Channel.class, new DefaultPersistenceDelegate(new String[] { "channelid" }));
		enc.setPersistenceDelegate(InterfaceNode.class, new DefaultPersistenceDelegate(new String[] { "channel", "id", "data" }));
		enc.setPersistenceDelegate(InterfaceGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(AnalogNode.class, new DefaultPersistenceDelegate(new String[] { "channel", "id", "data" }));
		enc.setPersistenceDelegate(AnalogGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(WallStatNode.class, new DefaultPersistenceDelegate(new String[] { "channel", "id", "data" }));
		enc.setPersistenceDelegate(WallGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(FlowNode.class, new DefaultPersistenceDelegate(new String[] { "channel", "id", "data" }));
		enc.setPersistenceDelegate(FlowGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(DefaultGraphCell.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(DefaultEdge.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));
		enc.setPersistenceDelegate(DefaultPort.class, new DefaultPersistenceDelegate(new String[] { "userObject" }));

		enc.setPersistenceDelegate(AbstractCellView.class, new DefaultPersistenceDelegate(new String[] { "cell", "attributes" }));

		enc.setPersistenceDelegate(DefaultEdge.DefaultRouting.class, new PersistenceDelegate() {
			protected Expression instantiate(Object oldInstance, Encoder out) {
				return new Expression(oldInstance, GraphConstants.class, "getROUTING_SIMPLE", null);
			}
		});

		enc.setPersistenceDelegate(DefaultEdge.LoopRouting.class, new PersistenceDelegate() {
			protected Expression instantiate(Object oldInstance, Encoder out) {
				return new Expression(oldInstance, GraphConstants.class, "getROUTING_DEFAULT", null);
			}
		});

		enc.setPersistenceDelegate(ArrayList.class, enc.getPersistenceDelegate(List.class));

	}

	/**
	 * Marks a bean property of a class as transient so that the XML encoder
	 * skips it.
	 * 
	 * @param clazz
	 *            the class
	 * @param field
	 *            the property to be transient
	 */
	public static void makeTransient(Class clazz, String field) {
		try {

			BeanInfo info = Introspector.getBeanInfo(clazz);

			PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();

			for (int i = 0; i < propertyDescriptors.length; i++) {
				PropertyDescriptor pd = propertyDescriptors[i];
				if (pd.getName().equals(field)) {
					pd.setValue("transient", Boolean.TRUE);
				}
			}

		} catch (IntrospectionException e) {
			// ignored
		}
	}	

	

	public void updateOfflineZonesList() {
		zonesdlg.updateZones(getGraphs()[0]);
		
	}
}
