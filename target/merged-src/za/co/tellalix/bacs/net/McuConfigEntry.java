package za.co.tellalix.bacs.net;

/**
 * One 4-byte config entry. McuData fills it from signed bytes, so values of 0x80 and above read
 * back negative.
 */
public class McuConfigEntry {

	private int tc;
	private int fc;
	private int pdo_sdoidx;
	private int size;

	public McuConfigEntry(int tc, int fc, int pdo_sdoidx, int size) {
		this.tc = tc;
		this.fc = fc;
		this.pdo_sdoidx = pdo_sdoidx;
		this.size = size;
	}

	public int getTc() {
		return tc;
	}

	public int getFc() {
		return fc;
	}

	public int getPdo_sdoidx() {
		return pdo_sdoidx;
	}

	public int getSize() {
		return size;
	}

	public void setTc(int tc) {
		this.tc = tc;
	}

	public void setFc(int fc) {
		this.fc = fc;
	}

	public void setPdo_sdoidx(int pdo_sdoidx) {
		this.pdo_sdoidx = pdo_sdoidx;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
