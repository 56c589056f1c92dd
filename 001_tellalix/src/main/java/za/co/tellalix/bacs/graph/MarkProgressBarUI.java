/*
 * Adds marks to the basic progress bar look. paint lets the superclass draw the bar, then
 * paintMarks maps each visible mark's pos from the bar's value range onto the length inside the
 * insets and fills a strip there. An indeterminate bar gets no marks.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Paints a MarkProgressBar as the basic progress bar and draws each visible mark over it as a
 * line two pixels wide across the bar, in the mark's colour. A mark sits where the bar's fill
 * would end if the value were the mark's pos: from the left of a horizontal bar (from the right
 * when the bar is right-to-left) and from the bottom of a vertical bar.
 */
public class MarkProgressBarUI extends BasicProgressBarUI {

	/**
	 * Width of a mark in pixels
	 */
	private static final int MARK_WIDTH = 2;

	/**
	 * @see javax.swing.plaf.basic.BasicProgressBarUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		// The instanceof check lets this UI sit on a plain JProgressBar; an indeterminate bar has
		// no value position to place a mark at.
		if (c instanceof MarkProgressBar && !progressBar.isIndeterminate()) {
			paintMarks(g, (MarkProgressBar) c);
		}
	}

	/**
	 * Draws the visible marks inside the bar's insets.
	 */
	private void paintMarks(Graphics g, MarkProgressBar bar) {
		Insets b = bar.getInsets();
		int barRectWidth = bar.getWidth() - (b.right + b.left);
		int barRectHeight = bar.getHeight() - (b.top + b.bottom);
		int range = bar.getMaximum() - bar.getMinimum();
		// A bar with no inner area, or with an empty or inverted range, has no place for marks;
		// the range check also keeps the division below from dividing by zero.
		if (barRectWidth <= 0 || barRectHeight <= 0 || range <= 0) {
			return;
		}
		boolean vertical = bar.getOrientation() == JProgressBar.VERTICAL;
		int length = vertical ? barRectHeight : barRectWidth;
		for (int i = 0; i < bar.getMarkCount(); i++) {
			MarkProgressBar.Mark mark = bar.getMark(i);
			if (!mark.visible) {
				continue;
			}
			// Offset of the mark from the start of the fill, kept on the bar at both ends.
			int offset = (int) Math.round(length * (double) (mark.pos - bar.getMinimum()) / range);
			// For example, a width of 200, a range of 0 to 100 and pos 25 give 50, shifted left by
			// 1 to centre the strip, so x = 49; pos 100 gives 199, clamped to 198 so the strip
			// stays inside the bar.
			offset = Math.max(0, Math.min(offset - MARK_WIDTH / 2, length - MARK_WIDTH));
			g.setColor(mark.color);
			if (vertical) {
				// A vertical bar fills from the bottom and a right-to-left bar from the right, so
				// in both cases the offset is counted back from the far edge.
				g.fillRect(b.left, b.top + length - offset - MARK_WIDTH, barRectWidth, MARK_WIDTH);
			}
			else if (bar.getComponentOrientation().isLeftToRight()) {
				g.fillRect(b.left + offset, b.top, MARK_WIDTH, barRectHeight);
			}
			else {
				g.fillRect(b.left + length - offset - MARK_WIDTH, b.top, MARK_WIDTH, barRectHeight);
			}
		}
	}
}
