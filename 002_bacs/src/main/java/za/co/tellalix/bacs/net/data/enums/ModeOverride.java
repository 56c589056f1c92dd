/*
 * Eight override constants, from Normal through open, close, emergency and heating states.
 */
package za.co.tellalix.bacs.net.data.enums;

/**
 * The control override of a node as decoded from its PDO.
 */
public enum ModeOverride {
	Normal, Open, Close, Emerg, Emerg_O, Emerg_C, BO_Act, MaxHeat
}
