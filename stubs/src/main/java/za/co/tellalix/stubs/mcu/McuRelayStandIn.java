package za.co.tellalix.stubs.mcu;

/*
 * Stand-in for a master controller (MCU) with routing on the client's TCP/IP link (001's
 * MasterControllerTcpIpConnector), for what the project's simulator does not answer. It sits
 * between the client and the simulator (MainSimulator) and passes their ASCII hex lines on both
 * ways; on top it
 * - reports its feature set (channel 0xff) when a client connects,
 * - holds a route table (channel 0x10) and a BACnet mapping table (channel 0x14) that it answers
 *   requests from and that change only through the updates it receives; on an automatic mapping
 *   update it maps the loops it has seen in the simulator's traffic,
 * - plays a flash file uploaded to its FTP server when a flash update message (channel 0x1e)
 *   names it: delay records set the pace, disable commands (0x8d) disable node ids, boot-loader
 *   messages go out on the channel the message names, where the client sees them,
 * - serves the controller's pages over HTTP: /0Menu.htm (software version, device and BACnet
 *   id), /1Lan.htm (MAC address), the reset URL (/0Menu.htm?A=4&r=Reset, sent on to the
 *   simulator as a global reset) and the logo image /ERickardLogo.jpg,
 * - takes FTP uploads (anonymous) into a folder, with Apache FtpServer.
 */

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class McuRelayStandIn {

	private static final int CH_ROUTE = 0x10;
	private static final int CH_MAPPING = 0x14;
	private static final int CH_FLASH = 0x1e;
	private static final int AUTO_UPDATE = 0xff;

	private final int port;
	private final String simHost;
	private final int simPort;
	private final int httpPort;
	private final int ftpPort;
	private final File ftpDir;
	private final String softwareVersion = "V2.0 BAC";
	private final int mappingTableSize = 20;

	private ServerSocket serverSocket;
	private HttpServer http;
	private FtpServer ftp;
	private volatile boolean running;
	private Socket client;
	private Socket sim;
	private OutputStream toClient;
	private OutputStream toSim;

	/** loops (channel << 4 | loop) seen in the simulator's traffic */
	private final TreeSet<Integer> loopsSeen = new TreeSet<Integer>();
	/** mapping table rows: (channel + 1) << 4 | loop */
	private final List<Integer> mappingTable = new ArrayList<Integer>();
	private Integer[] mappingUpdate;
	/** route table rows: bytes 3-8 of each entry as received */
	private final List<byte[]> routeTable = new ArrayList<byte[]>();
	private byte[][] routeUpdate;
	/** ids disabled per channel by flash files */
	private final List<TreeSet<Integer>> disabledIds = new ArrayList<TreeSet<Integer>>();
	private final List<String> tableAndFlashLines = Collections.synchronizedList(new ArrayList<String>());
	private volatile int flashMessagesPlayed;
	private volatile boolean flashing;
	private volatile int resets;

	public McuRelayStandIn(int port, String simHost, int simPort, int httpPort, int ftpPort, File ftpDir) {
		this.port = port;
		this.simHost = simHost;
		this.simPort = simPort;
		this.httpPort = httpPort;
		this.ftpPort = ftpPort;
		this.ftpDir = ftpDir;
		for (int ch = 0; ch < 4; ch++)
			disabledIds.add(new TreeSet<Integer>());
	}

	public void start() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 10);
		http.createContext("/", this::serveHttp);
		http.start();

		ftp = AnonymousFtpServer.start("127.0.0.1", ftpPort, ftpDir, null);

		serverSocket = new ServerSocket(port, 10, lo);
		running = true;
		Thread accept = new Thread(this::acceptClients, "McuRelayStandIn accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		running = false;
		closeLink();
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		http.stop(0);
		ftp.stop();
	}

	/** the mapping table rows it holds, as (channel + 1) << 4 | loop */
	public synchronized List<Integer> getMappingTable() {
		return new ArrayList<Integer>(mappingTable);
	}

	/** the loops seen in the simulator's traffic, as (channel + 1) << 4 | loop */
	public synchronized List<Integer> getLoopsSeen() {
		List<Integer> l = new ArrayList<Integer>();
		for (int chlp : loopsSeen)
			l.add(chlp + 0x10);
		return l;
	}

	public synchronized int getRouteTableSize() {
		return routeTable.size();
	}

	/** the route, mapping and flash lines received from the client */
	public List<String> getTableAndFlashLines() {
		return new ArrayList<String>(tableAndFlashLines);
	}

	public synchronized TreeSet<Integer> getDisabledIds(int ch) {
		return new TreeSet<Integer>(disabledIds.get(ch));
	}

	/** boot-loader messages played from flash files */
	public int getFlashMessagesPlayed() {
		return flashMessagesPlayed;
	}

	public boolean isFlashing() {
		return flashing;
	}

	public int getResets() {
		return resets;
	}

	public File getFtpDir() {
		return ftpDir;
	}

	// ---- TCP relay

	private void acceptClients() {
		while (running) {
			try {
				Socket c = serverSocket.accept();
				closeLink();
				synchronized (this) {
					client = c;
					toClient = c.getOutputStream();
				}
				openSimulator();
				startReader(c, false);
				// the feature set: channels 0-3, after the client has registered the link
				Thread.sleep(1000);
				sendToClient("f0ff 00 00010203 00");
			} catch (Exception e) {
				if (running)
					e.printStackTrace();
			}
		}
	}

	/** Opens the link to the simulator, whose lines then go to fromSimulator. */
	protected void openSimulator() throws IOException {
		Socket s = new Socket(simHost, simPort);
		synchronized (this) {
			sim = s;
			toSim = s.getOutputStream();
		}
		startReader(s, true);
	}

	protected synchronized void closeLink() {
		for (Socket s : new Socket[] { client, sim })
			if (s != null)
				try {
					s.close();
				} catch (IOException e) {
				}
		client = null;
		sim = null;
	}

	private void startReader(final Socket from, final boolean fromSim) {
		Thread t = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().isEmpty())
						continue;
					if (fromSim)
						fromSimulator(line);
					else
						fromClient(line);
				}
			} catch (IOException e) {
			}
			synchronized (McuRelayStandIn.this) {
				if (client == from || sim == from)
					closeLink();
			}
		}, "McuRelayStandIn " + (fromSim ? "simulator" : "client"));
		t.setDaemon(true);
		t.start();
	}

	private void fromSimulator(String line) throws IOException {
		byte[] b = bytes(line);
		if (b.length >= 5 && b[1] < 4) {
			int loop = b[3] & 0xf;
			if (loop > 0)
				synchronized (this) {
					loopsSeen.add((b[1] << 4) | loop);
				}
		}
		sendToClient(line);
	}

	/** A line from the client: channels 0-3 go on to the simulator, table and flash messages are answered here. */
	protected void fromClient(String line) throws IOException {
		byte[] b = bytes(line);
		if (b.length < 3)
			return;
		int ch = b[1] & 0xff;
		if (ch < 4) {
			send(toSim, line);
			return;
		}
		tableAndFlashLines.add(line.trim());
		if (ch == CH_MAPPING)
			mappingMessage(b);
		else if (ch == CH_ROUTE)
			routeMessage(b);
		else if (ch == CH_FLASH)
			flashMessage(b);
	}

	protected synchronized void sendToClient(String line) throws IOException {
		send(toClient, line);
	}

	private synchronized void send(OutputStream os, String line) throws IOException {
		if (os != null) {
			os.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
			os.flush();
		}
	}

	/** the bytes of a hex line, spaces left out */
	protected static byte[] bytes(String line) {
		String hex = line.replace(" ", "");
		byte[] b = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		} catch (NumberFormatException e) {
			return new byte[0];
		}
		return b;
	}

	/** a line as the controller sends a table message: header byte pair, then each byte */
	private static String line(int ch, int counter, int... fields) {
		StringBuilder sb = new StringBuilder(String.format("f0%02x %02x", ch, counter));
		for (int i = 0; i < 11; i++)
			sb.append(String.format(" %02x", i < fields.length ? fields[i] & 0xff : 0));
		return sb.toString();
	}

	// ---- tables

	private synchronized void mappingMessage(byte[] b) throws IOException {
		int counter = b[2] & 0xff;
		if (counter == 0) {
			int cmd = b[3] & 0xff;
			int rows = b[4] & 0xff;
			if (cmd == 0 && rows == AUTO_UPDATE) {
				mappingTable.clear();
				for (int chlp : loopsSeen)
					if (mappingTable.size() < mappingTableSize)
						mappingTable.add(chlp + 0x10);
			} else if (cmd == 0) {
				sendToClient(line(CH_MAPPING, 0, 0, mappingTableSize));
				for (int i = 0; i < mappingTable.size(); i++)
					sendToClient(line(CH_MAPPING, i + 1, 0, mappingTable.get(i)));
			} else {
				mappingUpdate = new Integer[Math.min(rows, mappingTableSize)];
				if (rows == 0)
					mappingTable.clear();
			}
		} else if (mappingUpdate != null && counter <= mappingUpdate.length) {
			mappingUpdate[counter - 1] = b[3] & 0xff;
			if (!Arrays.asList(mappingUpdate).contains(null)) {
				mappingTable.clear();
				mappingTable.addAll(Arrays.asList(mappingUpdate));
				mappingUpdate = null;
			}
		}
	}

	private synchronized void routeMessage(byte[] b) throws IOException {
		int counter = b[2] & 0xff;
		if (counter == 0) {
			int cmd = b[3] & 0xff;
			int rows = b[4] & 0xff;
			if (cmd == 0) {
				sendToClient(line(CH_ROUTE, 0, 0, routeTable.size(), 1));
				for (int i = 0; i < routeTable.size(); i++) {
					byte[] e = routeTable.get(i);
					sendToClient(line(CH_ROUTE, i + 1, e[0], e[1], e[2], e[3], e[4], e[5]));
				}
			} else {
				routeUpdate = new byte[rows][];
				if (rows == 0)
					routeTable.clear();
			}
		} else if (routeUpdate != null && counter <= routeUpdate.length && b.length >= 9) {
			routeUpdate[counter - 1] = Arrays.copyOfRange(b, 3, 9);
			if (!Arrays.asList(routeUpdate).contains(null)) {
				routeTable.clear();
				routeTable.addAll(Arrays.asList(routeUpdate));
				routeUpdate = null;
			}
		}
	}

	// ---- flash

	private void flashMessage(byte[] b) {
		if (b.length < 6)
			return;
		final File file = new File(ftpDir, (char) b[3] + "flash.fls");
		final int ch = b[5] & 0xff;
		Thread t = new Thread(() -> playFlashFile(file, ch), "McuRelayStandIn flash");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Plays the 14-byte message records of a flash file on a channel: a SDO request to type 14 id 1
	 * with data 1, 200, n sets the pause before each following message to n x 8.192 ms; master commands 0x8d
	 * disable the node id they name; the other messages go out on the channel.
	 */
	private void playFlashFile(File file, int ch) {
		flashing = true;
		try {
			byte[] f = Files.readAllBytes(file.toPath());
			long pause = 0;
			for (int r = 0; r + 14 <= f.length; r += 14) {
				byte[] m = Arrays.copyOfRange(f, r, r + 14);
				int fc = (m[3] >> 4) & 0xf;
				int tc = (m[4] >> 4) & 0xf;
				int id = m[4] & 0xf;
				int d0 = m[6] & 0xff;
				if (fc == 6 && tc == 14 && id == 1 && d0 == 1 && (m[7] & 0xff) == 200) {
					pause = (long) ((m[8] & 0xff) * 8.192);
					continue;
				}
				if (fc == 0 && tc == 15 && id == 15) {
					if (d0 == 0x8d)
						synchronized (this) {
							disabledIds.get(ch).add(m[8] & 0xf);
						}
					continue;
				}
				m[1] = (byte) ch;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 14; i++) {
					sb.append(String.format("%02x", m[i]));
					if (i == 1 || i == 2 || i == 4 || i == 5)
						sb.append(' ');
				}
				Thread.sleep(pause);
				sendToClient(sb.toString());
				flashMessagesPlayed++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		flashing = false;
	}

	// ---- HTTP

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		byte[] body;
		String type = "text/html";
		if (path.equals("/0Menu.htm") && query != null && query.contains("r=Reset")) {
			resets++;
			for (int ch = 0; ch < 4; ch++)
				send(toSim, String.format("f0%02x 00 00ff 01 8000000000000000", ch));
			body = page("Reset", "Resetting").getBytes(StandardCharsets.US_ASCII);
		} else if (path.equals("/0Menu.htm")) {
			body = page("Menu", "Software Version: <input value=\"" + softwareVersion + "\">"
					+ " Device ID: <input value=\"" + (port & 0xffff) + "\">"
					+ " BACnetID: <input value=\"" + (100000 + port) + "\">").getBytes(StandardCharsets.US_ASCII);
		} else if (path.equals("/1Lan.htm")) {
			body = page("LAN", "MAC address: <input value=\"001EC0102030\">").getBytes(StandardCharsets.US_ASCII);
		} else if (path.equals("/ERickardLogo.jpg")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", bos);
			body = bos.toByteArray();
			type = "image/jpeg";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
	}

	/**
	 * java ... McuRelayStandIn [port [simulatorPort [httpPort [ftpPort [ftpFolder]]]]]: clients
	 * connect to port (5001), which is relayed to the simulator on 127.0.0.1:simulatorPort (5000).
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
		int simPort = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
		int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
		int ftpPort = args.length > 3 ? Integer.parseInt(args[3]) : 21;
		File dir = new File(args.length > 4 ? args[4] : "mcuftp");
		new McuRelayStandIn(port, "127.0.0.1", simPort, httpPort, ftpPort, dir).start();
		System.out.println("McuRelayStandIn on 127.0.0.1:" + port + " for the simulator on " + simPort);
	}
}
