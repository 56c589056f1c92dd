package za.co.tellalix.bacs.net.event;

import java.util.EventObject;

public class SyncManagerEvent extends EventObject {
    /**
     * Package-private with no getter, so only classes in this package can read it.
     */
    int syncDone;
    
    public SyncManagerEvent(Object src, int syncDone) {
        super(src);
        
        this.syncDone = syncDone;
    }
}
