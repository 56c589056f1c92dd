package za.co.tellalix.bacs.gui;

/**
 * One row of a BMS command table: location, address, command text and the text of its last change.
 */
public class ServerBmsCmdEntry {
	private String project;
	private String floor;
	private String section;
	private String ip;
	private String bmscmd;
	private String lastbmscmdupdate;
    private Boolean update_bmscmd;	
    
    /**
     * off carries the BMS command value.
     */
    public ServerBmsCmdEntry(String prj,String flr,String sec,String ip,String off,String lastupdate){
    	this.project=prj;
    	this.floor=flr;
    	this.section=sec;
    	this.ip=ip;
    	this.bmscmd=off;
    	this.lastbmscmdupdate=lastupdate;
    	// New entries start with command changes enabled.
    	this.update_bmscmd=true;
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
    
    public String getLastBmsCmdChange(){
    	return this.lastbmscmdupdate;
    }
    
    public String getIp(){
    	return this.ip;
    }
    
    public String getBmsCmd(){
    	return this.bmscmd;
    }
    
    public void setBmsCmd(String bcmd){
    	this.bmscmd=bcmd;
    }
    
    public Boolean isBmsCmdChangeEnabled(){
    	return this.update_bmscmd;
    }
    
    public void setBmsCmdEnabled(Boolean benable){
       this.update_bmscmd=benable;	
    }
    
    public void setLastBmsCmdChange(String smsg){
    	this.lastbmscmdupdate=smsg;
    }    
}
