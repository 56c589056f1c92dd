/*
 * Keeps the set of master controllers and routes every message between their hardware connectors,
 * the controllers, registered listeners and an optional RMI server. Each connector added through
 * addMasterController delivers valid messages to messageEvent, which puts them on a bounded queue.
 * A dedicated thread takes each message, forwards selected micro messages to the matching RMI
 * client, lets the owning controller process it, and then passes it to each message listener.
 * Observers receive structural notifications, and choosing the current controller replays channel
 * resets and node discoveries for it. An optional background thread starts pending syncs every ten
 * seconds. Address-keyed helpers serve remote callers for status, temperatures, setpoints, batch
 * SDO writes and network verification.
 */
package za.co.tellalix.bacs.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.gui.ConnectFrame;
import za.co.tellalix.bacs.gui.ServerConnectionsFrame;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;
import za.co.tellalix.bacs.net.hw.MasterControllerHWConnector;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NetworkSerializable;
import za.co.tellalix.bacs.net.serializable.NetworkSerialized;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;
import za.co.tellalix.bacs.rmi.client.RmiClient;
import za.co.tellalix.bacs.rmi.server.RmiServer2;
import za.co.tellalix.bacs.util.DevLog;

/**
 * Implements MessageEventListener so that every connector registered in addMasterController feeds
 * this model, and implements Runnable to supply the dispatcher loop started by the constructor.
 */
public class NewNetworkModel implements MessageEventListener, Runnable, NetworkSerializable{
	/**
	 * Vector of every registered controller. Most mutations happen in synchronized methods, and
	 * the sync-all thread iterates over snapshot copies instead of the live vector.
	 */
	private  Vector<MasterController> gMasterControllers;
	/**
	 * Controller whose nodes and groups are shown to observers; it is read and written only while
	 * holding currentMcuSync, not this object's monitor.
	 */
	private  MasterController gCurrentMasterController;
	
	/**
	 * Capacity is 250000. add throws IllegalStateException when the queue is full, and both
	 * producers catch that and drop the message.
	 */
	private  ArrayBlockingQueue<BacsMessage> gMessageQueue;
	private  Thread gThisThread ;
	
	/**
	 * Listeners are called on the dispatcher thread after the owning controller has processed each
	 * message.
	 */
	private  ArrayList<MessageEventListener> gMsgListeners;	
	private  Vector<NetworkModelObserver> gNetworkObservers;	
	/**
	 * Lock used only for gCurrentMasterController, so getting the current controller does not wait
	 * on the model's synchronized methods.
	 */
	private Object currentMcuSync = new Object();
	/**
	 * The sync-all loop runs while this field still refers to its own thread, and volatile makes a
	 * change visible to that loop.
	 */
	private volatile Thread sync_all;
	/**
	 * Counts full-queue failures shared by both producers: the first opens a dialog, the first ten
	 * walk the thread groups, and later ones only log.
	 */
	private int nquefull = 0;
	
	/**
	 * Set by messageEvent and read-and-cleared by checkActivaty.
	 */
	private boolean activity;
	
	/**
	 * When null, processMessage forwards nothing to RMI clients.
	 */
	private RmiServer2 gRmiServer;
	
	/**
	 * The dispatcher thread starts right away and blocks on the empty queue. The sync-all thread
	 * is created only when bsyncall is true.
	 */
	public NewNetworkModel(boolean bsyncall){
		gMasterControllers = new Vector<MasterController>();
		gMessageQueue = new ArrayBlockingQueue<BacsMessage>(250000);
		gMsgListeners = new ArrayList<MessageEventListener>();
		gNetworkObservers = new Vector<NetworkModelObserver>();
		gThisThread = new Thread(this);
		gThisThread.setName("Newnetworkmodel");
		gThisThread.start();
		if(bsyncall){
			sync_all = sync_allThread();
			sync_all.setName("syncallThread");
			sync_all.start();
		}
	}
	
	/**
	 * Drains the iterator into the listener list under this object's monitor; duplicates are kept.
	 */
	public synchronized void addMessageListeners(Iterator<MessageEventListener> pMsgListenerList){
		while(pMsgListenerList.hasNext()){
			gMsgListeners.add(pMsgListenerList.next());
		}
	}
	
	public synchronized void addMessageListener(MessageEventListener listener){
		gMsgListeners.add(listener);
	}	
	
	/**
	 * A duplicate address is detected by lookupMasterController finding a match. The order
	 * matters: observers learn of the controller (which sets its state to 0), the connector starts
	 * feeding messageEvent, the GUI frame is updated if one exists, and finally the controller
	 * becomes current.
	 */
	public synchronized void addMasterController (String pAddress, MasterControllerHWConnector pConnector) throws Exception{
		MasterController mc = null;
		
		// lookupMasterController throws when nothing matches, so a swallowed exception leaves mc
		// null, meaning the address is free.
		try {
			mc = this.lookupMasterController(pAddress);
		} catch (Exception e) {
			//Nothing to see here.
		}
		if (mc != null) throw new Exception("Master Controller ["+ pAddress+ "] already exists!");
		
		mc = new MasterController(this,pAddress, pConnector);
		gMasterControllers.add(mc);
		this.obsNotifyRegisteredMC(mc);
		
		pConnector.addMessageListener(this);	
		DevLog.logNet("Added MC [" + pAddress + "] to NetworkModel");
		ServerConnectionsFrame serverFrame = Main.getConnectionsFrame();
		if(serverFrame != null){
			Main.getConnectionsFrame().addMasterController(mc);
		}
		// Making the new controller current triggers resets and discovery replays for its
		// channels.
		setCurrentMasterController(mc);
	}
	
	/**
	 * An unknown address does nothing. Otherwise the controller is stopped, optionally hardware
	 * reset, disconnected, announced as removed, set unconnected and dropped. The current
	 * controller is then cleared to null whichever one was current, which resets channels 0 to 2
	 * for observers.
	 */
	public synchronized void removeMasterController(String pAddress, boolean breset){
		MasterController mc = null;
		
		try {
			mc =  this.lookupMasterController(pAddress);
		} catch (Exception e) {
			//Nothing to see here.
		}
		
		if(mc != null) {
			mc.stop();
			// Connectors of type 3 are never sent a hardware reset, even when breset is true.
			if(breset && mc.getConnector().getType() != 3){
				DevLog.logNet("Reset MC [" + pAddress + "]");
				
				mc.hwreset();
				try {
					// This three-second pause holds this object's monitor, so the other
					// synchronized methods wait until it ends.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mc.getConnector().disconnect();
			
			this.obsNotifyRemovedMC(mc);
			mc.stopTimer();
			mc.setNetworkState(MasterController.STATE_UNCONNECTED);
			gMasterControllers.remove(mc);
			mc = null;
			setCurrentMasterController(null);
			DevLog.logNet("Removed MC [" + pAddress + "] from NetworkModel");
			System.out.println("gmastercontrollers: " + gMasterControllers.size()); 
		}			
	}
	
	/**
	 * Linear scan using MasterController.match. The first match wins, and no match throws rather
	 * than returning null.
	 */
	public synchronized MasterController lookupMasterController (String pAddress) throws Exception{
		Iterator iterator = gMasterControllers.iterator();
		MasterController mc = null;
		
		while (iterator.hasNext()){
			mc =(MasterController)iterator.next();
			if (mc.match(pAddress)) return mc;
		}
		
		throw new Exception("Master Controller ["+ pAddress+ "] does not exist!");
	}

	/**
	 * Same scan as lookupMasterController, reporting presence as a boolean instead of throwing.
	 */
	public synchronized boolean existsMasterController(String pAddress){
		Iterator iterator = gMasterControllers.iterator();
		MasterController mc = null;
		while (iterator.hasNext()){
			mc =(MasterController)iterator.next();
			if (mc.match(pAddress)) return true;
		}	
		return false;
	}
	
	/**
	 * Blocks on take until a message arrives. Any exception from processing or from a listener is
	 * logged, followed by a 100 ms pause so repeated failures do not spin. The loop then
	 * continues.
	 */
	public void run(){	     
		while (Thread.currentThread()==gThisThread){
			try{				
				BacsMessage bm = gMessageQueue.take();
				
				this.processMessage(bm);
				// Each listener gets a new MessageEvent wrapping the same message. A slow listener
				// delays every queued message behind it.
				for (MessageEventListener mel : gMsgListeners) {
				     mel.messageEvent(new MessageEvent(this,bm));
				   }
				}catch(Exception e){
					e.printStackTrace();
					DevLog.logNet(e.getMessage());
				try{Thread.sleep(100);}catch(Exception e1){}
			}			
		}
	}
	
	/**
	 * Messages whose source address matches no controller are dropped silently. RMI forwarding is
	 * optional and happens before the controller's own processing.
	 */
	private void processMessage(BacsMessage pMsg){
		MasterController mc = null;
		
		try {
			mc = this.lookupMasterController(pMsg.getSource());			
		} catch (Exception e) {
			//Nothing to see here.
		}
		if(mc != null) {
			if(gRmiServer != null){
				RmiClient client = gRmiServer.getClient(mc.getAddress());
				
				// forward micro messages to the connected rmi client
				if(client != null && pMsg.gMsgType == 0){
					MicroMessage mm = (MicroMessage)pMsg;
					switch (mm.functionCode){
						// For function codes 0 and 2 to 5, only a controller reset command with
						// dataLen below 8 is forwarded. Codes 6 and 7 are always forwarded, and
						// any other code is not forwarded.
						case 0:
						case 2:
						case 3:
						case 4:
						case 5:
							if(mm.isMC()){
								if(mm.dataLen < 8 && mm.isResetCmd()){
									System.out.println("Send reset to rmi client");
									client.addMessage(pMsg);
								}
							}
							break;
						case 6:
						case 7:
							client.addMessage(pMsg);
							break;
					}
				}
			}
		
			// The controller processes the message whether or not it was forwarded.
			mc.processMessage(pMsg);
		}
	}
	
	/**
	 * Enqueues without blocking. On a full queue the message is lost: the first ten failures walk
	 * the thread groups from the root through visit, and only the first shows a dialog.
	 */
	public  void addBacsMessage(BacsMessage bm){
		try {
			gMessageQueue.add(bm);
		} catch (IllegalStateException ex) {
			if(nquefull < 10){
				// Climbs from the current thread group's parent up to the topmost group, the one
				// whose getParent returns null.
				ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
				while (root.getParent() != null) {
					root = root.getParent();	
				}
				visit(root, 0);
				DevLog.logNet("Que add failed: que full");	
				nquefull++;
				if(nquefull == 1){
					// The dialog is posted with invokeLater so it is shown on the Swing event
					// thread, not the caller's thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(null, "Que full.", "Program exit",
									JOptionPane.WARNING_MESSAGE); 
						}
					});
				}
			}else{
				// After ten failures, each dropped message produces only this log line. Its last
				// character, 0 here and 2 in messageEvent, tells the two producers apart.
				DevLog.logNet("QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "0");
			}
		}
	}
	
	/**
	 * Connector callback. Invalid messages are discarded before queueing, and valid ones mark
	 * activity and are enqueued. Overflow is handled as in addBacsMessage but without the "Que add
	 * failed" log line, and the same nquefull counter is shared.
	 */
	public  void messageEvent(MessageEvent e){
	    	  if(e.getMessage().isValid()){
	    		  try { 
	    			  activity = true;
	    		  } catch (ClassCastException e1) {}
				try {
					gMessageQueue.add(e.getMessage()); 
					} catch (IllegalStateException ex) {
						if(nquefull < 10){
							ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
							while (root.getParent() != null) {
								root = root.getParent();	
							}
							visit(root, 0);
							nquefull++;
							if(nquefull == 1){
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(null, "Que full.", "Program exit",
												JOptionPane.WARNING_MESSAGE); 
									}
								});
							}
						}else{
							DevLog.logNet("QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "QUIT" + "2");
						}
					}
	    	  }
	      }

	/**
	 * Recursively enumerates a thread group and its subgroups. level is only incremented on the
	 * way down.
	 */
	public static void visit(ThreadGroup group, int level) {
	    // Get threads in `group'
	    int numThreads = group.activeCount();
	    // activeCount is only an estimate, so the array is doubled to leave room for threads
	    // started between the two calls. enumerate returns the number actually stored.
	    Thread[] threads = new Thread[numThreads*2];
	    // false limits enumeration to this group; subgroups are reached by the recursion below.
	    numThreads = group.enumerate(threads, false);
	    
	    StringBuffer sb = new StringBuffer();
	    // Enumerate each thread in `group'
	    for (int i=0; i<numThreads; i++) {
	        // Get thread
	        Thread thread = threads[i];
	        sb.append(Arrays.toString(thread.getStackTrace())+"\r\n");
	        
	    }

	    // Get thread subgroups of `group'
	    int numGroups = group.activeGroupCount();
	    ThreadGroup[] groups = new ThreadGroup[numGroups*2];
	    numGroups = group.enumerate(groups, false);
	    
	    // Recursively visit each subgroup
	    for (int i=0; i<numGroups; i++) {
	        visit(groups[i], level+1);
	    }
	}
	
	/**
	 * Runs on the caller's thread, not through the queue. The destination is resolved with
	 * lookupMasterController, an unknown destination is only logged, and send exceptions are
	 * swallowed, so the caller gets no result.
	 */
	public void sendMessage(BacsMessage pMsg){
		MasterController mc = null;
		
		try {
			mc = this.lookupMasterController(pMsg.getDest());
		} catch (Exception e) {
		}
		if(mc != null){
			try{
				mc.getConnector().sendMessage(pMsg);
			}catch(Exception e){
				
			}
		} else {
			DevLog.logNet("ROUTING ERROR: MC [" + pMsg.getDest() + "] unknown !");
			
		}
	}	
	/**
	 * Applies the same call to every registered controller under this object's monitor; startSave,
	 * stopSync and sendReset follow the same pattern.
	 */
	public synchronized void startSync(boolean bfast){
		for (MasterController mc : gMasterControllers) {		    
		  	mc.startSync(bfast);
		}			
	}
	
	public synchronized void startSave(List<List<MicroMessage>> listtosave){
		for (MasterController mc : gMasterControllers) {		    
			// Progress is sized from the first inner list, so an empty outer list makes get(0)
			// throw IndexOutOfBoundsException before any save starts.
			mc.setProgress(listtosave.get(0).size());
		  	mc.startSave(listtosave);
		}
	}

	public synchronized void stopSync(){
		for (MasterController mc : gMasterControllers) {		    
		  	mc.stopSync();
		}			
	}
	
	public synchronized void sendReset(){
		for (MasterController mc : gMasterControllers) {		    
		  	mc.sendReset();
		}			
	}
	
	/**
	 * Removing before adding makes a repeated registration leave one entry, moved to the end of
	 * the notification order.
	 */
	public void addNetworkObserver(NetworkModelObserver pNetObserver){
		synchronized(gNetworkObservers){
			gNetworkObservers.remove(pNetObserver);
			gNetworkObservers.add(pNetObserver);
		}		
	}
	
	public void removeNetworkObserver(NetworkModelObserver pNetObserver){
		synchronized(gNetworkObservers){
			gNetworkObservers.remove(pNetObserver);
		}			
	}
	
	/**
	 * Sets the controller's state to 0 before notifying. Each observer's exception is logged and
	 * does not stop the remaining observers.
	 */
	public void obsNotifyRegisteredMC(MasterController pMc){
		pMc.setNetworkState(0);
		synchronized(gNetworkObservers){
			for (NetworkModelObserver nmo : gNetworkObservers) {		    
		  	
				try{nmo.registeredMasterController(pMc);
				}catch(Exception ignore){DevLog.logApp("ObsNotifyRegistered add failed" + ignore);}
			}
		}
	}
	
	/**
	 * Observer exceptions are swallowed without logging.
	 */
	public void obsNotifyRemovedMC(MasterController pMc){
		synchronized(gNetworkObservers){
			for (NetworkModelObserver nmo : gNetworkObservers) {		    
	
				try{nmo.removedMasterController(pMc);
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * The current controller is read once. Only nodes whose channel belongs to it are reported, so
	 * discoveries on other controllers never reach observers.
	 */
	public void obsNotifyDiscoveredNode(Node pNode){
		MasterController current = getCurrentMasterController();
		synchronized(gNetworkObservers){		
			for (NetworkModelObserver nmo : gNetworkObservers) {
				try{
					if(current == pNode.getChannel().getMastercontroller())
						nmo.discoveredNode(pNode,pNode.getChannel().getMastercontroller());
				}catch(Exception ignore){DevLog.logApp("Discovered Node: " + ignore.toString());}
			}
		}
	}
	
	/**
	 * Groups belonging to any controller other than the current one are ignored.
	 */
	public void obsNotifyUpdatedGroup(NodeGroup pNg){
		if(getCurrentMasterController() == pNg.getChannel().getMastercontroller()){
			synchronized(gNetworkObservers){
				for (NetworkModelObserver nmo : gNetworkObservers) {
					try{nmo.updatedGroup(pNg, pNg.getChannel().getMastercontroller());
					}catch(Exception ignore){DevLog.logApp("updatedgroup: " + ignore.toString());}
				}
			}
		}
	}
	
	/**
	 * Unlike node and group updates, zone updates are not filtered by the current controller.
	 */
	public void obsNotifyUpdatedZone(Zone pZone,MasterController mc){
		synchronized(gNetworkObservers){
			for (NetworkModelObserver nmo : gNetworkObservers) {
				try{nmo.updatedZone(pZone,mc);
				}catch(Exception ignore){
					DevLog.logApp("Updated zone: " + ignore.toString());
				}
			}
		}
	}
	
	public void obsNotifyReset(int channelId){
		synchronized(gNetworkObservers){
			for (NetworkModelObserver nmo : gNetworkObservers) {
				try{nmo.networkModelReset(channelId);
				}catch(Exception ignore){
					ignore.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Each observer receives the sync result; a failure is logged and the loop continues.
	 */
	public void obsNotifySyncDone(int syncDone, MasterController mc){
		synchronized(gNetworkObservers){
			for (NetworkModelObserver nmo : gNetworkObservers) {
				try{nmo.syncDone(syncDone, mc);
				}catch(Exception ignore){DevLog.logApp("NotifySyncDone: " + ignore.toString());}
			}
		}
	}
	
	public void obsNotifySaveDone(boolean pass, MasterController mc){
		for (NetworkModelObserver nmo : gNetworkObservers) {
			try{nmo.saveDone(pass, mc);
			}catch(Exception ignore){DevLog.logApp("Save done: " + ignore.toString());}
		}
	}
	
	/**
	 * Each observer's StructureChange is invoked, and failures are logged under the same label as
	 * obsNotifySaveDone.
	 */
	public void obsNotifyStructureChange(MasterController mc){
		for (NetworkModelObserver nmo : gNetworkObservers) {
			try{nmo.StructureChange();
			}catch(Exception ignore){DevLog.logApp("Save done: " + ignore.toString());}
		}
	}

	/**
	 * Returns the live vector, not a copy, so callers see later additions and removals.
	 */
	public synchronized  Vector<MasterController> getMasterControllers(){
		return gMasterControllers;
	}

	public synchronized void removeMessageListener(MessageEventListener l){
		gMsgListeners.remove(l);	
	}
	
	/**
	 * Read-and-clear. After a burst of valid messages, the first call returns true and later calls
	 * return false until another valid message arrives.
	 */
	public boolean checkActivaty(){
		if(activity){
			activity = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns 0 when no controller is current.
	 */
	public int getProgress(){
		if(getCurrentMasterController() != null)
			return getCurrentMasterController().getProgress();
		return 0;
	}
	
	public String getProgressState(){
		if(getCurrentMasterController() != null)
			return getCurrentMasterController().getNetworkStateName();	
		return "";
	}
	
	/**
	 * Moves the current controller from state 4 to state 6 and reports whether it did. With no
	 * current controller this throws NullPointerException.
	 */
	public boolean startEdit(){
		if(getCurrentMasterController().getNetworkState() == 4){
			getCurrentMasterController().setNetworkState(6);
			return true;
		}
		return false;
	}
	/**
	 * Upper bound on controllers in state 5 at once before the sync-all thread starts more.
	 */
	private final static int MAX_MCUS_SYNCING = 50;
	/**
	 * Every ten seconds the thread counts controllers in state 5, then starts a non-fast sync for
	 * each controller in state 3 whose last sync start is over 30 s old, while the count stays
	 * below 50. Example: with 48 syncing and five eligible, two are started and the other three
	 * wait for a later round.
	 */
	private Thread sync_allThread(){
		Thread th = new Thread(){
			@Override
			public void run(){
				Thread thisThread = Thread.currentThread();
				// The loop ends once sync_all no longer refers to this thread. An interrupt is
				// swallowed and only cuts the current sleep short.
				while (sync_all == thisThread) {
					try{
						Thread.sleep(1000*10);
						int bsyncing = 0;
						
						// Iterates a snapshot copy, so controllers added or removed meanwhile do
						// not disturb the loop.
						for (MasterController mc : new ArrayList<MasterController>(gMasterControllers)) {					
							switch(mc.getNetworkState()){
							case 5:
								bsyncing++;
								break;
							}
						}
						
						DevLog.logNet("check mcu's synching: "+ bsyncing);					    
						
						// start pending syncs, limited to MAX_MCUS_SYNCING at a time
						for (MasterController mc : new ArrayList<MasterController>(gMasterControllers)) {
						  	switch(mc.getNetworkState()){
						  		case 3:
						  			if(bsyncing < MAX_MCUS_SYNCING && (System.currentTimeMillis() - mc.getStartSyncTime())>30*1000){
							  			mc.startSync(false);
							  			bsyncing++;							  			
							  		}
							  		break;
						  		default:
						  			
							}
						}
					}catch(InterruptedException ex){}
				}
			}
		};
		return th;
	}

	

	/**
	 * Collects nodes from channel indices 0 to getChanelCount minus one of every controller.
	 */
	public synchronized List<Node> getAllNodes(){
		List<Node> nList = new ArrayList<Node>();
		for (MasterController mc : gMasterControllers) {
			for(int i = 0; i < mc.getConnector().getChanelCount();i++){
				nList.addAll(mc.getChannel(i).getAllNodes());
			}
		}
		return nList;
	}
	public synchronized List<Node> getAllNodes(MasterController mc){
		List<Node> nList = new ArrayList<Node>();
			for(int i = 0; i < mc.getConnector().getChanelCount();i++){
				nList.addAll(mc.getChannel(i).getAllNodes());
			}
		return nList;
	}
	/**
	 * Matches the address with equals, not match, stops at the first hit, and returns an empty
	 * vector for an unknown address.
	 */
	public synchronized  Vector<Node> getAllNodes(String ip){
		Vector<Node> nodes = new Vector<Node>();
		for (MasterController mc : gMasterControllers) {
			if(mc.getAddress().equals(ip)){
				nodes.addAll(mc.getAllNodes());
				break;
			}
		}
		return nodes;
	}
	
	/**
	 * Returns the controller's own routing-table vector when found, and an empty vector otherwise.
	 */
	public synchronized  Vector<RouteTableMessage> getRoutingTable(String ip){
		Vector<RouteTableMessage> rt = new Vector<RouteTableMessage>();
		for (MasterController mc : gMasterControllers) {
			if(mc.getAddress().equals(ip)){
				rt = mc.getMcuRT();
				break;
			}
		}
		return rt;
	}
	
	public synchronized List<NodeGroup> getGroupNodes(){
		List<NodeGroup> nList = new ArrayList<NodeGroup>();
		for (MasterController mc : gMasterControllers) {
			for(int i = 0; i< mc.getConnector().getChanelCount();i++){
				nList.addAll(mc.getChannel(i).getAllNodeGroups());
			}
		}
		return nList;
	}
	
	/**
	 * Sums per channel index across all controllers into four slots. Example: two controllers,
	 * each with 3 matching nodes on channel 0 and 1 on channel 1, give {6, 2, 0, 0}.
	 */
	public int[] getNodeCount(int pTypeCode){
		int[] nret = new int[4];
		for (MasterController mc : gMasterControllers) {
			for(int i = 0; i< mc.getConnector().getChanelCount();i++){
				nret[i] += mc.getChannel(i).getNodeCount(pTypeCode);
			}
		}
		return nret;
	}
	
	/**
	 * Compares the live nodes of the controller at sip with a serialized snapshot. Pairs are
	 * matched by type code and serial number and compared node by node. A live node with no
	 * partner becomes a "New Node" warning, and a snapshot node left over becomes a "Node missing"
	 * error. Only the first controller with that address is compared; none yields an empty list.
	 */
	public List<NetworkCompareMessage> compareSerializable(String sip, Serializable obj){
		List<NetworkCompareMessage> msgs = new ArrayList<NetworkCompareMessage>();
		
		// The argument must be a NetworkSerialized, or the cast throws ClassCastException.
		NetworkSerialized cmpobj = (NetworkSerialized)obj;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				List<Node> nodes = mc.getAllNodes();
				// Copied into a Vector because matched entries are removed, and the list from
				// Arrays.asList cannot shrink.
				List<NodeSerialized> serializedNodes = new Vector<NodeSerialized>(Arrays.asList(cmpobj.getNodeList()));
				
				for(Node node : nodes){
					String serial = node.getSerialNo();
					int typecode = node.getTypeCode();
					// Comparing the size before and after the inner loop shows whether a partner
					// was found and removed.
					int size = serializedNodes.size();
					for(NodeSerialized nodetocheck : serializedNodes){
						if(nodetocheck.getTypeCode() == typecode && 
							nodetocheck.getSerialNo().equals(serial)){
							List<NetworkCompareMessage> nodemsgs = node.compareSerializable(nodetocheck);
							for(NetworkCompareMessage ncmsg : nodemsgs){
								ncmsg.setIp(sip);
							}
							msgs.addAll(nodemsgs);
							// Each snapshot node is consumed at most once. The break right after
							// the removal keeps the for-each iterator from advancing over the
							// changed list.
							serializedNodes.remove(nodetocheck);
							break;
						}
					}
					if(size == serializedNodes.size())
						msgs.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Warning, "New Node",sip));
				}
				
				for(NodeSerialized nodetocheck : serializedNodes){
					// Missing nodes have no live counterpart, so a placeholder node on channel -1
					// carries the type code and serial number.
					Node node = new Node(new Channel(-1),nodetocheck.getTypeCode(),0);
					node.setSerialNo(nodetocheck.getSerialNo());
					msgs.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error, "Node missing",sip));
				}
				
				
				return msgs;
			}
		}
		return msgs;
	}
	/**
	 * Same matching as the address-specific overload, but over every controller's nodes and
	 * without setting an address on the messages.
	 */
	public List<NetworkCompareMessage> compareSerializable(Serializable obj){
		List<NetworkCompareMessage> msgs = new ArrayList<NetworkCompareMessage>();
		
		NetworkSerialized cmpobj = (NetworkSerialized)obj;
				
		List<Node> nodes = getAllNodes();
		List<NodeSerialized> serializedNodes = new Vector<NodeSerialized>(Arrays.asList(cmpobj.getNodeList()));
		
		
		for(Node node : nodes){
			String serial = node.getSerialNo();
			int typecode = node.getTypeCode();
			int size = serializedNodes.size();
			for(NodeSerialized nodetocheck : serializedNodes){
				if(nodetocheck.getTypeCode() == typecode && 
					nodetocheck.getSerialNo().equals(serial)){
					msgs.addAll(node.compareSerializable(nodetocheck));
					serializedNodes.remove(nodetocheck);
					break;
				}
			}
			if(size == serializedNodes.size())
				msgs.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Warning, "New Node"));
		}
		
		for(NodeSerialized nodetocheck : serializedNodes){
			Node node = new Node(new Channel(-1),nodetocheck.getTypeCode(),0);
			node.setSerialNo(nodetocheck.getSerialNo());
			
			msgs.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error, "Node missing"));
		}
		return msgs;
	}
	
	/**
	 * Serializes every node of every controller into one NodeSerialized array. Each node's
	 * createSerializable must return a NodeSerialized, or toArray throws ArrayStoreException.
	 */
	@Override
	public Serializable createSerializable() {
		NetworkSerialized obj = new NetworkSerialized();
		
		List<Node> nodes = getAllNodes();
		
		List<Serializable> serializedNodes = new ArrayList<Serializable>();
		for(Node node : nodes){
			serializedNodes.add(node.createSerializable());
		}
		NodeSerialized[] arrNodesSerialized =  new NodeSerialized[serializedNodes.size()];
		serializedNodes.toArray(arrNodesSerialized);
		obj.setNodeList(arrNodesSerialized);		
		return obj;
	}
	public MasterController getCurrentMasterController() {
		synchronized(currentMcuSync){
			return gCurrentMasterController;
		}
	}

	/**
	 * Holding currentMcuSync, the method resets channels 0 to count minus one and replays a
	 * discovery for each node of the new controller. The nested getCurrentMasterController
	 * re-enters the same lock and sees the new value. getAllNodes also takes this object's monitor
	 * while currentMcuSync is held.
	 */
	public void setCurrentMasterController(MasterController mc) {
		synchronized(currentMcuSync){
			gCurrentMasterController = mc;
			if(mc != null){
				for(int i = 0; i < mc.getConnector().getChanelCount();i++){
					obsNotifyReset(i);
				}
				List<Node> allnodes = getAllNodes(mc);
				for(Node node : allnodes){
					obsNotifyDiscoveredNode(node);
				}
			}else{
				// With no current controller, observers reset a fixed three channels, 0 to 2.
				for(int i = 0; i < 3;i++){
					obsNotifyReset(i);
				}
			}
		}
	}
	

	/**
	 * Finds a group whose interface serial matches, preferring the analog node and then the wall
	 * stat, each only when temperature is enabled. If none gives a value, the interface's
	 * controller state is mapped to a code: -1 gives -3, 1 gives -4 and 5 gives -2. Any other
	 * state, or an unknown serial, stays -1.
	 */
	public double getTemperature(String serial) {
		double rettemp = -1;
		List<NodeGroup> ngs = getGroupNodes();
		for (NodeGroup ng : ngs) {
			InterfaceNode iface = ng.getInterfaceNode();
			if(iface.getSerialNo().equals(serial)){
				TempNode anode = ng.getAnalogNode();
				TempNode wnode = ng.getWallStatNode();

				if(anode != null && PdoTypes.Controll.isTemp(anode.getCommand())){
					rettemp = anode.getTemp();
					break;
				}
				if(wnode != null && PdoTypes.Controll.isTemp(wnode.getCommand())){
					rettemp = wnode.getTemp();
					break;
					
				}
			}
		}
		if(rettemp == -1){
			List<Node> nodes = getAllNodes();
			for (Node node : nodes) {			
				if(node instanceof InterfaceNode && node.getSerialNo().equals(serial)){
					// no temperature available: report the network state as a negative code
					switch(node.getChannel().getMastercontroller().getNetworkState())
					{
						case -1:
							rettemp = -3;
							break;
						case 1:
							rettemp = -4;
							break;
						case 5:
							rettemp = -2;
							break;
					}
					break;
				}
			}
		}
		return rettemp;
	}
	/**
	 * Returns the interface status of the first group with that serial, or -1.
	 */
	public int getDiffuserState(String serial) {
		int nret = -1;
		List<NodeGroup> ngs = getGroupNodes();
		for (NodeGroup ng : ngs) {
			InterfaceNode iface = ng.getInterfaceNode();
			if(iface.getSerialNo().equals(serial)){
				nret = iface.getStatus();
				break;
			}
		}
		return nret;
	}
	/**
	 * Uses the same analog-then-wall-stat precedence as getTemperature and returns -1 when neither
	 * is temperature-enabled.
	 */
	public double getSetpoint(String serial) {
		double retsp = -1;
		List<NodeGroup> ngs = getGroupNodes();
		for (NodeGroup ng : ngs) {
			InterfaceNode iface = ng.getInterfaceNode();
			if(iface.getSerialNo().equals(serial)){
				TempNode anode = ng.getAnalogNode();
				TempNode wnode = ng.getWallStatNode();

				if(anode != null && PdoTypes.Controll.isTemp(anode.getCommand())){
					retsp = anode.getSetpoint1();
					break;
				}
				if(wnode != null && PdoTypes.Controll.isTemp(wnode.getCommand())){
					retsp = wnode.getSetpoint1();
					break;					
				}
			}
		}
		return retsp;
	}

	/**
	 * Chooses the temperature node as in getSetpoint, then builds an SDO request from index 11 of
	 * that node's SDO tree and sends it. Returns 1 once the request is sent, which does not
	 * confirm it was applied, and -1 when no node qualifies or encoding throws
	 * NumberFormatException.
	 */
	public int setSetpoint(String serial, double sp) {
		int nret = -1;
		TempNode tempnode = null;
		List<NodeGroup> ngs = getGroupNodes();
		for (NodeGroup ng : ngs) {
			InterfaceNode iface = ng.getInterfaceNode();
			if(iface.getSerialNo().equals(serial)){
				TempNode anode = ng.getAnalogNode();
				TempNode wnode = ng.getWallStatNode();

				if(anode != null && PdoTypes.Controll.isTemp(anode.getCommand())){
					tempnode = anode;
					break;
				}else if(wnode != null && PdoTypes.Controll.isTemp(wnode.getCommand())){
					tempnode = wnode;
					break;					
				}
			}
		}
		if(tempnode != null){
			SdoIndex spSdoIndex = tempnode.getSdoTreeRoot().getSdoIndex(11);
			try{
				// The payload length comes from the SDO index; slots 0 to 3 are filled below, so
				// that index must be at least four long.
				int[] data = new int[spSdoIndex.getLenght()];
				data[0] = 3;
				data[1] = spSdoIndex.getIndex();
				data[2] = spSdoIndex.getField(0).encodeValue(""+sp)[0];
				data[3] = spSdoIndex.getField(1).encodeValue()[0];

				MicroMessage m = MicroMessage.createSdoRequest(tempnode.getMCAddress(), tempnode.getChannelId(), 0, tempnode.getTypeCode(), tempnode.getId(), data);
				// Sent through the application-wide model from Main, not through this instance
				// directly.
				Main.getNetworkModel().sendMessage(m);
				nret = 1;
			}catch(NumberFormatException e1){
				DevLog.logApp("Invalid setpoint 1 value entered");
			}
		}
		return nret;
	}

	/**
	 * Returns 1 only when a connected controller was disconnected, and 0 for an unknown address or
	 * one already disconnected.
	 */
	public int disconnectIp(String sip) {
		int nret = 0;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				if(mc.getConnector().isConnected()){
					mc.getConnector().disconnect();
					nret = 1;
				}
				break;
			}
		}
		return nret;
	}
	
	public int connectIp(String sip) {
		int nret = 0;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				if(!mc.getConnector().isConnected()){
					mc.getConnector().connect();
					nret = 1;
				}
				break;
			}
		}
		// a TCP disconnect drops the controller from the model: connect it as the server does a listed one
		if(!existsMasterController(sip)){
			// The address must have the form host:port; without a colon, ip_port[1] throws
			// ArrayIndexOutOfBoundsException.
			String[] ip_port = sip.split(":");
			new ConnectFrame(null,true).setConnectionType_Connection(new String[]{"TCPIP",ip_port[0]},ip_port[1],true);
			nret = 1;
		}
		return nret;
	}
	/**
	 * Returns false for an unknown address.
	 */
	public boolean isConnected(String sip) {
		boolean bret = false;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				bret = mc.getConnector().isConnected();
				break;
			}
		}
		return bret;
	}

	/**
	 * Matches with equals, unlike lookupMasterController, which uses MasterController.match.
	 */
	public MasterController getMasterController(String sip){
		MasterController retmc = null;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				retmc = mc;
				break;
			}
		}
		return retmc;
	}

	/**
	 * Despite the plural name, only channel 0 of the matching controller is returned; null when
	 * there is no match.
	 */
	public Channel getChannels(String sip){
		Channel retchs = null;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				retchs = mc.getChannel(0);
				break;
			}
		}
		return retchs;
	}
	public Vector<NodeGroup> getAllNodeGroups(String sip){
		Vector<NodeGroup> retngs = new Vector<NodeGroup>();
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(sip)){
				retngs = mc.getAllNodegroups();
				break;
			}
		}
		return retngs;
	}

	/**
	 * Once set, processMessage forwards qualifying messages to the RMI client for each controller
	 * address.
	 */
	public void setRmiServer(RmiServer2 rmiserver) {
		gRmiServer = rmiserver;		
	}
	
	public RmiServer2 getRmiServer() {
		return gRmiServer;		
	}
	
	/**
	 * Returns -2 when no controller has that address, otherwise its network state.
	 */
	public int getMcuStatus(String ip){
		int retstatus = -2;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip)){
				retstatus = mc.getNetworkState();
				break;
			}
		}
		return retstatus;
	}
	
	/**
	 * The state is set to 6 before the save starts. An unknown address does nothing.
	 */
	public void sendSaveList(List<List<MicroMessage>> listtosave, String ip) {
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip)){
				mc.setNetworkState(6);
				mc.startSaveRmi(listtosave);
				break;
			}
		}
	}

	/**
	 * Only a controller in state 4 is updated. It is sent payload {1, 24, bmscmd} on channels 0 to
	 * 3 for type codes 8 and 7, node 0. A failed send is printed and the loop goes on, so true
	 * means attempted, not delivered. Every controller with that address is visited, because there
	 * is no break.
	 */
	public boolean batchBmsCmdChange(int bmscmd, String ip) {
		boolean bupdated = false;
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip)){
				if(mc.getNetworkState() == 4){
					int[] data = new int[3];
					data[0] = 1;
					data[1] = 24;
					data[2] = bmscmd;

					for (int chnr = 0; chnr < 4; chnr++) {
						try{			
							MicroMessage m = MicroMessage.createSdoRequest(mc.getAddress(), (chnr), 0, 8, 0, data);
							mc.getConnector().sendMessage(m);
							m = MicroMessage.createSdoRequest(mc.getAddress(), (chnr), 0, 7, 0, data);
							mc.getConnector().sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					bupdated = true;
				}
			}
		}
		return bupdated;
	}
	public boolean batchTempCompOffsetChange(String offset, String ip) {
		boolean bupdated = false;
		
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip)){
				Vector<Node> nodes = mc.getAllNodes();
				// The voltage type comes from the first node whose product code contains "BT"
				// (24V) or "BL" (12V). When neither appears, it stays empty and takes the non-24V
				// branch.
				String sVType ="";
				for(Node node : nodes){
					String pcode = node.getProductCode();
					if(pcode.contains("BT")){
						sVType = "24V";
						break;
					}else if(pcode.contains("BL")){
						sVType = "12V";
						break;
					}
				}

				if(mc.getNetworkState() == 4){
					int[] data = new int[3];
					if(sVType.equals("24V")){
						data[0] = 1;
						data[1] = 22;
						// The 24V branch scales tenths with truncation: "1.5" gives 15. The other
						// branch uses integer parsing: "2" gives 20, while "1.5" throws
						// NumberFormatException, which is not caught here.
						double d = Double.parseDouble(offset);
						data[2] = (int)(d*10);
					}else{
						data[0] = 1;
						data[1] = 22;
						data[2] = Integer.parseInt(offset)*10;
					}
					
					// The offset goes only to type code 8 on channels 0 to 3.
					for (int chnr = 0; chnr < 4; chnr++) {
						try{			
							MicroMessage m = MicroMessage.createSdoRequest(mc.getAddress(), (chnr), 0, 8, 0, data);
							mc.getConnector().sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					bupdated = true;
				}
			}
		}		
		
		return bupdated;
	}
	
	public boolean batchSetpointChange(String sp1, String ip) {
		boolean bupdated = false;
		
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip)){
				Vector<Node> nodes = mc.getAllNodes();
				String sVType ="";
				for(Node node : nodes){
					String pcode = node.getProductCode();
					if(pcode.contains("BT")){
						sVType = "24V";
						break;
					}else if(pcode.contains("BL")){
						sVType = "12V";
						break;
					}
				}
				
				if(mc.getNetworkState() == 4){
					int[] data = new int[5];				
					// The 24V branch clamps to at least 14, subtracts 14 and scales by ten: "21.5"
					// gives 75, and "10" gives 0. The other branch truncates to whole degrees, so
					// "21.7" gives 21.
					if(sVType.equals("24V")){
						data[0] = 1;
				    	data[1] = 11; 
				    	double d = Double.parseDouble(sp1);
				    	if(d < 14) d = 14;
				    	d -= 14;
				    	d *= 10;
				    	data[2] = (int)d;
						data[3] = 0;
						data[4] = 1; //Setpoint manual or scheduled
					}else{
						data[0] = 1;
				    	data[1] = 11; //setpoint1 index
				    	// Here the whole degrees are sent unscaled.
				    	data[2] = (int)Double.parseDouble(sp1);
				    	//Setpoint offset
						data[3] = 0x12;				    		
				    	data[4] = 0;
						
					}
					// Each channel gets the same payload for type codes 8 and 7; a failure on one
					// channel does not stop the others.
					for (int chnr = 0; chnr < 4; chnr++) {
						try{			
							MicroMessage m = MicroMessage.createSdoRequest(mc.getAddress(), (chnr), 0, 8, 0, data);
							mc.getConnector().sendMessage(m);
							m = MicroMessage.createSdoRequest(mc.getAddress(), (chnr), 0, 7, 0, data);
							mc.getConnector().sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					bupdated = true;
				}
			}
		}		
		
		return bupdated;
	}
	
	/**
	 * Builds error messages for the controller at ip, and only when its state is 4. Zone checks
	 * come first, then node checks, then the diffuser back-off lists. The per-zone arrays hold
	 * zone ids 0 to 60, so any other id outside -1 would throw ArrayIndexOutOfBoundsException.
	 */
	public List<NetworkCompareMessage> getVerifyList(String ip){
		List<NetworkCompareMessage> verifyList = new ArrayList<NetworkCompareMessage>();
		for (MasterController mc : gMasterControllers) {
			if(mc != null && mc.getAddress().equals(ip) && mc.getNetworkState() == 4){
				int[] nzoneused = new int[61];
				int[] nsensforzone = new int[61];
				int[] nsptsforzone = new int[61];
				int[] nbmsforzone = new int[61];
				int[] ncosforzone = new int[61];
				Vector<NodeGroup> ngs = mc.getAllNodegroups();
				for (NodeGroup ng : ngs) {
					// getZone must return a zone for every group here, or this line throws
					// NullPointerException.
					int nzone = mc.getZone(ng).getZoneId();
					InterfaceNode iface = ng.getInterfaceNode();
					AnalogNode anode = ng.getAnalogNode();
					WallStatNode wnode = ng.getWallStatNode();
					FlowNode fnode = ng.getFlowNode();
					if(nzone != -1){
						// Zone 0 is counted as used too, but the "no sensor" and "no setpoint"
						// checks below skip it. A zone of -1 is left out of every count.
						nzoneused[nzone]++;
					}

					if(nzone == 0){
						verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error, "Diffuser not part of a zone ","","",ip));
					}else if (nzone != -1){
						boolean btemp1en = false;
						boolean btemp2en = false;
						boolean bsp1_1en = false;
						boolean bsp1_2en = false;
						boolean bsp2_1en = false;
						boolean bsp2_2en = false;
						boolean bco1 = false;
						boolean bco2 = false;
						boolean extMode = false;
						
						if(anode != null){
							int cmd = anode.getCommand();
							btemp1en = PdoTypes.Controll.isTemp(cmd);
							bsp1_1en = PdoTypes.Controll.isSetpoint1(cmd);
							bsp2_1en = PdoTypes.Controll.isBmsSp2Enable(cmd);
							extMode = PdoTypes.Controll.isExtMode(cmd);
							bco1 = PdoTypes.Controll.isCo(cmd);
						}
						if(wnode != null){
							int cmd = wnode.getCommand();
							btemp2en = PdoTypes.Controll.isTemp(cmd);
							bsp1_2en = PdoTypes.Controll.isSetpoint1(cmd);
							bsp2_2en = PdoTypes.Controll.isBmsSp2Enable(cmd);
							// When both nodes exist, the wall stat's extMode overwrites the analog
							// node's.
							extMode = PdoTypes.Controll.isExtMode(cmd);
							bco2 = PdoTypes.Controll.isCo(cmd);
						}
						if(fnode != null){
							if(iface.getNeckSize() != fnode.getNeckSize()){
								verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error, "Zone: "+nzone+" Conflicting necksize setup, flow and interface","","",ip));
							}
						}
						// A conflict is reported when both the analog and the wall-stat node
						// enable temperature, setpoint 1 or change-over.
						if((btemp1en && btemp2en) || 
								(bsp1_1en && bsp1_2en) || 
								(bco1 && bco2)){
							verifyList.add(new NetworkCompareMessage(iface,NetworkCompareMessage.Type.Error, "Zone: "+nzone+" Conflicting sensing setup","","",ip));
						}

										
						if(btemp1en)nsensforzone[nzone]++;
						if(btemp2en)nsensforzone[nzone]++;
						if(bsp1_1en)nsptsforzone[nzone]++;
						if(bsp1_2en)nsptsforzone[nzone]++;
						// Setpoint-2 enables count as setpoints outside ext mode and as BMS
						// commands in ext mode. Example: zone 3 with two groups each enabling
						// setpoint 1 gives nsptsforzone[3] = 2 and a "More than one setpoint"
						// error.
						if(bsp2_1en && !extMode)nsptsforzone[nzone]++;
						if(bsp2_2en && !extMode)nsptsforzone[nzone]++;
						if(bsp2_1en && extMode)nbmsforzone[nzone]++;
						if(bsp2_2en && extMode)nbmsforzone[nzone]++;
						if(bco1)ncosforzone[nzone]++;
						if(bco2)ncosforzone[nzone]++;	
					}
				}

				for(int i = 0; i < 61;i++){
					if(nzoneused[i] != 0){
						if(nsensforzone[i] == 0 && i > 0){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" No space temperature enabled","","",ip));
						}
						if(nsensforzone[i] > 1){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" More than one space temperature enabled","","",ip));
						}
						if(nsptsforzone[i] == 0 && i > 0){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" No setpoint enabled","","",ip));
						}
						if(nsptsforzone[i] > 1){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" More than one setpoint enabled","","",ip));
						}
						if(ncosforzone[i] > 1){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" More than one change over enabled","","",ip));
						}
						if(nbmsforzone[i] > 1){
							verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Zone: "+i+" More than one BMS command enabled","","",ip));
						}
					}
				}				
				
				// Temperature nodes set one of the two flags, and only a mix of both units
				// produces an error.
				boolean bfahr = false;
				boolean bcelsius = false;
				Vector<Node> nodes = mc.getAllNodes();
				for(Node node : nodes){
					if(node.isHostIdZero()){
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error, "Unresolved host. Resync network.","","",ip));
					}
					if(!node.isActive()){
						verifyList.add(new NetworkCompareMessage(node,NetworkCompareMessage.Type.Error, "Node offline","","",ip));
					}					
					if(node instanceof TempNode){
						TempNode tmpnode = (TempNode)node;
						if(tmpnode.isFahrenheit()){
							bfahr = true;
						}else{
							bcelsius = true;
						}
					}
				}
				if(bfahr && bcelsius){
					verifyList.add(new NetworkCompareMessage(new Node(new Channel(-1),0,0),NetworkCompareMessage.Type.Error, "Mixed use of degrees Fahrenheit and degrees Celsius units","","",ip));
				}
				
				for(int ch = 0; ch < 4; ch++){
					if(mc.getChannel(ch) != null){
						List<MicroMessage> dbol = mc.getChannel(ch).getDiffBackoffList();
						for(MicroMessage bo_mm : dbol){
							// serial number is BCD coded in data bytes 3..6
							String bo_serial = "";
							// Appends the high nibble and then the low nibble of data bytes 3 to 6
							// as decimal digits. For example, a byte 0x45 appends "4" then "5".
							for(int j = 3; j < 7; j++){
								bo_serial += bo_mm.data[j]>>4;
								bo_serial += bo_mm.data[j]&0xF;
							}
							Node nd = new Node(new Channel(bo_mm.channel),bo_mm.typeCode,bo_mm.id);
							nd.setSerialNo(bo_serial);
							// Unlike the other verification messages, these carry no address
							// argument.
							verifyList.add(new NetworkCompareMessage(nd,NetworkCompareMessage.Type.Error, "Node Id not assigned ","",""));
						}
					}	
				}
			}
		}
		
		return verifyList;
	}
}
