/*
 * Formats doubles and parses formatted text with a DecimalFormat rebuilt on each call from the
 * pattern and the chosen grouping separator.
 */
package za.co.tellalix.bacs.net.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import za.co.tellalix.tools.LharLogger;

public class DecimalFormatDefinition {
    
    private static LharLogger logger = new LharLogger(DecimalFormatDefinition.class);

    public String pattern = "#,###,###,###";
    public char groupSeperator = ',';

    public DecimalFormatDefinition(String pattern, char groupSeperator) {
	this.pattern = pattern;
	this.groupSeperator = groupSeperator;
    }

    public DecimalFormat getDecimalFormatter() {
	// The other symbols, such as the decimal separator, come from the default locale.
	DecimalFormatSymbols sym = new DecimalFormatSymbols();
	sym.setGroupingSeparator(groupSeperator);

	return new DecimalFormat(pattern, sym);
    }
    
    public String getFormattedNumberString(double number){
	return getDecimalFormatter().format(number);
    }
    
    public Number getNumberFromFormattedString(String str) {
	// A failed parse is logged and returns -1, which cannot be told apart from parsed text "-1".
	Number num = Integer.valueOf(-1);
	try {
	    num = getDecimalFormatter().parse(str);
	}
	catch (ParseException x) {
	    logger.writeSevere("getNumberFromFormattedString", x);
	}

	return num;
    }
}
