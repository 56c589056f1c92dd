/*
 * Describes a fourteen-field fan coil PDO: four real values (temperature, change-over, setpoint
 * and a DUMMY slot) followed by ten flag bits. The decoding constructor builds defaults and fills
 * them from a raw int array. createAndOrMapSdoFieldsToPdo instead borrows most fields from SDOs
 * 10, 11 and 13, flags them isMappedToPdo and records those SDOs as mapped. Positions in fields
 * follow fieldIndex order, which pdoDef matches entry for entry. Getters read at ordinal plus one,
 * and only the two fallback getters accept a null value.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

public class FanCoilPdo1 extends Pdo {

    /**
     * Fourteen entries in fieldIndex order. The labels Change Over and Setpoint each appear twice,
     * once at the value slot and again among the bits at offset 6.
     */
    static final PdoDef[] pdoDef = {
        new PdoDef("Temperature", 0, 0, 2),
        new PdoDef("Change Over", 2, 0, 2),
        new PdoDef("Setpoint", 4),
        new PdoDef("Dummy", 5),
        new PdoDef("Sense", 6, 0),
        new PdoDef("Change Over", 6, 1),
        new PdoDef("Setpoint", 6, 2),
        new PdoDef("Control Override", 6, 3),
        new PdoDef("Reheat Off", 6, 4),
        new PdoDef("Fahrenheit", 6, 5),
        new PdoDef("Use Diffuser Data", 6, 6),
        new PdoDef("New Format", 6, 7),
        new PdoDef("No Diffuser", 7, 0),
        new PdoDef("No Master", 7, 1)
    };
    static String pdoName = "Fan Coil Pdo 1";

    /**
     * Creates a network pdo to match sdo register list
     *
     * @param registers list of configured sdo objects
     */
    public FanCoilPdo1(SdoList registers) {
        super(-1, pdoName, registers);
    }

    public FanCoilPdo1(int id, int[] data) throws DataObjectCodingException {
        super(id, pdoName);
        fields.clear();
        // SETPOINT1 is the only one of these four real fields built with 14 as its third argument;
        // the other three use 0.
        addTempratureRealField(fieldIndex.TEMP.ordinal(), 10.0, 0);
        addTempratureRealField(fieldIndex.CO.ordinal(), 10.0, 0);
        addTempratureRealField(fieldIndex.SETPOINT1.ordinal(), 10.0, 14);
        addTempratureRealField(fieldIndex.DUMMY.ordinal(), 10.0, 0);
        addDefaultBitField(fieldIndex.TEMP_ENABLED.ordinal());
        addDefaultBitField(fieldIndex.CO_ENABLED.ordinal());
        addDefaultBitField(fieldIndex.SP1_ENABLED.ordinal());
        addDefaultBitField(fieldIndex.BMS_CMD_ENABLED.ordinal());
        addDefaultBitField(fieldIndex.REHEAT_OFF.ordinal());
        addDefaultBitField(fieldIndex.IS_FAHRENHEIT.ordinal());
        addDefaultBitField(fieldIndex.USE_DIFFUSER_DATA.ordinal());
        addDefaultBitField(fieldIndex.NEW_FORMAT.ordinal());
        addDefaultBitField(fieldIndex.NO_DIFFUSER.ordinal());
        addDefaultBitField(fieldIndex.NO_MASTER.ordinal());

        // Runs after all fourteen defaults exist, so every position in fieldIndex is present to be
        // filled from data.
        fromByteArray(data);
    }

    private FanCoilPdo1() {
        super();
    }

    @Override
    public void createAndOrMapSdoFieldsToPdo(
            SdoList sdos) {

        List fidlds = this.fields;

        // Source SDOs are recorded through addMappedSdoIfNotAllreadyInlist rather than a direct
        // mappedSdos.add, as the other PDOs use.
        addMappedSdoIfNotAllreadyInlist(sdos.getSdoByIndex(10));
        addMappedSdoIfNotAllreadyInlist(sdos.getSdoByIndex(11));
        addMappedSdoIfNotAllreadyInlist(sdos.getSdoByIndex(13));

        // SDOs 10, 11 and 13 are dereferenced without null checks, so all three must be in sdos.
        // SDO 13 also needs at least seven fields, since only the eighth is checked for null.
        DataField temperature = sdos.getSdoByIndex(10).getFieldByIndex(1);
        DataField Co = sdos.getSdoByIndex(10).getFieldByIndex(2);
        DataField setpoint = sdos.getSdoByIndex(11).getFieldByIndex(1);
        DataField InuseMask = sdos.getSdoByIndex(13).getFieldByIndex(1);
        DataField MaskCO = sdos.getSdoByIndex(13).getFieldByIndex(2);
        DataField MaskSP = sdos.getSdoByIndex(13).getFieldByIndex(3);
        DataField MAsKBMSCMD = sdos.getSdoByIndex(13).getFieldByIndex(4);
        DataField MaskReheat = sdos.getSdoByIndex(13).getFieldByIndex(5);
        DataField fahrenheit = sdos.getSdoByIndex(13).getFieldByIndex(6);
        DataField diffOn = sdos.getSdoByIndex(13).getFieldByIndex(7);
        DataField newFormat = sdos.getSdoByIndex(13).getFieldByIndex(8);

        // mark fields as mapped to pdo
        temperature.isMappedToPdo = true;
        Co.isMappedToPdo = true;
        setpoint.isMappedToPdo = true;
        InuseMask.isMappedToPdo = true;
        MaskCO.isMappedToPdo = true;
        MaskSP.isMappedToPdo = true;
        MAsKBMSCMD.isMappedToPdo = true;
        MaskReheat.isMappedToPdo = true;
        fahrenheit.isMappedToPdo = true;
        diffOn.isMappedToPdo = true;
        if (newFormat != null) {
            newFormat.isMappedToPdo = true;
        }

        // Clearing happens only after every lookup and flag above has run, and the list is then
        // rebuilt by position. Each add uses an ordinal equal to the current size. For example,
        // DUMMY's default is appended when exactly three fields are present, so it lands at
        // position 3.
        fidlds.clear();
        fidlds.add(fieldIndex.TEMP.ordinal(), temperature);
        fidlds.add(fieldIndex.CO.ordinal(), Co);
        fidlds.add(fieldIndex.SETPOINT1.ordinal(), setpoint);
        addDefaultRealField(fieldIndex.DUMMY.ordinal());
        fidlds.add(fieldIndex.TEMP_ENABLED.ordinal(), InuseMask);
        fidlds.add(fieldIndex.CO_ENABLED.ordinal(), MaskCO);
        fidlds.add(fieldIndex.SP1_ENABLED.ordinal(), MaskSP);
        fidlds.add(fieldIndex.BMS_CMD_ENABLED.ordinal(), MAsKBMSCMD);
        fidlds.add(fieldIndex.REHEAT_OFF.ordinal(), MaskReheat);
        fidlds.add(fieldIndex.IS_FAHRENHEIT.ordinal(), fahrenheit);
        fidlds.add(fieldIndex.USE_DIFFUSER_DATA.ordinal(), diffOn);
        // When SDO 13 has no eighth field, an unmapped default is placed at NEW_FORMAT.
        if (newFormat != null) {
            fidlds.add(fieldIndex.NEW_FORMAT.ordinal(), newFormat);
        } else {
            addDefaultBitField(fieldIndex.NEW_FORMAT.ordinal());
        }

        // NO_DIFFUSER and NO_MASTER never come from an SDO in this method; they are always fresh
        // unmapped defaults.
        addDefaultBitField(fieldIndex.NO_DIFFUSER.ordinal());
        addDefaultBitField(fieldIndex.NO_MASTER.ordinal());
    }

    @Override
    protected PdoDef[] getDefinitions() {
        return pdoDef;
    }

    enum fieldIndex {

        TEMP,
        CO,
        SETPOINT1,
        DUMMY,
        TEMP_ENABLED,
        CO_ENABLED,
        SP1_ENABLED,
        BMS_CMD_ENABLED,
        REHEAT_OFF,
        IS_FAHRENHEIT,
        USE_DIFFUSER_DATA,
        NEW_FORMAT,
        NO_DIFFUSER,
        NO_MASTER,;
    }

    /**
     * The primitive return types unbox the stored value, so these getters expect a non-null Double
     * or Boolean at their position.
     */
    public double getTemperature() {
        return (Double) getFieldValueAtIndex(fieldIndex.TEMP.ordinal()+1);
    }

    /**
     * Reads the CO field at ordinal 1 plus one.
     */
    public double getChangeOverCold() {
        return (Double) getFieldValueAtIndex(fieldIndex.CO.ordinal()+1);
    }

    public double getSetpoint() {
        return (Double) getFieldValueAtIndex(fieldIndex.SETPOINT1.ordinal()+1);
    }
    public boolean isTemperatureInputInUse() {
        return (Boolean) getFieldValueAtIndex(fieldIndex.TEMP_ENABLED.ordinal()+1);
    }
    public boolean isChangeOverInputInUse() {
        return (Boolean) getFieldValueAtIndex(fieldIndex.CO_ENABLED.ordinal()+1);
    }
    public boolean isSetpointInputInUse() {
        return (Boolean) getFieldValueAtIndex(fieldIndex.SP1_ENABLED.ordinal()+1);
    }    
    /**
     * Reads the BMS_CMD_ENABLED bit.
     */
    public boolean isBackOffBandInUse() {
        return (Boolean) getFieldValueAtIndex(fieldIndex.BMS_CMD_ENABLED.ordinal()+1);
    }  
    public boolean isReHeatOffInUse(){
        return (Boolean) getFieldValueAtIndex(fieldIndex.REHEAT_OFF.ordinal()+1);
    }
    public boolean isFahrenheitOnInUse(){
        return (Boolean) getFieldValueAtIndex(fieldIndex.IS_FAHRENHEIT.ordinal()+1);
    }    
     /**
      * NEW_FORMAT may be an unmapped default when SDO 13 lacks an eighth field, but it is still
      * unboxed here.
      */
     public boolean isNewFormatInUse(){
        return (Boolean) getFieldValueAtIndex(fieldIndex.NEW_FORMAT.ordinal()+1);
    }

    
    public boolean isFallBackNoDiffuser(){
        // Unlike the other getters, this one checks for null and reports false in that case.
        // isFallBackNoMaster below does the same for NO_MASTER.
        Object o=getFieldValueAtIndex(fieldIndex.NO_DIFFUSER.ordinal()+1);
        if(o != null)
        return (Boolean)o;
        return false;
    }
    public boolean isFallBackNoMaster(){
        Object o=getFieldValueAtIndex(fieldIndex.NO_MASTER.ordinal()+1);
        if(o != null)
        return (Boolean)o;
        return false;
    }    
    
    @Override
    public String toFullDetailString() {
        return super.toFullDetailString();
    }
}
