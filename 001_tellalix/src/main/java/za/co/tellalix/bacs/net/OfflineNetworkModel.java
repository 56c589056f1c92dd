/*
 * A network model built with super(false) whose startEdit always refuses and whose startSave does
 * nothing.
 */
package za.co.tellalix.bacs.net;

public class OfflineNetworkModel extends NewNetworkModel {

	public OfflineNetworkModel() {
		super(false);
	}

	@Override
	public boolean startEdit() {
		return false;
	}

	public void startSave() {
	}
}
