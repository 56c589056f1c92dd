/*
 * Four read-only getters; channel, type code and id together address a node on its controller.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * Where a node sits on a network: its channel, type code and id, and its serial number.
 */
public interface NodeAddress {
	public int getChannelNumber();

	public int getTypeCode();

	public int getId();

	public String getSerialNumber();
}
