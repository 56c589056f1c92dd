package za.co.tellalix.stubs.mcu;

/*
 * Stand-in for a master controller (MCU) on Ethernet: the device that 002's UDP link
 * (McuUdpConnection, BinDatablockBacsMessageTxWorker/RxWorker, McuData) and its HTTP reads
 * (LharHttpDownloader, LharWebPageParser, Hardware, Configuration) talk to. It speaks the framed,
 * AES-encrypted UDP block protocol (INFO, DATA, CONFIG, RT, FLASH and FLOW_COFF blocks) with
 * 002's own Crypt and UdpMessage constants, and serves mcu.htm and the files of its disk (DCfg.fls,
 * C.flc, ...) over HTTP. Its FTP server (AnonymousFtpServer) writes onto that disk.
 * Its data block is laid out from the config entries of the config file it holds; its node
 * state (PDO and SDO slots of each node, channel sync states, route table) changes only through
 * what it receives and through the calls below.
 * The forms of mcu.htm (with the key K<serial>=<mac>): A=4&r=Reset restarts it, taking the config
 * and flow coefficient files on its disk; A=U&r=TFTPfwUpdate restarts it into its bootloader, which
 * takes firmware images (BW2011*) by FTP; A=u&Ib=<host>&r=TFTPfwUpdate does the same, but the
 * bootloader fetches its image BW2011_<type letter>.bin from the host's TFTP server. The bootloader
 * serves no pages and answers no UDP; when it has its image, the application starts and reports
 * the revision line ("[     0] <version>") the image carries as its software version.
 * A node flash: the flash file comes in FLASH block writes; the start entry (1) names the
 * channels; the file's micro messages are then played on them at the pace of its delay records,
 * the nodes' bootloader writes landing in each channel's flash memory, with the state (1) and
 * progress (2) entries showing how far it is.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.ftpserver.FtpServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import za.co.tellalix.bacs.net.McuUtils.Version.FirmwareUpdateZipFile;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectCodingException;
import za.co.tellalix.bacs.net.data.DataObjectCreator;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoList;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.hw.udp.Crypt;
import za.co.tellalix.bacs.net.hw.udp.UdpMessage;
import za.co.tellalix.bacs.net.message.McuConfigEntry;
import za.co.tellalix.bacs.net.mlm.DummyNode;
import za.co.tellalix.bacs.net.mlm.McuData;

public class McuStandIn {

	/** channel sync states (McuData.SYNC_*) the stand-in walks through on a sync */
	private static final int[] SYNC_STEPS = { 2, 3, 4, 5, 6, 7, 8, 14 };
	private static final int SYNC_WAIT_SDOS = 6;
	private static final int CHANNELS = 4;
	private static final int ROUTE_TABLE_MAX_ENTRIES = 100;
	private static final byte[] SUPPORTED_BLOCKS = { UdpMessage.INFO_BLOCK, UdpMessage.DATA_BLOCK,
			UdpMessage.CONFIG_BLOCK, UdpMessage.RT_BLOCK, UdpMessage.FLASH_BLOCK, UdpMessage.FLOW_COFF_BLOCK };

	/** the config file's name on its disk is <O>Cfg.fls, O given on mcu.htm */
	private static final String CONFIG_NAME = "D";
	private static final String CONFIG_FILE = CONFIG_NAME + "Cfg.fls";
	private static final long BOOT_DELAY_MS = 2000;
	private static final int FLASH_RECORD_SIZE = 14;
	private static final double FLASH_TICK_MS = 8.192;

	private final int udpPort;
	private final int httpPort;
	private final int ftpPort;
	private File disk;
	private byte[] configFile;
	private byte[] flowCoefFile;
	private volatile String softwareVersion = "6.10K";
	private volatile String bootloaderVersion = "3.05";
	private final String serialNumber = "10203040";
	private final String macAddress = "00-1E-C0-10-20-30";
	private volatile boolean inBootloader;
	private File lastImage;
	private TimerTask boot;
	private int resets;

	private byte[] flashFile = new byte[0];
	private final int[] flashState = new int[CHANNELS];
	private final int[] flashProgress = new int[CHANNELS];
	private int flashTotal;
	/** the flash memory (64 KB) of the nodes of each channel, as their bootloaders wrote it */
	private final byte[][] flashMemory = new byte[CHANNELS][0x10000];

	private final List<McuConfigEntry> entries = new ArrayList<>();
	private byte[] dataBlock;
	private final List<Node> nodes = new ArrayList<>();
	private final int[] syncStep = new int[CHANNELS];
	private final int[] syncCount = new int[CHANNELS];
	private final List<byte[]> routeTable = new ArrayList<>();

	private final Crypt crypt = new Crypt();
	private DatagramSocket socket;
	private HttpServer http;
	private FtpServer ftp;
	private Timer timer;

	/** a node on one channel, with the loop its PDOs are sent to and the SDO values it holds */
	private static class Node {
		final int channel, typeCode, id;
		int loop;
		final java.util.Map<Integer, byte[]> sdos = new java.util.HashMap<>();

		Node(int channel, int typeCode, int id, int loop) {
			this.channel = channel;
			this.typeCode = typeCode;
			this.id = id;
			this.loop = loop;
		}
	}

	/**
	 * A stand-in with its FTP server on port 21 and its disk in a new temporary folder.
	 *
	 * @param configFile the config file the MCU holds (DCfg.fls, as McuData.getConfigBlockBytes builds it)
	 * @param flowCoefFile the flow coefficient file it holds (C.flc)
	 */
	public McuStandIn(int udpPort, int httpPort, byte[] configFile, byte[] flowCoefFile) {
		this(udpPort, httpPort, 21, null, configFile, flowCoefFile);
	}

	/**
	 * @param disk the folder that is its disk (null: a new temporary folder); start() writes the
	 *            config and flow coefficient files onto it
	 */
	public McuStandIn(int udpPort, int httpPort, int ftpPort, File disk, byte[] configFile, byte[] flowCoefFile) {
		this.udpPort = udpPort;
		this.httpPort = httpPort;
		this.ftpPort = ftpPort;
		this.disk = disk;
		this.flowCoefFile = flowCoefFile;
		layOut(configFile);
		for (byte[] memory : flashMemory)
			Arrays.fill(memory, (byte) 0xff);
	}

	/** the data block is laid out from the config entries: 4 channels × 15 ids (1 for type code 0) per entry */
	private void layOut(byte[] configFile) {
		this.configFile = configFile;
		entries.clear();
		int start = 0;
		for (int i = UdpMessage.CONFIG_HEADER_SIZE; i + 4 <= configFile.length; i += 4) {
			int tc = configFile[i] & 0xff, size = configFile[i + 3] & 0xff;
			McuConfigEntry e = new McuConfigEntry(tc, configFile[i + 1] & 0xff, configFile[i + 2] & 0xff, size, start,
					perChannel(tc) * CHANNELS);
			entries.add(e);
			start = e.getEndOffset() + size;
		}
		dataBlock = new byte[start];
		for (Node n : nodes)
			writePdoSlots(n);
	}

	/** the software and bootloader versions it reports (before start) */
	public void setVersions(String softwareVersion, String bootloaderVersion) {
		this.softwareVersion = softwareVersion;
		this.bootloaderVersion = bootloaderVersion;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	/** the number of resets it has had through its reset form */
	public synchronized int getResets() {
		return resets;
	}

	public File getDisk() {
		return disk;
	}

	/** the config file it runs with (taken from its disk at a reset) */
	public synchronized byte[] getConfigFile() {
		return configFile.clone();
	}

	/** the flow coefficient file it runs with (taken from its disk at a reset) */
	public synchronized byte[] getFlowCoefFile() {
		return flowCoefFile.clone();
	}

	/** length bytes of the flash memory of the nodes of a channel (0 to 3) from address */
	public synchronized byte[] getFlashMemory(int channel, int address, int length) {
		return Arrays.copyOfRange(flashMemory[channel], address, address + length);
	}

	private static int perChannel(int tc) {
		return tc == 0 ? 1 : UdpMessage.DATA_ENTRIES_PER_CHANNEL;
	}

	private int slotOffset(McuConfigEntry e, int ch, int id) {
		return e.getStartOffset() + ch * e.getSize() * perChannel(e.getTc()) + (id - 1) * e.getSize();
	}

	// ---------------------------------------------------------------- node state

	/** adds a node; its PDO slots are filled at once, its SDOs become valid with the next sync */
	public synchronized void addNode(int channel, int typeCode, int id, int loop) {
		Node n = new Node(channel, typeCode, id, loop);
		nodes.add(n);
		writePdoSlots(n);
	}

	private Node getNode(int channel, int typeCode, int id) {
		for (Node n : nodes)
			if (n.channel == channel && n.typeCode == typeCode && n.id == id)
				return n;
		return null;
	}

	private void writePdoSlots(Node n) {
		for (McuConfigEntry e : entries)
			if (e.getTc() == n.typeCode && e.getFc() >= 2 && e.getFc() <= 5)
				dataBlock[slotOffset(e, n.channel, n.id)] = (byte) (e.getFc() << 4 | (n.loop & 0x0f));
	}

	private McuConfigEntry entry(int tc, int fc, int sdoIndex) {
		for (McuConfigEntry e : entries)
			if (e.getTc() == tc && e.getFc() == fc && (fc != 7 || e.getPdo_sdoidx() == sdoIndex))
				return e;
		throw new IllegalArgumentException("no config entry tc " + tc + " fc " + fc + " index " + sdoIndex);
	}

	/** sets the live PDO data (without the fc/loop byte) a node reports for PDO function code fc (2..5) */
	public synchronized void setPdo(int channel, int typeCode, int id, int fc, byte[] data) {
		McuConfigEntry e = entry(typeCode, fc, 0);
		System.arraycopy(data, 0, dataBlock, slotOffset(e, channel, id) + 1, Math.min(data.length, e.getSize() - 1));
	}

	/** the SDO data a node holds (zeros until set) */
	public synchronized byte[] getSdo(int channel, int typeCode, int id, int sdoIndex) {
		byte[] v = getNode(channel, typeCode, id).sdos.get(sdoIndex);
		return v != null ? v.clone() : new byte[entry(typeCode, 7, sdoIndex).getSize() - 1];
	}

	/** sets an SDO value in the node itself (and its PDOs); the MCU's copy in the data block follows with the next read of it */
	public synchronized void setSdo(int channel, int typeCode, int id, int sdoIndex, byte[] data) {
		Node n = getNode(channel, typeCode, id);
		n.sdos.put(sdoIndex, Arrays.copyOf(data, entry(typeCode, 7, sdoIndex).getSize() - 1));
		sendInPdos(n, sdoIndex);
	}

	/**
	 * A node sends its SDO values in its PDOs as 002 reads them there: the loop (Node.getLoopNo) in
	 * each fc/loop byte, and the SDO fields a PDO class maps (built over the node's SDO list) in that
	 * PDO's data. Only the bits the SDO's new value changes in the PDO's coding are written.
	 */
	private void sendInPdos(Node n, int sdoIndex) {
		DummyNode node = new DummyNode(n.channel, n.typeCode, n.id);
		Sdo sdo = node.getSdo(sdoIndex);
		byte[] value = n.sdos.get(sdoIndex);
		int[] coded = DataObject.toIntArray(ByteBuffer.allocate(value.length + 2).put(new byte[2]).put(value).array());
		try {
			node.setLoopNo(n.loop);
			sdo.fromByteArray(coded);
			n.loop = node.getLoopNo();
			for (McuConfigEntry e : entries) {
				int offset = slotOffset(e, n.channel, n.id) + 1;
				if (e.getTc() != n.typeCode || !(DataObjectCreator.createPdo(e.getTc(), e.getFc(), n.loop,
						DataObject.toIntArray(range(dataBlock, offset, e.getSize() - 1))) instanceof Pdo pdo))
					continue;
				Pdo mapped = pdo.getClass().getConstructor(SdoList.class).newInstance(node.getSdoList());
				mapped.copyFieldValues(pdo);
				byte[] before = pdoBytes(pdo, mapped, e.getSize() - 1);
				sdo.fromByteArray(coded);
				byte[] after = pdoBytes(pdo, mapped, e.getSize() - 1);
				for (int i = 0; i < before.length; i++)
					dataBlock[offset + i] ^= before[i] ^ after[i];
			}
		} catch (ReflectiveOperationException | DataObjectCodingException e) {
			System.err.println("McuStandIn: SDO " + sdoIndex + " of type " + n.typeCode + " not sent in its PDOs: "
					+ (e.getCause() != null ? e.getCause() : e));
		}
		writePdoSlots(n);
	}

	/** a PDO's data coded from the mapped PDO's values, each field at its offset */
	private static byte[] pdoBytes(Pdo pdo, Pdo mapped, int size) {
		pdo.copyFieldValues(mapped);
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (DataField<?, ?> f : pdo.fields)
			f.encode(b.position(f.getOffset()));
		return b.array();
	}

	public synchronized int getChannelState(int channel) {
		return dataBlock[channel * 2] & 0xff;
	}

	/** the number of syncs the channel has started */
	public synchronized int getSyncCount(int channel) {
		return syncCount[channel];
	}

	/** the route table entries, 6 bytes each: fromCh, fc<<4|loop, tc<<4, toCh, toLoop, toZone */
	public synchronized List<byte[]> getRouteTable() {
		return new ArrayList<>(routeTable);
	}

	public synchronized void setRouteTable(List<byte[]> table) {
		routeTable.clear();
		routeTable.addAll(table);
	}

	// ---------------------------------------------------------------- channel sync

	/** starts a sync on the channel at the given step of SYNC_STEPS: polls, SDO reads, then SYNC_DONE_OK */
	private void startSync(int ch, int step) {
		syncStep[ch] = step;
		syncCount[ch]++;
		setChannelStatus(ch, SYNC_STEPS[step], 0);
	}

	private synchronized void syncTick() {
		for (int ch = 0; ch < CHANNELS; ch++) {
			if (syncStep[ch] >= SYNC_STEPS.length - 1)
				continue;
			int state = SYNC_STEPS[++syncStep[ch]];
			if (state == SYNC_WAIT_SDOS)
				readSdosOfChannel(ch);
			setChannelStatus(ch, state, 100 * syncStep[ch] / (SYNC_STEPS.length - 1));
		}
	}

	private void setChannelStatus(int ch, int state, int progress) {
		dataBlock[ch * 2] = (byte) state;
		dataBlock[ch * 2 + 1] = (byte) progress;
	}

	/** a sync reads every SDO of the channel's nodes: their slots become valid, the others void */
	private void readSdosOfChannel(int ch) {
		for (McuConfigEntry e : entries) {
			if (e.getFc() != 7)
				continue;
			for (int id = 1; id <= perChannel(e.getTc()); id++)
				readSdo(e, ch, id, slotOffset(e, ch, id));
		}
	}

	/** copies a node's SDO value into its slot: valid, or void (timeout when asked for) where no node answers */
	private void readSdo(McuConfigEntry e, int ch, int id, int offset) {
		Node n = getNode(ch, e.getTc(), id);
		if (n == null) {
			dataBlock[offset] = UdpMessage.SDO_STATE_VOID;
			return;
		}
		byte[] v = getSdo(ch, e.getTc(), id, e.getPdo_sdoidx());
		System.arraycopy(v, 0, dataBlock, offset + 1, v.length);
		dataBlock[offset] = UdpMessage.SDO_STATE_VALID;
	}

	// ---------------------------------------------------------------- start / stop

	public synchronized void start() throws IOException {
		if (disk == null)
			disk = Files.createTempDirectory("mcu-disk").toFile();
		disk.mkdirs();
		Files.write(new File(disk, CONFIG_FILE).toPath(), configFile);
		Files.write(new File(disk, McuData.flowCoefFileName).toPath(), flowCoefFile);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		try {
			ftp = AnonymousFtpServer.start(InetAddress.getLoopbackAddress().getHostAddress(), ftpPort, disk, this::uploaded);
		} catch (org.apache.ftpserver.ftplet.FtpException e) {
			throw new IOException(e);
		}
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
		Thread rx = new Thread(this::receiveLoop, "McuStandIn udp " + udpPort);
		rx.setDaemon(true);
		rx.start();
		for (int ch = 0; ch < CHANNELS; ch++)
			startSync(ch, 0);
		timer = new Timer("McuStandIn sync", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				syncTick();
			}
		}, 200, 200);
	}

	public synchronized void stop() {
		if (timer != null)
			timer.cancel();
		if (http != null)
			http.stop(0);
		if (ftp != null)
			ftp.stop();
		if (socket != null)
			socket.close();
	}

	// ---------------------------------------------------------------- HTTP

	/** the application serves mcu.htm (and takes its forms) and the files of its disk; the bootloader serves nothing */
	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File file = new File(disk, path);
		byte[] body = null;
		if (inBootloader)
			body = null;
		else if (path.equals("/mcu.htm")) {
			body = mcuPage().getBytes(StandardCharsets.ISO_8859_1);
			form(ex.getRequestURI().getRawQuery());
		} else if (file.isFile() && file.getCanonicalPath().startsWith(disk.getCanonicalPath() + File.separator))
			body = Files.readAllBytes(file.toPath());
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private String mcuPage() {
		return "<html><head><title>MCU</title></head><body><form action=\"mcu.htm\">\n"
				+ "<P>Software Version: <input name=\"r\" value='" + softwareVersion + "' readonly></P>\n"
				+ "<P>Bootloader Version: <input name=\"r\" value='" + bootloaderVersion + "' readonly></P>\n"
				+ "<P>Serial number: <input name=\"r\" value='" + serialNumber + "' readonly></P>\n"
				+ "<P>MAC address: <input name=\"r\" value='" + macAddress + "' readonly></P>\n"
				+ "<P>IP address: <input name=\"r\" value='" + InetAddress.getLoopbackAddress().getHostAddress() + "' readonly></P>\n"
				+ "<P>Subnet mask: <input name=\"r\" value='255.0.0.0' readonly></P>\n"
				+ "<input type=\"hidden\" name=\"O\" value=\"" + CONFIG_NAME + "\">\n</form></body></html>\n";
	}

	/** a form sent to mcu.htm; it is taken only with the controller's own key K<serial>=<mac> */
	private void form(String query) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String p : query == null ? new String[0] : query.split("&"))
			q.put(p.split("=", 2)[0], p.contains("=") ? p.split("=", 2)[1] : "");
		if (!macAddress.equals(q.get("K" + serialNumber)))
			return;
		if ("4".equals(q.get("A")) && "Reset".equals(q.get("r")))
			reset();
		else if ("U".equals(q.get("A")) && "TFTPfwUpdate".equals(q.get("r")))
			inBootloader = true;
		else if ("u".equals(q.get("A")) && "TFTPfwUpdate".equals(q.get("r")) && q.get("Ib") != null) {
			inBootloader = true;
			new Thread(() -> fetchImage(q.get("Ib")), "McuStandIn tftp").start();
		}
	}

	/** a restart: it runs with the config and flow coefficient files on its disk, and syncs its channels again */
	private synchronized void reset() throws IOException {
		resets++;
		byte[] config = Files.readAllBytes(new File(disk, CONFIG_FILE).toPath());
		if (!Arrays.equals(config, configFile))
			layOut(config);
		flowCoefFile = Files.readAllBytes(new File(disk, McuData.flowCoefFileName).toPath());
		for (int ch = 0; ch < CHANNELS; ch++)
			startSync(ch, 0);
	}

	// ---------------------------------------------------------------- bootloader

	/** the image its bootloader fetches by TFTP: BW2011_ and the type letter of its software */
	private String imageName() {
		return "BW2011_" + softwareVersion.substring(softwareVersion.length() - 1) + ".bin";
	}

	/** the bootloader fetches its image from the host's TFTP server; without it, it stays in the bootloader */
	private void fetchImage(String host) {
		TFTPClient tftp = new TFTPClient();
		try {
			tftp.setDefaultTimeout(java.time.Duration.ofSeconds(5));
			tftp.open();
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			tftp.receiveFile(imageName(), TFTP.BINARY_MODE, image, host, TFTP.DEFAULT_PORT);
			Files.write(new File(disk, imageName()).toPath(), image.toByteArray());
			uploaded(imageName());
		} catch (IOException e) {
			System.err.println("McuStandIn: TFTP fetch of " + imageName() + " from " + host + " failed: " + e);
		} finally {
			tftp.close();
		}
	}

	/** a file landed on its disk; a firmware image in the bootloader starts the application shortly after the last one */
	private synchronized void uploaded(String name) {
		if (!inBootloader || !name.startsWith("BW2011"))
			return;
		lastImage = new File(disk, name);
		if (boot != null)
			boot.cancel();
		boot = new TimerTask() {
			@Override
			public void run() {
				startApplication();
			}
		};
		timer.schedule(boot, BOOT_DELAY_MS);
	}

	/** the application starts from the last image: its software version is the revision the image carries */
	private synchronized void startApplication() {
		try {
			String revision = FirmwareUpdateZipFile.getMcuFwRevisionFromInputStream(
					new ByteArrayInputStream(Files.readAllBytes(lastImage.toPath())));
			if (revision != null)
				softwareVersion = revision;
		} catch (IOException e) {
			System.err.println("McuStandIn: image " + lastImage + " unreadable: " + e);
		}
		inBootloader = false;
		for (int ch = 0; ch < CHANNELS; ch++)
			startSync(ch, 0);
	}

	// ---------------------------------------------------------------- UDP

	private void receiveLoop() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] frame = Arrays.copyOf(p.getData(), p.getLength());
				byte[] reply = answer(frame);
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (SocketException e) {
				// closed by stop()
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** decrypts a frame, answers it from the device state and returns the encrypted answer, or null */
	synchronized byte[] answer(byte[] frame) {
		if (frame.length < UdpMessage.HEADER_LENGTH || inBootloader)
			return null;
		byte[] hdr = crypt.deCryptHdr(Arrays.copyOfRange(frame, 2, UdpMessage.HEADER_LENGTH));
		ByteBuffer h = ByteBuffer.wrap(hdr);
		int frameId = h.getShort(0) & 0xffff, dataType = hdr[2], msgType = hdr[3], offsetType = hdr[4];
		int offset = h.getInt(5), length = h.getShort(9);
		byte[] padded = Arrays.copyOfRange(frame, UdpMessage.HEADER_LENGTH, frame.length);
		byte[] payload = padded.length == 0 ? padded
				: Arrays.copyOf(dataType > 0 ? crypt.deCryptData(padded) : crypt.deCryptHdr(padded), length);
		ByteBuffer in = ByteBuffer.wrap(payload);

		switch (dataType) {
		case UdpMessage.INFO_BLOCK:
			if (msgType == UdpMessage.WRITE_RQ_MSG && offset == UdpMessage.CONNECT_MSG_IDX) {
				byte[] id = connectInfo();
				if (!crypt.isCryptDataReady())
					crypt.setKeySpecData(id.clone());
				return frame(frameId, dataType, UdpMessage.WRITE_ACK_RS_MSG, offsetType, offset, id);
			}
			if (msgType == UdpMessage.READ_RQ_MSG && offset == UdpMessage.LIST_ALL_DATA_IDX)
				return frame(frameId, dataType, UdpMessage.READ_RS_MSG, offsetType, offset, SUPPORTED_BLOCKS);
			break;

		case UdpMessage.CONFIG_BLOCK:
		case UdpMessage.FLOW_COFF_BLOCK: {
			byte[] file = dataType == UdpMessage.CONFIG_BLOCK ? configFile : flowCoefFile;
			if (msgType == UdpMessage.LENGTH_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.LENGTH_ACK_RS_MSG, offsetType, offset, intBytes(file.length));
			if (msgType == UdpMessage.READ_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.READ_RS_MSG, offsetType, offset,
						range(file, offset, in.getShort(0)));
			break;
		}

		case UdpMessage.DATA_BLOCK:
			if (msgType == UdpMessage.LENGTH_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.LENGTH_ACK_RS_MSG, offsetType, offset, intBytes(dataBlock.length));
			if (msgType == UdpMessage.READ_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.READ_RS_MSG, offsetType, offset,
						withBlockHeader(range(dataBlock, offset, in.getShort(UdpMessage.DATA_BLOCK_HEADER_SIZE))));
			if (msgType == UdpMessage.WRITE_RQ_MSG)
				return writeData(frameId, offsetType, offset,
						Arrays.copyOfRange(payload, UdpMessage.DATA_BLOCK_HEADER_SIZE, payload.length));
			break;

		case UdpMessage.RT_BLOCK:
			if (msgType == UdpMessage.LENGTH_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.LENGTH_ACK_RS_MSG, offsetType, offset,
						shortBytes(ROUTE_TABLE_MAX_ENTRIES));
			if (msgType == UdpMessage.READ_RQ_MSG)
				return frame(frameId, dataType, UdpMessage.READ_RS_MSG, offsetType, offset,
						offset == 0 ? shortBytes(routeTable.size())
								: offset <= routeTable.size() ? routeTable.get(offset - 1) : new byte[0]);
			if (msgType == UdpMessage.WRITE_RQ_MSG) {
				// entry 0 carries the new entry count, entries 1..n the entries
				if (offset == 0) {
					int count = in.getShort(0);
					while (routeTable.size() > count)
						routeTable.remove(routeTable.size() - 1);
					while (routeTable.size() < count)
						routeTable.add(new byte[UdpMessage.ROUTING_TABLE_ENTRY_SIZE]);
				} else if (offset <= routeTable.size()) {
					routeTable.set(offset - 1, Arrays.copyOf(payload, UdpMessage.ROUTING_TABLE_ENTRY_SIZE));
				}
				return frame(frameId, dataType, UdpMessage.WRITE_ACK_PENDING_MSG, offsetType, offset, new byte[0]);
			}
			break;

		case UdpMessage.FLASH_BLOCK:
			// the file name entry, the state entry (an int per channel) and the progress entry (an int per channel, then the total)
			if (msgType == UdpMessage.READ_RQ_MSG) {
				ByteBuffer entry = ByteBuffer.allocate(UdpMessage.FLASH_PROGRESS_DATA_LENGTH);
				for (int ch = 0; ch < CHANNELS; ch++)
					entry.putInt(offset == UdpMessage.FLASH_START_UPDATE_INDEX ? flashState[ch] : flashProgress[ch]);
				entry.putInt(flashTotal);
				return frame(frameId, dataType, UdpMessage.READ_RS_MSG, offsetType, offset,
						offset == UdpMessage.FLASH_FILENAME_INDEX ? "J".getBytes(StandardCharsets.US_ASCII)
								: Arrays.copyOf(entry.array(), offset == UdpMessage.FLASH_START_UPDATE_INDEX
										? UdpMessage.FLASH_START_DATA_SIZE : UdpMessage.FLASH_PROGRESS_DATA_LENGTH));
			}
			if (msgType == UdpMessage.WRITE_RQ_MSG && offsetType == UdpMessage.OFFSET_BYTE) {
				// the flash file, written from offset 0 on; an empty write ends it
				if (offset == 0)
					flashFile = new byte[0];
				flashFile = Arrays.copyOf(flashFile, Math.max(flashFile.length, offset + payload.length));
				System.arraycopy(payload, 0, flashFile, offset, payload.length);
				return frame(frameId, dataType, UdpMessage.WRITE_ACK_RS_MSG, offsetType, offset, new byte[0]);
			}
			if (msgType == UdpMessage.WRITE_RQ_MSG && offset == UdpMessage.FLASH_START_UPDATE_INDEX) {
				startFlash(in);
				return frame(frameId, dataType, UdpMessage.WRITE_ACK_RS_MSG, offsetType, offset, new byte[0]);
			}
			break;
		}
		return frame(frameId, dataType, UdpMessage.ERROR_RS_MSG, offsetType, offset, new byte[0]);
	}

	/**
	 * A DATA block write: a channel status write (a sync request), a custom micro message (a channel
	 * command), or an SDO read or write request of one node. Answered with the slot as it now is.
	 */
	private byte[] writeData(int frameId, int offsetType, int offset, byte[] data) {
		int dt = UdpMessage.DATA_BLOCK;
		if (offset < UdpMessage.STATUS_INFO_SIZE) {
			int ch = offset / UdpMessage.CHANNEL_STATUS_INFO_SIZE;
			// the host asks for a sync by writing SYNC_MARK_SDOS
			if (data.length > 0 && data[0] == SYNC_STEPS[1])
				startSync(ch, 1);
			return frame(frameId, dt, UdpMessage.WRITE_ACK_RS_MSG, offsetType, offset,
					withBlockHeader(range(dataBlock, ch * 2, UdpMessage.CHANNEL_STATUS_INFO_SIZE)));
		}
		if (offset < UdpMessage.CUSTOM_MICRO_MSG_START_OFFSET + UdpMessage.CUSTOM_MICRO_MSG_TOTAL_SIZE) {
			int ch = (offset - UdpMessage.CUSTOM_MICRO_MSG_START_OFFSET) / UdpMessage.CUSTOM_MICRO_MSG_SIZE;
			channelCommand(ch, Arrays.copyOfRange(data, UdpMessage.CUSTOM_MICRO_MSG_FLAG_SIZE, data.length));
			return frame(frameId, dt, UdpMessage.WRITE_ACK_PENDING_MSG, offsetType, offset, withBlockHeader(new byte[0]));
		}
		for (McuConfigEntry e : entries) {
			if (e.getFc() != 7 || !e.containsDataForOffset(offset) || e.calcDataEntryNoForOffset(offset) < 0)
				continue;
			int no = e.calcDataEntryNoForOffset(offset), ch = no / perChannel(e.getTc()), id = no % perChannel(e.getTc()) + 1;
			if (data[0] == UdpMessage.SDO_STATE_WRITE_RQ && getNode(ch, e.getTc(), id) != null)
				setSdo(ch, e.getTc(), id, e.getPdo_sdoidx(), Arrays.copyOfRange(data, 1, data.length));
			readSdo(e, ch, id, offset);
			if (getNode(ch, e.getTc(), id) == null)
				dataBlock[offset] = UdpMessage.SDO_STATE_TIMEOUT;
			return frame(frameId, dt, UdpMessage.WRITE_ACK_RS_MSG, offsetType, offset,
					withBlockHeader(range(dataBlock, offset, e.getSize())));
		}
		return frame(frameId, dt, UdpMessage.ERROR_RS_MSG, offsetType, offset, new byte[0]);
	}

	// ---------------------------------------------------------------- node flash

	/** the start entry: an int per channel, 1 to flash it; the channels are busy until the file has been played */
	private void startFlash(ByteBuffer flags) {
		boolean[] channels = new boolean[CHANNELS];
		for (int ch = 0; ch < CHANNELS; ch++) {
			channels[ch] = flags.remaining() >= 4 && flags.getInt() == UdpMessage.FLASH_UPDATE_START_CMD;
			if (channels[ch]) {
				flashState[ch] = UdpMessage.FLASH_UPDATE_BUSY_RESPONSE;
				flashProgress[ch] = 0;
			}
		}
		byte[] file = flashFile;
		flashTotal = file.length;
		Thread play = new Thread(() -> playFlashFile(file, channels), "McuStandIn flash");
		play.setDaemon(true);
		play.start();
	}

	/**
	 * Plays the flash file's micro messages (14 bytes each: preamble, channel, 0, fc<<4|loop,
	 * tc<<4|id, length, data) on the channels: a delay record (fc 6, tc 14, data 1 200 n) waits n
	 * ticks of 8.192 ms; a WRITE_ADDRESS (data 1 hi lo) and the 8-byte writes after it go into the
	 * flash memory of the channel's nodes.
	 */
	private void playFlashFile(byte[] file, boolean[] channels) {
		int address = -1;
		for (int i = 0; i + FLASH_RECORD_SIZE <= file.length; i += FLASH_RECORD_SIZE) {
			int fc = (file[i + 3] >> 4) & 0x0f, tc = (file[i + 4] >> 4) & 0x0f, length = file[i + 5];
			byte[] data = Arrays.copyOfRange(file, i + 6, i + 6 + Math.max(0, Math.min(length, 8)));
			if (fc == 6 && tc == 14 && length == 3 && data[0] == 1 && (data[1] & 0xff) == 200) {
				try {
					Thread.sleep((long) ((data[2] & 0xff) * FLASH_TICK_MS));
				} catch (InterruptedException e) {
					return;
				}
			} else if (length == 3 && data[0] == 1) {
				address = (data[1] & 0xff) << 8 | (data[2] & 0xff);
			} else if (length == 8 && address >= 0) {
				synchronized (this) {
					for (int ch = 0; ch < CHANNELS; ch++)
						if (channels[ch] && address < 0x10000)
							System.arraycopy(data, 0, flashMemory[ch], address, Math.min(8, 0x10000 - address));
				}
				address += 8;
			}
			synchronized (this) {
				for (int ch = 0; ch < CHANNELS; ch++)
					if (channels[ch])
						flashProgress[ch] = i + FLASH_RECORD_SIZE;
			}
		}
		synchronized (this) {
			for (int ch = 0; ch < CHANNELS; ch++)
				if (channels[ch])
					flashState[ch] = UdpMessage.FLASH_UPDATE_IDLE_RESPONSE;
		}
	}

	/** a master command micro message (fc 0): byte 3 is the command; 0x82 resets the channel, which syncs it again */
	private void channelCommand(int ch, byte[] mm) {
		if (mm.length >= 4 && (mm[0] & 0xf0) == 0 && (mm[3] & 0xff) == 0x82)
			startSync(ch, 0);
	}

	/**
	 * The connect answer: byte 0 the new-client flag (0, the session goes on), then the device's
	 * identity: its serial number as ASCII from byte 3 (bytes 8 to 10 are digits, which the data
	 * key derivation needs), then the MAC bytes; 32 bytes in all.
	 */
	private byte[] connectInfo() {
		byte[] id = new byte[32];
		byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, id, 3, Math.min(8, serial.length));
		String[] mac = macAddress.split("-");
		for (int i = 0; i < mac.length && 11 + i < id.length; i++)
			id[11 + i] = (byte) Integer.parseInt(mac[i], 16);
		return id;
	}

	// ---------------------------------------------------------------- frames

	/** builds and encrypts a frame as UdpTxQueueWorker does: start bytes plain, header and padded payload AES */
	private byte[] frame(int frameId, int dataType, int msgType, int offsetType, int offset, byte[] payload) {
		ByteBuffer h = ByteBuffer.allocate(16);
		h.putShort((short) frameId).put((byte) dataType).put((byte) msgType).put((byte) offsetType).putInt(offset)
				.putShort((short) payload.length);
		int block = crypt.getBlockSize();
		byte[] padded = Arrays.copyOf(payload, (payload.length + block - 1) / block * block);
		byte[] enc = dataType > 0 ? crypt.enCryptData(padded) : crypt.enCryptHdr(padded);
		ByteBuffer f = ByteBuffer.allocate(UdpMessage.HEADER_LENGTH + enc.length);
		f.put((byte) 0x01).put((byte) 0x50).put(crypt.enCryptHdr(h.array())).put(enc);
		return f.array();
	}

	private static byte[] withBlockHeader(byte[] data) {
		byte[] b = new byte[UdpMessage.DATA_BLOCK_HEADER_SIZE + data.length];
		System.arraycopy(data, 0, b, UdpMessage.DATA_BLOCK_HEADER_SIZE, data.length);
		return b;
	}

	private static byte[] range(byte[] src, int offset, int length) {
		int from = Math.min(Math.max(offset, 0), src.length);
		return Arrays.copyOfRange(src, from, Math.min(from + Math.max(length, 0), src.length));
	}

	private static byte[] intBytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	private static byte[] shortBytes(int v) {
		return ByteBuffer.allocate(2).putShort((short) v).array();
	}

	public SocketAddress getUdpAddress() {
		return socket.getLocalSocketAddress();
	}

	/**
	 * Starts a stand-in: {@code McuStandIn [udpPort [httpPort [ftpPort [diskFolder [softwareVersion
	 * [bootloaderVersion]]]]]]}, by default UDP 5000, HTTP 80 and FTP 21 on 127.0.0.1, its disk in a
	 * temporary folder, software 6.10K and bootloader 3.05. It holds the config file of the shipped
	 * data description and the shipped flow coefficients, and one diffuser (serial 1c000001, loop 1)
	 * on each channel c.
	 */
	public static void main(String[] args) throws Exception {
		int udp = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		int ftpPort = args.length > 2 ? Integer.parseInt(args[2]) : 21;
		File disk = args.length > 3 ? new File(args[3]) : null;
		MlmDataDescription dd = MlmDataDescription.load(McuStandIn.class.getResource("/mlmDataDescription.xml"));
		SdoHelper.setMlmDataDescription(dd);
		byte[] flow;
		try (java.io.InputStream in = McuStandIn.class.getResourceAsStream("/" + McuData.flowCoefFileName)) {
			flow = in.readAllBytes();
		}
		McuStandIn mcu = new McuStandIn(udp, port, ftpPort, disk, McuData.getConfigBlockBytes(dd), flow);
		if (args.length > 5)
			mcu.setVersions(args[4], args[5]);
		for (int ch = 0; ch < CHANNELS; ch++) {
			mcu.addNode(ch, 10, 1, 1);
			mcu.setSdo(ch, 10, 1, 1, sdoValue(10, 1, "1" + (ch + 1) + "000001"));
			mcu.setSdo(ch, 10, 1, 5, sdoValue(10, 5, 1));
		}
		mcu.start();
		System.out.println("MCU stand-in " + mcu.getSoftwareVersion() + " on udp " + mcu.getUdpAddress() + ", http 127.0.0.1:"
				+ port + ", ftp 127.0.0.1:" + ftpPort + ", disk " + mcu.getDisk());
	}

	/** an SDO's data with field 1 set, coded by the data description's SDO definition */
	private static byte[] sdoValue(int typeCode, int sdoIndex, Object field1) {
		Sdo sdo = (Sdo) SdoHelper.getSdo(typeCode, sdoIndex).copyOf();
		sdo.setFieldValueAtIndex(1, field1);
		return new SdoRequest(sdo, true, true).getBytesNoHeader();
	}
}
