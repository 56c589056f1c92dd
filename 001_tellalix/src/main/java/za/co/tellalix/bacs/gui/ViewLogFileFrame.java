/*
 * Internal frame that shows the log file bacslog.0 from the user's home directory in a read-only
 * text area and reloads it once a second while the frame is on screen. A Swing timer calls setFile
 * on the event thread, and the Scroll Lock button stops and restarts that timer so the text holds
 * still for reading.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;

import za.co.tellalix.bacs.Main;

public class ViewLogFileFrame extends JInternalFrame {
	private JToggleButton scrollLockToggleButton;
	private JToolBar toolBar;
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private JPanel panel;
	private Timer updateTimer;

	/**
	 * Create the frame.
	 */
	public ViewLogFileFrame() {
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setTitle("Log File View");
		setPreferredSize( new Dimension(640, 480));
		
		setClosable(true);
		setResizable(true);
		setBounds(100, 100, 500, 375);
		panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);
		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		textArea = new JTextArea(); 
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);
		toolBar = new JToolBar();
		getContentPane().add(toolBar, BorderLayout.NORTH);
		scrollLockToggleButton = new JToggleButton();
		scrollLockToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scrollLockToggleButton_ActionPerformed(e);
			}
		});
		scrollLockToggleButton.setText("Scroll Lock");
		toolBar.add(scrollLockToggleButton);
		updateTimer = new Timer(1000, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reloads are skipped while the frame is hidden, though the timer itself keeps
				// firing.
				if (ViewLogFileFrame.this.isShowing())
					setFile();
			}
		});
		updateTimer.start();
	}

	public void setFile() {
		// Clearing first means a missing file leaves the area empty instead of showing the
		// previous text.
		textArea.setText("");
		File fileExist = new File(System.getProperty("user.home")+Main.getSep()+"bacslog.0");
		if (fileExist.exists())
		{
			try (FileReader reader = new FileReader(fileExist))
			{
				textArea.read(reader, null);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();	
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}
		// Moving the caret to the end scrolls the view to the newest lines; with 500 characters it
		// lands at 499, and Math.max keeps it at 0 for empty text.
		textArea.setCaretPosition(Math.max(0, textArea.getText().length() - 1));
	}

	protected void scrollLockToggleButton_ActionPerformed(ActionEvent e) {
		// Toggles on the timer's own state rather than the button's selected state; the timer
		// starts out running, so the first press stops it.
		if (updateTimer.isRunning())
			updateTimer.stop();
		else
			updateTimer.start();
	}

}
