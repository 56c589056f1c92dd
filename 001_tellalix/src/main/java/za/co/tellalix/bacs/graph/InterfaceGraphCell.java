/*
 * Graph cell that carries an InterfaceNode as its user object.
 */
package za.co.tellalix.bacs.graph;

import za.co.tellalix.bacs.net.InterfaceNode;

public class InterfaceGraphCell extends NodeGraphCell {

	public InterfaceGraphCell(InterfaceNode userObject)
	{
		super(userObject);
	}

}
