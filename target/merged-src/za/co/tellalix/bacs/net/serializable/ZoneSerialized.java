package za.co.tellalix.bacs.net.serializable;

import java.io.Serializable;

/**
 * This class is the serializable representation of a zone at a loop number.
 *
 */
public class ZoneSerialized implements Serializable{
	private static final long serialVersionUID = -1106988791879229918L;
	/**
	 * Loop number per channel index 0 to 3. Other indexes throw ArrayIndexOutOfBoundsException.
	 * Unset channels read as 0.
	 */
	private int chlp[] = new int[4];
	private int zone = 0;
	
	public ZoneSerialized (int zone) {
		this.zone = zone;
	}
	
	public void setChLp(int ch, int lp) {
		chlp[ch] = lp;
	}
	
	public int getLoop(int ch) {
		return chlp[ch];
	}

	/**
	 * @return the zone
	 */
	public int getZone() {
		return zone;
	}

	/**
	 * @param zone the zone to set
	 */
	public void setZone(int zone) {
		this.zone = zone;
	}
}
