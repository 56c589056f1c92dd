/*
 * Abstract base joining SdoTreeNode with Swing's MutableTreeNode contract, adding no members.
 */
package za.co.tellalix.bacs.net;

import javax.swing.tree.MutableTreeNode;

public abstract class MutableSdoTreeNode extends SdoTreeNode implements MutableTreeNode
{

}
