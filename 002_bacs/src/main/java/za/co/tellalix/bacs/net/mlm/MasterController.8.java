package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.tools.Worker;

/**
 * Alphabetical ordering sets the element order when marshalling. The channels array is written
 * inside one "channels" element, with one "channel" element per entry.
 */
@XmlRootElement
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class MasterController extends Worker implements Channel.ChannelUpdateEventListener, Channel.ChannelRequestEventListener, McCommsManager.McCommsUpdateEventListener, ConnectionStateListener
{
	@XmlElementWrapper(name = "channels")
	@XmlElement(name = "channel")
	public Channel channels[];
	private ArrayList<ResetEntry> resetEntries;
	
	//methods to sort type
	public HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortAccordingToChannelAndHostId(ArrayList<Node>nodes)
	{
		HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortedList=new HashMap<Integer, HashMap<Integer,ArrayList<Node>>>();//key is channel level
		//each element will be a hash map
		//key in that hash map will be host id
		//value will be a list of nodes 
		for (Node node : nodes) 
		{
			int channeId=node.getChannelNumber();
			int hostId=node.getHostId();
			// A list is created the first time a channel or host is seen, so every list in the
			// result holds at least one node, in input order. Empty input gives an empty map.
			if(!sortedList.containsKey(channeId))
				sortedList.put(channeId ,new HashMap<Integer,ArrayList<Node>>() );
			
			HashMap<Integer,ArrayList<Node>> channelLevel = sortedList.get(channeId);
			
			if(!channelLevel.containsKey(hostId))
				channelLevel.put(hostId,new ArrayList<Node>());
			
			ArrayList<Node> toAdd = channelLevel.get(hostId);
			toAdd.add(node);
		}	
		
		
		return sortedList;
	}
	
	/**
	 * Copies the element references into a new list in iteration order; the vector itself is left
	 * unchanged.
	 */
	public static <T> ArrayList<T> convertVectorToArrayList(Vector<T>vec)
	{
		ArrayList<T> list= new ArrayList<T>();
		
		for (T t : vec)
			list.add(t);
		
		return list;
	}
	
	/**
	 * Counts by the type of each node's host, not by the node's own type.
	 */
	private static int getHostGroupTypeNodeCount(ArrayList<Node>nodes,NodeType.NodeTypes hostType)
	{
		int counter=0;
		
		for (Node node : nodes) 
		{
			if(node.getHostNodeType()==hostType)
				counter++;
		}
		
		return counter;
	}
	
	/**
	 * Filters by the node's own type and keeps the input order.
	 */
	private static ArrayList<Node>getNode(ArrayList<Node>nodes,NodeType.NodeTypes type)
	{
		ArrayList<Node>toReturn= new ArrayList<Node>();
		
		for (Node node : nodes)
			if(node.getNodeType() ==type)
				toReturn.add(node);
		
		return toReturn;
	}
	
	//sorts a list of nodes according to types
	private static ArrayList<NodeWithXYIndexes>sortHostIdNodesAccordingToTypes(ArrayList<Node>hostNodes)
	{
		ArrayList<NodeWithXYIndexes>toReturn =new ArrayList<NodeWithXYIndexes>();
		int currentIndex=0;
		
		NodeType.NodeTypes types[] =NodeType.NodeTypes.values();
		for (int i = 0; i < types.length; i++) 
		{
			NodeType.NodeTypes type = types[i];
			if(type ==NodeType.NodeTypes.Undefined)
				continue;
			
			ArrayList<Node> nodeOfType = getNode(hostNodes, type);
			if(nodeOfType.size()>0)
				for (Node node : nodeOfType) 
				{
					// The y index stays -1 here; the caller sets it to the host's row.
					toReturn.add(new NodeWithXYIndexes(node, currentIndex, -1));
					currentIndex++;
					
					if((node) instanceof FanCoilNode) {
						int jj = 4;
						jj++;
					}
					
					//nodes hosted by a fan coil take up an extra index
					if(node.getHostNodeType()==NodeType.NodeTypes.FanCoil)
						currentIndex++;
				}
		}
		
		
		return toReturn;
	}
	
	/**
	 * Gives each node an x index within its host and a y index per host row. Channels are scanned
	 * from 0 to channels.length-1 and host ids from 0 to 15, so nodes outside those ranges are
	 * left out. Only hosts that have nodes take a row: nodes on channel 0 host 3 and on channel 1
	 * host 0 get rows 0 and 1.
	 */
	public ArrayList<NodeWithXYIndexes>buildFlatNetworkXYIndexes()
	{
		ArrayList<NodeWithXYIndexes>networkNodes =new ArrayList<NodeWithXYIndexes>();
		HashMap<Integer,HashMap<Integer,ArrayList<Node>>> sortedAccordingToChannelLevel= sortAccordingToChannelAndHostId(convertVectorToArrayList(getAllNodes()));
		
		int y_index_counter=0;
		// channels must be set before this is called, since its length bounds the scan.
		for (int i = 0; i < channels.length; i++) 
			if(sortedAccordingToChannelLevel.containsKey(i))
			{
				HashMap<Integer, ArrayList<Node>> channelNodes = sortedAccordingToChannelLevel.get(i);
				
				//each host (channel and host id) gets its own row index
				
				for (int j = 0; j < 16; j++) 
				{
					if(channelNodes.containsKey(j))
					{
						ArrayList<Node>hostNodes=channelNodes.get(j);

						for (NodeWithXYIndexes nodeCord : sortHostIdNodesAccordingToTypes(hostNodes))
						{
							nodeCord.yIndex=y_index_counter;											
							networkNodes.add(nodeCord); 
						}
							
						y_index_counter++;
					}
				}
			}
			
		return networkNodes;		
	}
	
	
	
	
	/**
	 * resetEntries may still be null here. Clearing keeps the same list object.
	 */
	public void clearResetEntries()
	{
		if(resetEntries!=null)
			resetEntries.clear();
	}
	
	
	/**
	 * Returns "unknown" when the channel is missing, or when it has no node at that host id and
	 * index.
	 */
	public String getNodeSerial(int channelLevel,int hostId,int nodeIndex)
	{
		Channel cha=getChannel(channelLevel);
		if(cha!=null)
		{
			Node node=cha.getNode(hostId, nodeIndex);
			
			if(node!=null)
				return node.getSerialNumber();
		}
		
		return "unknown";
	}
	
	/**
	 * Builds one column whose first four cells are the header rows; the caller appends the data
	 * cells. The column is returned even when createSection is false, so it can still be filled
	 * without ever reaching allColumns.
	 */
	private ArrayList<Object> createHeaderColumnSection(boolean createSection , ArrayList<ArrayList<Object>>allColumns,String visualTitle,String BacnetIndexText ,String subTitle,String type)
	{
		ArrayList<Object>headerSection=new ArrayList<Object>();
		headerSection.add(visualTitle);
		headerSection.add(BacnetIndexText);
		headerSection.add(subTitle);
		headerSection.add(type);
		
		
		if(createSection)
			allColumns.add(headerSection);
		
		return headerSection;
	}
	
	private ArrayList<Object> createHeaderColumnSection(ArrayList<ArrayList<Object>>allColumns,String visualTitle,String BacnetIndexText ,String subTitle,String type)
	{
		return createHeaderColumnSection(true, allColumns, visualTitle, BacnetIndexText, subTitle, type);
	}	
	
	public ArrayList<ArrayList<Object>> buildBacnetData(boolean showOnlyExisting,boolean insertValues,String flowunit) 
	{	
		final String N_A="N/A";
		final String CO2_unit="ppm";
		
		ArrayList<ArrayList<Object>>dateCol= new ArrayList<ArrayList<Object>>();
		

		//create title sections
		ArrayList<Object>zone_col=createHeaderColumnSection(dateCol,"","","","Zone");
		// In this table the first three header rows carry the label that applies to Diffuser, PCD
		// and FanCoil hosts, in that order, and the fourth names the cell type. The other headers
		// follow the same layout.
		ArrayList<Object>dev_col=createHeaderColumnSection(dateCol,"Diffuser","PCD","FanCoil","Type");
		ArrayList<Object>seria_col=createHeaderColumnSection(dateCol,"","","","Serial");

		ArrayList<Object>name_col=createHeaderColumnSection(dateCol,"","","","Name");

		
		
		
		ArrayList<Object>room_temp_col=createHeaderColumnSection(dateCol,"Room Temp",N_A,"Room Temp","AV");
		// Value columns are always built and filled, but they join the output only when
		// insertValues is set. With it false the table holds only the point index columns.
		ArrayList<Object>room_temp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>water_temp_col=createHeaderColumnSection(dateCol,"Supply Temp",N_A,"Water Temp","AV"); 
		ArrayList<Object>water_temp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");	
		
		ArrayList<Object>disk_pos_col=createHeaderColumnSection(dateCol,"Disk pos","Damper Pos","Fan Speed","AV"); 
		ArrayList<Object>disk_pos_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>heat_pos_col=createHeaderColumnSection(dateCol,"Heat",N_A,"Heat","AV"); 
		ArrayList<Object>heat_pos_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>disk_min_col=createHeaderColumnSection(dateCol,"Disk Min","Damper Min","Cold Valve","AV");
		ArrayList<Object>disk_min_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>disk_max_col=createHeaderColumnSection(dateCol,"Disk Max","Damper Max","Hot Valve","AV");
		ArrayList<Object>disk_max_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>heat_max_col=createHeaderColumnSection(dateCol,"Heat Max",N_A,N_A,"AV");
		ArrayList<Object>heat_max_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>wall_stat_co2_col=createHeaderColumnSection(dateCol,"Room CO2/RHT",N_A,N_A,"AV");
		ArrayList<Object>wall_stat_co2_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>co2_setpoiint_col=createHeaderColumnSection(dateCol,"Setpoint","Setpoint","Setpoint","AO");
		ArrayList<Object>co2_setpoiint_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>co2_high_sp_col=createHeaderColumnSection(dateCol,"CO2/RHT SP",N_A,N_A,"AO");
		ArrayList<Object>co2_high_sp_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>mode_col=createHeaderColumnSection(dateCol,"Mode","Mode","Mode","MSI");
		ArrayList<Object>mode_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>VAV_on_col=createHeaderColumnSection(dateCol,"Occupancy",N_A,"Occupancy","MSI");
		ArrayList<Object>VAV_on_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>rf_status_col=createHeaderColumnSection(dateCol,"RF Status",N_A,N_A,"MSI");
		ArrayList<Object>rf_status_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>control_override_col=createHeaderColumnSection(dateCol,"Control Override","Control Override","Control Override","MSO");
		ArrayList<Object>control_override_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>occupacny_override_col=createHeaderColumnSection(dateCol,"Occupancy Override",N_A,"Occupancy Override","MSO");
		ArrayList<Object>occupacny_override_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		
		ArrayList<Object>pressure_input_col=createHeaderColumnSection(dateCol,"Pressure","Pressure",N_A,"AI");
		ArrayList<Object>pressure_input_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		ArrayList<Object>flow_input_col=createHeaderColumnSection(dateCol,"Flow",N_A,N_A,"AI");
		ArrayList<Object>flow_input_value_col=createHeaderColumnSection(insertValues,dateCol,"","","","Value");
		
		// Zones run from 1 to 60. With showOnlyExisting set, a zone for which getZone returns null
		// gets no row at all. Otherwise it gets a row of "-" cells from the default branch.
		for(int i=1;i<61;i++)
		{
			Zone z=getZone(i);
			
			Node mmasterHostNode=z!=null?z.gextMasterHostNode():null;
			boolean condition=false;
			
			if(showOnlyExisting)
			{
				if(z!=null)
					condition=true;
				else
					condition=false;
			}
			
			else
				condition=true;
			
			if (condition) {
				
				zone_col.add(i);
				dev_col.add(mmasterHostNode != null ? mmasterHostNode.getHostNodeType() : "-");
				seria_col.add(mmasterHostNode != null ? mmasterHostNode
						.getSerialNumber() : "-");
				
				if(i==14) {
					int j=5 ;j++;
				}
				
				name_col.add(mmasterHostNode != null ? mmasterHostNode
						.getFullDeviceName() : "-");
				//point numbers follow the order in which the columns are filled
				int pointNumber=1;
				
				// A missing host maps to Undefined and so falls to the default branch. In the
				// other branches the host is non-null, which means z is non-null there as well.
				NodeType.NodeTypes hpstHpe=mmasterHostNode!=null?mmasterHostNode.getHostNodeType():NodeType.NodeTypes.Undefined;
				
				// Every branch must add exactly one cell to each of the 17 point columns, and to
				// each matching value column, or the later rows no longer line up with the zone
				// column. Within one zone the point number runs from 1 to 17.
				switch (hpstHpe) {
				
				case Diffuser:
					DiffuserNode dif= (DiffuserNode)z.gextMasterHostNode();
					TempNode masterTemp= (TempNode)z.gextMasterTempMeasureNode();
					TempNode masterTempSP= (TempNode)z.gextMasterTempSepointNode();
					TempNode coSensor= (TempNode)z.gextMasterTempChangeOverMeasureNode();
					TempNode masterOverride=z.gextMasterOverrideNode();
					WallStatNode wallStat=z.gextWallsatNode();
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add(masterTemp!=null?masterTemp.getMeasurementWithUnit():"-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add(coSensor!=null?coSensor.getTempCOWithUnit():"-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(dif!=null?dif.getMotorPosAbsolute()+"%":"-");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add(dif!=null?dif.getHeatOut()+"%":"-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(dif!=null?dif.getMotorMin()+"%":"-");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(dif!=null?dif.getMotorMax()+"%":"-");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add(dif!=null?dif.getHeatMax():"-");
					
					// Both cells stay "-" when the zone has no wall stat. In RHT mode the value
					// and the high setpoint are shown in percent; every other mode shows CO2 in
					// ppm.
					String wallSatValue="-",wallSatSP="-";
					if(wallStat!=null)
						switch (wallStat.getCo2RhtOverrideMode()) {							
						case RHT:wallSatValue=wallStat.getRhtValue()+"%";
									wallSatSP=wallStat.getRhtSetpointHighFromSdo()+"%";					
							break;
						default:wallSatValue=wallStat.getCO2Value()+CO2_unit;
									wallSatSP=wallStat.getCO2SetpointHighFromPdo()+CO2_unit;
							break;
						}
						
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add(wallSatValue);
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(masterTempSP!=null?masterTempSP.getSetpoint()+masterTempSP.getMeasurementUnit():"-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));	
					co2_high_sp_value_col.add(wallSatSP);
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));	
					mode_value_col.add(dif!=null?dif.getMode():"-");
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add(masterOverride!=null?masterOverride.getOccupancyState():"-");
					
					String mstWallStatRF_status="-";
					
					// RF status is shown only when the zone's temperature measuring node is a
					// wireless wall stat; otherwise the cell stays "-".
					if(masterTemp instanceof WallStatNode && masterTemp.isWirelessDevice())
						mstWallStatRF_status=((WallStatNode) masterTemp).getRfStatus()+"";
	
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add(mstWallStatRF_status);
					
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));										
					control_override_value_col.add(masterOverride!=null?masterOverride.getControlOverrideMode():"-");
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add(masterOverride!=null?masterOverride.getOccupancyMode():"-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add(dif!=null?dif.getPressure() + "Pa": "-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add(dif != null ? dif.getFlow() + flowunit: "-");
					
					break;

				case PCD:
					PcdNode pcd= (PcdNode)z.gextMasterHostNode();
									
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add("-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add("-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(pcd.getMotorPos() + "%");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add("-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(pcd.getMotorMin() + "%");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(pcd.getMotorMax() + "%");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(pcd.getSetpoint() + pcd.getMeasurementUnit());
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add(pcd.getMode());
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add("-");
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));						
					control_override_value_col.add(pcd.getControlOverrideMode());
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add("-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add(pcd.getPressureFromPdo2()+"Pa");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					
					break;
					
				case FanCoil:
					FanCoilNode fancoil= (FanCoilNode)z.gextMasterHostNode();
					FanCoilWallStatNode fcSubStat= (FanCoilWallStatNode)z.gextMasterTempMeasureNode();
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add(fcSubStat!=null?fcSubStat.getMeasurementWithUnit():"-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add(fancoil.getChangeOverCold()+fancoil.getMeasurementUnit());
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add(fancoil.getFanSpeedPerc()+"%");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					// The heater has no level here, only on or off, shown as 100% or 0%.
					heat_pos_value_col.add(fancoil.isHeaterOn()?"100%":"0%");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add(fancoil.getColdValvePerc()+"%");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add(fancoil.getHotValvePerc()+"%");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add(fcSubStat!=null?fcSubStat.getSetpoint() + fcSubStat.getMeasurementUnit():"-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add(fancoil.getMode());
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add(fancoil.getOccupancyState());
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					control_override_value_col.add(fancoil.getCurrentControlMode());
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add(fancoil.getOccupancyMode());

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add("-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					break;
					
				default:
					
					room_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					room_temp_value_col.add("-");
					
					water_temp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					water_temp_value_col.add("-");
					
					disk_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_pos_value_col.add("-");
					
					heat_pos_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_pos_value_col.add("-");
					
					disk_min_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_min_value_col.add("-");
				
					disk_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					disk_max_value_col.add("-");
					
					heat_max_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					heat_max_value_col.add("-");
					
					co2_high_sp_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					co2_high_sp_value_col.add("-");
					
					co2_setpoiint_col.add(McuData.getBacnetPointIndex(pointNumber++, i));															
					co2_setpoiint_value_col.add("-");
					
					wall_stat_co2_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					wall_stat_co2_value_col.add("-");
					
					mode_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					mode_value_col.add("-");
					
				
					VAV_on_col.add(McuData.getBacnetPointIndex(pointNumber++, i));																														
					VAV_on_value_col.add("-");
					
					rf_status_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					rf_status_value_col.add("-");
					
					control_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					control_override_value_col.add("-");
					
					occupacny_override_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					occupacny_override_value_col.add("-");

					pressure_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					pressure_input_value_col.add("-");

					flow_input_col.add(McuData.getBacnetPointIndex(pointNumber++, i));
					flow_input_value_col.add("-");
					break;
				}					
			}	
		}
		
		final String global_title="Global Points";
		final String group_temp="Room Temp Avg";
		final String setpoint_global="Setpoint Global";
		final String control_override_global="Control override Global";
		final String occupacny_override_global="Occupancy override Global";
		final String give_disk_avg="Disk Avg";
			
		final String	Instance="Instance";

		// Zone, type and serial columns each get ten more cells (4+1+5, 3+1+1+5, 4+1+5), so
		// "Name", "Type" and "Instance" share one row, with the "Global Points" title one row
		// above in the type column. The five global points follow, one per row. The point columns
		// get no footer and end shorter.
		for(int i=0;i<4;i++)
			zone_col.add("");
		
		zone_col.add("Name");	
		zone_col.add(give_disk_avg);
		zone_col.add(group_temp);
		zone_col.add(setpoint_global);
		zone_col.add(control_override_global);
		zone_col.add(occupacny_override_global);
	
		for(int i=0;i<3;i++)
			dev_col.add("");
			
		dev_col.add(global_title);
		
		dev_col.add("Type");	
		dev_col.add("AI");
		dev_col.add("AI");
		dev_col.add("AO");
		dev_col.add("MSO");
		dev_col.add("MSO");		
		
		
		for(int i=0;i<4;i++)
			seria_col.add("");
		
		seria_col.add(Instance);
		seria_col.add("120");	
		seria_col.add("121");
		seria_col.add("60");
		seria_col.add("120");
		seria_col.add("121");
		
		return dateCol;
	}

}
