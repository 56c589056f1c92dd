package za.co.tellalix.bacs.net;

import java.util.ArrayList;
import java.util.List;

import za.co.tellalix.bacs.util.DevLog;

/**
 * Capabilities reported by the MCU. The route table size defaults to 30 until it is set.
 */
public class FeatureSet {
	private List<Integer> channelSet = new ArrayList<Integer>();
	private int routeTableSize = 30;
	private int bacnetTableSize;
	private String versionNumber;
	private boolean routing = false;
	private boolean bacnet = false;
	
	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		DevLog.logApp("MCU version: "+versionNumber);
		// BACnet support is only ever turned on. Once a version containing "BAC" is seen, it stays
		// true.
		if(versionNumber.contains("BAC"))
			bacnet = true;
		// Routing is off for any version containing "V1.", for example "V1.4", and on otherwise,
		// for example "V2.0". A null version throws.
		if(versionNumber.contains("V1."))
			routing = false;
		else
			routing = true;
		this.versionNumber = versionNumber;
	}

	public int getRouteTableSize() {
		return routeTableSize;
	}

	public void setRouteTableSize(int routeTableSize) {
		this.routeTableSize = routeTableSize;
	}

	public int getBacnetTableSize() {
		return bacnetTableSize;
	}

	public void setBacnetTableSize(int bacnetTableSize) {
		this.bacnetTableSize = bacnetTableSize;
	}
	
	public void addChannel(int chNo) {
		// Duplicates are kept, so the size counts repeated channels.
		channelSet.add(chNo);
	}
	
	public int getChanelSetSize() {
		return channelSet.size();
	}
	
	public boolean isChannelSupported(int chNo) {
		return channelSet.contains(chNo);
	}
	
	public boolean isRouting() {
		return routing;
	}
	
	public boolean isBacnet() {
		return bacnet;
	}
	
	public int getChannel(int index) {
		return channelSet.get(index);
	}
}
