/*
 * Builds a Swing panel that JGraph uses to draw a TempNode cell: identity fields, temperature and
 * setpoint readings, unit radio buttons and an occupancy progress bar. The constructor builds a
 * nested GridBagLayout once. Each paint goes through getRendererComponent, which fetches the
 * cell's model value and, only for a TempNode, calls installAttributes. installAttributes writes
 * the node's values into the existing widgets, calls setCommand to set enabled states and the unit
 * radio buttons, then updates the occupancy row. The same panel instance is returned for every
 * cell, so widget state left by one node persists until the next call overwrites it.
 */
package za.co.tellalix.bacs.graph;

import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;

import za.co.tellalix.bacs.net.PdoTypes;
import za.co.tellalix.bacs.net.TempNode;

/**
 * A single instance is reused for every cell it paints. Widgets are created once, and afterwards
 * only their text, icons, colours, enabled and visible flags change, so any property one branch
 * sets stays in place for later nodes until another branch sets it again.
 */
public class TempRenderer extends JPanelRenderer {
	private JPanel radioPanel;
	/**
	 * The two unit buttons are not put in a ButtonGroup here, so setCommand always sets both of
	 * them explicitly to keep exactly one selected.
	 */
	private JRadioButton FahrenheitRadioButton;
	private JRadioButton celciusRadioButton;
	/**
	 * An empty filler panel in the bottom row that absorbs spare height; it is exposed through
	 * getExpanPanel.
	 */
	private JPanel expanPanel;
	private JPanel panel;
	private JPanel idPanel;
	private JPanel typeCodePanel;
	private JLabel nameLabel;
	private JPanel tempPanel;
	private JTextField sp2TextField;
	private JLabel sp2Label;
	private JTextField sp1TextField;
	private JLabel sp1Label;
	private JTextField coTextField;
	private JLabel coLabel;
	private JTextField tempTextField;
	private JLabel tempLabel;
	private JLabel productCodeValue;
	private JLabel productCodeLabel;
	private JLabel serialNoValue;
	private JLabel serialNoLabel;
	private JLabel typeCodeValue;
	private JLabel typeCodeLabel;
	private JLabel idValue;
	private JLabel idLabel;
	private JLabel occLabel;
	/**
	 * Gets exactly one mark in the constructor, at index 0; installAttributes repositions it
	 * through getMark(0).pos and depends on it existing.
	 */
	private MarkProgressBar occProgressBar;
	/**
	 * This is the default constructor
	 */
	public TempRenderer() {
		super();
		// Asks for 200 by 200 pixels; the 2 pixel empty border set next is drawn inside that size.
		setPreferredSize(new java.awt.Dimension(200,200));
		setBorder(new EmptyBorder(2, 2, 2, 2));
		// The outer grid holds a single child, panel, which receives all spare space in both
		// directions.
		GridBagLayout mainPanelLayout = new GridBagLayout();
		setLayout(mainPanelLayout);
			{
				panel = new JPanel();
				GridBagLayout panelLayout = new GridBagLayout();
				panel.setLayout(panelLayout);
				GridBagConstraints panelConstraints = new GridBagConstraints();
				panelConstraints.fill = GridBagConstraints.BOTH;
				panelConstraints.weighty = 1.0; //request any extra vertical
				panelConstraints.weightx = 1.0; //request any extra horizontal
				panelConstraints.gridx = 0;
				panelConstraints.gridy = 0;
				// Cell (0,0) of the outer grid. Because both weights are 1 and fill is BOTH, the
				// inner panel covers the whole renderer apart from the border.
				add(panel, panelConstraints);
				{
					nameLabel = new JLabel();
					GridBagConstraints nameLabelConstraints = new GridBagConstraints();
					// Spans both columns of the inner grid, which uses row 0 for the name, row 1
					// for id and type code, row 2 for serial number, row 3 for product code, row 4
					// for readings and row 5 for the filler.
					nameLabelConstraints.gridwidth = 2;
					nameLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
					nameLabelConstraints.gridx = 0;
					nameLabelConstraints.gridy = 0;
					panel.add(nameLabel, nameLabelConstraints);
					nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
					nameLabel.setBorder(new BevelBorder(BevelBorder.RAISED));
					// The title is set only here from the Messages bundle; subclasses can reach
					// the label through getNameLabel.
					nameLabel.setText(Messages.getString("TempRenderer.0")); //$NON-NLS-1$
				}
				{
					idPanel = new JPanel();
					GridBagConstraints idPanelLabelConstraints = new GridBagConstraints();
					idPanelLabelConstraints.anchor = GridBagConstraints.WEST;
					idPanelLabelConstraints.gridx = 0;
					idPanelLabelConstraints.gridy = 1;
					panel.add(idPanel, idPanelLabelConstraints);
					// A left-aligned FlowLayout with zero gaps keeps the caption and its value
					// side by side inside a single grid cell.
					FlowLayout pnlSpringLayout = new FlowLayout();
					pnlSpringLayout.setAlignment(FlowLayout.LEFT);
					pnlSpringLayout.setVgap(0);
					pnlSpringLayout.setHgap(0);
					idPanel.setLayout(pnlSpringLayout);
					{
						idLabel = new JLabel();
						idPanel.add(idLabel);
						idLabel.setText(Messages.getString("TempRenderer.1")); //$NON-NLS-1$
					}
					{
						idValue = new JLabel();
						idPanel.add(idValue);
						// Placeholder text, replaced by setID on the first installAttributes call.
						idValue.setText("idvalue"); //$NON-NLS-1$
					}
				}
				{
					typeCodePanel = new JPanel();
					GridBagConstraints typeCodePanelLabelConstraints = new GridBagConstraints();
					typeCodePanelLabelConstraints.anchor = GridBagConstraints.WEST;
					typeCodePanelLabelConstraints.gridx = 1;
					typeCodePanelLabelConstraints.gridy = 1;
					FlowLayout typeCodePanelSpringLayout = new FlowLayout();
					typeCodePanelSpringLayout.setHgap(0);
					typeCodePanelSpringLayout.setAlignment(FlowLayout.LEFT);
					typeCodePanelSpringLayout.setVgap(0);
					typeCodePanel.setLayout(typeCodePanelSpringLayout);
					panel.add(typeCodePanel, typeCodePanelLabelConstraints);
					{
						typeCodeLabel = new JLabel();
						typeCodePanel.add(typeCodeLabel);
						typeCodeLabel.setText(Messages.getString("TempRenderer.3")); //$NON-NLS-1$
					}
					{
						typeCodeValue = new JLabel();
						typeCodePanel.add(typeCodeValue);
						// Placeholder replaced by setTypeCode on the first installAttributes call.
						typeCodeValue.setText("100"); //$NON-NLS-1$
					}
				}
				{
					serialNoLabel = new JLabel();
					GridBagConstraints serialNoLabelLabelConstraints = new GridBagConstraints();
					serialNoLabelLabelConstraints.anchor = GridBagConstraints.WEST;
					serialNoLabelLabelConstraints.gridx = 0;
					serialNoLabelLabelConstraints.gridy = 2;
					panel.add(serialNoLabel, serialNoLabelLabelConstraints);
					serialNoLabel.setText(Messages.getString("TempRenderer.5")); //$NON-NLS-1$
				}
				{
					serialNoValue = new JLabel();
					GridBagConstraints idValueConstraints = new GridBagConstraints();
					idValueConstraints.anchor = GridBagConstraints.WEST;
					idValueConstraints.gridy = 2;
					idValueConstraints.gridx = 1;
					panel.add(serialNoValue, idValueConstraints);
					serialNoValue.setText("SerialNoValue"); //$NON-NLS-1$
				}
				{
					productCodeLabel = new JLabel();
					GridBagConstraints productCodeLabelConstraints = new GridBagConstraints();
					// The 5 pixel right inset separates the widest caption column from the value
					// column.
					productCodeLabelConstraints.insets = new Insets(0, 0, 0, 5);
					productCodeLabelConstraints.anchor = GridBagConstraints.WEST;
					productCodeLabelConstraints.gridy = 3;
					productCodeLabelConstraints.gridx = 0;
					panel.add(productCodeLabel, productCodeLabelConstraints);
					productCodeLabel.setText(Messages.getString("TempRenderer.7")); //$NON-NLS-1$
				}
				{
					productCodeValue = new JLabel();
					GridBagConstraints productCodeValueConstraints = new GridBagConstraints();
					productCodeValueConstraints.anchor = GridBagConstraints.WEST;
					productCodeValueConstraints.gridy = 3;
					productCodeValueConstraints.gridx = 1;
					panel.add(productCodeValue, productCodeValueConstraints);
					productCodeValue.setText("ProductCodeValue"); //$NON-NLS-1$
				}
				{
					tempPanel = new JPanel();
					// The readings block spans both columns. Its weights are zero, so the filler
					// in row 5 takes the spare height and this block stays at its preferred
					// height.
					GridBagConstraints jPanel2Constraints = new GridBagConstraints();
					jPanel2Constraints.weighty = 0;
					jPanel2Constraints.weightx = 0;
					jPanel2Constraints.anchor = GridBagConstraints.NORTH;
					jPanel2Constraints.fill = GridBagConstraints.HORIZONTAL;
					jPanel2Constraints.gridwidth = 2;
					jPanel2Constraints.gridy = 4;
					jPanel2Constraints.gridx = 0;
					panel.add(tempPanel, jPanel2Constraints);
					{
						GridBagLayout tempPanelLayout1 = new GridBagLayout();
						// Sets minimum heights for the four rows of the readings grid: row 0 is at
						// least 7 pixels and the others follow their content.
						int[] rowHeights1 = new int[] { 7, 0, 0, 0 };
						tempPanelLayout1.rowHeights = rowHeights1;
						tempPanel.setLayout(tempPanelLayout1);
						{
							radioPanel = new JPanel();
							{
								FlowLayout celciusRadioButtonSpringLayout = new FlowLayout();
								celciusRadioButtonSpringLayout.setVgap(0);
								celciusRadioButtonSpringLayout.setHgap(0);
								radioPanel.setLayout(celciusRadioButtonSpringLayout);
							}
							// The radio row spans all four columns. Below it, columns 0 to 3 hold
							// label, field, label, field for temperature/CO in row 1, setpoints in
							// row 2 and occupancy in row 3.
							GridBagConstraints jCheckBox2Constraints = new GridBagConstraints();
							jCheckBox2Constraints.insets = new Insets(0, 0, 5, 0);
							jCheckBox2Constraints.fill = GridBagConstraints.HORIZONTAL;
							jCheckBox2Constraints.gridwidth = 4;
							jCheckBox2Constraints.gridy = 0;
							jCheckBox2Constraints.gridx = 0;
							tempPanel.add(radioPanel, jCheckBox2Constraints);
							{
								celciusRadioButton = new JRadioButton();
								radioPanel.add(celciusRadioButton);
								// The text is the degree sign followed by C.
								celciusRadioButton.setText("\u00b0C");
							}
							{
								FahrenheitRadioButton = new JRadioButton();
								radioPanel.add(FahrenheitRadioButton);
								FahrenheitRadioButton.setText("\u00b0F");
							}
						}
						{
							tempLabel = new JLabel();
							tempLabel.setText(Messages.getString("TempRenderer.2")); //$NON-NLS-1$
							GridBagConstraints jLabel2Constraints = new GridBagConstraints();
							jLabel2Constraints.insets = new Insets(0, 0, 5, 5);
							jLabel2Constraints.anchor = GridBagConstraints.NORTHWEST;
							jLabel2Constraints.gridx = 0;
							jLabel2Constraints.gridy = 1;
							tempPanel.add(tempLabel, jLabel2Constraints);
							// The icon is loaded through SwingResourceManager relative to this
							// class's package.
							tempLabel.setIcon(SwingResourceManager.getIcon(TempRenderer.class, "icon/Thermometer.gif")); //$NON-NLS-1$
						}
						{
							tempTextField = new JTextField();
							GridBagConstraints jTextField1Constraints = new GridBagConstraints();
							jTextField1Constraints.insets = new Insets(0, 0, 5, 5);
							// Only the two text field columns have horizontal weight, so extra
							// width is shared between them and the icon labels keep their natural
							// width.
							jTextField1Constraints.weightx = 1.0;
							jTextField1Constraints.weighty = 0.0;
							jTextField1Constraints.fill = GridBagConstraints.HORIZONTAL;
							jTextField1Constraints.gridx = 1;
							jTextField1Constraints.gridy = 1;
							tempPanel.add(tempTextField, jTextField1Constraints);
						}
						{
							coLabel = new JLabel();
							GridBagConstraints coLabelConstraints = new GridBagConstraints();
							coLabelConstraints.insets = new Insets(0, 0, 5, 5);
							coLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
							coLabelConstraints.gridx = 2;
							coLabelConstraints.gridy = 1;
							tempPanel.add(coLabel, coLabelConstraints);
							coLabel.setIcon(SwingResourceManager.getIcon(TempRenderer.class, "icon/Thermometer.gif")); //$NON-NLS-1$
							coLabel.setText(Messages.getString("TempRenderer.16")); //$NON-NLS-1$
						}
						{
							coTextField = new JTextField();
							GridBagConstraints coTextFieldConstraints = new GridBagConstraints();
							// No right inset, because column 3 is the rightmost column.
							coTextFieldConstraints.insets = new Insets(0, 0, 5, 0);
							coTextFieldConstraints.weightx = 1.0;
							coTextFieldConstraints.weighty = 0.0;
							coTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
							coTextFieldConstraints.gridx = 3;
							coTextFieldConstraints.gridy = 1;
							tempPanel.add(coTextField, coTextFieldConstraints);
						}
						/* Sp1 */
						{
							sp1Label = new JLabel();
							GridBagConstraints sp1LabelConstraints = new GridBagConstraints();
							sp1LabelConstraints.insets = new Insets(0, 0, 5, 5);
							sp1LabelConstraints.anchor = GridBagConstraints.NORTHWEST;
							sp1LabelConstraints.gridx = 0;
							sp1LabelConstraints.gridy = 2;
							tempPanel.add(sp1Label, sp1LabelConstraints);
							sp1Label.setIcon(SwingResourceManager.getIcon(TempRenderer.class, "icon/ThermometerS.gif")); //$NON-NLS-1$
							sp1Label.setText(Messages.getString("TempRenderer.18")); //$NON-NLS-1$
						}
						{
							sp1TextField = new JTextField();
							GridBagConstraints sp1TextFieldConstraints = new GridBagConstraints();
							sp1TextFieldConstraints.insets = new Insets(0, 0, 5, 5);
							sp1TextFieldConstraints.weightx = 1.0;
							sp1TextFieldConstraints.weighty = 0.0;
							sp1TextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
							sp1TextFieldConstraints.gridx = 1;
							sp1TextFieldConstraints.gridy = 2;
							tempPanel.add(sp1TextField, sp1TextFieldConstraints);
						}
						/* Sp2 */
						{
							sp2Label = new JLabel();
							GridBagConstraints sp2LabelConstraints = new GridBagConstraints();
							sp2LabelConstraints.insets = new Insets(0, 0, 5, 5);
							sp2LabelConstraints.anchor = GridBagConstraints.NORTHWEST;
							sp2LabelConstraints.gridx = 2;
							sp2LabelConstraints.gridy = 2;
							tempPanel.add(sp2Label, sp2LabelConstraints);
							sp2Label.setIcon(SwingResourceManager.getIcon(TempRenderer.class, "icon/ThermometerS.gif")); //$NON-NLS-1$
							sp2Label.setText(Messages.getString("TempRenderer.20")); //$NON-NLS-1$
						}
						{
							sp2TextField = new JTextField();
							GridBagConstraints sp2TextFieldConstraints = new GridBagConstraints();
							sp2TextFieldConstraints.insets = new Insets(0, 0, 5, 0);
							sp2TextFieldConstraints.weightx = 1.0;
							sp2TextFieldConstraints.weighty = 0.0;
							sp2TextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
							sp2TextFieldConstraints.gridx = 3;
							sp2TextFieldConstraints.gridy = 2;
							tempPanel.add(sp2TextField, sp2TextFieldConstraints);
						}
						{
							//occupancy
							occLabel = new JLabel("Occupied");
							// The starting icon is loaded by absolute classpath path.
							// installAttributes later replaces it, or clears it, according to the
							// occupancy state.
							occLabel.setIcon(new ImageIcon(TempRenderer.class.getResource("/za/co/tellalix/bacs/graph/icon/occ_green.gif")));
							GridBagConstraints jLabelOccConstraints = new GridBagConstraints();
							jLabelOccConstraints.gridwidth = 3;
							jLabelOccConstraints.anchor = GridBagConstraints.WEST;
							jLabelOccConstraints.gridx = 0;
							jLabelOccConstraints.gridy = 3;
							// Occupancy caption in row 3, anchored to the left.
							tempPanel.add(occLabel, jLabelOccConstraints);
						}
						{
							occProgressBar = new MarkProgressBar();
							occProgressBar.setUI(new MarkProgressBarUI());
							occProgressBar.setForeground(new Color(0, 0, 255));
							// Mark is an inner class of MarkProgressBar, so it must be created
							// through the bar instance. This is the only mark added, so it is
							// index 0.
							MarkProgressBar.Mark committedMark = occProgressBar.new Mark(0, false, Color.BLACK);
							occProgressBar.addMarker(committedMark);
							GridBagConstraints joccProgressBarConstraints = new GridBagConstraints();
							joccProgressBarConstraints.insets = new Insets(0, 4, 0, 0);
							joccProgressBarConstraints.fill = GridBagConstraints.HORIZONTAL;
							joccProgressBarConstraints.gridwidth = 2;
							joccProgressBarConstraints.gridx = 2;
							joccProgressBarConstraints.gridy = 3;
							tempPanel.add(occProgressBar, joccProgressBarConstraints);
						}
					}
				}
				{
					expanPanel = new JPanel();
					GridBagConstraints jPanelConstraints = new GridBagConstraints();
					jPanelConstraints.weighty = 1.0; //request any extra vertical
					jPanelConstraints.weightx = 1.0; //request any extra horizontal
					jPanelConstraints.gridwidth = 2;
					jPanelConstraints.fill = GridBagConstraints.BOTH;
					jPanelConstraints.gridy = 5;
					jPanelConstraints.gridx = 0;
					// Row 5 takes all spare space, which keeps the rows above packed at the top of
					// the panel.
					panel.add(expanPanel, jPanelConstraints);
				}
			}
	}

	private void setID(int id) {
		// Concatenating with an empty string gives the decimal form, so id 42 is shown as "42".
		idValue.setText(id + ""); //$NON-NLS-1$
	}
	private void setProductCode(String productCode) {
		productCodeValue.setText(productCode);
	}
	private void setSerialNo(String serialNo) {
		serialNoValue.setText(serialNo);
	}
	private void setTypeCode(int typeCode) {
		// Same decimal conversion as setID, for example 100 becomes "100".
		typeCodeValue.setText(typeCode + ""); //$NON-NLS-1$
	}
	/**
	 * Casts value to TempNode without checking. getRendererComponent filters with instanceof, but
	 * a direct caller must pass a TempNode or the cast throws ClassCastException. The superclass
	 * runs first; then come identity, readings, setpoint labels, enabled states and occupancy, in
	 * that order.
	 */
	public void installAttributes(Object value, JGraph graph, CellView view, boolean sel, boolean focus, boolean preview) {
		super.installAttributes(value, graph, view, sel, focus, preview);
		TempNode ctrlnode = (TempNode) value;
		boolean isWN = ctrlnode.isTYPE_WALL();
		// Set Display Attributes
		setID(ctrlnode.getId());
		setProductCode(ctrlnode.getProductCode());
		setSerialNo(ctrlnode.getSerialNo());
		setTypeCode(ctrlnode.getTypeCode());
		// The unit suffix follows node.isFahrenheit(), while the radio buttons follow the command
		// bits in setCommand. The two come from different sources. A setpoint of 21 on a Celsius
		// node is shown as "21°C".
		if (ctrlnode.isFahrenheit()) {
			sp1TextField.setText(ctrlnode.getSetpoint1() + "\u00b0F"); //$NON-NLS-1$
			// sp2 is Dead Band in External mode though
			if (PdoTypes.Controll.isExtMode(ctrlnode.getCommand())) {
				sp2TextField.setText(ctrlnode.getPdoDeadBand() + "\u00b0F"); //$NON-NLS-1$
			}
			else {
				sp2TextField.setText(ctrlnode.getSetpoint2() + "\u00b0F"); //$NON-NLS-1$
			}
			tempTextField.setText(ctrlnode.getTemp() + "\u00b0F"); //$NON-NLS-1$
			coTextField.setText(ctrlnode.getTempCO() + "\u00b0F"); //$NON-NLS-1$
		}
		else {
			sp1TextField.setText(ctrlnode.getSetpoint1() + "\u00b0C"); //$NON-NLS-1$
			if (PdoTypes.Controll.isExtMode(ctrlnode.getCommand())) {
				sp2TextField.setText(ctrlnode.getPdoDeadBand() + "\u00b0C"); //$NON-NLS-1$
			}
			else {
				sp2TextField.setText(ctrlnode.getSetpoint2() + "\u00b0C"); //$NON-NLS-1$
			}
			tempTextField.setText(ctrlnode.getTemp() + "\u00b0C"); //$NON-NLS-1$
			coTextField.setText(ctrlnode.getTempCO() + "\u00b0C"); //$NON-NLS-1$
		}
		// Setpoint labels depend on the control mode
		if (PdoTypes.Controll.isExtMode(ctrlnode.getCommand())) {
			// Ext mode uses keys 31 and 32 for the two captions; other modes use 33 and 34.
			sp1Label.setText(Messages.getString("TempRenderer.31")); //$NON-NLS-1$
			sp2Label.setText(Messages.getString("TempRenderer.32")); //$NON-NLS-1$
		}
		else {
			sp1Label.setText(Messages.getString("TempRenderer.33")); //$NON-NLS-1$
			sp2Label.setText(Messages.getString("TempRenderer.34")); //$NON-NLS-1$
		}
		// Called after the texts are filled. It only changes enabled states and radio selection,
		// not the values.
		setCommand(ctrlnode.getCommand());
		//occupancy based node information
		int cmd = ctrlnode.getCommand();
		int bobits = ctrlnode.getPdoBackoffBits();
		int unoccx, currunoccx, currunoccy, unoccy, totalxy, totalcurrxy;
		unoccx = ctrlnode.getUnoccupiedDelayX();
		currunoccx = ctrlnode.getCurrUnoccupiedDelayX();
		currunoccy = ctrlnode.getCurrUnoccupiedDelayY();
		unoccy = ctrlnode.getUnoccupiedDelayY();
		// totalxy is the configured X plus Y delay and totalcurrxy is the current X plus Y delay.
		// For example, delays of 30 and 10 give totalxy 40, and current delays of 5 and 10 give
		// totalcurrxy 15.
		totalxy = unoccx + unoccy;
		totalcurrxy = currunoccx + currunoccy;
		// The occupancy row is filled only in ext mode; otherwise the else branch at the end hides
		// it.
		if (PdoTypes.Controll.isExtMode(cmd)) {
			//reset occ mark
			occProgressBar.getMark(0).pos = 0;
			//show only when occupancy is installed
			if (PdoTypes.Occupy.isOccInstalled(bobits)) {
				// Visibility is decided separately from the state chain below, so the text and bar
				// values are still updated while hidden.
				occLabel.setVisible(true);
				occProgressBar.setVisible(true);
			}
			else {
				occLabel.setVisible(false);
				occProgressBar.setVisible(false);
			}
			//test transient states
			if (PdoTypes.Occupy.isBmsPost(bobits)) {
				occLabel.setText("Post WHB"); //$NON-NLS-1$
				// The transient states leave an empty 0 of 100 bar with the mark at 0. They do not
				// set the foreground colour or the icon, so those stay as the previous node left
				// them.
				occProgressBar.setMaximum(100);
				occProgressBar.setValue(0);
				occProgressBar.getMark(0).pos = 0;
			}
			else if (PdoTypes.Occupy.isBmsPre(bobits)) {
				occLabel.setText("Pre WHB"); //$NON-NLS-1$
				occProgressBar.setMaximum(100);
				occProgressBar.setValue(0);
				occProgressBar.getMark(0).pos = 0;
			}
			else if (PdoTypes.Occupy.isBmsDisable(bobits)) {
				occLabel.setText("Bms Disable"); //$NON-NLS-1$
				occProgressBar.setValue(0);
				occProgressBar.setMaximum(100);
				occProgressBar.setValue(0);
				occProgressBar.getMark(0).pos = 0;
			}
			//set occ state
			else if (PdoTypes.Occupy.isBmsOccupied(bobits)) {
				occLabel.setText("Occupied"); //$NON-NLS-1$
				occLabel
						.setIcon(SwingResourceManager.getIcon(WallRenderer.class, "icon/occ_green.gif")); //$NON-NLS-1$
				occProgressBar.setForeground(Color.GREEN);
				// A zero delay total would leave the bar with no range, so an empty 0 of 100 bar
				// is shown instead.
				if (totalxy == 0) {
					occProgressBar.setMaximum(100);
					occProgressBar.setValue(0);
					occProgressBar.getMark(0).pos = 0;
				}
				else {
					// With delays of 30 and 10, the maximum is 40 and the mark sits at 10. A wall
					// node shows its current total, for example 15. Any other node shows a full
					// bar of 40.
					occProgressBar.setMaximum(totalxy);
					if (isWN) {
						occProgressBar.setValue(totalcurrxy);
						occProgressBar.getMark(0).pos = unoccy;
					}
					else {
						occProgressBar.setValue(totalxy);
						occProgressBar.getMark(0).pos = unoccy;
					}

				}
			}
			else if (PdoTypes.Occupy.isBmsOccX(bobits) && PdoTypes.Occupy.isBmsOccY(bobits)) {
				ctrlnode.getOccupancyCount();
				occLabel.setText("Unoccupied"); //$NON-NLS-1$
				occLabel.setIcon(SwingResourceManager.getIcon(WallRenderer.class, "icon/occ_red.gif")); //$NON-NLS-1$
				// Uses a fixed range of 65000. Wall nodes show their occupancy count against it;
				// other nodes show an empty bar.
				occProgressBar.setMaximum(65000);
				if (isWN) {
					occProgressBar.setValue(ctrlnode.getOccupancyCount());
				}
				else {
					occProgressBar.setValue(0);
				}
				occProgressBar.setForeground(Color.RED);
				occProgressBar.getMark(0).pos = 0;
			}
			else if (PdoTypes.Occupy.isBmsOccX(bobits)) {
				occLabel.setText("Unoccupied"); //$NON-NLS-1$
				occLabel.setIcon(SwingResourceManager.getIcon(WallRenderer.class, "icon/occ_red.gif")); //$NON-NLS-1$
				occProgressBar.setForeground(Color.RED);
				// Guarded like the occupied branch, so a zero delay total never becomes the
				// maximum.
				if (totalxy == 0) {
					occProgressBar.setMaximum(100);
					occProgressBar.setValue(0);
					occProgressBar.getMark(0).pos = 0;
				}
				else {
					if (isWN) {
						occProgressBar.setMaximum(totalxy);
						occProgressBar.setValue(totalcurrxy);
						occProgressBar.getMark(0).pos = unoccy;
					}
					else {
						occProgressBar.setMaximum(totalxy);
						// A non-wall node fills the bar up to the Y delay. With delays of 30 and
						// 10, that is 10 of 40, level with the mark.
						occProgressBar.setValue(unoccy);
						occProgressBar.getMark(0).pos = unoccy;
					}
				}
			}
			else if (PdoTypes.Occupy.isBmsOccY(bobits)) {
				occLabel.setText("Unoccupied"); //$NON-NLS-1$
				occLabel.setIcon(SwingResourceManager.getIcon(WallRenderer.class, "icon/occ_red.gif")); //$NON-NLS-1$
				occProgressBar.setForeground(Color.RED);
				if (totalxy == 0) {
					occProgressBar.setMaximum(100);
					occProgressBar.setValue(0);
					occProgressBar.getMark(0).pos = 0;
				}
				else {
					// Gives the same result as the X-only branch: wall nodes show the current
					// total and other nodes show the Y delay.
					if (isWN) {
						occProgressBar.setMaximum(totalxy);
						occProgressBar.setValue(totalcurrxy);
						occProgressBar.getMark(0).pos = unoccy;
					}
					else {
						occProgressBar.setMaximum(totalxy);
						occProgressBar.setValue(unoccy);
						occProgressBar.getMark(0).pos = unoccy;
					}
				}
			}
			else {
				// No recognised occupancy bit: clears the caption and icon and shows an empty
				// green bar. Visibility is still as decided above.
				occLabel.setText(""); //$NON-NLS-1$
				occLabel.setIcon(null);
				occProgressBar.setMaximum(100);
				occProgressBar.setValue(0);
				occProgressBar.setForeground(Color.GREEN);
				occProgressBar.getMark(0).pos = 0;
			}
		}
		else {
			// Outside ext mode the row is emptied and hidden. The colour and mark are left as they
			// are; the mark is reset at the start of the next ext-mode call.
			occLabel.setText(""); //$NON-NLS-1$
			occLabel.setIcon(null);
			occProgressBar.setMaximum(100);
			occProgressBar.setValue(0);
			occLabel.setVisible(false);
			occProgressBar.setVisible(false);
		}
	}
	/**
	 * Derives each enabled flag from one command bit test. Disabled widgets are drawn greyed in
	 * the painted cell, so this shows which readings the command covers.
	 */
	private void setCommand(int cmd) {
		boolean enabled = PdoTypes.Controll.isTemp(cmd);
		tempLabel.setEnabled(enabled);
		tempTextField.setEnabled(enabled);
		enabled = PdoTypes.Controll.isCo(cmd);
		coLabel.setEnabled(enabled);
		coTextField.setEnabled(enabled);
		enabled = PdoTypes.Controll.isSetpoint1(cmd);
		sp1Label.setEnabled(enabled);
		sp1TextField.setEnabled(enabled);
		if (PdoTypes.Controll.isExtMode(cmd)) {
			// In ext mode the radio selection follows the Fahrenheit bit of the command, and both
			// buttons are set so exactly one is selected.
			if (PdoTypes.Controll.isFahrenheit(cmd)) {
				FahrenheitRadioButton.setSelected(true);
				celciusRadioButton.setSelected(false);
			}
			else {
				FahrenheitRadioButton.setSelected(false);
				celciusRadioButton.setSelected(true);
			}
			// The sp2 caption needs only isBmsSp2Enable. The field also needs back-off or
			// occupancy back-off to be active, so with sp2 enabled and no back-off the caption is
			// bright but the field is greyed.
			if (PdoTypes.Controll.isBmsSp2Enable(cmd)) {
				sp2Label.setEnabled(true);
				if ((PdoTypes.Controll.isBackOffActive(cmd) || PdoTypes.Controll
						.isOccBackoffActive(cmd))) {
					sp2TextField.setEnabled(true);
				}
				else {
					sp2TextField.setEnabled(false);
				}
			}
			else {
				sp2Label.setEnabled(false);
				sp2TextField.setEnabled(false);
			}
		}
		else {
			// sp2
			enabled = PdoTypes.Controll.isBmsSp2Enable(cmd);
			sp2Label.setEnabled(enabled);
			sp2TextField.setEnabled(enabled);
			FahrenheitRadioButton.setSelected(false);
			celciusRadioButton.setSelected(true);
		}
	}
	public java.awt.Component getRendererComponent(JGraph graph, CellView view, boolean sel, boolean focus, boolean preview) {
		// Reads the user object stored in the graph model for the cell behind this view.
		Object value = graph.getModel().getValue(view.getCell());
		if (value instanceof TempNode) {
			installAttributes(value, graph, view, sel, focus, preview);
		}
		// The same panel is returned even when the value is not a TempNode; in that case it still
		// shows whatever the last installAttributes call wrote.
		return this;
	}
	protected JLabel getNameLabel() {
		// Protected so subclasses can change the title label.
		return nameLabel;
	}
	public JPanel getExpanPanel() {
		// Gives callers the stretchy bottom panel so they can place extra content in the renderer.
		return expanPanel;
	}
}
