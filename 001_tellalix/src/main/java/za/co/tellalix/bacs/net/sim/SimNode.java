/*
 * Contract of a simulated node: four PDO message builders, an SDO reply builder and its loop
 * number.
 */
package za.co.tellalix.bacs.net.sim;

import za.co.tellalix.bacs.net.MicroMessage;

public interface SimNode {
	public byte[] getPdo1();
	public byte[] getPdo2();
	public byte[] getPdo3();
	public byte[] getPdo4();
	
	public byte[] getSdoResponse(MicroMessage mm);
	public int getLoopNo();
}
