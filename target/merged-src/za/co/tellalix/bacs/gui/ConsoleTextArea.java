package za.co.tellalix.bacs.gui;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import za.co.tellalix.bacs.net.hw.usb.Console;

/**
 * Text area used as a Console output. Appended text scrolls the view to the end unless scrolling
 * is turned off with setScrolling.
 */
public class ConsoleTextArea extends JTextArea implements Console {
	private boolean bScrolling = true;


	public ConsoleTextArea() {
		super();
	}

	/**
	 * @param doc
	 * @param text
	 * @param rows
	 * @param columns
	 */
	public ConsoleTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	/**
	 * @param doc
	 */
	public ConsoleTextArea(Document doc) {
		super(doc);
	}

	/**
	 * @param rows
	 * @param columns
	 */
	public ConsoleTextArea(int rows, int columns) {
		super(rows, columns);
	}

	/**
	 * @param text
	 * @param rows
	 * @param columns
	 */
	public ConsoleTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
	}

	/**
	 * @param text
	 */
	public ConsoleTextArea(String text) {
		super(text);
	}
	
    @Override
	public void setText(String txt) {
		super.setText(txt);
	}

	public void appendText(String txt) {
		int docLength = getDocument().getLength();
		// A text starting with backspace (char 8) removes the last character of the document
		// instead of being appended, and the rest of that text is dropped. txt must be non-empty,
		// and for a backspace the document must be non-empty too.
		if (txt.charAt(0) == 8) {
			setCaretPosition(getText().length() - 1);
			try {
				getDocument().remove(docLength - 1, 1);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		} else {
			append(txt);
			if (bScrolling) {
				// Queued on the event thread, so the caret moves to the end after the appended
				// text and the view stays at the bottom.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setCaretPosition(getText().length());
					}
				});
			}
		}
	}

	/**
	 * @return true if the print area autoscrolls
	 */
	public boolean isScrolling() {
		return bScrolling;
	}

	/**
	 * Automatically scroll to the bottom when text is appended.
	 * 
	 * @param scrolling
	 */
	public void setScrolling(boolean scrolling) {
		bScrolling = scrolling;
	}
}
