/*
 * Wraps a single DiffuserNode for AWT clipboard transfer under one custom DataFlavor built from
 * the DiffuserNode class. The held node itself is handed out, and losing clipboard ownership does
 * nothing.
 */
package za.co.tellalix.bacs.net.mlm;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class DiffuserNodeSelection implements Transferable, ClipboardOwner
{
    private static final int INODE = 0;

    private static DataFlavor inode_flavor = new DataFlavor(DiffuserNode.class, "X-test/test; class=<za.co.tellalix.bacs.net.InterfaceNode>; InterfaceNode");

    private static final DataFlavor flavors[] = 
    { 
        inode_flavor 
    };

    private DiffuserNode data;

    public DiffuserNodeSelection(DiffuserNode inode)
    {
        data = inode;
    }

    @Override
	public void lostOwnership(Clipboard clipboard, Transferable contents)
    {

    }

    @Override
	public DataFlavor[] getTransferDataFlavors()
    {
        // Returns a copy of the static array, so callers cannot change the shared flavor list.
        return (DataFlavor[]) flavors.clone();
    }

    @Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return false;
    }

    @Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        // Equality with the single flavor decides the result; any other flavor throws
        // UnsupportedFlavorException.
        if (flavor.equals(flavors[INODE]))
        {
            return data;
        }
        else
        {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
