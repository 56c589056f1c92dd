/*
 * Runs on its own thread for one connected client, asking the server again and again for messages
 * queued under the client's "ip:port" key and adding each to the shared network model.
 */
package za.co.tellalix.bacs.rmi.client;

import java.rmi.ConnectException;
import java.rmi.RemoteException;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;

public class RmiGetMessage implements Runnable {

	private ReceiveMessageInterface rmiserverint;
	private String ip;
	
	public RmiGetMessage(ReceiveMessageInterface rmiservint, String ip)
	{
		rmiserverint = rmiservint;
		this.ip = ip;
	}
	@Override
	public void run() {
		while(true)
		{
			try {
				BacsMessage bm = null;
				try{
					// A null reply ends the inner loop and the outer loop asks again straight
					// away; a ConnectException is ignored and the call is retried.
					while((bm = rmiserverint.receiveRmiServerBacsMessage(ip))!=null)
					{
						Main.getNetworkModel().addBacsMessage(bm);
					}
				}catch(ConnectException e)
				{}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		

	}

}
