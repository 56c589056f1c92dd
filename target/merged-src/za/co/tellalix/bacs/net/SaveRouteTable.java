package za.co.tellalix.bacs.net;

/**
 * Holds only the channel, lp and zone fields of a route entry. fc_from, tc_from and id_from are
 * not kept.
 */
public class SaveRouteTable {
	public int ch_from = 0;
	public int lp_from = 0;
	public int ch_to = 0;
	public int lp_to = 0;
	public int zn_to = 0;

	public SaveRouteTable(int ch_from, int lp_from, int ch_to, int lp_to, int zn_to) {
		this.ch_from = ch_from;
		this.lp_from = lp_from;
		this.ch_to = ch_to;
		this.lp_to = lp_to;
		this.zn_to = zn_to;
	}

}
