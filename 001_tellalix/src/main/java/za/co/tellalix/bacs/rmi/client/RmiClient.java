/*
 * Server-side record of one registered RMI client: its address key, a bounded queue of messages
 * waiting for that client to pull them, and the TCP connector of the matching master controller
 * that the client's traffic is passed to.
 */
package za.co.tellalix.bacs.rmi.client;

import java.util.concurrent.ArrayBlockingQueue;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpCommandSender;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;

public class RmiClient {

	private String ipAddress;
	private ArrayBlockingQueue<BacsMessage> clientMessageQueue;
	private MasterControllerTcpIpConnector gConnector;
	
	public RmiClient(String ip, MasterControllerTcpIpConnector conn)
	{
		gConnector = conn;
		setIp(ip);
		clientMessageQueue = new ArrayBlockingQueue<BacsMessage>(1000);
		
	}
	
	public void addMessage(BacsMessage bm)
	{
		try
		{
			// add throws when all 1000 slots are taken; the exception is caught and that message
			// is dropped.
			clientMessageQueue.add(bm);
		}catch(Exception e)
		{
			System.out.println("buffer full.");
			e.printStackTrace();
		}
	}
	
	public BacsMessage takeMessage()
	{
		try {
			// Blocks until a message is queued; null is returned only on interrupt.
			return clientMessageQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setIp(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIp() {
		return ipAddress;
	}
	
	public int sendBacsMessage(BacsMessage bm)
	{
		gConnector.getReceiver().fireMessageEvent(bm);
		return 1;
	}
	
	public int sendOneMessage(byte[] pMsg)
	{
		// The cast requires the connector's sender to be the TCP command sender; send errors are
		// printed and 1 is still returned.
		MasterControllerTcpIpCommandSender tx = (MasterControllerTcpIpCommandSender)gConnector.getSender();
		try {
			tx.sendOneMessage(pMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}
}
