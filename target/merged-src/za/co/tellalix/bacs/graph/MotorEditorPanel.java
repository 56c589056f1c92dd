package za.co.tellalix.bacs.graph;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Form with labels in column 0, text fields in column 1 and "A" toggle buttons in column 2; rows
 * are heater, motor, goto, min and max.
 */
public class MotorEditorPanel extends JPanel {
    private JTextField maxTextField;
    private JTextField minTextField;
    private JTextField gotoTextField;
    private JTextField heaterTextField;

    public MotorEditorPanel() {

	setLayout(new BorderLayout());
	// The preferred 200x200 size sets the editor's size in the graph.
	setPreferredSize(new Dimension(200, 200));

	{JPanel southpanel = new JPanel();
	add(southpanel, BorderLayout.SOUTH);

	{JButton okButton = new JButton();
	okButton.setText("Ok");
	southpanel.add(okButton);}

	{JButton cancelButton = new JButton();
	cancelButton.setText("Cancel");
	southpanel.add(cancelButton);}}

	{JPanel centerpanel = new JPanel();
	centerpanel.setLayout(new GridBagLayout());
	add(centerpanel, BorderLayout.CENTER);

		{	JLabel heaterLabel = new JLabel();
			heaterLabel.setText("Heater");
			GridBagConstraints constraints1 = new GridBagConstraints();
			// The 6-pixel right inset separates the heater label from its field.
			constraints1.insets = new Insets(0, 0, 0, 6);
			constraints1.gridy = 0;
			constraints1.gridx = 0;
			centerpanel.add(heaterLabel, constraints1);}

	{heaterTextField = new JTextField();
			GridBagConstraints constraints2 = new GridBagConstraints();
			constraints2.weighty = 0.0;
			// weightx 1 makes column 1 take the spare width, so the text fields below stretch with
			// it.
			constraints2.weightx = 1.0;
			constraints2.fill = GridBagConstraints.HORIZONTAL;
			constraints2.gridy = 0;
			constraints2.gridx = 1;
			centerpanel.add(heaterTextField, constraints2);}

			{JToggleButton heatermaToggleButton = new JToggleButton();
			// Narrow margins keep the toggle buttons small beside the fields.
			heatermaToggleButton.setMargin(new Insets(0, 5, 0, 5));
			heatermaToggleButton.setText("A");
			GridBagConstraints constraints3 = new GridBagConstraints();
			constraints3.gridy = 0;
			constraints3.gridx = 2;
			centerpanel.add(heatermaToggleButton, constraints3);}


	{JLabel motorLabel = new JLabel();
	motorLabel.setText("Motor");
	GridBagConstraints constraints4 = new GridBagConstraints();
	constraints4.anchor = GridBagConstraints.WEST;
	constraints4.gridy = 1;
	constraints4.gridx = 0;
	centerpanel.add(motorLabel, constraints4);}

	{JToggleButton motormaToggleButton = new JToggleButton();
	motormaToggleButton.setMargin(new Insets(0, 5, 0, 5));
	motormaToggleButton.setText("A");
	GridBagConstraints constraints5 = new GridBagConstraints();
	constraints5.gridy = 1;
	constraints5.gridx = 2;
	centerpanel.add(motormaToggleButton, constraints5);}

	{JLabel gotoLabel = new JLabel();
	gotoLabel.setText("Goto");
	GridBagConstraints constraints6 = new GridBagConstraints();
	constraints6.anchor = GridBagConstraints.WEST;
	constraints6.gridy = 2;
	constraints6.gridx = 0;
	centerpanel.add(gotoLabel, constraints6);}

	{gotoTextField = new JTextField();
		GridBagConstraints constraints7 = new GridBagConstraints();
		constraints7.fill = GridBagConstraints.HORIZONTAL;
		constraints7.gridy = 2;
		constraints7.gridx = 1;
		centerpanel.add(gotoTextField, constraints7);}

	{JLabel minLabel = new JLabel();
	minLabel.setText("Min");
	GridBagConstraints constraints8 = new GridBagConstraints();
	constraints8.anchor = GridBagConstraints.WEST;
	constraints8.gridy = 3;
	constraints8.gridx = 0;
	centerpanel.add(minLabel, constraints8);}

	{minTextField = new JTextField();
	GridBagConstraints constraints9 = new GridBagConstraints();
	constraints9.fill = GridBagConstraints.HORIZONTAL;
	constraints9.gridy = 3;
	constraints9.gridx = 1;
	centerpanel.add(minTextField, constraints9);}

	{JLabel maxLabel = new JLabel();
	maxLabel.setText("Max");
	GridBagConstraints constraints10 = new GridBagConstraints();
	constraints10.anchor = GridBagConstraints.WEST;
	constraints10.gridy = 4;
	constraints10.gridx = 0;
	centerpanel.add(maxLabel, constraints10);}

	{maxTextField = new JTextField();
	GridBagConstraints constraints11 = new GridBagConstraints();
	constraints11.fill = GridBagConstraints.HORIZONTAL;
	constraints11.gridy = 4;
	constraints11.gridx = 1;
	centerpanel.add(maxTextField, constraints11);}

	{JPanel fillerPanel = new JPanel();
	GridBagConstraints constraints12 = new GridBagConstraints();
	constraints12.fill = GridBagConstraints.BOTH;
	constraints12.weightx = 1.0;
	constraints12.weighty = 1.0;
	constraints12.gridwidth = 3;
	constraints12.gridy = 5;
	constraints12.gridx = 0;
	centerpanel.add(fillerPanel, constraints12);}

	}

    }
}
