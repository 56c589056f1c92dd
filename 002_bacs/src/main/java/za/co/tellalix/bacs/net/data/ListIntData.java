/*
 * Stores an integer index into a list of option strings and can set that index from text by
 * matching an option.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ListIntData extends Data<Integer> {

	@XmlElement (required = true)
	private List<String> options;
	
	//<editor-fold defaultstate="expanded" desc="Constructors">
	
	public ListIntData(int value, List<String> options) {
		super(value);
		this.options = options;
	}
	
	public ListIntData() {
		super();
	}

	//</editor-fold>

	public List<String> getOptions() {
		return options;
	}

	@Override
	public Data<Integer> copyOf() {
		// subList(0, size) returns a view backed by the same list, so the copy shares its options
		// with the original.
		return new ListIntData(gextValue().intValue(), getOptions().subList(0, getOptions().size()));
	}
	
	@Override
	public void sextValue(String stringToSet) {
		
		// Matching ignores case and stops at the first hit, so with options Off and On, "on" sets
		// 1. Text that matches no option leaves the value unchanged.
		for (int i=0; i<getOptions().size();i++) {
			if (options.get(i).equalsIgnoreCase(stringToSet)) {
				setValue(i);
				break;
			}
		}
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
}
