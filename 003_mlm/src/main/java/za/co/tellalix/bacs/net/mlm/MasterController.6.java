/*
 * Sets up a UDP link to a master controller and configures its nodes by queuing single SDO writes
 * through requestSdoRequestSingleWrite. createUdpConnection builds the connection, message manager
 * and comms manager, keeps the comms manager in the shared mcCommsManager field, applies
 * per-channel enable flags and registers the connection. connectionStateEvent maps connection
 * states onto the connected flag; an error marks state.connectionDropped and disconnects. The zone
 * queries collect nodes across every loop of a node's zone. doOccupancyChecksAndEnableOccupancy
 * checks node hardware and firmware revisions and calls doOccupancyConfiguration only when no
 * problem is found, while the fan-coil and auto-zoning routines write settings directly.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.FanCoilPdo2;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.udp.McuUdpConnection;
import za.co.tellalix.bacs.net.hw.udp.UdpConnection;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageManager;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.message.McCommsManagerBinDatablock;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 * Properties are marshalled in alphabetical order; fields marked XmlTransient (the logger and
 * mcCommsManager) are left out of the XML, while remoteAddress is a required element.
 */
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker implements    Channel.ChannelUpdateEventListener,
                                                            Channel.ChannelRequestEventListener,
                                                            McCommsManager.McCommsUpdateEventListener,
                                                            ConnectionStateListener
{   
    @XmlTransient
    private static LharLogger logger = new LharLogger(MasterController.class);
    
    /**
     * Key used in connectionStateEvent to look up this controller's live connection in
     * ConnectionsManager.
     */
    @XmlElement(required=true)
    private DeviceAddress remoteAddress;
    /**
     * Serialized with the controller; connectionStateEvent sets its connectionDropped flag when
     * the link reports an error.
     */
    public MasterControllerState state = new MasterControllerState();
    /**
     * Assigned by createUdpConnection and excluded from XML, so it exists only after a connection
     * has been set up at runtime.
     */
    @XmlTransient
    public McCommsManager mcCommsManager;
    
    /*
     * Setup and link up the communications to the MC.
     * 
     * Currently only supports UDP at entry.
     */
    
    private synchronized boolean createUdpConnection(UUID btUuid, String remoteIp, int remotePort,
    		Boolean[] enableChannels, boolean useHttpRequest,
    		boolean usingFlashBinFileWrite,
    		boolean ignoreConfigFileChecking,
    		boolean ignoreFlowCoefFileChecking)
    {
        // Stays false if registering the connection throws, because the exception is logged here
        // rather than passed to the caller.
        boolean success = false;
        
        //Create the connection and the auxiliary stuff
        int MAX_UDP_MSG_SIZE = 512;
        // Channel count handed to the comms manager; the enable loop below uses getChannelCount()
        // instead.
        int NO_OF_CHANNELS = 4;
        String MCU_HOMEPAGE_FILENAME = "mcu.htm";

        // One address object is shared by the connection, the message manager (named by its
        // IP-with-port text) and the comms manager.
        DeviceAddress address = new DeviceAddress(ConnectionType.UDP, remoteIp, remotePort);
        UdpConnection connection = new McuUdpConnection(MAX_UDP_MSG_SIZE, btUuid, address, MCU_HOMEPAGE_FILENAME);
		
        // Optionally only enable certain channels
    	connection.enableChannels = enableChannels;
		
        // Optionally use an HTTP request
    	connection.useHttpRequest =  useHttpRequest;
        
        // The second argument carries ignoreConfigFileChecking into the data block used by the
        // message manager.
        McuData binDatablock = new McuData(false, ignoreConfigFileChecking);
        
        // The same connection object fills two argument positions of the message manager, and the
        // HTTP, flash-write and flow-coefficient flags are forwarded unchanged.
        BinDatablockBacsMessageManager bmh = new BinDatablockBacsMessageManager(address.getIpWithPort(), MAX_UDP_MSG_SIZE,
                                                                                connection, connection, binDatablock, 
                                                                                useHttpRequest, usingFlashBinFileWrite,
                                                                                ignoreFlowCoefFileChecking);

        // The comms manager is named after its own class and replaces any previous mcCommsManager.
        McCommsManagerBinDatablock mcmm = new McCommsManagerBinDatablock(McCommsManagerBinDatablock.class.getSimpleName(), bmh, address, NO_OF_CHANNELS);
        mcCommsManager = mcmm;
        
        // enableChannels is indexed by channel number, so it needs at least getChannelCount()
        // non-null entries or the unboxing and indexing fail.
        for(int i=0;i<getChannelCount();++i)
        {
        	boolean curChEnabled = enableChannels[i];
        	Channel curCh = getChannel(i);
        	curCh.setState(curChEnabled);
        }
        
        //Add the connection to the connections manager so it will transmit data
        try
        {
        	// Registering with the connections manager is what starts data transmission; its
        	// result becomes this method's return value.
        	success = addMasterControllerConnection(connection);
        }
        catch(Exception e){logger.writeSevere(e);}
        	
        return success;
    }
    
    /*
     * Connection events
     */
    @Override
    public void connectionStateEvent(final ConnectionStateEvent e)
    {
        // The event is captured as a final variable so the Runnable can read it.
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                logger.writeInfo(e.getState() + "");
                
                ConnectionState connectionState = e.getState();
                
                // Only Connected, Disconnected and Error change anything; any other state is
                // logged and ignored.
                if(connectionState == ConnectionState.Connected)
                {
                	setConnectedState(true);
                }
                else if(connectionState == ConnectionState.Disconnected)
                {
                	setConnectedState(false);
                }
                else if(connectionState == ConnectionState.Error)
                {
                    // On error, work is done only if a connection is still registered for
                    // remoteAddress; otherwise the error is just logged.
                    GenericCommsConnection cc = ConnectionsManager.getConnection(remoteAddress);
                    if(cc != null)
                    {
                    	// The drop is recorded in the state before disconnect() and before the
                    	// connected flag is cleared.
                    	state.connectionDropped = true;

                    	disconnect();

                    	setConnectedState(false);
                    }
                }

            }
        };
        // Calling run() rather than start() executes the handler on the calling thread, so the
        // state change is complete when this method returns.
        new Thread(r).run();
    }
    
    /**
     * Returns an empty list, never null, when the node has no zone; otherwise temp nodes from
     * every loop of the zone are appended in loop order.
     */
    public ArrayList<TempNode> getFellowTempNodesInZone(String nodeSerial, int nodeType)
    {
    	ArrayList<TempNode> tnds = new ArrayList<TempNode>();
        UniqueNode un = new UniqueNode(nodeSerial, nodeType);
        Zone zone = getZoneFromNode(un);
        if(zone != null)
        {
        	Vector<Loop> loops = zone.getLoops();
        	for(Loop curLoop : loops)
        	{
        		tnds.addAll(curLoop.getAllTempNodes());
        	}
        	return tnds;
        }
        else
        	return tnds;
    }
    
    /**
     * The type ids are forwarded to each loop's getAllNodesOfType; as above, a node without a zone
     * yields an empty list.
     */
    public ArrayList<Node> getFellowNodesInZoneOfType(String nodeSerial, int nodeType, int... dbIdTypeToGet)
    {
    	ArrayList<Node> nodes = new ArrayList<Node>(); 
        UniqueNode un = new UniqueNode(nodeSerial, nodeType);
        Zone zone = getZoneFromNode(un);
        if(zone != null)
        {
        	Vector<Loop> loops = zone.getLoops();
        	for(Loop curLoop : loops)
        	{
        		nodes.addAll(curLoop.getAllNodesOfType(dbIdTypeToGet));
        	}
        	return nodes;
        }
        else
        	return nodes;
    }
    
    /**
     * Results come back through the Ref arguments: errorStr is null when all checks pass and holds
     * the full message otherwise, foundNodeTypeZero is only ever set to true, and
     * refStuffWasWritten is set only when configuration actually runs.
     */
    public void doOccupancyChecksAndEnableOccupancy(Integer occupancyDelay1, Integer occupancyDelay2, Ref<String> errorStr, ArrayList<Zone> selectedZones,
    		Ref<Boolean> foundNodeTypeZero, Boolean enableOccupancy, Ref<Boolean> refStuffWasWritten)
    {
    	// Starting from an empty string lets the checks append text and lets the later emptiness
    	// test detect whether any problem was found.
    	errorStr.set("");
    	boolean foundHwdOld = false;
    	boolean foundSwrOld = false;
    	boolean foundZeroDiffuserType = false;
    	for(Zone zone : selectedZones)
    	{
            /*
             * Loop through diffs
             */
            ArrayList<Node> allNodesOfType = zone.getAllNodesOfType(10);
            // Every type-10 node is cast to DiffuserNode, so a node of another class under that
            // type would throw here.
            for(Node curNode : allNodesOfType)
            {
                DiffuserNode curDn = (DiffuserNode)curNode;
                // A missing revision counts as old; for example 4.3 is reported and 4.4 passes.
                // Only the first old node found across all zones is reported.
                if((curDn.getHwRevisionAsDouble() == null ||
                        curDn.getHwRevisionAsDouble() < 4.4) && !foundHwdOld)
                {
                	foundHwdOld = true;
                    errorStr.set(String.format(
                            errorStr.get() +
                    		"\r\n" + Messages.getString("MasterController.84") + " '%s' " + Messages.getString("MasterController.86") +" %d." +
                    		"\r\n" + Messages.getString("MasterController.89"),
                            curNode.getSerialNumber(), zone.getZoneId()));
                }
                // Independent of the revision check, the first diffuser with type 0 is reported
                // and also flagged to the caller through foundNodeTypeZero.
                if(curDn.getDiffuserType() == 0 && !foundZeroDiffuserType)
                {
                	foundZeroDiffuserType = true;
                	foundNodeTypeZero.set(true);
                    errorStr.set(errorStr.get() +
                    		String.format("\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") + " %d." +
                    			"\r\n" + Messages.getString("MasterController.96"),
                                curDn.getSerialNumber(), zone.getZoneId()));
                }
            }
            
            
            /*
             * Loop through On-Master nodes
            */
            allNodesOfType = zone.getAllNodesOfType(8);
            // Type-8 nodes are cast to OnboardMasterNode for the same revision checks.
            for(Node curNode : allNodesOfType)
            {
                OnboardMasterNode curDn = (OnboardMasterNode)curNode;
                // foundHwdOld is shared with the diffuser loop, so at most one old-hardware
                // message appears in total, whichever node kind is found first.
                if((curDn.getHwRevisionAsDouble() == null ||
                    curDn.getHwRevisionAsDouble() < 4.4) && !foundHwdOld)
                {
                   	foundHwdOld = true;
                    errorStr.set(String.format(
                                errorStr.get() +
                        		"\r\n" + Messages.getString("MasterController.98") + " '%s' " + Messages.getString("MasterController.100") + " %d." +
                        		"\r\n" + Messages.getString("MasterController.103"),
                                curNode.getSerialNumber(), zone.getZoneId()));
                }
                // Firmware below 3.07 is reported once, e.g. 3.06 is flagged and 3.07 is not;
                // unlike the hardware check, no null test is made.
                if(curDn.getFirmwareRevisionAsDouble() < 3.07 && !foundSwrOld)
                {
                   	foundSwrOld = true;
                    errorStr.set(String.format(
                                errorStr.get() +
                        		"\r\n" + Messages.getString("MasterController.105") + " '%s' " + Messages.getString("MasterController.107") + " %d." +
                        		"\r\n" + Messages.getString("MasterController.110"),
                                curNode.getSerialNumber(), zone.getZoneId()));
                }
            }  

    	}

        /*
         * Exit if we found nodes with out of date hardware /
         * software
         */
        if(!errorStr.get().equals(""))
        {
            // The collected lines are wrapped with a heading and a closing line, and configuration
            // is skipped.
            errorStr.set(Messages.getString("MasterController.112") + ":" + errorStr.get() + 
            		"\n\r" + Messages.getString("MasterController.115") +  "." + "\r\n");
        }
        else
        {       
        	// Null tells the caller that all checks passed.
        	errorStr.set(null);
 
            /*
             * Do any occupancy config necessary. Set main occupancy node 
             * in a Diffuser with Onboard Master to occupancy node and others
             * without occupancy  
             */
        	if(enableOccupancy != null)
        	{
	            // A null enableOccupancy skips configuration entirely and leaves
	            // refStuffWasWritten untouched; false still writes the delays.
	            boolean stuffWasWritten = doOccupancyConfiguration(selectedZones, occupancyDelay1, occupancyDelay2, enableOccupancy);
	            if(refStuffWasWritten != null)
	            {
	            	refStuffWasWritten.set(stuffWasWritten);
	            }
        	}
       }
    }

	/**
	 * Zones without a master temp node are skipped; the result is true as soon as one zone with a
	 * master had its delays written, even if enableOccupancy is false.
	 */
	public boolean doOccupancyConfiguration(ArrayList<Zone> selectedZones, Integer occupancyDelay1, Integer occupancyDelay2, boolean enableOccupancy)
	{	
		boolean stuffWasWritten = false;
		for(Zone zone : selectedZones)
		{
			TempNode curMasterTempNode = zone.gextMasterTempNode();
        	TempNode curOtherTempNodeInGroup = zone.gextOtherTempNodeIfGroupHasMaster();
        	if(curMasterTempNode != null)
        	{
        		/*
        		 * Enable occupancy on the correct node
        		 */
        		if(enableOccupancy)
        		{
        			requestSdoRequestSingleWrite(curMasterTempNode, 12, 4, true); //Enable main occ node
        			if(curOtherTempNodeInGroup != null)
        			{
        				requestSdoRequestSingleWrite(curOtherTempNodeInGroup, 12, 4, false); //Disable other node
        			}
        		}
        		// Delays arrive in minutes and are written in seconds, e.g. 15 becomes 900; both
        		// values must be non-null to unbox.
        		requestSdoRequestSingleWrite(curMasterTempNode, 47, 1, occupancyDelay1*60);  //Master toff 1   (input in mins) but secs here 
    			requestSdoRequestSingleWrite(curMasterTempNode, 47, 2, occupancyDelay2*60);  //Master toff 2   (input in mins) but secs here 
    			if(!stuffWasWritten)
    			{
    				stuffWasWritten = true;
    			}
    			// The group's other temp node has its delays cleared in every case, not just when
    			// occupancy is enabled.
    			if(curOtherTempNodeInGroup != null)
        		{
    				requestSdoRequestSingleWrite(curOtherTempNodeInGroup, 47, 1, 0);   //Other toffs to 0
        			requestSdoRequestSingleWrite(curOtherTempNodeInGroup, 47, 2, 0);   // "       "
        		}
        		
        		/*
        		 * Select diffuser with temp node group's occupancy being taken
        		 * from it to 'auto'
        		 */
        		if(enableOccupancy)
        		{
        			// Diffusers are only switched when enabling; disabling occupancy leaves them
        			// as they are.
        			ArrayList<Node> diffusersInZone = zone.getAllNodesOfType(10);
	        		for(Node curDiff : diffusersInZone)
	        		{
	        			requestSdoRequestSingleWrite(curDiff, 25, 1, true);
	        		}
        		}
        	}
		}
		return stuffWasWritten;
	}

	/**
	 * Only zones whose master host node is a FanCoilNode are written; the result is true if at
	 * least one such zone was found.
	 */
	public boolean doFanCoilConfiguration(boolean wallstatIsSenseSetpointMaster, ArrayList<Zone> selectedZones, boolean useElectricHeater,
										  boolean useThreeSpeedFan, boolean useAcCold, boolean useAcHot, boolean dual, boolean isModulatedColdValve,
										  boolean isModulatedHotValve, boolean unoccupiedNormallyOpen, boolean auxInputNormallyOpen,
										  FanCoilPdo2.ControlMode fallBackOperationMode, FanCoilPdo2.ControlMode unoccupiedOperationMode, FanCoilPdo2.ControlMode auxInOperationMode,
										  int fallBackFanSpeed, int unoccupiedFanSpeed, int auxFanSpeed, int unOccInTriggerDelay, int unOccInActionTimeout,
										  int auxInTriggerDelay, int auxInActionTimeout, int minFanSpeed, int maxFanSpeedCool,
										  int maxFanSpeedHeat, double sixWayMidPointVoltage, String valveMode,
										  boolean useCoSensor, boolean useDiffuserData, int diskPosFanLowSpeed, int diskPosFanHighSpeed, boolean useOccupancyTrigger,
										  int heaterRundownTime, String powerUpMode, FanCoilPdo2.ControlMode operatingMode,
										  int fanSpeedWhenManualFan)
	{
		boolean stuffWasWritten = false;
		for(Zone zone : selectedZones)
		{
			Node node = zone.gextMasterHostNode();
			if(node instanceof FanCoilNode)
			{
				FanCoilNode fcn = (FanCoilNode)node;
				FanCoilWallStatNode fcwsn = null;
				// With no group, or a group without a wallstat, fcwsn stays null and every
				// wallstat write below is skipped.
				FanCoilNodeGroup fcng = (FanCoilNodeGroup)zone.gextNodeGroupContainingNode(fcn);
				if(fcng != null)
				{
					fcwsn = fcng.gextFanCoilWallStatNode();
				}

				requestSdoRequestSingleWrite(fcn, 60, 1, unOccInTriggerDelay);
				requestSdoRequestSingleWrite(fcn, 60, 2, unOccInActionTimeout);
				requestSdoRequestSingleWrite(fcn, 61, 1, auxInTriggerDelay);
				requestSdoRequestSingleWrite(fcn, 61, 2, auxInActionTimeout);
				requestSdoRequestSingleWrite(fcn, 64, 1, unoccupiedNormallyOpen);
				requestSdoRequestSingleWrite(fcn, 64, 2, auxInputNormallyOpen);
				
				requestSdoRequestSingleWrite(fcn, 77, 1, useElectricHeater);
				requestSdoRequestSingleWrite(fcn, 77, 2, useThreeSpeedFan);
				requestSdoRequestSingleWrite(fcn, 77, 3, useAcCold);
				// The hot AC entry is true only when both useAcHot and dual are set.
				requestSdoRequestSingleWrite(fcn, 77, 4, useAcHot && dual);
				// Entry 5 is the inverse of entry 2, so exactly one of them is true.
				requestSdoRequestSingleWrite(fcn, 77, 5, !useThreeSpeedFan);
				requestSdoRequestSingleWrite(fcn, 77, 6, isModulatedColdValve);
				requestSdoRequestSingleWrite(fcn, 77, 7, isModulatedHotValve);
				
				requestSdoRequestSingleWrite(fcn, 87, 1, fallBackOperationMode);
				requestSdoRequestSingleWrite(fcn, 73, 1, unoccupiedOperationMode);
				requestSdoRequestSingleWrite(fcn, 74, 1, auxInOperationMode);
				requestSdoRequestSingleWrite(fcn, 88, 1, fallBackFanSpeed);
				requestSdoRequestSingleWrite(fcn, 75, 1, unoccupiedFanSpeed);
				requestSdoRequestSingleWrite(fcn, 76, 1, auxFanSpeed);

				requestSdoRequestSingleWrite(fcn, 78, 1, minFanSpeed);
				requestSdoRequestSingleWrite(fcn, 86, 1, maxFanSpeedCool);
				requestSdoRequestSingleWrite(fcn, 86, 2, maxFanSpeedHeat);
				requestSdoRequestSingleWrite(fcn, 84, 1, sixWayMidPointVoltage);
				requestSdoRequestSingleWrite(fcn, 84, 2, valveMode);
				requestSdoRequestSingleWrite(fcn, 64, 3, dual);

				requestSdoRequestSingleWrite(fcn, 13, 2, useCoSensor);
				//This controls what drives the valves - wallstat temp or the diffuser
				requestSdoRequestSingleWrite(fcn, 13, 7, useDiffuserData);
				// Entries 13/1 and 13/3 go to only one node: the fan coil when diffuser data is
				// used or the wallstat is not master, otherwise the wallstat if present, falling
				// back to the fan coil.
				if(useDiffuserData)
				{
					requestSdoRequestSingleWrite(fcn, 13, 1, true);
					requestSdoRequestSingleWrite(fcn, 13, 3, true);
					if(fcwsn != null)
					{
						requestSdoRequestSingleWrite(fcwsn, 13, 1, false);
						requestSdoRequestSingleWrite(fcwsn, 13, 3, false);
					}
					// The disk-position fan speeds and the occupancy trigger are written only in
					// diffuser-data mode.
					requestSdoRequestSingleWrite(fcn, 85, 1, diskPosFanLowSpeed);
					requestSdoRequestSingleWrite(fcn, 85, 2, diskPosFanHighSpeed);
					//This controls what drives the time out when in occupied mode i.e. if taken from diffuser the node go to 'auto'
					//when occupancy expires
					//In unoccupied mode the time out is the unoccupied time out in the ou input settings
					requestSdoRequestSingleWrite(fcn, 85, 3, useOccupancyTrigger);
				}
				else
				{
					//From wallstats or master ?
					if(!wallstatIsSenseSetpointMaster) //Means use fcn regardless
					{
						requestSdoRequestSingleWrite(fcn, 13, 1, true);
						requestSdoRequestSingleWrite(fcn, 13, 3, true);
						if(fcwsn != null)
						{
							requestSdoRequestSingleWrite(fcwsn, 13, 1, false);
							requestSdoRequestSingleWrite(fcwsn, 13, 3, false);
						}
					}
					else
					{
						if(fcwsn != null)
						{
							//Switch the master to not be sensor and put the wallstats there if group has one
							requestSdoRequestSingleWrite(fcn, 13, 1, false);
							requestSdoRequestSingleWrite(fcn, 13, 3, false);
							requestSdoRequestSingleWrite(fcwsn, 13, 1, true);
							requestSdoRequestSingleWrite(fcwsn, 13, 3, true);
						}
						else
						{
							//Otherwise set the only node to be sensor/setpoint
							requestSdoRequestSingleWrite(fcn, 13, 1, true);
							requestSdoRequestSingleWrite(fcn, 13, 3, true);
						}
					}
				}
				// The wallstat's 13/2 entry is cleared in every branch, so only the fan coil can
				// hold it.
				if(fcwsn != null)
				{
					//Regardless always make sure the wallstat is not a co sensor or the master in a group
					requestSdoRequestSingleWrite(fcwsn, 13, 2, false);
				}
				requestSdoRequestSingleWrite(fcn, 83, 1, heaterRundownTime);
				if(fcwsn != null)
				{
					//Set the power-up mode on the wallstat
					requestSdoRequestSingleWrite(fcwsn, 87, 1, powerUpMode);
				}
				//Finally set the operating mode
				requestSdoRequestSingleWrite(fcn, 72, 1, operatingMode);
				// The manual fan speed is sent only for FanOnly or ManualFanAutoTemp; other modes
				// leave the existing value.
				if(operatingMode == FanCoilPdo2.ControlMode.FanOnly || operatingMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)
				{
					requestSdoRequestSingleWrite(fcn, 65, 1, fanSpeedWhenManualFan);
				}
				if(fcwsn != null)
				{
					// The wallstat receives the same operating mode and, in the same two modes,
					// the same manual fan speed.
					requestSdoRequestSingleWrite(fcwsn, 72, 1, operatingMode);
					if(operatingMode == FanCoilPdo2.ControlMode.FanOnly || operatingMode == FanCoilPdo2.ControlMode.ManualFanAutoTemp)
					{
						requestSdoRequestSingleWrite(fcwsn, 65, 1, fanSpeedWhenManualFan);
					}
				}
				
				if(!stuffWasWritten)
				{
					stuffWasWritten =  true;
				}
			}
		}
		return stuffWasWritten;
	}
    
    /**
     * Filters all diffuser nodes down to those with auto-zoning enabled; the list is empty when
     * none qualify.
     */
    public ArrayList<DiffuserNode> getAllAutoZonedDiffusers()
    {
    	Vector<Node> allNodesOfType = getAllNodesOfType(NodeType.NodeTypes.Diffuser);
        ArrayList<DiffuserNode> autoDiffusers = new ArrayList<DiffuserNode>();
        for(Node node : allNodesOfType)
        {
        	DiffuserNode curDn = (DiffuserNode)node;
        	if(curDn.isAutoZoningEnabled())
        	{
        		autoDiffusers.add(curDn);
        	}
        }
        return autoDiffusers;
    }
    
    /**
     * Each auto-zoned diffuser first has auto-zoning turned off, then its zone number either kept
     * as its current loop number or reset to zero.
     */
    public void doAutoZoneConfiguration(boolean keepZoningAndDontSetToZero)
    {
    	ArrayList<DiffuserNode> autoDiffusers = getAllAutoZonedDiffusers();
        for(Node node : autoDiffusers)
        {
        	DiffuserNode curDn = (DiffuserNode)node;
        	// Repeats the filter already applied by getAllAutoZonedDiffusers, so every listed
        	// diffuser passes unless its flag changed in between.
        	if(curDn.isAutoZoningEnabled())
        	{
        		requestSdoRequestSingleWrite(curDn, 67, 1, false); //Disable auto-zoning
        		if(keepZoningAndDontSetToZero)
        		{
        			// The diffuser's loop number is written back as its zone number, e.g. a
        			// diffuser on loop 3 keeps zone 3.
        			int curLoopNumber = curDn.getLoopNo();
        			requestSdoRequestSingleWrite(curDn, 5, 1, curLoopNumber); //Set zone number back to what it was
        		}
        		else
        		{
        			requestSdoRequestSingleWrite(curDn, 5, 1, 0); //Set zone number to zero
        		}
        	}
        }
    }

}
