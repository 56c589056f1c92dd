package za.co.tellalix.bacs.gui;

/**
 * One row of SetpointTableModel. The update_sp flag is what the ACTIVE column shows and toggles.
 * It starts true, so new rows take part in setpoint updates.
 */
public class ServerSetpointEntry {
	private String project;
	private String floor;
	private String section;
	private String ip;
	private String setpoint;
	private String lastspupdate;
    private Boolean update_sp;	
    
    public ServerSetpointEntry(String prj,String flr,String sec,String ip,String sp,String lastupdate){
    	this.project=prj;
    	this.floor=flr;
    	this.section=sec;
    	this.ip=ip;
    	this.setpoint=sp;
    	this.lastspupdate=lastupdate;
    	this.update_sp=true;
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
    
    public String getLastSpChange(){
    	return this.lastspupdate;
    }
    
    public String getIp(){
    	return this.ip;
    }
    
    public String getSetpoint(){
    	return this.setpoint;
    }
    
    public void setSetpoint(String sp){
    	this.setpoint=sp;
    }
    
    public Boolean isSpChangeEnabled(){
    	return this.update_sp;
    }
    
    public void setSpChangeEnabled(Boolean benable){
       this.update_sp=benable;	
    }
    
    public void setLastSpChange(String smsg){
    	this.lastspupdate=smsg;
    }    
}
