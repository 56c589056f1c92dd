package za.co.tellalix.bacs.net.mlm;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Ref;

  class NodeFirmwareTester implements UpdateEventSource.UpdateListener {
	private LharLogger logger = new LharLogger(NodeFirmwareTester.class);
    private int curProgress = 0;
    private String lastProgressMsg = "";
	public NodeFirmwareTester() {
	} // NodeFirmwareTester
	
	/**
	 * Runs one firmware update against the file and device named by the system properties
	 * firmwareFile and mcuAddress (by default a fixed bench file and device). The update is started whether or
	 * not the version check passes; on a failed or unknown check, the reason is logged after
	 * startUpdateSync is called.
	 */
	public void start() {
		NodeFirmwareUpgrader nfu = new NodeFirmwareUpgrader();
		nfu.addUpdateListener(this);
		String firmwareUpdateFile = System.getProperty("firmwareFile", "C:\\Users\\jdoe\\Documents\\Mlm\\Firmware\\DiffuserController_load_V_06_14.zip") ;
		Ref<String> updateIssueRes = new Ref<> (null);
		nfu.nodeType = NodeType.NodeTypes.Diffuser;
		nfu.deviceAddress = new DeviceAddress(za.co.tellalix.bacs.net.mlm.ConnectionType.UDP,System.getProperty("mcuAddress", "192.168.0.140"),5000);
		nfu.firmwareUpdateFile = firmwareUpdateFile;
		// A null result counts as a failed check.
		Boolean ok = nfu.isValidUpdateVersion(updateIssueRes);
		Ref<String> resp = new Ref<String> ("");
		if (ok == null || !ok) {
			nfu.startUpdateSync(resp, false);
			logger.writeWarning((Object) updateIssueRes.get());
		} else {
			// perform update
			nfu.startUpdateSync(resp, false);
		}
		

	} // start

	@Override
	public void update(UpdateEventSource.UpdateEvent event) {
		switch (event.getUpdateEventType()) {
		case GlobalStatusMessage: {
			logger.writeWarning(UpdateEventSource.UpdateEvent.UpdateEventType.GlobalStatusMessage + ", " + event.getMsg());
			break;
		} // GlobalStatusMessage
		case LocalStatusMessage:  {
			logger.writeWarning(UpdateEventSource.UpdateEvent.UpdateEventType.LocalStatusMessage + ", " + event.getMsg());
			break;
		} // LocalStatusMessage
		// A progress event may carry only a number or only a message. The missing part keeps its
		// last value, so each log line shows both.
		case Progress:  {
			if (event.getProgress() != null ) {
				curProgress = event.getProgress();
			} // if
			if (event.getMsg() != null) lastProgressMsg = event.getMsg();
			String strInfo = String.format("current progress: %d, %s", curProgress, lastProgressMsg);
			logger.writeInfo(strInfo);			
			
			break;
		} // Progress
		default:
			break;
		} // switch
	} // update

} // NodeFirmwareTester
