/*
 * These methods check that the selected zones, their diffusers and wallstats, and the controller's
 * MCU and library versions meet the minimums for the CO2 and flow features, then turn those
 * features on through single SDO write requests. Each check method resets a Ref<String> error,
 * appends one line per problem, and at the end either wraps the text in localized header and
 * footer strings or sets it to null. A null error is the signal that the matching configuration
 * method may run. Configuration methods report whether any write was requested, and that result is
 * passed back through refStuffWasWritten. The zones list, the channels array and the connection
 * type from getAddress() are the shared state.
 */
package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

@XmlRootElement
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener,
        McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {
    /**
     * Zones owned by this controller, written to XML inside a "zones" wrapper. Being a
     * CopyOnWriteArrayList, iteration walks a snapshot, so adding zones concurrently cannot break
     * the loops here.
     */
    @XmlElementWrapper(name="zones")
    @XmlElement(name="zone")
    private CopyOnWriteArrayList <Zone> zones;
    /**
     * Channels written to XML inside a "channels" wrapper. buildCountStringOverChannels walks them
     * by index from 0 to length-1.
     */
    @XmlElementWrapper(name="channels")
    @XmlElement(name="channel")
    public Channel[] channels;


    /**
     * Validates each selected zone for CO2 comfort. If nothing is wrong, it writes the setpoints
     * when enableOccupancy is non-null. On return, errorStr is null for success, or a wrapped
     * message listing every problem found.
     */
    public void doCO2ComfortChecksAndEnableCO2(Integer occupancyDelay1, Integer occupancyDelay2,
            Ref<String> errorStr, ArrayList<Zone> selectedZones,
            Ref<Boolean> foundNodeTypeZero, Boolean enableOccupancy, Ref<Boolean> refStuffWasWritten)
    {
        // Starts from an empty string so that later appends have a base and the equals("") test at
        // the end can detect that nothing failed.
        errorStr.set("");
        boolean foundZeroDiffuserType = false;
        for(Zone zone : selectedZones) {
        	
        	ArrayList<Node> allNodesOfType = zone.getAllNodesOfType(10);
	
	       	for(Node curNode : allNodesOfType) {
	    		// Nodes of type 10 are cast straight to DiffuserNode, so any other node class in
	    		// that list would throw ClassCastException.
	    		DiffuserNode curDn = (DiffuserNode)curNode;
				// The flag spans all zones, so only the first type-zero diffuser is reported.
				// foundNodeTypeZero is only ever set to true here and never reset, so the caller
				// must initialise it.
				if (curDn.getDiffuserType() == 0 && !foundZeroDiffuserType) {
	                foundZeroDiffuserType = true;
	                foundNodeTypeZero.set(true);
	                errorStr.set(errorStr.get() + String.format(
	                		"\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") +" %d.\r\n" +
	                		Messages.getString("MasterController.96"), 
	                		curDn.getSerialNumber(), zone.getZoneId() ));
	            }
	    	} // For loop around nodes of Diffuser type

            WallStatNode firstWallstatNode = zone.gextFirstWallstat();
            if(firstWallstatNode != null && firstWallstatNode.isCO2Capable()) {
                WallStatNode curWsn = firstWallstatNode;
                	// Example: firmware 4.07 adds the upgrade message. Firmware 4.08 or higher
                	// goes on to the CO2-present check instead.
                	if(curWsn.getFirmwareRevisionAsDouble() < 4.08) {
                		errorStr.set(String.format(errorStr.get() + "\r\n" + Messages.getString("MasterController.3") +" '%s' " + Messages.getString("MasterController.107") +" %d.\r\n" +
                					Messages.getString("MasterController.2"),
                					curWsn.getSerialNumber(), zone.getZoneId() ));
                	} else {
	                	if(!curWsn.isCO2Present()) {
	                		// The same message is added for a capable wallstat without a CO2
	                		// sensor as for a zone with no capable wallstat at all.
	                		errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.1")+" '" + zone.getZoneId() + "'.");
	                	}
                	}
            } else {
	        	// No CO2 capable wallstat in this zone
	    		errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.1")+" '" + zone.getZoneId()+"'.");
	        	
            }
        	// Runs whatever the outcome of the capability branch, so a zone can collect both a
        	// capability message and a faulty-sensor line.
        	if(firstWallstatNode != null && firstWallstatNode.isCO2SensorFaulty()) {
            	String msg = String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'",
            			errorStr.get(),
            			firstWallstatNode.getSerialNumber(),
            			zone.getZoneId() + "");
            	errorStr.set(msg);
        	}

        } // For loop around zones
        
        if(!errorStr.get().equals("")) {
            // Any problem produces the header, the accumulated lines and the footer, and the
            // configuration step is skipped.
            errorStr.set(Messages.getString("MasterController.6") + ":" + errorStr.get()
            		+ "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errorStr.set(null);
            //  If were are validating for a config and not for just checks do the config.
            if(enableOccupancy != null) {
            	boolean stuffWasWritten = doCO2ComfortConfiguration(selectedZones, occupancyDelay1, occupancyDelay2, enableOccupancy);
            	if(refStuffWasWritten != null) { refStuffWasWritten.set(stuffWasWritten); }
            }
        }

    }

    /**
     * Same validation as the comfort variant, plus diffuser hardware and firmware minimums. With
     * no problems, it always writes the vent setpoint; there is no check-only mode.
     */
    public void doCO2VentCo2ChecksAndEnableCO2(Integer occupancyDelay1,
    		Ref<String> errorStr, ArrayList<Zone> selectedZones,
            Ref<Boolean> foundNodeTypeZero, Ref<Boolean> refStuffWasWritten)
    {

        errorStr.set("");
        boolean foundHwdOld = false;
        boolean foundFwrOld = false;
        boolean foundZeroDiffuserType = false;
        for(Zone zone : selectedZones) {
        	
        	ArrayList<Node> allNodesOfType = zone.getAllNodesOfType(10);
    		
	       	for(Node curNode : allNodesOfType) {
	    		DiffuserNode curDn = (DiffuserNode)curNode;
				if (curDn.getDiffuserType() == 0 && !foundZeroDiffuserType) {
	                foundZeroDiffuserType = true;
	                foundNodeTypeZero.set(true);
	                errorStr.set(errorStr.get() + String.format(
	                		"\r\n" + Messages.getString("MasterController.91") + " '%s' " + Messages.getString("MasterController.93") +" %d.\r\n" +
	                		Messages.getString("MasterController.96"), 
	                		curDn.getSerialNumber(), zone.getZoneId() ));
	            }
				// A missing hardware revision counts as too old. Only the first failing diffuser
				// across all zones is reported.
				if( (curDn.getHwRevisionAsDouble() == null || curDn.getHwRevisionAsDouble() < 4.0) && !foundHwdOld) {
	                foundHwdOld = true;
                	errorStr.set(String.format(errorStr.get() + "\r\n" +
                			"Diffuser hardware version must be '4.0' or greater for node" + " '%s' " +
							Messages.getString("MasterController.86") + " %d.\r\n" +
                			Messages.getString("MasterController.89"), 
                			curNode.getSerialNumber(), zone.getZoneId() ));
	            }
				// Example: firmware 39.9 fails this check and 40.0 passes. This flag is
				// independent of the hardware flag, so one diffuser can trigger both messages.
				if(curDn.getFirmwareRevisionAsDouble() < 40.0 && !foundFwrOld) {
	                foundFwrOld = true;
                	errorStr.set(String.format(errorStr.get() + "\r\n" +
                			"Diffuser firmware version must be '40' or greater for node" + " '%s' " +
							Messages.getString("MasterController.107") + " %d.\r\n" +
                			"See 'Node Editor View' 'Diffuser/Identification/Device ID/FW Revision'", 
                			curNode.getSerialNumber(), zone.getZoneId() ));
				}
	    	} // For loop around nodes of Diffuser type

            WallStatNode firstWallstatNode = zone.gextFirstWallstat();
            if(firstWallstatNode != null && firstWallstatNode.isCO2Capable()) {
                WallStatNode curWsn = firstWallstatNode;
	                double fwVersion = curWsn.getFirmwareRevisionAsDouble();
	                if(fwVersion < 4.08) {
	                		errorStr.set(String.format(errorStr.get() + "\r\n" + Messages.getString("MasterController.3") +" '%s' " + Messages.getString("MasterController.107") +" %d.\r\n" +
	                    			Messages.getString("MasterController.2"),
	                    			curWsn.getSerialNumber(), zone.getZoneId() ));
	                } else {
		                if(!curWsn.isCO2Present()) {
		                	errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.1")+" '" + zone.getZoneId() + "'.");
	                	}
	                }
            } else {
	        	// No CO2 capable wallstat in this zone
	    		errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.1") + " '" + zone.getZoneId() + "'.");
	        	
            }
        	if(firstWallstatNode != null && firstWallstatNode.isCO2SensorFaulty()) {
            	String msg = String.format("%s\r\nCO2 sensor faulty for Wallstat %s on Zone '%s'",
            			errorStr.get(),
            			firstWallstatNode.getSerialNumber(),
            			zone.getZoneId() + "");
            	errorStr.set(msg);
        	}

        } // For loop around zones
        
        if(!errorStr.get().equals("")) {
            errorStr.set(Messages.getString("MasterController.6") + ":" + errorStr.get()
            		+ "\n\r" + Messages.getString("MasterController.9") + "\r\n");
        } else {
            errorStr.set(null);
            // Runs only when errorStr was empty after every zone was checked.
            boolean stuffWasWritten = doCO2VentCo2Configuration(selectedZones, occupancyDelay1);
            if(refStuffWasWritten != null) { refStuffWasWritten.set(stuffWasWritten); }
        }

    }

    /**
     * For each zone with a wallstat, it requests the setpoint writes, plus the comms-fault writes
     * when enableCO2 is true. It returns true if at least one zone had a wallstat; requests are
     * issued, not confirmed.
     */
    public boolean doCO2ComfortConfiguration(ArrayList<Zone> selectedZones,
    		Integer co2SetpointHigh, Integer co2SetpointLow, boolean enableCO2) {
        boolean stuffWasWritten = false;

        for(Zone zone : selectedZones)
        {
            WallStatNode curCO2Wallstat = zone.gextFirstWallstat();
            OnboardMasterNode curOnboardMasterNode = zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            // Zones without a wallstat are skipped silently, with no error and no write.
            if(curCO2Wallstat != null)
            {
            	if(enableCO2) {
		            //MasterStat Comms fault active
		            requestSdoRequestSingleWrite(curCO2Wallstat, 12, 4, true);
                    //Onboard Mstat Comms fault Disabled (if Onboard)
		            if(curOnboardMasterNode != null) {
			            requestSdoRequestSingleWrite(curOnboardMasterNode, 12, 4, false);
		            }
            	}
                //CO2 Setpoint High
                requestSdoRequestSingleWrite(curCO2Wallstat, 57, 1, (double)co2SetpointHigh);
                //CO2 Setpoint Low
                requestSdoRequestSingleWrite(curCO2Wallstat, 57, 2, (double)co2SetpointLow);
                
                if(!stuffWasWritten) {
                    stuffWasWritten = true;
                }
            }
        }
                            
        return stuffWasWritten;
    }

    /**
     * For each zone with a wallstat, it writes the vent setpoint to object 56 sub-index 1 and sets
     * object 50 sub-index 4 to true. It returns true if any zone was written.
     */
    public boolean doCO2VentCo2Configuration(ArrayList<Zone> selectedZones,
    		Integer co2Setpoint) {
        boolean stuffWasWritten = false;

        for(Zone zone : selectedZones)
        {
            WallStatNode curCO2Wallstat = zone.gextFirstWallstat();
            zone.gextOnboardMasterNodeFromCO2WallstatNodeGroup();
            if(curCO2Wallstat != null)
            {
                //CO2 Vent-CO2 Setpoint
                requestSdoRequestSingleWrite(curCO2Wallstat, 56, 1, (double)co2Setpoint);
                requestSdoRequestSingleWrite(curCO2Wallstat, 50, 4, true);
                
                if(!stuffWasWritten) {
                    stuffWasWritten = true;
                }
            }
        }
        return stuffWasWritten;
    }

    /**
     * Reads the MCU version, reports version problems and checks the flow coefficient file over
     * UDP. errorStr ends as null when all checks pass.
     */
    public void doFlowMcuChecks(
        Ref<String> refMcuVersionAsDouble, Ref<Boolean> refFlowCoefUptodate, Ref<String> errorStr)
    {
    // Assumed up to date unless the UDP coefficient check below finds otherwise.
    refFlowCoefUptodate.set(true);

    errorStr.set("");
    Double mcuVersion = 
	    Hardware.getMcuVersionAsDouble(getAddress());
    if (mcuVersion == null) {
        // The early return leaves this bare message without the header, and refMcuVersionAsDouble
        // unchanged.
        errorStr.set("Not able to read MCU version.");
        return;
    }
    double mcuVersionAsDouble = mcuVersion;
    refMcuVersionAsDouble.set(mcuVersionAsDouble + "");

    // Truncation gives the major number. Example: 6.05 gives 6, and since 6.05 is at least 6.0 but
    // below 6.08, message 123 is added. 5.9 gives 5, so only message 121 is added and the library
    // and coefficient checks are skipped.
    int majorNumber = (int)mcuVersionAsDouble;
    if( majorNumber == 5 ) {
        errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.121"));
    } else if( mcuVersionAsDouble >= 6.0 ) {
        if(mcuVersionAsDouble < 6.08) {
            errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.123"));
        }
    }

    if(majorNumber != 5) {
        // Example: a scaled library version of 7.5 is below 8.0 and adds the library upgrade
        // message.
        if(SdoHelper.getMlmDataDescription().gextScaledVersion()
           < 8.0) {
            errorStr.set(errorStr.get() + "\r\n" +
            		   Messages.getString("MasterController.125") + Messages.getString("MasterController.8"));
        }
    }

    if(majorNumber != 5) {
        //Check if Coef File version up to date at this point!
        if(getAddress().connectionType == ConnectionType.UDP) {
        	
            Ref<Integer> refMcuFlowCoefVersion = new Ref<Integer>(null);
            Ref<Integer> refAppflowCoefVersion = new Ref<Integer>(null);
            // Returns null when the file could not be read over the connection; true or false
            // otherwise, with both version refs filled as available.
            Boolean upToDate = checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(refMcuFlowCoefVersion, refAppflowCoefVersion);

            if(upToDate != null) {
                // A file that was reported up to date but whose MCU version could not be read is
                // still treated as out of date.
                if(!upToDate || refMcuFlowCoefVersion.get() == null) {
                    errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.127"));
                    refFlowCoefUptodate.set(false);
                }
            } else {
	    		errorStr.set(errorStr.get() + "\r\n" + "Not able to connect to read/check MCU Flow Coef file.  Connection Problem.");
            }
        } else if (getAddress().connectionType == ConnectionType.MSTP) {
        	// The MCU Flow Coef file is not checked over MSTP
        	errorStr.set(errorStr.get());
        }
    }

    if(!errorStr.get().equals("")) {
        // Prefixes the header. There is no footer here, unlike the zone checks.
        errorStr.set(Messages.getString("MasterController.130") + ":" + errorStr.get());
    } else {
        errorStr.set(null);
    }

    }

    //This is for v06.+ wireless MLM mcu only
    public void doWirelessMcuChecks(Ref<String> refMcuVersionAsDouble, Ref<String> errorStr)
    {
    // Same pattern as the flow MCU check, but with the 6.21 minimum and the 14.0 library minimum.
    // On a USB connection nothing is checked, so errorStr ends as null.
    errorStr.set("");
    if(getAddress().connectionType != ConnectionType.USB) {
	    Double mcuVersion = 
		    Hardware.getMcuVersionAsDouble(getAddress());
	    if (mcuVersion == null) {
	        errorStr.set("Not able to read MCU version.");
	        return;
	    }
	    double mcuVersionAsDouble = mcuVersion;
	    refMcuVersionAsDouble.set(mcuVersionAsDouble + "");

	    int majorNumber = (int)mcuVersionAsDouble;
	    if( majorNumber == 5 ) {
	        errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.5"));
	    } else if( mcuVersionAsDouble >= 6.0 ) {
	        // Example: 6.20 fails and 6.21 passes. Version 7.0 also passes because only the lower
	        // bound applies.
	        if(mcuVersionAsDouble < 6.21) {
	            errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.10"));
	        }
	    }

	    if(majorNumber != 5) {
	        if(SdoHelper.getMlmDataDescription().gextScaledVersion() < 14.0) {
	        	errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.7") + Messages.getString("MasterController.8"));
	        }
	    }
    }
        if(!errorStr.get().equals("")) {
            errorStr.set(Messages.getString("MasterController.11") + ":" + errorStr.get());
        } else {
            errorStr.set(null);
        }
    }

    /**
     * Only checks that the library's scaled version is at least 16.0. USB connections skip the
     * check and end with a null errorStr.
     */
    public void doCO2McuChecks(Ref<String> errorStr)
    {
        errorStr.set("");
	    if(getAddress().connectionType != ConnectionType.USB) {
	        if(SdoHelper.getMlmDataDescription().gextScaledVersion() < 16.0) {
	        	errorStr.set(errorStr.get() + "\r\n" + Messages.getString("MasterController.12") + Messages.getString("MasterController.8"));
	        }
	    }
        if(!errorStr.get().equals("")) {
            errorStr.set(Messages.getString("MasterController.11") + ":" + errorStr.get());
        } else {
            errorStr.set(null);
        }
    }

    /**
     * Validates diffuser hardware, firmware and type, then runs doFlowConfiguration when there are
     * no problems and enableFlow is non-null.
     */
    public void doFlowChecksAndEnableFlow(Ref<String> refMcuVersionAsDouble, Ref<String> errorStr,
    		ArrayList<Zone> selectedZones, Ref<Boolean> foundNodeTypeZero,
            Boolean enableFlow, Ref<Boolean> refStuffWasWritten)
    {

    // For any connection other than UDP or MSTP, the method returns without setting errorStr or
    // refStuffWasWritten, so those refs keep whatever the caller put in them.
    if(getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
        errorStr.set("");
        boolean foundHwdOld = false;
        boolean foundSwrOld = false;
        boolean foundZeroDiffuserType = false;

        // A null selection means every zone. The local copy built from the zones snapshot is also
        // what doFlowConfiguration receives.
        if(selectedZones == null) {
            selectedZones = new ArrayList<Zone>();
            Iterator<Zone> zoneIter = zones.iterator();
            while(zoneIter.hasNext()) {
                Zone zone = zoneIter.next();
                selectedZones.add(zone);
            }
        }

        for(Zone zone : selectedZones) {
          ArrayList<Node> allNodesOfType = zone.getAllNodesOfType(10);
          for(Node curNode : allNodesOfType) {
              DiffuserNode curDn = (DiffuserNode)curNode;
              // Example: hardware 5.4, or no hardware revision, is reported. 5.5 passes. Each of
              // the three flags limits its message to the first offending diffuser.
              if( (curDn.getHwRevisionAsDouble() == null || curDn.getHwRevisionAsDouble() < 5.5) && !foundHwdOld) {
                  foundHwdOld = true;
                  errorStr.set(String.format(errorStr.get() + "\r\n" +
                		  Messages.getString("MasterController.134") +" '%s' " + Messages.getString("MasterController.136") +" %d.\r\n" +
							Messages.getString("MasterController.139"),
                          	curNode.getSerialNumber(), zone.getZoneId() ));
              }
              // Example: firmware 6.13 is reported and 6.14 passes.
              if(curDn.getFirmwareRevisionAsDouble() < 6.14 && !foundSwrOld) {
                  foundSwrOld = true;
                    errorStr.set(String.format(errorStr.get() + "\r\n" +
                            	Messages.getString("MasterController.141") +" '%s' " + Messages.getString("MasterController.143") +" %d.\r\n" +
								Messages.getString("MasterController.146"),
                            	curNode.getSerialNumber(), zone.getZoneId() ));
                }
            if(curDn.getDiffuserType() == 0 && !foundZeroDiffuserType) {
                foundZeroDiffuserType = true;
                foundNodeTypeZero.set(true);
                errorStr.set(errorStr.get() + String.format(
                		"\r\n" + Messages.getString("MasterController.148") +" '%s' " + Messages.getString("MasterController.150") +" %d.\r\n" +
								Messages.getString("MasterController.153"),
                		curDn.getSerialNumber(), zone.getZoneId()));
            }
          }
        }

        if(!errorStr.get().equals("")) {
            // No ":" separator is inserted here, unlike the other wrappers.
            errorStr.set(Messages.getString("MasterController.155")
            		+ errorStr.get() + "\n\r" + Messages.getString("MasterController.157") + "\r\n");
        } else {
            errorStr.set(null);
            
            // A null enableFlow validates without writing, mirroring enableOccupancy in the CO2
            // comfort check.
            if(enableFlow != null) {
                boolean stuffWasWritten = doFlowConfiguration(selectedZones, enableFlow);
                if(refStuffWasWritten != null) { refStuffWasWritten.set(stuffWasWritten); }
            }
        }

    }
    }

    /**
     * Writes the pressure-enable flag to each diffuser where it differs from enableFlow. When
     * disabling, it also turns off flow compensation where it is on. It always ends by resetting
     * motor limits and returns true if anything was requested.
     */
    private boolean doFlowConfiguration(ArrayList<Zone> selectedZones, boolean enableFlow) {
        boolean stuffWasWritten = false;

        if(getAddress().connectionType == ConnectionType.UDP || getAddress().connectionType == ConnectionType.MSTP) {
            for(Zone zone : selectedZones)
            {
                ArrayList<Node> diffusersInZone = zone.getAllNodesOfType(10);
                for(Node curDiff : diffusersInZone) {
                    DiffuserNode d = (DiffuserNode)curDiff;
                    // Diffusers already in the wanted state are not written, so a repeated call
                    // requests nothing for them.
                    if(d.isPressureEnabled() != enableFlow) {
                        requestSdoRequestSingleWrite(curDiff, 35, 3, enableFlow);
                        if(!stuffWasWritten) {
                            stuffWasWritten = true;
                        }
                    }
                    // Disabling flow must also drop flow compensation. Enabling leaves
                    // compensation as it is.
                    if(!enableFlow) {
                        if(d.isFlowValidEnabled()) {
                            if(!stuffWasWritten) {
                                stuffWasWritten = true;
                            }
                            //Disable Flow Compensation. (wr 30-3 = 0)
                            requestSdoRequestSingleWrite(curDiff, 30, 3, false);
                        }
                    }
                }
            }
        }
        //reset motor limits
        boolean nowStuffWasWritten = resetMotorLimits();
        // resetMotorLimits is called on every connection type and even when no diffuser was
        // written. Its result is ORed into the return value.
        if(!stuffWasWritten && nowStuffWasWritten) {
        	stuffWasWritten = true;
        }
        return stuffWasWritten;
    }

    public String zonesToString() {
        // Delegates formatting of the whole zones list to Zone.
        String str = Zone.zonesToString(zones);
        return str;
    }

    /**
     * Builds "<type> " followed by each channel's count string, or returns null when no channel
     * has one.
     */
    private String buildCountStringOverChannels(NodeType.NodeTypes nodeType) {
        String strStart = nodeType.toString() + " ";
        String nodeCountStr = strStart;
        for(int i = 0;i < channels.length;i++) {
            Channel curChannel = getChannel(i);
            String curChStr = curChannel.getNodesCountString(nodeType);
            if(curChStr != null) {
                nodeCountStr += curChStr;
                // The separator depends on the channel index, not on later output. Example: with
                // two channels where channel 1 returns null, the result is "<type> a " with a
                // trailing space.
                if(i != channels.length-1) {
                    nodeCountStr += " ";
                }
            }
        }
        // Unchanged from the prefix means every channel returned null.
        if(nodeCountStr.equals(strStart)) {
            return null;
        }
        return nodeCountStr;
    }


}
