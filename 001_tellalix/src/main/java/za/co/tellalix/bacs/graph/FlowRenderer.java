/*
 * Swing panel that paints a flow-meter cell in the network graph. The constructor builds a fixed
 * grid of labels and text fields once. Each render call refills those fields from the cell's
 * FlowNode. getRendererComponent reads the cell's value from the graph model and, for a FlowNode,
 * calls installAttributes, which copies the id, codes, pressure, temperature and raw flow into the
 * fields and then works out the diff flow and total flow from the network model's node groups.
 * FlowView shares a single static instance across all flow cells, so any field a call does not
 * rewrite still shows the previous cell's value.
 */
package za.co.tellalix.bacs.graph;

import com.swtdesigner.SwingResourceManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.NodeGroup;

public class FlowRenderer extends JPanelRenderer {
	private JTextField totalflowTextField;
	private JTextField diffflowtextField;
	private JTextField pressureTxtField;
	private JTextField tempTxtField;
	private JTextField flowTextField;
	private JLabel flowRawLabel;
	private JPanel idPanel;
	private JLabel idLabel;
	private JLabel idValue;
	private JLabel flowLabel;
	private JPanel typeCodePanel;
	private JLabel typeCodeLabel;
	private JLabel typeCodeValue;
	private JLabel FlowValueLabel;
	private JLabel flowValue;
	private JLabel necksizeLabel;
	private JLabel neckSizeValue;
	private JLabel pressureLabel;
	private JPanel panel;
	private JLabel serialNoLabel;
	private JLabel serialNoValue;
	private JLabel productCodeLabel;
	private JLabel productCodeValue;

	public FlowRenderer() {
		// The 200 by 200 size matches the width and height that GenericNetworkView.getBounds gives
		// every node, so the panel fills its cell.
		setSize(200, 200);
		setPreferredSize(new Dimension(200, 200));
		setMaximumSize(new Dimension(200, 200));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Thirteen zero entries cover grid rows 0 to 12 without forcing any minimum height. Rows
		// 4, 5 and 7 hold no component and so take no space.
		gridBagLayout.rowHeights = new int[13];
		setLayout(gridBagLayout);
		
		flowLabel = new JLabel();
		flowLabel.setBorder(new BevelBorder(BevelBorder.RAISED));
		flowLabel.setHorizontalAlignment(SwingConstants.CENTER);
		flowLabel.setHorizontalTextPosition(SwingConstants.LEADING);
		flowLabel.setText("Flow");
		GridBagConstraints gbc_flowLabel = new GridBagConstraints();
		gbc_flowLabel.weightx = 0;
		gbc_flowLabel.fill = GridBagConstraints.BOTH;
		// The "Flow" header spans both columns; the rows below use column 0 for captions and
		// column 1 for values.
		gbc_flowLabel.gridwidth = 2;
		gbc_flowLabel.gridx = 0;
		gbc_flowLabel.gridy = 0;
		add(flowLabel, gbc_flowLabel);
		
		idPanel = new JPanel();
		FlowLayout fl_idPanel = new FlowLayout();
		fl_idPanel.setHgap(0);
		fl_idPanel.setAlignment(FlowLayout.LEFT);
		fl_idPanel.setVgap(0);
		idPanel.setLayout(fl_idPanel);
		GridBagConstraints gbc_idPanel = new GridBagConstraints();
		gbc_idPanel.fill = GridBagConstraints.HORIZONTAL;
		// The id panel sits in column 0 of row 1 and the type code panel in column 1 of the same
		// row.
		gbc_idPanel.anchor = GridBagConstraints.WEST;
		gbc_idPanel.gridy = 1;
		gbc_idPanel.gridx = 0;
		add(idPanel, gbc_idPanel);
		
		idLabel = new JLabel();
		idPanel.add(idLabel);
		idLabel.setText("ID:");
		
		idValue = new JLabel();
		idPanel.add(idValue);
		idValue.setText("idvalue");
		
		typeCodePanel = new JPanel();
		FlowLayout fl_typeCodePanel = new FlowLayout();
		fl_typeCodePanel.setAlignment(FlowLayout.LEFT);
		fl_typeCodePanel.setVgap(0);
		typeCodePanel.setLayout(fl_typeCodePanel);
		GridBagConstraints gbc_typeCodePanel = new GridBagConstraints();
		gbc_typeCodePanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_typeCodePanel.gridy = 1;
		gbc_typeCodePanel.gridx = 1;
		add(typeCodePanel, gbc_typeCodePanel);
		
		typeCodeLabel = new JLabel();
		typeCodePanel.add(typeCodeLabel);
		typeCodeLabel.setText("TC:");
		
		typeCodeValue = new JLabel();
		typeCodePanel.add(typeCodeValue);
		typeCodeValue.setText("100");
		
		serialNoLabel = new JLabel();
		GridBagConstraints gbc_serialNoLabel = new GridBagConstraints();
		gbc_serialNoLabel.anchor = GridBagConstraints.NORTHWEST;
		gbc_serialNoLabel.gridx = 0;
		gbc_serialNoLabel.gridy = 2;
		add(serialNoLabel, gbc_serialNoLabel);
		serialNoLabel.setText("Serial No:");
		
		serialNoValue = new JLabel();
		GridBagConstraints gbc_serialNoValue = new GridBagConstraints();
		// The 5-pixel left inset separates each value in column 1 from its caption in column 0.
		gbc_serialNoValue.insets = new Insets(0, 5, 0, 0);
		gbc_serialNoValue.anchor = GridBagConstraints.NORTHWEST;
		gbc_serialNoValue.gridx = 1;
		gbc_serialNoValue.gridy = 2;
		add(serialNoValue, gbc_serialNoValue);
		serialNoValue.setText("SerialNoValue");
		
		productCodeLabel = new JLabel();
		GridBagConstraints gbc_productCodeLabel = new GridBagConstraints();
		gbc_productCodeLabel.anchor = GridBagConstraints.NORTHWEST;
		gbc_productCodeLabel.gridx = 0;
		gbc_productCodeLabel.gridy = 3;
		add(productCodeLabel, gbc_productCodeLabel);
		productCodeLabel.setText("Product Code:");
		
		productCodeValue = new JLabel();
		GridBagConstraints gbc_productCodeValue = new GridBagConstraints();
		gbc_productCodeValue.insets = new Insets(0, 5, 0, 0);
		gbc_productCodeValue.anchor = GridBagConstraints.NORTHWEST;
		gbc_productCodeValue.gridx = 1;
		gbc_productCodeValue.gridy = 3;
		add(productCodeValue, gbc_productCodeValue);
		productCodeValue.setText("ProductCodeValue");
		
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(0);
		JPanel pressurePanel = new JPanel();
		FlowLayout pressurePanelLayout = new FlowLayout();
		pressurePanelLayout.setAlignment(FlowLayout.LEFT);
		pressurePanel.setLayout(pressurePanelLayout);
		GridBagConstraints gbc_pressurePanel = new GridBagConstraints();
		gbc_pressurePanel.gridwidth = 2;
		gbc_pressurePanel.fill = GridBagConstraints.BOTH;
		gbc_pressurePanel.gridy = 6;
		gbc_pressurePanel.gridx = 0;
		add(pressurePanel, gbc_pressurePanel);

		JLabel pressureCaption = new JLabel();
		pressureCaption.setHorizontalTextPosition(SwingConstants.LEFT);
		pressureCaption.setHorizontalAlignment(SwingConstants.LEFT);
		pressurePanel.add(pressureCaption);
		pressureCaption.setText("Pressure:");

		pressureTxtField = new JTextField();
		pressureTxtField.setColumns(3);
		pressurePanel.add(pressureTxtField);
		
		flowRawLabel = new JLabel();
		flowRawLabel.setText("Flow");
		// The raw flow field is always created, so setFlow can write to it. It is only placed in
		// the pressure row when the showRawFlow property is on, and otherwise stays off screen.
		flowTextField = new JTextField();
		if (Main.getProperties().isShowRawFlowEnabled()) {
			pressurePanel.add(flowRawLabel);
			pressurePanel.add(flowTextField);
		}
		// This placeholder text is replaced by setFlow on the first render of a FlowNode.
		flowTextField.setText("65000.0");
		flowTextField.setMargin(new Insets(0, 0, 0, 0));
		flowTextField.setColumns(4);
		
		JPanel tempPanel = new JPanel();
		GridBagConstraints gbc_tempPanel = new GridBagConstraints();
		// Weight 1 here is the only nonzero horizontal weight, so column 1 takes any spare width.
		gbc_tempPanel.weightx = 1;
		gbc_tempPanel.fill = GridBagConstraints.BOTH;
		gbc_tempPanel.gridy = 8;
		gbc_tempPanel.gridx = 1;
		add(tempPanel, gbc_tempPanel);

		JLabel temperatureLabel = new JLabel();
		tempPanel.add(temperatureLabel);
		// The thermometer icon is loaded relative to this class's package, from an icon folder.
		temperatureLabel.setIcon(SwingResourceManager.getIcon(FlowRenderer.class, "icon/Thermometer.gif"));
		
		tempTxtField = new JTextField();
		tempTxtField.setHorizontalAlignment(SwingConstants.LEFT);
		tempTxtField.setMargin(new Insets(0, 0, 0, 0));
		tempTxtField.setColumns(4);
		tempPanel.add(tempTxtField);
		
		JPanel diffflowPanel = new JPanel();
		GridBagConstraints gbc_diffflowPanel = new GridBagConstraints();
		gbc_diffflowPanel.gridwidth = 2;
		gbc_diffflowPanel.fill = GridBagConstraints.BOTH;
		gbc_diffflowPanel.gridy = 9;
		gbc_diffflowPanel.gridx = 0;
		add(diffflowPanel, gbc_diffflowPanel);

		JLabel diffflowLabel = new JLabel();
		diffflowLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		diffflowLabel.setHorizontalAlignment(SwingConstants.LEFT);
		diffflowLabel.setText("   Diff Flow:");
		diffflowPanel.add(diffflowLabel);

		diffflowtextField = new JTextField();
		diffflowtextField.setColumns(4);
		diffflowPanel.add(diffflowtextField);
		
		JLabel unitLabel1 = new JLabel();
		unitLabel1.setText("l/s");
		diffflowPanel.add(unitLabel1);

		// This vertical box panel in row 10 gets no children in this class.
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridy = 10;
		gbc_panel.gridx = 0;
		add(panel, gbc_panel);
		
		JPanel totalflowPanel = new JPanel();
		GridBagConstraints gbc_totalflowPanel = new GridBagConstraints();
		gbc_totalflowPanel.gridwidth = 2;
		gbc_totalflowPanel.fill = GridBagConstraints.BOTH;
		gbc_totalflowPanel.gridy = 11;
		gbc_totalflowPanel.gridx = 0;
		add(totalflowPanel, gbc_totalflowPanel);

		JLabel totalflowLabel = new JLabel();
		totalflowLabel.setHorizontalAlignment(SwingConstants.LEFT);
		totalflowLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		totalflowPanel.add(totalflowLabel);
		totalflowLabel.setText("Total Flow:");

		totalflowTextField = new JTextField();
		totalflowPanel.add(totalflowTextField);
		totalflowTextField.setColumns(4);
		// The single space keeps the field non-empty until setTotalFlow writes a number.
		totalflowTextField.setText(" ");

		JLabel unitLabel2 = new JLabel();
		unitLabel2.setText("l/s");
		totalflowPanel.add(unitLabel2);
		
		// This empty panel occupies the last of the thirteen rows.
		JPanel bottomPanel = new JPanel();
		GridBagConstraints gbc_bottomPanel = new GridBagConstraints();
		gbc_bottomPanel.insets = new Insets(0, 0, 0, 0);
		gbc_bottomPanel.gridwidth = 2;
		gbc_bottomPanel.fill = GridBagConstraints.BOTH;
		gbc_bottomPanel.gridy = 12;
		gbc_bottomPanel.gridx = 0;
		add(bottomPanel, gbc_bottomPanel);
	}

	private void setID(int id) {
		// Concatenating with an empty string turns the int into its decimal text, for example 7
		// becomes "7".
		idValue.setText(id + ""); //$NON-NLS-1$
	}

	private void setProductCode(String productCode) {
		productCodeValue.setText(productCode);
	}

	private void setSerialNo(String serialNo) {
		serialNoValue.setText(serialNo);
	}

	private void setTypeCode(int typeCode) {
		typeCodeValue.setText(typeCode + ""); //$NON-NLS-1$
	}

	private void setPressure(int pressure) {
		pressureTxtField.setText(pressure + ""); //$NON-NLS-1$
	}

	private void setTemp(double temp) {
		// A degree Celsius sign is appended, so 21.5 shows as "21.5°C".
		tempTxtField.setText(temp + "\u00B0C"); //$NON-NLS-1$
	}

	private void setFlow(int flow) {
		flowTextField.setText(flow + ""); //$NON-NLS-1$
	}

	@Override
	public void installAttributes(Object value, JGraph graph, CellView view, boolean sel, boolean focus, boolean preview) {
		// The base renderer runs first, then the FlowNode fields are written on top. Values that
		// are not FlowNodes leave every field as it was.
		super.installAttributes(value, graph, view, sel, focus, preview);
		if (value instanceof FlowNode) {
			FlowNode fn = (FlowNode) value;
			setID(fn.getId());
			setProductCode(fn.getProductCode());
			setSerialNo(fn.getSerialNo());
			setTypeCode(fn.getTypeCode());
			setPressure(fn.getPressure());
			setTemp(fn.getFlowTemp());
			setFlow(fn.getFlow());
			// Total flow comes last because it depends on the network model rather than on the
			// node alone. It also rewrites the pressure field.
			setTotalFlow(fn);
		}
	}

	/**
	 * Diff flow comes from the interface node in the group that holds this flow node. Total flow
	 * sums interface-node flows across that group's zone, or across the node's channel and loop
	 * when no group holds it. All flows are computed from this node's raw pressure and revision.
	 */
	private void setTotalFlow(FlowNode fn) {
		// The node must have a channel, because getMastercontroller is called on it directly.
		MasterController mc = fn.getChannel().getMastercontroller();
		// Without a master controller or network model nothing is written, so the diff and total
		// fields keep their earlier text.
		boolean b = (mc != null) && (Main.getNetworkModel() != null);
		if (b) {
			List<NodeGroup> ngs = Main.getNetworkModel()
				.getGroupNodes();
			// -1 means no group holding this flow node was found, which selects the channel/loop
			// fallback below.
			int nflowzone = -1;
			int totalflow = 0;
			for (NodeGroup ng : ngs) {
				// This is an identity comparison, so only the same FlowNode instance matches, not
				// an equal copy.
				if (ng.getFlowNode() == fn) {
					nflowzone = mc.getZoneId(ng);
					InterfaceNode in = ng.getInterfaceNode();
					// If the matching group has no interface node, the diff flow field is left
					// unchanged.
					if (in != null)
						diffflowtextField
							.setText(in.getFlow(fn.getRawPressure(), fn.getRevision()) + ""); //$NON-NLS-1$
					// The search stops at the first group that holds the node; any later match is
					// ignored.
					break;
				}
			}

			totalflow = 0;
			if (nflowzone != -1) {
				for (NodeGroup ng : ngs) {
					// Every group in the same zone counts, including the flow node's own group.
					if (mc.getZoneId(ng) == nflowzone) {
						InterfaceNode in = ng.getInterfaceNode();
						if (in != null) {
							// The zone sum uses the raw pressure, as do the diff flow and the
							// channel/loop fallback. For example, three
							// interface nodes in the zone returning 12, 8 and 5 give a total of
							// 25.
							int press = fn.getRawPressure();
							totalflow += in
								.getFlow(press, fn.getRevision());
							if (Main.getProperties().isShowFlowAverage()) {
								// This prints the running total after each addition, not that
								// interface node's own flow.
								System.out
									.println("ch lp " + in.getChannelId() + " " + in.getLoopNo() + " serial:" + in.getSerialNo() + " Pressure: " + press + " flow: " + totalflow); //$NON-NLS-1$
							}
						}
					}
				}
			} else {
				// Fallback: sum over every interface node on the same channel id and loop number.
				// For example, channel 2, loop 1 with interface flows 10 and 4 gives 14.
				for (NodeGroup ng : ngs) {
					InterfaceNode in = ng.getInterfaceNode();
					if (in != null) {
						if (in.getChannelId() == fn.getChannelId()) {
							if (in.getLoopNo() == fn.getLoopNo()) {
								totalflow += in.getFlow(fn.getRawPressure(), fn.getRevision());
							}
						}
					}
				}
			}
			// The field shows getPressure, while every flow above used getRawPressure.
			setPressure(fn.getPressure());
			totalflowTextField.setText(totalflow + ""); //$NON-NLS-1$
		}
	}

	@Override
	public Component getRendererComponent(JGraph graph, CellView view, boolean sel, boolean focus, boolean preview) {
		// The cell's value is read through the graph model, not taken from the view.
		Object value = graph.getModel().getValue(view.getCell());
		if (value instanceof FlowNode) {
			installAttributes(value, graph, view, sel, focus, preview);
		}
		// The shared panel is returned even for values that are not FlowNodes, showing whatever
		// its fields last held.
		return this;
	}
}
