/*
 * Sends command bytes for a master controller reached over RMI. add forwards each byte array at
 * once to the remote sendOneMessage, tagged with the owning connector's "ip:port" address, so
 * nothing is buffered and flush only logs.
 */
package za.co.tellalix.bacs.rmi.client;

import za.co.tellalix.bacs.net.hw.GenericCommandSender;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.util.DevLog;

public class MasterControllerRmiCommandSender extends GenericCommandSender  {
	
	private ReceiveMessageInterface gRmiServerInt = null;
	private MasterControllerRmiConnector gOwner;
	/**
	 * Counts sent messages as a byte, so after 127 the next send wraps it to -128.
	 */
	private byte gCounter = 0;
	private long gLastTxTimeMs = 0;
	
	public MasterControllerRmiCommandSender(MasterControllerRmiConnector pOwner)
	{
		gOwner = pOwner;
	}
	
	protected void do_work() throws Exception
	{
		try{
		Thread.sleep(10);
		}catch(InterruptedException e){
		}
	}
	
	private void sendOneMessage(byte[] pMsg) throws Exception
	{
		gRmiServerInt.sendOneMessage(pMsg, gOwner.getAddress());
		gCounter++;
	}
	
	public synchronized void add(byte[] pCmd) throws Exception
	{
		if (!isAlive()) throw new Exception("CommandSender not alive!");
		sendOneMessage(pCmd);
		
	}
	
	public synchronized void flush() throws Exception 
	{
		if (!isAlive()) throw new Exception("CommandSender not alive!");
		DevLog.logTcp("FLUSH");
	}

	public synchronized void start(ReceiveMessageInterface gRmiServerInt) 
	{
		if (isAlive()) stop();
		
		// The stub must be stored before super.start(), because add calls it as soon as the sender
		// reports alive.
		this.gRmiServerInt = gRmiServerInt;
		gLastTxTimeMs = 0;
		DevLog.logTcp("MasterControllerRmiCommandSender starting!");
        
		super.start();
	}
	

}
