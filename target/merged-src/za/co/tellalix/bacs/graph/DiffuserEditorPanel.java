package za.co.tellalix.bacs.graph;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * The layout is three columns. Row 0 holds the setpoint label, the field and the unit. Row 1 holds
 * Open, Close and Auto. Row 2 is a filler and row 3 holds Ok and Cancel.
 */
public class DiffuserEditorPanel extends JPanel implements ActionListener {

	/**
	 * These strings are the action commands matched in actionPerformed, so they must stay
	 * distinct.
	 */
	private static String Ok = "ok"; //$NON-NLS-1$
	private static String Cancel = "cancel"; //$NON-NLS-1$
	private static String Open = "open"; //$NON-NLS-1$
	private static String Close = "close"; //$NON-NLS-1$
	private JTextField textField;
	/**
	 * This is set only by the CellEditor constructor, and the Cancel handler calls it.
	 */
	private CellEditor cellEditor;

	/**
	 * Constructor
	 */
	public DiffuserEditorPanel() {
        setPreferredSize(new Dimension(200, 200));
        this.setLayout(new GridBagLayout());

        {
            JLabel setpointLabel = new JLabel();
            setpointLabel.setText("Setpoint"); //$NON-NLS-1$
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 0;
            this.add(setpointLabel, gridBagConstraints);
        }

        {
            textField = new JTextField();
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weighty = 0;
            // Only the text field takes horizontal spare space, so it widens with the panel.
            gridBagConstraints.weightx = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 1;
            this.add(textField, gridBagConstraints);
        }

        {
            JLabel cLabel = new JLabel();
            // The unit label is the degree sign followed by C.
            cLabel.setText("\u00B0C"); //$NON-NLS-1$
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // The label is anchored west so the unit stays next to the field.
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 2;
            this.add(cLabel, gridBagConstraints);
        }

        {
            JButton openButton = new JButton();
            openButton.setText("Open"); //$NON-NLS-1$
            openButton.setActionCommand(Open);
            openButton.addActionListener(this);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridx = 0;
            this.add(openButton, gridBagConstraints);
        }

        {
            JButton closeButton = new JButton();
            closeButton.setText("Close"); //$NON-NLS-1$
            closeButton.setActionCommand(Close);
            closeButton.addActionListener(this);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridx = 1;
            this.add(closeButton, gridBagConstraints);
        }

        {
            JToggleButton autoToggleButton = new JToggleButton();
            autoToggleButton.setText("Auto"); //$NON-NLS-1$
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridx = 2;
            this.add(autoToggleButton, gridBagConstraints);
        }

        {
            // Rows come from gridy, not from the order of adding, so this panel sits at row 3,
            // below the filler.
            JPanel southpanel = new JPanel();
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weightx = 1;
            gridBagConstraints.gridwidth = 3;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridy = 3;
            gridBagConstraints.gridx = 0;
            this.add(southpanel, gridBagConstraints);

            {
                // JPanel's default FlowLayout centres Ok and Cancel in the row.
                JButton okButton = new JButton();
                okButton.setText("Ok"); //$NON-NLS-1$
                okButton.setActionCommand(Ok);
                okButton.addActionListener(this);
                southpanel.add(okButton);
            }

            {
                JButton cancelButton = new JButton();
                cancelButton.setText("Cancel"); //$NON-NLS-1$
                cancelButton.setActionCommand(Cancel);
                cancelButton.addActionListener(this);
                southpanel.add(cancelButton);
            }
        }

        {
            // The filler at row 2 has weighty 1 and takes all vertical spare space, which pushes
            // the Ok and Cancel row to the bottom.
            JPanel panel = new JPanel();
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weighty = 1;
            gridBagConstraints.weightx = 1;
            // It spans all three columns so the empty space covers the full width.
            gridBagConstraints.gridwidth = 3;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.gridx = 0;
            this.add(panel, gridBagConstraints);
        }
	
	}

	/**
	 * Constructor
	 * @param editor
	 */
	public DiffuserEditorPanel(CellEditor editor) {
		// The components are built first, and the editor is set afterwards.
		this();
		// Set the cell editor
		cellEditor = editor;
	}
	
	/**
	 * Event handler for the buttons
	 * @param e
	 */
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart only by their action command.
		String cmd = e.getActionCommand();
		if (Ok.equals(cmd)) {
			
		}
		else if (Cancel.equals(cmd)) {
			// Cancel ends editing through the editor given to the constructor.
			cellEditor.cancelCellEditing();
		}
		else if (Open.equals(cmd)) {
			
		}
		else if (Close.equals(cmd)) {
			
		}
	}
}
