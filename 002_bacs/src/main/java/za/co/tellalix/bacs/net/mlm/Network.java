/*
 * Holds the set of master controllers that make up a network and relays bulk operations (sync,
 * save, reset, setpoint and offset batches) to each controller, or to the one whose address string
 * matches. Add and remove operations change the shared controller collection under the network's
 * own lock and queue listener notifications as Runnables into a bounded queue. do_work takes one
 * queued Runnable per call and runs it, so listeners are called on the worker's thread rather than
 * the caller's. The JAXB annotations let save, load and clone persist the controller list as XML.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import za.co.tellalix.bacs.net.data.MicroMessage;
import za.co.tellalix.bacs.net.data.flowCoefs.DiffuserInfoCoefTable;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.mlm.collections.MasterControllers;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;
import za.co.tellalix.tools.Worker;
import za.co.tellalix.tools.Ref;

@SuppressWarnings("unused")
@XmlRootElement
public class Network extends Worker implements MasterController.MasterControllerUpdateEventListener
{
	private static LharLogger logger = new LharLogger(Network.class);
	/**
	 * Set to true by both init overloads and never read in this class.
	 */
	public static boolean initialized;
	
	/**
	 * Capacity of 180 pending notifications; once full, offerToFireEventQueue drops further events
	 * with a severe log instead of blocking the caller.
	 */
	private final int EVENT_Q_SIZE = 5 * 36;
	private final static int MAX_MCUS_SYNCING = 50;
	/**
	 * Read and cleared by checkActivaty; nothing in this class sets it to true.
	 */
	private boolean activity;
	/**
	 * Serialized as a <mastercontrollerlist> element with one <mastercontroller> child per entry;
	 * this is the state save, load and clone carry.
	 */
	@XmlElementWrapper(name="mastercontrollerlist")
	@XmlElement(name="mastercontroller")
	private MasterControllers masterControllers;
	/**
	 * When false, offerToFireEventQueue discards every event, so registered listeners are never
	 * notified.
	 */
	private boolean firesEvents = false;
	/**
	 * Excluded from XML; filled by the fire methods and drained one Runnable at a time by do_work.
	 */
	private @XmlTransient ArrayBlockingQueue<Runnable> fireEventQueue;
	/**
	 * Guarded by synchronizing on the Vector itself, both in add/remove and while the queued
	 * Runnables iterate it.
	 */
	private Vector<NetworkUpdateEventListener> networkUpdateEventListeners;
	
	/**
	 * A network built through this constructor does not queue listener events.
	 */
	public Network() {
		this(false);
	}
	
	public Network(boolean firesEvents)
	{
		super(Network.class.getSimpleName());
		this.firesEvents = firesEvents;
		fireEventQueue = new ArrayBlockingQueue<>(EVENT_Q_SIZE);
		masterControllers = new MasterControllers();
		networkUpdateEventListeners = new Vector<>();
	}
	
	public synchronized void stop() {
		super.stop();
	}
	
	public interface NetworkUpdateEventListener
	{
		void networkUpdateEventMasterControllerAdded(MasterController mc);
		void networkUpdateEventMasterControllerRemoved(MasterController mc);
		void networkUpdateEvent(MasterController.State mcs);
	}
	
	/**
	 * Appends without a duplicate check, queues an "added" notification, then subscribes this
	 * network to the controller's updates; returns the logged message.
	 */
	private synchronized String addMasterController(MasterController mc, boolean mustStart)
	{
		String output = 
				"Added Master Controller "+mc.getAddressString()+ " " +mc.uuid;
		logger.writeInfo(output);
		boolean firesEvents = true;
		
		//put into list
		masterControllers.add(mc);
		
		//fire notify
		if(firesEvents){
			// The event is only queued here; listeners see it later, when do_work runs it on the
			// worker thread.
			fireRegisteredMC(mc);
			//then add obs
			mc.addMasterControllerUpdateEventListener(this);
		} // if
		
		return output; 
	} //addMasterController
	
	/**
	 * A controller whose uuid is already present is rejected unless force is set. With force, the
	 * old entry is removed (queuing a "removed" event) and the new one added (queuing an "added"
	 * event). Returns an empty string when the uuid was new.
	 */
	public synchronized String addMasterController(MasterController mc, boolean force, boolean mustStart)
	{
		String output = "";
		
		MasterController mcs = lookupMasterController(mc.uuid);
		if (mcs != null) {
			if(force) {
				// Removing first keeps the collection from ever holding two controllers with the
				// same uuid.
				removeMasterController(mcs.uuid, mustStart);			
				addMasterController(mc, mustStart);
				output = String.format("Replaced master controller '%s'", mc);
			}
			output = String.format("Mastercontroller '%s' already exists!", mc);
		} else 
			addMasterController(mc, mustStart);
		
		return output;
	} //addMasterController
	
	public synchronized String addMasterControllerAndStart(MasterController mc, boolean force){
		return addMasterController(mc, force, true);
	}
	
	/**
	 * Returns an empty string when no controller has that uuid; otherwise it removes the
	 * controller, queues a "removed" event and unsubscribes the network from it.
	 */
	public synchronized String removeMasterController(UUID uuid, boolean mustStop)
	{
		String resp = "";
		int waitSecs = 5;
		logger.writeInfo("mc count = "+masterControllers.size());
		
		// lookup master controller from NETWORK mcs
		MasterController rmc = lookupMasterController(uuid);
		
		boolean notify = true;
		if(rmc != null){
			
			resp = "Removed Master Controller " + 
				rmc.getAddressString() + " "+rmc.uuid;
			logger.writeInfo(resp);
				
			//remove from list
			masterControllers.remove(rmc);
			if (notify) fireRemovedMC(rmc);		
			rmc.removeMasterControllerUpdateEventListener(this);				
			
		} 
		
		return resp;
	} // removeMasterController
	
	/**
	 * Linear scan that returns the first match, or null. equals is called on each stored
	 * controller's uuid, so that uuid must not be null.
	 */
	public synchronized MasterController lookupMasterController(UUID uuid) {
		for(MasterController mc : masterControllers) {
			if (mc.uuid.equals(uuid)) return mc;
		}
		return null;
	}
	
	public synchronized MasterController lookupMasterController(DeviceAddress address) {
		for(MasterController mc : masterControllers) {
			if (mc.getAddress().equals(address)) return mc;
		}
		return null;
	}
	
	/**
	 * Matching depends on DeviceAddress.equals, because a fresh DeviceAddress is built and
	 * compared with each controller's address.
	 */
	public synchronized MasterController lookupMasterController(ConnectionType connectionType,
			String host, int port) {
		return lookupMasterController(new DeviceAddress(connectionType, host, port));
	}
	
	public synchronized boolean existsMasterController(UUID uuid) {
		if (lookupMasterController(uuid) != null) return true;
		else return false;
	}
	
	/**
	 * Walks a thread group and, recursively, its subgroups, gathering each thread's stack trace;
	 * level grows by one per depth.
	 */
	public static void visit(ThreadGroup group, int level){
		// Get threads in ‘group’.
		int numThreads = group.activeCount();
		// The array is twice activeCount because that count is only an estimate and enumerate
		// silently drops threads that don't fit; the count enumerate returns bounds the loop.
		Thread[] threads = new Thread[numThreads*2];
		numThreads = group.enumerate(threads, false);
		StringBuffer allctb = new StringBuffer();
		// Enumerate each thread in ‘group’.
		for (int i = 0; i < numThreads; i++){
			// Get thread.
			Thread thread = threads[i];
			allctb.append(Arrays.toString(thread.getStackTrace())+"\r\n");
		} // for
		// Get thread subgroups of ‘group’.
		int numGroups = group.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups*2];
		numGroups = group.enumerate(groups, false);
		// Recursively visit each subgroup.
		for (int i = 0; i < numGroups; i++){
			visit(groups[i], level+1);
		} // for
	} // visit	
	
	
	/**
	 * Calls each controller in collection order while holding the network lock, so adds and
	 * removes wait until every call returns.
	 */
	public synchronized void startAutoSync(boolean forceStart)
	{
		for(MasterController mc : masterControllers) 
			mc.startAutoSync(forceStart);
	}
	
	public synchronized void startSync(boolean mustUseDb)
	{
		for(MasterController mc : masterControllers)
			mc.startSync(mustUseDb);
	}
	
	public synchronized void startSave(HashMap<Integer, HashMap<String, HashMap<Integer, Integer>>> chMap, RouteTable rt)
	{
		for(MasterController mc : masterControllers) 
			mc.startSave(chMap, rt);
	}
	
	public synchronized void stopSync(){
		for(MasterController mc : masterControllers)
		{
		} //for
	}
	
	/**
	 * Sends a ChannelReset command to every registered controller.
	 */
	public synchronized void sendReset() {
		for(MasterController mc : masterControllers) 
		{ 
			mc.sendCommand(NetworkRequestType.ChannelReset);
		} //for		
	}
	
	/**
	 * Vector allows duplicates, so a listener added twice is notified twice per event.
	 */
	public void addNetworkListener(NetworkUpdateEventListener obs)
	{
		synchronized(networkUpdateEventListeners) {
			networkUpdateEventListeners.add(obs);
		}
	}
	
	/**
	 * Vector.remove(Object) removes only the first occurrence of a listener registered more than
	 * once.
	 */
	public void removeNetworkListener(NetworkUpdateEventListener obs)
	{
		synchronized(networkUpdateEventListeners) {
			networkUpdateEventListeners.remove(obs);
		}
	}
	
	/**
	 * offer does not block, so a caller still holding the network lock is never stalled by a full
	 * queue.
	 */
	private void offerToFireEventQueue(Runnable r)
	{
		if (firesEvents) {
			if (!fireEventQueue.offer(r)) {
				logger.writeSevere(this.getClass().getSimpleName()+
						" fire event queue full!!!");
			}
		} 
	} // offerToFireEventQueue
	
	public void fireRegisteredMC(final MasterController mc)
	{
		// An exception from one listener is logged and the loop goes on to the next listener.
		offerToFireEventQueue(new Runnable() {
			public void run() {
				synchronized (networkUpdateEventListeners) {
					for (NetworkUpdateEventListener eu : networkUpdateEventListeners) {
						try {
							eu.networkUpdateEventMasterControllerAdded(mc);
						} catch (Exception e){
							logger.writeSevere("ObsNotifyRegistered add failed" + e, e);
						}
					} // for ntwObsNfys
				} // synchronized
			}
		});
	} // fireRegisteredMC
	
	public void fireRemovedMC(final MasterController pMc)
	{
		// The Thread object serves only as a Runnable; nothing here starts it, and do_work calls
		// its run on the worker thread.
		offerToFireEventQueue(new Thread("Fire remove MasterController") {
			public void run() {
				synchronized (networkUpdateEventListeners) {
					for (NetworkUpdateEventListener eu : networkUpdateEventListeners) {
						try {
							eu.networkUpdateEventMasterControllerRemoved(pMc);
						} catch (Exception e){
							logger.writeSevere("", e);
						}
					} // for ntwObsNfys
				} // synchronized
			}
		});
	} // fireRemovedMC
	
	/**
	 * Returns the collection instance this network holds, so the lock covers only the return, not
	 * later iteration by the caller.
	 */
	public synchronized MasterControllers getMasterControllers() {
		return this.masterControllers;
	}
	
	/**
	 * Not synchronized; reports true once per setting of the flag and clears it.
	 */
	public boolean checkActivaty(){
		if (activity ){
			activity = false;
			return true;
		} else 
			return false;
	}
	
	public int mca() {
		MasterController mc  = null;
		if (mc != null) return mc.getProgress(); else return 0;
	}
	
	public int getProgress(){
		MasterController mc  = null;
		if (mc != null) return mc.getProgress(); else return 0;
	}
	

	
	/**
	 * Builds a new flat list of the nodes on every channel of every controller, in controller and
	 * then channel order.
	 */
	public synchronized List<Node> getAllNodes(){		
		List<Node> allNodes = new ArrayList<>();
		for(MasterController mc : masterControllers) {
			for (int i = 0; i < mc.getChannelCount(); i++){
				allNodes.addAll(mc.getChannel(i).getAllNodes());			
			}
		} // for
		return allNodes;
	}
	
	/**
	 * Does not check that mc is registered in this network.
	 */
	public synchronized List<Node> getAllNodes(MasterController mc) {
		List<Node> allNodes = new ArrayList<>();
		for (int i = 0; i < mc.getChannelCount(); i++){
			allNodes.addAll(mc.getChannel(i).getAllNodes());			
		}
		return allNodes;
	}
	
	
	/**
	 * Uses only the first controller whose address string equals Ip exactly; returns an empty
	 * vector if none matches.
	 */
	public synchronized Vector<Node> getAllNodes(String Ip){
		Vector<Node> nodes = new Vector<Node>();
		for(MasterController mc : masterControllers) 
		{
			if(mc.getAddressString().equals(Ip))
			{
				 nodes.addAll(mc.getAllNodes());
				 break;
			}
		} // for		
		return nodes;
	}
	
	
	public synchronized List<DiffuserNodeGroup> getDiffuserGroupNodes(){		
		List<DiffuserNodeGroup> allNodes = new ArrayList<DiffuserNodeGroup>();
		for(MasterController mc : masterControllers) 
		{
			for (int i = 0; i < mc.getChannelCount(); i++){
				allNodes.addAll(mc.getChannel(i).getAllDiffuserNodeGroups());			
			}
		} // for		
		return allNodes;		
	}	
	
	public synchronized List<NodeGroupBase> getGroupNodes(){		
		List<NodeGroupBase> allNodes = new ArrayList<>();
		for(MasterController mc : masterControllers) 
		{
			for (int i = 0; i <mc.getChannelCount(); i++){
				allNodes.addAll(mc.getChannel(i).getAllNodeGroups());			
			}
		} // for		
		return allNodes;		
	}	
	
	/**
	 * Channel index i selects the array slot, so controllers with more than four channels throw
	 * ArrayIndexOutOfBoundsException. Example: controller A with channel counts 3 and 2 plus
	 * controller B with 1 on channel 0 gives [4, 2, 0, 0].
	 */
	public int[] getNodeCount(int pTypeCode){ 
		int [] t = new int [4];
		for (MasterController mc : masterControllers) 
		for(int i = 0; i < mc.getChannelCount(); i++)
			t[i] += mc.getChannel(i).getNodeCount(pTypeCode); 
		return t;
	}
	
	/**
	 * Returns -1 if no diffuser group has the serial or no temperature node in it has measuring
	 * enabled. For a matching group, the onboard master node wins over the wall-stat node, and a
	 * matching group with neither enabled lets the scan go on to later groups.
	 */
	public double getSetpoint(String serial)
	{
		double setpoint = -1;
		for (NodeGroupBase groups : getGroupNodes()){
			if (groups instanceof DiffuserNodeGroup){
				DiffuserNodeGroup ngs = (DiffuserNodeGroup) groups;
				if ( !ngs.gextDiffuserNode().getSerialNumber().equals(serial)) continue;
				//Checking to see if we are using wallstat temp or Onboard temp sensor
				TempNode tx = ngs.gextOnboardMasterNode();
				TempNode tw = ngs.gextWallStatNode();
				if(tx != null && tx.isMeasureEnabled())
				{
					setpoint = tx.getSetpoint();
					break;
				}
				else if (tw != null && tw.isMeasureEnabled())
				{
					setpoint  = tw.getSetpoint();
					break;
				}
			}
		} 
		return setpoint;
	} //setpoint
	
	public int setSetpoint(String serial, double setpoint)
	{
		int numBytesWritten = -1;
		@SuppressWarnings("unused")
		OnboardMasterNode tx = null;
		@SuppressWarnings("unused")
		WallStatNode tw = null;
		for (DiffuserNodeGroup groups : getDiffuserGroupNodes()){ 
			if ( !groups.gextDiffuserNode().getSerialNumber().equals(serial)) continue;
			//Checking to see if we are using wallstat temp or Onboard temp sensor
			TempNode temp = groups.gextOnboardMasterNode();
			TempNode temp1 = groups.gextWallStatNode();
			if(temp != null && temp.isMeasureEnabled())
			{
				tx =(OnboardMasterNode) temp;
				break;
			}
			else if (temp1 != null && temp1.isMeasureEnabled())
			{
				tw = (WallStatNode) temp1;
				break;
			}				
		}
		return numBytesWritten;
	} //setSetpoint
	
	public int disconnectIp(String pIp)
	{
		int 	 done = 0;
		for(MasterController mc : masterControllers) {
			if(mc != null)
				if(mc.getAddressString().equals(pIp))
					break;
		}			
		return done;
	}
	
	public int connectIp(String pIp)
	{
		int 	 done = 0;
		for(MasterController mc : masterControllers) {
			if(mc != null)
				if(mc.getAddressString().equals(pIp))
					break;
		}					
		return done;
	}
	
	public boolean isConnected(String pIp)
	{
		 boolean done = false;
		for(MasterController mc : masterControllers) {
			if(mc != null)
				if(mc.getAddressString().equals(pIp))
					break;
		}			
		return done;		
	}
	
	/**
	 * Keeps the order of usesIds, skips ids with no controller, and repeats a controller for a
	 * repeated id.
	 */
	public ArrayList<MasterController> getMasterControllers(ArrayList<UUID> usesIds)
	{
		ArrayList<MasterController> mcs = new ArrayList<>();
		for(UUID uuid: usesIds) {
			MasterController mc = getMasterController(uuid);
			if (mc != null) mcs.add(mc);
		}
		return mcs;
	}
	
	/**
	 * Unlike lookupMasterController, this does not take the network lock.
	 */
	public MasterController getMasterController(UUID uuid){
		return masterControllers.get(uuid);
	}
	
	/**
	 * Returns channel 0 of the first controller whose address string matches, or null.
	 */
	public Channel getChannels(String pIp)
	{
		Channel  chnn  = null;
		for(MasterController mc : masterControllers) 
		{
			if(mc != null)
				if(mc.getAddressString().equals(pIp))
				{
					chnn = mc.getChannel(0);
					break;
				}
		}			
		return chnn;
	}
	
	/**
	 * Returns the matching controller's own diffuser-group vector, or a new empty one if no
	 * address matches.
	 */
	public Vector<DiffuserNodeGroup> getAllNodeGroups(String pIp)
	{
		Vector<DiffuserNodeGroup>  chnn  = new Vector<DiffuserNodeGroup>();
		for(MasterController mc : masterControllers) {
			if(mc != null)
				if(mc.getAddressString().equals(pIp))
				{
					chnn = mc.getDiffuserNodegroups();
					break;
				}
		}			
		return chnn;
	}
	
	public void sendSaveList(List<List<MicroMessage>> pMsglist, String pMc){
		for(MasterController mc : masterControllers) {
			if(mc != null)
				if(mc.getAddressString().equals(pMc))
					break;
		}			
	}
	
	/**
	 * For each controller matching pMcuIp that is synched, two requests carrying the same payload
	 * go out for each i from 0 to 3. An exception on one i is printed and the loop moves on to the
	 * next. Returns true if at least one matching controller was synched.
	 */
	public boolean batchBmsCmdChange(int pSetticks, String pMcuIp)
	{
		boolean done = false;
		for(MasterController mc : masterControllers) { 
			if(mc != null) { 
				if(mc.getAddressString().equals(pMcuIp)) { 
					if ( mc.state.synched ) { 
						int [] commandSetPointDataStop = new int[3];
						commandSetPointDataStop [0] = 0x01;
						commandSetPointDataStop [1] = 0x18;
						// The payload is two fixed leading words followed by pSetticks as given.
						commandSetPointDataStop [2] = pSetticks;		
						for (int i=0;i<4;i++){
							try {
								MicroMessage.createMMSdoRequest(mc.getAddressString(), i, 0, 8, 0, commandSetPointDataStop);
								MicroMessage.createMMSdoRequest(mc.getAddressString(), i, 0, 7, 0, commandSetPointDataStop);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						done = true;
					}
				}
			}
		}
		return done;
	}
	
	public boolean batchTempCompOffsetChange(String pOffVal, String pMcuIp)
	{
		boolean done = false;
		for(MasterController mc : masterControllers) 
		{
			if(mc != null) 
			{
				if(mc.getAddressString().equals(pMcuIp)) 
				{
					// The voltage comes from the first node whose product code contains "BT" (24V)
					// or "BL" (12V), and "BT" is tested first; with neither, voltage stays empty
					// and the non-24V branch is used.
					Vector<Node> nodes = mc.getAllNodes();
					String voltage = "";
					for(Node node : nodes){
						String nodeProdCode = node.getProductCode();
						if (nodeProdCode.contains("BT")){ voltage = "24V"; break;}
						else if (nodeProdCode.contains("BL")){ voltage = "12V"; break;}
					}
					if ( mc.state.synched ) 
					{ 
						int [] commandSetPointDataStop = new int[3];
						if (voltage.equals("24V")){
							commandSetPointDataStop [0] = 0x01;
							commandSetPointDataStop [1] = 0x16;
							// Tenths, truncated: "1.5" gives 15.
							commandSetPointDataStop [2] = (int) (Double.parseDouble(pOffVal)*10);					
						} else {
							commandSetPointDataStop [0] = 0x01;
							commandSetPointDataStop [1] = 0x16;
							// Integer parse: "2" gives 20, while "1.5" throws
							// NumberFormatException, which propagates to the caller because it
							// sits outside the try.
							commandSetPointDataStop [2] = Integer.parseInt(pOffVal)*10;
						}							
						for (int i=0;i<4;i++){
							try {
								MicroMessage.createMMSdoRequest(mc.getAddressString(), i, 0, 8, 0, commandSetPointDataStop);
							} catch (Exception e) {
									e.printStackTrace();
							}
						}							
						done = true;						
					}
				}
			}
		}					
		return done;
	}
	
	public boolean batchSetpointChange(String pSetVal, String pMcuIp)
	{
		boolean done = false;
		for(MasterController mc : masterControllers) 
		{
			if(mc != null) 
			{
				if(mc.getAddressString().equals(pMcuIp)) 
				{
					Vector<Node> nodes = mc.getAllNodes();
					String voltage = "";
					for(Node node : nodes){
						String nodeProdCode = node.getProductCode();
						if (nodeProdCode.contains("BT")){ voltage = "24V"; break;}
						else if (nodeProdCode.contains("BL")){ voltage = "12V"; break;}
					}
					if ( mc.state.synched ) 
					{ 
						int [] commandSetPointDataStop = new int[5];
						if (voltage.equals("24V")){
							commandSetPointDataStop [0] = 0x01;
							commandSetPointDataStop [1] = 0x0B;
							double sv = Double.parseDouble(pSetVal);
							// Values below 14 clamp to 14, then the offset from 14 is stored in
							// tenths: "21.5" gives 75, and "13" gives 0.
							if ( sv < 14) sv = 14;
							commandSetPointDataStop [2] = (int) ((sv-14)*10);
							commandSetPointDataStop [3] = 0;
							commandSetPointDataStop [4] = 1;
						} else {
							commandSetPointDataStop [0] = 0x01;
							commandSetPointDataStop [1] = 0x0B;
							// On the non-24V branch the value is sent unscaled after
							// Integer.parseInt, so a decimal string throws NumberFormatException
							// to the caller.
							commandSetPointDataStop [2] = Integer.parseInt(pSetVal);
							commandSetPointDataStop [3] = 18;
							commandSetPointDataStop [4] = 0;
						}							
						for (int i=0;i<4;i++){
							try {
								MicroMessage.createMMSdoRequest(mc.getAddressString(), i, 0, 8, 0, commandSetPointDataStop);
								MicroMessage.createMMSdoRequest(mc.getAddressString(), i, 0, 7, 0, commandSetPointDataStop);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}							
						done = true;
					}
				}
			}
		}			
		return done;
	} //batchSetpoint
	
	  // Master Controller Updates
    @Override
	public void masterControllerUpdateEvent(MasterControllerState oldState, MasterControllerState newState,
			Object data, MasterController mc)
	{	
	} // masterControllerListener

	public void masterControllerUpdateEventReset() {
	}
	
	/**
	 * Not synchronized, unlike the other bulk operations.
	 */
	public void setMasterControllersNodeGroupsSaveState(boolean pSaveState)
	{
		for (MasterController mc : masterControllers) {
			mc.setNodeGroupsSaveState(pSaveState);
		}
	}
	
	public void setMasterControllersNodeGroupsLiveState(boolean pLiveState)
	{
		for (MasterController mc : masterControllers) {
			mc.setNodeGroupsLiveState(pLiveState);
		}
	}
	
	/**
	 * Only XML-mapped state is written; the event queue is marked transient.
	 */
	public void save(String filename){
		LharXmlSerializer.save(filename, this);
	}
	
	/**
	 * Prints the stack trace and returns null on a JAXB or I/O failure.
	 */
	public static Network load(String filename) {
		try {
			return (Network) LharXmlSerializer.load(filename, Network.class);
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Network clone(){
		try {
			// Copies through an in-memory XML round trip, so only XML-mapped state reaches the
			// copy; returns null on failure.
			return (Network) LharXmlSerializer.cloneUsingMemory(Network.class, this);
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected void do_work() {
		try {			
			// take blocks until an event is queued; an interrupt returns without running anything.
			// Listener exceptions are caught inside the Runnables and do not reach this method.
			Runnable rnb = fireEventQueue.take();
			rnb.run();
		} catch (InterruptedException e) {
			return;
		}
	}

	public void addSavedOnlyNodeGroups(
			UUID mcUUID, Ref<HashMap<Integer, ArrayList<DiffuserNodeGroup>>> chSogs) {
		// Assumes mcUUID belongs to a registered controller, since the result is used without a
		// null check.
		MasterController mc = this.getMasterController(mcUUID);
		mc.addSavedOnlyNodeGroups(chSogs);
	}

	public void markAllNodesAsBeingSnapShot(boolean snapShotMode) {
		for (MasterController mc : masterControllers) {
			mc.markAllNodesAsBeingSnapShot(snapShotMode);
		}
	}	
	
	public void forceDisconnectAllMasterControllers(boolean resetParent) {
		logger.writeInfo("Start");
		// Controllers stay in the collection after disconnecting.
		for (MasterController mc : masterControllers) {
			mc.disconnect();
		}
		logger.writeInfo("Done");
	}

	/**
	 * Unsubscribes and clears without queuing any "removed" events, unlike removeMasterController.
	 */
	public void removeAllMasterControllers() {
		for(MasterController mc : masterControllers) {
			if (mc != null) mc.removeMasterControllerUpdateEventListener(this);
		}
		masterControllers.clear();
	}

	/**
	 * Swaps the collection without subscribing to the new controllers or queuing "added" events.
	 */
	public void sextMasterControllers(MasterControllers newMcs) {
		this.masterControllers = newMcs;
	}

	/**
	 * Stops at the first controller with mustDoSave set.
	 */
	public boolean containsMcsToSave() {
		for(MasterController mc : masterControllers) {
			if (mc.mustDoSave) return true;
		} // for
		return false;
	}

	/**
	 * Writes static tables on McuData and DiffuserNode, so they apply to every network and node in
	 * the process.
	 */
	public static void init(byte[] baFlowCoefBinary, DiffuserInfoCoefTable coefTable) {
		Network.initialized = true;
		McuData.baFlowCoefBinary = baFlowCoefBinary;
		DiffuserNode.diffTypeCoefTable = coefTable;
	}
	
	public static void init() {
		Network.initialized = true;
	}	

	public void removeAllNodeGroupsEverywhere() {
		for (MasterController mc : masterControllers) {
			mc.removeAllNodeGroupsEverywhere();
		}
	}

}
