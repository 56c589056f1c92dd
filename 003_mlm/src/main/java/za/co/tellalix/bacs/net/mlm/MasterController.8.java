/*
 * Keeps the controller's zones and channels, marshalled to XML through JAXB, and serves as the hub
 * for node lookups and data-field writes. Single data-field writes are not sent at once:
 * requestSdoRequestSingleWrite files each value under the lock in a nested map (serial, type code,
 * SDO index, field index) and pushes back a 500 ms group timer. When that timer ticks,
 * timerGroupDataFieldRequestsTick turns each queued node and SDO pair into one write request on a
 * copy of the node's SDO, dispatches them through channelRequestEventChange and then drops the
 * queue. writeFlowSetup and resetMotorLimits feed that same queue. The rest lists wireless
 * wallstats and diffusers for grouping, finds node-group hosts and checks whether an MCU answers.
 */
package za.co.tellalix.bacs.net.mlm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.hw.WinUsb;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.tools.LharHttpDownloader;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharNetwork;
import za.co.tellalix.tools.LharTimer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

/**
 * Child elements are written in alphabetical order, and members marked XmlTransient are kept out
 * of the XML.
 */
@XmlAccessorOrder( XmlAccessOrder.ALPHABETICAL )
@XmlRootElement
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener {
	@XmlTransient
	private static LharLogger logger = new LharLogger( MasterController.class );
	
	/**
	 * Marshalled as a zones wrapper holding one zone element per entry. A CopyOnWriteArrayList
	 * lets readers iterate while the list is being replaced or added to.
	 */
	@XmlElementWrapper(name="zones")
	@XmlElement(name="zone")
	private CopyOnWriteArrayList<Zone> zones;

	@XmlElementWrapper(name="channels")
	@XmlElement(name="channel")
	public Channel[] channels;
	
	/**
	 * Drives timerGroupDataFieldRequestsTick and is rescheduled to 500 ms by each accepted write,
	 * so a burst of requests is flushed as one batch.
	 */
	@XmlTransient
	private LharTimer timerGroupDataFieldRequests = null;
	
	/**
	 * Guards sendData between the request method, which fills it, and the tick, which reads it and
	 * clears it.
	 */
	@XmlTransient
	private final Object LockDataFieldsWrite = new Object( );

	/**
	 * Pending writes. It is created on the first accepted request and set back to null after a
	 * successful flush.
	 */
	private SendData sendData;
	
	/**
	 * When true, isMcuAlive trusts a successful ping and does not also fetch mcu.htm.
	 */
	public static boolean skipPingAndWebpageReadOnConnect = false;
	
	/**
	 * Joins the count string of each node-group host type, skipping null parts and adding a space
	 * after every non-null part except for the last host type. For example, parts "2a", null, "1b"
	 * build "2a " and then "2a 1b".
	 */
	public String getNodesCountString( ) {
		String strCount = "";
		ArrayList<NodeType.NodeTypes> nodeGroupHostTypes = NodeType.getNodeGroupHostTypes();
		for( int j = 0; j < nodeGroupHostTypes.size(); j++ ) {
			NodeType.NodeTypes nodeTypes = nodeGroupHostTypes.get( j );
			
			String strCurHostTypeCount = buildCountStringOverChannels( nodeTypes );
			if( strCurHostTypeCount != null ) {
				strCount += strCurHostTypeCount;
			}
			if( strCurHostTypeCount != null && j != nodeGroupHostTypes.size( ) - 1 ) {
				strCount += " ";
			}
		}
		
		return strCount;
	}
	
	/**
	 * Takes the type code and serial from the node, so the queue is keyed the same way as the
	 * serial-based overload.
	 */
	public void requestSdoRequestSingleWrite( Node node, int sdoIndex, int dataFieldIndex, Object value ) {
		requestSdoRequestSingleWrite( node.getTypeCode( ), node.getSerialNumber( ), sdoIndex, dataFieldIndex, value );
	}
	
	/**
	 * Each call starts its own java.util.Timer. After delay ms its task queues one single-address
	 * read per given SDO index, bypassing the grouped write queue.
	 */
	public void requestSdoRead( int delay, final Node node, final int ... sdoIndex ) {
		Timer timer = new Timer( );
		timer.schedule( new TimerTask( ) {
			@Override
			public void run( ) {
				// Cancelling inside the task lets the current run finish while the timer takes no
				// further tasks, so its thread ends after this one-shot run.
				timer.cancel( );

				for( int i = 0; i < sdoIndex.length; i++ ) {
					SdoRequest s = new SdoRequest( node.getSdoList( ).getSdoByIndex( sdoIndex[ i ] ), false, true );
					node.requestSdoRequest( NetworkRequestType.Read, AddrType.Single, s );
				}		
			}
		}, delay );
	}
	
	public void requestSdoRequestSingleWrite( int typeCode, String serial, int sdoIndex, int dataFieldIndex, Object value ) {
		// SDO and field indexes are 1-based. A request with either index below 1 or a null value
		// is only logged and is never queued.
		if( sdoIndex < 1 || dataFieldIndex < 1 || value == null ) {
			String msg = String.format( "Invalid request, sdoIndex=%d, dataFieldIndex=%d, data=%s", sdoIndex, dataFieldIndex, value );
			logger.writeSevere( msg );
		} else {
			synchronized( LockDataFieldsWrite ) {
				if( sendData == null ) sendData = new SendData( new HashMap<> ( ) );
				String msg = String.format( "Request for %s, sdoIndex=%d, dataFieldIndex=%d, data=%s", serial, sdoIndex, dataFieldIndex, value );

				// Builds the nested map one level at a time. A second request for the same serial,
				// type, SDO and field overwrites the first, so the last value wins.
				if( ! sendData.dataFieldsToWrite.containsKey( serial ) ) {
					sendData.dataFieldsToWrite.put( serial, new HashMap<> ( ) );
				}
				HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeDataFields = sendData.dataFieldsToWrite.get( serial );
				if( ! nodeDataFields.containsKey( typeCode ) ) {
					nodeDataFields.put( typeCode, new HashMap<> ( ) );
				}
				HashMap<Integer, HashMap<Integer, Object>> nodeSdoDataFields = nodeDataFields.get( typeCode );
				if( ! nodeSdoDataFields.containsKey( sdoIndex ) ) {
					nodeSdoDataFields.put( sdoIndex, new HashMap<> ( ) );
				}
				HashMap<Integer, Object> nodeDataField = nodeSdoDataFields.get( sdoIndex );
				nodeDataField.put( dataFieldIndex, value );

				// Collected writes are sent together when the timer fires
				timerGroupDataFieldRequests.reschedule( 500L );
			}
		}
	}
	
	/**
	 * Collects the node for each serial listed under the one matching type code, in the order the
	 * serials appear.
	 */
	private ArrayList<Node> getNodes( HashMap<Integer, ArrayList<String>> nodesToWrite, int typeCode ) {
		ArrayList<Node> nodeToSendTo = new ArrayList<> ( );
		Set<Integer> typeCodes = nodesToWrite.keySet( );
		for( Integer curType : typeCodes ) {
			if( curType.equals( typeCode ) ) {
				ArrayList<String> serials = nodesToWrite.get( curType );
				for( String curSerial : serials ) {
					Node nodeToAdd = getNode( curSerial, curType.intValue( ) );
					nodeToSendTo.add( nodeToAdd );
				}
			}
		}
		
		return nodeToSendTo;
	}
	
	// Returns the values of the set in ascending order (only values 0 to 255 are kept)
	private static ArrayList<Integer> sortList( Set<Integer> list ) {
		ArrayList<Integer> sortedList = new ArrayList<> ( );
		
		// Scanning 0 to 255 returns the set in ascending order whatever its size, so the tick
		// builds lower SDO indexes first.
		for( int i = 0; i < 256; i++ ) {
			if( list.contains( i ) ) {
				sortedList.add( i );
			}
		}
		
		return sortedList;
	}
	
	protected void timerGroupDataFieldRequestsTick( ) {
		final int tickCount = 5;
		
		// Stopping the timer first prevents a second tick during the flush. Requests that arrive
		// meanwhile wait on the lock and then reschedule the timer.
		timerGroupDataFieldRequests.stop( );

		try {
			synchronized( LockDataFieldsWrite ) {
				// Both maps are keyed by the event's generated unique id. One holds the request
				// events and the other the serials they came from.
				HashMap<String, ArrayList<Channel.ChannelRequestEvent>> uniqueSdoToEventData = new HashMap<> ( );
				HashMap<String, ArrayList<String>> uniqueSdoToNodeSerials = new HashMap<> ( );
				Set<String> serialsToWriteTo = sendData.dataFieldsToWrite.keySet( );
				for( String curSerial : serialsToWriteTo ) {
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeTypeDataFields = sendData.dataFieldsToWrite.get( curSerial );

					Set<Integer> typeSdoIndexes = nodeTypeDataFields.keySet( );
					for( Integer curTypeCode : typeSdoIndexes ) {
						HashMap<Integer, HashMap<Integer, Object>> sdoIndexesToWrite = nodeTypeDataFields.get( curTypeCode );

						Set<Integer> sdoIndexes1 = sdoIndexesToWrite.keySet( );
						ArrayList<Integer> sdoIndexes = sortList( sdoIndexes1 );
						for( Integer curSdoIndex : sdoIndexes ) {
							HashMap<Integer, Object> curSdosFieldsToWrite = sdoIndexesToWrite.get( curSdoIndex );
							
							if( sendData.dataFieldsToWrite.size( ) > 0 ) {
								Node curNode = getNode( curSerial, curTypeCode.intValue( ) );
																
								String msg = String.format( "serial=%s, type=%d, index=%d", curNode.getSerialNumber( ), curNode.getTypeCode( ), curSdoIndex );
							
								// An index the node's SDO list does not have is logged and
								// skipped, and the node's other SDOs are still processed.
								Sdo sdo = curNode.getSdoList( ).getSdoByIndex( curSdoIndex );
								if( sdo == null ) {
									logger.writeSevere(msg);
									continue;
								}
								Sdo cloneSdo = null;
								// The queued values are set on the object returned by copyOf, not
								// on the node's own Sdo.
								cloneSdo = (Sdo) sdo.copyOf( );
								
								Set<Integer> dataFieldIndexes = curSdosFieldsToWrite.keySet( );
								for( Integer curDfIndex : dataFieldIndexes ) {
									Object curValue = curSdosFieldsToWrite.get( curDfIndex );
									Object value = curValue;
									try {
										// Numeric strings become integers, except those with a leading zero
										if( curValue instanceof String ) {
											// Conversion is tried unless the string starts with
											// "0" and is longer than one character. So "0" becomes
											// 0 and "15" becomes 15, while "07" stays a string;
											// "abc" throws, is caught and also stays a string.
											if( ! ( ( (String) curValue ).startsWith( "0" ) ) || ! ( ( (String) curValue ).length( ) > 1 ) ) {
												value = Integer.parseInt( (String) curValue );
											}
										}
									} catch( NumberFormatException nfe ) {
										
									}
									
									if( curSdoIndex.intValue( ) == 8 && curDfIndex.intValue( ) == 5 && curValue.toString( ).equals( "1" ) ) {
										int i = 5;
									}
									cloneSdo.setFieldValueAtIndex( curDfIndex, value );
								}

								SdoRequest sdoRequest = new SdoRequest( cloneSdo, true, true );
								// The write goes out as a single-address request on the channel
								// that holds the node.
								Channel ch = getChannel( curNode.getChannelNumber( ) );
								Channel.ChannelRequestEvent channelRequestEvent = ch.new ChannelRequestEvent( ch, curNode, AddrType.Single, sdoRequest, NetworkRequestType.Write );
								
								// Events with equal ids collect in the same list rather than
								// replacing one another.
								String id = channelRequestEvent.generateUniqueId( );
								if( ! uniqueSdoToEventData.containsKey( id ) ) {
									uniqueSdoToEventData.put( id, new ArrayList<> ( ) );
								}
								ArrayList<Channel.ChannelRequestEvent> cres = uniqueSdoToEventData.get( id );
								cres.add( channelRequestEvent );
								
								if( ! uniqueSdoToNodeSerials.containsKey( id ) ) {
									uniqueSdoToNodeSerials.put( id, new ArrayList<> ( ) );
								}
								ArrayList<String> serials = uniqueSdoToNodeSerials.get( id );
								serials.add( curSerial );
							}
						}
					}
				}
				
				Set<String> ids = uniqueSdoToEventData.keySet( );
				// Each id is placed in both maps together, so the inner match passes once and
				// every collected event is dispatched exactly once.
				for( String curId : ids ) {
					ArrayList<Channel.ChannelRequestEvent> cres = uniqueSdoToEventData.get( curId );
					for( Channel.ChannelRequestEvent curCres : cres ) {
						Set<String> snss = uniqueSdoToNodeSerials.keySet( );
						for( String curId2 : snss ) {
							if( curId.equals( curId2 ) ) {
								channelRequestEventChange( curCres );
							}
						}
					}
				}
				
				// If an exception occurs before this line it is caught below, and the queued
				// writes stay in sendData until a later request triggers another flush.
				sendData = null;
			}
		} catch( Exception e ) {
			logger.writeWarningInSingleLine( e );
		}
	}
	
	/**
	 * Clears the node groups of every channel in array order.
	 */
	public void removeAllNodeGroupsEverywhere() {
		for( int i = 0; i < channels.length; i++ ) {
			Channel curChannel = channels[ i ];
			curChannel.removeAllNodeGroups();
		}
	}

	// Returns the host node of the first node group that holds the given node
	public Node getNodeGroupMasterForNode( String serial, int typeCode ) {
		// Searches diffuser, PCD, access point and fan coil groups in that order. For a match it
		// returns the group's node of type code 10, 9, 6 or 4 respectively, and it returns null
		// when no group holds the node.
		Vector<DiffuserNodeGroup> diffuserNodegroups = getDiffuserNodegroups( );
		for( DiffuserNodeGroup diffuserNodeGroup : diffuserNodegroups ) {
			Node curNode = diffuserNodeGroup.getNode( typeCode );
			if( curNode != null && curNode.getSerialNumber( ).equals( serial ) ) {
				return (DiffuserNode) diffuserNodeGroup.getNode( 10 );
			}
		}
		
		Vector<PcdNodeGroup> pcdNodegroups = getPcdNodegroups( );
		for( PcdNodeGroup pcdNodeGroup : pcdNodegroups ) {
			Node curNode = pcdNodeGroup.getNode( typeCode );
			if( curNode != null && curNode.getSerialNumber( ).equals( serial ) ) {
				return (PcdNode) pcdNodeGroup.getNode( 9 );
			}
		}
		
		Vector<AccessPointNodeGroup> apNodegroups = getAccessPointNodegroups( );
		for( AccessPointNodeGroup apNodeGroup : apNodegroups ) {
			Node curNode = apNodeGroup.getNode( typeCode );
			if( curNode != null && curNode.getSerialNumber( ).equals( serial ) ) {
				return (AccessPointNode) apNodeGroup.getNode( 6 );
			}
		}
		
		Vector<FanCoilNodeGroup> fcNodegroups = getFanCoilNodeGroups( );
		for( FanCoilNodeGroup apNodeGroup : fcNodegroups ) {
			Node curNode = apNodeGroup.getNode( typeCode );
			if( curNode != null && curNode.getSerialNumber( ).equals( serial ) ) {
				return (FanCoilNode) apNodeGroup.getNode( 4 );
			}
		}
		
		return null;
	}
	
	/**
	 * For every type-10 node it queues SDO 36 field 1 = 0 when the minimum differs from 0, and SDO
	 * 37 field 1 = 100 when the maximum differs from 100. It returns whether any write was queued.
	 */
	@SuppressWarnings( "unused" )
	private boolean resetMotorLimits( ) {
		boolean stuffWasWritten = false;
		Vector<Node> allNodesOfType = getAllNodesOfType( 10 );
		for( Node node : allNodesOfType ) {
			DiffuserNode dn = (DiffuserNode) node;
			Integer curMotorFlowMin = dn.getMotorFlowMin( );
			Integer curMotorFlowMax = dn.getMotorFlowMax( );
			
			if( curMotorFlowMin != 0 ) {
				requestSdoRequestSingleWrite( dn, 36, 1, 0 );
				if( ! stuffWasWritten ) stuffWasWritten = true;
			}
			if( curMotorFlowMax != 100 ) {
				requestSdoRequestSingleWrite( dn, 37, 1, 100 );
				if( ! stuffWasWritten ) stuffWasWritten = true;
			}
		}
		
		return stuffWasWritten;
	}

	/**
	 * Input nests zone, serial, node type, SDO index, then field index to value. Serials that do
	 * not resolve to a type-10 node are skipped. When any of the six flow settings differs from
	 * the node, all six are queued to SDO 35, whatever the SDO key in the input. The writes reach
	 * the node only when the group timer flushes the queue.
	 */
	public boolean writeFlowSetup( HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>>> flowDataReques ) {
		boolean stuffWasWritten = false;
		
		Set<Integer> zones = flowDataReques.keySet( );
		for( Integer curZone : zones ) {
			HashMap<String, HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>>> zoneData = flowDataReques.get( curZone );
		
			Set<String> nodeSerials = zoneData.keySet( );
			for( String curSerial : nodeSerials ) {
				DiffuserNode dn = (DiffuserNode) getNode( curSerial, 10 );
				if( dn != null ) {
					HashMap<Integer, HashMap<Integer, HashMap<Integer, Object>>> nodeData = zoneData.get( curSerial );
				
					Set<Integer> nodeTypes = nodeData.keySet( );
					for( Integer curNodeType : nodeTypes ) {
						HashMap<Integer, HashMap<Integer, Object>> sdos = nodeData.get( curNodeType );
					
						Set<Integer> sdoIndexes = sdos.keySet( );
						for( Integer curSdoIndex : sdoIndexes ) {
							HashMap<Integer, Object> fields = sdos.get( curSdoIndex );
							
							// Fields 1 and 2 must hold Double values and fields 3 to 6 Boolean
							// values. A missing field yields null, and unboxing it in the
							// comparison below throws.
							Double minFlow = (Double) fields.get( 1 );
							Double maxFlow = (Double) fields.get( 2 );
							Boolean pressurePresent = (Boolean) fields.get( 3 );
							Boolean pressureDist = (Boolean) fields.get( 4 );
							Boolean minControl = (Boolean) fields.get( 5 );
							Boolean maxControl = (Boolean) fields.get( 6 );
							
							if( dn.getMinFlow( ) != minFlow.doubleValue( ) || dn.getMaxFlow( ) != maxFlow.doubleValue( ) || dn.isPressureEnabled( ) != pressurePresent.booleanValue( ) || dn.isPressureDistributeEnabled( ) != pressureDist.booleanValue( ) || dn.isMinimumFlowControlEnabled( ) != minControl.booleanValue( ) || dn.isMaximumFlowControlEnabled( ) != maxControl.booleanValue( ) ) {
								requestSdoRequestSingleWrite( dn, 35, 1, minFlow );
								requestSdoRequestSingleWrite( dn, 35, 2, maxFlow );
								requestSdoRequestSingleWrite( dn, 35, 3, pressurePresent );
								requestSdoRequestSingleWrite( dn, 35, 4, pressureDist );
								requestSdoRequestSingleWrite( dn, 35, 5, minControl );
								requestSdoRequestSingleWrite( dn, 35, 6, maxControl );

								if( ! stuffWasWritten ) stuffWasWritten = true;
							}
							
							// When pressure is not present but the node reports flow-valid
							// enabled, SDO 30 field 3 is queued as false, even if the six settings
							// already matched.
							if( ! pressurePresent && dn.isFlowValidEnabled( ) ) {
								if( ! stuffWasWritten ) stuffWasWritten = true;
								requestSdoRequestSingleWrite( dn, 30, 3, false );
							}
						}
					}
				}
			}
		}
		
		// Motor limits are checked on every call, after the flow settings, and their result is
		// merged into the return value.
		boolean nowStuffWasWritten = resetMotorLimits( );
		if( ! stuffWasWritten && nowStuffWasWritten ) {
			stuffWasWritten = true;
		}
		
		return stuffWasWritten;
	}
	
	@SuppressWarnings( "unused" )
	public static Boolean isMcuAlive( DeviceAddress da ) {
		Boolean isAlive = null;
		
		if( da.isEthernetConnection( ) ) {
			int pingRetry = 5;
			int pingIntervalMs = 200;
			int pingPacketSize = 32;
			isAlive =  LharNetwork.fping( da.getAddress( ), pingRetry, pingIntervalMs, pingPacketSize );
			if( isAlive && ! skipPingAndWebpageReadOnConnect ) {
				Ref<Boolean> connectionSuccess = new Ref<Boolean>( false );
				byte[] ba = LharHttpDownloader.readFile( da.getAddress(), "mcu.htm", connectionSuccess );
				if( ba == null ) {
					isAlive = false;
				} else {
					isAlive = true;
				}
			}
		} else {
			if( da.connectionType == ConnectionType.MSTP ) {
				isAlive = WinUsb.openMstp( );
				if( isAlive ) {
					WinUsb.closeMstp( );
				}
			} else if( da.connectionType == ConnectionType.USB ) {
				isAlive = true;
			}
		}
		
		return isAlive;
	}
	
	/**
	 * Lists type-7 nodes on the channel that are wireless devices, paired with their zone id, or 0
	 * when no zone holds them. With onlyUngrouped set, only those whose wireless DC serial is "00"
	 * are kept.
	 */
	public ArrayList<NodeWithZone> getAllWirelessWallstatsAvailableForGrouping( boolean onlyUngrouped, int channelNumber, String diffuserSerialToIgnore ) {
		Vector<Node> wallstatNodesAsNode = this.getAllNodesOfType( 7, channelNumber );
		ArrayList<NodeWithZone> wirelessWsns = new ArrayList<> (  );
		for( Node curWallstateNodeAsNode : wallstatNodesAsNode ) {
			WallStatNode curWsn = (WallStatNode) curWallstateNodeAsNode;
			
			if( curWsn != null && curWsn.isWirelessDevice( ) ) {
				if( onlyUngrouped ) {
					if( curWsn.getWirelessDcSerialNumber( ).equals( "00" ) ) {
						Zone zone = getZoneFromNode( curWsn.generateUniqueNodeData( ) );
						int zoneNumber = zone != null ? zone.getZoneId( ) : 0;
						NodeWithZone nwz = new NodeWithZone( curWsn, zoneNumber );
						wirelessWsns.add( nwz );
					}
				} else {
					Zone zone = getZoneFromNode( curWsn.generateUniqueNodeData( ) );
					int zoneNumber = zone != null ? zone.getZoneId( ) : 0;
					NodeWithZone nwz = new NodeWithZone( curWsn, zoneNumber );
					wirelessWsns.add( nwz );
				}
			}
		}
		
		// An entry is flagged ignore only when its group host's serial equals
		// diffuserSerialToIgnore and the wallstat's wireless DC serial names that same host.
		for( NodeWithZone nodeWithZone : wirelessWsns ) {
			WallStatNode curWsn = (WallStatNode) nodeWithZone.node;
			DiffuserNode curDn = (DiffuserNode) getNodeGroupMasterForNode( curWsn.getSerialNumber( ), 7 );
			boolean wirelessSerialSaysMatch = curDn != null && curWsn.getWirelessDcSerialNumber( ).equals( curDn.getSerialNumber( ) );
			boolean curWsnMustBeIgnored = curDn != null && curDn.getSerialNumber( ).equals( diffuserSerialToIgnore );
			if( curDn != null && curWsnMustBeIgnored && wirelessSerialSaysMatch ) {
				nodeWithZone.ignore = true;
			}
		}
		
		return wirelessWsns;
	}
	
	/**
	 * A group whose wallstat serial equals the ignore serial is skipped. With onlyUngrouped, only
	 * groups that report isUngroupedFromWirelessWallstat are returned. Otherwise a group is
	 * returned when it has no wallstat, is ungrouped, or its wallstat is wireless.
	 */
	public ArrayList<NodeWithZone> getAllDiffusersAvailableForWirelessGrouping( boolean onlyUngrouped, int channelNumber, String wirelessWallstatNodeSerialToIgnore ) {
		int wallstatTypeCode = 7;
		Vector<DiffuserNodeGroup> diffuserNodegroups = getDiffuserNodegroups( channelNumber );
		ArrayList<NodeWithZone> dns = new ArrayList<>( );
		for( DiffuserNodeGroup dng : diffuserNodegroups ) {
			WallStatNode curWsn = dng.gextWallStatNode( );
			
			boolean goOn = true;
			if( curWsn != null && curWsn.getSerialNumber( ).equals( wirelessWallstatNodeSerialToIgnore ) ) {
				goOn = false;
			}
			if( goOn ) {
				// Because && binds tighter than ||, the last clause reads as not onlyUngrouped and
				// a wireless wallstat.
				if( curWsn == null || dng.isUngroupedFromWirelessWallstat( ) || ! onlyUngrouped && curWsn != null && curWsn.isWirelessDevice( ) ) {
					Zone zone = getZoneFromNode( dng.getUniqueNode( ) );
					int zoneNumber = zone != null ? zone.getZoneId( ) : 0;
					NodeWithZone nwz = new NodeWithZone( dng.gextDiffuserNode( ), zoneNumber );
					if( onlyUngrouped ) {
						if( dng.isUngroupedFromWirelessWallstat( ) ) {
							dns.add( nwz );
						}
					} else {
						dns.add( nwz );
					}
				}
			}
		}

		return dns;
	}
	
}
