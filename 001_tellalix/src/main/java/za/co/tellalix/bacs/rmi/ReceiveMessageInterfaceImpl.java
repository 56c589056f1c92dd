/*
 * Server side of the remote contract. Most calls pass straight to the shared network model from
 * Main. A list of RmiClient entries, one per registered address, links each remote client to the
 * TCP connector of the master controller with the same key. Messages meant for a client wait in
 * its RmiClient until the client drains them through receiveRmiServerBacsMessage, and bytes or
 * BacsMessages from the client are handed to that TCP connector.
 */
package za.co.tellalix.bacs.rmi;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.RouteTableMessage;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;
import za.co.tellalix.bacs.rmi.client.RmiClient;

public class ReceiveMessageInterfaceImpl implements ReceiveMessageInterface{

	/**
	 * Entries are matched by exact string equality on the address; duplicates are possible, since
	 * addRmiClient never checks for an existing entry.
	 */
	private Vector<RmiClient> rmiclients = new Vector<RmiClient>();
	
	@Override
	public int addRmiClient(String ip) throws RemoteException
	{
		MasterController mcc = getMasterController(ip);
		if(mcc!=null)
		{
			// The cast assumes the controller under this key uses a TCP connector; any other
			// connector type throws ClassCastException back to the caller.
			MasterControllerTcpIpConnector conn = (MasterControllerTcpIpConnector)mcc.getConnector();
			rmiclients.add(new RmiClient(ip,conn));
			return 1;
		}
		return 0;
	}
	
	@Override
	public int removeRmiClient(String ip) throws RemoteException
	{
		int nret = 0;
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(ip))
			{
				// Removing inside the for-each works only because the break follows at once; going
				// on iterating after remove would throw ConcurrentModificationException. Only the
				// first matching entry is removed.
				rmiclients.remove(rmiclient);
				nret = 1;
				break;
			}
		}
		return nret;
	}
	
	//client command ------------------------------------------------------
	@Override
	public double getTemperature(String serial) throws RemoteException
	{
		return Main.getNetworkModel().getTemperature(serial);
	}
	
	@Override
	public double getSetpoint(String serial) throws RemoteException
	{
		return Main.getNetworkModel().getSetpoint(serial);
	}
	
	@Override
	public int setSetpoint(String serial, double sp) throws RemoteException
	{
		return Main.getNetworkModel().setSetpoint(serial, sp);
	}
	
	@Override
	public int getDiffuserState(String serial) throws RemoteException
	{
		return Main.getNetworkModel().getDiffuserState(serial);
	}
	
	@Override
	public int addRoute(String sourceip, String targetip) throws RemoteException
	{
		
		return 0;
	}
	
	@Override
	public int disconnectIp(String sip) throws RemoteException
	{
		return Main.getNetworkModel().disconnectIp(sip);
		
	}
	
	@Override
	public int connectIp(String sip) throws RemoteException
	{ 
		return Main.getNetworkModel().connectIp(sip);
	}
	
	@Override
	public boolean isConnected(String sip) throws RemoteException
	{
		return Main.getNetworkModel().isConnected(sip);
	}
	
	@Override
	public MasterController getMasterController(String sip) throws RemoteException
	{
		MasterController retmc = Main.getNetworkModel().getMasterController(sip);
		return retmc;
	}
	
	@Override
	public Channel getChannels(String sip) throws RemoteException
	{
		Channel retch = Main.getNetworkModel().getChannels(sip);
		return retch;
	}
	
	@Override
	public Vector<NodeGroup> getAllNodeGroups(String sip) throws RemoteException
	{
		return Main.getNetworkModel().getAllNodeGroups(sip);
	}
	
	//send, receive message from server ---------------------------------------------
	@Override
	public int sendBacsMessage(BacsMessage bm, String ip) throws RemoteException
	{
		// Every entry with this address gets the message, so a duplicate registration delivers it
		// twice; the result is 1 even when none matched.
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(ip))
				rmiclient.sendBacsMessage(bm);
		}
		return 1;
	}
	
	@Override
	public int sendSaveList(List<List<MicroMessage>> listtosave, String ip) throws RemoteException
	{
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(ip))
			{
				// The list must hold at least four inner lists or get throws. The save is
				// forwarded only when any of them is non-empty: sizes 0,0,2,0 forward, 0,0,0,0 do
				// not. It is forwarded once per matching entry.
				if(listtosave.get(0).size()>0 || listtosave.get(1).size()>0 || listtosave.get(2).size()>0 || listtosave.get(3).size()>0)
				Main.getNetworkModel().sendSaveList(listtosave, ip);
			}
		}
		return 0;
	}
	
	@Override
	public int sendOneMessage(byte[] pMsg, String ip)  throws RemoteException
	{
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(ip))
				rmiclient.sendOneMessage(pMsg);
		}
		return 1;
	}
	
	@Override
	public BacsMessage receiveRmiServerBacsMessage(String clientip) throws RemoteException
	{
		BacsMessage retbm = null;
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(clientip))
			{
				// take holds the remote call until a message is queued for this client; with no
				// matching entry the result is null at once.
				retbm = rmiclient.takeMessage();
				break;
			}
		}
		return retbm;
	}
	
	@Override
	public Vector<NodeGroup> getSyncedNodeGroups(String ip) throws RemoteException
	{
		Vector<NodeGroup> retngs = null;
		// Gives exactly the same result as getAllNodeGroups.
		retngs = getAllNodeGroups(ip);
		return retngs;
	}
	
	@Override
	public Vector<Node> getSyncedNodes(String ip) throws RemoteException
	{
		Vector<Node> retnodes = null;
		retnodes = Main.getNetworkModel().getAllNodes(ip);
		return retnodes;
	}
	
	@Override
	public Vector<RouteTableMessage> getRoutingTable(String ip) throws RemoteException
	{
		// The empty vector is replaced by the model's result, so whatever the model returns,
		// including null, reaches the caller.
		Vector<RouteTableMessage> retrt = new Vector<RouteTableMessage>();
		retrt = Main.getNetworkModel().getRoutingTable(ip);
		return retrt;
	}
	
	@Override
	public int getMcuStatus(String ip) throws RemoteException
	{
		// The -2 is always overwritten by the model's value.
		int retstatus = -2;
		retstatus = Main.getNetworkModel().getMcuStatus(ip);
		return retstatus;
	}
	
	/**
	 * Not part of the remote contract; returns the first entry whose address matches, or null.
	 */
	public RmiClient getClient(String ip)
	{
		RmiClient retclient = null;
		for(RmiClient rmiclient : rmiclients)
		{
			if(rmiclient.getIp().equals(ip))
			{
				retclient = rmiclient;
				break;
			}
		}
		return retclient;
	}
}
