/*
 * Shows the projects, floors and sections of zip-based project files as a tree beside a JGraph
 * view of the selected floor, and keeps the archives in step with edits. A projects list file
 * holds the serialized list of .prj paths; each .prj zip holds per-section .bfp entries
 * (serialized GraphChanges naming an image and a parent floor), .xml entries (XMLEncoder graphs)
 * and .ofl entries under the same base name. Selecting a tree node stores the project and section
 * in Main's properties, and setSelectionLastFile reads them back to extract, decode and show the
 * graph and its background. Graph edits pass through the model listener into serializeZip, which
 * rewrites the .xml entry by rebuilding the archive through a temporary copy. Most methods share
 * currentProject, currentTreeSelection and pgraph, and entries are extracted into Main's temp
 * project path before they are read.
 */
package za.co.tellalix.bacs;

import com.swtdesigner.SwingResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.DefaultPersistenceDelegate;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.gui.GraphChanges;
import za.co.tellalix.bacs.gui.NetworkViewFrame;
import za.co.tellalix.bacs.gui.SectionInfoDialog;
import za.co.tellalix.bacs.util.DevLog;

/**
 * The Class ProjectFrame.
 */
public class ProjectFrame extends JFrame
{
    /** The delete button. */
    private javax.swing.JButton deleteButton;
    
    /** The change button. */
    private javax.swing.JButton changeButton;
    
    /** The set project file button. */
    private javax.swing.JButton setProjectFileButton;
    
    /** The new section button. */
    private javax.swing.JButton newSectionButton;
    
    /** The panel. */
    private JPanel panel;
    
    /** The new floor plan button. */
    private javax.swing.JButton newFloorPlanButton;
    
    /** The pgraph. */
    private JGraph pgraph;
    
    /** The scroll pane graph. */
    private JScrollPane scrollPaneGraph;
    
    /** The tree model. */
    private DefaultTreeModel treeModel;
    
    /** The tree. */
    private JTree tree;
    
    /** The scroll pane tree. */
    private JScrollPane scrollPaneTree;
    
    /** The split pane. */
    private JSplitPane splitPane;
    
    /** The tool bar. */
    private JToolBar toolBar;
    
    /** The model. */
    private DefaultGraphModel model;
    
    /** The view. */
    private GraphLayoutCache view;

    /** The file chooser. */
    private JFileChooser fileChooser = null;
    
    /** The root node. */
    private DefaultMutableTreeNode rootNode;
    
    /** The prjroot node. */
    public DefaultMutableTreeNode prjrootNode;

    /** The current tree selection. */
    private String currentTreeSelection = "";
    
    /** The current project. */
    private String currentProject = "";

    /** The p scale. */
    protected int pScale = 10;
    
    /** The popup listener. */
    private PopupListener popupListener;
    
    /** The mousewheel listener. */
    private MouseWheelListener mousewheelListener;
    
    /** The graphmodel listener. */
    private GraphModelListener graphmodelListener;
 
    /** The Constant BLANK_IMAGE. */
    public final static ImageIcon BLANK_IMAGE = new ImageIcon (za.co.tellalix.bacs.gui.NetworkViewFrame.class.getResource("icon/blank.jpg"));
	
	/** The marqueehandler. */
	private BasicMarqueeHandler marqueehandler;
	
	/** The prjsplit_worker. */
	private SplitProjectWorker prjsplit_worker;
	
	/** The prjsplit_monitor. */
	private ProgressMonitor prjsplit_monitor;

	/** The rename popup listener of the tree. */
	private TreePopupListener rename_popupListener;

    /**
     * Instantiates a new project frame.
     */
    public ProjectFrame()
    {
        // The starting project comes from the saved properties, so every zip read that uses
        // currentProject before the first tree selection goes to this file.
        currentProject = Main.getProperties().getLastProject();
        
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setPreferredSize(new Dimension(640, 480));
        setResizable(true);

        // windowClosed only fires once the frame has been disposed, and it hands shutdown to
        // Main.quit.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                this_WindowClosed(e);
            }
        });
        
        setTitle(Messages.getString("ProjectFrame.3")); //$NON-NLS-1$
        setBounds(10, 10, 640, 480);
        setIconImages(Main.iconlst);

        toolBar = new JToolBar();
        getContentPane().add(toolBar, BorderLayout.NORTH);

        setProjectFileButton = new javax.swing.JButton();
        setProjectFileButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Project24.gif")); //$NON-NLS-1$
        setProjectFileButton.setToolTipText(Messages.getString("ProjectFrame.5")); //$NON-NLS-1$
        setProjectFileButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	setProjectFileButton_ActionPerformed(e);
            }
        });
        toolBar.add(setProjectFileButton);

        // The split button is always built with its listener, but it only reaches the toolbar when
        // the properties enable project splitting; the offline button further down is handled the
        // same way.
        JButton splitButton = new javax.swing.JButton();
        splitButton.setToolTipText(Messages.getString("ProjectFrame.6")); //$NON-NLS-1$
        splitButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/ProjectDivide24.gif")); //$NON-NLS-1$
        splitButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	splitProjectFile(e);
            }
        });
        
        boolean bsplitprj = Main.getProperties().isSplitPrjEnabled();
        if (bsplitprj)
        	toolBar.add(splitButton);
        
        newFloorPlanButton = new javax.swing.JButton();
        newFloorPlanButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Floor24.gif")); //$NON-NLS-1$
        newFloorPlanButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	newFloorPlanButton_ActionPerformed(e);
            }
        });
        newFloorPlanButton.setToolTipText(Messages.getString("ProjectFrame.9")); //$NON-NLS-1$
        toolBar.add(newFloorPlanButton);

        newSectionButton = new javax.swing.JButton();
        newSectionButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Section24.gif")); //$NON-NLS-1$
        newSectionButton.setToolTipText(Messages.getString("ProjectFrame.11")); //$NON-NLS-1$
        newSectionButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	newSectionButton_ActionPerformed(e);
            }
        });
        toolBar.add(newSectionButton);

        toolBar.addSeparator();

        changeButton = new javax.swing.JButton();
        changeButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Edit24.gif")); //$NON-NLS-1$
        changeButton.setToolTipText(Messages.getString("ProjectFrame.13")); //$NON-NLS-1$
        changeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	changeButton_ActionPerformed(e);
            }
        });
        toolBar.add(changeButton);

        deleteButton = new javax.swing.JButton();
        deleteButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Delete24.gif")); //$NON-NLS-1$
        deleteButton.setToolTipText(Messages.getString("ProjectFrame.15")); //$NON-NLS-1$
        toolBar.add(deleteButton);
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	deleteButton_ActionPerformed(e);
            }
        });

        // The connect and offline buttons both open the section selected in the tree through
        // connectFloorPlan; they differ only in the bconnect flag that setCurrentProject passes on
        // to the project handler.
        JButton connectButton = new javax.swing.JButton();
        connectButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/Connect24.gif")); //$NON-NLS-1$
        connectButton.setToolTipText(Messages.getString("ProjectFrame.17")); //$NON-NLS-1$
        connectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	connectFloorPlan(false, true);
            }
        });
        toolBar.add(connectButton);
        
        JButton switchToOfflineButton = new javax.swing.JButton();
        switchToOfflineButton.setIcon(SwingResourceManager.getIcon(ProjectFrame.class, "gui/icon/OfflineView24.gif")); //$NON-NLS-1$
        switchToOfflineButton.setToolTipText(Messages.getString("ProjectFrame.19")); //$NON-NLS-1$
        switchToOfflineButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	connectFloorPlan(false, false);
            }
        });
        boolean benabled = Main.getProperties().isOfflinePrjEnabled();
        if (benabled)
        	toolBar.add(switchToOfflineButton);
        
        // A resize weight of .2 gives the tree a fifth of any extra width and the graph the rest.
        splitPane = new JSplitPane();
        splitPane.setResizeWeight(.2);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        scrollPaneTree = new JScrollPane();
        splitPane.setLeftComponent(scrollPaneTree);

        scrollPaneGraph = new JScrollPane();
        splitPane.setRightComponent(scrollPaneGraph);

        // The model and view fields are set here, but pgraph is given its own fresh model and
        // layout cache; the fields are attached to the graph only when addGraph runs.
        model = new DefaultGraphModel();
        view = new GraphLayoutCache();
        pgraph = new JGraph(new DefaultGraphModel(), new GraphLayoutCache());
        pgraph.setBackgroundScaled(true);
        pgraph.setDoubleBuffered(false);
        // The graph is not editable but its cells can be moved, so users can drag sections around
        // and each move reaches the model listener installed below.
        pgraph.setEditable(false);
        pgraph.setMoveable(true);
        // Inserted cells are left unselected; the double-click handler below opens whatever
        // getSelectionCell returns, so insertions do not change what it opens.
        pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells (false);
		pgraph.getGraphLayoutCache().setSelectsAllInsertedCells (false);
		// The marquee handler serves only as a hook on mouse events: a double click opens the
		// selected cell as a section through connectFloorPlan(true, true), and returning false
		// lets JGraph go on handling the event as usual.
		marqueehandler = new BasicMarqueeHandler() {
			public boolean isForceMarqueeEvent(MouseEvent e) {
				if (e.getClickCount () == 2) {
					connectFloorPlan(true, true);
				}
				boolean breturn = false;
				return breturn;
			}
		};
		pgraph.setMarqueeHandler (marqueehandler);

        // installListeners attaches to pgraph and its model, so it must run after the graph and
        // its marquee handler exist; uninstallListeners later relies on the listener fields it
        // sets.
        installListeners();

        scrollPaneGraph.setViewportView(pgraph);
        
        // The tree model must be in place before updateFloorPlanTree, which replaces its root and
        // then restores the last selection through setSelectionLastFile.
        tree = new JTree();
        treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
        tree.setModel(treeModel);
        updateFloorPlanTree();
        
        // Single selection keeps getSelectionPath and getLastSelectedPathComponent on the same
        // node, which tree_valueChanged and deleteSection rely on. The selection listener is added
        // only after the tree was first filled, so that first restore does not write the
        // properties again.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
            	tree_valueChanged(e);
            }
        });

        // Pressing Delete in the tree runs the same deleteSection as the toolbar button, with its
        // access check and confirmation.
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                tree_keyPressed(e);
            }
        });
        
        // One listener serves both the double-click open and the right-click rename menu.
        rename_popupListener = new TreePopupListener();
        tree.addMouseListener(rename_popupListener);
        
        scrollPaneTree.setViewportView(tree);

        // The bottom panel is added empty, with a left-aligned flow layout and no gaps.
        panel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        flowLayout.setVgap(0);
        flowLayout.setHgap(0);
        panel.setLayout(flowLayout);
        getContentPane().add(panel, BorderLayout.SOUTH);
    }

    /**
     * The Class SplitProjectWorker.
     */
    private class SplitProjectWorker extends SwingWorker
    {
		/**
		 * Runs the whole split off the event thread so the ProgressMonitor can repaint; done then
		 * reports a progress of 100, which closes the monitor whenever that reaches its maximum,
		 * the floor count once the split has counted floors.
		 */
		@Override
		protected Object doInBackground() throws Exception 
		{
			return splitProjectworker();
		}
		
		@Override
		protected void done()
		{
			prjsplit_monitor.setProgress(100);
		}
    }

    /**
     * Split project file.
     *
     * @param e the e
     */
    protected void splitProjectFile(ActionEvent e) 
    {
		// Only one split may run at a time: a new worker starts when there has been none or the
		// last one is done, and otherwise the user gets a warning. Each run gets its own
		// ProgressMonitor, and both popup delays are zero so it appears at once.
		try
		{
			if (prjsplit_worker!=null)
			{
				if (prjsplit_worker.isDone())
				{
					prjsplit_monitor = new ProgressMonitor(this,
											Messages.getString("ProjectFrame.20"), //$NON-NLS-1$
			                                Messages.getString("ProjectFrame.21"), //$NON-NLS-1$
			                                0,
			                                100);
					prjsplit_monitor.setMillisToPopup(0);
					prjsplit_monitor.setMaximum(100);
					prjsplit_monitor.setMillisToDecideToPopup(0);
					prjsplit_worker = new SplitProjectWorker();
					prjsplit_worker.execute();
				}
				else
				{
					JOptionPane.showMessageDialog(ProjectFrame.this,
												Messages.getString("ProjectFrame.22"), //$NON-NLS-1$
												Messages.getString("ProjectFrame.23"), //$NON-NLS-1$
												JOptionPane.WARNING_MESSAGE);
				}
			}
			else
			{
				prjsplit_monitor = new ProgressMonitor(this,
										Messages.getString("ProjectFrame.24"), //$NON-NLS-1$
		                                Messages.getString("ProjectFrame.25"), //$NON-NLS-1$
		                                0,
		                                100);
				prjsplit_monitor.setMillisToPopup(0);
				prjsplit_monitor.setMaximum(100);
				prjsplit_monitor.setMillisToDecideToPopup(0);
				prjsplit_worker = new SplitProjectWorker();
				prjsplit_worker.execute();
			}
		}
		catch (ClassCastException e1)
		{
		}
	}

    /**
     * Splitprojectworker.
     *
     * @return the boolean
     */
    public Boolean splitProjectworker() 
	{
		// Splits the project of the selected tree node into two new archives beside the current
		// project, named by replacing ".prj" with "_1.prj" and "_2.prj", so site.prj gives
		// site_1.prj and site_2.prj. Floors are .bfp entries whose sectionParent is empty. Entry
		// names are read from the selected project node but copied from currentProject;
		// tree_valueChanged makes the two the same whenever a node at path count two or more is
		// selected.
		TreePath currentSelection = tree.getSelectionPath();
		if (currentSelection != null) 
		{
		    int cnt = currentSelection.getPathCount();
		    if (cnt >= 2) 
		    {
		    	DefaultMutableTreeNode prjnode = (DefaultMutableTreeNode)(currentSelection.getPathComponent(1));
		    	String sprjtosplit = "" + prjnode; //$NON-NLS-1$
		    	Vector<String> ol = ProjectFrame.this.getFilesInZip(sprjtosplit);
		    	Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
		    	
		    	// The first pass only counts floors, so the monitor's maximum can be the number of
		    	// floors that the second pass advances through.
		    	int nfloorcount = 0;
		    	
		    	for(int i=0;i<ol.size();i++)
		    	{
		    		prjsplit_monitor.setProgress(nfloorcount);
					String sDirObj = ol.elementAt(i);
					File tstExt = new File (sDirObj);
					if (tstExt.getName().endsWith(".bfp"))  //$NON-NLS-1$
					{
						String sParent = sectionParent(tstExt.getName(), sprjtosplit);
						if (sParent.equals("")) //$NON-NLS-1$
						{
							nfloorcount++;
						}
					}
		    	}
		    	
		    	prjsplit_monitor.setMaximum(nfloorcount);
		    	
		    	int ncurrfloor = 0;
		    	try
		    	{
		    		// Both archives are opened with append false, so earlier split results with
		    		// the same names are overwritten.
		    		String newZip1 = currentProject.replace(".prj", "_1.prj");  //$NON-NLS-1$ //$NON-NLS-2$
		    		ZipOutputStream prj1_out = new ZipOutputStream(new FileOutputStream(newZip1, false));
		    		
					String newZip2 = currentProject.replace(".prj", "_2.prj");  //$NON-NLS-1$ //$NON-NLS-2$
					ZipOutputStream prj2_out = new ZipOutputStream(new FileOutputStream(newZip2, false));
		    		
		    		// prjout starts at the first archive and switches once, for good, after half
		    		// the floors: with 5 floors, nfloorcount/2 is 2, so floors 1 and 2 go to
		    		// _1.prj and floors 3 to 5 to _2.prj.
		    		ZipOutputStream prjout = prj1_out;
		    		
		    		for(int i=0;i<ol.size();i++)
			    	{
		    			prjsplit_monitor.setProgress(ncurrfloor);
		    			// Cancelling from the monitor stops at the next entry; both archives are
		    			// still closed below with whatever was copied so far.
		    			if (prjsplit_monitor.isCanceled())
		    				break;
		    			String sDirObj = ol.elementAt(i);
						File tstExt = new File (sDirObj);
						if (tstExt.getName().endsWith(".bfp"))  //$NON-NLS-1$
						{
							String sParent = sectionParent(tstExt.getName(), sprjtosplit);
							if (sParent.equals("")) //$NON-NLS-1$
							{
								// Each floor carries its whole group into the same archive: the
								// floor .bfp first, then every section whose parent equals this
								// floor with its .ofl and background image, then the floor's own
								// image, .xml and .ofl. The inner loop scans the full sorted list,
								// so sections are found wherever they sort.
								String sFloor = sDirObj;
								ncurrfloor++;
								if (ncurrfloor > (nfloorcount/2))
								{
									prjout = prj2_out;
								}
								//Copy floor to project out
								copyFileZiptoZip(currentProject, sFloor, prjout);
								for(int j=0;j<ol.size();j++)
							    {
									prjsplit_monitor.setProgress(ncurrfloor-1);
							    	if (prjsplit_monitor.isCanceled())
						    			break;
									String sCheckSection = ol.elementAt(j);
							    	tstExt = new File (sCheckSection);
									if (tstExt.getName().endsWith(".bfp"))  //$NON-NLS-1$
									{
										sParent = sectionParent(tstExt.getName(), sprjtosplit);
										if (sParent.equals(sFloor))
										{
											//Copy section to project out
											copyFileZiptoZip(currentProject, sCheckSection, prjout);
											
											//Copy ofl section to project out
											String saddofl = sCheckSection.replace("bfp", "ofl");  //$NON-NLS-1$//$NON-NLS-2$
											copyFileZiptoZip(currentProject, saddofl, prjout);
											
											//Copy section background files to project out
											ImageIcon background = null;
											// A section's background image is named inside its
											// .bfp, so the entry is extracted and deserialized to
											// learn which image entry to copy.
											String stempPath = getFileInZip(currentProject, sCheckSection); 
											GraphChanges checkbackground = (GraphChanges)readObject(stempPath);
											if (checkbackground != null)
											{
												String sImagePath = checkbackground.getImagepath();
												if (!sImagePath.equals("")) //$NON-NLS-1$
												{
													copyFileZiptoZip(currentProject, sImagePath, prjout);
												}
											}
										}
									}
							    }
								//Copy floor background files to project out
								ImageIcon background = null;
								// The floor's background is found the same way, from its own .bfp
								// entry.
								String stempPath = getFileInZip(currentProject, sFloor); 
								GraphChanges checkbackground = (GraphChanges)readObject(stempPath);
								if (checkbackground != null)
								{
									String sImagePath = checkbackground.getImagepath();
									if (!sImagePath.equals("")) //$NON-NLS-1$
									{
										getFileInZip(currentProject, sImagePath);
										copyFileZiptoZip(currentProject, sImagePath, prjout);
									}
								}
								// Copy floor xml to project out
								String saddxml = sFloor.replace("bfp", "xml");  //$NON-NLS-1$//$NON-NLS-2$
								copyFileZiptoZip(currentProject, saddxml, prjout);
								
								//Copy floor ofl to project out
								String saddofl = sFloor.replace("bfp", "ofl");  //$NON-NLS-1$//$NON-NLS-2$
								copyFileZiptoZip(currentProject, saddofl, prjout);
							}
						}
			    	}
					
					
					try 
		    		{
						// A failure while closing deletes that archive, so a half-written split
						// file is not left behind; the other archive is closed on its own.
						prj1_out.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						File fdelete = new File(newZip1);
						fdelete.delete();
					}
		    		try 
		    		{
						prj2_out.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						File fdelete = new File(newZip2);
						fdelete.delete();
					}
				}
		    	catch (FileNotFoundException e) 
		    	{
					e.printStackTrace();
				}
		    }
		    else
		    {
		    	JOptionPane.showMessageDialog(ProjectFrame.this,
											Messages.getString("ProjectFrame.44"), //$NON-NLS-1$
											Messages.getString("ProjectFrame.45"), //$NON-NLS-1$
											JOptionPane.INFORMATION_MESSAGE);
		    }
		} 
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
										Messages.getString("ProjectFrame.46"), //$NON-NLS-1$
										Messages.getString("ProjectFrame.47"), //$NON-NLS-1$
										JOptionPane.INFORMATION_MESSAGE);
		}

		// The result is always true; outcomes are shown to the user or printed, not returned.
		return true;
	}

    /**
     * Copy fileto zip.
     *
     * @param currPrj the cur project
     * @param sFileToCopy the s file to copy
     * @param out the out
     */
    private void copyFileZiptoZip(String currPrj, String sFileToCopy, ZipOutputStream out)
    {
    	 // Extracts the named entry of currPrj into the temp project path, then writes it into out
    	 // under its bare file name. When getFileInZip returns an empty string the entry is
    	 // missing and nothing is written. The caller owns out and closes it; the extracted copy
    	 // stays in the temp folder.
    	 byte[] buf = new byte[1024];
    	 String stempfile = getFileInZip(currPrj, sFileToCopy);
    	 if (!stempfile.equals("")) //$NON-NLS-1$
    	 {
			 try
			 {
				FileInputStream in = new FileInputStream(stempfile);
				 File ftoadd = new File (stempfile);
				 try
				 {
					 out.putNextEntry(new ZipEntry(ftoadd.getName()));
					 int len;
					 while ((len = in.read(buf)) > 0) 
					 {
						 out.write(buf, 0, len);
					 }
					 out.closeEntry();
					 in.close();
				 } catch (IOException e)
				 {
					 e.printStackTrace();
				 }
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
    	 }
    }
    
    /**
     * Copy fileto zip.
     *
     * @param currPrj the cur project
     * @param newZip the new zip
     * @param sFileToCopy the s file to copy
     */
    private void copyFileinZiptoZip(String currPrj, String newZip, String sFileToCopy)
    {
    	// Adds one entry of currPrj to newZip: when newZip does not exist yet it is created
    	// holding just that entry, otherwise addFilesToExistingZip rebuilds it, replacing any
    	// entry with the same name.
    	ZipOutputStream out = null;
    	byte[] buf = new byte[1024];
    	String stempfile = getFileInZip(currPrj, sFileToCopy);
    	if (!stempfile.equals("")) //$NON-NLS-1$
    	{
    		String[] filestoadd = {stempfile};
    		try 
    		{
    			File fileExist = new File(newZip);
    			if (!fileExist.exists())
    			{
    				System.out.println("newzip: " + newZip); //$NON-NLS-1$
    				out = new ZipOutputStream(new FileOutputStream(newZip, true));
    				for (int i=0; i<filestoadd.length; i++) 
    				{
    					FileInputStream in = new FileInputStream(filestoadd[i]);
    					File ftoadd = new File (filestoadd[i]);
    					out.putNextEntry(new ZipEntry(ftoadd.getName()));
    					int len;
    					while ((len = in.read(buf)) > 0) 
    					{
    						out.write(buf, 0, len);
    					}
    					out.closeEntry();
    					in.close();
    				}
    				out.close();
    			}
    			else
    			{
    				addFilesToExistingZip(new File(newZip), filestoadd);
    			}
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Tree_mouse clicked.
     *
     * @param e the e
     */
    protected void tree_mouseClicked(MouseEvent e) 
    {
		// A double click opens the selected tree node; a single click only changes the selection,
		// which tree_valueChanged handles.
		if (e.getClickCount() > 1)
		{
			connectFloorPlan(false, true);
		}
	}

    /**
     * Adds the graph.
     */
    protected void addGraph() 
	{
		// Gives pgraph a fresh, empty model and layout cache while it is detached from its parent,
		// then puts it back in the same container and keeps the new model and cache in the fields.
		Container parent = pgraph.getParent();
		parent.remove(pgraph);
		
		model = new DefaultGraphModel();
		view = new GraphLayoutCache();
		pgraph.setModel (model);
		pgraph.setGraphLayoutCache(view);
		parent.add(pgraph);
	}
    
    /**
     * Savexml.
     *
     * @param snewfile the snewfile
     * @return the j graph
     */
    public JGraph savexml(String snewfile) 
    {
        // Encodes the whole JGraph with XMLEncoder into snewfile. The graph is first taken out of
        // its container and stripped of its marquee handler and listeners so they are not written
        // with it; the finally block restores them and puts the graph into the scroll pane whether
        // or not encoding worked. Errors are printed and shown in a dialog, and the same pgraph is
        // returned.
        Container parent = pgraph.getParent();
        parent.remove(pgraph);
        BasicMarqueeHandler marquee = pgraph.getMarqueeHandler();
        pgraph.setMarqueeHandler(null);
        try 
        {
            uninstallListeners();
            {
                XMLEncoder out = new XMLEncoder(
                        new BufferedOutputStream(
                                new FileOutputStream(snewfile)));
                configureEncoder(out);
                out.writeObject(pgraph);
                out.flush();
                out.close();
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(pgraph, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } 
        finally 
        {
            pgraph.setMarqueeHandler(marquee);
            scrollPaneGraph.setViewportView(pgraph);
            
            // installListeners creates new listener objects, matching the uninstallListeners call
            // above one for one.
            installListeners();
        }
        scrollPaneGraph.setViewportView(pgraph);
        return pgraph;
    }

    /**
     * Configure encoder.
     *
     * @param encoder the encoder
     */
    protected void configureEncoder(XMLEncoder encoder) 
    {
        // Encoder errors are only printed, so an object that cannot be written is skipped and the
        // rest of the file is still produced.
        encoder.setExceptionListener(new ExceptionListener() 
        {
            public void exceptionThrown(Exception e) 
            {
                e.printStackTrace();
            }
        });
        // These delegates make the XML rebuild DefaultGraphModel through its (roots, attributes)
        // constructor and JGraph through its (model, graphLayoutCache) constructor, reading each
        // argument from the matching property.
        encoder.setPersistenceDelegate(DefaultGraphModel.class, new DefaultPersistenceDelegate(new String[] { "roots", "attributes" }));
        encoder.setPersistenceDelegate(JGraph.class, new DefaultPersistenceDelegate(new String[] { "model", "graphLayoutCache" }));
    }

    /**
     * Openxml.
     *
     * @param sfiletoopen the sfiletoopen
     * @return the j graph
     */

    public JGraph openxml(String sfiletoopen) 
    {
    	// Decodes a JGraph from an XMLEncoder file and makes it the current pgraph, carrying over
    	// the old marquee handler and installing fresh listeners on the new graph and model. The
    	// new graph is not placed in the scroll pane here; setSelectionLastFile does that. On
    	// failure the error is shown and the previous pgraph is returned unchanged.
    	JGraph graphreturned = null;
    	BasicMarqueeHandler marqueeHandler = pgraph.getMarqueeHandler();
        try 
        {
            XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(sfiletoopen)));
            pgraph = (JGraph) in.readObject();
            pgraph.setMarqueeHandler(marqueeHandler);
            installListeners();
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(graphreturned, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        return pgraph;
    }

    /**
     * Installs all listeners.
     */
    protected void installListeners() 
    {
        // Installs the popup menu in the graph component.
        popupListener = new PopupListener();
        // Each call replaces the listener fields with new objects, so installListeners and
        // uninstallListeners must alternate, or earlier listeners can no longer be removed through
        // the fields.
        pgraph.addMouseListener(popupListener);
		mousewheelListener = new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
			    // Rotating the wheel toward the user (a positive value) zooms out one step; any
			    // other value, including zero, zooms in.
			    int notches = e.getWheelRotation();
			    if (notches > 0)
			    {
			        zoomOut();
			    }
			    else
			    {
			        zoomIn();
			    }
			}
		};
		pgraph.addMouseWheelListener(mousewheelListener);
		
		graphmodelListener = new GraphModelListener()
		{
			public void graphChanged(GraphModelEvent e)
			{
				// Every model change, such as a dragged cell, is saved to the project only when
				// Main.validateAccess.userAction(3) passes; otherwise the change stays on screen
				// but is not written.
				if (Main.validateAccess.userAction(3))
				{
					pmodel_changed(e);
				}
			}
		};
        ((DefaultGraphModel) pgraph.getModel()).addGraphModelListener(graphmodelListener);
    }

    /**
     * Uninstall listeners.
     */
    protected void uninstallListeners() 
    {
		pgraph.removeMouseListener(popupListener);
		pgraph.removeMouseWheelListener(mousewheelListener);
		pgraph.getModel().removeGraphModelListener(graphmodelListener);
    }

    /**
     * P model_changed.
     *
     * @param e the e
     */
    protected void pmodel_changed(GraphModelEvent e) 
    {
    	// Saves the shown graph back into the project as the .xml entry of the last section stored
    	// in properties: a last section of "floor1.bfp" gives "floor1.xml". The save happens only
    	// when that entry already exists in the zip; getFileInZip extracts it to the same temp
    	// path that serializeZip then overwrites, encodes into and adds back.
    	String sFilePath = Main.getProperties().getLastSection();
		File file = new File (sFilePath);
		String sFoundNode = file.getName();
		String sxmlfile = sFoundNode.replace(".bfp", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		String sGraphToOpen = getFileInZip(currentProject, sxmlfile);
		if (!sGraphToOpen.equals("")) //$NON-NLS-1$
		{
			String stempPath = Main.getTempProjectPath() + sxmlfile; 
			this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			serializeZip(stempPath);
			
			this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
    }

	/**
	 * Tree_value changed.
	 *
	 * @param e the e
	 */
	protected void tree_valueChanged(TreeSelectionEvent e) 
	{
		// Handles every selection change, including those made by setSelectionLastFile. Path
		// counts map to levels: 1 is the root, 2 a project, 3 a floor and 4 a section under a
		// floor. At a path count of two or more, the project node becomes currentProject and the
		// selected label becomes the last section, both saved at once, before setSelectionLastFile
		// reloads the graph from them.
		TreePath currentSelection = tree.getSelectionPath();
		if (currentSelection != null)
		{
		    int cnt = currentSelection.getPathCount();
		    if (cnt >= 2)
		    {
		    	currentProject = currentSelection.getPathComponent(1) + "";
		    	Main.getProperties().setLastProject(currentProject);
				Main.saveProperties();
				
				prjrootNode = (DefaultMutableTreeNode) currentSelection.getPathComponent(1);
				this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		        
				// Returns the last path element of the selection.
				// This method is useful only when the selection model allows a single
				// selection.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		        if (node == null)
		        {
		            // Nothing is selected.
		        	currentTreeSelection = "";
		            return;
		        }
		
		        Object nodeInfo = node.getUserObject();
		        if (nodeInfo == null) 
		        {
		        	currentTreeSelection = "";
		            return;
		        }
		
		        currentTreeSelection = nodeInfo.toString();
		        Main.getProperties().setLastSection(nodeInfo.toString());
				Main.saveProperties();
				
				setSelectionLastFile(true);
	
				this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    }
		}
	}

	/**
	 * Tree_key pressed.
	 *
	 * @param e the e
	 */
	protected void tree_keyPressed(KeyEvent e) 
	{
        // Only the Delete key is handled; other keys keep the tree's default behaviour.
        switch (e.getKeyCode()) 
        {
            case KeyEvent.VK_DELETE:
            	deleteSection();
                break;
        }
	}

	
	/**
	 * Adds the floor plans.
	 *
	 * @return the default mutable tree node
	 */
	private DefaultMutableTreeNode addFloorPlans()
	{
        // Builds the subtree of currentProject: the .bfp entries, sorted case-insensitively,
        // become floors directly under the project and sections under their floor; other entries
        // are not shown. A section whose floor node does not exist yet creates it, and when the
        // floor entry is reached later searchNode finds that node so no duplicate is added. With
        // a.bfp a section of b.bfp, a.bfp sorts first and creates b.bfp with a.bfp under it, and
        // b.bfp itself is then skipped.
        DefaultMutableTreeNode curTop;
        curTop = new DefaultMutableTreeNode(currentProject);
        
        Vector<String> ol = ProjectFrame.this.getFilesInZip(currentProject);
    	Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
    	
    	for(int i=0;i<ol.size();i++)
    	{
			String sDirObj = ol.elementAt(i);
			File tstExt = new File (sDirObj);
			if (tstExt.getName().endsWith(".bfp")) //$NON-NLS-1$
			{
				String sParent = sectionParent(tstExt.getName());
				if (!sParent.equals("")) //$NON-NLS-1$
				{
					DefaultMutableTreeNode isnewSection = searchNode(
							curTop, sParent);
					if (isnewSection == null) 
					{
						isnewSection = new DefaultMutableTreeNode(sParent);
						curTop.add(isnewSection);
					}
					isnewSection.add(new DefaultMutableTreeNode(sDirObj));
				} 
				else 
				{
					DefaultMutableTreeNode isnewFloorPlan = searchNode(curTop, sDirObj);
					if (isnewFloorPlan == null) 
					{
						curTop.add(new DefaultMutableTreeNode(sDirObj));
					}
				}
			}
    	}

		return curTop;
	}
		
	/**
	 * Section parent.
	 *
	 * @param sFilePath the s file path
	 * @return the string
	 */
	protected String sectionParent(String sFilePath) 
	{
		// Reads a .bfp entry of currentProject as a GraphChanges object and returns the file name
		// of its parent project path, so "/data/floor1.bfp" gives "floor1.bfp". An empty result
		// marks a floor, and also comes back when the entry is missing or cannot be read. The
		// extracted temp copy is deleted afterwards.
		String sParent = "";   //$NON-NLS-1$
		String stempPath = getFileInZip(currentProject, sFilePath); 
		GraphChanges checkParent = (GraphChanges)readObject(stempPath);
		if (checkParent != null)
		{
			sParent = filepathToNodeName(checkParent.getParentProject());
		}
		File fdelete = new File(stempPath);
		fdelete.delete();
		return sParent;
	}
		
	/**
	 * Section graph.
	 *
	 * @param sFilePath the s file path
	 * @return the j graph
	 */
	protected JGraph sectionGraph(String sFilePath) 
	{
		// Extracts an .xml entry and decodes it through openxml, which also makes the decoded
		// graph the current pgraph; the temp copy is then deleted. Returns null when the entry is
		// missing, leaving pgraph as it was.
		JGraph graph = null;
		String sGraphToOpen = getFileInZip(currentProject, sFilePath);
		if (!sGraphToOpen.equals("")) //$NON-NLS-1$
		{
			graph = openxml(sGraphToOpen);
			File fdelete = new File(sGraphToOpen);
			fdelete.delete();
		}
		return graph;
	}
		
	/**
	 * Section background.
	 *
	 * @param sFilePath the s file path
	 * @return the image icon
	 */
	protected ImageIcon sectionBackground(String sFilePath) 
	{
		// Follows the image path stored in a .bfp entry, extracts that image from the project,
		// loads it and deletes the extracted image. Returns null when the entry, its GraphChanges
		// or the image path is missing, or when reading the image fails.
		ImageIcon background = null;
		String stempPath = getFileInZip(currentProject, sFilePath); 
		GraphChanges checkbackground = (GraphChanges)readObject(stempPath);
		if (checkbackground != null)
		{
			String sImagePath = checkbackground.getImagepath();
			if (!sImagePath.equals("")) //$NON-NLS-1$
			{
				String sImageToOpen = getFileInZip(currentProject, sImagePath);

				try 
			    {
					{
						File fImage = new File(sImageToOpen);
			            background = new ImageIcon(ImageIO.read(fImage));
			            fImage.delete();
					}
			    }
			    catch (IOException e) 
			    {
			    }
			}
		}
		return background;
	}
		
	/**
	 * Filepath to node name.
	 *
	 * @param sFilePath the s file path
	 * @return the string
	 */
	protected String filepathToNodeName(String sFilePath) 
	{
		// Keeps only the last path element, so "/data/floor1.bfp" gives "floor1.bfp".
		String sNodeName = "";  //$NON-NLS-1$
		File pFile = new File(sFilePath);
		sNodeName = pFile.getName();
		return sNodeName;
	}
		
	/**
	 * Sets the project file button_ action performed.
	 *
	 * @param e the e
	 */
	protected void setProjectFileButton_ActionPerformed(ActionEvent e) 
	{
		// Chooses or creates a project file and registers it. A name that does not exist yet is
		// created as an empty file, which getFilesInZip lists as having no entries until something
		// is added. The path is appended to the serialized projects list unless already there;
		// when the list file does not exist it is created, seeded with the current project unless
		// that is empty or its path contains "test.prj". A cancelled chooser returns "" and only
		// the tree is rebuilt.
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		String newProject = selectFileName(ProjectFrame.this, Messages.getString("ProjectFrame.69"), false); //$NON-NLS-1$
		if (!newProject.equals("")) //$NON-NLS-1$
		{
			if (!existFile(newProject))
			{
				File emptyFile = new File(newProject);
				try 
				{
					emptyFile.createNewFile();
					
				} catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}
			String sProjectsList = Main.getProperties().getProjectsFile();
			File fileExist = new File(sProjectsList);
			if (fileExist.exists())
			{
				List<String> prjlist = (List<String>) readObject(sProjectsList);
				if (prjlist != null)
				{
					boolean bexist = false;
					for (int i = 0; i < prjlist.size(); i++)
					{
						if (prjlist.get(i).equals(newProject))
						{
							bexist = true;
							break;
						}
					}
					if (!bexist)
					{
						prjlist.add(newProject);
						writeObject(prjlist, sProjectsList);
					}
				}
			}
			else
			{
				List<String> prjlist = new ArrayList<String>();
				if (!currentProject.equals("") && !currentProject.contains("test.prj"))
				{
					prjlist.add(currentProject);
				}
				prjlist.add(newProject);
				writeObject(prjlist, sProjectsList);
			}
			Main.getProperties().setLastProject(newProject);
			Main.saveProperties();
		}

		updateFloorPlanTree();
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Update floor plan tree.
	 */
	public void updateFloorPlanTree()
	{
		// Rebuilds the whole tree: one subtree per project in the projects list file or, when that
		// file does not exist, a single subtree for currentProject if that file exists. A list
		// file that cannot be read leaves the tree as it was. The last selection is then restored,
		// which also reloads the graph.
		String sProjectsList = Main.getProperties().getProjectsFile();
		File fileExist = new File(sProjectsList);
		if (fileExist.exists())
		{
		    List<String> prjlist = (List<String>) readObject(sProjectsList);
		    if (prjlist != null)
		    {
		    	// removeAll removes child components of the JTree, not tree nodes; the nodes are
		    	// replaced by setRoot below.
		    	tree.removeAll();
		    	rootNode = new DefaultMutableTreeNode(Messages.getString("ProjectFrame.73")); //$NON-NLS-1$
				for (int i=0; i<prjlist.size(); i++)
				{
					rootNode.add(getProjectTree(prjlist.get(i)));
				}
	    		treeModel.setRoot(rootNode);
	    		setSelectionLastFile(true);
		    }
		}
		else
		{
			if (existProjectFile())
			{	
				tree.removeAll();
		        rootNode = new DefaultMutableTreeNode(Messages.getString("ProjectFrame.73")); //$NON-NLS-1$
				rootNode.add(addFloorPlans());
	    		treeModel.setRoot(rootNode);
	    		setSelectionLastFile(true);
			}
		}
		
	}
	
	/**
	 * Gets the project tree.
	 *
	 * @param currentProject the cur project
	 * @return the project tree
	 */
	private DefaultMutableTreeNode getProjectTree(String currentProject)
	{
        // Same construction as addFloorPlans for the project path passed in; the parameter hides
        // the currentProject field, so sectionParent is given it explicitly.
        DefaultMutableTreeNode curTop;
        curTop = new DefaultMutableTreeNode(currentProject);
        
        Vector<String> ol = ProjectFrame.this.getFilesInZip(currentProject);
    	Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
    	
    	for(int i=0;i<ol.size();i++)
    	{
			String sDirObj = ol.elementAt(i);
			File tstExt = new File (sDirObj);
			if (tstExt.getName().endsWith(".bfp")) //$NON-NLS-1$
			{
				String sParent = sectionParent(tstExt.getName(), currentProject);
				if (!sParent.equals("")) //$NON-NLS-1$
				{
					DefaultMutableTreeNode isnewSection = searchNode(
							curTop, sParent);
					if (isnewSection == null) 
					{
						isnewSection = new DefaultMutableTreeNode(sParent);
						curTop.add(isnewSection);
					}
					isnewSection.add(new DefaultMutableTreeNode(sDirObj));
				} 
				else 
				{
					DefaultMutableTreeNode isnewFloorPlan = searchNode(curTop, sDirObj);
					if (isnewFloorPlan == null) 
					{
						curTop.add(new DefaultMutableTreeNode(sDirObj));
					}
				}
			}
    	}

		return curTop;
	}
	
	/**
	 * Section parent.
	 *
	 * @param sFilePath the s file path
	 * @param currentProject the cur project
	 * @return the string
	 */
	protected String sectionParent(String sFilePath, String currentProject) 
	{
		// Same as the one-argument sectionParent but reading from the given project archive, which
		// is needed while building or splitting projects other than currentProject.
		String sParent = "";   //$NON-NLS-1$
		String stempPath = getFileInZip(currentProject, sFilePath); 
		GraphChanges checkParent = (GraphChanges)readObject(stempPath);
		if (checkParent != null)
		{
			sParent = filepathToNodeName(checkParent.getParentProject());
		}
		File fdelete = new File(stempPath);
		fdelete.delete();
		return sParent;
	}
	
	/**
	 * Sets the selection last file.
	 *
	 * @param bshowbg the new selection last file
	 */
	public void setSelectionLastFile(boolean bshowbg)
	{
		// Restores the tree selection and graph from the last project and section saved in
		// properties. The section name is searched within the last project's node, or within
		// prjrootNode when that project is not in the tree, so the same name in another project is
		// not picked. The background is reset first so a section without an image does not keep
		// the previous one.
		pgraph.setBackgroundImage(BLANK_IMAGE);
		String sFilePath = Main.getProperties().getLastSection();
		File file = new File (sFilePath);
		String sFoundNode = file.getName();
		DefaultMutableTreeNode foundnode = null;
		String slastprj = Main.getProperties().getLastProject();
		DefaultMutableTreeNode prjNode = searchNode(rootNode, slastprj);
		if (prjNode!=null)
			foundnode = searchNode(prjNode, sFoundNode);
		else
			foundnode = searchNode(prjrootNode, sFoundNode);
		
		if (foundnode != null) 
		{
			// Selecting a different path fires tree_valueChanged once its listener is installed,
			// which saves the same values and calls back here; the second call selects the same
			// path again, which fires no event, so it stops.
			TreeNode[] nodes = treeModel.getPathToRoot(foundnode);
			TreePath path = new TreePath(nodes);
			currentTreeSelection = sFoundNode;
			tree.scrollPathToVisible(path);
			tree.setSelectionPath(path);

			// Each .bfp keeps its graph in the .xml of the same base name, so "floor1.bfp" reads
			// "floor1.xml". When that entry is missing, the current graph is emptied instead of
			// left showing another section.
			String sxmlfile = sFoundNode.replace(".bfp", ".xml");  //$NON-NLS-1$//$NON-NLS-2$
			JGraph zgraph = this.sectionGraph(sxmlfile);
			if (zgraph!=null)
			{
				pgraph = zgraph;
				scrollPaneGraph.setViewportView(pgraph);
			}
			else
			{
				Object[] cells = pgraph.getGraphLayoutCache().getCells(true, true, true, true);
				pgraph.setSelectionCell(null);
				if (cells.length > 0)
				{
					pgraph.getGraphLayoutCache().remove(cells);
				}
			}

			// insertNewCell passes false here to skip extracting and loading the background.
			if (bshowbg == true)
			{
				this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				ImageIcon bg = sectionBackground(sFoundNode);
				pgraph.setBackgroundImage(bg);
				this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		else
		{
			// When the saved section is not found, the tree is expanded and the graph emptied, so
			// nothing from an earlier section stays on screen.
			expandAll(tree, true);
			Object[] cells = pgraph.getGraphLayoutCache().getCells(true, true, true, true);
			if (cells.length > 0)
			{
				pgraph.getGraphLayoutCache().remove(cells);
			}
		}
	}
	
	/**
	 * Gets the scaled image.
	 *
	 * @param srcImg the src img
	 * @param scale the scale
	 * @return the scaled image
	 */
	public static BufferedImage getScaledImage(Image srcImg, double scale)
	{
		// Returns a copy of srcImg scaled by scale with bilinear interpolation, so 800x600 at 0.5
		// gives 400x300. The image must already be loaded, since getWidth(null) and
		// getHeight(null) give -1 until then and BufferedImage rejects sizes of zero or less. The
		// result is TYPE_INT_RGB, so transparent areas come out black.
		int w = (int)(srcImg.getWidth (null) * scale);
		int h = (int)(srcImg.getHeight (null) * scale);

		BufferedImage resizedImg = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = resizedImg.createGraphics ();
		g2.setRenderingHint (RenderingHints.KEY_INTERPOLATION,
		           RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage (srcImg, 0, 0, w, h, null);
		g2.dispose ();
		return resizedImg;
	}
	
	/**
	 * New floor plan button_ action performed.
	 *
	 * @param e the e
	 */
	protected void newFloorPlanButton_ActionPerformed(ActionEvent e) 
	{
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// A floor is created as a section with an empty parent name, under the same access check
		// as other project changes.
		if (Main.validateAccess.userAction(3))
		{
			newSection("");
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
					Messages.getString("ProjectFrame.81") +  //$NON-NLS-1$
					Main.validateAccess.getLevelString() +" user",  //$NON-NLS-1$
					"Warning",  //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
		}
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * New section button_ action performed.
	 *
	 * @param e the e
	 */
	protected void newSectionButton_ActionPerformed(ActionEvent e) 
	{
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (Main.validateAccess.userAction(3))
		{
			// The new section's parent is the floor of the current tree selection, or "" when that
			// selection is not a .bfp node, which makes the new entry a floor.
			newSection(selectedFloorPlan());
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
					Messages.getString("ProjectFrame.84") +  //$NON-NLS-1$
					Main.validateAccess.getLevelString() +  //$NON-NLS-1$
					Messages.getString("ProjectFrame.85"), //$NON-NLS-1$
					Messages.getString("ProjectFrame.86"), //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
		}
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Selected floor plan.
	 *
	 * @return the string
	 */
	protected String selectedFloorPlan() 
	{
		// Maps the current tree selection to a floor: a section gives its parent floor, a floor
		// gives itself, and anything that is not a .bfp name gives "". Reads from currentProject.
		String sSectionParent = "";  //$NON-NLS-1$
		File tstSectionParent = new File (currentTreeSelection);
		if (tstSectionParent.getName().endsWith(".bfp")) //$NON-NLS-1$
		{
			String sParent = sectionParent(currentTreeSelection);
			if (!sParent.equals("")) //$NON-NLS-1$
			{
				sSectionParent = sParent;
			}
			else
			{
				sSectionParent = currentTreeSelection;
			}
		}
		return sSectionParent;
	}


	/**
	 * Connect floor plan.
	 *
	 * @param bgraphclicked the bgraphclicked
	 * @return the string
	 */
	protected String connectFloorPlan(boolean bgraphclicked, boolean bconnect) 
	{
		// Opens a section in the active frame, taking the name either from the selected graph cell
		// (bgraphclicked) or from the tree selection. Before setCurrentProject runs, the .bfp, its
		// background image and its .ofl entry are extracted into the temp project path, because
		// setCurrentProject reads them from there rather than from the zip. A cell label serves as
		// the entry name, which works because insertNewCell labels section cells with their .bfp
		// name.
		String sSectionParent = "";  //$NON-NLS-1$
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (bgraphclicked)
		{
			Object gcell = pgraph.getSelectionCell();
			if (gcell != null)
			{
				String sSelected = gcell.toString();
				currentTreeSelection = sSelected;
				
				Main.getActiveFrame().setEnabled(true);
				Main.getActiveFrame().setVisible(true);
				
				String sprojectpath = getFileInZip(currentProject, gcell.toString());
				GraphChanges checkimage_offlinegraph = (GraphChanges)readObject(sprojectpath);
				if (checkimage_offlinegraph != null)
				{
					String sImagePath = checkimage_offlinegraph.getImagepath();
					if (!sImagePath.equals("")) //$NON-NLS-1$
					{
						getFileInZip(currentProject, sImagePath);
					}
					String sSerializedGraphFile = sSelected.replace(".bfp", ".ofl");
					getFileInZip(currentProject, sSerializedGraphFile);
				}
				
		        setCurrentProject(sSelected, bconnect);
			}
		}
		else
		{
			// From the tree, only a leaf whose label contains ".bfp" is opened, so a floor with
			// sections under it is not opened here; the node is looked up in the last project's
			// subtree the same way as in setSelectionLastFile.
			String slastprj = Main.getProperties().getLastProject();
			DefaultMutableTreeNode foundnode = null;
			DefaultMutableTreeNode prjNode = searchNode(rootNode, slastprj);
			if (prjNode!=null)
				foundnode = searchNode(prjNode, currentTreeSelection);
			else
				foundnode = searchNode(prjrootNode, currentTreeSelection);
			
			if (foundnode != null) 
			{
				String sName = foundnode.toString();
				if (foundnode.getChildCount() == 0) 
				{
					if (sName.contains(".bfp"))  //$NON-NLS-1$
					{
						Main.getActiveFrame().setEnabled(true);
						Main.getActiveFrame().setVisible(true);
						
						String sprojectpath = getFileInZip(currentProject, currentTreeSelection);
						GraphChanges checkbackground = (GraphChanges)readObject(sprojectpath);
						if (checkbackground != null)
						{
							String sImagePath = checkbackground.getImagepath();
							if (!sImagePath.equals("")) //$NON-NLS-1$
							{
								getFileInZip(currentProject, sImagePath);
							}
							String sSerializedGraphFile = sName.replace(".bfp", ".ofl");
							getFileInZip(currentProject, sSerializedGraphFile);
						}
						
				        setCurrentProject(currentTreeSelection, bconnect);
					}
				} 
			}
		}
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		return sSectionParent;
	}

	/**
	 * This window closed.
	 *
	 * @param e the e
	 */
	protected void this_WindowClosed(WindowEvent e) 
	{
		// Closing the frame ends the whole program through Main.quit.
		Main.quit();
	}

	/**
	 * Expand all treenodes.
	 *
	 * @param tree the tree
	 * @param expand the expand
	 */
	public void expandAll(JTree tree, boolean expand) 
	{
		// Expands or collapses from prjrootNode once a project node has been selected, otherwise
		// from the model root.
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// Traverse tree from root
		if (prjrootNode!=null)
			expandAll(tree, new TreePath(prjrootNode), expand);
		else
			expandAll(tree, new TreePath(root), expand);
	}
	
	/**
	 * Expand all.
	 *
	 * @param tree the tree
	 * @param parent the parent
	 * @param expand the expand
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand) 
	{
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		// Every child is handled before its parent because JTree expands the ancestors of any path
		// it expands or collapses, so working top-down would reopen parents already collapsed.
		if (node.getChildCount() >= 0) 
		{
			Enumeration e = node.children();
			while (e.hasMoreElements()) 
			{
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}
	
		// Expansion or collapse must be done bottom-up
		if (expand) 
		{
			tree.expandPath(parent);
		} 
		else 
		{
			tree.collapsePath(parent);
		}
	}

	/**
	 * Search node.
	 *
	 * @param root the root
	 * @param nodeStr the node str
	 * @return the default mutable tree node
	 */
	public DefaultMutableTreeNode searchNode(DefaultMutableTreeNode root, String nodeStr)
	{
		// Breadth-first search for the first node whose user object prints as nodeStr, so a node
		// nearer root wins over a deeper one with the same label. A null root gives null.
		DefaultMutableTreeNode node = null;
		if (root != null)
		{
			Enumeration firstEnum = root.breadthFirstEnumeration();
	
			while (firstEnum.hasMoreElements()) 
			{
				node = (DefaultMutableTreeNode) firstEnum.nextElement();
				if (nodeStr.equals(node.getUserObject().toString())) 
				{
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * New section.
	 *
	 * @param sParentOfSection the s parent of section
	 */
	private void newSection(String sParentOfSection)
	{
		// Creating a section requires a project file, so when currentProject does not exist the
		// user is asked to choose one first. The dialog opens only when a project or a node below
		// it is selected (path count two or more), and the tree is rebuilt after it returns so any
		// entry it added appears.
		if (!existProjectFile())
		{
			setProjectFileButton_ActionPerformed(null);
		}
		String sEnterDlgTitle = Messages.getString("ProjectFrame.98") + sParentOfSection; //$NON-NLS-1$
		if (sParentOfSection.equals("")) //$NON-NLS-1$
		{
			sEnterDlgTitle = Messages.getString("ProjectFrame.100"); //$NON-NLS-1$
		}
		TreePath currentSelection = tree.getSelectionPath();
		if (currentSelection != null)
		{
		    int cnt = currentSelection.getPathCount();
		    if (cnt >= 2)
		    {		
				SectionInfoDialog sectionDlg = new SectionInfoDialog(this,
						sEnterDlgTitle, sParentOfSection);
				Main.centerDialog(sectionDlg);
				sectionDlg.setVisible(true);
					
				updateFloorPlanTree();
		    }
		    else
		    {
		    	JOptionPane.showMessageDialog(ProjectFrame.this,
											Messages.getString("ProjectFrame.101"), //$NON-NLS-1$
											Messages.getString("ProjectFrame.102"), //$NON-NLS-1$
											JOptionPane.INFORMATION_MESSAGE);
		    }
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
										Messages.getString("ProjectFrame.103"), //$NON-NLS-1$
										Messages.getString("ProjectFrame.104"), //$NON-NLS-1$
										JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Rename section.
	 *
	 * @param sSelected the s selected
	 */
	private void renameSection(String sSelected) 
	{
		// Renames a floor (path count 3) or a section (path count 4) inside the selected project's
		// zip. Renamed and rewritten files are gathered in temp folders: soldfiles holds old paths
		// and snewfiles the new or rewritten files. The zip is then rebuilt once, without any
		// entry named in either list and with the new files added, so no old name remains and no
		// new name is written twice.
		List<String> snewfiles = new ArrayList<String>();
		List<String> soldfiles = new ArrayList<String>();
		if (!sSelected.equals("") && sSelected.endsWith(".bfp")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			TreePath currentSelection = tree.getSelectionPath();
			if (currentSelection != null)
			{
		    	DefaultMutableTreeNode prjnode = (DefaultMutableTreeNode)(currentSelection.getPathComponent(1));
		    	String sprjfile = "" + prjnode; //$NON-NLS-1$
		    	
			    int cnt = currentSelection.getPathCount();
			    String srename = "";
			    if (cnt == 3) 
			    {	    
			    	// Renaming a floor also rewrites the parentProject of each of its sections so
			    	// they point at the new name; these rewritten .bfp copies go to the system
			    	// temp folder under their unchanged names and replace the old entries.
			    	String sFloor = sSelected;
			    	srename = renameDlg(sprjfile, sSelected.replace(".bfp", ""));
					if (!srename.equals("")) //$NON-NLS-1$
					{
						//Rename all floor sections parentproject variable in project
			    		Vector<String> ol = ProjectFrame.this.getFilesInZip(sprjfile);
			        	Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
			        	for(int j=0;j<ol.size();j++)
        				{
        					String sCheckSection = ol.elementAt(j);
    				    	File tstExt = new File (sCheckSection);
    				    	String tstname = tstExt.getName();
        					if (tstname.endsWith(".bfp"))  //$NON-NLS-1$
        					{
        						String sSectionfile = tstExt.getName();
        						String sParent = sectionParent(sSectionfile, sprjfile);
        						if (sParent.equals(sFloor)) 
        						{
    				    			String stempPath = getFileInZip(sprjfile, sSectionfile);
    				    			GraphChanges frameChanges = (GraphChanges)readObject(stempPath);
    				    			if (frameChanges != null)
    				    			{
    				    				frameChanges.setParentProject(srename);
    				    				String sSectionfilewrite = System.getProperty("java.io.tmpdir")+Main.getSep()+sSectionfile;
    				    				boolean bwritten = writeObject(frameChanges, sSectionfilewrite);
    				    				if (bwritten)
    				    				{
    				    					snewfiles.add(sSectionfilewrite);
    				    				}
    				    			}
        						}
        					}
        				}
			        	// The floor's .ofl, .xml and .bfp are extracted and renamed, so renaming
			        	// hall.bfp to lobby.bfp also turns hall.xml into lobby.xml and hall.ofl
			        	// into lobby.ofl; an entry that is missing is skipped.
			        	renameFileInZip(sprjfile, sFloor.replace(".bfp", ".ofl"), srename.replace(".bfp", ".ofl"), soldfiles, snewfiles);
			        	renameFileInZip(sprjfile, sFloor.replace(".bfp", ".xml"), srename.replace(".bfp", ".xml"), soldfiles, snewfiles);
			        	renameFileInZip(sprjfile, sFloor, srename, soldfiles, snewfiles);
					}
			    } 
			    else if (cnt == 4)
			    {
			    	// A section's cell on its floor graph is labelled with its .bfp name, so the
			    	// floor's .xml is rewritten with the old name replaced by the new one.
			    	srename = renameDlg(sprjfile, sSelected.replace(".bfp", ""));
					if (!srename.equals("")) //$NON-NLS-1$
					{
						renameFileInZip(sprjfile, sSelected, srename, soldfiles, snewfiles);
		    			renameFileInZip(sprjfile, sSelected.replace(".bfp", ".xml"), srename.replace(".bfp", ".xml"), soldfiles, snewfiles);
		    			renameFileInZip(sprjfile, sSelected.replace(".bfp", ".ofl"), srename.replace(".bfp", ".ofl"), soldfiles, snewfiles);
		    			// The old .bfp entry is still in the zip at this point, since the zip is
		    			// only rebuilt below, so the section's floor can still be read from it.
		    			String sFloor = sectionParent(sSelected, sprjfile);
		    			String sfloorxml = sFloor.replace(".bfp", ".xml");
		    			String stempxmlPath = getFileInZip(sprjfile, sfloorxml); 
				        
		    			try 
		    			{
		    				// The XML is handled as text in the platform charset; the extracted
		    				// temp file is deleted and rewritten, then listed in snewfiles so it
		    				// replaces the floor's .xml entry.
		    				byte[] xmlfile_arr = ReadFile(stempxmlPath);
		    				String sxmlfile_arr = new String(xmlfile_arr);
		    				String sxmlfile_arr2 = sxmlfile_arr.replace(sSelected, srename);
		    				byte[] xmlnew_arr = sxmlfile_arr2.getBytes();
		    				File ftmpxml = new File(stempxmlPath);
				            ftmpxml.delete();
		    				WriteFile(stempxmlPath, xmlnew_arr);
				            
				            snewfiles.add(stempxmlPath);
		    			} 
		    			catch (IOException e) 
		    			{
		    				e.printStackTrace();
		    			}
					}
			    }
			    // The zip is only rebuilt when something was renamed; afterwards every temp file
			    // in both lists is deleted and the tree rebuilt. If writing the zip fails,
			    // restoreZip puts the old archive back before the error reaches here.
			    if ((snewfiles.size()>0) || (soldfiles.size()>0))
			    {
	        		try 
	        		{
						addReplacedRenamedFilesInExistingZip(new File(sprjfile), snewfiles, soldfiles);
						
		    			for (String sdelete : soldfiles)
		    			{
		    				File fdelete = new File(sdelete);
		    				fdelete.delete();
		    			}
		    			for (String sdelete : snewfiles)
		    			{
		    				File fdelete = new File(sdelete);
		    				fdelete.delete();
		    			}
					} 
	        		catch (IOException e) 
	        		{
						e.printStackTrace();
					}
        			updateFloorPlanTree();
			    }
			}
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
					"You can only rename floors or sections",  //$NON-NLS-1$
					"Rename failed",  //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Extracts a file from the zip and renames it in the temp project path. An entry the zip
	 * does not hold is skipped.
	 */
	private void renameFileInZip(String sprjfile, String soldname, String snewname, List<String> soldfiles, List<String> snewfiles)
	{
		// Both paths are recorded only when the entry was extracted and the rename succeeded, so
		// the lists always hold matching pairs from this method.
		String soldfilepath = getFileInZip(sprjfile, soldname);
		String snewfilepath = Main.getTempProjectPath() + snewname;
		if (!soldfilepath.equals("") && renameZipFile(soldfilepath, snewfilepath))
		{
			soldfiles.add(soldfilepath);
			snewfiles.add(snewfilepath);
		}
	}
	
	/**
	 * Mag read file.
	 *
	 * @param strFile the str file
	 * @return the byte[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static final byte[] ReadFile(String strFile) throws IOException 
	{
	  // Reads the whole file into an exactly sized array. The buffer starts at 32768 bytes and
	  // doubles whenever a read fills it: a 40000-byte file fills the first 32768, grows to 65536,
	  // gets the remaining 7232 and stops with 40000 bytes copied out. An empty file returns an
	  // empty array.
	  int nSize = 32768;
	  BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(strFile), nSize);
	  byte[] pBuffer = new byte[nSize];
	  int nPos = 0;
	  int nRead = inStream.read(pBuffer, nPos, nSize - nPos);
	  // read returns -1 at end of stream
	  if (nRead > 0)
	    nPos += nRead;
	  while (nPos == nSize) 
	  {
	    byte[] pTemp = pBuffer;
	    nSize *= 2;
	    pBuffer = new byte[nSize];
	    System.arraycopy(pTemp, 0, pBuffer, 0, nPos);
	    nRead = inStream.read(pBuffer, nPos, nSize - nPos);
	    if (nRead > 0)
	      nPos += nRead;
	  }
	  inStream.close();
	  if (nPos == 0) 
	  {
		  return "".getBytes(); //$NON-NLS-1$
	  }
	  byte[] pData = new byte[nPos];
	  System.arraycopy(pBuffer, 0, pData, 0, nPos);
	  return pData;
	}
	
	/**
	 * Mag write file.
	 *
	 * @param strFile the str file
	 * @param pData the data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static final void WriteFile(String strFile, byte[] pData) throws IOException 
	{
	  // Creates or overwrites strFile with pData; an empty array leaves an empty file.
	  int nSize = pData.length;
	    BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(strFile), 32768);
	    if (nSize > 0) 
	    {
	      outStream.write(pData, 0, nSize);
	    }
	    outStream.close();
	}

	/**
	 * Rename zip.
	 *
	 * @param oldName the old name
	 * @param newName the new name
	 * @return true, if successful
	 */
	public static boolean renameZipFile(String oldName, String newName) 
	{
		// Moves oldName to newName, deleting any existing newName first since File.renameTo may
		// refuse to overwrite. A failed move is logged and returns false, leaving oldName in
		// place.
		File fRenamefile = new File(oldName);
		File tempFile = new File(newName);
        tempFile.delete();
	   	boolean renameOk = fRenamefile.renameTo(tempFile);
	   	if (!renameOk)
  		{
  			DevLog.logApp("Could not rename file oldname: " + oldName + " new name: " + newName); //$NON-NLS-1$ //$NON-NLS-2$
  			return false;
  		}
  		else
  		{
  			fRenamefile.delete();
  		}
  		return true;
	}

	/**
	 * Rename dlg.
	 *
	 * @param sprjfile the sprjfile
	 * @param sreplace the sreplace
	 * @return the string
	 */
	private String renameDlg(String sprjfile, String sreplace) 
	{
		// Asks for a new name prefilled with sreplace and returns it with ".bfp" appended, so
		// "lobby" gives "lobby.bfp". Cancelling returns "". A name equal to any .bfp entry in the
		// project, or an empty name, shows a warning and returns "", which the caller treats as no
		// rename.
		String sRet = "";
		{
			sRet = (String) JOptionPane.showInputDialog(this,
								"Enter new section name",
								"Rename section", 
			                    JOptionPane.QUESTION_MESSAGE, 
			                    null, 
			                    null, 
			                    sreplace);
			if (sRet != null)
			{
				sRet += ".bfp";
				Vector<String> ol = ProjectFrame.this.getFilesInZip(sprjfile);
	        	Collections.sort(ol, String.CASE_INSENSITIVE_ORDER);
	        	for(int j=0;j<ol.size();j++)
				{
					String sCheckSection = ol.elementAt(j);
			    	File tstExt = new File (sCheckSection);
			    	String tstname = tstExt.getName();
					if (tstname.endsWith(".bfp"))  //$NON-NLS-1$
					{
						if (tstname.equals(sRet))
						{
							JOptionPane.showMessageDialog(ProjectFrame.this,
									"Name already used in zip file: " + sRet,  //$NON-NLS-1$
									"Warning",  //$NON-NLS-1$
									JOptionPane.WARNING_MESSAGE);
							sRet = "";
						}
						else if (sRet.equals(".bfp"))
						{
							JOptionPane.showMessageDialog(ProjectFrame.this,
									"No name entered!",  //$NON-NLS-1$
									"Warning",  //$NON-NLS-1$
									JOptionPane.WARNING_MESSAGE);
							sRet = "";
						}
					}
				}
			}
			else
			{
				sRet = "";
			}
		}
		return sRet;
	}

	/**
	 * Change section.
	 *
	 * @param sSelected the s selected
	 */
	private void changeSection(String sSelected) 
	{
		// Opens the section dialog for the selected .bfp, filled from its stored GraphChanges: the
		// name without ".bfp", the image path and the connection. The first element of
		// getMcuConnection picks the connection type, USB as index 1, TCPIP as 0 and RMI as 2, and
		// the second fills the address field; TCPIP and RMI also fill the ports and server IP.
		// After the dialog returns the graph and background are reloaded. Reads from
		// currentProject.
		if (!sSelected.equals("") && sSelected.endsWith(".bfp")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			String sEnterDlgTitle = Messages.getString("ProjectFrame.107") +sSelected; //$NON-NLS-1$
			{
				SectionInfoDialog sectionDlg = new SectionInfoDialog(this, 
						sEnterDlgTitle, 
						sSelected);
				String sprojectpath = getFileInZip(currentProject, sSelected);
				GraphChanges getInfo = (GraphChanges)readObject(sprojectpath);
				if (getInfo != null)
				{
					String sName = sSelected.replace(".bfp", ""); //$NON-NLS-1$ //$NON-NLS-2$
					sectionDlg.setTextFieldName(sName);
		
					String sImagePath = getInfo.getImagepath();
					if (!sImagePath.equals("")) //$NON-NLS-1$
					{
						sectionDlg.setTextFieldImagePath(sImagePath);
					}

					String sConnection[] = getInfo.getMcuConnection();
					if (sConnection[0].equals("USB")) //$NON-NLS-1$
					{
						sectionDlg.setCbConnectionType(1);
						sectionDlg.setTextipserialField(sConnection[1]);
					} 
					else if (sConnection[0].equals("TCPIP")) //$NON-NLS-1$
					{
						sectionDlg.setCbConnectionType(0);
						sectionDlg.setTextipserialField(sConnection[1]);
						sectionDlg.setMcuPortTextField(getInfo.getMcuPort());
						sectionDlg.setServerIp(getInfo.getServerIp());
						sectionDlg.setServerPortTextField(getInfo.getServerPort());
					}
					else if (sConnection[0].equals("RMI")) //$NON-NLS-1$
					{
						sectionDlg.setCbConnectionType(2);
						sectionDlg.setTextipserialField(sConnection[1]);
						sectionDlg.setMcuPortTextField(getInfo.getMcuPort());
						sectionDlg.setServerIp(getInfo.getServerIp());
						sectionDlg.setServerPortTextField(getInfo.getServerPort());
					}
					sectionDlg.setChangeSettings();
				}
	
				Main.centerDialog(sectionDlg);
				sectionDlg.setVisible(true);
				setSelectionLastFile(true);
			}
		}
		
	}
	
	/**
	 * Write object.
	 *
	 * @param object the object
	 * @param sFilename the s filename
	 * @return true, if successful
	 */
	public static boolean writeObject(Object object, String sFilename)
	{
		// Writes object to sFilename with Java serialization, overwriting it; any failure is
		// printed and returns false.
		boolean bNoError = true;
		try 
		{
			ObjectOutputStream out = new ObjectOutputStream(
			        new BufferedOutputStream(
			            new FileOutputStream(sFilename)));
			out.writeObject(object);
			out.flush();
			out.close();
		} catch (Exception e) 
		{
			e.printStackTrace();
			bNoError = false;
		}
		return bNoError;
	}
	
	/**
	 * Read object.
	 *
	 * @param sFilename the s filename
	 * @return the object
	 */
	public static Object readObject(String sFilename)
	{
		// Reads one serialized object from sFilename. A missing file, including the empty path
		// that getFileInZip returns for a missing entry, gives null quietly; other errors are
		// printed and also give null, which callers treat as no data.
		try 
		{
			ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(
			            new FileInputStream(sFilename)));
			Object object = in.readObject();
			in.close();
			return object;
		} 
		catch (java.io.FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Inits the file chooser.
	 */
	private void initFileChooser() 
	{
		// The filter shows directories and names ending in ".prj", case-sensitive; selectFileName
		// appends ".prj" to names without it.
		fileChooser = new JFileChooser();
		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File f) {
				if (f == null) 
				{
					return false;
				}
				if (f.getName() == null) 
				{
					return false;
				}
				if (f.getName().endsWith(".prj")) 
				{
					return true;
				}
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}

			public String getDescription() {
				return Messages.getString("ProjectFrame.115"); //$NON-NLS-1$
			}
		};
		fileChooser.setFileFilter(fileFilter);
	}

	/**
	 * Inits the file chooser image.
	 */
	private void initFileChooserImage() 
	{
		// Only names ending in ".jpg" or ".JPG", and directories, are shown.
		fileChooser = new JFileChooser();
		FileFilter fileFilter = new FileFilter() 
		{
			public boolean accept(File f) 
			{
				if (f == null) {
					return false;
				}
				if (f.getName() == null) {
					return false;
				}
				if (f.getName().endsWith(".jpg")) 
				{
					return true;
				}
				if (f.getName().endsWith(".JPG")) 
				{
					return true;
				}
				if (f.isDirectory()) {
					return true;
				}
				return false;
			}

			public String getDescription() {
				return Messages.getString("ProjectFrame.118"); //$NON-NLS-1$
			}
		};
		fileChooser.setFileFilter(fileFilter);
	}
	
	/**
	 * Mouse listener of the tree that opens a section on double click
	 * and shows the rename popup menu.
	 */
	class TreePopupListener extends MouseAdapter
	{
		private JMenuItem menuItem;
        
        /* (non-Javadoc)
         * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
         */
        public void mouseClicked(MouseEvent e) {
			tree_mouseClicked(e);
		}

	    public void mousePressed(MouseEvent e) {
	        maybeShowRenamePopup(e);
	    }

	    public void mouseReleased(MouseEvent e) {
	        maybeShowRenamePopup(e);
	    }

	    /**
	     * Popup triggers come on press on some platforms and on release on others, so both
	     * handlers call here. The Rename item acts on currentTreeSelection, set by the last
	     * selection change, not on the node under the pointer.
	     */
	    private void maybeShowRenamePopup(MouseEvent e) {
	        if (e.isPopupTrigger()) {
	            JPopupMenu popup = new JPopupMenu();
	            boolean z = e.getSource() instanceof JTree;

	            menuItem = new JMenuItem("Rename"); //$NON-NLS-1$
	            menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        renameSection(currentTreeSelection);
                    }
	            });
	            popup.add(menuItem);
	            
	            popup.show(e.getComponent(), e.getX(), e.getY());
	        }
	    }
	}
	
	/**
	 * The Class PopupListener.
	 */
	class PopupListener extends MouseAdapter
	{
        
		private JMenuItem menuItem;

		private HelpBroker hb;

		private HelpSet hs = null;

	    /**
    	 * Instantiates a new popup listener.
    	 */
    	PopupListener()
	    {
			// The help set is looked up through Main's class loader; when it cannot be found or
			// loaded the failure is only logged and hs stays null.
			String helpHS = "bacshelpset.hs";  //$NON-NLS-1$
    		ClassLoader cl = Main.class.getClassLoader();
    		URL hsURL;
    		try 
    		{
    			hsURL = HelpSet.findHelpSet(cl, helpHS);
    			hs = new HelpSet(null, hsURL);
    		} 
    		catch (Exception ee) 
    		{
    			DevLog.logApp("HelpSet "  //$NON-NLS-1$
    					+ ee.getMessage());
    			DevLog.logApp("HelpSet " + helpHS //$NON-NLS-1$
    					+ " not found");  //$NON-NLS-1$
    		}
	    }
	    /* (non-Javadoc)
    	 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
    	 */
    	public void mousePressed(MouseEvent e)
	    {
	        maybeShowPopup(e);
	    }

	    /* (non-Javadoc)
    	 * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
    	 */
    	public void mouseReleased(MouseEvent e)
	    {
	        maybeShowPopup(e);
	    }

	    /**
    	 * Maybe show popup.
    	 *
    	 * @param e the e
    	 */
    	private void maybeShowPopup(final MouseEvent e) 
	    {
	        // A fresh menu and help broker are built every time the popup trigger fires, on press
	        // or release depending on the platform.
	        if (e.isPopupTrigger())
	        {
	            JPopupMenu popup = new JPopupMenu();
	            
				hb = hs.createHelpBroker();

		        if (e.getSource() instanceof JGraph)
				{
		        	try 
		        	{
		        		JGraph graph = (JGraph) e.getSource();
		        		graph.getSelectionCellAt(new Point2D.Double(
										e.getX(), e.getY()));
		        	}
		        	catch (java.lang.NullPointerException npe) 
		        	{
					}
				}

                menuItem = new JMenuItem(Messages.getString("ProjectFrame.123"));  //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() 
	            {
                    public void actionPerformed(ActionEvent e1) 
	                {
						// The zoom-in item uses the mouse event that opened the menu, captured as
						// final, so it looks for a cell at the point of the right-click. With a
						// cell there the graph scrolls it into view and the scale ends at 1.0;
						// without one it zooms in one step.
						JGraph graph = (JGraph) e
								.getSource();
						Object selectedCell = graph
								.getSelectionCellAt(
										new Point2D.Double(e.getX(), e.getY()));
						if (selectedCell != null) 
	                    {
	                    	if(graph.getScale()<1.0)
	                    		graph.setScale(1.5);
	                        graph.scrollCellToVisible(selectedCell);
    		                zoomNormal();
	                    } else 
	                    {
    		                zoomIn();
	                    }
	                }
                });
                popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("ProjectFrame.124"));  //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() 
	            {
	                public void actionPerformed(ActionEvent e) 
	                {
		                zoomOut();
	                }
	            });
	            popup.add(menuItem);

                menuItem = new JMenuItem(Messages.getString("ProjectFrame.125"));  //$NON-NLS-1$
                menuItem.addActionListener(new ActionListener() 
	            {
	                public void actionPerformed(ActionEvent e) 
	                {
		                zoomNormal();
	                }
	            });
	            popup.add(menuItem);
	            
	            popup.addSeparator();

	            menuItem = new JMenuItem(Messages.getString("ProjectFrame.126"));  //$NON-NLS-1$
	            menuItem.addActionListener(new CSH.DisplayHelpFromSource(hb));
	            popup.add(menuItem);

	            popup.show(e.getComponent(), e.getX(), e.getY());
	        }
	    }
	}

	/**
	 * Zoom.
	 */
	protected void zoomIn()
	{
		// The zoom level is kept in tenths, pScale from 1 to 20, giving scales 0.1 to 2.0: from
		// 10, one zoomIn gives 11 and a scale of 1.1, and at 20 the scale stays 2.0.
		if (pScale<20)
		{
			pScale++;
		}
        double d = pScale;
        d /= 10;
        
        pgraph.setScale(d);
	}
	
	/**
	 * Zoom out.
	 */
	protected void zoomOut()
	{
		// Mirrors zoomIn, stopping at pScale 1, a scale of 0.1.
		if (pScale>1)
		{
			pScale--;
		}
        double d = pScale;
        d /= 10;
        
        pgraph.setScale(d);
	}

	/**
	 * Zoom to normal scale.
	 */
	protected void zoomNormal()
	{
        // pScale is left as it was, so the next wheel step continues from the old level: at pScale
        // 15, zoomNormal shows 1.0 and one zoomIn then shows 1.6.
        pgraph.setScale(1.0);
	}
	
	/**
	 * Select file name.
	 *
	 * @param callingframe the calling frame
	 * @param sTitle the s title
	 * @param bImage the b image
	 * @return the string
	 */
	public String selectFileName(Component callingframe, String sTitle, Boolean bImage) 
	{
		// Opens a file chooser in the folder of the last project and returns the chosen absolute
		// path, or "" on cancel. For projects (bImage false) ".prj" is appended when the path does
		// not contain it, so "site" becomes "site.prj". When no folder is known, the user's home
		// folder is used and currentProject is also set to it.
		String sdefaultdir = getProjectPath();
		if (sdefaultdir.equals(""))  //$NON-NLS-1$
		{
			sdefaultdir = System.getProperty("user.home");
			currentProject = System.getProperty("user.home");
		}
		
		String sFilePath = ""; //$NON-NLS-1$
		if (bImage) 
		{
			initFileChooserImage();
		} 
		else 
		{
			initFileChooser();
		}
		fileChooser.setDialogTitle(sTitle);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fileChooser.setCurrentDirectory(new File(sdefaultdir));

		if (fileChooser.showOpenDialog(callingframe) == JFileChooser.APPROVE_OPTION) 
		{
			sFilePath = fileChooser.getSelectedFile().getAbsolutePath();
			if (!sFilePath.contains(".prj") && !bImage)
				sFilePath += ".prj"; //$NON-NLS-1$
			return sFilePath;
		} 
		return ""; //$NON-NLS-1$
	}

	/**
	 * Exist project file.
	 *
	 * @return the boolean
	 */
	protected Boolean existProjectFile() 
	{
        File fileExist = new File(currentProject);
		return fileExist.exists();
	}
	
	/**
	 * Exist file.
	 *
	 * @param sfile the sfile
	 * @return the boolean
	 */
	protected Boolean existFile(String sfile) 
	{
        File fileExist = new File(sfile);
		return fileExist.exists();
	}
	
	/**
	 * Adds the to project.
	 *
	 * @param filestoadd the filestoadd
	 */
	public void addToProject(String[] filestoadd)
	{
		// Writes the given files into currentProject under their bare file names. A project file
		// that does not exist yet is created holding just these files; an existing one is rebuilt
		// by addFilesToExistingZip, which replaces entries of the same name.
		ZipOutputStream out = null;
		byte[] buf = new byte[1024];

		try 
		{
			if (!existProjectFile()) 
			{
				out = new ZipOutputStream(new FileOutputStream(currentProject, true));
				for (int i=0; i<filestoadd.length; i++) 
				{
					FileInputStream in = new FileInputStream(filestoadd[i]);
					File ftoadd = new File (filestoadd[i]);
					out.putNextEntry(new ZipEntry(ftoadd.getName()));
					int len;
					while ((len = in.read(buf)) > 0) 
					{
						out.write(buf, 0, len);
					}
					out.closeEntry();
					in.close();
				}
				out.close();
			}
			else
			{
				addFilesToExistingZip(new File(currentProject), filestoadd);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the project path.
	 *
	 * @return the project path
	 */
	public static String getProjectPath() 
	{
		// Returns the folder of the last project with its trailing separator, so
		// "/home/u/site.prj" gives "/home/u/", by removing the file name from the absolute path. A
		// last project named "My Documents" is returned whole.
		String sPath = "";
		File fileExist = new File(Main.getProperties().getLastProject());
		String sName = fileExist.getName();
		sPath = fileExist.getAbsolutePath();
		if (!sName.equals("My Documents"))
			sPath = sPath.replace(sName, "");
		return sPath;
	}
	
	/**
	 * Gets the dir of file.
	 *
	 * @param sFilePath the s file path
	 * @return the dir of file
	 */
	protected String getDirOfFile(String sFilePath) 
	{
		// Removes the file name from the absolute path, so "/a/b/c.xml" gives "/a/b/".
		String sDir = ""; //$NON-NLS-1$
        File fileExist = new File(sFilePath);
		String sName = fileExist.getName();
		sDir = fileExist.getAbsolutePath();
		sDir = sDir.replace(sName, ""); //$NON-NLS-1$
		return sDir;
	}
	
	/**
	 * Replaces the old and renamed files in an existing zip.
	 *
	 * @param zipFile the zip file
	 * @param snewfiles the new files
	 * @param soldfiles the old files
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void addReplacedRenamedFilesInExistingZip(File zipFile, List<String> snewfiles, List<String> soldfiles) throws IOException 
	{
		// Rebuilds zipFile: it is moved aside to a temp file in the last project's folder, every
		// entry whose name is not the base name of a path in snewfiles or soldfiles is copied
		// back, and the files in snewfiles are added last. Dropping old names removes renamed
		// entries, and dropping new names avoids a duplicate entry, which ZipOutputStream rejects.
		// If the move fails it is logged and the zip is left untouched.
		File tmppath = new File(getProjectPath());
	    // createTempFile reserves a unique name, and the file is deleted at once so renameTo can
	    // move the zip onto that name.
	    File tempFile = File.createTempFile(zipFile.getName(), null, tmppath);
	    tempFile.delete();
	    boolean renameOk = zipFile.renameTo(tempFile);
	    if (!renameOk)
	    {
	      DevLog.logApp("could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
	      return;
	    }
	    byte[] buf = new byte[1024];
	
	    ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
	    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
	    
	    try
	    {
		    ZipEntry entry = zin.getNextEntry();
		    while (entry != null) 
		    {
		      String name = entry.getName();
		      boolean notInFiles = true;
		      for (String sfile : soldfiles) 
		      {
		        File f = new File(sfile);
		        if (f.getName().equals(name)) 
		        {
		          notInFiles = false;
		          break;
		        }
		      }
		      for (String sfile : snewfiles) 
		      {
		        File f = new File(sfile);
		        if (f.getName().equals(name)) 
		        {
		          notInFiles = false;
		          break;
		        }
		      }
		      
		      if (notInFiles)
		      {
		        // Add ZIP entry to output stream.
		        out.putNextEntry(new ZipEntry(name));
		        // Transfer bytes from the ZIP file to the output file
		        int len;
		        // Each putNextEntry closes the entry before it, so copied entries need no
		        // closeEntry call.
		        while ((len = zin.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		      }
		      entry = zin.getNextEntry();
		    }
		    // Close the streams        
		    zin.close();
		    // Compress the files
		    for (int i = 0; i < snewfiles.size(); i++) 
		    {
		    	if (!snewfiles.get(i).equals(""))
		    	{
		    		InputStream in = new FileInputStream(snewfiles.get(i));
				  	File ftoadd = new File (snewfiles.get(i));
				  	// Add ZIP entry to output stream.
				  	out.putNextEntry(new ZipEntry(ftoadd.getName()));
				  	// Transfer bytes from the file to the ZIP file
				  	int len;
				  	while ((len = in.read(buf)) > 0) 
				  	{
				  		out.write(buf, 0, len);
				  	}
				  	// Complete the entry
				  	out.closeEntry();
				  	in.close();
		    	}
		    }
		    // Close the stream
		    out.close();
		    tempFile.delete();
	    }
	    catch (final Exception e) 
	    {
	    	// Any failure during the copy puts the original archive back and is rethrown as
	    	// IOException.
	    	restoreZip(zin, out, zipFile, tempFile, e);
		}    
	}
	
	/**
	 * Puts the original archive, kept in tempFile, back in place of a zip that could not be
	 * written, and passes the error on.
	 */
	private static void restoreZip(ZipInputStream zin, ZipOutputStream out, File zipFile, File tempFile, Exception e) throws IOException
	{
		// Closes both streams, ignoring a failure to close the output, replaces the partial zip
		// with the moved-aside original and rethrows e as the cause.
		zin.close();
		try
		{
			out.close();
		}
		catch (IOException ignore)
		{
		}
		zipFile.delete();
		tempFile.renameTo(zipFile);
		throw new IOException("could not write the file " + zipFile.getAbsolutePath(), e);
	}
	
	/**
	 * Adds the available file to existing zip.
	 *
	 * @param zipFile the zip file
	 * @param files the files
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void addFilesToExistingZip(File zipFile, String[] files) throws IOException 
	{
		// Same rebuild as addReplacedRenamedFilesInExistingZip with one list: entries whose names
		// match the base name of a file in files are replaced by that file, and empty paths are
		// skipped. A zip holding a.xml and b.bfp, given /tmp/a.xml, comes out as b.bfp followed by
		// the new a.xml.
		File tmppath = new File(getProjectPath());
	    File tempFile = File.createTempFile(zipFile.getName(), null, tmppath);
	    tempFile.delete();
	    boolean renameOk = zipFile.renameTo(tempFile);
	    if (!renameOk)
	    {
	      DevLog.logApp("could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
	      return;
	    }
	    byte[] buf = new byte[1024];
	
	    ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
	    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
	    
	    try
	    {
		    ZipEntry entry = zin.getNextEntry();
		    while (entry != null) 
		    {
		      String name = entry.getName();
		      boolean notInFiles = true;
		      for (String sfile : files) 
		      {
		        File f = new File(sfile);
		        if (f.getName().equals(name)) 
		        {
		          notInFiles = false;
		          break;
		        }
		      }
		      if (notInFiles)
		      {
		        // Add ZIP entry to output stream.
		        out.putNextEntry(new ZipEntry(name));
		        // Transfer bytes from the ZIP file to the output file
		        int len;
		        while ((len = zin.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		      }
		      entry = zin.getNextEntry();
		    }
		    // Close the streams        
		    zin.close();
		    // Compress the files
		    for (int i = 0; i < files.length; i++) 
		    {
		    	if (!files[i].equals(""))
		    	{
		    		InputStream in = new FileInputStream(files[i]);
				  	File ftoadd = new File (files[i]);
				  	// Add ZIP entry to output stream.
				  	out.putNextEntry(new ZipEntry(ftoadd.getName()));
				  	// Transfer bytes from the file to the ZIP file
				  	int len;
				  	while ((len = in.read(buf)) > 0) 
				  	{
				  		out.write(buf, 0, len);
				  	}
				  	// Complete the entry
				  	out.closeEntry();
				  	in.close();
		    	}
		    }
		    // Close the stream
		    out.close();
		    tempFile.delete();
	    }
	    catch (final Exception e) 
	    {
	    	restoreZip(zin, out, zipFile, tempFile, e);
		}    
	}
	
	/**
	 * Delete entry from zip.
	 *
	 * @param zipFile the zip file
	 * @param files the files
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void removeFilesFromExistingZip(File zipFile, String[] files) throws IOException 
	{
		// Rebuilds zipFile without the entries whose names match the base names in files; the temp
		// copy sits next to the zip. A failed rename throws RuntimeException, a ZipException ends
		// the method without rethrowing, and other IOExceptions reach the caller.
		try
		{
		    File tempFile = File.createTempFile(zipFile.getName(), null, zipFile.getAbsoluteFile().getParentFile());
		    tempFile.delete();
		    boolean renameOk = zipFile.renameTo(tempFile);
		    if (!renameOk)
		    {
		      throw new RuntimeException("could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath());  //$NON-NLS-1$//$NON-NLS-2$
		    }
		    byte[] buf = new byte[1024];
	
		    ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
		    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		    ZipEntry entry = zin.getNextEntry();
		    while (entry != null) 
		    {
		      String name = entry.getName();
		      boolean notInFiles = true;
		      for (String sfile : files) 
		      {
		        File f = new File(sfile);
		        if (f.getName().equals(name)) 
		        {
		          notInFiles = false;
		          break;
		        }
		      }
		      if (notInFiles)
		      {
		        // Add ZIP entry to output stream.
		        out.putNextEntry(new ZipEntry(name));
		        // Transfer bytes from the ZIP file to the output file
		        int len;
		        while ((len = zin.read(buf)) > 0) {
		          out.write(buf, 0, len);
		        }
		      }
		      entry = zin.getNextEntry();
		    }
		    // Close the streams        
		    zin.close();
		    // Close the stream
		    out.close();
		    tempFile.delete();
		}
		catch (final ZipException e) 
		{
		}
	}

	/**
	 * Gets the files in zip.
	 *
	 * @param sZipfile the s zipfile
	 * @return the files in zip
	 */
	protected Vector<String> getFilesInZip(String sZipfile) 
	{
		// Lists entry names in archive order; a missing or unreadable file gives an empty list.
		Vector<String> ol = new Vector<String>();
		
		try
		{
			ZipFile zf = new ZipFile(sZipfile);
		    for (Enumeration entries = zf.entries (); entries.hasMoreElements ();)
		    {
		      String zipEntryName = ((ZipEntry)entries.nextElement()).getName();
		      ol.addElement(zipEntryName);
		    }
		    zf.close();
	    } catch (IOException e) {}
	    
	    return ol;
	}

	/**
	 * Delete files from zip.
	 *
	 * @param zipFile the zip file
	 * @param files the files
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void deleteZipEntry(File zipFile, String[] files) throws IOException 
	{
		// Get a temp file
		File tempFile = File.createTempFile(zipFile.getName(), null);
		// Delete temp file when program exits
		tempFile.delete();
		tempFile.deleteOnExit();
		// Rename zip file to temp file
		boolean renameOk = zipFile.renameTo(tempFile);
		if (!renameOk)
		{
			throw new RuntimeException("could not rename the file " + zipFile.getAbsolutePath() + " to " + tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];
		// Get the ZIP file and temp file
		ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));
		// Get the first entry
		ZipEntry entry = zin.getNextEntry();
		// Loop until empty
		while (entry != null) 
		{
			String name = entry.getName();
			boolean toBeDeleted = false;
			for (String f : files) 
			{
				if (f.equals(name)) 
				{
					toBeDeleted = true;
					break;
				}
			}
			if (!toBeDeleted) 
			{
				// Add ZIP entry to output stream.
				zout.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the temp file to the ZIP file
				int len;
				while ((len = zin.read(buf)) > 0) 
				{
					zout.write(buf, 0, len);
				}
			}
			// Get the next entry
			entry = zin.getNextEntry();
		}
		// Close the streams        
		zin.close();
		zout.close();
		tempFile.delete();
	}
	
    /**
     * Extracts a file from a zip into the temp project path.
     *
     * @param sZipfile the zip file
     * @param sFile the entry name
     * @return the extracted file path, or an empty string if not found
     */
    public static String getFileInZip(String sZipfile, String sFile) 
    {
    	// Looks up sFile by exact entry name and copies it to the temp project path under the
    	// entry's name, overwriting any file there, then returns that path. A missing entry
    	// returns "", as does an error before extraction starts, and callers test for that before
    	// reading.
    	String outFilename = "";

	    try 
	    {
			ZipFile zf = new ZipFile(sZipfile);
			ZipEntry entry = zf.getEntry(sFile);
			if (entry != null) 
			{	
		        InputStream in = zf.getInputStream(entry);
				outFilename = entry.getName();
	    		outFilename = Main.getTempProjectPath() + outFilename;
			    OutputStream out = new FileOutputStream(outFilename);
			        byte[] buf = new byte[1024]; 
		            int len; 
		            while((len = in.read(buf)) > 0)
		            { 
		                out.write(buf,0,len); 
		            } 
			    out.close();
			}
			zf.close();
		} 
	    catch (IOException e) {}
		return outFilename;
    }
    
    /**
     * Extracts a file from a zip into the temp project path.
     *
     * @param sZipfile the zip file
     * @param sFile the entry name
     * @return the extracted file path, or an empty string if not found
     */
    public String getFileInZipOld(String sZipfile, String sFile) 
    {
    	// Same result as getFileInZip, found by reading the zip stream entry by entry until the
    	// name matches.
    	String outFilename = "";  //$NON-NLS-1$
    	Boolean bfound = false;

	    try 
	    {
			ZipInputStream in = new ZipInputStream(new FileInputStream(sZipfile));

		    ZipEntry entry = in.getNextEntry();
			while (entry != null) 
			{	
				outFilename = entry.getName();
				if (sFile.equals(outFilename)) 
				{
					bfound = true;
					break;
				}
				entry = in.getNextEntry();
			}
			if (bfound) 
			{
	    		outFilename = Main.getTempProjectPath() + outFilename;
			    OutputStream out = new FileOutputStream(outFilename);
			        byte[] buf = new byte[1024]; 
		            int len; 
		            while((len = in.read(buf)) > 0)
		            { 
		                out.write(buf,0,len); 
		            } 
			    out.close();
			} 
			else 
			{
				outFilename = "";  //$NON-NLS-1$
			}
			in.close();
		} 
	    catch (IOException e) {}
		return outFilename;
    }
    
    /**
     * Checks whether a file is in a zip.
     *
     * @param sZipfile the zip file
     * @param sFile the entry name
     * @return true, if found
     */
    public static Boolean isFileInZip(String sZipfile, String sFile) 
    {
    	// True only when the archive opens and holds an entry with exactly that name.
    	Boolean bfound = false;

	    try 
	    {
			ZipFile zf = new ZipFile(sZipfile);
			ZipEntry entry = zf.getEntry(sFile);
			if (entry != null) 
			{	
				bfound = true;
			}
			zf.close();
		} 
	    catch (IOException e) {}
	    
		return bfound;
    }
    
    /**
     * Checks whether a file is in a zip.
     *
     * @param sZipfile the zip file
     * @param sFile the entry name
     * @return true, if found
     */
    public static Boolean isFileInZipOld(String sZipfile, String sFile) 
    {
    	// Same check, made by scanning the zip stream entry by entry.
    	String outFilename = ""; //$NON-NLS-1$
    	Boolean bfound = false;
	    try 
	    {
			ZipInputStream in = new ZipInputStream(new FileInputStream(sZipfile));

		    ZipEntry entry = in.getNextEntry();
			while (entry != null) 
			{	
				outFilename = entry.getName();
				if (sFile.equals(outFilename)) 
				{
					bfound = true;
					break;
				}
				entry = in.getNextEntry();
			}
			in.close();
		} 
	    catch (IOException e) {}
	    
		return bfound;
    }


	/**
	 * Insert new cell.
	 *
	 * @param sparentfile the sparentfile
	 * @param sectionfile the sectionfile
	 */
	public void insertNewCell(String sparentfile, String sectionfile) 
	{
		// Adds a section cell to the graph and saves it. setSelectionLastFile(false) first reloads
		// the graph of the last selected section without its background. The new cell is labelled
		// with sectionfile, the label that connectFloorPlan and deleteSection later use as the
		// section's .bfp name, and is placed as a 100 by 100 box at (100, 100). The graph is then
		// written to the parent floor's .xml in the temp project path and put into the project.
		setSelectionLastFile(false);
		File fParent = new File (sparentfile);
		String sParentname = fParent.getName();
		String sxmlfile = sParentname.replace(".bfp", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		String stempPath = getFileInZip(currentProject, sxmlfile); 
		stempPath.equals("");
	    DefaultGraphCell[] cells = new DefaultGraphCell[1];
	    cells[0] = new DefaultGraphCell(new String(sectionfile));
	    GraphConstants.setBounds(cells[0].getAttributes(),
	            new Rectangle2D.Double(100, 100, 100, 100));
	    GraphConstants.setOpaque(cells[0].getAttributes(), false);
	    GraphConstants.setBorder(cells[0].getAttributes(),
	            new CompoundBorder(new LineBorder(Color.WHITE, 2),
	                    new LineBorder(Color.ORANGE, 25)));
	    pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells (false);
		pgraph.getGraphLayoutCache().setSelectsAllInsertedCells (false);
	    pgraph.getGraphLayoutCache().insert(cells);
		stempPath = Main.getTempProjectPath()+sxmlfile;
		serializeZip(stempPath);
	}

	
	/**
	 * Serialize graph into project - zip file.
	 *
	 * @param stempPath the stemp path
	 */
	public void serializeZip(String stempPath)
        {
	  	// Encodes pgraph to stempPath, replaces the same-named entry in currentProject, then
	  	// deletes the temp file. The background is swapped for BLANK_IMAGE while encoding so the
	  	// shown image is not written into the XML, and restored afterwards.
	  	ImageIcon oldbackground = pgraph.getBackgroundImage();
	  	pgraph.setBackgroundImage(BLANK_IMAGE);
	  	pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells (false);
	  	pgraph.getGraphLayoutCache().setSelectsAllInsertedCells (false);
	  	savexml(stempPath);
	  	pgraph.setBackgroundImage(oldbackground);
	  
		String[] filestoadd = {stempPath};
		addToProject(filestoadd);
		
		File fDelete = new File(stempPath);
		fDelete.delete();
  }

	/**
	 * Delete section.
	 */
	private void deleteSection() 
	{
		// After the access check, deletes the selected leaf below project level, or removes a
		// selected project from the list. For a leaf the user confirms, the node leaves the tree
		// and the .bfp, .xml and .ofl entries of that name are removed from currentProject. A
		// floor with sections under it has children and is left alone.
		if (Main.validateAccess.userAction(3))
		{
			DefaultMutableTreeNode nodetoremove = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		    if (nodetoremove == null) 
		    {
		        // Nothing is selected. 
		    	currentTreeSelection = "";
		        return;
		    }
		    TreePath currentSelection = tree.getSelectionPath();
	        if (currentSelection != null) 
	        {
	            int cnt = currentSelection.getPathCount();
	            if (nodetoremove.getChildCount() <= 0 && cnt != 2)
	            {
	                MutableTreeNode parent = (MutableTreeNode) (nodetoremove.getParent());
	                if (parent != null) 
	                {
	                    String sDeletebfp = nodetoremove.toString();
	                    String sDeletexml = sDeletebfp.replace(".bfp", ".xml");  //$NON-NLS-1$//$NON-NLS-2$
	                    String sDeleteofl = sDeletebfp.replace(".bfp", ".ofl");  //$NON-NLS-1$//$NON-NLS-2$
	                    String sParent = sectionParent(sDeletebfp);
	                    int nans1 = JOptionPane.showConfirmDialog(this,
	            				"Do you want to delete " + sDeletebfp + " from project?",
	            				"Section Delete",
	            				JOptionPane.YES_NO_OPTION);
		                if (nans1 == JOptionPane.YES_OPTION)
		                {
		                	this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		                
		                	treeModel.removeNodeFromParent(nodetoremove);
		                    String[] filestoadd = {sDeletebfp, sDeletexml, sDeleteofl};
		                    try {
								removeFilesFromExistingZip(new File(currentProject), filestoadd);
							} 
		                    catch (IOException e1) 
		                    {
								e1.printStackTrace();
							}
		                    // A deleted section also loses its cell on the parent floor: the floor
		                    // becomes the last section and is reloaded, and cells whose label
		                    // equals the deleted .bfp name are removed, a change the model
		                    // listener then saves like any other edit. A deleted floor just clears
		                    // the selection.
		                    if (!sParent.equals("")) 
		                    {
		                		currentTreeSelection = sParent;
		                		Main.getProperties().setLastSection(sParent);
		    					Main.saveProperties();
		    					setSelectionLastFile(true);

		                		Object[] cells = pgraph.getGraphLayoutCache().getCells(true, true, true, true);
	        					for (Object cell : cells) 
	        					{
	        						DefaultGraphCell dgc = (DefaultGraphCell)cell;
	        						dgc.removeAllChildren();
	        						if (cell.toString().equals(sDeletebfp)) 
	        						{
	        							pgraph.getSelectionModel().removeSelectionCell(cell);
	        							pgraph.getGraphLayoutCache().remove(new Object[] { cell });
	        						}
	        					}	        					
		                    }
		                    else
		                    {
		                		currentTreeSelection = "";
		    					setSelectionLastFile(true);
		                    }
		                    this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		                    return;
		                }
	                }
	            } 
	            else if (cnt == 2)
	            {
					// A project node is only taken off the projects list and out of the tree; its
					// zip file on disk is kept.
					DefaultMutableTreeNode prjnode = (DefaultMutableTreeNode)(currentSelection.getPathComponent(1));
			    	String sprjtodelete = "" + prjnode; //$NON-NLS-1$
					String sProjectsList = Main.getProperties().getProjectsFile();
					List<String> prjlist = (List<String>) readObject(sProjectsList);
					if (prjlist != null)
					{
						for (int i = 0; i < prjlist.size(); i++)
						{
							if (prjlist.get(i).equals(sprjtodelete))
							{
								prjlist.remove(i);
								treeModel.removeNodeFromParent(prjnode);
								break;
							}
						}
						writeObject(prjlist, sProjectsList);
					}
	            }
	        }
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
					"Making changes to project file not allowed for " +  //$NON-NLS-1$
					Main.validateAccess.getLevelString() +" user",  //$NON-NLS-1$
					"Warning",  //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Change button_ action performed.
	 *
	 * @param e the e
	 */
	protected void changeButton_ActionPerformed(ActionEvent e) 
	{
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (Main.validateAccess.userAction(3))
		{
			// changeSection works on currentTreeSelection and ignores anything that is not a .bfp
			// name.
			changeSection(currentTreeSelection);
		}
		else
		{
			JOptionPane.showMessageDialog(ProjectFrame.this,
					"Making changes to project file not allowed for " +  //$NON-NLS-1$
					Main.validateAccess.getLevelString() +" user",  //$NON-NLS-1$
					"Warning",  //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
		}
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Delete button_ action performed.
	 *
	 * @param e the e
	 */
	protected void deleteButton_ActionPerformed(ActionEvent e) 
	{
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		deleteSection();
		
		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Sets the current project.
	 *
	 * @param sLastSelected the new current project
	 */
	public void setCurrentProject(String sLastSelected, boolean bconnect) 
	{
		// Hands a section to the project handler, reading its GraphChanges and background image
		// from the temp project path where connectFloorPlan extracted them. A missing or
		// unreadable image gives BLANK_IMAGE; an empty name or an unreadable .bfp does nothing.
		// The section name is set on the GraphChanges before it is passed on with the connect
		// flag.
		GraphChanges frameChangesRead = null;
		ImageIcon background = null;
		String sPath = Main.getTempProjectPath();
    	String sProjectFile = sPath + sLastSelected;
    	if (!sLastSelected.equals("")) //$NON-NLS-1$
		{
			frameChangesRead = (GraphChanges)readObject(sProjectFile);
		}
		
		if (frameChangesRead != null)
		{
			String sImagePath = frameChangesRead.getImagepath();
			if (!sImagePath.equals("")) //$NON-NLS-1$
			{
			    try 
			    {
					File f = new File(sPath + sImagePath);
			        background = new ImageIcon(ImageIO.read(f));
			    }
			    catch (IOException e) 
			    {
			    	background = BLANK_IMAGE;
			    }
			}
			else
			{
				background = BLANK_IMAGE;
			}
	
			frameChangesRead.setSectionName(sLastSelected);
			Main.getProjectHandler().setProject(sProjectFile, frameChangesRead, background, bconnect);
		}
	}
}
