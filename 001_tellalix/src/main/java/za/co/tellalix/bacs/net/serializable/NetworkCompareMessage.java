/*
 * Holds one result of a snapshot comparison: a severity from Type, a message, optional old and new
 * values, a source IP string and the Node it concerns. Constructors that omit the values or the IP
 * store empty strings for them, so these fields are null only if null is passed explicitly. The
 * node and ip fields can be replaced later through their setters.
 */
package za.co.tellalix.bacs.net.serializable;

import za.co.tellalix.bacs.net.Node;

public class NetworkCompareMessage {
    private Type   type;
    private String msg;
    private String oldValue;
    private String newValue;
    private String ip;
    private Node   node;

    /**
     * Declared in the order Info, Warning, Error, so ordinal() and compareTo rank severities in
     * that sequence.
     */
    public static enum Type {
        Info,
        Warning,
        Error,
    }


    public NetworkCompareMessage(Node node, Type type, String msg, String oldValue, String newValue) {
        this.type = type;
        this.msg = msg;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.node = node;
        this.ip = "";
    }

    public NetworkCompareMessage(Node node, Type type, String msg, String oldValue, String newValue, String sip) {
        this.type = type;
        this.msg = msg;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.node = node;
        this.ip = sip;
    }


    public NetworkCompareMessage(Node node, Type type, String msg) {
        this.type = type;
        this.msg = msg;
        this.oldValue = "";
        this.newValue = "";
        this.node = node;
        this.ip = "";
    }

    public NetworkCompareMessage(Node node, Type type, String msg, String sip) {
        super();
        this.type = type;
        this.msg = msg;
        this.oldValue = "";
        this.newValue = "";
        this.node = node;
        this.ip = sip;
    }

    public Type getType() {
        return type;
    }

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
     * Joins ip, node, type, msg, oldValue and newValue with single spaces, and a null field prints
     * as "null". Empty defaults leave extra spaces: a message from the three-argument constructor
     * starts with a space and ends with two more.
     */
    @Override
    public String toString() {
        return ip + " " + node + " " + type + " " + msg + " " + oldValue + " " + newValue;
    }

    /**
     * @return the node
     */
    public Node getNode() {
        return node;
    }

    /**
     * @param node the node to set
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param newip the ip to set
     */
    public void setIp(String newip) {
        ip = newip;
    }

}
