/*
 * Swing editor for one SDO dictionary entry that also builds the read and write request messages
 * for it. installAttributes fills one of two cards in a CardLayout: a scroll pane of checkbox
 * groups (one titled panel per field, one checkbox per bit) when the entry is bit-based, otherwise
 * up to five label and text-field rows. getReadMessage and getWriteMessage turn the installed
 * entry and the current widget state into a MicroMessage SDO request and record the requested
 * index in rqIndex, which update later compares against a response. An entry must be installed
 * with a non-null index before either message method is called, since both read sdoIndex directly.
 * The Global checkbox enables the Zone and Type radio buttons, which change the id and loop values
 * sent on a global write.
 */
package za.co.tellalix.bacs.gui;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.SdoBitField;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;

public class SdoEditorPanel extends JPanel {
	/**
	 * Switches the panel between its two cards, keyed by the component names "panelText" and
	 * "scrollPane".
	 */
	private CardLayout cardLayout;
	private JScrollPane scrollPane;
	private JPanel panelCb;
	private JPanel panel;
	private JPanel panelText;
	private JRadioButton typeRadioButton;
	private JRadioButton zoneRadioButton;
	/**
	 * Makes Zone and Type mutually exclusive; Zone starts selected, so one of the two is always
	 * selected.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox globalCheckBox;

	/**
	 * Text mode has exactly five rows, and installAttributes indexes these arrays by field number,
	 * so non-bit entries are expected to have at most five fields.
	 */
	private JLabel fieldLabel[] = new JLabel[5];
	private JTextField fieldToTextField[] = new JTextField[5];
	/**
	 * Null after resetAttributes; installAttributes compares it by reference to tell a refresh of
	 * the same entry from a new one.
	 */
	private SdoIndex sdoIndex;

	/** index number for the request. Used to check with the update func. */
	private int rqIndex; 	

	public SdoEditorPanel() {
		setLayout(new GridBagLayout());

		// Created here because resetAttributes, called at the end of the constructor, shows a card
		// through it.
		cardLayout = new CardLayout();

		globalCheckBox = new JCheckBox();
		GridBagConstraints gbc_globalCheckBox = new GridBagConstraints();
		gbc_globalCheckBox.anchor = GridBagConstraints.WEST;
		gbc_globalCheckBox.gridy = 0;
		gbc_globalCheckBox.gridx = 0;
		add(globalCheckBox, gbc_globalCheckBox);
		globalCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				globalCheckBox_actionPerformed(e);
			}
		});
		globalCheckBox.setText("Global");

		zoneRadioButton = new JRadioButton();
		GridBagConstraints gbc_zoneRadioButton = new GridBagConstraints();
		gbc_zoneRadioButton.anchor = GridBagConstraints.WEST;
		gbc_zoneRadioButton.gridy = 0;
		gbc_zoneRadioButton.gridx = 1;
		add(zoneRadioButton, gbc_zoneRadioButton);
		// Both radio buttons stay disabled until Global is checked, but their selection still
		// counts in getWriteMessage and the isZoneChange and isTypeChange accessors.
		zoneRadioButton.setEnabled(false);
		zoneRadioButton.setSelected(true);
		buttonGroup.add(zoneRadioButton);
		zoneRadioButton.setText("Zone");

		typeRadioButton = new JRadioButton();
		GridBagConstraints gbc_typeRadioButton = new GridBagConstraints();
		gbc_typeRadioButton.anchor = GridBagConstraints.WEST;
		gbc_typeRadioButton.gridy = 0;
		gbc_typeRadioButton.gridx = 2;
		add(typeRadioButton, gbc_typeRadioButton);
		typeRadioButton.setEnabled(false);
		buttonGroup.add(typeRadioButton);
		typeRadioButton.setText("Type");

		panel = new JPanel();
		panel.setLayout(cardLayout);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 3;
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.weighty = 1.0;
		gbc_panel.weightx = 1.0;
		gbc_panel.gridy = 1;
		gbc_panel.gridx = 0;
		add(panel, gbc_panel);

		// The component name doubles as the card key, so cardLayout.show can use getName().
		panelText = new JPanel();
		panelText.setName("panelText");
		panel.add(panelText, panelText.getName());

		panelText.setLayout(new GridBagLayout());

		fieldLabel[0] = new JLabel();
		GridBagConstraints gbc_fieldLabel_0 = new GridBagConstraints();
		gbc_fieldLabel_0.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldLabel_0.weightx = 0.0;
		gbc_fieldLabel_0.gridy = 0;
		gbc_fieldLabel_0.gridx = 0;
		panelText.add(fieldLabel[0], gbc_fieldLabel_0);

		fieldToTextField[0] = new JTextField();
		fieldToTextField[0].setColumns(5);
		GridBagConstraints gbc_fieldToTextField_0 = new GridBagConstraints();
		gbc_fieldToTextField_0.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldToTextField_0.weightx = 1.0;
		gbc_fieldToTextField_0.gridy = 0;
		gbc_fieldToTextField_0.gridx = 1;
		panelText.add(fieldToTextField[0], gbc_fieldToTextField_0);

		fieldLabel[1] = new JLabel();
		fieldLabel[1].setText("field");
		GridBagConstraints gbc_fieldLabel_1 = new GridBagConstraints();
		gbc_fieldLabel_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldLabel_1.weightx = 0.0;
		gbc_fieldLabel_1.gridy = 1;
		gbc_fieldLabel_1.gridx = 0;
		panelText.add(fieldLabel[1], gbc_fieldLabel_1);

		fieldToTextField[1] = new JTextField();
		GridBagConstraints gbc_fieldToTextField_1 = new GridBagConstraints();
		gbc_fieldToTextField_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldToTextField_1.weightx = 1.0;
		gbc_fieldToTextField_1.gridy = 1;
		gbc_fieldToTextField_1.gridx = 1;
		panelText.add(fieldToTextField[1], gbc_fieldToTextField_1);

		fieldLabel[2] = new JLabel();
		fieldLabel[2].setText("field");
		GridBagConstraints gbc_fieldLabel_2 = new GridBagConstraints();
		gbc_fieldLabel_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldLabel_2.weightx = 0.0;
		gbc_fieldLabel_2.gridy = 2;
		gbc_fieldLabel_2.gridx = 0;
		panelText.add(fieldLabel[2], gbc_fieldLabel_2);

		fieldToTextField[2] = new JTextField();
		GridBagConstraints gbc_fieldToTextField_2 = new GridBagConstraints();
		gbc_fieldToTextField_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldToTextField_2.weightx = 1.0;
		gbc_fieldToTextField_2.gridx = 1;
		gbc_fieldToTextField_2.gridy = 2;
		panelText.add(fieldToTextField[2], gbc_fieldToTextField_2);

		fieldLabel[3] = new JLabel();
		fieldLabel[3].setText("field");
		GridBagConstraints gbc_fieldLabel_3 = new GridBagConstraints();
		gbc_fieldLabel_3.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldLabel_3.weightx = 0.0;
		gbc_fieldLabel_3.gridx = 0;
		gbc_fieldLabel_3.gridy = 3;
		panelText.add(fieldLabel[3], gbc_fieldLabel_3);

		fieldToTextField[3] = new JTextField();
		GridBagConstraints gbc_fieldToTextField_3 = new GridBagConstraints();
		gbc_fieldToTextField_3.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldToTextField_3.weightx = 1.0;
		gbc_fieldToTextField_3.gridx = 1;
		gbc_fieldToTextField_3.gridy = 3;
		panelText.add(fieldToTextField[3], gbc_fieldToTextField_3);
		
		fieldLabel[4] = new JLabel();
		fieldLabel[4].setText("field");
		GridBagConstraints gbc_fieldLabel_4 = new GridBagConstraints();
		gbc_fieldLabel_4.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldLabel_4.weightx = 0.0;
		gbc_fieldLabel_4.gridx = 0;
		gbc_fieldLabel_4.gridy = 4;
		panelText.add(fieldLabel[4], gbc_fieldLabel_4);

		fieldToTextField[4] = new JTextField();
		GridBagConstraints gbc_fieldToTextField_4 = new GridBagConstraints();
		gbc_fieldToTextField_4.fill = GridBagConstraints.HORIZONTAL;
		gbc_fieldToTextField_4.weightx = 1.0;
		gbc_fieldToTextField_4.gridx = 1;
		gbc_fieldToTextField_4.gridy = 4;
		panelText.add(fieldToTextField[4], gbc_fieldToTextField_4);

		scrollPane = new JScrollPane();
		scrollPane.setName("scrollPane");
		panel.add(scrollPane, scrollPane.getName());

		panelCb = new JPanel();
		scrollPane.setViewportView(panelCb);

		panelCb.setLayout(new BoxLayout(panelCb, BoxLayout.Y_AXIS));
		panelCb.setName("panelCb");
		panelCb.setOpaque(true);	

		// Must run last, because it touches panelCb, scrollPane, cardLayout and all ten row
		// components; it also leaves the checkbox card showing.
		resetAttributes();
	}

	/**
	 * Both arguments are ignored; the panel is built exactly as by the no-argument constructor.
	 */
	public SdoEditorPanel(TreePath editingPath, CellEditor editor) {
		this();
	}


	/**
	 * Only enablement follows the checkbox; the radio selection is kept when Global is unchecked.
	 */
	protected void globalCheckBox_actionPerformed(ActionEvent e) {
		boolean selected = globalCheckBox.isSelected();
		zoneRadioButton.setEnabled(selected);
		typeRadioButton.setEnabled(selected);
	}

	/**
	 * Install the SDO dictionary entry in order to edit it
	 * @param index
	 */
	public void installAttributes(SdoIndex index) {
		if(index != null) {
			// Reference equality: only the very same SdoIndex object takes the refresh path, and
			// an equal but distinct object is rebuilt from scratch.
			if (sdoIndex == index) {
				// the same index, just update the field values if edited.
				for (int i = 0; i < index.getFieldCount(); i++) {
					SdoField fieldN = index.getField(i);
					if(sdoIndex.isBits()) {
						JPanel p = (JPanel)panelCb.getComponent(i);
						for (int j = 0; j < fieldN.getBitCount(); j++) {
							SdoBitField f = (SdoBitField)fieldN;
							JCheckBox cb = (JCheckBox)p.getComponent(j);
							cb.setSelected(f.isBitSet(j));
						}
					} else {
						fieldToTextField[i].setText(fieldN.toString());
					}
				}
			} else {
				// Reset comes before the assignment because resetAttributes sets sdoIndex back to
				// null.
				resetAttributes();
				sdoIndex = index;
				boolean write = sdoIndex.isWrite();
				if(sdoIndex.isBits()) {
					for (int i = 0; i < index.getFieldCount(); i++) {
						SdoField fieldN = index.getField(i);
						JPanel p = new JPanel();
						BoxLayout layout = new BoxLayout(p, BoxLayout.Y_AXIS);
						p.setLayout(layout);
						p.setBorder(BorderFactory.createTitledBorder(fieldN.getName()));
						for (int j = 0; j < fieldN.getBitCount(); j++) {
							SdoBitField f = (SdoBitField)fieldN;
							JCheckBox cb = new JCheckBox(f.getBitName(j));
							cb.setSelected(f.isBitSet(j));
							cb.setEnabled(write);
							// A bit with no name, or one named "ExtMode", is always read-only,
							// even when the entry is writable.
							if((f.getBitName(j)==null) || f.getBitName(j).equals("ExtMode")){
								cb.setEnabled(false);
							}
							p.add(cb);
						}
						panelCb.add(p);
					}
					// Lays out the newly added bit panels; the checkbox card is already showing
					// from resetAttributes.
					panel.validate();
				} else {
					cardLayout.show(panel, panelText.getName());
					for (int i = 0; i < index.getFieldCount(); i++) {
						SdoField fieldN = index.getField(i);
						fieldLabel[i].setText(fieldN.getName());
						fieldToTextField[i].setEnabled(true);
						fieldToTextField[i].setEditable(write);

						// Hidden fields are still filled and encoded on write; they are only made
						// invisible.
						fieldToTextField[i].setText(fieldN.toString());
						if (index.isHidden(i)) {
							fieldToTextField[i].setVisible(false);
							fieldLabel[i].setVisible(false);
						} else {
							fieldToTextField[i].setVisible(true);
							fieldLabel[i].setVisible(true);
						}
					}
				}
			}
		} else {
			resetAttributes();
		}
	}

	/**
	 * reset the fields
	 */
	private void resetAttributes() {
		sdoIndex = null;
		// Drops the bit panels of the previous entry, so a new entry's panels start at component
		// index 0.
		panelCb.removeAll();
		panelCb.repaint();
		// Show the check box panel by default.
		cardLayout.show(panel, scrollPane.getName());
		// Only text and enablement are reset; row visibility stays as the last text-mode install
		// left it.
		for (int i = 0; i < fieldLabel.length; i++) {
			fieldLabel[i].setText("");
			fieldToTextField[i].setText("");
			fieldToTextField[i].setEnabled(false);
			fieldToTextField[i].setEditable(false);
		}

		scrollPane.revalidate();
	}

	/**
	 * Get micro message to read sdo index
	 * @param dest
	 * @param channel
	 * @param typeCode
	 * @param id
	 * @param loop
	 * @return
	 */
	public MicroMessage getReadMessage(String dest, int channel, int typeCode, int id, int loop) {
		// Two ints: request code 2 for a read, then the entry's index, which is also kept in
		// rqIndex so update can match the reply.
		int data[] = new int[2];
		// read request
		data[0] = 2;
		data[1] = (rqIndex = sdoIndex.getIndex());
		MicroMessage mm;
		mm = MicroMessage.createSdoRequest(dest, channel, loop, typeCode, id, data);
		return mm;
	}


	/**
	 * Get micro message to write sdo index
	 * @param dest
	 * @param channel
	 * @param typeCode
	 * @param id
	 * @param loop
	 * @return
	 */
	public MicroMessage getWriteMessage(String dest, int channel, int typeCode, int id, int loop) {
		// The array length comes from the entry; slots 0 and 1 hold the command and index, encoded
		// values follow from offset 2, and any slots not written stay 0.
		int data[] = new int[sdoIndex.getLenght()];
		// A global write uses code 1 and clears addressing: with Zone selected only id becomes 0,
		// and with Type both loop and id become 0. For example, id 7 and loop 3 are sent as id 0
		// and loop 0. A local write uses code 3 and keeps both values.
		if(globalCheckBox.isSelected()){
			// global write request
			data[0] = 1;
			if(zoneRadioButton.isSelected()) {
				id = 0;
			}
			if(typeRadioButton.isSelected()) {
				loop = 0;
				id = 0;
			}
		} else {
			// local write request
			data[0] = 3;
		}
		data[1] = (rqIndex = sdoIndex.getIndex());
		int offset = 2;
		
		if (sdoIndex.isBits()) {
			// Field i is paired with panel i, and each bit with its checkbox, so the encoded bits
			// reflect what is shown, including disabled checkboxes.
			for (int i = 0; i < panelCb.getComponentCount(); i++) {
				SdoBitField f = (SdoBitField)sdoIndex.getField(i);
				JPanel p = (JPanel)panelCb.getComponent(i);
				boolean[] bits = new boolean[p.getComponentCount()];
				for (int j = 0; j < bits.length; j++) {
					JCheckBox cb = (JCheckBox)p.getComponent(j);
					bits[j] = cb.isSelected();
				}
				
				int[] coded = f.encodeValue(bits);
				for (int j = 0; j < coded.length; j++) {
					data[offset++] = coded[j];
				}
			}
		} else {
			for (int i = 0; i < sdoIndex.getFieldCount(); i++) {
				// Only editable rows are encoded, so a read-only entry (isWrite false) sends just
				// the command and index followed by zeros.
				if(fieldToTextField[i].isEditable()) {
					SdoField f = sdoIndex.getField(i);
					String s = fieldToTextField[i].getText();
					
					int idx = sdoIndex.getIndex();
					// UTF8 string coding only for index 4 when enabled
					if(idx != 4 || !Main.getProperties().isUTF8EncodingEnabled() ) {			
						int[] coded = f.encodeValue(s);
						for (int j = 0; j < coded.length; j++) {
							data[offset++] = coded[j];
						}
					} else {
						try {
							byte[] utf8Bytes = s.getBytes("UTF8");
							for(int j=0;(j < utf8Bytes.length) && (j < 6);j++) {
								data[offset++] = utf8Bytes[j];
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		MicroMessage mm;
		mm = MicroMessage
		.createSdoRequest(dest, channel, loop, typeCode, id, data);
		return mm;
	}


	/**
	 * Check whether the response message answers the last request.
	 * @param m
	 * @return
	 */
	public boolean update(MicroMessage m) {
		// Matches only the index of the most recent read or write request. Before any request,
		// rqIndex is 0.
		if (m.data[1] == rqIndex) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isGlobalChange() {
		return globalCheckBox.isSelected();
	}

	public boolean isTypeChange() {
		return typeRadioButton.isSelected();
	}

	/**
	 * True by default, even while Global is unchecked, because Zone starts selected.
	 */
	public boolean isZoneChange() {
		return zoneRadioButton.isSelected();
	}

}
