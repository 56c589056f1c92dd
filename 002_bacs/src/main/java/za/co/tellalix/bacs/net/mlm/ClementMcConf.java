/*
 * XML root object holding a vector of nodes; clone deep-copies it through an in-memory XML round
 * trip and returns null if that fails.
 */
package za.co.tellalix.bacs.net.mlm;

import java.io.IOException;
import java.util.Vector;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharXmlSerializer;

@XmlRootElement
public class ClementMcConf {
    public Vector<Node> nodes;

    public ClementMcConf() {

    }

    public ClementMcConf clone(String key) {
        try {
            return (ClementMcConf) LharXmlSerializer.cloneUsingMemory(ClementMcConf.class, this);
        } catch (JAXBException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
