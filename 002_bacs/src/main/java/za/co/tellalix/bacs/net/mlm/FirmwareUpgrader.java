/*
 * Abstract base for firmware updaters, holding the target device address, the update file path
 * edited as a file, and a lock object for subclasses.
 */
package za.co.tellalix.bacs.net.mlm;

import za.co.tellalix.tools.LharAnnoObjectEditorInfo;
import za.co.tellalix.tools.Ref;

public abstract class FirmwareUpgrader extends UpdateEventSource{

    @LharAnnoObjectEditorInfo(editType = LharAnnoObjectEditorInfo.EditType.FILE)
    public String firmwareUpdateFile;
    public DeviceAddress deviceAddress;
    protected final Object LockffnMcuFirmwareUpdateFile = new Object();
    
    public FirmwareUpgrader(){
        
    }
    
    public FirmwareUpgrader(String firmwareUpdateFile){
    	this.firmwareUpdateFile = firmwareUpdateFile;
    }
    
    public FirmwareUpgrader( DeviceAddress deviceAddress, String firmwareUpdateFile ) {
    	this.deviceAddress = deviceAddress;

    	this.firmwareUpdateFile = firmwareUpdateFile;

    }

    public abstract boolean startUpdateSync( Ref<String> statusRef, boolean forceUpdate );
    public abstract Boolean isValidUpdateVersion(Ref<String> statusRef);
    
    /**
     * Appends CRLF and the value to the reference's text: a reference holding "" becomes "\r\nok"
     * for value "ok", and one holding null becomes "null\r\nok".
     */
    public static void appendToRefStr(Ref<String> statusRef,String value){
        statusRef.set( statusRef.get() + "\r\n" + value );
    }
}
