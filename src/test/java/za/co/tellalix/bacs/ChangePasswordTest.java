/*
 * Logs on at the installer level through the start-up dialog, then drives the Change password
 * dialog three times. Each attempt goes through one helper that fills the dialog's three password
 * fields and returns the refusal message, if there is one. The saved properties are checked after
 * each attempt. Finally the stored password is reloaded through Main, as a fresh start would do.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.Test;

/**
 * C3: File › Change password refuses a wrong old password and a verify that differs; the right
 * change is stored in bacs.properties and is the password of the next start.
 */
public class ChangePasswordTest {

	private static String change(Frame frame, String old, String nw, String verify) throws Exception {
		click(menu(frame, "File", "Change password..."));
		JDialog dlg = dialog("Replace");
		onEdt(() -> {
			List<JPasswordField> fields = new ArrayList<JPasswordField>();
			for (java.awt.Component c : dlg.getContentPane().getComponents()) {
				if (c instanceof JPasswordField) {
					fields.add((JPasswordField) c);
				}
			}
			// The fields are taken in content-pane order as old, new and verify; with fewer than
			// three this throws.
			fields.get(0).setText(old);
			fields.get(1).setText(nw);
			fields.get(2).setText(verify);
			return null;
		});
		click(find(dlg, JButton.class, b -> "OK".equals(b.getText())));
		// Either the dialog closes, meaning the change was accepted, or a message pane appears,
		// meaning it was refused.
		waitFor(() -> !dlg.isDisplayable() || paneShowing());
		// Returns the pane's message after pressing OK; returns null when no pane shows, which
		// means the change was accepted.
		return onEdt(ChangePasswordTest::paneShowing) ? answer(JOptionPane.OK_OPTION, null) : null;
	}

	private static boolean paneShowing() {
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w.isShowing() && find(w, JOptionPane.class, p -> true) != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void changesTheInstallerPassword() throws Exception {
		// level1 holds the encrypted installer password 'inst', which the logon below types in.
		newHome("level1=" + AccessControl.encrypt("inst"), "lastuser=0");
		Frame frame = start();
		JDialog logon = dialog("Access Control");
		onEdt(() -> {
			find(logon, JPasswordField.class, c -> true).setText("inst");
			return null;
		});
		click(find(logon, JButton.class, b -> "OK".equals(b.getText())));
		waitFor(() -> !logon.isDisplayable());

		assertEquals("Incorrect old password.", change(frame, "bad", "new1", "new1"));
		assertEquals("Verify new password not the same.", change(frame, "inst", "new1", "new2"));
		// Both refusals left the stored value untouched.
		assertEquals(AccessControl.encrypt("inst"), savedProperties().getProperty("level1"));
		assertEquals(null, change(frame, "inst", "new1", "new1"));
		assertEquals(AccessControl.encrypt("new1"), savedProperties().getProperty("level1"));

		// the next start reads the stored password
		Main.setProperties();
		Main.setAccessControl();
		Main.validateAccess.setLevel(AccessControl.Installer);
		assertFalse(Main.validateAccess.isPasswordBlank());
		assertTrue(Main.validateAccess.isPasswordCorrect("new1"));
		assertFalse(Main.validateAccess.isPasswordCorrect("inst"));
	}
}
