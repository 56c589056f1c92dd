package za.co.tellalix.bacs.gui;

/**
 * One row of a temperature offset table: location, address, offset text and the text of its last
 * change. Offset changes start enabled for every new entry.
 */
public class ServerTempOffsetEntry {
	private String project;
	private String floor;
	private String section;
	private String ip;
	private String offset;
	private String lastoffsetupdate;
    private Boolean update_offset;	
    
    public ServerTempOffsetEntry(String prj,String flr,String sec,String ip,String off,String lastupdate){
    	this.project=prj;
    	this.floor=flr;
    	this.section=sec;
    	this.ip=ip;
    	this.offset=off;
    	this.lastoffsetupdate=lastupdate;
    	this.update_offset=true;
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
    
    public String getLastOffsetChange(){
    	return this.lastoffsetupdate;
    }
    
    public String getIp(){
    	return this.ip;
    }
    
    public String getOffset(){
    	return this.offset;
    }
    
    public void setOffset(String off){
    	this.offset=off;
    }
    
    public Boolean isOffsetChangeEnabled(){
    	return this.update_offset;
    }
    
    public void setOffsetEnabled(Boolean benable){
       this.update_offset=benable;	
    }
    
    public void setLastOffsetChange(String smsg){
    	this.lastoffsetupdate=smsg;
    }    
}
