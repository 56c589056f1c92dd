package za.co.tellalix.bacs.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Export options: a free-text description and an "Export only Masters" switch. Callers read the
 * public fields directly.
 */
public class ExportSetupPanel extends JPanel
{
	public JCheckBox exportOnlyMastersCheckBox;
	public JTextField textFieldInfo;
	private JLabel lbinfoLabel;

	/**
	 * b only controls whether the masters check box is visible. When hidden it stays selected, so
	 * reading it still gives true.
	 */
	public ExportSetupPanel(boolean b)
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[]{0, 7, 7};
		setLayout(gridBagLayout);
		
		lbinfoLabel = new JLabel();
		lbinfoLabel.setText("Description");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;
		add(lbinfoLabel, gridBagConstraints);
		
		textFieldInfo = new JTextField();
		// Twenty columns fix the field's preferred width, which in turn sizes the panel.
		textFieldInfo.setColumns(20);
		textFieldInfo.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.weightx = 1.0;
		gridBagConstraints_1.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints_1.fill = GridBagConstraints.BOTH;
		gridBagConstraints_1.gridy = 1;
		gridBagConstraints_1.gridx = 0;
		add(textFieldInfo, gridBagConstraints_1);
		
		exportOnlyMastersCheckBox = new JCheckBox();
		exportOnlyMastersCheckBox.setSelected(true);
		exportOnlyMastersCheckBox.setText("Export only Masters");
		GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.insets = new Insets(0, 2, 0, 0);
		gridBagConstraints_2.fill = GridBagConstraints.BOTH;
		gridBagConstraints_2.gridy = 2;
		gridBagConstraints_2.gridx = 0;
		add(exportOnlyMastersCheckBox, gridBagConstraints_2);
		exportOnlyMastersCheckBox.setVisible(b);
	}

}
