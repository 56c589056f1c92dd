/*
 * Four occupancy constants, where Normal means no override.
 */
package za.co.tellalix.bacs.net.data.enums;

/**
 * The occupancy of a node: as normal, overridden to occupied or unoccupied, or not enabled.
 */
public enum OccupancyState {
	Normal, Occ, Un_Occ, Disabled
}
