package za.co.tellalix.bacs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import za.co.tellalix.bacs.gui.ConnectFrame;
import za.co.tellalix.bacs.gui.ConnectRmiPanel;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NodeGroup;

/**
 * Runs the client (its main, with its window) for the server tests and connects it through
 * Connect > RMI: arguments server port, controller ip, controller port. Prints "synced N" once its
 * controller is synced and the serial of a node group's interface node; then on a line
 * "setpoint SERIAL VALUE" writes that setpoint through its own network model.
 */
public class ClientRmiRun
{
    public static void main(String[] args) throws Exception
    {
        Main.main(new String[] { "sysout" });
        Frame frame = null;
        while (frame == null)
        {
            for (java.awt.Frame f : java.awt.Frame.getFrames())
                if (f instanceof Frame && ((Frame) f).getConnectFrame() != null && f.isShowing())
                    frame = (Frame) f;
            Thread.sleep(200);
        }
        Thread.sleep(2000);
        ConnectFrame cf = frame.getConnectFrame();
        Field f = ConnectFrame.class.getDeclaredField("pnlRmi");
        f.setAccessible(true);
        ConnectRmiPanel rmi = (ConnectRmiPanel) f.get(cf);
        SwingUtilities.invokeAndWait(() -> {
            rmi.serverIptextField.setText("127.0.0.1");
            rmi.serverPorttextField.setText(args[0]);
            rmi.txtIpAddress.setText(args[1]);
            rmi.txtport.setText(args[2]);
            rmi.btnConnect.doClick();
        });
        String address = args[1] + ":" + args[2];
        MasterController mc = null;
        while (mc == null || mc.getNetworkState() != MasterController.STATE_SYNCED || mc.getAllNodegroups().isEmpty())
        {
            Thread.sleep(500);
            mc = Main.getNetworkModel().existsMasterController(address) ? Main.getNetworkModel().getMasterController(address) : null;
        }
        System.out.println("synced " + mc.getAllNodes().size());
        NodeGroup group = mc.getAllNodegroups().get(0);
        System.out.println("serial " + group.getInterfaceNode().getSerialNo());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;)
        {
            String[] w = line.split(" ");
            if (w[0].equals("setpoint"))
                System.out.println("sent " + Main.getNetworkModel().setSetpoint(w[1], Double.parseDouble(w[2])));
        }
    }
}
