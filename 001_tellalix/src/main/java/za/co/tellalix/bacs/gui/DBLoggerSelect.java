/*
 * Lets the user choose which network nodes are logged to the database and controls the database
 * logger. addRows fills a three-column table (type, serial, logged flag) from a node list, marking
 * each node the loaded project already logs. Selecting a row or using Select All enables Save
 * Selection, which writes each row's flag back to the project as an added or removed log node and
 * then disables the button again. The Logging Enabled check box refuses to turn on while a
 * selection is unsaved, while no project is loaded, or while the network state isn't 4. When those
 * checks pass, it stores the setting and starts the logger. The spinner sets the logging interval
 * in seconds.
 */
package za.co.tellalix.bacs.gui;

import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.Node;

public class DBLoggerSelect extends JInternalFrame implements ListSelectionListener,TableModelListener
{
	private JButton saveButton;
	private JCheckBox selectAllCheckBox;
	private JLabel secondsLabel;
	private JSpinner spinner;
	private JLabel loggingIntervalLabel;
	private JCheckBox loggingEnabledCheckBox;
	private JTable table;
	private JScrollPane scrollPane;

	/**
	 * Table model shared by the table, addRows, Select All and Save. Column 0 holds the type text,
	 * column 1 the serial and column 2 the Boolean logged flag.
	 */
	private DefaultTableModel model;
	class MyTableModel extends DefaultTableModel 
	{
		@Override
		public Class<?> getColumnClass(int c) {
			// Reports each column's class from the value in row 0. This makes the Boolean column
			// render and edit as check boxes.
			return getValueAt(0, c).getClass();
		}
	}


	public DBLoggerSelect()
	{

		setTitle("Select nodes to log in database");
		setResizable(true);
		// Hiding instead of disposing keeps the same frame, its table and its spinner available to
		// be shown again.
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		setClosable(true);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 7, 7, 7, 7, 7};
		gridBagLayout.rowHeights = new int[]{0, 7};
		getContentPane().setLayout(gridBagLayout);
		setBounds(100, 100, 500, 253);
		{
			scrollPane = new JScrollPane();
			GridBagConstraints gbc_scrollPane = new GridBagConstraints();
			gbc_scrollPane.gridwidth = 6;
			gbc_scrollPane.fill = GridBagConstraints.BOTH;
			gbc_scrollPane.weighty = 1.0;
			gbc_scrollPane.weightx = 1.0;
			gbc_scrollPane.gridy = 0;
			gbc_scrollPane.gridx = 0;
			getContentPane().add(scrollPane, gbc_scrollPane);
			{
				model = new MyTableModel();
				model.addColumn("Typecode");
				model.addColumn("Serial");
				model.addColumn("Logged");
				model.addTableModelListener(this);
				table = new JTable(model);
				// Only one row can be selected at a time. Any selection change calls valueChanged,
				// which enables Save Selection.
				table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				table.getSelectionModel().addListSelectionListener(this);
				scrollPane.setViewportView(table);
			}
		}
		
		loggingEnabledCheckBox = new JCheckBox();
		loggingEnabledCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbLoggingEnable_actionPerformed(e);
			}
		});
		loggingEnabledCheckBox.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		loggingEnabledCheckBox.setText("Logging Enabled");
		GridBagConstraints gbc_loggingEnabledCheckBox = new GridBagConstraints();
		gbc_loggingEnabledCheckBox.fill = GridBagConstraints.BOTH;
		gbc_loggingEnabledCheckBox.gridy = 1;
		gbc_loggingEnabledCheckBox.gridx = 0;
		getContentPane().add(loggingEnabledCheckBox, gbc_loggingEnabledCheckBox);

		loggingIntervalLabel = new JLabel();
		loggingIntervalLabel.setText("Logging Interval:");
		GridBagConstraints gbc_loggingIntervalLabel = new GridBagConstraints();
		gbc_loggingIntervalLabel.fill = GridBagConstraints.BOTH;
		gbc_loggingIntervalLabel.insets = new Insets(0, 5, 0, 5);
		gbc_loggingIntervalLabel.gridy = 1;
		gbc_loggingIntervalLabel.gridx = 1;
		getContentPane().add(loggingIntervalLabel, gbc_loggingIntervalLabel);

		// The interval is limited to 1 to 3600 seconds and starts at 180.
		SpinnerNumberModel snumbermodel = new SpinnerNumberModel();
		snumbermodel.setMaximum(3600);
		snumbermodel.setMinimum(1);
		snumbermodel.setValue(180);
		spinner = new JSpinner(snumbermodel);
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				delaySpinner_stateChanged(e);
			}
		});
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.fill = GridBagConstraints.VERTICAL;
		gbc_spinner.insets = new Insets(0, 5, 0, 0);
		gbc_spinner.anchor = GridBagConstraints.WEST;
		gbc_spinner.ipadx = 15;
		gbc_spinner.gridy = 1;
		gbc_spinner.gridx = 2;
		getContentPane().add(spinner, gbc_spinner);

		secondsLabel = new JLabel();
		secondsLabel.setText("s");
		GridBagConstraints gbc_secondsLabel = new GridBagConstraints();
		gbc_secondsLabel.insets = new Insets(0, 5, 0, 0);
		gbc_secondsLabel.anchor = GridBagConstraints.WEST;
		gbc_secondsLabel.gridy = 1;
		gbc_secondsLabel.gridx = 3;
		getContentPane().add(secondsLabel, gbc_secondsLabel);

		selectAllCheckBox = new JCheckBox();
		selectAllCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAllCheckBox_ActionPerformed(e);
			}
		});
		selectAllCheckBox.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		selectAllCheckBox.setText("Select All");
		GridBagConstraints gbc_selectAllCheckBox = new GridBagConstraints();
		gbc_selectAllCheckBox.anchor = GridBagConstraints.EAST;
		gbc_selectAllCheckBox.insets = new Insets(0, 25, 0, 0);
		gbc_selectAllCheckBox.gridy = 1;
		gbc_selectAllCheckBox.gridx = 4;
		getContentPane().add(selectAllCheckBox, gbc_selectAllCheckBox);

		saveButton = new JButton();
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButton_ActionPerformed(e);
			}
		});
		saveButton.setText("Save Selection");
		saveButton.setEnabled(false);
		GridBagConstraints gbc_saveButton = new GridBagConstraints();
		gbc_saveButton.insets = new Insets(0, 5, 0, 5);
		gbc_saveButton.anchor = GridBagConstraints.EAST;
		gbc_saveButton.gridy = 1;
		gbc_saveButton.gridx = 5;
		getContentPane().add(saveButton, gbc_saveButton);
	}

	/**
	 * Pushes the spinner's new value to the project's database logger, converted to milliseconds.
	 * Nothing is changed when no logger exists.
	 */
	protected void delaySpinner_stateChanged(ChangeEvent e) 
	{
		int nseconds = ((Integer)spinner.getValue()).intValue();
		DatabaseLogger dblogger = Main.getProjectHandler().getDbLogger();
		if (dblogger != null)
		{
			// For example, 180 seconds gives 180000.
			dblogger.setLoggingDelay(nseconds*1000);
		}
	}

	/**
	 * Responds to the Logging Enabled check box after checking whether logging may change. With no
	 * project loaded, the box is unticked. On an OS reported as "lin", a warning is shown. While
	 * Save Selection is still enabled, the box is unticked, so the table must be saved first.
	 * Otherwise, the new state is stored in the properties and saved.
	 */
	protected void cbLoggingEnable_actionPerformed(ActionEvent e) 
	{
		GraphChanges readProject = Main.getProjectHandler().getProject();
		if(readProject != null)
		{
			if (!Main.getOS().equals("lin"))
			{
				// An enabled Save button means the table has changes that are not yet saved to the
				// project.
				if (this.saveButton.isEnabled())
				{
					JOptionPane.showMessageDialog(this, "Select nodes to log and press Save Selection Button.","Logging",JOptionPane.WARNING_MESSAGE);
					loggingEnabledCheckBox.setSelected(false);
				}
				else
				{
					// Switching on requires the current controller's network state to equal 4. A
					// ticked box in any other state falls through to the "not fully synchronized"
					// warning below.
					if ((loggingEnabledCheckBox.isSelected())&&
							(Main.getNetworkModel().getCurrentMasterController().getNetworkState() == 4))
					{	
						Main.getProperties().setdbLogging(loggingEnabledCheckBox.isSelected());
						Main.saveProperties();
						// Reads the stored flag back and starts logging only if the properties now
						// report logging as enabled.
						if (Main.getProperties().isdbLoggingEnabled())
						{	
							setLoggingEnabled(true);
							// The logger's start call is queued on the Swing event thread, so it
							// runs after this handler returns.
							SwingUtilities.invokeLater(new Runnable() 
							{
								public void run()
								{
									Main.getProjectHandler().getDbLogger().start();
								}
							});
						}				
					}
					else if (!loggingEnabledCheckBox.isSelected())
					{
						// Unticking only stores and saves the false setting here.
						Main.getProperties().setdbLogging(loggingEnabledCheckBox.isSelected());
						Main.saveProperties();
					}
					else
					{
						JOptionPane.showMessageDialog(this, "Network not fully synchronized.\r\n Press Sync Button.","Logging",JOptionPane.WARNING_MESSAGE);
						loggingEnabledCheckBox.setSelected(false);
					}
				}
			}
			else
			{
				JOptionPane.showMessageDialog(Main.getActiveFrame(), "Logging not allowed on linux","Limited diskspace",JOptionPane.WARNING_MESSAGE);
			}
		}
		else
		{
			// Only a user who just ticked the box is told no project is loaded. In either case the
			// box ends up unticked.
			if(loggingEnabledCheckBox.isSelected() == true)
			{
				JOptionPane.showMessageDialog(Main.getActiveFrame(), "No project loaded","Nothing to log",JOptionPane.INFORMATION_MESSAGE);
			}
			loggingEnabledCheckBox.setSelected(false);
		}
	}

	/**
	 * Replaces the table contents with one row per node in the list. Each row's Logged value is
	 * true only when the current project already lists that serial and type code as a log node.
	 */
	public void addRows(final List<Node> nodeList) 
	{
		GraphChanges projectRead = null;

		// Clearing first makes a repeated call replace the rows rather than append to them.
		removeRows();

		projectRead = Main.getProjectHandler().getProject();

		for(Node node : nodeList)
		{
			String sSerial = node.getSerialNo() ;
			int ntype = node.getTypeCode();
			boolean bchbox = projectCheckIfLogged(projectRead, sSerial, ntype);
			model.addRow(new Object[] {node.getTypeCodeString(),sSerial,new Boolean(bchbox)});
		}
	}
	/**
	 * Returns true when the given changes object is not null and getLogNode finds the serial and
	 * type, meaning it returns anything other than -1. A null object gives false.
	 */
	public static boolean projectCheckIfLogged(GraphChanges fchanges,String serial,int type)
	{
		boolean bvalue = false;
		if (fchanges != null)
		{
			int index = fchanges.getLogNode(serial,type);
			if(index!=-1)
			{
				bvalue = true;
			}
		}
		return(bvalue);
	}
	public void removeRows() 
	{
		// Empties the model's row vector directly.
		model.getDataVector().clear();
	}
	public void setDelaySpinner(int nseconds)
	{
		// If the new value differs from the current one, the spinner fires its change listener,
		// which also passes the delay on to the database logger.
		spinner.getModel().setValue(nseconds);
	}
	public void setLoggingEnabled(boolean bset)
	{
		// setSelected does not fire an action event, so this changes the box without running the
		// enable checks or starting the logger.
		loggingEnabledCheckBox.setSelected(bset);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// Any change in row selection counts as a pending edit, so saving becomes possible.
		saveButton.setEnabled(true);	
	}
	/**
	 * Sets the Logged flag of every row to the Select All box's state, skipping rows whose serial
	 * is an empty string. It then enables saving.
	 */
	protected void selectAllCheckBox_ActionPerformed(ActionEvent e) 
	{
		String sSerial;
		int rows;
		int i;
		boolean bSelectAll = false;

		if (selectAllCheckBox.isSelected())
		{
			bSelectAll = true;
		}
		else
		{
			bSelectAll = false;
		}
		rows = table.getRowCount();
		for (i=0;i<rows;i++)
		{
			sSerial = (String) model.getValueAt(i,1);
			if (!sSerial.equals(""))
			{
				model.setValueAt(bSelectAll,i,2);
			}
		}

		saveButton.setEnabled(true);
	}
	/**
	 * Writes each row's Logged flag to the loaded project and then saves the project through the
	 * project handler. When no project is loaded, only the button is disabled.
	 */
	protected void saveButton_ActionPerformed(ActionEvent e) 
	{
		Boolean bValue;
		String sSerial;
		String sType;
		int nType;
		int rows;
		int i;
		GraphChanges frameChangesRead = Main.getProjectHandler().getProject();

		if (frameChangesRead != null)
		{
			rows = table.getRowCount();
			for (i=0;i<rows;i++)
			{
				sType = (String) model.getValueAt(i,0);
				nType = 0;
				// Turns the displayed type name back into a numeric type code: Diffuser Controller
				// becomes 10, On-board Master 8, Wallstat 7 and Flow 12. Any other name is stored
				// with code 0.
				if (sType.equals("Diffuser Controller"))
				{
					nType = 10;
				}
				else if (sType.equals("On-board Master"))
				{
					nType = 8;
				}
				else if (sType.equals("Wallstat"))
				{
					nType = 7;
				}
				else if (sType.equals("Flow"))
				{
					nType = 12;
				}
				sSerial = (String) model.getValueAt(i,1);
				bValue = (Boolean) model.getValueAt(i,2);
				// A row is added as a log node only when it is ticked and has a non-empty serial.
				// Every other row is removed from the project's log nodes.
				if ((bValue) &&(!sSerial.equals("")))
				{
					frameChangesRead.addLogNode(sSerial,nType);
				}
				else
				{
					frameChangesRead.removeLogNode(sSerial,nType);
					// Unticks removed rows, such as ticked rows with an empty serial, so the table
					// matches what the project now holds.
					model.setValueAt(false, i, 2);
				}
			}
			Main.getProjectHandler().updateProject();
		}
		// A disabled Save button is what the Logging Enabled handler checks to confirm the
		// selection has been saved.
		this.saveButton.setEnabled(false);
	}
	public void tableChanged(TableModelEvent e) 
	{
		// Reads the event type and discards it, so table edits themselves trigger no further
		// action.
		e.getType();
	}
	public Integer getTimerDelay()
	{
		// Returns the interval in seconds, not the milliseconds passed to the logger.
		Integer value = (Integer) spinner.getValue();
		return (value);
	}
}
