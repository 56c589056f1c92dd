package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.AnalogNode;

/**
 * Class that represents the graph element for a physical device.
 */
public class AnalogGraphCell extends TempGraphCell {

	/**
	 * Constructor
	 * @param userObject
	 */
	public AnalogGraphCell(AnalogNode userObject) {
		// BacsCellViewFactory gives cells of this type an AnalogView.
		super(userObject);
	}
}
