/*
 * Eight mode constants; each prints as its constant name.
 */
package za.co.tellalix.bacs.net.data;

/**
 * The operating mode of a controller as decoded from its PDO.
 */
public enum ModeTemp {
	Init, Ovrd, Heat, Cool, Man, Idle, Off, Control
}
