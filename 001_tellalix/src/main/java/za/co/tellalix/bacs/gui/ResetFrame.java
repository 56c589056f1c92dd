/*
 * Internal frame that logs reset messages as rows of channel, loop, type code, description and
 * local time. Callers add one row per message through addRow, and the Clear button empties the
 * table. Cells are read-only and only one row can be selected at a time.
 */
package za.co.tellalix.bacs.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import za.co.tellalix.bacs.net.MicroMessage;

public class ResetFrame extends JInternalFrame {
	private JButton clearButton;
	private JToolBar toolBar;
	private JScrollPane scrollPane;
	private DefaultTableModel model;
	private JTable table;

	/**
	 * Create the frame.
	 */
	public ResetFrame() {
		super();
		getContentPane().setLayout(new BorderLayout());
		setTitle("Reset List");
		setDefaultCloseOperation( JInternalFrame.HIDE_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setMaximizable(true);
		setBounds(100, 100, 500, 253);

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane);

		model = new DefaultTableModel();
		model.addColumn("Ch");
		model.addColumn("Lp");
		model.addColumn("Typecode");
		model.addColumn("Descr");
		model.addColumn("Time");

		// Overriding isCellEditable keeps every cell read-only, whatever the model allows.
		table = new JTable(model) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Set the selection model for the JTable
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane.setViewportView(table);

		toolBar = new JToolBar();
		getContentPane().add(toolBar, BorderLayout.NORTH);

		clearButton = new JButton();
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearButton_ActionPerformed(e);
			}
		});
		clearButton.setText("Clear");
		toolBar.add(clearButton);
	}

	/**
	 * Builds one row per message. The channel is shown plus one, so channel 0 appears as 1. The
	 * time is formatted as day-month-year and then hours:minutes:seconds.
	 */
	public void addRow(MicroMessage mm) {
		Calendar c = new GregorianCalendar();
		String sTime = String.format("%1$te-%1$tm-%1$tY %tT", c);
		// String index 4 of the message is used for the description column.
		String sSerial = mm.getStrings()[4];
		// A 14-character value is cut to its last eight characters (positions 6 to 13). Any other
		// non-empty value is shown whole, and an empty one gives an empty cell.
		if (sSerial.length()==14) {
			model.addRow(new Object[] {Integer.valueOf(mm.channel+1), Integer.valueOf(mm.loopNo), Integer.valueOf(mm.typeCode),
					sSerial.substring(6, 14), sTime} );
		} else if (sSerial.length()>0) {
			model.addRow(new Object[] {Integer.valueOf(mm.channel+1), Integer.valueOf(mm.loopNo), Integer.valueOf(mm.typeCode),
					sSerial, sTime} );
		} else {
			model.addRow(new Object[] {Integer.valueOf(mm.channel+1), Integer.valueOf(mm.loopNo), Integer.valueOf(mm.typeCode),
					"", sTime} );
		}
	}
	
	/**
	 * Clears the model's row vector directly and then repaints the scroll pane so the rows
	 * disappear from view.
	 */
	public void removeRows() {
		model.getDataVector().clear();
		scrollPane.repaint();
	}

	protected void clearButton_ActionPerformed(ActionEvent e) {
		removeRows();
	}

}
