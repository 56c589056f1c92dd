/*
 * Models one diffuser on the network: most settings and status values are read from the node's SDO
 * list by fixed SDO index and field position, and live values come from four controller PDOs that
 * are built over that same SDO list. Incoming data objects go first to the base Node's update;
 * when it declines them, the matching PDO is found and its fields are overwritten. Static fields
 * hold settings shared by every diffuser (control loop type, altitude, coefficient table, legacy
 * flag), and these choose which PDOs are expected, how default minimum and maximum flows are
 * calculated, and which checks verify reports. diffTypeCoefTable must be assigned before any
 * flow-limit method runs, because it is dereferenced without a null check.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.BitData;
import za.co.tellalix.bacs.net.data.DataField;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo1;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo2;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo3;
import za.co.tellalix.bacs.net.data.DiffuserControllerPdo4;
import za.co.tellalix.bacs.net.data.ModeTemp;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoHelper;
import za.co.tellalix.bacs.net.data.SdoList;
import za.co.tellalix.bacs.net.data.flowCoefs.DiffuserInfoCoefTable;
import za.co.tellalix.bacs.net.data.flowCoefs.FlowCoefs;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

/**
 * A Node whose own and host type code are both 10, carrying four controller PDOs and the flow
 * formulas that derive default flow limits from diffuser type and neck size.
 */
public class DiffuserNode extends Node implements DiffuserDamperInterface {

    /**
     * Primary control loop for the whole system; VentilationAirFlow expects DiffuserControllerPdo1
     * and VentilationCo2 expects DiffuserControllerPdo4, and the loop type also picks the
     * pressures calculateFlow is given.
     */
    public enum DiffuserPrimaryControlLoopType {
        ComfortTemperature, VentilationAirFlow, VentilationCo2
    };

    private static final long serialVersionUID = -8309294064123678058L;
    /**
     * Shared lookup keyed by diffuser type and neck size in mm; an entry is read either as
     * FlowCoefs by getFlowCoefs or as an Integer neck area by getLegacyEltaDiffuserNeckArea.
     */
    public static DiffuserInfoCoefTable diffTypeCoefTable = null;
    /**
     * Local flag only, written by setSetpoint and read by isSetpoint; it is not taken from any SDO
     * or PDO.
     */
    private boolean setpoint;

    /**
     * All four PDOs are created in the public constructor; after XML unmarshalling only PDO1 and
     * PDO4 are recreated on demand by createNewPdosIfTheyDontExist.
     */
    @XmlElement(required = true)
    private DiffuserControllerPdo1 diffuserControllerPdo1;
    @XmlElement(required = true)
    private DiffuserControllerPdo2 diffuserControllerPdo2;
    @XmlElement(required = true)
    private DiffuserControllerPdo3 diffuserControllerPdo3;
    @XmlElement(required = true)
    private DiffuserControllerPdo4 diffuserControllerPdo4;

    /**
     * Static, so changing it switches the control mode of every diffuser instance at once.
     */
    public static DiffuserPrimaryControlLoopType diffuserPrimaryControlLoopType = DiffuserPrimaryControlLoopType.ComfortTemperature;

    public static PrimaryControlOptions primaryControlOptions = null;

    /**
     * Used only by the legacy velocity flow formula; 0 leaves the atmospheric pressure term at
     * 101325.
     */
    public static int heightAboveSeaLevelInMeters = 0;

    /**
     * Takes effect only when the loop type is VentilationCo2; otherwise calculateFlow always uses
     * the coefficient formula.
     */
    public static boolean ixsEltaAndsIsEltaLegacyVelocityFlowCalc = false;

    /**
     * No-argument constructor used by reflective XML binding; it leaves every PDO field null until
     * values are unmarshalled.
     */
    @SuppressWarnings("unused")
    private DiffuserNode() {
    };

    /**
     * Creates a diffuser node together with its PDOs.
     * 
     * @param address
     *            Diffuser address.
     * @param deviceId
     *            Diffuser device id.
     */
    public DiffuserNode(int address, int deviceId, int[] sdoIdsUnmarshalling) {
        // The base constructor must build the SDO list first, because each PDO below is
        // constructed over getSdoList().
        super(address, deviceId, sdoIdsUnmarshalling);

        diffuserControllerPdo1 = new DiffuserControllerPdo1(getSdoList());
        diffuserControllerPdo2 = new DiffuserControllerPdo2(getSdoList());
        diffuserControllerPdo3 = new DiffuserControllerPdo3(getSdoList());
        diffuserControllerPdo4 = new DiffuserControllerPdo4(getSdoList());
    }

    @Override
    public int[] getSdosToQ() {
        return new int[] { 1, 2, 3, 4, 8, 9, 22, 23, 24, 25, 26, 27 };
    }

    // ******************************************
    // SDO 14 : Motor GotoPosition.
    // ******************************************
    public int getMotorGoto() {
        // The casts unbox the field value, so a null value in any of these SDO getters throws
        // NullPointerException rather than returning 0 or false.
        return (Integer) getSdoList().getSdoByIndex(14).getFieldValueAtIndex(1);
    }

    // *******************************************
    // SDO 15 : Motor LowerLimit.
    // *******************************************
    public int getMotorMin() {
        return (Integer) getSdoList().getSdoByIndex(15).getFieldValueAtIndex(1);
    }

    // ****************************************
    // SDO 16 : Motor UpperLimit.
    // ****************************************
    public int getMotorMax() {
        return (Integer) getSdoList().getSdoByIndex(16).getFieldValueAtIndex(1);
    }

    public int getMotorPosAbsolute() {
        return diffuserControllerPdo2.getMotorPosAbsolute();
    }

    // ***********************************************
    // SDO 18 : HeatOutput.
    // ***********************************************
    public int getHeatOut() {
        return (Integer) getSdoList().getSdoByIndex(18).getFieldValueAtIndex(1);
    }

    // ************************************************
    // SDO 19 : HeatOutputLimit.
    // ************************************************
    public int getHeatMax() {
        return (Integer) getSdoList().getSdoByIndex(19).getFieldValueAtIndex(1);
    }

    // ****************************************************************************************************
    // SDO 17 : Diffuser Flags :
    // ****************************************************************************************************

    public boolean isMotorAtMinLimit() {
        // Each flag accessor in this group reads one Boolean field of SDO 17, at positions 3
        // through 18.
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(3);
    }

    public boolean isMotorAtMaxLimit() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(4);
    }

    public boolean isMotorInitializing() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(5);
    }

    public boolean isMotorStopped() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(6);
    }

    public boolean isMotorMoveToMinLimit() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(7);
    }

    public boolean isMotorMoveToMaxLimit() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(8);
    }

    public boolean isMotorOverCurrent() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(9);
    }

    public boolean isMotorFault() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(10);
    }

    public boolean isHeatMode() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(11);
    }

    public boolean isIdleMode() {
        // Idle means neither flag is set and override means both are, so a node with only heat or
        // only cool set is in neither state.
        return !isHeatMode() && !isCoolMode();
    }

    // Heat and cool flags are both set
    public boolean isOverrideMode() {
        return isHeatMode() && isCoolMode();
    }

    public boolean isCoolMode() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(12);
    }

    public boolean isHeaterOn() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(13);
    }

    public boolean isButtonPressed() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(14);
    }

    public boolean isMotorManualMode() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(15);
    }

    public boolean isHeaterManualMode() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(16);
    }

    public boolean isMotorDisabled() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(17);
    }

    public boolean isHeaterDisabled() {
        return (Boolean) getSdoList().getSdoByIndex(17).getFieldValueAtIndex(18);
    }

    // ****************************************************************************************************

    public int toInt(boolean b) {
        // Maps true to 1 and false to 0; toBooleanPrimitve reverses it, treating any non-zero
        // value, including negatives, as true.
        if (b)
            return 1;
        return 0;
    }

    public boolean toBooleanPrimitve(int i) {
        if (i != 0)
            return true;
        else
            return false;
    }

    public boolean isSetpoint() {
        return setpoint;
    }

    /**
     * Returns the diffuser type read from SDO 8.
     * 
     * @return the diffuser type, or 0 if there is no SDO list
     */
    @Override
    public int getDiffuserType() {
        // Stays 0 when there is no SDO list; verify and generateCompareListForVerify treat type 0
        // as an error.
        int diffuserType = 0;
        if (getSdoList() != null) {
            diffuserType = (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(1);
        }
        return diffuserType;
    }

    /**
     * @return a display name for the diffuser type.
     */
    public String getDiffuserTypeString() {
        String diffuserTypeString = null;
        // Codes 3 and 11 get fixed names; code 10 and every unlisted code fall through to the
        // generic name for type code 10.
        switch (getDiffuserType()) {
        case 3:
            diffuserTypeString = "TCD Step";
            break;
        case 11:
            diffuserTypeString = "TCD Lin";
            break;
        case 10:
        default:
            diffuserTypeString = NodeType.getTypeCodeString(10);
            break;
        }
        return diffuserTypeString;
    }

    public int getMotorTravelLimit() {
        return (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(2);
    }

    public int getGain() {
        return (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(3);
    }

    public int getResetRate() {
        return (Integer) getSdoList().getSdoByIndex(8).getFieldValueAtIndex(4);
    }

    /**
     * Helper function that calls getNeckSizeEncoded(SdoList list) by passing
     * the sdoList of this Diffuser
     * 
     * @return the encoded value
     */
    public int getNeckSizeEncoded() {
        return getNeckSizeEncoded(getSdoList());
    }

    /**
     * Reads the encoded neck size from field 5 of SDO 8.
     * 
     * @return the encoded neck size, or -1 if the field is missing
     */
    public static int getNeckSizeEncoded(SdoList list) {
        // Only the field may be missing, giving -1; SDO 8 itself is assumed to exist.
        DataField df = list.getSdoByIndex(8).getFieldByIndex(5);
        return df != null ? ((BitData) df.getData()).gextValue().intValue() : -1;
    }

    @Override
    public String getNeckSize() {
        // An "Unknown" option becomes "-1", so getNeckSizeMM then parses it as -1 rather than
        // falling back to 0.
        String neckSize = (String) ((BitData) getSdoList().getSdoByIndex(8).getFieldByIndex(5).getData()).gextOptionValue();
        if (neckSize.equalsIgnoreCase("Unknown")) {
            neckSize = "-1";
        }
        return neckSize;
    }

    /**
     * This function will return Neck Size
     * 
     * @param encodedValue
     *            = Encoded Neck value
     * @return Neck Size
     */
    public String getNextSizeFromEncodedValue(int encodedValue) {
        // Options are indexed directly by the encoded value, so option 0 is never returned: 0 or
        // below gives "Unknown" silently, and a value at or above options.length logs a warning
        // and also gives "Unknown".
        String[] options = ((BitData) getSdoList().getSdoByIndex(8).getFieldByArrayIndex(4).getData()).getOptions();
        // Values of 0 or below give "Unknown".
        if (encodedValue > 0) {
            if (encodedValue < options.length) {
                return options[encodedValue];
            } else {
                logger.writeWarning("Neck size index of %d not valid for options '%s'!", encodedValue, Arrays.toString(options));
            }
        }
        return "Unknown";
    }

    /**
     * Returns the Diffusers neck size in mm
     * 
     * @return the neck size value, or 0 if it is not a number
     */
    public int getNeckSizeMM() {
        // strip the unit markers
        String neckSize = getNeckSize().replace("mm", "").replace("\"", "");
        // For example "250mm" becomes "250" and parses to 250, and a value with an inch mark such
        // as 12" becomes 12; text that still fails to parse, such as "10.5", leaves 0.
        int neckSizeValue = 0;
        try {
            neckSizeValue = Integer.parseInt(neckSize);
        } catch (Exception e) {
            // not a number, keep 0
        }

        return neckSizeValue;
    }

    public int getDeadBand() {
        return 0;
    }

    /**
     * Gets the heat cut-off value from SDO 24.
     * 
     * @return heat cut-off value
     */
    public int getHeatCutOff() {
        return (Integer) getSdoList().getSdoByIndex(24).getFieldValueAtIndex(1);
    }

    public int getOccupancyCount() {
        return diffuserControllerPdo3.getOccupancyCount();
    }

    public int getOccSensitivity() {
        // Reads the raw value held by the field's data object instead of getFieldValueAtIndex,
        // which the other SDO getters use.
        return (Integer) getSdoList().getSdoByIndex(26).getFieldByIndex(1).getData().gextValue();
    }

    public int getOccLedOnTime() {
        return (Integer) getSdoList().getSdoByIndex(27).getFieldValueAtIndex(1);
    }

    public double getPressure() {
        return (Double) getSdoList().getSdoByIndex(30).getFieldValueAtIndex(2);
    }

    public boolean isPressureEnabled() {
        // getFieldValue results are unboxed here, so a missing value throws NullPointerException,
        // unlike isFlowValidEnabled and isSwitchFault, which map null to false.
        return (Boolean) getFieldValue(35, 3);
    }

    public boolean isNoConstantFound() {
        return (Boolean) getFieldValue(30, 5);
    }

    public boolean isPressureDistributeEnabled() {
        return (Boolean) getFieldValue(35, 4);
    }

    public Boolean isFlowValidEnabled() {
        // Null is treated as disabled.
        Boolean value = (Boolean) getFieldValue(30, 3);
        if (value == null) {
            return false;
        }
        return value;
    }

    public boolean isMinimumFlowControlEnabled() {
        return (Boolean) getFieldValue(35, 5);
    }

    public boolean isMaximumFlowControlEnabled() {
        return (Boolean) getFieldValue(35, 6);
    }

    public double getPressureFromPdo3() {
        return diffuserControllerPdo3.getPressure();
    }

    public int getOccupancyPresent() {
        return (Integer) getSdoList().getSdoByIndex(25).getFieldValueAtIndex(1);
    }

    public String getExtendedDeviceName() {
        return (String) getSdoList().getSdoByIndex(9).getFieldValueAtIndex(1);
    }

    /**
     * Builds an array of the combined length with first's bytes before second's; for example [1,2]
     * and [3] give [1,2,3].
     */
    byte[] concat(byte[] first, byte[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        byte[] result = new byte[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

    /**
     * Returns null when the table has no entry for this type and neck size; calculateFlow checks
     * for that before reading any coefficient.
     */
    private FlowCoefs getFlowCoefs() {
        int diffType = getDiffuserType();
        int nSize = getNeckSizeMM();

        Object coefs = diffTypeCoefTable.getDiffuserInfo(diffType, nSize);

        return (FlowCoefs) coefs;
    }

    public Integer getLegacyEltaDiffuserNeckArea() {
        int diffType = getDiffuserType();
        int nSize = getNeckSizeMM();
        // The same table lookup as getFlowCoefs, used here only when the entry is an Integer; for
        // example a stored 45 gives 4500, and a missing or non-Integer entry gives 0.
        Object areaOfDiffuserNeckValue = diffTypeCoefTable.getDiffuserInfo(diffType, nSize);
        if (areaOfDiffuserNeckValue == null) {
            return 0;
        } else if (areaOfDiffuserNeckValue instanceof Integer) {
            return ((Integer) areaOfDiffuserNeckValue).intValue() * 100;
        }
        return 0;
    }

    /**
     * Each coefficient accessor repeats the whole table lookup and assumes getFlowCoefs is not
     * null, which calculateFlow checks first.
     */
    private double coefficientA() {
        return getFlowCoefs().a;
    }

    private double coefficientB() {
        return getFlowCoefs().b;
    }

    private double coefficientC() {
        return getFlowCoefs().c;
    }

    private double coefficientD() {
        return getFlowCoefs().d;
    }

    private double coefficientE() {
        return getFlowCoefs().e;
    }

    private double coefficientF() {
        return getFlowCoefs().f;
    }

    private double coefficientG() {
        return getFlowCoefs().g;
    }

    public double getFlow() {
        return (Double) getSdoList().getSdoByIndex(30).getFieldValueAtIndex(1);
    }

    public double getAnMinFlow() {
        // With minimum flow control on, the value stored in SDO 35 is used; otherwise a flow is
        // derived at v = 0 and pressure 0.0 in CO2 mode or 20.0 in other modes, and the int result
        // is widened to double.
        if (isMinimumFlowControlEnabled()) {
            return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(1);
        } else {
            if (ixsVentilationCo2Enabled()) {
                return calculateFlow(0, 0.0);
            } else {
                return calculateFlow(0, 20.0);
            }
        }
    }

    public Integer getMotorFlowMin() {
        return (Integer) getSdoList().getSdoByIndex(36).getFieldValueAtIndex(1);
    }

    public Integer getMotorFlowMax() {
        return (Integer) getSdoList().getSdoByIndex(37).getFieldValueAtIndex(1);
    }

    /**
     * @return Sdo 35 field 1 : minimum flow.
     */
    public double getMinFlow() {
        return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(1);
    }

    /**
     * @return Sdo 35 field 2 when maximum flow control is enabled, otherwise a
     *         calculated flow.
     */
    public double getAnMaxFlow() {
        // Mirrors getAnMinFlow for the maximum: the SDO 35 value when enabled, otherwise a flow
        // calculated at v = 1 and pressure 150.0 in CO2 mode or 70.0 in other modes.
        if (isMaximumFlowControlEnabled()) {
            return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(2);
        } else {
            if (ixsVentilationCo2Enabled()) {
                return calculateFlow(1, 150.0);
            } else {
                return calculateFlow(1, 70.0);
            }
        }
    }

    public double getMaxFlow() {
        return (Double) getSdoList().getSdoByIndex(35).getFieldValueAtIndex(2);
    }

    /**
     * Computes a flow from an index v and a pressure by one of two formulas, then applies the
     * enabled "Flow" unit scaler; each step truncates toward zero into an int.
     */
    private int calculateFlow(double v, double pressure) {
        int flow = 0;
        if (ixsVentilationCo2Enabled() && ixsEltaAndsIsEltaLegacyVelocityFlowCalc) {
            if (getLegacyEltaDiffuserNeckArea() == null) {
                flow = 0;
            } else {
                // Legacy flow: neck area times the air speed derived from the
                // pressure and the air density at the configured altitude.
                int heightMeters = DiffuserNode.heightAboveSeaLevelInMeters;
                int neckarea = getLegacyEltaDiffuserNeckArea();
                double PRESSURE_FACTOR = 2.0;
                double PRESSURE_ATM_PA = 101325.0;
                // Air density comes from the atmospheric pressure reduced for altitude, divided by
                // 290.1 × 287, and speed is sqrt(2 × pressure / density); at 0 m the density is
                // 101325 / 83258.7 ≈ 1.217, so pressure 20 gives a speed of about 5.733, neck area
                // 4500 gives 25799, and dividing by 1000 rounds to 26.
                double d = Math.sqrt((PRESSURE_FACTOR * pressure) / (PRESSURE_ATM_PA * Math.pow(1 - (0.0000225577 * heightMeters), 5.25588) / (290.1 * 287)));
                double du = d * neckarea;
                flow = (int) Math.round(du / 1000);
            }
        } else {
            if (getFlowCoefs() == null) {
                flow = 0;
            } else {
                // Flow = (c·v² + d·v + e) · f · pressure^g; at v = 0 this reduces to
                // e·f·pressure^g and at v = 1 to (c + d + e)·f·pressure^g, and with pressure 0.0
                // and positive g the result is 0.
                flow = (int) ((coefficientC() * Math.pow(v, 2) + coefficientD() * v + coefficientE())
                        * (coefficientF() * Math.pow(pressure, coefficientG())));
            }
        }

        // Apply the enabled unit scaler for flow.
        Double scaler = SdoHelper.getMlmDataDescription().dataConversions.getEnabledUnitScalerCaseScale("Flow");
        if (scaler == null)
            scaler = 1.0;
        // Compound assignment on an int truncates the scaled value, so for example 25 × 0.5 gives
        // 12; a missing scaler leaves the flow unchanged.
        flow *= scaler;

        return (int) flow;
    }

    @Override
    public synchronized boolean update(DataObject dataObject, DataObjectState sourceDataObjectState, Ref<Boolean> hasValueChanged) {
        // The base class handles the data object first and is passed no change reference; the PDO
        // path below runs only when it reports no update, and that path then requires a non-null
        // hasValueChanged.
        boolean updateOccurred = super.update(dataObject, sourceDataObjectState, null);

        if (!updateOccurred) {
            if (dataObject instanceof Pdo) {
                // The loop number is taken from every PDO, even one of a type this node does not
                // store.
                setLoopNo(((Pdo) dataObject).getLoopNo());
            }
            // Makes sure PDO1 and PDO4 exist, since they may be null after unmarshalling, before
            // any of them is compared or written.
            createNewPdosIfTheyDontExist();
            Pdo pdoToUpdate = null;
            if (dataObject instanceof DiffuserControllerPdo1) {
                // log a PDO that does not fit the current control loop type
                if (!ixsVentilationAirFlowEnabled()) {
                    // A PDO that does not fit the loop type is logged as severe but is still
                    // stored.
                    logger.writeSevere("Got DiffuserControllerPdo1 in '" + diffuserPrimaryControlLoopType + "' system");
                }
                pdoToUpdate = diffuserControllerPdo1;
            } else if (dataObject instanceof DiffuserControllerPdo2) {
                pdoToUpdate = diffuserControllerPdo2;
            } else if (dataObject instanceof DiffuserControllerPdo3) {
                pdoToUpdate = diffuserControllerPdo3;
            } else if (dataObject instanceof DiffuserControllerPdo4) {
                // log a PDO that does not fit the current control loop type
                if (!ixsVentilationCo2Enabled()) {
                    logger.writeSevere("Got DiffuserControllerPdo4 in '" + diffuserPrimaryControlLoopType + "' system");
                }
                pdoToUpdate = diffuserControllerPdo4;
            }
            if (pdoToUpdate != null) {
                // Determine if we have an PDO value change!
                boolean hasChanged = !pdoToUpdate.equals(dataObject);
                hasValueChanged.set(hasChanged);
                if (hasChanged)
                    fireNodeUpdateDataObjectChanged(dataObject, sourceDataObjectState, -1);

                pdoToUpdate.copyFieldValues(dataObject);
                // Only these four PDO types count as handled here; any other object leaves the
                // result from the base class.
                updateOccurred = true;
            }
        }
        return updateOccurred;
    }

    public void setSetpoint(boolean setpoint) {
        this.setpoint = setpoint;
    }

    public boolean isTypeValid() {
        return false;
    }

    @Override
    public List<NetworkCompareMessage> generateCompareListForVerify(Node replicaNode) {
        List<NetworkCompareMessage> compareSummaryList;
        compareSummaryList = super.generateCompareListForVerify(replicaNode);

        if (isMotorFault()) {
            compareSummaryList.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages
                    .getString("DiffuserNode.6")));
        }
        if (isMotorOverCurrent()) {
            compareSummaryList.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages
                    .getString("DiffuserNode.7")));
        }
        if (isPressureEnabled() && getDiffuserType() == 0) {
            compareSummaryList.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("DiffuserNode.8")));
        }
        if (!ixsVentilationAirFlowEnabled() && isPressureEnabled() && isNoConstantFound()) {
            compareSummaryList.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, "No Flow constant found for this Type of Diffuser"));
        }

        return compareSummaryList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFieldValueForNonMappedPdoData(String fieldName) {
        createNewPdosIfTheyDontExist();
        T value = null;

        // Holds the index of the name
        int nameIndx = diffuserControllerPdo1.getFieldByNameAndIsNotMappedToSdo(fieldName);
        if (nameIndx != -1) {
            value = (T) diffuserControllerPdo1.getFieldValueAtIndex(nameIndx);
        } else {
            nameIndx = diffuserControllerPdo2.getFieldByNameAndIsNotMappedToSdo(fieldName);
            if (nameIndx != -1) {
                value = (T) diffuserControllerPdo2.getFieldValueAtIndex(nameIndx);
            } else {
                nameIndx = diffuserControllerPdo3.getFieldByNameAndIsNotMappedToSdo(fieldName);
                if (nameIndx != -1) {
                    value = (T) diffuserControllerPdo3.getFieldValueAtIndex(nameIndx);
                } else {
                    nameIndx = diffuserControllerPdo4.getFieldByNameAndIsNotMappedToSdo(fieldName);
                    if (nameIndx != -1) {
                        value = (T) diffuserControllerPdo4.getFieldValueAtIndex(nameIndx);
                    }
                }
            }
        }

        return value;
    }

    public double getDedicatedFlow() {
        // Dedicated getters create PDO1 and PDO4 first, so they can be read on a node that was
        // unmarshalled.
        createNewPdosIfTheyDontExist();
        return diffuserControllerPdo1.getFlow();
    }

    public double getDedicatedCo2() {
        createNewPdosIfTheyDontExist();
        return diffuserControllerPdo4.getCO2Value();
    }

    /**
     * @return Sdo 41 field 1.
     */
    public double getDedicatedFlowRefMin() {
        // Dedicated flow reference limits come from SDO 41 and dedicated flow limits from SDO 42;
        // verify in airflow mode requires the SDO 42 minimum to be below the maximum.
        return (Double) getSdoList().getSdoByIndex(41).getFieldValueAtIndex(1);
    }

    /**
     * @return Sdo 41 field 2.
     */
    public double getDedicatedFlowRefMax() {
        return (Double) getSdoList().getSdoByIndex(41).getFieldValueAtIndex(2);
    }

    /**
     * @return Sdo 42 field 1.
     */
    public double getDedicatedFlowMin() {
        return (Double) getSdoList().getSdoByIndex(42).getFieldValueAtIndex(1);
    }

    /**
     * @return Sdo 42 field 2.
     */
    public double getDedicatedFlowMax() {
        return (Double) getSdoList().getSdoByIndex(42).getFieldValueAtIndex(2);
    }

    public double getDedicatedSetpoint() {
        createNewPdosIfTheyDontExist();
        return diffuserControllerPdo1.getSetpoint();
    }

    /**
     * Only PDO1 and PDO4 are created lazily; accessors of PDO2 and PDO3 rely on the constructor or
     * unmarshalling to have set them.
     */
    private void createNewPdosIfTheyDontExist() {
        if (diffuserControllerPdo1 == null)
            diffuserControllerPdo1 = new DiffuserControllerPdo1(getSdoList());
        if (diffuserControllerPdo4 == null)
            diffuserControllerPdo4 = new DiffuserControllerPdo4(getSdoList());
    }

    public String getFlowDirection() {
        createNewPdosIfTheyDontExist();
        return diffuserControllerPdo1.getFlowDirection();
    }

    public String getFlowDirectionAbbrev() {
        // Keeps the first three characters in upper case, for example "abcdef" gives "ABC"; a
        // direction shorter than three characters throws StringIndexOutOfBoundsException.
        String fdAbbrev = getFlowDirection().substring(0, 3).toUpperCase();
        return fdAbbrev;
    }

    /**
     * These predicates read the shared static loop type, so they give the same answer for every
     * diffuser; at most one of the three enum checks is true at a time.
     */
    public static boolean ixsComfortTemperatureEnable() {
        return diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.ComfortTemperature;
    }

    public static boolean ixsVentilationEnabled() {
        return ixsVentilationAirFlowEnabled() || ixsVentilationCo2Enabled();
    }

    public static boolean ixsVentilationAirFlowEnabled() {
        return diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.VentilationAirFlow;
    }

    public static boolean ixsVentilationCo2Enabled() {
        return diffuserPrimaryControlLoopType == DiffuserPrimaryControlLoopType.VentilationCo2;
    }

    public Boolean isHeaterOff() {
        return diffuserControllerPdo3.isHeaterOff();
    }

    private boolean isSwitchFault() {
        // A missing value from SDO 61 is treated as no fault.
        Boolean value = (Boolean) getFieldValue(61, 1);
        if (value != null) {
            return value;
        } else
            return false;
    }

    @Override
    public int getTypeCode() {
        // The same code 10 is returned as host type code and used as the default name in
        // getDiffuserTypeString.
        return 10;
    }

    @Override
    public int getHostTypeCode() {
        return 10;
    }

    @Override
    public void verify(List<NetworkCompareMessage> networkCompareSummaryList) {
        // Adds its messages to the caller's list and returns nothing: type 0, a motor minimum
        // below the heat cut-off in comfort mode, a dedicated flow minimum not below its maximum
        // in airflow mode, the heater off while pressure is enabled, and a switch fault.
        DiffuserNode diffuser = this;
        if (diffuser.getDiffuserType() == 0) {
            networkCompareSummaryList.add(new NetworkCompareMessage(diffuser, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.45")));
        }
        if (ixsComfortTemperatureEnable() && diffuser.getMotorMin() < diffuser.getHeatCutOff()) {
            networkCompareSummaryList.add(new NetworkCompareMessage(diffuser, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.46")));
        }
        if (ixsVentilationAirFlowEnabled() && diffuser.getDedicatedFlowMin() >= diffuser.getDedicatedFlowMax()) {
            networkCompareSummaryList.add(new NetworkCompareMessage(diffuser, NetworkCompareMessage.Type.Error, Messages.getString("MasterController.0")));
        }
        // isHeaterOff returns a boxed Boolean from PDO3, and it is unboxed in this condition.
        if (diffuser.isPressureEnabled() && diffuser.isHeaterOff()) {
            networkCompareSummaryList.add(new NetworkCompareMessage(diffuser, NetworkCompareMessage.Type.Warning, "Heater switch off because pressure lower than Cutoff."));
        }
        if (diffuser.isSwitchFault()) {
            networkCompareSummaryList.add(new NetworkCompareMessage(diffuser, NetworkCompareMessage.Type.Warning, "Diffuser ping button disabled."));
        }
    }

    public boolean isInChangeOverMode() {
        // Change-over state and mode both come from PDO2, not from the SDO list.
        return diffuserControllerPdo2.isInChangeOverMode();
    }

    public ModeTemp getMode() {
        return diffuserControllerPdo2.getMode();
    }

    public boolean isAutoZoningEnabled() {
        // A node without SDO 67 reports auto zoning as disabled; if the SDO is present, its field
        // 1 is unboxed directly.
        Sdo sdo = getSdoList().getSdoByIndex(67);
        if (sdo != null && (Boolean) sdo.getFieldValueAtIndex(1)) {
            return true;
        }
        return false;
    }
}
