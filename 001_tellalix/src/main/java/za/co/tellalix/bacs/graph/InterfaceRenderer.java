/*
 * Builds a fixed 200 by 200 Swing panel that JGraph uses to paint InterfaceNode cells, with
 * labels, mode radio buttons, status check boxes and two marker progress bars laid out on a
 * GridBagLayout. JGraph calls getRendererComponent, which passes an InterfaceNode value on to
 * installAttributes. That method copies the node's id, codes, motor and heater readings and status
 * bits into the widgets through private setters, and then the same panel is painted. The widgets
 * are shared by every cell, so each call overwrites whatever the previous cell left. Motor
 * position can instead be shown as a volume flow, computed from a quadratic fit chosen by neck
 * size.
 */
package za.co.tellalix.bacs.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.PdoTypes;

/**
 * The InterfaceRenderer class provides a GUI class suitable for
 * displaying InterfaceNode values in the graph.
 */
public class InterfaceRenderer extends JPanelRenderer {
	private JRadioButton	coolRadioButton;
	private JRadioButton	heatRadioButton;
	private JPanel			typeCodePanel;
	private JPanel			idPanel;
	private JCheckBox		heatManualCheckBox;
	private JPanel			heatManualPanel;
	private JCheckBox		motormaMualCheckBox;
	private JCheckBox		motorFaultCheckBox;
	private JCheckBox		motorOcCheckBox;
	private MarkProgressBar	heatProgressBar;
	private JPanel			motorPanel;
	private JLabel			interfaceLabel;
	private MarkProgressBar	progressBar;
	private JLabel			productCodeValue;
	private JLabel			productCodeLabel;
	private JLabel			serialNoValue;
	private JLabel			serialNoLabel;
	private JLabel			typeCodeValue;
	private JLabel			typeCodeLabel;
	private JLabel			idValue;
	private JLabel			idLabel;
	private JPanel			heatPanel;

	/**
	 * Builds the widget tree once. The grid has two columns and rows 0 to 6, and only the motor
	 * bar in row 6 has a weight, so it takes up any extra space. The text set here on the value
	 * labels is a placeholder until installAttributes overwrites it.
	 */
	public InterfaceRenderer() {
		super();
		this.setSize(200, 200);
		this.setPreferredSize(new Dimension(200, 200));
		this.setMaximumSize(new Dimension(200, 200));
		this.setLayout(new GridBagLayout());
		{
			interfaceLabel = new JLabel();
			interfaceLabel.setBorder(new BevelBorder(BevelBorder.RAISED));
			interfaceLabel.setHorizontalAlignment(SwingConstants.CENTER);
			interfaceLabel.setHorizontalTextPosition(SwingConstants.LEADING);
			interfaceLabel.setText(Messages.getString("InterfaceRenderer.0")); //$NON-NLS-1$
			GridBagConstraints interfaceLabelConstraints = new GridBagConstraints();
			interfaceLabelConstraints.insets = new Insets(0, 0, 1, 0);
			interfaceLabelConstraints.weightx = 0;
			interfaceLabelConstraints.fill = GridBagConstraints.BOTH;
			// Spans both columns, so the title sits above the two-column grid below it.
			interfaceLabelConstraints.gridwidth = 2;
			interfaceLabelConstraints.gridx = 0;
			interfaceLabelConstraints.gridy = 0;
			add(interfaceLabel, interfaceLabelConstraints);
		}
		{
			idPanel = new JPanel();
			FlowLayout idPanelLayout = new FlowLayout();
			idPanelLayout.setHgap(0);
			idPanelLayout.setAlignment(FlowLayout.LEFT);
			idPanelLayout.setVgap(0);
			idPanel.setLayout(idPanelLayout);
			GridBagConstraints idPanelConstraints = new GridBagConstraints();
			idPanelConstraints.insets = new Insets(0, 0, 1, 5);
			idPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			idPanelConstraints.anchor = GridBagConstraints.WEST;
			idPanelConstraints.gridy = 1;
			idPanelConstraints.gridx = 0;
			add(idPanel, idPanelConstraints);
			{
				idLabel = new JLabel();
				idPanel.add(idLabel);
				idLabel.setText(Messages.getString("InterfaceRenderer.1")); //$NON-NLS-1$
			}
			{
				idValue = new JLabel();
				idPanel.add(idValue);
				idValue.setText("idvalue"); //$NON-NLS-1$
			}
		}
		{
			typeCodePanel = new JPanel();
			FlowLayout typeCodePanelLayout = new FlowLayout();
			typeCodePanelLayout.setAlignment(FlowLayout.LEFT);
			typeCodePanelLayout.setVgap(0);
			typeCodePanel.setLayout(typeCodePanelLayout);
			GridBagConstraints typeCodePanelConstraints = new GridBagConstraints();
			typeCodePanelConstraints.insets = new Insets(0, 0, 1, 0);
			typeCodePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			typeCodePanelConstraints.gridy = 1;
			typeCodePanelConstraints.gridx = 1;
			add(typeCodePanel, typeCodePanelConstraints);
			{
				typeCodeLabel = new JLabel();
				typeCodePanel.add(typeCodeLabel);
				typeCodeLabel.setText(Messages.getString("InterfaceRenderer.3")); //$NON-NLS-1$
			}
			{
				typeCodeValue = new JLabel();
				typeCodePanel.add(typeCodeValue);
				typeCodeValue.setText("100"); //$NON-NLS-1$
			}
		}
		{
			serialNoLabel = new JLabel();
			GridBagConstraints serialNoLabelConstraints = new GridBagConstraints();
			serialNoLabelConstraints.insets = new Insets(0, 0, 1, 5);
			serialNoLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
			serialNoLabelConstraints.gridx = 0;
			serialNoLabelConstraints.gridy = 2;
			add(serialNoLabel, serialNoLabelConstraints);
			serialNoLabel.setText(Messages.getString("InterfaceRenderer.5")); //$NON-NLS-1$
		}
		{
			serialNoValue = new JLabel();
			GridBagConstraints serialNoValueConstraints = new GridBagConstraints();
			serialNoValueConstraints.insets = new Insets(0, 5, 1, 0);
			serialNoValueConstraints.anchor = GridBagConstraints.NORTHWEST;
			serialNoValueConstraints.gridx = 1;
			serialNoValueConstraints.gridy = 2;
			add(serialNoValue, serialNoValueConstraints);
			serialNoValue.setText("SerialNoValue"); //$NON-NLS-1$
		}
		{
			productCodeLabel = new JLabel();
			GridBagConstraints productCodeLabelConstraints = new GridBagConstraints();
			productCodeLabelConstraints.insets = new Insets(0, 0, 1, 5);
			productCodeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
			productCodeLabelConstraints.gridx = 0;
			productCodeLabelConstraints.gridy = 3;
			add(productCodeLabel, productCodeLabelConstraints);
			productCodeLabel.setText(Messages.getString("InterfaceRenderer.7")); //$NON-NLS-1$
		}
		{
			productCodeValue = new JLabel();
			GridBagConstraints productCodeValueConstraints = new GridBagConstraints();
			productCodeValueConstraints.insets = new Insets(0, 5, 1, 0);
			productCodeValueConstraints.anchor = GridBagConstraints.NORTHWEST;
			productCodeValueConstraints.gridx = 1;
			productCodeValueConstraints.gridy = 3;
			add(productCodeValue, productCodeValueConstraints);
			productCodeValue.setText("ProductCodeValue"); //$NON-NLS-1$
		}
		{
			FlowLayout radioLayout = new FlowLayout();
			radioLayout.setVgap(0);
			radioLayout.setHgap(0);
			heatRadioButton = new JRadioButton();
			// The radio buttons are not in a button group, so each one is only a read-out set by
			// setStatus. Both can be on at once, as they are at start.
			heatRadioButton.setSelected(true);
			heatRadioButton.setForeground(Color.RED);
			heatRadioButton.setMargin(new Insets(0,0,0,0));
			heatRadioButton.setText(Messages.getString("InterfaceRenderer.9")); //$NON-NLS-1$
			GridBagConstraints heatRadioButtonConstraints = new GridBagConstraints();
			heatRadioButtonConstraints.insets = new Insets(0, 0, 1, 5);
			heatRadioButtonConstraints.anchor = GridBagConstraints.EAST;
			heatRadioButtonConstraints.gridy = 4;
			heatRadioButtonConstraints.gridx = 0;
			add(heatRadioButton, heatRadioButtonConstraints);
		}
		{
			coolRadioButton = new JRadioButton();
			coolRadioButton.setSelected(true);
			coolRadioButton.setForeground(Color.BLUE);
			coolRadioButton.setMargin(new Insets(0,0,0,0));
			coolRadioButton.setText(Messages.getString("InterfaceRenderer.10")); //$NON-NLS-1$
			GridBagConstraints coolRadioButtonConstraints = new GridBagConstraints();
			coolRadioButtonConstraints.insets = new Insets(0, 0, 1, 0);
			coolRadioButtonConstraints.anchor = GridBagConstraints.WEST;
			coolRadioButtonConstraints.gridy = 4;
			coolRadioButtonConstraints.gridx = 1;
			add(coolRadioButton, coolRadioButtonConstraints);
		}
		{
			heatPanel = new JPanel();
			heatPanel.setBorder(new LineBorder(Color.RED));
			GridBagConstraints gbc_heatPanel = new GridBagConstraints();
			gbc_heatPanel.fill = GridBagConstraints.BOTH;
			gbc_heatPanel.insets = new Insets(0, 0, 5, 5);
			gbc_heatPanel.gridx = 0;
			gbc_heatPanel.gridy = 5;
			this.add(heatPanel, gbc_heatPanel);
			GridBagLayout gbl_heatPanel = new GridBagLayout();
			gbl_heatPanel.columnWidths = new int[]{0, 0};
			gbl_heatPanel.rowHeights = new int[]{0, 0};
			gbl_heatPanel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
			gbl_heatPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
			heatPanel.setLayout(gbl_heatPanel);
			{
				heatManualPanel = new JPanel();
				GridBagConstraints gbc_heatManualPanel = new GridBagConstraints();
				gbc_heatManualPanel.fill = GridBagConstraints.HORIZONTAL;
				gbc_heatManualPanel.gridx = 0;
				gbc_heatManualPanel.gridy = 0;
				heatPanel.add(heatManualPanel, gbc_heatManualPanel);
				heatManualPanel.setLayout(new BoxLayout(heatManualPanel, BoxLayout.Y_AXIS));
				{
					heatManualCheckBox = new JCheckBox();
					heatManualCheckBox.setMargin(new Insets(0,0,0,0));
					heatManualCheckBox.setText(Messages.getString("InterfaceRenderer.12")); //$NON-NLS-1$
					heatManualPanel.add(heatManualCheckBox);
				}
			}
		}
		{
			heatProgressBar = new MarkProgressBar();
			heatProgressBar.setUI(new MarkProgressBarUI());
			heatProgressBar.setValue(50);
			heatProgressBar.setForeground(Color.RED);
			// setHeat moves marker 0 of the heat bar to the heater maximum, so this marker must
			// stay the first one added.
			heatProgressBar.addMarker(heatProgressBar.new Mark(100, false, Color.BLACK));
			GridBagConstraints heatProgressBarConstraints = new GridBagConstraints();
			heatProgressBarConstraints.insets = new Insets(0,0,5,0);
			heatProgressBarConstraints.fill = GridBagConstraints.BOTH;
			heatProgressBarConstraints.anchor = GridBagConstraints.SOUTH;
			heatProgressBarConstraints.gridy = 5;
			heatProgressBarConstraints.gridx = 1;
			add(heatProgressBar, heatProgressBarConstraints);
		}
		{
			motorPanel = new JPanel();
			motorPanel.setBorder(new LineBorder(Color.BLUE));
			motorPanel.setLayout(new BoxLayout(motorPanel, BoxLayout.Y_AXIS));
			{
				GridBagConstraints motorPanelConstraints = new GridBagConstraints();
				motorPanelConstraints.insets = new Insets(0,0,0,5);
				motorPanelConstraints.fill = GridBagConstraints.BOTH;
				motorPanelConstraints.gridy = 6;
				motorPanelConstraints.gridx = 0;
				add(motorPanel, motorPanelConstraints);
			}
			{
				motorOcCheckBox = new JCheckBox();
				motorOcCheckBox.setMargin(new Insets(0,0,0,0));
				motorOcCheckBox.setText(Messages.getString("InterfaceRenderer.14")); //$NON-NLS-1$
				motorPanel.add(motorOcCheckBox);
			}
			{
				motorFaultCheckBox = new JCheckBox();
				motorFaultCheckBox.setMargin(new Insets(0,0,0,0));
				motorFaultCheckBox.setText(Messages.getString("InterfaceRenderer.15")); //$NON-NLS-1$
				motorPanel.add(motorFaultCheckBox);
			}
			{
				motormaMualCheckBox = new JCheckBox();
				motorPanel.add(motormaMualCheckBox);
				motormaMualCheckBox.setMargin(new Insets(0,0,0,0));
				motormaMualCheckBox.setText(Messages.getString("InterfaceRenderer.16")); //$NON-NLS-1$
			}
		}
		{
			progressBar = new MarkProgressBar();
			progressBar.setUI(new MarkProgressBarUI());
			progressBar.setOrientation(SwingConstants.VERTICAL);
			// Vertical with right-to-left orientation, so the motor bar fills upward beside the
			// motor check boxes.
			progressBar.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			progressBar.setForeground(new Color(128,128,255));
			progressBar.setPreferredSize(new Dimension(10, 50));
			progressBar.setValue(50);
			// setMotorPos reads marks 0 to 3: the target, the two limit markers and the black
			// flow-mode marker. These four must therefore be added in this order.
			progressBar.addMarker(progressBar.new Mark(50, true, Color.green));
			progressBar.addMarker(progressBar.new Mark(0, false, Color.red));
			progressBar.addMarker(progressBar.new Mark(100, false, Color.red));
			progressBar.addMarker(progressBar.new Mark(50, true, Color.BLACK));
			{
				GridBagConstraints progressBarConstraints = new GridBagConstraints();
				progressBarConstraints.fill = GridBagConstraints.BOTH;
				// This is the only cell with a weight, so the vertical motor bar takes all
				// leftover height and width.
				progressBarConstraints.weighty = 1;
				progressBarConstraints.weightx = 1;
				progressBarConstraints.gridx = 1;
				progressBarConstraints.gridy = 6;
				add(progressBar, progressBarConstraints);
			}
		}
	}

	private void setID(int id) {
		// Concatenating with an empty string turns the int into decimal text, so 12 becomes "12".
		idValue.setText(id + ""); //$NON-NLS-1$
	}


	private void setProductCode(String productCode) {
		productCodeValue.setText(productCode);
	}


	/**
	 * Always moves marks 0 to 2 to the target and the two limits. It then decides whether the
	 * bar's fill shows the raw position or a computed flow, and whether mark 3 is shown.
	 */
	private void setMotorPos(int pos, int target, int max, int min, InterfaceNode interf) {
		progressBar.getMark(0).pos = target;
		progressBar.getMark(1).pos = min;
		progressBar.getMark(2).pos = max;
		
		// A user property that allows flow display; it is only one of the three conditions tested
		// below.
		boolean bshowflow = Main.getProperties().isShowFlowVsDiskpos();
		// With no network model, only marks 0 to 2 change, and the bar value and mark 3 keep what
		// the previous cell set.
		if(Main.getNetworkModel()!=null) {
			if(Main.getNetworkModel().getCurrentMasterController()!=null) {
				// network state 4 and diffuser type 1: show volume flow instead of disk position
				if(Main.getNetworkModel().getCurrentMasterController().getNetworkState()==4&&bshowflow&&interf.getDiffuserType()==1) {
					progressBar.getMark(3).visible = true;
					// In flow mode the fill shows the computed flow while mark 3 keeps the raw
					// position, so both can be seen. For example, neck size 1 at position 0 fills
					// to 34 with the marker at 0.
					int flow = getVolumeFlow(interf.getNeckSize(), pos);
					progressBar.getMark(3).pos = pos;
					progressBar.setValue(flow);
				}else {
					progressBar.setValue(pos);
					progressBar.getMark(3).visible = false;
				}
			}else{
				progressBar.setValue(pos);
				progressBar.getMark(3).visible = false;
			}
		}
	}
	
	/**
	 * Converts a disk position (0..100) to a relative volume flow in percent
	 * using a quadratic fit per neck size.
	 */
	private int getVolumeFlow(int neckSize, int pos) {
		int retflow = 0;
		// Scales the position to a fraction, so position 50 becomes 0.5 before the coefficients
		// are applied.
		double dpos = pos/100.0;
		double flow = (getA(neckSize)*(dpos*dpos)+getB(neckSize)*(dpos)+getC(neckSize));
		// Dividing by getDiv normalizes the result so that position 100 gives 100. For neck size
		// 1, -0.792 + 1.427 + 0.339 = 0.974, which equals getDiv(1), giving 100. Position 0 gives
		// 0.339 / 0.974 * 100 ≈ 34.8, which the cast truncates to 34. For a neck size outside
		// 1..5, every term and the divisor are 0, so 0/0 is NaN and the int cast yields 0.
		retflow = (int)((flow/getDiv(neckSize))*100);
		return retflow;
	}

	/**
	 * For each neck size from 1 to 5, the divisor equals A + B + C from the other tables, which is
	 * the fitted flow at full position. Any other neck size gets 0.
	 */
	private double getDiv(int neckSize) {
		double retDiv = 0;
		switch(neckSize) {
		case 1:
			retDiv = 0.974;
			break;
		case 2:
			retDiv = 0.994;
			break;
		case 3:
			retDiv = 0.987;
			break;
		case 4:
			retDiv = 1.002;
			break;
		case 5:
			retDiv = 1.003;
			break;
		}
		return retDiv;
	}

	/**
	 * Coefficient of the squared term. Neck sizes outside 1..5 get 0 here, as they do in getB and
	 * getC.
	 */
	private double getA(int neckSize) {
		double retA = 0;
		switch(neckSize) {
		case 1:
			retA = -0.792;
			break;
		case 2:
			retA = -0.630;
			break;
		case 3:
			retA = -0.133;
			break;
		case 4:
			retA = -0.016;
			break;
		case 5:
			retA = 0.102;
			break;
		}
		return retA;
	}

	/**
	 * Coefficient of the linear term in the same fit.
	 */
	private double getB(int neckSize) {
		double retB = 0;
		switch(neckSize) {
			case 1:
				retB = 1.427;
				break;
			case 2:
				retB = 1.441;
				break;
			case 3:
				retB = 0.936;
				break;
			case 4:
				retB = 0.873;
				break;
			case 5:
				retB = 0.755;
				break;
		}
		return retB;
	}

	/**
	 * Constant term, which is the fitted flow at position 0.
	 */
	private double getC(int neckSize) {
		double retC = 0;
		switch(neckSize) {
		case 1:
			retC = 0.339;
			break;
		case 2:
			retC = 0.183;
			break;
		case 3:
			retC = 0.184;
			break;
		case 4:
			retC = 0.145;
			break;
		case 5:
			retC = 0.146;
			break;
		}
		return retC;
	}


	/**
	 * The fill shows the heater output, and mark 0, the black marker added in the constructor,
	 * moves to the heater maximum.
	 */
	private void setHeat(int out, int max) {
		heatProgressBar.setValue(out);
		heatProgressBar.getMark(0).pos = max;
	}


	private void setSerialNo(String serialNo) {
		serialNoValue.setText(serialNo);
	}


	private void setTypeCode(int typeCode) {
		// Same decimal conversion as setID.
		typeCodeValue.setText(typeCode + ""); //$NON-NLS-1$
	}

	/**
	 * Installs the attributes of the specified cell in this
	 * renderer instance. This means, any assigned properties
	 * are applied to this component. This method is invoked
	 * before stamping takes place.
	 *
	 * @param value the value of the cell to be rendered.
	 * @param graph the graph that defines the rendering hints.
	 * @param view the cell view contain the renderer.
	 * @param sel whether or not the cell is selected.
	 * @param focus whether or not the cell has the focus.
	 * @param preview wether or not the cell is being previewed.
	 */
	public void installAttributes(Object value, JGraph graph, CellView view,
			boolean sel, boolean focus, boolean preview) {
		// The base class attributes are applied first; a value that is not an InterfaceNode gets
		// only that base handling.
		super.installAttributes(value, graph, view, sel, focus, preview);
		if (value instanceof InterfaceNode) {
			InterfaceNode interf = (InterfaceNode) value;
			setID(interf.getId());
			setProductCode(interf.getProductCode());
			setSerialNo(interf.getSerialNo());
			setTypeCode(interf.getTypeCode());
			// The node itself is passed as well, so setMotorPos can read its diffuser type and
			// neck size.
			setMotorPos(interf.getMotorPos(), interf.getMotorGoto(), interf.getMotorMin(), interf.getMotorMax(), interf);
			setHeat(interf.getHeatOut(), interf.getHeatMax());
			setStatus(interf.getStatus());
		}
	}

	/**
	 * Maps the status bits through PdoTypes.Interface onto the check boxes, the radio buttons and
	 * the heat bar text.
	 */
	private void setStatus(int status) {
		heatManualCheckBox.setSelected(PdoTypes.Interface.isHeaterMan(status));
		// When this property is off, the overcurrent and fault boxes are cleared whatever the
		// status bits say.
		if(Main.getProperties().isShowMfOc()) {
			motorOcCheckBox.setSelected(PdoTypes.Interface.isMotorOverCurrent(status));
			motorFaultCheckBox.setSelected(PdoTypes.Interface.isMotorFault(status));
		} else {
			motorOcCheckBox.setSelected(false);
			motorFaultCheckBox.setSelected(false);
		}
		motormaMualCheckBox.setSelected(PdoTypes.Interface.isMotorMan(status));
		heatRadioButton.setSelected(PdoTypes.Interface.isHeatMode(status));
		coolRadioButton.setSelected(PdoTypes.Interface.isCoolMode(status));
		// A disabled heater is shown as a message painted over the heat bar. Otherwise both the
		// flag and the string are cleared, so text set for an earlier cell does not carry over.
		if (PdoTypes.Interface.isHeaterDisable(status)) {
			heatProgressBar.setString(Messages.getString("InterfaceRenderer.19")); //$NON-NLS-1$
			heatProgressBar.setStringPainted(true);
		} else {
			heatProgressBar.setStringPainted(false);
			heatProgressBar.setString(null);
		}
	}

	/**
	 * Returns the <code>Component</code> used as the drawing area for the
	 * cell.
	 *
	 * @param graph the <code>JGraph</code> that is asking for the renderer
	 * @param view the cell view to be rendered
	 * @param sel whether or not the cell is selected
	 * @param focus whether or not the cell has the focus
	 * @param preview whether or not the cell is being previewed
	 * @return the component for rendering.
	 */
	public Component getRendererComponent(JGraph graph, CellView view,
			boolean sel, boolean focus, boolean preview) {
		// The same panel is returned for every cell. A value that is not an InterfaceNode leaves
		// the widgets as the previous cell set them.
		Object value = graph.getModel().getValue(view.getCell());
		if (value instanceof InterfaceNode) {
			installAttributes(value, graph, view, sel, focus, preview);
		}
		return this;
	}

}
