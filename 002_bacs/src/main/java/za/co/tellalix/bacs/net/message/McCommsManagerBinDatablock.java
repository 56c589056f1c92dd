/*
 * Manages master-controller comms for the binary datablock protocol: it creates and looks up
 * McCommsChannelBinDatablock channels and subscribes itself to the BinDatablockBacsMessageManager
 * between start and stop. Most events from that message manager are passed unchanged to this
 * manager's own listeners through the inherited fire methods. Channel state and progress events
 * instead update the matching channel object, and flash-update events go to the channel update
 * listener. Route-table requests, flash filename lookups and config or flow file updates are
 * handed to the message manager. The message manager must be a BinDatablockBacsMessageManager,
 * because several methods cast it.
 */
package za.co.tellalix.bacs.net.message;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.mlm.DeviceAddress;
import za.co.tellalix.bacs.net.mlm.FeatureSet;
import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.bacs.net.mlm.McCommsChannel;
import za.co.tellalix.bacs.net.mlm.McCommsState;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;

public class McCommsManagerBinDatablock extends McCommsManager implements McCommsManager.McCommsUpdateEventListener {
	private static LharLogger logger = new LharLogger(McCommsManagerBinDatablock.class);
	
	public McCommsManagerBinDatablock(String displayLogClassName, BacsMessageManager bacsMessageManager, DeviceAddress myAddress, int supportedMaxChannels) {
		super(displayLogClassName, bacsMessageManager, myAddress, supportedMaxChannels);
	}
	
	
	@Override
	protected McCommsChannel createChannel(int channelNo) {
		// Each new channel gets this manager's full device address and the requested channel
		// number.
		return new McCommsChannelBinDatablock(McCommsChannelBinDatablock.class.getSimpleName(), getBacsMessageManager(), address.getFullAddress(), channelNo);
	}
	
	@Override
	protected McCommsChannelBinDatablock findChannel(int channelNo) {
		// Scans the channel list and returns the first channel with the given number that is of
		// the bin datablock type; returns null if there is none.
		McCommsChannelBinDatablock channel = null;
		for (McCommsChannel c : mcCommsChannelList) {
			if (c.getChannelNo() == channelNo && c instanceof McCommsChannelBinDatablock) {
				channel = (McCommsChannelBinDatablock)c;
				break;
			}
		}
		return channel;
	}
	
	@Override
	public synchronized void start() {
		((BinDatablockBacsMessageManager)getBacsMessageManager()).addMcCommsEventListener(this);
		// The listener is added before the base start runs and removed only after the base stop
		// has finished.
		super.start();
	}
	
	@Override
	public synchronized void stop() {
		super.stop();
		((BinDatablockBacsMessageManager)getBacsMessageManager()).removeMcCommsEventListener(this);
	}
	
	
	@Override
	public void requestRouteTable() {
		logger.writeInfo();
		(((BinDatablockBacsMessageManager)getBacsMessageManager())).requestRoutingTable();
	}
	
	
	@Override
	public void requestSaveRouteTable(RouteTable routeTable) {
		(((BinDatablockBacsMessageManager)getBacsMessageManager())).sendRoutingTable(routeTable);
	}
	
	@Override
	public void mcCommsUpdateEventRouteTableMaxEntries(int maxEntries) {
		fireMcCommsUpdateEventRouteTableMaxEntries(maxEntries);
	}
	
	
	@Override
	public void mcCommsUpdateEventRouteTable(RouteTable routeTable) {
		logger.writeInfo();
		fireMcCommsUpdateEventRouteTable(routeTable);
	}
	
	@Override
	public void mcCommsUpdateEventFeatureSet(FeatureSet.Feature feature, String value) {
		fireMcCommsUpdateEventFeatureSet(feature, value);
	}
	
	@Override
	public void mcCommsUpdateEventDataObject(int channelNo, int featureNo, int dtNo, DataObject dataObject,
			DataObjectState validationState) {
		fireMcCommsUpdateEventDataObject(channelNo, featureNo, dtNo, dataObject, validationState);
	}
	
	@Override
	public void mcCommsUpdateEventBackoffListEntry(int channelNo, int entryNo, String value) {
		fireMcCommsUpdateEventBackoffListEntry(channelNo, entryNo, value);
	}
	
	@Override
	public void mcCommsUpdateEventState(McCommsState oldState, McCommsState newState, Object data) {
		fireMcCommsUpdateEventState(oldState, newState, data);
	}
	
	@Override
	public void mcCommsUpdateEventError(MasterController.ErrorOrInfoType errorOrInfoType, Object... errorInfo) {
		fireMcCommsUpdateEventError(errorOrInfoType, errorInfo);
	}

	@Override
	public void processBacsMessageUpdate(BacsMessage bacsMessage) {
		// Not used because we have direct processing here instead of queueing first
	}
	
	@Override
	public void mcCommsUpdateEventChannelState(int channelNo, int state) {
		// The channel is looked up by number on every event, so the state goes to whichever
		// matching channel is currently in the list.
		findChannel(channelNo).updateChannelState(state);
	}
	
	@Override
	public void mcCommsUpdateEventChannelProgress(int channelNo, int progress) {
		findChannel(channelNo).setProgress(progress);
	}

	@Override
	public void mcCommsUpdateEventChannelFlashUpdateState(int channelNo, int flashUpdateState) {
		// Flash-update events skip the channel objects and go straight to the channel update
		// listener.
		myMcCommsChannelUpdateEventListener.fireMcCommsUpdateEventChannelFlashUpdateState(channelNo, flashUpdateState);
	}

	@Override
	public void mcCommsUpdateEventChannelFlashUpdateProgress(int channelNo, int prgPercentage, int prgValue) {
		myMcCommsChannelUpdateEventListener.fireMcCommsUpdateEventChannelFlashUpdateProgress(channelNo, prgPercentage, prgValue);
	}
	
	@Override
	public String getFlashFilename() {
		// The filename comes from the message manager and is logged before it is returned.
		String flashFilename = ((BinDatablockBacsMessageManager)getBacsMessageManager()).getFlashFilename();
		logger.writeInfo("Use " + flashFilename + " as flash filename");
		return flashFilename;
	}
	
	@Override
	public boolean updateConfigFile() {
		return getBacsMessageManager().updateConfigFile();
	}
	
	@Override
	public void updateFlowCoffFile(byte[] tableData) {
		getBacsMessageManager().updateFlowCoffFile(tableData);
	}
	
	@Override
	public void setPollsCountDone() {
		super.setPollsCountDone();
		// Sync is marked started only on the first call after the base bookkeeping, so repeated
		// calls do not call setSyncStarted again.
		if (!getState().SYNC_STARTED) {
			setSyncStarted();
		}
	}
}
