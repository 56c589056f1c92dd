/*
 * Builds a network model around one unconnected TCP controller and places interface nodes in
 * several loops and channels, with the master flag set on some. It then opens
 * BacnetMappingDragDropDlg and checks which nodes its list offers. addGroup puts each node into
 * its loop through a NodeGroup, and findList digs the first JList out of the dialog's component
 * tree. The loops must be constructed before addGroup asks a channel for one of them.
 */
package za.co.tellalix.bacs.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NodeGroup;
import za.co.tellalix.bacs.net.hw.tcp.MasterControllerTcpIpConnector;

public class BacnetMappingDragDropDlgTest
{
    /**
     * Creates an interface node with the given loop and master flag, wraps it in a NodeGroup with
     * the same id and adds that group to the loop. The serial number is the id behind seven zeros,
     * e.g. "00000002" for id 2.
     */
    private static InterfaceNode addGroup(MasterController mc, int ch, int loop, int id, boolean master)
    {
        InterfaceNode in = new InterfaceNode(mc.getChannel(ch), id, new int[8]);
        in.setSerialNo("0000000" + id);
        in.setLoopNo(loop);
        in.setMaster(master);
        NodeGroup ng = new NodeGroup(mc.getChannel(ch), id);
        ng.setInterfaceNode(in);
        mc.getChannel(ch).getLoop(loop).addNodeGroup(ng);
        return in;
    }

    /**
     * Depth-first search over nested containers that returns the first JList it finds under c, or
     * null when there is none.
     */
    private static JList findList(Container c)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof JList)
                return (JList) child;
            if (child instanceof Container) {
                JList l = findList((Container) child);
                if (l != null)
                    return l;
            }
        }
        return null;
    }

    /**
     * The dialog Frame opens offers, channel by channel, the master of each loop above 0 that has
     * one; these are the rows Auto ticks and Ok sends as the mapping table.
     */
    @Test
    public void listsTheMasterOfEachLoop() throws Exception
    {
        File home = Files.createTempDirectory("bacs").toFile();
        // Points user.home at a fresh temporary directory before Main starts, so anything Main
        // reads or writes under the user's home starts empty.
        System.setProperty("user.home", home.getPath());
        new Main();
        new Main(false);
        MasterControllerTcpIpConnector connector = new MasterControllerTcpIpConnector(Main.getNetworkModel());
        connector.setup("127.0.0.1", 5000);
        Main.getNetworkModel().addMasterController("127.0.0.1:5000", connector);
        MasterController mc = Main.getNetworkModel().getCurrentMasterController();
        for (int ch = 0; ch < 4; ch++)
            mc.getChannel(ch).constructLoops();
        // Loop 3 of channel 0 has one master (id 2) beside a plain node, loop 5 has no master,
        // loop 0 has a master but is not offered, and loop 2 of channel 1 has a master: two rows
        // are expected, m03 then m12.
        addGroup(mc, 0, 3, 1, false);
        InterfaceNode m03 = addGroup(mc, 0, 3, 2, true);
        addGroup(mc, 0, 5, 3, false);
        addGroup(mc, 0, 0, 4, true);
        InterfaceNode m12 = addGroup(mc, 1, 2, 5, true);

        // The one-element array carries the dialog out of the anonymous Runnable; invokeAndWait
        // builds it on the event dispatch thread and returns only after it exists.
        final BacnetMappingDragDropDlg[] dlg = new BacnetMappingDragDropDlg[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dlg[0] = new BacnetMappingDragDropDlg(null, true, 20);
            }
        });
        ListModel masters = findList(dlg[0].getContentPane()).getModel();
        assertEquals(2, masters.getSize());
        assertSame(m03, ((BacnetMappingDlg.CheckBoxItem) masters.getElementAt(0)).getInterface());
        assertSame(m12, ((BacnetMappingDlg.CheckBoxItem) masters.getElementAt(1)).getInterface());
        dlg[0].dispose();
    }
}
