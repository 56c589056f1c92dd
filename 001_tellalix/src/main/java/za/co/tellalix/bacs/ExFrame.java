/*
 * Builds a window, opened minimized, whose desktop pane holds one LogFrame that receives the
 * network model's messages through its registered listeners.
 */
package za.co.tellalix.bacs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

import za.co.tellalix.bacs.gui.LogFrame;

public class ExFrame extends JFrame{

		
	 private static final long serialVersionUID = -6731096668145309719L;

	public ExFrame(){
		
		setTitle("Extra");
				
		//keep it minimized...
		setState(Frame.ICONIFIED);
		
		// The close button is ignored, so the window stays open until code disposes of it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);		
		setBounds(100, 100, 500, 375);
		
		JDesktopPane desktopPane = new JDesktopPane();		
		getContentPane().add(desktopPane, BorderLayout.CENTER);
		
		final LogFrame logFrame;		
		logFrame = new LogFrame();
		logFrame.setResizable(false);
		logFrame.setVisible(true);
		logFrame.setBounds(0, 0, 452, 281);
		desktopPane.add(logFrame);				
		Main.getNetworkModel().addMessageListeners(logFrame.getMessageEventListeners().iterator());
		try {
			// If maximizing is vetoed, the log frame keeps its 452 by 281 bounds.
			logFrame.setMaximum(true);
		} catch (PropertyVetoException e1) {
		}
				
	}
}
