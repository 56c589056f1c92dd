/*
 * An internal frame that shows a read-only JGraph inside a scroll pane, with mouse-wheel zoom and
 * an optional background picture. The constructor builds an empty graph. setGraph then either
 * swaps in a graph decoded from an XML file or resets to a fresh empty one, applying the same
 * view-only settings each time. The zoom level lives in pScale, which zoomIn and zoomOut share,
 * and it is applied to whichever graph pgraph currently holds, so background and zoom calls always
 * act on the latest graph.
 */
package za.co.tellalix.bacs.gui.sim;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphLayoutCache;

import za.co.tellalix.bacs.graph.MarqueeHandler;
import za.co.tellalix.bacs.gui.JGraphFoldingManager;
import za.co.tellalix.bacs.gui.NetworkViewFrame;

public class SimulatorJpgFrame extends JInternalFrame
{
	private JGraph pgraph;
	private MouseWheelListener mousewheelListener;
	/**
	 * Zoom level in tenths: the scale applied is pScale / 10. zoomIn and zoomOut keep it between 1
	 * and 20, so 0.1x to 2.0x, and the default 10 means 1.0.
	 */
	protected int pScale = 10;
	private JScrollPane scrollPane;
	private JGraphFoldingManager fm;
	/**
	 * Loaded once, when the class loads, from the resource path next to NetworkViewFrame;
	 * clearBackgroundImage uses it to cover any picture set earlier.
	 */
	public static final ImageIcon BLANK_IMAGE = new ImageIcon(NetworkViewFrame.class.getResource("icon/blank.jpg"));
	
    public SimulatorJpgFrame()
    {
    	pgraph =  new JGraph(new DefaultGraphModel(),new GraphLayoutCache());
    	// The background stretches with the graph, cells can be moved but not edited, and inserted
    	// cells are not auto-selected; setGraph repeats these settings for every new graph.
    	pgraph.setBackgroundScaled(true);
    	pgraph.setDoubleBuffered(false);
    	pgraph.setEditable(false);
    	pgraph.setMoveable(true);
		pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells(false);
		pgraph.getGraphLayoutCache().setSelectsAllInsertedCells(false);
    	installListeners();

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		scrollPane.setViewportView(pgraph);

    }

    /**
     * Reads the picture with ImageIO, sets it on the current graph, then deletes the file on disk.
     * If the read throws IOException, the old background stays and the file is not deleted.
     */
    public void setBackgroundImage(String sImagePath)
    {
		try {
	    	File fImage = new File(sImagePath);
	    	ImageIcon bg = new ImageIcon(ImageIO.read(fImage));
	    	pgraph.setBackgroundImage(bg);
	    	fImage.delete();
		 } catch (IOException e) {
		 }
    }
    
    public void clearBackgroundImage()
    {
    	pgraph.setBackgroundImage(BLANK_IMAGE);
    }

    /**
     * On pgraph, a positive wheel rotation zooms out, and zero or negative rotation zooms in, one
     * pScale step per event.
     */
    protected void installListeners()
    {
		mousewheelListener = new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
		    {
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
    }

    
    /**
     * Used by setGraph for a decoded graph: same wheel zoom as installListeners(), plus a new
     * JGraphFoldingManager kept in fm as a mouse listener. It overwrites mousewheelListener, so
     * uninstallListeners removes only the most recent one.
     */
    protected void installListeners(JGraph graph)
    {
    	fm = new JGraphFoldingManager();
		mousewheelListener = new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
		    {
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
		graph.addMouseWheelListener(mousewheelListener);
		graph.addMouseListener(fm);
    }

    protected void uninstallListeners()
    {
    	pgraph.removeMouseWheelListener(mousewheelListener);
    }

    protected void zoomIn()
    {
		// For example, pScale 10 becomes 11 and the scale becomes 1.1. At 20 it stays 20 and 2.0
		// is set again.
		if ( pScale < 20) pScale++;
		double d = pScale;
		d /= 10;
		pgraph.setScale(d);
    }

    protected void zoomOut()
    {
		// At 1 it stays 1, so the smallest scale is 0.1.
		if ( pScale > 1) pScale--;
		double d = pScale;
		d /= 10;
		pgraph.setScale(d);
    }

    protected void zoomNormal()
    {
		// Sets 1.0 without changing pScale, so the next wheel step continues from the earlier
		// pScale value.
		pgraph.setScale(1.0);
    }
    
    public void setGraph(String stempofflinepath)
    {
    	// A non-empty path decodes a graph from that XML file, and an empty string builds a new
    	// empty graph; a null path throws NullPointerException here.
    	if ( ! stempofflinepath.equals("") )
    	{
	        // The parent is taken before removal so the decoded graph can be put in the same
	        // place.
	        Container parent = pgraph.getParent();
	        parent.remove(pgraph);
	        
	 		try
	 		{
	    		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(stempofflinepath)));
	    		// Decoding errors are printed through this listener instead of being thrown, so
	    		// readObject may still return.
	    		decoder.setExceptionListener(new ExceptionListener()
	    		{
	        		public void exceptionThrown(Exception exception)
	        		{
	        			exception.printStackTrace();
	        		}
	        	});
			    
			    // The file's first object must be a JGraph, or the cast throws ClassCastException.
			    JGraph graph = (JGraph) decoder.readObject();
				decoder.close() ;
				
		    	graph.setMarqueeHandler(new MarqueeHandler(graph));
	
		    	// Viewport?
				if (parent instanceof JViewport)
				{
					JViewport viewPort = (JViewport) parent;
					viewPort.setView(graph);
				}
				else
				{
					parent.add(graph);
				}			
				
				// Called before pgraph is reassigned, on the local graph, so the wheel and folding
				// listeners attach to the new graph.
				installListeners(graph);

				// Make sure all tree cells are visible
				// Then collapse
				graph.getGraphLayoutCache().setVisible(graph.getRoots(), true);
				graph.getGraphLayoutCache().collapse(graph.getRoots());
				
				// From here on, zoom, background and uninstall calls act on the decoded graph; the
				// view settings are applied again because the decoded graph carries whatever flags
				// were saved with it.
				pgraph = graph;
		    	pgraph.setBackgroundScaled(true);
		    	pgraph.setDoubleBuffered(false);
		    	pgraph.setEditable(false);
		    	pgraph.setMoveable(true);
				pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells(false);
				pgraph.getGraphLayoutCache().setSelectsAllInsertedCells(false);
				scrollPane.setViewportView(pgraph);
			}
	 		catch (FileNotFoundException e)
	 		{
	 			e.printStackTrace();
	 		}

    	}
    	else
    	{
	    	// Builds the same empty graph as the constructor. installListeners() runs after the
	    	// assignment so the wheel listener lands on this new graph.
	    	pgraph =  new JGraph(new DefaultGraphModel(),new GraphLayoutCache());
	    	pgraph.setBackgroundScaled(true);
	    	pgraph.setDoubleBuffered(false);
	    	pgraph.setEditable(false);
	    	pgraph.setMoveable(true);
			pgraph.getGraphLayoutCache().setSelectsLocalInsertedCells(false);
			pgraph.getGraphLayoutCache().setSelectsAllInsertedCells(false);
			scrollPane.setViewportView(pgraph);
	    	installListeners();
    	}

    }    
}
