/*
 * Gives a micro message its function code as its only filter value; any other message type gets no
 * value, so a non-empty filter never matches it.
 */
package za.co.tellalix.bacs.gui.glist;

import ca.odell.glazedlists.Filterator;

import java.util.List;

import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.MicroMessage;

public class FunctionCodeFilterator implements Filterator<Integer, BacsMessage> {

	@Override
	public void getFilterValues(List<Integer> baseList, BacsMessage element) {
		if (element.isType_MM()) {
			MicroMessage mm = (MicroMessage) element;
			baseList.add(mm.functionCode);
		}
	}

}
