/*
 * Supplies the Glazed Lists table layout for nodes: twelve fixed column titles, and a mapping from
 * a Node and a column index to the value shown in that cell.
 */
package za.co.tellalix.bacs.gui;

import ca.odell.glazedlists.gui.TableFormat;

import za.co.tellalix.bacs.net.Node;

public class DeviceTableFormat implements TableFormat<Node>
{
		private final String[] columnNames = new String[] {"Channel", "Type","ID","HID","Loop","ChLpMap","LonStr","Zone", "Code", "Serial Nr", "Firmw","DeviceName"};
		
		public DeviceTableFormat() {}

		public int getColumnCount()
		{
			return this.columnNames.length;
		}

		public String getColumnName(int column)
		{
			String returnString = this.columnNames[column];

			return returnString;
		}

		public Object getColumnValue(Node baseObject, int column)
		{
			switch (column)
			{
			case 0: // Channel
				// Channel ids are shown 1-based, so channel 0 appears as 1.
				return baseObject.getChannelId()+1;
			case 1: // Type
				return baseObject.getTypeCode();
			case 2: // ID
				return baseObject.getId();
			case 3: // HID
				return baseObject.getHId();
			case 4: // Loop
				return baseObject.getLoopNo();
			case 5: // ChLpMap
				// Shifts the 1-based channel up four bits and ORs in the loop number. For example,
				// channel 0 and loop 3 give (1<<4)|3 = 19.
				int nRet = ((baseObject.getChannelId()+1)<<4| baseObject.getLoopNo());
				return nRet;
			case 6: // LonStr
				return "["+(baseObject.getChannelId()+1)+"] "+baseObject.getLoopNo();
			case 7: // Zone
				int nzone = baseObject.getZone();
				return nzone;
			case 8: // Code
				return baseObject.getProductCode();
			case 9: // Serial Nr
				return baseObject.getSerialNo();
			case 10: // Firmw
				return baseObject.getRevision();
			case 11: // DeviceName
				return baseObject.getAddress();
			}
			
			// Any column index outside 0 to 11 gives null.
			return null;
		}
	};
