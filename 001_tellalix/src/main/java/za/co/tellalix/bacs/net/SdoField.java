/*
 * Describes one typed value inside an SDO index and converts it between display text and the int
 * arrays sent on the wire, one int per byte. A subclass supplies getValue, and toString renders
 * that value according to its DataTyps entry. encodeValue(String) first parses text into an object
 * through valueAsObject and the overridable convert hook, then packs that object into an array
 * whose length is fixed by the type or taken from dataLen. Two-byte integer layouts are handed to
 * MicroMessage, and each of the three switches throws IllegalStateException for a type it has no
 * case for.
 */
package za.co.tellalix.bacs.net;

import java.awt.Point;

public abstract class SdoField {
	
    /**
     * Index 0 holds a placeholder so that day numbers 1 to 7 map straight onto Mon to Sun;
     * toString and the Day encoder both use this table.
     */
    public static final String[] DAYS = {"0", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Neck size labels by code: code 3 shows as "250", and encoding "250" looks it up here to give
     * 3.
     */
    public static final String[] NECKSIZE = {"0", "150", "200", "250", "300", "350"};

    public static enum DataTyps {
		Byte,
        ByteDec,
        
        SByte,
        
		Int,
		SInt,
		
		// Have to be Tenths
		Double,
		Double8bit,
        DoubleS8bit10,
        Double8bit10,
		
		// BCD encoded
		BCD,
		Time,
		
		// Represented as is
		Day,
		String,
		
		Point,
		
		// Bit Flags
		Bit8,
		Bit16,
		Bit16r,

		SetPoint,
		NeckSize,
		Version,
	}

	private DataTyps dataType;
	/**
	 * Byte count for BCD, String and Version fields, which size their arrays from it; the other
	 * types use fixed widths, and the two-argument constructor sets it to 1.
	 */
	private int dataLen;
	private String name;
	
	public SdoField(DataTyps dataType, int dataLen, String name) {
		super();
		this.dataType = dataType;
		this.dataLen = dataLen;
		this.name = name;
	}

    public SdoField(DataTyps dataType, String name) {
        this(dataType, 1, name);
    }
    
    /**
     * Base fields report 0, which SdoIndex.isBits takes to mean the index holds no bit fields.
     */
    public int getBitCount(){
    	return 0;
    }
	
	public String getName() {
		return name;
	}
	
	public int getDataLen() {
		return dataLen;
	}

	public DataTyps getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		// The value's runtime class must match the data type (Integer, Double, String or Point),
		// or the casts below throw ClassCastException.
		Object value = getValue();
		String ret = "";
		
		switch(dataType){
		    case Byte:
                int byteValue = ((Integer) value).intValue();
                ret += byteValue;
                break;
            case ByteDec:
                int intValue = ((Integer) value).intValue();
                ret = Integer.toHexString(intValue);
                break;
			case Int:
			case SInt:
                intValue = ((Integer) value).intValue();
                ret += intValue;
                break;
			case Double:
			case Double8bit:
            case DoubleS8bit10:
            case Double8bit10:
			case SetPoint:
                double doubleValue = ((Double) value).doubleValue();
                ret += doubleValue;
                break;
			case BCD:
			case Time:
			case String:
			case Version:
				ret = (String) value;
				break;
			case Day:
				int dayIndex = ((Integer) value).intValue();
				if ((dayIndex < 0))
					dayIndex = 0;
				if ((dayIndex > 7))
					dayIndex = 0;
                ret = DAYS[dayIndex];
				break;
			case Point:
				Point p = (Point) value;
				ret = "["+p.x+","+p.y+"]";
				break;
				
			case NeckSize:
                int neckIndex = ((Integer) value).intValue();
                if (neckIndex < NECKSIZE.length) {
                	ret = NECKSIZE[neckIndex];
                } else {
                	ret = "0";
                }
				break;
				
			default:
				throw new IllegalStateException("Data Type \"" + dataType + "\" not implemented.");
		}
		
		return ret;
	}
	
	public abstract Object getValue();
	
	/**
	 * Hook applied to every parsed value at the end of valueAsObject; the base version returns it
	 * unchanged.
	 */
	public Object convert(Object value) {
		return value;
	}

    /**
     * Parses text into the object encodeValue expects: an Integer via Integer.decode (so "0x1F"
     * and "#1F" are accepted), a Double, or a String cut to the field's capacity. Day yields null
     * because its encoder reads the raw text itself.
     */
    private Object valueAsObject(String s) {
        Object value = null;
        
        switch (dataType) {
            case Bit8:
            case Bit16:
            case Bit16r:
            case Byte:
            case Int:
            case SInt:
                value = Integer.decode(s);
                break;
            case ByteDec:
            	value = s;
            	break;
            case Double:
            case Double8bit:
                // Plain Double types are entered in whole tenths: "25" becomes 2.5, which the
                // encoder multiplies back to 25.
                value = Double.parseDouble(s)/10.0;
                break;
            case DoubleS8bit10:
            case Double8bit10:
            case SetPoint:
                value = Double.parseDouble(s);
                break;
            case BCD:
                // Two hex digits per byte, so a two-byte BCD keeps at most four characters.
                if (s.length() > (dataLen * 2)) {
                    value = s.substring(0, (dataLen * 2));
                } else {
                    value = s;
                }
                break;
            case Time:
                value = s;
                break;
            case Day:
                break;
            case String:
                if (s.length() > (dataLen)) {
                    value = s.substring(0, (dataLen));
                } else {
                    value = s;
                }
                break;
            case NeckSize:
                value = Integer.decode(s);
                break;
            case Version:
                if (s.length() > (dataLen * 2 + 1)) {
                    value = s.substring(0, (dataLen));
                } else {
                    value = s;
                }
                break;
            default:
                throw new IllegalStateException("Data Type \"" + dataType
                        + "\" not implemented.");
        }
        
        return convert(value);
    }

	public int[] encodeValue() {
		// A missing value is encoded from an empty string; otherwise the value's own text goes
		// through the same parsing as user input.
		if(getValue() == null) {
			return encodeValue("");
		} else {
			return encodeValue(getValue().toString());
		}
	}
	
    
	public int[] encodeValue(String valueString) {
		Object value = valueAsObject(valueString);
		int[] data;
		
		switch (dataType) {
			case Bit8:
			case Byte:
				data = new int[1];
				data[0] = ((Integer) value).intValue();
				break;
            case ByteDec:
            	String s = ((String) value);
                data = new int[1];
                int nval = 0;
                // One or two hex digits are read, so "42" gives 0x42 (66); any other length leaves
                // 0. The result is then clamped to the range 0 to 0x99.
                if (s.length()==2)         
                    nval = Integer.parseInt(s.substring(0,2), 16);
                else if (s.length()==1) 
                    nval = Integer.parseInt(s.substring(0,1), 16);
                
                if (nval < 0) 
                    nval = 0;
                if (nval > 0x99) 
                    nval = 0x99;
                data[0] = nval;
                break;
			case Int:
			case SInt:
			case Bit16:
				int intValue = ((Integer) value).intValue();
				data = new int[2];
				MicroMessage.intToBytes(data, 0, intValue);
                break;
			case Double:
                double doubleValue = ((Double) value).doubleValue();
                intValue = (int) (doubleValue * 10);
				data = new int[2];
                MicroMessage.intToBytes(data, 0, intValue);
				break;
            case Double8bit:
            case Double8bit10:
                doubleValue = ((Double) value).doubleValue();
                intValue = (int) (doubleValue * 10);
                data = new int[1];
                data[0] = intValue;
                break;
            case DoubleS8bit10:
                doubleValue = ((Double) value).doubleValue();
                intValue = (int) (doubleValue * 10);
                data = new int[1];
                data[0] = intValue;
                break;
			case BCD:
				data = new int[dataLen];
				s = ((String) value);
				for (int i = 0; i < dataLen; i++) {
                    // Needs at least 2*dataLen characters, or substring throws; "1234" with
                    // dataLen 2 gives {0x12, 0x34}.
                    data[i] = Integer.parseInt(s.substring(i*2, i*2+2), 16);
                }
				break;
			case Time:
                s =  ((String) value);
				data = new int[2];
                // Reads characters 0-1 and 3-4 as hex and skips the separator at 2, so "12:30"
                // gives {0x12, 0x30}.
                data[0] = Integer.parseInt(s.substring(0, 2), 16);
                data[1] = Integer.parseInt(s.substring(3, 5), 16);
				break;
			case Day:
				data = new int[1];
				// A leading digit is taken as the day number; otherwise the trimmed name is
				// matched case-insensitively, so "tue" gives 2.
				if (Character.isDigit(valueString.charAt(0)))
				{
					data[0] = Integer.parseInt(valueString.substring(0,1));
				} else {
					int i;
					for (i=0;i<DAYS.length;i++) {
						if (DAYS[i].compareToIgnoreCase(valueString.trim())==0) {
							break;
						}
					}
					data[0] = i;
				}
				break;
			case String:
            	data = new int[dataLen];
                s =  ((String) value);
				for (int i = 0; i < dataLen; i++) {
					if(i < s.length()) {
						// Each character is cast to byte, and positions past the text are
						// zero-filled: "AB" with dataLen 4 gives {65, 66, 0, 0}.
						data[i] = (byte) s.charAt(i);
					} else {
						data[i] = 0;
					}
				}
				break;
			case Bit16r:
				intValue = ((Integer) value).intValue();
				data = new int[2];
                MicroMessage.intToBytesR(data, 0, intValue);
                break;
			case SetPoint:
				// Set points are sent as tenths above 14.0, and lower values are raised to 14.0
				// first: 16.5 gives 25, and 10 gives 0.
				if(((Double) value).doubleValue() < 14.0) {
					value = 14.0;
				}
				doubleValue = ((Double) value).doubleValue();
				doubleValue -= 14.0;
				doubleValue *= 10.0;
				intValue = (int) doubleValue;
				data = new int[1];
				data[0] = intValue;
				break;
			case NeckSize:
				data = new int[1];
				// Three-character input is treated as a size label and looked up in NECKSIZE
				// ("250" gives 3); any other input is taken as the code itself.
				if (valueString.length() == 3) {
					int i;
					for (i = 0; i < NECKSIZE.length; i++) {
						if (NECKSIZE[i].compareToIgnoreCase(valueString.trim()) == 0) {
							break;
						}
					}
					data[0] = i;
				} else {
					data[0] = ((Integer) value).intValue();
				}

				break;
			case Version: {
					data = new int[dataLen];
					s = ((String) value);
					int i = 0;
					// each byte is two hex digits followed by a separator
					for (int d = 0; i < dataLen; i++ , d+=3) {
						if (d+1 < s.length()) {
							data[i] = Integer.parseInt(s.substring(d, d+2), 16);
						}
					}
				}
				break;

			default:
				throw new IllegalStateException("Data Type \"" + dataType + "\" not implemented.");
		}
		
		return data;
	}

}
