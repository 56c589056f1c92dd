/*
 * Walks every check box in ITEMS once, recording the flipped value it expects before each click
 * and waiting until bacs.properties holds that value, so each item is saved before the next is
 * touched. It then reloads the properties, builds a second Frame from them and checks that every
 * item shows the value that was saved.
 */
package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static za.co.tellalix.bacs.ClientDriver.*;

import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * C42: each item of Settings › Properties, Settings › Advanced and the two File check boxes
 * changes its setting, which is saved to bacs.properties and holds in a frame built after a
 * restart. The items that offer to quit are answered No; global server IP asks for an address.
 */
public class SettingsTest {

	// menu path, property key
	private static final String[][] ITEMS = {
			{ "Settings", "Properties", "Offline projects", "offlineprj" },
			{ "Settings", "Properties", "Split projects", "splitprj" },
			{ "Settings", "Properties", "Auto sync", "autosync" },
			{ "Settings", "Properties", "Basic sync", "basicsync" },
			{ "Settings", "Properties", "Use projects", "useprojects" },
			{ "Settings", "Properties", "Use project channels", "useprojectchannels" },
			{ "Settings", "Properties", "Enable global Server IP", "useglobalserverip" },
			{ "Settings", "Advanced", "Diffuser setup", "diffsetup" },
			{ "Settings", "Advanced", "Show motor fault/over current", "showmfoc" },
			{ "Settings", "Advanced", "Show disabled sensors", "showdisabledsensor" },
			{ "Settings", "Advanced", "Device names in other languages (UTF-8)", "useutf8encoding" },
			{ "Settings", "Advanced", "External sense loop number", "externalsenseloop" },
			{ "File", null, "Show all comm ports", "allcomm" },
			{ "File", null, "Log special temperatures", "logspecialtemp" } };

	/**
	 * A null second entry means the item sits directly under its top menu, so menu gets two names
	 * instead of three; the cast holds only because every row of ITEMS names a check box item.
	 */
	private static JCheckBoxMenuItem item(Frame f, String[] it) throws Exception {
		return (JCheckBoxMenuItem) (it[1] == null ? menu(f, it[0], it[2]) : menu(f, it[0], it[1], it[2]));
	}

	@Test
	public void savesEachSettingAndHoldsItAfterRestart() throws Exception {
		newHome("showadvancedproperties=true");
		Frame frame = start();
		Properties expected = new Properties();
		for (String[] it : ITEMS) {
			// The state is read on the event thread before the click and negated, so an unselected
			// item expects "true"; it is kept as text because the saved properties are compared as
			// strings.
			String value = "" + !onEdt(item(frame, it)::isSelected);
			expected.setProperty(it[3], value);
			click(item(frame, it));
			// Only these four items open a dialog here, and each is answered right after its
			// click; the prompt's text is asserted as well.
			if (it[3].equals("useglobalserverip")) {
				assertEquals("Enter global server IP address:", answer(JOptionPane.OK_OPTION, "127.0.0.1"));
			} else if (it[3].equals("offlineprj") || it[3].equals("splitprj") || it[3].equals("externalsenseloop")) {
				answer(JOptionPane.NO_OPTION, null);
			}
			// Polls the saved file rather than the menu state, so the loop moves on only once this
			// key has reached disk.
			waitFor(() -> value.equals(savedProperties().getProperty(it[3])));
		}
		// The address typed at the prompt is saved under its own key, apart from the check box's
		// key.
		assertEquals("127.0.0.1", savedProperties().getProperty("globalserveraddress"));

		// a restart reads the file again and builds the frame from it
		Main.setProperties();
		// The second frame is built on the event thread, like the first.
		Frame restarted = onEdt(Frame::new);
		for (String[] it : ITEMS) {
			// The key is the assertion message, so a failure names the setting that did not hold.
			assertEquals(it[3], Boolean.parseBoolean(expected.getProperty(it[3])), onEdt(item(restarted, it)::isSelected));
		}
	}
}
