package za.co.tellalix.bacs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static za.co.tellalix.bacs.ClientDriver.answer;
import static za.co.tellalix.bacs.ClientDriver.click;
import static za.co.tellalix.bacs.ClientDriver.find;
import static za.co.tellalix.bacs.ClientDriver.get;
import static za.co.tellalix.bacs.ClientDriver.model;
import static za.co.tellalix.bacs.ClientDriver.onEdt;
import static za.co.tellalix.bacs.ClientDriver.state;
import static za.co.tellalix.bacs.ClientDriver.waitFor;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import za.co.tellalix.bacs.gui.ConnectUSBPanel;
import za.co.tellalix.bacs.gui.TerminalFrame;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.hw.usb.LhaVirtualComPort;
import za.co.tellalix.flash.ProgramWizrard;
import za.co.tellalix.stubs.mcu.McuSerialStandIn;

/**
 * The client on Linux over USB (C5, C26) and its terminal (C45), against the controller stand-in
 * McuSerialStandIn on two pseudo-terminals (bridge and console, made by socat) in front of the
 * simulator. The client finds the bridge with the HAL stand-in scripts of stubs/bin (the pom puts
 * them on the PATH) and lists the ports through RXTX, told of them by gnu.io.rxtx.SerialPorts.
 * The tests run in name order on one connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsbJobsTest {

	private static final String SERIAL = "10000001";
	private static Process sim;
	private static McuSerialStandIn standIn;
	private static Frame frame;

	@BeforeClass
	public static void start() throws Exception {
		File home = ClientDriver.newHome();
		int simPort;
		try (ServerSocket s = new ServerSocket(0)) {
			simPort = s.getLocalPort();
		}
		File simLog = new File(home, "sim.log");
		sim = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), "za.co.tellalix.bacs.MainSimulator", String.valueOf(simPort))
				.redirectErrorStream(true).redirectOutput(simLog).start();
		waitFor(60, () -> new String(Files.readAllBytes(simLog.toPath())).contains("port: " + simPort));
		standIn = new McuSerialStandIn(SERIAL, simPort, new File(home, "dev"), McuSerialStandIn.defaultHalDevices());
		standIn.start();
		System.setProperty("gnu.io.rxtx.SerialPorts", standIn.getSerialPorts());
		frame = ClientDriver.start("sysout");
		Main.getProperties().setAutoSync(false);
	}

	@AfterClass
	public static void stop() {
		if (standIn != null)
			standIn.stop();
		if (sim != null)
			sim.destroy();
	}

	/** C5: a serial number HAL does not list is reported; the stand-in's connects, its nodes appear and Sync reaches synced. */
	@Test
	public void a_C5_connectOverUsb() throws Exception {
		onEdt(() -> { frame.connectButton_actionPerformed(null); return null; });
		ConnectUSBPanel usb = onEdt(() -> find(frame, ConnectUSBPanel.class, p -> true));
		onEdt(() -> { usb.txtSerialNo.setText("99999999"); return null; });
		click(usb.btnConnect);
		assertEquals("No serial number or port found.", answer(0, null));
		assertTrue(model().getMasterControllers().isEmpty());

		onEdt(() -> { usb.txtSerialNo.setText(SERIAL); return null; });
		click(usb.btnConnect);
		waitFor(60, () -> model().getAllNodes().size() == 60);
		waitFor(120, () -> state() == MasterController.STATE_UNSYNCED);
		assertEquals(standIn.getLinkPort().getPath(), model().getCurrentMasterController().getAddress());
		assertEquals(SERIAL, ClientDriver.savedProperties().getProperty("serialNo"));

		onEdt(() -> { frame.sycncButton_actionPerformed(null); return null; });
		waitFor(300, () -> state() == MasterController.STATE_SYNCED);
		assertEquals(0, standIn.getCrcErrors());
	}

	/** Asking the USB connector whether it is connected keeps the controller's answers flowing to the model: a basic sync still ends. */
	@Test
	public void a_C5_isConnectedKeepsMessages() throws Exception {
		assertTrue(model().getCurrentMasterController().getConnector().isConnected());
		ClientDriver.waitSyncObserversDone();
		onEdt(() -> { frame.startBasicSync(); return null; });
		waitFor(60, () -> state() == MasterController.STATE_UNSYNCED);
	}

	/** C26 over USB: the boot-loader messages go out live through the bridge and the progress runs to Done. */
	@Test
	public void b_C26_flashOverUsb() throws Exception {
		File fw = ClientDriver.tiTxt(ClientDriver.home, "0A");
		List<String> boot = flash(fw, 0);
		// the stop command, then 3 start messages and 9 per block of 64 bytes, on the bridge
		assertTrue(standIn.getFramesReceived().contains("f000 00 00ff 05 8c00008c73000000"));
		assertEquals(21, boot.size());
		assertEquals("f000 00 30a0 03 01c0000000000000", boot.get(3));
	}

	/** C26 over USB with 80 bytes of code, so the last block is padded: Done comes only once both blocks are out. */
	@Test
	public void b_C26_flashOverUsbPaddedBlock() throws Exception {
		File fw = ClientDriver.tiTxt(ClientDriver.home, "0A");
		List<String> lines = Files.readAllLines(fw.toPath());
		Files.write(fw.toPath(), (String.join("\n", lines.subList(0, 6)) + "\nq\n").getBytes(StandardCharsets.US_ASCII));
		assertEquals(21, flash(fw, standIn.getFramesReceived().size()).size());
	}

	/** Flashes fw on channel 1 to Done; returns the boot-loader frames the bridge got from frame number from on. */
	private static List<String> flash(File fw, int from) throws Exception {
		onEdt(() -> { frame.updateFlashMenuItem_actionPerformed(null); return null; });
		ProgramWizrard w = waitFor(() -> {
			for (Window x : Window.getWindows())
				if (x instanceof ProgramWizrard && x.isShowing())
					return (ProgramWizrard) x;
			return null;
		});
		onEdt(() -> {
			((JTextField) get(w, "fileTextField")).setText(fw.getPath());
			((JComboBox<?>) get(w, "comboBox")).setSelectedIndex(3);
			((AbstractButton) get(w, "loadButton")).doClick();
			assertTrue("USB flashes its one channel", ((AbstractButton) get(w, "ch1CheckBox")).isSelected());
			((AbstractButton) get(w, "updateButton")).doClick();
			return null;
		});
		AbstractButton done = (AbstractButton) get(w, "cancelButton");
		waitFor(120, () -> "Done".equals(done.getText()));
		List<String> frames = standIn.getFramesReceived();
		List<String> boot = new ArrayList<>();
		for (String f : frames.subList(from, frames.size()))
			if (f.startsWith("f000 00 30a0 "))
				boot.add(f);
		onEdt(() -> { done.doClick(); return null; });
		return boot;
	}

	/** C45: Window > Terminal lists both ports; on the console it shows show_config and the set commands' answers, sends a file and captures it all. */
	@Test
	public void c_C45_terminal() throws Exception {
		javax.swing.JMenuItem terminal = ClientDriver.menu(frame, "Window", "Terminal");
		onEdt(() -> { terminal.doClick(); return null; });
		TerminalFrame t = waitFor(() -> find(frame, TerminalFrame.class, TerminalFrame::isShowing));
		JComboBox<?> ports = (JComboBox<?>) get(t, "portsCB");
		LhaVirtualComPort console = onEdt(() -> {
			List<String> names = new ArrayList<>();
			LhaVirtualComPort c = null;
			for (int i = 0; i < ports.getItemCount(); i++) {
				LhaVirtualComPort p = (LhaVirtualComPort) ports.getItemAt(i);
				names.add(p.getPortName());
				if (p.getPortName().equals(standIn.getConsolePort().getPath()))
					c = p;
			}
			assertTrue(names.toString(), names.contains(standIn.getLinkPort().getPath()));
			return c;
		});
		JTextArea text = onEdt(() -> find(t, JTextArea.class, a -> true));
		onEdt(() -> {
			ports.setSelectedItem(console);
			button(t, "Connect").doClick();
			return null;
		});
		assertEquals("Disconnect", onEdt(() -> ((AbstractButton) get(t, "connectButton")).getText()));

		onEdt(() -> { button(t, "show_config").doClick(); return null; });
		waitFor(() -> text.getText().contains("IP address  : 10.1.1.10"));
		onEdt(() -> {
			((JTextField) get(t, "iptextField")).setText("10.1.1.20");
			button(t, "set_ip_add").doClick();
			((JTextField) get(t, "masktextField")).setText("255.255.0.0");
			button(t, "set_ip_mask").doClick();
			return null;
		});
		waitFor(() -> text.getText().contains("IP address 10.1.1.20 mask 255.255.0.0"));
		assertTrue(text.getText().contains("IP address set to 10.1.1.20\r\nnet> save\r\nConfiguration saved"));

		File script = new File(ClientDriver.home, "console.txt");
		Files.write(script.toPath(), "up\n1\nset_ip_add 10.1.1.30\nshow_config\n".getBytes(StandardCharsets.US_ASCII));
		onEdt(() -> { button(t, "Send File").doClick(); return null; });
		JFileChooser chooser = shownChooser();
		onEdt(() -> {
			chooser.setSelectedFile(script);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> text.getText().contains("IP address  : 10.1.1.30\r\nIP mask     : 255.255.0.0"));
		assertEquals("10.1.1.20", standIn.getSavedIp());

		File[] caps = ClientDriver.home.listFiles((d, n) -> n.startsWith("cap") && n.endsWith(".txt"));
		assertEquals(1, caps.length);
		String cap = waitFor(() -> {
			String s = new String(Files.readAllBytes(caps[0].toPath()), StandardCharsets.US_ASCII);
			return s.contains("IP address  : 10.1.1.30") ? s : null;
		});
		assertTrue(cap, cap.matches("(?s).*\\d\\d_\\d+_\\d{4}_\\d\\d:\\d\\d:\\d\\d IP address set to 10\\.1\\.1\\.20\r\n.*"));
	}

	/** C45: an address of five parts is refused, and the console keeps its saved address. */
	@Test
	public void d_C45_fivePartAddressRefused() throws Exception {
		TerminalFrame t = onEdt(() -> find(frame, TerminalFrame.class, TerminalFrame::isShowing));
		onEdt(() -> { ((JTextField) get(t, "iptextField")).setText("10.1.1.40.5"); return null; });
		SwingUtilities.invokeLater(() -> button(t, "set_ip_add").doClick());
		assertEquals("Invalid Ip address", answer(0, null));
		assertEquals("10.1.1.20", standIn.getSavedIp());
	}

	/** C45: Send File's chooser is shown by the event thread, which waits in it. */
	@Test
	public void d_C45_sendFileChooserOnEventThread() throws Exception {
		TerminalFrame t = onEdt(() -> find(frame, TerminalFrame.class, TerminalFrame::isShowing));
		onEdt(() -> { button(t, "Send File").doClick(); return null; });
		JFileChooser chooser = shownChooser();
		boolean inChooser = onEdt(() -> Arrays.stream(Thread.currentThread().getStackTrace())
				.anyMatch(f -> f.getMethodName().equals("showOpenDialog")));
		onEdt(() -> { chooser.cancelSelection(); return null; });
		assertTrue(inChooser);
	}

	private static JFileChooser shownChooser() throws Exception {
		return waitFor(() -> {
			for (Window x : Window.getWindows())
				if (x.isShowing() && find(x, JFileChooser.class, c -> true) != null)
					return find(x, JFileChooser.class, c -> true);
			return null;
		});
	}

	private static AbstractButton button(TerminalFrame t, String text) {
		return find(t, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
