/*
 * Keeps an ordered list of marks for a progress bar that only grows. MarkProgressBarUI reads the
 * marks by index whenever it paints, and callers move or hide a mark by writing its public fields.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JProgressBar;

/**
 * A progress bar that also shows marks, such as a target or a limit, at positions in the range
 * of its value. The marks are painted by MarkProgressBarUI, which must be set as the bar's UI.
 * The renderers reach a mark by the order it was added in, and move it by setting its fields.
 */
public class MarkProgressBar extends JProgressBar {

	/**
	 * The marks in the order they were added
	 */
	private Vector<Mark> marks = new Vector<Mark>();

	/**
	 * Adds a mark; its index for getMark is the number of marks added before it.
	 * @param mark
	 */
	public void addMarker(Mark mark) {
		// Marks are never removed, so an index stays valid for the life of the bar.
		marks.add(mark);
	}

	/**
	 * Returns the mark added as the index'th one.
	 * @param index
	 */
	public Mark getMark(int index) {
		// An index outside 0 to getMarkCount()-1 throws ArrayIndexOutOfBoundsException.
		return marks.get(index);
	}

	/**
	 * Returns the number of marks added
	 */
	public int getMarkCount() {
		return marks.size();
	}

	/**
	 * A mark on the bar. pos is in the same range as the bar's value, and only a visible mark is
	 * painted.
	 */
	public class Mark {
		public int pos;
		public boolean visible;
		public Color color;

		/**
		 * Mark is an inner class, so it is created through a bar, e.g. bar.new Mark(50, true,
		 * Color.RED).
		 */
		public Mark(int pos, boolean visible, Color color) {
			this.pos = pos;
			this.visible = visible;
			this.color = color;
		}
	}
}
