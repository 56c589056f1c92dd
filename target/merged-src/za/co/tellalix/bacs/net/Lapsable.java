package za.co.tellalix.bacs.net;

/**
 * Expiry timer that starts at construction and restarts on refresh.
 */
public class Lapsable {
	private long time = System.currentTimeMillis();
	private long lifeTime;

	public Lapsable(long lifeTime) {
		this.lifeTime = lifeTime;
	}

	public boolean hasLapsed() {
		// Lapses only strictly after time + lifeTime. setLifeTime does not restart the timer.
		if (System.currentTimeMillis() > (time + lifeTime)) {
			return true;
		} else {
			return false;
		}
	}

	public void refresh() {
		time = System.currentTimeMillis();
	}

	public long getLifeTime() {
		return lifeTime;
	}

	public void setLifeTime(long lifeTime) {
		this.lifeTime = lifeTime;
	}
	
}
