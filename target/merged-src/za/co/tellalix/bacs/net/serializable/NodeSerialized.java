package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;

/**
 * Common fields of every node snapshot; subclass copy constructors chain to the copy constructor
 * here.
 */
public class NodeSerialized implements Serializable {
    /**
     * Changing this value makes streams written with the current value fail to deserialize.
     */
    private static final long serialVersionUID = -5985262485515030248L;

	private String name;
    private int    loopNo;
    private int    typeCode;
    private String serialNo;
    private int    channel;
    private int    id;
    private int    hid;
    private String productCode;
    private String fwRevision;
    private String hwRevision;
    private String address;
    
    private String extname;



    /**
     * Every String field starts non-null: either empty or one of the fixed defaults "0000",
     * "00.00" and "00".
     */
    public NodeSerialized() {
        name="";
        extname="";
        typeCode = 0;
        serialNo = "";
        loopNo = 0;
        channel = 0;
        id = 0;
        hid = 0;
        productCode = "0000";
        fwRevision = "00.00";
        hwRevision = "00";
        address = "";
    }

    /**
     * Shallow copy: all fields are ints or immutable Strings, so sharing the String references is
     * enough. A field added here must also be copied here, and a null node throws
     * NullPointerException.
     */
    public NodeSerialized(NodeSerialized node) {
        this.serialNo = node.serialNo;
        this.typeCode = node.typeCode;
        this.name = node.name;
        this.extname = node.extname;
        this.loopNo = node.loopNo;
        this.channel = node.channel;
        this.id = node.id;
        this.hid = node.hid;
        this.productCode = node.productCode;
        this.fwRevision = node.fwRevision;
        this.hwRevision = node.hwRevision;
        this.address = node.address;
    }

    public String getSerialNo() {
        return serialNo;
    }
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * The property is exposed as ExtName while the field is extname.
     */
    public String getExtName() {
        return extname;
    }
    public void setExtName(String exname) {
        this.extname = exname;
    }
    
    public int getLoopNo() {
        return loopNo;
    }
    public void setLoopNo(int loopNo) {
        this.loopNo = loopNo;
    }
    public int getTypeCode() {
        return typeCode;
    }
    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }
    public int getChannel() {
        return channel;
    }
    public void setChannel(int channel) {
        this.channel = channel;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getHid() {
        return hid;
    }
    public void setHid(int hid) {
        this.hid = hid;
    }
    public String getProductCode() {
        return productCode;
    }
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
    public String getFwRevision() {
        return fwRevision;
    }
    public void setFwRevision(String fwRevision) {
        this.fwRevision = fwRevision;
    }
    public String getHwRevision() {
        return hwRevision;
    }
    public void setHwRevision(String hwRevision) {
        this.hwRevision = hwRevision;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
}
