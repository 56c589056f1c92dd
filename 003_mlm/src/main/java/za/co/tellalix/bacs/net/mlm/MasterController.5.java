/*
 * Models one remote controller as a JAXB-bound tree of zones, loops and node groups, and manages
 * its live link to the device. On the data side, buildXmlDataEntryList flattens every node's SDO
 * fields into XML entries, and afterUnmarshal relinks node groups to node objects by serial once
 * the tree is read. On the comms side, connect checks reachability and the config file version,
 * then picks a create method by connection type. Each create method wires a connection, a message
 * manager and a comms manager, stores the manager in mcCommsManager, and hands the connection to
 * addMasterControllerConnection to register, connect and start.
 */
package za.co.tellalix.bacs.net.mlm;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.McuUtils.Configuration;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataFieldList;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoList;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.CommsReceiver;
import za.co.tellalix.bacs.net.hw.CommsSender;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.mstp.McuMstpConnection;
import za.co.tellalix.bacs.net.hw.tcp.TcpIpConnection;
import za.co.tellalix.bacs.net.hw.usb.UsbConnection;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerTCP;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerUSB;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageRxWorker;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageManager;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.message.McCommsManagerAscii;
import za.co.tellalix.bacs.net.message.McCommsManagerBinDatablock;
import za.co.tellalix.tools.LharFtpUploader;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.LharWebPageParser;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 * JAXB writes the bound properties in alphabetical order; members marked XmlTransient stay out of
 * the XML.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController  extends Worker  implements Channel.ChannelUpdateEventListener, 
        Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener
{
    @XmlTransient private static LharLogger logger =  new LharLogger(MasterController.class);
    /**
     * Serialized as a zones wrapper holding zone elements; stays null when the XML has no zones
     * wrapper, a case afterUnmarshal only logs.
     */
    @XmlElementWrapper(name="zones")
    @XmlElement(name="zone")
    private CopyOnWriteArrayList<Zone> zones;

    /**
     * Public, so JAXB binds it under the default access type; connect passes it to whichever
     * connection it creates.
     */
    public UUID uuid;
   
    /**
     * Marked required in the schema; connect and uploadConfigFileUpdate branch on its connection
     * type and read its address and port.
     */
    @XmlElement(required=true)
    private DeviceAddress remoteAddress;

    
    /**
     * Replaced by each create method before its connection is connected and started; left out of
     * the XML.
     */
    @XmlTransient public McCommsManager mcCommsManager;
    
    ////////////////////  Used when creating a new connection ////////////////////
    private Boolean[] enabledChannels = null;
    /**
     * Forwarded only when a UDP connection is created; the MSTP path sets its own connection's
     * flag to false.
     */
    private boolean useHttpRequest = false;
    /**
     * Static, so it applies to every instance: when true, connect skips the mcu.htm read and the
     * MCU version lookup, and forces both ignore flags to true, but it still pings UDP and TCP
     * devices.
     */
    public static boolean skipPingAndWebpageReadOnConnect=false;
 
    /**
     * Except for FlowCoefFileWrong, each value marks one exit of connect. CreationFailure is the
     * starting value and is also returned when Network is not initialized, when a connection
     * already exists, or when creation returns false.
     */
    public enum ConnectResult { Success, NotPingable, ConfigFileCheckProblem, ConfiFileWrong, ConfigFileMissing, CreationFailure, FlowCoefFileWrong}

    /**
     * Builds one entry for each data field of each SDO of each node from getAllNodes. Every entry
     * repeats the identity of its node and SDO. getData() must be non-null for every field,
     * because toString is called on it.
     */
    public XmlDataEntryList buildXmlDataEntryList()
    {
        XmlDataEntryList xdel = new XmlDataEntryList();
        Vector<Node> nodes = getAllNodes();
        for (Node curNode : nodes)
        {
            SdoList curSdoList = curNode.getSdoList();
            
            for (Sdo curSdo : curSdoList)
            {
                 DataFieldList curDataFieldList = curSdo.fields;
                 
                 // The data index is 1-based and restarts for each SDO: an SDO with three fields
                 // gives entries 1, 2 and 3, and the next SDO starts again at 1.
                 int i=1;
                 for(DataField curDataField : curDataFieldList)
                 {          
                     XmlDataEntry curNewXmlDataEntry = new XmlDataEntry();
                     
                     // These five node values are copied onto every entry built for this node.
                     curNewXmlDataEntry.nodeSerial = curNode.getSerialNumber();
                     curNewXmlDataEntry.channelNumber = curNode.getChannelNumber();
                     curNewXmlDataEntry.nodeTypeCode = curNode.getTypeCode();
                     curNewXmlDataEntry.nodeId = curNode.getId();
                     curNewXmlDataEntry.hostId = curNode.getHostId();
                     
                     curNewXmlDataEntry.sdoIndex = curSdo.getIndex();
                     curNewXmlDataEntry.sdoDescription = curSdo.getDescription();
                     
                     curNewXmlDataEntry.dataIndex = i;
                     curNewXmlDataEntry.dataDescription = curDataField.getDescription();
                     // The value is stored as text, using whatever the field data's toString
                     // returns.
                     curNewXmlDataEntry.dataValue = curDataField.getData().toString();
                     
                     xdel.dataEntries.add(curNewXmlDataEntry);

                     i++;
                 }
            }
        }
    
        return xdel;
    }
  

    /**
     * JAXB calls this after it unmarshals the object. The XML keeps only node serials, so the node
     * references in each group are rebuilt here from this controller's own nodes. Diffuser groups
     * get five links and other groups get their host node.
     */
    public void afterUnmarshal(Unmarshaller u, Object parent) 
    {
        // Without zones there is nothing to relink, so the null case is only logged with the uuid
        // and address.
        if (zones != null)
        {
            for (Zone curZone : zones)
            {
                Vector<Loop> loops = curZone.getLoops();
                
                for (Loop curLoop : loops)
                {
                    List<NodeGroupBase> nodeGroups = curLoop.getNodeGroups();
                    
                    
                    for(NodeGroupBase curNodeGroup : nodeGroups)
                    {
                        // A diffuser group refers to five nodes by serial, and each serial is
                        // resolved separately below.
                        if (curNodeGroup instanceof DiffuserNodeGroup)
                        {
                            String diffSerial = curNodeGroup.getHostNodeSerial();
                            
                            String analogSerial = ((DiffuserNodeGroup)curNodeGroup).getAnalogNodeSerial();
                            
                            String wallSerial =((DiffuserNodeGroup)curNodeGroup).getWallStatNodeSerial();
                            
                            String flowSerial = ((DiffuserNodeGroup)curNodeGroup).getFlowNodeSerial();
                            
                            String lightSerial = ((DiffuserNodeGroup)curNodeGroup).getLightSwitchNodeSerial();
                            
                            // Each lookup is done on this controller, so the group only links to
                            // nodes in this same tree.
                            DiffuserNode difNode = getDiffuser(diffSerial);
                            
                        	OnboardMasterNode anaNode = getAnalogNode(analogSerial);     		

                        	WallStatNode  walNode = getWallstatNode(wallSerial);
                        	
                        	FlowNode flowNode = getFlowNode(flowSerial);
                        	
                        	LightSwitchNode   lightSwitchNode = getLightSwitchNode(lightSerial);
                        	
                                        		
                           ((DiffuserNodeGroup)curNodeGroup).sextDiffuserNode(difNode);
                                            	
                           ((DiffuserNodeGroup)curNodeGroup).sextAnalogNode(anaNode);
                                            
                           ((DiffuserNodeGroup)curNodeGroup).sextWallStatNode(walNode);
                                          
                           ((DiffuserNodeGroup)curNodeGroup).sextFlowNode(flowNode);
                           
                           ((DiffuserNodeGroup)curNodeGroup).sextLightSwitchNode(lightSwitchNode);
                           
                           
                        }
                        else
                            curNodeGroup.sextHostNode(getHostNode(curNodeGroup.hostNodeSerial));
                        
                    }
                }
            }
        }
        else
            logger.writeInfo("zones null for masterController "+ uuid +" "+getAddressString());
    }
    
    
    /**
     * For each diffuser group here, copies saved and live from the group with the same host serial
     * in the other controller. The other controller needs a matching group for every host serial
     * here, because the lookup result is dereferenced directly. Each copy is logged at severe
     * level, for example "A12 saved=true, live=false".
     */
    public void copySavedAndLiveFlags(MasterController newMcWithValues)
    {
    	Vector<DiffuserNodeGroup> allNodegroups =  getDiffuserNodegroups();
        for (DiffuserNodeGroup nodeGroup :  allNodegroups)
        {
        	nodeGroup.saved = newMcWithValues.getDiffuserNodeGroup(nodeGroup.getHostNodeSerial()).saved;
        	nodeGroup.live = newMcWithValues.getDiffuserNodeGroup(nodeGroup.getHostNodeSerial()).live;
        	 
        	logger.writeSevere(String.format("%s saved=%s, live=%s", nodeGroup.getHostNodeSerial(), nodeGroup.saved, nodeGroup.live));
        	
        }
        	
    	    
    }
 
    /**
     * Builds an MSTP link. The address has port -1, and a binary datablock message manager uses
     * the connection as both receiver and sender. It is topped by a 4-channel comms manager.
     * Channel states are applied before connecting, and any exception from the connect step is
     * logged and reported as false.
     */
    private synchronized boolean createMstpConnection(UUID uuid, String addressString, Boolean[] enableChannels,
            boolean ignoreConfigFileChecking, boolean ignoreFlowCoefFileChecking)
    {
        boolean success=false;

        // Default comms settings
        final int MAX_UDP_MSG_SIZE = 512;
        // The comms manager always gets 4 channels, while the state loop below runs to
        // getChannelCount().
        final int NO_OF_CHANNELS = 4;

        // Create the connection Id and message manager
        DeviceAddress address = new DeviceAddress(ConnectionType.MSTP, addressString, -1);
        
        McuMstpConnection connection = new McuMstpConnection(MAX_UDP_MSG_SIZE, uuid, address);
        connection.enableChannels=enableChannels;
        connection.useHttpRequest = false;
        
        // ignoreConfigFileChecking reaches McuData here, and ignoreFlowCoefFileChecking reaches
        // the message manager.
        McuData binDatablock = new McuData(true, ignoreConfigFileChecking);
        BinDatablockBacsMessageManager bmh = new BinDatablockBacsMessageManager(address.toString(), MAX_UDP_MSG_SIZE, connection, 
                connection, binDatablock, false, true , ignoreFlowCoefFileChecking);
        McCommsManagerBinDatablock mcmm = new McCommsManagerBinDatablock(McCommsManagerBinDatablock.class.getSimpleName(),
                bmh, address, NO_OF_CHANNELS);
        
        // Assigned before addMasterControllerConnection connects and calls requestStart.
        this.mcCommsManager = mcmm;
        
        // enableChannels needs a non-null entry for every index below getChannelCount(), because
        // each entry is unboxed. This loop runs outside the try block.
        for (int i = 0; i < getChannelCount(); i++)
        {
            boolean curChEnabled = enableChannels[i];
            Channel curCh = getChannel(i);
 
            curCh.setState(curChEnabled);
        }
        
        try
        {
            success = addMasterControllerConnection(connection);

        }
        catch (Exception e)
        {
            logger.writeSevere(e);
        }

        return success;
    }
    
    /**
     * MSTP devices are updated through updateConfigFile. Other devices get the config block sent
     * by FTP under a name taken from their mcu.htm page. The method returns only the upload
     * result.
     */
    public boolean uploadConfigFileUpdate(MlmDataDescription mlmDataDescription) 
    {
        boolean bsucc = false;
    	    if (remoteAddress.connectionType == ConnectionType.MSTP)
    	    {
    	        bsucc = updateConfigFile();
    	    }
    	    else
    	    {
    	    		String ip = remoteAddress.getAddress();
    	    		ConnectionType ct = remoteAddress.connectionType;
    	        		
    	        	//////////////////////// DETERMINE NAME OF CONFIG FILE TO USE ////////////////////////
    	        	    String scfgname="D";  // Default name is "D"    	        	    
    				Ref<byte[]> refPageAsBytes = new Ref<byte[]>(null);
    	
    				// Reads the configuration name from the device's mcu.htm page. A null or empty
    				// result keeps the default "D".
    				String chkname = LharWebPageParser.getAttributesValue(ip, "mcu.htm", "name", "O",  "value",  refPageAsBytes);
    				if ((chkname!=null) && (!chkname.equals("")))
    				{
    				   // With a page value "S1" the uploaded file is "S1Cfg.fls"; with no value it
    				   // is "DCfg.fls".
    				   scfgname= chkname;
    	                logger.writeInfo("config file name used: " + scfgname);
    				}
    				else
    				{
    					logger.writeInfo("using default config file name: " + scfgname);
    				}
    	        
    	            // Build the remote cfgFile name from the name attribute on the McuLinker web page
    	            String fileNameOnServer = scfgname + "Cfg.fls";
    	            
    	            // Get the config block bytes
    	            byte[] configFileBytes = McuData.getConfigBlockBytes(mlmDataDescription);
    	         
    	            // Upload cfgFile to McuLinker
    	            int uploadRetries = 5;
    	            // The block bytes come from mlmDataDescription, not from the device.
    	            bsucc = LharFtpUploader.uploadFileFromByteArray(configFileBytes, ip,  fileNameOnServer);
    	            
    	            // The reset is issued after the upload, whether or not the upload succeeded.
    	            hwresetOverEthernet();

    	    }
    	    
    		return bsucc;
    	}
    	
    
    /**
     * Convenience overload that pings with 5 retries, a 200 ms interval and 1000-byte packets.
     */
    public synchronized ConnectResult connect(boolean ignoreConfigFileChecking, boolean ignoreFlowCoefFileChecking, Ref<String> refMsg, Ref<String> refMcuConfigFileVersion, Ref<Integer> refMcuFlowCoefFileVersion, Ref<Integer> refAppFlowCoefFileVersion)
    {
    	  int pingRetry =  5;
        int pingTimeOut = 500;
        int pingIntervalMs = 200;
        int pingPacketSize = 1000;
        return connect(pingRetry, pingIntervalMs, pingPacketSize,  ignoreConfigFileChecking, ignoreFlowCoefFileChecking, refMsg, refMcuConfigFileVersion);
    }

    /**
     * Runs in order: a reachability check (UDP and TCP only), a config file version check (UDP and
     * TCP only), a lookup for an existing connection, then creation by connection type. refMsg
     * receives text on every failure path, and also when a connection already exists.
     */
    public synchronized ConnectResult connect(int pingRetry, int pingIntervalMs, int pingPacketSize,  boolean ignoreConfigFileChecking, boolean ignoreFlowCoefFileChecking, Ref<String> refMsg, Ref<String> refMcuConfigFileVersion)
    {
	    	// The static skip flag overrides both caller flags, so skipping the page read also
	    	// skips version enforcement.
	    	ignoreConfigFileChecking = (skipPingAndWebpageReadOnConnect || ignoreConfigFileChecking);
	    	ignoreFlowCoefFileChecking = (skipPingAndWebpageReadOnConnect || ignoreFlowCoefFileChecking);
	    // Network must be initialized before any connect; otherwise nothing is attempted.
	    if (!Network.initialized)
	    {
	    		refMsg.set("First call static function Network.Initialize()");
	        return ConnectResult.CreationFailure;
	    }
	    
	    int connectRetries=5;
	    
	    ConnectResult connectResult=ConnectResult.CreationFailure;
	    // Starts true, so USB and MSTP devices go straight to connection lookup without a network
	    // check.
	    boolean onNetwork=true;
	    boolean usingFlashBinFileWrite=false;
	    if ((remoteAddress.connectionType == ConnectionType.UDP) || (remoteAddress.connectionType == ConnectionType.TCP))
	    {
	        //////  CHECK IF MACHINE CAN BE PINGED ON NETWORK ///////
	        onNetwork = LharNetwork.fping(remoteAddress.getAddress(), pingRetry, pingIntervalMs, pingPacketSize);
	        
	        // A ping success is not enough: a null page read also marks the device as off the
	        // network, so it ends as NotPingable.
	        if (onNetwork && !skipPingAndWebpageReadOnConnect) // if its on the network, we attempt to access the webpage, so we should check if the webpage can be accessed
	        {
    			Ref<Boolean> connectionSuccess = new Ref<Boolean>(false);
	        	byte[] ba = LharHttpDownloader.readFile(remoteAddress.getAddress(), "mcu.htm", connectionSuccess);
	        	if (ba==null)
	        		onNetwork=false;
	        
	        	// get the MCU version to check if we can use the flashWriteBin method OR the older onserialnumber method
		        Double mcuVersion = Hardware.getMcuVersionAsDouble(remoteAddress);
		        if (mcuVersion!=null)
		        {
		        		double  v = mcuVersion.doubleValue();
			        usingFlashBinFileWrite = (v>=6);  // true for version 6.0 onwards
		        }

	        }
	        
	        
	    }
	    	
	    if (onNetwork)
	    {
	    		// Three-state result: true or false from the check, or null when the check could
	    		// not be done. It starts true so that non-network types pass.
	    		Boolean mcuConfigFileUptoDate=true;
	    		Boolean configFileGone=false;
	    	
	    		if (onNetwork)
	    		{
		        // CHECK THAT CONFIGURATION FILES VERSIONS MATCH *****///////

		        if ((remoteAddress.connectionType == ConnectionType.UDP) || (remoteAddress.connectionType == ConnectionType.TCP))
		        {
		    				// Besides the match result, this fills refMcuConfigFileVersion, which
		    				// the ignore branch below reads.
		    				mcuConfigFileUptoDate = Configuration.checkMCUConfigurationFile(remoteAddress.getAddress(), remoteAddress.connectionType, refMcuConfigFileVersion);
		    				// When ignoring, a missing version marks the file as gone and leaves
		    				// the check result as returned; a known version forces a pass. If the
		    				// check returned null, the result is ConfigFileCheckProblem even when
		    				// the file is gone.
		    				if (ignoreConfigFileChecking)
		    				{
		    					if (refMcuConfigFileVersion.get()==null)
		    						configFileGone=true;
		    					else
		    						mcuConfigFileUptoDate=true;
		    				}
		        }
		    	if (mcuConfigFileUptoDate!=null)  // !=null if it was possible to match with config file that exists on server
		    	{
			        if (mcuConfigFileUptoDate.booleanValue())  // is now true if config files match or ignoreConfigFileChecking
			        {
			            // FIND EXISTING CONNECTION
			            GenericCommsConnection connection=null;
			            // UDP connections are looked up by port alone; the other types are looked
			            // up by type, address and port.
			            if (remoteAddress.connectionType == ConnectionType.UDP)
			            {
	            		        connection = ConnectionsManager.getConnectionOnPort(remoteAddress.connectionType, remoteAddress.getPort());
			            }
			            else
			            {
			            		connection = ConnectionsManager.getConnection (remoteAddress.connectionType, remoteAddress.getAddress(), remoteAddress.getPort());
			            }
			            boolean success = false;
			            
			            // CREATE AND CONNECT IF CONNECTION DOES NOT EXIST
			            if (connection == null)
			            {
			                // Only reached when no registered connection matches, so an existing
			                // link is never duplicated.
			                switch (remoteAddress.connectionType)
			                {

			                    case UDP:
			                        // Only UDP creation receives the HTTP, flash-bin and both
			                        // ignore flags.
			                        success = createUdpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(), enabledChannels, useHttpRequest, 
			                        		usingFlashBinFileWrite, ignoreConfigFileChecking, ignoreFlowCoefFileChecking);
			                        break;
			                    case USB:
			                        // For USB the stored address is used as the device serial
			                        // number.
			                        success = createUsbConnection(uuid, remoteAddress.getAddress());
			                        break;
			                    case TCP:
			                        success = createTcpIpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(),
			                                enabledChannels);
			                        break;
			                    case MSTP:
			                    		success = createMstpConnection(uuid, remoteAddress.getAddress(), enabledChannels, ignoreConfigFileChecking, ignoreFlowCoefFileChecking);
			                    		break;
			                    default:
			                        // This exception is not caught here, so it reaches the caller.
			                        throw new InvalidParameterException("Invalid connection Type " + remoteAddress.connectionType);

			                }
			            }
			            else
			            {
			            		// An existing connection only sets a message, and the result stays
			            		// CreationFailure.
			            		refMsg.set(Messages.getString("MasterController.65"));
			            }
			            
			            // A false creation result also leaves CreationFailure.
			            if (success)
			            {
			            	connectResult = ConnectResult.Success;	 
			            }
			            
			        }
			        else
			        {
			            // A mismatch gives ConfiFileWrong; a missing file, which is only detected
			            // while ignoring, gives ConfigFileMissing.
			            if (!configFileGone)
			            {
			            		String msg = String.format(Messages.getString("MasterController.66")+" '%s'", remoteAddress.getAddress());
			            		refMsg.set(msg);
			            		connectResult =  ConnectResult.ConfiFileWrong;
			            }
			        		else
			        		{
			        			String msg = String.format("Config file missing '%s'.  Connect to section first.", remoteAddress.getAddress());
			        			refMsg.set(msg);
			        			connectResult =  ConnectResult.ConfigFileMissing;
			        		}
			        }
		    	}    // if. mcuConfigFileUptoDate!=null
		    	else
		    	{
		            // A null check result means the device's config file could not be compared.
		            String msg = String.format("Not able to read Config file  '%s'", remoteAddress.getAddress());
		            refMsg.set(msg);
		            connectResult =  ConnectResult.ConfigFileCheckProblem;
		    	}
	    		}
	    } // if. onNetwork
	    else
	    {
	    	  // Covers both a failed ping and an unreadable mcu.htm page.
	    	  String msg = String.format(Messages.getString("MasterController.70")+" '%s'", remoteAddress.getAddress());
	    	  refMsg.set(msg);
	    	  connectResult =  ConnectResult.NotPingable;
	    }

	    return connectResult;
    }

    /**
     * Delegates to McuData with this controller's address and passes its Boolean back unchanged.
     */
    public Boolean checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(Ref<Integer> refMcuFlowCoefVersion, Ref<Integer> refAppflowCoefVersion)
	{
		Boolean mcuFlowCoefUptoDate = McuData.checkIsMCUFlowCoefFileUpToDateViaEthernet(refMcuFlowCoefVersion, refAppflowCoefVersion, getAddress());
		return mcuFlowCoefUptoDate;
	}

    /**
     * A live connection is told to disconnect. A registered but unconnected one is removed here
     * directly: state cleared, this listener removed, and the connection unregistered. If no
     * connection is found, only a warning is logged.
     */
    public synchronized void disconnect()
    {
        int disconnectRetries=5;
        
        GenericCommsConnection cc = ConnectionsManager.getConnection(getAddress());
        
        if (cc != null)
        {
            if (cc.isConnected())
            {
                cc.disconnect();
            }
            else
            {
                setConnectedState(false);
                cc.removeConnectionStateListener(this);
                ConnectionsManager.removeConnection(cc);
            }
        }
        else
        {
            logger.writeWarning(Messages.getString("MasterController.72")+" "+getAddress().getFullAddress());
        }
    }

    /**
     * Creates a USB connection with a fresh random UUID and returns it to the caller through the
     * ref. The caller must connect it; this method does not register or connect it.
     */
    public AsciiBacsMessageRxWorker createUsbAsciiBacsMessageRxWorker(DeviceAddress address, Ref<GenericCommsConnection> connection)
    {
        final int MAX_USB_ASCII_MSG_SIZE = 512;
        
        UsbConnection commsReceiver = new UsbConnection(UUID.randomUUID(), address);
        connection.set(commsReceiver);
        AsciiBacsMessageRxWorker asciiBacsMessageRxWorker = new AsciiBacsMessageRxWorker(address.toString(),
                200, MAX_USB_ASCII_MSG_SIZE, commsReceiver);
        
        return asciiBacsMessageRxWorker;
    }

    /**
     * Builds a single-channel USB ASCII link. It uses a batch size of 1, a 13000 ms start-of-block
     * timeout, a 150 ms SDO response timeout and a poll count of 2. Duplicate header messages are
     * enabled.
     */
    private synchronized boolean createUsbConnection(UUID uuid, String usbSerialNumber)
    {
        final int MAX_USB_ASCII_MSG_SIZE = 512;
        
        // USB comms settings
        final int USB_BATCH_SIZE = 1;
        final long USB_START_OF_BLOCK_TIMEOUT_MS = 13000;
        final long USB_SDO_RESPONSE_TIMEOUT_MS = 150;
        final int USB_POLL_COUNT_REQUIRED = 2;

        final int USB_NO_OF_CHANNELS = 1;

        final boolean DUPLICATE_HEADER_MSG = true;
        
        // Create the connection Id and message manager
        DeviceAddress address = new DeviceAddress(usbSerialNumber);
        UsbConnection connection = new UsbConnection(uuid, address);
        AsciiBacsMessageManagerUSB bmh = new AsciiBacsMessageManagerUSB(AsciiBacsMessageManagerUSB.class.getSimpleName(),
                address.toString(), MAX_USB_ASCII_MSG_SIZE, connection, connection, DUPLICATE_HEADER_MSG);
        McCommsManagerAscii mcmm = new McCommsManagerAscii(McCommsManagerAscii.class.getSimpleName(),
                bmh, address, USB_NO_OF_CHANNELS, USB_BATCH_SIZE, USB_START_OF_BLOCK_TIMEOUT_MS,
                USB_SDO_RESPONSE_TIMEOUT_MS, USB_POLL_COUNT_REQUIRED);
        
        // Set before the connection is registered and started, as in the other create methods.
        this.mcCommsManager = mcmm;
        
        try
        {
            // An exception from the connect step is logged below and reported as false.
            return addMasterControllerConnection(connection);
        }
        catch (Exception e)
        {
            logger.writeSevere(e);
        }
        
        return false;
    }
    
    /**
     * The listener is added before connect, so state events raised while connecting reach this
     * controller. requestStart runs even when connect returns false, and the connect result is
     * returned. Exceptions propagate to the create methods, which log them.
     */
    private boolean addMasterControllerConnection(GenericCommsConnection connection)
    {
        connection.addConnectionStateListener(this);
        ConnectionsManager.addConnection(connection);
        boolean success = connection.connect();
        requestStart();

        return success;
    }
    
    /**
     * TCP counterpart of the USB factory above. It uses a random UUID and 512-byte messages, and
     * the unconnected connection is returned through the ref.
     */
    public static AsciiBacsMessageRxWorker createTcpAsciiBacsMessageRxWorker(DeviceAddress address, Ref<GenericCommsConnection> connection)
    {
        TcpIpConnection commsReceiver = new TcpIpConnection(512, UUID.randomUUID(), address);
        connection.set(commsReceiver);
        AsciiBacsMessageRxWorker asciiBacsMessageRxWorker = new AsciiBacsMessageRxWorker(address.toString(),
                200, 512, commsReceiver);
        
        return asciiBacsMessageRxWorker;
    }
    
    /**
     * Creates the TCP connection and passes it out through the ref, because the caller must also
     * configure it and then connect it. The same object serves as both receiver and sender.
     */
    private AsciiBacsMessageManagerTCP createTcpAsciiBacsMessageManager(DeviceAddress address, 
            UUID uuid, Ref<TcpIpConnection> connection)
    {
        final boolean DUPLICATE_HEADER_MSG = false; // For USB only!!
        
        connection.set(new TcpIpConnection (512, uuid, address));
        AsciiBacsMessageManagerTCP bmh = new AsciiBacsMessageManagerTCP(AsciiBacsMessageManagerTCP.class.getSimpleName(),
                address.toString(), 512, (CommsReceiver)connection.get(), (CommsSender)connection.get(),
                DUPLICATE_HEADER_MSG);
        
        return bmh;
    }

    /**
     * Builds a 4-channel TCP ASCII link. It uses a batch size of 8, 13000 ms for both the
     * start-of-block and SDO response timeouts, and a poll count of 2.
     */
    private synchronized boolean createTcpIpConnection(UUID uuid, String remoteIp, int remotePort, Boolean[] enableChannels)
    {
        // TCP comms settings
        final int TCP_BATCH_SIZE = 8;
        final long TCP_START_OF_BLOCK_TIMEOUT_MS = 13000;
        final long TCP_SDO_RESPONSE_TIMEOUT_MS = 13000;
        final int TCP_POLL_COUNT_REQUIRED = 2;
        final int TCP_NO_OF_CHANNELS = 4;

        // Create the connection Id and message manager
        DeviceAddress address  = new DeviceAddress(ConnectionType.TCP, remoteIp, remotePort);

        Ref<TcpIpConnection> connection = new Ref<TcpIpConnection>(null);
        AsciiBacsMessageManagerTCP bmh = createTcpAsciiBacsMessageManager(address,
                uuid, connection);
        // The channel mask is set on the connection before the comms manager is created.
        connection.get().enableChannels=enableChannels;
        McCommsManagerAscii mcmm = new McCommsManagerAscii(McCommsManagerAscii.class.getSimpleName(),
                bmh, address, TCP_NO_OF_CHANNELS, TCP_BATCH_SIZE, TCP_START_OF_BLOCK_TIMEOUT_MS,
                TCP_SDO_RESPONSE_TIMEOUT_MS, TCP_POLL_COUNT_REQUIRED);
        
        this.mcCommsManager = mcmm;
        
        for (int i = 0; i < getChannelCount(); i++)
        {
            Channel curCh = getChannel(i);

            // Each entry is unboxed here, outside the try block, so enableChannels needs a
            // non-null value for every channel index below getChannelCount().
            if (enableChannels[i].booleanValue())
            {
                curCh.setState(true);
           }
            else
            {
                curCh.setState(false);
            }
        }
        
        try
        {
            // Registers, connects and starts the connection that was created through the ref.
            return addMasterControllerConnection(connection.get());
        }
        catch (Exception e)
        {
            logger.writeSevere(e);
        }
        
        return false;   
    }

}
