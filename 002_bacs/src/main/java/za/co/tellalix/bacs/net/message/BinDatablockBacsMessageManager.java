/*
 * Builds a message manager whose rx and tx workers are both tied to one McuData block. SDO
 * requests, sync, routing-table exchange and flash-update operations pass straight to the tx
 * worker, while mc-comms and flash-update listener registration goes to the McuData block. After
 * the base constructor stores the workers, this constructor links them. The rx worker gets the
 * Crypt for decryption plus a reference to the tx worker, and the tx worker gets the same Crypt
 * for encryption.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.event.FlashUpdateEventListener;
import za.co.tellalix.bacs.net.hw.CommsReceiver;
import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.bacs.net.hw.udp.Crypt;
import za.co.tellalix.bacs.net.message.rx.BinDatablockBacsMessageRxWorker;
import za.co.tellalix.bacs.net.mlm.McuData;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;

/**
 * Message manager backed by an McuData bin datablock; the rx and tx workers
 * share one Crypt instance.
 */

public class BinDatablockBacsMessageManager extends BacsMessageManager
{

	private static LharLogger logger = new LharLogger(BinDatablockBacsMessageManager.class);

	/**
	 * Capacity used for both the rx and the tx queue.
	 */
	final static int QUEUE_SIZE = 200;
	private McuData binDatablock;

	private Crypt crypt;

	public BinDatablockBacsMessageManager
	(
			String logFileName, 
			int channelCount,
			CommsReceiver commsReceiver,
			CommsSender commsSender,
			McuData parent, 
			boolean requireDuplicateMessaging,
			boolean writeCrcOfInputToFile, 
			boolean decryptEnabled
	)
	{
		// The workers are built inside the super call because Java requires that call to come
		// first. decryptEnabled goes only to the rx worker; the channel count, duplicate-messaging
		// and CRC flags go only to the tx worker.
		super
		(
				BinDatablockBacsMessageManager.class.getSimpleName(), 
				logFileName, 
				new BinDatablockBacsMessageRxWorker
				(
						logFileName, 
						QUEUE_SIZE, 
						commsReceiver, 
						parent,
						decryptEnabled
				),
				new BinDatablockBacsMessageTxWorker
				(
						logFileName, 
						QUEUE_SIZE,
						channelCount,
						commsSender,
						parent,
						requireDuplicateMessaging,
						writeCrcOfInputToFile
				)
		);
		binDatablock = parent;
		crypt = new Crypt();
		// These calls use the overridden getters, which cast to the concrete worker types passed
		// just above.
		this.getRxWorker().setDecrypt(crypt);
		this.getRxWorker().setTxProcess(this.getTxWorker());
		this.getTxWorker().setEncrypt(crypt);
	}
	
	public void addMcCommsEventListener(McCommsManager.McCommsUpdateEventListener l)
	{
		binDatablock.addMcCommsEventListener(l);
	}
	
	public void removeMcCommsEventListener(McCommsManager.McCommsUpdateEventListener l)
	{
		binDatablock.removeMcCommsEventListener(l);
	}
	
	/**
	 * also removes all mc comms listeners from the datablock
	 */
	@Override
	public synchronized void stop()
	{
		// All mc-comms listeners are cleared, so after a later start they must be added again.
		super.stop();
		binDatablock.removeAllMcCommsEventListeners();
	}

	@Override
	public void addFlashUpdateListener(FlashUpdateEventListener flashListener)
	{
		try
		{
			binDatablock.addFlashUpdateListener(flashListener);
		}
		catch (Exception e)
		{
			// A failed registration is logged and swallowed, and the caller gets no signal.
			logger.writeSevere(e.getMessage(), e);
		}
	}

	@Override
	public void removeFlashUpdateListener(FlashUpdateEventListener flashListener)
	{
		binDatablock.removeFlashUpdateListener(flashListener);
	}

	/**
	 * The cast holds because the constructor passes a BinDatablockBacsMessageTxWorker and the base
	 * field is final.
	 */
	@Override
	public BinDatablockBacsMessageTxWorker getTxWorker()
	{
		return (BinDatablockBacsMessageTxWorker) super.getTxWorker();
	}

	@Override
	public BinDatablockBacsMessageRxWorker getRxWorker()
	{
		return (BinDatablockBacsMessageRxWorker) super.getRxWorker();
	}

	public boolean sendGlobalTypeSdoWriteRequest(int ch, int i, SdoRequest data)
	{
		return getTxWorker().sendGlobalTypeSdoWriteRequest(ch, i, data);
	}
	
	public boolean sendSdoRequest(int channel, int dictIndex, int subIndex, SdoRequest data)
	{
		return getTxWorker().sendSdoRequest(channel, dictIndex, subIndex, data);
	}
	
	
	public boolean startAutoSync(int channel)
	{
		return getTxWorker().startAutoSync(channel);
	}
	
	public boolean startSync(int channel)
	{
		return getTxWorker().startSync(channel);
	}
	
	public void requestRoutingTable()
	{
		getTxWorker().requestRoutingTable();
	}
	
	public boolean sendRoutingTable(RouteTable rt)
	{
		return getTxWorker().sendRoutingTable(rt);
	}
	
	public String getFlashFilename()
	{
		return binDatablock.getFlashFilename();
	}

	@Override
	public boolean hasErrorOccured() {
		// Only a failed flash image upload counts; errorHasOccurred is not consulted.
		return getTxWorker().hasFlashUploadFailed();
	}

	@Override
	public void initFlashUpdate(Boolean[] progArr, int timeout) {
		getTxWorker().initFlashUpdate(progArr, timeout);
	}
	
	/**
	 * Forwards the same way as the base class, but reaches the concrete tx worker through the
	 * narrowed getter.
	 */
	@Override
	public boolean delayFlashUpdateMessage(int ch, boolean proc){
		return getTxWorker().delayFlashUpdateMessage(ch,proc);
	}
	
	@Override
	public void startFlashUpdate()
	{
		getTxWorker().startFlashUpdate();
	}

	@Override
	public boolean updateConfigFile() {
		return getTxWorker().updateConfigFile();
	}

	@Override
	public void updateFlowCoffFile(byte[] data) {
		getTxWorker().updateFlowCoffFile(data);
		
	}
	
}
