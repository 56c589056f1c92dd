/*
 * Five constants, where Unknown is for an address that is none of the other four kinds.
 */
package za.co.tellalix.bacs.net.message;

/**
 * Whom a request is addressed to: a single node, all nodes, a zone or all nodes of a type.
 */
public enum AddrType {
	Single, All, Zone, DiffType, Unknown
}
