/*
 * Parses a command frame, given as an int array, into descriptive fields and records its sender
 * and arrival time. Frames shorter than 8 entries are commands: a command byte, nibble fields for
 * loop number, type code and id, and, for 7-entry frames, a BCD serial number. Frames of 8 or more
 * entries are ID-accepted responses that carry a serial and a four-character product code. Getters
 * look fields up by their description strings, so those constants must match the ones used when
 * the fields are added.
 */
package za.co.tellalix.bacs.net.data;

import za.co.tellalix.bacs.net.mlm.NodeType;
import za.co.tellalix.tools.LharLogger;
import za.co.tellalix.tools.LharTime;

/**
 * CDO - Command DataObject, anything that starts with a command byte. 
 */
public class Cdo extends DataObject  {
	private static LharLogger logger = new LharLogger(Cdo.class);

	private static final String commandFieldsDescription = "Command";
	public static final String loopNumberFieldsDescription = "Loop Number";
	public static final String typeCodeFieldsDescription = "Type Code";
	public static final String idFieldsDescription = "ID";
	private static final String productCodeFieldsDescription = "Product Code";
	private static final String serialNumberFieldsDescription = "Serial Number";
	private static final String idToAssignDescription = "Id To Assign";
	
	/**
	 * Arrival time in milliseconds, set when the frame constructor runs; getTimeStr formats it.
	 */
	public long time = 0;
	boolean isReset;
	public boolean isIdExceptedCdoType = false;
	public int fromChannelNumber = -1;
	public int fromTypeCode = -1;
	public int fromId = -1;
	public int fromLoopNumber = -1;	 
	private String mainDescription = "";
	
	private static final String prefixNdo = "Ndo";
	/**
	 * Set only on the ID-accepted path, which is what makes isTcIdSerialSet return true.
	 */
	public String serialNumber = null; // plain Serial Number - BCD formatted
	private boolean isUsbConnection;
	
	public Cdo(boolean isUsbConnection, int fromChannelNumberTemp, int usbOrSerialNumber, int fromLoopNumber, int fromTypeCode, int fromId, int[] x) {
		super(prefixNdo);
		this.mainDescription = prefixNdo;
		this.isUsbConnection = isUsbConnection;
		int cmd = 6;

		// Any exception thrown while parsing, such as an array too short for the indexes read, is
		// caught at the end, and the fields added before it are kept.
		try {
			int cmdLength = x.length;
			// Sender values are stored before addCommandField runs, because it reads fromId for
			// command 0x98.
			this.fromChannelNumber = fromChannelNumberTemp;
			this.fromTypeCode = fromTypeCode;
			this.fromId = fromId;
			this.fromLoopNumber = fromLoopNumber;			
			time = System.currentTimeMillis();
			String tmp;
			if (cmdLength < 8) {
				cmd = x[0];				// byte 0
				addCommandField(cmd);
				 // used byte 1, byte 2, byte3
				addNibblesZeroLnTcIdFields(x);
				
				// Commands 0x02 and 0x8C carry no serial, even in a 7-entry frame.
				if ((cmd != 0x02) && (cmd != 0x8C)) { // not Set state to STOP and not Start Bootloader
					if (cmdLength == 7) {	
						// serial number from bytes 3..6 in BCD format
						tmp = "";
						// Each entry gives two digits, high nibble then low: 0x12, 0x34, 0x56,
						// 0x78 gives "12345678".
						for (int i = 3; i < 7 ; i++) {
							tmp += (x[i] >> 4); 
							tmp += (x[i] & 0x0f);
						}
						this.addSerialField(tmp, 3);
					}
				}
				this.isReset = MMC.isResetSyncCmd(cmd, false);
				
			} else { // 8 data bytes -> ID excepted response
				
				this.description = mainDescription + "-rsp: id " + this.fromId + " accepted by " + NodeType.getTypeCodeString(this.fromTypeCode);
				
				this.isIdExceptedCdoType = true;
				
				// Product Code in Character format, bytes 4,5,6,7
				tmp = "";
				// Each of entries 4 to 7 is taken as one character code.
				for (int i = 4; i < 8 ; i++) {
					tmp += (char) x[i];
				}
				this.addProductCodeField(tmp , 0);
				
				// used byte 0,1,2,3, SerialNumber in BCD format
				tmp = "";
				for (int i = 0; i < 4 ; i++) {
					tmp += (x[i] >> 4); 
					tmp += (x[i] & 0x0F);
				}
				this.addSerialField(tmp, 4);
				this.serialNumber = tmp;
			}
		} catch (Exception e) { int e_o = 5; }
			
		
	}

	public Cdo(String description) {
		super(description);
	}

	private Cdo(){
	}
    
    public void addCommandField(int x0) {
    	// The command occupies offset 0 with size 1 and range 0 to 0xFF, and its readable name is
    	// appended to the description.
    	addField(new IntField(commandFieldsDescription, 0, 1, false, new IntData(x0, 0, 0xff, "")));
		String str = MMC.getMcCommandReadable(x0);
		if (x0 == 0x98)
			str += " " + fromId;
		description  += str;

    }
    
    public void addNibblesZeroLnTcIdFields(int x[]) {
		int x0 = x[0];
		int x1 = x[1];
		// The high nibble of x[2] is the type code, so 0x35 gives 3; the id is taken from
		// MMC.getIdNo on the same entry.
		int x2 = (byte) (x[2] >> 4); // Type Code -> nibble
		int x3 = MMC.getIdNo(x[2]); // the id itself -> nibble
		BitData maskZero = new BitData((byte)4);
		maskZero.sextValue(0x0);
		// A 4-bit zero field is added ahead of loop number, type code and id, which all have size
		// 4 and range 0 to 15.
		BitField zero = new BitField("Zero", 1 , 4, false , maskZero, 0);
    	IntField loopNumber = new IntField(loopNumberFieldsDescription, 1, 4, true, new IntData(x1, 0, 15, ""));
        IntField typeCode = new IntField(typeCodeFieldsDescription, 2, 4, true, new IntData(x2, 0, 15, ""));
        IntField id = new IntField(idFieldsDescription, 3, 4, true, new IntData(x3, 0, 15, ""));
        addField(zero);
    	addField(loopNumber);
    	addField(typeCode);
    	addField(id); 
    	if (x0 == 0x7F) { // Assign ID: byte 3 holds the id to assign
    		IntField idToAssign = new IntField(idToAssignDescription, 4, 4, true, new IntData(x[3], 0, 15, ""));
    		addField(idToAssign);
    	}
    }
    
    private void addSerialField(String tmp, int offset) {

        // The range 0 to 99999999 fits eight BCD digits in 4 bytes. Parsing the digit string drops
        // leading zeros, so "00001234" is stored as 1234.
        BcdData bcdData = new BcdData(0L, 0, 99999999);
		bcdData.sextValue(tmp);
		addField(new BcdField(serialNumberFieldsDescription, offset, 4, false, bcdData));
		
	}
	private void addProductCodeField(String tmp, int offset) {
    	StringData data = new StringData(tmp, 4, 4);
    	data.sextValue(tmp);
    	addField(new StringField (productCodeFieldsDescription, offset, 4, false, data ));
	}

	@Override
	public DataObject copyOf() {
		// The copy carries the description, fields and compareLevel only; time, sender values,
		// serialNumber and the ID-accepted flag keep their defaults.
		Cdo cdo = new Cdo(getDescription());
		cdo.createCopyOfFields(fields);
		cdo.compareLevel = compareLevel;
		return cdo;

	}

    public byte toByteArray(){

		return 0;

    }
    
    public int getCommand() {
    	// Returns -1 when no Command field exists, as in ID-accepted responses.
    	DataField field = fields.getDataFieldByDescription(commandFieldsDescription);
    	if (field != null) {
    		return (Integer) field.getData().gextValue();
    	}
    	return -1;
    }
    
    public int getToId() {
    	DataField field = fields.getDataFieldByDescription(idFieldsDescription);

    	if (field != null) {
    		return (Integer) field.getData().gextValue();
    	}
    	return -1;
    }
    
    public String getToSerialNumber() {
    	// Returns the text "empty" when no serial field was added.
    	BcdField field = (BcdField) fields.getDataFieldByDescription(serialNumberFieldsDescription);

    	if (field != null) {
    		return field.getData().getBcdStrValue();
    	}
    	return "empty";
    }
    
    public boolean isReset() {
    	return this.isReset;
    }
    
    @Override
    public String getDescription() { // overide the description method
		// ID-accepted responses skip the command lookup and report "ID Excepted".
		if (!this.isIdExceptedCdoType) {
		int cmd = getCommand();
		switch(cmd) {
			case 0x1 : return "Set state to RUN";
			case 0x2 : return "Set state to STOP";
			case 0x3 : return "Master stop cancel";
			case 0x4 : return "Master stop, stop sending poll's for 4 frames times. (reloaded on SDO request)";
			case 0x7E :	return "Node don't have ID";
			case 0x7F : return "Assign ID";
			case 0x80 : return "Set state to CONFIG";
			case 0x81 : return "Master resolve, reset network to accept new id";
			case 0x82 : return "Reset Node";
			case 0x8C : return "Reset and Start Bootloader";
			// Named commands are matched first, so 0x7E is never reported as reserved. Only 0,
			// negative values such as the -1 from getCommand, and values above 0xFF reach the
			// severe log.
			default : 	if ((cmd >= 0x05) && (cmd <= 0x7E)) 
							return "reserved";
						if ((cmd >= 0x83) && (cmd <= 0x8B))
							return "reserved";
						if ((cmd >= 0x8d) && (cmd <= 0xFF)) 
							return "reserved";
						String tmp = String.format("Unimplement CDO  for command '%s'", getCommand());
						logger.writeSevere(tmp);
				return tmp;
			}
		}
		return	"ID Excepted";
	}

	void create() {
		
	} 

	public boolean isTcIdSerialSet() {
		if (this.serialNumber != null)
			return true;
		return false;
	}
	
	public String getTimeStr() {
		return LharTime.getTimeFrom(this.time);
	}
		
}
