/*
 * Runs a background thread that repeats a cycle while the connector is connected. Each cycle walks
 * channels 0 to 3 and either sends each simulated node's PDO messages or, for a channel paused for
 * more than 50 ms, sends a global master command with value 3. The cycle runs inside
 * synchronized(this) and the waits release the monitor, so pause, start and stop only get in
 * during those waits. stop clears the thread field, which ends the loop at its next check.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.MainSimulator;
import za.co.tellalix.bacs.net.MicroMessage;

public class SimulatorPdoData implements Runnable {
  
  private SimulatorTcpIpConnector simCon;
  private Thread gThisThread;
  /**
   * One pause flag and one pause time per channel, so channel indices must be 0 to 3.
   */
  private boolean[] pause;
  private long[] pauseTime;
  
  public SimulatorPdoData(SimulatorTcpIpConnector simConn) {
  	simCon = simConn;
  	pause = new boolean[4];
  	pauseTime = new long[4];
  }
  
  /* (non-javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    try {
      // The loop runs only in the thread last created by start, so stop or a later start ends it
      // after the current cycle.
      while (Thread.currentThread() == gThisThread ) {
        try {
          synchronized (this) {
          	
            wait(200);
            
            if(simCon != null && simCon.isConnected()) {
            	for ( int ch = 0 ; ch < pause.length ; ch++) {
            		if(pause[ch]) {
                	// Sent on every cycle while the channel is paused, once 50 ms have passed
                	// since the last pause call.
                	if(System.currentTimeMillis() > pauseTime[ch] + 50) {
	            		MicroMessage mm = 
									  		MicroMessage.createGlobalMasterCommand(
									  				simCon.getAddress(),
									  				ch, 3);
		  			    simCon.getSender().sendMessage(mm.getBytes(), true);
                	}
            		} else {
            			pdoData(ch);
            		}
            	}
            }
          }
        } catch (InterruptedException e) {  }
      }
    } catch (Exception e) {}
  }
  
  /**
   * Must be called while holding this object's monitor, because wait needs it; otherwise wait
   * throws IllegalMonitorStateException. Nodes are sent one type at a time for ids 0 to 14, with a
   * 50 ms wait after each node that is present.
   */
  protected void pdoData(int ch) {
    int id;
    byte[] mm;
    for (id = 0 ; id  < 15 ; id++ )
    {
      if(MainSimulator.getSimInterfNodes()[ch][id] != null) {
        //PDO3
        mm = MainSimulator.getSimInterfNodes()[ch][id].getPdo3();
        // Each send is guarded and any exception is ignored, so one failed send does not stop the
        // rest of the cycle.
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
        //PDO4
        mm = MainSimulator.getSimInterfNodes()[ch][id].getPdo4();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
      
        try { super.wait(50); } catch (InterruptedException e) {  }
      }
    }
    for (id = 0 ; id  < 15 ; id++ )
    {
      if(MainSimulator.getSimAnaNodes()[ch][id] != null) {
        //PDO2
        mm = MainSimulator.getSimAnaNodes()[ch][id].getPdo2();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
        //PDO4
        mm = MainSimulator.getSimAnaNodes()[ch][id].getPdo4();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
      
        try { super.wait(50); } catch (InterruptedException e) {  }
      }
    }
    for (id = 0 ; id  < 15 ; id++ )
    {
      if(MainSimulator.getSimWallNodes()[ch][id] != null) {
        //PDO2
        mm = MainSimulator.getSimWallNodes()[ch][id].getPdo2();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
        //PDO4
        mm = MainSimulator.getSimWallNodes()[ch][id].getPdo4();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
      
        try { super.wait(50); } catch (InterruptedException e) {  }
      }
    }
    for (id = 0 ; id  < 15 ; id++ )
    {
      if(MainSimulator.getSimFlowNodes()[ch][id] != null) {
        //PDO4
        mm = MainSimulator.getSimFlowNodes()[ch][id].getPdo4();
        try {
          if(simCon.isConnected()) {
        	  simCon.getSender().sendMessage(mm);
          }
        } catch (Exception e) {  }
      
        try { super.wait(50); } catch (InterruptedException e) {  }
      }
    }
    
    // After the nodes, one fixed type 1 message goes to loop 1, type code 7, id 1, with data[1] =
    // 0xE0 | 1 = 0xE1, followed by a 200 ms wait.
    int lp = 1;
    int tc = 7;
    int id_l = 1;
    int[] data = new int[3];
    
    data[0] = 0;
    data[1] = 0xE0;
    data[1] = data[1] | (id_l & 0xF);
    
    MicroMessage mm_l = new MicroMessage(
        "", ch, 1, lp, tc, id_l, data);

    try {
      if(simCon.isConnected()) {
        simCon.getSender().sendMessage(mm_l.getBytes());
      }
      wait(200);
    } catch (Exception e) {  }
  }
  
  /**
   * Each call starts a new thread. Any previous thread stops at its next loop check because it is
   * no longer gThisThread.
   */
  public synchronized void start(SimulatorTcpIpConnector simConn) {
  	simCon = simConn;
    gThisThread = new Thread(this);
    gThisThread.setName("simulatorPdoData");
    gThisThread.start();
  }
  
  /**
   * The interrupt wakes the thread from a wait. If it is caught inside pdoData, it only ends that
   * wait, and the loop exits at its next check.
   */
  public synchronized void stop() {
    Thread tmp = gThisThread;
    gThisThread = null;
    if (tmp != null) {
      tmp.interrupt();
    }
  }
  
  public synchronized void pause(int ch, boolean p) {
  	pause[ch] = p;
  	// The time is recorded on every call, whether pausing or resuming.
  	pauseTime[ch] = System.currentTimeMillis();
  }
}
