/*
 * Holds a versioned set of node type definitions and data conversions, which LharXmlSerializer
 * saves to and loads from XML through JAXB. Load failures are printed and return null, so callers
 * must check the result.
 */
package za.co.tellalix.bacs.net.data;

import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharXmlSerializer;

@XmlRootElement
public class MlmDataDescription {

	private LharLogger logger = new LharLogger(MlmDataDescription.class);
	/**
	 * Stays -1 until loaded; it holds the version times 100.
	 */
	public int version = -1;
	public DataObjectList nodeTypeDefList = new DataObjectList();
	public DataConversions dataConversions;

	public MlmDataDescription(){
	}
	
	public void save(String fileName) {
		LharXmlSerializer.save(fileName, this);
	}
	
	public static MlmDataDescription load(String filename) {
		MlmDataDescription mdd = null;
		try {
			mdd = (MlmDataDescription)LharXmlSerializer.load(filename, MlmDataDescription.class);
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
		}
		return mdd;
	}

	public static MlmDataDescription load(URL url) {
		MlmDataDescription mdd = null;
		try {
			mdd = (MlmDataDescription)LharXmlSerializer.load(url, MlmDataDescription.class);
		} catch (JAXBException | IOException e) {
			e.printStackTrace();
		}
		return mdd;
	}

	
	/**
	 * Left-pads to eight hex digits: 31 gives "0000001f".
	 */
	public static String gextVersionAsHexStr (int version) {
		String vs = Integer.toHexString(version);
		return ("00000000" + vs).substring(vs.length());
	}

	/**
	 * Any fractional part marks a custom version: 2.5 is custom, 3.0 is not.
	 */
	public static boolean isCustomVersion(double systemVersion) {
		if (systemVersion % 1 == 0) {
			return false;
		}
		return true;
	}	
	public boolean isCustomVersion() {
	    return isCustomVersion(gextScaledVersion());
	}

	/**
	 * Divides by 100 in float: version 250 gives 2.5.
	 */
	public  double gextScaledVersion () {
		return ((float)version )/ 100f;
	}	
	
}
