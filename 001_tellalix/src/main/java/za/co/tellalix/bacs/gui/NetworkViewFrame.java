package za.co.tellalix.bacs.gui;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;
import org.jgraph.JGraph;
import org.jgraph.event.GraphModelListener;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.DefaultGraphModel;
import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.NodeEditorPanel;
import za.co.tellalix.bacs.net.NewNetworkModel;
import com.swtdesigner.SwingResourceManager;
import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphSelectionEvent;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.BacsCellViewFactory;
import za.co.tellalix.bacs.graph.BacsGraphModel;
import za.co.tellalix.bacs.graph.LogicalNetworkView;
import za.co.tellalix.bacs.graph.MarqueeHandler;
import za.co.tellalix.bacs.graph.PhysicalNetworkView;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import java.awt.Color;
import java.awt.Cursor;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import javax.swing.ImageIcon;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.PortView;
import za.co.tellalix.bacs.graph.AnalogGraphCell;
import za.co.tellalix.bacs.graph.DiffuserGraphCell;
import za.co.tellalix.bacs.graph.DiffuserView;
import za.co.tellalix.bacs.graph.Discovered;
import za.co.tellalix.bacs.graph.GroupUpdater;
import za.co.tellalix.bacs.graph.InterfaceGraphCell;
import za.co.tellalix.bacs.graph.SaveBuilder;
import za.co.tellalix.bacs.graph.VisualCmd;
import za.co.tellalix.bacs.graph.WallGraphCell;
import za.co.tellalix.bacs.graph.ZoneEdge;
import za.co.tellalix.bacs.graph.ZoneEdgeView;
import za.co.tellalix.bacs.graph.ZoneUpdater;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.rmi.client.MasterControllerRmiConnector;
import za.co.tellalix.bacs.util.DevLog;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.border.Border;
import za.co.tellalix.bacs.graph.FlowGraphCell;
import za.co.tellalix.bacs.net.Loop;
import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.RouteTableMessage;
import za.co.tellalix.bacs.net.TempNode;
import za.co.tellalix.bacs.net.Zone;
import za.co.tellalix.bacs.graph.AnalogView;
import za.co.tellalix.bacs.graph.FlowView;
import za.co.tellalix.bacs.graph.InterfaceView;
import za.co.tellalix.bacs.graph.NodeGraphCell;
import za.co.tellalix.bacs.graph.WallView;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import ca.odell.glazedlists.EventList;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import za.co.tellalix.bacs.net.serializable.ZoneTableSerialized;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.swing.JViewport;
import java.awt.Component;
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
import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EventListener;
import javax.swing.filechooser.FileFilter;
import org.jgraph.graph.AbstractCellView;
import org.jgraph.graph.DefaultEdge;
import java.awt.event.MouseAdapter;
import java.net.URL;
import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;



/**
 * Internal frame showing the network in its physical, logical and network views.
 */
@SuppressWarnings("serial")
public class NetworkViewFrame extends JInternalFrame {

	// controls

    private JButton addButton;
	/**
	 * Created together with addButton in the offline frame only, so both stay null in the online
	 * frame; the offline edit button enables them and the offline save button disables them again.
	 */
	private JButton deldiffButton;
	private JToolBar toolBar_1;
	private JPanel panel_1;
	private JSeparator separator;
	private JToggleButton ch4ToggleButton;
	private JToggleButton ch3ToggleButton;
	private JToggleButton ch2ToggleButton;
	private JToggleButton ch1ToggleButton;
	private JSplitPane splitPane;
	/**
	 * Tab indices into gGraphs, gGraphViews, gGraphModels and gScales. Tabs are added in this
	 * order, so gTabPane.getSelectedIndex() is used directly as the array index. The offline frame
	 * builds only PHYSICAL_VIEW.
	 */
	public static final int PHYSICAL_VIEW = 0;
	public static final int LOGICAL_VIEW = 1;
	public static final int NETWORK_VIEW = 2;
	public static final int NUM_VIEWS = 3;
	/**
	 * Tab titles in view-index order, read from the localized message bundle when the class loads.
	 */
	private static final String[] gViewTitles = { Messages
				.getString("NetworkViewFrame.0"), //$NON-NLS-1$
				Messages.getString("NetworkViewFrame.1"), Messages.getString("NetworkViewFrame.2") };        //$NON-NLS-1$ //$NON-NLS-2$
	private JTabbedPane gTabPane;
	/**
	 * Network model passed in by the caller; the three views register with it as observers and the
	 * node editor panel as a message listener.
	 */
	private NewNetworkModel gNetModel;
	private JButton saveButton;
	private JButton zoombutton;
	private JButton zoomOutbutton;
	private JButton zoomInbutton;
	private JButton verifyButton;
	private JButton linksButton;
	private JButton editButton;
	private NodeEditorPanel nodeEditorPanel;
	private JToolBar toolBarTop;
	/**
	 * Swing timer that drives timerActionPerformed; it keeps running while the frame is hidden,
	 * because closing only hides the frame.
	 */
	private Timer gRepaintTimer;
	/**
	 * Parallel arrays of length three indexed by view; in the offline frame entries 1 and 2 stay
	 * null, which is why the timer and the mouse listener test each entry for null.
	 */
	private DefaultGraphModel[] gGraphModels;
	private GenericNetworkView[] gGraphViews;
	private  JGraph[] gGraphs;
	/**
	 * Zoom per view in tenths: 10 means scale 1.0. The buttons and the Ctrl wheel listener keep it
	 * between 1 and 20, so the scale runs from 0.1 to 2.0.
	 */
	private int[] gScales = { 10, 10, 10 };
	/**
	 * Tab that was selected when the online edit button was last pressed, even if the edit was
	 * then refused; getEditingModel returns that tab's model.
	 */
	private int editingIndex;
	/**
	 * Cleared while the modal verify OK dialog is open, so a verification that runs again during
	 * that time does not open a second dialog.
	 */
	private boolean verifyfinishedNotShowing = true;

	/**
	 * Added to a graph while Ctrl is held and removed on release, so the wheel zooms only during
	 * that key press.
	 */
	private MouseWheelListener ctrlmousewheelListener;

	/**
	 * Added while Shift is held; moves the graph component sideways instead of scrolling.
	 */
	private MouseWheelListener shiftmousewheelListener;
	/**
	 * The scroll pane created last in the constructor loop (the network tab online, the physical
	 * tab offline); the Ctrl key handlers change this pane's scroll unit whichever tab is
	 * selected.
	 */
	private JScrollPane s;
	private JButton searchButton;
	/**
	 * Project given to setProjectTitleBackground; group_zones reads stored diffuser positions from
	 * it, checkValidSetup its saved network, saveFinished writes into it, and snapshot takes its
	 * section name.
	 */
	private GraphChanges project;
 
	/**
	 * True for the offline project frame. The constructor sets it once from the title, and the
	 * toolbar, the graph set and most actions branch on it.
	 */
	private boolean boffline = false;
	/**
	 * Listener objects kept in fields so that uninstallListeners can remove exactly the instances
	 * the constructor and installListeners added. pu and gsl hold one entry per view index; the
	 * others are shared by all graphs.
	 */
	private GraphModelListener gGraphModelList;
	private GraphSelectionListener[] gsl;
	private KeyAdapter ka;
	private JGraphFoldingManager fm;
	private PopupListener[]   pu;
	private MouseListener eml;
	
	/**
	 * Values for gState, read and written through setGState and getGState under gSyncObj.
	 */
	public static final int STATE_REFRESH = 0;
	public static final int STATE_RESET = 1;
	public static final int STATE_GROUP = 2;
	private int gState = STATE_REFRESH;
	private Object gSyncObj = new Object();
	private Frame frame;
	/**
	 * Merge dialog. The online frame copies the offline frame's reference into this field before
	 * using it, so both frames point at the dialog that the offline frame opened.
	 */
	private MergeOfflineDlg mergedlg;
	/**
	 * Replaced on each selectFileName call; the load methods read its selected file right after
	 * that call to get the archive's plain file name.
	 */
	private JFileChooser fileChooser;
	private JFileChooser fileChooserSnp;
	private JToggleButton offlrtgToggleButton;
	private JButton mergeButton;
	private JButton saveButtonOffline;
	private JButton loadButton;
	private ZonesUsed zonesdlg;
	private JToggleButton ztToggleButton;

	/**
	 * Builds the toolbar, the node editor panel and the graph tabs, registers the views with the
	 * network model and starts the repaint timer. The close operation only hides the frame, so its
	 * graphs, listeners and timer stay alive after the user closes it.
	 */
	public NetworkViewFrame(Frame frame, NewNetworkModel pNetModel, String sDescription) {
		super(sDescription);

		this.setMinimumSize(new java.awt.Dimension(400,200));
		this.setSize(1024, 450);
		this.setPreferredSize(new java.awt.Dimension(1024, 450));
		this.frame = frame;

		// Any title other than the bundle string under NetworkViewFrame.3 turns this frame into
		// the offline view.
		if (!sDescription.equals(Messages.getString("NetworkViewFrame.3")))
			boffline = true;
		this.setClosable(true);
		this.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

		gNetModel = pNetModel;

		// All arrays are sized for three views even offline, where only index 0 is filled.
		gGraphModels = new DefaultGraphModel[3];
		gGraphViews = new GenericNetworkView[3];
		gGraphs = new JGraph[3];
		pu = new PopupListener[3];
		gsl = new GraphSelectionListener[3];

		toolBarTop = new JToolBar();
		getContentPane().add(toolBarTop, BorderLayout.NORTH);

		// Starts disabled; online, setButtons enables it in controller state 4, and offline it is
		// enabled further down.
		editButton = new JButton();
		editButton.setToolTipText(Messages.getString("NetworkViewFrame.4"));
		editButton.setEnabled(false);
		editButton.setMargin(new Insets(0, 0, 0, 0));
		editButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Edit24.gif")); //$NON-NLS-1$
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editButton_actionPerformed(e);
			}
		});
		toolBarTop.add(editButton);

		saveButton = new JButton();
		saveButton.setToolTipText(Messages.getString("NetworkViewFrame.6"));
		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton_actionPerformed(e);
			}
		});
		saveButton.setMargin(new Insets(0, 0, 0, 0));
		saveButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Save24.gif")); //$NON-NLS-1$
		toolBarTop.add(saveButton);

		// The links button is created but not placed on the toolbar.
		linksButton = new JButton();
		linksButton.setToolTipText(Messages.getString("NetworkViewFrame.8"));
		linksButton.setMargin(new Insets(0, 0, 0, 0));
		linksButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Loop24.gif")); //$NON-NLS-1$

		zoomInbutton = new JButton();
		zoomInbutton.setToolTipText(Messages.getString("NetworkViewFrame.10"));
		zoomInbutton.setMargin(new Insets(0, 0, 0, 0));
		zoomInbutton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/ZoomIn24.gif")); //$NON-NLS-1$
		zoomInbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomInbutton_actionPerformed(e);
			}
		});
		toolBarTop.add(zoomInbutton);

		zoomOutbutton = new JButton();
		zoomOutbutton.setToolTipText(Messages.getString("NetworkViewFrame.12"));
		zoomOutbutton.setMargin(new Insets(0, 0, 0, 0));
		zoomOutbutton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
				"icon/ZoomOut24.gif"));
		zoomOutbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoomOutbutton_actionPerformed(e);
			}
		});
		toolBarTop.add(zoomOutbutton);

		zoombutton = new JButton();
		zoombutton.setToolTipText(Messages.getString("NetworkViewFrame.14"));
		zoombutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				zoombutton_actionPerformed(e);
				zoomScrollToCenterCell();
			}
		});
		zoombutton.setMargin(new Insets(0, 0, 0, 0));
		zoombutton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Zoom24.gif")); //$NON-NLS-1$
		toolBarTop.add(zoombutton);

		searchButton = new JButton();
		searchButton.setToolTipText(Messages.getString("NetworkViewFrame.16"));
		searchButton.setEnabled(false);
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search_actionPerformed(e);
			}
		});
		searchButton.setMargin(new Insets(0, 0, 0, 0));
		searchButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
				"icon/Find24.gif")); //$NON-NLS-1$
		toolBarTop.add(searchButton);

		verifyButton = new JButton();
		verifyButton.setToolTipText(Messages.getString("NetworkViewFrame.18"));
		verifyButton.setEnabled(false);
		verifyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verify_actionPerformed(e);
			}
		});
		verifyButton.setMargin(new Insets(0, 0, 0, 0));
		verifyButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
				"icon/Properties24.gif"));
		toolBarTop.add(verifyButton);

		separator = new JSeparator();
		separator.setBorder(new EmptyBorder(0, 0, 0, 0));
		separator.setPreferredSize(new java.awt.Dimension(0, 0));
		toolBarTop.add(separator);

		panel_1 = new JPanel();
		panel_1.setLayout(new BorderLayout());
		toolBarTop.add(panel_1);

		toolBar_1 = new JToolBar();
		panel_1.add(toolBar_1);

		// Offline-only tools: add and delete a diffuser, and load an .ofl archive. Edit, verify
		// and search are enabled at once here, because setButtons is driven by the timer only when
		// the frame is online.
		if (boffline) {
			addButton = new JButton();
			addButton.setMargin(new Insets(0, 0, 0, 0));
			addButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/Diff24.gif")); //$NON-NLS-1$
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					addDiffuser_ActionPerformed(e);
				}
			});
			addButton.setEnabled(false);
			addButton.setToolTipText(Messages.getString("NetworkViewFrame.21"));
			toolBar_1.add(addButton);

			deldiffButton = new JButton();
			deldiffButton.setMargin(new Insets(0, 0, 0, 0));
			deldiffButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/DiffDel24.gif"));
			deldiffButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteDiffuser();
				}
			});
			deldiffButton.setEnabled(false);
			deldiffButton.setToolTipText(Messages.getString("NetworkViewFrame.23"));
			toolBar_1.add(deldiffButton);

			editButton.setEnabled(true);
			saveButton.setEnabled(false);
			verifyButton.setEnabled(true);
			searchButton.setEnabled(true);

			loadButton = new JButton();
			loadButton.setMargin(new Insets(0, 0, 0, 0));
			loadButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/LoadOffline24.gif")); //$NON-NLS-1$
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// invokeLater runs the load after this action event has finished, and the load
					// then opens its own confirm and file dialogs.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							xmlLoadFile();
						}
					});
				}
			});

			loadButton.setToolTipText(Messages.getString("NetworkViewFrame.25"));
			toolBar_1.add(loadButton);
		}

		// Offline-project tools, added in both frames when the property is on: save the graph as
		// .ofl, merge, and, in the online frame only, the offline-routing toggle.
		if (Main.getProperties().isOfflinePrjEnabled()) {
			saveButtonOffline = new JButton();
			saveButtonOffline.setMargin(new Insets(0, 0, 0, 0));
			saveButtonOffline.setIcon(SwingResourceManager.getIcon(
					NetworkViewFrame.class, "icon/SaveOffline24.gif")); //$NON-NLS-1$
			saveButtonOffline.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Only the physical or logical tab (index 0 or 1) can be saved as an
							// offline view; the network tab gets an information message instead.
							int idx = gTabPane.getSelectedIndex();
							if (idx > 1)
								JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.27"), Messages.getString("NetworkViewFrame.28"),JOptionPane.INFORMATION_MESSAGE);
							else
								savexmlGraphToFileOrProject(idx);
						}
					});

				}
			});

			if (boffline)
				saveButtonOffline.setToolTipText(Messages.getString("NetworkViewFrame.29"));
			else
				saveButtonOffline.setToolTipText(Messages.getString("NetworkViewFrame.30"));
			toolBar_1.add(saveButtonOffline);

			mergeButton = new JButton();
			mergeButton.setMargin(new Insets(0, 0, 0, 0));
			mergeButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Merge24.gif")); //$NON-NLS-1$
			toolBar_1.add(mergeButton);

			mergeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Merging needs a controller whose connector type is not 3 and whose network
					// state is 4; otherwise an information dialog is shown. The offline frame owns
					// the dialog: the online frame reads that frame's mergedlg and asks it to open
					// a new one when none is visible, so a visible dialog is reused rather than
					// doubled.
					MasterController currMcu = Main.getNetworkModel().getCurrentMasterController();

					if (currMcu.getConnector().getType() != 3) {
						if (currMcu.getNetworkState() == 4) {

							if (boffline) {
								if (mergedlg != null) {
									if (!mergedlg.isVisible()) {
										openMergedlg();
									}
								} else
									openMergedlg();
							} else {
								mergedlg = frame.getOfflineNetworkViewFrame().mergedlg;
								if (mergedlg != null) {
									if (!mergedlg.isVisible()) {
										frame.getOfflineNetworkViewFrame().openMergedlg();
									}
								} else
									frame.getOfflineNetworkViewFrame().openMergedlg();
							}
						} else {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.32"), Messages.getString("NetworkViewFrame.33"), JOptionPane.INFORMATION_MESSAGE);
								}
							});

						}
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.34"), Messages.getString("NetworkViewFrame.35"), JOptionPane.INFORMATION_MESSAGE);

							}
						});

					}

				}
			});
			mergeButton.setToolTipText(Messages.getString("NetworkViewFrame.36"));

			if (!boffline) {
				// Starts in the state stored in the properties;
				// offlrtgToggleButton_ActionPerformed writes a change back there.
				offlrtgToggleButton = new JToggleButton();
				offlrtgToggleButton.setMargin(new Insets(0, 0, 0, 0));
				offlrtgToggleButton.setIcon(SwingResourceManager.getIcon(
						NetworkViewFrame.class, "icon/Routing24.gif")); //$NON-NLS-1$
				offlrtgToggleButton.setSelected(Main.getProperties()
						.isOfflineRoutingEnabled());
				offlrtgToggleButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						offlrtgToggleButton_ActionPerformed(e);
					}
				});
				offlrtgToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.38"));
				toolBar_1.add(offlrtgToggleButton);
			}
		}

		// One toggle per channel, online only. Each of them calls chToggleButton_ActionPerformed,
		// which reads all four toggles rather than just the one that was clicked.
		if (!boffline) {
			ch1ToggleButton = new JToggleButton();
			ch1ToggleButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/ch1.gif")); //$NON-NLS-1$
			ch1ToggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chToggleButton_ActionPerformed(e);
				}
			});
			ch1ToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.40"));
			toolBarTop.add(ch1ToggleButton);
			ch2ToggleButton = new JToggleButton();
			ch2ToggleButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/ch2.gif")); //$NON-NLS-1$
			ch2ToggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chToggleButton_ActionPerformed(e);
				}
			});
			ch2ToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.42"));
			toolBarTop.add(ch2ToggleButton);
			ch3ToggleButton = new JToggleButton();
			ch3ToggleButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/ch3.gif")); //$NON-NLS-1$
			ch3ToggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chToggleButton_ActionPerformed(e);
				}
			});
			ch3ToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.44"));
			toolBarTop.add(ch3ToggleButton);
			ch4ToggleButton = new JToggleButton();
			ch4ToggleButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class,
					"icon/ch4.gif")); //$NON-NLS-1$
			ch4ToggleButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chToggleButton_ActionPerformed(e);
				}
			});
			ch4ToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.46"));
			toolBarTop.add(ch4ToggleButton);
		}
		// Shows or hides the zones dialog; setZtToggleButton lets other code keep the toggle in
		// step with the dialog.
		ztToggleButton = new JToggleButton();
		ztToggleButton.setMargin(new Insets(0, 0, 0, 0));
		ztToggleButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/Zones24.gif")); //$NON-NLS-1$
		toolBar_1.add(ztToggleButton);
		ztToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ztToggleButton_ActionPerformed(e);
			}
		});
		ztToggleButton.setToolTipText(Messages.getString("NetworkViewFrame.48"));

		// The node editor panel is registered through this list so that it receives the network
		// model's message events.
		List<MessageEventListener> list = new ArrayList<MessageEventListener>();

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		
		// A divider at 0 hides the node editor panel in the offline frame; one-touch expand lets
		// the user open it.
		if (boffline)
			splitPane.setDividerLocation(0);

		getContentPane().add(splitPane);

		nodeEditorPanel = new NodeEditorPanel();
		splitPane.setLeftComponent(nodeEditorPanel);
		nodeEditorPanel.setPreferredSize(new java.awt.Dimension(230, 0));

		list.add(nodeEditorPanel);
		gNetModel.addMessageListeners(list.iterator());

		/***************************************************************************
		 * Graph items start here.
		 ***************************************************************************/
		gTabPane = new JTabbedPane();
		fm = new JGraphFoldingManager();

		// Shows the root pane's glass pane while the pointer is over a graph and hides it on exit.
		// One listener instance serves all graphs, so it loops over every graph that has been
		// built.
		eml = new MouseListener() {

			@Override
			public void mouseReleased(MouseEvent e) {

			}

			@Override
			public void mousePressed(MouseEvent e) {

			}

			@Override
			public void mouseExited(MouseEvent e) {
				for (int i = 0; i < gGraphs.length;++i)
					if (gGraphs[i] != null) {
						javax.swing.JRootPane rp = gGraphs[i].getRootPane(); 
						if(rp != null){
							java.awt.Component gp = rp.getGlassPane();
							if (gp != null) gp.setVisible(false);
						}
					}
			}

			@Override
			public void mouseEntered(MouseEvent e) {

				for (int i = 0; i < gGraphs.length;++i)
	        		if ( gGraphs[i] != null ){
	        			javax.swing.JRootPane rp = gGraphs[i].getRootPane();
	        			if(rp != null){
	        				java.awt.Component gp = rp.getGlassPane();
	        			if (gp != null) gp.setVisible(true);
	        			}
	        		}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			
			}
		};
		
		// Shared key listener that forwards to graph_keyPressed and graph_keyReleased, which add
		// and remove the wheel listeners and handle Delete.
		ka = new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				graph_keyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {
				graph_keyReleased(e);
			}
		};
		
		// Positive rotation (wheel toward the user) zooms out one tenth, down to 0.1; negative
		// rotation zooms in, up to 2.0. For example a gScales value of 10 becomes 9 and the graph
		// is set to scale 0.9.
		ctrlmousewheelListener = new MouseWheelListener(){
	        public void mouseWheelMoved(MouseWheelEvent e) {
	            int notches = e.getWheelRotation();
	            int idx = gTabPane.getSelectedIndex();
	    		if (notches > 0) {
	    			if (gScales[idx] > 1)
	    				gScales[idx]--;
	    			double d = gScales[idx];
	    			d /= 10;
	    			gGraphs[idx].setScale(d);
	    		} else {
	    			if (gScales[idx] < 20)
	    				gScales[idx]++;
	    			double d = gScales[idx];
	    			d /= 10;
	    			gGraphs[idx].setScale(d);
	    		}
	        }
		};
		
		// Moves the graph component itself 75 pixels right on positive rotation or left on
		// negative, instead of scrolling the viewport.
		shiftmousewheelListener = new MouseWheelListener(){
	        public void mouseWheelMoved(MouseWheelEvent e) {
	            int notches = e.getWheelRotation();
	            int idx = gTabPane.getSelectedIndex();
	    		if (notches > 0){
	    			gGraphs[idx].setLocation(gGraphs[idx].getX()+75, gGraphs[idx].getY());
	    		}
	    		else{
	    			gGraphs[idx].setLocation(gGraphs[idx].getX()-75, gGraphs[idx].getY());
	    		}
	        }
		};

		// One model listener shared by every graph model; model_changed works out from the
		// selected tab which graph to look at.
		gGraphModelList = new GraphModelListener() {
			public void graphChanged(GraphModelEvent e) {
				model_changed(e);
			}
		};

		// Offline builds only k == 0; online builds all three. Each graph gets its own
		// BacsGraphModel and a view class chosen by index, and its tab is added in index order so
		// that tab index equals array index.
		for (int k = 0; k <= 2; ++k) {
			
			if (!boffline || (boffline && k == 0)){
			
			gGraphModels[k] = new BacsGraphModel(null, null);
			gGraphModels[k].addGraphModelListener(gGraphModelList);

			if (k == 0)
				gGraphViews[k] = new PhysicalNetworkView(gGraphModels[k], new BacsCellViewFactory(), true);
			else if (k == 1)
				gGraphViews[k] = new LogicalNetworkView(gGraphModels[k], new BacsCellViewFactory(), true);
			else
				gGraphViews[k] = new GenericNetworkView(gGraphModels[k], new BacsCellViewFactory(), true);

			gGraphs[k] = new JGraph(gGraphModels[k], gGraphViews[k]);

			s = new JScrollPane();
			s.getVerticalScrollBar().setUnitIncrement(16);
			s.setViewportView(gGraphs[k]);

			gTabPane.addTab(gViewTitles[k], s);

			// Graphs start read-only. Edit mode later turns on editing, moving and visible ports,
			// and deleteedge and deleteDiffuser act only while ports are visible.
			gGraphs[k].setDoubleBuffered(false);
			gGraphs[k].setEditable(false);
			gGraphs[k].setMoveable(false);
			gGraphs[k].setSizeable(false);
			gGraphs[k].setGridMode(2);
			gGraphs[k].setGridVisible(false);
			gGraphs[k].setGridSize(150);
			gGraphs[k].setDisconnectable(false);
			gGraphs[k].setMarqueeHandler(new MarqueeHandler(gGraphs[k]));
			// The same set of listeners that installListeners restores after a save or load; the
			// marquee handler is set separately because the save routines remove it before
			// encoding.
			gGraphs[k].addMouseListener(fm);
			
			gGraphs[k].addKeyListener(ka);
			
			gGraphs[k].addMouseListener(eml);
			
			pu[k] = new PopupListener();
			gGraphs[k].addMouseListener(pu[k]);
			
			gsl[k] = new GraphSelectionListener() {
				public void valueChanged(GraphSelectionEvent e) {
					graph_valueChanged(e);
				}
			};
			
			gGraphs[k].addGraphSelectionListener(gsl[k]);
			// Registers the view with the network model, so its visual queue receives the commands
			// that timerActionPerformed drains.
			gNetModel.addNetworkObserver(gGraphViews[k]);
			}
		}
		// The zones dialog is built after the graphs, because it reads the physical graph whenever
		// it is updated.
		zonesdlg = new ZonesUsed(frame,this,false,boffline);
		
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		this.setVisible(true);

		splitPane.setRightComponent(gTabPane);

		/**
		 * Setup the refresh timer.
		 */
		gRepaintTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timerActionPerformed();
			}
		});

		// The timer fires every 500 ms on the Swing event thread and calls timerActionPerformed.
		gRepaintTimer.start();
	}

    /** Refreshes the graphs and processes the queued visual commands */
    protected void timerActionPerformed() {
        // On each tick, every graph that is not in edit mode gets a refresh of all its views, a
        // cleared offscreen buffer and a repaint; a graph being edited is left alone.
        for (int idx = 0; idx < gGraphs.length; idx++) {
            if (gGraphs[idx] != null && !gGraphs[idx].isEditable()) {
                GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
                view.refresh(view.getAllViews(), true);
                gGraphs[idx].clearOffscreen();
                gGraphs[idx].repaint();
            }
        }
        // Online only. setButtons throws on a state it does not list, which would end this tick
        // before the queues below are drained.
        if (!boffline && Main.getNetworkModel().getCurrentMasterController() != null)
            setButtons(Main.getNetworkModel().getCurrentMasterController().getNetworkState());

        for (int i = 0; i < gGraphViews.length; i++) {
            if (gGraphViews[i] != null) {
                // Commands are queued by other code, such as syncFinished and saveFinished, and
                // applied here on the event thread; the while loop empties each view's queue
                // within one tick, view 0 first.
                ArrayBlockingQueue<VisualCmd> Vcmds = gGraphViews[i].getVisualQueue();
                while (!Vcmds.isEmpty()) {
                    VisualCmd vcmd = Vcmds.poll();

                    switch (vcmd.getCommand()) {
                    // Clears the network view's node list and then the cells of the view that
                    // queued the command.
                    case RESET_NODELIST_CELLS:
                        resetNodelist();
                        resetCells(i);
                        break;
                    case RESET_VIEW:
                        resetCells(i);
                        break;
                    // Logical view only; groups with id -1, or a null group, are skipped.
                    case UPDATE_ZONES:
                        if (gGraphViews[i] instanceof LogicalNetworkView) {
                            NodeGroup ng = vcmd.getNodeGroup();
                            if (ng != null && ng.getGroupId() != -1)
                                GroupUpdater.update(((LogicalNetworkView) gGraphViews[i]), vcmd.getNodeGroup());
                        }
                        break;
                    // The physical view is updated together with the offline frame's reference,
                    // the logical view with null; the network view ignores this command.
                    case UPDATE_ZONE:
                        switch (i) {
                        case 0: // Physical
                            ZoneUpdater.update(((PhysicalNetworkView) gGraphViews[i]), vcmd.getZone(), false,
                                    frame.getOfflineNetworkViewFrame());
                            break;
                        case 1: // Logical
                            ZoneUpdater.update(((LogicalNetworkView) gGraphViews[i]), vcmd.getZone(), false, null);
                            break;
                        }
                        break;
                    case UPDATE_DISCOVERED:
                        Discovered.update(gGraphViews[i], vcmd.getNode());
                        break;
                    // group_zones lays out view i and ends by making that graph read-only.
                    case GROUP_ZONE:
                        group_zones(i);
                        break;
                    case UPDATE_RT:
                        update_routetable();
                        break;
                    default:
                        // Ignore unknown commands
                    }
                }
            }
        }
    }

    /**
     * Check, fix and validate network changes - called when the graph is altered
     */
    protected void model_changed(GraphModelEvent e) {
        // Uses the selected tab's graph, not necessarily the model that raised the event: all
        // models share this listener, so a change in a hidden tab is looked up in the visible
        // tab's layout cache.
        int idx = gTabPane.getSelectedIndex();
        GraphModelEvent.GraphModelChange modelchange = e.getChange();
        GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
        Object[] ochanged = modelchange.getChanged();
        Object[] inserted = modelchange.getInserted();
        boolean bstackof = false;
        CellView cview;
        // Be careful with 'changes' if there is more than one part then it is a big change
        if (ochanged.length > 1) {
            // A change touching several cells returns here, before the zone dialog update at the
            // end of the method.
            return;
        }
        // Propagate a changed zone number along the connected edges
        for (int i = 0; i < ochanged.length; i++) {
            // getMapping(..., false) returns null when the cell has no view, and the instanceof
            // test then skips it.
            cview = view.getMapping(ochanged[i], false);
            if (cview instanceof ZoneEdgeView) {
                ZoneEdge ze = (ZoneEdge) cview.getCell();
                PortView sp = (PortView) ((ZoneEdgeView) cview).getSource();
                PortView tp = (PortView) ((ZoneEdgeView) cview).getTarget();
                // Edges numbered 0 and edges whose changed flag is clear are left alone. Otherwise
                // the number is carried out from both ends, so a ring of zone edges ends up with
                // one number all the way round.
                if (ze.getNumber() != 0) {
                    if (ze.isChanged()) {
                        // renameedge recurses once per edge along a chain, so a very long chain
                        // can overflow the stack; that is caught here as a Throwable and reported
                        // in a dialog after the loop.
                        try {
                            renameedge((DefaultPort) sp.getCell(), ze, (DefaultPort) sp.getCell());
                            renameedge((DefaultPort) tp.getCell(), ze, (DefaultPort) tp.getCell());
                        } catch (Throwable th) {
                            bstackof = true;
                        }
                    }
                }
            }
        }
        if (bstackof) {
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.49"),
        				Messages.getString("NetworkViewFrame.50"), JOptionPane.ERROR_MESSAGE);
    	            	}});
        }
        // Start editing an inserted zone edge immediately if it has no zone number yet
        if (inserted != null) {
        	// invokeLater defers this until the model has finished firing the insert. Self-loop
        	// edges, whose source and target are the same port, are skipped; an unnumbered edge
        	// between two different ports opens the in-place editor.
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			for (int i = 0; i < inserted.length; i++) {
        				if (inserted[i] instanceof ZoneEdge) {
        					ZoneEdge ze = (ZoneEdge) inserted[i];
        					DefaultPort sp = (DefaultPort) ze.getSource();
        					DefaultPort tp = (DefaultPort) ze.getTarget();
        					if (sp != tp) {
        						if (ze.getNumber() == 0) {
        							// Finds the inserted edge's view by scanning all cell views
        							// and starts editing that cell.
        							CellView[] views = gGraphs[idx].getGraphLayoutCache().getCellViews();
        							for (CellView cellView : views) {
        								if (cellView.getCell() == inserted[i]) {
        									gGraphs[idx].startEditingAtCell(cellView.getCell());
        									break;
        								}
        							}
        						}
        					}
        				}
        			}
        		}
        	});
        }
        // The zones dialog is refreshed from the physical or logical graph; a change in the
        // network tab does not update it.
        if (idx == 0) { // Physical
        	zonesdlg.updateZones(getGraphs()[idx]);
        } else if (idx == 1) { // Logical
        	zonesdlg.updateZones(getGraphs()[idx]);
        }
    }

    /**
     * Walks a chain of zone edges from port dp. Each edge met at dp up to the first edge other
     * than ze gets ze's number and the changed flag, then the walk recurses from that edge's far
     * port and stops at startPort. Example: ring A-B, B-C, C-A with A-B changed, starting at A: it
     * reaches C-A and moves to C, then B-C and moves to B, then finds A-B whose far end is
     * startPort A and stops, with all three edges numbered.
     */
    public void renameedge(DefaultPort dp, ZoneEdge ze, DefaultPort startPort) {
        ZoneEdge edge;
        int idx = gTabPane.getSelectedIndex();
        GraphModel model = gGraphs[idx].getModel();
        Iterator<?> edges = model.edges(dp);
        ZoneEdge newedge = null;
        DefaultPort newport = null;
        while (edges.hasNext()) {
            // Casts each edge on the port to ZoneEdge, so every edge attached to a diffuser port
            // must be a ZoneEdge.
            edge = (ZoneEdge) edges.next();
            edge.setChanged(true);
            edge.setNumber(ze.getNumber());
            if (ze != edge) { // Does not rename the current edge
                newedge = edge;
                // Takes the end that is not dp. A self-loop has both ends at dp, so newport stays
                // null and the walk ends there.
                if (newedge.getSource() != dp)
                    newport = (DefaultPort) newedge.getSource();
                else if (newedge.getTarget() != dp)
                    newport = (DefaultPort) newedge.getTarget();
                break; // Rename one edge each time
            }
        }
        if (newedge != null && newport != null && startPort != newport) {
            renameedge(newport, newedge, startPort);
        }
    }

    /**
     * Branching form of renameedge for a port with more than two edges: it numbers each edge at dp
     * and starts a renameedge walk from the source and target of each other edge, skipping ends
     * that are dp or startPort, so every branch leaving dp is renumbered.
     */
    public void renameedgeMoreThan2Edges(DefaultPort dp, ZoneEdge ze, DefaultPort startPort) {
        ZoneEdge edge;
        int idx = gTabPane.getSelectedIndex();
        GraphModel model = gGraphs[idx].getModel();
        Iterator<?> edges = model.edges(dp);
        int ncnt = 0;
        ZoneEdge newedge = null;
        DefaultPort newport_src = null;
        DefaultPort newport_trg = null;
        while (edges.hasNext()) {
            ncnt++;
            edge = (ZoneEdge) edges.next();
            edge.setChanged(true);
            edge.setNumber(ze.getNumber());
            if (ze != edge) { // Does not rename the current edge
                newedge = edge;
                if (newedge.getSource() != dp)
                    newport_src = (DefaultPort) newedge.getSource();
                if (newedge.getTarget() != dp)
                    newport_trg = (DefaultPort) newedge.getTarget();
            }
            if (newedge != null && newport_src != null && startPort != newport_src)
                renameedge(newport_src, newedge, startPort);
            // When both recorded ends are the same port, the second walk is skipped so that branch
            // is not walked twice.
            if (newedge != null && newport_trg != null && startPort != newport_trg)
                if (newport_src != newport_trg)
                    renameedge(newport_trg, newedge, startPort);
        }
    }

    /**
     * Removes every cell of view index from the layout cache, then clears the model's roots, and
     * disables edit and save because nothing is left to edit. Only the gGraphModels array is
     * null-checked, not the entry at index.
     */
    private void resetCells(int index) {
        Object[] cells;
        if (gGraphModels != null) {
            cells = gGraphViews[index].getCells(true, true, true, true);
            gGraphs[index].getGraphLayoutCache().remove(cells);
            gGraphModels[index].getRoots().clear();
            editButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }

    /**
     * Stores the project used later by layout, verification and snapshot code, and titles the
     * frame with its section name when that name is non-empty (the offline and online frames use
     * different bundle prefixes). The background image goes on the physical graph, scaled to it.
     */
    public void setProjectTitleBackground(GraphChanges project, ImageIcon background) {
        this.project = project;
        // Set title
        String sName = project.getSectionName();
        if (!sName.equals("")) {
        	if (boffline)
                this.setTitle(Messages.getString("NetworkViewFrame.52") + project.getSectionName() + ")");
        	else
                this.setTitle(Messages.getString("NetworkViewFrame.54") + project.getSectionName() + ")");
        }
        gGraphs[0].setBackgroundScaled(true);
        gGraphs[0].setBackgroundImage(background);
    }

    /**
     * Colours unassigned zone edges blue once edit mode is on: a zone edge numbered 0 whose source
     * port carries that edge alone, as a new diffuser's self-loop does, gets a blue line. Runs
     * later on the event thread; offline it always uses the physical graph, whichever tab is
     * showing.
     */
    protected void editTurnZeroZonesBlue() {
    	SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          int LP;
          ZoneEdge edge;
          DefaultPort sp;
          Map<Object, Object> map;
          CellView[] oroots;
          int index = gTabPane.getSelectedIndex();
          if (boffline)
            index = 0;
          oroots = gGraphs[index].getGraphLayoutCache().getRoots();
          for (Object object : oroots) {
            if (object instanceof ZoneEdgeView) {
              ZoneEdgeView lev = (ZoneEdgeView) object;
              edge = (ZoneEdge) lev.getCell();
              LP = edge.getNumber();
              if (LP == 0) {
                sp = (DefaultPort) edge.getSource();
                if (sp.getEdges().size() == 1) {
                  map = new Hashtable<Object, Object>();
                  GraphConstants.setLineColor(map, Color.BLUE);
                  try {
                    gGraphs[index].getGraphLayoutCache().editCell(edge, map);
                  } catch (final java.lang.NullPointerException ignore) {
                    DevLog.logApp("zero loop colour change null exception");
                  }
                }
              }
            }
          }
        }});
      }

    /**
     * Online: requires access check 3 and the physical or logical tab. gNetModel.startEdit()
     * decides whether editing may begin, and the buttons follow the new controller state either
     * way. Offline: the physical graph is unlocked directly, and edit is swapped for save, add and
     * delete.
     */
    protected void editButton_actionPerformed(java.awt.event.ActionEvent e) {
        if (!boffline) {
            if (Main.validateAccess.userAction(3)) {
                int idx = gTabPane.getSelectedIndex();
                // Recorded before startEdit, so getEditingModel points at this tab even when the
                // edit is refused.
                editingIndex = idx;
                if (idx == 0 || idx == 1) { // Physical or Logical view?
                    boolean edit = gNetModel.startEdit();
                    setButtons(gNetModel.getCurrentMasterController().getNetworkState());
                    if (edit) {
                        gGraphs[idx].setEditable(true);
                        gGraphs[idx].setPortsVisible(true);
                        gGraphs[idx].setSizeable(false);
                        // With this set, stopping an in-place label edit, for example by clicking
                        // elsewhere, commits the typed text instead of discarding it.
                        gGraphs[idx].setInvokesStopCellEditing(true);
                        gGraphs[idx].setMoveable(true);
                        editTurnZeroZonesBlue();
                    }
                }
            } else {
                JOptionPane
                        .showMessageDialog(Main.getActiveFrame(),
                                "Edit not allowed for "
                                        + Main.validateAccess.getLevelString() + " user", "Warning",
                                JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            gGraphs[0].setEditable(true);
            gGraphs[0].setPortsVisible(true);
            gGraphs[0].setSizeable(false);
            gGraphs[0].setMoveable(true);
            editButton.setEnabled(false);
            saveButton.setEnabled(true);
            addButton.setEnabled(true);
            deldiffButton.setEnabled(true);
            editTurnZeroZonesBlue();
        }
    }

    /**
     * Online: with access level 4 and the controller in state 6, SaveBuilder builds the change
     * lists from this frame. Over connector type 3 the RMI server path is used and the state is
     * set to 7 here; otherwise gNetModel.startSave takes the lists. Offline: the graph is locked
     * again, the browse buttons come back and the graph is stored in the project through
     * savexmlGraphToProject(0).
     */
    protected void saveButton_actionPerformed(java.awt.event.ActionEvent e) {
        getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (!boffline) { // Save to the connected master controller
            if (Main.validateAccess.userAction(4)) {
                MasterController currMcu = Main.getNetworkModel().getCurrentMasterController();
                // Any other state throws IllegalStateException; the cursor is reset first so the
                // frame does not keep the wait cursor.
                if (currMcu.getNetworkState() != 6) {
                    getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    throw new IllegalStateException("savethreadcreation failed "
                            + Main.getNetworkModel().getCurrentMasterController().getNetworkState());
                }

                List<List<MicroMessage>> list = new SaveBuilder(this).buildChanges();
                // RMI connection saving
                if (currMcu.getConnector().getType() == 3) {
                    DevLog.logApp("RMI SAVE STARTED ");
                    // The RMI path sends the list only when its first four sublists are all empty;
                    // when any of them holds messages the user gets a warning and nothing is sent.
                    if (list.get(0).size() <= 0 && list.get(1).size() <= 0 && list.get(2).size() <= 0
                            && list.get(3).size() <= 0) {
                        MasterControllerRmiConnector rmiconnector = (MasterControllerRmiConnector) currMcu
                                .getConnector();
                        ReceiveMessageInterface rmiserverint = rmiconnector.getRmiServerInt();
                        // A null server interface or a RemoteException skips the send, but the
                        // state still moves to 7 and the buttons follow it.
                        if (rmiserverint != null)
                            try {
                                rmiserverint.sendSaveList(list, currMcu.getAddress());
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        currMcu.setNetworkState(7);
                        setButtons(currMcu.getNetworkState());
                    } else {
                        JOptionPane.showMessageDialog(Main.getActiveFrame(),
                                "Disconnect server and use TCP/IP connection \nto make changes to network",
                                "Do not commission with server connection", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    // TCP/IP Connected direct to a master controller unit
                    gNetModel.startSave(list);
                    setButtons(gNetModel.getCurrentMasterController().getNetworkState());
                }
            } else {
                JOptionPane.showMessageDialog(Main.getActiveFrame(),
                        "Save not allowed for " + Main.validateAccess.getLevelString() + " user", "Warning",
                        JOptionPane.INFORMATION_MESSAGE);
                getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        } else {
            gGraphs[0].setEditable(false);
            gGraphs[0].setPortsVisible(false);
            gGraphs[0].setSizeable(false);
            gGraphs[0].setMoveable(false);
            editButton.setEnabled(true);
            saveButton.setEnabled(false);
            verifyButton.setEnabled(true);
            searchButton.setEnabled(true);
            addButton.setEnabled(false);
            deldiffButton.setEnabled(false);
            savexmlGraphToProject(0);
        }
        // Reset on every path that returns normally, including the offline branch.
        getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Looks through one view's root diffuser views for an interface, analog or wall-stat node with
     * the given serial, checked in that order within each diffuser; each break leaves the whole
     * root loop, so the first match is returned, or null when none matches.
     */
    public Node findAnyNode(String serialtochk, int idx) {
        Node retNode = null;
        GraphLayoutCache view = gGraphs[idx].getGraphLayoutCache();
        CellView[] roots = view.getRoots();
        DiffuserView dfsv;
        DefaultGraphCell dgctocheck;
        NodeGroup ngtocheck;
        Node nodetocheck;
        String sserial;
        for (CellView cellView : roots) {
            if (cellView instanceof DiffuserView) {
                dfsv = (DiffuserView) cellView;
                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                nodetocheck = null;
                // check diffuser
                nodetocheck = ngtocheck.getInterfaceNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
                // check AI
                nodetocheck = ngtocheck.getAnalogNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
                // check wall
                nodetocheck = ngtocheck.getWallStatNode();
                if (nodetocheck != null) {
                    sserial = nodetocheck.getSerialNo();
                    if (sserial.equals(serialtochk)) {
                        retNode = nodetocheck;
                        break;
                    }
                }
            }
        }
        return retNode;
    }

    /**
     * Returns the first interface flagged as master among diffusers whose port's first zone edge
     * carries nzone, or null. Diffuser children are read by position: child 0 is the loop port and
     * child 1 the interface cell.
     */
    public Node findZoneMaster(int nzone, int idx) {
        Node retnode = null;
        DiffuserGraphCell dgc;
        Object[] roots = gGraphs[idx].getRoots();
        InterfaceGraphCell igc;
        InterfaceNode iface;
        DefaultPort port;
        Iterator<?> edges;
        int nzonetocheck;
        for (Object o : roots) {
            if (o instanceof DiffuserGraphCell) {
                dgc = (DiffuserGraphCell) o;
                igc = (InterfaceGraphCell) dgc.getChildAt(1);
                iface = (InterfaceNode) igc.getUserObject();
                port = (DefaultPort) dgc.getChildAt(0);
                edges = port.edges();
                nzonetocheck = -1;
                while (edges.hasNext()) { // Take first zone nr found
                    Object edge = edges.next();
                    if (edge instanceof ZoneEdge) {
                        ZoneEdge zedge = (ZoneEdge) edge;
                        nzonetocheck = zedge.getNumber();
                        break;
                    }
                }
                // A diffuser without a zone edge keeps -1 and is never returned, even when nzone
                // is -1.
                if (nzonetocheck != -1)
                    if (iface.isMaster())
                        if (nzone == nzonetocheck) {
                            // Found the master with the same zone number
                            retnode = iface;
                            break;
                        }
            }
        }
        return retnode;
    }

    /**
     * An interface match ends the whole search. An analog, wall or flow match ends only the child
     * scan of that diffuser, so a match under a later diffuser replaces it.
     */
    public Node findNode(String serialtochk, int idx) {
        Node retNode = null;
        // see if its in diffuser
        DiffuserGraphCell dgc;
        Object[] roots = gGraphs[idx].getRoots();
        InterfaceGraphCell igc;
        InterfaceNode iface;
        String sserial;
        AnalogNode an;
        WallStatNode wn;
        AnalogGraphCell agc;
        WallGraphCell wgc;
        for (Object o : roots) {
            if (o instanceof DiffuserGraphCell) {
                dgc = (DiffuserGraphCell) o;
                igc = (InterfaceGraphCell) dgc.getChildAt(1);
                iface = (InterfaceNode) igc.getUserObject();
                // The call is serialtochk.equals(...), so a node without a serial simply fails to
                // match; search_actionPerformed checks for a cancelled dialog before it gets here.
                sserial = iface.getSerialNo();
                if (serialtochk.equals(sserial)) {
                    retNode = iface;
                    break;
                }
                if (dgc.getChildCount() > 2) {// it has other children
                    // Children from index 2 onward are analog, wall or flow cells.
                    for (int i = 2; i < dgc.getChildCount(); i++) {
                        if (dgc.getChildAt(i) instanceof AnalogGraphCell) {
                            agc = (AnalogGraphCell) dgc.getChildAt(i);
                            an = (AnalogNode) agc.getUserObject();
                            sserial = an.getSerialNo();
                            if (serialtochk.equals(sserial)) {
                                retNode = an;
                                break;
                            }
                        }
                        if (dgc.getChildAt(i) instanceof WallGraphCell) {
                            wgc = (WallGraphCell) dgc.getChildAt(i);
                            wn = (WallStatNode) wgc.getUserObject();
                            sserial = wn.getSerialNo();
                            if (serialtochk.equals(sserial)) {
                                retNode = wn;
                                break;
                            }
                        }
                        if (dgc.getChildAt(i) instanceof FlowGraphCell) {
                            Node fn = (Node) ((FlowGraphCell) dgc.getChildAt(i)).getUserObject();
                            if (serialtochk.equals(fn.getSerialNo())) {
                                retNode = fn;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return retNode;
    }

	/**
	 * Rebuilds the controller's route table from its zone table and passes it to the sync manager.
	 * For each zone with a master group, each loop of the zone on another channel yields one
	 * RouteTableMessage from the master's channel, zone loop and sense type to that loop's first
	 * group's zone loop, numbered by a running count starting at 1. The vector goes to update_rt
	 * even when it is empty.
	 */
	public void update_routetable(){
	
		Vector str_rt=new Vector();
		MasterController mc= Main.getNetworkModel().getCurrentMasterController();
		
		Vector zoneTable = mc.getGZones();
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
				// A second source is added when the zone's setpoint group is a different group, or
				// when the master's sense type differs from that group's setpoint type; its routes
				// are built again below with that group as the source.
				if (spng != null && (spng != masterng || masterng.getSenseType() != spng.getSpType())){
					btemp_sp_differ = true;
				}
				
				for (int j=0; j< zone.getGLoops().size();j++){					
					// The loop id minus one is compared with the master's channel id: loop id 2
					// gives 1, so a master on channel 0 gets a route to that loop and a master on
					// channel 1 does not.
					int toch = ((Loop)zone.getGLoops().get(j)).getLoopId() - 1;
					
					if (toch!=fromch){
						// Only the loop's first node group supplies the destination zone loop, and
						// a zone loop of 0 produces no route.
						if(((Loop)zone.getGLoops().get(j)).getNumGroups(0)>0){
						  NodeGroup ng = ((Loop)zone.getGLoops().get(j)).getNodeGroupIdx(0);
						  if (ng != null){
							  int tolp = ng.getZoneLoop();
							  if(tolp!=0){
								 count++;
								 // fc is fixed at 2 and the seventh argument at 0 for every
								 // message built in this method.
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

	/**
	 * Re-lays out view k after a sync or save. Physical (k 0): each diffuser moves to the position
	 * the project stores for its numeric serial, and diffusers overlapped by a zone edge of
	 * another zone get a border. Logical (k 1): masters are chosen, diffusers go into one row per
	 * used zone, then checkValidSetup runs. Network (k 2): analog, wall and flow cells are stacked
	 * by channel and host id. Exceptions are logged, and the graph is made read-only in every
	 * case.
	 */
	public void group_zones(int k)
	{
		try{
			MasterController mc = Main.getNetworkModel().getCurrentMasterController();
			// Counters indexed by zone number, sized for zones 0 to 60; a larger zone number
			// throws and ends the layout through the outer catch.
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
								// A serial that does not parse as an integer leaves nindex at -1
								// and the diffuser where it is.
								nserial = Integer.parseInt(sserial);
								nindex = project.getDiffuser(nserial);
							}	catch (NumberFormatException e)	{
								
							}
							
							Map map = new Hashtable();
							if(nindex != -1){
								Point2D ptpos = project.getPosition(nindex);
								// The stored position becomes the top-left corner of fixed 100 by
								// 100 bounds.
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
						
						// Zone 0 diffusers are counted as used but, like diffusers without a zone
						// edge, take no part in master selection.
						if(nzone !=-1)
							nzoneused[nzone]++;
						
						if(nzone == 0 || nzone == -1){
							continue;
						}
						
						
							
						boolean btemp1en = false;
						boolean btemp2en = false;
						
						// Child slots 2 and 3 hold the optional sensor cells. A TempNode whose
						// command passes PdoTypes.Controll.isTemp makes the diffuser a master
						// candidate.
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
						
						// Diffusers with no temperature-enabled child lose the master flag.
						if(!(btemp1en || btemp2en)){
							iface.setMaster(false);
							continue;
						}
						
						
						// The first candidate found in each zone moves to x = 50 and keeps its y;
						// the row pass below sees that x and keeps the diffuser at the left of its
						// row. Every candidate is flagged master, not only the first.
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
								// Network view rows: y = channel id × 3575 + host id × 225, x
								// unchanged, each cell 200 square. Channel 1 with host id 4 gives
								// 3575 + 900 = 4475. Cells with host id 0 stay where they are.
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
								// Same row formula as for the analog cells above.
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
								// Same row formula as for the analog and wall cells above.
								int wgcy = (node.getChannelId() * 3575) + (nid * 200) + (nid * 25);
								Rectangle2D bounds=new Rectangle2D.Double(	wgcb.getX(),  wgcy,200,200);
								GraphConstants.setBounds(map, bounds);
								
								gGraphViews[k].editCell(fgc, map);
							}
						}						
					}
			}
			// Second logical pass, after masters are chosen: each diffuser is placed at the row of
			// its zone and the column of its place within the zone.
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
						// Row: y = 175 + npos × 150, where npos counts the used zone numbers below
						// this diffuser's zone. For zone 5 with zones 1 and 3 used below it, npos
						// is 2 and y is 475.
						nyinc = nyinc+ y_offset + npos*(h+50);

						int x_offset =0; 
						int w= 100; // width  
						int x_margin=w + 50;
						int nposx = 0;
						
						// Column from the diffuser's index within its zone as the controller
						// reports it; -1 gives column 0. x = index × 150 + index × 100, so index 2
						// lands at 500.
						int zonengidx = mc.getZoneNgIdx(nzone, ng);
						if(zonengidx != -1)
							nposx = zonengidx;
						
						x_offset = nposx * w;
						nxinc = nposx * x_margin + x_offset;

						Map map = new Hashtable();
						Rectangle2D dgcb = GraphConstants.getBounds(dgc.getAttributes());
						// A diffuser already at x = 50, the master placed in the first pass, stays
						// at the left edge.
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
						
			// Physical pass: for each diffuser, the root views inside its bounds are fetched. A
			// zone edge view that intersects the diffuser and carries a number other than the
			// diffuser's own port edge gives the diffuser's view a black line border with a
			// 5-pixel empty margin.
			if(k == 0){
				              
	            
				for(Object o : roots){
					if(o instanceof DiffuserGraphCell){
						GraphLayoutCache cache = gGraphs[k].getGraphLayoutCache();
						DiffuserGraphCell dgc = (DiffuserGraphCell)o;
						Rectangle2D bounds = GraphConstants.getBounds(dgc.getAttributes());	 
	                    CellView[] nfound = cache.getRoots(bounds);
	                    	                    
	                    for (int i1 = 0; i1 < nfound.length; i1++){	                    
	                    	if(nfound[i1] instanceof ZoneEdgeView){	                    		
	                    		ZoneEdge zedge = (ZoneEdge)nfound[i1].getCell();
	                    		int nedgezn = zedge.getNumber();
	                    				                    		
	                    		DefaultPort port = (DefaultPort)dgc.getChildAt(0);
        			    		Iterator edges = port.edges();
        			    		int nzone = -1;
        			    		
        			    		
        			    		// The first edge on the port is taken without a type check; a port
        			    		// with no edges leaves nzone at -1.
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
		
		// Outside the try, so the graph is locked even after an exception; this also ends any edit
		// mode left on from the save.
		gGraphs[k].setEditable(false);
		gGraphs[k].setPortsVisible(false);
		gGraphs[k].setMoveable(false);
	}


	
	/**
	 * Steps the selected view up one tenth, to at most 2.0: 10 becomes 11 and the graph is set to
	 * 1.1.
	 */
	protected void zoomInbutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		if (gScales[idx] < 20) gScales[idx]++;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}

	/**
	 * Steps the selected view down one tenth, to at least 0.1: 10 becomes 9 and the graph is set
	 * to 0.9.
	 */
	protected void zoomOutbutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		if (gScales[idx] > 1) gScales[idx]--;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}
	
	/**
	 * Returns the selected view to scale 1.0. Other methods call it with a null event after
	 * scrolling to a cell.
	 */
	protected void zoombutton_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		gScales[idx] = 10;
		gGraphs[idx].setScale(gScales[idx]/10.0);
	}
	
	/**
	 * Scrolls to the root view at position roots.length / 2 in layout-cache order, not the
	 * geometric centre: with 7 roots that is index 3, and with no roots nothing moves.
	 */
	protected void zoomScrollToCenterCell(){
		int idx = gTabPane.getSelectedIndex();
		
        CellView cellfound = null;
        int cnt = 0;
        
        GraphLayoutCache cache = gGraphs[idx].getGraphLayoutCache();
        CellView[] roots = cache.getRoots();
         
        for(CellView cellView:roots) {
            cellfound = cellView;
            if(cnt>=(roots.length/2)){
                gGraphs[idx].scrollCellToVisible(cellfound.getCell());
                break;                	
            }        
            cnt++;
        }
	}
	
	/**
	 * Asks for a serial, finds it with findNode in the physical or logical tab and lets the
	 * project handler zoom the offline or online frame to it. Cancel returns null and does
	 * nothing; an unmatched entry that contains text gets a not-found message, and a blank one
	 * gets none.
	 */
	protected void search_actionPerformed(ActionEvent e)
	{
		int idx = gTabPane.getSelectedIndex();
		if (idx < 2)
		{
			Node node= null;
			String sserial = (String)JOptionPane.showInputDialog(Main.getActiveFrame(),Messages.getString("NetworkViewFrame.70"),Messages.getString("NetworkViewFrame.71"),JOptionPane.QUESTION_MESSAGE,null,null,"");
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

	/**
	 * Only the online frame verifies, since checkValidSetup reads the live controller.
	 */
	protected void verify_actionPerformed(ActionEvent e)
	{
		if(!boffline) checkValidSetup();
	}
	
	/**
	 * Ctrl adds the zoom wheel listener and Shift the pan listener, each only when the graph has
	 * no wheel listener at all, so key auto-repeat does not stack copies and, with both keys held,
	 * the first one wins. Delete removes the selected zone edges.
	 */
	protected void graph_keyPressed(KeyEvent e){
		int idx = gTabPane.getSelectedIndex();
		
		switch(e.getKeyCode()){
			case KeyEvent.VK_CONTROL:{
				MouseWheelListener [] count = gGraphs[idx].getMouseWheelListeners();
				if(count.length==0){
					// Finer scroll unit while Ctrl zooming is active; restored to 16 on release.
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
	
	/**
	 * Removing a listener that was never added does nothing, so releasing a key after its add was
	 * skipped leaves the graph unchanged.
	 */
	protected void graph_keyReleased(KeyEvent e){
		int idx = gTabPane.getSelectedIndex();
		
		switch(e.getKeyCode()){
			case KeyEvent.VK_CONTROL:{
				s.getVerticalScrollBar().setUnitIncrement(16);
				gGraphs[idx].removeMouseWheelListener(ctrlmousewheelListener);
			} break;
			case KeyEvent.VK_SHIFT:{
				gGraphs[idx].removeMouseWheelListener(shiftmousewheelListener);
			} break;
		}
	}
	/**
	 * Deletes the selected zone edges while the graph shows ports, which is the state edit mode
	 * sets. Each end port is first checked by checkSelfedge, so a diffuser that would be left
	 * without any edge gets a Zone 0 self-loop; the selected edges are then removed from the model
	 * in one call.
	 */
	public	void deleteedge(JGraph graph){
		GraphModel model = graph.getModel();
		List<ZoneEdge> toRemoveZnEdges = new ArrayList<ZoneEdge>();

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

		model.remove(toRemoveZnEdges.toArray());
	}
	
	/**
	 * Counts the port's edges that are not in the removal list. When none would remain, a new Zone
	 * 0 edge is inserted from the vertex's child 0 port back to itself, provided the model accepts
	 * the vertex's child 1 cell as both source and target; the new edge is marked changed.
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
	
	/**
	 * Keeps the node editor and the merge dialog in step with the graph selection, using the
	 * single cell the event reports.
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
				
				// Takes the dialog reference from the offline frame, which owns it, and tells a
				// visible dialog which diffuser was picked on the offline or online side.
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
			
			// With the selection removed, the editor falls back to the master controller's
			// attributes.
			nodeEditorPanel.installAttributes();//Show the master controllers attributes		
		}
	}
	


	/**
	 * Collects the nodes behind a cell in the selected tab and charts them: a diffuser gives its
	 * interface plus any TempNode or FlowNode in child slots 2 and 3, while an interface, analog
	 * or wall cell gives its own node. Nothing is charted when no node is found, for example when
	 * the cell has no view.
	 */
	public void serialstochart(Object gcell)
	{
		int idx=gTabPane.getSelectedIndex();
		ArrayList<Node> nodes=new ArrayList<Node>();
		CellView cview=gGraphs[idx].getGraphLayoutCache().getMapping(gcell,false);
		
		if (cview instanceof DiffuserView)
		{
			DiffuserGraphCell dgc=(DiffuserGraphCell)cview.getCell();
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
		
		if (nodes.size()>0)
		{
			Main.getProjectHandler().addserials(nodes);
			Main.getProjectHandler().showChart();
		}
	}
	/**
	 * Finds the view showing a node in tab idx, selects that tab and cell, scrolls to it and
	 * brings this frame to the front. In the physical and logical tabs the node is looked up
	 * inside each diffuser's group by its type code: 7 wall stat, 8 analog, 10 interface, 12 flow;
	 * any other code finds nothing there.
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
						// The same object ends the search at once; a serial match is only
						// remembered, so a later diffuser with the same serial replaces it.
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
					// Network tab: a node with a serial is matched by serial, with the last match
					// winning; a blank serial falls back to matching the object itself.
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
			// Scale 1.5 is set only for the scroll; zoombutton_actionPerformed then returns the
			// tab to 1.0.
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
	 * Builds the verification list and shows it, or an OK message when it is empty. Runs only
	 * while the controller reports state 4. Checks, in order: per-zone sensor, setpoint,
	 * change-over and BMS counts in the logical view; host, activity and temperature units of the
	 * network view's nodes; red zone edges and missing offline diffusers in the physical view; the
	 * project's saved network against the live one; and nodes still waiting for an id on each
	 * channel.
	 */
	public void checkValidSetup()
	{
		if ( Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4)
		{
			int idx=1;// The zone view
			List<NetworkCompareMessage> verifyList=new ArrayList<NetworkCompareMessage>();		
			MasterController mc=Main.getNetworkModel().getCurrentMasterController();
			if (idx<2)
			{			
				// Counts per zone number
				int [] nzoneused=new int[61];
				// Indexed by zone number 0 to 60; a larger zone number throws out of this method,
				// which has no catch of its own.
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
						
						// A diffuser in zone 0 is reported; one with no zone edge (-1) is skipped
						// without a message.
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
							
							// A TempNode's command supplies the temperature, setpoint 1, BMS
							// setpoint 2, external mode and change-over flags; a FlowNode must
							// match the interface's neck size.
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
									// extMode is overwritten by the second TempNode, so with two
									// sensors the slot 3 command decides how both setpoint-2 flags
									// are counted below.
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
							// Both slots enabling temperature, setpoint 1 or change-over is a
							// conflict within one diffuser.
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
							// A BMS setpoint-2 flag counts as a setpoint without external mode,
							// and as a BMS command with it.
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
		
				// Zone 0 is left out of the none-enabled checks but not out of the more-than-one
				// checks. Example: a zone 4 with one sensor, no setpoint and two change-overs
				// yields two errors. Zone-wide errors are attached to a new Node on channel -1
				// with type and id 0.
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
					// Unresolved nodes are also written 25 pixels left of the bounds
					// GenericNetworkView computes for them, directly into the cell's attributes.
					if (node.isHostIdZero())
					{
						Rectangle2D nb=GenericNetworkView.getBounds(node);
						Rectangle2D.Double newbounds=new Rectangle2D.Double(nb.getX()-25,nb.getY(),nb.getWidth(),nb.getHeight());
						GraphConstants.setBounds(ngc.getAttributes(),newbounds);
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error,"Unresolved host. Resync network.","",""));					
					}
					
					if (node.isActive()==false)
					{
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error,"Node offline","",""));						
					}
					
					// Units are compared across all TempNodes in the network view: one Fahrenheit
					// node and one Celsius node are enough for the mixed-units error.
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
					// The colour is compared by reference with Color.RED, so code that marks
					// differing edges has to use that constant.
					if (GraphConstants.getLineColor(edge.getAttributes())==Color.RED)
						boff_on_differ=true;
				}
			}
			
			// Each offline diffuser's interface serial must appear among the diffusers of the
			// online physical view; the check is a nested loop over both root lists.
			if (Main.getProperties().isOfflinePrjEnabled()==true)
			{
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
					
			// project must already be set by setProjectTitleBackground. A missing node list is
			// replaced by an empty array before the comparison.
			NetworkSerialized checkObj=project.getSaveObj();
			if (checkObj.getNodeList()==null)
				checkObj.setNodeList(new NodeSerialized[0]);
			List<NetworkCompareMessage> errorMsgs=Main.getNetworkModel().compareSerializable(checkObj);
			
			verifyList.addAll(errorMsgs);
			
			for (int ch=0;ch<4;ch++)
			{
				if (mc.getChannel(ch)!=null)
				{
					List<MicroMessage> dbol=mc.getChannel(ch).getDiffBackoffList();
					for (MicroMessage bo_mm:dbol)
					{
						// The serial is rebuilt from bytes 3 to 6 of the message: each byte adds
						// its high nibble and then its low nibble as decimal numbers, so bytes
						// 0x12 0x34 0x56 0x78 give 12345678.
						String bo_serial="";
						for (int j=3;j<7;j++)
						{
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
				// The flag stays false while the modal OK dialog is open. The dialog keeps
				// dispatching events, so the repaint timer can run group_zones and with it this
				// check again; that run then finishes without opening a second dialog.
				if (verifyfinishedNotShowing==true)
				{
					verifyfinishedNotShowing=false;
					JOptionPane.showMessageDialog(Main.getActiveFrame(), Messages.getString("NetworkViewFrame.150"), Messages.getString("NetworkViewFrame.151"),JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
					verifyfinishedNotShowing=true;
				}
			}
		}
	}

	/**
	 * Called after a sync: logs the controller's zone table, queues GROUP_ZONE for all three views
	 * so the timer re-lays them out on the event thread, and updates the buttons and the zones
	 * dialog. It indexes views 1 and 2, which only the online frame builds.
	 */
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

		// The routing rebuild is queued on the logical view after its group command, so the timer
		// runs it after that view's grouping within the same drain.
		if(mc.isRoutingSupported())                            // also update the routing when supported
		{
			gGraphViews[1].getVisualQueue().offer(new VisualCmd(VisualCmd.Command.UPDATE_RT));
		}

		// Requires project to be set. The new serialized network replaces the project's saved
		// copy, which checkValidSetup compares against.
		project.setSaveObj((NetworkSerialized)Main.getNetworkModel().createSerializable());  // save the network to the current project

		// An empty zone table leaves the zones previously stored in the project unchanged.
		if(zoneTable.size() > 0)
		{
			ZoneTableSerialized zts = new ZoneTableSerialized();
			zts.setZoneTable(zoneTable);
			project.setSerializedZones(zts);
		}

		Main.getProjectHandler().updateProject();

		setButtons(Main.getNetworkModel().getCurrentMasterController().getNetworkState());  // after a save need to set the buttons to reflect this change
		zonesdlg.updateZones(getGraphs()[0]);

    }
    
    /**
     * Maps the controller's network state to toolbar enablement: state 4 allows edit, verify and
     * search, state 6 allows save, and the other listed states disable them. State 2 also locks
     * the physical graph, and the logical one in the online frame. Any unlisted value throws
     * IllegalStateException.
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

    			// The routing toggle exists only in the online frame with offline projects
    			// enabled; isShowing guards its use here.
    			if(Main.getProperties().isOfflinePrjEnabled())
    			{
    				if(offlrtgToggleButton.isShowing())
    				{
    					offlrtgToggleButton.setEnabled(true);
    				}	
    			}

    			break;
    		}
			// Verify and search keep whatever enabled state they had before.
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
		// Selects the tab and resets it to scale 1.0 before rendering; getImage paints with the
		// graph's background and an inset of 50. A null image writes nothing, and write errors
		// after the file is opened are swallowed.
		OutputStream out = null;
		try
		{
			gTabPane.setSelectedIndex(idx);                // select the requested tab
			zoombutton_actionPerformed(null);
			Color bg = null;
			bg = gGraphs[idx].getBackground();   
			
			BufferedImage img = gGraphs[idx].getImage(bg, 50 );  // generate the grid image

			if(img != null)
			{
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

    /**
     * Only in state 4: the toggle is disabled against repeat presses, its value is saved in the
     * properties, and an edit followed by a save is queued on the event thread, which runs them in
     * that order. In any other state the toggle is flipped back.
     */
    protected void offlrtgToggleButton_ActionPerformed(ActionEvent e) 
    {
        if(Main.getNetworkModel().getCurrentMasterController().getNetworkState() == 4)
        {
			offlrtgToggleButton.setEnabled(false);        // prevent repeat pushes
			Main.getProperties().setOfflineRtg(offlrtgToggleButton.isSelected());  // update the properties
			Main.saveProperties();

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
        	offlrtgToggleButton.setSelected(!offlrtgToggleButton.isSelected());  // revert toggle
        }
    }
    
    /**
     * Same edit-then-save sequence as the routing toggle, run when the controller is in state 4
     * and skipped otherwise; the save throws unless the state is 6 by the time it runs.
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

	/**
	 * Centres the zones dialog using this frame's size offset by the active frame's location,
	 * refreshes it from the physical graph and shows or hides it to match the toggle.
	 */
	protected void ztToggleButton_ActionPerformed(ActionEvent e)
	{
		Point loc = (Point)Main.getActiveFrame().getLocation();

		zonesdlg.setLocation( (int)(getWidth() / 2) - (int)(zonesdlg.getWidth() / 2) + (int)loc.x, (int)(getHeight() / 2) - (int)(zonesdlg.getHeight() / 2) +(int)loc.y);

		zonesdlg.updateZones(getGraphs()[0]);
		zonesdlg.setVisible(ztToggleButton.isSelected());
	}

	/**
	 * Unless the controller is in state 5, copies each channel toggle to its channel for as many
	 * channels as the connector reports; indices above 3 have no toggle and are ignored. With
	 * project channels active, the states are also stored in the project, which is then updated.
	 */
	protected void chToggleButton_ActionPerformed(ActionEvent e)
	{
		boolean bset = false;
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if(mc != null)
		{
			if(mc.getNetmodel().getCurrentMasterController().getNetworkState() != 5)
			{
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
				if(Main.getProperties().isProjectChannelsActive())
				{
					Main.getProjectHandler().updateProject();
				}
			}
		}
	}

	/**
	 * setSelected does not fire ActionEvents, so this changes the toggle without calling
	 * chToggleButton_ActionPerformed; ids outside 0 to 3 are ignored.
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

	public boolean isChActive(int chId)         // queries the state of the buttons in the GUI
	{
		// Ids outside 0 to 3 return false.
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
	 * True when at least one selected toggle's channel exists on the connector and holds nodes;
	 * false when there is no current controller.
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

	/**
	 * Acts only while this frame is showing on the physical or logical tab. Exactly one selected
	 * diffuser is needed, otherwise a warning is shown; after a yes, ChangeDiffuserType opens for
	 * its interface and flow nodes, centred on this frame.
	 */
	public void setSelectedDiffuserType(Frame frame)
	{
		int idx = gTabPane.getSelectedIndex();
		if(isShowing() && (idx < 2))
		{
			Object cell = gGraphs[idx].getSelectionCell();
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

	
	/**
	 * Inserts a fixed pair of diffuser cells that share one new group, each with its own port,
	 * joined by a Zone 0 edge with a filled classic arrow, at fixed positions on the physical
	 * graph.
	 */
	protected void addDiffuser_ActionPerformed2(ActionEvent e)
	{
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
				  edge.setSource(cells[0].getChildAt(0));
				  edge.setTarget(cells[1].getChildAt(0));
				  cells[2] = edge;
				  int arrow = GraphConstants.ARROW_CLASSIC;
				  GraphConstants.setLineEnd(edge.getAttributes(), arrow);
				  GraphConstants.setEndFill(edge.getAttributes(), true);
				// Insert all three cells in one call, so we need an array
				  gGraphs[0].getGraphLayoutCache().insert(cells);
	}
	
	/**
	 * Adds the diffuser entered in DiffuserDlg to the physical graph. The interface gets host id
	 * 1, loop 0 and the entered serial and channel; an analog or wall-stat node requested in the
	 * dialog joins the group and makes the interface a master. The cell is linked to itself by a
	 * Zone 0 edge, which editTurnZeroZonesBlue colours and checkValidSetup reports as outside any
	 * zone.
	 */
	protected void addDiffuser_ActionPerformed(ActionEvent e)
	{
		DiffuserDlg diffdlg = new DiffuserDlg(Main.getActiveFrame(), true);
		Point loc = (Point) Main.getActiveFrame().getLocation();
		diffdlg.setLocation( (int)(Main.getActiveFrame().getWidth() / 2) - (int)(diffdlg.getWidth() / 2) + (int)loc.x, (int)(Main.getActiveFrame().getHeight() / 2) - (int)(diffdlg.getHeight() / 2) +(int)loc.y);

		diffdlg.pack();
		// The dialog is modal, so addDiffuser is read after the user closes it.
		diffdlg.setVisible(true);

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
			// The port is added before the interface cell; the edge below uses child 0 as its
			// port, and the search and layout code read child 1 as the interface.
			dgc.addPort(null, "Loop Connection"); //$NON-NLS-1$
			
			GraphConstants.setBounds(dgc.getAttributes(), new Rectangle2D.Double(100.0,100.0,100.0,100.0));
			
			InterfaceGraphCell igc = new InterfaceGraphCell(ng.getInterfaceNode());
			GraphConstants.setBounds(igc.getAttributes(), new Rectangle2D.Double(105.0,105.0,200.0,200.0));
			
			dgc.add(igc);		

			gGraphs[0].setConnectable(true);
			gGraphs[0].setDisconnectable(false);
			gGraphs[0].setDisconnectOnMove(false);

			// self-loop edge on the cell's first child
			ZoneEdge edge = new ZoneEdge("Zone 0"); //$NON-NLS-1$
			edge.setSource(dgc.getChildAt(0));
			edge.setTarget(dgc.getChildAt(0));

			gGraphs[0].getGraphLayoutCache().insert(edge);
			gGraphs[0].getGraphLayoutCache().insert(dgc);
			
			// Sent behind existing cells and collapsed, so its children stay hidden until
			// expanded.
			gGraphs[0].getGraphLayoutCache().toBack(new Object[]{dgc, edge});
			gGraphs[0].getGraphLayoutCache().collapse(new Object[]{dgc});

			
			gGraphs[0].setPortsVisible(true);
			gGraphs[0].setEditable(true);
			gGraphs[0].setMoveable(true);
			gGraphs[0].clearOffscreen();
			gGraphs[0].repaint();
			}
	}		
	
	/**
	 * Saves the physical or logical graph as an offline view. Online, a yes stores it in the
	 * project: XML written to the temp directory under the section name with .bfp replaced by
	 * .ofl, added to the project and reloaded into the offline frame. A no, or any call from the
	 * offline frame, asks for a file and writes an .ofl zip holding the XML and, if present, the
	 * background as JPEG. While encoding, the graph is detached with its marquee and listeners
	 * removed.
	 */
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
		
		// An empty path means the user cancelled the chooser.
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
						// For the project copy the background is swapped for a blank image during
						// encoding and restored in finally.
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
						// Example: /x/site.ofl gives the XML file /x/site and the image
						// /x/site.jpg, zipped as entries site and site.jpg, the names xmlLoadFile
						// looks for.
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
						
						  // The old archive is deleted first because addToZipFile opens its target
						  // in append mode, which would leave the old bytes in front of the new
						  // archive.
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
					// Runs on success and on failure: a new marquee handler, the graph back in its
					// viewport (setView) or parent, listeners reinstalled and the original
					// background restored.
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
	
	/**
	 * Writes graph idx to the given .ofl path without dialogs, in the same way as the file branch
	 * of savexmlGraphToFileOrProject; snapshot uses it for the offline frame's graph. Errors are
	 * printed, and the graph is reattached in finally.
	 */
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
	
	
	/**
	 * Same project-or-file choice as savexmlGraphToFileOrProject, but the graph is written with
	 * Java object serialization through writeObject, and the file branch zips only the serialized
	 * graph, with no background image.
	 */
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
					// Any failure is printed and shown in an error dialog, and the graph is still
					// reattached in finally.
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
	
	/**
	 * Writes each listed file as one entry named by the file's own name, copying 1024 bytes at a
	 * time. The target is opened in append mode, so callers delete an existing archive first. An
	 * IOException is printed and shown in an error dialog.
	 */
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
			   JOptionPane.showMessageDialog(Main.getActiveFrame(), ie.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		   }
		
	}
	
	/**
	 * Stores graph idx as XML in the project without dialogs: written to the temp directory under
	 * the section name with .bfp changed to .ofl, added to the project, then the temp file is
	 * deleted. The offline save button uses it. As in the other save routines, the graph is
	 * detached and its listeners removed while encoding.
	 */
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
	
	/**
	 * Deletes the first selected diffuser on the physical graph while ports are visible. It
	 * collects the diffuser, its interface, analog and wall cells, its ports and each edge on
	 * those ports; when an edge's far port has that edge as its only one, a self-loop with the
	 * same zone text is prepared for it. Removal happens first and the self-loops are inserted
	 * afterwards. Example: an edge Zone 3 to port Q, which has no other edge, leaves Q with a Zone
	 * 3 self-loop.
	 */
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
								// Every edge on a diffuser port is cast to ZoneEdge.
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
					// Ends the scan after the first diffuser, even when several are selected.
					break;
					
				} 
			
		}
	}
		// Removal comes before insertion, so the new self-loops attach to ports that have just
		// lost their edge.
		model.remove(toRemovedgc.toArray());
		for(Object newobj : toadd){
			ZoneEdge newzedge = (ZoneEdge) newobj;
			gGraphs[0].getGraphLayoutCache().insertEdge(newzedge, newzedge.getSource(), newzedge.getTarget());
		}
}
	
	/**
	 * Offline-frame loader for archives written by saveSerializedGraphToFileOrProject. After a yes
	 * and a file choice, it extracts the entry named like the file without .ofl, deserializes it
	 * as a JGraph, puts it in the old graph's place and stores it as the offline frame's physical
	 * graph.
	 */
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
				
				// Uses the chooser that selectFileName has just shown to get the plain file name.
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
	
	
	/**
	 * Extracts the entry named sFile into the temp project path and returns the extracted file's
	 * path, or an empty string when no entry has that name. On an IOException it returns whatever
	 * outFilename held at that moment.
	 */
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
      // Names are compared exactly, so the entry must be stored without a folder part, as
      // addToZipFile stores it.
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

	/**
	 * Shows an open or save chooser filtered to sext, starting in the folder of the last project,
	 * and returns the chosen absolute path, or an empty string on cancel. Example: a last project
	 * /p/site.bfp gives the start folder /p/; an empty folder falls back to user.home.
	 */
	public String selectFileName(Component callingframe, String sTitle, boolean bsave, String sext, String sSelectedFile) {
		String sdefaultdir = "";
		// start in the folder of the last project
		File fileExist = new File(Main.getProperties().getLastProject());
		String sName = fileExist.getName();
		sdefaultdir = fileExist.getAbsolutePath();
		// A last project named My Documents is kept whole as the start folder.
		if (!sName.equals("My Documents")) {
			sdefaultdir = sdefaultdir.replace(sName, "");
		}
		if (sdefaultdir.equals("")) {
			sdefaultdir = System.getProperty("user.home");
		}
		String sFilePath = "";
	    // A new chooser on each call, so code that reads fileChooser afterwards gets this dialog's
	    // selection.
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
				// The extension is appended only when the path does not already contain it
				// anywhere.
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
		// Directories are accepted so the user can navigate; any other file must end with sExt.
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

	/**
	 * Undoes installListeners for graph idx: removes all its wheel listeners, including the Ctrl
	 * and Shift ones added by key presses, the shared mouse, key and model listeners, and the
	 * view's popup and selection listeners. The save routines call it before encoding.
	 */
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

	/**
	 * Wheel listeners are not restored here; the key handler adds them again when Ctrl or Shift is
	 * pressed. Callers set the marquee handler themselves.
	 */
	protected void installListeners(JGraph graph, int idx) {
		// Add Listeners to ProjectGraphs
		graph.getModel().addGraphModelListener(gGraphModelList);
		graph.addMouseListener(fm);

		graph.addMouseListener(pu[idx]);
		graph.addKeyListener(ka);
		graph.addGraphSelectionListener(gsl[idx]);
		graph.addMouseListener(eml);

	}

	/**
	 * Java-serializes one object to filename and logs the file size; a missing folder is logged
	 * and other errors are printed, so nothing is thrown to the caller.
	 */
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

	/**
	 * Returns the deserialized object, or null when the file is missing or reading fails.
	 */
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
		// Returns the field's own array, so callers see later replacements such as a loaded
		// offline graph.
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

	/**
	 * Sends a merge result the same way a save does: starts an edit on the network model, passes
	 * the lists to startSave and updates the buttons from the new state.
	 */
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

		// The parent, normally the scroll pane's viewport, is kept so that whichever graph ends up
		// at index 0 is put back into it.
		final Container parent = gGraphs[idx].getParent();
		
		// Listeners come off first; the finally block reinstalls them on whichever graph ends up
		// at index 0.
		uninstallListeners(gGraphs[idx], idx);
		

		final String sSerializedGraphFile = project.getSectionName().replace(".bfp", ".ofl");
		boolean bReplaced = false;

		try {
			// Reads the XML the project save wrote, in the temp project path under the section
			// name with .bfp changed to .ofl.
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
				// A decoded graph replaces index 0 only when it is not null.
				gGraphs[idx] = offlineGraph;
				bReplaced = true;
				
			}

		} catch (final FileNotFoundException e) {
			DevLog.logApp("No offline file in project " + Main.getTempProjectPath() + sSerializedGraphFile);
			// The return still runs the finally block, so with no file the current graph is
			// emptied and reattached.
			return;

		} finally {
			// The serialized Grapgs must always be initialised,
			// on replaced or not
			if (!bReplaced) {
				// If it hasn't been replaced - i.e. not deserialized from an
				// XML file, then clear the cells of the current graph

				// Delete nested Graphs

				final Object[] cells = gGraphs[idx].getGraphLayoutCache().getCells(true, true, true, true);
				// Each cell's children are removed before the cell itself, so nested cells do not
				// stay behind.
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

			// All roots are made visible and then collapsed, so diffusers show as closed boxes.
			gGraphs[idx].getGraphLayoutCache().setVisible(gGraphs[idx].getRoots(), true);
			gGraphs[idx].getGraphLayoutCache().collapse(gGraphs[idx].getRoots());
			zonesdlg.updateZones(getGraphs()[0]);

		}
	}

	/**
	 * Opens a new non-modal merge dialog on the offline and online physical graphs, centred on the
	 * active frame, and keeps it in this frame's mergedlg field.
	 */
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

	/**
	 * Lets the zones dialog reset the toggle when it is closed elsewhere; setSelected fires no
	 * action event.
	 */
	public void setZtToggleButton(boolean bset) {
		
		ztToggleButton.setSelected(bset);
		
	}

	/**
	 * <b>Description:</b><br>
	 * Load an xml graph from a file selected in a file chooser
	 * 
	 */
	public void xmlLoadFileOld() {
		// Loads a graph from a chosen .xml or .ser file into the physical tab, replacing the
		// current graph in its viewport and reinstalling the listeners.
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

		// Replaces the offline physical graph and its background with the contents of a chosen
		// .ofl archive after the user confirms.
		int answer = JOptionPane.showConfirmDialog(frame,
				Messages.getString("NetworkViewFrame.250"),
				Messages.getString("NetworkViewFrame.251"),
				JOptionPane.YES_NO_OPTION);

		if (answer == JOptionPane.YES_OPTION) {
			JGraph offlgraph = frame.getOfflineNetworkViewFrame().gGraphs[0];

			// Only the offline frame loads archives; the online frame returns after the
			// confirmation.
			if (!boffline) {
				return;
			}

			String sofflinepath = "c:\\Test.ofl";
			sofflinepath = this.selectFileName(this, Messages.getString("NetworkViewFrame.5"), false,
					".ofl", "");

			if (!sofflinepath.equals("")) {

				final Container parent = offlgraph.getParent();

				String szipname = fileChooser.getSelectedFile().getName();

				// Entry names come from the file name: site.ofl gives the XML entry site and the
				// image entry site.jpg, matching what the save routines zip.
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
						// The old graph is removed from its parent only after the decoder has
						// returned a graph.
						JGraph graph = (JGraph) decoder.readObject();
						decoder.close();
						parent.remove(offlgraph);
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
						
						// The new graph is stored in the offline frame's array; index 0's
						// listeners were installed on it above.
						frame.getOfflineNetworkViewFrame().gGraphs[0] = graph;

					}
					catch (final FileNotFoundException e) {
						JOptionPane.showMessageDialog(gGraphs[0], e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}

				// A missing image entry returns an empty path and leaves the current background in
				// place.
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
	

	/**
	 * Creates the chooser only when none exists yet, so after a selectFileName call the extension
	 * filter from that call stays in place.
	 */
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

	/**
	 * Prepares an XMLEncoder for a JGraph: it marks properties transient so they are skipped, and
	 * registers constructor-based persistence delegates for the graph, models, layout caches,
	 * cells and nodes, so that the decoder rebuilds each one by calling a constructor with the
	 * named properties.
	 */
	protected void configureEncoder(XMLEncoder enc) {

		// Transient Setup, stops recursion problems, as cells are
		// marked as backrefs
		// from ports and nested children.

		// Marquee is not serializable
		makeTransient(JGraph.class, "marqueeHandler");
		// Image icon cannot be serialized directly by xmlser
		makeTransient(JGraph.class, "backgroundImage");
		// A graph read back with the layout cache's visible set gets no cell views
		makeTransient(GraphLayoutCache.class, "visibleSet");

		// Channel links are left out as properties; NodeGroup and the node classes still receive
		// their channel as a constructor argument below, and a Channel is rebuilt from its
		// channelid alone.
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

		// Models are rebuilt from their roots and attributes, the graph from its model and layout
		// cache.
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

		// Routing objects are written as calls to GraphConstants static getters, getROUTING_SIMPLE
		// and getROUTING_DEFAULT, instead of as new instances.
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

		// ArrayList reuses the delegate the encoder has for List.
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

			// The Introspector caches BeanInfo per class, so the flag set on its descriptor here
			// is seen by later encoders in the same JVM; the encoder skips properties whose
			// descriptor is marked transient. A name that matches no property changes nothing.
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
		// Refreshes the zones dialog from the physical graph.
		zonesdlg.updateZones(getGraphs()[0]);
		
	}


    /**
     * Builds a .snp zip of the current state: images of the three views, the serialized network,
     * the exported node list and the offline frame's graph as an .ofl, all written into the temp
     * project path first. The suggested name is the section name without .bfp, or nodes when there
     * is no section name.
     */
    public void snapshot() {
        String sFileSnpPath;
        String sSectionName = "";

        if (project != null) {
            sSectionName = project.getSectionName();
            sSectionName = sSectionName.replace(".bfp", "");
        }

        if (sSectionName.equals("")) {
            sSectionName = "nodes";
        }

        sFileSnpPath = "c:/" + sSectionName;

        sFileSnpPath = selectFileName(this, "Save snapshot", true, //$NON-NLS-1$
                ".snp", sFileSnpPath); //$NON-NLS-1$

        if (!sFileSnpPath.equals("")) { //$NON-NLS-1$
            getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            NetworkSerialized nodes_serialized =
                    (NetworkSerialized) Main.getNetworkModel().createSerializable();

            String sTempPath = Main.getTempProjectPath();

            // delete old snapshot files
            File fdelete = new File(sTempPath + "logical.jpg");
            // Earlier temp files are deleted first, so a step that writes nothing does not leave a
            // previous snapshot's file to be zipped.
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "physical.jpg");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "network.jpg");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "nodes");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "nodeslist");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            fdelete = new File(sTempPath + "offline.ofl");
            if (fdelete.exists()) {
                fdelete.delete();
            }

            // saveviewjpg switches tabs and resets each view's zoom to 1.0 as a side effect.
            saveviewjpg(sTempPath + "physical.jpg", 0);
            saveviewjpg(sTempPath + "logical.jpg", 1);
            saveviewjpg(sTempPath + "network.jpg", 2);

            writeObject(nodes_serialized, sTempPath + "nodes");
            frame.exportNodeList(false, sTempPath + "nodeslist", "Export all nodes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            frame.getOfflineNetworkViewFrame().exportOflFile(0, sTempPath + "offline.ofl"); //$NON-NLS-1$
            // delete file if it exists
            fdelete = new File(sFileSnpPath);
            // Deleted because addToZipFile appends to an existing file.
            if (fdelete.exists()) {
                fdelete.delete();
            }

            String[] filestoadd = {sTempPath + "logical.jpg", sTempPath + "physical.jpg",
                    sTempPath + "network.jpg", sTempPath + "nodes",
                    sTempPath + "nodeslist", sTempPath + "offline.ofl"};

            addToZipFile(filestoadd, sFileSnpPath);
        }

        // Reached whether or not the user cancelled, so the default cursor always comes back.
        getContentPane().setCursor(Cursor.getDefaultCursor());
    }

    //  Handle popups for nodes
    class PopupListener extends MouseAdapter {

        /**
         * Popup listener, one per view index so that install and uninstall remove the right one;
         * it builds the right-click menu with expand or collapse, chart, jumps to the same item in
         * other views, zoom items and help.
         */
        private JMenuItem menuItem;
        private HelpBroker hb;
        private HelpSet hs = null;

        /**
         * Each instance loads the help set itself; on failure hs stays null and the help item is
         * left out.
         */
        PopupListener() {
            /* Create the HelpSet used for showing the Help viewer
               from the popup. Use the default ClassLoader and specify
               the name of the HelpSet file.
             */
            String helpHS = "bacshelpset.hs";
            ClassLoader cl = Main.class.getClassLoader();
            try {
                URL hsURL = HelpSet.findHelpSet(cl, helpHS);
                hs = new HelpSet(null, hsURL);
            } catch (Exception ee) {
                DevLog.logApp("HelpSet " + ee.getMessage());//$NON-NLS-1$
                DevLog.logApp("HelpSet " + helpHS + " not found");//$NON-NLS-1$//$NON-NLS-2$

            }
        }

        /**
         * Both press and release are passed on, because which of them is the popup trigger depends
         * on the platform.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * A collapsed diffuser has a leaf view: it is expanded, its child views are brought to the
         * front and the cell is scrolled into view. An expanded diffuser is collapsed.
         */
        public void expandcollapse(Object gcell) {
            int idx = gTabPane.getSelectedIndex();

            GraphLayoutCache cache = gGraphs[idx].getGraphLayoutCache();
            CellView cview = cache.getMapping(gcell, false);
            if (cview != null) {
                if (cview.isLeaf()) {
                    cache.expand(new Object[]{cview.getCell()});
                    cache.toFront(cview.getChildViews());
                    // now scroll to it
                    gGraphs[idx].scrollCellToVisible(cview.getCell());
                } else {
                    cache.collapse(new Object[]{cview.getCell()});
                }
            }
        }

        /**
         * Online only: passes the diffuser's interface node, or a node cell's own node, to the
         * project handler to zoom the offline frame's physical view.
         */
        public void showInOfflineView(Object gcell, int idx) {
            DiffuserGraphCell dgc;
            NodeGraphCell ngc;
            NodeGroup ng = null;

            if (!boffline) {
                if (gcell instanceof DiffuserGraphCell) {
                    dgc = (DiffuserGraphCell) gcell;
                    ng = (NodeGroup) dgc.getUserObject();
                    if (ng != null) {
                        InterfaceNode node = ng.getInterfaceNode();
                        if (node != null) {
                            Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
                        }
                    }
                } else if (gcell instanceof NodeGraphCell) {
                    ngc = (NodeGraphCell) gcell;
                    Node node = (Node) ngc.getUserObject();
                    if (node != null) {
                        Main.getProjectHandler().zoomOfflineDiffuser(node, 0);
                    }
                }
            }
        }

        /**
         * Online only: finds in view idx the diffuser holding an equal group or, for a node cell,
         * the diffuser whose node of the same type code has the same serial; then selects that tab
         * and cell, scrolls to it and resets the zoom to 1.0.
         */
        public void showInView(Object gcell, int idx) {
            DiffuserGraphCell dgc;
            NodeGraphCell ngc;
            NodeGroup ng = null;
            GraphLayoutCache cache;
            CellView cellfound = null;
            CellView[] roots;
            DiffuserView dfsv;
            DefaultGraphCell dgctocheck;
            NodeGroup ngtocheck;
            Node nodetocheck;
            Node node;

            if (!boffline) {
                if (gcell instanceof DiffuserGraphCell) {
                    dgc = (DiffuserGraphCell) gcell;
                    ng = (NodeGroup) dgc.getUserObject();
                    if (ng != null) {
                        cache = gGraphs[idx].getGraphLayoutCache();
                        roots = cache.getRoots();
                        for (CellView cellView : roots) {
                            if (cellView instanceof DiffuserView) {
                                dfsv = (DiffuserView) cellView;
                                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                                if (ng.equals(ngtocheck)) {
                                    cellfound = cellView;
                                    break;
                                }
                            }
                        }
                    }
                } else if (gcell instanceof NodeGraphCell) {
                    ngc = (NodeGraphCell) gcell;
                    node = (Node) ngc.getUserObject();
                    if (node != null) {
                        String serialnode = node.getSerialNo();
                        int typenode = node.getTypeCode();

                        cache = gGraphs[idx].getGraphLayoutCache();
                        roots = cache.getRoots();
                        for (CellView cellView : roots) {
                            if (cellView instanceof DiffuserView) {
                                dfsv = (DiffuserView) cellView;
                                dgctocheck = (DefaultGraphCell) dfsv.getCell();
                                ngtocheck = (NodeGroup) dgctocheck.getUserObject();
                                nodetocheck = null;
                                switch (typenode) {
                                    case 10:
                                        nodetocheck = ngtocheck.getInterfaceNode();
                                        break;
                                    case 12:
                                        nodetocheck = ngtocheck.getFlowNode();
                                        break;
                                    case 8:
                                        nodetocheck = ngtocheck.getAnalogNode();
                                        break;
                                    case 7:
                                        nodetocheck = ngtocheck.getWallStatNode();
                                        break;
                                }
                                if (nodetocheck != null) {
                                    if (nodetocheck.getSerialNo().equals(serialnode)) {
                                        cellfound = cellView;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
                if (cellfound != null) {
                    gTabPane.setSelectedIndex(idx);
                    if (gGraphs[idx].getScale() < 1.0) {
                        gGraphs[idx].setScale(1.5);
                    }
                    gGraphs[idx].scrollCellToVisible(cellfound.getCell());
                    gGraphs[idx].setSelectionCells(new Object[]{cellfound.getCell()});
                    zoombutton_actionPerformed(null);
                }
            }
        }

        private void maybeShowPopup(MouseEvent e) {
            final JGraph graph;

            // The menu is built fresh on each trigger and captures the cell under the pointer; a
            // NullPointerException while building the cell items is logged, and the zoom and help
            // items still appear.
            if (e.isPopupTrigger()) {
                final JPopupMenu popup = new JPopupMenu();
                if (hs != null) {
                    hb = hs.createHelpBroker();
                }

                if (e.getSource() instanceof JGraph) {
                    try {
                        graph = (JGraph) e.getSource();
                        final Object selectedCell =
                                graph.getSelectionCellAt(new Point2D.Double(e.getX(), e.getY()));
                        if (selectedCell != null) {
                            if (selectedCell instanceof NodeGraphCell) {
                                NodeGraphCell ngc = (NodeGraphCell) selectedCell;
                                // A node cell is treated as a diffuser's child, and its expand
                                // item acts on the parent diffuser.
                                final DiffuserGraphCell dgc = (DiffuserGraphCell) ngc.getParent();
                                if (dgc != null) {
                                    menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.83")); //$NON-NLS-1$
                                    menuItem.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            expandcollapse(dgc);
                                        }
                                    });
                                    popup.add(menuItem);
                                }
                            }
                            if (selectedCell instanceof DiffuserGraphCell) {

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.84")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        expandcollapse(selectedCell);
                                    }
                                });
                                popup.add(menuItem);

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.85")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        serialstochart(selectedCell);
                                    }
                                });
                                popup.add(menuItem);

                            }
                            int idx = gTabPane.getSelectedIndex();
                            // Jump to the physical view unless it is already showing, to the
                            // logical view unless it is showing or the frame is offline; the
                            // offline-view jump is added only online with offline projects
                            // enabled.
                            if (idx != 0) {
                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.86")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        showInView(selectedCell, 0);
                                    }
                                });
                                popup.add(menuItem);
                            }
                            if (idx != 1 && !boffline) {

                                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.87")); //$NON-NLS-1$
                                menuItem.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        showInView(selectedCell, 1);
                                    }
                                });
                                popup.add(menuItem);

                            }
                            menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.88")); //$NON-NLS-1$
                            menuItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    showInOfflineView(selectedCell, 0);
                                }
                            });
                            if (Main.getProperties().isOfflinePrjEnabled() && !boffline) {
                                popup.add(menuItem);
                            }
                            popup.addSeparator();
                        }
                    } catch (NullPointerException ignore) {
                        DevLog.logApp("maybe show popup nullexception");
                    }
                }

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.90")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e1) {
                        final JGraph graph1 = (JGraph) e.getSource();
                        // Looks up the cell again at the click point: with a cell it scales to 1.5
                        // if below 1.0, scrolls and resets to 1.0; with no cell it zooms in one
                        // step.
                        final Object selectedCell1 =
                                graph1.getSelectionCellAt(new Point2D.Double(e.getX(), e.getY()));
                        if (selectedCell1 != null) {
                            if (graph1.getScale() < 1.0) {
                                graph1.setScale(1.5);
                            }
                            graph1.scrollCellToVisible(selectedCell1);
                            zoombutton_actionPerformed(e1);
                        } else {
                            zoomInbutton_actionPerformed(e1);
                        }
                    }
                });
                popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.91")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        zoomOutbutton_actionPerformed(e);
                    }
                });
                popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.92")); //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        zoombutton_actionPerformed(e);
                    }
                });
                popup.add(menuItem);
                popup.addSeparator();

                menuItem = new JMenuItem(Messages.getString("NetworkViewFrame.93")); //$NON-NLS-1$
                // the help entry needs a help broker, which is missing when the HelpSet was not found
                if (hb != null) {
                    menuItem.addActionListener(new CSH.DisplayHelpFromSource(hb));
                    popup.add(menuItem);
                }

                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

}
