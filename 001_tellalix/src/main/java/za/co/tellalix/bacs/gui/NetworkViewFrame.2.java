package za.co.tellalix.bacs.gui;

import com.swtdesigner.SwingResourceManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.DefaultGraphModel;

import za.co.tellalix.bacs.Frame;
import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.graph.BacsCellViewFactory;
import za.co.tellalix.bacs.graph.BacsGraphModel;
import za.co.tellalix.bacs.graph.GenericNetworkView;
import za.co.tellalix.bacs.graph.LogicalNetworkView;
import za.co.tellalix.bacs.graph.MarqueeHandler;
import za.co.tellalix.bacs.graph.NodeEditorPanel;
import za.co.tellalix.bacs.graph.PhysicalNetworkView;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NewNetworkModel;
import za.co.tellalix.bacs.net.event.MessageEventListener;

@SuppressWarnings("serial")
public class NetworkViewFrame extends JInternalFrame {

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
	private static final String[] gViewTitles = {
		Messages.getString("NetworkViewFrame.0"), 
		Messages.getString("NetworkViewFrame.1"), 
		Messages.getString("NetworkViewFrame.2")};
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
	private JGraph[] gGraphs;
	/**
	 * One zoom step count per tab. 10 means scale 1.0, matching a graph that has not been zoomed.
	 */
	private int[] gScales = {10,10,10};
	private MouseWheelListener ctrlmousewheelListener;
	private MouseWheelListener shiftmousewheelListener;
	private JScrollPane s;
	private JButton searchButton;
	private boolean boffline = false;
	private GraphModelListener gGraphModelList;
	private GraphSelectionListener[]gsl;
	private KeyAdapter ka;
	private JGraphFoldingManager fm;
	private PopupListener[] pu;
	private MouseListener eml;
	private Frame frame;
	private MergeOfflineDlg mergedlg;
	private JToggleButton offlrtgToggleButton;
	private JButton mergeButton;
	private JButton saveButtonOffline;
	private JButton loadButton;
	private ZonesUsed zonesdlg;
	private JToggleButton ztToggleButton;

	/**
	 * Builds the toolbar, the node editor panel and the graph tabs. The offline flag and the
	 * properties decide which buttons and tabs exist. The frame is visible and its repaint timer
	 * is running before the constructor returns.
	 */
	public NetworkViewFrame(Frame frame, NewNetworkModel pNetModel, String sDescription) {
		super(sDescription);

		this.setMinimumSize(new java.awt.Dimension(400,200));
		this.setSize(1024, 450);
		this.setPreferredSize(new java.awt.Dimension(1024, 450));
		this.frame = frame;

		// The frame is treated as offline whenever its title differs from the string
		// "NetworkViewFrame.3", so the title passed in decides which toolbar buttons and graph
		// tabs get built.
		if (!sDescription.equals(Messages.getString("NetworkViewFrame.3")))
			boffline = true;
		this.setClosable(true);
		// Closing only hides the frame. Models, listeners and the repaint timer stay alive, so a
		// hidden frame can be shown again with its state intact.
		this.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

		gNetModel = pNetModel;

		gGraphModels = new DefaultGraphModel[3];
		gGraphViews = new GenericNetworkView[3];
		gGraphs = new JGraph[3];
		pu = new PopupListener[3];
		gsl = new GraphSelectionListener[3];

		toolBarTop = new JToolBar();
		getContentPane().add(toolBarTop, BorderLayout.NORTH);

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
				// After the zoom action, the view is scrolled to centre a cell.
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

		// The diffuser add/delete and load buttons exist only in the offline frame. In the online
		// frame these fields stay null.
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

			// The offline frame starts with edit, verify and search enabled. The online frame
			// leaves them disabled.
			editButton.setEnabled(true);
			saveButton.setEnabled(false);
			verifyButton.setEnabled(true);
			searchButton.setEnabled(true);

			loadButton = new JButton();
			loadButton.setMargin(new Insets(0, 0, 0, 0));
			loadButton.setIcon(SwingResourceManager.getIcon(NetworkViewFrame.class, "icon/LoadOffline24.gif")); //$NON-NLS-1$
			loadButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The file load is deferred until the current button event has finished.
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

		// The offline save and merge buttons exist only when offline projects are enabled in the
		// properties. Otherwise the fields stay null.
		if (Main.getProperties().isOfflinePrjEnabled()) {
			saveButtonOffline = new JButton();
			saveButtonOffline.setMargin(new Insets(0, 0, 0, 0));
			saveButtonOffline.setIcon(SwingResourceManager.getIcon(
					NetworkViewFrame.class, "icon/SaveOffline24.gif")); //$NON-NLS-1$
			saveButtonOffline.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							int idx = gTabPane.getSelectedIndex();
							// Only tabs 0 and 1 can be saved. Selecting a later tab shows a
							// message and saves nothing.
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
					MasterController currMcu = Main.getNetworkModel().getCurrentMasterController();

					// Merging needs a connector type other than 3 and a network state of 4. Each
					// failed check shows its own message, posted later on the event thread.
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
								// The online frame does not own a merge dialog. It copies the
								// offline frame's dialog into its own field and asks the offline
								// frame to open it. Both frames therefore go through one dialog,
								// and it is not reopened while visible.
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

			// The offline routing toggle appears only in the online frame. It starts in the state
			// stored in the properties.
			if (!boffline) {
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

		// The four channel toggles exist only in the online frame and share one handler.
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

		// addMessageListeners takes an iterator, so the node editor panel is wrapped in a one-item
		// list.
		List<MessageEventListener> list = new ArrayList<MessageEventListener>();

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		
		// A divider at 0 starts the offline frame with the node editor panel collapsed.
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

		// Shows the root pane's glass pane while the mouse is over a graph and hides it again on
		// exit. The loop skips null graphs, which are the unused slots in the offline frame.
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
		
		// Ctrl+wheel zoom on the selected tab. gScales is kept between 1 and 20 and the scale is
		// gScales/10, giving 0.1 to 2.0. For example, 10 (scale 1.0) rolled towards the user once
		// becomes 9 (0.9).
		ctrlmousewheelListener = new MouseWheelListener(){
	        public void mouseWheelMoved(MouseWheelEvent e) {
	            int notches = e.getWheelRotation();
	            int idx = gTabPane.getSelectedIndex();
	    		// A positive rotation zooms out and anything else zooms in. At either limit the
	    		// count stays put but setScale is still called with the same value.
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
		
		// Shift+wheel moves the selected graph 75 pixels sideways per event: right for a positive
		// rotation, left otherwise. The vertical position is kept.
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

		gGraphModelList = new GraphModelListener() {
			public void graphChanged(GraphModelEvent e) {
				model_changed(e);
			}
		};

		// Every built graph gets the same model listener, key adapter and glass-pane mouse
		// listener. Each graph also gets its own popup listener and selection listener.
		for (int k = 0; k <= 2; ++k) {
			
			// The offline frame builds only index 0, the physical view. gGraphModels, gGraphViews,
			// gGraphs, pu and gsl stay null at indexes 1 and 2, and that frame has a single tab.
			if (!boffline || (boffline && k == 0)){
			
			gGraphModels[k] = new BacsGraphModel(null, null);
			gGraphModels[k].addGraphModelListener(gGraphModelList);

			// Index 0 is the physical view, 1 the logical view and 2 the generic view. The titles
			// in gViewTitles follow the same order.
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

			// Tabs are added in k order, so the selected tab index equals the array index used by
			// the wheel listeners and the offline save.
			gTabPane.addTab(gViewTitles[k], s);

			gGraphs[k].setDoubleBuffered(false);
			// Graphs start read-only: no editing, moving, resizing or disconnecting.
			gGraphs[k].setEditable(false);
			gGraphs[k].setMoveable(false);
			gGraphs[k].setSizeable(false);
			gGraphs[k].setGridMode(2);
			gGraphs[k].setGridVisible(false);
			gGraphs[k].setGridSize(150);
			gGraphs[k].setDisconnectable(false);
			gGraphs[k].setMarqueeHandler(new MarqueeHandler(gGraphs[k]));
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
			// Each built view is registered with the network model as an observer. The offline
			// frame registers only its physical view.
			gNetModel.addNetworkObserver(gGraphViews[k]);
			}
		}
		// The zones dialog is built after the graphs. It receives this frame and the offline flag.
		zonesdlg = new ZonesUsed(frame,this,false,boffline);
		
		this.setResizable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		this.setVisible(true);

		// The graph tabs are attached to the split pane only after the frame has been made
		// visible.
		splitPane.setRightComponent(gTabPane);

		/**
		 * Setup the refresh timer.
		 */
		gRepaintTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timerActionPerformed();
			}
		});

		gRepaintTimer.start();
	}

}
