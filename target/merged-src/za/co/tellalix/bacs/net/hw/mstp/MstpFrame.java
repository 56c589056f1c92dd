package za.co.tellalix.bacs.net.hw.mstp;

public class MstpFrame{
	public final byte src, dest, frameType;
	public final byte[] data;
	
	/**
	 * The array is kept by reference, so later changes to it show up in the frame.
	 */
	public MstpFrame(byte src, byte dest, byte frameType, byte[] data)

	{
		this.src = src;
		this.dest = dest;
		this.frameType = frameType;
		this.data = data;
	}
	/**
	 * Allocates a zero-filled payload of size bytes.
	 */
	public MstpFrame(byte src, byte dest, byte frameType, int size)
	{
		this.src = src;
		this.dest = dest;
		this.frameType = frameType;
		data = new byte[size];
	}
	
	
}
