/*
 * Holds a long value with min and max bounds and an optional format string, and renders it as a
 * decimal digit string padded to an even length for digit pairs.
 */
package za.co.tellalix.bacs.net.data;

import javax.xml.bind.annotation.XmlElement;

public class BcdData extends Data<Long> {
	@XmlElement(required = true) private int min;
	@XmlElement(required = true) private int max;
	
	public BcdData(Long value, int min, int max, String formatStr){
		super(value);
		this.formatString = formatStr;
		this.min = min;
		this.max = max;
	}
	public BcdData(Long value, int min, int max){
		super(value);
		this.min = min;
		this.max = max;
	}
	
	public BcdData() {
		super();
	}
	
	@Override
	public void sextValue(String str) {
		sextValue(Long.parseLong(str));
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
	public String getBcdStrValue() {
		// Digit pairs need an even length: 12345 becomes "012345", and 7 becomes "07".
		String bcdStr = toString();
		if(bcdStr.length() % 2 != 0)
			bcdStr = "0" + bcdStr; // add 0 padding to the start
		return bcdStr;
	}
	@Override
	public Data<Long> copyOf() {
		String fmRef = this.formatString +"";
		// The value is rebuilt by parsing its text form, so the copy gets a new Long with the same
		// number.
		long value = (long)Long.parseLong(this.gextValue() + "");
		return new BcdData(value, this.getMin(), this.getMax(), fmRef);
	}
	
	@Override
	public void sextValue(Long value) {
		super.sextValue(value);
	}
	@Override
	public String toString() {
		return Long.toString(Long.parseLong(gextValue() + ""));
	}

}
