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

/**
 * Internal frame showing the network in its physical, logical and network views.
 */
public class NetworkViewFrame extends JInternalFrame {

	// controls

    private JButton addButton;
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
	 * The view indices run from 0 to NUM_VIEWS - 1. Adding a view means raising NUM_VIEWS and
	 * adding an entry to gViewTitles and gScales in the matching position.
	 */
	public static final int PHYSICAL_VIEW = 0;
	public static final int LOGICAL_VIEW = 1;
	public static final int NETWORK_VIEW = 2;
	public static final int NUM_VIEWS = 3;
	/**
	 * Titles are listed in the same order as the view constants, so an index such as LOGICAL_VIEW
	 * picks its own title. The messages are looked up once, when the class loads.
	 */
	private static final String[] gViewTitles = { Messages
				.getString("NetworkViewFrame.0"), //$NON-NLS-1$
				Messages.getString("NetworkViewFrame.1"), Messages.getString("NetworkViewFrame.2") };        //$NON-NLS-1$ //$NON-NLS-2$
	private JTabbedPane gTabPane;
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
	private Timer gRepaintTimer;
	private DefaultGraphModel[] gGraphModels;
	private GenericNetworkView[] gGraphViews;
	private  JGraph[] gGraphs;
	/**
	 * One starting scale per view, in view-index order, so the length must equal NUM_VIEWS. Every
	 * view begins at 10.
	 */
	private int[] gScales = { 10, 10, 10 };
	private int editingIndex;
	private boolean verifyfinishedNotShowing = true;

	private MouseWheelListener ctrlmousewheelListener;

	private MouseWheelListener shiftmousewheelListener;
	private JScrollPane s;
	private JButton searchButton;
	private GraphChanges project;
 
	private boolean boffline = false;
	private GraphModelListener gGraphModelList;
	private GraphSelectionListener[] gsl;
	private KeyAdapter ka;
	private JGraphFoldingManager fm;
	private PopupListener[]   pu;
	private MouseListener eml;
	
	/**
	 * The STATE_ values are kept in gState, which starts as STATE_REFRESH.
	 */
	public static final int STATE_REFRESH = 0;
	public static final int STATE_RESET = 1;
	public static final int STATE_GROUP = 2;
	private int gState = STATE_REFRESH;
	private Object gSyncObj = new Object();
	private Frame frame;
	private MergeOfflineDlg mergedlg;
	private JFileChooser fileChooser;
	private JFileChooser fileChooserSnp;
	private JToggleButton offlrtgToggleButton;
	private JButton mergeButton;
	private JButton saveButtonOffline;
	private JButton loadButton;
	private ZonesUsed zonesdlg;
	private JToggleButton ztToggleButton;

}
