/*
 * Base holder for one typed value plus a format string, bound to XML through JAXB; the listed
 * subclasses supply text parsing and copying.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({BcdData.class, BitData.class, ListIntData.class, StringData.class, TimeData.class, IntData.class, RealData.class, RawData.class, LharByteArray.class})
public abstract class Data <T>{
	@XmlElement(required = true) protected String formatString;
	@XmlElement(required = true) protected T value;
	
	public Data() {
		
	}	
	public Data(T value) {
		this.value = value;
	}

	public T gextValue() {
		return value;
	}

	public T gextValue(boolean commsValue) {
		return value;
	}
	
	
	protected void sextValue(T value) {
		this.value = value;
	}
	
	public void updateValue(Data<T> updateWith) {
		// Reads the value through updateWith.copyOf() and gextValue(false); in this base class the
		// flag is ignored and the value is returned as is.
		value = updateWith.copyOf().gextValue(false);
	}

	public abstract void sextValue(String value);
	public abstract Data<T> copyOf();
	
	@Override
	public String toString(){
		return value.toString();
	}
	
	public String getFormatString(){
		return formatString;
	}
}
