/*
 * Describes a four-field diffuser PDO made of a CO2 value, a CO2 setpoint and two labelled bit
 * fields for flow direction and setpoint mode. The decoding constructor builds defaults and then
 * fills them from a raw int array. createAndOrMapSdoFieldsToPdo instead borrows the last three
 * fields from configured SDOs, choosing the source SDOs by whether SDO 49 exists. Fields sit in
 * fieldIndex order, and the getters read them back at ordinal plus one.
 */
package za.co.tellalix.bacs.net.data;

import java.util.List;

public class DiffuserControllerPdo4 extends Pdo {

    static final PdoDef[] pdoDef = {
        new PdoDef("C02 Value", 0, 0, 2),
        new PdoDef("CO2 Setpoint", 2, 0, 2),
        new PdoDef("Flow Direction", 4, 0),
        new PdoDef("Setpoint Mode", 4, 2)};
    static String pdoName = "Diffuser Controller Pdo 4";

    /**
     * Creates a network pdo to match sdo register list
     *
     * @param registers list of configured sdo objects
     */
    public DiffuserControllerPdo4(SdoList registers) {
        super(-1, pdoName, registers);
    }

    public DiffuserControllerPdo4(int id, int[] data) throws DataObjectCodingException {
        super(id, pdoName);
        fields.clear();

        addDefaultRealField(fieldIndex.CO2_VALUE.ordinal(), 1.0);
        addDefaultRealField(fieldIndex.CO2_SETPOINT.ordinal(), 1.0);

        // Flow direction has three labels. The setpoint-mode label set built here includes CO2,
        // which the unmapped fallback in createAndOrMapSdoFieldsToPdo leaves out.
        BitData hwTypeBitData = new BitData(2, 0, new String[]{"Undefined", "Supply", "Exhaust"});
        addBitField(fieldIndex.FLOW_DIRECTION.ordinal(), false, hwTypeBitData);

        BitData valveType = new BitData(2, 0, new String[]{"0-10V", "2-10V", "Fixed", "CO2"});
        addBitField(fieldIndex.SETPOINT_MODE.ordinal(), false, valveType);
        fromByteArray(data);
    }

    private DiffuserControllerPdo4() {
        super();
    }

    @Override
    public void createAndOrMapSdoFieldsToPdo(
            SdoList sdos) {

        // Nothing clears fields first, so this method relies on the list being empty on entry:
        // CO2_VALUE must land at position 0 for the later inserts at 1 to 3 to line up.
        addDefaultRealField(fieldIndex.CO2_VALUE.ordinal(), 1.0);

        DataField co2setpoint = null;
        DataField flowDirection = null;
        DataField setPointMode = null;

        // A raw-typed alias of this.fields, so adds through it change the PDO's own list.
        List fidlds = this.fields;

        Sdo postFanSdo = sdos.getSdoByIndex(39);
        Sdo CO2Sdo = sdos.getSdoByIndex(40);
        Sdo flowSdo = sdos.getSdoByIndex(49);
        Sdo valveODO = sdos.getSdoByIndex(50);

        // SDO 40 gates the mapping. Once it exists, all four lookups are recorded in mappedSdos
        // exactly as returned.
        if (CO2Sdo != null) {
            mappedSdos.add(postFanSdo);
            mappedSdos.add(CO2Sdo);
            mappedSdos.add(flowSdo);
            mappedSdos.add(valveODO);

            // With SDO 49 present, the setpoint comes from SDO 50, the direction from SDO 49 and
            // the mode from SDO 40 field 1. Without it, the setpoint comes from SDO 39, and the
            // direction and mode come from SDO 40 fields 1 and 2.
            if (flowSdo != null) {
                co2setpoint = valveODO.getFieldByIndex(1);
                flowDirection = flowSdo.getFieldByIndex(1);
                setPointMode = CO2Sdo.getFieldByIndex(1);
            } else {
                co2setpoint = postFanSdo.getFieldByIndex(1);
                flowDirection = CO2Sdo.getFieldByIndex(1);
                setPointMode = CO2Sdo.getFieldByIndex(2);
            }
            // mark fields as mapped to pdo
            co2setpoint.isMappedToPdo = true;
            flowDirection.isMappedToPdo = true;
            setPointMode.isMappedToPdo = true;

            fidlds.add(fieldIndex.CO2_SETPOINT.ordinal(), co2setpoint);
            fidlds.add(fieldIndex.FLOW_DIRECTION.ordinal(), flowDirection);
            fidlds.add(fieldIndex.SETPOINT_MODE.ordinal(), setPointMode);
        } else {
            // Without SDO 40, all three fields are unmapped defaults. This real field is added
            // without the 1.0 argument used in the constructor.
            addDefaultRealField(fieldIndex.CO2_SETPOINT.ordinal());

            BitData hwTypeBitData = new BitData(2, 0, new String[]{"Undefined", "Supply", "Exhaust"});
            addBitField(fieldIndex.FLOW_DIRECTION.ordinal(), false, hwTypeBitData);

            BitData valveType = new BitData(2, 0, new String[]{"0-10V", "2-10V", "Fixed"});
            addBitField(fieldIndex.SETPOINT_MODE.ordinal(), false, valveType);
        }
    }

    @Override
    protected PdoDef[] getDefinitions() {
        return pdoDef;
    }

    @Override
    public String toFullDetailString() {
        return super.toFullDetailString();
    }

    enum fieldIndex {

        CO2_VALUE,
        CO2_SETPOINT,
        FLOW_DIRECTION,
        SETPOINT_MODE
    }

    public Double getCO2Value(){
        return (Double)getFieldValueAtIndex(fieldIndex.CO2_VALUE.ordinal()+1);
    }
    
    public Double getCO2Setpoint(){
        return (Double)getFieldValueAtIndex(fieldIndex.CO2_SETPOINT.ordinal()+1);
    }

    /**
     * The cast expects this bit field to report its value as a String.
     */
    public String getFlowDirection(){
        return (String)getFieldValueAtIndex(fieldIndex.FLOW_DIRECTION.ordinal()+1);
    }    
    public String getSetpointMode(){
        return (String)getFieldValueAtIndex(fieldIndex.SETPOINT_MODE.ordinal()+1);
    }    
}
