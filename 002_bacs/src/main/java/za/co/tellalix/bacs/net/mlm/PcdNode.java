/*
 * Models a pressure-controlled diffuser node whose configuration and status sit in an SDO list,
 * read by SDO index and field index, and whose live motor, pressure and mode state sits in a
 * PcdPdo2 object built from that same list. Most getters read a fixed SDO field and unbox it,
 * while the motor and pressure getters delegate to pcdPdo2. update() first lets the base Node
 * handle an incoming object, then merges a PcdPdo2 into the stored one and notifies listeners when
 * it differs. startSave() writes a setpoint through SDO 5, and getControlOverrideMode() folds the
 * three BMS flags of SDO 28 into a single override mode.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.BitData;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.ModeTemp;
import za.co.tellalix.bacs.net.data.PcdPdo2;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.data.enums.ModeOverride;
import za.co.tellalix.bacs.net.data.flowCoefs.DiffuserInfoCoefTable;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

/**
 * Represents a diffuser node.
 */
@SuppressWarnings("restriction")
public class PcdNode extends Node implements MasterCapableNodeInterface, DiffuserDamperInterface {
  private static final long serialVersionUID = -8309294064123678058L;

  /**
   * Required XML element holding the latest process data; update() copies new values into this
   * instance rather than replacing the reference.
   */
  @XmlElement(required = true)
  private PcdPdo2 pcdPdo2;

  /**
   * Leaves pcdPdo2 unset, so the PDO-backed getters need it filled in before use, for example by
   * XML unmarshalling of the required element.
   */
  private PcdNode() {

  }

  /**
   * Constructor.
   * 
   * @param channelNo
   *          Channel number for this node
   * @param id
   *          Id of the node
   * @param sdoIds Sdo ids of the Sdos that define the node
   */
  public PcdNode(int channelNo, int id, int[] sdoIds) {
    super(channelNo, id, sdoIds);
    // Must follow the super call, because getSdoList() only returns the list the base constructor
    // built from sdoIds.
    pcdPdo2 = new PcdPdo2(getSdoList());
  }

  @Override
  public int[] getSdosToQ() {
    // Fixed SDO indexes for this node type, independent of the sdoIds passed to the constructor.
    return new int[] { 1, 2, 3, 4, 8, 9, 22, 23, 24, 25, 26, 27 };
  }

  public int getMotorGoto() {
    // These SDO getters unbox a cast field value, so a null field throws NullPointerException and
    // a field of another type throws ClassCastException.
    return (Integer) this.getSdoList().getSdoByIndex(14).getFieldValueAtIndex(1);
  }

  public int getMotorMin() {
    return (Integer) this.getSdoList().getSdoByIndex(15).getFieldValueAtIndex(1);
  }

  public int getMotorMax() {
    return (Integer) this.getSdoList().getSdoByIndex(16).getFieldValueAtIndex(1);
  }

  public boolean isBmsOpen() {
    // SDO 28 holds the three BMS inputs in fields 1 to 3, which getControlOverrideMode() combines.
    return (Boolean) this.getSdoList().getSdoByIndex(28).getFieldValueAtIndex(1);
  }

  public boolean isBmsClose() {
    return (Boolean) this.getSdoList().getSdoByIndex(28).getFieldValueAtIndex(2);
  }

  public boolean isBmsEmergency() {
    return (Boolean) this.getSdoList().getSdoByIndex(28).getFieldValueAtIndex(3);
  }

  public int getMotorPos()
  {
    return pcdPdo2.getMotorPos();
  }

  public int getHeatOut() {
    return (Integer) this.getSdoList().getSdoByIndex(18).getFieldValueAtIndex(1);
    
  }

  public boolean isMotorAtMinLimit() {
    return pcdPdo2.getMotorAtMinLimit();
  }

  public boolean isMotorAtMaxLimit() {
    return pcdPdo2.getMotorAtMaxLimit();
  }

  public boolean isMotorInitializing() {
    return pcdPdo2.getMotorInitialising();

  }

  public boolean isMotorStopped() {
    return pcdPdo2.getMotorStopped();

  }

  public boolean isMotorMoveToMinLimit() {
    return pcdPdo2.getMotorMoveToMinLimit();

  }

  public boolean isMotorMoveToMaxLimit() {
    return pcdPdo2.getMotorMoveToMaxLimit();

  }

  public boolean isMotorOverCurrent() {
    return pcdPdo2.getMotorOverCurrent();

  }

  public boolean isMotorFault() {
    return pcdPdo2.getMotorFault();

  }

  public boolean isIdleMode() {
    return pcdPdo2.isIdleMode();
  }

  public boolean isInitializing() {
    // Gives the same result as isMotorInitializing().
    return pcdPdo2.getMotorInitialising();
  }

  public boolean isLowPressure() {
    return pcdPdo2.isLowPressure();
  }

  public boolean isButtonPressed() {
    return pcdPdo2.getButtonPressed();
  }

  public boolean isMotorManualMode() {
    return pcdPdo2.getMotorManualMode();
  }

  /**
   * Used by getControlOverrideMode() to turn each BMS flag into one bit of the mask.
   */
  public int toInt(boolean bool) {
    if (bool == true)
      return 1;
    else
      return 0;

  }

  public boolean toBooleanPrimitve(int i) {
    if (i != 0)
      return true;
    else
      return false;

  }

  /**
   * Plain local flag set through setSetpoint(); it is separate from getSetpoint(), which returns
   * the pressure setpoint from pcdPdo2.
   */
  private boolean setpoint;

  public boolean isSetpoint() {
    return setpoint;
  }

  public static DiffuserInfoCoefTable diffTypeCoefTable = null;

  @Override
  public int getDiffuserType() {
    // Falls back to 0 when there is no SDO list, whereas the other SDO getters dereference the
    // list without checking.
    int diffType = 0;
    if (getSdoList() != null)
      diffType = (Integer) this.getSdoList().getSdoByIndex(8).getFieldValueAtIndex(1);
    return diffType;
  }

  public int getMotorTravelLimit() {
    // SDO 8 packs diffuser type, motor travel limit, gain and reset rate into fields 1 to 4.
    return (Integer) this.getSdoList().getSdoByIndex(8).getFieldValueAtIndex(2);
  }

  public int getGain() {
    return (Integer) this.getSdoList().getSdoByIndex(8).getFieldValueAtIndex(3);
  }

  public int getResetRate() {
    return (Integer) this.getSdoList().getSdoByIndex(8).getFieldValueAtIndex(4);
  }

  @Override
  public String getNeckSize() {
    return "Unknown";
  }

  public boolean isMinimumFlowControlEnabled() {
    return (boolean) this.getFieldValue(35, 5);
  }

  public boolean isMaximumFlowControlEnabled() {
    return (boolean) this.getFieldValue(35, 6);
  }

  public double getPressureFromPdo2() {
    return pcdPdo2.getPressure();
  }

  public double getPressureSetpointFromPdo2() {
    return pcdPdo2.getPressureSetpoint();
  }

  public String getExtendedDeviceName() {
    String ret = (String) getSdoList().getSdoByIndex(9).getFieldValueAtIndex(1);
    return ret;
  }

  public double getFlow() {
    return (double) getSdoList().getSdoByIndex(30).getFieldValueAtIndex(1);
  }

  public String getInlineByPassMode() {
    // Field 1 of SDO 25 carries BitData, and its selected option value is expected to be a String.
    Object val = ((BitData) getSdoList().getSdoByIndex(25).getFieldByIndex(1).getData()).gextOptionValue();
    String strVal = (String) val;
    return strVal;
  }

  /**
   * 
   * @param dataObject2 in
   * @param ret out
   * @return true if data was update
   */
  @Override
  public synchronized boolean update(DataObject dataObject2, DataObjectState state, Ref<Boolean> ret) {
    // The base class gets null instead of ret, so only the node-specific branch below reports a
    // change through ret.
    boolean updated = super.update(dataObject2, state, null);
    if (!updated) // check node specific data if the base class did not handle it
    {
      Pdo nodeFixedObject = null;
      // Only PcdPdo2 objects are handled here; for any other type, updated stays false and ret is
      // left untouched.
      if (dataObject2 instanceof PcdPdo2) {
	nodeFixedObject = pcdPdo2;
      }
      if (nodeFixedObject != null) {
      
	// Compared before copying so that the old stored values are checked against the new ones;
	// listeners are fired while the stored copy still holds the old values.
	boolean changed = !nodeFixedObject.equals(dataObject2);
	// ret must be non-null whenever a PcdPdo2 reaches this branch, or set() throws
	// NullPointerException.
	ret.set(changed);
	if (changed)
	  fireNodeUpdateDataObjectChanged(dataObject2, state, -1); // notify listeners of the change

	nodeFixedObject.copyFieldValues(dataObject2);
	updated = true;
	
      }
    }
    return updated;
  }

  public void setSetpoint(boolean set) {
    setpoint = set;
  }

  @Override
  public void startSave(int setPoint) {
    logger.writeInfo();
    // An inactive node sends nothing and leaves SDO 5 unchanged.
    if (isActive()) {
      Sdo requestSdo = getSdoList().getSdoByIndex(5);
      // Writes the setpoint into the node's own SDO 5 in place, then wraps that SDO in a write
      // request sent to a single address.
      requestSdo.setFieldValueAtIndex(1, setPoint);
      SdoRequest sdoRequest = new SdoRequest(requestSdo, true, true);

      fireNodeRequestChange(NetworkRequestType.Write, AddrType.Single, sdoRequest);
    }
  }

  public boolean isTypeValid() {
    return false;
  }

  // overriden to add PCD error messages to normal network compare validations
  @Override
  public List<NetworkCompareMessage> generateCompareListForVerify(Node actualNode) {
    // Adds a motor-fault error and an over-current warning to the base comparison list when those
    // PDO flags are set.
    List<NetworkCompareMessage> list = super.generateCompareListForVerify(actualNode);
    if (isMotorFault()) 
      list.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Error, Messages.getString("PcdNode.3"))); //$NON-NLS-1$
    if (isMotorOverCurrent()) 
      list.add(new NetworkCompareMessage(this, NetworkCompareMessage.Type.Warning, Messages.getString("PcdNode.4"))); //$NON-NLS-1$
    
    return list;
  }

  /**
   * Returns the value of a pdo2 field that is not mapped to an sdo, or null if there is none.
   */
  @Override
  public <T> T getFieldValueForNonMappedPdoData(String fieldName)
  {
    T ret = null;
    // A result of -1 means no unmapped field has that name, so null is returned.
    int field1 = pcdPdo2.getFieldByNameAndIsNotMappedToSdo(fieldName);

    if (field1 != -1)
      ret = pcdPdo2.getFieldValueAtIndex(field1);
    return ret;
  }

  @Override
  public int getTypeCode()
  {
    // Type code 9 is also the only type PcdNodeGroup accepts as a member or returns as host.
    return 9;
  }

  @Override
  public int getHostTypeCode()
  {
    return 9;
  }

  @Override
  public double getSetpoint()
  {
    // Pressure setpoint from the PDO, in the Pa unit reported by getMeasurementUnit().
    return getPressureSetpointFromPdo2();
  }

  @Override
  public String getMeasurementUnit()
  {

    return "Pa";
  }

  @Override
  public boolean isSettingsNode()
  {
    boolean b;
    b = true;
    return b;
  }

  @Override
  public boolean isMeasureEnabled()
  {
    return true;
  }

  @Override
  public double getMeasurement()
  {
    return getPressureFromPdo2();
  }

  @Override
  public boolean isSpEnabled()
  {
    return true;
  }

  @Override
  public boolean isCntrlOverrideEnabled()
  {
    return false;
  }

  @Override
  public boolean isCoEnabled()
  {
    return false;
  }
  
  
  
  //-------------------------------------------------------------------------
  // mode mux code
  //-------------------------------------------------------------------------
  public ModeTemp getMode() {
    return pcdPdo2.getMode();
  }

  public ModeOverride getControlOverrideMode() {
    
    // need to map bms inputs back to open close emerg
    boolean bmsInputs[] = { isBmsEmergency(), isBmsClose(), isBmsOpen() };
    int mask = 0;
    for (boolean mode : bmsInputs) {
      mask = (mask << 1) + toInt(mode);  
    }
    ModeOverride mode = null;
    switch (mask) {
    case 0:  // 0b000

      mode = ModeOverride.Normal;
      break;
    case 1: // 0b001

      mode = ModeOverride.Open;
      break;
    case 2: // 0b010

      mode = ModeOverride.Close;
      break;

    case 4: // 0b100

      mode = ModeOverride.Emerg;
      break;
    case 5: // 0b101

      mode = ModeOverride.Emerg_O;
      break;
    case 6: // 0b110

      mode = ModeOverride.Emerg_C;
      break;
    default:
      
      mode = ModeOverride.Normal; // safe mode
    }
    return mode;
  }


}
