/*
 * Describes one controller connection row, built either from stored project data or from a live
 * MasterController. The connection state text comes from the attached controller when there is
 * one, and from the stored text otherwise. setActive(false) and setActiveAll(false) detach the
 * controller from the global network model and set its network state to -1. Only setActive(true)
 * reconnects, by opening a ConnectFrame with the stored type, host and port.
 */
package za.co.tellalix.bacs.gui;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.MasterController;

public class ServerConnectionEntry {
  private String project;	
  private String floor;
  private String section;
  private String type;
  private String ip_serial;
  private String setpoint;
  private String connect_state;
  private Boolean update_sp;
  private Boolean sp_updated;
  private Boolean active;
  private MasterController mcu;
  private String port;
  
  /**
   * cs[0] is the connection type and cs[1] the host; the port is appended, so cs {"TCPIP","hostA"}
   * with prt "502" stores ip_serial "hostA:502". The entry starts with no controller, active,
   * setpoint update enabled and not yet updated.
   */
  public ServerConnectionEntry(String sprjpath,String floor,String section,String[] cs,String sp,String prt){
	  this.project=sprjpath;
	  this.section=section;
	  this.floor=floor;
	  this.type=cs[0];
	  this.ip_serial=cs[1]+":"+prt;
          this.port=prt;
	  this.mcu=null;
	  this.active=true;
	  this.connect_state=Messages.getString("ServerConnectionEntry.0");
	  this.setpoint=sp;
	  this.update_sp=true;
	  this.sp_updated=false;
  }
  
  /**
   * Built from a live controller: connector type 1, 2 or 3 sets USB, TCPIP or RMI, and any other
   * code leaves type null. ip_serial is the controller's address as given, with no port appended.
   */
  public ServerConnectionEntry(MasterController mc,String prt){
	   int ntype=mc.getConnector().getType();
	   switch(ntype){
	   case 1:
		      //USB
	          this.type="USB";
	          break;
	          
	   case 2:
		      //TCPIP
	          this.type="TCPIP";
	          break;
	          
	   case 3:
		     //RMI
	         this.type="RMI";         
	         break;
	         
	   default:     
	          break;   
	   }
	   this.ip_serial=mc.getAddress();
           this.port=prt;
	   this.mcu=mc;
	   int nstate=mc.getNetworkState();
	   connect_state=mc.getNetworkStateName();
	   // Any network state of 0 or more counts as active; negative states count as inactive.
	   if(nstate >-1){
		   this.active=true;
	   }else{
		   this.active=false;
	   }
  }
  
  public String getType(){
	  return this.type;
  }
  
  public String getProject(){
	  return this.project;
  }
  
  public String getSection(){
	  return this.section;
  }
  
  public String getFloor(){
	  return this.floor;
  }
  
  public String getIp_serial(){
	  return this.ip_serial;
  }
  
  public String getPort(){
      return this.port;
  }	
  
  public String getSetpoint(){
	  return this.setpoint;
  }
  
  public Boolean isUpdateSpActive(){
	  return this.update_sp;
  }
  
  public Boolean isSpUpdated(){
 	  return this.sp_updated;
  }
  
  /**
   * While a controller is attached its live state name is returned, so the stored text is used
   * only when mcu is null.
   */
  public String getConnectState(){
	  if(this.mcu != null){
	     return mcu.getNetworkStateName();
	  }else{
		  return this.connect_state;
	  }
  }
  
  public void setConnectState(String state){
	 // Calls the controller directly, so a controller must be attached first.
	 this.mcu.setNetworkState(-1);
	 this.connect_state=state;
  }
  
  public Boolean isActive(){
	  return this.active;
  }
  
  public void setMcu(MasterController mc){
	  this.mcu=mc;	  
  }
  
  public void setSetpoint(String sp){
	  this.setpoint=sp;	  
  }	
  
  public void setUpdateSp(boolean bupdatesp){
	  this.update_sp=bupdatesp;
  }
  
  public void setSpUpdate(boolean bupdated){
	  this.sp_updated=bupdated;
  }
    
  public void setActive(boolean bActive){
	  this.active=bActive;
	  if(!bActive){
         if(this.mcu!=null){
            // Drops the controller from the global model by its address, then marks it -1 so it
            // reads as disconnected.
            Main.getNetworkModel().removeMasterController(mcu.getAddress(),false);
            mcu.setNetworkState(-1);
         }		  
	  }else{
          ConnectFrame connectFrame = new ConnectFrame(null,true);
          // Takes the text before the first colon as the host, so "hostA:502" gives "hostA"; the
          // port comes from the separate port field.
          String tmpip_split[]=this.ip_serial.split(":");
          String[] cs=new String[2];
          cs[0]=this.type;
          cs[1]=tmpip_split[0];
          // The connection itself is started by ConnectFrame, using the type and host copied into
          // cs.
          connectFrame.setConnectionType_Connection(cs,this.port,true); 
	  }
  }
  
  /**
   * Same as setActive for disconnecting, but setting it to true only changes the flag and opens no
   * connection.
   */
  public void setActiveAll(boolean bActive){
	  this.active=bActive;
	  if(!bActive){
          if(this.mcu!=null){
              Main.getNetworkModel().removeMasterController(mcu.getAddress(),false);
              mcu.setNetworkState(-1);
           }		  
		  
	  }
  }
}
