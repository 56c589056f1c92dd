/*
 * Drives one client, started once in a fresh home with autosync off, through the Help menu. It
 * covers the help window opened from the menu, from F1 and from the graph popup, the About
 * dialog's licence text, and opening the log and saving the logs to a zip. All tests share the
 * static frame. helpShownAndClose scans all windows for the titled help frame, reads the current
 * page id from its JHelp model and hides the window, so each later check needs a fresh showing.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.help.JHelp;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import org.jgraph.JGraph;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C43 help window, C44 About, C36 open and save the log files, on one started client.
 */
public class HelpAboutLogTest {

	private static Frame frame;

	@BeforeClass
	public static void startClient() throws Exception {
		newHome("autosync=false");
		frame = start();
	}

	/** The showing help window's page id, then hides the window; null when none shows. */
	private static String helpShownAndClose() throws Exception {
		// Each pass scans every window for a showing frame with the help title; when none is
		// found, the pass returns null.
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && w.isShowing() && "BACS Client Help".equals(((JFrame) w).getTitle())) {
					String id = find(w, JHelp.class, h -> true).getModel().getCurrentID().id;
					// Hiding the window rather than leaving it up means the next check only
					// matches once help is shown again.
					w.setVisible(false);
					return id;
				}
			}
			return null;
		});
	}

	@Test
	public void helpMenuF1AndGraphPopupOpenTheHelpWindow() throws Exception {
		// the item has no help id of its own, so it opens on the page of its menu
		click(menu(frame, "Help", "Help contents"));
		assertEquals("menus.help", helpShownAndClose());

		onEdt(() -> {
			// Calls the action bound to F1 in the root pane directly on the EDT, so no real key
			// event is needed.
			frame.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0))
					.actionPerformed(new ActionEvent(frame.getRootPane(), ActionEvent.ACTION_PERFORMED, "F1"));
			return null;
		});
		// F1 opens the page of the focused component, or the top page
		assertTrue(helpShownAndClose() != null);

		// the graph's popup trigger; again while the popup is not up (window events may close it)
		JGraph graph = onEdt(() -> find(frame, JGraph.class, g -> g.isShowing()));
		JMenuItem help = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JPopupMenu p = find(w, JPopupMenu.class, x -> x.isShowing());
				if (p != null) {
					return find(p, JMenuItem.class, m -> "Help".equals(m.getText()));
				}
			}
			// A right-button press at (20, 20) with the popup-trigger flag set. It is sent on
			// every pass that finds no showing popup, so a popup that was closed is raised again.
			graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		click(help);
		assertEquals("views.networkframe", helpShownAndClose());
	}

	@Test
	public void aboutShowsTheLicence() throws Exception {
		// The expected text comes from the licence.txt resource beside Frame's class, read as a
		// file. It is trimmed so leading and trailing whitespace does not affect the contains
		// check.
		String licence = new String(Files.readAllBytes(new File(Frame.class.getResource("licence.txt").toURI()).toPath()));
		click(menu(frame, "Help", "About"));
		JDialog about = dialog("About");
		JTextPane text = waitFor(() -> find(about, JTextPane.class, t -> t.getText().contains(licence.trim())));
		assertTrue(text.isShowing());
	}

	@Test
	public void opensAndSavesTheLogs() throws Exception {
		click(menu(frame, "Help", "Open log file..."));
		JInternalFrame view = waitFor(() -> find(frame, JInternalFrame.class, f -> f.isShowing() && "Log File View".equals(f.getTitle())));
		// Only the first line of bacslog.0 on disk has to appear in the view's text area.
		String log = new String(Files.readAllBytes(new File(home, "bacslog.0").toPath()));
		assertTrue(onEdt(() -> find(view, JTextArea.class, a -> true).getText()).contains(log.substring(0, log.indexOf('\n'))));

		click(menu(frame, "Help", "Save log file..."));
		JFileChooser chooser = waitFor(() -> find(showing("Save log files to zip:"), JFileChooser.class, c -> true));
		File zip = new File(home, "logs.zip");
		onEdt(() -> {
			// The name is given without an extension, yet the poll below waits for logs.zip, so
			// the save must add the extension.
			chooser.setSelectedFile(new File(home, "logs"));
			chooser.approveSelection();
			return null;
		});
		// Polls until the zip exists, then sorts the entry names so the comparison does not depend
		// on the order they were written.
		List<String> names = waitFor(() -> {
			if (!zip.exists()) {
				return null;
			}
			List<String> l = new ArrayList<String>();
			try (ZipFile z = new ZipFile(zip)) {
				z.stream().forEach(e -> l.add(e.getName()));
			}
			Collections.sort(l);
			return l;
		});
		assertEquals("[bacs.properties, bacslog.0, reset.log]", names.toString());
	}
}
