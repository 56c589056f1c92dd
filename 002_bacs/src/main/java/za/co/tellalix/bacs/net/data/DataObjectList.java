package za.co.tellalix.bacs.net.data;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharXmlSerializer;

/**
 * List of all the bacs Data objects, as currently defined.
 */
@XmlRootElement
public class DataObjectList implements Iterable<NodeTypeDef> {

    /**
     * One nodetype element per node type definition in the xml.
     */
    @XmlElement(required = true)
    private ArrayList<NodeTypeDef> nodetype = new ArrayList<NodeTypeDef>();

    public int size() {

	return nodetype.size();
    }

    public NodeTypeDef get(int i) {

	return nodetype.get(i);
    }

    /**
     * Linear search; first match wins, null when absent.
     */
    public NodeTypeDef getFromNodeType(int nodeType) {

	for (NodeTypeDef node : nodetype) {
	    if (node.getTypeCode() == nodeType) {
		return node;
	    }
	}

	return null;
    }

    public boolean add(NodeTypeDef n) {

	return nodetype.add(n);
    }

    @Override
    public Iterator<NodeTypeDef> iterator() {

	return nodetype.iterator();
    }

    /**
     * Load data object list from xml resource.
     *
     * @param xmlResource URL
     * @return Data object list
     */
    public static DataObjectList load(URL xmlResource) {

	// JAXB and IO failures are printed and null is returned, so callers must check for null.
	try {
	    return LharXmlSerializer.load(xmlResource, DataObjectList.class);
	}
	catch (JAXBException | IOException e) {
	    e.printStackTrace();
	}
	return null;

    }

    /**
     * Load data object list from xml filepath.
     *
     * @param xmlFilePath String
     * @return Data object list
     */
    public static DataObjectList load(String xmlFilePath) {

	// Same failure handling as the URL variant: null on error.
	try {
	    return LharXmlSerializer.load(xmlFilePath, DataObjectList.class);
	}
	catch (JAXBException | IOException e) {
	    e.printStackTrace();
	}
	return null;

    }

}
