/*
 * Starts the simulator with its window on a port given as argument, for
 * SimulatorClientTest.j_M1_M7. The port goes into MainSimulator's private static field by
 * reflection before main runs, because main gets no arguments here. It then polls the open frames
 * every 100 ms until a SimulatorFrame is showing, prints "shown", and acts on one line read from
 * standard input. If the JVM is still alive 30 s later it prints "still running".
 */
package za.co.tellalix.bacs;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Runs the simulator with its window (no program argument) on the port given as argument, for
 * the simulator tests. Prints "shown" once its window is up, then on a line "exit" picks
 * File > Exit and on "close" closes the window.
 */
public class SimulatorWindowRun
{
    public static void main(String[] args) throws Exception
    {
        Field port = MainSimulator.class.getDeclaredField("port");
        port.setAccessible(true);
        // Must happen before main so the simulator listens on the test's free port.
        port.setInt(null, Integer.parseInt(args[0]));
        MainSimulator.main(new String[0]);
        JFrame frame = null;
        while (frame == null)
        {
            // The last showing SimulatorFrame found wins; the loop runs until one is showing.
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f instanceof za.co.tellalix.bacs.gui.sim.SimulatorFrame)
                    frame = (JFrame) f;
            Thread.sleep(100);
        }
        System.out.println("shown");
        final JFrame simFrame = frame;
        // Blocks until the test writes its word; any other line or end of input does nothing.
        String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        if ("exit".equals(line))
            SwingUtilities.invokeLater(() -> {
                // Looks through the first menu for an item labelled Exit and clicks every one that
                // matches, on the event thread.
                for (int i = 0; i < simFrame.getJMenuBar().getMenu(0).getItemCount(); i++)
                {
                    JMenuItem item = simFrame.getJMenuBar().getMenu(0).getItem(i);
                    if (item != null && "Exit".equals(item.getText()))
                        item.doClick();
                }
            });
        else if ("close".equals(line))
            SwingUtilities.invokeLater(() -> simFrame.dispatchEvent(new WindowEvent(simFrame, WindowEvent.WINDOW_CLOSING)));
        // Keeps the process alive past the test's 20 s wait, so only the window action can end it
        // in time.
        Thread.sleep(30000);
        System.out.println("still running");
    }
}
