/*
 * Models a light-switch node that keeps one LightSwitchPdo3 process object alongside the SDO list
 * it gets from Node. Incoming data goes through update, which lets the base class match it first
 * and otherwise merges a LightSwitchPdo3 into the stored copy, firing a change event when the
 * values differ. Switch setup is read two ways: the SDO-based getters read field 1 of SDO 14 or
 * 15, while isSwitchAOn and isSwitchBOn read the PDO copy. startSave issues a single-address write
 * through SDO 5.
 */
package za.co.tellalix.bacs.net.mlm;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.LightSwitchPdo3;
import za.co.tellalix.bacs.net.data.LookupBitField;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.bacs.net.data.Sdo;
import za.co.tellalix.bacs.net.data.SdoRequest;
import za.co.tellalix.bacs.net.enums.NetworkRequestType;
import za.co.tellalix.bacs.net.message.AddrType;
import za.co.tellalix.bacs.net.serializable.NetworkCompareMessage;
import za.co.tellalix.tools.Ref;

public class LightSwitchNode extends Node
{
    @XmlElement(required = true)
    private LightSwitchPdo3 lightSwitchPdo3;

    private LightSwitchNode()
    {
        super();
    }

    public LightSwitchNode(int nodeSerial, int hostTypeCode, int[] decrementWhenUnitSerialNoFound)
    {
        super(nodeSerial, hostTypeCode, decrementWhenUnitSerialNoFound);
        lightSwitchPdo3 = new LightSwitchPdo3(super.getSdoList());
    }

    @Override
    public int[] getSdosToQ()
    {
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls.
        int[] sdoIndexes =
        { 1, 2, 3, 4, 8, 9, 14, 15 };
        return sdoIndexes;
    }

    public int toInt(boolean data)
    {
        if (data)
            return 1;
        else
            return 0;
    }

    public boolean toBooleanPrimitve(int data)
    {
        // Any non-zero value counts as true, so both 1 and -3 give true; only 0 gives false.
        if (data != 0)
            return true;
        else
            return false;
    }

    @Override
    public synchronized boolean update(DataObject dataObj, DataObjectState objState, Ref<Boolean> objectHasChanged)
    {
        // The base class gets the first chance to match the object, and it is passed null for its
        // change flag, so only this method reports changes to the caller.
        boolean foundObject = super.update(dataObj, objState, null);
        if (!foundObject)
        {
            if (dataObj instanceof Pdo)
            {
                Pdo pdo = (Pdo) dataObj;
                // The loop number is taken from any PDO the base class did not match, even one of
                // another type that is otherwise ignored.
                super.setLoopNo(pdo.getLoopNo());
            }
            Pdo pdo = null;
            /* polymorphic type will update our nodesPdo */
            if (dataObj instanceof LightSwitchPdo3)
            {
                pdo = lightSwitchPdo3;
            }
            if (pdo != null)
            {
                boolean fireUpdate = !pdo.equals(dataObj);
                // objectHasChanged must be non-null whenever a LightSwitchPdo3 arrives; for other
                // unmatched objects it is never touched.
                objectHasChanged.set(fireUpdate);
                if (fireUpdate)
                {
                    // The event fires before copyFieldValues, so listeners still see the previous
                    // values in lightSwitchPdo3 while handling it.
                    fireNodeUpdateDataObjectChanged(dataObj, objState, -1);
                }
                pdo.copyFieldValues(dataObj);
                foundObject = true;
            }
        }
        return foundObject;
    }

    @Override
    public void startSave(int sdoIndex)
    {
        logger.writeInfo();
        // An inactive node sends nothing; otherwise the requested index goes into field 1 of SDO
        // 5, which is sent as one single-address write request.
        if (isActive())
        {
            Sdo sdo = super.getSdoList().getSdoByIndex(5);
            sdo.setFieldValueAtIndex(1, sdoIndex);
            SdoRequest request = new SdoRequest(sdo, true, true);
            super.fireNodeRequestChange(NetworkRequestType.Write, AddrType.Single, request);
        }
    }

    public boolean isTypeValid()
    {
        return false;
    }

    @Override
    public List<NetworkCompareMessage> generateCompareListForVerify(Node savedSdos)
    {
        return super.generateCompareListForVerify(savedSdos);
    }

    public int getSwitchASetup()
    {
        // Reads the setup from field 1 of SDO 14 (SDO 15 for switch B); the isSwitchA predicates
        // compare this value with 1 to 4.
        Sdo sdo = super.getSdoList().getSdoByIndex(14);
        LookupBitField field = (LookupBitField) sdo.getFieldByIndex(1);
        return field.gextValue();
    }

    public int getSwitchBSetup()
    {
        Sdo sdo = super.getSdoList().getSdoByIndex(15);
        LookupBitField field = (LookupBitField) sdo.getFieldByIndex(1);
        return field.gextValue();
    }

    public boolean isSwitchAOn()
    {
        // This reads the PDO copy, not the SDO: a setup of 2 or more counts as on, so 2 gives true
        // and 1 gives false.
        if (lightSwitchPdo3.getSwitchASetup() < 2)
            return false;
        return true;
    }

    public boolean isSwitchBOn()
    {
        if (lightSwitchPdo3.getSwitchBSetup() < 2)
            return false;
        return true;
    }

    public boolean isSwitchAManualOff()
    {
        return getSwitchASetup() == 1;
    }

    public boolean isSwitchAManualOn()
    {
        return getSwitchASetup() == 2;
    }

    public boolean isSwitchADelay1On()
    {
        return getSwitchASetup() == 3;
    }

    public boolean isSwitchADelay2On()
    {
        return getSwitchASetup() == 4;
    }

    public boolean isSwitchBManualOff()
    {
        return getSwitchBSetup() == 1;
    }

    public boolean isSwitchBManualOn()
    {
        return getSwitchBSetup() == 2;
    }

    public boolean isSwitchBDelay1On()
    {
        return getSwitchBSetup() == 3;
    }

    public boolean isSwitchBDelay2On()
    {
        return getSwitchBSetup() == 4;
    }

    /**
     * Gets the value of a PDO field that isn't mapped to its corresponding SDO, without copying that data into the SDO.
     * 
     * @return the field value, or null if no such unmapped field exists
     */
    @Override
    public <T> T getFieldValueForNonMappedPdoData(String fieldName)
    {
        // A result of -1 means no unmapped field has that name; the cast to T is unchecked, so a
        // mismatched type fails only where the caller uses the value.
        int fieldIndex = lightSwitchPdo3.getFieldByNameAndIsNotMappedToSdo(fieldName);
        if (fieldIndex != -1)
        {
            return (T) lightSwitchPdo3.getFieldValueAtIndex(fieldIndex);
        }
        return null;
    };

    @Override
    public int getTypeCode()
    {
        return 11;
    }

    @Override
    public int getHostTypeCode()
    {
        return 10;
    }
}
