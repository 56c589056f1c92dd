/*
 * Seventeen public boolean flags, with no rule in this class between them, so any combination can
 * be set. clone gives an independent copy because every field is primitive, so a snapshot can be
 * handed on while the original keeps changing. clear resets every flag, and toString names the
 * flags that are set.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * The state flags of a master controller. The same class also names what changed in an update
 * event: only the changing flags are set in that copy.
 */
public class MasterControllerState implements Cloneable {

	public boolean connecting;
	public boolean connected;
	public boolean connectionDropped;
	public boolean disposing;
	public boolean initDone;
	public boolean syncing;
	public boolean synched;
	public boolean saving;
	public boolean saved;
	public boolean bulkSending;
	public boolean routingTableReceived;
	public boolean activity;
	public boolean progressUpdate;
	public boolean resetCdoReceived;
	public boolean errorDetected;
	public boolean resetDetected;
	public boolean doneOkOnAllChannels;

	/**
	 * Leaves the object as a fresh instance would be. A new flag must be added here and in
	 * toString, while clone copies it without change.
	 */
	public void clear() {
		connecting = false;
		connected = false;
		connectionDropped = false;
		disposing = false;
		initDone = false;
		syncing = false;
		synched = false;
		saving = false;
		saved = false;
		bulkSending = false;
		routingTableReceived = false;
		activity = false;
		progressUpdate = false;
		resetCdoReceived = false;
		errorDetected = false;
		resetDetected = false;
		doneOkOnAllChannels = false;
	}

	@Override
	public Object clone() {
		// A shallow copy through Object.clone is complete because every field is a boolean.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable, because the class implements Cloneable.
			throw new InternalError(e);
		}
	}

	/**
	 * The names of the flags that are set, separated by spaces.
	 */
	@Override
	public String toString() {
		// E.g. connected and synched set gives "connected synched", and no flags set gives an
		// empty string; trim drops the trailing space.
		StringBuilder sb = new StringBuilder();
		if (connecting) sb.append("connecting ");
		if (connected) sb.append("connected ");
		if (connectionDropped) sb.append("connectionDropped ");
		if (disposing) sb.append("disposing ");
		if (initDone) sb.append("initDone ");
		if (syncing) sb.append("syncing ");
		if (synched) sb.append("synched ");
		if (saving) sb.append("saving ");
		if (saved) sb.append("saved ");
		if (bulkSending) sb.append("bulkSending ");
		if (routingTableReceived) sb.append("routingTableReceived ");
		if (activity) sb.append("activity ");
		if (progressUpdate) sb.append("progressUpdate ");
		if (resetCdoReceived) sb.append("resetCdoReceived ");
		if (errorDetected) sb.append("errorDetected ");
		if (resetDetected) sb.append("resetDetected ");
		if (doneOkOnAllChannels) sb.append("doneOkOnAllChannels ");
		return sb.toString().trim();
	}
}
