/*
 * A plain enum of five link kinds; each value prints as its constant name.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * The kind of link to a master controller: Ethernet UDP or TCP, the USB box, or MS/TP over USB.
 * DEFAULT is an address whose kind is not given.
 */
public enum ConnectionType {
	UDP, TCP, USB, MSTP, DEFAULT
}
