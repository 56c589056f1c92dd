/*
 * Keeps a thread-safe list of MasterController entries looked up by their uuid field. get walks
 * the list in order and returns the first entry whose uuid equals the one asked for, or null.
 * contains and remove both go through get, so they match by uuid rather than by object equality.
 * Iteration runs over a copy-on-write snapshot, so lookups do not block writers.
 */
package za.co.tellalix.bacs.net.mlm.collections;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import za.co.tellalix.bacs.net.mlm.MasterController;
import za.co.tellalix.tools.LharLogger;

public class MasterControllers extends CopyOnWriteArrayList<MasterController> 
{
	private LharLogger logger = new LharLogger(MasterControllers.class);


	/**
	 * Finds the stored entry with the same uuid and removes that entry, so a different object
	 * carrying the same uuid still removes the stored one.
	 */
	public boolean remove(MasterController controller)
	{
		MasterController oldController = get(controller.uuid);
		if(oldController != null)
		{
			// The cast to Object binds this call to the inherited remove(Object) instead of
			// recursing into this overload.
			this.remove((Object) oldController);
			return true;
		}
		return false;
	}
	public boolean contains(UUID uuid)
	{
		MasterController mc = this.get(uuid);
		if(mc == null)
			return false;
		return true;
	}
	public MasterController get(UUID uuid)
	{
		MasterController controller = null;
		Iterator<MasterController> itr = this.iterator();
		while(itr.hasNext())
		{
			MasterController mc = itr.next();
			if(mc == null)
			{
				logger.writeSevere("mc is null");
			}
			if(mc.uuid == null)
			{
				logger.writeSevere("uuid is null");
				break;
			}
			if(mc != null && mc.uuid.equals(uuid))
			{
				controller =  mc;
				break;
			}
		}

		return controller;
	}

	@Override
	public MasterControllers clone()
	{
		// CopyOnWriteArrayList.clone would share the element references, so a new list is filled
		// with each element's clone() result, in iteration order.
		MasterControllers mcsClone = new MasterControllers();
		for(MasterController mcOld : this)
		{
			mcsClone.add(mcOld.clone());
		}
		return mcsClone;
	}
}
