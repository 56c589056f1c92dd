/*
 * Ten flags: three started/done/failed groups for poll counting, sync and block sending, plus
 * RESET_DETECTED. The class enforces no exclusion, so SYNC_STARTED and SYNC_DONE can both be set.
 * clone copies every flag independently, clear resets them and toString names the ones that are
 * set.
 */
package za.co.tellalix.bacs.net.mlm;

/**
 * The comms flags of a channel or of a comms manager. The same class also names what changed in
 * an update event: only the changing flag is set in that copy.
 */
public class McCommsState implements Cloneable {

	public boolean POLLS_COUNT_STARTED;
	public boolean POLLS_COUNT_DONE;
	public boolean POLLS_COUNT_FAILED;
	public boolean SYNC_STARTED;
	public boolean SYNC_DONE;
	public boolean SYNC_FAILED;
	public boolean BLOCK_SENDING_STARTED;
	public boolean BLOCK_SENDING_DONE;
	public boolean BLOCK_SENDING_FAILED;
	public boolean RESET_DETECTED;

	/**
	 * Every flag goes back to false, as in a new instance. A new flag must also be added here and
	 * in toString.
	 */
	public void clear() {
		POLLS_COUNT_STARTED = false;
		POLLS_COUNT_DONE = false;
		POLLS_COUNT_FAILED = false;
		SYNC_STARTED = false;
		SYNC_DONE = false;
		SYNC_FAILED = false;
		BLOCK_SENDING_STARTED = false;
		BLOCK_SENDING_DONE = false;
		BLOCK_SENDING_FAILED = false;
		RESET_DETECTED = false;
	}

	@Override
	public Object clone() {
		try {
			// A field-by-field copy, complete because all fields are booleans; the InternalError
			// path is unreachable while the class implements Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/**
	 * The names of the flags that are set, separated by spaces.
	 */
	@Override
	public String toString() {
		// E.g. SYNC_DONE and RESET_DETECTED set gives "SYNC_DONE RESET_DETECTED", and no flags set
		// gives "".
		StringBuilder sb = new StringBuilder();
		if (POLLS_COUNT_STARTED) sb.append("POLLS_COUNT_STARTED ");
		if (POLLS_COUNT_DONE) sb.append("POLLS_COUNT_DONE ");
		if (POLLS_COUNT_FAILED) sb.append("POLLS_COUNT_FAILED ");
		if (SYNC_STARTED) sb.append("SYNC_STARTED ");
		if (SYNC_DONE) sb.append("SYNC_DONE ");
		if (SYNC_FAILED) sb.append("SYNC_FAILED ");
		if (BLOCK_SENDING_STARTED) sb.append("BLOCK_SENDING_STARTED ");
		if (BLOCK_SENDING_DONE) sb.append("BLOCK_SENDING_DONE ");
		if (BLOCK_SENDING_FAILED) sb.append("BLOCK_SENDING_FAILED ");
		if (RESET_DETECTED) sb.append("RESET_DETECTED ");
		return sb.toString().trim();
	}
}
