package za.co.tellalix.bacs.net.routing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A route table row as the ASCII link sends it in a table update.
 */
public class RouteTableMessageTest
{
    @Test
    public void updateEntryCarriesTheRowsZone()
    {
        byte[] b = RouteTableMessage.createRouteTableUpdateEntry("0", 1, new RouteTableEntry(0, 3, 1, 10, 1, 2, 17)).getBytes();
        assertEquals(1, b[6]);
        assertEquals(2, b[7]);
        assertEquals(17, b[8]);
    }
}
