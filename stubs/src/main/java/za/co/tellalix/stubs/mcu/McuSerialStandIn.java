package za.co.tellalix.stubs.mcu;

/*
 * Stand-in for a master controller (MCU) on USB as the Linux client reaches it: its USB serial
 * bridge (a CP210x port, for 001's RxtxComConnection) and its text console (a second serial port,
 * for the client's terminal, TerminalFrame/ConsoleConnection). Each port is a pseudo-terminal made
 * by socat (`socat pty,... STDIO`, run by this class), named by a link in a folder. It
 * - takes the client's binary frames on the bridge port (fc/loop, type/id, length, data, CRC-16
 *   high byte first, sent in 13-byte blocks), checks their CRC and passes them to the simulator
 *   (MainSimulator) on channel 0, with McuRelayStandIn's relay,
 * - sends the simulator's channel 0 lines to the client as the bridge's text lines
 *   ("FFTI LL DDDD.. CRCC\r", hex, CRC over the binary message),
 * - answers the console's menu commands: up, 1 (network settings: show_config, set_ip_add,
 *   set_ip_mask, save, validate), 4 (system: reset); it echoes what it receives,
 * - lists both ports for the HAL stand-in scripts (stubs/bin/hal-find-by-capability and
 *   hal-get-property) in the file $HAL_DEVICES (default ~/.hal-devices): one line per device,
 *   its udi and its device file; the bridge's udi holds the controller's serial number.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class McuSerialStandIn extends McuRelayStandIn {

	private static final int BLOCK = 13;

	private final String serialNo;
	private final File linkPort;
	private final File consolePort;
	private final File halDevices;
	private Process linkPty;
	private Process consolePty;
	private BlockingQueue<byte[]> toLink;
	private BlockingQueue<byte[]> toConsole;
	private volatile boolean running;

	/** the client's frames as hex lines, as they went to the simulator */
	private final List<String> framesReceived = Collections.synchronizedList(new ArrayList<String>());
	private volatile int crcErrors;

	// console state: the menu, the working configuration and the saved one
	private String menu = "main";
	private String ip = "10.1.1.10";
	private String mask = "255.255.255.0";
	private String savedIp = ip;
	private String savedMask = mask;
	private final String gateway = "10.1.1.1";
	private final String mac = "00:1E:C0:10:20:30";

	/**
	 * @param serialNo the controller's serial number, as the client's USB tab asks for it
	 * @param simPort the simulator's port on 127.0.0.1
	 * @param dir the folder for the port links ttyMCU0 (bridge) and ttyMCU1 (console)
	 * @param halDevices the device list the HAL stand-in scripts read
	 */
	public McuSerialStandIn(String serialNo, int simPort, File dir, File halDevices) {
		super(0, "127.0.0.1", simPort, 0, 0, null);
		this.serialNo = serialNo;
		this.linkPort = new File(dir, "ttyMCU0");
		this.consolePort = new File(dir, "ttyMCU1");
		this.halDevices = halDevices;
	}

	/** the device list the HAL stand-in scripts read: $HAL_DEVICES, or ~/.hal-devices */
	public static File defaultHalDevices() {
		String f = System.getenv("HAL_DEVICES");
		return new File(f != null ? f : System.getenv("HOME") + "/.hal-devices");
	}

	public File getLinkPort() {
		return linkPort;
	}

	public File getConsolePort() {
		return consolePort;
	}

	/** the value for the system property gnu.io.rxtx.SerialPorts that names both ports */
	public String getSerialPorts() {
		return linkPort.getPath() + File.pathSeparator + consolePort.getPath();
	}

	public List<String> getFramesReceived() {
		return new ArrayList<String>(framesReceived);
	}

	public int getCrcErrors() {
		return crcErrors;
	}

	public synchronized String getSavedIp() {
		return savedIp;
	}

	@Override
	public void start() throws Exception {
		linkPort.getParentFile().mkdirs();
		running = true;
		linkPty = pty(linkPort);
		consolePty = pty(consolePort);
		toLink = writer(linkPty, "link");
		toConsole = writer(consolePty, "console");
		reader(linkPty.getInputStream(), true);
		reader(consolePty.getInputStream(), false);
		String udi = "/org/freedesktop/Hal/devices/usb_device_10c4_ea60_";
		Files.write(halDevices.toPath(), (udi + serialNo + "_if0_serial_unknown_0 " + linkPort.getPath() + "\n"
				+ udi + "console_if0_serial_unknown_0 " + consolePort.getPath() + "\n").getBytes(StandardCharsets.US_ASCII));
		openSimulator();
	}

	@Override
	public void stop() {
		running = false;
		closeLink();
		halDevices.delete();
		for (Process p : new Process[] { linkPty, consolePty })
			if (p != null)
				p.destroy();
	}

	/** a socat pseudo-terminal linked at the given name, its other side on the process's stdin and stdout */
	private static Process pty(File link) throws Exception {
		link.delete();
		ProcessBuilder pb = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + link.getPath(), "STDIO");
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		for (int i = 0; i < 100 && !link.exists(); i++)
			Thread.sleep(100);
		if (!link.exists())
			throw new IOException("socat made no " + link);
		return p;
	}

	/**
	 * Writes queued bytes to the port. While the port is not read (no client), the queue fills
	 * and what comes then is dropped, as a USB device drops what the host does not take.
	 */
	private BlockingQueue<byte[]> writer(Process p, String name) {
		BlockingQueue<byte[]> q = new ArrayBlockingQueue<byte[]>(200);
		OutputStream os = p.getOutputStream();
		Thread t = new Thread(() -> {
			try {
				while (running) {
					byte[] b = q.take();
					os.write(b);
					os.flush();
				}
			} catch (Exception e) {
			}
		}, "McuSerialStandIn " + name + " writer");
		t.setDaemon(true);
		t.start();
		return q;
	}

	private void reader(InputStream in, boolean link) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			ByteArray pending = new ByteArray();
			try {
				int n;
				while ((n = in.read(buf)) > 0) {
					if (link) {
						pending.add(buf, n);
						frames(pending);
					} else {
						for (int i = 0; i < n; i++)
							consoleChar((char) (buf[i] & 0xff));
					}
				}
			} catch (IOException e) {
			}
		}, "McuSerialStandIn " + (link ? "link" : "console") + " reader");
		t.setDaemon(true);
		t.start();
	}

	// ---- the bridge: binary frames in, text lines out

	/** Takes the complete 13-byte blocks; a block whose CRC does not match is skipped by one byte. */
	private void frames(ByteArray p) throws IOException {
		while (p.size() >= BLOCK) {
			byte[] b = p.take(BLOCK);
			int len = b[2] & 0xff;
			if (len > 8 || crc(b, 0, 3 + len) != (((b[3 + len] & 0xff) << 8) | (b[4 + len] & 0xff))) {
				crcErrors++;
				p.putBack(b, 1);
				continue;
			}
			StringBuilder sb = new StringBuilder(String.format("f000 00 %02x%02x %02x ", b[0] & 0xff, b[1] & 0xff, len));
			for (int i = 0; i < 8; i++)
				sb.append(String.format("%02x", i < len ? b[3 + i] & 0xff : 0));
			String line = sb.toString();
			framesReceived.add(line);
			fromClient(line);
		}
	}

	/** A line of the simulator's: only channel 0 is on this bridge. */
	@Override
	protected void sendToClient(String line) throws IOException {
		byte[] b = bytes(line);
		if (b.length < 6 || b[1] != 0)
			return;
		int len = Math.min(b[5] & 0xff, b.length - 6);
		StringBuilder sb = new StringBuilder(String.format("%02X%02X %02X ", b[3] & 0xff, b[4] & 0xff, len));
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", b[6 + i] & 0xff));
		byte[] msg = new byte[3 + len];
		System.arraycopy(b, 3, msg, 0, 2);
		msg[2] = (byte) len;
		System.arraycopy(b, 6, msg, 3, len);
		sb.append(String.format(" %04X\r", crc(msg, 0, msg.length)));
		toLink.offer(sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/** CRC-16, polynomial 0x1021, initial value 0, most significant bit first */
	static int crc(byte[] b, int from, int to) {
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= (b[i] & 0xff) << 8;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
		}
		return crc;
	}

	// ---- the console

	private final StringBuilder consoleLine = new StringBuilder();
	private boolean lastWasEnd;

	/** Echoes each character; CR, LF or both end a command line. */
	private void consoleChar(char c) {
		if (c == '\r' || c == '\n') {
			if (!lastWasEnd) {
				String cmd = consoleLine.toString().trim();
				consoleLine.setLength(0);
				consoleOut("\r\n" + command(cmd));
			}
			lastWasEnd = true;
			return;
		}
		lastWasEnd = false;
		if (c == '\b' || c == 0x7f) {
			if (consoleLine.length() > 0)
				consoleLine.setLength(consoleLine.length() - 1);
		} else if (c >= ' ') {
			consoleLine.append(c);
		}
		consoleOut(String.valueOf(c));
	}

	private void consoleOut(String s) {
		toConsole.offer(s.getBytes(StandardCharsets.US_ASCII));
	}

	/** The answer to one command line, ending with the menu's prompt. */
	private synchronized String command(String line) {
		if (line.isEmpty())
			return prompt();
		String[] w = line.split("\\s+");
		String answer;
		if (w[0].equals("up")) {
			menu = "main";
			answer = "Main menu\r\n 1 Network settings\r\n 4 System\r\n";
		} else if (menu.equals("main") && w[0].equals("1")) {
			menu = "net";
			answer = "Network settings: show_config, set_ip_add <address>, set_ip_mask <mask>, save, validate\r\n";
		} else if (menu.equals("main") && w[0].equals("4")) {
			menu = "sys";
			answer = "System: reset\r\n";
		} else if (menu.equals("net") && w[0].equals("show_config")) {
			answer = "IP address  : " + ip + "\r\nIP mask     : " + mask + "\r\nGateway     : " + gateway + "\r\nMAC address : " + mac
					+ "\r\nSerial no   : " + serialNo + "\r\n" + (ip.equals(savedIp) && mask.equals(savedMask) ? "" : "(not saved)\r\n");
		} else if (menu.equals("net") && (w[0].equals("set_ip_add") || w[0].equals("set_ip_mask")) && w.length == 2) {
			boolean isIp = w[0].equals("set_ip_add");
			if (!dotted(w[1]) || (!isIp && !maskOk(w[1]))) {
				answer = "Invalid " + (isIp ? "address" : "mask") + " " + w[1] + "\r\n";
			} else if (isIp) {
				ip = w[1];
				answer = "IP address set to " + ip + "\r\n";
			} else {
				mask = w[1];
				answer = "IP mask set to " + mask + "\r\n";
			}
		} else if (menu.equals("net") && w[0].equals("save")) {
			savedIp = ip;
			savedMask = mask;
			answer = "Configuration saved\r\n";
		} else if (menu.equals("net") && w[0].equals("validate")) {
			answer = dotted(savedIp) && maskOk(savedMask) ? "Configuration valid\r\n" : "Configuration not valid\r\n";
		} else if (menu.equals("sys") && w[0].equals("reset")) {
			ip = savedIp;
			mask = savedMask;
			menu = "main";
			answer = "Resetting...\r\nMCU " + serialNo + " started, IP address " + savedIp + " mask " + savedMask + "\r\n";
		} else {
			answer = "Unknown command: " + line + "\r\n";
		}
		return answer + prompt();
	}

	private String prompt() {
		return menu + "> ";
	}

	private static boolean dotted(String s) {
		String[] p = s.split("\\.", -1);
		if (p.length != 4)
			return false;
		for (String x : p)
			if (!x.matches("\\d{1,3}") || Integer.parseInt(x) > 255)
				return false;
		return true;
	}

	/** a mask's ones come first */
	private static boolean maskOk(String s) {
		if (!dotted(s))
			return false;
		long m = 0;
		for (String x : s.split("\\."))
			m = (m << 8) | Integer.parseInt(x);
		long inv = ~m & 0xffffffffL;
		return (inv & (inv + 1)) == 0;
	}

	/** bytes received and not yet taken */
	private static class ByteArray {
		private byte[] b = new byte[0];

		void add(byte[] a, int n) {
			byte[] c = new byte[b.length + n];
			System.arraycopy(b, 0, c, 0, b.length);
			System.arraycopy(a, 0, c, b.length, n);
			b = c;
		}

		int size() {
			return b.length;
		}

		byte[] take(int n) {
			byte[] t = new byte[n];
			System.arraycopy(b, 0, t, 0, n);
			byte[] c = new byte[b.length - n];
			System.arraycopy(b, n, c, 0, c.length);
			b = c;
			return t;
		}

		/** puts back all but the first skip bytes of a taken block */
		void putBack(byte[] t, int skip) {
			byte[] c = new byte[t.length - skip + b.length];
			System.arraycopy(t, skip, c, 0, t.length - skip);
			System.arraycopy(b, 0, c, t.length - skip, b.length);
			b = c;
		}
	}

	/**
	 * java ... McuSerialStandIn [serialNo [simulatorPort [folder]]]: makes the ports folder/ttyMCU0
	 * (bridge) and folder/ttyMCU1 (console) for the controller with that serial number (10000001),
	 * relayed to the simulator on 127.0.0.1:simulatorPort (5000); folder is /tmp/bacs-usb by default.
	 */
	public static void main(String[] args) throws Exception {
		String serial = args.length > 0 ? args[0] : "10000001";
		int simPort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
		File dir = new File(args.length > 2 ? args[2] : "/tmp/bacs-usb");
		McuSerialStandIn s = new McuSerialStandIn(serial, simPort, dir, defaultHalDevices());
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("McuSerialStandIn " + serial + ": bridge " + s.getLinkPort() + ", console " + s.getConsolePort()
				+ ", for the simulator on " + simPort + "; client: -Dgnu.io.rxtx.SerialPorts=" + s.getSerialPorts());
		Thread.currentThread().join();
	}
}
