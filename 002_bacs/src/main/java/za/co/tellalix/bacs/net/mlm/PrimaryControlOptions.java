/*
 * Each getter returns a Boolean, so callers must check for null before unboxing.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * Options of the primary control loop that decide which SDOs are shown and synced. A null result
 * means the option is not set.
 */
public interface PrimaryControlOptions {

	Boolean ixsOccupancyEnabled();

	Boolean ixsFlowEnabled();

	Boolean ixsApEnabled();
}
