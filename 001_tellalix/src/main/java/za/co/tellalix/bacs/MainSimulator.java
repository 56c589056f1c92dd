/*
 * Simulates a field network of nodes behind a TCP port: four channels of fifteen slots per node
 * kind (interface, wall station, analog, flow) are held in static arrays and answer incoming micro
 * messages. main reads the port and an optional snapshot path, builds the optional Swing frame and
 * then the simulator, whose constructor starts the simulatorMain thread and fills every slot with
 * default nodes. The receiver hands messages to messageEvent, which queues them; run takes them
 * one at a time and also rebuilds the connector and restarts the PDO worker whenever the link is
 * gone. processMessage pauses and resumes PDO channels around reset and sync commands, and
 * processSdo answers SDO requests from the node arrays. Loading a snapshot refills the same arrays
 * through initNodes(NetworkSerialized), and the static getters expose them to other code.
 */
package za.co.tellalix.bacs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import za.co.tellalix.bacs.gui.sim.SimulatorFrame;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.event.ConnectionStateEvent;
import za.co.tellalix.bacs.net.event.ConnectionStateListener;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.serializable.AnalogNodeSerialized;
import za.co.tellalix.bacs.net.serializable.FlowNodeSerialized;
import za.co.tellalix.bacs.net.serializable.InterfaceNodeSerialized;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.net.serializable.WallStatNodeSerialized;
import za.co.tellalix.bacs.net.sim.AnalogNodeSim;
import za.co.tellalix.bacs.net.sim.FlowNodeSim;
import za.co.tellalix.bacs.net.sim.InterfaceNodeSim;
import za.co.tellalix.bacs.net.sim.SimNode;
import za.co.tellalix.bacs.net.sim.SimulatorPdoData;
import za.co.tellalix.bacs.net.sim.SimulatorTcpIpConnector;
import za.co.tellalix.bacs.net.sim.WallstatNodeSim;
import za.co.tellalix.bacs.util.DevLog;

/**
 * The node arrays, connector, frame and PDO worker are static, so every instance shares them; the
 * instance part is the queue, the sync flag and the thread that drives the connection.
 */
public class MainSimulator implements MessageEventListener, ConnectionStateListener, Runnable {
	private Thread gThisThread;
	private String simip;
	/**
	 * Indexed [channel 0..3][node id minus one, 0..14]; a null slot means no node of this kind at
	 * that address, and SDO requests to it get no node response.
	 */
	private static InterfaceNodeSim[][] simInterfNodes;
	private static WallstatNodeSim[][] simWallNodes;
	private static FlowNodeSim[][] simFlowNodes;
	private static AnalogNodeSim[][] simAnalogNodes;
	private static ServerSocket simSocket;
	/**
	 * Null before the first connection and again after a link is lost; run() builds a new one on
	 * its next pass.
	 */
	private static SimulatorTcpIpConnector simConn = null;
	private static JFrame simFrame;
	/**
	 * Holds up to 1000 received messages between messageEvent on the receiver side and run() on
	 * the simulator thread.
	 */
	private ArrayBlockingQueue<BacsMessage> gMessageQueue;
	/**
	 * Set by a type-15 message whose first data byte is 0x04, cleared by one with 0x03 or by a
	 * reset.
	 */
	private boolean bsyncing =false;
	public static SimulatorPdoData gPdoDataWorker;
	/**
	 * Listening TCP port, replaced by the first command-line argument.
	 */
	private static int port = 5000;
	/**
	 * Empty means no snapshot is loaded at startup.
	 */
	private static String snapshotFilePath = "";
	/**
	 * Cleared whenever any argument is given, so a run with a port is headless.
	 */
	private static boolean bShowFrame = true;

	public MainSimulator() {
		try {
			// Only stored; a lookup failure leaves simip null and construction continues.
			simip = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		// simFrame must already have been built by main when this flag is true, since pack() is
		// called on it here.
		if (bShowFrame) {
			simFrame.pack();
			simFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			simFrame.setVisible(true);
		}
		// Start up thread
		gThisThread = new Thread(this);
		// run() keeps looping only while the current thread is the one stored here.
		gThisThread.setName("simulatorMain");
		gThisThread.start();
		gMessageQueue = new ArrayBlockingQueue<BacsMessage>(1000);
		// Built with simConn as it is at this point; run() stops and restarts it with each new
		// connector.
		gPdoDataWorker = new SimulatorPdoData(simConn);
		// createNodes must come first because initNodes writes into the arrays it allocates.
		createNodes();
		initNodes();
	}

	/**
	 * Allocates fresh 4x15 arrays, dropping every node held before; all other methods index these
	 * arrays with those bounds.
	 */
	public static void createNodes() {
		simInterfNodes = new InterfaceNodeSim[4][15];
		simAnalogNodes = new AnalogNodeSim[4][15];
		simWallNodes = new WallstatNodeSim[4][15];
		simFlowNodes = new FlowNodeSim[4][15];
	}

	/**
	 * Nulls each slot without reallocating, so createNodes must already have run.
	 */
	public static void clearNodes() {
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				simInterfNodes[ch][id] = null;
				simWallNodes[ch][id] = null;
				simAnalogNodes[ch][id] = null;
				simFlowNodes[ch][id] = null;
			}
		}
	}

	/**
	 * Slots left empty by a snapshot are skipped.
	 */
	public static void initMotordriveDefaults() {
	
		// Motor positions count up from 11 per present interface node and wrap back to 11 after
		// 70, so a full 60-slot network gets 60 distinct positions; goto, min and max are the same
		// for each node.
		int motorGoto = 0 ;
		int motorPos = 11 ;
		int motorMin =  10; 
		int motorMax = 100;
		
		double temp_t = 14.1;
		double tempCO_t = 14.1;
		// One counter runs through both temperature loops and grows by 0.1 per slot even when the
		// slot is empty, so a value depends only on the address: ch 0 id 0 wall gets 14.1, its
		// analog node 14.2, the id 1 wall 14.3. After the first loop's 120 steps the control-air
		// loop starts at about 26.1.
		double temp_CO_t = 14.1;
	
		// Setpoint 1 likewise alternates wall then analog in 0.1 steps from 14.1; setpoint 2 is 0
		// for each node.
		double setpoint1_t = 14.1;
		double setpoint2_t = 0 ;
		
		
		
		//interface nodes
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				//motor
				if (simInterfNodes[ch][id] == null) continue;
				simInterfNodes[ch][id].setMotorPos(motorPos);
				if (++motorPos>70) motorPos = 11;
				simInterfNodes[ch][id].setMotorGoto(motorGoto);
				simInterfNodes[ch][id].setMotorMin(motorMin);
				simInterfNodes[ch][id].setMotorMax(motorMax);
			}
		}
		
		//temperatures
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				if (simWallNodes[ch][id] != null) simWallNodes[ch][id].setTemp(temp_CO_t);
				temp_CO_t += 0.1;
				if (simAnalogNodes[ch][id] != null) simAnalogNodes[ch][id].setTemp(temp_CO_t);
				temp_CO_t += 0.1;
				
				
			}
		}
		
		//control air temperatures
		
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				if (simWallNodes[ch][id] != null) simWallNodes[ch][id].setTempCO(temp_CO_t);
				temp_CO_t += 0.1;
				if (simAnalogNodes[ch][id] != null) simAnalogNodes[ch][id].setTempCO(temp_CO_t);
				temp_CO_t += 0.1;
			
			}
		}
		
		//setpoints
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				if (simWallNodes[ch][id] != null) simWallNodes[ch][id].setSetpoint1(setpoint1_t);
				setpoint1_t += 0.1;
				if (simWallNodes[ch][id] != null) simWallNodes[ch][id].setSetpoint2(setpoint2_t);
				if (simAnalogNodes[ch][id] != null) simAnalogNodes[ch][id].setSetpoint1(setpoint1_t);
				setpoint1_t += 0.1;
				if (simAnalogNodes[ch][id] != null) simAnalogNodes[ch][id].setSetpoint2(setpoint2_t);
			
			}
		}
	}
	
	/**
	 * Gives each field of each node a value that differs from its neighbours: every counter starts
	 * at its own number and steps by one per slot, wrapping at its limit. Each slot of all four
	 * arrays is dereferenced, so every slot must be filled as initNodes() does; an empty slot left
	 * by a snapshot throws NullPointerException.
	 */
	public void makeNodesUnique() {
		
		int motorGoto = 0 ;
		int motorPos = 1 ;
		int motorMin =  2; 
		int motorMax = 3;
		int gHeatMode = 4;
		int gHeatMax = 5;
		int gOverCurrent = 6;
		int gMotorMode = 7;
		int gStatus = 8;
		int gHeatOut = 9;
		int gCommand = 10;
		int gDiffuserType = -1;
		int gMotorTravelLimit = 11;
		int gGain = 12;
		int gResetRate = 13;
		int gNeckSize = 14;
		int gDeadBand = 15;
		int gHeatCutOff = 16;
		int gOccupanceCount_i = 17;
		int gOccupanceCount_w = 18;
		int gFlow_a = 19;
		int gFlowMin_a = 20;
		int gFlowMax_a = 21;
		int gFlowId_a = 22;
		double gTempCompOffset = 23;
		int gFlow_f = 24;
		int gNeckSize_f = 25;
		double gFlowTemp_f = 26;
		int gPressure_f = 27;
		int gCommand_f = 28;
		int gFlowId_f = 29;

//wall station
		int command_t = 30;
		double temp_t = 31;
		double tempCO_t = 32;
		double setpoint1_t = 33;
		double setpoint2_t = 0;
		double setpointmin_t = 0;
		double setpointmax_t = 20;
		
		double gSensorOffset_t = 37;
		
		//interface nodes
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				//motor
				simInterfNodes[ch][id].setMotorGoto(motorGoto);
				if (++motorGoto>100) motorGoto = 0;
				simInterfNodes[ch][id].setMotorPos(motorPos);
				if (++motorPos>100) motorPos = 0;
				simInterfNodes[ch][id].setMotorMin(motorMin);
				if (++motorMin>100) motorMin = 0;
				simInterfNodes[ch][id].setMotorMax(motorMax);
				if (++motorMax>100) motorMax = 0;
				simInterfNodes[ch][id].setHeatMode(gHeatMode);
				if (++gHeatMode>100) gHeatMode = 0;
				simInterfNodes[ch][id].setHeatMax(gHeatMax);
				if (++gHeatMax>100) gHeatMax = 0;
				simInterfNodes[ch][id].setOverCurrent(gOverCurrent);
				if (++gOverCurrent>100) gOverCurrent = 0;
				simInterfNodes[ch][id].setMotorMode(gMotorMode);
				if (++gMotorMode>100) gMotorMode = 0;
				simInterfNodes[ch][id].setStatus(gStatus);
				if (++gStatus>100) gStatus = 0;
				simInterfNodes[ch][id].setHeatOut(gHeatOut);
				if (++gHeatOut>100) gHeatOut = 0;
				simInterfNodes[ch][id].setCommand(gCommand);
				if (++gCommand>100) gCommand = 0;
				simInterfNodes[ch][id].setDiffuserType(gDiffuserType);
				// Starting from -1, this cycles -1, 0, ..., 4 and then jumps to -2, so values span
				// -2 to 4.
				if (++gDiffuserType>4) gDiffuserType = -2;
				simInterfNodes[ch][id].setMotorTravelLimit(gMotorTravelLimit);
				if (++gMotorTravelLimit>100) gMotorTravelLimit = 0;
				simInterfNodes[ch][id].setGain(gGain);
				if (++gGain>100) gGain = 0;
				simInterfNodes[ch][id].setResetRate(gResetRate);
				if (++gResetRate>100) gResetRate = 0;
				simInterfNodes[ch][id].setNeckSize(gNeckSize);
				// Slot 0 gets 14, then 15 exceeds 6 so slot 1 gets 0, and later slots cycle
				// through 0 to 6.
				if (++gNeckSize>6) gNeckSize = 0;
				simInterfNodes[ch][id].setDeadBand(gDeadBand);
				if (++gDeadBand>100) gDeadBand = 0;
				simInterfNodes[ch][id].setHeatCutOff(gHeatCutOff);
				if (++gHeatCutOff>100) gHeatCutOff = 0;

				simInterfNodes[ch][id].setOccupancyCount(gOccupanceCount_i);
				if (++gOccupanceCount_i>100) gOccupanceCount_i = 0;
				simWallNodes[ch][id].setOccupancyCount(gOccupanceCount_w);
				if (++gOccupanceCount_w>100) gOccupanceCount_w = 0;
				
				// command_t, temp_t, tempCO_t, the setpoints and the sensor offset are shared by
				// the wall and analog node of a slot, so the pair takes consecutive values, e.g.
				// command 30 for the ch 0 id 0 wall node and 31 for its analog node.
				simWallNodes[ch][id].setCommand(command_t);
				if (++command_t>100) command_t = 0;
				
				simWallNodes[ch][id].setTemp(temp_t);
				temp_t += 1;
				// The wall limit and the analog limit act on the same counter: wall 31, analog 32,
				// wall 33, analog 34, wall 35, then 36 exceeds 35 so the next analog node gets 0.
				if (temp_t>35) temp_t = 0;
				
				simWallNodes[ch][id].setTempCO(tempCO_t);
				tempCO_t += 1;
				if (tempCO_t>35) tempCO_t = 0;
				
				simWallNodes[ch][id].setSetpoint1(setpoint1_t);
				setpoint1_t += 1;
				if (setpoint1_t>35) setpoint1_t = 0;
				simWallNodes[ch][id].setSetpoint2(setpoint2_t);
				setpoint2_t += 1;
				if (setpoint2_t>5) setpoint2_t = 0;

				simWallNodes[ch][id].setSetpointMin(setpointmin_t);
				setpointmin_t += 1;
				if (setpointmin_t>5) setpointmin_t = 0;

				simWallNodes[ch][id].setSetpointMax(setpointmax_t);
				setpointmax_t += 1;
				// Unlike the other counters this one falls back to 20, not 0, when a wall station
				// pushes it past 35.
				if (setpointmax_t>35) setpointmax_t = 20;

				simWallNodes[ch][id].setSensorOffset(gSensorOffset_t);
				gSensorOffset_t += 1;
				if (gSensorOffset_t>10) gSensorOffset_t = 0;


				simAnalogNodes[ch][id].setFlow(gFlow_a);
				if (++gFlow_a>100) gFlow_a = 0;
				simAnalogNodes[ch][id].setFlowMin(gFlowMin_a);
				if (++gFlowMin_a>100) gFlowMin_a = 0;
				simAnalogNodes[ch][id].setFlowMax(gFlowMax_a);
				if (++gFlowMax_a>100) gFlowMax_a = 0;
				simAnalogNodes[ch][id].setFlowId(gFlowId_a);
				if (++gFlowId_a>100) gFlowId_a = 0;

				simAnalogNodes[ch][id].setTempCompOffset(gTempCompOffset);
				gTempCompOffset += 1;
				if (gTempCompOffset>100) gTempCompOffset = 0;


				simAnalogNodes[ch][id].setCommand(command_t);
				if (++command_t>100) command_t = 0;
				
				simAnalogNodes[ch][id].setTemp(temp_t);
				temp_t += 1;
				if (temp_t>100) temp_t = 0;
				
				simAnalogNodes[ch][id].setTempCO(tempCO_t);
				tempCO_t += 1;
				if (tempCO_t>100) tempCO_t = 0;
				
				simAnalogNodes[ch][id].setSetpoint1(setpoint1_t);
				setpoint1_t += 1;
				if (setpoint1_t>100) setpoint1_t = 0;
				simAnalogNodes[ch][id].setSetpoint2(setpoint2_t);
				setpoint2_t += 1;
				if (setpoint2_t>100) setpoint2_t = 0;

				simAnalogNodes[ch][id].setSetpointMin(setpointmin_t);
				setpointmin_t += 1;
				if (setpointmin_t>100) setpointmin_t = 0;

				simAnalogNodes[ch][id].setSetpointMax(setpointmax_t);
				setpointmax_t += 1;
				if (setpointmax_t>100) setpointmax_t = 0;

				simAnalogNodes[ch][id].setSensorOffset(gSensorOffset_t);
				gSensorOffset_t += 1;
				if (gSensorOffset_t>100) gSensorOffset_t = 0;

				
				
				simFlowNodes[ch][id].setFlow(gFlow_f);
				if (++gFlow_f>100) gFlow_f = 0;
				simFlowNodes[ch][id].setNeckSize(gNeckSize_f);
				if (++gNeckSize_f>100) gNeckSize_f = 0;
				simFlowNodes[ch][id].setFlowTemp(gFlowTemp_f);
				gFlowTemp_f += 1;
				if (gFlowTemp_f>100) gFlowTemp_f = 0;
				simFlowNodes[ch][id].setPressure(gPressure_f);
				if (++gPressure_f>100) gPressure_f = 0;
				simFlowNodes[ch][id].setCommand(gCommand_f);
				if (++gCommand_f>100) gCommand_f = 0;
				simFlowNodes[ch][id].setFlowId(gFlowId_f);
				if (++gFlowId_f>100) gFlowId_f = 0;
				
			}
		}
	}
	
	/**
	 * Builds a default node of each kind in all 60 slots; each constructor gets 8 bytes of
	 * identity data, bytes 0-3 taken from a serial string and bytes 4-7 from a product string.
	 */
	public void initNodes() {
		for (int ch =0;ch<4;ch++){
			for (int id=0;id<15;id++){
				// Node ids are 1-based; the array index stays 0-based.
				int id_1 = id+1;
				Channel c = new Channel(ch);
				int[] data= new int[8];
				String sid = ""+id_1;
				String serial = "2711";
				// Pads the id to three digits, 1 becoming 001 and 15 becoming 015; ids never
				// exceed 15, so two zeros or one suffice.
				if (sid.length() == 1) {
					sid = "00"+sid;
				}else{
					sid = "0"+sid;
				}
				// Prefix, channel digit and padded id give eight digits, e.g. channel 2, id 1
				// gives 27112001.
				serial = serial + ch + sid;
				int j;
				for (j = 0;j<4;j++){
					// Each digit pair is parsed as hex, so 27112001 yields bytes 0x27, 0x11, 0x20,
					// 0x01 and the decimal digits read unchanged in a hex dump.
					data[j]=Integer.parseInt(serial.substring(j*2, j*2+2),16);
				}
				String product = "BT"+"20";
				for (;j<8;j++){
					// Continues from j = 4 left by the serial loop, putting the four product
					// characters in bytes 4 to 7.
					data[j] = (byte) product.charAt(j-4);
				}
				simInterfNodes[ch][id] = new InterfaceNodeSim(c,id_1,data);
				// Only interface nodes get a loop number here, equal to their id; processSdo uses
				// it for loop-filtered broadcasts.
				simInterfNodes[ch][id].setLoopNo(id_1);
				
				// The other three kinds repeat the same encoding with their own serial prefix and
				// product string.
				serial = "2311";
				sid = ""+id_1;
				if (sid.length() == 1) {
					sid = "00"+sid;
				}else{
					sid = "0"+sid;
				}
				serial = serial + ch + sid;
				
				for (j = 0;j<4;j++){
					data[j]=Integer.parseInt(serial.substring(j*2, j*2+2),16);
				}
				product = "BT"+"23";
				for (;j<8;j++){
					data[j] = (byte) product.charAt(j-4);
				}
				simWallNodes[ch][id] = new WallstatNodeSim(c,id_1,data);
				
				serial = "2111";
				sid = ""+id_1;
				if (sid.length() == 1) {
					sid = "00"+sid;
				}else{
					sid = "0"+sid;
				}
				serial = serial + ch + sid;
				
				for (j = 0;j<4;j++){
					data[j]=Integer.parseInt(serial.substring(j*2, j*2+2),16);
				}
				product = "BT"+"21";
				for (;j<8;j++){
					data[j] = (byte) product.charAt(j-4);
				}
				simAnalogNodes[ch][id] = new AnalogNodeSim(c,id_1,data);
			
				serial = "2511";
				sid = ""+id_1;
				if (sid.length() == 1) {
					sid = "00"+sid;
				}else{
					sid = "0"+sid;
				}
				serial = serial + ch + sid;
				
				for (j = 0;j<4;j++){
					data[j]=Integer.parseInt(serial.substring(j*2, j*2+2),16);
				}
				product = "BT"+"21";
				for (;j<8;j++){
					data[j] = (byte) product.charAt(j-4);
				}
				simFlowNodes[ch][id] = new FlowNodeSim(c,id_1,data);
			
			}	
		}
	}

	/**
	 * Rebuilds the arrays from a snapshot; clearNodes() runs first, so kinds and addresses absent
	 * from the snapshot stay empty. Stored ids are 1-based and shifted down; entries with a
	 * negative channel or an id below 1 are skipped, as are entries of any other serialized class.
	 * Channels must be 0..3 and ids 1..15 to fit the arrays.
	 */
	public static void initNodes(NetworkSerialized nodes_serialized ) {
		clearNodes();
		NodeSerialized[] nodes = nodes_serialized.getNodeList();
		for(NodeSerialized nodeSerialized : nodes) {
			int id = nodeSerialized.getId()-1;
			int ch = nodeSerialized.getChannel();
			if (ch >= 0 && id >= 0) {
				if ( nodeSerialized instanceof InterfaceNodeSerialized) {
					simInterfNodes[ch][id] = new InterfaceNodeSim(nodeSerialized);
				} else if ( nodeSerialized instanceof AnalogNodeSerialized) {
					simAnalogNodes[ch][id] = new AnalogNodeSim(nodeSerialized);
				} else if ( nodeSerialized instanceof WallStatNodeSerialized) {
					simWallNodes[ch][id] = new WallstatNodeSim(nodeSerialized);
				} else if ( nodeSerialized instanceof FlowNodeSerialized) {
					simFlowNodes[ch][id] = new FlowNodeSim(nodeSerialized);
				}
			}
		}


	}



	/**
	 * With no arguments the frame is shown and port 5000 is used; any argument makes the run
	 * headless, the first being the port and the optional second a snapshot path. A non-numeric
	 * port prints an error and exits with status 1.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			bShowFrame = false;
			try {
				port = Integer.parseInt(args[0]);
				System.out.println("port: "+port);
				if (args.length > 1) {
					snapshotFilePath = args[1];
				}
			} catch (NumberFormatException e) {
				System.err.println("Argument must be an integer");
				System.exit(1);
			}
		}
		new Main();
		if (bShowFrame) {
			// The frame must exist before the MainSimulator constructor, which packs and shows it.
			simFrame = new SimulatorFrame();
			simFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		new MainSimulator();
		// The snapshot is loaded only after the constructor has created and filled the node
		// arrays.
		if (!snapshotFilePath.equals("")) {
			System.out.println("load snapshot: "+snapshotFilePath);
			SimulatorFrame.loadSnapshot(snapshotFilePath, false);
		}
	}

	public static void quit() {
			// simConn is null until run() creates one and between connections.
			if (simConn != null && simConn.isConnected()) {
				simConn.disconnect();
			}
			// Exits the JVM with status 0 whether or not a connection existed.
			System.exit(0);
	}



	/**
	 * Called from the receiver; invalid messages are dropped. add() throws IllegalStateException
	 * once 1000 messages wait, and that message is lost with only a console line.
	 */
	public void messageEvent(MessageEvent e) {
		if (e.getMessage().isValid()) {
			try {
				gMessageQueue.add(e.getMessage());
			} catch (IllegalStateException ex) {
				System.out.println("IllegalStateException messageevent");
			}
		}
	}

	/**
	 * Does nothing; run() notices a lost link by polling isConnected() and isConnecting() instead.
	 */
	public void connectionStateEvent(ConnectionStateEvent e) {

	}


	/**
	 * Each pass holds this object's monitor. Without a connector it creates one, registers for its
	 * events, connects and waits up to 5 s (wait releases the monitor), then restarts the PDO
	 * worker on it. A connector that is neither connected nor connecting is dropped so the next
	 * pass builds a fresh one. Each pass then waits up to 1 s for a queued message; exceptions
	 * from processing are swallowed so the loop keeps going.
	 */
	public void run() {

		try {

			while (Thread.currentThread() == gThisThread) {
				try {
					synchronized (this) {

						// Setup connection objects if required
						if ( simConn == null) {
							simConn = new SimulatorTcpIpConnector(port);
							simConn.addConnectionStateListener(this);
							simConn.getReceiver().addMessageListener(this);
							simConn.connect();

							wait(5000);
							
							//start pdo datastream
							if (gPdoDataWorker != null) {
								// Stopping before start() drops any stream still tied to an
								// earlier connector.
								gPdoDataWorker.stop();
							}

							gPdoDataWorker.start(simConn);

						}
						if (!simConn.isConnected() && !simConn.isConnecting()) {
							simConn = null;
						}
						try {
							// The 1 s timeout lets the connection check above run again even when
							// nothing arrives.
							BacsMessage bm = gMessageQueue.poll(1, TimeUnit.SECONDS);
							if (bm != null) {
								processMessage(bm);
							}

						}catch (Exception e) {}
					}

				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only gMsgType 0 messages are handled, as MicroMessage; function codes 0 and 2 to 5 carry
	 * master commands, 6 carries SDO requests, and all others are ignored.
	 */
	private void processMessage(BacsMessage bm) {
		System.out.println("processMessage: "+bm.toString());
		if (bm.gMsgType == 0) {
			MicroMessage mm = (MicroMessage) bm;
			int id;
			switch (mm.functionCode) {
			case 0:
				case 2:
				case 3:
				case 4:
				case 5:
				// Only master commands with fewer than 8 data bytes count; the reset, sync-start
				// and sync-end checks below are separate ifs, not an else-if chain.
				if (mm.isMC() && mm.dataLen<8) {
					if (mm.isResetCmd() && simConn!=null) {
						// global reset: pause all channels while answering
						MicroMessage m = MicroMessage.createGlobalMasterCommand(simConn.getAddress(), 0, 0x82);
						try {
							if (gPdoDataWorker != null) {
								gPdoDataWorker.pause(0, true);
								gPdoDataWorker.pause(1, true);
								gPdoDataWorker.pause(2, true);
								gPdoDataWorker.pause(3, true);
							}
							gMessageQueue.clear();
							bsyncing = false;
							simConn.getSender().sendMessage(m.getBytes());
							// Releases the monitor for up to 7 s; this is legal only because run()
							// calls this method inside synchronized(this). messageEvent does not
							// take the monitor, so the cleared queue can refill meanwhile.
							wait(7000);

							if (gPdoDataWorker != null) {
								gPdoDataWorker.pause(0, false);
								gPdoDataWorker.pause(1, false);
								gPdoDataWorker.pause(2, false);
								gPdoDataWorker.pause(3, false);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}		
					}
					
					// Sync start drops pending messages and pauses PDO data on the addressed
					// channel, then sends the request back unchanged and again as type 14 from id
					// 1; mm itself is modified for the second send.
					if(mm.typeCode == 15 && mm.data[0]==0x04) {
						bsyncing = true;
						gMessageQueue.clear();

						if (gPdoDataWorker != null) {
							gPdoDataWorker.pause(mm.channel, true);  
						}

						try {
							simConn.getSender().sendMessage(mm.getBytes(),true);
							Thread.sleep(10);
							

							// echo back as type 14 from id 1
							mm.typeCode = 14;
							mm.id = 1;
							simConn.getSender().sendMessage(mm.getBytes());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Sync end echoes the message and resumes PDO data on that channel.
					if(mm.typeCode == 15 && mm.data[0]==0x03) {
						try {
							
							simConn.getSender().sendMessage(mm.getBytes(),true);
							Thread.sleep(10);
							bsyncing = false;
							if (gPdoDataWorker != null) {
								gPdoDataWorker.pause(mm.channel, false);  
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					
				}
			break;
		case 6:		//SDO requests
			try {
				
				int tc = mm.typeCode;
				int ch = mm.channel;
				// Id 0 becomes index 0 only so id holds a valid value; processSdo reads mm.id to
				// treat it as a broadcast.
				if (mm.id == 0) {
					id = 0;
				} else {
					id = mm.id-1;
				}
				
				// The type code picks the node kind: 7 wall station, 8 analog, 10 interface, 12
				// flow; other codes get no reply, not even the echo.
				switch (tc) {
					case 7:
						processSdo(simWallNodes, mm, ch, id);
						break;
					case 8:
						processSdo(simAnalogNodes, mm, ch, id);
						break;
					case 10:
						processSdo(simInterfNodes, mm, ch, id);
						break;
					case 12:
						processSdo(simFlowNodes, mm, ch, id);
						break;
				}
		}catch (Exception e) {
					// A channel above 3 or an id above 15 ends here as an index exception, printed
					// and otherwise ignored.
					e.printStackTrace();
			}
			break;
		default:
		}
		}
	}

	/**
	 * Sends the SDO responses of the addressed nodes (id 0 addresses all nodes
	 * of the channel, optionally filtered by loop number), then echoes the request.
	 */
	private void processSdo(SimNode[][] simNode, MicroMessage mm, int ch, int id) throws Exception, InterruptedException {
		// Broadcast is decided from mm.id, not the id argument, which is 0 in that case anyway.
		if (mm.id == 0 ) {
			if (mm.loopNo ==0) {
				for (int j = 0;j<15;j++){
					if (simNode[ch][j]!=null) {
						simConn.getSender().sendMessage(simNode[ch][j].getSdoResponse(mm));
						// The 10 ms pause separates consecutive responses on the sender.
						Thread.sleep(10);
					}
				}
			}else {
				for (int j = 0;j<15;j++){
					// Loop-filtered broadcasts answer only nodes whose getLoopNo() equals the
					// request's loop number.
					if (simNode[ch][j]!=null && simNode[ch][j].getLoopNo() == mm.loopNo) {
						simConn.getSender().sendMessage(simNode[ch][j].getSdoResponse(mm));
						Thread.sleep(10);
					}
				}
			}
		}
		else { //normal id addressing
			if (simNode[ch][id]!=null) {
				simConn.getSender().sendMessage(simNode[ch][id].getSdoResponse(mm));
				Thread.sleep(10);
				
			}
		}
		// The request is echoed after the responses even when no node answered, followed by a 50
		// ms pause.
		simConn.getSender().sendMessage(mm.getBytes());
		Thread.sleep(50);
	}

	 /**
	  * Writes the object with Java serialization, replacing any existing file, and logs its size.
	  * Failures are logged, never thrown, so callers cannot tell whether the write succeeded.
	  */
	 public static void writeObject(Object object, String filename) {   
		 try {   
			 ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));   
			 out.writeObject(object);   
			 out.flush();   
			 out.close();   
			 File file   =   new   File(filename);   
			 DevLog.logApp("File size is " + file.length()+" byte(s)");   
		 } catch (FileNotFoundException e2) {   
			 DevLog.logApp("No project file");   
		 } catch (Exception e) {   
			 e.printStackTrace();   
		 }   
	 }   

	 /**
	  * Returns the deserialized object, or null when the file is missing (logged as No project
	  * file) or reading fails for any other reason, so callers must check for null.
	  */
	 public static Object readObject(String filename) {    
		 try {   
			 try {   
				 ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)));   
				 Object object = in.readObject();
				 in.close();   
				 return object;   
			 } catch (FileNotFoundException e) {   
				 DevLog.logApp("No project file");   
			 }   
		 } catch (Exception e) {   
			 e.printStackTrace();   
		 }   
		 return null;   
	 }   
	 
	 /**
	  * Returns the live array rather than a copy, so callers act on the running simulator; the
	  * reference changes whenever createNodes() runs again.
	  */
	 public static InterfaceNodeSim[][] getSimInterfNodes() {
		return simInterfNodes;
	}
	public static WallstatNodeSim[][] getSimWallNodes() {
		return simWallNodes;
	}
	
	public static AnalogNodeSim[][] getSimAnaNodes() {
		return simAnalogNodes;
	}
	
	public static FlowNodeSim[][] getSimFlowNodes() {
		return simFlowNodes;
	}
}
