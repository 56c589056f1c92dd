/*
 * Holds an integer value with a unit and required min and max bounds, serialised as JAXB elements.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

public class IntData extends UnitData<Integer> {
	
	@XmlElement (required = true)
	private int min;
	
	@XmlElement (required = true)
	private int max; 
	
	
	//<editor-fold defaultstate="collapsed" desc="Constructors">
	
	public static IntData createPercentage(){
		
		// A percentage with value 0, range 0 to 100 and unit "%".
		return new IntData(0, 0, 100, "%");
	}

	public IntData(int value, int min, int max, String unit) {
		super(value, unit);
		this.min = min;
		this.max = max;
	}
	
	public IntData() {
		
	}

	//</editor-fold>

	@Override
	public void sextValue(String text) {
		// Integer.parseInt throws NumberFormatException on text that is not a number, and the
		// value is left unchanged.
		setValue(Integer.parseInt(text));
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
	
	@Override
	public Data<Integer> copyOf() {
		return new IntData(gextValue().intValue(), getMin(), getMax(), gextUnit());
	}

	

}
