/*
 * Two SDO access kinds and four whole-channel commands.
 */
package za.co.tellalix.bacs.net.enums;

/**
 * What a request to the network does: read or write an SDO, or sync, reset, lock or unlock a
 * channel.
 */
public enum NetworkRequestType {
	Read, Write, ChannelSync, ChannelReset, ChannelLock, ChannelUnlock
}
