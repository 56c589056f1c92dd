/*
 * Builds, sends and displays SDO requests to one node through the current master controller.
 * Picking a node type creates a blank template node, whose SDO tree fills the group list. Picking
 * a group fills the index list, and picking an index maps its fields onto four value rows. sendSdo
 * packs the command flags, the index and any write values, clears the "From" column and sends the
 * request. messageEvent matches replies against rqIndex, lets the template node decode them and
 * shows the result in the "From" column.
 */
package za.co.tellalix.bacs.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeNode;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.AnalogNode;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.FlowNode;
import za.co.tellalix.bacs.net.InterfaceNode;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.Node;
import za.co.tellalix.bacs.net.NodeType;
import za.co.tellalix.bacs.net.SdoField;
import za.co.tellalix.bacs.net.SdoIndex;
import za.co.tellalix.bacs.net.WallStatNode;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;

/**
 * Receives network messages through messageEvent and returns itself from getMessageEventListeners
 * so it can be registered as a listener.
 */
public class SdoFrame extends JInternalFrame implements MessageEventListener {

	private JButton sendButton;
	private JLabel spacerLabel2;
	private JLabel spacerLabel1;
	private JCheckBox ackCheckBox;
	private JCheckBox writeCheckBox;
	private JPanel cmdPanel;
	private JComboBox typeComboBox;
	private JComboBox indexComboBox;
	private JComboBox groupComboBox;

	private JTextField loopfromTextField;
	private JTextField looptoTextField;
	private JLabel loopLabel;

	private JTextField typefromTextField;
	private JLabel typeLabel;
	private JLabel fromLabel;
	private JLabel toLabel;
	private JLabel label;
	/**
	 * Row i of these three arrays and sdo[i] describe the same field, for i from 0 to 3.
	 */
	private JTextField[] fieldFromTextField = new JTextField[4];
	private JTextField[] fieldToTextField = new JTextField[4];
	private JLabel[] fieldLabel = new JLabel[4];
	private JTextField cmdFromTextField;
	private JLabel cmdLabel;
	private JTextField indexFromTextField;
	private JLabel indexLabel;
	private JTextField groupFromTextField;
	private JLabel groupLabel;
	private JTextField idfromTextField;
	private JTextField idToTextField;
	private JLabel idLabel;

	/**
	 * Template node rebuilt on each type choice; it supplies the SDO group tree and decodes
	 * matching replies into its fields.
	 */
	private Node node;

	/**
	 * Fields of the selected index, one per row, null for unused rows; sendSdo encodes from them
	 * and messageEvent displays them after the node has decoded a reply.
	 */
	private SdoField[] sdo = new SdoField[4];

	/**
	 * Index of the last request sent; messageEvent only accepts replies whose data[1] equals it.
	 */
	private int rqIndex = 0;

	public SdoFrame() {

		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

		setClosable(true);

		this.setTitle("Sdo");
		// Three columns and rows set to 0, so rows grow as components are added; each group of
		// three adds fills one row: label, "To" input, "From" reply display.
		GridLayout thisLayout = new GridLayout();
		thisLayout.setColumns(3);
		thisLayout.setRows(0);
		getContentPane().setLayout(thisLayout);
		{
			label = new JLabel();
			getContentPane().add(label);
		}
		{
			toLabel = new JLabel();
			getContentPane().add(toLabel);
			toLabel.setText("To");
		}
		{
			fromLabel = new JLabel();
			getContentPane().add(fromLabel);
			fromLabel.setText("From");
		}
		{
			loopLabel = new JLabel();
			getContentPane().add(loopLabel);
			loopLabel.setText("Loop");
			loopLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			looptoTextField = new JTextField();
			looptoTextField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					looptoTextField_actionPerformed(e);
				}
			});
			getContentPane().add(looptoTextField);
		}
		{
			loopfromTextField = new JTextField();
			loopfromTextField.setText("loopFrom");
			getContentPane().add(loopfromTextField);
		}
		{
			typeLabel = new JLabel();
			getContentPane().add(typeLabel);
			typeLabel.setText("Type");
			typeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			typeComboBox = new JComboBox(Node.getTypes().toArray());
			typeComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					typeComboBox_actionPerformed(e);
				}
			});
			getContentPane().add(typeComboBox);
		}
		{
			typefromTextField = new JTextField();
			typefromTextField.setText("typeFrom");
			getContentPane().add(typefromTextField);
		}
		{
			idLabel = new JLabel();
			getContentPane().add(idLabel);
			idLabel.setText("ID");
			idLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			idToTextField = new JTextField();
			idToTextField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					idToTextField_actionPerformed(e);
				}
			});
			getContentPane().add(idToTextField);
		}
		{
			idfromTextField = new JTextField();
			idfromTextField.setText("idFrom");
			getContentPane().add(idfromTextField);
		}
		{
			groupLabel = new JLabel();
			getContentPane().add(groupLabel);
			groupLabel.setText("Group");
			groupLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			groupComboBox = new JComboBox();
			groupComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					groupComboBox_actionPerformed(e);
				}
			});
			getContentPane().add(groupComboBox);
		}
		{
			groupFromTextField = new JTextField();
			groupFromTextField.setText("groupFrom");
			getContentPane().add(groupFromTextField);
		}
		{
			indexLabel = new JLabel();
			getContentPane().add(indexLabel);
			indexLabel.setText("Index");
			indexLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			indexComboBox = new JComboBox();
			indexComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					indexComboBox_actionPerformed(e);
				}
			});
			getContentPane().add(indexComboBox);
		}
		{
			indexFromTextField = new JTextField();
			indexFromTextField.setText("indexFrom");
			getContentPane().add(indexFromTextField);
		}
		{
			cmdLabel = new JLabel();
			getContentPane().add(cmdLabel);
			cmdLabel.setText("Command");
			cmdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			cmdPanel = new JPanel();
			FlowLayout cmdPanelLayout = new FlowLayout();
			cmdPanelLayout.setHgap(0);
			cmdPanelLayout.setAlignment(FlowLayout.LEFT);
			cmdPanelLayout.setVgap(0);
			cmdPanel.setLayout(cmdPanelLayout);
			getContentPane().add(cmdPanel);
			{
				writeCheckBox = new JCheckBox();
				writeCheckBox.setMargin(new Insets(0, 0, 0, 0));
				cmdPanel.add(writeCheckBox);
				writeCheckBox.setText("Write");
			}
			{
				ackCheckBox = new JCheckBox();
				ackCheckBox.setSelected(true);
				ackCheckBox.setMargin(new Insets(0, 2, 0, 0));
				ackCheckBox.setText("Ack");
				cmdPanel.add(ackCheckBox);
			}
		}
		{
			cmdFromTextField = new JTextField();
			cmdFromTextField.setText("cmdFrom");
			getContentPane().add(cmdFromTextField);
		}
		{
			fieldLabel[0] = new JLabel();
			getContentPane().add(fieldLabel[0]);
			fieldLabel[0].setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			fieldToTextField[0] = new JTextField();
			fieldToTextField[0].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					field1ToTextField_actionPerformed(e);
				}
			});
			fieldToTextField[0].setText("0");
			getContentPane().add(fieldToTextField[0]);
		}
		{
			fieldFromTextField[0] = new JTextField();
			fieldFromTextField[0].setText("valueFrom");
			getContentPane().add(fieldFromTextField[0]);
		}
		{
			fieldLabel[1] = new JLabel();
			getContentPane().add(fieldLabel[1]);
			fieldLabel[1].setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			fieldToTextField[1] = new JTextField();
			fieldToTextField[1].setText("field2To");
			getContentPane().add(fieldToTextField[1]);
		}
		{
			fieldFromTextField[1] = new JTextField();
			fieldFromTextField[1].setText("field2From");
			getContentPane().add(fieldFromTextField[1]);
		}
		{
			fieldLabel[2] = new JLabel();
			getContentPane().add(fieldLabel[2]);
			fieldLabel[2].setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			fieldToTextField[2] = new JTextField();
			fieldToTextField[2].setText("Field3To");
			getContentPane().add(fieldToTextField[2]);
		}
		{
			fieldFromTextField[2] = new JTextField();
			fieldFromTextField[2].setText("Field3From");
			getContentPane().add(fieldFromTextField[2]);
		}
		{
			fieldLabel[3] = new JLabel();
			getContentPane().add(fieldLabel[3]);
			fieldLabel[3].setHorizontalAlignment(SwingConstants.TRAILING);
		}
		{
			fieldToTextField[3] = new JTextField();
			fieldToTextField[3].setText("Field4To");
			getContentPane().add(fieldToTextField[3]);
		}
		{
			fieldFromTextField[3] = new JTextField();
			fieldFromTextField[3].setText("Field4From");
			getContentPane().add(fieldFromTextField[3]);
		}
		{
			spacerLabel1 = new JLabel();
			getContentPane().add(spacerLabel1);
		}
		{
			spacerLabel2 = new JLabel();
			getContentPane().add(spacerLabel2);
		}
		{
			sendButton = new JButton();
			sendButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendButton_actionPerformed(e);
				}
			});
			sendButton.setMargin(new Insets(0, 0, 0, 0));
			sendButton.setText("Send");
			getContentPane().add(sendButton);
		}

		// setSelectedItem fires an action event even when the item is unchanged, so this runs
		// typeComboBox_actionPerformed and fills the group and index lists before first use.
		typeComboBox.setSelectedIndex(0);
	}

	/**
	 * Pressing Enter in the ID "To" field sends the request, as the Send button, the loop field
	 * and the first value field also do.
	 */
	protected void idToTextField_actionPerformed(ActionEvent e) {
		sendSdo();
	}

	private void sendSdo() {
		try {
			// Type code, id and loop number come from the "To" column; a non-numeric id or loop
			// ends in the "Format error" dialog and sends nothing.
			NodeType t = (NodeType) typeComboBox.getSelectedItem();
			int tc = t.code;
			int id = Integer.parseInt(idToTextField.getText());
			int loop = Integer.parseInt(looptoTextField.getText());
			SdoIndex sdoIndex = (SdoIndex) indexComboBox.getSelectedItem();
			// data[0] holds command flags (0x01 write, 0x02 ack) and data[1] the index; for
			// example a write with ack gives data[0] = 0x03 and a read with ack gives 0x02.
			int[] data = new int[sdoIndex.getLenght()];
			rqIndex = sdoIndex.getIndex();
			data[1] = rqIndex;
			data[0] = 0;
			if (writeCheckBox.isSelected()) {
				data[0] |= 0x01;
				// Write values are packed from data[2] in row order, and only enabled, editable
				// rows count; for example two fields encoding to two ints each fill data[2] to
				// data[5].
				int ofset = 2;
				for (int i = 0; i < fieldToTextField.length; i++) {
					if (fieldToTextField[i].isEnabled() && fieldToTextField[i].isEditable()) {
						String s = fieldToTextField[i].getText();
						int[] coded = sdo[i].encodeValue(s);
						// If encoded values run past the index length, the array write throws and
						// the generic catch shows its message instead of sending.
						for (int j = 0; j < coded.length; j++) {
							data[ofset++] = coded[j];
						}
					}
				}
			}
			if (ackCheckBox.isSelected()) {
				data[0] |= 0x02;
			}
			// The "From" column is cleared before sending, so any values shown afterwards come
			// from a reply to this request.
			loopfromTextField.setText("");
			typefromTextField.setText("");
			idfromTextField.setText("");
			groupFromTextField.setText("");
			indexFromTextField.setText("");
			cmdFromTextField.setText("");
			for (int i = 0; i < fieldFromTextField.length; i++) {
				fieldFromTextField[i].setText("");
			}
			// The request uses the current master controller's address and its channel 0; with no
			// controller, the null dereference falls into the generic catch.
			MasterController mc = Main.getNetworkModel().getCurrentMasterController();
			MicroMessage m = MicroMessage.createSdoRequest(mc.getAddress(), mc.getChannel(0).getChannelid(), loop, tc, id, data);
			Main.getNetworkModel().sendMessage(m);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Format error:\r\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	public void messageEvent(MessageEvent e) {
		// Only micro messages with function code 7, a valid check and data[1] equal to the
		// requested index are shown; others are ignored.
		if (e.getMessage().isType_MM()) {
			MicroMessage m = (MicroMessage) e.getMessage();
			if (m.functionCode == 7 && m.data[1] == rqIndex && m.isValid()) {
				loopfromTextField.setText(""+m.loopNo);
				typefromTextField.setText(""+m.typeCode);
				idfromTextField.setText(""+m.id);
				// data[1] carries group and index together: the bits above the low three give the
				// group and the low three bits give the index, so 19 shows as group 2, index 3.
				int j = m.data[1]>>3;
				groupFromTextField.setText(""+j);
				j= m.data[1]&0x07;
				indexFromTextField.setText(""+j);
				cmdFromTextField.setText("0x"+Integer.toHexString(m.data[0]));
				// The window's node takes the reply's type and id and decodes it; each used row then
				// shows its field's value, as the node editor reads values back.
				node.setTypeCode(m.typeCode);
				node.setId(m.id);
				node.update(m);
				for (int i = 0; i < fieldFromTextField.length; i++) {
					if (sdo[i] != null) {
						fieldFromTextField[i].setText(sdo[i].toString());
					}
				}
			}
		}
	}

	protected void field1ToTextField_actionPerformed(ActionEvent e) {
		sendSdo();
	}

	protected void looptoTextField_actionPerformed(ActionEvent e) {
		sendSdo();

	}

	protected void groupComboBox_actionPerformed(ActionEvent e) {
		// The selection is null while the group list is empty, so there are no children to list.
		TreeNode treeNode = (TreeNode) groupComboBox.getSelectedItem();
		if (treeNode==null)
			return;
		// Index list is replaced by the chosen group's direct children, which are cast to SdoIndex
		// when selected.
		indexComboBox.removeAllItems();
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			indexComboBox.addItem(treeNode.getChildAt(i));
		}

	}

	protected void typeComboBox_actionPerformed(ActionEvent e) {
		// Builds a blank template node with id 0 and eight zero data words; type codes 7, 8, 10
		// and 12 get their own node class, and 0, 9, 11, 13 and 15 get a plain Node.
		NodeType t = (NodeType) typeComboBox.getSelectedItem();
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		// ch stays null when there is no current master controller; the template node is still
		// built.
		Channel ch = null;
		if (mc != null) {
			ch = mc.getChannel(0);
		}
		TreeNode treeNode;
		switch (t.code) {
		case (7):
			node = new WallStatNode(ch, 0, new int[8]);
			treeNode = node.getSdoTreeRoot();
			break;
		case (8):
			node = new AnalogNode(ch, 0, new int[8]);
			treeNode = node.getSdoTreeRoot();
			break;
		case (10):
			node = new InterfaceNode(ch, 0, new int[8]);
			treeNode = node.getSdoTreeRoot();
			break;
		case (12):
			node = new FlowNode(ch, 0, new int[8]);
			treeNode = node.getSdoTreeRoot();
			break;
		case (0):
		case (9):
		case (11):
		case (13):
		case (15):
			node = new Node(ch, 0, 0, new int[8]);
			treeNode = node.getSdoTreeRoot();
			break;
		// Any other type code leaves node unchanged and the group list empty.
		default:
			treeNode = null;
			break;
		}
		combolist(groupComboBox, treeNode);
		groupComboBox.setSelectedIndex(0);
	}

	/**
	 * Replaces the box's items with the tree's direct children; a null tree leaves the box empty.
	 */
	private void combolist(JComboBox box, TreeNode treeNode) {
		box.removeAllItems();
		if (treeNode==null)
			return;
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			box.addItem(treeNode.getChildAt(i));
		}
		
	}

	/**
	 * Returns a new list holding only this frame.
	 */
	public List<MessageEventListener> getMessageEventListeners() {
		List<MessageEventListener> l = new ArrayList<MessageEventListener>();
		l.add(this);
		return l;
	}

	/**
	 * Up to four fields of the selected index map onto the four rows, in field order.
	 */
	protected void indexComboBox_actionPerformed(ActionEvent e) {
		SdoIndex index = (SdoIndex) indexComboBox.getSelectedItem();
		if (index != null) {
			int i;
			// The first getFieldCount rows take the index's fields and are enabled; there are only
			// four rows, so an index is expected to have at most four fields.
			for (i = 0; i < index.getFieldCount(); i++) {
				sdo[i] = index.getField(i);
				fieldLabel[i].setText(sdo[i].getName());
				fieldLabel[i].setEnabled(true);
				fieldToTextField[i].setEnabled(true);
				fieldFromTextField[i].setEnabled(true);
			}
			// Rows after the last field are disabled and their sdo entry set to null, so sendSdo
			// skips them and messageEvent shows nothing in them; for example an index with two
			// fields leaves rows 2 and 3 showing "NA".
			for (; i <= 3; i++) {
				sdo[i] = null;
				fieldLabel[i].setText("NA");
				fieldLabel[i].setEnabled(false);
				fieldToTextField[i].setEnabled(false);
				fieldFromTextField[i].setEnabled(false);
			}
		}
	}

	/**
	 * Clicking Send sends the request built from the current "To" column.
	 */
	protected void sendButton_actionPerformed(ActionEvent e) {
		sendSdo();
	}
}
