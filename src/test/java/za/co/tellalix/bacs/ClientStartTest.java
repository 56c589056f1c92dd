/*
 * Starts the client once on an empty home and checks one item in each of four menus. It then waits
 * for the project window and reads the console log file for both the start-up record and a line
 * printed by the test itself.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * C1: a new user starts the client on a fresh home folder, without "sysout": the main window
 * opens with its menus, the project window shows (no hideprojects), and the console output goes
 * to ~/bacslog.0 through BacsFormatter.
 */
public class ClientStartTest {

	@Test
	public void startsMainAndProjectWindowAndLogsConsole() throws Exception {
		newHome();
		Frame frame = start();
		assertNotNull(menu(frame, "File", "Exit"));
		assertNotNull(menu(frame, "Settings", "Properties"));
		assertNotNull(menu(frame, "Window", "Network view"));
		assertNotNull(menu(frame, "Help", "About"));
		waitFor(() -> projectFrame() != null && projectFrame().isShowing());
		// Printed after start, so it can reach the log only through the redirected standard
		// output.
		System.out.println("console line for the log");
		String log = new String(Files.readAllBytes(new File(home, "bacslog.0").toPath()));
		assertTrue(log, log.contains("StartUp"));
		assertTrue(log, log.contains("{STDOUT}") && log.contains("console line for the log"));
	}
}
