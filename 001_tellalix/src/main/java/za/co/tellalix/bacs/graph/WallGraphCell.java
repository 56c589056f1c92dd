package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.WallStatNode;

/**
 * Class that represents the graph element for a wall stat.
 */
public class WallGraphCell extends TempGraphCell {

	/**
	 * Constructor
	 * @param userObject
	 */
	public WallGraphCell(WallStatNode userObject) {
		// BacsCellViewFactory gives cells of this type a WallView.
		super(userObject);
	}
}
