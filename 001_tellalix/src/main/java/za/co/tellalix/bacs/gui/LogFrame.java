/*
 * Shows logged network messages in a table, with five filter text fields below it and a toolbar
 * above it holding a scroll-lock toggle and a clear-buffer button. The filter fields are handed to
 * a MessageTableList, which also supplies the table's model and column widths. The table is a
 * ScrollLockJTable inside a scroll pane. Messages reach the table only through the listener list
 * from getMessageEventListeners, whose single element is that MessageTableList, so a caller must
 * register those listeners with whatever raises message events.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import za.co.tellalix.bacs.gui.glist.MessageTableList;
import za.co.tellalix.bacs.net.event.MessageEventListener;

/**
 * The Frame for the networkMessage table used for logging.
 */
public class LogFrame extends JInternalFrame {
	private JPanel panel;
	private JLabel filterCHLabel;
	private JLabel filterFCLabel;
	private JLabel filterLoopLabel;
	private JLabel filterTCLabel;
	private JLabel filteridLabel;
	private JTextField filterChTextField;
	private JTextField filterFcTextField;
	private JTextField filterLooptextField;
	private JTextField filterTctextField;
	private JTextField filterIdtextField;
	private JScrollPane scrollPane;

	private ScrollLockJTable table;
	private MessageTableList messageTableList;
	private JToolBar toolBar;
	private JToggleButton sclToggleButton;
	private JButton clearbufferButton;

	public LogFrame() {
		super();
		setClosable(true);
		// Closing hides the frame rather than disposing it, so the table and its buffered rows
		// survive and the frame can be shown again.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setResizable(true);
		setTitle("Log"); //$NON-NLS-1$
		setMaximizable(true);
		getContentPane().setLayout(new BorderLayout());

		panel = new JPanel();
		// Because rows is non-zero, GridLayout ignores the column count of 4 and derives columns
		// from the component total: ten components give (10+2-1)/2 = 5 columns, so the five labels
		// form the top row and the five fields the row below.
		final GridLayout gridLayout = new GridLayout();
		gridLayout.setColumns(4);
		gridLayout.setRows(2);
		panel.setLayout(gridLayout);
		panel.setBorder(new TitledBorder(null, "Filter", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
		getContentPane().add(panel, BorderLayout.SOUTH);

		filterCHLabel = new JLabel();
		filterCHLabel.setText("CH"); //$NON-NLS-1$
		panel.add(filterCHLabel);

		filterFCLabel = new JLabel();
		filterFCLabel.setText("FC"); //$NON-NLS-1$
		panel.add(filterFCLabel);
		
		filterLoopLabel = new JLabel();
		filterLoopLabel.setText("Loop"); //$NON-NLS-1$
		panel.add(filterLoopLabel);

		filterTCLabel = new JLabel();
		filterTCLabel.setText("TC"); //$NON-NLS-1$
		panel.add(filterTCLabel);

		filteridLabel = new JLabel();
		filteridLabel.setText("ID"); //$NON-NLS-1$
		panel.add(filteridLabel);

		filterChTextField= new JTextField();
		panel.add(filterChTextField);

		filterFcTextField = new JTextField();
		panel.add(filterFcTextField);
		
		filterLooptextField = new JTextField();
		panel.add(filterLooptextField);
		
		filterTctextField = new JTextField();
		panel.add(filterTctextField);

		filterIdtextField = new JTextField();
		panel.add(filterIdtextField);
		scrollPane = new JScrollPane();
		// Added without a constraint, the scroll pane goes to BorderLayout.CENTER and takes the
		// space left between toolbar and filter panel.
		getContentPane().add(scrollPane);


		messageTableList=new MessageTableList();
		// Only the text fields are handed to the message list, in the same order as their labels;
		// the labels themselves stay inside this frame.
		messageTableList.addFilterCh(filterChTextField);
		messageTableList.addFilterFC(filterFcTextField);
		messageTableList.addFilterLoop(filterLooptextField);
		messageTableList.addFilterTC(filterTctextField);
		messageTableList.addFilterID(filterIdtextField);
		table=new ScrollLockJTable();
		// The model must be set before the column widths are applied, because the widths are set
		// on the columns the table builds from that model.
		table.setModel(messageTableList.getTableModel());
		messageTableList.setColomWiths(table);
		scrollPane.setViewportView(table);
		toolBar = new JToolBar();
		// A non-floatable toolbar cannot be dragged out of the frame's north edge.
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		sclToggleButton = new JToggleButton();
		sclToggleButton.setMargin(new Insets(0, 0, 0, 0));
		toolBar.add(sclToggleButton);
		sclToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				monToggleButton_actionPerformed(e);
			}
		});
		sclToggleButton.setText("Scroll Lock"); //$NON-NLS-1$

		clearbufferButton = new JButton();
		clearbufferButton.setMargin(new Insets(0, 0, 0, 0));
		clearbufferButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				clearbufferButton_actionPerformed(e);
			}
		});
		clearbufferButton.setText("Clear Buffer"); //$NON-NLS-1$
		toolBar.add(clearbufferButton);



	}

	protected void monToggleButton_actionPerformed(ActionEvent e) {
		// The toggle's selected state is passed straight to the table on every click: selected
		// sets scroll lock, deselected clears it.
		table.setScrollLock(sclToggleButton.isSelected());
	}
	protected void clearbufferButton_actionPerformed(ActionEvent e) {
		// Clearing acts on the buffer held by the message list, which also backs the table model.
		messageTableList.clearBuffer();
	}

	public List<MessageEventListener> getMessageEventListeners() {
		// A new list is built on each call, so changes a caller makes to it do not affect this
		// frame.
		final List<MessageEventListener> l=new ArrayList<MessageEventListener>();
		l.add(messageTableList);
		return l;
	}
}
