/*
 * A read-only view of a group master: setpoint and measurement with their unit, and enable flags
 * for measuring, setpoint, override and settings.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * A node that can act as the master of a group: it measures, holds a setpoint and may override
 * the control of the group.
 */
public interface MasterCapableNodeInterface {

	double getSetpoint();

	/**
	 * The unit as text, e.g. 'degC'.
	 */
	String getMeasurementUnit();

	double getMeasurement();

	boolean isMeasureEnabled();

	boolean isCoEnabled();

	boolean isSpEnabled();

	boolean isCntrlOverrideEnabled();

	boolean isSettingsNode();
}
