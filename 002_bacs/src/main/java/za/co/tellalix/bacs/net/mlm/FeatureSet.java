/*
 * Collects the capabilities a controller reports: version, route and BACnet table sizes, routing
 * and BACnet flags, and supported channel numbers. Values arrive as strings keyed by Feature
 * through setFeature or through typed setters. The is and get methods answer capability checks
 * from the stored state.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.tools.LharLogger;

public class FeatureSet {

    public static enum Feature {
        VERSIONNUMBER,
        ROUTETABLESIZE,
        BACNETTABLESIZE,
        ADDCHANNEL,
        ISROUTING,
        ISBACNET
    }
    private static LharLogger logger = new LharLogger(FeatureSet.class);
    /**
     * Route table size defaults to 30 until set; the BACnet table size defaults to 0.
     */
    private int routeTableSize = 30;
    private int bacnetTableSize;
    private boolean routing;
    private boolean bacnet;
    private String versionNumber;
    private List<Integer> channelSet;

    public FeatureSet() {
        channelSet = new ArrayList<Integer>();
        routing = false;
        bacnet = false;
    }

    /**
     * Numeric features go through Integer.parseInt and throw NumberFormatException on non-numeric
     * text. Flags use Boolean.parseBoolean, so anything but "true" in any case turns them off.
     * VERSIONNUMBER stores the text without setVersionNumber's flag inference.
     */
    public void setFeature(Feature feature, String value){
        switch (feature) {
            case VERSIONNUMBER:
                this.versionNumber = value;
                break;
            case ROUTETABLESIZE:
                routeTableSize = Integer.parseInt(value);
                break;
            case BACNETTABLESIZE:
                bacnetTableSize = Integer.parseInt(value);
                break;
            case ADDCHANNEL:
                addChannel(Integer.parseInt(value));
                break;
            case ISROUTING:
                routing = Boolean.parseBoolean(value);
                break;
            case ISBACNET:
                bacnet = Boolean.parseBoolean(value);
                break;
            default:
                break;
        }
    }
    
    public String getVersionNumber(){
        return this.versionNumber;
    }
    
    /**
     * Infers flags from the text: containing "BAC" turns BACnet on but never off, and containing
     * "V1." turns routing off, anything else on. "V1.4" gives routing false; "BAC V2.0" gives
     * BACnet and routing true. The text is logged; getVersionNumber reflects only setFeature's
     * VERSIONNUMBER.
     */
    public void setVersionNumber( String versionNumber ) {
        logger.writeInfo("MCU version: "+versionNumber);
        if(versionNumber.contains("BAC")){
            bacnet = true;
        }
        if(versionNumber.contains("V1.")){
            routing = false;
        }else{
            routing = true; 
        }
    }

    public int getRouteTableSize() {
        return routeTableSize;
    }

    public void setRouteTableSize( int routeTableSize ) {
        this.routeTableSize = routeTableSize;
    }

    public int getBacnetTableSize() {
        return bacnetTableSize;
    }

    public void setBacnetTableSize( int bacnetTableSize ) {
        this.bacnetTableSize = bacnetTableSize;
    }

    /**
     * Duplicates are kept, so a channel added twice counts twice in getChanelSetSize.
     */
    public void addChannel( int channelNo ) {
        this.channelSet.add( channelNo );
    }

    public int getChanelSetSize() {
        return this.channelSet.size();
    }

    public boolean isChannelSupported( int channelNo ) {
        return this.channelSet.contains( channelNo );
    }

    public boolean isRouting(){
     return routing;   
    }
    
    public boolean isBacnet() {
    	return bacnet;
    }
    
    /**
     * Indexes channels in the order added; an out-of-range index throws IndexOutOfBoundsException.
     */
    public int getChannel(int idx){
	    return this.channelSet.get(idx);
	}

}
