/*
 * Keeps start and stop state for a receive worker owned by the RMI connector; start launches a
 * thread on the empty run, which ends at once, and stop interrupts the thread and drops its
 * handle.
 */
package za.co.tellalix.bacs.rmi.client;

import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerRmiRxWorker implements Runnable {

	private MasterControllerRmiConnector gOwner = null;
	private boolean gStarted = false;
	private boolean gConntrolledStop = false;
	private Thread gThisThread = null;
	public MasterControllerRmiRxWorker(MasterControllerRmiConnector pOwner)
	{
		gOwner = pOwner;	
	}
	
	public void run()
	{
	}
	
	public void start() 
	{
		synchronized(this)
		{
			// Starting again stops the previous thread first, so at most one handle is kept.
			if(gStarted) stop();
           
			DevLog.logApp("Starting MasterControllerRmiRxWorker...");
			
			gConntrolledStop = false;
			gThisThread = new Thread(this);
			gThisThread.start();
			gThisThread.setName("mcrmirxworker");
			gStarted = true;
			
			DevLog.logApp("Starting MasterControllerRmiRxWorker...Done.");
		}
	}
	
	public void stop() 
	{
		synchronized(this)
		{
			DevLog.logApp("Stopping MasterControllerRmiRxWorker...");
		
			// When not started, stop does nothing beyond the first log line.
			if(!gStarted) return;
		
			gConntrolledStop = true;
			gThisThread.interrupt();
		
			gThisThread = null;
			gStarted = false;
		
			DevLog.logApp("Stopping MasterControllerRmiRxWorker...Done.");
		
		}
	}
	
	

}
