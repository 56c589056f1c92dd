/*
 * Runs File › Exit and then a window-closing event on one started client, setting new frame bounds
 * on the EDT before each. It then checks from the saved properties that both paths stored those
 * bounds and ended with status 0. exitsSavingBounds installs a security manager whose exit check
 * throws, so the exit arrives as a SecurityException. allowExit removes that manager after each
 * test so the JVM can exit again.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static za.co.tellalix.bacs.ClientDriver.*;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

/**
 * C46: File › Exit and closing the main window save the frame bounds and end the program. The
 * end is caught: System.exit throws here instead of stopping the test JVM.
 */
public class ExitTest {

	@SuppressWarnings("removal")
	private static void exitsSavingBounds(Frame frame, Rectangle bounds, Callable<Object> exit) throws Exception {
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission check passes while the manager is installed;
			// only checkExit refuses.
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			onEdt(() -> {
				frame.setBounds(bounds);
				return exit.call();
			});
			// Reached only when the exit action returns without calling System.exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		Properties p = savedProperties();
		assertEquals(bounds, new Rectangle(Integer.parseInt(p.getProperty("frame.x")), Integer.parseInt(p.getProperty("frame.y")),
				Integer.parseInt(p.getProperty("frame.width")), Integer.parseInt(p.getProperty("frame.hight"))));
		assertEquals("false", p.getProperty("dblogging"));
	}

	@After
	@SuppressWarnings("removal")
	public void allowExit() {
		System.setSecurityManager(null);
	}

	@Test
	public void exitAndCloseSaveTheFrameBounds() throws Exception {
		newHome();
		Frame frame = start();
		JMenuItem exit = menu(frame, "File", "Exit");
		exitsSavingBounds(frame, new Rectangle(33, 44, 500, 400), () -> {
			exit.doClick();
			return null;
		});
		// The second run uses different bounds, so values saved by the first exit cannot satisfy
		// the check.
		exitsSavingBounds(frame, new Rectangle(55, 66, 520, 410), () -> {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}
}
