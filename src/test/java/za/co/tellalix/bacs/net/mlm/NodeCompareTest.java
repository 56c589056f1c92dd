/*
 * Builds two wall stat nodes that differ in field 1 of SDO 11 and in their serials, then compares
 * one against the other with generateCompareListForVerify. Exactly one Error message must come
 * back: it names the setpoint, takes its old value from the saved node and its new value from the
 * compared node. A node compared with itself must give an empty list.
 */
package za.co.tellalix.bacs.net.mlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;

/**
 * A node compared with its saved copy reports each differing field at its SDO's compare level.
 */
public class NodeCompareTest
{
    @BeforeClass
    public static void loadDataDescription()
    {
        // Runs once before any test, so both nodes below are built after SdoHelper holds the data
        // description read from the test resources.
        SdoHelper.setMlmDataDescription(MlmDataDescription.load(NodeCompareTest.class.getResource("/mlmDataDescription.xml")));
    }

    @Test
    public void differingFieldsAreListedAtTheirCompareLevel()
    {
        // Both nodes are built with the same arguments (0, 3), so the only differences are the
        // fields set below.
        WallStatNode node = new WallStatNode(0, 3);
        WallStatNode saved = new WallStatNode(0, 3);
        node.getSdoList().getSdoByIndex(11).setFieldValueAtIndex(1, 22.0);
        saved.getSdoList().getSdoByIndex(11).setFieldValueAtIndex(1, 21.0);
        // the serial's SDO is not compared
        node.setSerialNo("12345678");
        saved.setSerialNo("87654321");

        List<NetworkCompareMessage> compares = node.generateCompareListForVerify(saved);
        // The list's toString is the failure message, so a wrong count shows what was reported; a
        // count of 1 shows that the serial difference was left out.
        assertEquals(compares.toString(), 1, compares.size());
        NetworkCompareMessage m = compares.get(0);
        assertSame(node, m.getNode());
        assertEquals(NetworkCompareMessage.Type.Error, m.getType());
        assertTrue(m.getMsg(), m.getMsg().contains("Setpoint"));
        // The old value comes from the saved node and the new value from the compared node, each
        // as the toString of the field's data.
        assertEquals(saved.getSdoList().getSdoByIndex(11).getFieldByIndex(1).getData().toString(), m.getOldValue());
        assertEquals(node.getSdoList().getSdoByIndex(11).getFieldByIndex(1).getData().toString(), m.getNewValue());

        // With nothing changed, the same node on both sides gives no messages.
        assertTrue(node.generateCompareListForVerify(node).isEmpty());
    }
}
