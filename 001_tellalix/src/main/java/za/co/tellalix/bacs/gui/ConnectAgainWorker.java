/*
 * Runs one connection attempt off the event thread. doInBackground calls connect, which builds a
 * ConnectFrame, passes it the stored type, address and port, waits three seconds, and returns
 * true.
 */
package za.co.tellalix.bacs.gui;

import javax.swing.SwingWorker;

public class ConnectAgainWorker extends SwingWorker<Object,Void> {
	private String ip;
	private String con_type;
	private String port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String prt) {
		this.port = prt;
	}
	
	public ConnectAgainWorker(String type_conn, String ip_ser,String prt){
		con_type = type_conn;
		ip = ip_ser;
		port = prt;
	}
	@Override
	protected Object doInBackground() throws Exception {
		return connect();
	}
	
    @Override
    protected void done() {
        super.done();
    }
    
    public Object connect(){
    	ConnectFrame connectFrame = new ConnectFrame(null,true);
    	String[]cs  = new String[]{con_type,ip};
    	connectFrame.setConnectionType_Connection(cs,port, true);
    	try {
			// The three-second wait delays completion, so done runs at least that long after the
			// attempt starts.
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	return true;
    }

}
