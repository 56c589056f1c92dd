/*
 * Checks a node firmware file, parsed by TiTextParser, against the selected node type and the MCU
 * version of the connected device, then flashes the chosen channels through a MasterController and
 * reports each step as status and progress events. isValidUpdateVersion must run first, because it
 * is the only code that sets the fileParser field used by the MCU checks and by initFlashUpdater.
 * startUpdateSync drives the flash: initFlashUpdater gets a synced controller from
 * createAndStartMc and registers this object as a listener, so update() forwards the updater's
 * events. The method then polls until completion, error, disconnect or timeout. getNodeVersions
 * and getNodeDiskVersion read both sides for areSucessfulAllNodeUpdated to compare, and save/load
 * persist the settings as XML.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.mlm.flash.FlashUpdater;
import za.co.tellalix.bacs.net.mlm.flash.TiTextParser;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharSystemProperty;
import za.co.tellalix.tools.LharXmlSerializer;
import za.co.tellalix.tools.Ref;

@XmlRootElement
public class NodeFirmwareUpgrader extends FirmwareUpgrader implements UpdateEventSource.UpdateListener {
    private LharLogger logger = new LharLogger(NodeFirmwareUpgrader.class);
    /**
     * Selected node type. While it is null, isValidUpdateVersion and getNodeVersions only report a
     * message, and save writes it like the other public fields.
     */
    public NodeType.NodeTypes nodeType = null;
    /**
     * Channels to flash. toArray gives the flags handed to createFlashUpdater, and an empty
     * selection stops startUpdateSync before any connection is made.
     */
    public ChannelsToUpdate channelsToUpdate = new ChannelsToUpdate();
    /**
     * Node ids handed to the flash updater. Being transient, they are never written by save or
     * restored by load.
     */
    @XmlTransient
    public List<Integer> idsToDisable = null;
    String strNotValidAddress = "PLEASE ENTER A VALID ADDRESS!\r\n";

    /**
     * Assigned only in isValidUpdateVersion, so the MCU checks and initFlashUpdater depend on that
     * call having succeeded first.
     */
    private TiTextParser fileParser;

    /**
     * True only for a valid non-USB address whose MCU major version is 5 (intValue truncates, so
     * 5.4 counts) while the loaded image targets a large flash device. USB links and an unknown
     * (null) version always pass.
     */
    private boolean isVersion5McuAndLargeRamNode() {
        if (deviceAddress.isValid()) {
            if (deviceAddress.connectionType == ConnectionType.USB) {
                return false;
            }
            Double version = Hardware.getMcuVersionAsDouble(deviceAddress);
            if (version != null && version.intValue() == 5) {
                if (this.fileParser.isLargeFlashDevice()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same pattern for 6.x below 6.11. For example, 6.05 with a large flash image returns true,
     * while 6.11 or 7.0 return false because the major must equal 6.
     */
    private boolean isVersionMcuSmallerThan611AndLargeRamNode()
    {
        if(deviceAddress.isValid()){
            if(deviceAddress.connectionType == ConnectionType.USB){
                return false;
            }
            Double version = Hardware.getMcuVersionAsDouble(deviceAddress);

            if(version != null){
                if(version.intValue() == 6){
                    if(version < 6.11){
                        if(this.fileParser.isLargeFlashDevice()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same pattern with the 6.32 threshold, but keyed on the image exceeding the parser's max J
     * size rather than on large flash. For example, 6.20 with such an image returns true.
     */
    private boolean isVersionMcuSmallerThan632AndCodeExceedingMaxJSize(){
        if(deviceAddress.isValid()){
            if(deviceAddress.connectionType == ConnectionType.USB){
                return false;
            }
            Double version = Hardware.getMcuVersionAsDouble(deviceAddress);
            if(version != null){
                if(version.intValue() == 6){
                    if(version < 6.32){
                        if(this.fileParser.isCodeExceedingMaxJSize()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts the file only if its type code equals the code of nodeType and none of the three MCU
     * checks fires. The checks run in the order 5, 6.11, 6.32, so a 6.05 MCU with a large flash
     * image gets the 6.11 message even if the image also exceeds the J size. Every refusal reports
     * a message and returns false, and errorMsg is never written.
     */
    @Override
    public synchronized Boolean isValidUpdateVersion(Ref<String> errorMsg) {
        try {
            // A parse or I/O failure jumps to the catch below before the assignment, leaving
            // fileParser at its previous value.
            this.fileParser = new TiTextParser(new File(firmwareUpdateFile));
            fireLocalStatusUpdateEvent("File Loaded\r\n");
            if (nodeType != null) {
                if (NodeType.getTypeCodeNumber(nodeType) == this.fileParser.getTypeCode()) {
                    if(this.isVersion5McuAndLargeRamNode()) {
                        fireLocalStatusUpdateEvent(
                            "MCU version 5 does not support the updating for this firmware.\r\n" +
                            "Please connect via USB or make use of MCU 6.\r\n");
                        return false;
                    }
                    else if(this.isVersionMcuSmallerThan611AndLargeRamNode()){
                        fireLocalStatusUpdateEvent(
                        "Only MCU versions 6.11 and up support the updating for this firmware.\r\n" +
                        "Please update the MCU to version 6.11 or newer.\r\n");
                        return false;
                    }
                    else if(this.isVersionMcuSmallerThan632AndCodeExceedingMaxJSize()){
                        fireLocalStatusUpdateEvent(
                        "Only MCU versions 6.32 and up support the updating for this firmware.\r\n" +
                        "Please update the MCU to version 6.32 or newer.\r\n");
                        return false;
                    }
                    return true;
                }
                else {
                    fireLocalStatusUpdateEvent("Type mismatch with selected file."
                            + "\r\nPlease change type or file.\r\n");
                }
            } else {
                fireLocalStatusUpdateEvent("Please set the diffuser type");
            }
            return false;
        } catch (Exception ex) {
            // The exception text is both shown to the user and logged as a single warning line.
            String msg = "Can not open file:\r\n \"" + firmwareUpdateFile + "\".\r\n" + ex.getMessage();
            String lg = "Firmware - " + msg;
            logger.writeWarningInSingleLine(lg, ex);

            fireLocalStatusUpdateEvent(msg + "\r\n");
            return false;
        }
    }

    public String toString1() {
        return null;
    }
    
    /**
     * Builds the flash updater for the selected channels and returns it, with its controller,
     * through the two holders. Nothing is set when no channel is selected or no controller syncs,
     * and startUpdateSync detects failure by the updater holder staying empty.
     */
    protected void initFlashUpdater(Ref<FlashUpdater> flashUpdaterHolder,
        Ref<MasterController> masterController) {
        try {
            if (this.channelsToUpdate.hasChannelToUpdate()) {
                String fileName = LharSystemProperty.getUsersMyDocumentsFolder() + LharSystemProperty.getSep() + "ftpload.fls";

                Boolean[] toFlash = this.channelsToUpdate.toArray();
                
                MasterController mc = null;
                FlashUpdater fu = null;
                // An empty holder leads to a new controller that waits only for the connection,
                // not the routing table; a controller already in the holder is reused unchanged.
                if(masterController.get() == null){
                    mc = this.createAndStartMc(false, masterController.get());
                }
                else{
                    mc = masterController.get();
                }
                
                if (mc != null) {
                    fu = mc.createFlashUpdater(this.fileParser, toFlash, this.idsToDisable, fileName);
                    flashUpdaterHolder.set(fu);
                    masterController.set(mc);
                    // add the listener
                    fu.addUpdateListener(this);
                    fireLocalStatusUpdateEvent(String.format("Address: %s\r\n", fu.getAddressHex()));
                } else {
                    fireLocalStatusUpdateEvent("Not able to create Flash Updater\r\n");
                }
            }
        } catch (Exception ex) {
            String msgStr = "Not able to initialize flash updater.";
            logger.writeSevere(msgStr, ex);
            fireLocalStatusUpdateEvent(msgStr + "\r\n");
            this.fireGlobalStatusUpdateEvent(msgStr + "\r\n");
        }
    }
    
    private void displayNoChannelSelectedWarning() {
        fireLocalStatusUpdateEvent("No channel selected, Select Channel to flash");
    }

    /**
     * Runs one full flash and blocks the caller: 2 s after startUpdate, then up to 84 polls of 5 s
     * (420 s) for completion, then a 15 s settle if the link is still up. Returns true only on the
     * success branch; strErr and removeWatchDog are not read here.
     */
    @Override
    public synchronized boolean startUpdateSync(Ref<String> strErr, boolean removeWatchDog) {
        if (!deviceAddress.isValid()) {
            fireLocalStatusUpdateEvent(strNotValidAddress);
            return false;
        }

        if (this.channelsToUpdate.hasChannelToUpdate()) {

            final int MAX_ATTEMPT_ROUTING = 9;
            int connectionAttempt = MAX_ATTEMPT_ROUTING;

            Ref<FlashUpdater> flashUpdaterHolder = new Ref<FlashUpdater>(null);
            Ref<MasterController> refMasterController = new Ref<MasterController>(null);

            initFlashUpdater(flashUpdaterHolder, refMasterController);
            if (flashUpdaterHolder.get() != null) {

                // Clears the shared controller holder once the controller reports disposing in
                // both its previous and current state. The wait loop and result checks read that
                // holder, so a disposed controller ends the wait and selects the disconnected
                // branch.
                refMasterController.get().addMasterControllerUpdateEventListener(
                        new MasterController.MasterControllerUpdateEventListener() {
                            @Override
                            public void masterControllerUpdateEvent(MasterControllerState pmcs,
                                    MasterControllerState currentMcs, Object sender, MasterController mc) {
                                if (pmcs.disposing && currentMcs.disposing) {
                                    refMasterController.set(null);
                                    fireLocalStatusUpdateEvent("Disconnected\r\n");
                                }
                            }
                        });
                String connectionTitle = "Please Wait";
                fireProgressUpdateEvent(0, connectionTitle, true);

                // Skips startUpdate if the listener above already cleared the controller.
                if (refMasterController.get() != null) {
                    
                    flashUpdaterHolder.get().setIdsToDisable(this.idsToDisable);
                    flashUpdaterHolder.get().startUpdate();
                }
                try {
                    Thread.sleep(1000);
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                final int MAX_ATTEMPT_FLASH = 84;
                int flashAttempt = MAX_ATTEMPT_FLASH;

                // Stops when the controller is gone, disposing or dropped, when the updater
                // reports completion or an error, or after 84 polls. Elapsed time is shown as (84
                // - flashAttempt) * 5, e.g. 20 seconds when flashAttempt is 80.
                while ((refMasterController.get() != null && !refMasterController.get().state.disposing)
                        && !refMasterController.get().state.connectionDropped
                        && flashAttempt > 0
                        && !flashUpdaterHolder.get().isUpdateComplete()
                        && !flashUpdaterHolder.get().hasErrorOccurred()) {
                    fireLocalStatusUpdateEvent(String.format("Waiting for update to finish (%s seconds elapsed).\r\n",
                            (MAX_ATTEMPT_FLASH - flashAttempt) * 5));
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    flashAttempt--;
                }
                
                // The 15 s wait is skipped after a disconnect or an updater error, but still runs
                // after a timeout if the link stayed up.
                if (refMasterController.get() != null && refMasterController.get().state.disposing == false
                        && refMasterController.get().state.connectionDropped == false
                        && flashUpdaterHolder.get().hasErrorOccurred() == false) {
                    fireLocalStatusUpdateEvent("Wait 15 seconds for network startup.\r\n");
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                
                boolean resultCode = true;
            
                // Branch order matters: a count of 0 is reported as a timeout before the
                // controller or error state is looked at. Each failure branch sets the updater's
                // dispose flag and removes its listener through removeFlashUpdateListenerOnError.
                if (flashAttempt == 0) {
                    // The listener may already have cleared the holder, hence the null check
                    // before disconnecting.
                    MasterController timedOutMc = refMasterController.get();
                    if (timedOutMc != null) {
                        timedOutMc.disconnect();
                    }
                    flashUpdaterHolder.get().dispose = true;

                    resultCode = false;
                    fireLocalStatusUpdateEvent("Update wait timeout\r\n");
                    fireProgressUpdateEvent(100, "Error Occurred. Please Retry");
                    this.fireStatusUpdateEvent(UpdateEventSource.UpdateEvent.UpdateEventSubType.Error, "Error Occurred. Please Retry");
                    flashUpdaterHolder.get().removeFlashUpdateListenerOnError();
                } else if (refMasterController.get() == null) {
                    resultCode = false;
                    flashUpdaterHolder.get().dispose = true;

                    fireProgressUpdateEvent(100, "Error Occurred. Please Retry");
                    this.fireStatusUpdateEvent(UpdateEventSource.UpdateEvent.UpdateEventSubType.Error, "Error Occurred. Please Retry");
                    fireLocalStatusUpdateEvent("Error Occurred. Disconnected");
                    flashUpdaterHolder.get().removeFlashUpdateListenerOnError();
                    
                }
                else if(flashUpdaterHolder.get().hasErrorOccurred()){
                    resultCode = false;
                    flashUpdaterHolder.get().dispose = true;

                    fireProgressUpdateEvent(100, "Error Occurred. Please Retry");
                    this.fireStatusUpdateEvent(UpdateEventSource.UpdateEvent.UpdateEventSubType.Error, "Error Occurred. Please Retry");
                    fireLocalStatusUpdateEvent("Error Occurred. Flash updater");
                    flashUpdaterHolder.get().removeFlashUpdateListenerOnError();
                }
                else {

                    // Reached when there was no timeout, no cleared controller and no updater
                    // error.
                    String msg = "Successfully updated nodes\r\n";
                    
                    fireLocalStatusUpdateEvent(msg);
                    this.fireGlobalStatusUpdateEvent(msg);
                    fireProgressUpdateEvent(100, "Done");
                }
                // Any controller still held is disconnected whatever the result.
                if(refMasterController.get() != null){
                    refMasterController.get().disconnect();
                }

                return resultCode;
            } else {
                // Reached when initFlashUpdater left the updater holder empty.
                fireLocalStatusUpdateEvent("Not able to update nodes\r\n");
            }
        } else {
            displayNoChannelSelectedWarning();
        } 

        return false;
    }

    /**
     * Prepares the network layer and loads the data description into SdoHelper for stand-alone
     * use; main calls it before starting the tester.
     */
    public static void initForStandAlone() {
        Network.init();
        // The system property mlmDataDescription names another file; by default the shipped one is read.
        String ddFile = System.getProperty("mlmDataDescription");
        SdoHelper.mlmDataDescription = ddFile != null ? MlmDataDescription.load(ddFile) : MlmDataDescription.load(NodeFirmwareUpgrader.class.getResource("/mlmDataDescription.xml"));
    }
    
    /**
     * Reads live node versions and the file version and publishes both as global status. It passes
     * only if every node line's version equals the file version with its dots removed; a null file
     * version leaves the result false.
     */
    public boolean areSucessfulAllNodeUpdated() {
        
        String onNode = getNodeVersions();
        String onDisk = getNodeDiskVersion();
        
        boolean resultCode = false;
        
        // Retries every 5 s for as long as getNodeVersions returns null, and an interrupt ends the
        // check with false.
        while(onNode == null)
        {
            try {
                Thread.sleep(5000);
                onNode = getNodeVersions();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        
        this.fireGlobalStatusUpdateEvent("On Disk\r\n" + onDisk);
        this.fireGlobalStatusUpdateEvent("On Nodes\r\n" + onNode);
        
        
        // lazy compare
        if(onNode != null && onDisk != null)
        {
            // Lines follow getNodeVersions' form "Ch1: serial=S, version=V", so splitting on '='
            // gives three parts and part 2 is the version. For example, disk "1.2.3" becomes "123"
            // and matches "version=123", compared case-insensitively.
            String[] nodeLines = onNode.split("\\r?\\n");
            for(int i = 0; i < nodeLines.length; i++)
            {
                String[] nodeLine = nodeLines[i].split("=");
                String diskVersion = onDisk.replace(".", "");
                
                // Fewer than three parts fails the check. This covers "Not able to read" and the
                // single empty line produced when no nodes were found.
                if(nodeLine.length <= 2)
                {
                    return false;
                }
                if(diskVersion.equalsIgnoreCase(nodeLine[2]) == false)
                {
                    System.out.println(nodeLine[2]);
                    return false;
                }
            }
            
            resultCode = true;
        }
        
        return resultCode;
    }

    /**
     * Creates a master controller (or reuses the given one) and waits for it to sync.
     * @param waitForGetRoutingTable wait for the routing table instead of only the connection
     * @param mc existing master controller, or null to create and connect a new one
     * @return the synced master controller, or null on failure
     */
    private MasterController createAndStartMc(boolean waitForGetRoutingTable, MasterController mc) {
        // mcTemp keeps the caller's controller, so connect runs only for a newly created one; a
        // passed controller is just waited on.
        MasterController mcTemp = mc;

        if (deviceAddress != null) {
            if (!deviceAddress.isValid()) {
                fireLocalStatusUpdateEvent(strNotValidAddress);
                return null;
            }

            // A newly built controller gets all four channel flags set.
            Boolean[] toFlash = new Boolean[] { true, true, true, true };
            FlashUpdater fu = null;

            if (mc == null) {
                mc = new MasterController(UUID.randomUUID(), deviceAddress, toFlash, false);
            }
            Ref<String> errorMessage = new Ref<String>(null);
            Ref<String> additionalInfo = new Ref<String>(null);
            Ref<Integer> callbackRequired = new Ref<Integer>(null);
            Ref<Integer> mapAlreadyRunning = new Ref<Integer>(null);

            MasterController.ConnectResult result = MasterController.ConnectResult.Success;
            if(mcTemp == null){
                result = mc.connect(true, true, errorMessage, additionalInfo, callbackRequired, mapAlreadyRunning, false);
            }
            if (result == MasterController.ConnectResult.Success) {
                // Waits in 5 s steps, 8 steps (40 s) on non-USB links and 24 (120 s) on USB. The
                // loop exits on reaching the target state, on disposing or a dropped connection,
                // or when the count reaches 0.
                int logInterval = 5;
                int maxAttemptRouting = 8;

                if (deviceAddress.connectionType == ConnectionType.USB) {
                    maxAttemptRouting = 24;
                }

                int routingAttempt = maxAttemptRouting;
                boolean syncStarted = false;
                boolean reachedSync = false;

                while (routingAttempt > 0 && !reachedSync && !mc.state.disposing && !mc.state.connectionDropped) {
                    logger.writeWarning(mc.state);

                    try {
                        String connectionTitle = "Initializing";
                        mc.state.toString();
                        if (!mc.state.toString().equals("")) {
                            connectionTitle = mc.state.toString();
                        }
                        fireProgressUpdateEvent(0, connectionTitle);

                        this.fireLocalStatusUpdateEvent(String.format("Waiting (%s seconds elapsed). Current state %s\r\n",
                                (maxAttemptRouting - routingAttempt) * logInterval, connectionTitle));

                        Thread.sleep(logInterval * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // On USB with a routing-table wait, auto sync is started once, after the
                    // controller reports initDone.
                    if (deviceAddress.connectionType == ConnectionType.USB
                            && mc.state.initDone && syncStarted == false && waitForGetRoutingTable) {
                        fireLocalStatusUpdateEvent("Starting auto sync\r\n");
                        mc.startAutoSync(false);
                        syncStarted = true;
                    }
                    // The target is the received routing table when requested, otherwise just the
                    // connected flag.
                    if (waitForGetRoutingTable) {
                        reachedSync = mc.state.routingTableReceived;
                    } else {
                        reachedSync = mc.state.connected;
                    }
                    routingAttempt--;
                }

                // Both failure exits disconnect and stop the controller, including one passed in
                // by the caller, and return null.
                if (routingAttempt == 0) {
                    mc.disconnect();
                    mc.stop();
                    fireLocalStatusUpdateEvent("Sync wait timeout\r\n");

                    return null;
                } else if (mc.state.disposing || mc.state.connectionDropped) {
                    mc.disconnect();
                    mc.stop();

                    fireLocalStatusUpdateEvent("Not able to connect\r\n");
                    return null;
                }

                fireLocalStatusUpdateEvent("Synced\r\n");
                return mc;
            } else {
                fireLocalStatusUpdateEvent("Not able to connect.  " + errorMessage.get() + "\r\n");
                return null;
            }
        }

        // A null deviceAddress returns null without any message.
        return null;
    }

    /**
     * Opens its own controller, waiting for the routing table, and lists each node of nodeType as
     * "ChN: serial=..., version=..." with the channel shown 1-based, so channel 0 prints Ch1.
     * Returns "" when no nodes exist, "Not able to read" when no type is set, and null when no
     * controller could be synced.
     */
    public synchronized String getNodeVersions() {
        MasterController mc = this.createAndStartMc(true, null);
        if (mc != null) {
            String nodesInfo = "Not able to read";

            if (nodeType != null) {
                nodesInfo = "";
                int nodeTypeInt = NodeType.getTypeCodeNumber(nodeType);
                Vector<Node> allNodes = mc.getAllNodesOfType(nodeTypeInt);

                for (Node n : allNodes) {
                    nodesInfo += "Ch" + (n.getChannelNumber() + 1) + ": serial=" + n.getSerialNumber() + ", version="
                            + n.getFirmwareRevision() + "\r\n";
                }

                if (allNodes.size() == 0) {
                    fireLocalStatusUpdateEvent("No nodes found. \r\n");
                }
                mc.disconnect();
            } else {
                fireLocalStatusUpdateEvent("Please select a node type");
            }
            return nodesInfo;
        } else {
            fireLocalStatusUpdateEvent("Not able to read node firmware versions\r\n");
        }

        return null;
    }
    
    /**
     * Parses the file again with a local parser, leaving fileParser untouched, and returns its
     * version. A missing path, a missing file or a parse failure gives null.
     */
    public synchronized String getNodeDiskVersion() {
        if (firmwareUpdateFile != null) {
            File f = new File(firmwareUpdateFile);

            if (f.exists()) {
                try {
                    TiTextParser fileParser = new TiTextParser(f);
                    
                    return fileParser.getVersion();
                } catch (Exception e) {
                    return null;
                }
            } else {
                fireLocalStatusUpdateEvent(String.format("Not able to locate firmware file '%s'.", firmwareUpdateFile));
            }
        } else {
            fireLocalStatusUpdateEvent("Please specify a node firmware file");
        }
        
        return null;
    }
    
    /**
     * Receives events from the flash updater registered in initFlashUpdater. Status and
     * LocalStatusMessage become local status messages, Progress is forwarded as a progress event,
     * and any other type is dropped.
     */
    @Override
    public void update(UpdateEventSource.UpdateEvent event) {
        switch (event.getUpdateEventType()) {
            case Status:
                fireLocalStatusUpdateEvent(event.getMsg());
                break;
            case LocalStatusMessage:
                fireLocalStatusUpdateEvent(event.getMsg());
                break;
            case Progress:
                fireProgressUpdateEvent(event.getProgress(), event.getMsg(), false);
                break;
            default:
                break;
        }
    }
    
    public void save(String outputFileName) {
        LharXmlSerializer.save(outputFileName, this);
    }

    /**
     * Returns null after printing the stack trace if the file cannot be read or bound.
     */
    public static NodeFirmwareUpgrader load(String outputFileName) {
        try {
            return (NodeFirmwareUpgrader) LharXmlSerializer.load(outputFileName, NodeFirmwareUpgrader.class);
        } catch (JAXBException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the node firmware tester stand-alone.
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Logging is set up at WARNING first, and initForStandAlone must run before the tester is
        // started.
        LharLogger.setup(Level.WARNING, null, null, false);

        initForStandAlone();
        NodeFirmwareTester nodeFw = new NodeFirmwareTester();
        nodeFw.start();
    }

}
