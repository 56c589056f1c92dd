/*
 * Gives each message, of any type, one filter value: its channel plus one, so channel 0 matches
 * the filter text 1.
 */
package za.co.tellalix.bacs.gui.glist;

import ca.odell.glazedlists.Filterator;

import java.util.List;

import za.co.tellalix.bacs.net.BacsMessage;

public class ChannelFilterator implements Filterator<Integer, BacsMessage> {

	@Override
	public void getFilterValues(List<Integer> baseList, BacsMessage element) {
			baseList.add(element.getChannel() + 1);
	}

}
