package za.co.tellalix.flash;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Formatter;
import java.util.Vector;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.FlashUpdateMessage;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.net.hw.usb.MasterControllerUsbConnector;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Drives a boot-loader flash. Over USB (type 1) messages go out live. Otherwise they are recorded
 * into ftpload.fls and uploaded by FTP; progress then comes from device replies.
 */
public class FlashUpdateter implements MessageEventListener{

	private int len;
	private int current;
	private int address;
	private int typeCode;
	private int functionCode;
	private String bootLoader;
	private MasterController mc;
	private MasterControllerHWConnector con;
	private FileParser fp;
	private MicroMessage mmToWaitFor;
	private FileOutputStream fileOut;
	private int lastDelay;
	private int ch;
	private boolean bsent;
	private long previous;
	private Vector<Integer> idstodisable;


	public  FlashUpdateter(FileParser fp, int ch, Vector<Integer> ids_disable) {

		this.fp = fp;
		this.typeCode = fp.getTypeCode();
		this.functionCode = fp.getFunctionCode();
		this.bootLoader = fp.getbootLoaderVersion();
		this.ch = ch;

		// USB counts every byte of the 64-byte blocks sent, the 0xFF padding that ends each section
		// included, so the length is that of the blocks: a 100-byte section gives 128.
		for (CodeSection section : fp.getCodesections()) {
			len += (section.size() + 63) / 64 * 64;
		}

		previous = System.currentTimeMillis();
		// A negative start lets getProgres report the pre-flash wait. On USB each 40 ms poll adds
		// one and DTR is raised on reaching 0, which is 1500 polls, about 60 s.
		current = -1500;
		// Throws IndexOutOfBoundsException if the parser produced no sections.
		address = fp.getCodesections().get(0).getAddress();
		fileOut = null;
		idstodisable = ids_disable;
	}

	/**
	 * Sleep for a number of milliseconds.
	 * If not on usb we send a sdoHighSendDly(14) message to the device to make it wait to apply flash.
	 * This delay is expressed in units of 8.192 ms.
	 * @param ms delay in milliseconds
	 */
	private void delay(long ms){
		if(con.getType() == 1){
			try {
				// wait until the sender queue is empty so a slow usb link is not flooded
				while(con.getSender().size() > 0){
					Thread.sleep(5);
				}
				Thread.sleep(ms);
			}
			catch (InterruptedException x) {}
		}
		else {
			// Converts to 8.192 ms units, e.g. 500 ms gives 61 and 61 ms gives 7. A delay record
			// is only written when the value changes, so repeated equal delays add nothing to the
			// file.
			int delay = (int)(ms/8.192);
			if(lastDelay != delay){
				int data[] = new int[3];
				data[0] = 1;
				data[1] = 200;
				data[2] = delay;
				MicroMessage dl = MicroMessage.createSdoRequest(mc.getAddress(), 0, 0, 14, 1, data);
				sendMessage(dl);
				this.lastDelay = delay;
			}
		}
	}

	/**
	 * Send a MicroMessage.
	 * If a usb connection just send it to the sender.
	 * If a ethernet connection then put it in a file to be ftp'ed
	 * @param mm
	 */
	private void sendMessage(MicroMessage mm) {
		if(con.getType() == 1){
			Main.getNetworkModel().sendMessage(mm);
		}
		else {
			try {
				// Each message is stored as its first 14 bytes.
				fileOut.write(mm.getBytes(),0,14);
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Check whether an embedded jpg file exists on the device.
	 */
	private boolean checkJpgEBlock(){

		boolean bret = false;
		URL mcjpg = null;
		URLConnection hjpg = null;
		InputStream inputstream;
		String inputLine;

		try{
			String saddr = Main.getNetworkModel().getCurrentMasterController().getConnector().getAddress();

			String[] split = saddr.split(":");
			saddr = split[0];

			mcjpg = new URL("http://" + saddr + "/ERickardLogo.jpg");

			try {
				hjpg = mcjpg.openConnection();
				inputstream = hjpg.getInputStream();

				BufferedReader dis = new BufferedReader(new InputStreamReader(inputstream));

				// Check whether the embedded file exists on the device
				int nstartJFIF;
				StringBuffer sbinput = new StringBuffer();
				while ((inputLine = dis.readLine()) != null)
					sbinput.append(inputLine);

				if(sbinput.length() > 0){
					nstartJFIF = sbinput.indexOf("JFIF");
					if(nstartJFIF != -1){
						//The file is already embedded (so the JFIF header is available)
						bret = true;
					}
				}

				dis.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();

		}

		return bret;
	}

	public boolean doUpdate() {
		boolean bstopdelay = false;

		MasterControllerUsbConnector conUsb = null;
		mc = Main.getNetworkModel().getCurrentMasterController();
		fileOut = null;
		lastDelay = 10;

		con = mc.getConnector();
		if(con.getType() == 1){
			conUsb = (MasterControllerUsbConnector) con;
		}
		else {
			try {
				fileOut = new FileOutputStream(Main.getTempProjectPath() + "ftpload.fls", false);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}


		try {
			int data[] = new int[5];

			// disable the given devices before flashing
			if(idstodisable != null){
				for (int id: idstodisable) {
					data[0] = 0x8D;
					data[1] = 0;
					// The byte cast keeps the low 8 bits, with typeCode in the upper nibble and id
					// in the lower one. An id above 15 overlaps the type bits.
					data[2] = (byte)((typeCode << 4)|id);
					data[3] = 0x8D;
					data[4] = ~0x8D;
					MicroMessage m = new MicroMessage(mc.getAddress(), ch, 0, 0, 0xF, 0xF, data);
					mmToWaitFor = m;
					m.setHeaderBit(0);
					// On USB each disable message is sent twice; otherwise it is recorded once.
					if(con.getType() == 1){
						sendMessage(m);
					}
					sendMessage(m);
				}
				int msfordelay = 1000;
				delay(msfordelay);
			}

			//stop normal flash messages
			data[0] = 0x8C;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0x8C;
			data[4] = ~0x8C;
			MicroMessage m = new MicroMessage(mc.getAddress(), ch, 0, 0, 0xF, 0xF, data);
			mmToWaitFor = m;
			m.setHeaderBit(0);

			// On USB the stop message goes out both before and after the 50 ms delay; otherwise it
			// is recorded once, after the delay record.
			if(con.getType() == 1){
				sendMessage(m);
			}

			delay(50);
			sendMessage(m);

			// on usb, count down until the sender queue is empty
			if(con.getType() == 1){
				while (con.getSender().size() > 0) {
					try {
						Thread.sleep(40);
					} catch (InterruptedException x) {
					}
					current++;
					if (current == 0) {
						conUsb.setDTR(true);
					}
				}
			}

			// Progress is reset to 0 here however far the countdown got, so from now on it counts
			// bytes.
			current = 0;

			delay(5000);

			if(con.getType() == 1){
				conUsb.setDTR(true);
			}

			data = new int[1];
			data[0] = 2;
			m = new MicroMessage(mc.getAddress(), ch, functionCode, 0, typeCode, 0, data);
			sendMessage(m);

			delay(500);
			sendMessage(m);
			delay(500);
			sendMessage(m);

			delay(500);

			CodeBlock cb;
			int cnt = 0;
			while((cb = fp.getNextCodeBlock()) != null){
				data = new int[3];
				data[0] = 1;
				// The address is split into high and low bytes. Addresses above 0xFFFF leave more
				// than 8 bits in data[1].
				data[1] = cb.getAddress()>>8;
				data[2] = cb.getAddress()&0xFF;
				m = new MicroMessage(mc.getAddress(), ch, functionCode, 0, typeCode, 0, data);

				address = cb.getAddress();
				sendMessage(m);
				delay(61);
				data = new int[8];
				// Eight messages of eight bytes cover the whole 64-byte block. Bytes of 0x80 and
				// above are sign-extended into negative ints.
				for(int j =0; j < 8; j++){
					for(int i =0; i < 8; i++){
						data[i] = cb.get(j*8+i);
						if(con.getType() == 1){
							// Only USB counts bytes here. For the FTP path, current is advanced by
							// replies in messageEvent.
							current++;
						}
						cnt++;
					}
					m = new MicroMessage(mc.getAddress(), ch, functionCode, 0, typeCode, 0, data);
					sendMessage(m);
					delay(61);
				}

				delay(200);

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if(con.getType() == 2){
			boolean bjpg = checkJpgEBlock();
			bsent = false;
			try {
				// Ready the ftp load file
				fileOut.flush();
				fileOut.close();
				URL url = null;
				URLConnection urlc;

				String saddr = mc.getAddress();
				String[] split = saddr.split(":");
				saddr = split[0];

				if(bjpg){
					url = new URL("ftp://" + saddr + "/Mflash.fls");
					DevLog.logNet("Use Mflash.fls");
				}
				else {
					url = new URL("ftp://" + saddr + "/Eflash.fls");
					DevLog.logNet("Use Eflash.fls");
				}

				FileInputStream is;
				int b;

				urlc = url.openConnection();

				OutputStream os = urlc.getOutputStream();
				is = new FileInputStream(Main.getTempProjectPath() + "ftpload.fls");
				// len is redefined as the expected reply count, e.g. a 3200-byte file gives 201.
				len = is.available()/16 + 1;	// number of ACK replies expected from the device
				int i = 0;

				while ((b=is.read()) >= 0) {
					i++;
					os.write(b);
				}
				os.close();
				is.close();
				bsent = true;
				previous = System.currentTimeMillis();
				if(bjpg){
					// 'M' or 'E' matches the uploaded file name chosen above.
					Main.getNetworkModel().sendMessage(new FlashUpdateMessage(0, mc.getAddress(), 0, 30, 'M', 1, ch));
				}
				else {
					Main.getNetworkModel().sendMessage(new FlashUpdateMessage(0, mc.getAddress(), 0, 30, 'E', 1, ch));
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}


	public void update(){
		try {
            // doUpdate runs off the calling thread and its result is discarded. Callers poll
            // isDone and getProgres instead.
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    return FlashUpdateter.this.doUpdate();
                }
            };
            worker.start();
        } catch (ClassCastException e3) {}
	}

	public boolean isDone() {
		MasterControllerHWConnector hwc = Main.getNetworkModel().getCurrentMasterController().getConnector();
		GenericCommandSender sender = hwc.getSender();
		// Done only when the count has reached len and the sender queue is empty.
		if(current >= len && sender.size() == 0){
			return true;
		}
		else return false;
	}

	/**
	 * Uses mc and con, so it must follow doUpdate. It blocks about 5 s and then until the sender
	 * queue drains.
	 */
	public void sendExitCmd() {
		// Exit boot loader: send it twice to all channels
		try {
			Thread.sleep(5000);
		} catch (InterruptedException x) {	}
		int data[] = new int[1];
		data[0] = 3;
		MicroMessage m = new MicroMessage(mc.getAddress(), ch, functionCode, 0, 0, 0, data);
		for(int i = 0; i < con.getChanelCount(); i++){
			m.setChannel(i);
			Main.getNetworkModel().sendMessage(m);
			Main.getNetworkModel().sendMessage(m);
		}

		while(con.getSender().size() > 0){}
		if(con.getType() == 1){
			MasterControllerUsbConnector conUsb = (MasterControllerUsbConnector)con;
			conUsb.setDTR(false);
		}

	}

	/**
	 * @return Returns the current.
	 */
	public int getCurrent() {
		return current;
	}

	/**
	 * @return Returns the address.
	 */
	public int getAddress() {
		return address;
	}

	public int getProgres(){
		int i;
		// A negative count maps to a negative percentage, e.g. -1500 gives -100. Otherwise it is a
		// percent, e.g. 320 of 6400 gives 5.
		if(current < 0){
			i = current/15;
		}
		else{
			i = (current*100);
			i = i/len;
		}
		return i;
	}

	public String getAdderssHex(){
    	StringBuffer sb = new StringBuffer();
    	Formatter f = new Formatter(sb);
    	f.format("0x%04X",address);
		return sb.toString();
	}

	/**
	 * @return Returns the len.
	 */
	public int getLen() {
		return len;
	}


	public void messageEvent(MessageEvent e) {

		if(e.getMessage().getMsgType() == 0){
			MicroMessage mm = (MicroMessage)e.getMessage();
			// A reply matching the last disable/stop message marks the whole transfer complete.
			if(mmToWaitFor != null) synchronized(mmToWaitFor){
				if(mm.match(mmToWaitFor)){
					current = len;
				}
			}

			//force the end if the device has not replied for 10 seconds after sending
			if(System.currentTimeMillis() - previous > 10000 && bsent){
				if(Math.abs(current - len) > 100) {
					DevLog.logApp("too big difference flash end... error?");
				}
				current = len;
			}

			// After the upload, each message with id 0 and loop 0 counts as one reply and restarts
			// the timeout.
			if(bsent && mm.id == 0 && mm.loopNo == 0){
				previous = System.currentTimeMillis();
				current++;
			}
		}
	}



}
