/*
 * Base for process data objects: each subclass supplies a table of field definitions and builds
 * its fields through the add helpers here. Each helper looks up the definition at a position and
 * inserts a matching field at that same position. Decoding goes through fromByteArray, which first
 * requires at least one field. Sdos whose fields a subclass reuses are tracked in mappedSdos.
 */
package za.co.tellalix.bacs.net.data;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlTransient;

public abstract class Pdo extends DataObject {

	/**
	 * Loop number given to the constructor; subclasses pass -1 when built from an SdoList.
	 */
	protected int loopNo = -1;	
	public static final int NoIndex = -1;
	
	/**
	 * Excluded from JAXB XML binding.
	 */
	@XmlTransient
	public ArrayList<Sdo> mappedSdos = new ArrayList<Sdo>();
	
	private static final String prefixPdo = "Pdo";
	
	public Pdo(int loopNo, String description) {
		// The description is prefixed, so "Occupancy Pdo 3" becomes "Pdo-rsp: Occupancy Pdo 3".
		super(prefixPdo + "-rsp: " + description);
		this.loopNo = loopNo;
	}

	public Pdo() {
	}
	
	public Pdo(int loopNo, String description, SdoList mappedsdos) {
		this(loopNo,description);
		// This runs inside the constructor, before the subclass's instance field initialisers, so
		// the mapping can rely only on static data such as the definition table.
		createAndOrMapSdoFieldsToPdo(mappedsdos);
	}

	protected abstract PdoDef [] getDefinitions();
	
	/**
	 * The helpers below insert at position index, so subclasses call them in ascending index order
	 * on an empty field list to keep each field at its definition's position.
	 */
	protected void addDefaultIntFieldPerc(int index) {		
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new IntField(pdoDef.getName(),
								pdoDef.getOffset(),
								pdoDef.getSize(),
								true,//editable  
								new IntData(0,0,100,"%"))
				);
	}
	
	protected void addDefaultIntFieldNegativePercAlso(int index) {		
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new IntField(pdoDef.getName(),
								pdoDef.getOffset(),
								pdoDef.getSize(),
								true,//editable  
								new IntData(0,-100,100,"%"))
				);
	}
	
	protected void addDefaultIntFieldWithNegativeMin(int index) {
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new IntField(pdoDef.getName(),
								pdoDef.getOffset(),
								pdoDef.getSize(),
								true,//editable  
								new IntData(0,-120,20,"dB"))
				);
	}
	
	protected void addDefaultBcdField(int index) {
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new BcdField(pdoDef.getName(),
								pdoDef.getOffset(),
								pdoDef.getSize(),
								true,//editable  
								new BcdData(0L,0,10,"##.##"))
			);
	}
	
	/**
	 * The overloads chain down to the last one, so this call ends with an initial value of 10, no
	 * scale types, and RealData arguments 0, -50, 50, 0.1 and "P".
	 */
	protected void addDefaultRealField (int index) {
		addDefaultRealField(index, null,null);
	}
	
	protected void addDefaultRealField (int index, String scaleType, String unitScaleSubType) {
		addDefaultRealField(index, 10, scaleType, unitScaleSubType);
	}
	
	protected void addDefaultRealField (int index, double value) {
		addDefaultRealField(index, value, null,null);
	}
	
	protected void addDefaultRealField (int index, double initValue, String scaleType, String unitScaleSubType) {
		addDefaultRealField(index, initValue, scaleType, unitScaleSubType,0,-50,50,0.1,"P");
	}
	
	protected void addDefaultRealField(int index, double newValue, String scaleType, String unitScaleSubType, double value, double min, double max, double res, String unit) {		
		PdoDef pdoDef = getDefinitions()[index];
		// The scale types are set on the RealData as well as passed to the RealField.
		RealData realData = new RealData(value,min,max,res,unit);
		realData.unitScaleType = scaleType;
		realData.unitScaleSubType = unitScaleSubType;
		fields.add(index,new RealField(pdoDef.getName(),
								pdoDef.getOffset(),
								pdoDef.getSize(),
								true,//editable  
								newValue,
								0,
								scaleType,
								unitScaleSubType,
								realData));
	}
	
	protected void addBitField(int index, boolean editable, BitData data) {
		PdoDef pdoDef = getDefinitions()[index];
		BitField bitfield = new BitField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					editable,//editable
					data,
					pdoDef.getBitoffset());
		fields.add(index,bitfield);
	}
	
	protected void addLookUpField(int index, boolean editable, BitData data, int[] lookup) {
		PdoDef pdoDef = getDefinitions()[index];
		LookupBitField bitfield = new LookupBitField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					editable,//editable
					data,
					pdoDef.getBitoffset(),
					lookup);
		fields.add(index,bitfield);
	}

	protected void addTempratureRealField(int index, double temperture, int dp) {
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new RealField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					true,//editable 
					temperture, 
					dp, 
					"Temperature",
					"Normal",
					new RealData(0,0,50,0.1,"C")));
	}

	protected void addVoltageRealField(int index, double voltage, int dp) {
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new RealField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					true,//editable
					voltage, 
					dp, 
					"Voltage",
					"Normal",
					new RealData(0,-120,20,0.1,"V")));
		
	}
	
	protected void addPressureRealField(int index) {
		PdoDef pdoDef = getDefinitions()[index];
		fields.add(index,new RealField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					true,//editable
					10, 
					0, 
					null,
					null,
					new RealData(0,-50,50,0.1,"P")));
	}
	
	protected BitField createDefaultBitField(int index) {
		PdoDef pdoDef = getDefinitions()[index];
		try {
			BitField field = new BitField(pdoDef.getName(),
					pdoDef.getOffset(),
					pdoDef.getSize(),
					true,//editable
					false,
					pdoDef.getBitoffset());
			return field;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected void addDefaultBitField(int index) {
		BitField bitField = createDefaultBitField(index);
		
		fields.add(index, bitField);	
	}
	

	@Override
	public final DataObject copyOf() {
		// Final, so no subclass can supply a copy.
		throw new IllegalStateException("Not implemented for Pdo");		
	}

	public abstract void createAndOrMapSdoFieldsToPdo(SdoList mappedSdos);
	
	@Override
	public boolean fromByteArray(int[] data) throws DataObjectCodingException {
		// A Pdo with no fields cannot be decoded, so this fails before the base decoder is called.
		if(getFieldCount() == 0) {
			throw new IllegalStateException("No fields in Pdo [" + getDescription() + "]");
		}
		if(super.fromByteArray(data)){
			return true;
		}
		return false;
	}

	public synchronized int getLoopNo() {
		return loopNo;
	}
	
	@Override
	public void copyFieldValues(DataObject fromDataObject) {
		// After the base copy, the source object is given this Pdo's own mappedSdos list, the same
		// list object. A source that is not a Pdo throws ClassCastException here.
		super.copyFieldValues(fromDataObject);
		((Pdo)fromDataObject).mappedSdos  = this.mappedSdos;
	}

	public void addMappedSdoIfNotAllreadyInlist(Sdo mappedSdo) {
		// contains compares with equals, so an Sdo equal to one already present is not added
		// again.
		if(!mappedSdos.contains(mappedSdo)) {
			mappedSdos.add(mappedSdo);
		}
	}
}
