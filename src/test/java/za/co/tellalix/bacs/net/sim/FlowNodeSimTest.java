/*
 * Sets a neck size and flow id on the simulated flow node, then checks that the client's
 * FlowSensor readers decode the same values from its PDO.
 */
package za.co.tellalix.bacs.net.sim;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.PdoTypes;

/**
 * The flow sensor PDO the simulator sends, read back as the client reads it.
 */
public class FlowNodeSimTest
{
    @Test
    public void neckSizeAndFlowIdReadBackFromThePdo()
    {
        FlowNodeSim sim = new FlowNodeSim(new Channel(0), 1, new int[] { 0x27, 0x11, 0x10, 1, 'B', 'T', '2', '0' });
        sim.setNeckSize(3);
        sim.setFlowId(5);
        byte[] bytes = sim.getPdo4();
        // Takes the eight bytes after the first six of the PDO, masking each with 0xff so values
        // above 0x7F stay positive.
        int[] data = new int[8];
        for (int i = 0; i < data.length; i++)
            data[i] = bytes[6 + i] & 0xff;
        assertEquals(Arrays.toString(data), 3, PdoTypes.FlowSensor.getNeckSize(data));
        assertEquals(Arrays.toString(data), 5, PdoTypes.FlowSensor.getFlowId(data));
    }
}
