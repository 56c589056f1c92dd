/*
 * Compares two serialized interface nodes that differ only in their loop number and checks how
 * NetworkErrorTableModel lays out the single finding. The columns run from the message type
 * through channel, type code and serial number to the message text.
 */
package za.co.tellalix.bacs.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.bacs.net.serializable.NodeSerialized;

public class NetworkErrorTableModelTest
{
    /**
     * Every field but the loop is fixed, so two calls with different loops differ in exactly one
     * place and yield one finding.
     */
    private static NodeSerialized interfaceNode(int loop)
    {
        NodeSerialized ns = new NodeSerialized();
        ns.setChannel(2);
        ns.setTypeCode(Node.TYPE_INTERFACE);
        ns.setId(5);
        ns.setSerialNo("2711c005");
        ns.setName("Office");
        ns.setAddress("Office");
        ns.setLoopNo(loop);
        return ns;
    }

    /**
     * A client node's compare finding holds that node; the verify table shows its channel
     * (one-based), type code and serial number through the node's address.
     */
    @Test
    public void compareMessageHoldsClientNode()
    {
        Node node = new Node(interfaceNode(1));
        List<NetworkCompareMessage> msgs = node.compareSerializable(interfaceNode(3));
        NetworkErrorTableModel model = new NetworkErrorTableModel();
        model.initialize(msgs);

        assertEquals(1, model.getRowCount());
        assertSame(node, msgs.get(0).getNode());
        assertEquals(NetworkCompareMessage.Type.Error, model.getValueAt(0, 1));
        // Channel 2 of the node is shown as 3.
        assertEquals(3, model.getValueAt(0, 2));
        assertEquals(Node.TYPE_INTERFACE, model.getValueAt(0, 3));
        assertEquals("2711c005", model.getValueAt(0, 4));
        assertEquals("Loop Different", model.getValueAt(0, 5));
    }
}
