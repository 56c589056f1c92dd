/*
 * Remote contract that the RMI server exports and the client connector looks up under the name
 * "rmiServer". Clients register with addRmiClient, push traffic with the send methods and pull
 * queued messages with receiveRmiServerBacsMessage. In the implementation here, addRmiClient and
 * removeRmiClient return 1 when they act and 0 otherwise, and lookups take a master controller key
 * such as the "ip:port" string the connector registers with.
 */
package za.co.tellalix.bacs.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.RouteTableMessage;

public interface ReceiveMessageInterface extends Remote{
	
	public int addRmiClient(String ip) throws RemoteException;
	
	public int removeRmiClient(String ip) throws RemoteException;
	
	public double getTemperature(String serial) throws RemoteException;
	
	public double getSetpoint(String serial) throws RemoteException;
	
	public int setSetpoint(String serial, double d) throws RemoteException;
	
	public int getDiffuserState(String serial) throws RemoteException;
	
	public int addRoute(String sourceip, String targetip) throws RemoteException;
	
	public int disconnectIp(String sip) throws RemoteException;
	
	public int connectIp(String sip) throws RemoteException;
	
	public boolean isConnected(String sip) throws RemoteException;
	
	public MasterController getMasterController(String sip) throws RemoteException;
	
	public Channel getChannels(String sip) throws RemoteException;
	
	public Vector<NodeGroup> getAllNodeGroups(String sip) throws RemoteException;
	
	public int sendBacsMessage(BacsMessage bm, String ip) throws RemoteException;
	
	/**
	 * The implementation reads inner lists 0 to 3, so four inner lists are expected.
	 */
	public int sendSaveList(List<List<MicroMessage>> listToSave, String ip) throws RemoteException;
	
	public int sendOneMessage(byte[] msg, String ip)  throws RemoteException;
	
	/**
	 * In the implementation this call blocks until a message is queued for the client, and returns
	 * null when no client with that address is registered.
	 */
	public BacsMessage receiveRmiServerBacsMessage(String ip) throws RemoteException;
	
	public Vector<NodeGroup> getSyncedNodeGroups(String ip) throws RemoteException;
	
	public Vector<Node> getSyncedNodes(String ip) throws RemoteException;
	
	public Vector<RouteTableMessage> getRoutingTable(String ip) throws RemoteException;
	
	public int getMcuStatus(String ip) throws RemoteException;
	
}
