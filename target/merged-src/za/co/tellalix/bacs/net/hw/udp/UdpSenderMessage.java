package za.co.tellalix.bacs.net.hw.udp;

/**
 * One encrypted outgoing frame tracked until answered. A timestamp of 0 means it has not been sent
 * yet.
 */
public class UdpSenderMessage 
{
	private byte[] encyptedData;
	private  int frameId;
	private  int txCount=0;
	private int offset;
	private  long timestampMs=0;
	private long timeoutMs;
	private int dataType;
	private int msgType;

	public UdpSenderMessage(int frameId, int offset,int dataType,int msgType, byte[] encyptedData)
	{
		this.encyptedData=encyptedData;
		this.frameId=frameId;
		this.dataType=dataType;
		this.msgType=msgType;
		
		// Every negative offset is stored as -1, so lookups by offset must pass -1.
		if(offset>=0)
		{
			
			this.offset=offset;
		}
		else
		{
			this.offset=-1;
		}
		
	}
	
	public byte[] getEncryptedData() {
		return encyptedData;
	}


	public void setEncryptedData(byte[] encyptedData) {
		this.encyptedData = encyptedData;
	}
	
	public String getInfo()
	{
		return("frame: "+frameId+", offset: "+offset+", tx count: "+txCount);
	}
	
	public long getTimestamp() {
		return timestampMs;
	}


	public void setTimestamp(long timestampMs) {
		this.timestampMs =timestampMs;
	}


	public int getFrameId() {
		return frameId;
	}
	public void setFrameId(int frameId) {
		this.frameId = frameId;
	}
	
	public int getTxCount() {
		return txCount;
	}
	
	public void incrementTxCount() {
		txCount++;	
	}


	public int getOffset() {
		return offset;
	}

	public void setTimout(long msTimeout) {
		this.timeoutMs=msTimeout;
		
	}
	
	public boolean checkTimout(long currentTimeMs) {
		
		boolean timeout=false;
		
		// Strictly greater: with timestamp 1000 and timeout 5000, 6000 is not yet a timeout but
		// 6001 is.
		if((currentTimeMs-timestampMs)>timeoutMs)
			timeout=true;
		
		return(timeout);
		
	}
	
	public int getDataType() {
		return dataType;
	}
	
	public int getMsgType() {
		return msgType;
	}
	
}
