/*
 * Three override sources, where NONE means no sensor override.
 */
package za.co.tellalix.bacs.net.data.enums;

/**
 * Which sensor overrides the control of a node: none, CO2 or relative humidity/temperature.
 */
public enum ModeCo2RhtOverride {
	NONE, CO2, RHT
}
