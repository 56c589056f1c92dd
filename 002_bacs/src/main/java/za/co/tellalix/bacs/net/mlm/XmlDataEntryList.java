/*
 * Serves as a JAXB root element holding a list of XmlDataEntry objects.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharXmlSerializer;

@XmlRootElement
public class XmlDataEntryList
{
	public ArrayList<XmlDataEntry> dataEntries = new ArrayList<XmlDataEntry>();
	
	/**
	 * Copies through LharXmlSerializer.cloneUsingMemory; on failure it prints the stack trace and
	 * returns null, so callers must check for null.
	 */
	public XmlDataEntryList clone()
	{
		try
		{
			return (XmlDataEntryList)LharXmlSerializer.cloneUsingMemory(XmlDataEntryList.class, this);
		}
		catch (JAXBException | IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

}
