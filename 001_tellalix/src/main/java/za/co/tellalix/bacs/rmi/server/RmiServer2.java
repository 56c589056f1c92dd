package za.co.tellalix.bacs.rmi.server;

import java.io.IOException;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterface;
import za.co.tellalix.bacs.rmi.ReceiveMessageInterfaceImpl;
import za.co.tellalix.bacs.rmi.client.RmiClient;

/**
 * class RmiServer2
 */
public class RmiServer2 extends UnicastRemoteObject
{
    int 	thisPort;
    String 	thisAddress;
    Registry registry;
    // rmi registry for lookup the remote objects.
    private ReceiveMessageInterfaceImpl robj;

    static {
		try {
			// This must run before any export or registry creation (super(port) exports this) so
			// both use the factory. If a factory was already set in this JVM the call throws; that
			// is printed and startup continues.
			RMISocketFactory.setSocketFactory(new FixedPortRMISocketFactory());
		} catch (IOException e) {e.printStackTrace();}
    }

    /**
     * Exports a separate ReceiveMessageInterfaceImpl stub and creates a registry on the same port.
     * If export fails with ExportException, it instead binds that stub into an existing registry
     * at this host and port.
     */
    public RmiServer2(int port) throws RemoteException
    {
    	super(port);

    	try {
    		InetAddress lh = InetAddress.getLocalHost();
	        thisAddress = lh.getHostAddress();
    	}
    	catch (Exception e) {
    		throw new RemoteException("can't get server inet address of local host.");
    	}
    	thisPort = port;
   		System.out.println("this address="+thisAddress+",port="+thisPort);
    	try {
	    	// create on the given port
			String hostServerAddr = Main.getProperties().getServerHostAddress();
			
			// The hostname property is only set when an address is configured. It has to be set
			// before exportObject so the stub carries that address.
			if(!hostServerAddr.equals(""))
				System.setProperty("java.rmi.server.hostname",hostServerAddr);
			
	        robj = new ReceiveMessageInterfaceImpl();
	        ReceiveMessageInterface stub = (ReceiveMessageInterface) UnicastRemoteObject.exportObject(robj, port);
	        registry = LocateRegistry.createRegistry(thisPort);
	        registry.rebind("rmiServer", stub);

    	}
    	catch (ExportException e) {
    		// it wouldn't be the end of the world so continue on.
    		try {
    			System.out.println("registry: " + registry);
    			if (registry != null){
    				registry.unbind("rmiServer");
    			}
    		}
    		catch (NotBoundException nb) {
    			System.out.println("not bound exception");
    			nb.printStackTrace();
    		}
    		// Clearing the registry here is what makes the fallback below run.
    		registry = null;
    		e.printStackTrace();
    	} catch (RemoteException re){
    		throw re;
    	}

    	// fall back to an existing registry
    	if (registry == null){
    		System.out.println("before getRegistry");
    		System.out.println("thisaddress: " + thisAddress + " thisport: " + thisPort);
	        registry = LocateRegistry.getRegistry(thisAddress, new Integer(thisPort).intValue());
	        registry.rebind("rmiServer", UnicastRemoteObject.toStub(robj));
	        System.out.println("registry: " + registry);
	        System.out.println("after getRegistry");
    	}

    }

    /**
     * Returns null when the registry can't be reached or "rmiServer" is not bound. A non-numeric
     * port throws NumberFormatException, which is not caught here.
     */
    public static ReceiveMessageInterface initRmiClient() throws ConnectException
    {
		String serverAddress = Main.getProperties().getRmiServerAddress();
		String serverPort = Main.getProperties().getRmiServerPort();

		ReceiveMessageInterface rmi = null;
		try {
			  Registry registry = LocateRegistry.getRegistry(serverAddress, new Integer (serverPort).intValue());
			  rmi = (ReceiveMessageInterface) registry.lookup("rmiServer");
		  }
		  catch (RemoteException e)
		  {
			  e.printStackTrace();
		  }
		  catch (NotBoundException e)
		  {
			  e.printStackTrace();
		  }

		return rmi;
    }

    public RmiClient getClient(String ip) { return robj.getClient(ip);}

}
