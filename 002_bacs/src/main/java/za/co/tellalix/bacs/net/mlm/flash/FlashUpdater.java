/*
 * Runs a firmware update for one remote device on a background worker. It queues messages on a
 * BacsMessageManager that disable attached units, announce the bootloader version, write each
 * 64-byte CodeBlock from the FileParser, and end with bootloader exit; it then starts the replay
 * and polls until completion, an error or dispose. Progress arrives through an inner listener
 * registered in startUpdate, which keeps the highest progress among enabled channels. getProgress
 * and isUpdateComplete read fields that the worker and the listener both write.
 */
package za.co.tellalix.bacs.net.mlm.flash;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Formatter;
import java.util.List;

import za.co.tellalix.bacs.net.data.MMC;
import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.message.BacsMessageManager;
import za.co.tellalix.bacs.net.mlm.ConnectionType;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.bacs.net.mlm.UpdateEventSource;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;

/**
 * Process to update the flash of a device over a {@link BacsMessageManager} connection.
 *
 */
public class FlashUpdater extends UpdateEventSource
{
	private static LharLogger logger = new LharLogger(FlashUpdater.class);

	/**
	 * These command codes go in the first payload slot of bootloader messages.
	 */
	private static final int WRITE_ADDRESS = 1;
	private static final int ERASE_ALL = 2;
	private static final int EXIT_BSL = 3;

	/**
	 * Starts as the file's code size and is replaced by the lengthVal reported in progress events.
	 */
	private int totalLength ;
	/**
	 * Starts at -1500 so getProgress reports -1500/15 = -100 until doUpdate sets it to 0.
	 */
	private int currentProgress;

	/**
	 * Holds the first section's start address, then the address of the last block queued;
	 * getAddressHex shows it.
	 */
	private int address;
	private int typeCode;
	private int functionCode;

	private BacsMessageManager connection = null;

	private FileParser fp ;
	private MicroMessage mmToWaitFor;

	private FileOutputStream fileOut;

	private int lastDelay;
	private int channelNo;
	private Boolean[] channelsToUpdate;
	private int[] channelProgressCount;
	private boolean bsent;
	private long previous;
	private List<Integer> idsToDisable;
	private boolean updateBusy;
	private boolean errorOccurred=false;
	private String commandFileNameIncludingPath;
	private String flashFilename= "";
	private DeviceAddress remoteAddress;
	private MyFlashUpdateEventListener myFlashUpdateEventListener  = null;

	/**
	 * Setting this to true ends doUpdate's wait for completion.
	 */
	public boolean dispose = false;

	public FlashUpdater(FileParser fp, Boolean[] channelsToUpdate, List<Integer> idsToDisable, String commandFileNameIncludingPath, BacsMessageManager connection, DeviceAddress remoteAddress, String flashFilename)
	{
		this.fp = fp;
		this.typeCode = this.fp.getTypeCode();
		this.functionCode = this.fp.getFunctionCode();
		this.channelsToUpdate = channelsToUpdate;
		this.channelProgressCount = new int[channelsToUpdate.length];
		this.remoteAddress = remoteAddress;
		this.commandFileNameIncludingPath = commandFileNameIncludingPath;
		this.flashFilename = flashFilename;

		totalLength = this.fp.getCodeSize();
		previous = System.currentTimeMillis();
		currentProgress = -1500;
		// The parser must hold at least one code section, or get(0) throws here.
		address = this.fp.getCodesections().get(0).getAddress();
		fileOut = null;
		this.idsToDisable = idsToDisable;
		this.connection = connection;
		myFlashUpdateEventListener = new MyFlashUpdateEventListener();
	}

	/**
	 * Once an error has been flagged, further delays are not queued.
	 */
	private void delay(long t)
	{
		if(!errorOccurred)
		{
			delay(t, false);
		}
	}
	private void delay(long t, boolean ignoreBacsNo)
	{
		connection.delayFlashUpdateMessage((int) t, ignoreBacsNo);

	}

	protected void sendMessage(MicroMessage mm)
	{
		connection.sendFlashUpdateMessage(mm);
	}

	/**
	 * Returns false only when setup fails or queueing throws. A connection error during the replay
	 * still returns true, with errorOccurred set and an Error event fired.
	 */
	private boolean doUpdate()
	{
		int count = 5;
		logger.writeInfo("start flash update");
		updateBusy = true;
		fileOut = null;
		lastDelay = 10;

		// The connection is prepared before any message is queued, so everything below joins this
		// flash update.
		connection.initFlashUpdate(channelsToUpdate, totalLength);

		// Only UDP and TCP connections open a command file; if that fails the update stops before
		// any message is sent.
		if(!initialiseUpdateCommands())
		{
			errorOccurred = true;
			fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType.Error, "ftpload.ftp create error");
			updateBusy = false;
			return false;
		}

		try
		{
			//Now we actually do something
			int[] payload = new int[5];

			//If disable is marked for any devices
			if(idsToDisable != null)
			{
				//Send disable to each of the selected units
				for(int tCodeId : idsToDisable)
				{
					//Sequence to disable all I/O on a unit
					payload[0] = 0x8d;
					payload[1] = 0x00;
					payload[2] = MMC.getTypeCodeIdNo(typeCode, tCodeId);
					payload[3] = 0x8d;
					payload[4] = -0x8e;
					MicroMessage mmRemove = new MicroMessage( getAddressString(),  channelNo, 0, 0, 0x0f, 0x0f, payload);
					mmToWaitFor = mmRemove;
					mmRemove.setFlashMsg();
					sendMessage(mmRemove);
				}

				//Wait to let things happen before disabling the rest
				delay(1000);
			}

			//Disabled any remaining devices on this channel
			payload[0]=0x8c;
			payload[1]=0x00;
			payload[2]=0x00; //This value notes that ALL devices must be disable on this channel
			payload[3]=0x8c;
			payload[4]=-0x8d;
			MicroMessage mmRemove = new MicroMessage( getAddressString(),  channelNo, 0, 0, 0x0f, 0x0f, payload);
			mmToWaitFor = mmRemove;
			mmRemove.setFlashMsg();
			sendMessage(mmRemove);

			// Switches getProgress from the negative placeholder to a percentage.
			currentProgress = 0;

			//Wait of some time to allow disabling to be done
			delay(5000);

			// The override is turned off again only by stopUpdate, and only for USB connections.
			connection.flowControlOverride(true);

			int[] bslVerPayload = new int[2];

			// The leading 2 is the same value as ERASE_ALL, and the log after this step reports
			// the erase as done.
			bslVerPayload[0] = 2;
			bslVerPayload[1] = fp.getbootLoaderVersionAsInt();



			fireLocalStatusUpdateEvent("Bootloader version: "+bslVerPayload[1] + "\r\n");

			MicroMessage bslVer= new MicroMessage(getAddressString(), channelNo, functionCode, 0, typeCode, 0, bslVerPayload);
			// Devices with a large flash (bootloader version 4 or above) and type code 6 or 7 get
			// one send followed by 2500 ms. All others get three sends 500 ms apart, 1500 ms in
			// total.
			if (fp.isLargeFlashDevice() && (typeCode == 7 || typeCode == 6)) {
				sendMessage(bslVer);
				delay(2500);
			} else {
				sendMessage(bslVer);
				delay(500);
				sendMessage(bslVer);
				delay(500);
				sendMessage(bslVer);
				delay(500);
			}


			logger.writeInfo("flash update - erase done");

			//We now want to start the actually updating bit...
			CodeBlock cb;


			// The loop stops at the first null block or once an error is flagged, including one
			// flagged by removeFlashUpdateListenerOnError or getProgress.
			while(!errorOccurred && (cb = fp.getNextCodeBlock()) != null)
			{
				count = 0;
				payload = new int[3];
				payload[count++] = WRITE_ADDRESS;
				// The address is split high byte first: 0x1A40 gives the payload {1, 0x1A, 0x40}.
				payload[count++] = cb.getAddress() >> 8;
				payload[count++] = cb.getAddress() & 0xff;
				MicroMessage mm = new MicroMessage( getAddressString(),  channelNo, functionCode, 0, typeCode, 0, payload);
				address = cb.getAddress();

				sendMessage(mm);

				//Now we send the code in blocks of 8 bytes
				payload = new int[8];
				// Eight messages of eight bytes cover indices 0 to 63, which fits the 64-byte
				// blocks from getNextCodeBlock; a short last block is padded with 0xFF.
				for(int i = 0 ; i < 8; i++)
				{
					int size = 0;
					for(int j = 8*i; j < 8*i+8; j++)
					{
						payload[size++] = cb.get(j);
					}
					mm = new MicroMessage( getAddressString(),  channelNo, functionCode, 0, typeCode, 0, payload);
					sendMessage(mm);
				}

				delay(40);
			}

			// The exit is queued inside the try, so a failure while queueing it also goes to the
			// error path below.
			writeBootloaderExit(connection, getAddressString(), channelNo);
		}
		catch(Exception e)
		{
			logger.writeSevere(e);
			errorOccurred = true;
			fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType.Error, "Problem Updating");
			updateBusy = false;
			return false;
		}

		// Nothing is replayed before this call. The wait then polls once a second and ignores
		// interrupts; only completion, an error or dispose ends it.
		connection.startFlashUpdate();
		while(!connection.hasErrorOccured() && !connection.isFlashUpdateComplete() && !dispose)
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
		}

		if (connection.hasErrorOccured())
		{
			logger.writeInfo	("flash update complete with error");
			errorOccurred = true;
			fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType.Error, "Connection Error");
		} else
		{
			logger.writeInfo	("flash update complete");
			fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType.Done, "");
		}

		updateBusy = false;
		return true;
	}

	/**
	 * Shared with BootloaderCommand. It queues EXIT_BSL with function codes 2 to 5, each sent
	 * twice, 8 messages in all. Both sends of code 5 carry the end-of-batch mark, then two 10 ms
	 * delays with ignoreBacsNo set follow.
	 */
	static void writeBootloaderExit(BacsMessageManager conn, String addressString, int channelNo)
	{
		//Exit bootloader
		int[] payload = new int[1];
		payload[0] = EXIT_BSL;
		for (int index = 2; index <= 5; index++) {
			MicroMessage mmExitBsl = new MicroMessage( addressString,  channelNo, index, 0, 0x00, 0x00, payload);
			if (index == 5) mmExitBsl.setEndOfBatch();

			//Send bootloader exit command twice
			for(int i = 0; i < 2; i++ ) {
				conn.sendFlashUpdateMessage(mmExitBsl);
			}
		}
		conn.delayFlashUpdateMessage(10, true);
		conn.delayFlashUpdateMessage(10, true);
	}

	/**
	 * Uses the same disable-all payload that doUpdate queues before flashing, on whatever channel
	 * is given.
	 */
	static void writeBootloaderEnter(BacsMessageManager conn, String addressString, int channelNo)
	{
		//Go to bootloader
		int[] payload = new int[5];
		payload[0]=0x8c;
		payload[1]=0x00;
		payload[2]=0x00;
		payload[3]=0x8c;
		payload[4]=-0x8d;

		MicroMessage mmRemove = new MicroMessage(addressString,  channelNo, 0, 0, 0x0f, 0x0f, payload);
		mmRemove.setFlashMsg();
		conn.sendFlashUpdateMessage(mmRemove);
	}

	/**
	 * For UDP and TCP this creates or truncates the command file, since append is false; other
	 * connection types need no file.
	 */
	private boolean initialiseUpdateCommands(){

		if( useFtpFlashUpdate() )
		{
			try {
				fileOut = new FileOutputStream(commandFileNameIncludingPath, false);
			} catch (FileNotFoundException e) {

				logger.writeSevere(e);
				return false;

			}
		}

		return true;
	}

	/**
	 * The listener is added before the worker starts, so progress events raised early are not
	 * missed. The worker runs doUpdate once and then stops itself. Errors here are only logged.
	 */
	public void startUpdate()
	{
		try
		{
			// Activate the main logic
			Worker worker = new Worker("flash updater")
			{
				@Override
				protected void do_work()
				{
					FlashUpdater.this.doUpdate();
					stop();
				}
			};

			connection.addFlashUpdateListener(myFlashUpdateEventListener);

			worker.start();
	    }
		catch(Exception e)
		{
	        logger.writeSevere(e);
	    }
	}

	/**
	 * Reports complete as soon as an error is flagged. Otherwise the connection must report
	 * completion and doUpdate must have cleared updateBusy.
	 */
	public boolean isUpdateComplete()
	{
		if((connection.isFlashUpdateComplete() && !updateBusy) || errorOccurred)
			return true;
		else
			return false;
	}

	/**
	 * The call is ignored while an update is running, so the list of units to disable cannot
	 * change partway through.
	 */
	public void setIdsToDisable(List<Integer> idsToDisable)
	{
		if(!updateBusy)
		{
			this.idsToDisable = idsToDisable;
		}
	}

	private String getAddressString()
	{
		return remoteAddress.getFullAddress();
	}

	/**
	 * Before flashing the result is negative. Afterwards it is a percentage, e.g. 3000 of 12000
	 * gives 25. With a totalLength of 0 it returns currentProgress*100 undivided and flags an
	 * error.
	 */
	public int getProgress()
	{
		int i;

		if(currentProgress < 0)
		{
			i = currentProgress/15;
		}
		else
		{
			i = (currentProgress*100);
			if(totalLength != 0){
				i = i/totalLength;
			}
			else
			{
				String details = String.format("currentProgress=%d, totalLength=%d, i=%d", currentProgress, totalLength, i);
				logger.writeSevere(details);
				errorOccurred = true;
				fireStatusUpdateEvent(UpdateEvent.UpdateEventSubType.Error, "Problem with Progress");
			}
		}

		return i;
	}

	public String getAddressHex()
	{
		StringBuffer bufStr = new StringBuffer();
		Formatter formatter = new Formatter(bufStr);
		formatter.format("0x%04X", address);
		formatter.close();
		return bufStr.toString();
	}

	/**
	 * Flagging the error also stops doUpdate from queueing further code blocks.
	 */
	public void removeFlashUpdateListenerOnError()
	{
		connection.removeFlashUpdateListener(myFlashUpdateEventListener);
		errorOccurred = true;

	}

	public void stopUpdate()
	{
		connection.removeFlashUpdateListener(myFlashUpdateEventListener);

		try
		{

			// For USB it spins until the transmit queue is empty, then flushes and releases the
			// flow-control override set in doUpdate.
			if(getConnectionType() == ConnectionType.USB)
			{
				//Wait until everything has been transmitted
				while (!connection.isTxEmpty());
				connection.flushTx();
				connection.flowControlOverride(false);
			}

		} catch (Exception e)
		{
			logger.writeSevere("Error sending reset command " + e.getLocalizedMessage(), e);
		}
	}

	private ConnectionType getConnectionType()
	{
		return remoteAddress.connectionType;
	}

	private boolean useFtpFlashUpdate()
	{
		return (getConnectionType() == ConnectionType.UDP || getConnectionType() == ConnectionType.TCP);
	}

	private String getFlashFilename()
	{
		return flashFilename;
	}

	/**
	 * A channel index beyond the array counts as disabled.
	 */
	private boolean isChannelUpdateEnabled(int ch)
	{
		boolean enabled = false;

		if(ch < channelsToUpdate.length)
		{
			enabled = channelsToUpdate[ch];
		}

		return enabled;
	}

	public boolean hasErrorOccurred()
	{
		return errorOccurred;
	}

	public String getBootloaderVersion()
	{
		return fp.getbootLoaderVersion();
	}

	class MyFlashUpdateEventListener implements FlashUpdateEventListener
	{
		@Override
		public void flashUpdateEventChannelFlashUpdateState(int chNo,
				int updateState)
		{
				logger.writeInfo("rx channel "+chNo + " update state "+updateState);
		}

		/**
		 * Events from disabled channels are ignored. Otherwise the channel's count is stored, and
		 * currentProgress rises to the highest count among enabled channels; it never falls. For
		 * example, enabled channels at 200 and 500 with lengthVal 1000 give currentProgress 500
		 * and a progress event of 50.
		 */
		@Override
		public void flashUpdateEventChannelFlashUpdateProgress(int chNo,
				int progress,
				int lengthVal)
		{
			// This log shows the values from before this event is applied.
			logger.writeInfo("rx channel "+chNo + " progress "+currentProgress+ " of " +totalLength);

			if(isChannelUpdateEnabled(chNo))
			{
				totalLength = lengthVal;
				channelProgressCount[chNo] = progress;

				for(int i = 0 ; i < channelProgressCount.length; i++)
				{
					if(connection.hasErrorOccured())
					{
						int errorMarker = 5;
						errorMarker++;
					}

					if(isChannelUpdateEnabled(i) && currentProgress < channelProgressCount[i])
					{
						currentProgress = channelProgressCount[i];
						int progressTmp = 0;
						if(totalLength != 0)
						{
							progressTmp = (currentProgress*100);
							progressTmp = progressTmp/totalLength;
							fireProgressUpdateEvent(progressTmp, null);
							logger.writeInfo("current progress "+currentProgress+ " of " +totalLength);
						}
						else
						{
							logger.writeSevere("totalLength should not be 0");
						}
					}
				}
			}
		}

	}
}
