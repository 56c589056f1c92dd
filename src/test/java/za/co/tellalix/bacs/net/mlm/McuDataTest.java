/*
 * Feeds McuData raw blocks in the form the controller sends them and checks the events it raises.
 * A connected McuData gets its config block from the loaded data description and a zeroed data
 * block of 1 << 17 bytes. A dynamic proxy records every listener call as a row of method name and
 * arguments, and lastCall picks the newest row for one method. The tests write status bytes into
 * SDO slots, channel status bytes and route table bytes, then read the results off those rows or
 * off McuData.
 */
package za.co.tellalix.bacs.net.mlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.MlmDataDescription;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.message.McCommsManager;
import za.co.tellalix.bacs.net.routing.RouteTable;
import za.co.tellalix.bacs.net.routing.RouteTableEntry;
import za.co.tellalix.bacs.net.routing.To;

/**
 * McuData against the shipped data description: the controller's status codes become data object
 * states, and route table bytes become From/To entries.
 */
public class McuDataTest
{
    /**
     * Loaded once before any test and shared by all of them.
     */
    private static MlmDataDescription dd;

    /** Every listener call as {method name, arguments...}. */
    private final List<Object[]> calls = new ArrayList<>();

    @BeforeClass
    public static void loadDataDescription()
    {
        dd = MlmDataDescription.load(McuDataTest.class.getResource("/mlmDataDescription.xml"));
        // setMlmDataDescription is a static call, so this description holds for every later user
        // of SdoHelper in the same JVM.
        SdoHelper.setMlmDataDescription(dd);
    }

    private McuData connectedMcuData()
    {
        McuData mcuData = new McuData(false, true);
        // A proxy implements every method of the listener interface with the one handler below, so
        // each event is logged whatever its signature, and the handler returns null for each.
        mcuData.addMcCommsEventListener((McCommsManager.McCommsUpdateEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {McCommsManager.McCommsUpdateEventListener.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    // A proxied call to a method with no parameters passes args as null, so only
                    // the name is recorded then.
                    if (args != null)
                        for (Object a : args)
                            call.add(a);
                    calls.add(call.toArray());
                    return null;
                }));
        mcuData.setCfgBlock(McuData.getConfigBlockBytes(dd));
        mcuData.setDataBlock(new byte[1 << 17]);
        // Events raised while the config and data blocks were loaded are cleared, so each test
        // sees only the events it causes.
        calls.clear();
        return mcuData;
    }

    private Object[] lastCall(String method)
    {
        // All rows are scanned and the last match is kept, so the newest call wins; the result is
        // null when the method was never called.
        Object[] found = null;
        for (Object[] call : calls)
            if (call[0].equals(method))
                found = call;
        return found;
    }

    /** The SDO status byte of a slot picks the state in the order of the controller's codes 0 to 10. */
    @Test
    public void sdoStateFollowsTheControllerStatusCode() throws Exception
    {
        McuData mcuData = connectedMcuData();
        // diffuser (type code 10) id 3 on channel 2, SDO 14 (function code 7): status byte, one data byte
        int offset = mcuData.getDataObjectOffSet(1, 7, 10, 3, 14);
        assertTrue(offset > 0);

        // The table samples codes 1, 2, 4, 6 and 10 with the states they must give, and 11, past
        // the last code, which must give INVALID.
        Object[][] cases = { {1, DataObjectState.SDO_TIMEOUT}, {2, DataObjectState.SDO_R_RQ}, {4, DataObjectState.SDO_VALID},
                {6, DataObjectState.SDO_W_RQ_PEN}, {10, DataObjectState.SDO_W_RQ_GT_PEN}, {11, DataObjectState.INVALID} };
        for (Object[] c : cases) {
            calls.clear();
            // The slot's first byte is the status code and the second is the data byte 42; the
            // casts unbox the table's Object to an int and narrow it to a byte.
            assertTrue(mcuData.setDataBlockObject(offset, new byte[] {(byte) (int) (Integer) c[0], 42}));
            Object[] call = lastCall("mcCommsUpdateEventDataObject");
            // call[5] is the state passed to the listener; call[1] to call[3] must be the 1, 10
            // and 3 used to look the offset up, and call[4] the Sdo carrying 42 in field 1.
            assertEquals("code " + c[0], c[1], call[5]);
            assertEquals(1, call[1]);
            assertEquals(10, call[2]);
            assertEquals(3, call[3]);
            assertEquals(42, (int) (Integer) ((Sdo) call[4]).getFieldValueAtIndex(1));
        }

        // code 0 is a void slot: no event
        calls.clear();
        mcuData.setDataBlockObject(offset, new byte[] {0, 42});
        assertEquals(null, lastCall("mcCommsUpdateEventDataObject"));
    }

    /** The channel status bytes are the sync codes, read as the SYNC_ states from ordinal 14 on. */
    @Test
    public void channelStatusFollowsTheSyncCodes() throws Exception
    {
        McuData mcuData = connectedMcuData();
        // Offset 0 holds the channel status, two bytes for each of the four channels, with the
        // sync code in the first byte of each pair.
        mcuData.setDataBlockObject(0, new byte[] {14, 0, 14, 0, 14, 0, 14, 0});
        assertTrue(mcuData.areChannelsInState(DataObjectState.SYNC_DONE_OK));
        assertFalse(mcuData.areChannelsInState(DataObjectState.SYNC_DONE_FAIL));

        mcuData.setDataBlockObject(0, new byte[] {13, 0, 13, 0, 13, 0, 13, 0});
        assertTrue(mcuData.areChannelsInState(DataObjectState.SYNC_DONE_FAIL));
        // A state from the SDO part of the enum must not match code 13, which shows the sync codes
        // are read as the SYNC_ ordinals and not from the start of the enum.
        assertFalse(mcuData.areChannelsInState(DataObjectState.SDO_W_RQ_GT_PEN));
    }

    /** Each 6-byte route table entry gives its source and target ends. */
    @Test
    public void routeTableEntriesGiveFromAndTo()
    {
        McuData mcuData = connectedMcuData();
        // from channel 1, fc 3 / loop 2, type code 10; to channel 2, loop 5, zone 35
        mcuData.setRouteTableData(new byte[] {1, 0x32, (byte) 0xa0, 2, 5, 35, 0, 0x21, 0x70, 3, 4, 49});
        // The route table arrives as argument 1 of the newest mcCommsUpdateEventRouteTable event,
        // which setRouteTableData raises with the parsed entries.
        RouteTable rt = (RouteTable) lastCall("mcCommsUpdateEventRouteTable")[1];
        assertEquals(2, rt.size());

        RouteTableEntry e = rt.get(0);
        assertEquals(1, e.from.channel);
        assertEquals(2, e.from.loop);
        assertEquals(3, e.from.functionCode);
        assertEquals(10, e.from.typeCode);
        assertEquals(2, e.to.channel);
        assertEquals(5, e.to.loop);
        assertEquals(35, e.to.zone);
        // The clone must keep every field, checked by comparing toString output.
        assertEquals(e.toString(), rt.get(0).clone().toString());

        // the second entry seen from its target end gives its source loop
        List<To> linked = rt.GetZoneLoops(3, 4);
        // The arguments 3 and 4 match the second entry's target channel and loop bytes, so the
        // lookup returns that entry's source end.
        assertEquals(1, linked.size());
        assertEquals(0, linked.get(0).channel);
        assertEquals(1, linked.get(0).loop);
        assertEquals(-1, linked.get(0).zone);
    }
}
