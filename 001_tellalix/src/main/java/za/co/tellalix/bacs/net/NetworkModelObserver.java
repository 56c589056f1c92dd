/*
 * Callbacks an observer receives when the network model changes, covering resets, master
 * controllers, nodes, groups, loops, zones and finished sync or save runs, most tagged with the
 * master controller involved.
 */
package za.co.tellalix.bacs.net;

public interface NetworkModelObserver
{

    public void networkModelReset (int resetType);

    public void registeredMasterController (MasterController mc);

    public void removedMasterController (MasterController mc);

    public void discoveredNode (Node n, MasterController mc);

    public void updatedGroup (NodeGroup mzl, MasterController mc);

    public void updatedLoop(Loop lp, MasterController mc);

    public void updatedZone(Zone zone, MasterController mc);

    public void syncDone (int noChanges, MasterController mc);

    public void saveDone (boolean b, MasterController mc);

    public void StructureChange ();

}
