/*
 * Holds one result of comparing network data: a severity Type, a message, optional old and new
 * values, the node it concerns and an optional IP string. Constructors that take no value or ip
 * arguments set those fields to empty strings, so toString shows blanks for them rather than
 * "null". The section name is never set by a constructor and stays null until setSectionName is
 * called.
 */
package za.co.tellalix.bacs.net.serializable;

import za.co.tellalix.bacs.net.mlm.Node;
import za.co.tellalix.bacs.net.mlm.NodeAddress;

public class NetworkCompareMessage {
    private Type type;
    private String msg;
    private String oldValue;
    private String newValue;
    private NodeAddress node;
    private String ip;
	private String sectionName;

    /**
     * The ip is set to an empty string, so toString starts with a lone space instead of "null".
     */
    public NetworkCompareMessage(NodeAddress node, Type t, String msg, String oldValue,  String newValue) {
        this.type = t;
        this.msg = msg;
        this.oldValue = oldValue;
        this.newValue =newValue;
        this.node = node;
        this.ip = "";
    }

    public NetworkCompareMessage(NodeAddress node, Type t, String msg, String oldValue,  String newValue, String ip) {
        this.type = t;
        this.msg = msg;
        this.oldValue = oldValue;
        this.newValue =newValue;
        this.node = node;
        this.ip = ip;
    }

    /**
     * Old and new values become empty strings here, so getOldValue and getNewValue never return
     * null for messages built this way.
     */
    public NetworkCompareMessage(NodeAddress node, Type t, String msg) {
        this.type = t;
        this.msg = msg;
        oldValue = "";
        newValue = "";
        this.node = node;
        this.ip = "";
    }

    public NetworkCompareMessage(NodeAddress node, Type t, String msg, String ip) {
        this.type = t;
        this.msg = msg;
        oldValue = "";
        newValue = "";
        this.node = node;
        this.ip = ip;
        
    }
    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }
    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }
    /**
     * @return the oldValue
     */
    public String getOldValue() {
        return oldValue;
    }
    
    /**
     * @return the newValue
     */
    public String getNewValue() {
        return newValue;
    }
 
    /**
     * Joins ip, node, type, msg, oldValue and newValue with single spaces, and leaves out
     * sectionName. For example, an empty ip, type Warning, msg "x" and empty values give " <node>
     * Warning x  " with a leading space and two trailing spaces.
     */
    public String toString() {
        return  this.ip + " " + node  + " " + type + " "+ msg +" " + oldValue +" "+  newValue;
    }

    /**
     * @return the node
     */
    public NodeAddress getNode() {
        return node;
    }

    /**
     * @param node the node to set
     */
    public void setNode(Node node) {
        // The parameter is a Node, but it is stored in the NodeAddress field, so a Node must be
        // assignable to NodeAddress.
        this.node = node;
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param ip the ip to set
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

	/**
	 * @param sectionName the section name to set
	 */
	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
		
	}
	
    public String getSectionName() {
    	return sectionName;
    }

   
   /**
    * The declared order gives the ordinals Ignore 0, Info 1, Warning 2 and Error 3.
    */
   public enum Type {
        Ignore, Info, Warning, Error
    }

    
}
