package za.co.tellalix.bacs.net.message;

public class McuConfigEntry {
	private int tc;
	private int fc;
	private int pdo_sdoidx;
	private int size;
	private int startOffset;
	private int endOffset;
	
	
	public McuConfigEntry(int tc, int fc, int pdo_sdoidx, int size, int startOffset, int entries) {
		this.tc = tc;
		this.fc = fc;
		this.pdo_sdoidx = pdo_sdoidx;
		this.size = size;
		setStartOffset(startOffset);
		// The end offset is the start of the last entry, not its last byte. For example, start
		// 100, size 4 and 3 entries give 108. With 0 entries and a positive size, the end falls
		// below the start and no offset matches.
		setEndOffset(startOffset + (entries-1)*size);
	}
	
	
	/**
	 * Offsets stay 0 here, so only offset 0 matches until the setters are called.
	 */
	public McuConfigEntry(int tc, int fc, int pdo_sdoidx, int size) {
		this.tc = tc;
		this.fc = fc;
		this.pdo_sdoidx = pdo_sdoidx;
		this.size = size;
	}
	
	
	/**
	 * @return the tc
	 */
	public int getTc() {
		return tc;
	}
	
	
	/**
	 * @return the fc
	 */
	public int getFc() {
		return fc;
	}
	
	
	/**
	 * @return the pdo_sdoidx
	 */
	public int getPdo_sdoidx() {
		return pdo_sdoidx;
	}
	
	
	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}
	
	
	/**
	 * @param tc the tc to set
	 */
	public void setTc(int tc) {
		this.tc = tc;
	}
	
	
	/**
	 * @param fc the fc to set
	 */
	public void setFc(int fc) {
		this.fc = fc;
	}
	
	
	/**
	 * @param pdo_sdoidx the pdo_sdoidx to set
	 */
	public void setPdo_sdoidx(int pdo_sdoidx) {
		this.pdo_sdoidx = pdo_sdoidx;
	}
	
	
	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	
	public int getStartOffset() {
		return startOffset;
	}


	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}


	public int getEndOffset() {
		return endOffset;
	}


	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}
	
	public boolean containsDataForOffset(int offset) {
		return offset >= getStartOffset() && offset <= getEndOffset();
	}
	
	
	/**
	 * @param offset
	 * @return the logical data entry number (from 0...entries-1) in the data entry that contains this offset, or -1 if we don't have an entry for the given offset
	 */
	public int calcDataEntryNoForOffset(int offset) {
		int dataEntryNo = -1;
		if (containsDataForOffset(offset)) {
			int relativeOffset = offset-this.startOffset;
			// Only the first offset of an entry maps to a number. With start 100 and size 4,
			// offset 104 gives 1, but 106 gives -1.
			if (relativeOffset % size == 0) {
				dataEntryNo = relativeOffset/size;
			}
		}
		return dataEntryNo;
	}
	
	
	public String toDetailString() {
		return "fc: " + fc + ", tc: " + tc + ", pdo/sdo index: " + pdo_sdoidx + ", size:" + size + ", start offset: " + startOffset + ", end offset: " + endOffset ;
	}
}
