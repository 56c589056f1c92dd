/*
 * Gives a micro message its loop number as its only filter value; other message types get none and
 * so fail any non-empty loop filter.
 */
package za.co.tellalix.bacs.gui.glist;

import ca.odell.glazedlists.Filterator;

import java.util.List;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.MicroMessage;

public class LoopNoFilterator implements Filterator<Integer, BacsMessage> {

	@Override
	public void getFilterValues(List<Integer> baseList, BacsMessage element) {
		if (element.isType_MM()) {
			MicroMessage mm = (MicroMessage) element;
			baseList.add(mm.loopNo);
		}
	}

}
