/*
 * Opens a listening TCP socket on a port given as a decimal string and, when run on its own
 * thread, accepts connections forever, logging each peer's address and port and then closing the
 * socket at once, so no data is passed on.
 */
package za.co.tellalix.bacs.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class ProxyServer implements Runnable{

	
	private int proxyport = -1;
	ServerSocket Server = null;
	
	public ProxyServer(String sproxyport)
	{
		System.out.println("here start proxyserver");
		try{
	        // A string that fails to parse leaves proxyport at -1; the check below only prints a
	        // message and the socket is still created with that value.
	        proxyport = Integer.parseInt(sproxyport, 10);
	    }catch(Exception e)
	    {
	    	System.out.println("Parse exception localport");
	    }
		if(proxyport<=0)
			System.out.println("Invalid Proxy Port Specification ");
		 try {
			Server = new ServerSocket(proxyport);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	
	@Override
	public void run() {
		 Socket Server_tmp = null;
		 // When the socket could not be opened the thread returns straight away instead of
		 // looping.
		 if(Server == null)
			 return;
	     while(true)
	     {
			System.out.println("listen proxyserver....");
			try{
                 Socket incoming = Server.accept();
                 System.out.println("Proxy server accept "+incoming.getInetAddress().getHostAddress().toString());
                 System.out.println("Proxy server accept "+incoming.getPort());
                 incoming.close();
           }catch(UnknownHostException e){
          	 
           }catch(IOException e){  
           }
	     }

	}

}
