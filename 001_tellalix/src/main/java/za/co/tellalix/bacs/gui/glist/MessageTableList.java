/*
 * Buffers incoming messages in an event list and shows them in a Swing table through a chain of
 * five filter lists: channel, function code, loop, type code and id. A row appears only if it
 * passes every stage that has had a text field attached with an addFilter method; a stage without
 * one passes everything. messageEvent feeds messages from enabled channels into addRow, which
 * trims and appends under the list's write lock.
 */
package za.co.tellalix.bacs.gui.glist;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;

import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import za.co.tellalix.bacs.Main;
import za.co.tellalix.bacs.net.BacsMessage;
import za.co.tellalix.bacs.net.Channel;
import za.co.tellalix.bacs.net.MasterController;
import za.co.tellalix.bacs.net.MicroMessage;
import za.co.tellalix.bacs.net.event.MessageEvent;
import za.co.tellalix.bacs.net.event.MessageEventListener;

public class MessageTableList implements MessageEventListener {

	private EventList<BacsMessage> msgs = new BasicEventList<BacsMessage>();
	private EventTableModel<BacsMessage> msgTableModel;
	
	/**
	 * Each filter list wraps the one before it. The table model is built on the last one, so it
	 * sees only messages that pass all five stages.
	 */
	private FilterList<BacsMessage> filteredMsgsCh = new FilterList<BacsMessage>(msgs);
	private FilterList<BacsMessage> filteredMsgsFC = new FilterList<BacsMessage>(filteredMsgsCh);
	private FilterList<BacsMessage> filteredMsgsLoop = new FilterList<BacsMessage>(filteredMsgsFC);
	private FilterList<BacsMessage> filteredMsgsTC = new FilterList<BacsMessage>(filteredMsgsLoop);
	private FilterList<BacsMessage> filteredMsgsID = new FilterList<BacsMessage>(filteredMsgsTC);
	
	private class MsgTableFormat implements TableFormat<BacsMessage> {
		private final String[] COLUMN_NAMES = {"CH", "FC", "Loop", "TC", "ID", "Len", "Data", "CRC", "Message", "Time"};
		
		

		@Override
		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		@Override
		public Object getColumnValue(BacsMessage bm, int column) {
			// Only micro messages have per-column values; any other message shows the same text in
			// every column.
			if (bm.isType_MM()) {
				MicroMessage m = (MicroMessage) bm;
				switch (column) {
					// The channel is stored zero-based but shown plus one, the same shift
					// ChannelFilterator uses, so the channel filter matches the number the user
					// sees.
					case 0: return m.getChannel() + 1;
					case 1: return m.functionCode;
					case 2: return m.loopNo;
					case 3: return m.typeCode;
					case 4: return m.id;
					case 5: return m.dataLen;
					case 6: return m.msg[4];
					case 7: return m.msg[5];
					case 8: return m.deCode();
					case 9: return m.getTimestamp();
					default: throw new IllegalArgumentException();
				}
			} else if (bm.isType_RT()){
				return new String("routing table");
			} else return new String("invalid bacsmessage");
		}
		
	}
	
	public MessageTableList() {
		msgTableModel = new EventTableModel<BacsMessage>(filteredMsgsID, new MsgTableFormat());
	}

	public void addFilterCh(JTextField f) {
		filteredMsgsCh.setMatcherEditor(new MessageMatcherEditor(f, new ChannelFilterator()));
	}
	
	public void addFilterFC(JTextField f) {
		filteredMsgsFC.setMatcherEditor(new MessageMatcherEditor(f, new FunctionCodeFilterator()));
	}
	
	public void addFilterLoop(JTextField f) {
		filteredMsgsLoop.setMatcherEditor(new MessageMatcherEditor(f, new LoopNoFilterator()));
	}
	
	public void addFilterTC(JTextField f) {
		filteredMsgsTC.setMatcherEditor(new MessageMatcherEditor(f, new TypeCodeFilterator()));
	}
	
	public void addFilterID(JTextField f) {
		filteredMsgsID.setMatcherEditor(new MessageMatcherEditor(f, new IdFilterator()));
	}
	
	public void addRow(BacsMessage m) {
		// Holding the write lock across both the trim and the add keeps other users of the lock
		// from seeing the list between the two steps.
		msgs.getReadWriteLock().writeLock().lock();
		try {
			// drop the oldest messages once the buffer grows too large
			if (msgs.size() > 5000) {
				// With more than 5000 messages the oldest 1000 go before the add, so a list of
				// 5001 becomes 4001 and then 4002 after the add.
				for (int i = 0; i < 1000; i++) {
					msgs.remove(0);
				}
			}
			msgs.add(m);
		} finally {
			msgs.getReadWriteLock().writeLock().unlock();
		}
	}
	
	/**
	 * Sets each column's preferred width to the wider of its header plus four spaces and a sample
	 * value, plus a 5 pixel margin. Every column except column 8 is also capped at that width.
	 * Columns from 9 up are sized by their header alone.
	 */
	public void setColomWiths(JTable table) {
		FontMetrics metrics = table.getFontMetrics(table.getFont());
		int margin = 5;
		for (int i = 0; i < table.getColumnCount(); i++) {
			String colomName = table.getColumnName(i);
			int nameWith = metrics.stringWidth(colomName + "    ");
			int valueWith;
			switch (i) {
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4: 
				case 5: valueWith = metrics.stringWidth("100");break;
				case 6: valueWith = metrics.stringWidth("10000000000000000");break;
				case 7: valueWith = metrics.stringWidth("10000");break;
				case 8: valueWith = metrics.stringWidth("1000");break;
				default: valueWith = 0; 
			}
			table.getColumnModel().getColumn(i).setPreferredWidth(Math.max(nameWith, valueWith)+margin);
			if (i != 8) /* message column may grow */
			table.getColumnModel().getColumn(i).setMaxWidth(Math.max(nameWith, valueWith)+margin);
		}
	}
	
	public TableModel getTableModel() {
		return msgTableModel;
	}
	
	public void clearBuffer() {
		msgs.getReadWriteLock().writeLock().lock();
		try {
			msgs.clear();
		} finally {
			msgs.getReadWriteLock().writeLock().unlock();
		}
	}

	@Override
	public void messageEvent(MessageEvent e) {
		BacsMessage msg = e.getMessage();
		// A message is dropped unless a current master controller exists and its channel for the
		// message exists and is enabled.
		MasterController mc = Main.getNetworkModel().getCurrentMasterController();
		if (mc != null) {
			Channel ch = mc.getChannel(msg.getChannel());
			if (ch != null) {
				if (ch.isEnabled()) {
					addRow(msg);
				}
			}
		}
	}
}
