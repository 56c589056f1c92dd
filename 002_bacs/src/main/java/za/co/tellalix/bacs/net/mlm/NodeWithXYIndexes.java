package za.co.tellalix.bacs.net.mlm;

import java.awt.geom.Rectangle2D;

/**
 * Contains an association of a Node and its relative screen coordinates. 
 * This can be used to see how the Node would be shown if it was shown on a screen layout.
 *
 */
public class NodeWithXYIndexes {
	public Node node;
	public int xIndex;
	public int yIndex;
	
	public NodeWithXYIndexes(Node node, int xIndex, int yIndex) {
		this.node = node;
		this.xIndex = xIndex;
		this.yIndex = yIndex;
	}
	/**
	 * Cells are 200 wide. Columns step 250 starting at x=50, and rows step 225. For example,
	 * xIndex=1 and yIndex=2 give x=300 and y=450. A FanCoil is shifted 25 right and drawn 400
	 * wide, reaching into the next column.
	 */
	public Rectangle2D getBounds() {
		int hierarchyTextSpacing = 200;
		int cellWidth = hierarchyTextSpacing;
		int cellHeight = hierarchyTextSpacing;
		int xOffset = 0;
		if (node.getNodeType() == NodeType.NodeTypes.FanCoil) {
			xOffset = (hierarchyTextSpacing / 8);
			cellWidth = hierarchyTextSpacing * 2;
		}
		int y = yIndex * hierarchyTextSpacing + (yIndex * hierarchyTextSpacing / 8);
		int x = (xIndex * hierarchyTextSpacing + (xIndex + 1) * (hierarchyTextSpacing / 4));
		return new Rectangle2D.Double(x + xOffset, y, cellWidth, cellHeight);
	}
	@Override
	public String toString() {
		return node.generateUniqueNodeData() + ", x=" + xIndex + ", y=" + yIndex; 
	}
}
