package za.co.tellalix.bacs.net.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class LharFormatterTestApp {

	public static void main(String[] args) {

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();

		symbols.setGroupingSeparator(':');
		// Pattern "##,##" groups digits in twos, so 1212.0 prints as "12:12" with no decimals.
		DecimalFormat formatter = new DecimalFormat("##,##", symbols);

		System.out.println(formatter.format(1212.0));

	}
}
