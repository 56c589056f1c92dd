/*
 * Describes a seventeen-field diffuser status PDO and builds its field list in one of two ways:
 * from defaults that are then decoded from a raw int array, or by reusing DataField objects from a
 * configured SdoList. Both build sequences fill the shared fields list strictly in fieldIndex
 * order, so the enum, the pdoDef table returned by getDefinitions and each sequence must keep the
 * same order. When status SDO 35 is present, its fields are shared with this PDO, flagged
 * isMappedToPdo, and the SDO is recorded in mappedSdos. Accessors read values back by enum ordinal
 * plus one.
 */
package za.co.tellalix.bacs.net.data;

public class DiffuserControllerPdo3 extends Pdo {

    /**
     * Holds seventeen entries, one for each fieldIndex constant and in the same order.
     */
    static final PdoDef[] pdoDef = {
        new PdoDef("Occupancy Count", 0, 0, 2),
        new PdoDef("BMS_OCCX", 2, 0),
        new PdoDef("BMS_OCCY", 2, 1),
        new PdoDef("BMS_OCC", 2, 2),
        new PdoDef("BMS_DIS", 2, 3),
        new PdoDef("BMS_PRE", 2, 4),
        new PdoDef("BMS_POST", 2, 5),
        new PdoDef("BMS_AH", 2, 6),
        new PdoDef("OCC_PRESENT", 2, 7),
        new PdoDef("Pressure", 3, 0, 2),
        new PdoDef("IntelHeatState", 5, 0, 1),
        new PdoDef("Pressure Present Sdo", 6, 0),
        new PdoDef("Pressure Distribute", 6, 1),
        new PdoDef("Flow Min Control", 6, 2),
        new PdoDef("Flow Max Control", 6, 3),
        new PdoDef("Presure Present I2C", 6, 4),
        new PdoDef("Heater Off", 6, 5)};
    static String pdoName = "Diffuser Status Pdo 3";

    /**
     * Creates a network pdo to match sdo register list
     *
     * @param registers list of configured sdo objects
     */
    public DiffuserControllerPdo3(SdoList registers) {
        super(-1, pdoName, registers);
    }

    public DiffuserControllerPdo3(int id, int[] data) throws DataObjectCodingException {
        super(id, pdoName);
        // Empties whatever the superclass constructor left in fields, so the defaults below land
        // at positions 0 to 16, matching fieldIndex.
        fields.clear();
        addDefaultIntFieldPerc(fieldIndex.OCCUPANCY_COUNT.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
        addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
        addDefaultBitField(fieldIndex.BMS_PRE.ordinal());
        addDefaultBitField(fieldIndex.BMS_POST.ordinal());
        addDefaultBitField(fieldIndex.BMS_AH.ordinal());
        addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
        addPressureRealField(fieldIndex.PRESSURE.ordinal());
        addDefaultIntFieldPerc(fieldIndex.INTELLIGENT_HEATER_STATE.ordinal());
        addDefaultBitField(fieldIndex.PRESSURE_PRESENT_SDO.ordinal());
        addDefaultBitField(fieldIndex.PRESSURE_DISTRIBUTE.ordinal());
        addDefaultBitField(fieldIndex.FLOW_MIN_CONTROL.ordinal());
        addDefaultBitField(fieldIndex.FLOW_MAX_CONTROL.ordinal());
        addDefaultBitField(fieldIndex.PRESURE_PRESENT_I2C.ordinal());
        addDefaultBitField(fieldIndex.HEATER_OFF.ordinal());
        // Runs last so that the full list of seventeen fields exists before values are read out of
        // data.
        fromByteArray(data);
    }

    private DiffuserControllerPdo3() {
        super();
    }

    @Override
    public void createAndOrMapSdoFieldsToPdo(
            SdoList sdos) {
        // Rebuilds from scratch on every call, so repeated calls do not stack fields. The eleven
        // entries added next take positions 0 to 10, leaving ordinals 11 to 16 for the flags taken
        // from the SDO.
        fields.clear();
        addDefaultIntFieldPerc(fieldIndex.OCCUPANCY_COUNT.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCCX.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCCY.ordinal());
        addDefaultBitField(fieldIndex.BMS_OCC.ordinal());
        addDefaultBitField(fieldIndex.BMS_DIS.ordinal());
        addDefaultBitField(fieldIndex.BMS_PRE.ordinal());
        addDefaultBitField(fieldIndex.BMS_POST.ordinal());
        addDefaultBitField(fieldIndex.BMS_AH.ordinal());
        addDefaultBitField(fieldIndex.OCC_PRESENT.ordinal());
        addPressureRealField(fieldIndex.PRESSURE.ordinal());
        addDefaultIntFieldPerc(fieldIndex.INTELLIGENT_HEATER_STATE.ordinal());

        DataField pressurePresentSdo = null;
        DataField pressureDistribute = null;
        DataField flowMinControl = null;
        DataField flowMaxControl = null;
        DataField presurePresentI2C = null;
        DataField heaterOff = null;

        // SDO 35 supplies the last six flags. When it is absent, all six fall back to unmapped
        // defaults and nothing is added to mappedSdos.
        Sdo statusSdo = sdos.getSdoByIndex(35);
        if (statusSdo != null) {
            mappedSdos.add(statusSdo);
            pressurePresentSdo = statusSdo.getFieldByIndex(3);
            pressureDistribute = statusSdo.getFieldByIndex(4);
            flowMinControl = statusSdo.getFieldByIndex(5);
            flowMaxControl = statusSdo.getFieldByIndex(6);
            // Only an SDO with exactly eight fields supplies fields 7 and 8; any other size gets
            // freshly created defaults that are not flagged as mapped. Fields 3 to 6 are taken
            // whatever the size.
            if (statusSdo.fields.size() == 8) {
                presurePresentI2C = statusSdo.getFieldByIndex(7);
                heaterOff = statusSdo.getFieldByIndex(8);

                // mark fields as mapped to pdo
                presurePresentI2C.isMappedToPdo = true;
                heaterOff.isMappedToPdo = true;
            } else {
                // createDefaultBitField returns a field without appending it, so the field can be
                // inserted at its position below, like the SDO-backed ones.
                presurePresentI2C = createDefaultBitField(fieldIndex.PRESURE_PRESENT_I2C.ordinal());
                heaterOff = createDefaultBitField(fieldIndex.HEATER_OFF.ordinal());
            }
            // mark fields as mapped to pdo
            pressurePresentSdo.isMappedToPdo = true;
            pressureDistribute.isMappedToPdo = true;
            flowMinControl.isMappedToPdo = true;
            flowMaxControl.isMappedToPdo = true;

            // fields holds eleven entries at this point, so each add at ordinals 11 to 16 lands at
            // the end in turn: add(11, …) makes the size 12 before add(12, …).
            fields.add(fieldIndex.PRESSURE_PRESENT_SDO.ordinal(), pressurePresentSdo);
            fields.add(fieldIndex.PRESSURE_DISTRIBUTE.ordinal(), pressureDistribute);
            fields.add(fieldIndex.FLOW_MIN_CONTROL.ordinal(), flowMinControl);
            fields.add(fieldIndex.FLOW_MAX_CONTROL.ordinal(), flowMaxControl);
            fields.add(fieldIndex.PRESURE_PRESENT_I2C.ordinal(), presurePresentI2C);
            fields.add(fieldIndex.HEATER_OFF.ordinal(), heaterOff);
        } else {
            addDefaultBitField(fieldIndex.PRESSURE_PRESENT_SDO.ordinal());
            addDefaultBitField(fieldIndex.PRESSURE_DISTRIBUTE.ordinal());
            addDefaultBitField(fieldIndex.FLOW_MIN_CONTROL.ordinal());
            addDefaultBitField(fieldIndex.FLOW_MAX_CONTROL.ordinal());
            addDefaultBitField(fieldIndex.PRESURE_PRESENT_I2C.ordinal());
            addDefaultBitField(fieldIndex.HEATER_OFF.ordinal());
        }
    }

    public int getOccupancyCount() {
        // Passes the ordinal plus one, the offset every accessor here uses. The int cast needs the
        // stored value to be an Integer.
        return (int) getFieldValueAtIndex(fieldIndex.OCCUPANCY_COUNT.ordinal() + 1);
    }

    public void setOccupancyCount(int value) {
        setFieldValueAtIndex(fieldIndex.OCCUPANCY_COUNT.ordinal() + 1, value);
    }

    public double getPressure() {
        // Expects a non-null Double, because the value is unboxed into the double return type.
        return (Double) getFieldValueAtIndex(fieldIndex.PRESSURE.ordinal() + 1);
    }

    @Override
    protected PdoDef[] getDefinitions() {
        return pdoDef;
    }

    @Override
    public String toFullDetailString() {
        return super.toFullDetailString();
    }

    /**
     * Ordinals are the positions in fields, so reordering here means reordering pdoDef and both
     * build sequences to match.
     */
    enum fieldIndex {

        OCCUPANCY_COUNT,
        BMS_OCCX,
        BMS_OCCY,
        BMS_OCC,
        BMS_DIS,
        BMS_PRE,
        BMS_POST,
        BMS_AH,
        OCC_PRESENT,
        PRESSURE,
        INTELLIGENT_HEATER_STATE,
        PRESSURE_PRESENT_SDO,
        PRESSURE_DISTRIBUTE,
        FLOW_MIN_CONTROL,
        FLOW_MAX_CONTROL,
        PRESURE_PRESENT_I2C,
        HEATER_OFF,};

    /**
     * Get HeaterOff attribute state
     *
     * @return heater off state as a Boolean
     */
    public Boolean isHeaterOff() {
        // Returns the Boolean wrapper, so a null field value is passed through rather than
        // unboxed.
        return (Boolean) getFieldValueAtIndex(fieldIndex.HEATER_OFF.ordinal()+1);
    }

}
