/*
 * Eight constants, each a combination of the three flags timeout, low battery and low RSSI.
 */
package za.co.tellalix.bacs.net.data.enums;

/**
 * The radio link state of a wireless wall stat as decoded from its PDO.
 */
public enum RfStatus {
	Normal, LowRSSI, LowBat, LowBatAndRSSI, Timeout, TimeoutAndLowRSSI, TimeoutAndLowBat, TimeoutAndLowBatAndRSSI
}
