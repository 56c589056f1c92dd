/*
 * Flat public fields, one per export column; the ints are 0 and the strings null until set.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * One row of the XML data export: a data field of an SDO of a node, with its value as text.
 */
public class XmlDataEntry
{
	public String nodeSerial;
	public int channelNumber;
	public int nodeTypeCode;
	public int nodeId;
	public int hostId;
	public int sdoIndex;
	public String sdoDescription;
	public int dataIndex;
	public String dataDescription;
	public String dataValue;
}
