package za.co.tellalix.bacs.net.mlm;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.McuUtils.Configuration;
import za.co.tellalix.bacs.net.McuUtils.Version.Hardware;
import za.co.tellalix.bacs.net.enums.ConnectionState;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.GenericCommsConnection;
import za.co.tellalix.bacs.net.hw.tcp.TcpIpConnection;
import za.co.tellalix.bacs.net.hw.udp.McuUdpConnection;
import za.co.tellalix.bacs.net.hw.udp.UdpConnection;
import za.co.tellalix.bacs.net.hw.usb.UsbConnection;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerTCP;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageManagerUSB;
import za.co.tellalix.bacs.net.message.AsciiBacsMessageRxWorker;
import za.co.tellalix.bacs.net.message.BinDatablockBacsMessageManager;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.message.McCommsManagerAscii;
import za.co.tellalix.bacs.net.message.McCommsManagerBinDatablock;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.r;

@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlRootElement
public class MasterController extends Worker
	implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener,
		McCommsManager.McCommsUpdateEventListener, ConnectionStateListener{

	@XmlTransient
	private static LharLogger logger = new LharLogger(MasterController.class);

	public UUID uuid;
	
	@XmlElement(required=true)
	private DeviceAddress remoteAddress;

	public MasterControllerState state = new MasterControllerState();

	@XmlTransient
	public McCommsManager mcCommsManager;

	private Boolean[] enabledChannels = null;

	private boolean useHttpRequest = false;

    /**
     * This static override affects every instance and is read at the start of each connect call.
     */
    public static boolean skipPingAndWebpageReadOnConnect = false;

    public enum ConnectResult {
        Success,
        NotPingable,
        ConfigFileCheckProblem,
        ConfiFileWrong,
        ConfigFileMissing,
        CreationFailure,
        FlowCoefFileWrong
    }
	
	public synchronized ConnectResult connect(int pingTimeout, int pingRetries, int pingTimeoutIncr
				, boolean skipPingAndWebpageRead, boolean skipConfigFileCheck, r<String> error
				, r<String> mcuConfigFile, boolean isUsbPingable) {

        // When the static override is set, both skip flags are forced true. Otherwise the caller's
        // values pass through.
        skipPingAndWebpageRead = skipPingAndWebpageReadOnConnect ? skipPingAndWebpageReadOnConnect
                : skipPingAndWebpageRead;
        skipConfigFileCheck = skipPingAndWebpageReadOnConnect ? skipPingAndWebpageReadOnConnect : skipConfigFileCheck;

		if (!Network.initialized) {
            error.s("First call static function Network.Initialize()");
            return ConnectResult.CreationFailure;
        }

        ConnectResult connectResult = ConnectResult.CreationFailure;
		boolean isPingable = true;
		ConnectionType conType = remoteAddress.connectionType;
        
        boolean isVersionOverSix = false;
        // for UDP and TCP, check that the controller is pingable
		if(conType == ConnectionType.UDP || conType == ConnectionType.TCP) {
            isPingable = LharNetwork.fping(remoteAddress.getAddress(), pingTimeout, pingRetries, pingTimeoutIncr);

            // The webpage read and the version probe depend on the static override, not on the
            // skipPingAndWebpageRead parameter.
            if(isPingable && skipPingAndWebpageReadOnConnect == false) {
                r<Boolean> isFile = new r<Boolean>(false);
                // A controller that answers ping but serves no mcu.htm is reported as NotPingable.
                if (LharHttpDownloader.readFile(remoteAddress.getAddress(), "mcu.htm", isFile) == null) {
                    isPingable = false;
                }

                // check whether the master version is 6.0 or higher
                Double mcuVersion = Hardware.getMcuVersionAsDouble(remoteAddress);
                
                // An unknown version leaves isVersionOverSix false. For example, 5.9 gives false
                // and 6.0 gives true.
                if (mcuVersion != null){
                    isVersionOverSix = mcuVersion >= 6.0;
                }
            }
        }
		
		if(isPingable) {
            Boolean isFileValid = true;
            boolean isMCUMissingFile = false;
			if(isPingable) {
                if(conType == ConnectionType.UDP || conType == ConnectionType.TCP) {
                    // isFileValid has three states. Null means the file could not be read and
                    // gives ConfigFileCheckProblem. False means wrong or missing. True goes on to
                    // create the connection. USB and MSTP skip the check and stay true.
                    isFileValid = Configuration.checkMCUConfigurationFile(remoteAddress.getAddress(), conType, mcuConfigFile);
                    // When skipping, a returned file counts as valid. A null file only changes the
                    // result when the check also returned false, and then ConfigFileMissing is
                    // reported instead of ConfiFileWrong.
                    if(skipPingAndWebpageRead) {
                        if (mcuConfigFile.g() == null) {
                            isMCUMissingFile = true;
                        } else {
                            isFileValid = true;
                        }
                    }
				}                               	
				if(isFileValid != null) {					
					if(isFileValid) {

                        boolean isCreated = false;

                        // Check connection and connect
                        GenericCommsConnection comms;
                        // UDP controllers share one connection per local port unless
                        // udpConnectionPerAddress is set. A second controller on the same port
                        // then finds an existing connection and is not created.
                        if (conType == ConnectionType.UDP && udpConnectionPerAddress == false) {
                            comms = ConnectionsManager.getConnectionOnPort(conType, remoteAddress.getPort());
                        } else {
                            comms = ConnectionsManager.getConnection(conType, remoteAddress.getAddress(),
                                    remoteAddress.getPort());
                        }
						
						// An existing connection creates nothing, so connectResult stays
						// CreationFailure and only the error text is set.
						if(comms == null) {
							switch(conType) {
							case UDP:
                                isCreated = this.createUdpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(), enabledChannels
                                        , useHttpRequest, isVersionOverSix, skipPingAndWebpageRead, skipConfigFileCheck);
								break;
							case USB:
								isCreated = this.createUsbConnection(uuid, remoteAddress.getAddress(), isUsbPingable);
								break;
							case TCP:
                                isCreated = this.createTcpIpConnection(uuid, remoteAddress.getAddress(), remoteAddress.getPort(), enabledChannels);
								break;
                            case MSTP:
                                isCreated = this.createMstpConnection(uuid, remoteAddress.getAddress(), enabledChannels
                                    , skipPingAndWebpageRead, skipConfigFileCheck);
                                break;
							default:
								// An unknown connection type throws rather than returning a
								// ConnectResult.
								throw new InvalidParameterException("Invalid connection Type " + conType);
							}
						} else {
							error.s(Messages.getString("MasterController.65"));
						}

						if(isCreated) {
							connectResult = ConnectResult.Success;
						}

					} else {
						if(!isMCUMissingFile) {
							error.s(String.format(Messages.getString("MasterController.66") + " '%s'", remoteAddress.getAddress()));
							connectResult = ConnectResult.ConfiFileWrong;
						} else {							
							error.s(String.format("Config file missing '%s'.  Connect to section first.", remoteAddress.getAddress()));
							connectResult = ConnectResult.ConfigFileMissing;
						}
					}
				} else {
					error.s(String.format("Not able to read Config file  '%s'", remoteAddress.getAddress()));
					connectResult = ConnectResult.ConfigFileCheckProblem;
				}
			}
		} else {
			error.s(String.format(Messages.getString("MasterController.70") + " '%s'", remoteAddress.getAddress()));
			connectResult = ConnectResult.NotPingable;
		}

		return connectResult;
	}

	public Boolean checkIsMCUFlowCoefFileUpToDateAndExistsViaEthernet(r<Integer> fileCRCFromMCUPtr, r<Integer> fileCRCFromFilePtr)
	{
		return McuData.checkIsMCUFlowCoefFileUpToDateViaEthernet(fileCRCFromMCUPtr, fileCRCFromFilePtr, getAddress());
		
	}
	/**
	 * A live connection is only asked to disconnect. The listener and the registry entry are
	 * removed here only when the connection is already down.
	 */
	public synchronized void disconnect() {
		final int RETRIES = 5;

		GenericCommsConnection comms = ConnectionsManager.getConnection(getAddress());
		
		if(comms != null) {
			if(comms.isConnected()) {
				comms.disconnect();
			} else {
				this.setConnectedState(false);
				comms.removeConnectionStateListener(this);
				ConnectionsManager.removeConnection(comms);
			}
		} else {
			// An unregistered address is only logged, so calling disconnect twice does not throw.
			logger.writeWarning(Messages.getString("MasterController.72") + " " + getAddress().getFullAddress());
		}
	}

		
	
	public AsciiBacsMessageRxWorker createUsbAsciiBacsMessageRxWorker(DeviceAddress address, r<GenericCommsConnection> connection) {
		UsbConnection comms = new UsbConnection(UUID.randomUUID(), address);
		connection.s(comms);

		int messageManagerDelay = 200;

		return new AsciiBacsMessageRxWorker(
				address.toString()
				, messageManagerDelay
				, 512
				, comms
				);
	}
    
	
	// Creates the USB connection and its ASCII comms manager, then connects
	private synchronized boolean createUsbConnection(UUID uuid, String comport, boolean alwaysPoll) {
					
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(comport);
		// The USB connection takes the controller's uuid. The rx worker factories use a fresh
		// random UUID instead.
		UsbConnection comms = new UsbConnection(uuid, address);
		

		int messageManagerDelay = 512;

		AsciiBacsMessageManagerUSB asciiManager = new AsciiBacsMessageManagerUSB(
						AsciiBacsMessageManagerUSB.class.getSimpleName()
						, address.toString()
						, messageManagerDelay
						, comms
						, comms
						, true
						);


		int usbBytesPerSecond = 13000;
		int retries = 1;
		int queueWaitTime = 1;
        int timeout = 150;
        
        int activateFastPollingInInterval;
        // isUsbPingable from connect arrives here as alwaysPoll and selects an interval of 0
        // instead of 2.
        if (alwaysPoll == true) {
            activateFastPollingInInterval = 0;
        } else {
            activateFastPollingInInterval = 2;
        }
		mcCommsManager = new McCommsManagerAscii(
		    McCommsManagerAscii.class.getSimpleName()
		    , asciiManager
		    , address
		    , retries
		    , queueWaitTime
		    , usbBytesPerSecond
		    , timeout
		    , activateFastPollingInInterval
		    );

        
		// Check connection and connect
		try {
			return addMasterControllerConnection(comms);
		} catch (Exception e) {
			logger.writeSevere(e);
			return false;
		}
	}

    /**
     * The listener and the registry entry are added before connect(), so state events raised while
     * connecting reach this controller. requestStart() runs even when connect() returns false.
     */
    private boolean addMasterControllerConnection(GenericCommsConnection comms) {
        boolean isConnecting;
        comms.addConnectionStateListener(this);
        ConnectionsManager.addConnection(comms);            
        isConnecting = comms.connect();
        this.requestStart();
        return isConnecting;
    }


	public static AsciiBacsMessageRxWorker createTcpAsciiBacsMessageRxWorker(
			DeviceAddress address, r<GenericCommsConnection> connection) {
		
		TcpIpConnection comms = new TcpIpConnection(512, UUID.randomUUID(), address);
		connection.s(comms);

		int messageManagerDelay = 200;

		return new AsciiBacsMessageRxWorker(
				address.toString()
				, messageManagerDelay
				, 512
				, comms
				);
	}

    /**
     * The connection is returned through the r holder. The same instance is passed as both reader
     * and writer.
     */
    private AsciiBacsMessageManagerTCP createTcpAsciiBacsMessageManager(
            DeviceAddress address
            , UUID uuid
            , r<TcpIpConnection> connection) {
		
        connection.s(new TcpIpConnection(512, uuid, address));


        int messageManagerDelay = 512;

		return new AsciiBacsMessageManagerTCP(
				AsciiBacsMessageManagerTCP.class.getSimpleName()
				, address.toString()
				, messageManagerDelay
				, (TcpIpConnection) connection.g()
				, (TcpIpConnection) connection.g()
				, false
				);
	}

    private synchronized boolean createTcpIpConnection(UUID uuid, String ip, int port, Boolean[] enableChannels) {
					
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(ConnectionType.TCP, ip, port);
        r<TcpIpConnection> comms = new r<TcpIpConnection>(null);

        AsciiBacsMessageManagerTCP asciiManager = createTcpAsciiBacsMessageManager(
                address
                , uuid
                , comms
                );

        // This must follow createTcpAsciiBacsMessageManager, because comms holds null until that
        // call fills it.
        comms.g().enableChannels = enableChannels;

        int usbBytesPerSecond = 13000;
		int retries = 4;
		int queueWaitTime = 8;
        int timeout = 13000;
        int activateFastPollingInInterval = 2;

        
        mcCommsManager = new McCommsManagerAscii(
		    McCommsManagerAscii.class.getSimpleName()
		    , asciiManager
		    , address
		    , retries
		    , queueWaitTime
		    , usbBytesPerSecond
		    , timeout
		    , activateFastPollingInInterval
		    );
        
        // enableChannels must be non-null and hold a non-null entry for every channel index.
        // Unboxing a null entry throws.
        for(int chanIdx = 0; chanIdx < this.getChannelCount(); chanIdx++){
            this.getChannel(chanIdx).setState(enableChannels[chanIdx]);
        }
        
        // Check connection and connect
		try {
			return addMasterControllerConnection(comms.g());
		} catch (Exception e) {
			logger.writeSevere(e);
			return false;
		}
    }


    /**
     * This is read by connect to choose between a per-port and a per-address UDP connection.
     */
    public static volatile boolean udpConnectionPerAddress = false;

    private synchronized boolean createUdpConnection(UUID uuid, String ip, int port, Boolean[] enableChannels
            , boolean useHttpRequest, boolean isVersionOverSix, boolean skipPingAndWebpageRead
            , boolean skipConfigFileCheck) {

        boolean isCreated = false;
		// Create manager for comms receiver and sender
		DeviceAddress address = new DeviceAddress(ConnectionType.UDP, ip, port);
        // This reads the same mcu.htm page that connect reads to check reachability.
        UdpConnection comms = new McuUdpConnection(512, uuid, address, "mcu.htm");
        comms.enableChannels = enableChannels;
        comms.useHttpRequest = useHttpRequest;
		McuData mcuData = new McuData(false, skipPingAndWebpageRead);
		int messageManagerDelay = 512;

        BinDatablockBacsMessageManager messageManager = new BinDatablockBacsMessageManager(
				address.getIpWithPort()
				, messageManagerDelay
				, comms
				, comms
				, mcuData
                , useHttpRequest
                , isVersionOverSix
                , skipConfigFileCheck
				);


		int retries = 4;
        
		mcCommsManager = new McCommsManagerBinDatablock(
		    McCommsManagerBinDatablock.class.getSimpleName()
		    , messageManager
		    , address
		    , retries
		    );
		
        // The same precondition applies here. The enabledChannels field starts as null, so it must
        // be set before a UDP or TCP connect.
        for(int chanIdx = 0; chanIdx < this.getChannelCount(); chanIdx++){
            boolean enabled = enableChannels[chanIdx];
            this.getChannel(chanIdx).setState(enabled);
        }
        
        // Check connection and connect
		try {
			// An exception is logged and leaves isCreated false, so connect reports
			// CreationFailure.
			isCreated = addMasterControllerConnection(comms);
		} catch (Exception e) {
			logger.writeSevere(e);
        }

        return isCreated;
	}

	@Override
	public void connectionStateEvent(ConnectionStateEvent event) {
		Runnable worker = new Runnable() {			
			@Override
			public void run() {
				logger.writeInfo(event.getState() + "");
				
				ConnectionState connState = event.getState();

				if(connState == ConnectionState.Connected) {
					setConnectedState(true);
				} else if( connState == ConnectionState.Disconnected ) {
					setConnectedState(false);
				} else if(connState == ConnectionState.Error) {
					// An Error event acts only while the connection is still registered.
					// connectionDropped is set before disconnect() so the drop stays recorded.
					if(ConnectionsManager.getConnection(remoteAddress) != null) {
						state.connectionDropped = true;
						disconnect();
						setConnectedState(false);
					}					
				}
			}
		};
		(new Thread(worker)).run();
	}

	public ArrayList<TempNode> getFellowTempNodesInZone(String mcSerialNumber, int nodeId) {

		UniqueNode node = new UniqueNode(mcSerialNumber, nodeId);

		ArrayList<TempNode> tempNodes = new ArrayList<TempNode>();
		Zone zone = this.getZoneFromNode(node);
		if (zone != null) {
			for(Loop l : zone.getLoops()) {
				tempNodes.addAll(l.getAllTempNodes());
			}
		}
		return tempNodes;
	}

	public ArrayList<Node> getFellowNodesInZoneOfType(String mcSerialNumber, int nodeId, int ... nodeTypes) {

		UniqueNode node = new UniqueNode(mcSerialNumber, nodeId);

		ArrayList<Node> nodes = new ArrayList<Node>();
		Zone zone = this.getZoneFromNode(node);
		if (zone != null) {
			for(Loop l : zone.getLoops()) {
				nodes.addAll(l.getAllNodesOfType(nodeTypes));
			}
		}
		return nodes;
	}

	public void doOccupancyChecksAndEnableOccupancy(Integer offSetTimeOccHeatInterlock
			, Integer offSetTimeOccHeatBoost, r<String> message, ArrayList<Zone> zonesSet, r<Boolean> diffuserMotionsChecked, Boolean activateOccupancy, r<Boolean> occupancyActivated) {

		// message is reset and then accumulates. Each error kind is reported once, at its first
		// occurrence across all zones.
		message.s("");
        int hardwareRevisionError = 0;
        int firmwareRevisionError = 0;
        int diffuserMotionMissingError = 0;

		for(Zone zone : zonesSet) {
			// Check the hardware revision of all diffusers
			for(Node diff : zone.getAllNodesOfType(10)) {
				DiffuserNode diffuser = (DiffuserNode) diff;
                // A missing hardware revision counts as below 4.4. Diffusers and master nodes
                // share one hardware flag, so only the first offender of either type is listed.
                if (((diffuser.getHwRevisionAsDouble() == null) || (diffuser.getHwRevisionAsDouble() < 4.4)) && (hardwareRevisionError == 0)) {
                    hardwareRevisionError = 1;
                    message.s(String.format(
                        message.g() + "\r\n" + Messages.getString("MasterController.84") + " '%s' "
                            + Messages.getString("MasterController.86") + " %d.\r\n"
                            + Messages.getString("MasterController.89"),
                        diff.getSerialNumber(), zone.getZoneId()));

				}

				// Check the diffuser type of all diffusers
				if (diffuser.getDiffuserType() == 0 && (diffuserMotionMissingError == 0)) {
                    diffuserMotionMissingError = 1;
					// diffuserMotionsChecked is only ever set to true. When no diffuser has type 0
					// it keeps the caller's value.
					diffuserMotionsChecked.s(true);
					message.s(message.g() + String.format(
							"\r\n" + Messages.getString("MasterController.91") + " '%s' "
									+ Messages.getString("MasterController.93") + " %d.\r\n"
									+ Messages.getString("MasterController.96"),
							diffuser.getSerialNumber(), zone.getZoneId()));

				}
			}

			for(Node mCon : zone.getAllNodesOfType(8)) {
				OnboardMasterNode masterController = (OnboardMasterNode) mCon;
				if ( ( (masterController.getHwRevisionAsDouble() == null) 
						|| (masterController.getHwRevisionAsDouble() < 4.4) )
						&& (hardwareRevisionError == 0) ) {
						// add error flag so that only the first MC with wrong HW rev. is added
                    hardwareRevisionError = 1;
					message.s(String.format(
							message.g()
								+ "\r\n"
								+ Messages.getString("MasterController.98") + " '%s' "
								+ Messages.getString("MasterController.100") + " %d.\r\n"
								+ Messages.getString("MasterController.103"),
							mCon.getSerialNumber(), zone.getZoneId()));
				}
				if (masterController.getFirmwareRevisionAsDouble() < 3.07
						&& (firmwareRevisionError == 0)) {
					// add error flag so that only the first MC with wrong FW
					// rev. is added
                    firmwareRevisionError = 1;
					message.s(String.format(message.g() + "\r\n"
								+ Messages.getString("MasterController.105") + " '%s' "
								+ Messages.getString("MasterController.107")
							+ " %d.\r\n" + Messages.getString("MasterController.110"),
							mCon.getSerialNumber(), zone.getZoneId()));
				}
			}
		}

		// Occupancy is configured only when no check failed and activateOccupancy is non-null. In
		// that case message becomes null. occupancyActivated may be null.
		if (message.g().equals("")) {
			message.s(null);
			if(activateOccupancy != null) {
				boolean enabled = doOccupancyConfiguration(zonesSet, offSetTimeOccHeatInterlock, offSetTimeOccHeatBoost, activateOccupancy);
				if(occupancyActivated != null) {					
					occupancyActivated.s(enabled);				
				}
			}
		} else {
			// On failure the collected lines are wrapped in a header and a footer.
			message.s(Messages.getString("MasterController.112") + ":" + message.g() + "\n\r"
					+ Messages.getString("MasterController.115") + ".\r\n");
		}

	}
	/**
	 * Zones without a master temperature node are skipped entirely. The result is true once any
	 * zone has one.
	 */
	public boolean doOccupancyConfiguration(ArrayList<Zone> zonesSet
			,Integer offSetTimeOccHeatInterlock, Integer offSetTimeOccHeatBoost
			, boolean occInterlockHeat) {
		boolean occFunctionalitiesEnabled = false;

		for(Zone zone : zonesSet) {
			
			TempNode main1 = (TempNode) zone.gextMasterTempMeasureNode();
			TempNode main2 = zone.gextOtherTempNodeIfGroupHasMaster();

			// Heating Set Function 1
			if(main1 != null) {
				// The interlock is enabled on the master node and explicitly disabled on the other
				// grouped node.
				if (occInterlockHeat) {
                    requestSdoRequestSingleWrite(main1, 12, 4, true);

					if (main2 != null) {
						requestSdoRequestSingleWrite(main2, 12, 4, false);
                    }
                }

				// off times are written in seconds
				requestSdoRequestSingleWrite(main1, 47, 1, offSetTimeOccHeatInterlock * 60);
				requestSdoRequestSingleWrite(main1, 47, 2, offSetTimeOccHeatBoost * 60);

                if (!occFunctionalitiesEnabled)
                    occFunctionalitiesEnabled = true;									
				if (main2 != null) {
                    // The other node gets zero offsets, so only the master node carries the off
                    // times.
                    requestSdoRequestSingleWrite(main2, 47, 1, 0);
                    requestSdoRequestSingleWrite(main2, 47, 2, 0);
                }

                // Diffuser
				if(occInterlockHeat) {
                    // Diffuser interlock is written only when the heat interlock is requested, and
                    // only in zones that have a master node.
                    for(Node node : zone.getAllNodesOfType(10)) {                                   
                        requestSdoRequestSingleWrite(node, 25, 1, true);
                    }
                }
            }
        }
        return occFunctionalitiesEnabled;
	}
    
    
    /**
     * Sub-indices start at 1 and follow list order, so [true, false, true] writes sub-indices 1, 2
     * and 3. Fan coils are visited in HashMap order, which is unspecified.
     */
    public void doFancoilZoneGrouping(HashMap<FanCoilNode, ArrayList<Boolean>> fancoilZoneGrouping)
    {
        for(FanCoilNode fc : fancoilZoneGrouping.keySet())
        {
            ArrayList<Boolean> zones = fancoilZoneGrouping.get(fc);
            int sub = 1;
            for(Boolean value : zones)
            {
                requestSdoRequestSingleWrite(fc, 89, sub, value);
                sub++;
            }
        }
    }
	
	
	
}
