/*
 * Holds the process data of one access point as a single AccessPointPdo1, built from the node's
 * SDO list, and exposes its device counts and status flags. update first offers an incoming data
 * object to the base Node. Only when the base declines and the object is an AccessPointPdo1 is it
 * compared with the held copy, a change event fired if they differ, and its field values copied
 * in. Configuration getters read fields 1 to 3 of the SDO at index 13. Both type codes are 6, the
 * value AccessPointNodeGroup matches on.
 */
package za.co.tellalix.bacs.net.mlm;

import java.awt.Color;

import javax.xml.bind.annotation.XmlElement;

import za.co.tellalix.bacs.net.data.AccessPointPdo1;
import za.co.tellalix.bacs.net.data.DataObject;
import za.co.tellalix.bacs.net.data.DataObjectState;
import za.co.tellalix.bacs.net.data.Pdo;
import za.co.tellalix.tools.Ref;

public class AccessPointNode extends Node{

    private static final long serialVersionUID = -1078335153998627307L;

    /**
     * The no-argument constructor leaves this null, so it is filled only by the three-argument
     * constructor or by XML binding; the delegating getters below dereference it without a null
     * check.
     */
    @XmlElement(required =true)
    private AccessPointPdo1 accessPointPDO1;

    public AccessPointNode() {
        super();
    }

    public AccessPointNode(int id, int channel, int[] sdoList) {
        super(id, channel, sdoList);
        // Built after super() so that getSdoList() returns the list the base constructor set up
        // from sdoList.
        accessPointPDO1 = new AccessPointPdo1(getSdoList());
    }

    @Override
    public int[] getSdosToQ() {
        int[] sdoList = {1, 2, 3, 4, 24, 25,
                40,41,42, 43
        };
        return sdoList;
    }

    public String getConfigurationSerial() {
        // The cast throws ClassCastException if field 1 of SDO 13 holds anything other than a
        // String; the two getters below cast fields 2 and 3 to int the same way.
        return (String) this.getSdoList().getSdoByIndex(13).getFieldValueAtIndex(1);
    }

    public int getConfigurationWid() {
        return (int) this.getSdoList().getSdoByIndex(13).getFieldValueAtIndex(2);
    }

    public int getConfigurationLoopNumber() {
        return (int) this.getSdoList().getSdoByIndex(13).getFieldValueAtIndex(3);
    }

    @Override
    public boolean update(DataObject pdo, DataObjectState dataState, Ref<Boolean> responseIsFromOwnRequest) {
        // When the base class accepts the object this method returns true at once and leaves the
        // access point data untouched.
        boolean pdoSet = super.update(pdo, dataState, null);
        if (!pdoSet) {
            int pdoNumber=0;
            Pdo pdo1 = null;
            // Any data object other than an AccessPointPdo1 leaves pdo1 null, so update returns
            // false.
            if (pdo instanceof AccessPointPdo1) {
                pdo1 = accessPointPDO1;
            }


            if (pdo1 != null) {
                boolean stateChanged = !pdo1.equals(pdo);
                // Written on this path, so the caller's Ref must not be null here; it is true when
                // the incoming values differ from the held copy.
                responseIsFromOwnRequest.set(stateChanged);
                if (stateChanged) {
                    // Fired before copyFieldValues, so listeners can still read the old values
                    // from this node's copy.
                    fireNodeUpdateDataObjectChanged(pdo, dataState, -1);
                }
                pdo1.copyFieldValues(pdo);
                pdoSet=true;
            }
        }
        return pdoSet;
    }


    public int getNumberOfEndDevices() {
        return this.accessPointPDO1.getNumberOfEndDevices();
    }

    public int getNumberOfUnsavedEndDevices() {
        return this.accessPointPDO1.getNumberOfUnsavedEndDevices();
    }

    public int getNumberOfLinkedEndDevices() {
        // Example: 10 end devices with 3 unsaved gives 7 linked.
        return getNumberOfEndDevices()-getNumberOfUnsavedEndDevices();

    }


    @Override
    public <T> T getFieldValueForNonMappedPdoData(String fieldName) {
        // -1 means the name is unknown or the field is mapped to an SDO; the caller then gets
        // null.
        int pdoDataIndex = accessPointPDO1.getFieldByNameAndIsNotMappedToSdo(fieldName);
        if (pdoDataIndex !=-1) {
            return accessPointPDO1.getFieldValueAtIndex(pdoDataIndex);
        }
        return null;
    }

    public Boolean isBatteryHigh() {
        return accessPointPDO1.isBatteryHigh();
    }

    public Boolean isRssiHigh() {
        return accessPointPDO1.isRssiHigh();
    }
    public Boolean isNotInLinkMode() {
        return accessPointPDO1.isNotInLinkMode();
    }

    @Override
    public int getLoopNo() {
        return 0;//no loops in an access point
    }

    /**
     * On comms timeout returns red and leaves wallGroupStatus as it was; otherwise sets it to Good
     * and returns a fixed grey.
     */
    public Color getCommsTimeoutColor(Ref<WallStatNode.Status> wallGroupStatus) {
        if (accessPointPDO1.isCommsTimeout()) {
            return Color.red;
        } else {
            wallGroupStatus.set(WallStatNode.Status.Good);
            return new Color(214,217,223);
        }
    }

    @Override
    public int getTypeCode() {
        return 6;
    }

    @Override
    public int getHostTypeCode() {
        return 6;
    }

}
