/*
 * Paints a vertical MarkProgressBar into an off-screen image and reads single pixels to check that
 * a visible mark is drawn at the height of its pos and a hidden one is not. The paint helper draws
 * the whole bar into a fresh image each time, so the second check sees the change to the mark's
 * visible flag.
 */
package za.co.tellalix.bacs.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.SwingConstants;

import org.junit.Test;

public class MarkProgressBarTest
{
    /**
     * The motor bar of InterfaceRenderer: vertical, filled from the bottom, with the target,
     * min, max and disk marks it moves by setting pos and visible. A visible mark is drawn
     * where the fill would end at its pos; an invisible one is not drawn.
     */
    @Test
    public void drawsVisibleMarksAtTheirPosition() throws Exception
    {
        MarkProgressBar bar = new MarkProgressBar();
        bar.setUI(new MarkProgressBarUI());
        bar.setOrientation(SwingConstants.VERTICAL);
        bar.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // Marks are read back in the order they were added: index 0 is the green target and index
        // 3 the black disk, while the red ones at 1 and 2 stay invisible.
        bar.addMarker(bar.new Mark(50, true, Color.green));
        bar.addMarker(bar.new Mark(0, false, Color.red));
        bar.addMarker(bar.new Mark(100, false, Color.red));
        bar.addMarker(bar.new Mark(50, true, Color.BLACK));
        bar.setSize(20, 200);
        // At a value of 10 the fill ends below both probed heights, so neither probed pixel lies
        // inside the fill.
        bar.setValue(10);
        bar.getMark(0).pos = 25;
        bar.getMark(3).pos = 80;

        Insets b = bar.getInsets();
        int height = 200 - b.top - b.bottom;
        // x = 10 is the middle column of the 20-pixel-wide bar.
        int x = 10;
        // With zero insets the height is 200, so pos 25 gives y = 200 - 50 = 150 and pos 80 below
        // gives y = 200 - 160 = 40.
        int yTarget = b.top + height - (int) Math.round(height * 0.25);
        int yDisk = b.top + height - (int) Math.round(height * 0.80);

        BufferedImage img = paint(bar);
        assertEquals(Color.green.getRGB(), img.getRGB(x, yTarget));
        assertEquals(Color.BLACK.getRGB(), img.getRGB(x, yDisk));

        bar.getMark(3).visible = false;
        img = paint(bar);
        assertNotEquals(Color.BLACK.getRGB(), img.getRGB(x, yDisk));
        assertEquals(Color.green.getRGB(), img.getRGB(x, yTarget));
    }

    private static BufferedImage paint(MarkProgressBar bar)
    {
        // TYPE_INT_RGB has no alpha, so getRGB returns opaque values that compare equal to
        // Color.getRGB.
        BufferedImage img = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        bar.paint(g);
        g.dispose();
        return img;
    }
}
