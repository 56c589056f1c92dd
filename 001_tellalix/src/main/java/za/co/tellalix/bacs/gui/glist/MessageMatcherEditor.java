/*
 * Turns the text of a Swing field into a filter for a Glazed Lists filter list. When Enter is
 * pressed or the field loses focus, fireFilter reads the text. Empty text lets every message
 * through. Any other text becomes a MessageMatcher built from its space-separated integers. A
 * message then passes when any value the given Filterator extracts from it equals any of those
 * integers.
 */
package za.co.tellalix.bacs.gui.glist;

import ca.odell.glazedlists.Filterator;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import za.co.tellalix.bacs.net.BacsMessage;

public class MessageMatcherEditor extends AbstractMatcherEditor<BacsMessage>
		implements ActionListener, FocusListener{

	private JTextField text;
	private Filterator<Integer, BacsMessage> filterator;

	public class MessageMatcher implements Matcher<BacsMessage>{

		private final int[] filterVaules;
		private final Filterator<Integer, BacsMessage> filterator;

		// filter string is a space separated list of integer values
		public MessageMatcher(String filterString, Filterator<Integer, BacsMessage> filterator) {
			// Any token that is not an integer makes parseInt throw NumberFormatException, and the
			// matcher is not built. This includes the empty token that split leaves for a leading
			// space or for two spaces side by side.
			String[] codes = filterString.split(" ");
			filterVaules = new int[codes.length];
			this.filterator = filterator;
			for (int i = 0; i < codes.length; i++) {
				filterVaules[i] = Integer.parseInt(codes[i]);
			}
		}

		@Override
		public boolean matches(BacsMessage item) {
			// The values are pulled from the message on each call. For the text "3 7", a message
			// yielding 7 passes; a message yielding no values, such as a non-micro message under a
			// function code filter, never passes.
			List<Integer> matchTo = new ArrayList<Integer>();
			filterator.getFilterValues(matchTo, item);
			for (int i = 0; i < filterVaules.length; i++) {
				for (Integer mT : matchTo) {
					if (filterVaules[i] == mT) {
						return true;
					}
				}
			}
			return false;
		}

	}

	public MessageMatcherEditor(JTextField text, Filterator<Integer, BacsMessage> filterator) {
		super();
		this.filterator = filterator;
		this.text = text;
		this.text.addActionListener(this);
		this.text.addFocusListener(this);
	}

	public Component getComponent() {
		return text;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireFilter();
	}

	@Override
	public void focusGained(FocusEvent e) {}

	@Override
	public void focusLost(FocusEvent e) {
		fireFilter();
	}

	private void fireFilter() {
		String s = text.getText();
		if (s.length() == 0) {
			fireMatchAll();
		} else {
			fireChanged(new MessageMatcher(s, filterator));
		}
	}
	
}
