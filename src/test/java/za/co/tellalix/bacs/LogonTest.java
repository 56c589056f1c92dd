/*
 * Creates a home whose properties hold the encrypted passwords of three levels, lastuser 2 and
 * hidden projects, then starts the client and logs on through the Access Control dialog. A wrong
 * password must bring up the refusal message while the dialog stays open. The right password
 * disposes the dialog and sets Main.validateAccess to the chosen level. The dialog is then rebuilt
 * for the two other levels, and each is refused once with the other's password. Finally the rights
 * of the Installer and BAdministrator levels are checked directly.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.*;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import za.co.tellalix.bacs.gui.LogonDialog;

/**
 * C2: with the level passwords set, the client (started with "sysout" and hideprojects) asks for
 * a logon; a wrong password is refused, the right one opens the program at the chosen level, and
 * each level holds its rights.
 */
public class LogonTest {

	/**
	 * The level constant is used as the combo box index, so the combo's order must match the
	 * AccessControl level numbers.
	 */
	private static void logon(JDialog dlg, int level, String password) throws Exception {
		onEdt(() -> {
			find(dlg, JComboBox.class, c -> true).setSelectedIndex(level);
			find(dlg, JPasswordField.class, c -> true).setText(password);
			return null;
		});
		click(find(dlg, JButton.class, b -> "OK".equals(b.getText())));
	}

	@Test
	public void logsOnAtEachLevelWithItsRights() throws Exception {
		newHome("level1=" + AccessControl.encrypt("inst"), "level2=" + AccessControl.encrypt("badm"),
				"level3=" + AccessControl.encrypt("view"), "lastuser=2", "hideprojects=true");
		Frame frame = start("sysout");
		JDialog dlg = dialog("Access Control");
		// With hideprojects set, the project frame is not visible while the logon dialog waits.
		assertFalse(projectFrame().isVisible());

		logon(dlg, AccessControl.Viewer, "wrong");
		assertEquals("Invalid password. Try again.", answer(JOptionPane.OK_OPTION, null));
		assertTrue(onEdt(dlg::isShowing));
		logon(dlg, AccessControl.Viewer, "view");
		// The dialog is disposed only after an accepted password; waitFor polls until it is no
		// longer displayable.
		waitFor(() -> !dlg.isDisplayable());
		assertEquals(AccessControl.Viewer, Main.validateAccess.getLevel());
		assertNull(menu(frame, "Settings", "Properties"));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_EDIT));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_RESET));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_SPCHANGE));
		assertTrue(Main.validateAccess.userAction(AccessControl.ALLOW_SYNC));
		assertEquals("2", savedProperties().getProperty("lastuser"));

		// the logon dialog again, as Main builds it, for the two other levels
		LogonDialog[] again = new LogonDialog[1];
		// Each level is first tried with the other level's password (Installer with "badm",
		// BAdministrator with "inst"), so a password that is valid for another level must still be
		// refused.
		for (int level : new int[] { AccessControl.BAdministrator, AccessControl.Installer }) {
			// Built and shown on the EDT without waiting, since setVisible may not return until
			// the dialog closes; the test thread then finds it by title.
			SwingUtilities.invokeLater(() -> {
				again[0] = new LogonDialog(frame);
				again[0].setVisible(true);
			});
			JDialog d = dialog("Access Control");
			logon(d, level, level == AccessControl.Installer ? "badm" : "inst");
			assertEquals("Invalid password. Try again.", answer(JOptionPane.OK_OPTION, null));
			logon(d, level, level == AccessControl.Installer ? "inst" : "badm");
			waitFor(() -> !d.isDisplayable());
			assertEquals(level, Main.validateAccess.getLevel());
		}
		// Installer: every right
		for (int right = AccessControl.ALLOW_RESET; right <= AccessControl.ALLOW_PROPERTIES; right++) {
			assertTrue("right " + right, Main.validateAccess.userAction(right));
		}
		// setLevel switches level without a logon, because the loop above ended at Installer.
		Main.validateAccess.setLevel(AccessControl.BAdministrator);
		assertTrue(Main.validateAccess.userAction(AccessControl.ALLOW_SPCHANGE));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_SAVE));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_EDIT));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_SPMINMAXCHANGE));
		assertFalse(Main.validateAccess.userAction(AccessControl.ALLOW_PROPERTIES));
	}
}
